/*
 * Holds a dotted numeric version string and orders versions part by part. fromString and
 * fromNumbers are the only ways to create an instance, and both validate through isValid, so every
 * instance's string parses. compareTo, equals and hashCode reparse that string through numbers on
 * each call instead of caching the parts, and isLessThan builds on compareTo.
 */
package de.zentarel.ticonnector.model;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TiVersion implements Comparable<TiVersion> {
    private final String value;

    private TiVersion(@NotNull String value) {
        this.value = value;
    }

    public boolean isLessThan(@NotNull TiVersion other) {
        return this.compareTo(other) < 0;
    }

    /**
     * Rejects strings that isValid refuses, such as "7.x" or "7..1", and keeps accepted text
     * unchanged. For input "07.1", toString returns "07.1" even though the version equals "7.1".
     */
    public static @NotNull TiVersion fromString(@NotNull String value) {
        if (!isValid(value)) {
            throw new TiVersionFormatException(String.format("Invalid version string %s", value));
        }
        return new TiVersion(value);
    }

    public static @NotNull TiVersion fromNumbers(int maj, int min, int maint) {
        // For example, fromNumbers(8, 1, 0) builds and validates "8.1.0".
        return TiVersion.fromString(String.format("%d.%d.%d", maj, min, maint));
    }

    @Override
    public @NotNull String toString() {
        return value;
    }

    public static boolean isValid(@NotNull String version) {
        try {
            numbers(version);
            return true;
        } catch (TiVersionFormatException e) {
            return false;
        }
    }

    private static @NotNull int[] numbers(@NotNull String version) throws TiVersionFormatException {
        String[] parts = version.split("\\.");
        int[] list = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // Integer.parseInt rejects empty parts and values above 2147483647, so "" and
                // "1.99999999999" are invalid. Each failure is rethrown with the offending part
                // named.
                list[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new TiVersionFormatException(String.format("Non-Number (%s) in version (%s)", parts[i], version));
            }
        }
        return list;
    }

    @Override
    public int compareTo(@NotNull TiVersion other) {
        int[] nums1 = numbers(value);
        int[] nums2 = numbers(other.value);
        // a missing part counts as 0: 2.1 equals 2.1.0 and is less than 2.1.1
        for (int i = 0; i < Math.max(nums1.length, nums2.length); i++) {
            int num1 = i < nums1.length ? nums1[i] : 0;
            int num2 = i < nums2.length ? nums2[i] : 0;
            if (num1 < num2) return -1;
            if (num1 > num2) return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TiVersion that = (TiVersion) o;
        // Because equality goes through compareTo, "2.1" equals "2.1.0" although their strings
        // differ.
        return this.compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        // as equals: by number, trailing zero parts left out
        int[] nums = numbers(value);
        int length = nums.length;
        while (length > 0 && nums[length - 1] == 0) length--;
        return Arrays.hashCode(Arrays.copyOf(nums, length));
    }
}
