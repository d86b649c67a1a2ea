/*
 * Plays a frame animation from a strip image whose width is split into columns equal frames. Its
 * own thread advances frameIndex every frameDelay ms and wraps at frameCount. draw clips to one
 * frame and shifts the image so the column named by frameOrder[frameIndex] shows. triggerFlash
 * makes draw skip every other call until the thread ends the flash after two seconds.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation implements Runnable {
    private int x;
    private int y = -1;
    public Image image = null;
    private Thread thread = null;
    private boolean running = false;
    public int[] frameOrder = null;
    public byte frameCount = 0;
    private int frameDelay = 0;
    private int frameIndex = 0;
    private int columns = 0;
    public boolean enabled = true;
    public boolean flashing = false;
    private boolean toggle = false;
    private long flashTime = 0;
    public boolean frozen = false;

    public SpriteAnimation(Image image, byte columns, byte frameCount,
        int frameDelay) {

        this.image = image;

        this.columns = columns;
        this.frameCount = frameCount;

        this.frameDelay = frameDelay;
        // Identity order: step i shows column i, for example 0, 1, 2, 3 when frameCount is 4.
        frameOrder = new int[this.frameCount];

        for (int i = 0; i < this.frameCount; i++)
            frameOrder[i] = i;
    }

    public void triggerFlash() {
        flashing = true;
        flashTime = System.currentTimeMillis();
    }

    public void startAnim() {
        frozen = false;
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Also clears image and frameOrder, so draw and the frame-size getters must not be called
     * after this.
     */
    public void stopAnim() {
        running = false;
        thread = null;
        frameOrder = null;
        image = null;
    }

    public void run() {
        while (running) {
            synchronized (this) {
                // While frozen, neither the frame nor the flash timer advances.
                if (!frozen) {
                    try {
                        if (flashing) {
                            // The flash ends more than 2000 ms after triggerFlash, checked once
                            // per frame, so it can last up to one frameDelay longer.
                            if ((System.currentTimeMillis() - flashTime) > 2000) {
                                flashing = false;
                                flashTime = 0;
                            }
                        }
                        frameIndex = frameIndex + 1;
                        if (frameIndex >= frameCount)
                            frameIndex = 0;
                        Thread.sleep(frameDelay);
                    } catch (InterruptedException e) {}
                }
            }
        }
    }

    public void draw(Graphics g) {
        if (!enabled)
            return;

        if (flashing) {
            // toggle flips on every call, so while flashing the sprite appears on every second
            // draw.
            toggle = !toggle;
            if (toggle)
                return;
        }

        // For a 120-pixel image with 4 columns, frameWidth is 30. frameOrder value 2 draws the
        // image at x-60, so column 2 fills the clip from x to x+30. The clip is left set for the
        // caller.
        int frameWidth = image.getWidth() / columns;
        g.setClip(x, y, frameWidth, image.getHeight());
        g.drawImage(image, x - (frameWidth * frameOrder[frameIndex]), y,
            Graphics.TOP | Graphics.LEFT);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getFrameWidth() {
        return image.getWidth() / columns;
    }

    public int getFrameHeight() {
        return image.getHeight();
    }

}
