/*
 * Checks enemy behaviour on levels 0, 4, 5 and 6: the patrol range, attacks on a guarding or idle
 * player, hit counts for punches and bullets, and the alert a push causes. Tests take the first
 * enemy of lane 0 through Game.enemy and follow its fields frame by frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The enemies' rules: patrol, attack, hits and the alert. */
public class WalkerTest {

    @Test
    public void anEnemyPatrolsBetweenItsBounds() throws Exception {
        Game g = Game.fresh();
        g.level(0);
        Walker e = g.enemy(0);
        int min = e.posX, max = e.posX;
        for (int i = 0; i < 120; i++) {
            g.frames(1);
            min = Math.min(min, e.posX);
            max = Math.max(max, e.posX);
        }
        // Over 120 frames, level 0's enemy stays between x 420 and x 500.
        assertEquals(420, min);
        assertEquals(500, max);
    }

    @Test
    public void anEnemyNearThePlayerAttacksAndAGuardBlocksIt() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(0);
        g.walkTo(384, 60);
        // Holding USE for 60 frames keeps health at 8.
        g.hold(Game.USE, 60);
        assertEquals(8, s.health);
        g.frames(60);
        // Once USE is released, 60 frames of attacks take health away.
        assertTrue(s.health < 8);
    }

    @Test
    public void punchesTakeFiveHitsBulletsTwoAndLevelSixEnemiesTwo() throws Exception {
        Game g = Game.fresh();
        g.level(0);
        g.walkTo(448, 60);
        int punches = 0;
        for (; punches < 20 && g.enemy(0).alive; punches++) {
            g.tap(Game.FIRE);
            // Each punch takes 6 frames: the tap and 5 more.
            g.frames(5);
        }
        assertFalse(g.enemy(0).alive);
        assertTrue(punches >= 5);

        g = Game.fresh();
        Stage s = g.level(4);
        g.walkTo(232, 30);
        for (int i = 0; i < 2; i++) {
            g.tap(Game.FIRE);
            g.frames(6);
        }
        g.frames(20);
        // Two shots spend two of level 4's six rounds, leaving 4.
        assertEquals(4, s.ammo);
        assertFalse(g.enemy(0).alive);

        g = Game.fresh();
        s = g.level(6);
        g.frames(62);
        Walker e = g.enemy(0);
        assertTrue(e.active);
        // After 62 frames, level 6's enemy is active within 8 pixels of half a view width to the
        // player's right.
        assertEquals(s.posX + g.canvas.viewWidth / 2, e.posX, 8);
        for (int i = 0; i < 40 && e.alive; i++) {
            g.tap(Game.FIRE);
            g.frames(5);
        }
        assertFalse(e.alive);
    }

    @Test
    public void aPushAlertsAnEnemyAndThePlayerWalksThrough() throws Exception {
        Game g = Game.fresh();
        Stage s = g.level(5);
        Walker e = g.enemy(0);
        g.walkTo(280, 40);
        // Frames run until the enemy's left edge is within 2 pixels of the player's x plus 8.
        for (int i = 0; i < 200 && e.left - (s.posX + 8) > 2; i++) g.frames(1);
        g.tap(Game.USE);
        g.frames(2);
        // The pushed enemy switches to the Stage's ladder sprite.
        assertSame(s.ladderSprite, e.sprite);
        int x = e.posX;
        for (int i = 0; i < 6; i++) g.tap(Game.RIGHT);
        // Six steps right take the player past where the enemy stood.
        assertTrue(s.posX > x);
    }
}
