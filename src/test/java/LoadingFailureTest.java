import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Job 14: with c_iface.il missing, loading stops on the error form, whose OK ends the MIDlet, and
 * a sprite file still loads when its stream hands over a byte a read; job 2: "НЕТ" ends it.
 */
public class LoadingFailureTest {
	@Test
	public void missingSpritesShowTheErrorFormAndOkEnds() throws Exception {
		File sprites = new File("target/classes/c_iface.il"), away = new File("target/classes/c_iface.il.away");
		assertTrue(sprites.renameTo(away));
		try {
			App app = Phone.start("memory");
			Phone.waitFor(() -> app.display.getCurrent() instanceof Form);
			Form form = (Form) app.display.getCurrent();
			assertEquals("Ошибка загрузки данных", ((StringItem) form.get(0)).getText());
			app.commandAction(App.okCommand, form);
			assertTrue(Phone.ended(app));
		} finally {
			away.renameTo(sprites);
		}
	}

	@Test
	public void declinedLicenceEndsTheMidlet() throws Exception {
		App app = Phone.startAtLicence("memory");
		Phone.waitFor(() -> { app.errorText.keyPressed(-7); return Phone.ended(app); });
	}

	@Test
	public void spritesLoadFromAStreamThatHandsOverOneByteARead() throws Exception {
		App app = Phone.startAtLicence("memory");
		byte[] file = Files.readAllBytes(new File("target/classes/c_iface.il").toPath());
		SpriteSheet sheet = app.readSprites(new ByteArrayInputStream(file) {
			public int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertNotNull(sheet.image);
		assertArrayEquals(app.readSprites(new ByteArrayInputStream(file)).frames, sheet.frames);
	}
}
