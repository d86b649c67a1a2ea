/*
 * Entry point of the program. The constructor gets the Display, creates the GameCanvas and loads a
 * tune. startApp loads the canvas pack, installs a LoadingScreen as the current page and shows the
 * canvas. loadSound reads the resource fully in 64-byte chunks into a tone-format Sound. It does
 * nothing when sound is disabled or a Sound already exists, and any exception leaves sound null.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
	public GameCanvas gameCanvas;

	public Display display;

	public Sound sound;

	public boolean soundEnabled;

	public MainMidlet() {
		sound = null;
		soundEnabled = true; // 音效是否打开
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);

		// This runs after soundEnabled is set to true, because loadSound returns early when it is
		// false.
		loadSound("/KnzGmPak/images/huoxing.ott");
	}

	protected void startApp() throws MIDletStateChangeException {
		gameCanvas.loadPack();
		LoadingScreen loadingScreen = new LoadingScreen();
		// 设置当前页面为载入页面
		gameCanvas.setPage(loadingScreen);
		display.setCurrent(gameCanvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public void loadSound(String fileName) {

		if (!soundEnabled) {
			return;
		}
		try {
			if (sound == null) {

				byte[] buf = null;
				byte[] music_data = new byte[64];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				InputStream is = this.getClass().getResourceAsStream(fileName);
				int chars = -1;
				while ((chars = is.read(music_data)) != -1) {
					os.write(music_data, 0, chars);
				}
				buf = os.toByteArray();
				is.close();
				os.close();
				sound = new Sound(buf, Sound.FORMAT_TONE);
			}
		} catch (Exception e) {

		}
	}

}
