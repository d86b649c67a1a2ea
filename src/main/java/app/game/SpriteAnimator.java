package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator implements java.lang.Runnable {
	public Image frameImage;

	private GameCanvas canvas;

	private boolean paused;

	private int loopOffset;

	private int frameDelay;

	private int firstFrame;

	private int frameIndex;

	private int current[];

	private int route[];

	private Thread t;

	private boolean running;

	public SpriteAnimator(GameCanvas canvas) {
		frameImage=null;
		this.canvas=null;
		paused=false;
		loopOffset=0;
		frameDelay=0;
		firstFrame=0;
		frameIndex=0;
		current=new int[] { -1, -1, 0 };
		route=new int[] { -1, -1, 0, 0 };
		t=null;
		running=false;
		
		this.canvas = canvas;
		// Each direction has two frames. frameDelay is the sleep per tick in milliseconds.
		loopOffset = 2;
		frameDelay = 5 * 10;
	}

	public void start(int startX, int y, int end, int direction) {
		frameImage = canvas.images[50];

		// route holds the start x and y, the far bound and the initial direction. current holds
		// the moving x, y and direction. Direction d uses frames 2d and 2d+1.
		current[0] = route[0] = startX;
		current[1] = route[1] = y;
		route[2] = end;
		current[2] = route[3] = direction;
		frameIndex = firstFrame = route[3] * 2;

		paused = false;
		t = new Thread(this);
		running = true;
		t.start();
	}

	public void stop() {

		running = false;
		t = null;
		frameImage = null;
	}

	public void run() {
		while (running && t == Thread.currentThread())
			synchronized (this) {
				if (paused)
					continue;
				try {
					advance();

					if (++frameIndex >= firstFrame + loopOffset)
						frameIndex = firstFrame;
					Thread.sleep(frameDelay);
				} catch (InterruptedException ie) {
				}
			}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * Swaps 0 with 3 and 1 with 2, then restarts the animation at the new direction's first frame.
	 */
	public void reverseDirection() {
		switch (current[2]) {
		case 0:
			current[2] = 3;
			break;
		case 1:
			current[2] = 2;
			break;
		case 2:
			current[2] = 1;
			break;
		case 3:
			current[2] = 0;
			break;
		default:
			break;
		}
		frameIndex = firstFrame = current[2] * 2;
	}

	// 在起点与终点之间往返移动，到达端点时掉头
	public void advance() {
		// Moves one pixel per tick, on x for initial direction 2 and on y for 0, and turns at the
		// start coordinate or at route[2].
		if (route[3] == 2) {
			if (current[2] == 2) {
				if (++current[0] >= route[2])
					reverseDirection();
			} else {
				if (--current[0] <= route[0])
					reverseDirection();
			}
		} else if (route[3] == 0) {
			if (current[2] == 0) {
				if (++current[1] >= route[2])
					reverseDirection();
			} else {
				if (--current[1] <= route[1])
					reverseDirection();
			}
		}
	}

	public void draw(Graphics g) {
		// The image is a strip of 8 frames. An 80 px wide image gives 10 px frames, and frame 5 is
		// drawn 50 px to the left under the clip.
		int frameWidth = frameImage.getWidth() / 8;
		g.setClip(current[0], current[1], frameWidth, frameImage.getHeight());
		g.drawImage(frameImage, current[0] - frameIndex * frameWidth, current[1],
				Graphics.LEFT | Graphics.TOP);
	}

	public int getX() {
		return current[0];
	}

	public int getY() {
		return current[1];
	}

	public int getFrameWidth() {
		return frameImage.getWidth() / 8;
	}

	public int getFrameHeight() {
		return frameImage.getHeight();
	}

}
