/*
 * The main menu page has four entries. selected picks the one drawn on a blue box. attach caches
 * the page images and restarts the tune, and onKey moves selected within 0 to 3 or activates it.
 * Entry 0 replaces this page with a SplashScreen, entries 1 and 2 push a SettingsPage or
 * HelpScreen on top of the menu, and entry 3 exits through the canvas.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen implements Page {
	private GameCanvas canvas;

	/**
	 * Index into the four menu labels, kept between 0 and 3 by onKey.
	 */
	private int selected;

	public MenuScreen() {
		canvas = null;
		selected = 0;
	}

	public void run() {
	}

	/**
	 * Images load only when they are not already cached, so coming back here from a pushed page
	 * reuses them. The tune, if it loaded, restarts on every attach.
	 */
	public void attach(GameCanvas canvas) {
		this.canvas = canvas;
		// Each attach resets the highlight to the first entry.
		selected = 0;

		if (this.canvas.images[26] == null)
			this.canvas.images[26] = this.canvas.loadImage(26);

		if (this.canvas.images[27] == null)
			this.canvas.images[27] = this.canvas.loadImage(27);

		if (this.canvas.images[49] == null)
			this.canvas.images[49] = this.canvas.loadImage(49);

		if (this.canvas.images[36] == null)
			this.canvas.images[36] = this.canvas.loadImage(36);

		if (this.canvas.images[31] == null)
			this.canvas.images[31] = this.canvas.loadImage(31);

		if (this.canvas.midlet.soundEnabled && this.canvas.midlet.sound != null) {
			// Stopping first makes play start the tune again from the beginning.
			this.canvas.midlet.sound.stop();
			this.canvas.midlet.sound.play(0);
		}
	}

	public void start() {
	}

	public void render(Graphics g) {

		g.setColor(0x0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		// The background image is centred horizontally, with its centre 18 px above the screen
		// middle.
		g.drawImage(canvas.images[31], canvas.getWidth() / 2,
				canvas.getHeight() / 2 - 18,
				Graphics.VCENTER | Graphics.HCENTER);

		String menuString[] = { "进入游戏", "游戏设定", "游戏说明", "退出游戏" };

		Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		g.setFont(menuFont);
		g.setColor(0xffffff);
		// Every box uses the first label's width plus 8, while each box's x is centred on its own
		// label.
		int boxWidth = menuFont.stringWidth(menuString[0]) + 8;
		int boxHeight = 16;
		for (int i = 0; i < 4; ++i) {
			int boxX = (canvas.getWidth() - menuFont.stringWidth(menuString[i])) / 2 - 4;
			// Rows are spaced 18 px apart, and each box starts 2 px above its text. For example,
			// row 2 has its text at h/2+28 and its box at h/2+26, 16 px tall.
			int boxY = canvas.getHeight() / 2 - 8 + 18 * i - 2;
			// 选中项用蓝底
			if (i == selected)
				g.setColor(0, 0, 255);
			else
				g.setColor(0x0);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(255, 255, 1);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(0xffffff);
			g.drawString(menuString[i],
					(canvas.getWidth() - menuFont.stringWidth(menuString[i])) / 2,
					canvas.getHeight() / 2 - 8 + 18 * i,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws lines in colour 0x7f7f every 3 px across the given rectangle: horizontal lines at
	 * offsets 0, 3, 6 and so on below height, and vertical lines at the same steps below width.
	 */
	private void drawGrid(int startx, int starty, int width, int height,
			Graphics g) {
		g.setColor(0x7f7f);

		for (int i = 0; i < height; i += 3)
			g.drawLine(startx, starty + i, startx + width, starty + i);

		for (int i = 0; i < width; i += 3)
			g.drawLine(startx + i, starty, startx + i, starty + height);
	}

	public void onKeyRepeat(int code) {
	}

	public void onKeyReleased(int code) {
	}

	public void onKey(int code) {
		int action = -1000;
		// Code -7 moves the selection to the exit entry before confirming, so that key quits,
		// while -6 confirms the current entry.
		if (code == -7) {
			selected = 3;
			action = 8;
		} else if (code == -6)
			action = 8;
		else
			switch (code) {
			case -1:
			case '2':
				action = 1;
				break;
			case -2:
			case '8':
				action = 6;
				break;
			case -3:
			case '4':
				action = 2;
				break;
			case -4:
			case '6':
				action = 5;
				break;
			case -5:
			case '5':
				action = 8;
				break;
			}
		// An unmapped code returns without a repaint.
		if (action == -1000)
			return;
		switch (action) {
		case 1:
		case 2:
			selected--;
			if (selected < 0)
				selected = 0;
			canvas.refresh();
			break;
		case 5:
		case 6:
			selected++;
			// The selection stops at the last entry and does not wrap around.
			if (selected > 3)
				selected = 3;
			canvas.refresh();
			break;
		case 8:
			switch (selected) {
			case 0:
				// The menu background image is released before the game page replaces the menu.
				canvas.images[31] = null;
				SplashScreen splashscreen = new SplashScreen();
				canvas.setPage(splashscreen);
				canvas.refresh();
				break;
			case 1:
				// Settings and help are pushed rather than set, so the menu stays underneath and
				// popPage returns to it.
				SettingsPage settingsPage= new SettingsPage();
				// 压入设置页面
                canvas.pushPage(settingsPage);
                // 刷新画面
                canvas.refresh();
				break;
			case 2:
				HelpScreen helpPage = new HelpScreen();
                // 压入说明页面
                canvas.pushPage(helpPage);
                // 刷新画面
                canvas.refresh();
				break;
			case 3:
				// The cached menu image slot is cleared after exit is called.
				canvas.exit();
				canvas.images[31] = null;
				break;
			}
			break;
		}
	}

	public void stop() {
	}

	public void update() {
	}

	public boolean isOpaque() {
		return true;
	}
}
