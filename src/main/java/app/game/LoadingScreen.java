/*
 * A loading and splash page that drives itself with its own thread. attach rebuilds the canvas
 * image cache, preloads three splash images and starts the thread. run first counts imagesLoaded
 * up to canvas.imageCount while render draws a progress bar, and then steps through splash stages
 * 1 to 3 before replacing itself with a new MenuScreen. A key press after loading goes straight to
 * the menu. Before loading finishes it only sets skipSplash, which makes the first stage step jump
 * to 4.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen implements Page {
    private GameCanvas canvas;

    /**
     * Stage 0 covers the loading phase, stages 1 to 3 are the splash screens render draws, and any
     * value above 3 ends the page.
     */
    private int stage;

    private int stageTarget;

    private boolean loaded;

    /**
     * When set before loading ends, this makes run move from stage 0 straight to 4.
     */
    private boolean skipSplash;

    /**
     * Counts loading ticks, and render uses it as the progress bar fill.
     */
    private int imagesLoaded;

    /**
     * Milliseconds run sleeps after each tick. It stays 0 while loading, becomes 2000 per splash
     * stage, and is reset to 0 on the final tick.
     */
    private int delay;

    private Thread t;

    private boolean running;

    public LoadingScreen() {
        loaded = false;
        skipSplash = false;
        imagesLoaded = 0;
        delay = 0;
        t = null;
        running = false;
    }

    /**
     * run reads canvas, so attach has to set canvas before it calls this.
     */
    public void startThread() {
        t = new Thread(this);
        running = true;
        t.start();
    }

    /**
     * Clearing running stops the loop after its current pass. The thread is not interrupted, so a
     * pending sleep still completes.
     */
    public void stopThread() {
        running = false;
        t = null;
    }

    /**
     * In the first phase imagesLoaded rises once per tick, with no sleep, until it reaches
     * imageCount, and then loaded is set. After that each tick advances stage and sleeps 2000 ms.
     * Stages 1 to 3 each show for 2 s, and stage 4 opens the menu.
     */
    public void run() {
        while (running)
            synchronized (this) {
                try {
                    if (loaded) {
                        stage++;
                        // For example, if skipSplash was set during loading, the first tick after
                        // loaded gives stage 1, which is forced to 4, so the menu opens with no 2
                        // s wait.
                        if (skipSplash)
                            stage = 4;
                        delay = 2000;
                    } else if (imagesLoaded < canvas.imageCount)
                        imagesLoaded++;
                    else
                        loaded = true;

                    if (stage > 3) {
                        stopThread();

                        // 游戏主菜单
                        MenuScreen menuScreen = new MenuScreen();
                        // 设置menuPage为下一页面
                        canvas.setPage(menuScreen);
                        // With delay 0, the last pass does not hold the exiting thread for 2 s.
                        delay = 0;
                    }
                    // Repaints every tick so the bar grows and each stage appears.
                    canvas.refresh();
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                }
            }
    }

    public void attach(GameCanvas canvas) {
        // 获取游戏画布 
        this.canvas = canvas;
        // 初始闪屏阶段数 
        stage = 0;
        // 定义图片数组 
        this.canvas.images = new Image[this.canvas.imageCount];
        for (int i = 0; i < (this.canvas.imageCount); ++i)
            this.canvas.images[i] = null;

        // 预加载闪屏图片 41
        if (this.canvas.images[41] == null)
            this.canvas.images[41] = this.canvas.loadImage(41);
        // 预加载闪屏图片 44
        if (this.canvas.images[44] == null)
            this.canvas.images[44] = this.canvas.loadImage(44);
        // 预加载闪屏图片 19
        if (this.canvas.images[19] == null)
            this.canvas.images[19] = this.canvas.loadImage(19);

        // The thread starts last, after canvas, the cache and the splash images are ready.
        startThread();
    }

    public void start() {
        System.gc();
    }

    public void render(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        if (!loaded) {
        	g.setColor(0x0);
        	Font menuFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
        		Font.SIZE_SMALL);
        	g.setFont(menuFont);
        	g.drawString("载入中....", (canvas.getWidth() - menuFont.stringWidth("载入中....")) / 2, 
        		(canvas.getHeight() - 10) / 2 - 20, Graphics.TOP | Graphics.LEFT);
        	g.setColor(255,0,0);
        	g.drawRect((canvas.getWidth() - 100) / 2 - 2, (canvas.getHeight() - 10) / 2 - 2, 104, 13);
        	g.setColor(0xff);
        	// The fill width is 100 * imagesLoaded / imageCount, multiplied before dividing so
        	// integer division keeps precision. For example, imageCount 60 with imagesLoaded 30
        	// gives 50 px, and the bar reaches 100 px exactly when the count is complete.
        	g.fillRect((canvas.getWidth() - 100) / 2, (canvas.getHeight() - 10) / 2, 100 * imagesLoaded / canvas.imageCount, 10);
        } else if (stage == 1) {
            // 绘制第一个界面
            g.drawImage(canvas.images[41], canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else if (stage == 2) {
            // 绘制第二个界面
            g.drawImage(canvas.images[44], canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            // Stage 2 overlays image 19 at the top-left on top of the centred image 44.
            g.drawImage(canvas.images[19], 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (stage == 3) {
            // 显示四个字符串
            g.setColor(0x0);
            Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                    Font.SIZE_SMALL);

            g.setFont(menuFont);
            g.drawString("示例游戏公司", (canvas.getWidth() - menuFont.stringWidth("示例游戏公司")) / 2,
                    canvas.getHeight() / 2 - 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("授权", (canvas.getWidth() - menuFont.stringWidth("授权")) / 2,
                    canvas.getHeight() / 2 - 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("www.studio.example", (canvas.getWidth() - menuFont.stringWidth("www.studio.example")) / 2,
                    canvas.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("示例发行公司代理发行", (canvas.getWidth() - menuFont.stringWidth("示例发行公司代理发行")) / 2,
                    canvas.getHeight() / 2 + 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void onKeyRepeat(int code) {
    }

    public void onKeyReleased(int code) {
    }

    public void onKey(int code) {
        // After loading, the splash image slots are cleared and the thread is stopped before the
        // menu is installed.
        if (loaded) {
            // 跳过闪屏
            skipSplash = true;
            // 清除
            canvas.images[41] = null;
            canvas.images[44] = null;
            canvas.images[19] = null;
            // 停止线程,打开主菜单
            stopThread();
            // 获得主菜单
            MenuScreen menuPage = new MenuScreen();
            // 设置menuPage为下一页面
            canvas.setPage(menuPage);
            // 载入新页面
            canvas.refresh();
        } else
            skipSplash = true;
    }

    public void update() {
    }

    public boolean isOpaque() {
        return true;
    }

    public void stop() {
    }
}
