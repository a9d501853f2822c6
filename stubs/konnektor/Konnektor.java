/*
 * A plain stand-in for the TI connector ("Konnektor"), the device in a medical practice that holds the smart cards.
 * The real device, its card terminals and its cards cannot be had here; this program lets the library's jobs run.
 *
 * It answers only the operations that TIConnectorServiceImpl sends: GET /connector.sds, and the SOAP operations
 * GetCards, GetJobNumber, SignDocument, ReadCardCertificate, ExternalAuthenticate and VerifyPin, on a plain HTTP port
 * and on an HTTPS port. Each card of the settings gets a card handle and, at start, its own RSA key pair and
 * self-signed certificate (made with the JDK's keytool).
 *
 * What it leaves out: every other operation, events and subscriptions, card terminals, mandant and context checks,
 * PIN entry (VerifyPin always answers OK, as nobody can type a PIN here), CMS, PAdES and PSS. SignDocument returns a
 * raw RSA signature (SHA256withRSA) over the document bytes, not a CMS or PAdES structure; ExternalAuthenticate signs
 * the SHA-256 hash it receives as RSASSA-PKCS1-v1_5 (so SHA256withRSA over the challenge verifies it).
 *
 * Start: java stubs/konnektor/Konnektor.java --port 8080 --tls-port 8443 --card SMC-B:80276883110000012345 ...
 * Settings: --host NAME (in the endpoint locations, default localhost), --product-version V (default 5.0.0),
 * --tls-mandatory, --basic-auth USER:PASSWORD, --client-cert FILE (the HTTPS port then requires that client
 * certificate), --server-cert FILE (where the HTTPS certificate is written, default konnektor.pem).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * main reads the settings, uses keytool to make a key pair and self-signed certificate for each
 * card and for the server, and writes the server certificate as PEM. It then starts an HTTP and an
 * HTTPS server that both pass every request to handle. handle answers 401 on a wrong Basic header,
 * serves the directory at /connector.sds, and otherwise hands the SOAP body's first element to
 * answer, which allows only the operations SERVICES lists for that path. Any exception becomes a
 * SOAP fault with status 500. Both servers share the card map and its pinVerified flags, so
 * SignDocument works only after VerifyPin on that card.
 */
public class Konnektor {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String CONN = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0";
    static final String SIG = "http://ws.dranovia.de/conn/SignatureService/v7.4";
    static final String CERT = "http://ws.dranovia.de/conn/CertificateService/v6.0";
    static final String CARDCMN = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0";
    static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";
    static final String PASSWORD = "konnektor";
    /** DER prefix of a SHA-256 DigestInfo, put before a hash for RSASSA-PKCS1-v1_5. */
    static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
            0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    /** Service name, version, path; the operations each endpoint answers. */
    static final String[][] SERVICES = {
            {"EventService", "7.2.0", "http://ws.dranovia.de/conn/EventService/v7.2", "GetCards"},
            {"SignatureService", "7.4.0", SIG, "GetJobNumber SignDocument"},
            {"CertificateService", "6.0.0", CERT, "ReadCardCertificate"},
            {"AuthSignatureService", "7.4.1", SIG, "ExternalAuthenticate"},
            {"CardService", "8.1.0", "http://ws.dranovia.de/conn/CardService/v8.1", "VerifyPin"}};

    static class Card {
        final String handle, type, iccsn;
        final PrivateKey key;
        final X509Certificate certificate;
        boolean pinVerified;

        Card(String handle, String type, String iccsn, PrivateKey key, X509Certificate certificate) {
            this.handle = handle;
            this.type = type;
            this.iccsn = iccsn;
            this.key = key;
            this.certificate = certificate;
        }

        boolean isSmcB() {
            return type.equals("SMC-B");
        }
    }

    /** A SOAP fault to answer with: the connector's error code and text. */
    static class Fault extends Exception {
        final int code;

        Fault(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    final Map<String, Card> cards = new LinkedHashMap<>();
    final AtomicInteger jobNumbers = new AtomicInteger();
    String host = "localhost", productVersion = "5.0.0", basicAuth;
    boolean tlsMandatory;
    int port, tlsPort;

    public static void main(String[] args) throws Exception {
        Konnektor k = new Konnektor();
        List<String> cardSettings = new ArrayList<>();
        String clientCert = null, serverCert = "konnektor.pem";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": k.port = Integer.parseInt(args[++i]); break;
                case "--tls-port": k.tlsPort = Integer.parseInt(args[++i]); break;
                case "--card": cardSettings.add(args[++i]); break;
                case "--host": k.host = args[++i]; break;
                case "--product-version": k.productVersion = args[++i]; break;
                case "--tls-mandatory": k.tlsMandatory = true; break;
                case "--basic-auth": k.basicAuth = args[++i]; break;
                case "--client-cert": clientCert = args[++i]; break;
                case "--server-cert": serverCert = args[++i]; break;
                default: throw new IllegalArgumentException("unknown setting " + args[i]);
            }
        }
        Path dir = Files.createTempDirectory("konnektor");
        for (String setting : cardSettings) {
            String[] typeAndIccsn = setting.split(":", 2);
            String handle = "card-" + (k.cards.size() + 1);
            KeyStore keys = makeKey(dir, handle, "CN=" + typeAndIccsn[0] + " " + typeAndIccsn[1]);
            k.cards.put(handle, new Card(handle, typeAndIccsn[0], typeAndIccsn[1],
                    (PrivateKey) keys.getKey(handle, PASSWORD.toCharArray()), (X509Certificate) keys.getCertificate(handle)));
        }
        KeyStore serverKeys = makeKey(dir, "server", "CN=" + k.host);
        Files.writeString(Path.of(serverCert), pem((X509Certificate) serverKeys.getCertificate("server")));

        HttpServer http = HttpServer.create(new InetSocketAddress(k.port), 0);
        http.createContext("/", k::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(k.tlsPort), 0);
        https.setHttpsConfigurator(k.tls(serverKeys, clientCert));
        https.createContext("/", k::handle);
        https.start();
        System.out.println("Konnektor stand-in on http://" + k.host + ":" + k.port + " and https://" + k.host + ":" + k.tlsPort
                + ", server certificate in " + serverCert);
        for (Card card : k.cards.values()) {
            System.out.println("  " + card.handle + ": " + card.type + " " + card.iccsn);
        }
    }

    /** Makes an RSA key pair with a self-signed certificate under alias, with the JDK's keytool. */
    static KeyStore makeKey(Path dir, String alias, String dname) throws Exception {
        Path file = dir.resolve(alias + ".p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", dname, "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed for " + alias);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** TLS with the server key; with a client certificate file, that certificate is required and trusted. */
    HttpsConfigurator tls(KeyStore serverKeys, String clientCert) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = null;
        if (clientCert != null) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            try (InputStream in = new FileInputStream(clientCert)) {
                trusted.setCertificateEntry("client", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        boolean needClientAuth = clientCert != null;
        return new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = context.getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(sslParameters);
            }
        };
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        String operation = exchange.getRequestMethod() + " " + path;
        if (basicAuth != null && !("Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "";
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Konnektor\"");
        } else if (path.equals("/connector.sds")) {
            answer = serviceDirectory();
        } else {
            try {
                Element request = firstChild(firstChild(parse(exchange.getRequestBody()), SOAP, "Body"), null, null);
                operation += " " + request.getLocalName();
                answer = envelope(answer(path, request));
            } catch (Fault fault) {
                status = 500;
                answer = envelope(fault(fault));
            } catch (Exception e) {
                status = 500;
                answer = envelope(fault(new Fault(4000, "Anfrage nicht lesbar: " + e)));
            }
        }
        System.out.println(operation + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String serviceDirectory() {
        StringBuilder services = new StringBuilder();
        for (String[] service : SERVICES) {
            services.append("<SI:Service Name=\"").append(service[0]).append("\"><SI:Abstract>").append(service[0])
                    .append("</SI:Abstract><SI:Versions><SI:Version TargetNamespace=\"").append(service[2])
                    .append("\" Version=\"").append(service[1]).append("\"><SI:Abstract>").append(service[0]).append("</SI:Abstract>");
            if (!tlsMandatory) {
                services.append("<SI:Endpoint Location=\"http://").append(host).append(':').append(port).append('/').append(service[0]).append("\"/>");
            }
            services.append("<SI:EndpointTLS Location=\"https://").append(host).append(':').append(tlsPort).append('/').append(service[0])
                    .append("\"/></SI:Version></SI:Versions></SI:Service>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SDS:ConnectorServices xmlns:SDS=\"http://ws.dranovia.de/conn/ServiceDirectory/v3.1\" xmlns:SI=\"http://ws.dranovia.de/conn/ServiceInformation/v2.0\">"
                + "<ProductInformation xmlns=\"http://ws.dranovia.de/int/version/ProductInformation/v1.1\"><InformationDate>2026-01-01T00:00:00</InformationDate>"
                + "<ProductTypeInformation><ProductType>Konnektor</ProductType><ProductTypeVersion>" + productVersion
                + "</ProductTypeVersion></ProductTypeInformation></ProductInformation>"
                + "<SDS:TLSMandatory>" + tlsMandatory + "</SDS:TLSMandatory><SDS:ClientAutMandatory>false</SDS:ClientAutMandatory>"
                + "<SI:ServiceInformation>" + services + "</SI:ServiceInformation></SDS:ConnectorServices>\n";
    }

    /** The response element of one SOAP operation, computed from the request and the cards' state. */
    String answer(String path, Element request) throws Exception {
        String operation = request.getLocalName();
        boolean known = false;
        for (String[] service : SERVICES) {
            known |= path.equals("/" + service[0]) && List.of(service[3].split(" ")).contains(operation);
        }
        if (!known) {
            throw new Fault(4000, "Operation " + operation + " wird am Endpunkt " + path + " nicht angeboten");
        }
        String ok = "<CONN:Status><CONN:Result>OK</CONN:Result></CONN:Status>";
        if (operation.equals("GetCards")) {
            StringBuilder list = new StringBuilder();
            for (Card card : cards.values()) {
                list.append("<CARD:Card><CONN:CardHandle>").append(card.handle).append("</CONN:CardHandle><CARDCMN:CardType>")
                        .append(card.type).append("</CARDCMN:CardType><CARDCMN:Iccsn>").append(card.iccsn)
                        .append("</CARDCMN:Iccsn><CARDCMN:CtId>CT-1</CARDCMN:CtId><CARDCMN:SlotId>").append(card.handle.substring(5))
                        .append("</CARDCMN:SlotId><CARD:InsertTime>2026-01-01T10:00:00</CARD:InsertTime><CARD:CardHolderName>")
                        .append(card.type).append(' ').append(card.iccsn).append("</CARD:CardHolderName></CARD:Card>");
            }
            return "<EVT:GetCardsResponse>" + ok + "<CARD:Cards>" + list + "</CARD:Cards></EVT:GetCardsResponse>";
        }
        if (operation.equals("GetJobNumber")) {
            return String.format("<SIG:GetJobNumberResponse><SIG:JobNumber>STB-%03d</SIG:JobNumber></SIG:GetJobNumberResponse>",
                    jobNumbers.incrementAndGet());
        }
        Card card = cards.get(text(request, CONN, "CardHandle"));
        if (card == null) {
            throw new Fault(4101, "Kartenhandle " + text(request, CONN, "CardHandle") + " ungültig");
        }
        switch (operation) {
            case "VerifyPin":
                String pinType = text(request, CARDCMN, "PinTyp");
                if (!pinType.equals(card.isSmcB() ? "PIN.SMC" : "PIN.CH")) {
                    throw new Fault(4072, "PIN-Typ " + pinType + " passt nicht zur Karte " + card.type);
                }
                card.pinVerified = true;
                return "<CARD:VerifyPinResponse>" + ok + "<CARDCMN:PinResult>OK</CARDCMN:PinResult><CARDCMN:LeftTries>3</CARDCMN:LeftTries></CARD:VerifyPinResponse>";
            case "ReadCardCertificate":
                // Every CertRef the card holds is answered with the card's one certificate, while
                // a real card keeps separate certificates behind C.AUT, C.ENC and C.SIG or C.QES.
                Set<String> held = new HashSet<>(List.of("C.AUT", "C.ENC", card.isSmcB() ? "C.SIG" : "C.QES"));
                StringBuilder infos = new StringBuilder();
                NodeList certRefs = request.getElementsByTagNameNS(CERT, "CertRef");
                for (int i = 0; i < certRefs.getLength(); i++) {
                    String certRef = certRefs.item(i).getTextContent().trim();
                    if (!held.contains(certRef)) {
                        throw new Fault(4149, "Die Karte " + card.type + " hat kein Zertifikat " + certRef);
                    }
                    infos.append("<CERTCMN:X509DataInfo><CERTCMN:CertRef>").append(certRef).append("</CERTCMN:CertRef><CERTCMN:X509Data>")
                            .append("<CERTCMN:X509IssuerSerial><CERTCMN:X509IssuerName>").append(card.certificate.getIssuerX500Principal().getName())
                            .append("</CERTCMN:X509IssuerName><CERTCMN:X509SerialNumber>").append(card.certificate.getSerialNumber())
                            .append("</CERTCMN:X509SerialNumber></CERTCMN:X509IssuerSerial><CERTCMN:X509SubjectName>")
                            .append(card.certificate.getSubjectX500Principal().getName()).append("</CERTCMN:X509SubjectName><CERTCMN:X509Certificate>")
                            .append(Base64.getEncoder().encodeToString(card.certificate.getEncoded()))
                            .append("</CERTCMN:X509Certificate></CERTCMN:X509Data></CERTCMN:X509DataInfo>");
                }
                return "<CERT:ReadCardCertificateResponse>" + ok + "<CERTCMN:X509DataInfoList>" + infos
                        + "</CERTCMN:X509DataInfoList></CERT:ReadCardCertificateResponse>";
            case "SignDocument":
                if (!card.pinVerified) {
                    throw new Fault(4085, "Die PIN der Karte " + card.iccsn + " ist nicht verifiziert");
                }
                StringBuilder responses = new StringBuilder();
                NodeList signRequests = request.getElementsByTagNameNS(SIG, "SignRequest");
                for (int i = 0; i < signRequests.getLength(); i++) {
                    Element signRequest = (Element) signRequests.item(i);
                    byte[] document = Base64.getMimeDecoder().decode(text(signRequest, DSS, "Base64Data"));
                    responses.append("<SIG:SignResponse RequestID=\"").append(signRequest.getAttribute("RequestID")).append("\">").append(ok)
                            .append(signatureObject(text(signRequest, DSS, "SignatureType"), sign(card, "SHA256withRSA", document)))
                            .append("</SIG:SignResponse>");
                }
                return "<SIG:SignDocumentResponse>" + responses + "</SIG:SignDocumentResponse>";
            default: // ExternalAuthenticate
                byte[] hash = Base64.getMimeDecoder().decode(text(request, DSS, "Base64Data"));
                if (hash.length != 32) {
                    throw new Fault(4000, "ExternalAuthenticate erwartet einen SHA-256-Hashwert");
                }
                byte[] digestInfo = new byte[SHA256_DIGEST_INFO.length + hash.length];
                System.arraycopy(SHA256_DIGEST_INFO, 0, digestInfo, 0, SHA256_DIGEST_INFO.length);
                System.arraycopy(hash, 0, digestInfo, SHA256_DIGEST_INFO.length, hash.length);
                return "<SIG:ExternalAuthenticateResponse>" + ok + signatureObject("urn:ietf:rfc:3447", sign(card, "NONEwithRSA", digestInfo))
                        + "</SIG:ExternalAuthenticateResponse>";
        }
    }

    static byte[] sign(Card card, String algorithm, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(card.key);
        signature.update(data);
        return signature.sign();
    }

    static String signatureObject(String type, byte[] signature) {
        return "<dss:SignatureObject><dss:Base64Signature Type=\"" + type + "\">" + Base64.getEncoder().encodeToString(signature)
                + "</dss:Base64Signature></dss:SignatureObject>";
    }

    static String fault(Fault fault) {
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(fault.getMessage()) + "</faultstring><detail>"
                + "<GERROR:Error><GERROR:MessageID>" + System.nanoTime() + "</GERROR:MessageID><GERROR:Timestamp>2026-01-01T10:00:00</GERROR:Timestamp>"
                + "<GERROR:Trace><GERROR:EventID/><GERROR:Instance/><GERROR:LogReference/><GERROR:CompType>Konnektor</GERROR:CompType>"
                + "<GERROR:Code>" + fault.code + "</GERROR:Code><GERROR:Severity>Error</GERROR:Severity><GERROR:ErrorType>Technical</GERROR:ErrorType>"
                + "<GERROR:ErrorText>" + escape(fault.getMessage()) + "</GERROR:ErrorText></GERROR:Trace></GERROR:Error></detail></soap:Fault>";
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:CONN=\"" + CONN
                + "\" xmlns:EVT=\"http://ws.dranovia.de/conn/EventService/v7.2\" xmlns:CARD=\"http://ws.dranovia.de/conn/CardService/v8.1\""
                + " xmlns:CARDCMN=\"" + CARDCMN + "\" xmlns:SIG=\"" + SIG + "\" xmlns:CERT=\"" + CERT
                + "\" xmlns:CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\" xmlns:GERROR=\"http://ws.dranovia.de/tel/error/v2.0\""
                + " xmlns:dss=\"" + DSS + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
    }

    /** The first child element, of the given name where namespace and name are not null. */
    static Element firstChild(Element parent, String namespace, String name) throws Fault {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || (name.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI())))) {
                return (Element) n;
            }
        }
        throw new Fault(4000, "Element " + (name == null ? "" : name) + " fehlt in " + parent.getLocalName());
    }

    /** The text of the first descendant element of that name. */
    static String text(Element parent, String namespace, String name) throws Fault {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        if (nodes.getLength() == 0) {
            throw new Fault(4000, "Element " + name + " fehlt in " + parent.getLocalName());
        }
        return nodes.item(0).getTextContent().trim();
    }
}
