/*
 * Shows the current six-digit dynamic code, a countdown to the next code, and the current date and
 * time, and hosts the main options menu. The code comes from the key bytes plus the time in GMT+8,
 * floored to intervalSeconds, passed through Codec.encode and folded into digits. The constructor
 * registers the screen as main.tokenScreen, and AccountManager calls refreshTime and then
 * getDigitString on it. Key, pointer and soft-key input goes first to an open submenu, then to an
 * open menu, and only then to the screen itself.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tencent.token.PlatformInfo;

public final class TimeSettings extends BaseScreen implements TimeListener
{
    private int charWidth;
    private int charHeight;
    private int textY;
    /**
     * Secret bytes put in front of the time string before encoding, set through setKey.
     */
    private byte key[];
    private Calendar calendar;
    private int intervalSeconds;
    /**
     * Start of the interval whose code is shown, in ms of adjusted time. A value of 0 makes the
     * next refreshTime recompute the code.
     */
    private long lastTickMillis;
    /**
     * Milliseconds added to the device clock before every code and countdown calculation.
     */
    private long timeOffset;
    private int digits[];
    private int barHeight;
    private Font font;
    private int fontHeight;
    private int width;
    private int height;
    private Image digitImage;
    /**
     * Cleared by layoutSize when date and time do not fit side by side. paintContent then draws
     * them on two lines.
     */
    private boolean singleLine;
    private int textWidth;
    private OptionMenu menu;
    private OptionMenu subMenu;
    private Image shieldImage;
    private boolean smallScreen;

    public TimeSettings(MainScreen screen)
    {
        super(screen);
        charWidth = 25;
        charHeight = 41;
        intervalSeconds = 30;
        lastTickMillis = 0L;
        timeOffset = 0L;
        textY = 0;
        barHeight = 20;
        singleLine = true;
        textWidth = 0;
        menu = null;
        subMenu = null;
        shieldImage = null;
        smallScreen = false;
        // Registered as the token screen so that AccountManager can refresh and read the current code.
        main.tokenScreen = this;
        setTitle(StringTable.getString((short) 39));
        setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
        // Screens narrower than 200 px use the small digit strip and get no shield image.
        smallScreen = host.getWidth() < 200;
        try
        {
            if(smallScreen)
            {
                digitImage = Image.createImage("/num_small.png");
                charHeight = digitImage.getHeight();
                // The strip holds the ten digits side by side, so one glyph is a tenth of its
                // width. If loading fails, the defaults 25 and 41 remain.
                charWidth = digitImage.getWidth() / 10;
            } else
            {
                digitImage = Image.createImage("/num.png");
                charHeight = digitImage.getHeight();
                charWidth = digitImage.getWidth() / 10;
                shieldImage = Image.createImage("/shield.png");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        calendar = Calendar.getInstance();
        menu = new OptionMenu(main.canvas);
        subMenu = new OptionMenu(main.canvas, 1);
    }

    /**
     * The argument is only read for its height. The method ends with font set to
     * TextRenderer.fontSmall and fontHeight taken from it, and layout and painting use those
     * values.
     */
    public final void setFont(Font font1)
    {
        font = font1;
        fontHeight = font.getHeight();
        font = TextRenderer.fontSmall;
        fontHeight = font.getHeight();
    }

    public final void layoutSize(int i, int j)
    {
        width = i;
        height = j;
        textWidth = font.stringWidth("0000-00-00") + font.stringWidth(" 00:00");
        // The text is too wide if it exceeds the width less a margin on both sides.
        if(textWidth > i - 2 * SecretScreen.margin)
            singleLine = false;
    }

    /**
     * Recomputes the code only once intervalSeconds have passed since lastTickMillis. Example:
     * with a 30 s interval, calls within the same window return without work, so repeated paints
     * are cheap.
     */
    public final void refreshTime()
    {
        long l = System.currentTimeMillis() + timeOffset;
        if(l - lastTickMillis >= intervalSeconds * 1000)
            updateTime(l);
    }

    /**
     * Forces a recomputation whatever window is current.
     */
    public final void tick()
    {
        updateTime(System.currentTimeMillis() + timeOffset);
    }

    private void updateTime(long l)
    {
        calendar.setTime(new Date(l));
        // The time zone is fixed at GMT+8, so the device's own zone never changes the time string.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(calendar.get(1)).append('-').append(TextLabel.padNumber(calendar.get(2) + 1, 2)).append('-').append(TextLabel.padNumber(calendar.get(5), 2)).append(' ').append(TextLabel.padNumber(calendar.get(11), 2)).append(':').append(TextLabel.padNumber(calendar.get(12), 2)).append(':').append(TextLabel.padNumber(calendar.get(13) / intervalSeconds * intervalSeconds, 2));
        String s;
        byte timeBytes[] = (s = buffer.toString()).getBytes();
        // When no key is held yet, the secret screen is activated before the key is read.
        if(key == null)
            main.secretScreen.activate();
        byte input[] = new byte[key.length + timeBytes.length];
        System.arraycopy(key, 0, input, 0, key.length);
        System.arraycopy(timeBytes, 0, input, key.length, timeBytes.length);
        Codec codec = new Codec();
        byte hash[] = codec.encode(input);
        // Splits each encoded byte into its high and low nibble. Example: 0xA7 gives 10 then 7, so
        // there are two nibbles per byte.
        byte nibbles[] = new byte[hash.length << 1];
        for(int i = 0; i < hash.length; i++)
        {
            nibbles[i << 1] = (byte)((hash[i] & 0xff) >>> 4);
            nibbles[(i << 1) + 1] = (byte)(hash[i] & 0xf);
        }

        // each digit is the sum of every seventh nibble, modulo 10
        digits = new int[6];
        // Digit j sums nibbles j+1, j+8, …, j+57. The last digit reaches index 62, so the
        // encoder's output must be at least 32 bytes long.
        for(int j = 0; j < 6; j++)
        {
            int k = 0;
            for(int i1 = 0; i1 < 9; i1++)
                k += nibbles[j + 1 + i1 * 7];

            digits[j] = k % 10;
        }

        // Floors to the window start. Example: 1,000,047,000 ms with a 30 s interval gives
        // 1,000,020,000, so the next recomputation comes 30 s after that, at the next boundary.
        lastTickMillis = l / 1000L / intervalSeconds * intervalSeconds * 1000L;
    }

    public final long getTimeOffset()
    {
        return timeOffset;
    }

    /**
     * Resetting lastTickMillis makes the next refreshTime recompute the code with the new offset
     * at once.
     */
    public final void setTimeOffset(long l)
    {
        timeOffset = l;
        calendar.setTime(new Date(System.currentTimeMillis() + l));
        lastTickMillis = 0L;
    }

    public final int getIntervalSeconds()
    {
        return intervalSeconds;
    }

    /**
     * Takes effect on the next recomputation. lastTickMillis is not reset here.
     */
    public final void setIntervalSeconds(int i)
    {
        intervalSeconds = i;
    }

    public final void setKey(byte abyte[])
    {
        key = abyte;
    }

    public final void onLayout(Graphics g, int x, int w, int h)
    {
        // Lays out with 10 px more than the given width and height.
        layoutSize(w + 10, h + 10);
    }

    /**
     * With a menu open, the key goes to the submenu first, then the menu, and the default soft-key
     * labels are restored. Otherwise the menu is rebuilt fresh with seven items and opened.
     */
    public final void onSoftKeyLeft()
    {
        if(subMenu.isOpen())
        {
            subMenu.onKey(PlatformInfo.getLeftSoftKeyCode());
            setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
            return;
        }
        if(menu.isOpen())
        {
            menu.onKey(PlatformInfo.getLeftSoftKeyCode());
            setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
            return;
        }
        int i = 0;
        // The submenu under item 1 exists only while a startup password is set. Otherwise item 1
        // opens the password setup screen.
        if(TokenManager.getInstance().hasPassword())
        {
            i = 1;
            subMenu.clear();
            subMenu.add(new MenuItem(MenuText.getLabel(7), 7, this, 0));
            subMenu.add(new MenuItem(MenuText.getLabel(8), 8, this, 0));
        }
        menu.clear();
        menu.add(new MenuItem(MenuText.getLabel(0), 0, this, 0));
        // The last argument is 1 only when a startup password exists, which marks the item as
        // leading to the submenu just filled.
        menu.add(new MenuItem(MenuText.getLabel(1), 1, this, i));
        menu.add(new MenuItem(MenuText.getLabel(2), 2, this, 0));
        menu.add(new MenuItem(MenuText.getLabel(3), 3, this, 0));
        menu.add(new MenuItem(MenuText.getLabel(4), 4, this, 0));
        menu.add(new MenuItem(MenuText.getLabel(5), 5, this, 0));
        menu.add(new MenuItem(MenuText.getLabel(6), 6, this, 0));
        menu.setOpen(true);
        setSoftKeys(StringTable.getString((short) 5), StringTable.getString((short) 2));
    }

    /**
     * Closes the submenu, then the menu. With neither open, it saves the configuration and exits
     * the MIDlet.
     */
    public final void onSoftKeyRight()
    {
        if(subMenu.isOpen())
        {
            subMenu.setOpen(false);
            return;
        }
        if(menu.isOpen())
        {
            menu.setOpen(false);
            setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
            return;
        } else
        {
            // notifyDestroyed does not call destroyApp, so its saving of the store is done here.
            ConfigStore.save();
            main.canvas.getMidlet().notifyDestroyed();
            return;
        }
    }

    /**
     * Game action 8 (FIRE) from a key other than KEY_NUM5 restores the default labels. With the
     * main menu open, this happens only when no password exists, since item 1 then does not open a
     * submenu. With no menu open, game action 5 (RIGHT), except from KEY_NUM4, starts loading the
     * security list.
     */
    public final void onKeyPressed(int i)
    {
        int j = host.getGameAction(i);
        if(subMenu.isOpen())
        {
            subMenu.onKey(i);
            if(j == 8 && i != 53)
                setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
        } else
        if(menu.isOpen())
        {
            menu.onKey(i);
            if(j == 8 && i != 53)
            {
                if(TokenManager.getInstance().hasPassword() == false)
                    setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
            }
        } else
        if(j == 5 && i != 52)
            main.securityListScreen.startLoad();
    }

    public final void paintContent(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0x2571c3);
        // Two halves of the top bar at y = 24, the right half in a darker shade, each labelled
        // with a string centred in it.
        g.fillRect(0, 24, width / 2, barHeight);
        g.drawRect(0, 24, width / 2, barHeight);
        g.setColor(0x042a54);
        g.fillRect(width / 2, 24, width / 2, barHeight);
        g.drawRect(width / 2, 24, width / 2, barHeight);
        int i = font.stringWidth(StringTable.getString((short) 57));
        int j = (width / 2 - i) / 2;
        int k = 24 + (barHeight - font.getHeight()) / 2 + 1;
        g.setFont(font);
        g.setColor(MainScreen.theme.labelColor);
        g.drawString(StringTable.getString((short) 57), j, k, 20);
        g.setColor(MainScreen.theme.valueColor);
        int l = font.stringWidth(StringTable.getString((short) 58));
        int i1 = width / 2 + (width / 2 - l) / 2;
        g.drawString(StringTable.getString((short) 58), i1, k, 20);
        int j1 = width / 4 - 6;
        int k1 = 24 + barHeight;
        int l1 = width / 4;
        int i2 = k1 + 6;
        int j2 = width / 4 + 6;
        // The integer part of sqrt(72) is 8. It sizes the arc drawn at the notch.
        int k2 = (int)Math.sqrt(72D);
        // The bar's lower edge has a 6 px V-shaped notch under the centre of the left half, at
        // width/4.
        g.drawLine(0, k1, j1, k1);
        g.drawLine(j1, k1, l1, i2);
        g.drawLine(l1, i2, j2, k1);
        g.drawLine(j2, k1, width, k1);
        g.setColor(0x2571c3);
        g.fillArc(j1 - (k2 - 6), k1 - (k2 - 6), k2 * 2, k2 * 2, 45, 90);
        // Painting recomputes the code when the window has passed, so the screen picks up each new
        // code as it is redrawn.
        refreshTime();
        long l2 = System.currentTimeMillis() + timeOffset;
        g.setColor(Colors.defaultColor);
        int l3;
        // Screens shorter than 220 px skip the extra top margin.
        int i3 = (l3 = height < 220 ? 24 : 24 + SecretScreen.margin) + barHeight;
        if(smallScreen == false)
        {
            g.drawImage(shieldImage, width / 2, i3, 17);
            int l5 = shieldImage.getHeight();
            // Moves the digit row up into the middle of the shield: half the shield height, less
            // one digit height and 10 px.
            i3 += l5 / 2 - charHeight - 10;
        } else
        {
            i3 += barHeight;
        }
        int i4 = (width - charWidth * 6) / 2;
        if(digits != null)
        {
            for(int k3 = 0; k3 < digits.length; k3++)
                DrawUtil.drawClippedImage(digitImage, i4 + k3 * charWidth, i3, charWidth * digits[k3], 0, charWidth, charHeight, 20, g);

        }
        i3 += charHeight + 20;
        long l4;
        int j3 = i3;
        // Centres the countdown line. Example: a 30 s interval at 47 s into the minute gives 30 −
        // 17 = 13 s left.
        int k4 = (width - font.stringWidth((new StringBuffer()).append(StringTable.getString((short) 40)).append(l4 = (long)intervalSeconds - l2 / 1000L % (long)intervalSeconds).append(StringTable.getString((short) 41)).toString())) / 2;
        g.setFont(font);
        g.setColor(MainScreen.theme.labelColor);
        g.drawString(StringTable.getString((short) 40), k4, j3, 20);
        k4 += font.stringWidth(StringTable.getString((short) 40));
        String s = String.valueOf(l4);
        g.setFont(TextRenderer.fontBold);
        g.setColor(Colors.highlightColor);
        // The bold number is drawn with anchor BOTTOM|LEFT at one font height down, so it sits on
        // the same baseline row as the labels around it.
        g.drawString(s, k4, j3 + fontHeight, 36);
        k4 += TextRenderer.fontBold.stringWidth(s);
        g.setFont(font);
        g.setColor(MainScreen.theme.labelColor);
        g.drawString(StringTable.getString((short) 41), k4, j3, 20);
        textY = j3 + fontHeight;
        g.setFont(font);
        textY += fontHeight;
        // Date and time are taken from the Calendar that updateTime last set, so they match the
        // time window of the code shown.
        if(singleLine)
            g.drawString((new StringBuffer()).append(TextLabel.formatDate(calendar)).append(' ').append(TextLabel.formatTime(calendar)).toString(), width / 2, textY, 17);
        else
        {
            g.drawString(TextLabel.formatDate(calendar), width / 2, textY, 17);
            g.drawString(TextLabel.formatTime(calendar), width / 2, textY + fontHeight, 17);
        }
        // The caption goes one line above the date, so the drawing order differs from the vertical
        // order on screen.
        textY -= fontHeight;
        g.drawString(StringTable.getString((short) 42), width / 2, textY, 17);
        textY += 4 * fontHeight;
        if(menu.isOpen())
        {
            DrawUtil.fillBackground(g, 0, 0, TokenInfo.width, TokenInfo.height - MainScreen.softKeyBarHeight);
            menu.setPosition(0, TokenInfo.height - MainScreen.softKeyBarHeight - menu.getHeight());
            menu.paint(g);
        }
    }

    /**
     * Reads digits without a null check, so tick or refreshTime must have run first, as
     * buildLoginQuery does by calling refreshTime.
     */
    public final String getDigitString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < digits.length; i++)
            stringbuffer.append(digits[i]);

        return stringbuffer.toString();
    }

    /**
     * The ids match the menu items added in onSoftKeyLeft. Ids 7 and 8 come from the submenu.
     */
    public final void onCommand(int i)
    {
        // Every command first restores the default soft-key labels.
        setSoftKeys(StringTable.getString((short) 3), StringTable.getString((short) 6));
        switch(i)
        {
        default:
            break;

        case 0:
            main.accountListScreen.open(0);
            break;

        case 1:
            // With a password set, item 1 opens the submenu, whose ids 7 and 8 open the startup
            // password screen in modes 0 and 1. Otherwise item 1 goes straight to password setup.
            if(TokenManager.getInstance().hasPassword())
            {
                menu.attachSubMenu(subMenu, 1);
                break;
            }
            main.passwordSetupScreen.start(0);
            break;

        case 2:
            main.bindPhoneScreen.onReset();
            host.show(main.bindPhoneScreen, true);
            break;

        case 3:
            main.unbindScreen.refresh();
            host.show(main.unbindScreen, true);
            break;

        case 4:
            host.show(main.timeSyncMenu, true);
            break;

        case 5:
            main.serialScreen.setSerial(main.secretScreen.getDisplayCode());
            host.show(main.serialScreen, true);
            break;

        case 6:
            host.show(main.helpScreen, true);
            break;

        case 7:
            main.startupPasswordScreen.open(0);
            break;

        case 8:
            main.startupPasswordScreen.open(1);
            break;
        }
    }

    public final void onPointerDragged(int i, int j)
    {
        if(subMenu.isOpen())
        {
            subMenu.onPointerDragged(i, j);
            return;
        }
        if(menu.isOpen())
        {
            menu.onPointerDragged(i, j);
            return;
        } else
        {
            return;
        }
    }

    public final void onKeyReleased(int i)
    {
    }

    public final void onPointerPressed(int i, int j)
    {
        if(subMenu.isOpen())
        {
            subMenu.onPointerPressed(i, j);
            return;
        }
        if(menu.isOpen())
        {
            menu.onPointerPressed(i, j);
            return;
        }
        // A tap on the right half of the top bar starts the same security list load as the RIGHT
        // game action.
        if(i >= width / 2 && j >= 24 && j <= 24 + barHeight)
            main.securityListScreen.startLoad();
    }

}
