/*
 * Picks one version entry from a connector's service listing for each TI service named in the
 * enum, and turns it into an endpoint URI. The constructor looks up each service by name and
 * prefers the version the enum lists. It throws ConnectorException when a service or any version
 * is missing, so afterwards every enum constant has a mapping. getServiceURL picks the TLS or the
 * plain endpoint of that version and throws if it is absent.
 */
package de.zentarel.ticonnector;

import de.dranovia.ws.conn.serviceinformation.v2.EndpointType;
import de.dranovia.ws.conn.serviceinformation.v2.ServiceType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TiEndpoints {

    /**
     * Each constant pairs the service name expected in the listing with the version tried first
     * when several are offered.
     */
    public enum TiService {
        EventService("EventService", "7.2.0"),
        SignatureService("SignatureService", "7.4.0"),
        CertificateService("CertificateService", "6.0.0"),
        AuthSignatureService("AuthSignatureService", "7.4.1"),
        CardService("CardService", "8.1.0");

        @NotNull
        private final String name;
        @NotNull
        private final String preferredVersion;

        TiService(@NotNull String name, @NotNull String preferredVersion) {
            this.name = name;
            this.preferredVersion = preferredVersion;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @NotNull
        public String getPreferredVersion() {
            return preferredVersion;
        }
    }

    @NotNull
    private final Map<TiService, VersionType> services = new HashMap<>();

    public TiEndpoints(@NotNull List<ServiceType> services) {
        for (final TiService tiService : TiService.values()) {
            // If the listing holds several services with the same name, any one of them may be
            // chosen.
            final ServiceType service = services.stream()
                    .filter(s -> s.getName().equals(tiService.getName()))
                    .findAny()
                    .orElse(null);
            if (service == null)
                throw new ConnectorException("Service nicht gefunden " + tiService.getName(), ConnectorException.ExceptionType.DISCOVERY_ERROR);
            // The comparator ranks the preferred version lowest. For SignatureService with 7.2.0
            // and 7.4.0 listed, comparing them gives -Boolean.compare(false, true) = 1, so 7.4.0
            // is the minimum. When nothing matches, all versions compare equal and another listed
            // one is taken; only an empty list gives null.
            VersionType version = service.getVersions().getVersion()
                    .stream()
                    .min((o1, o2) -> {
                        final boolean bestMatch1 = o1.getVersion().equals(tiService.getPreferredVersion());
                        final boolean bestMatch2 = o2.getVersion().equals(tiService.getPreferredVersion());
                        return -Boolean.compare(bestMatch1, bestMatch2);
                    })
                    .orElse(null);
            if (version != null) {
                this.services.put(tiService, version);
            } else {
                throw new ConnectorException("Keine geeignete Version zum Service gefunden " + tiService.getName(), ConnectorException.ExceptionType.DISCOVERY_ERROR);
            }
        }
    }

    @NotNull
    public VersionType getService(@NotNull TiService tiService) {
        // Every enum constant was put into the map or the constructor threw, so this lookup finds
        // an entry for any constant.
        return services.get(tiService);
    }

    @NotNull
    public URI getServiceURL(@NotNull TiService tiService, boolean useTLS) throws URISyntaxException {
        final VersionType versionType = getService(tiService);
        // A TLS request never falls back to the plain endpoint, and a plain request never falls
        // back to TLS; a missing endpoint throws CONFIGURATION_ERROR.
        if (useTLS) {
            EndpointType endpointType = versionType.getEndpointTLS();
            if (endpointType == null)
                throw new ConnectorException("Für den Service " + tiService + " wurde kein TLS Endpunkt gefunden", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
            return new URI(endpointType.getLocation());
        } else {
            EndpointType endpointType = versionType.getEndpoint();
            if (endpointType == null)
                throw new ConnectorException("Für den Service " + tiService + " wurde kein Http Endpunkt gefunden. Nutzen Sie bitte Https!", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
            return new URI(endpointType.getLocation());
        }
    }
}
