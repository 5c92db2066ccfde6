/*
 * Checks menu rules that span several levels: the order in which levels follow each other, how
 * progress is kept, the password screen and the key sequence on the main menu. completeLevel ends
 * a level by hand, so a test can step through several levels without playing them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menus' rules: the order of the levels, progress, passwords and the key sequence. */
public class GameMenuCanvasTest {

    /** Ends the running level as completed and returns the level that follows. */
    static int completeLevel(Game g) throws Exception {
        Stage s = g.stage();
        // Setting STATE_JUMP marks the level as completed without playing it.
        s.state = s.STATE_JUMP;
        // Frames run while the closing screen, state 13, shows or the old stage is still current,
        // at most 60 of them.
        for (int i = 0; i < 60 && (g.state() == 13 || g.state() == 4 && (g.stage() == null || g.stage() == s)); i++)
            g.frames(1);
        // A negative result is the menu state reached instead of a new level.
        return g.state() == 4 ? g.stage().levelId : -g.state();
    }

    @Test
    public void laterLevelsFollowInTheOrderSixEightNineSeven() throws Exception {
        Game g = Game.fresh();
        g.level(6);
        g.canvas.progress = 7;
        assertEquals(8, completeLevel(g));
        assertEquals(8, g.canvas.progress);
        assertEquals(9, completeLevel(g));
        assertEquals(7, completeLevel(g));
        assertEquals(10, g.canvas.progress);
        assertEquals(-9, completeLevel(g)); // back to the later levels' list
    }

    @Test
    public void progressOnlyRisesAndTheEndingFollowsLevelFiveAtProgressSix() throws Exception {
        Game g = Game.fresh();
        g.level(4);
        g.canvas.progress = 5;
        assertEquals(5, completeLevel(g));
        assertEquals(5, g.canvas.progress);
        assertEquals(-18, completeLevel(g));
        assertEquals(6, g.canvas.progress);

        g = Game.fresh();
        g.level(5);
        g.canvas.progress = 8;
        assertEquals(-1, completeLevel(g)); // no ending once past it
        assertEquals(8, g.canvas.progress);
    }

    @Test
    public void passwordBelowProgressSixReturnsToTheMenu() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 2;
        g.choose(1);
        g.tap(Game.FIRE);
        for (int i = 0; i < 100 && g.state() == 10; i++) g.frames(1);
        assertTrue(java.util.Arrays.asList("1972", "3128", "2154", "1420").contains(g.canvas.displayText));
        assertEquals(2, g.canvas.progress);
        g.frames(1);
        // The frame after the password returns to the main menu, state 1.
        assertEquals(1, g.state());
    }

    @Test
    public void aWrongKeyRestartsTheKeySequence() throws Exception {
        Game g = Game.fresh().toMenu();
        // LEFT breaks the sequence after UP, DOWN, so it restarts, and 55 (Canvas.KEY_NUM7) at the
        // end does not set progress.
        for (int key : new int[] {Game.UP, Game.DOWN, Game.LEFT, Game.DOWN, Game.RIGHT, Game.DOWN, 55}) g.tap(key);
        assertEquals(0, g.canvas.progress);
        for (int key : new int[] {Game.UP, Game.DOWN, Game.RIGHT, Game.DOWN, 55}) g.tap(key);
        assertEquals(10, g.canvas.progress);
    }
}
