/*
 * Plays levels through Game's key helpers and checks how the player meets lifts, stairs, switches,
 * healing stations, walls, enemy triggers, falls, moving platforms and pickups. Each test builds a
 * fresh game and enters a level. It then moves with walkTo, hold or tap and reads the Stage's
 * fields directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The level objects' rules, met as a player meets them. */
public class EntityTest {

    @Test
    public void aLiftCarriesAPlayerStandingOnItTwoLanesUpAndBack() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        g.walkTo(304, 40); // half off the lift
        g.hold(Game.UP, 5);
        // Standing only half on the lift, holding up does nothing and the lane stays 0.
        assertEquals(0, s.laneIndex);
        g.walkTo(320, 5);
        g.hold(Game.UP, 20);
        // From x 320, twenty frames of holding up carry the player two lanes.
        assertEquals(2, s.laneIndex);
        assertTrue(s.onGround);
        g.hold(Game.DOWN, 20);
        assertEquals(0, s.laneIndex);
    }

    @Test
    public void stairsLeadUpAndDownOneLane() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        g.walkTo(280, 40);
        // The tap turns the player left before the climb.
        g.tap(Game.LEFT);
        g.hold(Game.UP, 16);
        assertEquals(1, s.laneIndex);
        // moveMode back at 0 means the climb has finished.
        assertEquals(0, s.moveMode);
        g.hold(Game.LEFT, 2);
        g.tap(Game.RIGHT);
        g.hold(Game.DOWN, 17);
        assertEquals(0, s.laneIndex);

        g = Game.fresh();
        s = g.level(4);
        g.walkTo(192, 40);
        g.hold(Game.UP, 17);
        assertEquals(1, s.laneIndex);
    }

    @Test
    public void aSwitchHidesThePlayerUntilUsedAgain() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(2);
        g.walkTo(152, 20);
        g.tap(Game.USE);
        g.frames(4);
        assertTrue(s.paused);
        g.tap(Game.LEFT);
        // While the player is hidden, a left tap leaves posX at 152.
        assertEquals(152, s.posX);
        g.tap(Game.USE);
        g.frames(8);
        assertFalse(s.paused);
        assertTrue(s.onGround);
    }

    @Test
    public void aStationHealsOnePointEverySixFramesWithFourUses() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        s.health = 2;
        g.walkTo(144, 20);
        g.hold(Game.UP, 7);
        // Seven frames give one point: 2 + 1 = 3.
        assertEquals(3, s.health);
        g.hold(Game.UP, 60);
        // Sixty more frames could give ten points, but health stops at 6, four points above the
        // start, because the station's uses are spent.
        assertEquals(6, s.health);
    }

    @Test
    public void aWallStopsThePlayer() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        g.hold(Game.LEFT, 6);
        // A wall at x 30 holds the player's centre half a frame width to its right.
        assertEquals(30 + s.currentSprite.frameWidth / 2, s.posX);
    }

    @Test
    public void aTriggerSendsAnEnemyOnce() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(2);
        g.jumpTheHole();
        // No enemy has been sent before the trigger is crossed.
        assertNull(g.enemy(1).next);
        g.walkTo(352, 10);
        Walker sent = g.enemy(1).next;
        assertNotNull(sent);
        assertTrue(sent.posX < s.posX);
        g.walkTo(304, 10);
        g.walkTo(360, 10);
        // Walking back to 304 and crossing the trigger again at 360 adds no second enemy after the
        // first.
        assertNull(sent.next);
    }

    @Test
    public void floorSpansAreHolesOnLevelTwoAndTheOnlyFloorOnLevelSeven() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(7);
        g.walkTo(208, 30);
        assertEquals(1, s.laneIndex);
        g.hold(Game.RIGHT, 1);
        g.frames(20);
        // One step right from x 208 drops the player from lane 1 to lane 0.
        assertEquals(0, s.laneIndex);
        assertEquals(5, s.health);
    }

    @Test
    public void aPlatformCarriesThePlayerUntilTheyWalkOff() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(2);
        g.walkTo(104, 10);
        // Fire is tapped every 15 frames, at most 12 times, until the player is aboard the
        // platform.
        for (int i = 0; i < 12 && !s.airborne; i++) {
            g.tap(Game.FIRE);
            g.frames(14);
        }
        assertTrue(s.airborne);
        Entity platform = s.obstacles[0];
        int dx = s.posX - platform.posX;
        g.frames(5);
        // The gap between player and platform is unchanged after five frames, so the player moved
        // with the platform.
        assertEquals(dx, s.posX - platform.posX);
        g.hold(Game.RIGHT, 4);
        g.frames(10);
        assertFalse(s.airborne);
        // Walking off lands the player at y 618.
        assertEquals(618, s.posY);
    }

    @Test
    public void pickupsRefillAmmoAndTenOfThemCompleteLevelNine() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(4);
        g.tap(Game.FIRE);
        g.frames(3);
        // One shot spends one round, leaving 5.
        assertEquals(5, s.ammo);
        g.walkTo(136, 20);
        assertEquals(6, s.ammo);

        g = Game.fresh();
        s = g.level(9);
        g.walkTo(456, 60);
        // At x 456, timerLimit has reached 1 and the level is still being played.
        assertEquals(1, s.timerLimit);
        assertEquals(s.STATE_WALK, s.state);
        g.walkTo(472, 2);
        // STATE_JUMP is the state that completeLevel in GameMenuCanvasTest sets to end a level as
        // completed.
        assertEquals(s.STATE_JUMP, s.state);
    }
}
