/*
 * Shows the music on/off screen and toggles sound through the midlet. render fills the canvas,
 * draws the title and labels, frames the active option in yellow, and places image 26 in the lower
 * right. onKey maps raw key codes to actions: any direction flips the sound setting, and fire or a
 * soft key pops the page. attach loads image 26 if the shared image array lacks it.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SettingsPage implements Page {
    private GameCanvas game;

    public SettingsPage() {

    }

    /**
     * True because render fills the whole canvas.
     */
    public boolean isOpaque() {
        return true;
    }

    public void render(Graphics g) {
        // paint background
        int width = game.getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, game.getHeight());
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(16777215);
        g
                .drawString("游戏设定", (width - font.stringWidth("游戏设定")) / 2, 14,
                    Graphics.TOP | Graphics.LEFT);
        g.drawString("音乐", (width - font.stringWidth("音乐")) / 2, 44,
            Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_SMALL));
        g.setColor(16776960);
        if (game.midlet.soundEnabled) {
            // The frame is sized from the large font's metrics, since font still holds it, and
            // sits 6 pixels left of the "开" text at width/4.
            g.drawRect(width / 4 - 6, 78, font.stringWidth("关") + 8, font
                .getHeight() + 8);
        } else {
            // The right frame lines up with "关", which is drawn ending at three quarters of the
            // width.
            g.drawRect(width * 3 / 4 - font.stringWidth("关") - 6, 78, font
                .stringWidth("关") + 8, font.getHeight() + 8);
        }
        // draw the text ...
        g.setColor(65535);
        g.drawString("开", width / 4, 84, Graphics.TOP | Graphics.LEFT);
        g.drawString("关", width * 3 / 4 - font.stringWidth("关"), 84, Graphics.TOP
            | Graphics.LEFT);
        g.drawImage(game.images[26], game.getWidth() - game.images[26]
            .getWidth() - 5, game.getHeight() - game.images[26].getHeight() - 5,
            Graphics.TOP | Graphics.LEFT);
    }

    public void onKeyRepeat(int keyCode) {
        /* ignore */
    }

    public void onKey(int keyCode) {
        // soft keys and fire (8) leave the page; arrows and 2/4/6/8 (1, 2, 5, 6) switch the music
        int action;
        // The -6 and -7 codes both lead to action 8, which leaves the page.
        if (keyCode == -6) {
            action = 8;
        } else if (keyCode == -7) {
            action = 8;
        } else {
            // -1000 marks an unmapped key, which returns without a repaint.
            action = -1000;
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                action = 8;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                action = 5;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                action = 2;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                action = 6;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                action = 1;
                break;
            default:
                break;
            }
            if (action == -1000)
                return;
        }
        switch (action) {
        case 1:
        case 2:
        case 5:
        case 6:
            // Toggling works only when a sound object exists; turning music on plays sound 0.
            if (game.midlet.sound != null) {
                game.midlet.soundEnabled = !game.midlet.soundEnabled;
                if (game.midlet.soundEnabled)
                    game.midlet.sound.play(0);
                else
                    game.midlet.sound.stop();
            }
            break;
        case 8:
            // Leaves the page; the refresh below runs again after this one.
            game.popPage();
            game.refresh();
            break;
        default:
            break;
        }
        game.refresh();
    }

    public void onKeyReleased(int keyCode) {
        /* ignore */
    }

    /**
     * Must run before render, which reads game and images[26].
     */
    public void attach(GameCanvas parent) {
        game = parent;
        if (game.images[26] == null)
            game.images[26] = game.loadImage(26);
    }

    public void start() {}

    public void stop() {}

    public void update() {}

    public void run() {}

}
