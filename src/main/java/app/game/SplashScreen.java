/*
 * Shows a start screen with a carousel of three option images (slots 47, 17 and 42, chosen by
 * game.option 0..2) between two pulsing arrows. A 50 ms worker thread widens the arrow spacing on
 * each tick and, while a slide is active, moves the outgoing and incoming option images across the
 * screen. onKey() starts slides, sends confirm to game.startMessage(1), or leaves for MenuScreen.
 * start() frees the images and opens a PlayScreen.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 开始界面
 */
public class SplashScreen implements Page {
  private GameCanvas game;
  /**
   * Horizontal distance of each arrow from the centre; run() cycles it through 20..30.
   */
  private short arrowSpread = 20;
  private Thread thread = null;
  private boolean running = false, movingLeft = false, movingRight = false;
  /**
   * oldPos is the centre of the outgoing option image during a slide, and newPos is the centre of
   * the current option. When no slide is active, newPos sits at the screen centre.
   */
  private int[] oldPos = {
      0, 0
  }, newPos = {
      0, 0
  };
  /**
   * Option index of the image sliding out, or -1 when no slide is in progress.
   */
  private int prevIndex = -1;

  public boolean isOpaque() {
    return true;
  }

  /**
   * Slot-guarded loading reuses cached images. The current option is placed at the centre before
   * the worker starts.
   */
  public void attach(GameCanvas game) {
    this.game = game;
    movingRight = movingLeft = false;
    prevIndex = -1;

    // 加载背景、选项图片、箭头
    if (this.game.images[28] == null)
      this.game.images[28] = this.game.loadImage(28);
    if (this.game.images[47] == null)
      this.game.images[47] = this.game.loadImage(47);
    if (this.game.images[17] == null)
      this.game.images[17] = this.game.loadImage(17);
    if (this.game.images[42] == null)
      this.game.images[42] = this.game.loadImage(42);
    if (this.game.images[29] == null)
      this.game.images[29] = this.game.loadImage(29);
    if (this.game.images[30] == null)
      this.game.images[30] = this.game.loadImage(30);

    // 加载底部左右按钮
    if (this.game.images[52] == null)
      this.game.images[52] = this.game.loadImage(52);
    if (this.game.images[35] == null)
      this.game.images[35] = this.game.loadImage(35);

    newPos[0] = this.game.getWidth() / 2;
    newPos[1] = (this.game.getHeight() - this.game.images[47].getHeight()) / 2;
    startThread();
  }

  /**
   * The option images, arrows and buttons are released before PlayScreen is attached.
   */
  public void start() {
    stopThread();
    // 销毁img
    game.images[28] = null;
    game.images[47] = null;
    game.images[17] = null;
    game.images[42] = null;
    game.images[29] = null;
    game.images[30] = null;
    // 销毁底部按钮
    game.images[52] = null;
    game.images[35] = null;

    PlayScreen ps = new PlayScreen();
    game.setPage(ps);
  }

  public void render(Graphics graphics) {
    // After the images have been freed, nothing is drawn.
    if (game.images[28] == null)
      return;

    graphics.setColor(0x000000);
    graphics
        .fillRect(0, 0, game.getWidth(), game.getHeight());

    // 背景
    graphics.drawImage(game.images[28], game.getWidth() / 2, game.getHeight() / 2 + 2,
        Graphics.HCENTER | Graphics.VCENTER);

    int posX = game.getWidth() / 2;
    int posY = (game.getHeight() - game.images[47].getHeight()) / 2;

    // These locals hold image slots: option 0/1/2 maps to image 47/17/42.
    int currImage = -1, prevImage = -1;
    switch (game.option) {
    case 0:
      currImage = 47;
      break;
    case 1:
      currImage = 17;
      break;
    case 2:
      currImage = 42;
      break;
    }
    // prevImage stays -1 when prevIndex is -1, and the guard below then skips drawing it.
    switch (this.prevIndex) {
    case 0:
      prevImage = 47;
      break;
    case 1:
      prevImage = 17;
      break;
    case 2:
      prevImage = 42;
      break;
    }

    // 选项图片
    graphics.drawImage(game.images[currImage], newPos[0], newPos[1], Graphics.HCENTER | Graphics.VCENTER);
    if (this.prevIndex != -1)
      graphics.drawImage(game.images[prevImage], oldPos[0], oldPos[1],
          Graphics.HCENTER | Graphics.VCENTER);

    // 左右箭头
    graphics.drawImage(game.images[29], posX - arrowSpread, posY,
        Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(game.images[30], posX + arrowSpread, posY,
        Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(game.images[52], 0, game.getHeight() - game.images[52].getHeight(),
        Graphics.LEFT | Graphics.TOP);
    graphics
        .drawImage(game.images[35], game.getWidth() - game.images[35].getWidth(),
            game.getHeight() - game.images[35].getHeight(), Graphics.LEFT | Graphics.TOP);
  }

  public void onKeyReleased(int keyCode) {
  }

  public void onKeyRepeat(int keyCode) {
  }

  /**
   * Key -6 acts as confirm. Key -7 frees the images, stops the worker and goes to MenuScreen.
   * Other keys use the same mapping as PlayScreen.
   */
  public void onKey(int keyCode) {
    // 1:上 2:左 5:右 6:下 8:确认
    int action = -1000;

    if (keyCode == -6) {
      action = 8;
    } else if (keyCode == -7) {
      // 销毁img
      game.images[28] = null;
      game.images[47] = null;
      game.images[17] = null;
      game.images[42] = null;
      game.images[29] = null;
      game.images[30] = null;
      // 销毁底部按钮
      game.images[52] = null;
      game.images[35] = null;

      stopThread();
      MenuScreen ms = new MenuScreen();
      game.setPage(ms);
      game.refresh();
      return;
    } else {
      switch (keyCode) {
      case Canvas.KEY_NUM5:
      case -5:
        action = 8;
        break;
      case Canvas.KEY_NUM6:
      case -4:
        action = 5;
        break;
      case Canvas.KEY_NUM4:
      case -3:
        action = 2;
        break;
      case Canvas.KEY_NUM8:
      case -2:
        action = 6;
        break;
      case Canvas.KEY_NUM2:
      case -1:
        action = 1;
        break;
      default:
        break;
      }

      if (action == -1000) {
        return;
      }
    }

    // A key is ignored while a slide is running, so a new slide can never start from the middle of
    // an old one.
    if (!movingLeft && !movingRight) {
      oldPos[0] = game.getWidth() / 2;
      oldPos[1] = (game.getHeight() - game.images[47].getHeight()) / 2;

      // The incoming image starts width/32 px above centre and drops 1 px per tick. For a
      // 128‑px‑wide screen it starts 4 px high, which matches the 4 ticks that slideLeft needs to
      // move the outgoing image from 64 to 0.
      newPos[1] = oldPos[1] - oldPos[0] / 16;

      switch (action) {
      // Up or left selects the previous option, wrapping from 0 to 2. The new image enters at the
      // right edge and slides left.
      case 1:
      case 2:
        this.prevIndex = game.option;
        game.option--;
        if (game.option < 0)
          game.option = 2;
        newPos[0] = game.getWidth();
        movingLeft = true;
        game.refresh();
        break;
      case 8:
        // Confirm calls game.startMessage(1) and leaves the page switch to the game.
        game.startMessage(1);
        break;
      // Down or right selects the next option, wrapping from 2 to 0. The new image enters at the
      // left edge and slides right.
      case 5:
      case 6:
        this.prevIndex = game.option;
        game.option++;
        if (game.option > 2)
          game.option = 0;
        newPos[0] = 0;
        movingRight = true;
        game.refresh();
        break;
      }
    }
  }

  public void stop() {
  }

  public void update() {
  }

  public void run() {
    while (running) {
      synchronized (this) {
        try {
          Thread.sleep(50);

          arrowSpread++;

          // With the increment before the check, the spacing runs 21..30 and then wraps back to
          // 20.
          if (arrowSpread > 30)
            arrowSpread = 20;

          if (movingLeft)
            slideLeft();

          if (movingRight)
            slideRight();

          game.refresh();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Moves both images 16 px left per tick, the outgoing one rising and the incoming one falling.
   * When the outgoing centre reaches 0, the slide ends and the current image snaps back to the
   * centre.
   */
  private void slideLeft() {
    oldPos[0] -= 16;
    oldPos[1] -= 1;
    newPos[0] -= 16;
    newPos[1] += 1;

    if (oldPos[0] <= 0) {
      movingLeft = false;
      this.prevIndex = -1;
      newPos[0] = game.getWidth() / 2;
      newPos[1] = (game.getHeight() - game.images[47].getHeight()) / 2;
    }
  }

  private void slideRight() {
    oldPos[0] += 16;
    oldPos[1] -= 1;
    newPos[0] += 16;
    newPos[1] += 1;

    // The strict comparison adds one tick. With width 128 the outgoing image goes 64→144 in 5
    // ticks, and the incoming image snaps from 80 to the centre.
    if (oldPos[0] > game.getWidth()) {
      movingRight = false;
      this.prevIndex = -1;
      newPos[0] = game.getWidth() / 2;
      newPos[1] = (game.getHeight() - game.images[47].getHeight()) / 2;
    }
  }

  /**
   * A new Thread is created on every call, so repeated attaches never reuse a finished one.
   */
  public void startThread() {
    thread = new Thread(this);
    running = true;
    thread.start();
  }

  /**
   * Clearing running lets run() exit after its current sleep; the page never interrupts the
   * thread.
   */
  public void stopThread() {
    running = false;
    thread = null;
  }
}
