/*
 * Talks to a connector over hand-built SOAP requests to sign documents, authenticate, read card
 * certificates, verify PINs and list inserted cards. Each operation first calls
 * getConnectorServices, which fetches the connector's service directory, checks the product
 * version and the TLS requirement, and returns the TiEndpoints that later requests are posted to.
 * Bodies are filled by String.format with escaped values, posted through the shared client
 * provider, read as UTF-8 text and unmarshalled with JAXB into an envelope that unwrapResult turns
 * into a response or a ConnectorException. Signing selects a card, takes a job number, sends
 * SignDocument, and when the PIN fault appears it calls verifyPin and tries again, up to a fixed
 * limit. Card certificates are cached per ICCSN and certificate-reference list in a concurrent map
 * shared by all callers of one instance.
 */
package de.zentarel.ticonnector;

import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;

import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResultEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.servicedirectory.v3.ConnectorServices;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumberResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.zentarel.ticonnector.model.ExternalAuthenticateResponeEnvelope;
import de.zentarel.ticonnector.model.Fault;
import de.zentarel.ticonnector.model.GetCardsResponeEnvelope;
import de.zentarel.ticonnector.model.GetJobNumberEnvelope;
import de.zentarel.ticonnector.model.PinResponseEnvelope;
import de.zentarel.ticonnector.model.ReadCardCertificateResponseEnvelope;
import de.zentarel.ticonnector.model.SignDocumentResponeEnvelope;
import de.zentarel.ticonnector.model.TiVersion;
import de.zentarel.ticonnector.model.generic.Body;
import de.zentarel.ticonnector.model.generic.Envelope;
import de.zentarel.ticonnector.sysconfig.RouteManager;
import de.zentarel.ticonnector.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.NumericEntityEscaper;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the HTTP client provider, the value escaper, the certificate cache and the
 * route manager; apart from the cache, no state changes between calls.
 */
public class TIConnectorServiceImpl implements TIConnectorService {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * ESCAPE_XML10 escapes the five XML special characters and drops characters XML 1.0 forbids,
     * and the added NumericEntityEscaper writes every code point from 0x7f up as a numeric entity.
     * For example, "Müller" becomes "M&#252;ller", so substituted values stay pure ASCII, which
     * StringEntity's default ISO-8859-1 encoding carries unchanged.
     */
    @NotNull
    private final CharSequenceTranslator escaper = StringEscapeUtils.ESCAPE_XML10.with(NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE));
    /**
     * Card types accepted when a card is chosen for signing or certificate lookup; verifyPin does
     * not filter by this set.
     */
    private final Set<CardTypeType> allowedCardTypes = Sets.newHashSet(CardTypeType.HBA_Q_SIG, CardTypeType.HBA, CardTypeType.SMC_B, CardTypeType.HB_AX);
    /**
     * Supplies the HTTP client for a given configuration; every request in this class goes through
     * it.
     */
    private final TiConnectorHttpClientProvider clientProvider;

    /**
     * The flag is passed straight to the client provider; its KeyStoreException is wrapped in an
     * unchecked IllegalStateException, so a broken key store makes construction fail instead of
     * later calls.
     */
    public TIConnectorServiceImpl(boolean includeTestCertificates) {
        try {
            clientProvider = new TiConnectorHttpClientProvider(includeTestCertificates);
        } catch (KeyStoreException ke) {
            throw new IllegalStateException(ke.toString(), ke);
        }
    }

    //region Public API

    @Override
    @NotNull
    public Signature signPdfDocument(@NotNull TIConnectorConfiguration connectorConfiguration, @Nullable String cardIccsn, @NotNull InputStream document) throws ConnectorException {
        // Same as signDocument with the PDF type, whose signature type and MIME type end up in the
        // SignDocument request.
        return signDocument(connectorConfiguration, DocumentType.PDF, cardIccsn, document);
    }

    @Override
    @NotNull
    public Signature signTextDocument(@NotNull TIConnectorConfiguration connectorConfiguration, @Nullable String cardIccsn, @NotNull InputStream document) throws ConnectorException {
        // Same as signDocument with the plain-text type and a UTF-8 MIME type.
        return signDocument(connectorConfiguration, DocumentType.TEXT_PLAIN, cardIccsn, document);
    }

    /**
     * Reads the whole stream into memory before any network call, so the caller's stream is used
     * once and may be closed afterwards; a read failure becomes a ConnectorException of type
     * UNKNOWN, and the attempt counter starts at zero.
     */
    @NotNull
    public Signature signDocument(@NotNull TIConnectorConfiguration connectorConfiguration, @NotNull DocumentType documentType, @Nullable String cardIccsn, @NotNull InputStream document) throws ConnectorException {
        try {
            // read once: a retry after the PIN verification sends the same bytes again
            return signDocumentInternal(connectorConfiguration, documentType, cardIccsn, IOUtils.toByteArray(document), 0);
        } catch (IOException e) {
            throw new ConnectorException("Das Dokument kann nicht gelesen werden: " + e, ConnectorException.ExceptionType.UNKNOWN, e);
        }
    }

    //endregion

    //region les Schritte

    private final TiVersion signingServiceMinVersion = TiVersion.fromNumbers(2, 1, 0);
    /**
     * Minimum connector product version for externalAuthenticate; getConnectorServices compares it
     * with the ProductTypeVersion found in the service directory.
     */
    private final TiVersion authServiceMinVersion = TiVersion.fromNumbers(2, 1, 0);

    /**
     * Runs one signing attempt and recurses with count + 1 after a successful PIN verification.
     * Trace with a card that keeps reporting the PIN fault: count 0 fails and the PIN is verified,
     * count 1 fails and is verified, count 2 fails and is verified, and count 3 throws
     * MAX_TRIES_EXCEEDED, so at most three SignDocument calls are made.
     */
    @NotNull
    private Signature signDocumentInternal(@NotNull TIConnectorConfiguration connectorConfiguration,
                                           @NotNull DocumentType documentType,
                                           @Nullable String cardIccsn,
                                           @NotNull byte[] document,
                                           int count) throws ConnectorException {
        // The limit is checked before any request, so the last recursion makes no network call at
        // all.
        if (count >= 3) {
            throw new ConnectorException("Die maximale Anzahl von Pin-Verifikationsversuchen wurde überschritten", ConnectorException.ExceptionType.MAX_TRIES_EXCEEDED);
        }
        // The service directory and the card list are fetched again on every attempt, so a retry
        // sees the connector's current card handles.
        final TiEndpoints tiEndpoints = getConnectorServices(connectorConfiguration, signingServiceMinVersion);
        // With a null cardIccsn any card of an allowed type may be taken; with an ICCSN only that
        // card qualifies, and no match gives NO_CARD, which is thrown outside the PIN handling
        // below.
        final CardInfoType cardInfoType = getCards(connectorConfiguration, tiEndpoints).getCards().getCard().stream()
                .filter(cit -> allowedCardTypes.contains(cit.getCardType()))
                .filter(cit -> cardIccsn == null || cit.getIccsn().equals(cardIccsn))
                .findAny().orElseThrow(() -> new ConnectorException("Im Connector wurde keine passende Karte gefunden!", ConnectorException.ExceptionType.NO_CARD));
        // Only the job-number and signing requests are inside this try, so only their failures can
        // lead to a PIN verification.
        try {
            // A fresh job number is requested for every attempt, including retries.
            final String jobNumber = getJobNumber(connectorConfiguration, tiEndpoints).getJobNumber();
            // The document bytes are wrapped in a new stream each time because signDocument reads
            // its stream to the end; the signature value comes back from the unmarshalled response
            // as a byte array, and a response without any SignResponse entry is reported as
            // INTERNAL.
            final byte[] signedDocument = signDocument(connectorConfiguration, tiEndpoints, cardInfoType.getCardHandle(), jobNumber, documentType, new ByteArrayInputStream(document))
                    .getSignResponse().stream()
                    .findAny().orElseThrow(() -> new ConnectorException("Response is missing in signDocument", ConnectorException.ExceptionType.INTERNAL))
                    .getSignatureObject().getBase64Signature().getValue();
            // The caller receives the signature bytes together with the type of the card that
            // produced them.
            return new Signature(new ByteArrayInputStream(signedDocument), cardInfoType.getCardType());
        } catch (ConnectorException ce) {
            // The PIN is verified for the card actually selected, using its ICCSN even when the
            // caller passed null.
            if (ce.getType() == ConnectorException.ExceptionType.PIN_NEEDS_VERIFICATION) {
                final PinResponseType responseType = verifyPin(connectorConfiguration, cardInfoType.getIccsn());
                // A PIN result other than OK skips the retry and falls through to rethrow the
                // original PIN exception.
                if (responseType.getPinResult() == PinResultEnum.OK) {
                    // The retry passes the caller's original cardIccsn, so card selection runs
                    // again from scratch.
                    return signDocumentInternal(connectorConfiguration, documentType, cardIccsn, document, count + 1);
                }
            }
            // Every other connector error, and a PIN error that could not be cleared, reaches the
            // caller unchanged.
            throw ce;
        }
    }

    /**
     * Checks the connector against the card-service minimum version, then returns the raw card
     * list without filtering by card type.
     */
    @Override
    @NotNull
    public GetCardsResponse queryCards(@NotNull TIConnectorConfiguration connectorConfiguration) throws ConnectorException {
        final TiEndpoints tiEndpoints = getConnectorServices(connectorConfiguration, cardServiceMinVersion);
        return getCards(connectorConfiguration, tiEndpoints);
    }

    /**
     * Minimum version used by queryCards, queryCertificateViaIccsn, loadCertificateFromCard and
     * verifyPin; field initializers run before the constructor body, so its place below the first
     * use does not matter.
     */
    private final TiVersion cardServiceMinVersion = TiVersion.fromNumbers(2, 1, 0);

    /**
     * Posts a GetCards request with mandant-wide="true" to the event service and returns the
     * unwrapped response. An empty body, a SOAP fault or an unreadable reply all end in a
     * ConnectorException. Because ConnectorException is thrown from methods without a throws
     * clause elsewhere in this class, it is unchecked.
     */
    @NotNull
    public GetCardsResponse getCards(@NotNull TIConnectorConfiguration tiConnectorConfiguration,
                                     @NotNull TiEndpoints tiEndpoints) throws ConnectorException {
        final TIConnectorContext context = tiConnectorConfiguration.getContext();
        // The three %s slots take the escaped mandant, client-system and workplace ids, in that
        // order.
        final String body = String.format("<?xml version=\"1.0\" ?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:ZSTI_EventService=\"http://ws.dranovia.de/conn/EventService/WSDL/v7.2\" xmlns:ZSTI_EVT=\"http://ws.dranovia.de/conn/EventService/v7.2\" xmlns:ZSTI_CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CCTX=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\" xmlns:ZSTI_CARD=\"http://ws.dranovia.de/conn/CardService/v8.1\" xmlns:ZSTI_CARDCMN=\"http://ws.dranovia.de/conn/CardServiceCommon/v2.0\" xmlns:ZSTI_PI=\"http://ws.dranovia.de/int/version/ProductInformation/v1.1\" xmlns:ZSTI_CTI=\"http://ws.dranovia.de/conn/CardTerminalInfo/v8.0\" xmlns:ZSTI_HSM=\"http://ws.dranovia.de/conn/HsmInfo/v8.0\" xsl:version=\"1.0\">\n" +
                "  <soap:Body>\n" +
                "    <ZSTI_EVT:GetCards mandant-wide=\"true\">\n" +
                "      <ZSTI_CCTX:Context>\n" +
                "        <ZSTI_CONN:MandantId>%s</ZSTI_CONN:MandantId>\n" +
                "        <ZSTI_CONN:ClientSystemId>%s</ZSTI_CONN:ClientSystemId>\n" +
                "        <ZSTI_CONN:WorkplaceId>%s</ZSTI_CONN:WorkplaceId>\n" +
                "      </ZSTI_CCTX:Context>\n" +
                "    </ZSTI_EVT:GetCards>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>", escaper.translate(context.getMandantId()), escaper.translate(context.getClientSystemId()), escaper.translate(context.getWorkplaceId()));
        // Kept outside the try so that a parsing failure can quote the raw reply in its message.
        String result = null;
        String contextMsg = "Ein unbekannter Fehler ist bei der Abfrage der gesteckten Karten aufgetreten.";
        HttpResponse response = null;
        try {
            // The TLS flag of the configuration selects which of the service's advertised URLs is
            // used.
            final URI subUri = tiEndpoints.getServiceURL(TiEndpoints.TiService.EventService, tiConnectorConfiguration.useTLS());
            log.info("process getCards");
            log.info("Send to {} with body\n{}", subUri, body);
            // The SOAPAction value carries its own double quotes inside the header string.
            HttpUriRequest request = RequestBuilder.post(subUri)
                    .addHeader("Content-Type", "text/xml; charset=utf-8;")
                    .addHeader("SOAPAction", "\"http://ws.dranovia.de/conn/EventService/v7.2#GetCards\"")
                    .addHeader("User-Agent", "wsdl2objc;")
                    .setEntity(new StringEntity(body))
                    .build();
            response = clientProvider.getHttpClient(tiConnectorConfiguration).execute(request);
            // The body is decoded as UTF-8 whatever charset the response declares.
            result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            log.info("Retrieve response: {}\n", result);
            // A reply with no body, for example a bare HTTP 500, is reported with its status code
            // instead of failing inside the XML parser.
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException(contextMsg, response);
            }
            // A new JAXB context is built on each call; it is bound only to the envelope class for
            // this response.
            final JAXBContext jaxbContext = JAXBContext.newInstance(GetCardsResponeEnvelope.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // unwrapResult either returns the GetCards response or throws the matching
            // ConnectorException, which the next catch passes through unchanged.
            return unwrapResult((GetCardsResponeEnvelope) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8)));
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Throwable t) {
            // Any other failure, such as I/O or XML errors, is converted, and the raw reply is
            // included when one was read.
            throw convertToConnectorException(contextMsg, result, t);
        } finally {
            // Releases the connection on success and failure alike; closeQuietly accepts the null
            // left when execute throws.
            HttpClientUtils.closeQuietly(response);
            log.info("finished getCards");
        }
    }

    /**
     * Requests a job number from the signature service with the same context block as getCards;
     * errors are handled the same way, and the result is only used for the SignDocument call that
     * follows.
     */
    @NotNull
    public GetJobNumberResponse getJobNumber(@NotNull TIConnectorConfiguration tiConnectorConfiguration,
                                             @NotNull TiEndpoints endpoints) {
        final TIConnectorContext context = tiConnectorConfiguration.getContext();
        final String body = String.format("<?xml version=\"1.0\"?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:ZSTI_SignatureService=\"http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4\" xmlns:ZSTI_SIG=\"http://ws.dranovia.de/conn/SignatureService/v7.4\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ZSTI_CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\">\n" +
                "  <soap:Body>\n" +
                "    <ZSTI_SIG:GetJobNumber>\n" +
                "      <ZSTI_CCTX:Context>\n" +
                "        <ZSTI_CONN:MandantId>%s</ZSTI_CONN:MandantId>\n" +
                "        <ZSTI_CONN:ClientSystemId>%s</ZSTI_CONN:ClientSystemId>\n" +
                "        <ZSTI_CONN:WorkplaceId>%s</ZSTI_CONN:WorkplaceId>\n" +
                "      </ZSTI_CCTX:Context>\n" +
                "    </ZSTI_SIG:GetJobNumber>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>", escaper.translate(context.getMandantId()), escaper.translate(context.getClientSystemId()), escaper.translate(context.getWorkplaceId()));
        String contextMsg = "Ein unbekannter Fehler ist bei der Anfrage nach eine Jobnumber aufgetreten.";
        String result = null;
        HttpResponse response = null;
        try {
            // The signature service URL is resolved from the endpoints passed in, so the caller
            // must already have run getConnectorServices.
            final URI subUri = endpoints.getServiceURL(TiEndpoints.TiService.SignatureService, tiConnectorConfiguration.useTLS());
            log.info("process getJobNumber");
            log.info("Send to {} with body\n{}", subUri, body);
            HttpUriRequest request = RequestBuilder.post(subUri)
                    .addHeader("Content-Type", "text/xml; charset=utf-8;")
                    .addHeader("SOAPAction", "\"http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4#GetJobNumber\"")
                    .addHeader("User-Agent", "wsdl2objc;")
                    .setEntity(new StringEntity(body))
                    .build();
            response = clientProvider.getHttpClient(tiConnectorConfiguration).execute(request);
            result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            log.info("Retrieve response: {}\n", result);
            // As in getCards, an empty body becomes an exception carrying the HTTP status code.
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException(contextMsg, response);
            }
            final JAXBContext jaxbContext = JAXBContext.newInstance(GetJobNumberEnvelope.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // A fault in the reply, including the PIN fault, is raised by unwrapResult here and
            // passes through the catch below unchanged.
            return unwrapResult((GetJobNumberEnvelope) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8)));
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Throwable t) {
            // The raw reply, when already read, is appended to the message so the connector's own
            // error text is kept.
            throw convertToConnectorException(contextMsg, result, t);
        } finally {
            HttpClientUtils.closeQuietly(response);
        }
    }

    //endregion


    //region Die Schritte untereinander

    enum DocumentType {
        /**
         * The first string goes into dss:SignatureType, the second into the MimeType attribute of
         * the Base64Data element.
         */
        PDF("http://uri.etsi.org/02778/3", "application/pdf-a"),
        /**
         * Plain text is sent with an explicit UTF-8 charset in its MIME type.
         */
        TEXT_PLAIN("urn:ietf:rfc:5652", "text/plain; charset=utf-8");

        /**
         * URI placed in the dss:SignatureType element of the SignDocument request.
         */
        @NotNull
        private final String signatureType;
        /**
         * Value of the MimeType attribute on the Base64Data element that carries the document.
         */
        @NotNull
        private final String mimeType;

        DocumentType(@NotNull String signatureType, @NotNull String mimeType) {
            this.signatureType = signatureType;
            this.mimeType = mimeType;
        }

        public @NotNull String getSignatureType() {
            return signatureType;
        }

        public @NotNull String getMimeType() {
            return mimeType;
        }
    }

    //region X509 Cache

    private final Map<String, X509DataInfoListType.X509DataInfo> certCache = new ConcurrentHashMap<>();

    /**
     * Caches by ICCSN joined with the string form of certRefs, so a null list and an explicit list
     * give separate entries even when they resolve to the same references. computeIfAbsent records
     * nothing when the loader throws, so failures are retried on the next call, and other callers
     * updating the same map bin wait while the network requests run.
     */
    @Override
    public @NotNull X509DataInfoListType.X509DataInfo queryCertificateViaCardInfoType(@NotNull TIConnectorConfiguration connectorConfiguration, @NotNull CardInfoType cardInfoType, @Nullable List<CertRefEnum> certRefs) throws ConnectorException {
        return certCache.computeIfAbsent(cardInfoType.getIccsn() + certRefs, s -> loadCertificateFromCard(connectorConfiguration, cardInfoType, certRefs));
    }

    @Override
    public @NotNull X509DataInfoListType.X509DataInfo queryCertificateViaIccsn(@NotNull TIConnectorConfiguration connectorConfiguration, @Nullable String iccsnOverwrite, @Nullable List<CertRefEnum> certRefEnums) throws ConnectorException {
        // An explicit ICCSN overrides the configured one; when both are absent, any card of an
        // allowed type can be chosen.
        final String cardIccsn = iccsnOverwrite != null ? iccsnOverwrite : connectorConfiguration.getCardIccsn().orElse(null);
        // The directory and card list are fetched on every call, even when the certificate for the
        // card is already cached.
        final TiEndpoints tiEndpoints = getConnectorServices(connectorConfiguration, cardServiceMinVersion);
        final CardInfoType cardInfoType = getCards(connectorConfiguration, tiEndpoints).getCards().getCard().stream()
                .filter(cit -> allowedCardTypes.contains(cit.getCardType()))
                .filter(cit -> cardIccsn == null || cit.getIccsn().equals(cardIccsn))
                .findAny().orElseThrow(() -> new ConnectorException("Im Connector wurde keine passende Karte gefunden!", ConnectorException.ExceptionType.NO_CARD));
        // The cache key depends on the card found, so two calls that pick different cards do not
        // share an entry.
        return queryCertificateViaCardInfoType(connectorConfiguration, cardInfoType, certRefEnums);
    }

    /**
     * Resolves which certificate references to try and returns the first that loads. Without an
     * explicit list, SMC_B tries only C_SIG, and the three HBA types try C_SIG first and then
     * C_QES. Other card types are rejected, which can happen when a card reaches here through
     * queryCertificateViaCardInfoType without the allowed-type filter.
     */
    @NotNull
    private X509DataInfoListType.X509DataInfo loadCertificateFromCard(@NotNull TIConnectorConfiguration connectorConfiguration,
                                                                      @NotNull CardInfoType cardInfoType,
                                                                      @Nullable List<CertRefEnum> certRefEnums) {
        try {
            // The directory is fetched again here because this code runs inside the cache's
            // loader, apart from the caller's endpoints.
            final TiEndpoints tiEndpoints = getConnectorServices(connectorConfiguration, cardServiceMinVersion);
            List<String> certRefs;
            if (certRefEnums == null) {
                switch (cardInfoType.getCardType()) {
                    case SMC_B:
                        certRefs = Collections.singletonList(CertRefEnum.C_SIG.value());
                        break;
                    case HBA_Q_SIG:
                    case HBA:
                    case HB_AX:
                        certRefs = Arrays.asList(CertRefEnum.C_SIG.value(), CertRefEnum.C_QES.value());
                        break;
                    default:
                        // Thrown as ConnectorException, so the catch at the end passes it through
                        // with its own message.
                        throw new ConnectorException("Kartentyp " + cardInfoType.getCardType() + " wird nicht unterstützt!", ConnectorException.ExceptionType.UNKNOWN);
                }
            } else {
                // An explicit list is used in the given order; duplicates are tried again.
                certRefs = certRefEnums.stream().map(CertRefEnum::value).collect(Collectors.toList());
            }
            // Holds only the most recent failure; earlier references that failed are not reported.
            Throwable lastException = null;
            for (String certRef : certRefs) {
                try {
                    // The first reference that yields a certificate ends the loop, so C_QES is
                    // never requested when C_SIG succeeds.
                    return tryToLoadCertificate(connectorConfiguration, tiEndpoints, cardInfoType, certRef);
                } catch (Throwable ex) {
                    lastException = ex;
                }
            }
            // Reached with a null lastException only when the list was empty, for example an
            // explicit empty certRefs, which then ends as the IllegalStateException below,
            // converted to UNKNOWN.
            if (lastException != null) {
                throw lastException;
            }
            throw new IllegalStateException("should never happen");
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Throwable t) {
            // No raw reply exists at this level, so null is passed and the message carries no
            // connector text.
            throw convertToConnectorException("Ein unbekannter Fehler ist beim Auslesen des Kartenzertifikats aufgetreten.", null, t);
        }
    }

    //endregion

    @NotNull
    private X509DataInfoListType.X509DataInfo tryToLoadCertificate(@NotNull TIConnectorConfiguration connectorConfiguration,
                                                                   @NotNull TiEndpoints tiEndpoints,
                                                                   @NotNull CardInfoType cardInfoType,
                                                                   @NotNull String certRef) throws URISyntaxException, IOException, JAXBException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        // Sends ReadCardCertificate for one reference and returns any certificate in the reply.
        // Transport, XML and key errors are not caught here; they travel as checked exceptions to
        // loadCertificateFromCard, which keeps them as its last failure. The UserId slot falls
        // back to "Test" when the context has none.
        final TIConnectorContext context = connectorConfiguration.getContext();
        final String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:ZSTI_SignatureService=\"http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4\" xmlns:ZSTI_SIG=\"http://ws.dranovia.de/conn/SignatureService/v7.4\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:CERT=\"http://ws.dranovia.de/conn/CertificateService/v6.0\"\n" +
                "xmlns:ZSTI_CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\" xmlns:CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\"\n" +
                "xmlns:ZSTI_GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:CCTX=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\"\n" +
                "xsl:version=\"1.0\">\n" +
                "  <soap:Body>\n" +
                "<CERT:ReadCardCertificate>\n" +
                " <CONN:CardHandle>%s</CONN:CardHandle>\n" +
                " <CCTX:Context>\n" +
                " <CONN:MandantId>%s</CONN:MandantId>\n" +
                " <CONN:ClientSystemId>%s</CONN:ClientSystemId>\n" +
                " <CONN:WorkplaceId>%s</CONN:WorkplaceId>\n" +
                " <CONN:UserId>%s</CONN:UserId>\n" +
                " </CCTX:Context>\n" +
                " <CERT:CertRefList>\n" +
                " <CERT:CertRef>" + certRef + "</CERT:CertRef>\n" +
                " </CERT:CertRefList>\n" +
                "</CERT:ReadCardCertificate>" +
                "  </soap:Body>\n" +
                "</soap:Envelope>", escaper.translate(cardInfoType.getCardHandle()),
                escaper.translate(context.getMandantId()),
                escaper.translate(context.getClientSystemId()),
                escaper.translate(context.getWorkplaceId()),
                escaper.translate(context.getUserId().orElse("Test")));
        // Built before the try, so a URI problem propagates without touching the response.
        final URI subUri = tiEndpoints.getServiceURL(TiEndpoints.TiService.CertificateService, connectorConfiguration.useTLS());
        log.info("process readCertificate");
        log.info("Send to {} with body\n{}", subUri, body);
        HttpUriRequest request = RequestBuilder.post(subUri)
                .addHeader("Content-Type", "text/xml; charset=utf-8;")
                .addHeader("SOAPAction", "\"http://ws.dranovia.de/conn/CertificateService/v6.0#ReadCardCertificate\"")
                .addHeader("User-Agent", "wsdl2objc;")
                .setEntity(new StringEntity(body))
                .build();
        // Unlike the other requests, this try has no catch, so only the finally applies here.
        HttpResponse response = null;
        try {
            response = clientProvider.getHttpClient(connectorConfiguration).execute(request);
            final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            log.info("Retrieve response: {}\n", result);
            String contextMsg = "Ein unbekannter Fehler ist beim Auslesen des Kartenzertifikats aufgetreten";
            // An empty reply is reported with its status code, the same way the other requests do.
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException(contextMsg, response);
            }
            final JAXBContext jaxbContext = JAXBContext.newInstance(ReadCardCertificateResponseEnvelope.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // Any certificate in the returned list may be taken; a list with no entries raises
            // UNKNOWN with a short English message.
            return unwrapResult((ReadCardCertificateResponseEnvelope) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8)))
                    .getX509DataInfoList().getX509DataInfo().stream()
                    .findAny()
                    .orElseThrow(() -> new ConnectorException("no certificate found", ConnectorException.ExceptionType.UNKNOWN));
        } finally {
            // The connection is released whether the certificate was found or an exception is
            // leaving the method.
            HttpClientUtils.closeQuietly(response);
        }
    }

    /**
     * Reads the document stream to the end, Base64-encodes it and posts SignDocument with the card
     * handle, job number, document type and optional user id. The caller must hold a job number
     * from getJobNumber on the same endpoints. A PIN fault in the reply is raised as
     * PIN_NEEDS_VERIFICATION for signDocumentInternal to handle.
     */
    @NotNull
    public SignDocumentResponse signDocument(@NotNull TIConnectorConfiguration tiConnectorConfiguration,
                                             @NotNull TiEndpoints tiEndpoints,
                                             @NotNull String cardHandle,
                                             @NotNull String jobNumber,
                                             @NotNull DocumentType documentType,
                                             @NotNull InputStream document) {
        String result = null;
        String contextMsg = "Ein unbekannter Fehler ist bei der Signierung eines Dokumentes aufgetreten.";
        HttpResponse response = null;
        try {
            final TIConnectorContext context = tiConnectorConfiguration.getContext();
            // The whole document is kept in memory twice, as bytes and as Base64 text.
            byte[] content = IOUtils.toByteArray(document);
            // Base64 turns every 3 bytes into 4 characters, so a 3,000-byte PDF becomes 4,000
            // characters in the body; the alphabet has no XML special characters, so escaping
            // leaves it as it is.
            final String base64Content = Base64.getEncoder().encodeToString(content);
            // The eight %s slots take card handle, the three ids, job number, signature type, MIME
            // type and content, in that order; the $USER_ID$ marker has no % and passes through
            // the formatting untouched.
            String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:ZSTI_SignatureService=\"http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4\" xmlns:ZSTI_SIG=\"http://ws.dranovia.de/conn/SignatureService/v7.4\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ZSTI_CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\">\n" +
                    "  <soap:Body>\n" +
                    "    <ZSTI_SIG:SignDocument>\n" +
                    "      <ZSTI_CONN:CardHandle>%s</ZSTI_CONN:CardHandle>\n" +
                    "      <ZSTI_CCTX:Context>\n" +
                    "        <ZSTI_CONN:MandantId>%s</ZSTI_CONN:MandantId>\n" +
                    "        <ZSTI_CONN:ClientSystemId>%s</ZSTI_CONN:ClientSystemId>\n" +
                    "        <ZSTI_CONN:WorkplaceId>%s</ZSTI_CONN:WorkplaceId>\n" +
                    "$USER_ID$" +
                    "      </ZSTI_CCTX:Context>\n" +
                    "      <ZSTI_SIG:TvMode>NONE</ZSTI_SIG:TvMode>\n" +
                    "      <ZSTI_SIG:JobNumber>%s</ZSTI_SIG:JobNumber>\n" +
                    "      <ZSTI_SIG:SignRequest RequestID=\"PUP-000\">\n" +
                    "        <ZSTI_SIG:OptionalInputs>\n" +
                    "          <dss:SignatureType>%s</dss:SignatureType>\n" +
                    "        </ZSTI_SIG:OptionalInputs>\n" +
                    "        <ZSTI_SIG:Document ShortText=\"Impfzertifikat\">\n" +
                    "          <dss:Base64Data MimeType=\"%s\">%s</dss:Base64Data>\n" +
                    "        </ZSTI_SIG:Document>\n" +
                    "        <ZSTI_SIG:IncludeRevocationInfo>false</ZSTI_SIG:IncludeRevocationInfo>\n" +
                    "      </ZSTI_SIG:SignRequest>\n" +
                    "    </ZSTI_SIG:SignDocument>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>\n", escaper.translate(cardHandle),
                    escaper.translate(context.getMandantId()),
                    escaper.translate(context.getClientSystemId()),
                    escaper.translate(context.getWorkplaceId()),
                    escaper.translate(jobNumber),
                    escaper.translate(documentType.getSignatureType()),
                    escaper.translate(documentType.getMimeType()),
                    escaper.translate(base64Content));
            // The UserId element is optional, so the marker is replaced after formatting: with no
            // user id the line vanishes, otherwise a whole escaped UserId element is inserted into
            // the context block.
            final String userId = context.getUserId().orElse(null);
            if (userId == null) {
                body = body.replace("$USER_ID$", "");
            } else {
                body = body.replace("$USER_ID$", "        <ZSTI_CONN:UserId>" + escaper.translate(userId) + "</ZSTI_CONN:UserId>\n");
            }
            // Uses the same signature service URL as getJobNumber.
            final URI subUri = tiEndpoints.getServiceURL(TiEndpoints.TiService.SignatureService, tiConnectorConfiguration.useTLS());
            log.info("process signDocument");
            log.info("Send to {} with body\n{}", subUri, body);
            HttpUriRequest request = RequestBuilder.post(subUri)
                    .addHeader("Content-Type", "text/xml; charset=utf-8;")
                    .addHeader("SOAPAction", "\"http://ws.dranovia.de/conn/SignatureService/WSDL/v7.4#SignDocument\"")
                    .addHeader("User-Agent", "wsdl2objc;")
                    .setEntity(new StringEntity(body))
                    .build();
            response = clientProvider.getHttpClient(tiConnectorConfiguration).execute(request);
            result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            log.info("Retrieve response: {}\n", result);
            // An empty reply is reported with its status code instead of being parsed.
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException(contextMsg, response);
            }
            final JAXBContext jaxbContext = JAXBContext.newInstance(SignDocumentResponeEnvelope.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // The unwrapped response keeps every SignResponse; signDocumentInternal takes any one
            // of them.
            return unwrapResult((SignDocumentResponeEnvelope) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8)));
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Throwable t) {
            // Non-connector failures are wrapped with the raw reply when one was read.
            throw convertToConnectorException(contextMsg, result, t);
        } finally {
            HttpClientUtils.closeQuietly(response);
        }
    }

    /**
     * Signs the SHA-256 hash of the challenge with the card, using RSASSA-PSS, through the auth
     * signature service. The directory check uses authServiceMinVersion. Errors follow the same
     * pattern as the other requests: connector errors pass through, all others are converted with
     * the raw reply.
     */
    @Override
    public @NotNull ExternalAuthenticateResponse externalAuthenticate(@NotNull TIConnectorConfiguration connectorConfiguration, @NotNull CardInfoType cardInfoType, @NotNull String challenge) throws ConnectorException {
        String result = null;
        String contextMsg = "Ein unbekannter Fehler ist bei der Ausstellung der Authentifizierungssignatur aufgetreten";
        HttpResponse response = null;
        try {
            final TiEndpoints tiEndpoints = getConnectorServices(connectorConfiguration, authServiceMinVersion);
            final TIConnectorContext context = connectorConfiguration.getContext();
            // The challenge is encoded as UTF-8 before hashing; the hash is always 32 bytes, which
            // Base64 writes as 44 characters ending in one "=".
            final byte[] hash = Hashing.sha256().hashBytes(challenge.getBytes(StandardCharsets.UTF_8)).asBytes();
            final String hashEnc = Base64.getEncoder().encodeToString(hash);
            final String body = String.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                            "    <soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                            "xmlns:ZSTI_AuthSignatureService=\"http://ws.dranovia.de/conn/AuthSignatureService/WSDL/v7.4\" xmlns:ZSTI_SIG=\"http://ws.dranovia.de/conn/SignatureService/v7.4\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ZSTI_CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\">\n" +
                            "      <soap:Body>\n" +
                            "        <ZSTI_SIG:ExternalAuthenticate>\n" +
                            "          <ZSTI_CONN:CardHandle>%s</ZSTI_CONN:CardHandle>\n" +
                            "          <ZSTI_CCTX:Context>\n" +
                            "            <ZSTI_CONN:MandantId>%s</ZSTI_CONN:MandantId>\n" +
                            "            <ZSTI_CONN:ClientSystemId>%s</ZSTI_CONN:ClientSystemId>\n" +
                            "            <ZSTI_CONN:WorkplaceId>%s</ZSTI_CONN:WorkplaceId>\n" +
                            "          </ZSTI_CCTX:Context>\n" +
                            "          <ZSTI_SIG:OptionalInputs>\n" +
                            "            <dss:SignatureType>urn:ietf:rfc:3447</dss:SignatureType>\n" +
                            "            <ZSTI_SIG:SignatureSchemes>RSASSA-PSS</ZSTI_SIG:SignatureSchemes>\n" +
                            "          </ZSTI_SIG:OptionalInputs>\n" +
                            "          <ZSTI_SIG:BinaryString>\n" +
                            "            <dss:Base64Data MimeType=\"application/octet-stream\">%s</dss:Base64Data>\n" +
                            "          </ZSTI_SIG:BinaryString>\n" +
                            "        </ZSTI_SIG:ExternalAuthenticate>\n" +
                            "      </soap:Body>\n" +
                            "    </soap:Envelope>", escaper.translate(cardInfoType.getCardHandle()),
                    escaper.translate(context.getMandantId()),
                    escaper.translate(context.getClientSystemId()),
                    escaper.translate(context.getWorkplaceId()),
                    escaper.translate(hashEnc));
            // The URL is taken from the auth signature service entry, while the SOAPAction header
            // below names the signature service namespace.
            final URI subUri = tiEndpoints.getServiceURL(TiEndpoints.TiService.AuthSignatureService, connectorConfiguration.useTLS());
            log.info("process externalAuth");
            log.info("Send to {} with body\n{}", subUri, body);
            HttpUriRequest request = RequestBuilder.post(subUri)
                    .addHeader("Content-Type", "text/xml; charset=utf-8;")
                    .addHeader("SOAPAction", "\"http://ws.dranovia.de/conn/SignatureService/v7.4#ExternalAuthenticate\"")
                    .addHeader("User-Agent", "wsdl2objc;")
                    .setEntity(new StringEntity(body))
                    .build();
            response = clientProvider.getHttpClient(connectorConfiguration).execute(request);
            result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            log.info("Retrieve response: {}\n", result);
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException(contextMsg, response);
            }
            final JAXBContext jaxbContext = JAXBContext.newInstance(ExternalAuthenticateResponeEnvelope.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // The unwrapped response is returned as it is; reading the signature from it is left
            // to the caller.
            return unwrapResult((ExternalAuthenticateResponeEnvelope) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8)));
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Throwable t) {
            throw convertToConnectorException(contextMsg, result, t);
        } finally {
            HttpClientUtils.closeQuietly(response);
        }
    }

    /**
     * Finds the card, picks the PIN type for its card type and sends VerifyPin to the card
     * service; the UserId falls back to "unk". A PIN result other than OK is returned, not thrown,
     * so callers must check it, as signDocumentInternal does.
     */
    @Override
    public @NotNull PinResponseType verifyPin(@NotNull TIConnectorConfiguration connectorConfiguration, @Nullable String cardIccsn) throws ConnectorException {
        String contextMsg = "Ein unbekannter Fehler ist bei der Verifikation der Karten-PIN aufgetreten.";
        HttpResponse response = null;
        try {
            final TiEndpoints tiEndpoints = getConnectorServices(connectorConfiguration, cardServiceMinVersion);
            final TIConnectorContext context = connectorConfiguration.getContext();
            // Unlike signing, no allowed-type filter is applied here, so with a null ICCSN any
            // inserted card may be chosen and then rejected by the switch below.
            final CardInfoType cardInfoType = getCards(connectorConfiguration, tiEndpoints).getCards().getCard().stream()
                    .filter(cit -> cardIccsn == null || cit.getIccsn().equals(cardIccsn))
                    .findAny().orElseThrow(() -> new ConnectorException("Im Connector wurde keine passende Karte gefunden!", ConnectorException.ExceptionType.NO_CARD));
            String pinTyp;
            // SMC_B uses PIN.SMC and the three HBA types use PIN.CH; any other type ends in
            // CONNECTOR_ERROR before a request is sent.
            switch (cardInfoType.getCardType()) {
                case SMC_B:
                    pinTyp = "PIN.SMC";
                    break;
                case HBA_Q_SIG:
                case HBA:
                case HB_AX:
                    pinTyp = "PIN.CH";
                    break;
                default:
                    throw new ConnectorException("Kann Pin nicht freischalten, da der Kartentyp nicht unterstützt wird " + cardInfoType.getCardType(),
                            ConnectorException.ExceptionType.CONNECTOR_ERROR);
            }
            // The six %s slots take the three ids, the user id, the card handle and the PIN type,
            // in that order.
            final String body = String.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                            "    <soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                            "xmlns:ZSTI_AuthSignatureService=\"http://ws.dranovia.de/conn/AuthSignatureService/WSDL/v7.4\" xmlns:ZSTI_SIG=\"http://ws.dranovia.de/conn/SignatureService/v7.4\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ZSTI_CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\" xmlns:ZSTI_CARD=\"http://ws.dranovia.de/conn/CardService/v8.1\" xmlns:ZSTI_CARDCMN=\"http://ws.dranovia.de/conn/CardServiceCommon/v2.0\" xsl:version=\"1.0\">\n" +
                            "<soap:Body>\n" +
                            "<ZSTI_CARD:VerifyPin>\n" +
                            "<ZSTI_CCTX:Context>\n" +
                            "<ZSTI_CONN:MandantId>%s</ZSTI_CONN:MandantId>\n" +
                            "<ZSTI_CONN:ClientSystemId>%s</ZSTI_CONN:ClientSystemId>\n" +
                            "<ZSTI_CONN:WorkplaceId>%s</ZSTI_CONN:WorkplaceId>\n" +
                            "<ZSTI_CONN:UserId>%s</ZSTI_CONN:UserId>\n" +
                            "</ZSTI_CCTX:Context>\n" +
                            "<ZSTI_CONN:CardHandle>%s</ZSTI_CONN:CardHandle>\n" +
                            "<ZSTI_CARDCMN:PinTyp>%s</ZSTI_CARDCMN:PinTyp>\n" +
                            "</ZSTI_CARD:VerifyPin>\n" +
                            "</soap:Body>\n" +
                            "</soap:Envelope>",
                    escaper.translate(context.getMandantId()),
                    escaper.translate(context.getClientSystemId()),
                    escaper.translate(context.getWorkplaceId()),
                    escaper.translate(context.getUserId().orElse("unk")),
                    escaper.translate(cardInfoType.getCardHandle()),
                    escaper.translate(pinTyp));
            // The card service URL depends on the configured TLS flag, like every other request.
            final URI subUri = tiEndpoints.getServiceURL(TiEndpoints.TiService.CardService, connectorConfiguration.useTLS());
            log.info("process externalAuth");
            log.info("Send to {} with body\n{}", subUri, body);
            HttpUriRequest request = RequestBuilder.post(subUri)
                    .addHeader("Content-Type", "text/xml; charset=utf-8;")
                    .addHeader("SOAPAction", "\"http://ws.dranovia.de/conn/CardService/v8.1#VerifyPin\"")
                    .addHeader("User-Agent", "wsdl2objc;")
                    .setEntity(new StringEntity(body))
                    .build();
            response = clientProvider.getHttpClient(connectorConfiguration).execute(request);
            final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            log.info("Retrieve response: {}\n", result);
            // An empty reply is reported with its status code instead of being parsed.
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException(contextMsg, response);
            }
            final JAXBContext jaxbContext = JAXBContext.newInstance(PinResponseEnvelope.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            return unwrapResult((PinResponseEnvelope) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            // Connector errors, including NO_CARD and the unsupported-type error, keep their type;
            // everything else becomes UNKNOWN with the throwable's text and no raw reply.
            if (t instanceof ConnectorException) {
                throw (ConnectorException) t;
            }
            throw new ConnectorException(t.toString(), ConnectorException.ExceptionType.UNKNOWN, t);
        } finally {
            HttpClientUtils.closeQuietly(response);
        }
    }

    //endregion

    //region Low-Level Operations

    @NotNull
    private static <T extends Envelope<V>, V extends Body<W>, W> W unwrapResult(@NotNull T envelope) throws ConnectorException {
        // Returns the response element when the body has one. Otherwise it inspects the fault:
        // only the first trace entry of its error is checked for the PIN code; any other fault
        // becomes CONNECTOR_ERROR with its description or "<UNKNOWN>", and a body with neither
        // response nor fault gives "<UNKNOWN*>".
        W body = envelope.getBody().getResponse().orElse(null);
        if (body == null) {
            Fault fault = envelope.getBody().getFault().orElse(null);
            if (fault != null) {
                de.dranovia.ws.tel.error.v2.Error error = fault.getError().orElse(null);
                if (error != null) {
                    // Trace entries after the first are ignored, so a PIN code in a later entry is
                    // reported as a plain connector error.
                    de.dranovia.ws.tel.error.v2.Error.Trace t = error.getTrace().stream().findFirst().orElse(null);
                    if (t != null) {
                        // 4085: the card PIN has not been verified yet
                        if (t.getCode().intValue() == 4085) {
                            throw new ConnectorException("Die PIN muss verifiziert werden!", ConnectorException.ExceptionType.PIN_NEEDS_VERIFICATION);
                        }
                    }
                }
                // Also reached when the fault carries an error with no trace or a trace with
                // another code.
                throw new ConnectorException(fault.getFaultDescription().orElse("<UNKNOWN>"), ConnectorException.ExceptionType.CONNECTOR_ERROR);
            } else {
                throw new ConnectorException("<UNKNOWN*>", ConnectorException.ExceptionType.CONNECTOR_ERROR);
            }
        }
        return body;
    }

    /**
     * Fetches the service directory by appending "/connector.sds" literally to the configured
     * URI's string form. It maps transport, HTTP-status and parsing failures to configuration,
     * discovery or version errors, checks the product version when one is required, and refuses
     * plain HTTP when the connector demands TLS. A null requiredProductVersion skips the version
     * check entirely.
     */
    @NotNull
    public TiEndpoints getConnectorServices(@NotNull TIConnectorConfiguration tiConnectorConfiguration, @Nullable TiVersion requiredProductVersion) {
        try {
            URI subUri = new URI(tiConnectorConfiguration.getUri().toString() + "/connector.sds");
            HttpUriRequest request = RequestBuilder.get(subUri)
                    .addHeader("Content-Type", "text/xml; charset=utf-8;")
                    .build();
            HttpResponse response = null;
            final String result;
            try {
                // Any failure to connect or read is handled by the catch below; after it the
                // response is non-null, because every catch path throws.
                response = clientProvider.getHttpClient(tiConnectorConfiguration).execute(request);
                result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                log.info("Retrieve response: {}\n", result);
            } catch (Throwable t) {
                // A certificate-path failure anywhere in the cause chain means the connector's
                // server certificate was not accepted, which gets its own message; everything else
                // is treated as a wrong address.
                CertPathBuilderException exception = Utilities.findCause(t, CertPathBuilderException.class).orElse(null);
                if (exception != null) {
                    try {
                        // Some exception subclasses expose getAdjacencyList; it is called only for
                        // logging, and if the method does not exist the lookup fails and is merely
                        // logged.
                        Method m = exception.getClass().getMethod("getAdjacencyList");
                        m.setAccessible(true);
                        log.info("result:" + m.invoke(exception));
                        log.error("PKIX Building failed: {}", m.invoke(exception).toString());
                    } catch (Throwable ex) {
                        log.error(ex.toString(), ex);
                    }
                    throw new ConnectorException("Auf den Konnektor konnte nicht zugegriffen werden, da das Server-Zertifikat des Konnektors nicht als vertrauenswürdig erkannt wird.", ConnectorException.ExceptionType.CONFIGURATION_ERROR, t);
                } else {
                    throw new ConnectorException("Auf den Konnektor konnte nicht zugegriffen werden. Bitte prüfen Sie die Adresse des Konnektors!", ConnectorException.ExceptionType.CONFIGURATION_ERROR, t);
                }
            } finally {
                // The status line is read after closing; closing releases the connection and body,
                // while the status stays available on the response object.
                HttpClientUtils.closeQuietly(response);
            }
            // 401 and 404 get their own messages; other status codes continue, and the body
            // decides what happens next.
            if (response.getStatusLine().getStatusCode() == 401) {
                throw new ConnectorException("Der Zugriff wurde vom Konnektor verweigert. Prüfen Sie Nutzername/Password/Client-Zertifikat", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
            }
            if (response.getStatusLine().getStatusCode() == 404) {
                throw new ConnectorException("Der Zugriff auf den Konnektor ist mit Fehler 404 gescheitert. Bitte prüfen Sie die Adresse des Konnektors!", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
            }
            // An empty directory is reported with the HTTP status code.
            if (result.isEmpty()) {
                throw makeConnectorEmptyResponseException("Beim Abruf des Service-Directories ist ein Fehler aufgetreten.", response);
            }
            JAXBContext jaxbContext = JAXBContext.newInstance(ConnectorServices.class);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            if (requiredProductVersion != null) {
                // The version is found by a regex on the raw text before unmarshalling, so a
                // directory the JAXB model cannot read still reports an outdated version first.
                // The dot does not match line breaks, so the tag pair must sit on one line.
                final Pattern pattern = Pattern.compile("<ProductTypeVersion>.*</ProductTypeVersion>");
                final Matcher matcher = pattern.matcher(result);
                if (!matcher.find()) {
                    // At most the first 100 characters of the reply are quoted, enough to show for
                    // example an HTML page from a proxy in place of the directory.
                    String startTxt = result.substring(0, Math.min(100, result.length()));
                    throw new ConnectorException("Das Service-Directory kann nicht gelesen werden! Prüfen Sie ob eine Firewall den Zugriff blockiert oder die Firmware des Konnektors zu alt ist. " +
                            "Die empfangene Nachricht lautet: " + startTxt + "[..]", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
                }
                // For the text <ProductTypeVersion>2.3.1</ProductTypeVersion> the two replacements
                // leave "2.3.1", which is then parsed by TiVersion.fromString.
                String version = matcher.group().replace("<ProductTypeVersion>", "")
                        .replace("</ProductTypeVersion>", "");
                final TiVersion currentVersion = TiVersion.fromString(version);
                // A lower version raises WRONG_VERSION with both the required and the current
                // version in the message.
                if (currentVersion.isLessThan(requiredProductVersion)) {
                    throw new ConnectorException(String.format("Die Firmware des Konnektors ist veraltet! Für die Funktion wird Version %s benötigt. Der Konnektor ist aktuell auf Version %s", requiredProductVersion.toString(), currentVersion.toString()), ConnectorException.ExceptionType.WRONG_VERSION);
                }
            }
            ConnectorServices services;
            try {
                // Any unmarshalling failure is reported as DISCOVERY_ERROR with a fixed message,
                // without the parser's cause.
                services = (ConnectorServices) unmarshaller.unmarshal(IOUtils.toInputStream(result, StandardCharsets.UTF_8));
            } catch (Throwable t) {
                throw new ConnectorException("Das Service-Directory kann nicht ausgelesen werden. Ist die Firmware des Konnektors aktuell?", ConnectorException.ExceptionType.DISCOVERY_ERROR);
            }
            // A connector that requires TLS rejects a plain HTTP configuration before any service
            // URL is handed out.
            boolean mandatoryTls = services.isTLSMandatory();
            if (!tiConnectorConfiguration.useTLS() && mandatoryTls) {
                throw new ConnectorException("Der Konnektor kann nur per TLS angesteuert werden. Bitte geben Sie eine HTTPS URL ein!", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
            }
            // The service list from the directory becomes the lookup table that getServiceURL
            // reads.
            return new TiEndpoints(services.getServiceInformation().getService());
        } catch (ConnectorException t) {
            throw t;
        } catch (Throwable t2) {
            // Unexpected failures, such as a malformed URI, become UNKNOWN with the throwable's
            // text.
            throw new ConnectorException(t2.toString(), ConnectorException.ExceptionType.UNKNOWN, t2);
        }
    }

    /**
     * Builds the exception but does not throw it; every caller writes throw in front of the call.
     * The message is the context message followed directly by the HTTP status code.
     */
    @NotNull
    private ConnectorException makeConnectorEmptyResponseException(@NotNull String contextMsg, @NotNull HttpResponse response) {
        return new ConnectorException(contextMsg + "Der Konnektor liefert Status " + response.getStatusLine().getStatusCode() + "aber keine weiteren Informationen!",
                ConnectorException.ExceptionType.UNKNOWN);
    }

    /**
     * Every path throws instead of returning; the return type lets callers write throw
     * convertToConnectorException(...), which satisfies the compiler's flow check. A
     * ConnectorException is recreated with the same message, type and cause, and other throwables
     * become UNKNOWN, with the raw reply appended when it is known.
     */
    @NotNull
    private ConnectorException convertToConnectorException(@NotNull String contextMsg, @Nullable String result, @NotNull Throwable t) {
        if (t instanceof ConnectorException) {
            ConnectorException ce = (ConnectorException) t;
            throw new ConnectorException(ce.getMessage(), ce.getType(), ce.getCause());
        }
        if (result != null) {
            throw new ConnectorException(contextMsg + " Der Konnektor meldet: " + result, ConnectorException.ExceptionType.UNKNOWN, t);
        }
        throw new ConnectorException(contextMsg, ConnectorException.ExceptionType.UNKNOWN, t);
    }

    //endregion

    //region Spezialfunkionen

    @NotNull
    private final RouteManager routeManager = new RouteManager();

    @Override
    public void setupRoutes(@NotNull TIConnectorConfiguration connectorConfiguration) {
        // The gateway is the host part of the configured connector URI; with no host the value is
        // null.
        String tiConnectorIp = connectorConfiguration.getUri().getHost();
        try {
            // All three destinations are removed before any is added, so the added routes are the
            // only ones this sequence leaves for them.
            routeManager.removeRoute("100.102.0.0");
            routeManager.removeRoute("100.103.0.0");
            routeManager.removeRoute("100.102.128.0");
            routeManager.addRoute("100.102.0.0", tiConnectorIp, "255.255.128.0");
            routeManager.addRoute("100.103.0.0", tiConnectorIp, "255.255.0.0");
            routeManager.addRoute("100.102.128.0", tiConnectorIp, "255.255.128.0");
        } catch (ConnectorException fe) {
            throw fe;
        } catch (Throwable t) {
            // Failures from the route manager other than ConnectorException are wrapped as UNKNOWN
            // with their text and cause.
            throw new ConnectorException(t.toString(), ConnectorException.ExceptionType.UNKNOWN, t);
        }
    }

    //endregion

}
