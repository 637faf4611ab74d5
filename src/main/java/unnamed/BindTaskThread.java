/*
 * Runs one account task on its own thread, chosen by type: 0 refreshes the user token, and 1
 * changes the password to the text in the owner's password field and reports success or failure
 * back to the owner. Any other type does nothing.
 */
package unnamed;

final class BindTaskThread extends Thread {
    private int type = -1;
    private ChangePasswordForm owner;
    
    public BindTaskThread(ChangePasswordForm owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public final void run() {
        if (this.type <= 1 && this.type >= 0) {
            try {
                MessageInfo info;
                switch (this.type) {
                    case 0:
                        Account.getInstance().refreshUserToken();
                        break;
                    case 1:
                        if ((info = Account.getInstance().changePassword(ChangePasswordForm.getPasswordInput(this.owner).getText())).isSuccess()) {
                            ChangePasswordForm.showSuccess(this.owner);
                        } else {
                            // On failure the message text is filled in before it is copied to the
                            // owner's hint and the failure view is shown.
                            MessageInfo.fillText(info);
                            new StringBuffer("err msg = ").append(info.text).toString();
                            this.owner.hint.setText(info.text);
                            ChangePasswordForm.showFailure(this.owner, 2);
                        }
                }
            } catch (Exception e) {
                // Exceptions from either task are only printed; the owner is not told.
                e.printStackTrace();
            }
        }
    }
}
