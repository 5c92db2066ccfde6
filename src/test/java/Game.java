import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged suite the way the phone does, in MicroEmulator headless, then runs the
 * canvas one frame at a time with the keys given to it. Record stores are files under the
 * test JVM's user.home (target/home), apart from a user's own.
 */
final class Game {

    /**
     * Soft keys are -6 and -7; Canvas has no constants for them.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, JUMP_LEFT = Canvas.KEY_NUM1,
            JUMP_RIGHT = Canvas.KEY_NUM3, USE = Canvas.KEY_NUM7, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final CMIDlet midlet;
    final GameMenuCanvas canvas;

    /** Starts the game with no saved settings. */
    static Game fresh() throws Exception {
        // With --rms file the record stores live under .microemulator in user.home. Deleting it
        // leaves no saved settings.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return new Game();
    }

    /** Starts the game on the settings a previous run saved. */
    Game() throws Exception {
        // The suite's attributes (MIDlet-Version) come from its manifest, handed in as the descriptor.
        File jad = new File("target/game.jad");
        try (JarFile jar = new JarFile("target/game.jar"); OutputStream out = new FileOutputStream(jad)) {
            // Copying the manifest as the descriptor gives the suite the MIDlet-Version of the
            // built jar.
            jar.getManifest().write(out);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--propertiesjad", jad.getPath(), "CMIDlet"});
        midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
        // Waits up to 500 × 10 ms = 5 s for the MIDlet to show its canvas.
        for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == null; i++) Thread.sleep(10);
        canvas = (GameMenuCanvas) Display.getDisplay(midlet).getCurrent();
        // Waits for the canvas's own loop to paint a frame before stopping it.
        for (int i = 0; i < 500 && canvas.frameCount == 0; i++) Thread.sleep(10);
        // From here on the test runs the frames itself.
        canvas.stop();
        // Gives the stopped loop time to finish its frame, so it does not run frames alongside the
        // test's.
        Thread.sleep(300);
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, so recursion ends there.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) canvas.paintFrame();
    }

    /** Presses and releases a key, then runs the frame that takes it. */
    void tap(int key) {
        hold(key, 1);
    }

    /** Holds a key down so that n frames take it; the frame after them sees it released. */
    void hold(int key, int n) {
        // A tap is pressed and released before its one frame runs. That frame still has to take
        // the press.
        canvas.keyPressed(key);
        frames(n - 1);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Moves the menu's cursor down some rows, chooses that item and runs the frame that opens it. */
    void choose(int rows) {
        for (int i = 0; i < rows; i++) tap(DOWN);
        tap(FIRE);
        frames(1);
    }

    int state() throws Exception {
        // The state field is a char: it is boxed as Character and widened to int.
        return (Character) field("state").get(canvas);
    }

    Field field(String name) throws Exception {
        Field f = GameMenuCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs frames until the menu reaches the state, at most n of them. */
    void until(int state, int n) throws Exception {
        for (int i = 0; i < n && state() != state; i++) frames(1);
    }

    /** Runs the intro to the main menu; its last picture waits for sound 146 to end. */
    Game toMenu() throws Exception {
        // Runs on wall-clock time because the last intro picture waits for a sound. It gives up
        // after 20 s.
        for (long end = System.currentTimeMillis() + 20000; state() != 1 && System.currentTimeMillis() < end; Thread.sleep(5))
            frames(1);
        return this;
    }

    /** Walks (left or right) until the player stands at x, at most n steps. */
    void walkTo(int x, int n) throws Exception {
        Stage s = stage();
        // Bounded by n, so a wall that stops the player short cannot loop forever.
        for (int i = 0; i < n && s.posX != x; i++) tap(s.posX < x ? RIGHT : LEFT);
    }

    /** On levels 0 and 1: walks to the enemy on the way and punches until it is beaten. */
    void beatTheEnemy() throws Exception {
        hold(RIGHT, 53);
        for (int i = 0; i < 80 && enemy(0).alive; i++) tap(FIRE);
    }

    /** On levels 2 and 7: walks to the hole on the way and jumps over it. */
    void jumpTheHole() {
        hold(RIGHT, 18);
        tap(JUMP_RIGHT);
        frames(16);
    }

    /** The first enemy of a lane. */
    Walker enemy(int lane) throws Exception {
        return stage().lanes[lane].projectiles[0];
    }

    Stage stage() throws Exception {
        return (Stage) field("levelScreen").get(canvas);
    }

    /** Chooses the menu's current row and runs the frames until the level it opens is built. */
    Stage enter() throws Exception {
        tap(FIRE);
        // State 4 is the running level; up to 20 frames to reach it.
        until(4, 20);
        frames(1);
        return stage();
    }

    /** Plays level n from its first frame, its opening message run through. */
    Stage level(int n) throws Exception {
        toMenu();
        if (n < 6) {
            // Below 6, Play starts straight at the level set as progress.
            canvas.progress = (char) n;
        } else {
            // the later levels' list: rows for levels 6, 8, 9 and 7
            canvas.progress = 10;
            // At progress 10, row 1 opens the later levels' list. The row index is the level's
            // place in "6897": 6 → 0, 8 → 1, 9 → 2, 7 → 3.
            choose(1);
            for (int row = "6897".indexOf('0' + n); row > 0; row--) tap(DOWN);
        }
        // Level state 0 lasts while the opening message runs.
        Stage s = enter();
        while (s.state == 0) frames(1);
        return s;
    }
}
