/*
 * Generic shape of a parsed body that holds either a response payload or a fault.
 */
package de.zentarel.ticonnector.model.generic;

import de.zentarel.ticonnector.model.Fault;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface Body<T> {
  @NotNull Optional<T> getResponse();

  @NotNull Optional<Fault> getFault();
}
