/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: hands out a
 * DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion with the Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Sprite turns clockwise, so a counter-clockwise 90 is its 270 and the reverse.
                int transform;
                switch (manipulation) {
                    case 90: transform = Sprite.TRANS_ROT270; break;
                    case 180: transform = Sprite.TRANS_ROT180; break;
                    case 270: transform = Sprite.TRANS_ROT90; break;
                    case 8192: transform = Sprite.TRANS_MIRROR; break;
                    case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
                    default: transform = Sprite.TRANS_NONE; break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
