/*
 * Contract for each screen on the canvas stack: attach binding, drawing, key callbacks, and start,
 * stop and update called by the stack and animation code.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public interface Page extends Runnable {

    public void attach(GameCanvas c);
    public boolean isOpaque();
    public void render(Graphics g);
    public void onKey(int keyCode);
    public void onKeyRepeat(int keyCode);
    public void onKeyReleased(int keyCode);
    public void start();
    public void stop();
    public void update();
    public void run();
}
