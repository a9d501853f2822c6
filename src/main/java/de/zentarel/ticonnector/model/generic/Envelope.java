/*
 * Generic wrapper whose only content is a non-null body of type T.
 */
package de.zentarel.ticonnector.model.generic;

import org.jetbrains.annotations.NotNull;

public interface Envelope<T> {
  @NotNull T getBody();
}
