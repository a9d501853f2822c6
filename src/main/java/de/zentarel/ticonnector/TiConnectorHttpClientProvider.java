/*
 * Builds and caches one Apache HttpClient for calls to a connector, trusting certificates bundled
 * as classpath resources plus those from the configuration, and presenting an optional client
 * certificate. The constructor fills a PKCS12 trust store once. getHttpClient then runs under the
 * object lock and hashes the configured keystores and the URI plus credentials. It rebuilds the
 * client, closing the old one, only when either hash differs from the last build. On each rebuild
 * the shared trust store swaps its "custom_" entries while the bundled entries stay, and Basic
 * auth is sent as a default header when credentials exist.
 */
package de.zentarel.ticonnector;

import com.google.common.hash.Hashing;

import de.zentarel.ticonnector.utils.ResourceEnumerator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiConnectorHttpClientProvider {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());
    @Nullable
    private CloseableHttpClient client = null;
    @NotNull
    private String lastKeystoreHash = "";
    @NotNull
    private String lastConfigurationHash = "";
    /**
     * Trust store shared across rebuilds. Bundled certificates are keyed by file name and
     * configured ones by "custom_" plus their alias. After construction it is only changed inside
     * the synchronized getHttpClient.
     */
    private final KeyStore keyStore;

    /**
     * Loads the bundled TI certificates (and in dev mode also the dev certificates) into the trust store.
     */
    public TiConnectorHttpClientProvider(boolean isDevMode) throws KeyStoreException {
        keyStore = KeyStore.getInstance("PKCS12");
        try {
            // Loading with a null stream creates an empty store; without a load call,
            // setCertificateEntry would throw KeyStoreException.
            keyStore.load(null, "1234".toCharArray());
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("/ticerts/")) {
                // Each regular file becomes one certificate entry aliased by its file name. A file
                // that fails to parse is logged and skipped, so the other files still load.
                for (Path resource : resourceEnumerator.getFiles()) {
                    if (Files.isDirectory(resource))
                        continue;
                    log.info("Loading ti-certs " + resource.getFileName());
                    try (InputStream fileInputStream = Files.newInputStream(resource)) {
                        X509Certificate certificate = (X509Certificate) factory.generateCertificate(fileInputStream);
                        keyStore.setCertificateEntry(resource.getFileName().toString(), certificate);
                    } catch (Throwable t) {
                        log.error(t.toString());
                    }
                }
            }
            if (isDevMode) {
                // A dev file with the same name as a bundled one replaces that entry, since
                // setCertificateEntry overrides an existing certificate alias.
                try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("/dev_ticerts/")) {
                    for (Path resource : resourceEnumerator.getFiles()) {
                        if (Files.isDirectory(resource))
                            continue;
                        log.info("Loading ti-certs " + resource.getFileName());
                        try (InputStream fileInputStream = Files.newInputStream(resource)) {
                            X509Certificate certificate = (X509Certificate) factory.generateCertificate(fileInputStream);
                            keyStore.setCertificateEntry(resource.getFileName().toString(), certificate);
                        } catch (Throwable t) {
                            log.error(t.toString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure here is only logged and the constructor returns normally, leaving the
            // store with whatever was loaded up to that point.
            log.error(t.toString(), t);
        }
    }

    /**
     * Create a Http Client
     * Server certificates based on the bundled certificates and the configured trusted certificates, plus client certificates
     *
     * @param connectorConfiguration Connector configuration
     * @return Reusable CloseableHttpClient instance for future calls
     */
    @NotNull
    public synchronized CloseableHttpClient getHttpClient(@NotNull TIConnectorConfiguration connectorConfiguration)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException {

        // Values are in milliseconds: 5 s to connect, and 60 s each to obtain a pooled connection
        // and to wait for socket data.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(5 * 1000)
                .setConnectionRequestTimeout(60 * 1000)
                .setSocketTimeout(60 * 1000)
                .build();

        KeyStore trustedCertificates = connectorConfiguration.getTrustedCertificates();

        TIConnectorConfiguration.ClientCertificate clientCertificate = connectorConfiguration.getClientCertificate().orElse(null);
        KeyStore clientCertificates = clientCertificate != null ? clientCertificate.getClientCertificate() : null;
        char[] clientCertificatesPassword = clientCertificate != null ? clientCertificate.getPrivateKeyPassword() : null;


        // The trust store goes first and the client keystore is appended only if present. This
        // order shapes the hash string, and a null trust store is skipped by hashKeystore.
        List<KeyStore> keyStores = new ArrayList<>();
        keyStores.add(trustedCertificates);
        if (clientCertificates != null)
            keyStores.add(clientCertificates);
        final String newKeystoreHash = hashKeystore(keyStores);
        final String newConfigurationHash = hashConfiguration(connectorConfiguration);
        // For example, two calls with an unchanged configuration give equal hashes and return the
        // same client, while a changed password alters the configuration hash and forces a
        // rebuild.
        boolean createNewClient = client == null
                || !newKeystoreHash.equals(lastKeystoreHash)
                || !newConfigurationHash.equals(lastConfigurationHash);
        if (createNewClient) {
            log.info("Create new HttpClient");

            SSLContextBuilder builder = SSLContexts.custom();

            // entries copied from an earlier configuration go, so that a removed certificate is no longer trusted
            for (String alias : Collections.list(keyStore.aliases())) {
                if (alias.startsWith("custom_"))
                    keyStore.deleteEntry(alias);
            }

            // Only certificate entries are copied, each under "custom_" plus its alias; key
            // entries in the trusted keystore are ignored.
            if (trustedCertificates != null && trustedCertificates.size() > 0) {
                List<String> newCustomEntries = Collections.list(trustedCertificates.aliases());
                for (String alias : newCustomEntries) {
                    if (trustedCertificates.isCertificateEntry(alias)) {
                        Certificate certificate = trustedCertificates.getCertificate(alias);
                        String targetAlias = "custom_" + alias;
                        log.info("copy certificate with alias " + alias + " from trusted keystore");
                        if (keyStore.containsAlias(targetAlias)) {
                            log.info("replace existing entry for alias " + targetAlias);
                            keyStore.deleteEntry(targetAlias);
                        }
                        keyStore.setCertificateEntry(targetAlias, certificate);
                    }
                }
            }

            if (keyStore.size() > 0) {
                log.info("creating Keystore with the following certificates:");
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    Certificate certificate = keyStore.getCertificate(alias);
                    if (certificate == null) {
                        log.warn("certificate for alias " + alias + " is null!");
                        continue;
                    }
                    if (certificate instanceof X509Certificate) {
                        log.info(((X509Certificate) certificate).getSubjectDN().getName());
                    } else
                        log.warn("certificate for alias " + alias + " is not an X509Certificate");
                }
                // Passing a null trust strategy means server chains are validated normally against
                // these entries. When the store is empty this step is skipped and no custom trust
                // material is set.
                builder = builder.loadTrustMaterial(keyStore, null);
            }

            if (clientCertificates != null && clientCertificates.size() > 0) {
                // Supplies the private key and chain presented to the server, unlocked with the
                // password taken from the configuration.
                builder = builder.loadKeyMaterial(clientCertificates, clientCertificatesPassword);
            }

            // The context is built before the old client is closed and before the hashes are
            // stored. If building throws, the previous client and hashes stay as they were.
            SSLContext sslContext = builder.build();

            if (client != null) {
                try {
                    client.close();
                } catch (Throwable t) {
                    log.error(t.toString(), t);
                }
            }

            // The hashes are recorded only once the SSL context has succeeded, so a failed build
            // is retried on the next call.
            lastKeystoreHash = newKeystoreHash;
            lastConfigurationHash = newConfigurationHash;

            UsernamePasswordCredentials usernamePasswordCredentials = connectorConfiguration.getCredentials().orElse(null);

            List<Header> defaultHeaders;
            if (usernamePasswordCredentials != null) {
                // For example, user "a" with password "b" gives "a:b", which encodes to "YTpi" and
                // yields the header "Basic YTpi".
                String userAndPassword = String.format("%s:%s", usernamePasswordCredentials.getUserName(), usernamePasswordCredentials.getPassword());
                byte[] credentials = Base64.getEncoder().encode(userAndPassword.getBytes(StandardCharsets.UTF_8));
                defaultHeaders = Collections.singletonList(new BasicHeader("Authorization", "Basic " + new String(credentials, StandardCharsets.UTF_8)));
            } else {
                defaultHeaders = Collections.emptyList();
            }

            // DefaultHostnameVerifier checks the host name against the server certificate, on top
            // of the trust check from the SSL context.
            client = HttpClientBuilder
                    .create()
                    .setSSLHostnameVerifier(new DefaultHostnameVerifier())
                    .setSSLContext(sslContext)
                    .setDefaultHeaders(defaultHeaders)
                    .setDefaultRequestConfig(config)
                    .build();
        }

        // The same instance goes to every caller until a configuration change closes it during a
        // later call.
        return client;
    }

    /**
     * Calculate a hash over the certificates of the given keystores to be able to detect changes
     *
     * @return Hash of the certificates in the keystores
     */
    @NotNull
    private String hashKeystore(@NotNull List<KeyStore> keyStores) {
        // The result is the MD5 hex of each certificate, 32 characters per certificate, joined in
        // alias enumeration order; two certificates give 64 characters.
        String hash = "";
        try {

            for (KeyStore keyStore : keyStores) {
                if (keyStore == null) {
                    continue;
                }
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // The per-entry catch skips an entry without a certificate, which would throw
                    // here, and keeps hashing the remaining entries.
                    try {
                        final Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                        hash += Hashing.md5().hashBytes(certificate.getEncoded()).toString();
                    } catch (Throwable ignore) {
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return hash;
    }

    /**
     * Calculate a hash for connectorConfiguration
     *
     * @param connectorConfiguration configuration to hash
     * @return Hash as a string
     */
    @NotNull
    private String hashConfiguration(@NotNull TIConnectorConfiguration connectorConfiguration) {
        // Only the URI and the user name plus password enter the hash; certificate changes are
        // detected by hashKeystore instead.
        final String uri = connectorConfiguration.getUri().toString();
        final String cred = connectorConfiguration.getCredentials()
                .map(c -> c.getUserName() + c.getPassword())
                .orElse("");
        return Hashing.md5().hashBytes((uri + cred).getBytes(StandardCharsets.UTF_8)).toString();
    }

}
