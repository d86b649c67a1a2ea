/*
 * A scrollable help page: the constructor fills 42 fixed text lines, render draws a title and then
 * a five-line window that starts at offset, and onKey turns key codes into actions that scroll
 * that window or pop the page. attach must run before render, since it sets the canvas and loads
 * image 26, which render draws.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen implements Page {
    private GameCanvas canvas;

    /**
     * Holds 42 entries, and onKey's clamp of 42 - 5 depends on that length.
     */
    private String lines[];
    /**
     * Index of the first visible line. onKey keeps it between 0 and 37, so render's five-line
     * window stays inside the array.
     */
    private int offset;

    public HelpScreen() {
        lines = new String[42];
        lines[0] = "游戏说明:";
        lines[1] = "    玩家乘坐飞船登陆火";
        lines[2] = "星探险,探险步骤为:";
        lines[3] = "第一步,飞船安全登陆火";
        lines[4] = "星.飞船以初试位置由上";
        lines[5] = "至下匀速下落,玩家控制";
        lines[6] = "飞船行驶路线并保证飞";
        lines[7] = "船不触及岩石能安全登";
        lines[8] = "陆火星口.";
        lines[9] = "第二步,进入火星人老巢";
        lines[10] = "寻宝.在老巢中玩家要注";
        lines[11] = "意避开火星人,通过置雷";
        lines[12] = "来寻找隐藏在岩石中的";
        lines[13] = "宝物和金钥匙,金钥匙可";
        lines[14] = "开启下一层密室大门.";
        lines[15] = " — 宝物:";
        lines[16] = "闪光五角星 — ";
        lines[17] = "保持10秒的无敌状态";
        lines[18] = "血瓶 — ";
        lines[19] = "增加一条生命";
        lines[20] = "轮子 — ";
        lines[21] = "加速维持10秒";
        lines[22] = "第三步,收集飞船燃油返";
        lines[23] = "回地球.玩家通过跳跃来";
        lines[24] = "获取石阶上的油桶,跳跃";
        lines[25] = "过程中避免跳入火坑.";
        lines[26] = "";
        lines[27] = "操作方法:";
        lines[28] = "数字键2/导航键上键:";
        lines[29] = "向上移动";
        lines[30] = "数字键4/导航键左键:";
        lines[31] = "向左移动";
        lines[32] = "数字键6/导航键右键:";
        lines[33] = "向右移动";
        lines[34] = "数字键8/导航键下键:";
        lines[35] = "向下移动";
        lines[36] = "数字键5/导航键确定键:";
        lines[37] = "确定动作,安置炸弹,跳";
        lines[38] = "客服Email:";
        lines[39] = "support@studio.example";
        lines[40] = "客服电话:";
        lines[41] = "(000)12345678";
    }

    public void attach(GameCanvas canvas) {
        this.canvas = canvas;

        // The image is loaded only if the shared canvas cache is empty, so an image another page
        // has already cached is reused.
        if (this.canvas.images[26] == null)
            this.canvas.images[26] = this.canvas.loadImage(26);
    }

    public void start() {
    }

    public void render(Graphics g) {
        int screenW = canvas.getWidth();

        g.setColor(0x0);
        g.fillRect(0, 0, screenW, canvas.getHeight());

        Font helpTitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        g.setFont(helpTitleFont);
        g.setColor(0xffffff);
        g.drawString("游戏说明", (screenW - helpTitleFont.stringWidth("游戏说明")) / 2, 6,
                Graphics.TOP | Graphics.LEFT);

        Font helpFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        g.setFont(helpFont);
        // The loop draws lines offset to offset+4, placed 16 px apart starting at y 34. For
        // example, offset 37 draws indices 37 to 41, the last entries, at y 34, 50, 66, 82 and 98.
        int i;
        // 每屏显示从offset开始的5行
        for (i = offset; i < (offset + 5); ++i)
            g.drawString(lines[i], 3, 34 + 16 * (i - offset), Graphics.TOP
                    | Graphics.LEFT);
        
        // Image 26 is anchored to the bottom-right corner, with 5 px spare on the right and 2 px
        // below.
        g.drawImage(canvas.images[26],canvas.getWidth()-canvas.images[26].getWidth()-5,canvas.getHeight()-canvas.images[26].getHeight()-2,Graphics.TOP | Graphics.LEFT);
    }

    public void onKeyRepeat(int code) {
    }

    public void onKeyReleased(int code) {
    }

    public void onKey(int code) {
        // -1000 marks a code with no mapped action.
        int action = -1000;

        // Codes -6 and -7 go straight to action 8 and skip the switch below.
        if (code == -6) {
            action = 8;
        } else if (code == -7) {
            action = 8;
        } else {
            // Actions 1 and 2 scroll back one line, 5 and 6 scroll forward one line, and 8 closes
            // the page. An unmapped code returns before any repaint.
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
            if (action == -1000)
                return;
        }

        switch (action) {
        case 1:
        case 2:
            offset--;
            if (offset < 0)
                offset = 0;
            canvas.refresh();
            break;
        case 5:
        case 6:
            offset++;
            // Limits offset to 37. For example, offset 37 plus 1 gives 38, which is clamped back
            // to 37, so lines[41] stays the last line drawn.
            if (offset > (42 - 5))
                offset = 42 - 5;
            canvas.refresh();
            break;
        case 8:
            // Removes this page through the canvas page stack, and the refresh then repaints
            // whatever page is now current.
            canvas.popPage();
            canvas.refresh();
            break;
        }
    }

    public void update() {
    }

    public boolean isOpaque() {
        return true;
    }

    public void stop() {
    }

    public void run() {
    }
}
