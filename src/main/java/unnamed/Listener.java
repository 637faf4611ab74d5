package unnamed;

/**
 * TokenClient's answers, forwarded to a listener. Each method handles one kind of answer: a
 * success, or a failure with the server's result and message.
 */
public interface Listener {
    void onServerTime(final int serverTime);

    void onSmsPort(final String port);

    void onSmsPortFailed(final int result, final String message);

    void onPublicKey(final String publicKey);

    void onExchangePublicKeyFailed(final int result, final String message);

    void onBindSuccess(final String message);

    void onBindUinFailed(final int result, final String message);

    void onBindPending();

    void onBindUinSuccess(final String message);

    void onBindFailed(final String message);

    void onUnbindFailed(final String message);

    void onUnbindSuccess();

    void onReset();

    /**
     * Carries the seed block (still encrypted) together with the server's message.
     */
    void onSeed(final byte[] seed, final String message);

    void onSeedFailed(final String message);
}
