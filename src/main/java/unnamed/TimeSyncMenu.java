/*
 * Shows a two-item menu for setting the clock: the first item opens the calibration screen at its
 * first step, and the second opens the date and time screen.
 */
package unnamed;

public final class TimeSyncMenu extends Menu {

    private String[] menuItems = {
            "自动校准时间", "手动校准时间"
    };

    public TimeSyncMenu(final MainScreen m) {
        super(m);
        setTitle("校准时间");
        setSoftKeys("确认", "返回");
        setItems(menuItems);
    }

    public final void onSoftKeyLeft() {
        onSelect();
    }

    public final void onSoftKeyRight() {
        host.goBack();
    }

    public final void onSelect() {
        switch (getSelected()) {
            case 0:
                // The calibration screen is reset to step 0 before it is shown, so each entry
                // starts over.
                super.main.timeCalibrateScreen.setStep(0);
                host.show(super.main.timeCalibrateScreen, true);
                break;

            case 1:
                super.main.dateTimeScreen.openScreen();
                break;

            default:
                break;
        }

    }

}
