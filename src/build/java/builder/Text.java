/*
 * Turns strings into a compact byte code and builds the Words.dat dictionary across the two
 * builder passes. Until freeze runs, encode records each string it sees and writes every character
 * as a literal pair; freeze counts words and code pairs over the recorded strings, fixes word ids
 * and one-byte codes, and builds wordsDat. After that, encode emits word references and one-byte
 * codes, so callers laying out fixed offsets check sizes only when frozen() is true. Table places
 * encoded strings at fixed keys inside one payload.
 */
package builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes strings in the code's compressed-string format (KUtils.readCompressedString) and the
 * Words.dat dictionary it reads. The builder runs every module twice: the first pass only collects
 * the strings (encoded as plain literals), then freeze() picks the dictionary words and the 126
 * one-byte codes from them, and the second pass encodes for real.
 */
final class Text {
    /**
     * Every string passed to encode before freeze, duplicates included; it is never cleared, and
     * nothing is added once frozen.
     */
    private static final List<String> COLLECTED = new ArrayList<>();
    /**
     * Null until freeze; maps a lower-case word to its id 0..4095, in length-then-alphabetical
     * order.
     */
    private static Map<String, Integer> wordIds;
    /**
     * Maps a two-byte code to its one-byte replacement 2..127; empty during the first pass.
     */
    private static final Map<Integer, Integer> ONE_BYTE = new HashMap<>();
    private static byte[] wordsDat;

    private Text() {
    }

    static boolean frozen() {
        return wordIds != null;
    }

    /** The code bytes of s, closed by its 0 terminator. */
    static byte[] encode(String s) {
        if (!frozen()) {
            COLLECTED.add(s);
        }
        List<int[]> pairs = pairs(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] p : pairs) {
            // The pair packed into one int, the same key freeze counted.
            int code = (p[0] << 8) | p[1];
            Integer one = ONE_BYTE.get(code);
            if (one != null) {
                out.write(one);
            } else {
                // The byte values keep the forms apart: 0 ends the string, 1 opens a literal,
                // 2..127 are one-byte codes and 0x80 and above open a word reference.
                out.write(p[0]);
                out.write(p[1]);
            }
        }
        out.write(0);
        return out.toByteArray();
    }

    /** The two-byte codes of s: literals (1, c) and word references. */
    private static List<int[]> pairs(String s) {
        List<int[]> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int end = i;
            while (end < s.length() && isLetter(s.charAt(end))) {
                end++;
            }
            String word = s.substring(i, end);
            // Only letter runs are looked up, and never before freeze; the look-up ignores case,
            // which goes into the flag.
            Integer id = wordIds == null || end == i ? null : wordIds.get(word.toLowerCase());
            int flag = caseFlag(word);
            if (id != null && flag >= 0) {
                char next = end < s.length() ? s.charAt(end) : 0;
                // A following space folds into the reference as flags 3..5. For "Hello world."
                // with both words known, "Hello " becomes flag 4 and "world." flag 6: two pairs in
                // all.
                if (next == ' ') {
                    flag += 3;
                    end++;
                } else if (flag == 0 && next == '.') {
                    flag = 6;
                    end++;
                } else if (flag == 0 && next == ',' && end + 1 < s.length() && s.charAt(end + 1) == ' ') {
                    flag = 7;
                    end += 2;
                }
                // Bits 4..6 hold the flag and the low nibble the id's top four bits, so ids must
                // stay below 4096.
                out.add(new int[] {0x80 | (flag << 4) | (id >> 8), id & 0xFF});
                i = end;
            } else {
                // An unknown or mixed-case letter run is written whole as literals; a non-letter
                // is a single literal.
                int last = Math.max(end, i + 1);
                for (; i < last; i++) {
                    char c = s.charAt(i);
                    // A character above 0xFF would not fit the literal's one byte.
                    if (c > 0xFF) {
                        throw new IllegalArgumentException("not Latin-1: '" + c + "' in \"" + s + "\"");
                    }
                    out.add(new int[] {1, c});
                }
            }
        }
        return out;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** 0 lower case, 1 capitalised, 2 all capitals, -1 mixed (written as literals). */
    private static int caseFlag(String w) {
        if (w.equals(w.toLowerCase())) {
            return 0;
        }
        String rest = w.substring(1);
        // A single letter such as "A" counts as capitalised, since its rest is empty.
        if (Character.isUpperCase(w.charAt(0)) && rest.equals(rest.toLowerCase())) {
            return 1;
        }
        // E.g. "hELLO" gives -1: not lower case, first letter not upper case, not all capitals.
        return w.equals(w.toUpperCase()) ? 2 : -1;
    }

    /** Picks the dictionary from every collected string, then the 126 commonest code pairs. */
    static void freeze() {
        Map<String, Integer> count = new TreeMap<>();
        for (String s : COLLECTED) {
            for (String w : s.split("[^A-Za-z]+")) {
                // Single letters never enter the dictionary; 31 is the longest length group
                // Words.dat holds.
                if (w.length() >= 2 && w.length() <= 31 && caseFlag(w) >= 0) {
                    count.merge(w.toLowerCase(), 1, Integer::sum);
                }
            }
        }
        // Most saved bytes first, within the 4096 word ids and the 32 KiB of short offsets.
        List<String> words = new ArrayList<>(count.keySet());
        // Descending by occurrences times length; ties keep the TreeMap's alphabetical order, as
        // the sort is stable.
        words.sort((a, b) -> count.get(b) * b.length() - count.get(a) * a.length());
        List<String> kept = new ArrayList<>();
        // The 252-byte header plus the 31 group terminators.
        int size = 252 + 31;
        for (String w : words) {
            // A word that does not fit is skipped, yet later, shorter words may still be kept.
            if (kept.size() < 4096 && size + w.length() < 32000) {
                kept.add(w);
                size += w.length();
            }
        }
        // Ids follow length, then alphabet, the same order in which the length groups below write
        // the words.
        kept.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        wordIds = new LinkedHashMap<>();
        for (String w : kept) {
            wordIds.put(w, wordIds.size());
        }
        Map<Integer, Integer> pairCount = new HashMap<>();
        for (String s : COLLECTED) {
            // Pairs are recounted with word ids set, so references compete with literals for the
            // one-byte codes.
            for (int[] p : pairs(s)) {
                pairCount.merge((p[0] << 8) | p[1], 1, Integer::sum);
            }
        }
        List<Integer> common = new ArrayList<>(pairCount.keySet());
        // Most frequent first, ties by the smaller code, so the choice does not depend on HashMap
        // order.
        common.sort((a, b) -> pairCount.get(b) - pairCount.get(a) != 0 ? pairCount.get(b) - pairCount.get(a) : a - b);
        byte[] header = new byte[252];
        for (int b = 2; b < 128 && b - 2 < common.size(); b++) {
            int code = common.get(b - 2);
            ONE_BYTE.put(code, b);
            // High bytes go to 0..125 and low bytes to 126..251: the code for byte 2 has its high
            // byte at 0 and its low byte at 126. With fewer than 126 distinct pairs the rest stays
            // zero.
            header[b - 2] = (byte) (code >> 8);
            header[b + 124] = (byte) code;
        }
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        dat.writeBytes(header);
        // One group per length 1..31, the words concatenated without separators and closed by a 0;
        // the length-1 group stays empty, as freeze keeps no single letters.
        for (int len = 1; len < 32; len++) {
            for (String w : kept) {
                if (w.length() == len) {
                    dat.writeBytes(w.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                }
            }
            dat.write(0);
        }
        wordsDat = dat.toByteArray();
    }

    static byte[] wordsDat() {
        return wordsDat;
    }

    /**
     * A type-11 string file whose strings sit at fixed keys: string k is read from payload offset
     * k + 1 and must end before the next offset read, next key + 1 (the byte at a key is never read).
     */
    static final class Table {
        private final String name;
        /**
         * Maps a key to {label, text}, sorted so each string's room follows from the next key.
         */
        private final TreeMap<Integer, String[]> strings = new TreeMap<>();

        Table(String name) {
            this.name = name;
        }

        void put(int key, String label, String text) {
            if (strings.put(key, new String[] {label, text}) != null) {
                throw new IllegalStateException(name + ": key " + key + " given twice");
            }
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, String[]> e : strings.entrySet()) {
                int key = e.getKey();
                byte[] code = encode(e.getValue()[1]);
                Integer next = strings.higherKey(key);
                // E.g. keys 10 and 16: string 10 is read from offset 11 and may use 6 bytes,
                // 11..16, terminator included, since string 16 starts at 17. The last key has no
                // limit.
                int room = next == null ? Integer.MAX_VALUE : next - key;
                // Enforced only once frozen; in the first pass the longer literal code is cut to
                // fit instead.
                if (frozen() && code.length > room) {
                    throw new IllegalStateException(name + ": string " + e.getValue()[0] + " (key " + key
                            + ") takes " + code.length + " bytes, room " + room + ": \"" + e.getValue()[1] + "\"");
                }
                // Zero-pads up to the read offset key + 1, filling any gap after a shorter
                // previous string.
                while (out.size() < key + 1) {
                    out.write(0);
                }
                // Truncating keeps the first-pass layout intact; once frozen, the check above
                // means the whole code fits.
                out.write(code, 0, Math.min(code.length, next == null ? code.length : next + 1 - out.size()));
            }
            return out.toByteArray();
        }

        /** A string file of "@KEY NAME" heads, each followed by its text lines. */
        static byte[] read(File f) throws IOException {
            Table table = new Table(f.getName());
            String[] head = null;
            StringBuilder text = new StringBuilder();
            // Read as Latin-1, matching the encoder's one-byte literals.
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
                // Comment lines are not trimmed, so only a "#" in the first column skips a line.
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("@")) {
                    if (head != null) {
                        // Each new head stores the previous one; text before the first head is
                        // discarded.
                        table.put(Integer.parseInt(head[0].substring(1)), head[1], text.toString());
                    }
                    head = line.trim().split("\\s+");
                    text.setLength(0);
                } else {
                    // Lines are joined with newlines; blank lines right after a head are dropped,
                    // since nothing is appended yet, while later ones keep their newline.
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
            // The last head has no head after it, so it is stored here.
            table.put(Integer.parseInt(head[0].substring(1)), head[1], text.toString());
            return table.bytes();
        }
    }
}
