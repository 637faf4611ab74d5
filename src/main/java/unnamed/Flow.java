package unnamed;

/**
 * Receives SmsSender's result: status 2 sent, 1 failed; code is the value given to startSending.
 */
public interface Flow {
    /**
     * MainScreen treats every status but 2 as a failure.
     */
    void onSendResult(int status, int code);
}
