/*
 * Draws single frames out of one shared image, where each frames row holds source x, y, width,
 * height and a DirectGraphics transform. The transform applies to the whole image, so drawFrame
 * works out where the frame's source rectangle lands after it, clips to the frame's screen
 * rectangle and offsets the full image so only that region shows, then restores the caller's clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Spritesheet drawer.
 */

class SpriteSheet {
    private App app;

    protected Image image = null;
    /**
     * Neither image nor frames is filled in by this class.
     */
    protected int[][] frames;

    public SpriteSheet(App app) {
	this.app = app;
    }

    public int drawFrame(Graphics g, int i, int x, int y, int anchor) {
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();

	int tx = frames[i][0];
	int ty = frames[i][1];
	int w = frames[i][2];
	int h = frames[i][3];

	// If flip requested, invert tx or ty according to flip axis
	if ((frames[i][4] & DirectGraphics.FLIP_HORIZONTAL) != 0) {
	    tx = image.getWidth() - tx - w;
	}
	if ((frames[i][4] & DirectGraphics.FLIP_VERTICAL) != 0) {
	    ty = image.getHeight() - ty - h;
	}

	// Alas, a painful switch between rotations
	switch (frames[i][4] & 0x1ff) {
	case DirectGraphics.ROTATE_90:
	    // A 90 degree turn swaps the axes, so a frame stored 10 wide and 4 tall is drawn 4 wide
	    // and 10 tall.
	    ty = image.getWidth() - tx - w;
	    tx = frames[i][1];
	    w = h;
	    h = frames[i][2];
	    break;
	case DirectGraphics.ROTATE_180:
	    tx = image.getWidth() - tx - w;
	    ty = image.getHeight() - ty - h;
	    break;
	case DirectGraphics.ROTATE_270:
	    tx = image.getHeight() - ty - h;
	    ty = frames[i][0];
	    w = h;
	    h = frames[i][2];
	    break;
	}

	// Only right and centre horizontal anchors and the bottom anchor are applied; any other anchor
	// counts as top-left.
	if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
	    x -= w;
	}
	else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
	    x -= w / 2;
	}
	if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
	    y -= h;
	}

	// Restrict drawing to the frame, then restore the previous clip
	g.clipRect(x, y, w, h);
	DirectUtils.getDirectGraphics(g).drawImage(image, x - tx, y - ty,
	    Graphics.TOP | Graphics.LEFT, frames[i][4]);
	g.setClip(clipX, clipY, clipWidth, clipHeight);

	// Returns the drawn width, which after a 90 or 270 degree turn is the stored height;
	// TextRenderer uses it to advance x.
	return w;
    }

    public int getFrameWidth(int i) {
	return frames[i][2];
    }

    public int getFrameHeight(int i) {
	return frames[i][3];
    }
}
