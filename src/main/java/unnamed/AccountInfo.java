/*
 * Mutable record for one account entry, with a numeric uin, display texts, selection and download
 * flags, an update time, an icon and raw bytes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AccountInfo {

    public long uin;
    public String name;
    public String text;
    public String description;
    public boolean selected;
    public long updateTime;
    public boolean downloading;
    public Image icon;
    public byte[] data;

    public AccountInfo() {
        downloading = false;
        icon = null;
        data = null;
    }
}
