package unnamed;

/**
 * Callback set for events forwarded to a listener. Each method handles one kind of text, item,
 * dialog or data event.
 */
public interface Listener {
    void onKey(final int keyCode);

    void onText(final String text);

    void onItem(final int index, final String text);

    void onLabel(final String label);

    void onIndexedItem(final int index, final String text);

    void onTitle(final String title);

    void onIndexedTitle(final int index, final String title);

    void onOpen();

    void onMessage(final String message);

    void onError(final String message);

    void onWarning(final String message);

    void onClose();

    void onCancel();

    /**
     * Carries raw bytes together with their text.
     */
    void onData(final byte[] data, final String text);

    void onInfo(final String info);
}
