/*
 * Draws strings with a bitmap font read from a named sprite sheet. Each character becomes a frame
 * index by its position in a fixed glyph table, and the frames are drawn left to right with one
 * pixel between them. drawText measures the total width first so that right and centre anchors can
 * move the start point.
 */
import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    private App app;

    protected SpriteSheet sprites = null;

    public TextRenderer(App app, String name) {
	this.app = app;

	sprites = this.app.readSpritesNamed(name);
    }

    protected void drawText(Graphics g, String s, int x, int y, int anchor){
	byte[] code = encodeText(s);

	int w = 0;
	for(int i = 0; i < code.length; i++) {
	    w += sprites.getFrameWidth(code[i]);
	}
	// Adds one pixel between adjacent glyphs, so n glyphs get n - 1 gaps; for an empty string w
	// ends at -1 and nothing is drawn.
	w += code.length -1; // add spacing

	if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
	    x -= w;
	}
	else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
	    x -= w / 2;
	}

	for(int i = 0; i < code.length; i++) {
	    // drawFrame returns the drawn width, so x moves past the glyph plus the one pixel gap.
	    x += 1 + sprites.drawFrame(g,
		code[i], x, y, Graphics.TOP | Graphics.LEFT);
	}
    }

    protected byte[] encodeText(String s) {
	byte[] code = new byte[s.length()];

	for(int i = 0; i < s.length(); i++) {
	    // The character's index in the table string is its frame number in the sprite sheet.
	    code[i] = (byte)"\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042fABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?/.,:;\"'()[]<>=-#*%{}+_@$ \u043c"
		.indexOf(s.charAt(i));
	    if (code[i] == -1) {
		// Unknown characters map to the last glyph of the table
		code[i] = (byte)("\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042fABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?/.,:;\"'()[]<>=-#*%{}+_@$ \u043c"
		    .length() - 1);
	    }
	}

	return code;
    }

    protected int getLineHeight() {
	// Fixed 6 pixel line height, not taken from the frame heights.
	return 6;
    }
}
