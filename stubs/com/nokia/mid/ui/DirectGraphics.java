/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws an
 * image turned or flipped. manipulation is 90, 180 or 270 for a counter-clockwise turn, 8192 for
 * a horizontal flip and 16384 for a vertical flip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
