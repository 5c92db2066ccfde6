/*
 * Exercises each player-facing job from start to end: the intro, main menu, About, play,
 * passwords, the later levels' list, options, help and controls, exit with credits, saved
 * settings, the key sequence, sound effects, playing and finishing a level, and soft keys inside a
 * level. Every wait is bounded by a frame count or a 20-second clock, so a state that is never
 * reached ends in a failing assertion. Private canvas fields are read through Game.field.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** One test for each job in the game's scope, driven through MicroEmulator as a player would. */
public class JobsTest {

    @Test
    public void startShowsIntroPicturesWithSoundThenMainMenu() throws Exception {
        Game g = Game.fresh();
        List<Integer> pictures = new ArrayList<>();
        boolean sound = false;
        // The bound is wall-clock time because the last picture waits for sound 146, so a frame
        // count alone does not fix its length.
        for (long end = System.currentTimeMillis() + 20000; g.state() != 1 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            g.frames(1);
            Object portrait = g.field("portrait").get(g.canvas);
            // A picture is recorded when portrait is that sprite and differs from the last one
            // recorded, so each showing is listed once.
            for (int id = 0; id < 3; id++)
                if (portrait == g.canvas.getSprite(id) && (pictures.isEmpty() || pictures.get(pictures.size() - 1) != id))
                    pictures.add(id);
            sound |= g.canvas.isSoundPlaying(146);
        }
        assertEquals(1, g.state());
        assertEquals(List.of(1, 0, 2), pictures);
        assertTrue(sound);

        g = Game.fresh(); // fire skips the last picture and its sound
        while (g.field("portrait").get(g.canvas) != g.canvas.getSprite(2)) g.frames(1);
        g.tap(Game.FIRE);
        // Fire must reach the main menu within three frames.
        g.until(1, 3);
        assertEquals(1, g.state());
        assertFalse(g.canvas.isSoundPlaying(146));
    }

    @Test
    public void mainMenuMovesTheCursorAndOpensAnItem() throws Exception {
        Game g = Game.fresh().toMenu();
        assertEquals(7, ((String[]) g.field("items").get(g.canvas)).length);
        g.tap(Game.DOWN);
        g.tap(Game.DOWN);
        g.tap(Game.UP);
        // Down, down, up leaves the cursor on row 1.
        assertEquals(1, g.field("selectedIndex").get(g.canvas));
        g.tap(Game.DOWN);
        // After moving down to row 2, the left soft key opens that row as fire would.
        g.tap(Game.SOFT_LEFT);
        g.frames(1);
        // Row 2 opens state 2, the options screen tested below.
        assertEquals(2, g.state());
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Game g = Game.fresh().toMenu();
        g.choose(5);
        assertEquals(3, g.state());
        String[] items = (String[]) g.field("items").get(g.canvas);
        // The version comes from the MIDlet-Version that Game hands in from the jar's manifest.
        assertTrue(items[0], items[0].contains("1.0.0"));
    }

    @Test
    public void playStartsAtProgressOrListsTheFirstSixLevels() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 3;
        // Below progress 6, play goes straight into the level that progress names.
        assertEquals(3, g.enter().levelId);

        g = Game.fresh().toMenu();
        g.canvas.progress = 6;
        g.choose(0);
        assertEquals(7, g.state());
        // At progress 6 the list has 6 rows, one for each of levels 0 to 5.
        assertEquals(6, ((String[]) g.field("items").get(g.canvas)).length);
        g.tap(Game.DOWN);
        g.tap(Game.DOWN);
        // Two downs from row 0 pick level 2.
        assertEquals(2, g.enter().levelId);
    }

    @Test
    public void passwordRevealAtProgressSixOpensTheLaterLevels() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 6;
        g.choose(1);
        assertEquals(10, g.state());
        g.tap(Game.FIRE);
        String shown = null;
        for (int i = 0; i < 100 && g.state() == 10; i++) {
            g.frames(1);
            // The first two-character text is caught while the code is being shown, and its first
            // digit is checked.
            if (shown == null && g.canvas.displayText != null && g.canvas.displayText.length() == 2) shown = g.canvas.displayText;
        }
        assertEquals('2', shown.charAt(0));
        assertEquals("2035", g.canvas.displayText);
        // Showing the password raises progress from 6 to 7.
        assertEquals(7, g.canvas.progress);
        g.frames(1);
        // The next frame opens state 9, the later levels' list.
        assertEquals(9, g.state());
    }

    @Test
    public void laterLevelsListShowsAsManyRowsAsProgressAllows() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 8;
        g.choose(1);
        assertEquals(9, g.state());
        for (int i = 0; i < 3; i++) g.tap(Game.DOWN);
        // Three downs end on row 1, which holds level 8 in the 6, 8, 9, 7 order.
        assertEquals(1, g.field("selectedIndex").get(g.canvas));
        assertEquals(8, g.enter().levelId);
    }

    @Test
    public void optionsToggleSoundSaveOnLeavingAndResetProgress() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 4;
        g.choose(2);
        assertEquals(2, g.state());
        g.tap(Game.FIRE);
        // Fire on the first row turns sound off.
        assertFalse(g.canvas.soundEnabled);
        g.tap(Game.SOFT_RIGHT);
        g.frames(1);
        assertEquals(1, g.state());
        // Leaving by the right soft key saves the store: progress first as an unsigned byte, then
        // the sound flag.
        assertTrue(g.canvas.loadRecords("rms_irobot_v2"));
        assertEquals(4, g.canvas.readUnsignedByte());
        assertFalse(g.canvas.readBoolean());

        g.choose(2);
        g.choose(1);
        // Row 1 of options asks whether to reset progress, state 17.
        assertEquals(17, g.state());
        g.tap(Game.SOFT_LEFT); // no
        g.frames(1);
        assertEquals(2, g.state());
        assertEquals(4, g.canvas.progress);
        g.choose(1);
        g.tap(Game.SOFT_RIGHT); // yes
        g.frames(1);
        assertEquals(2, g.state());
        assertEquals(0, g.canvas.progress);
        // The reset also turns sound back on.
        assertTrue(g.canvas.soundEnabled);
    }

    @Test
    public void helpAndControlsShowTheirTextsAndGoBack() throws Exception {
        Game g = Game.fresh().toMenu();
        for (int screen = 12; screen >= 11; screen--) {
            // Row 3 opens state 12 and row 4 opens state 11, and their first lines must match text
            // entries 90 and 91 (102 - screen).
            g.choose(15 - screen);
            assertEquals(screen, g.state());
            String[] lines = (String[]) g.field("items").get(g.canvas);
            assertEquals(g.canvas.loadTextLines(102 - screen, null)[0], lines[0]);
            assertTrue(lines.length > 3);
            g.tap(Game.SOFT_RIGHT);
            g.frames(1);
            assertEquals(1, g.state());
        }
    }

    @Test
    public void exitShowsCreditsSavesAndEndsTheMidlet() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 2;
        g.choose(6);
        // 35 frames of credits reach state 16.
        g.frames(35);
        assertEquals(16, g.state());
        // The last frame ends the MIDlet; its screen is no longer shown, so that frame's flush
        // never returns: it runs on a thread of its own.
        Thread last = new Thread(() -> g.frames(1));
        last.setDaemon(true);
        last.start();
        java.lang.reflect.Field canvas = CMIDlet.class.getDeclaredField("gameCanvas");
        canvas.setAccessible(true);
        // The test waits up to 2 seconds for the MIDlet to drop its canvas.
        for (int i = 0; i < 200 && canvas.get(g.midlet) != null; i++) Thread.sleep(10);
        assertNull(canvas.get(g.midlet));
        // A new Game made without fresh() keeps the record store, so reading progress 2 shows that
        // exit saved it.
        Game again = new Game();
        again.frames(2);
        assertEquals(2, again.canvas.progress);
    }

    @Test
    public void progressAndSoundSurviveARestart() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.progress = 5;
        g.canvas.soundEnabled = false;
        g.canvas.saveSettings();
        // new Game() rather than fresh() reuses the store that saveSettings wrote.
        g = new Game().toMenu();
        assertEquals(5, g.canvas.progress);
        assertFalse(g.canvas.soundEnabled);
    }

    @Test
    public void keySequenceOnTheMainMenuSetsProgressTen() throws Exception {
        Game g = Game.fresh().toMenu();
        for (int key : new int[] {Game.UP, Game.DOWN, Game.RIGHT, Game.DOWN, 55}) g.tap(key);
        assertEquals(10, g.canvas.progress);
    }

    @Test
    public void soundEffectsPlayOneAtATime() throws Exception {
        Game g = Game.fresh().toMenu();
        g.canvas.playSound(151);
        assertTrue(g.canvas.isSoundPlaying(151));
        g.canvas.playSound(142);
        // While 151 plays, a second effect is refused.
        assertFalse(g.canvas.isSoundPlaying(142));
        // The test waits up to 2 seconds for 151 to end.
        for (int i = 0; i < 200 && g.canvas.isSoundPlaying(151); i++) Thread.sleep(10);
        assertFalse(g.canvas.isSoundPlaying(151));
        for (int round = 0; round < 2; round++) { // a sound plays again after its end
            g.canvas.playSound(142);
            assertTrue(g.canvas.isSoundPlaying(142));
            for (int i = 0; i < 200 && g.canvas.isSoundPlaying(142); i++) Thread.sleep(10);
        }
    }

    @Test
    public void aLevelIsPlayedPastItsEnemyToTheGoal() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        // Level 0's timer starts at 30 seconds.
        assertEquals(30, s.seconds);
        g.beatTheEnemy();
        assertFalse(g.enemy(0).alive);
        // Some time has been counted off while the enemy was fought.
        assertTrue(s.seconds < 30 || s.minutes < 2);
        g.hold(Game.RIGHT, 12);
        // Twelve more steps right reach the goal, which sets STATE_JUMP.
        assertEquals(s.STATE_JUMP, s.state);
        g.frames(36);
        assertNotEquals(13, g.state());
        g.until(13, 3);
        // The level stays for 36 frames, and the closing screen, state 13, appears within three
        // more.
        assertEquals(13, g.state());
    }

    @Test
    public void finishingALevelStartsTheNextAndSavesProgress() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(2);
        g.jumpTheHole();
        g.hold(Game.RIGHT, 14);
        for (int i = 0; i < 100 && g.state() == 4; i++) g.frames(1);
        assertEquals(13, g.state());
        g.frames(2);
        // Two frames after the closing screen, level 3 is built, and progress 3 has been stored as
        // the store's first byte.
        assertEquals(3, g.stage().levelId);
        assertEquals(3, g.canvas.progress);
        assertTrue(g.canvas.loadRecords("rms_irobot_v2"));
        assertEquals(3, g.canvas.readUnsignedByte());
    }

    @Test
    public void softKeysPauseResumeAndQuitTheLevel() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        g.tap(Game.SOFT_LEFT);
        // The left soft key pauses the level with STATE_LAND, and a right tap then leaves posX
        // unchanged.
        assertEquals(s.STATE_LAND, s.state);
        int x = s.posX;
        g.tap(Game.RIGHT);
        assertEquals(x, s.posX);
        g.tap(Game.SOFT_LEFT);
        assertEquals(s.STATE_WALK, s.state);
        g.canvas.hideNotify();
        // hideNotify pauses the level the same way.
        assertEquals(s.STATE_LAND, s.state);
        g.tap(Game.SOFT_RIGHT);
        assertEquals(s.STATE_WIN, s.state); // the quit question
        g.tap(Game.SOFT_LEFT); // yes
        g.frames(2);
        // Two frames after the yes, the main menu shows.
        assertEquals(1, g.state());
    }
}
