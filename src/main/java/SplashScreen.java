/*
 * Loading screen that shows a logo while progress is 0, and after that a header sprite above a bar
 * whose width grows with progress out of maxProgress. setProgress waits on app.pacer before and
 * after storing the value, then forces an immediate repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends SoftKeyCanvas {
    private App app;
    private Image logo = null;

    private int maxProgress = 10;
    private int progress;

    protected SplashScreen(App app) {
	super(app, false);

	this.app = app;
	logo = App.loadImage("/c_logo.png");
    }

    protected synchronized void paint(Graphics g) {
	g.setClip(0, 0, 96, 65);

	g.setColor(0x6f290f);
	g.fillRect(0, 0, 96, 65);

	if (progress == 0) {
	    g.drawImage(logo,
		48, 32,
		Graphics.HCENTER | Graphics.VCENTER);
	}
	else {
	    int barHeight = app.spriteSheet.getFrameHeight(0);
	    int barTop = 65 - barHeight;

	    app.spriteSheet.drawFrame(g, 0,
		0, 0, Graphics.TOP | Graphics.LEFT);

	    // Progress
	    g.setColor(0xfdff80);
	    // The bar is 96 * progress / maxProgress wide, so progress 5 of 10 fills 48 pixels;
	    // multiplying first keeps integer precision.
	    g.fillRect(0, barHeight,
		(96 * progress /
		maxProgress), barTop);
	}

	super.drawContent(g);
    }

    protected void setProgress(int value) {
	app.pacer.awaitSignal(0L);
	Thread.yield();

	progress = value;

	app.pacer.awaitSignal(0L);

	repaint();
	serviceRepaints();
	Thread.yield();
    }

    protected void setMaxProgress(int value) {
	maxProgress = value;
    }
}
