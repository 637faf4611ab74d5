/*
 * Menu of a service's child ItemNodes, each shown with an icon for sub-list, on or off. loadItems
 * fetches the service node from AccountManager and shows the screen. Selecting an item starts an
 * OperationThread and a waiting dialog tagged DIALOG_ITEM_LIST. The callbacks and setBusy only
 * dismiss that dialog or react to it while it still carries that id. The static helpers reach the
 * list, the busy flag and message dialogs from outside the instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListScreen extends Menu implements TaskListener {
    /**
     * While true, onSelect shows a wait message instead of starting another operation.
     */
    private boolean busy = false;
    private int itemCount = 0;
    private Vector items2 = null;

    public ItemListScreen(final MainScreen screen) {
        super(screen);
    }

    public final void loadItems(final int index) {
        final AccountManager account = AccountManager.getInstance();
        final ItemNode node = account.getService(index);
        host.show(this, true);
        // The screen is shown before this check, so the error dialog appears over it.
        if (null == node || node.getChildren() == null || node.getChildren().size() == 0) {
            main.dialog.showDialog("配置项错误。", "", StringTable.getString((short) 1), 2, MainScreen.DIALOG_ITEM_LIST, this, true);
            return;
        }
        items2 = node.getChildren();
        itemCount = items2.size();
        // The array only sizes the menu; paintItems takes the names from the ItemNodes.
        setItems(new String[itemCount]);
        // Clears any waiting dialog left over from this screen.
        setBusy(false);
    }

    @Override
    public final void paintItems(final Graphics g, int x, int y, int width, int height) {
        x += 3;
        width -= 6;
        height -= 6;

        int itemY = y;
        int visibleIndex = 0;
        Image icon = null;
        // Skipping rows that are below both overflowRows and the selected index starts the window
        // at the smaller of the two. E.g. with 10 items and 4 visible, selecting item 7 draws
        // items 6 to 9, while selecting item 2 draws items 2 to 5.
        overflowRows = itemCount - visibleCount;

        for (int index = 0; index < itemCount; index++) {
            if (index < overflowRows && index < getSelected()) {
                continue;
            }
            final ItemNode item = (ItemNode) items2.elementAt(index);
            String name = null;
            // Items with children get childIcon; leaves get onIcon or offIcon according to their
            // value.
            if (item.hasChildren()) {
                name = item.name;
                icon = childIcon;
            } else if (item.value) {
                name = item.name;
                icon = onIcon;
            } else {
                name = item.name;
                icon = offIcon;
            }
            paintItem(g, name, index == getSelected(), x + 2, itemY, width - 4, slotHeight);
            // Anchor 17 is HCENTER | TOP, and the icon is centred vertically in its slot.
            g.drawImage(icon, width - iconWidth / 2, itemY + (slotHeight - iconWidth) / 2, 17);
            itemY += slotHeight;
            visibleIndex++;
            if (visibleIndex >= visibleCount) {
                break;
            }
            // The scroll bar gets one position per possible first visible index.
            if (itemCount > visibleCount) {
                main.drawScrollBar(getSelected(), itemCount - visibleCount + 1, bounds.width - MainScreen.scrollBarWidth, y + 1, height + 10, g);
            }
        }
    }

    @Override
    public final void onOpen() {
        onSelect();
    }

    @Override
    public final void onSelect() {
        // getSelected() below 0 means nothing is selected.
        if (getSelected() < 0) {
            main.dialog.showDialog("请选择要操作的选项。", StringTable.getString((short) 0), "", 2, MainScreen.DIALOG_ITEM_LIST, this, true);
        } else if (busy) {
            main.dialog.showDialog("操作中，请稍候...", StringTable.getString((short) 0), "", 2, MainScreen.DIALOG_ITEM_LIST, this, true);
        } else {
            final OperationThread thread = new OperationThread(this);
            thread.start();
            // The dialog shares the DIALOG_ITEM_LIST id so that later callbacks can tell it is still
            // this screen's dialog and dismiss it.
            main.dialog.showDialog("操作中，请稍候...", StringTable.getString((short) 0), "", 4, MainScreen.DIALOG_ITEM_LIST, this, true);
        }
    }

    @Override
    public final void onClose() {
        host.goBack();
    }

    private void setBusy(final boolean busy) {
        this.busy = busy;
        if (this.busy) {
            return;
        }
        // Clears the waiting dialog only if it is still showing and this screen's.
        if (NetworkUtil.isDialogShown() && MainScreen.DIALOG_ITEM_LIST == main.dialog.getDialogId()) {
            main.dialog.dismiss();
        }
    }

    public final void onSuccess() {
        // Dismisses only this screen's dialog, and only when the list is not empty.
        if (MainScreen.DIALOG_ITEM_LIST == main.dialog.getDialogId() && itemCount > 0) {
            main.dialog.dismiss();
        }
    }

    public final void onFailure() {
        // Leaves the screen only if the current dialog is this screen's.
        if (MainScreen.DIALOG_ITEM_LIST != main.dialog.getDialogId()) {
            return;
        }
        host.goBack();
    }

    public final void onResult(final Object o) {
        // The result object is ignored, so any result counts as success.
        onSuccess();
    }

    static Vector getItems(final ItemListScreen listScreen) {
        return listScreen.items2;
    }

    static void setBusy(final ItemListScreen listScreen, final boolean busy) {
        listScreen.setBusy(busy);
    }

    static void showMessage(final ItemListScreen listScreen, final String message) {
        listScreen.main.dialog.showDialog(message, StringTable.getString((short) 0), "", 2, MainScreen.DIALOG_ITEM_LIST, listScreen, true);
    }
}
