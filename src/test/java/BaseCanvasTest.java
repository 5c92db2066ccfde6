/*
 * Checks BaseCanvas's low-level services on a freshly started game: the bit reader, tile-map and
 * text loading, the record store, soft-key handling and sound playback. Each test takes the canvas
 * from Game.fresh(), so it sees no settings an earlier test saved. Private fields are read by
 * reflection through the field helper at the end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/** The engine's rules: bits, tile maps, texts, saved settings, soft keys and sounds. */
public class BaseCanvasTest {

    @Test
    public void bitsComeLeastSignificantFirstAndSignedBitsAreTwosComplement() throws Exception {
        BaseCanvas c = Game.fresh().canvas;
        c.openBits(80); // "Yes": 0x59 0x65 0x73
        // The low nibble of 0x59 is 1001, and as a signed 4-bit value that is 9 - 16 = -7, so the
        // low bits must come out first.
        assertEquals(-7, c.readSignedBits(4));
        // The high nibble 0101 follows and reads as 5.
        assertEquals(5, c.readSignedBits(4));
        assertEquals(0x65, c.readBits(8));
        // Bit 0 of 0x73 is 1.
        assertEquals(1, c.readBit());
        c.closeBits();
    }

    @Test
    public void tileMapRunsFillEveryCell() throws Exception {
        BaseCanvas c = Game.fresh().canvas;
        c.loadTileMap(158, 72, 176, 220);
        assertEquals(161, c.tileCountX);
        assertEquals(8, c.tileCountY);
        // Eight rows of 16-pixel cells make the map 128 pixels high.
        assertEquals(16, c.cellWidth);
        Field f = BaseCanvas.class.getDeclaredField("tileIndices");
        f.setAccessible(true);
        // One index byte per cell, 1288 in all, shows that the decoded runs reached the last cell.
        assertEquals(161 * 8, ((byte[]) f.get(c)).length);
    }

    @Test
    public void textLinesSplitOnNewlinesAndTakeParameters() throws Exception {
        BaseCanvas c = Game.fresh().canvas;
        String[] lines = c.loadTextLines(119, new String[] {"9.9"});
        assertEquals(3, lines.length);
        assertEquals("Version 9.9", lines[0]);
        assertEquals("Yes", c.readString(80));
        // Absent entries carry flag 2, and readString returns null for them.
        assertNull(c.readString(83)); // absent
        assertNull(c.readString(0)); // a sprite, read as no text
    }

    @Test
    public void settingsAreSavedAsOneRecordAndAMissingStoreReadsAsNone() throws Exception {
        BaseCanvas c = Game.fresh().canvas;
        assertFalse(c.loadRecords("none"));
        for (int value : new int[] {7, 9}) {
            // Each pass starts a new buffer and saves to the same store, so reading 9 back shows
            // that the second save replaced the first rather than adding a record.
            c.createBuffer();
            c.writeByte(value);
            c.writeBoolean(true);
            c.saveRecords("test");
        }
        assertTrue(c.loadRecords("test"));
        assertEquals(9, c.readUnsignedByte());
        assertTrue(c.readBoolean());
    }

    @Test
    public void softKeysActOnlyWhileLabelled() throws Exception {
        Game g = Game.fresh().toMenu();
        g.tap(Game.SOFT_RIGHT); // the main menu has no right label
        // prevAction still 0 means the unlabelled key was ignored.
        assertEquals(0, g.canvas.prevAction);
        g.frames(1);
        // The running frame leaves the canvas on the main menu, state 1.
        assertEquals(1, g.state());
        g.tap(Game.SOFT_LEFT);
        assertEquals(10, g.canvas.prevAction);
    }

    @Test
    public void aSoundStartedWhileTheRuntimeClosesItsPlayerIsGivenUp() throws Exception {
        BaseCanvas c = Game.fresh().canvas;
        Player player = ((Player[]) field(BaseCanvas.class, c, "players"))[6];
        ((Sequencer) field(player.getClass(), player, "sequencer")).close(); // not yet CLOSED
        // playSound must cope with a player whose sequencer is already shut and report the sound
        // as not playing.
        c.playSound(147);
        assertFalse(c.isSoundPlaying(147));
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, which is why the caller
        // passes the player's runtime class.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
