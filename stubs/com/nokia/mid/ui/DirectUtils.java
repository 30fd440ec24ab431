/*
 * Stand-in for the phone's own com.nokia.mid.ui.DirectUtils, which no registry serves. The
 * DirectGraphics it hands out draws through MIDP 2.0 Graphics.drawRegion: the flips are applied
 * first, then the counter-clockwise rotation, turned into the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	// Sprite transforms by clockwise quarter turns, without and with a mirror.
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 },
	};

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
				// A vertical flip is a mirror turned by 180 degrees.
				int clockwise = (360 - (manipulation & 0x1ff) % 360 + (flipV ? 180 : 0)) % 360;
				int transform = TRANSFORMS[flipH != flipV ? 1 : 0][clockwise / 90];
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
