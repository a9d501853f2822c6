/*
 * Command-line client that turns "--name value" options and command words into a
 * TIConnectorConfiguration, runs one TIConnectorService call and prints its result. main splits
 * the arguments and loads the trust store and an optional client key store. It then builds the
 * configuration and dispatches on the first command word. The configuration's getters read the
 * options map at each call. card() resolves an ICCSN to a CardInfoType through a fresh queryCards.
 * A ConnectorException ends the run with exit code 1, and an unknown command word ends it with
 * exit code 2.
 */
import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.zentarel.ticonnector.ConnectorException;
import de.zentarel.ticonnector.Signature;
import de.zentarel.ticonnector.TIConnectorConfiguration;
import de.zentarel.ticonnector.TIConnectorContext;
import de.zentarel.ticonnector.TIConnectorService;
import de.zentarel.ticonnector.TIConnectorServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * The caller's part: builds a TIConnectorConfiguration from the arguments, runs one job of the library and prints
 * its result.
 *
 * <pre>
 * java -cp "target/classes:target/dependency/*" example/Example.java --uri URI --mandant M --client-system C
 *     --workplace W [--user U] [--trust CERT_FILE] [--auth USER:PASSWORD] [--client-cert P12_FILE --client-cert-password P]
 *     cards | cert ICCSN [CERTREF...] | sign-pdf FILE [ICCSN] | sign-text FILE [ICCSN] | pin [ICCSN] | auth ICCSN CHALLENGE | routes
 * </pre>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        List<String> command = new ArrayList<>();
        // Each argument starting with "--" takes the next argument as its value, so "--uri X
        // cards" yields options {uri=X} and command [cards]. A repeated option keeps its last
        // value. A final "--name" with no value makes args[++i] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                options.put(args[i].substring(2), args[++i]);
            } else {
                command.add(args[i]);
            }
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store; setCertificateEntry throws KeyStoreException
        // on a store that was never loaded.
        trusted.load(null, null);
        if (options.containsKey("trust")) {
            try (InputStream in = new FileInputStream(options.get("trust"))) {
                // Only the first certificate in the file is read, and it is stored under the alias
                // "connector".
                trusted.setCertificateEntry("connector", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        TIConnectorConfiguration.ClientCertificate clientCertificate = null;
        if (options.containsKey("client-cert")) {
            // The same password, empty when the option is absent, opens the PKCS12 file and goes
            // into the ClientCertificate.
            char[] password = options.getOrDefault("client-cert-password", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(options.get("client-cert"))) {
                keys.load(in, password);
            }
            clientCertificate = new TIConnectorConfiguration.ClientCertificate(keys, password);
        }
        TIConnectorConfiguration config = configuration(options, trusted, clientCertificate);

        TIConnectorService service = new TIConnectorServiceImpl(false);
        // Command words after the first one. With no command word at all, subList(1, 0) throws
        // before the switch is reached.
        List<String> rest = command.subList(1, command.size());
        try {
            switch (command.get(0)) {
                case "cards":
                    for (CardInfoType card : service.queryCards(config).getCards().getCard()) {
                        System.out.println(card.getCardType().value() + " " + card.getIccsn() + " " + card.getCardHandle());
                    }
                    break;
                case "cert":
                    // CertRefs are taken only from words after the ICCSN: "cert X C.AUT C.ENC"
                    // gives [C_AUT, C_ENC], while "cert X" passes null. fromValue throws
                    // IllegalArgumentException for a name outside C.AUT, C.ENC, C.SIG and C.QES.
                    List<CertRefEnum> certRefs = rest.size() > 1
                            ? rest.subList(1, rest.size()).stream().map(CertRefEnum::fromValue).collect(Collectors.toList()) : null;
                    X509DataInfoListType.X509DataInfo info = service.queryCertificateViaCardInfoType(config, card(service, config, rest.get(0)), certRefs);
                    // X509Certificate holds the DER bytes, which are parsed here to print the
                    // CertRef and the subject DN.
                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(info.getX509Data().getX509Certificate()));
                    System.out.println(info.getCertRef().value() + " " + certificate.getSubjectX500Principal().getName());
                    break;
                case "sign-pdf":
                case "sign-text":
                    // The ICCSN is optional, and null is passed when only the file is given.
                    String iccsn = rest.size() > 1 ? rest.get(1) : null;
                    Signature signature;
                    // try-with-resources closes the file once the signing call has returned.
                    try (InputStream document = new FileInputStream(rest.get(0))) {
                        signature = command.get(0).equals("sign-pdf")
                                ? service.signPdfDocument(config, iccsn, document) : service.signTextDocument(config, iccsn, document);
                    }
                    // The whole signature stream is read, so both its length and its Base64 form
                    // can be printed.
                    byte[] bytes = signature.getSignature().readAllBytes();
                    System.out.println(signature.getCardType().value() + " signature, " + bytes.length + " bytes: "
                            + Base64.getEncoder().encodeToString(bytes));
                    break;
                case "pin":
                    // With no ICCSN word, null is passed.
                    System.out.println(service.verifyPin(config, rest.isEmpty() ? null : rest.get(0)).getPinResult());
                    break;
                case "auth":
                    // Both words are required: rest.get(1) throws IndexOutOfBoundsException when
                    // the challenge is missing.
                    byte[] authSignature = service.externalAuthenticate(config, card(service, config, rest.get(0)), rest.get(1))
                            .getSignatureObject().getBase64Signature().getValue();
                    System.out.println(Base64.getEncoder().encodeToString(authSignature));
                    break;
                case "routes":
                    service.setupRoutes(config);
                    System.out.println("The routes to the TI networks now go through " + config.getUri().getHost());
                    break;
                default:
                    System.out.println("unknown command " + command.get(0));
                    System.exit(2);
            }
        } catch (ConnectorException e) {
            System.out.println(e.getType() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /** The card of queryCards with that ICCSN. */
    static CardInfoType card(TIConnectorService service, TIConnectorConfiguration config, String iccsn) {
        // Each call runs queryCards again and picks a card whose ICCSN equals the given one. If
        // none matches, it throws a NO_CARD ConnectorException, which main catches and prints.
        return service.queryCards(config).getCards().getCard().stream()
                .filter(card -> card.getIccsn().equals(iccsn))
                .findAny().orElseThrow(() -> new ConnectorException("Keine Karte mit ICCSN " + iccsn, ConnectorException.ExceptionType.NO_CARD));
    }

    static TIConnectorConfiguration configuration(Map<String, String> options, KeyStore trusted,
                                                  TIConnectorConfiguration.ClientCertificate clientCertificate) {
        // The getters read the map at every call, so a missing option yields null, or
        // Optional.empty for the user.
        TIConnectorContext context = new TIConnectorContext() {
            public String getMandantId() {
                return options.get("mandant");
            }

            public String getClientSystemId() {
                return options.get("client-system");
            }

            public String getWorkplaceId() {
                return options.get("workplace");
            }

            public Optional<String> getUserId() {
                return Optional.ofNullable(options.get("user"));
            }
        };
        return new TIConnectorConfiguration() {
            public URI getUri() {
                return URI.create(options.get("uri"));
            }

            public Optional<String> getCardIccsn() {
                // Always empty, so any ICCSN comes from the command words, not from the
                // configuration.
                return Optional.empty();
            }

            public TIConnectorContext getContext() {
                return context;
            }

            public Optional<UsernamePasswordCredentials> getCredentials() {
                // split with limit 2 keeps later colons in the password: "u:p:q" gives user "u"
                // and password "p:q". A value without a colon makes auth[1] throw
                // ArrayIndexOutOfBoundsException.
                return Optional.ofNullable(options.get("auth")).map(auth -> auth.split(":", 2))
                        .map(auth -> new UsernamePasswordCredentials(auth[0], auth[1]));
            }

            public Optional<ClientCertificate> getClientCertificate() {
                // Empty when no --client-cert option was given.
                return Optional.ofNullable(clientCertificate);
            }

            public KeyStore getTrustedCertificates() {
                return trusted;
            }
        };
    }
}
