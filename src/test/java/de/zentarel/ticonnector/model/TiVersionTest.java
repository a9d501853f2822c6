/*
 * Checks that TiVersion compares versions number by number rather than as text, treats "2.1" as
 * equal to "2.1.0", and rejects a part that is not a number.
 */
package de.zentarel.ticonnector.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TiVersionTest {
    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(TiVersion.fromString("2.0.9").isLessThan(TiVersion.fromNumbers(2, 1, 0)));
        // As text, 9.9.9 would sort after 10.0.0; compared number by number, it comes first.
        assertTrue(TiVersion.fromString("9.9.9").isLessThan(TiVersion.fromString("10.0.0")));
        assertFalse(TiVersion.fromString("5.0.0").isLessThan(TiVersion.fromString("5.0.0")));
        assertEquals(TiVersion.fromString("2.1"), TiVersion.fromString("2.1.0"));
        assertThrows(TiVersionFormatException.class, () -> TiVersion.fromString("5.x.0"));
    }
}
