/*
 * Drives the game end to end through a ladder of helpers: launch, toMenu, toPlay and toGate, each
 * building on the one before. The MIDlet runs on its own threads, so every step is a key press
 * followed by waitFor polling a field read by reflection. paint renders the canvas once between
 * steps so that a page that throws fails the test. game holds the canvas of the latest launch.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts MainMidlet in MicroEmulator's headless mode, as the emulator loads it, presses
 * the phone's keys and reads the game's fields. The game's classes live in the emulator's MIDlet
 * class loader, so they are reached by reflection.
 */
public class GameTest {
    /**
     * These are raw codes handed to keyPressed. Digit keys are passed as chars such as '5', whose
     * codes equal MIDP's Canvas.KEY_NUM constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
        SOFT_RIGHT = -7;

    Object game;

    // ---- the jobs of ../shared/JOBS.md

    @Test
    public void launchShowsTheSplashesThenTheMenuAndAKeySkipsThem() throws Exception {
        launch();
        Object loading = top();
        // The first launch waits for the third splash stage, so the menu is reached without any
        // key.
        waitFor("splash 3", () -> (Integer) get(loading, "stage") == 3);
        waitFor("menu", () -> topIs("MenuScreen"));
        assertTrue((Boolean) get(sound(), "playing"));
        paint();

        launch();
        Object skipped = top();
        waitFor("splash 1", () -> (Integer) get(skipped, "stage") == 1);
        key('5');
        waitFor("menu", () -> topIs("MenuScreen"));
        // The skip must have cut the splashes short of their last stage.
        assertTrue((Integer) get(skipped, "stage") < 3);

        // A tune that fails to load leaves sound null while sound stays on.
        launch();
        set(midlet(), "sound", null);
        waitFor("menu", () -> topIs("MenuScreen"));
    }

    @Test
    public void menuMovesAndStopsAtBothEnds() throws Exception {
        toMenu();
        Object menu = top();
        // Five presses against items 0 to 3 check that the selection stops at 3 rather than
        // wrapping. The '2' presses then move it back up to 0.
        for (int i = 0; i < 5; i++)
            key(DOWN);
        waitFor("last item", () -> (Integer) get(menu, "selected") == 3);
        paint();
        for (int i = 0; i < 5; i++)
            key('2');
        waitFor("first item", () -> (Integer) get(menu, "selected") == 0);
    }

    @Test
    public void settingsToggleTheMusicAndPop() throws Exception {
        toMenu();
        // Item 1 of the menu opens SettingsPage. LEFT turns the music off and UP turns it back on,
        // and each is checked on both the flag and the player.
        key(DOWN);
        key(FIRE);
        waitFor("settings", () -> topIs("SettingsPage"));
        paint();
        key(LEFT);
        waitFor("music off", () -> !(Boolean) get(midlet(), "soundEnabled"));
        assertFalse((Boolean) get(sound(), "playing"));
        paint();
        key(UP);
        waitFor("music on", () -> (Boolean) get(midlet(), "soundEnabled"));
        assertTrue((Boolean) get(sound(), "playing"));
        key(SOFT_RIGHT);
        waitFor("menu", () -> topIs("MenuScreen"));
    }

    @Test
    public void helpScrollsStopsAtBothEndsAndPops() throws Exception {
        toMenu();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("help", () -> topIs("HelpScreen"));
        Object help = top();
        // An UP at offset 0 comes first. Then 40 steps down run past the last offset, 37, and 40
        // steps back run past 0.
        key(UP);
        for (int i = 0; i < 40; i++)
            key('8');
        waitFor("last screenful", () -> (Integer) get(help, "offset") == 37);
        paint();
        for (int i = 0; i < 40; i++)
            key(LEFT);
        waitFor("first screenful", () -> (Integer) get(help, "offset") == 0);
        key(SOFT_LEFT);
        waitFor("menu", () -> topIs("MenuScreen"));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        toMenu();
        Object midlet = midlet();
        key(SOFT_RIGHT);
        // The bridge reports a different current MIDlet once this one has ended.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void optionScreenCyclesWrapsGoesBackAndStartsPlay() throws Exception {
        toMenu();
        key(FIRE);
        waitFor("option screen", () -> topIs("SplashScreen"));
        paint();
        // Starting from option 0, LEFT wraps to 2, RIGHT wraps from 2 to 0, and '6' steps to 1.
        slide(LEFT, 2);
        slide(RIGHT, 0);
        slide('6', 1);
        key(SOFT_RIGHT);
        waitFor("menu", () -> topIs("MenuScreen"));
        key(FIRE);
        waitFor("option screen", () -> topIs("SplashScreen"));
        key(FIRE);
        // The level-1 message is recognised by mode 2, before PlayScreen replaces it.
        waitFor("level-1 message", () -> (Integer) get(game, "mode") == 2);
        assertEquals(1, get(game, "level"));
        paint();
        waitFor("play", () -> topIs("PlayScreen"));
    }

    @Test
    public void landingRockCostsOneEnergyAndNoneWhileFlashing() throws Exception {
        Object ship = toPlay();
        paint();
        key(RIGHT);
        // The first RIGHT lands on a rock: energy drops from 5 to 4 and the ship starts flashing.
        waitFor("a hit", () -> (Byte) get(game, "energy") == 4);
        assertTrue((Boolean) get(ship, "flashing"));
        int x = (Integer) call(ship, "getX");
        key(RIGHT);
        // The second landing counts as done once the ship has moved further right and the page's
        // dirX is back to 0. Energy must still be 4.
        waitFor("a second hit", () -> (Integer) call(ship, "getX") > x
            && (Integer) get(top(), "dirX") == 0);
        assertEquals(4, ((Byte) get(game, "energy")).intValue());
        paint();
    }

    @Test
    public void landingWithNoEnergyLeftGoesToTheMenu() throws Exception {
        toPlay();
        set(game, "energy", (byte) 1);
        key(RIGHT);
        waitFor("the level-5 message", () -> (Integer) get(game, "level") == 5);
        assertEquals(0, ((Byte) get(game, "energy")).intValue());
        paint();
        waitFor("menu", () -> topIs("MenuScreen"));
    }

    @Test
    public void landingThroughTheGateLeadsToLevelClear() throws Exception {
        toGate();
        assertEquals(5, ((Byte) get(game, "energy")).intValue());
    }

    @Test
    public void pauseMenuResumesAndPushesHelpAndSettings() throws Exception {
        toPlay();
        Object play = top();
        // Item 0 only resumes play. Items 1 and 2 push these pages, and play must stay paused
        // until SOFT_LEFT pops them.
        String[] pushed = { null, "HelpScreen", "SettingsPage" };
        for (int item = 0; item < 3; item++) {
            key(SOFT_LEFT);
            waitFor("pause menu", () -> current() instanceof List);
            assertTrue((Boolean) get(play, "paused"));
            List list = (List) current();
            assertEquals("ROMars", list.getTitle());
            list.setSelectedIndex(item, true);
            command(list, "选择");
            waitFor("the canvas", () -> current() == game);
            if (pushed[item] != null) {
                String page = pushed[item];
                waitFor(page, () -> topIs(page));
                paint();
                assertTrue((Boolean) get(play, "paused"));
                key(SOFT_LEFT);
                waitFor("play", () -> top() == play);
            }
            assertFalse((Boolean) get(play, "paused"));
        }
        key(SOFT_LEFT);
        waitFor("pause menu", () -> current() instanceof List);
        // 返回 leaves the list without choosing anything, and it must also resume play.
        command(current(), "返回");
        waitFor("play", () -> current() == game && !(Boolean) get(play, "paused"));
    }

    @Test
    public void exitFormCancelsBackToPlayAndConfirmsToTheMenu() throws Exception {
        toPlay();
        Object play = top();
        key(SOFT_RIGHT);
        waitFor("exit form", () -> current() instanceof Form);
        assertEquals("退出确认", current().getTitle());
        command(current(), "取消");
        waitFor("play", () -> current() == game);
        // Cancelling returns to the very same PlayScreen, not a fresh one.
        assertTrue(top() == play);
        key(SOFT_RIGHT);
        waitFor("exit form", () -> current() instanceof Form);
        command(current(), "确定");
        waitFor("menu", () -> current() == game && topIs("MenuScreen"));
    }

    @Test
    public void levelClearMartianPacesAndTurnsAndSoftKeyGoesToTheMenu() throws Exception {
        toGate();
        Object martian = get(top(), "martian");
        // The Martian first moves right, turns left at 176 - 16 = 160, and turns right again at 0.
        turns(martian, "getX", 1, 176 - 16, -1);
        paint();
        turns(martian, "getX", 2, 0, 1);
        key(SOFT_RIGHT);
        waitFor("menu", () -> topIs("MenuScreen"));
    }

    // ---- the rules those jobs rest on

    @Test
    public void packOffsetsAreRunningSumsAndLoadImageIsNullOutsideTheRange() throws Exception {
        toMenu();
        DataInputStream in = new DataInputStream(
            getClass().getResourceAsStream("/KnzGmPak/images/imgpack.pak"));
        // The pack header is an int that is skipped, then a char count, then one char size per
        // image.
        in.readInt();
        int count = in.readChar();
        assertEquals(count, get(game, "imageCount"));
        call(game, "loadPack");
        int[][] index = (int[][]) get(game, "packIndex");
        int offset = 0;
        for (int i = 0; i < count; i++) {
            // Each entry is { offset, size }, and the offsets are running sums: sizes 100 and 200
            // would give offsets 0, 100 and 300.
            assertEquals(offset, index[i][0]);
            assertEquals(in.readChar(), index[i][1]);
            offset += index[i][1];
        }
        Image ship = (Image) call(game, "loadImage", 48);
        assertEquals(32, ship.getWidth());
        assertEquals(16, ship.getHeight());
        assertNotNull(call(game, "loadImage", 0));
        assertNotNull(call(game, "loadImage", count - 1));
        assertNull(call(game, "loadImage", -1));
        assertNull(call(game, "loadImage", count));

        // A stream may hand over fewer bytes than asked for in one read.
        Method readPack = game.getClass().getDeclaredMethod("readPack", DataInputStream.class);
        readPack.setAccessible(true);
        // Capping every read at 512 bytes checks that readPack keeps reading until each buffer is
        // full. The last image must still decode afterwards.
        readPack.invoke(game, new DataInputStream(new FilterInputStream(
            getClass().getResourceAsStream("/KnzGmPak/images/imgpack.pak")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 512));
            }
        }));
        assertNotNull(call(game, "loadImage", count - 1));
        call(game, "releaseImages");
    }

    @Test
    public void energyIsCappedAtFiveFloorsAtZeroAndHoldsWhileLocked() throws Exception {
        toMenu();
        // Starting from 5, adding 3 stops at the cap. While locked, a drain of 2 is ignored. Once
        // unlocked, the same drain leaves 3, and a drain of 7 floors at 0 instead of -4.
        call(game, "addEnergy", (byte) 3);
        assertEquals(5, ((Byte) get(game, "energy")).intValue());
        set(game, "locked", true);
        call(game, "consumeEnergy", (byte) 2);
        assertEquals(5, ((Byte) get(game, "energy")).intValue());
        set(game, "locked", false);
        call(game, "consumeEnergy", (byte) 2);
        assertEquals(3, ((Byte) get(game, "energy")).intValue());
        call(game, "consumeEnergy", (byte) 7);
        assertEquals(0, ((Byte) get(game, "energy")).intValue());
    }

    @Test
    public void spriteAnimatorTurnsAtBothBoundsOnTheYAxis() throws Exception {
        toMenu();
        // The class is loaded through the game's class loader, since the test's own loader would
        // give a different class. The first public constructor is called with the canvas.
        Object martian = game.getClass().getClassLoader().loadClass("app.game.SpriteAnimator")
            .getConstructors()[0].newInstance(game);
        // The call passes x 30, y 40, bound 48 and direction 0, which makes y grow. The Martian
        // turns to 3 at 48 and back to 0 at 40, while x stays 30.
        call(martian, "start", 30, 40, 48, 0);
        turns(martian, "getY", 3, 48, -1);
        turns(martian, "getY", 0, 40, 1);
        assertEquals(30, call(martian, "getX"));
        int threads = threadsIn("app.game.SpriteAnimator");
        call(martian, "stop");
        call(martian, "start", 30, 40, 48, 0);
        Thread.sleep(300);
        // Stopping and then restarting must leave as many animator threads as before. This shows
        // that stop ends the old thread within 300 ms.
        assertEquals("animator threads after a restart", threads,
            threadsIn("app.game.SpriteAnimator"));
        call(martian, "stop");
    }

    // ---- helpers

    void launch() throws Exception {
        // Runs MainMidlet in the emulator without a window, then rebinds game to its canvas field.
        Headless.main(new String[] { "app.game.MainMidlet" });
        waitFor("MainMidlet", () -> midlet().getClass().getName().equals("app.game.MainMidlet"));
        game = get(midlet(), "gameCanvas");
        waitFor("the loading screen", () -> topIs("LoadingScreen"));
        paint();
    }

    void toMenu() throws Exception {
        launch();
        Object loading = top();
        // The key is pressed only once a splash stage has been reached.
        waitFor("a splash", () -> (Integer) get(loading, "stage") >= 1);
        key('5');
        waitFor("menu", () -> topIs("MenuScreen"));
    }

    Object toPlay() throws Exception {
        toMenu();
        key(FIRE);
        waitFor("option screen", () -> topIs("SplashScreen"));
        key(FIRE);
        // Besides PlayScreen being on top, this also waits for the canvas's running flag to clear.
        // It then hands back the page's sprite field, the ship.
        waitFor("play", () -> topIs("PlayScreen") && !(Boolean) get(game, "running"));
        return get(top(), "sprite");
    }

    void toGate() throws Exception {
        Object ship = toPlay();
        // From (56, 96), a single DOWN takes the ship through the gate, which the level-4 message
        // confirms.
        call(ship, "setPosition", 56, 96);
        key(DOWN);
        waitFor("the level-4 message", () -> (Integer) get(game, "level") == 4
            && (Integer) get(game, "mode") == 2);
        // The canvas's run threads are counted while the message shows. The count must be
        // unchanged 100 ms after LevelClearScreen takes over.
        int threads = threadsIn("app.game.GameCanvas");
        paint();
        waitFor("level clear", () -> topIs("LevelClearScreen"));
        assertEquals(2, get(game, "level"));
        Thread.sleep(100);
        assertEquals("animation threads", threads, threadsIn("app.game.GameCanvas"));
        paint();
        waitFor("the Martian", () -> (Boolean) get(top(), "started"));
        paint();
    }

    /**
     * Waits until the Martian turns to direction, then checks that it turned at bound, the move
     * since then going the way of step.
     */
    void turns(Object martian, String axis, int direction, int bound, int step) throws Exception {
        // current is fetched once, so the wait sees a change only while the animator keeps
        // updating this same array. Element 2 of the array is the direction.
        int[] moving = (int[]) get(martian, "current");
        waitFor("direction " + direction, () -> moving[2] == direction);
        // since is the distance travelled after the turn. Turning at 160 with step -1 and now at x
        // 150 gives (150 - 160) * -1 = 10, which passes. A position of 165, past the bound, gives
        // -5 and fails. The 20 px margin allows for movement before the check runs.
        int since = ((Integer) call(martian, axis) - bound) * step;
        assertTrue(axis + " turned " + since + " px from " + bound, since >= 0 && since < 20);
    }

    void slide(int code, int option) throws Exception {
        Object splash = top();
        key(code);
        // The option counts as reached only once neither slide flag is set, so the next key starts
        // from rest.
        waitFor("option " + option, () -> (Byte) get(game, "option") == option
            && !(Boolean) get(splash, "movingLeft") && !(Boolean) get(splash, "movingRight"));
        paint();
    }

    /** Counts the live threads running the run() of the class named name. */
    static int threadsIn(String name) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(name) && frame.getMethodName().equals("run"))
                    count++;
        return count;
    }

    Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    Object sound() throws Exception {
        return get(midlet(), "sound");
    }

    Object top() throws Exception {
        return ((Vector) get(game, "pages")).lastElement();
    }

    /** True once the canvas has finished switching to the page named name. */
    boolean topIs(String name) throws Exception {
        Vector pages = (Vector) get(game, "pages");
        // Vector's own methods lock the same object, so no Vector call can change pages between
        // the size check and lastElement.
        synchronized (pages) {
            return (Boolean) get(game, "busy") && pages.size() > 0
                && pages.lastElement().getClass().getSimpleName().equals(name);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    void key(int code) {
        display().keyPressed(code);
    }

    /** Chooses the command labelled label, as the emulator does for a soft key. */
    void command(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Only the first command with a matching label is fired. If none matches, the test fails.
        for (Object c : (Vector) commands.invoke(d))
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                display().commandAction((javax.microedition.lcdui.Command) c, d);
                return;
            }
        fail("no command " + label);
    }

    /** Paints the canvas once into an image, so that a page that throws in render fails. */
    void paint() throws Exception {
        Method paint = game.getClass().getDeclaredMethod("paint",
            javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        try {
            paint.invoke(game, Image.createImage(176, 220).getGraphics());
        } catch (InvocationTargetException e) {
            // The cause is rethrown so that the page's own exception, not the reflection wrapper,
            // fails the test.
            throw (Exception) e.getCause();
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // The deadline is 60 s, polled every 10 ms. An exception from the check ends the wait at
        // once.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what);
            Thread.sleep(10);
        }
    }

    static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses so that private fields declared in a parent are found too.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Only public methods, inherited ones included, are matched by name and argument count,
        // and the first match wins. invoke unboxes arguments such as 56 for int parameters.
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(o, args);
        throw new NoSuchMethodException(name);
    }
}
