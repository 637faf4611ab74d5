/*
 * Returns the menu label for an index into a table of nine entries, or an empty string for an
 * index at or past its end.
 */
package unnamed;

public final class MenuText {
    private static final String[] labels = {
        "\u5207\u6362\u8d26\u53f7",
        "\u542f\u52a8\u5bc6\u7801",
        "\u7ee7\u7eed\u7ed1\u5b9aQQ",
        "\u89e3\u7ed1QQ",
        "\u6821\u51c6\u65f6\u95f4",
        "\u67e5\u770b\u5e8f\u5217\u53f7",
        "\u5e2e\u52a9",
        "\u4fee\u6539\u542f\u52a8\u5bc6\u7801",
        "\u5220\u9664\u542f\u52a8\u5bc6\u7801",
    };

    public static String getLabel(final int id) {
        // E.g. getLabel(9) returns "".
        if (id >= labels.length) {
            return "";
        }
        return labels[id];
    }
}
