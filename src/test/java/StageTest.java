/*
 * Drives single levels to their endings: the countdown running out, losing the last health, falls
 * of one or two lanes, level 1's closing scene at the goal, and the pause menu's quit question.
 * Where needed a test forces a starting value on the Stage. It then runs frames and checks the
 * Stage's state constants and fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A level's rules: the timer, health, falls, the goal's closing scene, pause and quit. */
public class StageTest {

    @Test
    public void theTimerCountsDownAndRunningOutEndsTheLevel() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        s.minutes = 0;
        s.seconds = 2;
        // With 0:02 left, 12 frames take one second off.
        g.frames(12);
        assertEquals(1, s.seconds);
        g.frames(24);
        // 24 more frames run the clock out, and the level moves to STATE_HURT.
        assertEquals(s.STATE_HURT, s.state);
        assertEquals(0, s.minutes);
        g.frames(40);
        // 40 frames later the main menu, state 1, shows.
        assertEquals(1, g.state());
    }

    @Test
    public void losingTheLastHealthEndsTheLevel() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        s.health = 1;
        // With one health point left, the player walks into level 0's enemy.
        g.hold(Game.RIGHT, 53);
        for (int i = 0; i < 100 && s.alive; i++) g.frames(1);
        assertEquals(0, s.health);
        for (int i = 0; i < 10 && s.state == s.STATE_WALK; i++) g.frames(1);
        assertEquals(s.STATE_FALL, s.state);
        // Losing the last health this way leaves endedOnHit false, unlike the two-lane fall below.
        assertFalse(s.endedOnHit);
        g.frames(40);
        assertEquals(1, g.state());
    }

    @Test
    public void aFallOfOneLaneHurtsAndOfTwoEndsTheLevel() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(2);
        g.hold(Game.RIGHT, 19);
        g.frames(20);
        assertEquals(0, s.laneIndex);
        // A one-lane fall on level 2 ends on lane 0 with health 5.
        assertEquals(5, s.health);

        g = Game.fresh();
        s = g.level(3);
        g.hold(Game.RIGHT, 19);
        g.frames(30);
        assertEquals(0, s.health);
        // On level 3 the same walk falls two lanes, which empties health and sets endedOnHit.
        assertTrue(s.endedOnHit);
        assertEquals(s.STATE_FALL, s.state);
    }

    @Test
    public void theGoalOfLevelOnePlaysItsClosingScene() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(1);
        g.beatTheEnemy();
        g.hold(Game.RIGHT, 12);
        assertEquals(s.STATE_DIE, s.state);
        // The test waits up to 200 frames for the scene's phase to change.
        for (int i = 0; i < 200 && s.phase == 0; i++) g.frames(1);
        // By then the player stands with their centre 42 + half a frame width across.
        assertEquals(42 + s.currentSprite.frameWidth / 2, s.posX);
        for (int i = 0; i < 10 && s.state == s.STATE_DIE; i++) g.frames(1);
        assertEquals(s.STATE_JUMP, s.state);
    }

    @Test
    public void theQuitQuestionAnsweredNoReturnsToThePauseMenu() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        g.tap(Game.SOFT_RIGHT);
        // The right soft key also opens the pause menu.
        assertEquals(s.STATE_LAND, s.state);
        g.tap(Game.SOFT_RIGHT);
        assertEquals(s.STATE_WIN, s.state);
        g.tap(Game.SOFT_RIGHT); // no
        // Answering no with the right soft key returns to the pause menu.
        assertEquals(s.STATE_LAND, s.state);
        g.canvas.hideNotify();
        // hideNotify leaves a paused level paused.
        assertEquals(s.STATE_LAND, s.state);
        g.tap(Game.SOFT_LEFT);
        assertEquals(s.STATE_WALK, s.state);
        // The left soft key resumes play and closes the menu.
        assertFalse(s.menuOpen);
    }
}
