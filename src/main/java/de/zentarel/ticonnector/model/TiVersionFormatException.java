/*
 * Unchecked, so callers of fromString need not declare it. isValid catches it to return false.
 */
package de.zentarel.ticonnector.model;

public class TiVersionFormatException extends RuntimeException {
    public TiVersionFormatException(String msg) { super(msg); }
    private static final long serialVersionUID = 8493450285606908805L;
}
