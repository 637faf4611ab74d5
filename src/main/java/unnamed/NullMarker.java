/*
 * Stands for null: equals matches null or itself, and toString prints "null".
 */
package unnamed;

final class NullMarker {
    private NullMarker(byte b) {
    }

    public final boolean equals(Object obj) {
        return obj == null || obj == this;
    }

    public final String toString() {
        return "null";
    }

    NullMarker() {
        this((byte) 0);
    }
}
