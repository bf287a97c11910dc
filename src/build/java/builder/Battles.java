/*
 * Builds every battle round from its round file and stores the results as pak entries. build
 * handles the rounds in STORY order, and for each one it follows the same steps: it finds the
 * round's story take, reads the file into paragraphs of Line records, and fails on any rule that
 * check finds broken. It then writes deduplicated lyrics, one lyric offset per line, and each
 * line's binary records. The word dictionary fills up across all rounds as encode meets new words,
 * so it is written only after the last round.
 */
package builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the battle rounds from src/main/data/rounds/NN.txt (NN = story number): for round k the
 * lyrics (type 11, pak and entry in LYRICS), the round binary 29.pak #2k and the lyric offsets
 * 29.pak #2k+1 (type 125), and the word dictionary 30.pak #0 (offsets) and #1 (words) shared by
 * all rounds. The layouts are those Battle.loadRoundLyrics reads (battles.md 3.1-3.4).
 */
final class Battles {
    /** Story number of round k, k = 0..27. */
    private static final int[] STORY = {2, 5, 7, 9, 11, 14, 16, 19, 21, 23, 26, 28, 30, 32, 35, 37,
        39, 41, 43, 46, 48, 50, 52, 54, 56, 58, 61, 62};
    /** Lyrics entry of round k as pak * 100 + entry. */
    private static final int[] LYRICS = {2702, 2703, 2704, 2705, 2400, 2706, 2401, 2402, 2403, 2404,
        2405, 2406, 2407, 2500, 2501, 2502, 2503, 2504, 2505, 2506, 2507, 2601, 2602, 2603, 2604,
        2605, 2606, 2607};
    /**
     * Every line must carry exactly this many beat marks.
     */
    private static final int BEATS = 16;
    private static final int MIN_LENGTH = 45;

    private Battles() {
    }

    /**
     * One L line with its B, T and W data; best and good are 1-based word indices, 0 meaning no
     * word is marked.
     */
    private static final class Line {
        String text;
        List<Integer> beats = new ArrayList<>();
        List<int[]> taps = new ArrayList<>();
        List<String> words = new ArrayList<>();
        int best;
        int good;
    }

    static void build(File data) throws IOException {
        Map<Integer, int[]> takes = battleTakes(data);
        Map<String, Integer> dict = new LinkedHashMap<>();
        for (int k = 0; k < STORY.length; k++) {
            int n = STORY[k];
            // Story number 2 gives "rounds/02.txt".
            String name = String.format("rounds/%02d.txt", n);
            int[] take = takes.get(n);
            // Each round's story number must be a battle take, since check needs its type and
            // level.
            if (take == null) {
                throw new IllegalArgumentException("story.txt: take " + n + " must be a battle (" + name + ")");
            }
            List<List<Line>> paras = new ArrayList<>();
            List<Boolean> defence = new ArrayList<>();
            read(new File(data, name), name, paras, defence);
            check(name, n, take, paras, defence);
            ByteArrayOutputStream bin = new ByteArrayOutputStream();
            ByteArrayOutputStream offsets = new ByteArrayOutputStream();
            ByteArrayOutputStream lyrics = new ByteArrayOutputStream();
            Map<String, Integer> at = new HashMap<>();
            // Every lyric offset is stored as the string's start minus one. The first string
            // therefore begins at 1 and has offset 0, which points at this lead byte.
            lyrics.write(0);
            for (List<Line> para : paras) {
                for (Line l : para) {
                    // A text repeated within one round is stored once, and every later use reuses
                    // its offset.
                    Integer off = at.get(l.text);
                    if (off == null) {
                        off = lyrics.size() - 1;
                        at.put(l.text, off);
                        lyrics.writeBytes(Text.encode(l.text));
                    }
                    // One short per line in play order, duplicates included, so offset entry i
                    // belongs to the i-th line of the round.
                    Paks.writeShort(offsets, off);
                    // Words are added to the shared dictionary here, so a word's index depends on
                    // the order in which the rounds and their lines are encoded.
                    encode(l, bin, dict);
                }
            }
            // The pak number is the value divided by 100 and the entry is the remainder, so 2702
            // means pak 27, entry 2.
            Paks.put(Paks.id(LYRICS[k] / 100, LYRICS[k] % 100), 11, lyrics.toByteArray());
            Paks.put(Paks.id(29, 2 * k), 125, bin.toByteArray());
            Paks.put(Paks.id(29, 2 * k + 1), 125, offsets.toByteArray());
        }
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        ByteArrayOutputStream words = new ByteArrayOutputStream();
        // As with the lyrics, each word's offset is one before its first byte.
        words.write(0);
        // dict is insertion-ordered, so the word with index i (counting from 1) is the i-th string
        // written and has the i-th offset.
        for (String w : dict.keySet()) {
            Paks.writeShort(offsets, words.size() - 1);
            words.writeBytes(Text.encode(w));
        }
        // Offsets are written as shorts, so the text blob must stay within 16 bits.
        if (words.size() > 0xFFFF) {
            throw new IllegalStateException("rounds: dictionary over 64 KiB");
        }
        Paks.put(Paks.id(30, 0), 125, offsets.toByteArray());
        Paks.put(Paks.id(30, 1), 11, words.toByteArray());
    }

    /** Story number -> {type, level} of every battle take in story.txt. */
    private static Map<Integer, int[]> battleTakes(File data) throws IOException {
        Map<Integer, int[]> out = new HashMap<>();
        for (byte[] t : Story.takes(data)) {
            if (t != null) {
                // Byte 0 of a take is its story number, byte 1 its type and byte 4 its level; null
                // takes are skipped.
                out.put((int) t[0], new int[] {t[1], t[4]});
            }
        }
        return out;
    }

    /** Reads the P/L/B/T/W lines of one round file (format in its comment lines). */
    private static void read(File file, String name, List<List<Line>> paras, List<Boolean> defence)
            throws IOException {
        List<String> src = Files.readAllLines(file.toPath());
        Line l = null;
        for (int i = 0; i < src.size(); i++) {
            String s = src.get(i);
            String where = name + ":" + (i + 1) + ": ";
            if (s.isBlank() || s.startsWith("#")) {
                continue;
            }
            char c = s.charAt(0);
            // Both the L line and its B and T lines start with a letter and a space. Their mark
            // columns therefore line up with the character indices of the lyric text.
            String rest = s.length() > 2 ? s.substring(2) : "";
            // A line such as "Lx" is rejected; a lone letter is allowed and gets an empty rest.
            if (s.length() > 1 && s.charAt(1) != ' ') {
                throw new IllegalArgumentException(where + "a line starts with one letter and a space");
            }
            if (c == 'P') {
                if (!rest.equals("off") && !rest.equals("def")) {
                    throw new IllegalArgumentException(where + "P off or P def");
                }
                // Opening a paragraph clears the current line, so B, T or W data must follow a
                // fresh L.
                paras.add(new ArrayList<>());
                defence.add(rest.equals("def"));
                l = null;
            } else if (c == 'L') {
                if (paras.isEmpty()) {
                    throw new IllegalArgumentException(where + "L before the first P");
                }
                l = new Line();
                l.text = rest;
                paras.get(paras.size() - 1).add(l);
            } else if (l == null) {
                throw new IllegalArgumentException(where + c + " before its L line");
            } else if (c == 'B' || c == 'T') {
                // Repeated B or T lines for the same L add to what is already there.
                for (int p = 0; p < rest.length(); p++) {
                    char m = rest.charAt(p);
                    if (m != ' ' && m != (c == 'B' ? '*' : '=')) {
                        throw new IllegalArgumentException(where + "unknown mark '" + m + "'");
                    }
                    // A '=' that follows a non-'=' starts a new run of {start, length}, and each
                    // '=' lengthens the last run. Example: "  ===  ==" gives {2,3} and {7,2}.
                    if (m == '=' && (p == 0 || rest.charAt(p - 1) != '=')) {
                        l.taps.add(new int[] {p, 0});
                    }
                    if (m == '=') {
                        l.taps.get(l.taps.size() - 1)[1]++;
                    } else if (m == '*') {
                        l.beats.add(p);
                    }
                }
            } else if (c == 'W') {
                // An empty W line splits into one empty word, which then fails the word pattern.
                for (String w : rest.trim().split("\\s+")) {
                    if (w.startsWith("+") || w.startsWith("~")) {
                        if (w.startsWith("+") ? l.best != 0 : l.good != 0) {
                            throw new IllegalArgumentException(where + "two words marked " + w.charAt(0));
                        }
                        if (w.startsWith("+")) {
                            // The index is stored before the word is added, so it counts from 1: a
                            // "+" on the second word gives best = 2.
                            l.best = l.words.size() + 1;
                        } else {
                            l.good = l.words.size() + 1;
                        }
                        w = w.substring(1);
                    }
                    if (!w.matches("[A-Za-z!?'.,-]{1,9}")) {
                        throw new IllegalArgumentException(where + "bad word \"" + w + "\" (1-9 letters)");
                    }
                    l.words.add(w);
                }
            } else {
                throw new IllegalArgumentException(where + "unknown line");
            }
        }
    }

    /** The constraints of battles.md 3.5 and 3.8; each broken one fails the build. */
    private static void check(String name, int n, int[] take, List<List<Line>> paras, List<Boolean> defence) {
        int type = take[0];
        // max is the number of paragraphs the take type plays: 3 for types 1 and 4, 5 for type 7,
        // 4 for type 6 and for type 5 at story 52, and 6 for any other type. Story 62 needs at
        // least 4 in every case.
        int max = type == 1 || type == 4 ? 3 : type == 7 ? 5 : type == 6 || (type == 5 && n == 52) ? 4 : 6;
        if (paras.size() < max || (n == 62 && paras.size() < 4)) {
            throw new IllegalArgumentException(name + ": type " + type + " plays " + max + " paragraphs, found " + paras.size());
        }
        for (int p = 0; p < paras.size(); p++) {
            // Played mode: only 4 or 6 paragraphs alternate; type 3 starts in defence.
            boolean def = (max == 4 || max == 6) && ((p % 2 == 1) != (type == 3));
            if (n == 62 && p == 3) {
                def = true; // the tutorial's defence test
            }
            // Only the played paragraphs must match their mode; any extra paragraphs still go
            // through the line checks below.
            if ((p < max || n == 62 && p < 4) && def != defence.get(p)) {
                throw new IllegalArgumentException(name + ": paragraph " + (p + 1) + " is played in "
                        + (def ? "defence (P def)" : "offence (P off)"));
            }
            List<Line> para = paras.get(p);
            if (para.size() != 4) {
                throw new IllegalArgumentException(name + ": paragraph " + (p + 1) + " needs 4 lines");
            }
            // Each line reports only the first rule it breaks, in the order below.
            for (int i = 0; i < 4; i++) {
                Line l = para.get(i);
                String where = name + ": paragraph " + (p + 1) + " line " + i + " \"" + l.text + "\": ";
                int len = l.text.length();
                int open = l.text.lastIndexOf('(');
                List<Integer> b = l.beats;
                String err = null;
                if (len > 100) {
                    err = "longer than 100 characters";
                } else if (i > 0 && len < MIN_LENGTH) {
                    // writeLine previews two display rows of the next line, so lines 1-3 must wrap
                    err = "lines 1-3 need at least " + MIN_LENGTH + " characters (two display rows)";
                } else if (b.size() != BEATS) {
                    err = b.size() + " beats, must be " + BEATS;
                } else if (b.get(0) != 0 || b.get(BEATS - 1) != len - 1) {
                    err = "the first beat must be on character 0 and the last on the last character";
                } else if (l.taps.size() > 4) {
                    err = "more than 4 tap runs";
                } else if (!l.taps.isEmpty() && l.taps.get(l.taps.size() - 1)[0] + l.taps.get(l.taps.size() - 1)[1] > len) {
                    err = "taps past the end";
                } else if (open >= 0 && (l.text.indexOf(')') != len - 1 || l.text.indexOf('(') != open || b.get(BEATS - 3) > open)) {
                    err = "the target (...) must end the line and hold at most 2 beats after '('";
                } else if (!defence.get(p) && i == 0 && !l.words.isEmpty()) {
                    err = "a leader line has no words";
                } else if (!defence.get(p) && i > 0 && (open < 0 || l.words.size() < 2 || l.words.size() > 4
                        || l.best == 0 || !l.taps.isEmpty())) {
                    err = "a word line needs a (...) target, 2-4 words with one +best, and no taps";
                } else if (defence.get(p) && (open < 0 || l.words.size() != 2 || l.best + l.good != 0
                        || l.taps.size() < Math.max(2, take[1] - 1))) {
                    err = "a defence line needs a (...) target, 2 unmarked words and " + Math.max(2, take[1] - 1) + "-4 tap runs";
                } else if (n == 62 && p == 0 && i == 0 && l.taps.isEmpty()) {
                    err = "the tutorial's first leader line needs taps";
                } else if (!l.taps.isEmpty() && l.taps.get(0)[0] == 0) {
                    err = "no tap on character 0";
                }
                // The rule applies to consecutive marks, so beats on characters 5 and 6 fail.
                for (int j = 1; err == null && j < b.size(); j++) {
                    if (b.get(j) == b.get(j - 1) + 1) {
                        err = "adjacent beats at " + b.get(j - 1);
                    }
                }
                if (err != null) {
                    throw new IllegalArgumentException(where + err);
                }
            }
        }
    }

    /** One line's BEATS, TAPS and WORDS records (battles.md 3.1). */
    private static void encode(Line l, ByteArrayOutputStream out, Map<String, Integer> dict) {
        // One bit per lyric character, most significant bit first. A 45-character line needs 6
        // bytes, and a beat on character 9 sets 0x40 in byte 1.
        byte[] bits = new byte[(l.text.length() + 7) / 8];
        for (int p : l.beats) {
            bits[p / 8] |= 0x80 >> (p % 8);
        }
        // Each record starts with its length, and the length counts the length byte itself.
        out.write(1 + bits.length);
        out.writeBytes(bits);
        if (l.taps.isEmpty()) {
            // A line without taps still writes a 3-byte record, holding one zero start-length
            // pair.
            out.writeBytes(new byte[] {3, 0, 0});
        } else {
            out.write(1 + 2 * l.taps.size());
            for (int[] t : l.taps) {
                out.write(t[0]);
                out.write(t[1]);
            }
        }
        if (l.words.isEmpty()) {
            out.write(0);
            return;
        }
        // The record length is in the high nibble: 2 header bytes plus 3 per word, so 4 words give
        // 14 (0xE0), and the rule of at most 4 words keeps it within the nibble.
        out.write((2 + 3 * l.words.size()) << 4);
        out.write(l.best << 4 | l.good);
        for (String w : l.words) {
            Integer idx = dict.get(w);
            if (idx == null) {
                // Dictionary indices start at 1 and follow first use across all rounds.
                idx = dict.size() + 1;
                dict.put(w, idx);
            }
            Paks.writeShort(out, idx);
            out.write(1);
        }
    }
}
