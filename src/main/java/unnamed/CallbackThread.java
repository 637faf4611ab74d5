package unnamed;

/**
 * Runs Account.ensureLoggedIn off the UI thread and reports the result to the callback.
 */
final class CallbackThread extends Thread {
   private UpdateCallback callback;

   private CallbackThread(UpdateCallback callback, byte unused) {
      this.callback = callback;
   }

   public final void run() {
      MessageInfo msgInfo = new MessageInfo();
      if (Account.getInstance().ensureLoggedIn(msgInfo)) {
         this.callback.onLoggedIn();
      } else {
         MessageInfo.fillText(msgInfo);
         this.callback.onLoginFailed(msgInfo.text);
      }
   }

   CallbackThread(UpdateCallback callback) {
      this(callback, (byte) 0);
   }
}
