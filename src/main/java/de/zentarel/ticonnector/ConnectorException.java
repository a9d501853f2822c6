/*
 * Unchecked exception that sorts connector failures into an ExceptionType category and may carry
 * either a Throwable cause or a Fault from the connector, never both, since each constructor sets
 * only one of them.
 */
package de.zentarel.ticonnector;

import de.zentarel.ticonnector.model.Fault;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectorException extends RuntimeException {
    public enum ExceptionType {
        UNKNOWN,
        INTERNAL,
        NO_CARD,
        CONNECTOR_ERROR,
        CONFIGURATION_ERROR,
        DISCOVERY_ERROR,
        WRONG_VERSION,
        PIN_NEEDS_VERIFICATION,
        MAX_TRIES_EXCEEDED,
        ROUTE_SETUP_ERROR
    }

    @NotNull
    private final ExceptionType type;
    @Nullable
    private final Fault fault;

    public ConnectorException(@NotNull String message, @NotNull ExceptionType type) {
        // The cast selects the Throwable overload, because a bare null would match both the
        // Throwable and the Fault constructors.
        this(message, type, (Throwable) null);
    }

    public ConnectorException(@NotNull String message, @NotNull ExceptionType type, @Nullable Throwable t) {
        super(message, t);
        this.type = type;
        this.fault = null;
    }

    public ConnectorException(@NotNull String message, @NotNull ExceptionType type, @Nullable Fault t) {
        super(message);
        this.type = type;
        this.fault = t;
    }

    @NotNull
    public ExceptionType getType() {
        return type;
    }

    @NotNull
    public Optional<Fault> getTiFault() {
        // Empty unless the Fault constructor was used.
        return Optional.ofNullable(fault);
    }
}
