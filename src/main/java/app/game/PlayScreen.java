/*
 * Runs one play level on a 16×16 grid of 8‑pixel tiles. attach() loads the images, resets energy
 * and places the sprite, then starts a worker thread whose run() loop moves the sprite every 20 ms
 * by a velocity built up from the direction keys. Each step clamps the position, checks for the
 * goal strip at the bottom of the map, and checks for tile collisions, which cost energy. Reaching
 * the goal or running out of energy sets nextScreen, starts a game animation and ends the loop.
 * start() later frees the images and uses nextScreen to pick the following page, while render()
 * draws the map, HUD, sprite and soft-key buttons from the same shared fields.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * 游戏过程
 */
public class PlayScreen implements Page, CommandListener {
        private GameCanvas game = null;

        /**
         * Each cell is -1 for empty; any other value n selects the n-th 8‑pixel tile in the strip
         * held in images[7]. The bottom row leaves columns 7 and 8 empty, and that gap is exactly
         * the goal rectangle tested in run().
         */
        private byte[][] map = {
                { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                { 1, -1, -1, -1, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5 },
                { 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                { 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                { 4, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, 11, -1, -1, -1, 7 },
                { 5, 6, 6, 6, 6, 6, 6, 6, 5, -1, -1, 12, -1, -1, -1, 8 },
                { 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, 9 },
                { 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, 10 },
                { 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, 7 },
                { 4, -1, -1, -1, 6, 6, 6, 6, 6, 5, -1, 12, -1, -1, -1, 8 },
                { 1, -1, -1, -1, 6, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, 9 },
                { 2, -1, -1, -1, 6, -1, -1, -1, -1, -1, -1, 13, -1, -1, -1, 10 },
                { 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8 },
                { 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9 },
                { 3, -1, -1, -1, -1, -1, 15, -1, -1, 15, -1, -1, -1, -1, -1, 10 },
                { 5, 6, 6, 6, 6, 6, 14, -1, -1, 14, 6, 6, 6, 6, 6, 6 } };

        /**
         * Worker that executes run(); it is reused by startThread() while non-null and cleared by
         * stopThread().
         */
        private Thread thread = null;
        /**
         * Loop flag read by run() on each pass; clearing it lets the loop exit at its next check.
         */
        private boolean running = false;
        /**
         * Per-tick velocity in pixels that is added to the sprite position; run() keeps each axis
         * within -2..2.
         */
        private int offsetX = 0, offsetY = 0; // 位移
        /**
         * Last key direction for each axis (-1, 0 or 1). It is added to the velocity on every
         * collision-free tick, so holding a direction accelerates the sprite.
         */
        private int dirX = 0, dirY = 0; // 方向
        private SpriteAnimation sprite = null;
        /**
         * 0 means stay, 1 means the level is cleared (LevelClearScreen), and 2 means out of energy
         * (MenuScreen); start() reads it.
         */
        private int nextScreen = 0;
        /**
         * Set by stop() and cleared by update(); while it is set, run() skips movement.
         */
        private boolean paused = false;
        
        private Command cancelCommand = null;
        private Command okCommand = null;
        private Form exitForm = null;
        /**
         * Re-entry guard for commandAction, so a second command that arrives during handling is
         * ignored.
         */
        private boolean busy = false;

        /**
         * Each image is loaded only when its slot is empty, so images already cached by another
         * page are reused. The method also resets counter to 100, energy to 5 and nextScreen to 0,
         * reuses an existing sprite at (16,2), and starts the worker.
         */
        public void attach(GameCanvas game) {
                this.game = game;

                // 加载精灵、地图块、能量图标、底部按钮
                if (this.game.images[48] == null)
                        this.game.images[48] = this.game.loadImage(48);
                if (this.game.images[7] == null)
                        this.game.images[7] = this.game.loadImage(7);
                if (this.game.images[39] == null)
                        this.game.images[39] = this.game.loadImage(39);
                if (this.game.images[38] == null)
                        this.game.images[38] = this.game.loadImage(38);
                if (this.game.images[51] == null)
                        this.game.images[51] = this.game.loadImage(51);
                if (this.game.images[35] == null)
                        this.game.images[35] = this.game.loadImage(35);

                this.game.counter = 100;
                this.game.energy = 5;
                nextScreen = 0;

                if (this.sprite == null)
                  this.sprite = new SpriteAnimation(this.game.images[48], (byte) 2, (byte) 2, 50);
                this.sprite.setPosition(16, 2);
                this.sprite.startAnim();

                startThread();
        }

        /**
         * Stops the worker, so sprite must still exist from attach(). It then drops the sprite and
         * the six images for garbage collection. With nextScreen 2 it opens MenuScreen. With 1 it
         * opens LevelClearScreen, refills energy to 5 and calls startMessage(2). With 0 no new
         * page is set, but the images are freed anyway.
         */
        public void start() {
                stopThread();

                sprite = null;
                // 销毁img
                game.images[48] = null;
                game.images[7] = null;
                game.images[39] = null;
                game.images[38] = null;
                // 销毁底部按钮
                game.images[51] = null;
                game.images[35] = null;
                
                System.gc();

                if (nextScreen != 0) {
                        if (nextScreen == 2) {
                                MenuScreen ms = new MenuScreen();
                                game.setPage(ms);
                        } else if (nextScreen == 1) {
                                LevelClearScreen lcs = new LevelClearScreen();
                                lcs.init(game);
                                game.energy = 5;
                                game.startMessage(2);
                                game.setPage(lcs);
                        }
                }

                game.refresh();

        }

        /**
         * Clears the screen to black, then draws the map column by column. Each non-empty cell is
         * clipped to its 8×8 square, and the tile strip is shifted left by (n-1)*8 so that only
         * tile n shows. For example, value 6 at column 4 draws the strip at x = 32 − 40 = −8,
         * which exposes the strip's pixels 40–47 inside the clip.
         */
        public void render(Graphics graphics) {
                int width = game.getWidth(), height = game.getHeight();
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, width, height);

                // draw map
                for (int col = 0; col < map[0].length; col++) {
                        for (int row = 0; row < map.length; row++) {
                                if (map[row][col] != -1) {
                                        graphics.setClip(col * 8, row * 8, 8, 8);
                                        graphics.drawImage(game.images[7], (col * 8)
                                                        - ((map[row][col] - 1) * 8), row * 8, Graphics.TOP | Graphics.LEFT);
                                }
                        }
                }
                // draw hud
                graphics.setClip(0, 0, width, height);
                // The HUD has five energy slots at x = 20 + 10*i. The empty icon (images[39])
                // fills slots energy..4 and the full icon (images[38]) fills slots 0..energy-1.
                // With energy 3, full icons land at x 20, 30 and 40, and empty ones at 50 and 60.
                for (int i = game.energy; i < 5; i++) {
                        graphics.drawImage(game.images[39], 20 + 10 * i, 5, Graphics.TOP | Graphics.LEFT);
                }
                for (int i = 0; i < game.energy; i++) {
                        graphics.drawImage(game.images[38], 20 + 10 * i, 5, Graphics.TOP | Graphics.LEFT);
                }
                // The clip is still the full screen here, reset before the HUD loop.
                sprite.draw(graphics);

                // 底部按钮
                graphics.setClip(0, 0, game.getWidth(), game.getHeight());
                graphics.drawImage(game.images[51], 0, game.getHeight()
                                - game.images[51].getHeight(), Graphics.LEFT | Graphics.TOP);
                graphics
                                .drawImage(game.images[35], game.getWidth()
                                                - game.images[35].getWidth(), game.getHeight()
                                                - game.images[35].getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        public void onKeyReleased(int keyCode) {
        }

        public void onKeyRepeat(int keyCode) {
        }

        /**
         * Key -7 builds a fresh OK/Cancel confirmation Form and shows it in place of the canvas.
         * Key -6 pauses the level via stop() and shows MainMenu. Any other key is translated to an
         * internal code first.
         */
        public void onKey(int keyCode) {
                if (keyCode == -7) {
                        // 退出确认
                        StringItem tips = new StringItem("", "确定退出吗?");
                        exitForm = new Form("退出确认", new Item[] { tips });

                        cancelCommand = new Command("取消", Command.CANCEL, 1);
                        okCommand = new Command("确定", Command.OK, 1);
                        exitForm.addCommand(cancelCommand);
                        exitForm.addCommand(okCommand);
                        exitForm.setCommandListener(this);

                        game.midlet.display.setCurrent(exitForm);
                        return;
                } else if (keyCode == -6) {
                        // 暂停游戏
                        this.stop();
                        MainMenu pauseMenu = new MainMenu(game);
                        Display.getDisplay(game.midlet).setCurrent(pauseMenu);
                        return;
                } else {
                        // 1:上 2:左 5:右 6:下 8:确认
                        switch (keyCode) {
                        case Canvas.KEY_NUM5:
                        case -5:
                                keyCode = 8;
                                break;
                        case Canvas.KEY_NUM6:
                        case -4:
                                keyCode = 5;
                                break;
                        case Canvas.KEY_NUM4:
                        case -3:
                                keyCode = 2;
                                break;
                        case Canvas.KEY_NUM8:
                        case -2:
                                keyCode = 6;
                                break;
                        case Canvas.KEY_NUM2:
                        case -1:
                                keyCode = 1;
                                break;
                        default:
                                keyCode = -1000;
                        }

                        if (keyCode == -1000)
                                return; // invalid movement
                }

                // Only one axis changes per key, and the other keeps its direction. Pressing right
                // while dirY is -1 therefore moves the sprite diagonally up-right. Code 8 matches
                // no case and changes nothing.
                switch (keyCode) {
                case 1:
                        dirY = -1;
                        break;
                case 6:
                        dirY = 1;
                        break;
                case 2:
                        dirX = -1;
                        break;
                case 5:
                        dirX = 1;
                        break;
                }
        }

        /**
         * Freezes both movement and sprite animation; update() reverses both.
         */
        public void stop() {
                paused = true;
                sprite.frozen = true;
        }

        public void update() {
                paused = false;
                sprite.frozen = false; // unfreeze animation
        }

        /**
         * Each pass holds this object's lock. A hit or a goal sets nextScreen, starts a game
         * animation and returns, which ends the worker while running is still true.
         */
        public void run() {
                while (running) {
                        synchronized (this) {
                                if (paused) {
                                        continue;
                                }

                                try {
                                        int currentX = sprite.getX(), currentY = sprite.getY();
                                        // The position advances by the velocity from the previous
                                        // tick before this tick's direction is applied. Starting
                                        // from rest with dirX = 1, the sprite moves 0, then 1,
                                        // then 2 px per tick, capped at 2.
                                        int newX = currentX + offsetX, newY = currentY + offsetY;
                                        // The top-left corner is kept within 0..112 horizontally
                                        // and 0..115 vertically.
                                        if (newX < 0)
                                                newX = 0;
                                        if (newX > 112)
                                                newX = 112;
                                        if (newY < 0)
                                                newY = 0;
                                        if (newY > 115)
                                                newY = 115;

                                        // 需要完成区域
                                        if (newX < 72 && newX + sprite.getFrameWidth() > 56
                                                        && newY < 128 && newY + sprite.getFrameHeight() > 120) {
                                                nextScreen = 1; // pass level
                                                game.startImage49Anim(4);
                                                return;
                                        }

                                        // check collision
                                        int check = checkCollision(newX, newY);
                                        boolean hit = false;

                                        // A collision-free step commits the new position, then
                                        // accelerates by the current direction and limits each
                                        // axis to ±2.
                                        if (check == 0) {
                                                offsetX += dirX;
                                                offsetY += dirY;
                                                if (offsetX > 2)
                                                        offsetX = 2;
                                                if (offsetY > 2)
                                                        offsetY = 2;
                                                if (offsetX < -2)
                                                        offsetX = -2;
                                                if (offsetY < -2)
                                                        offsetY = -2;

                                                sprite.setPosition(newX, newY);
                                        }

                                        // On a tile or edge hit, the sprite stays where it was,
                                        // and all velocity and direction are zeroed, so the player
                                        // must press a key again to move.
                                        if ((check & 1) == 1) {
                                                offsetX = 0;
                                                dirX = 0;

                                                currentX = sprite.getX();
                                                currentY = sprite.getY();

                                                offsetY = 0;
                                                dirY = 0;

                                                if (offsetX > 2)
                                                        offsetX = 2;
                                                if (offsetY > 2)
                                                        offsetY = 2;
                                                if (offsetX < -2)
                                                        offsetX = -2;
                                                if (offsetY < -2)
                                                        offsetY = -2;

                                                sprite.setPosition(currentX, currentY);
                                                hit = true;
                                        }

                                        if ((check & 2) == 1) {
                                                offsetY = 0;
                                                dirY = 0;

                                                currentY = sprite.getY();
                                                currentX = sprite.getX();

                                                offsetX = 0;
                                                dirX = 0;

                                                if (offsetX > 2)
                                                        offsetX = 2;
                                                if (offsetY > 2)
                                                        offsetY = 2;
                                                if (offsetX < -2)
                                                        offsetX = -2;
                                                if (offsetY < -2)
                                                        offsetY = -2;

                                                sprite.setPosition(currentX, currentY);
                                                hit = true;
                                        }

                                        // Energy drops by one only when the sprite is not already
                                        // flashing. This makes the flash a short grace period, so
                                        // staying in contact with a wall does not drain energy
                                        // every 20 ms.
                                        if (hit) {
                                                if (!sprite.flashing) {
                                                        game.consumeEnergy((byte) 1);
                                                        sprite.triggerFlash();
                                                }

                                                if (game.energy <= 0) {
                                                        nextScreen = 2; // go menu
                                                        game.startImage36Anim(5);
                                                        return;
                                                }
                                        }

                                        // The canvas is redrawn after every processed step; the
                                        // sleep sets a pace of about 50 steps per second.
                                        game.refresh();
                                        System.gc();
                                        Thread.yield();
                                        Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                        }
                }
        }

        /**
         * The hitbox is half of image 48's width and its full height, moved 4 px right and 2 px
         * down, and shrunk by 8 and 4. Leaving the screen returns 3. Otherwise the method scans
         * the tile columns from x/8 to (x+w)/8 and the rows likewise. Because the outer overlap
         * test already implies both inner tests, any overlapping tile sets both bits, so the
         * result is 0 or 3. For example, shifted x=24 with w=8 scans columns 3 and 4, but column 4
         * fails since 24+8 is not greater than 32.
         */
        private int checkCollision(int x, int y) {
                int playerW = (game.images[48].getWidth() / 2), playerH = game.images[48]
                                .getHeight();

                // shrink the hit box
                x += 4;
                y += 2;
                playerW -= 8;
                playerH -= 4;

                int startX = x / 8, endX = ((x + playerW) / 8) + 1, startY = y / 8, endY = ((y + playerH) / 8) + 1;
                int collision = 0;

                if (x < 0 || y < 0 || x + playerW >= game.getWidth()
                                || y + playerH >= game.getHeight()) {
                        collision = 3;
                } else {
                        for (int col = startX; col < endX; col++) {
                                for (int row = startY; row < endY; row++) {
                                        try {
                                                if (map[row][col] != -1) {
                                                        if (x < (col + 1) * 8 && x + playerW > col * 8 && y < (row + 1) * 8
                                                                        && y + playerH > row * 8) {
                                                                if (x < (col + 1) * 8 && x + playerW > col * 8) {
                                                                        collision |= 1;
                                                                }
                                                                if (y < (row + 1) * 8 && y + playerH > row * 8) {
                                                                        collision |= 2;
                                                                }
                                                                // The break leaves only the row loop; the remaining
                                                                // columns are still scanned.
                                                                break;
                                                        }
                                                }
                                        } catch (Exception e) {
                                                System.out.println(e.getMessage());
                                        }
                                }
                        }
                }

                return collision;
        }

        /**
         * A new Thread is created only when none is held. After stopThread() has cleared the
         * field, a fresh one is built.
         */
        public void startThread() {
                if (thread == null) {
                        thread = new Thread(this);
                }
                running = true;
                thread.start();
        }

        /**
         * Stops the loop, releases the worker reference and halts sprite animation; it requires a
         * non-null sprite.
         */
        public void stopThread() {
                running = false;
                thread = null;
                sprite.stopAnim();
        }

        /**
         * game.busy is held false while a command is handled and set back to true afterwards.
         * Cancel returns to the canvas. OK performs the same teardown as start() and then goes
         * straight to MenuScreen, regardless of nextScreen.
         */
        public void commandAction(Command cmd, Displayable d) {
                if (busy)
                        return;
                busy = true;
                game.busy = false;

                if (cmd == cancelCommand) {
                        game.midlet.display.setCurrent(game);
                } else if (cmd == okCommand) {
                        stopThread();

                        sprite = null;
                        // 销毁img
                        game.images[48] = null;
                        game.images[7] = null;
                        game.images[39] = null;
                        game.images[38] = null;
                        // 销毁底部按钮
                        game.images[51] = null;
                        game.images[35] = null;
                        
                        System.gc();
                        
                        MenuScreen ms = new MenuScreen();
                        game.setPage(ms);

                        game.refresh();

                        game.midlet.display.setCurrent(game);
                }
                
                game.busy = true;
                busy = false;
        }

        /**
         * Returns false, marking the page as not opaque.
         */
        public boolean isOpaque() {
                return false;
        }
}
