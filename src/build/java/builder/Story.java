/*
 * Produces the story-order file, a quarter-wave sine table and the songs as pak entries. takes
 * parses and range-checks story.txt into one entry per take; storyFile lays those out with all cut
 * scenes before all battles, each record holding a link to the next take in story order and then
 * its data. Each songs.txt line becomes a one-track MIDI file with a fixed drum pattern and a
 * one-note-per-beat part. lines is also the shared reader the other builders use for
 * comment-stripped data files.
 */
package builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Builds the story file (26.pak #0), the sine table (0.pak #0) and the songs (0.pak #1..#10). */
final class Story {
    /**
     * The story must have exactly this many takes; offsets, links and the final check all rely on
     * it.
     */
    private static final int TAKES = 62;

    private Story() {
    }

    static void build(File data) throws IOException {
        Paks.put(Paks.id(26, 0), 11, storyFile(takes(data)));
        ByteArrayOutputStream sine = new ByteArrayOutputStream();
        for (int d = 0; d <= 90; d++) {
            // 16384 stands for 1.0: d=30 gives 8192 and d=90 gives 16384, which still fits a
            // signed short.
            Paks.writeShort(sine, (int) Math.round(16384 * Math.sin(Math.toRadians(d))));
        }
        // Resource id 0 is pak 0, entry 0.
        Paks.put(0, 125, sine.toByteArray());
        for (String line : lines(new File(data, "songs.txt"))) {
            String[] f = line.split("\\s+");
            // The first field is the whole resource id, so ids below 1024 land in pak 0.
            Paks.put(Integer.parseInt(f[0]), 10, song(f));
        }
    }

    /** Non-empty, non-comment lines of a data file. */
    static List<String> lines(File file) throws IOException {
        List<String> out = new ArrayList<>();
        // Lines are trimmed before the test, so indented comments are skipped too.
        for (String l : Files.readAllLines(file.toPath())) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                out.add(l);
            }
        }
        return out;
    }

    /**
     * The takes of story.txt in story order: null for a cut scene, else the 10 battle bytes
     * (takeID first). Checks what the code needs of each field.
     */
    static List<byte[]> takes(File data) throws IOException {
        List<byte[]> takes = new ArrayList<>();
        for (String line : lines(new File(data, "story.txt"))) {
            String[] f = line.split("\\s+");
            // Takes must be numbered 1, 2, 3 and so on, with no gaps.
            int n = takes.size() + 1;
            if (Integer.parseInt(f[0]) != n) {
                throw new IllegalArgumentException("story.txt: take " + n + " expected: " + line);
            }
            if (f[1].equals("cut") && f.length == 2) {
                takes.add(null);
                continue;
            }
            if (!f[1].equals("battle") || f.length != 11) {
                throw new IllegalArgumentException("story.txt: bad line: " + line);
            }
            byte[] b = new byte[10];
            // Byte 0 is the take number, the same take-id byte a cut scene gets alone in
            // storyFile.
            b[0] = (byte) n;
            for (int i = 1; i < 10; i++) {
                b[i] = (byte) Integer.parseInt(f[i + 1]);
            }
            int type = b[1];
            // Slots each type uses, in order rapper, opponent, rapper partner, opponent partner.
            String used = new String[] {"", "1?00", "1100", "1100", "1010", "1111", "1101", "1111"}[type];
            // Take 2 is further limited to types up to 3 or type 6.
            boolean ok = b[2] >= 0 && b[2] <= 8 && b[3] >= 1 && b[3] <= 10 && b[4] >= 1 && b[4] <= 5
                    && b[5] >= 0 && b[5] <= 25 && (n != 2 || type <= 3 || type == 6);
            for (int i = 0; i < 4; i++) {
                int c = b[6 + i];
                char u = used.charAt(i);
                ok &= u == '1' ? c >= 1 && c <= 8 : u == '0' ? c == 0 : c >= 0 && c <= 8;
            }
            if (!ok) {
                throw new IllegalArgumentException("story.txt: bad battle fields: " + line);
            }
            takes.add(b);
        }
        if (takes.size() != TAKES || takes.get(0) != null) {
            throw new IllegalArgumentException("story.txt: needs 62 takes, the first a cut scene");
        }
        return takes;
    }

    /**
     * typesOffset[12] (only [0] set: where the battle takes start), then the cut-scene takes and
     * the battle takes, each linked to the next take in story order; the last has no link.
     */
    private static byte[] storyFile(List<byte[]> takes) {
        int[] offset = new int[TAKES];
        int pos = 0;
        // Pass 0 places the cut scenes and pass 1 the battles, so every cut scene precedes every
        // battle while links still follow story order.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < TAKES; i++) {
                byte[] b = takes.get(i);
                if ((b != null) == (pass == 1)) {
                    offset[i] = pos;
                    // A 3-byte link (a single 0 for the last take) plus the take-id byte, plus
                    // nine more battle bytes: 4 or 13 bytes, or 2 or 11 for the last take.
                    pos += (i < TAKES - 1 ? 4 : 2) + (b != null ? 9 : 0);
                }
            }
        }
        int battles = 0;
        for (byte[] b : takes) {
            battles += b != null ? 1 : 0;
        }
        if (battles > 28) {
            throw new IllegalArgumentException("story.txt: more than 28 battles");
        }
        // The 24 header bytes are 12 shorts, of which only the first is set.
        byte[] out = new byte[24 + pos];
        // With no battles this stays at the end of the payload; e.g. 40 cut scenes, none of them
        // last, put the first battle at offset 160.
        int firstBattle = pos;
        for (int i = 0; i < TAKES; i++) {
            if (takes.get(i) != null) {
                firstBattle = Math.min(firstBattle, offset[i]);
            }
        }
        out[0] = (byte) (firstBattle >> 8);
        out[1] = (byte) firstBattle;
        for (int i = 0; i < TAKES; i++) {
            int p = 24 + offset[i];
            if (i < TAKES - 1) {
                out[p++] = 1;
                // Link offsets are relative to the end of the 24-byte header, like firstBattle.
                out[p++] = (byte) (offset[i + 1] >> 8);
                out[p++] = (byte) offset[i + 1];
            } else {
                out[p++] = 0;
            }
            byte[] b = takes.get(i);
            if (b != null) {
                System.arraycopy(b, 0, out, p, 10);
            } else {
                // A cut scene's only data byte is its take number.
                out[p] = (byte) (i + 1);
            }
        }
        return out;
    }

    /** A format-0 MIDI file of one 16-beat loop from a songs.txt line. */
    private static byte[] song(String[] f) {
        // Ticks per quarter note, also written as the file's division.
        final int q = 96;
        List<int[]> ev = new ArrayList<>(); // tick, order (offs first), status, data1, data2
        for (int bar = 0; bar < 4; bar++) {
            for (int e = 0; e < 8; e++) {
                // Eighth-note steps through four 4-beat bars: bar 1, step 3 is tick 384 + 144 =
                // 528.
                int t = bar * 4 * q + e * q / 2;
                // A closed hi-hat on the drum channel every eighth; kick and snare follow the x
                // marks of the 8-character fields 2 and 3, repeated in each bar.
                note(ev, t, q / 4, 9, 42, 70);
                if (f[2].charAt(e) == 'x') {
                    note(ev, t, q / 4, 9, 36, 110);
                }
                if (f[3].charAt(e) == 'x') {
                    note(ev, t, q / 4, 9, 38, 100);
                }
            }
        }
        for (int beat = 0; beat < 16; beat++) {
            int n = Integer.parseInt(f[4 + beat]);
            if (n != 0) {
                // Fields 4..19 give one key per beat on channel 0, with 0 as a rest; each note
                // lasts 84 of the beat's 96 ticks.
                note(ev, beat * q, q * 7 / 8, 0, n, 100);
            }
        }
        // At equal ticks note-offs (order 0) sort before note-ons, so a note ending where the same
        // key restarts does not cut off the new one.
        ev.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        // Field 1 is milliseconds per beat: 500 gives 500000 µs, 120 beats per minute, in the
        // tempo meta event.
        int us = Integer.parseInt(f[1]) * 1000;
        trk.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        // Program change on channel 0 to program 38 at tick 0.
        trk.writeBytes(new byte[] {0, (byte) 0xC0, 38});
        int last = 0;
        for (int[] e : ev) {
            delta(trk, e[0] - last);
            last = e[0];
            // Each event repeats its status byte; no running status is used.
            trk.writeBytes(new byte[] {(byte) e[2], (byte) e[3], (byte) e[4]});
        }
        // Pads to exactly 16 beats (1536 ticks) before the end of track so the loop repeats
        // evenly.
        delta(trk, 16 * q - last);
        trk.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter.
        out.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) q});
        out.writeBytes(new byte[] {'M', 'T', 'r', 'k'});
        Paks.writeInt(out, trk.size());
        out.writeBytes(trk.toByteArray());
        return out.toByteArray();
    }

    private static void note(List<int[]> ev, int t, int len, int ch, int key, int vel) {
        // Order 1 for note-on and 0 for note-off, the sort's tie-breaker.
        ev.add(new int[] {t, 1, 0x90 | ch, key, vel});
        ev.add(new int[] {t + len, 0, 0x80 | ch, key, 0});
    }

    /** A MIDI variable-length quantity. */
    private static void delta(ByteArrayOutputStream out, int v) {
        // Writes the 7-bit groups from the highest nonzero one, each with the continuation bit;
        // e.g. 200 gives 0x81 then 0x48. Values up to 2^28-1 fit.
        for (int s = 21; s > 0; s -= 7) {
            if (v >> s != 0) {
                out.write(0x80 | (v >> s) & 0x7F);
            }
        }
        out.write(v & 0x7F);
    }
}
