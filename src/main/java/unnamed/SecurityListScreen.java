/*
 * Loads a list of service entries from the account manager and paints it in one of three modes: 0
 * shows a wait indicator with a timeout, 1 shows a two-tab header, an optional user row, a caption
 * band, the entry rows and a scroll bar, and 2 shows a message. startLoad either builds the list
 * at once when the logged-in id is valid or starts a SyncThread bound to this screen. The static
 * helpers that take the screen as an argument let package code reach its private state. Pointer
 * handlers test against the row tops written by the latest list paint, so taps only hit rows after
 * a paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the listener for the dialogs it opens, so onSuccess, onFailure and onResult decide
 * which dialog closes.
 */
public final class SecurityListScreen extends Menu implements TaskListener {
    // Display state
    private int tickCount;
    /**
     * Message shown in mode 2, set by the load timeout or by showTip.
     */
    private TextLabel errorLabel;
    /**
     * Number of paint ticks mode 0 waits before switching to the timeout message.
     */
    private int timeoutDuration;
    /**
     * Selects the paint branch and, through setMode, the soft keys: 0 loading, 1 list, 2 message.
     */
    private int mode;

    // Scroll bar fields
    private int scrollTop;
    /**
     * Pixel length of the scroll track, measured down from scrollTop.
     */
    private int scrollLength;
    /**
     * Set true by a list paint that finds more entries than fit; the pointer handlers only treat
     * the track area specially while it is true.
     */
    private boolean scrollVisible;
    /**
     * Thumb length, kept between 38 and 42 pixels by paintItems.
     */
    private int thumbHeight;
    /**
     * Top of the thumb, stored so onPointerReleased can tell taps above the thumb from taps below
     * it.
     */
    private int thumbY;

    // Load fields
    private boolean loadPending;
    /**
     * Cleared at each load start and only read through isReady.
     */
    private boolean ready;
    /**
     * While true, onSelect shows a please-wait dialog instead of acting; changed through setBusy.
     */
    private boolean busy;

    // List fields
    private int itemCount;
    private Font font;
    private int lineHeight;
    private int headerHeight;
    /**
     * Static, so every instance shares one array and each constructor loads it again.
     */
    private static Image[] icons;
    /**
     * Width of the first icon, used both to place row text and to centre icons vertically within a
     * slot.
     */
    private static int iconWidth2;

    public SecurityListScreen(MainScreen mainScreen) {
        super(mainScreen);
        errorLabel = null;
        loadPending = false;
        ready = false;
        busy = false;
        itemCount = 0;
        mode = 0;
        timeoutDuration = 0;
        tickCount = 0;
        scrollVisible = false;
        scrollTop = 0;
        scrollLength = 0;
        thumbHeight = 0;
        thumbY = 0;
        font = TextRenderer.fontSmall;
        // Two pixels of spacing are added to the font height.
        lineHeight = font.getHeight() + 2;
        headerHeight = 20;
        setTitle("QQ安全");
        
        AccountManager mgr = AccountManager.getInstance();
        mgr.setMain(mainScreen);

        errorLabel = new TextLabel("");

        // Load timeout, counted in paint ticks
        timeoutDuration = 30000 / host.getFrameInterval();
        // Minus one means no row is chosen yet, so onSelect asks the user to pick one.
        lastSelected = selected = -1;
        try {
            icons = new Image[5];
            icons[0] = Image.createImage("/icon_uin_lock.png");
            icons[1] = Image.createImage("/icon_game_lock.png");
            icons[2] = Image.createImage("/icon_pwd.png");
            icons[3] = Image.createImage("/icon_qbqd.png");
            icons[4] = Image.createImage("/icon_game.png");

            // If any image fails to load, the exception is printed and the constructor still
            // completes.
            iconWidth2 = icons[0].getWidth();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startLoad() {
        Account account = Account.getInstance();
        AccountInfo info = account.getCurrentUser();

        // Without account info the account list is switched instead and nothing loads.
        if (null == info) {
            main.accountListScreen.open(2);
            return;
        }

        // Resets the tick counter and soft keys before either load path runs.
        setMode(0);
        // A load already pending is not started again, but the screen is still shown below.
        if (!loadPending) {
            loadPending = true;
            ready = false;
            
            AccountManager mgr = AccountManager.getInstance();
            // ready was set false just above, so this test depends only on the logged-in id being
            // valid.
            if (!ready && mgr.isLoggedInUinValid()) {
                loadPending = false;
                refreshList();
            }
            else {
                // loadPending stays true on this path until clearLoading is called.
                new SyncThread(this).start();
            }
        }
        host.show(this, true);
    }

    /**
     * Only one mode is painted per call; mode 0 also counts ticks toward the timeout.
     */
    public final void paintItems(Graphics g, int x, int y, int width, int height) {
        // The drawing area is inset by 3 pixels per side; height shrinks by 6 while y stays
        // unchanged.
        x += 3;
        width -= 6;
        height -= 6;

        int centX, centH, centY, centW, baselineY, leftMargin, tabRightX, tabTopY, tabRight, tabBottom, innerWidth, innerHeight;
        switch (mode) {
            case 0:
                centX = x + (width / 2);
                // The status text sits one line height plus 11 pixels above the vertical centre.
                centY = y + (height / 2) - lineHeight - 11;
                g.setColor(MainScreen.theme.textColor);
                g.setFont(font);
                g.drawString("正在获取QQ安全列表。", centX, centY, Graphics.TOP | Graphics.HCENTER);
                
                // The indicator is two thirds of the width, centred: width 240 gives a 160-pixel
                // bar starting 40 pixels in.
                centW = (width << 1) / 3;
                centX = x + (width - centW) / 2;
                centY = y + (height / 2);
                main.drawWaitIndicator(g, centX, centY, centW, 10);

                // Each paint adds one tick, so the timeout is measured in frames, not wall time.
                if (tickCount < timeoutDuration) {
                    tickCount++;
                    break;
                }
                tickCount = 0;
                errorLabel.setText("获取列表超时。");
                setMode(2);
                break;
            case 1:
                // The header uses the full canvas width and a fixed top of 24, not the x and y
                // passed in.
                leftMargin = 0;
                tabRightX = main.canvas.getWidth();
                baselineY = 24;

                Font tabFont = TextRenderer.fontSmall;
                // Each tab spans half the canvas width.
                innerWidth = tabRightX / 2;
                innerHeight = headerHeight;

                // Left tab
                g.setColor(272980);
                g.fillRect(leftMargin, baselineY, innerWidth, innerHeight);
                g.drawRect(leftMargin, baselineY, innerWidth, innerHeight);

                // Right tab
                g.setColor(2453955);
                g.fillRect(tabRightX / 2, baselineY, innerWidth, innerHeight);
                g.drawRect(tabRightX / 2, baselineY, innerWidth, innerHeight);

                // Left tab text
                innerWidth = tabFont.stringWidth(StringTable.getString((short)57));
                // Centres the label in the left half: canvas 240 and text 60 wide give (120 - 60)
                // / 2 = 30.
                leftMargin = (tabRightX / 2 - innerWidth) / 2;
                tabTopY = baselineY + (innerHeight - tabFont.getHeight()) / 2;
                g.setFont(tabFont);

                // Adjust the tab text positioning
                tabTopY += 1;
                g.setColor(MainScreen.theme.highlightColor);
                g.drawString(StringTable.getString((short)57), leftMargin, tabTopY, Graphics.TOP | Graphics.LEFT);
                
                // Underline with a notch below the right tab
                leftMargin = tabRightX * 3 / 4 - 6;
                tabRight = innerHeight;
                tabRightX = tabRightX * 3 / 4;
                tabBottom = 6;

                // The integer square root of 72 is 8, used as the arc radius.
                innerWidth = (int)Math.sqrt(72.0);
                g.drawLine(0, tabRight + baselineY, leftMargin, tabRight + baselineY);
                g.drawLine(leftMargin, tabRight + baselineY, tabRightX, tabRight + baselineY + tabBottom);
                g.drawLine(tabRightX, tabRight + baselineY + tabBottom, tabRightX + tabBottom, tabRight + baselineY);
                g.drawLine(tabRightX + tabBottom, tabRight + baselineY, main.canvas.getWidth(), tabRight + baselineY);

                g.setColor(2453955);
                // Paints a 90-degree wedge in the right tab colour over the notch.
                g.fillArc(leftMargin - ((innerWidth) - tabBottom), tabRight + baselineY - ((innerWidth) - tabBottom), 2 * innerWidth, 2 * innerWidth, 45, 90);

                g.setColor(MainScreen.theme.textColor);
                innerWidth = tabFont.stringWidth(StringTable.getString((short)58));
                leftMargin = main.canvas.getWidth() / 2 + (main.canvas.getWidth() / 2 - innerWidth) / 2;
                g.drawString(StringTable.getString((short)58), leftMargin, tabTopY, Graphics.TOP | Graphics.LEFT);

                // Rows begin one header height below the y passed in.
                y += headerHeight;

                // Tracks the top of the scroll area: header plus 48, plus the user row height when
                // that row is painted.
                int yOffset = headerHeight + 48;

                int itemIndex = 0;

                AccountInfo info = Account.getInstance().getCurrentUser();
                // The user row appears only for a non-empty name and takes 1.5 times the icon
                // height, so a 32-pixel icon gives 48 pixels.
                if (null != info && null != info.name && !info.name.equals("")) {
                    height = info.icon.getHeight();
                    g.drawImage(info.icon, x + 2, y + ((int)(height / 4) - 1), Graphics.TOP | Graphics.LEFT);
                    g.setColor(MainScreen.theme.highlightColor);
                    String text = new StringBuffer(String.valueOf(info.description)).append("(").append(info.name).append(")").toString();
                    TextRenderer.drawString(text, x + 4 + height, (int)(y + ((1.5 * height) - g.getFont().getHeight()) / 2.0), Graphics.TOP | Graphics.LEFT, g);
                    y = (int)(y + 1.5 * height);

                    g.setColor(MainScreen.theme.dividerTop);
                    g.drawLine(x, y - 1, x + width, y - 1);

                    g.setColor(MainScreen.theme.dividerBottom);
                    g.drawLine(x, y, x + width, y);

                    yOffset += (1.5 * info.icon.getHeight());
                }

                boolean captionShown = false;
                // Row positions are cleared before painting so rows skipped this pass are not hit
                // by the pointer code, which tests y against rowTop: a row ending above the screen.
                for (int i = 0; i < itemCount; ++i) {
                    ItemNode item = AccountManager.getInstance().getService(i);
                    item.rowTop = -slotHeight;
                }

                for (int i = 0; i < itemCount; ++i) {

                    centH = slotHeight;

                    centX = x + 2;

                    // Rows above the visible window are skipped
                    if ((i < overflowRows) && (i < getSelected())) {
                        continue;
                    }

                    ItemNode item = AccountManager.getInstance().getService(i);
                    String name = item.name;

                    Image normIcon;
                    // Entries with children or disabled entries show childIcon; other entries show
                    // onIcon or offIcon by their value.
                    if (item.hasChildren() || !item.enabled) {
                        normIcon = childIcon;
                    }
                    else if (item.value) {
                        normIcon = onIcon;
                    }
                    else {
                        normIcon = offIcon;
                    }

                    // The caption band is drawn once, before the first entry after the fixed ones, and
                    // pushes every later row down 20 pixels.
                    if ((i == AccountManager.getInstance().getConfCount()) && !captionShown) {
                        captionShown = true;

                        g.setColor(MainScreen.theme.selectedBg);
                        g.fillRoundRect(x, y, width, 20, 5, 5);
                        g.setColor(MainScreen.theme.textColor);
                        TextRenderer.drawStringWithFont("账号保护", centX + 4, y + ((20 - TextRenderer.fontSmall.getHeight()) / 2), Graphics.TOP | Graphics.LEFT, TextRenderer.fontSmall, g);

                        y += 20;
                    }

                    // The painted top of the row is stored for pointer hit testing in
                    // onPointerPressed and onPointerReleased.
                    item.rowTop = y;

                    boolean selected = i == getSelected();

                    int curY = y;

                    int slotNum = centH;

                    int textX = centX + iconWidth2 + 2;

                    if (selected) {
                        DrawUtil.drawPanel(x + 1, curY + 2, width - 4, slotNum - 4, MainScreen.theme.panelLight, MainScreen.theme.panelMid, MainScreen.theme.panelDark,g);
                        DrawUtil.drawOutline(x + 1, curY + 2, width - 4, slotNum - 4, MainScreen.theme.panelBorder, g);
                    }

                    // Centres text of itemHeight within the slot.
                    int textY = (slotHeight - itemHeight) / 2;

                    if (selected) {
                        g.setColor(MainScreen.theme.selectedText);
                    }
                    else {
                        g.setColor(MainScreen.theme.textColor);
                    }

                    TextRenderer.drawStringWithFont(name, textX + 4, curY + textY, Graphics.TOP | Graphics.LEFT, TextRenderer.fontSmall, g);

                    g.setColor(MainScreen.theme.dividerTop);
                    g.drawLine(x, curY + centH - 1, x + width, curY + centH - 1);

                    g.setColor(MainScreen.theme.dividerBottom);
                    g.drawLine(x, curY + centH, x + width, curY + centH);

                    // Entries beyond the five loaded icons reuse the first icon.
                    if (i < icons.length) {
                        g.drawImage(icons[i], centX, y + ((slotHeight - iconWidth2) / 2), Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.drawImage(icons[0], centX, y + ((slotHeight - iconWidth2) / 2), Graphics.TOP | Graphics.LEFT);
                    }

                    // Anchor 17 is TOP plus HCENTER, so the state icon is centred on a point half
                    // an icon width left of the right edge.
                    g.drawImage(normIcon, width - iconWidth / 2, y + ((slotHeight - iconWidth) / 2), 17);

                    y += slotHeight;
                    itemIndex++;
                    // Stops once visibleCount rows are painted, so the list does not run past the
                    // space refreshList measured.
                    if (itemIndex >= visibleCount) {
                        break;
                    }

                }
                // The bar is laid out only when entries overflow; thumbY is then stored for
                // pointer tests, while main.drawScrollBar draws the bar.
                if (itemCount > visibleCount) {
                    scrollTop = yOffset - 24 ;

                    this.scrollLength = main.canvas.getHeight() - yOffset;
                    this.scrollVisible = true;
                    this.thumbHeight = scrollLength / itemCount;
                    if (thumbHeight < 38) {
                        this.thumbHeight = 38 ;
                    }
                    else if (thumbHeight > 42){
                        this.thumbHeight = 42 ;
                    }
                    // Places the thumb in proportion to the selection: scrollTop 44, length 200,
                    // thumb 40, selection 3 of 11 gives 44 + 160 * 3 / 10 = 92.
                    this.thumbY = ((scrollTop + ((scrollLength - thumbHeight) * selected) / (itemCount - 1)));
                    main.drawScrollBar(selected, itemCount, bounds.width - MainScreen.scrollBarWidth, scrollTop , scrollLength , g);
                }
                break;
            case 2:
                // The message is wrapped to the full width and drawn one line height below the
                // top.
                centW = width;
                centY = y;
                centX = x;
                this.errorLabel.setColor(MainScreen.theme.textColor);
                errorLabel.wrap(centW);
                errorLabel.paint(g, centX, centY + lineHeight);
                break;
        }
    }

    /**
     * Opening the screen in list mode acts on the current selection at once.
     */
    public final void onOpen() {
        if (1 == this.mode) {
            onSelect();
        }
    }
    public final void onSoftKeyRight() {
        host.goBack();
    }

    public final void onClose() {
        host.goBack();
    }

    /**
     * Handles both the update dialog and this screen's own operation dialog.
     */
    public final void onSuccess() {
        int id;
        // The update dialog opens the update URL and stays open only for update type 3; the
        // DIALOG_OPERATION dialog just closes.
        if ((id = main.dialog.getDialogId()) == MainScreen.DIALOG_UPDATE) {
            UpdateInfo updateInfo = UpdateInfo.getInstance();
            main.openUrl(updateInfo.url);
            if (3 != updateInfo.type) {
                main.dialog.dismiss();
            }
            return;
        }
        if (MainScreen.DIALOG_OPERATION == id) {
            main.dialog.dismiss();
        }
    }

    /**
     * The update dialog closes on failure unless the update type is 3; other dialogs are left
     * open.
     */
    public final void onFailure() {
        int id;
        if ((id = main.dialog.getDialogId()) == MainScreen.DIALOG_UPDATE && 3 != UpdateInfo.getInstance().type) {
            main.dialog.dismiss();
        }
    }

    /**
     * Any result is treated like a success.
     */
    public final void onResult(Object obj) {
        onSuccess();
    }

    /**
     * Reads the entry count, measures how many rows fit, then switches to list mode.
     */
    private void refreshList() {
        this.itemCount = AccountManager.getInstance().getServiceCount();

        // Compute visible row count
        int headerHeight = this.headerHeight + 48 + 20;
        AccountInfo info = Account.getInstance().getCurrentUser();
        if (null != info && null != info.name && !info.name.equals("")) {
            headerHeight = ((int)(headerHeight + (1.5 * info.icon.getHeight())));
        }

        // Space left below the header
        headerHeight = main.canvas.getHeight() - headerHeight;

        // Rows that fit below the header; overflowRows is how many rows can be scrolled off the
        // top. With 300 pixels left and 30-pixel slots, 10 rows fit, and 14 items leave 4.
        this.visibleCount = headerHeight / slotHeight;
        overflowRows = itemCount - visibleCount;

        // Gives the base menu one slot per entry; names are read from the account manager at paint
        // time.
        setItems(new String[itemCount]);
        setMode(1);
        main.accountListScreen.reset();
        StringBuffer sb = new StringBuffer("item num = ").append(this.itemCount).append(" | line num = ").append(visibleCount);
    }

    /**
     * Checks run in order: list mode, a chosen row, then not busy, before acting on the entry.
     */
    public final void onSelect() {
      if (1 != mode) return;

      if ((getSelected() < 0) && (1 == mode)) {
        main.dialog.showDialog("请选择要操作的选项。", StringTable.getString((short)0), "", 2, MainScreen.DIALOG_OPERATION, this, true);
        return;
      }

      if (busy)
      {
        main.dialog.showDialog("操作中，请稍候...", StringTable.getString((short)0), "", 2, MainScreen.DIALOG_OPERATION, this, true);
        return;
      }

      ItemNode item = AccountManager.getInstance().getService(getSelected());

      // A disabled entry with this name hands off to the change-password form.
      if (!item.enabled && item.name == "修改密码") {
          main.changePasswordForm.submitChange();
          return;
      }

      // Leaf entries start a ConfigItemLoader behind a wait dialog; entries with children open the
      // item list screen for that index.
      if (!item.hasChildren()) {
        new ConfigItemLoader(this).start();
        main.dialog.showDialog("操作中，请稍候...", StringTable.getString((short)0), "", 4, MainScreen.DIALOG_OPERATION, this, true);
      }
      else {
        main.itemListScreen.loadItems(getSelected());
      }
    }

    /**
     * Only picks a row; acting on it is left to onPointerReleased.
     */
    public final void onPointerPressed(int x, int y) {
        // Taps on the scroll track are left for the release handler.
        if (scrollVisible && x > bounds.width - MainScreen.scrollBarWidth) {
           if ((y > scrollTop) && (y < scrollLength + scrollTop)) {
                return;
           }
        }

        for (int i = 0; i < itemCount; i++) {
            ItemNode item = AccountManager.getInstance().getService(i);
            // Strict comparisons keep a tap on a row's exact top or bottom edge from selecting it.
            if ((y > item.rowTop) && (y < item.rowTop + slotHeight)) {
                selected = i;
                break;
            }
        }
    }
    public final void onPointerReleased(int x, int y) {
        // A release over the left tab area leaves the screen.
        if (x <= main.canvas.getWidth() / 2 && y >= 24 && y <= 24 + headerHeight) {
            host.goBack();
            return;
        }

        if (scrollVisible && x > bounds.width - MainScreen.scrollBarWidth) {
            if ((y > scrollTop) && (y < scrollLength + scrollTop)) {
                // Above the thumb moves the selection up one, below moves it down one, and a tap
                // on the thumb does nothing; both are kept within range.
                if (y < thumbY) {
                    selected = ((selected - 1) >= 0) ? selected - 1 : 0;
                }
                else if (y > thumbY + thumbHeight) {
                    selected = (selected + 1 >= itemCount) ? selected : selected + 1;
                }
                return;
            }
        }

        for (int i = 0; i < itemCount; i++) {
            ItemNode item = AccountManager.getInstance().getService(i);
            if ((y > item.rowTop) && (y < item.rowTop + slotHeight)) {
                // The first release on a row records it in lastSelected; a later release while the
                // selection is unchanged acts on it, so pressing row 3 twice selects it and then
                // opens it.
                if (selected == lastSelected) {
                    onSelect();
                }
                else {
                    lastSelected = selected;
                }
                break;
            }
        }
    }

    /**
     * Mode 0 and mode 2 share a soft-key layout with an empty left key; mode 1 adds the left key
     * for acting on a row.
     */
    private void setMode(int n) {
        mode = n;
        switch (mode) {
          case 0:
            // a new load gets the full wait
            tickCount = 0;
            // falls through: the same soft keys as the error text
          case 2:
            setSoftKeys("", StringTable.getString((short)1));
            break;
          case 1:
            setSoftKeys(StringTable.getString((short)0), StringTable.getString((short)1));
            break;
        }
    }

    /**
     * Called from package code when background work starts or ends.
     */
    static void setBusy(SecurityListScreen screen, boolean busy) {
          screen.busy = busy;
          // The wait dialog closes only when work ends and that dialog is the one showing.
          if ((!screen.busy) && (NetworkUtil.isDialogShown()) && (MainScreen.DIALOG_OPERATION == screen.main.dialog.getDialogId()))
            screen.main.dialog.dismiss();
  }

    /**
     * Shows the message in the operation dialog with this screen as listener, so onSuccess closes
     * it.
     */
    static void showError(SecurityListScreen screen, String message) {
          screen.main.dialog.showDialog(message, StringTable.getString((short)0), "", 2, MainScreen.DIALOG_OPERATION, screen, true);
  }

    /**
     * Exposes the ready flag to package code.
     */
    static boolean isReady(SecurityListScreen screen) {
          return screen.ready;
  }

    /**
     * Ends the pending state so a later startLoad can start a new load.
     */
    static void clearLoading(SecurityListScreen screen, boolean flag) {
          screen.loadPending = false;
  }

    /**
     * Rebuilds the list from the account manager and switches to list mode.
     */
    static void reloadList(SecurityListScreen screen) {
          screen.refreshList();
  }

    /**
     * Replaces whatever the screen shows with the message in mode 2.
     */
    static void showTip(SecurityListScreen screen, String message) {
          screen.errorLabel.setText(message);
          screen.setMode(2);
  }
}
