/*
 * Runs a full-screen canvas that keeps a stack of Page screens in a Vector and shows the top one.
 * paint draws the top page, and key events go to it unless the animation thread is running. Images
 * come from one pack resource: loadPack and readPack read a length table and a byte block, and
 * loadImage cuts single images out of it. startImage49Anim and startImage36Anim start a thread
 * that drops image 49 or 36 onto the screen and bounces it. The thread then shows a level message
 * with image 27 for two seconds, stops, and calls start on the top page.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    
    /**
     * Page stack; the last element is the visible page that receives keys and paint.
     */
    public Vector pages = null;
    public RecordStore recordStore = null;
    
    private Thread thread = null;
    public boolean running = false;
    /**
     * Step of the drop animation: 0 falling, 1 to 4 bounce strokes, 5 settling, then mode switches
     * to 2.
     */
    private int phase = -1;
    /**
     * Overlay state: -1 none, 0 dropping image 49, 1 dropping image 36, 2 level message; run moves
     * it from 0 or 1 to 2.
     */
    public int mode = -1;
    /**
     * X and y of the dropping image's centre in phase 0; from phase 1 on, y holds the bounce
     * offset relative to 0.
     */
    private int[] offset = { 0, 0 };
    /**
     * Per-tick step of the animation, changed every tick and set back to 8 at each phase change.
     */
    private int speed = 8;
    /**
     * All image bytes of the pack in one array; packIndex locates each image in it.
     */
    public byte[] packData; 
    /**
     * For each image id, its start offset in packData and its byte length.
     */
    private int[][] packIndex;  
    public int imageCount;
    public Image images[];
    
    public byte option = 0;
    /**
     * Energy kept between 0 and 5 by addEnergy and consumeEnergy.
     */
    public byte energy = 5;
    public short counter = 0;
    public boolean paused = false;
    public boolean loading = false;
    /**
     * While true, consumeEnergy leaves energy unchanged.
     */
    public boolean locked = false;
    public boolean dirty = false;
    public boolean ready = false;
    /**
     * Message lines for mode 2; paint picks one or two entries by level.
     */
    private String[] messages = new String[] {
        "没进化好的地球人？",
        "等着收尸吧！",
        "让你见识一下我们火",
        "星人的厉害吧！",
        "想回地球？门都没有",
        "让你再多活几分钟！",
        "等着收尸吧！",
        "地球人就是那么不自",
        "量力！",
        "不要以为你们能逃的",
        "出火星！",
        "承认地球人是愚蠢的",
        "生物吧！",
        "五百年后，我一定要",
        "毁了地球！",
        "做火星的殉葬吧！", };
    /**
     * Time mode 2 began; run ends the message 2000 ms later.
     */
    private long lastTime = 0;
    public int level;
    /**
     * False while popPage, setPage or pushPage is changing the stack, and true again when they
     * finish.
     */
    public boolean busy = true;
    


    protected void paint(Graphics g) {
        if (pages.size() == 0)
            return;
        Page p = (Page) pages.lastElement();
        if (p == null)
            return;
        // Mode 2 replaces the page with a black screen, a white frame, the level's lines at y 60
        // and 83, and image 27 centred near the top.
        if (mode == 2) {
            
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.drawRect(5, 55, getWidth() - 10, getHeight() - 70);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL));

            // Levels 1 to 9 map to one or two messages; any other level draws only the frame and
            // image 27.
            switch (level) {
            case 1:
                g.drawString(messages[0], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[1], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                g.drawString(messages[2], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[3], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                g.drawString(messages[4], 8, 60, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                g.drawString(messages[5], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[6], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 5:
                g.drawString(messages[7], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[8], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 6:
                g.drawString(messages[9], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[10], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 7:
                g.drawString(messages[11], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[12], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 8:
                g.drawString(messages[13], 8, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString(messages[14], 8, 83,
                    Graphics.TOP | Graphics.LEFT);
                break;

            case 9:
                g.drawString(messages[15], 8, 60, Graphics.TOP | Graphics.LEFT);
                break;
            }

            g.drawImage(images[27], (getWidth() - images[27].getWidth()) / 2,
                15, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The page is drawn first so the dropping image of modes 0 and 1 lies on top of it.
        if (p != null) {
            if (!p.isOpaque())
                p.render(g);
            else
                p.render(g);
        }
        if (mode == -1) {
            return;
        } else if (mode == 0) {
            // While falling, the image follows offset; from phase 1 on it is drawn at the canvas
            // centre.
            if (phase < 1)
                g.drawImage(images[49], offset[0], offset[1],
                    Graphics.HCENTER | Graphics.VCENTER);
            else
                g.drawImage(images[49], getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (mode == 1) {
            if (phase < 1)
                g.drawImage(images[36], offset[0], offset[1],
                    Graphics.HCENTER | Graphics.VCENTER);
            else
                g.drawImage(images[36], getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    public Page topPage() {
        return (Page) pages.lastElement();
    }

    /**
     * Will not remove the last page, so this never empties the stack; the new top page gets update
     * after the old one is dropped.
     */
    public void popPage() {
        busy = false;
        if (pages.size() == 1) {
            System.out.println("Can't remove cur page");
            return;
        }
        Page old = (Page) pages.lastElement();
        pages.removeElement(old);
        old = null;

        System.gc();

        Page p = (Page) pages.lastElement();
        p.update();
        busy = true;
    }
    
    /**
     * Clears the stack, loads the pack, then attaches the page before releasing the pack again.
     * attach is therefore the point where the page can call loadImage with data present.
     * Afterwards packIndex is null, so loadImage catches the failure and returns null.
     */
    public void setPage(Page p) {
        busy = false;
        if (pages.size() != 0) {
            pages.removeAllElements();
            System.gc();
            Thread.yield();
        }

        // new page ...
        loadPack(); 
        pages.addElement(p);
        p.attach(this);
        releaseImages();
        busy = true;
    }

    /**
     * Stops the current top page and pushes the new one without loading the pack.
     */
    public void pushPage(Page page) {
        busy = false;
        if (pages.size() != 0) {
            Page topPage = (Page) pages.lastElement();
            topPage.stop();
        }
        pages.addElement(page);
        page.attach(this);
        busy = true;
    }
        
    

   
    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        this.pages = new Vector();

    }

    protected void keyPressed(int keyCode){
        // Keys are dropped while the animation thread runs, so a page gets no input until run
        // restarts it.
        if (running || pages.size() == 0) {
            return;
        } else {
            Page page = (Page)pages.lastElement();
            if (page != null)
                page.onKey(keyCode);                        
        }
    }

    protected void keyRepeated(int keyCode) {
        if (running || pages.size() == 0) {
            return;
        } else {
            Page page = (Page)pages.lastElement();
            if (page != null)
                page.onKeyRepeat(keyCode);                        
        }
    }

    protected void keyReleased(int keyCode) {
        if (running || pages.size() == 0) {
            return;
        } else {
            Page page = (Page)pages.lastElement();
            if (page != null)
                page.onKeyReleased(keyCode);                        
        }
    }
    
    //load imagepack
    public void loadPack() {
        // Reads the pack only once while packData is held; if opening or reading fails, packData
        // stays null.
        if (packData != null)
            return; 
        String packPath = "/KnzGmPak/images/imgpack.pak";
        try {
            // The leading slash makes the path absolute within the application's resources.
            InputStream is = Class.forName("java.io.InputStream")
                .getResourceAsStream(packPath);
            readPack(new DataInputStream(is));
            is = null;
            packPath = null;
        } catch (Exception e) {}
    }

    public void releaseImages(){
        packIndex=null;
        packData=null;
        System.gc();
        Thread.yield();
    }

    /**
     * Read from DataInputStream
     */
    private void readPack(DataInputStream dis) {
        try {
            int pos = 0;
            packData = new byte[dis.readInt()];
            imageCount = dis.readChar();
            packIndex = new int[imageCount][2];
            for (int i = 0; i < imageCount; i++) {
                packIndex[i][0] = pos;
                packIndex[i][1] = dis.readChar();
                pos += packIndex[i][1];
            }
            dis.readFully(packData);
            dis.close();
            dis = null;
        } catch (Exception e) {
            System.out.println("my data extend error !  " + e);
        }
    }
    
    /**
     * Returns null for an id outside 0 to imageCount-1 or when the bytes cannot be decoded.
     */
    public Image loadImage(int id){
    	Image img = null;
        try {
            if (id >= 0 && id < imageCount) {
                img = Image.createImage(packData, packIndex[id][0],
                    packIndex[id][1]);
            }
        } catch (Exception e) {
            System.out.println("getImageError: Load Image" + e);
        }
        return img;
    }

        
    public void refresh(){
      // serviceRepaints blocks until the queued paint has finished, so callers see the new frame
      // drawn.
      this.repaint();
      this.serviceRepaints();
    }

    
    public void exit(){     
        try {
            midlet.destroyApp(false);
        } catch (MIDletStateChangeException ex) {
        };
        midlet.notifyDestroyed();
     }

     public void addEnergy(byte amount) { 
        // Capped at 5; there is no lower bound here, so a negative amount can take energy below 0.
        energy += amount;
        if (energy > 5)
            energy = 5;
    }
 
    public void consumeEnergy(byte amount) {

        if (locked)
            return;
        energy -= amount;
        if (energy < 0)
            energy = 0;
    }
    
    /**
     * The new thread compares itself with thread, so an older thread still in its loop exits.
     */
    public void startAnim() {
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    public void stopAnim() {
        // The thread leaves its loop at its next check, even when startAnim has started a new one
        // by then. Mode -1 makes paint draw only the top page again.
        running = false;
        thread = null;
        phase = -1;
        mode = -1;
    }

 
    /**
     * Ignored while an animation runs. y = -height/2 with the centre anchor puts the image's
     * bottom edge at the top of the screen.
     */
    public void startImage49Anim(int level) {
        if (running)
            return;
        this.level = level;
        if (images[49] == null)
            images[49] = loadImage(49); 
        phase = 0;
        mode = 0;
        offset[0] = getWidth() / 2;
        offset[1] = -images[49].getHeight() / 2;
        startAnim();
    }
    
    public void startImage36Anim(int level){
        if (running)
            return;
        this.level=level;
        if (images[36] == null)
            images[36] = loadImage(36); 
        phase=0;
        mode=1;
        offset[0]=getWidth()/2;
        offset[1]=-images[36].getHeight()/2;
        startAnim();
    }


    public void run(){
        // Runs about every 20 ms plus paint time. The loop ends once stopAnim clears running and
        // thread, or when startAnim has replaced thread.
        while (running && thread == Thread.currentThread()){
            synchronized(this){
                try{
                    if (mode==0 || mode==1) {
                        // Falls with growing steps of 8, 16, 24 and so on, until the centre
                        // reaches half the height, then resets offset for the bounce.
                        if (phase==0){
                            offset[1] += speed;                     
                            speed+=8;
                            if (offset[1]>= getHeight()/2){
                                offset[1]=getHeight()/2;
                                phase++;
                                offset[0]=0;
                                offset[1]=0;
                                speed=8;
                            }
                        }else if (phase==1 || phase==3){
                            if (offset[1]<8){
                                offset[1]+=speed;
                                speed--;
                            }else{
                                speed=8;
                                phase++;
                            }
                        }else if (phase==2 || phase==4){            
                            if (offset[1]<-8){
                                speed=8;
                                phase++;
                            }else{
                                offset[1] -= speed;
                                speed--;
                            }
                        }else{
                            if (offset[1]<0){
                                offset[1] += speed;
                                speed--;
                            }else {                                    
                                // Image 27 is needed by the mode 2 paint, so it is loaded before
                                // the switch.
                                if (images[27] == null)
                                    images[27] = loadImage(27);

                                speed=8;
                                mode=2;
                                lastTime=System.currentTimeMillis();
                            }
                        }
                    }else if (mode==2){
                        // After 2 seconds of message, the overlay is cleared and the top page
                        // restarts; stopAnim also ends this loop.
                        if ((System.currentTimeMillis()-lastTime)>=2000){
                            stopAnim();
                            ((Page)pages.lastElement()).start();
                        }
                    }
                    refresh();
                    Thread.sleep(20);
                }catch(InterruptedException e){/* ignore */}
            }
        }
    }

    /**
     * Shows only the level message for 2 seconds, skipping the drop; ignored while an animation
     * runs.
     */
    public void startMessage(int level) {
        if (running)
            return;

        if (images[27] == null)
            images[27] = loadImage(27); 
        this.level=level;
        mode=2;
        lastTime=System.currentTimeMillis();
        startAnim();
    }
    
}
