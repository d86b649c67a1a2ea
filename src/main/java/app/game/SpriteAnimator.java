package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator implements java.lang.Runnable {
	public Image frameImage;

	private GameCanvas canvas;

	private boolean paused;

	private int loopOffset;

	private int move_speed;

	private int start_index;

	private int cur_index;

	private int infx[];

	private int info[];

	private Thread t;

	private boolean running;

	public SpriteAnimator(GameCanvas canvas) {
		frameImage=null;
		this.canvas=null;
		paused=false;
		loopOffset=0;
		move_speed=0;
		start_index=0;
		cur_index=0;
		infx=new int[] { -1, -1, 0 };
		info=new int[] { -1, -1, 0, 0 };
		t=null;
		running=false;
		
		this.canvas = canvas;
		// Each direction has two frames. move_speed is the sleep per tick in milliseconds.
		loopOffset = 2;
		move_speed = 5 * 10;
	}

	public void start(int end_x, int y, int end_x_s, int direction) {
		frameImage = canvas.images[50];

		// info holds the start x and y, the far bound and the initial direction. infx holds the
		// moving x, y and direction. Direction d uses frames 2d and 2d+1.
		infx[0] = info[0] = end_x;
		infx[1] = info[1] = y;
		info[2] = end_x_s;
		infx[2] = info[3] = direction;
		cur_index = start_index = info[3] * 2;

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

					if (++cur_index >= start_index + loopOffset)
						cur_index = start_index;
					Thread.sleep(move_speed);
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
		switch (infx[2]) {
		case 0:
			infx[2] = 3;
			break;
		case 1:
			infx[2] = 2;
			break;
		case 2:
			infx[2] = 1;
			break;
		case 3:
			infx[2] = 0;
			break;
		default:
			break;
		}
		cur_index = start_index = infx[2] * 2;
	}

	// 在起点与终点之间往返移动，到达端点时掉头
	public void advance() {
		// Moves one pixel per tick, on x for initial direction 2 and on y for 0, and turns at the
		// start coordinate or at info[2].
		if (info[3] == 2) {
			if (infx[2] == 2) {
				if (++infx[0] >= info[2])
					reverseDirection();
			} else {
				if (--infx[0] <= info[0])
					reverseDirection();
			}
		} else if (info[3] == 0) {
			if (infx[2] == 0) {
				if (++infx[1] >= info[2])
					reverseDirection();
			} else {
				if (--infx[1] <= info[1])
					reverseDirection();
			}
		}
	}

	public void draw(Graphics g) {
		// The image is a strip of 8 frames. An 80 px wide image gives 10 px frames, and frame 5 is
		// drawn 50 px to the left under the clip.
		int ww = frameImage.getWidth() / 8;
		g.setClip(infx[0], infx[1], ww, frameImage.getHeight());
		g.drawImage(frameImage, infx[0] - cur_index * ww, infx[1],
				Graphics.LEFT | Graphics.TOP);
	}

	public int getX() {
		return infx[0];
	}

	public int getY() {
		return infx[1];
	}

	public int getFrameWidth() {
		return frameImage.getWidth() / 8;
	}

	public int getFrameHeight() {
		return frameImage.getHeight();
	}

}
