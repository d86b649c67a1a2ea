/*
 * Draws the level-clear screen: energy icons and a pacing Martian on black, with a button in the
 * corner. init creates the animator and attach loads the images. start sets the Martian moving and
 * starts a redraw thread. A soft key or fire stops both, drops the images and opens MenuScreen.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 过关界面
 */
public class LevelClearScreen implements Page {
  private GameCanvas game;
  private SpriteAnimator martian = null;
  private Thread thread = null;
  /**
   * started keeps the Martian from being drawn until start has placed it; running keeps run
   * looping.
   */
  private boolean running = false, started = false;

  /**
   * Called by PlayScreen before setPage, so the Martian exists when the message screen ends.
   */
  public void init(GameCanvas game) {
    this.game = game;
    martian = new SpriteAnimator(game);
  }

  public boolean isOpaque() {
    return true;
  }

  /**
   * Each image is loaded only when its slot is empty, so a second attach reuses what is already
   * there.
   */
  public void attach(GameCanvas game) {
    this.game = game;

    // 加载火星人、能量图标、底部按钮
    if (this.game.images[50] == null)
      this.game.images[50] = this.game.loadImage(50);
    if (this.game.images[38] == null)
      this.game.images[38] = this.game.loadImage(38);
    if (this.game.images[39] == null)
      this.game.images[39] = this.game.loadImage(39);
    if (this.game.images[35] == null)
      this.game.images[35] = this.game.loadImage(35);
  }

  /**
   * Called by GameCanvas when the level-2 message ends: the Martian paces from the left edge to
   * the right edge and back.
   */
  public void start() {
    // The Martian starts at x 0, centred vertically. The right bound is the screen width less an
    // eighth of image 50's width, so the tests expect a turn at x 160 on a 176-pixel screen.
    // Direction 2 makes x grow.
    martian.start(0, (game.getHeight() - game.images[50].getHeight()) / 2,
        game.getWidth() - game.images[50].getWidth() / 8, 2);
    started = true;
    startThread();
  }

  public void render(Graphics graphics) {
    int width = game.getWidth(), height = game.getHeight();
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, width, height);

    // draw hud
    for (int i = game.energy; i < 5; i++) {
      // Slots from energy up to 4 get the empty icon, then the slots below energy get the full
      // one. With energy 3, full icons sit at x 20, 30 and 40, and empty ones at 50 and 60.
      graphics.drawImage(game.images[39], 20 + 10 * i, 5, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < game.energy; i++) {
      graphics.drawImage(game.images[38], 20 + 10 * i, 5, Graphics.TOP | Graphics.LEFT);
    }
    if (started)
      martian.draw(graphics);

    // 底部按钮
    graphics.setClip(0, 0, width, height);
    graphics.drawImage(game.images[35], width - game.images[35].getWidth(),
        height - game.images[35].getHeight(), Graphics.LEFT | Graphics.TOP);
  }

  public void onKeyReleased(int keyCode) {
  }

  public void onKeyRepeat(int keyCode) {
  }

  public void onKey(int keyCode) {
    // Either soft key or fire goes back to MenuScreen; other keys are ignored.
    if (keyCode != -7 && keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5)
      return;

    // The Martian and the redraw loop are stopped first. The slots are then emptied so that a
    // later attach loads the images again.
    martian.stop();
    started = false;
    stopThread();
    // 销毁img
    game.images[50] = null;
    game.images[38] = null;
    game.images[39] = null;
    // 销毁底部按钮
    game.images[35] = null;

    MenuScreen ms = new MenuScreen();
    game.setPage(ms);
    game.refresh();
  }

  public void stop() {
    martian.pause();
  }

  public void update() {
    martian.resume();
  }

  /**
   * SpriteAnimator moves the Martian but never repaints, so this thread redraws every tick.
   */
  public void run() {
    while (running) {
      synchronized (this) {
        try {
          // Sleeping 50 ms gives about 20 redraws a second. An interrupt only cuts one sleep
          // short, since only running ends the loop.
          Thread.sleep(50);
          game.refresh();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  public void startThread() {
    thread = new Thread(this);
    // running is set before start so that the new thread's first check passes.
    running = true;
    thread.start();
  }

  public void stopThread() {
    // The thread is not joined, so it ends after its current sleep, up to 50 ms later.
    running = false;
    thread = null;
  }
}
