package de.zentarel.ticonnector.model;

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

    public static @NotNull TiVersion fromString(@NotNull String value) {
        if (!isValid(value)) {
            throw new TiVersionFormatException(String.format("Invalid version string %s", value));
        }
        return new TiVersion(value);
    }

    public static @NotNull TiVersion fromNumbers(int maj, int min, int maint) {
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
        for (int i = 0; i < Math.min(nums1.length, nums2.length); i++) {
            if (nums1[i] < nums2[i]) return -1;
            if (nums1[i] > nums2[i]) return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TiVersion that = (TiVersion) o;
        return this.compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
