package de.zentarel.ticonnector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * A small connector inside the tests: serves a service directory and answers each SOAP operation with the bodies
 * queued for it (the last one again and again), recording every request.
 */
class FakeConnector implements AutoCloseable {
    /**
     * The default directory as NAME=VERSION entries. Tests pass it back to directory(...) after
     * changing the product version or the TLS flag.
     */
    static final String[] SERVICES = {"EventService=7.2.0", "SignatureService=7.4.0", "CertificateService=6.0.0",
            "AuthSignatureService=7.4.1", "CardService=8.1.0"};

    /**
     * operation is "connector.sds" for a directory fetch, otherwise the SOAPAction text after '#'
     * with quotes removed. authorization is the raw header, or null when the client sent none.
     */
    record Request(String operation, String path, String body, String authorization) {
    }

    final HttpServer server;
    /**
     * Bodies queued per operation. handle polls while more than one body is left and then only
     * peeks, so answer("X", a, b) serves a, b, b, b and so on.
     */
    final Map<String, Deque<String>> answers = new HashMap<>();
    /**
     * Holds directory fetches too, in arrival order, so after one service call index 0 is usually
     * the directory request.
     */
    final List<Request> requests = new ArrayList<>();
    String directory;
    /**
     * Only the status changes here. The directory body is still sent, so a test can make discovery
     * fail with 401 or 404 while the XML stays valid.
     */
    int directoryStatus = 200;

    FakeConnector(HttpServer server) {
        this.server = server;
        // The directory is built after the server exists because its endpoint URLs need the bound
        // port. Answers are set before start() so the first request already finds them.
        directory = directory("5.0.0", false, SERVICES);
        answer("GetCards", cards(card("card-1", "SMC-B", "1111"), card("card-2", "HBA", "2222")));
        answer("GetJobNumber", "<SIG:GetJobNumberResponse><SIG:JobNumber>ABC-123</SIG:JobNumber></SIG:GetJobNumberResponse>");
        // A single root context receives every path, including the versioned service paths listed
        // in the directory.
        server.createContext("/", this::handle);
        server.start();
    }

    URI uri() {
        // The server is created on port 0, so the real port is read back from the bound address.
        // The scheme follows the server class, so an HttpsServer yields an https URI.
        return URI.create((server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort());
    }

    /** A service directory; each service is NAME=VERSION[,VERSION...], at /NAME/VERSION on http and https. */
    String directory(String productVersion, boolean tlsMandatory, String... services) {
        StringBuilder s = new StringBuilder("<SDS:ConnectorServices xmlns:SDS=\"http://ws.dranovia.de/conn/ServiceDirectory/v3.1\" xmlns:SI=\"http://ws.dranovia.de/conn/ServiceInformation/v2.0\">"
                + "<ProductInformation xmlns=\"http://ws.dranovia.de/int/version/ProductInformation/v1.1\"><ProductTypeInformation><ProductType>Konnektor</ProductType>"
                + "<ProductTypeVersion>" + productVersion + "</ProductTypeVersion></ProductTypeInformation></ProductInformation>"
                + "<SDS:TLSMandatory>" + tlsMandatory + "</SDS:TLSMandatory><SI:ServiceInformation>");
        for (String service : services) {
            // For "EventService=6.1.0,7.2.0" the name is EventService and there are two versions.
            // Each version gets an http and an https endpoint at localhost on this same port, for
            // example /EventService/6.1.0, so both schemes lead back to this server.
            String name = service.split("=")[0];
            s.append("<SI:Service Name=\"").append(name).append("\"><SI:Abstract/><SI:Versions>");
            for (String version : service.split("=")[1].split(",")) {
                String path = server.getAddress().getPort() + "/" + name + "/" + version;
                s.append("<SI:Version TargetNamespace=\"urn:x\" Version=\"").append(version).append("\"><SI:Abstract/>")
                        .append("<SI:Endpoint Location=\"http://localhost:").append(path).append("\"/>")
                        .append("<SI:EndpointTLS Location=\"https://localhost:").append(path).append("\"/></SI:Version>");
            }
            s.append("</SI:Versions></SI:Service>");
        }
        return s.append("</SI:ServiceInformation></SDS:ConnectorServices>").toString();
    }

    void answer(String operation, String... bodies) {
        // Replaces any earlier queue for the operation, which is how tests override the
        // constructor defaults or switch answers between calls.
        answers.put(operation, new ArrayDeque<>(Arrays.asList(bodies)));
    }

    List<String> bodies(String operation) {
        // Request bodies of one operation in the order they were sent, so a test can check retries
        // one by one.
        return requests.stream().filter(r -> r.operation().equals(operation)).map(Request::body).collect(Collectors.toList());
    }

    static String card(String handle, String type, String iccsn) {
        // The slot is always 1. The prefixes are not bound here; the envelope built in handle
        // declares them.
        return "<CARD:Card><CONN:CardHandle>" + handle + "</CONN:CardHandle><CARDCMN:CardType>" + type
                + "</CARDCMN:CardType><CARDCMN:Iccsn>" + iccsn + "</CARDCMN:Iccsn><CARDCMN:SlotId>1</CARDCMN:SlotId></CARD:Card>";
    }

    static String cards(String... cards) {
        return "<EVT:GetCardsResponse><CONN:Status><CONN:Result>OK</CONN:Result></CONN:Status><CARD:Cards>"
                + String.join("", cards) + "</CARD:Cards></EVT:GetCardsResponse>";
    }

    static String fault(int code) {
        // The numeric code appears both in the faultstring and in the error detail's Code element,
        // so the service can read it from the detail.
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Fehler " + code + "</faultstring><detail><GERROR:Error>"
                + "<GERROR:MessageID>1</GERROR:MessageID><GERROR:Trace><GERROR:CompType>K</GERROR:CompType><GERROR:Code>" + code
                + "</GERROR:Code><GERROR:ErrorText>t</GERROR:ErrorText></GERROR:Trace></GERROR:Error></detail></soap:Fault>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String answer;
        // The directory is sent as plain XML with no SOAP envelope, using whatever status the test
        // set.
        if (path.equals("/connector.sds")) {
            requests.add(new Request("connector.sds", path, body, authorization));
            status = directoryStatus;
            answer = directory;
        } else {
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            // A header of "urn:x#GetCards" in quotes becomes GetCards. Without '#', indexOf gives
            // -1, so the whole header is used minus its quotes.
            String operation = action.substring(action.indexOf('#') + 1).replace("\"", "");
            requests.add(new Request(operation, path, body, authorization));
            Deque<String> queued = answers.get(operation);
            // The envelope declares every prefix used by card, cards, fault and the test's own
            // bodies. The status stays 200 even when the body is a fault.
            answer = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:CONN=\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\""
                    + " xmlns:EVT=\"http://ws.dranovia.de/conn/EventService/v7.2\" xmlns:CARD=\"http://ws.dranovia.de/conn/CardService/v8.1\""
                    + " xmlns:CARDCMN=\"http://ws.dranovia.de/conn/CardServiceCommon/v2.0\" xmlns:SIG=\"http://ws.dranovia.de/conn/SignatureService/v7.4\""
                    + " xmlns:CERT=\"http://ws.dranovia.de/conn/CertificateService/v6.0\" xmlns:CERTCMN=\"http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0\""
                    + " xmlns:GERROR=\"http://ws.dranovia.de/tel/error/v2.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"><soap:Body>"
                    + (queued.size() > 1 ? queued.poll() : queued.peek()) + "</soap:Body></soap:Envelope>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is known up front, so the response is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of zero stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /**
     * The context is fixed and no client certificate is set. The default ICCSN 1111 matches the
     * SMC-B in the constructor's card list. Null credentials turn into an empty Optional, so no
     * Authorization header is sent.
     */
    static TIConnectorConfiguration config(URI uri, KeyStore trusted, UsernamePasswordCredentials credentials) {
        TIConnectorContext context = new TIConnectorContext() {
            public String getMandantId() {
                return "M1";
            }

            public String getClientSystemId() {
                return "CS1";
            }

            public String getWorkplaceId() {
                return "WP1";
            }

            public Optional<String> getUserId() {
                return Optional.empty();
            }
        };
        return new TIConnectorConfiguration() {
            public URI getUri() {
                return uri;
            }

            public Optional<String> getCardIccsn() {
                return Optional.of("1111"); // the SMC-B, unless a call names another card
            }

            public TIConnectorContext getContext() {
                return context;
            }

            public Optional<UsernamePasswordCredentials> getCredentials() {
                return Optional.ofNullable(credentials);
            }

            public Optional<ClientCertificate> getClientCertificate() {
                return Optional.empty();
            }

            public KeyStore getTrustedCertificates() {
                return trusted;
            }
        };
    }
}
