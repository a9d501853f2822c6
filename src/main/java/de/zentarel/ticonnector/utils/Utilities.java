/*
 * Walks a throwable's cause chain to find the first exception of a given type, including subtypes.
 * Reflection wrappers are unwrapped through their own accessors, other throwables through
 * getCause. It returns empty when the chain ends or a link points back to itself.
 */
package de.zentarel.ticonnector.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class Utilities {
  public static @NotNull <T> Optional<T> findCause(@NotNull Throwable e, @NotNull Class<T> causeType) {
    // For example, an UndeclaredThrowableException wrapping an InvocationTargetException around an
    // IOException reaches the IOException after two unwraps.
    while (!causeType.isAssignableFrom(e.getClass())) {
      if (e instanceof UndeclaredThrowableException) {
        var undeclaredThrowable = ((UndeclaredThrowableException) e).getUndeclaredThrowable();
        // A wrapper pointing at itself would loop forever, so the search stops here.
        if (e == undeclaredThrowable) {
          return Optional.empty();
        } else if (undeclaredThrowable == null) {
          return Optional.empty();
        } else {
          e = undeclaredThrowable;
        }
      } else if (e instanceof InvocationTargetException) {
        var targetException = ((InvocationTargetException) e).getTargetException();
        if (e == targetException) {
          return Optional.empty();
        } else if (targetException == null) {
          return Optional.empty();
        } else {
          e = targetException;
        }
      } else {
        if (e == e.getCause()) {
          return Optional.empty();
        } else if (e.getCause() == null) {
          return Optional.empty();
        } else {
          e = e.getCause();
        }
      }
    }
    return Optional.of((T) e);
  }
}
