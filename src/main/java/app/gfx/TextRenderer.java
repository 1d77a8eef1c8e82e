/*
 * Draws a string at an anchor point by passing straight to Graphics.drawString.
 */
package app.gfx;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
	g.drawString(s, x, y, anchor);
    }

}
