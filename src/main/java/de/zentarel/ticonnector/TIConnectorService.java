package de.zentarel.ticonnector;

import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every method takes the configuration per call, so one implementation can serve several
 * connectors or contexts. ConnectorException is unchecked, so the throws clauses document the
 * contract rather than force callers to handle it. setupRoutes declares no throws clause, but that
 * does not bar it from throwing. Where iccsn is nullable, leaving it empty makes the service probe
 * the inserted cards, as the contracts below describe; passing a value addresses one card. For
 * both certificate queries, certRefs may be null, which per the contract yields only AUT_CERT,
 * while a list holding just ALL asks for every certificate kind. queryCertificateViaIccsn is
 * deprecated in favour of the CardInfoType variant, whose argument usually comes from queryCards.
 * The Signature returned by both signing methods wraps a stream that can be read only once.
 */
public interface TIConnectorService {
    /**
     * Query the inserted cards
     *
     * @return a list of inserted cards
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @NotNull
    GetCardsResponse queryCards(@NotNull TIConnectorConfiguration config) throws ConnectorException;

    /**
     * Query card certificate
     *
     * @deprecated Should only be used, when you really know what you are doing.
     * 
     * @param iccsn      The card/smb-c is addressed via this identifier, if left empty
     *                   the service probes all inserted cards and either returns an appropriate error indicating the
     *                   failure reason, or returns the desired certificate.
     * @param certRefs   A list of certificates to request. See {@link #queryCertificateViaCardInfoType(TIConnectorConfiguration, CardInfoType, List)}
     *                   for the exact behavior. 
     *
     * @return The requested certificate
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @Deprecated
    @NotNull
    X509DataInfoListType.X509DataInfo queryCertificateViaIccsn(@NotNull TIConnectorConfiguration config,
                                                               @Nullable String iccsn,
                                                               @Nullable List<CertRefEnum> certRefs) throws ConnectorException;

    /**
     * Query card certificate.
     *
     * The k2Connector has specific behavior with the certRef setting. The following options are supported:
     * <ul>
     *     <li>If nothing or null is passed to certRef, only AUT_CERT is returned</li>
     *     <li>If something is passed to certRef, the set is returned</li>
     *     <li>If something is passed containing only ALL: All certificates are returned: AUT_CERT, AUTN_CERT, OSIG_CERT, QES_CERT, ENC_CERT</li>
     * </ul>
     *
     * @param cardInfoType   Usually retrieved from {@link #queryCards(TIConnectorConfiguration)}
     * @param certRefs       A list of certificates to request. See above for the exact behavior.
     *
     * @return The requested certificate
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @NotNull
    X509DataInfoListType.X509DataInfo queryCertificateViaCardInfoType(@NotNull TIConnectorConfiguration config,
                                                                      @NotNull CardInfoType cardInfoType,
                                                                      @Nullable List<CertRefEnum> certRefs) throws ConnectorException;

    /**
     * Sign a PDF using an smb-c. Uses the & supports the PADES_DETACHED profile.
     *
     * @param config     The TIConnectorConfiguration used to communicate with the connector
     * @param iccsn      The card/smb-c is addressed via this identifier, if left empty
     *                   the service probes all inserted cards and either returns an appropriate error indicating the
     *                   failure reason, or returns the signature.
     * @param document   The document, that shall be signed
     *
     * @return Signature containing the document signature and the card type.
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @NotNull
    Signature signPdfDocument(@NotNull TIConnectorConfiguration config,
                              @Nullable String iccsn,
                              @NotNull InputStream document) throws ConnectorException;
    /**
     * Sign a non-PDF using an smb-c. Uses the & supports the CMS_SIGNED_DATA_MODE_OID profile.
     *
     * @param config     The TIConnectorConfiguration used to communicate with the connector
     * @param iccsn      The card/smb-c is addressed via this identifier, if left empty
     *                   the service probes all inserted cards and either returns an appropriate error indicating the
     *                   failure reason, or returns the signature.
     * @param document   The document, that shall be signed
     *
     * @return Signature containing the document signature and the card type.
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @NotNull
    Signature signTextDocument(@NotNull TIConnectorConfiguration config,
                               @Nullable String iccsn,
                               @NotNull InputStream document) throws ConnectorException;
    /**
     * Used mostly internal. Asks the card to sign the given challenge and returns the card signature in the response.
     *
     * NOTE: If you don't know what you are doing you should probably use trusted functions directly, otherwise it's up to you!
     * 
     * @param config         The TIConnectorConfiguration used to communicate with the connector
     * @param cardInfoType   Usually retrieved from {@link #queryCards(TIConnectorConfiguration)}
     * @param challenge      The data to be signed by the card
     *
     * @return The authenticate response containing the challenge signed by the card
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @NotNull
    ExternalAuthenticateResponse externalAuthenticate(@NotNull TIConnectorConfiguration config,
                                                @NotNull CardInfoType cardInfoType,
                                                @NotNull String challenge) throws ConnectorException;

    /**
     * Verify the smb-c's PIN.
     *
     * @param config    The TIConnectorConfiguration used to communicate with the connector. 
     * @param iccsn     The card/smb-c is addressed via this identifier, if left empty
     *                  the service probes all inserted cards and either returns an appropriate error indicating the
     *                  failure reason, or verifies the PIN.
     *
     * @throws ConnectorException If the connector fails to conform to the specification.
     */
    @NotNull
    PinResponseType verifyPin(@NotNull TIConnectorConfiguration config,
                              @Nullable String iccsn) throws ConnectorException;
    /**
     * Ensure the right routes are set to the host's interface in order to talk to the connector.
     */
    void setupRoutes(@NotNull TIConnectorConfiguration config);
}
