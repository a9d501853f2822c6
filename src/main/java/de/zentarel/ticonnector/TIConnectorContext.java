package de.zentarel.ticonnector;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Give the context, this connection should execute in.
 */
public interface TIConnectorContext {
    /**
     * Mandant, client system and workplace are always present; only the user id may be absent.
     */
    @NotNull
    String getMandantId();
    @NotNull
    String getClientSystemId();
    @NotNull
    String getWorkplaceId();
    @NotNull
    Optional<String> getUserId();
}
