package de.zentarel.ticonnector;

import java.net.MalformedURLException;
import java.net.URI;
import java.security.KeyStore;
import java.util.Optional;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.jetbrains.annotations.NotNull;

/**
 * Configuration used by {@link TIConnectorService} instances
 */
public interface TIConnectorConfiguration {
    /**
     * client side TLS certificate, for mutually authenticated tls connections (2 way SSL)
     */
    class ClientCertificate {
        private final KeyStore clientCertificate;
        private final char[] privateKeyPassword;

        public ClientCertificate(KeyStore clientCertificate, char[] privateKeyPassword) {
            this.clientCertificate = clientCertificate;
            // Neither argument is checked for null, and the array is stored as passed rather than
            // copied. Clearing the caller's array later also clears the password returned here.
            this.privateKeyPassword = privateKeyPassword;
        }

        /**
         * The key store holding the client certificate.
         */
        @NotNull
        public KeyStore getClientCertificate() {
            return clientCertificate;
        }
        /**
         * The password to the private key of the client certificate
         */
        @NotNull
        public char[] getPrivateKeyPassword() {
            // This returns the stored array itself, so changes a caller makes to it affect this
            // object.
            return privateKeyPassword;
        }
    }

    /**
     * Get the URI to the connector
     *
     * If the protocol used is https:// the connection will be TLS enabled.
     *
     * @return URI to the connector endpoint
     *
     * @see #useTLS()
     */
    @NotNull
    URI getUri();

    /**
     * Whether or not to use TLS depends on the protocol part of the URI.
     *
     * @see #getUri()
     */
    default boolean useTLS() {
        try {
            // The check ignores case, so HTTPS also counts. toURL throws IllegalArgumentException
            // for a relative URI, and that is not caught here.
            return this.getUri().toURL().getProtocol().equalsIgnoreCase("https");
        } catch (MalformedURLException e) {
            // A scheme with no URL handler lands here and is treated as a plain, non-TLS
            // connection.
            return false;
        }
    }

    /**
     * ICCSN of the card to use. May be empty.
     */
    @NotNull
    Optional<String> getCardIccsn();

    /**
     * Connector context. Describes your execution context
     */
    @NotNull
    TIConnectorContext getContext();
    /**
     * BasicAuth credentials. May be empty if your connector uses certificate auth.
     */
    @NotNull
    Optional<UsernamePasswordCredentials> getCredentials();
    /**
     * See {@link ClientCertificate}.
     */
    @NotNull
    Optional<ClientCertificate> getClientCertificate();
    /**
     * This is the certificate of the certificate authority that signed the server certificate.
     *
     * If this is empty/does not contain all necessary certificates the connection will fail to connect as
     * the TLS handshake will raise an exception.
     */
    @NotNull
    KeyStore getTrustedCertificates();
}
