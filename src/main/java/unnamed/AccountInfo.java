package unnamed;

import javax.microedition.lcdui.Image;

public final class AccountInfo {

    public long time;
    public String name;
    public String text;
    public String description;
    public boolean selected;
    public long updateTime;
    public boolean enabled;
    public Image icon;
    public byte[] data;

    public AccountInfo() {
        enabled = false;
        icon = null;
        data = null;
    }
}
