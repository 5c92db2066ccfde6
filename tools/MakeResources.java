import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The project's resource tool, run by the build: turns the readable files in src/main/data into
 * what the game loads from its jar, in the layout BaseCanvas reads.
 * - resource.bin: a table of 163 little-endian 16-bit offsets, then entries 0..161, each a flag
 *   byte and its data (flag 2 marks an absent entry; sprites keep flag 2 too, as their alpha bit).
 * - /rNNNN.png: one flat-colour placeholder image per sprite, NNNN the id in octal.
 * Usage: java MakeResources.java DATA_DIR OUTPUT_DIR
 */
public class MakeResources {

    /**
     * 163 offsets for 162 entries: the last offset marks where the last entry ends, so each
     * entry's length is the next offset minus its own.
     */
    static final int ENTRIES = 162;
    static final byte[][] entries = new byte[ENTRIES][];

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (String[] f : lines(data.resolve("texts.txt"), 2)) {
            // A literal backslash-n in texts.txt becomes a newline, which loadTextLines splits on.
            // Text must be ASCII.
            entries[Integer.parseInt(f[0])] = entry(0, f[1].replace("\\n", "\n").getBytes(StandardCharsets.US_ASCII));
        }
        for (String[] f : lines(data.resolve("sprites.txt"), 6)) {
            // f[1] and f[2] are the frame columns and rows, and f[3] and f[4] one frame's size.
            // The image holds every frame.
            int id = Integer.parseInt(f[0]), columns = Integer.parseInt(f[1]), rows = Integer.parseInt(f[2]);
            int width = Integer.parseInt(f[3]) * columns, height = Integer.parseInt(f[4]) * rows;
            entries[id] = new byte[] {2, (byte) columns, (byte) rows};
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int colour = Integer.parseInt(f[5], 16);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    image.setRGB(x, y, colour);
            // The file is named by the id in octal: id 10 becomes r0012.png.
            ImageIO.write(image, "png", out.resolve(String.format("r%04o.png", id)).toFile());
        }
        for (String[] f : lines(data.resolve("sounds.txt"), 3)) {
            entries[Integer.parseInt(f[0])] = entry(0, midi(Integer.parseInt(f[1]), Integer.parseInt(f[2])));
        }
        levels(lines(data.resolve("levels.txt"), 0));

        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        // The first entry starts right after the table, at 163 × 2 = 326.
        int offset = (ENTRIES + 1) * 2;
        for (int i = 0; i <= ENTRIES; i++) {
            bin.write(offset & 0xff);
            bin.write(offset >> 8);
            if (i < ENTRIES) {
                // Filled before its offset is added, so an absent entry takes one byte.
                if (entries[i] == null) entries[i] = new byte[] {2};
                offset += entries[i].length;
            }
        }
        // Offsets are 16 bits.
        if (offset > 0xffff) throw new IOException("resource.bin is over 64 KiB");
        for (byte[] e : entries) bin.write(e);
        Files.write(out.resolve("resource.bin"), bin.toByteArray());
    }

    /** The non-blank, non-comment lines of a file, split on white space into at most max fields. */
    static List<String[]> lines(Path file, int max) throws IOException {
        List<String[]> result = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            // max caps the fields, so the last keeps its spaces: "80 Yes no" gives "80" and "Yes
            // no". With 0 there is no cap.
            result.add(line.trim().split("\\s+", max));
        }
        return result;
    }

    static byte[] entry(int flags, byte[] body) {
        byte[] e = new byte[body.length + 1];
        e[0] = (byte) flags;
        System.arraycopy(body, 0, e, 1, body.length);
        return e;
    }

    /** A standard MIDI file (format 0, 96 ticks a quarter at 120 bpm) holding one note. */
    static byte[] midi(int note, int millis) {
        // 120 bpm makes a quarter 500 ms: 250 ms is 48 ticks.
        int ticks = millis * 96 / 500;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, note on, velocity 100.
        track.write(0); track.write(0x90); track.write(note); track.write(100);
        // Over 127 ticks the delta takes two variable-length bytes: 200 ticks become 0x81 0x48.
        if (ticks > 127) track.write(0x80 | ticks >> 7);
        track.write(ticks & 0x7f); track.write(0x80); track.write(note); track.write(0);
        // Delta 0, end-of-track meta event.
        track.write(0); track.write(0xff); track.write(0x2f); track.write(0);
        int n = track.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header: length 6, format 0, one track, 96 ticks a quarter. Then the track's length,
        // big-endian.
        file.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k',
                (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        file.writeBytes(track.toByteArray());
        return file.toByteArray();
    }

    /**
     * levels.txt: a "level N cells W lanes L" line starts a level (W 16-pixel cells across, 64 * (L + 1)
     * pixels high); its object lines follow, each a section name then its numbers, a y given as
     * "lane dy" (dy pixels above that lane's floor). Writes the tile map 152 + N and, but for level 6,
     * the objects entry Stage.loadLevel reads (132 + N for levels up to 5 and 9's 140, 138 + N - 7 for 7, 8).
     */
    static void levels(List<String[]> lines) {
        String[] sections = {"primary", "enemy", "secondary", "overlay", "unused", "platform"};
        int[][] fieldBits = {{6, 12, 12}, {6, 12, 12, 12, 12}, {6, 12, 12, 12, 12}, {6, 12, 12}, {6, 12, 12, 12, 12, 12, 12}, {6, 12, 12, 12, 12, 12}};
        int start = 0;
        while (start < lines.size()) {
            String[] head = lines.get(start);
            int level = Integer.parseInt(head[1]), cells = Integer.parseInt(head[3]), lanes = Integer.parseInt(head[5]);
            // One lane gives 128 pixels and, below, 128 / 16 = 8 rows of cells.
            int height = 64 * (lanes + 1);
            // A level's lines run to the next "level" line.
            int end = start + 1;
            while (end < lines.size() && !lines.get(end)[0].equals("level")) end++;
            entries[152 + level] = tileMap(cells, height / 16);
            // Level 6 gets a tile map but no objects entry.
            if (level != 6) {
                Bits bits = new Bits();
                // Seven sections are written. The seventh's name, "", matches no line, so its
                // count is 0 and fieldBits is never read for it.
                for (int s = 0; s <= sections.length; s++) {
                    // section 7 (a second list of moving platforms) is left empty
                    String name = s < sections.length ? sections[s] : "";
                    int count = 0;
                    for (int i = start + 1; i < end; i++) if (lines.get(i)[0].equals(name)) count++;
                    // A count takes 8 bits, so a section holds at most 255 objects.
                    bits.write(count, 8);
                    for (int i = start + 1; i < end; i++) {
                        String[] f = lines.get(i);
                        if (!f[0].equals(name)) continue;
                        // x and y take 12 bits each, up to 4095. y is measured from the top: with
                        // 192 pixels high, lane 1 and dy 0 give 192 - 64 = 128. Fields after dy
                        // start at f[5].
                        int[] sizes = fieldBits[s];
                        // f: name kind x lane dy rest...
                        bits.write(Integer.parseInt(f[1]), sizes[0]);
                        bits.write(Integer.parseInt(f[2]), sizes[1]);
                        bits.write(height - 64 * Integer.parseInt(f[3]) - Integer.parseInt(f[4]), sizes[2]);
                        for (int k = 3; k < sizes.length; k++) bits.write(Integer.parseInt(f[k + 2]), sizes[k]);
                    }
                }
                // Levels 0 to 5 go to 132 to 137, 7 and 8 to 138 and 139, and 9 to 140.
                entries[level == 9 ? 140 : level > 6 ? 138 + level - 7 : 132 + level] = entry(0, bits.toByteArray());
            }
            start = end;
        }
    }

    /** Every cell tile 0: the header, then runs of the marker 3, a count less 3 and the value. */
    static byte[] tileMap(int columns, int rows) {
        Bits bits = new Bits();
        bits.write(columns, 8);
        bits.write(rows, 8);
        bits.write(2, 8);
        bits.write(8, 8);
        bits.write(0, 16);
        // A run is the 2-bit marker 3, its length less 3 in 8 bits (3 to 258 cells), then a 2-bit
        // 0. Fewer than three cells are written one 2-bit 0 each. 1288 cells take four runs of
        // 258, then one of 256.
        for (int left = columns * rows; left > 0; ) {
            if (left >= 3) {
                int run = Math.min(left, 258);
                bits.write(3, 2);
                bits.write(run - 3, 8);
                bits.write(0, 2);
                left -= run;
            } else {
                bits.write(0, 2);
                left--;
            }
        }
        return entry(0, bits.toByteArray());
    }

    /** Writes bits least significant first, as BaseCanvas.readBits reads them. */
    static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current, count;

        void write(int value, int n) {
            for (int k = 0; k < n; k++) {
                // Takes value's low n bits, so a negative value is written in two's complement, as
                // readSignedBits expects.
                current |= (value >> k & 1) << count;
                if (++count == 8) {
                    bytes.write(current);
                    current = count = 0;
                }
            }
        }

        byte[] toByteArray() {
            // The last byte is padded with zero bits.
            if (count > 0) write(0, 8 - count);
            return bytes.toByteArray();
        }
    }
}
