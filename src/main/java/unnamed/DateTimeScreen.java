/*
 * Shows the device clock shifted by a stored millisecond offset and lets the user set a new date
 * and time as five fields: year, month, day, hour and minute. openScreen loads the offset from the
 * token screen, fills fieldValues from the shifted clock and turns editing on. Key presses and
 * taps then change inputBuffer, the text of the selected field, and selectField copies that text
 * into fieldValues whenever the selection moves. paintContent runs the blink, rereads the clock
 * and builds the edit boxes on its first editing paint, so taps only work after that paint. The
 * left soft key turns the edited fields into a whole-minute offset, hands it to the token screen
 * and saves.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DateTimeScreen extends unnamed.BaseScreen {
    /**
     * The title, footer and header texts are read once, when the class loads, from the shared
     * string table; paintContent draws headerText above the clock row and footerText above the
     * edit boxes.
     */
    private static final String pageTitle = unnamed.StringTable.getString((short) 34);
    private static final String footerText = unnamed.StringTable.getString((short) 11);
    private static final String headerText = unnamed.StringTable.getString((short) 35);
    /**
     * Static, so every instance shares it; setLayout replaces it together with the four widths
     * below.
     */
    private static javax.microedition.lcdui.Font font = unnamed.TextRenderer.fontPlain;
    /**
     * Widths of placeholder text give fixed slots. Each number is centred in its slot and each
     * separator gets its own gap, so the rows do not shift as the digits change.
     */
    private static int yearWidth = font.stringWidth("0000");
    private static int digitWidth = font.stringWidth("00");
    private static int separatorWidth = font.stringWidth(" - ");
    private static int colonWidth = font.stringWidth(" : ");
    /**
     * Selects the field: 0 year, 1 month, 2 day, 3 hour, 4 minute. It indexes fieldValues and
     * currentValues and picks the highlighted box in paintContent.
     */
    private int fieldIndex = 0;
    /**
     * Milliseconds added to System.currentTimeMillis() wherever the shifted clock is read.
     */
    private long timeOffset = 0L;
    private java.util.Calendar calendar;
    private java.util.Date date;
    /**
     * Values being edited, in the same field order as fieldIndex; paintContent overwrites them
     * from the clock on every frame while editing is off.
     */
    private int[] fieldValues = new int[5];
    /**
     * Digits for the selected field that are not yet stored in fieldValues; an empty buffer means
     * the committed value is shown.
     */
    private String inputBuffer = "";
    /**
     * False until the first digit after a field change or an up/down key; that digit clears the
     * buffer first, dropping the padded value that paintContent may have put there.
     */
    private boolean inputStarted = false;
    private unnamed.SecretScreen canvas;
    private javax.microedition.lcdui.Font contentFont;
    private int lineHeight;
    private int fontHeight;
    private int viewWidth;
    private int viewHeight;
    private boolean editing = false;
    /**
     * Cycles 0 to 7, one step per paint; the selected field's text is drawn only on steps 4 to 7,
     * which makes it blink.
     */
    private int blinkCounter = 0;
    private int topOffset = 6;
    private int scrollOffset = 0;
    /**
     * The five field boxes and adjustBox stay null until paintContent runs with editing on.
     */
    private unnamed.Rect yearBox;
    private unnamed.Rect monthBox;
    private unnamed.Rect dayBox;
    private unnamed.Rect hourBox;
    private unnamed.Rect minuteBox;
    /**
     * Box of the up arrow, moved above the selected field on every paint; the down arrow is drawn
     * at the same x, just below that field.
     */
    private unnamed.Rect adjustBox;
    private int padding = 6;
    private int innerPadding = 2;
    /**
     * Live values of the shifted clock, refreshed by refreshCurrentTime.
     */
    private int[] currentValues = new int[5];
    private int cornerRadius = 5;
    /**
     * Boxes are computed only once; setLayout does not set this back, so they keep the widths from
     * the first editing paint.
     */
    private boolean layoutPending = true;

    /**
     * Registers itself as main.dateTimeScreen. The calendar is created with the default time zone,
     * so every field is local time.
     */
    public DateTimeScreen(unnamed.MainScreen mainScreen, unnamed.SecretScreen canvas) {
        super(mainScreen);
        main.dateTimeScreen = this;
        this.setTitle(pageTitle);
        this.setSoftKeys("保存", "返回");
        this.canvas = canvas;
        this.calendar = java.util.Calendar.getInstance();
        this.date = new java.util.Date();
    }

    /**
     * Stores the content font and line metrics, clears scrollOffset so the next paint measures it
     * again, and resets the shared static font and widths, which affects every instance.
     */
    public final void setLayout(javax.microedition.lcdui.Font font, int viewWidth, int viewHeight) {
        this.contentFont = font;
        this.fontHeight = this.contentFont.getHeight();
        this.lineHeight = this.fontHeight + 4;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scrollOffset = 0;
        DateTimeScreen.font = font;
        yearWidth = font.stringWidth("0000");
        digitWidth = DateTimeScreen.font.stringWidth("00");
        separatorWidth = DateTimeScreen.font.stringWidth(" - ");
        colonWidth = DateTimeScreen.font.stringWidth(" : ");
    }

    /**
     * Draws a filled triangle as five horizontal lines, each 2 px wider than the one before. For
     * example, x=10 and y=20 in the up direction give row 20 from 10 to 10, row 21 from 9 to 11,
     * up to row 24 from 6 to 14. Direction 1 draws the rows upward from y, so the point sits at
     * the bottom.
     */
    private static void drawSpinArrow(int x, int y, int color, int size, Graphics g, int direction) {
        g.setColor(color);
        int startX = x;
        switch (direction) {
            case 1: // Down arrow
                for (int row = y; row >= y - 4; row--) {
                    g.drawLine(startX--, row, x++, row);
                }
                break;
            default: // Up arrow
                for (int row = y; row <= y + 4; row++) {
                    g.drawLine(startX--, row, x++, row);
                }
                break;
        }
    }

    /**
     * Steps the selected field by one, for a tap on the arrows. The start value is the parsed
     * buffer, or the committed value when the buffer is empty. The buffer changes only if the
     * result passes isValidValue. For example, month buffer "12" stepped up gives 13, which fails,
     * so "12" stays. Up with buffer "7" first pads it to "07", then writes "08".
     */
    private void stepField(boolean isUp) {
        int pad;
        int value;
        if (isUp) {
            value = -1;
            if (this.inputBuffer != null && this.inputBuffer.length() > 0) {
                try {
                    value = Integer.parseInt(this.inputBuffer);
                } catch (Exception ex) {
                }

                // A parse failure leaves value at -1, which fails every field's range, so the
                // buffer is only padded again when it already holds a number in range.
                if (this.isValidValue(this.fieldIndex, value)) {
                    pad = this.fieldIndex == 0 ? 4 : 2;
                    this.inputBuffer = unnamed.TextLabel.padNumber(value, pad);
                }
            } else {
                value = this.fieldValues[this.fieldIndex];
            }

            ++value;
            if (this.isValidValue(this.fieldIndex, value)) {
                pad = this.fieldIndex == 0 ? 4 : 2;
                this.inputBuffer = unnamed.TextLabel.padNumber(value, pad);
            }
        } else {
            value = -1;
            if (this.inputBuffer != null && this.inputBuffer.length() > 0) {
                try {
                    value = Integer.parseInt(this.inputBuffer);
                } catch (Exception ex) {
                }
            } else {
                value = this.fieldValues[this.fieldIndex];
            }

            --value;
            if (this.isValidValue(this.fieldIndex, value)) {
                pad = this.fieldIndex == 0 ? 4 : 2;
                this.inputBuffer = unnamed.TextLabel.padNumber(value, pad);
            }
        }
    }

    /**
     * Sets the offset directly; onSoftKeyLeft here calls the same method on the token screen to
     * hand over a new offset.
     */
    public final void setTimeOffset(long offset) {
        this.timeOffset = offset;
    }

    /**
     * Entering edit mode clears the buffer and selects the minute field. Leaving it changes only
     * the flag, so fieldValues follows the clock again from the next paint.
     */
    private void setEditing(boolean value) {
        this.editing = value;
        if (value) {
            this.inputBuffer = "";
            this.fieldIndex = 4;
        }

    }

    /**
     * Reads the shifted clock into currentValues using the Calendar fields YEAR, MONTH,
     * DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH counts from zero, so it gets +1: March is stored
     * as 3. The hour uses the 24-hour field.
     */
    private void refreshCurrentTime() {
        long timestamp = System.currentTimeMillis() + this.timeOffset;
        this.date.setTime(timestamp);
        this.calendar.setTime(this.date);
        this.currentValues[0] = this.calendar.get(1);
        this.currentValues[1] = this.calendar.get(2) + 1;
        this.currentValues[2] = this.calendar.get(5);
        this.currentValues[3] = this.calendar.get(11);
        this.currentValues[4] = this.calendar.get(12);
    }

    public final long getTimeOffset() {
        return this.timeOffset;
    }

    /**
     * Stores the buffer in the current field, then clears the buffer and moves to newField. An
     * empty or non-numeric buffer parses to -1 and stores nothing. Year, month and day need a
     * value above 0; hour and minute also accept 0. No isValidValue check is made here, so ranges
     * depend on the truncation in onKeyPressed. Passing the current index, as onSoftKeyLeft does,
     * just commits.
     */
    private void selectField(int newField) {
        int input;
        try {
            input = Integer.parseInt(this.inputBuffer);
        } catch (Exception ex) {
            input = -1;
            System.out.println("ddd");
        }

        if (input >= 0) {
            if (this.fieldIndex == 0 && input > 0) {
                this.fieldValues[0] = input;
            } else if (this.fieldIndex == 1 && input > 0) {
                this.fieldValues[1] = input;
            } else if (this.fieldIndex == 2 && input > 0) {
                this.fieldValues[2] = input;
            } else if (this.fieldIndex == 3) {
                this.fieldValues[3] = input;
            } else if (this.fieldIndex == 4) {
                this.fieldValues[4] = input;
            }
        }

        this.inputBuffer = "";
        this.inputStarted = false;
        this.fieldIndex = newField;
    }

    /**
     * Range check used when stepping. The year must be strictly between 1970 and 9999. The day
     * depends on the committed month and year in fieldValues, not on the buffer. For example,
     * month 2 allows day 29 in 2024 but only 28 in 2023. A committed month outside 1 to 12 rejects
     * every day.
     */
    private boolean isValidValue(int field, int value) {
        if (field == 0) {
            if (value > 1970 && value < 9999) {
                return true;
            }
        } else if (field == 1) {
            if (value > 0 && value < 13) {
                return true;
            }
        } else if (field == 2) {
            if (value > 0) {
                int days = this.fieldValues[1];
                // Same divisible-by-4 leap rule as onKeyPressed, so both agree on 29 February.
                boolean isLeapYear = this.fieldValues[0] % 4 == 0;
                switch (days) {
                    case 2:
                        if (isLeapYear) {
                            if (value < 30) {
                                return true;
                            }
                        } else if (value < 29) {
                            return true;
                        }
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        if (value < 31) {
                            return true;
                        }
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        if (value < 32) {
                            return true;
                        }
                }
            }
        } else if (field == 3) {
            if (value >= 0 && value < 24) {
                return true;
            }
        } else if (field == 4 && value >= 0 && value < 60) {
            return true;
        }

        return false;
    }

    public final void onLayout(Graphics g, int x, int width, int height) {
        // Empty implementation
    }

    /**
     * Saves. It commits the pending buffer, then writes the five fields into the calendar, with
     * the month minus 1 for zero-based Calendar months. Seconds and milliseconds keep their values
     * from the last clock read. Both times are cut to whole minutes before subtracting. For
     * example, a target of 10:30 against a clock reading 10:27:45 gives 3 minutes, or 180000 ms.
     * The offset then goes to the token screen before editing ends, the secret screen saves and
     * the canvas goes back.
     */
    public final void onSoftKeyLeft() {
        this.selectField(this.fieldIndex);

        this.calendar.set(1, this.fieldValues[0]);
        this.calendar.set(2, this.fieldValues[1] - 1);
        this.calendar.set(5, this.fieldValues[2]);
        this.calendar.set(11, this.fieldValues[3]);
        this.calendar.set(12, this.fieldValues[4]);

        this.date = this.calendar.getTime();
        long currentTime = System.currentTimeMillis();
        // Offset is kept in whole minutes
        this.timeOffset = (this.date.getTime() / 1000L / 60L - currentTime / 1000L / 60L) * 1000L * 60L;
        this.main.tokenScreen.setTimeOffset(this.timeOffset);
        this.setEditing(false);
        this.main.secretScreen.save();
        this.main.canvas.goBack();
    }

    /**
     * Leaves without saving; the edited fields are lost, because openScreen reloads them from the
     * clock.
     */
    public final void onSoftKeyRight() {
        this.main.canvas.goBack();
    }

    /**
     * Handles keys only while editing. Digit keys, codes '0' to '9', are added to the buffer, with
     * checks per field that drop a digit that would go out of range and move to the next field
     * once no more digits can fit. Other keys are matched against game actions: LEFT and RIGHT
     * move between fields, UP and DOWN step the value.
     */
    public final void onKeyPressed(int keyCode) {
        // The game action is looked up first, so non-digit keys can be matched without depending
        // on key codes.
        int action = ((Canvas) this.canvas).getGameAction(keyCode);
        if (this.editing) {
            if (keyCode >= '0' && keyCode <= '9') {
                if (!this.inputStarted) {
                    this.inputStarted = true;
                    this.inputBuffer = "";
                }
                
                // Turns the character code into its digit value, so key '7' (55) becomes 7 and is
                // appended as text.
                int digit = keyCode - 0x30;
                
                this.inputBuffer = this.inputBuffer + digit;
                int input;
                try {
                    input = Integer.parseInt(this.inputBuffer);
                } catch (Exception ex) {
                    input = -1;
                }

                if (this.fieldIndex == 0) {
                    // The year moves on after four digits with no range check; selectField stores
                    // any value above 0.
                    if (this.inputBuffer.length() >= 4) {
                        this.selectField(1);
                        return;
                    }

                    return;
                } else if (this.fieldIndex == 1) {
                    // A month above 12 drops the last digit. "13" becomes "1" and stays, waiting
                    // for another digit, while "12" has two digits and moves on. A first digit of
                    // 2 to 9 cannot start a valid two-digit month, so the field is stored and the
                    // day is selected at once.
                    if (input > 12) {
                        this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                        input /= 10;
                    }

                    if (this.inputBuffer.length() >= 2 || input > 1) {
                        this.selectField(2);
                        return;
                    }

                    return;
                } else if (this.fieldIndex == 2) {
                    // Day limits follow the committed month and year. For example, in a 30-day
                    // month "31" is cut to "3". A first digit above 3, or above 2 in February,
                    // moves on at once. If the committed month is outside 1 to 12, digits are
                    // added with no check.
                    switch (this.fieldValues[1]) {
                        case 2:
                            if (this.fieldValues[0] % 4 == 0) {
                                if (input > 29) {
                                    this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                                    input /= 10;
                                }
                            } else if (input > 28) {
                                this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                                input /= 10;
                            }

                            if (this.inputBuffer.length() >= 2 || input > 2) {
                                this.selectField(3);
                            }
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (input > 30) {
                                this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                                input /= 10;
                            }

                            if (this.inputBuffer.length() >= 2 || input > 3) {
                                this.selectField(3);
                            }
                            break;
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            if (input > 31) {
                                this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                                input /= 10;
                            }

                            if (this.inputBuffer.length() >= 2 || input > 3) {
                                this.selectField(3);
                            }
                            break;
                        default:
                            return;
                    }

                    return;
                } else if (this.fieldIndex == 3) {
                    // "25" is cut to "2"; a first digit of 3 or more is stored as the hour and the
                    // minute field is selected.
                    if (input > 23) {
                        this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                        input /= 10;
                    }

                    if (this.inputBuffer.length() >= 2 || input > 2) {
                        this.selectField(4);
                        return;
                    }

                    return;
                } else {
                    // The minute field never moves on by itself. Its buffer is cut back to at most
                    // two digits and a value of 59 or less, and it is committed by a field change
                    // or by saving.
                    if (this.fieldIndex == 4) {
                        if (input > 59 || this.inputBuffer.length() > 2) {
                            this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                        }
                        return;
                    }

                    return;
                }
            }

            // Key code -8 removes the last buffered digit; inputStarted is left as it is, so the
            // next digit is added to what remains.
            if (keyCode == -8) {
                if (this.inputBuffer.length() > 0) {
                    this.inputBuffer = this.inputBuffer.substring(0, this.inputBuffer.length() - 1);
                }
            } else if (action == 2) {
                if (this.fieldIndex > 0) {
                    this.selectField(this.fieldIndex - 1);
                }
            } else if (action == 5) {
                if (this.fieldIndex < 4) {
                    this.selectField(this.fieldIndex + 1);
                }
            } else if (action == 1) {
                this.inputStarted = false;
                int value = -1;
                if (this.inputBuffer != null && this.inputBuffer.length() > 0) {
                    try {
                        value = Integer.parseInt(this.inputBuffer);
                    } catch (Exception ex) {
                    }
                    if (this.isValidValue(this.fieldIndex, value)) {
                        int pad = this.fieldIndex == 0 ? 4 : 2;
                        this.inputBuffer = unnamed.TextLabel.padNumber(value, pad);
                    }
                } else {
                    value = this.fieldValues[this.fieldIndex];
                }
                ++value;
                if (this.isValidValue(this.fieldIndex, value)) {
                    int pad = this.fieldIndex == 0 ? 4 : 2;
                    this.inputBuffer = unnamed.TextLabel.padNumber(value, pad);
                }
            } else if (action == 6) {
                this.inputStarted = false;
                int value = -1;
                if (this.inputBuffer != null && this.inputBuffer.length() > 0) {
                    try {
                        value = Integer.parseInt(this.inputBuffer);
                    } catch (Exception ex) {
                    }
                } else {
                    value = this.fieldValues[this.fieldIndex];
                }
                --value;
                if (this.isValidValue(this.fieldIndex, value)) {
                    int pad = this.fieldIndex == 0 ? 4 : 2;
                    this.inputBuffer = unnamed.TextLabel.padNumber(value, pad);
                }
            }
        }
    }

    /**
     * Draws the header, the live clock row and, while editing, the five field boxes with the spin
     * arrows, and the scrollbar when not editing. It also changes state on every call: it advances
     * the blink, rereads the clock, copies the clock into fieldValues when not editing, builds the
     * boxes once and may fill inputBuffer. The caller's clip is saved and put back at the end.
     */
    public final void paintContent(Graphics g, int left, int top, int width, int height) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        g.setClip(left, top, width, height);
        int lineY = 24 + this.topOffset;

        // Clips drawing to the area below y=24, leaving 2 px at the bottom of the view.
        g.setClip(0, 24, this.viewWidth, this.viewHeight - 24 - 2);
        g.setColor(MainScreen.theme.titleColor);
        g.setFont(this.contentFont);
        g.drawString(headerText, SecretScreen.margin, lineY, 20);
        lineY += this.lineHeight;

        g.setColor(unnamed.Colors.textColor);
        g.setFont(font);
        this.blinkCounter = (this.blinkCounter + 1) % 8;
        this.refreshCurrentTime();
        // Only while not editing does fieldValues follow the clock; during editing it holds the
        // user's values.
        if (!this.editing) {
            System.arraycopy(this.currentValues, 0, this.fieldValues, 0, 5);
        }

        // Clock row: each number is centred in its slot with anchor 17 (HCENTER|TOP), and each
        // separator is left-aligned with 20 (TOP|LEFT) right after its slot. Between day and hour
        // only an empty gap of separatorWidth is left.
        int x = SecretScreen.margin;
        g.drawString(unnamed.TextLabel.padNumber(this.currentValues[0], 4), x + yearWidth / 2, lineY, 17);
        g.drawString(" - ", x + yearWidth, lineY, 20);
        x += yearWidth + separatorWidth;
        g.drawString(unnamed.TextLabel.padNumber(this.currentValues[1], 2), x + digitWidth / 2, lineY, 17);
        g.drawString(" - ", x + digitWidth, lineY, 20);
        x += digitWidth + separatorWidth;
        g.drawString(unnamed.TextLabel.padNumber(this.currentValues[2], 2), x + digitWidth / 2, lineY, 17);
        x += digitWidth + separatorWidth;
        g.drawString(unnamed.TextLabel.padNumber(this.currentValues[3], 2), x + digitWidth / 2, lineY, 17);
        g.drawString(" : ", x + digitWidth, lineY, 20);
        x += digitWidth + colonWidth;
        g.drawString(unnamed.TextLabel.padNumber(this.currentValues[4], 2), x + digitWidth / 2, lineY, 17);
        lineY += font.getHeight();
        g.setColor(MainScreen.theme.titleColor);
        g.setFont(this.contentFont);

        if (this.editing) {
            lineY += this.fontHeight / 2;
            SecretScreen.drawTitle(footerText, g, lineY);
            lineY += 42;

            int editTop = lineY;
            if (this.layoutPending) {
                this.layoutPending = false;

                // Centres the date row: one year box, two two-digit boxes and two separator gaps.
                // For example, with screenWidth 240, yearWidth 28, digitWidth 14, separatorWidth
                // 12 and padding 6/2, the boxes are 40, 26 and 26 wide and the gaps 16, so startX
                // is (240 - 124) / 2 = 58, monthBox.x 114 and dayBox.x 156.
                int startX = (SecretScreen.screenWidth - (yearWidth + (this.padding << 1)) - 2 * (digitWidth + (this.padding << 1)) - (2 * (separatorWidth + (this.innerPadding << 1)))) / 2;

                this.yearBox = new unnamed.Rect(startX, editTop, yearWidth + (this.padding << 1), font.getHeight() + (this.innerPadding << 1));
                this.monthBox = new unnamed.Rect(startX + yearWidth + (this.padding << 1) + separatorWidth + (this.innerPadding << 1), editTop, digitWidth + (this.padding << 1), this.yearBox.height);
                this.dayBox = new unnamed.Rect(startX + yearWidth + (this.padding << 1) + separatorWidth + (this.innerPadding << 1) + digitWidth + (this.padding << 1) + separatorWidth + (this.innerPadding << 1), editTop, this.monthBox.width, this.yearBox.height);

                // Centres the time row, two digit boxes around one colon gap, and places it below
                // the date row with room for a 14 px arrow box. With digitWidth 14 and colonWidth
                // 12: (240 - 52 - 16) / 2 = 86.
                int arrowX = (SecretScreen.screenWidth - 2 * (digitWidth + (this.padding << 1)) - (colonWidth + (this.innerPadding << 1))) / 2;
                this.adjustBox = new unnamed.Rect(arrowX + this.padding / 2, editTop + this.yearBox.height + 4, digitWidth, 14);
                this.hourBox = new unnamed.Rect(arrowX, editTop + this.yearBox.height + this.adjustBox.height + 4, this.monthBox.width, this.yearBox.height);
                this.minuteBox = new unnamed.Rect(arrowX + digitWidth + (this.padding << 1) + colonWidth + (this.innerPadding << 1), editTop + this.yearBox.height + this.adjustBox.height + 4, this.monthBox.width, this.yearBox.height);
            }

            // Each box is filled, outlined and given its committed value; the separator text goes
            // into the gap just right of the box.
            g.setColor(unnamed.Colors.fillColor);
            g.fillRoundRect(this.yearBox.x, this.yearBox.y, this.yearBox.width, this.yearBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.borderColor);
            g.drawRoundRect(this.yearBox.x, this.yearBox.y, this.yearBox.width, this.yearBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.textColor);
            g.drawString(unnamed.TextLabel.padNumber(this.fieldValues[0], 4), this.yearBox.x + this.padding + yearWidth / 2, this.yearBox.y + 2 * this.innerPadding, 17);
            g.drawString(" - ", this.yearBox.x + (this.padding << 1) + yearWidth + this.innerPadding, this.yearBox.y + this.innerPadding, 20);

            g.setColor(unnamed.Colors.fillColor);
            g.fillRoundRect(this.monthBox.x, this.monthBox.y, this.monthBox.width, this.monthBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.borderColor);
            g.drawRoundRect(this.monthBox.x, this.monthBox.y, this.monthBox.width, this.monthBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.textColor);
            g.drawString(unnamed.TextLabel.padNumber(this.fieldValues[1], 2), this.monthBox.x + this.padding + digitWidth / 2, this.monthBox.y + 2 * this.innerPadding, 17);
            g.drawString(" - ", this.monthBox.x + (this.padding << 1) + digitWidth + this.innerPadding, this.monthBox.y + this.innerPadding, 20);

            g.setColor(unnamed.Colors.fillColor);
            g.fillRoundRect(this.dayBox.x, this.dayBox.y, this.dayBox.width, this.dayBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.borderColor);
            g.drawRoundRect(this.dayBox.x, this.dayBox.y, this.dayBox.width, this.dayBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.textColor);
            g.drawString(unnamed.TextLabel.padNumber(this.fieldValues[2], 2), this.dayBox.x + this.padding + digitWidth / 2, this.dayBox.y + 2 * this.innerPadding, 17);

            g.setColor(unnamed.Colors.fillColor);
            g.fillRoundRect(this.hourBox.x, this.hourBox.y, this.hourBox.width, this.hourBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.borderColor);
            g.drawRoundRect(this.hourBox.x, this.hourBox.y, this.hourBox.width, this.hourBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.textColor);
            g.drawString(unnamed.TextLabel.padNumber(this.fieldValues[3], 2), this.hourBox.x + this.padding + digitWidth / 2, this.hourBox.y + 2 * this.innerPadding, 17);
            g.drawString(" : ", this.hourBox.x + (this.padding << 1) + digitWidth + this.innerPadding, this.hourBox.y + this.innerPadding, 20);

            g.setColor(unnamed.Colors.fillColor);
            g.fillRoundRect(this.minuteBox.x, this.minuteBox.y, this.minuteBox.width, this.minuteBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.borderColor);
            g.drawRoundRect(this.minuteBox.x, this.minuteBox.y, this.minuteBox.width, this.minuteBox.height, this.cornerRadius, this.cornerRadius);
            g.setColor(unnamed.Colors.textColor);
            g.drawString(unnamed.TextLabel.padNumber(this.fieldValues[4], 2), this.minuteBox.x + this.padding + digitWidth / 2, this.minuteBox.y + 2 * this.innerPadding, 17);

            // Picks the highlighted box and digit count. Hour is the starting choice, and case 4
            // or any other index uses the minute box.
            unnamed.Rect fieldBox = this.hourBox;
            int digitCount = 2;
            switch (this.fieldIndex) {
                case 0:
                    fieldBox = this.yearBox;
                    digitCount = 4;
                    break;
                case 1:
                    fieldBox = this.monthBox;
                    break;
                case 2:
                    fieldBox = this.dayBox;
                    break;
                case 3:
                    break;
                default:
                    fieldBox = this.minuteBox;
            }

            // Moves the up arrow box 14 px above the selected box and centres it on that box.
            // Because all field boxes have the same height, the down arrow box at arrowTop.y +
            // dayBox.height + arrowTop.height sits directly under the selected box.
            // onPointerPressed tests against this same geometry.
            this.adjustBox.y = fieldBox.y - 14;
            this.adjustBox.x = fieldBox.x + (fieldBox.width - this.adjustBox.width) / 2;

            g.setColor(unnamed.Colors.cursorColor);
            g.fillRect(fieldBox.x + 1, fieldBox.y + 1, fieldBox.width - 1, fieldBox.height - 1);
            // In the visible half of the blink, an empty buffer is filled with the padded
            // committed value, so the highlighted box shows it. That filled text is why the first
            // typed digit must clear the buffer.
            if (this.blinkCounter >= 4) {
                if (this.inputBuffer == null || this.inputBuffer.length() == 0) {
                    this.inputBuffer = unnamed.TextLabel.padNumber(this.fieldValues[this.fieldIndex], digitCount);
                }
                g.setColor(unnamed.Colors.textColor);
                g.drawString(this.inputBuffer + "", fieldBox.x + fieldBox.width / 2, fieldBox.y + 2 * this.innerPadding, 17);
            }

            unnamed.Rect arrowTop = this.adjustBox;

            g.setColor(unnamed.Colors.borderColor);
            g.drawRect(arrowTop.x, arrowTop.y, arrowTop.width, arrowTop.height);
            g.drawRect(arrowTop.x, arrowTop.y + this.dayBox.height + arrowTop.height, arrowTop.width, arrowTop.height);
            unnamed.DrawUtil.drawGradient(arrowTop.x, arrowTop.y, arrowTop.width, arrowTop.height, unnamed.Colors.fillColor, unnamed.Colors.shadowColor, 1, false, g);
            unnamed.DrawUtil.drawGradient(arrowTop.x, arrowTop.y + this.dayBox.height + arrowTop.height, arrowTop.width, arrowTop.height, unnamed.Colors.fillColor, unnamed.Colors.shadowColor, 1, false, g);
            // The up arrow's point sits a quarter of the way down its box, and the down arrow's
            // point three quarters of the way down.
            drawSpinArrow(arrowTop.x + arrowTop.width / 2, arrowTop.y + arrowTop.height / 4, unnamed.Colors.borderColor, 4, g, 0);
            drawSpinArrow(arrowTop.x + arrowTop.width / 2, arrowTop.y + this.dayBox.height + arrowTop.height + arrowTop.height * 3 / 4, unnamed.Colors.borderColor, 4, g, 1);
        }

        // Measured only when it is 0 (after setLayout, or on the first paint): the content height
        // below y=24.
        if (this.scrollOffset <= 0) {
            this.scrollOffset = lineY - 24;
        }

        // Restore the full canvas clip before drawing the scrollbar
        g.setClip(0, 0, this.viewWidth, this.viewHeight);

        // The scrollbar appears only outside edit mode; its thumb is limited to the visible height
        // minus topOffset.
        if (this.scrollOffset > 0 && !this.editing) {
            int maxScroll = this.viewHeight - 24 - SecretScreen.margin;
            int scrollIndicator = -this.topOffset + maxScroll;
            if (scrollIndicator > this.scrollOffset) {
                scrollIndicator = this.scrollOffset;
            }

            SecretScreen.drawScrollbar(scrollIndicator - maxScroll, this.scrollOffset - maxScroll + 1, this.viewWidth - SecretScreen.margin - 2, 24, this.viewHeight - 24 - 2, g);
        }

        // Puts back the caller's clip, saved at the start, so later drawing is not limited to this
        // screen's area.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Starts editing from the token screen's clock: copies its offset, fills fieldValues from the
     * shifted time, selects the minute field and shows this screen.
     */
    public final void openScreen() {
        long timeOffset = this.main.tokenScreen.getTimeOffset();
        this.timeOffset = timeOffset;
        this.refreshCurrentTime();
        System.arraycopy(this.currentValues, 0, this.fieldValues, 0, 5);
        this.setEditing(true);
        this.host.show(this, true);
    }

    /**
     * Sets a fixed literal as the title instead of pageTitle.
     */
    public final void refreshTitle() {
        this.setTitle("电脑登录网站激活");
    }

    public final void onPointerReleased(int x, int y) {
        // Empty implementation
    }

    /**
     * A tap on a field box commits the buffer and selects that field. The arrow tests then use
     * adjustBox as it was placed at the last paint, that is, around the field selected before this
     * tap. The down zone is tested with strict bounds: with adjustBox.y 100, height 14 and box
     * height 20, y must be above 134 and below 148. Every box must already exist, so this needs a
     * prior paint in edit mode.
     */
    public final void onPointerPressed(int x, int y) {
        if (this.yearBox.contains(x, y)) {
            this.selectField(0);
        } else if (this.monthBox.contains(x, y)) {
            this.selectField(1);
        } else if (this.dayBox.contains(x, y)) {
            this.selectField(2);
        } else if (this.hourBox.contains(x, y)) {
            this.selectField(3);
        }

        if (this.minuteBox.contains(x, y)) {
            this.selectField(4);
        }

        if (this.adjustBox.contains(x, y)) {
            this.stepField(true);
        } else if (this.adjustBox.x < x && this.adjustBox.x + this.adjustBox.width > x && this.adjustBox.y + this.dayBox.height + this.adjustBox.height < y && this.adjustBox.y + (this.adjustBox.height << 1) + this.dayBox.height > y) {
            this.stepField(false);
        }
    }

    public final void onPointerDragged(int x, int y) {
    }

}
