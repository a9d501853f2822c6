/*
 * Runs TIConnectorServiceImpl against a FakeConnector on a free local port and checks both what
 * the service returns and the SOAP requests it sent. Each test queues the connector answers it
 * needs, calls the service, and then inspects the connector's request log. It covers card and
 * certificate queries, PDF and text signing, including a retry after PIN verification, external
 * authentication, PIN types, directory discovery rules, SOAP faults, TLS trust and basic
 * authentication. One test runs the route setup against a host with no network and checks the
 * system routing table before and after.
 */
package de.zentarel.ticonnector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResultEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class TIConnectorServiceImplTest {
    /**
     * Every signature answer in this class embeds these bytes, so assertions compare results
     * against them.
     */
    private static final byte[] SIGNATURE = {1, 2, 3, 4};

    private FakeConnector connector;
    private TIConnectorConfiguration config;
    /**
     * JUnit creates a new test instance for each test method, so every test starts with a fresh
     * service.
     */
    private final TIConnectorServiceImpl service = new TIConnectorServiceImpl(false);

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port. Plain http needs no trusted certificates, so an
        // empty store and no credentials are enough here.
        connector = new FakeConnector(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
        config = FakeConnector.config(connector.uri(), emptyKeyStore(), null);
    }

    @AfterEach
    void stop() {
        connector.close();
    }

    //region one test a job

    @Test
    void queryCardsGivesTheCardsOfTheAnswer() {
        // These are the constructor's default cards: card-1 is an SMC-B with ICCSN 1111 and card-2
        // is an HBA with ICCSN 2222.
        List<CardInfoType> cards = service.queryCards(config).getCards().getCard();
        assertEquals(2, cards.size());
        assertEquals(CardTypeType.SMC_B, cards.get(0).getCardType());
        assertEquals("1111", cards.get(0).getIccsn());
        assertEquals("card-1", cards.get(0).getCardHandle());
        assertEquals(CardTypeType.HBA, cards.get(1).getCardType());
    }

    @Test
    void certificateRefsFollowTheCardType() {
        List<CardInfoType> cards = service.queryCards(config).getCards().getCard();
        // With no refs given, the SMC-B request is expected to ask for C.SIG.
        connector.answer("ReadCardCertificate", certificate("C.SIG", new byte[]{7, 8}));
        X509DataInfoListType.X509DataInfo smcB = service.queryCertificateViaCardInfoType(config, cards.get(0), null);
        assertArrayEquals(new byte[]{7, 8}, smcB.getX509Data().getX509Certificate());
        connector.answer("ReadCardCertificate", certificate("C.AUT", new byte[]{5}));
        X509DataInfoListType.X509DataInfo auth = service.queryCertificateViaCardInfoType(config, cards.get(0), List.of(CertRefEnum.C_AUT));
        assertArrayEquals(new byte[]{5}, auth.getX509Data().getX509Certificate());

        // The first answer is a fault and the second a C.QES certificate. For the HBA with no
        // refs, the test expects a C.SIG request, then, after this fault, a second request for
        // C.QES.
        connector.answer("ReadCardCertificate", FakeConnector.fault(4149), certificate("C.QES", new byte[]{9}));
        @SuppressWarnings("deprecation")
        X509DataInfoListType.X509DataInfo hba = service.queryCertificateViaIccsn(config, "2222", null);
        assertEquals(CertRefEnum.C_QES, hba.getCertRef());
        assertArrayEquals(new byte[]{9}, hba.getX509Data().getX509Certificate());

        List<String> requests = connector.bodies("ReadCardCertificate");
        // Four requests in order: C.SIG on card-1, C.AUT on card-1, C.SIG on card-2 (found from
        // ICCSN 2222), then C.QES.
        assertEquals(4, requests.size());
        assertTrue(requests.get(0).contains("<CERT:CertRef>C.SIG</CERT:CertRef>") && requests.get(0).contains("card-1"));
        assertTrue(requests.get(1).contains("<CERT:CertRef>C.AUT</CERT:CertRef>") && requests.get(1).contains("card-1"));
        assertTrue(requests.get(2).contains("<CERT:CertRef>C.SIG</CERT:CertRef>") && requests.get(2).contains("card-2"));
        assertTrue(requests.get(3).contains("<CERT:CertRef>C.QES</CERT:CertRef>"));
    }

    @Test
    void signPdfVerifiesThePinAndRetriesWithTheDocument() throws Exception {
        byte[] pdf = "%PDF-1.4 Impfzertifikat".getBytes(StandardCharsets.UTF_8);
        // SignDocument first answers fault 4085 and then succeeds. The test expects a VerifyPin on
        // the card in between, followed by a second SignDocument.
        connector.answer("SignDocument", FakeConnector.fault(4085), signResponse());
        connector.answer("VerifyPin", pinResponse("OK"));

        Signature signature = service.signPdfDocument(config, "1111", new ByteArrayInputStream(pdf));

        assertArrayEquals(SIGNATURE, signature.getSignature().readAllBytes());
        assertEquals(CardTypeType.SMC_B, signature.getCardType());
        assertTrue(connector.bodies("VerifyPin").get(0).contains("card-1"));
        List<String> requests = connector.bodies("SignDocument");
        assertEquals(2, requests.size());
        for (String request : requests) {
            // Both attempts must carry the whole PDF, so the stream's content has to survive the
            // first try. The job number comes from the default GetJobNumber answer.
            assertTrue(request.contains("MimeType=\"application/pdf-a\">" + Base64.getEncoder().encodeToString(pdf) + "<"), request);
            assertTrue(request.contains("<dss:SignatureType>http://uri.etsi.org/02778/3</dss:SignatureType>"));
            assertTrue(request.contains("<ZSTI_SIG:JobNumber>ABC-123</ZSTI_SIG:JobNumber>"));
        }
    }

    @Test
    void signTextSendsTheTextTypeToTheChosenCard() throws Exception {
        byte[] text = "Hallo Welt".getBytes(StandardCharsets.UTF_8);
        connector.answer("SignDocument", signResponse());

        Signature signature = service.signTextDocument(config, "2222", new ByteArrayInputStream(text));

        assertArrayEquals(SIGNATURE, signature.getSignature().readAllBytes());
        assertEquals(CardTypeType.HBA, signature.getCardType());
        String request = connector.bodies("SignDocument").get(0);
        // ICCSN 2222 is resolved through GetCards to handle card-2. Text is sent with the CMS
        // signature type and an explicit UTF-8 MIME type.
        assertTrue(request.contains("<ZSTI_CONN:CardHandle>card-2</ZSTI_CONN:CardHandle>"));
        assertTrue(request.contains("<dss:SignatureType>urn:ietf:rfc:5652</dss:SignatureType>"));
        assertTrue(request.contains("MimeType=\"text/plain; charset=utf-8\">" + Base64.getEncoder().encodeToString(text) + "<"));
    }

    @Test
    void externalAuthenticateSignsTheHashOfTheChallenge() throws Exception {
        connector.answer("ExternalAuthenticate", "<SIG:ExternalAuthenticateResponse>" + signatureObject() + "</SIG:ExternalAuthenticateResponse>");
        CardInfoType card = service.queryCards(config).getCards().getCard().get(0);

        byte[] signature = service.externalAuthenticate(config, card, "challenge").getSignatureObject().getBase64Signature().getValue();

        assertArrayEquals(SIGNATURE, signature);
        // The request must carry the Base64 SHA-256 of the UTF-8 challenge, not the challenge
        // itself.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("challenge".getBytes(StandardCharsets.UTF_8)));
        assertTrue(connector.bodies("ExternalAuthenticate").get(0).contains(">" + hash + "</dss:Base64Data>"));
        // The path comes from the directory's AuthSignatureService 7.4.1 entry.
        assertTrue(connector.requests.stream().anyMatch(r -> r.path().equals("/AuthSignatureService/7.4.1")));
    }

    @Test
    void verifyPinSendsThePinTypeOfTheCard() {
        connector.answer("VerifyPin", pinResponse("OK"));
        assertEquals(PinResultEnum.OK, service.verifyPin(config, "1111").getPinResult());
        // A REJECTED result is returned as a value, not thrown.
        connector.answer("VerifyPin", pinResponse("REJECTED"));
        assertEquals(PinResultEnum.REJECTED, service.verifyPin(config, "2222").getPinResult());

        List<String> requests = connector.bodies("VerifyPin");
        // The PIN type follows the card type: PIN.SMC for the SMC-B and PIN.CH for the HBA.
        assertTrue(requests.get(0).contains("<ZSTI_CARDCMN:PinTyp>PIN.SMC</ZSTI_CARDCMN:PinTyp>"));
        assertTrue(requests.get(1).contains("<ZSTI_CARDCMN:PinTyp>PIN.CH</ZSTI_CARDCMN:PinTyp>"));
    }

    @Test
    void setupRoutesViaAHostOnNoNetworkFailsAndKeepsTheTable() throws Exception {
        // Reads the IPv4 routing table with the ip command, so this test needs a host that has
        // that tool.
        String before = routes();
        // The test is skipped when routes with these prefixes already exist, since the assertions
        // below could not tell them apart from routes the service might add.
        assumeFalse(before.contains("100.102.") || before.contains("100.103."), "this host has TI routes of its own");

        // The connector URI points to a host this machine has no network to, and route setup is
        // expected to fail with ROUTE_SETUP_ERROR.
        assertType(ConnectorException.ExceptionType.ROUTE_SETUP_ERROR,
                () -> service.setupRoutes(FakeConnector.config(URI.create("http://198.51.100.10:8080"), emptyKeyStore(), null)));
        // The table must be unchanged, so a failed setup leaves no routes behind.
        assertEquals(before, routes());
    }

    //endregion

    //region rules and error paths

    @Test
    void discoveryRejectsUnusableDirectories() {
        // The same service instance is used throughout, and each outcome follows the directory or
        // status just set, so a failed discovery is not reused.
        connector.directoryStatus = 401;
        assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR, () -> service.queryCards(config));
        connector.directoryStatus = 404;
        assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR, () -> service.queryCards(config));
        connector.directoryStatus = 200;
        // A directory with no product version element at all.
        connector.directory = connector.directory("5.0.0", false, FakeConnector.SERVICES).replace("<ProductTypeVersion>5.0.0</ProductTypeVersion>", "");
        assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR, () -> service.queryCards(config));
        // 2.0.9 is a product version the service rejects as too old.
        connector.directory = connector.directory("2.0.9", false, FakeConnector.SERVICES);
        assertType(ConnectorException.ExceptionType.WRONG_VERSION, () -> service.queryCards(config));
        // The directory demands TLS while the configured URI is plain http.
        connector.directory = connector.directory("5.0.0", true, FakeConnector.SERVICES);
        assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR, () -> service.queryCards(config));
        // AuthSignatureService, CertificateService and CardService are missing.
        connector.directory = connector.directory("5.0.0", false, "EventService=7.2.0", "SignatureService=7.4.0");
        assertType(ConnectorException.ExceptionType.DISCOVERY_ERROR, () -> service.queryCards(config));
        // Every case above fails during discovery, before any GetCards is sent.
        assertTrue(connector.bodies("GetCards").isEmpty());
    }

    @Test
    void discoveryChoosesThePreferredVersion() {
        connector.directory = connector.directory("5.0.0", false, "EventService=6.1.0,7.2.0,7.3.0", "SignatureService=7.4.0",
                "CertificateService=6.0.0", "AuthSignatureService=7.4.1", "CardService=8.1.0");
        service.queryCards(config);
        // Index 0 is the directory fetch and index 1 is GetCards. Of 6.1.0, 7.2.0 and 7.3.0 the
        // test expects 7.2.0, neither the lowest nor the highest.
        assertEquals("/EventService/7.2.0", connector.requests.get(1).path());
    }

    @Test
    void faultsAndMissingCardsEndInTheirTypes() {
        connector.answer("GetCards", "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>kaputt</faultstring></soap:Fault>");
        ConnectorException fault = assertType(ConnectorException.ExceptionType.CONNECTOR_ERROR, () -> service.queryCards(config));
        // The message is built from the fault's faultstring and faultcode.
        assertEquals("Reason is: kaputt (Code: soap:Server)", fault.getMessage());

        connector.answer("GetCards", FakeConnector.cards(FakeConnector.card("card-3", "EGK", "3333"), FakeConnector.card("card-1", "SMC-B", "1111")));
        // The EGK with ICCSN 3333 is in the list, yet signing with it is expected to give NO_CARD,
        // just as an ICCSN that is absent does.
        assertType(ConnectorException.ExceptionType.NO_CARD, () -> service.signPdfDocument(config, "3333", new ByteArrayInputStream(new byte[1])));
        assertType(ConnectorException.ExceptionType.NO_CARD, () -> service.verifyPin(config, "9999"));
        assertTrue(connector.bodies("SignDocument").isEmpty());
    }

    @Test
    void aPinStillUnverifiedAfterThreeRoundsGivesUp() {
        // Every SignDocument is a fault, since the last queued body repeats, and every VerifyPin
        // is OK. A null ICCSN falls back to the config's 1111.
        connector.answer("SignDocument", FakeConnector.fault(4085));
        connector.answer("VerifyPin", pinResponse("OK"));
        assertType(ConnectorException.ExceptionType.MAX_TRIES_EXCEEDED, () -> service.signPdfDocument(config, null, new ByteArrayInputStream(new byte[1])));
        // The service is expected to give up after exactly three SignDocument attempts.
        assertEquals(3, connector.bodies("SignDocument").size());
    }

    @Test
    void httpsTrustsTheConfiguredCertificateAndUsesTheTlsEndpoints(@TempDir Path dir) throws Exception {
        Path keys = dir.resolve("server.p12");
        // Uses the keytool of the running JDK to create a self-signed RSA key for CN=localhost in
        // a PKCS12 file. An exit code of 0 confirms the file exists.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keys.toString(),
                "-storepass", "secret", "-keypass", "secret").start();
        assertEquals(0, keytool.waitFor());
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            serverKeys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        // This server speaks only TLS, so every request it logs arrived over https.
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        try (FakeConnector tlsConnector = new FakeConnector(server)) {
            KeyStore trusted = emptyKeyStore();
            // With an empty trust store the handshake is rejected, and the service reports
            // CONFIGURATION_ERROR.
            assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR,
                    () -> new TIConnectorServiceImpl(false).queryCards(FakeConnector.config(tlsConnector.uri(), trusted, null)));

            trusted.setCertificateEntry("connector", serverKeys.getCertificate("server"));
            assertEquals(2, service.queryCards(FakeConnector.config(tlsConnector.uri(), trusted, null)).getCards().getCard().size());
            // The last request reached the EventService path on this TLS-only server, so the
            // service used the https endpoint from the directory.
            assertTrue(tlsConnector.requests.get(tlsConnector.requests.size() - 1).path().startsWith("/EventService"));

            // This is the same server reached by IP. The certificate names only localhost, so the
            // connection is expected to fail.
            URI otherHost = URI.create(tlsConnector.uri().toString().replace("localhost", "127.0.0.1"));
            assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR,
                    () -> service.queryCards(FakeConnector.config(otherHost, trusted, null)));
            // An empty store again on the same service instance: trust from the earlier call must
            // not carry over.
            assertType(ConnectorException.ExceptionType.CONFIGURATION_ERROR,
                    () -> service.queryCards(FakeConnector.config(tlsConnector.uri(), emptyKeyStore(), null)));
        }
    }

    @Test
    void basicAuthIsSentWithEveryRequest() {
        service.queryCards(FakeConnector.config(connector.uri(), emptyKeyStore(), new UsernamePasswordCredentials("praxis", "geheim")));
        // One directory fetch and one GetCards, and each must carry the Basic header built from
        // the configured user and password as UTF-8 Base64.
        assertEquals(2, connector.requests.size());
        for (FakeConnector.Request request : connector.requests) {
            assertEquals("Basic " + Base64.getEncoder().encodeToString("praxis:geheim".getBytes(StandardCharsets.UTF_8)), request.authorization());
        }
    }

    //endregion

    private static ConnectorException assertType(ConnectorException.ExceptionType type, Executable executable) {
        // Returns the exception so callers can check its message. On a type mismatch, its message
        // is shown in the failure.
        ConnectorException e = assertThrows(ConnectorException.class, executable);
        assertEquals(type, e.getType(), e.getMessage());
        return e;
    }

    private static KeyStore emptyKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // load(null, null) initialises an empty store. Checked exceptions are wrapped so the
            // helper can be used inside lambdas.
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String routes() throws Exception {
        Process ip = new ProcessBuilder("ip", "-4", "route", "show").start();
        // The output is read before waitFor so the process cannot block on a full pipe.
        String table = new String(ip.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, ip.waitFor());
        return table;
    }

    private static String certificate(String certRef, byte[] certificate) {
        // A certificate answer with one entry: the given CertRef and the certificate bytes in
        // Base64.
        return "<CERT:ReadCardCertificateResponse><CERTCMN:X509DataInfoList><CERTCMN:X509DataInfo><CERTCMN:CertRef>" + certRef
                + "</CERTCMN:CertRef><CERTCMN:X509Data><CERTCMN:X509SubjectName>CN=x</CERTCMN:X509SubjectName><CERTCMN:X509Certificate>"
                + Base64.getEncoder().encodeToString(certificate) + "</CERTCMN:X509Certificate></CERTCMN:X509Data></CERTCMN:X509DataInfo>"
                + "</CERTCMN:X509DataInfoList></CERT:ReadCardCertificateResponse>";
    }

    private static String signatureObject() {
        // Matches the Base64Signature form that SignatureObject maps.
        return "<dss:SignatureObject><dss:Base64Signature Type=\"urn:ietf:rfc:5652\">" + Base64.getEncoder().encodeToString(SIGNATURE)
                + "</dss:Base64Signature></dss:SignatureObject>";
    }

    private static String signResponse() {
        // A SignDocument answer holding one SignResponse with the fixed signature.
        return "<SIG:SignDocumentResponse><SIG:SignResponse RequestID=\"PUP-000\">" + signatureObject() + "</SIG:SignResponse></SIG:SignDocumentResponse>";
    }

    private static String pinResponse(String result) {
        // A PinResult with the given value and a fixed count of 3 left tries.
        return "<CARD:VerifyPinResponse><CARDCMN:PinResult>" + result + "</CARDCMN:PinResult><CARDCMN:LeftTries>3</CARDCMN:LeftTries></CARD:VerifyPinResponse>";
    }
}
