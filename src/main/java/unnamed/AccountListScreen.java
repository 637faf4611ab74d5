package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The account list (MainScreen.accountListScreen): logs in to the server, lists the accounts bound to
 * the token and makes the chosen one current. Mode 0 comes from the token screen's menu; mode 1
 * (password change) and mode 2 (security list) go on to that screen after the choice.
 */
public class AccountListScreen extends Menu implements UpdateCallback {
	/** 0 logging in, 1 the list, 2 a message. */
	protected int state = 0;
	private int mode = 0;
	protected TextLabel messageLabel = new TextLabel("");
	/** The text shown while waiting for the server. */
	protected String waitText = "正在获取帐号列表";
	private Image defaultFace = ImageCache.getImage("/unknow_face.png");

	public AccountListScreen(MainScreen main) {
		super(main);
		setTitle(MenuText.getLabel(0));
	}

	public final void open(int mode) {
		this.mode = mode;
		refresh();
		host.show(this, true);
	}

	/**
	 * Logs in again when the session has run out and lists the accounts.
	 */
	public final void refresh() {
		waitText = "正在获取帐号列表";
		setState(0);
		new CallbackThread(this).start();
	}

	/**
	 * Drops the rows shown; the next open lists the accounts again.
	 */
	public final void reset() {
		setItems(new String[0]);
		state = 0;
	}

	protected final void setState(int state) {
		this.state = state;
		if (state == 1) {
			setSoftKeys(StringTable.getString((short) 5), StringTable.getString((short) 1));
		} else {
			setSoftKeys("", StringTable.getString((short) 1));
		}
	}

	public final void onLoggedIn() {
		Account account = Account.getInstance();
		String[] names = new String[account.getUserCount()];
		AccountInfo current = account.getCurrentUser();
		for (int i = 0; i < names.length; i++) {
			AccountInfo user = account.getUserAt(i);
			names[i] = new StringBuffer(String.valueOf(user.description)).append('(').append(user.name).append(')').toString();
			if (current != null && current.uin == user.uin) {
				selected = i;
			}
		}
		setItems(names);
		if (selected < 0) {
			selected = 0;
		}
		if (names.length == 0) {
			showMessage(StringTable.getString((short) 56));
		} else {
			setState(1);
		}
	}

	public final void onLoginFailed(String message) {
		showMessage(message);
	}

	protected final void showMessage(String message) {
		messageLabel.setText(message);
		messageLabel.wrap(getContentWidth());
		setState(2);
	}

	/**
	 * Makes the selected account current, fetches its photo in the background and goes on.
	 */
	public void onSelect() {
		if (state != 1 || selected < 0) {
			return;
		}
		if (Account.getInstance().switchUser(selected)) {
			new Thread() {
				public void run() {
					Account.getInstance().downloadUserPhoto();
				}
			}.start();
		}
		host.goBack();
		if (mode == 1) {
			main.changePasswordForm.submitChange();
		} else if (mode == 2) {
			main.securityListScreen.startLoad();
		}
	}

	public final void paintItems(Graphics g, int x, int y, int width, int height) {
		if (state == 0) {
			g.setColor(MainScreen.theme.textColor);
			g.drawString(waitText, x + width / 2, y + height / 2 - g.getFont().getHeight() - 11,
					Graphics.TOP | Graphics.HCENTER);
			main.drawWaitIndicator(g, x + width / 6, y + height / 2, width * 2 / 3, 10);
		} else if (state == 2) {
			messageLabel.paint(g, x, y);
		} else {
			int first = firstVisible();
			Account account = Account.getInstance();
			AccountInfo current = account.getCurrentUser();
			for (int i = first; i < items.length && i < first + visibleCount; i++) {
				int top = y + (i - first) * slotHeight;
				AccountInfo user = account.getUserAt(i);
				// the current account's stored photo outlives a new login's list
				if (user != null && current != null && user.uin == current.uin) {
					user = current;
				}
				Image face = user == null || user.icon == null ? defaultFace : user.icon;
				paintItem(g, "", i == selected, x, top, width, slotHeight);
				if (face != null) {
					DrawUtil.drawClippedImage(face, x + 2, top + 1, 0, 0, slotHeight - 2, slotHeight - 2, 20, g);
				}
				g.setColor(i == selected ? MainScreen.theme.selectedText : MainScreen.theme.textColor);
				g.drawString(items[i], x + slotHeight + 2, top + (slotHeight - itemHeight) / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
