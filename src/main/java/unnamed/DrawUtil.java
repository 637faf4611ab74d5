/*
 * Static drawing helpers for MIDP Graphics: framed and edged rectangles, a translucent overlay,
 * vertical gradients and clipped image drawing. Colours are packed 0xAARRGGBB ints. blendColor
 * interpolates them per channel, and drawGradient, and drawPanel through it, paints one blended
 * colour per row. drawGradient and drawClippedImage both change the clip and put back the one read
 * on entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Shared holder for the clip that drawGradient saves and restores.
     */
    private static final Rect clipState = new Rect();
    /**
     * Filled once, on first use, with a single ARGB value and reused by every fillBackground call.
     */
    private static int[] rowPixels = null;

    /**
     * Draws a one-pixel ring two pixels outside the given box with its corners left open, then a
     * rectangle one pixel outside the box in a second theme colour.
     */
    public static void drawFrame(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(MainScreen.theme.frameColor);
        g.drawLine(x - 1, y - 2, x + width, y - 2);
        g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        g.drawLine(x - 2, y - 1, x - 2, y + height);
        g.drawLine(x + width + 1, y - 1, x + width + 1, y + height);

        g.setColor(MainScreen.theme.waitStep);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Fills the inside inset by one pixel and draws the four edges without their corner pixels,
     * which stay untouched and give a slightly rounded look.
     */
    public static void drawEdgedRect(final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, final Graphics g) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    public static void fillBackground(final Graphics g, final int x, final int y, final int width, final int height) {
        if (rowPixels == null) {
            rowPixels = new int[6400];
            for (int i = 0; i < rowPixels.length; i++) {
                // translucent black
                rowPixels[i] = 0xAF000000;
            }
        }

        // Nothing is drawn for an empty area, though the buffer is still allocated first.
        if (width <= 0 || height <= 0) {
            return;
        }

        // the overlay is always drawn from the origin
        if (width * height < rowPixels.length) {
            // drawRGB is given scanlength width, so the buffer is read as rows of width pixels and
            // one call can cover at most 6400 pixels.
            g.drawRGB(rowPixels, 0, width, 0, 0, width, height, true);
        } else {
            // Larger areas are drawn in strips as tall as the buffer allows. E.g. width 240 and
            // height 320 give strips of 6400 / 240 = 26 rows: 12 full strips and a last strip of 8
            // rows.
            final int stepHeight = rowPixels.length / width;
            final int rows = height / stepHeight;
            final int remainder = height - rows * stepHeight;
            for (int row = 0; row < rows; row++) {
                g.drawRGB(rowPixels, 0, width, 0, 0 + row * stepHeight, width, stepHeight, true);
            }
            if (remainder > 0) {
                g.drawRGB(rowPixels, 0, width, 0, 0 + rows * stepHeight, width, remainder, true);
            }
        }
    }

    public static void drawGradient(final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int gap, final boolean bordered, final Graphics g) {
        // Saves the current clip, because setClip below replaces it rather than narrowing it.
        clipState.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setClip(x, y, width, height);
        // One fillRect per row, blending from startColor at row 0 toward endColor.
        for (int index = 0; index < height; index++) {
            g.setColor(blendColor(startColor, endColor, index, height));
            g.fillRect(x, y + index, width, 1);
        }
        ClipUtil.restore(clipState, g);
    }

    public static void drawPanel(final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int borderColor, final Graphics g) {
        // The gradient covers the inside from x + 1 to x + width - 1 and the border lines sit at x
        // and x + width. The panel is therefore width + 1 pixels wide, and its corner pixels are
        // not drawn.
        drawGradient(x + 1, y + 1, width - 1, height - 1, startColor, endColor, 1, false, g);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + width - 1, y);
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x, y + 1, x, y + height - 1);
        g.drawLine(x + width, y + 1, x + width, y + height - 1);
    }

    /**
     * Mixes each channel linearly with weights totalSteps - step and step, truncated by integer
     * division. Step 0 returns startColor, step == totalSteps returns endColor, and totalSteps
     * must not be zero. E.g. from 0xFF000000 to 0xFFFFFFFF at step 1 of 4, red is (0 * 3 + 255) /
     * 4 = 63, giving 0xFF3F3F3F.
     */
    public static int blendColor(final int startColor, final int endColor, final int step, final int totalSteps) {
        // >>> keeps the alpha byte in 0 to 255 even when the int is negative.
        final int a = ((startColor >>> 24) * (totalSteps - step) + (endColor >>> 24) * step) / totalSteps << 24;
        final int r = ((startColor >> 16 & 0xFF) * (totalSteps - step) + (endColor >> 16 & 0xFF) * step) / totalSteps << 16;
        final int g = ((startColor >> 8 & 0xFF) * (totalSteps - step) + (endColor >> 8 & 0xFF) * step) / totalSteps << 8;
        final int b = ((startColor & 0xFF) * (totalSteps - step) + (endColor & 0xFF) * step) / totalSteps;
        // The masks drop any bits that the shifts carried outside each channel.
        return a & 0xFF000000 | r & 0xFF0000 | g & 0xFF00 | b & 0xFF;
    }

    public static void drawOutline(final int x, final int y, final int width, final int height, final int color, final Graphics g) {
        g.setColor(color);
        // The outer lines sit one pixel outside the box and leave the outer corners open. The four
        // single-pixel lines below mark the box's own corners instead.
        g.drawLine(x, y - 1, x + width, y - 1);
        g.drawLine(x, y + height + 1, x + width, y + height + 1);
        g.drawLine(x - 1, y, x - 1, y + height);
        g.drawLine(x + width + 1, y, x + width + 1, y + height);
        g.drawLine(x, y, x, y);
        g.drawLine(x + width, y, x + width, y);
        g.drawLine(x, y + height, x, y + height);
        g.drawLine(x + width, y + height, x + width, y + height);
    }

    public static void drawClippedImage(final Image image, final int drawX, final int drawY, final int sourceX, int sourceY, final int width, final int height, final int anchor, final Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // Offsets the whole image so that the source point lands on (drawX, drawY). clipRect
        // intersects the current clip with the target area, so only width by height pixels of the
        // image show; anchor 20 is TOP | LEFT.
        final int offsetX = drawX - sourceX;
        final int offsetY = drawY - sourceY;
        g.clipRect(drawX, drawY, width, height);
        g.drawImage(image, offsetX, offsetY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
