/*
 * Turns animations.txt, story.txt and cutscenes.txt into character sheets, animations, cut-scene
 * scripts, font styles and text blobs. build resets the shared static state and then loads the
 * animations first, because content looks up characters by name in RAPPERS. cutscenes.txt is read
 * as a sequence of commands: font lines fill the style table, and scene, page and box each open a
 * new container. Every other line becomes a content record of the most recently opened box. Texts
 * gathered by text() across all scenes go into one shared blob. Fit checks measure strings with
 * the metrics of fonts already stored in Paks and are skipped when a font file is not found there.
 */
package builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the cut scenes and character animations from animations.txt and cutscenes.txt:
 * 28.pak character animations (type 4, external sheets in 31.pak), 28.pak #1 background,
 * 29.pak #56.. scripts (type 125, one per cut-scene take of story.txt, in story order), 29.pak #90
 * font styles, 13.pak #2 texts and #3 font names (type 11, string at offset + 1). The checks keep
 * the rules the CutScene code needs (cutscenes.md section 4).
 */
final class CutScenes {
    private static final Map<String, int[]> RAPPERS = new HashMap<>(); // name -> {anim id, sheet id, actions}
    private static final List<String> FONTS = new ArrayList<>(); // font file of each style
    /**
     * Shared blob of cut-scene strings and the offset of each distinct string; both are rebuilt on
     * every build.
     */
    private static ByteArrayOutputStream texts;
    private static Map<String, Integer> textOffsets;

    private CutScenes() {
    }

    static void build(File data) throws IOException {
        // The static tables persist between calls, so they are cleared to keep a second build from
        // inheriting old characters or fonts.
        RAPPERS.clear();
        FONTS.clear();
        texts = new ByteArrayOutputStream();
        textOffsets = new HashMap<>();
        // Fields: name at 1, animation entry at 2, sheet entry at 3, width 4, height 5, hex colour
        // 6 and action count 7; field 0 is not read.
        for (String[] p : lines(new File(data, "animations.txt"))) {
            int w = num(p[4]);
            int h = num(p[5]);
            int actions = num(p[7]);
            int sheet = Paks.id(31, num(p[3]));
            Paks.put(sheet, 1, Png.blank(w, h, Integer.parseInt(p[6], 16)));
            Paks.put(Paks.id(28, num(p[2])), 4, animation(sheet, w, h, actions));
            RAPPERS.put(p[1], new int[] {Paks.id(28, num(p[2])), sheet, actions});
        }
        // Cut takes in story order; a scene's position in this list picks its script slot.
        List<Integer> cuts = new ArrayList<>();
        for (String[] p : lines(new File(data, "story.txt"))) {
            if (p[1].equals("cut")) {
                cuts.add(num(p[0]));
            }
        }
        ByteArrayOutputStream fontTable = new ByteArrayOutputStream();
        ByteArrayOutputStream fontNames = new ByteArrayOutputStream();
        Map<String, Integer> nameOffsets = new HashMap<>();
        List<List<Page>> scenes = new ArrayList<>();
        List<Integer> sceneNumbers = new ArrayList<>();
        Box box = null;
        for (String[] p : lines(new File(data, "cutscenes.txt"))) {
            // The line is rejoined from whitespace-split tokens, so runs of spaces inside a text
            // become single spaces.
            String line = String.join(" ", p);
            // The current page and box are always the last ones added, so content attaches to
            // whatever the file opened most recently.
            List<Page> pages = scenes.isEmpty() ? null : scenes.get(scenes.size() - 1);
            Page page = pages == null || pages.isEmpty() ? null : pages.get(pages.size() - 1);
            switch (p[0]) {
                case "background":
                    Paks.put(Paks.id(28, 1), 1, Png.blank(num(p[1]), num(p[2]), Integer.parseInt(p[3], 16)));
                    break;
                case "font": {
                    // Style numbers must follow declaration order, since a style's number is its
                    // 1-based position in FONTS.
                    if (num(p[1]) != FONTS.size() + 1) {
                        throw new IllegalArgumentException("fonts must be numbered 1, 2, ...: " + line);
                    }
                    int flags = 0;
                    ByteArrayOutputStream extra = new ByteArrayOutputStream();
                    for (int i = 4; i < p.length; i++) {
                        if (p[i].equals("label")) {
                            // The label option sets flag 4 and adds a second colour after the main
                            // one.
                            flags |= 4;
                            rgb(extra, p[++i]);
                        } else {
                            throw new IllegalArgumentException("unknown font option: " + line);
                        }
                    }
                    // A font name is stored once, with its offset pointing at the 0 byte written
                    // before it.
                    if (!nameOffsets.containsKey(p[2])) {
                        nameOffsets.put(p[2], fontNames.size());
                        fontNames.write(0);
                        fontNames.writeBytes(Text.encode(p[2]));
                    }
                    // Style record: flags, short name offset, colour, then the optional label
                    // colour.
                    fontTable.write(flags);
                    Paks.writeShort(fontTable, nameOffsets.get(p[2]));
                    rgb(fontTable, p[3]);
                    fontTable.writeBytes(extra.toByteArray());
                    FONTS.add(p[2]);
                    break;
                }
                case "scene":
                    sceneNumbers.add(num(p[1]));
                    scenes.add(new ArrayList<>());
                    // A new scene or page clears the current box, so content lines must come after
                    // a box line.
                    box = null;
                    break;
                case "page": {
                    Page pg = new Page();
                    for (int i = 1; i < p.length; i++) {
                        if (p[i].equals("in")) {
                            // Transition codes are packed as enter << 4 | exit in the page header,
                            // with 0 for none.
                            pg.enter = 5;
                        } else if (p[i].equals("out-black")) {
                            pg.exit = 5;
                        } else if (p[i].equals("out-white")) {
                            pg.exit = 6;
                        } else {
                            throw new IllegalArgumentException("unknown page option: " + line);
                        }
                    }
                    pages.add(pg);
                    box = null;
                    break;
                }
                case "box":
                    box = new Box();
                    box.l = num(p[1]);
                    box.t = num(p[2]);
                    box.r = num(p[3]);
                    box.b = num(p[4]);
                    page.boxes.add(box);
                    break;
                default:
                    box.contents.add(content(p, line, box));
            }
        }
        // Every cut take needs a scene, and the following loop rejects any scene that is not a cut
        // take.
        for (int cut : cuts) {
            if (!sceneNumbers.contains(cut)) {
                throw new IllegalArgumentException("cutscenes.txt: no scene " + cut);
            }
        }
        for (int i = 0; i < scenes.size(); i++) {
            int take = cuts.indexOf(sceneNumbers.get(i));
            if (take < 0) {
                throw new IllegalArgumentException("cutscenes.txt: " + sceneNumbers.get(i) + " is not a cut scene in story.txt");
            }
            // Scripts go to consecutive ids from 29752, so the n-th cut take of story.txt gets the
            // n-th script, whatever order the scenes appear in the file.
            Paks.put(29752 + take, 125, script(scenes.get(i), sceneNumbers.get(i)));
        }
        byte[] table = fontTable.toByteArray();
        // The style table is prefixed with its count of styles.
        byte[] styles = new byte[table.length + 1];
        styles[0] = (byte) FONTS.size();
        System.arraycopy(table, 0, styles, 1, table.length);
        Paks.put(29786, 125, styles);
        Paks.put(13314, 11, texts.toByteArray());
        Paks.put(13315, 11, fontNames.toByteArray());
    }

    private static final class Page {
        int enter;
        int exit;
        List<Box> boxes = new ArrayList<>();
    }

    private static final class Box {
        int l;
        int t;
        int r;
        int b;
        List<byte[]> contents = new ArrayList<>();
    }

    /** One content record (cutscenes.md 2.2). */
    private static byte[] content(String[] p, String line, Box box) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (p[0]) {
            case "fill":
                // The type is in the high nibble of the first byte and the flags are in the low
                // bits.
                out.write(0x30);
                rgb(out, p[1]);
                break;
            case "gradient":
                out.write(0x40 | (dir(p[1]) << 2));
                // The second colour in the file is written first.
                rgb(out, p[3]);
                rgb(out, p[2]);
                break;
            case "stripes":
                out.write(0x50 | (dir(p[1]) << 2) | style(p[2]));
                rgb(out, p[3]);
                break;
            case "rays":
                out.write(0x60 | style(p[1]));
                rgb(out, p[2]);
                pair(out, num(p[3]), num(p[4]));
                break;
            case "line": {
                String s = rest(line, 5);
                // Syntax: line font align x y text. The text is everything after the first five
                // words, and the alignment sits in bits 2-3.
                out.write(0x10 | (align(p[2]) << 2));
                out.write(font(p[1]));
                Paks.writeShort(out, text(s));
                pair(out, num(p[3]), num(p[4]));
                checkLine(s, num(p[1]), align(p[2]), num(p[3]), num(p[4]), box, line);
                break;
            }
            case "text": {
                String s = rest(line, 4);
                // Syntax: text font align top|bottom text; bottom sets bit 0.
                out.write(0x20 | (align(p[2]) << 2) | (p[3].equals("bottom") ? 1 : 0));
                out.write(font(p[1]));
                Paks.writeShort(out, text(s));
                checkText(s, num(p[1]), box, line);
                break;
            }
            case "anim":
            case "picture": {
                int[] r = RAPPERS.get(p[1]);
                boolean anim = p[0].equals("anim");
                // at is the index of x: anim has an action number before it, picture does not.
                int at = anim ? 3 : 2;
                boolean flip = p.length > at + 2 && p[at + 2].equals("flip");
                // Rejects unknown characters, extra words after an optional flip, and an action
                // outside 0..actions-1.
                if (r == null || p.length > at + (flip ? 3 : 2) || (anim && (num(p[2]) < 0 || num(p[2]) >= r[2]))) {
                    throw new IllegalArgumentException("cutscenes.txt: bad " + p[0] + ": " + line);
                }
                out.write((anim ? 0x70 : 0x80) | (flip ? 4 : 0));
                // An anim refers to the character's animation entry, a picture to its sheet entry.
                Paks.writeShort(out, anim ? r[0] : r[1]);
                if (anim) {
                    out.write(num(p[2]));
                }
                pair(out, num(p[at]), num(p[at + 1]));
                break;
            }
            default:
                throw new IllegalArgumentException("cutscenes.txt: unknown line: " + line);
        }
        return out.toByteArray();
    }

    /** The whole script of one cut scene: one scene of its pages. */
    private static byte[] script(List<Page> pages, int number) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Page and box counts are written as single bytes, which limits them to 127.
        if (pages.isEmpty() || pages.size() > 127) {
            throw new IllegalArgumentException("scene " + number + ": needs 1..127 pages");
        }
        out.write(1);
        out.write(0);
        out.write(pages.size());
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.boxes.isEmpty() || page.boxes.size() > 127) {
                throw new IllegalArgumentException("scene " + number + " page " + (i + 1) + ": needs 1..127 boxes");
            }
            // Page header: box count in byte 1, transitions in byte 5.
            out.writeBytes(new byte[] {0, (byte) page.boxes.size(), 0, 0, 0, (byte) (page.enter << 4 | page.exit)});
            for (Box box : page.boxes) {
                // A page whose last box is empty never leaves the loading bar (D5).
                if (box.contents.isEmpty() || box.contents.size() > 15) {
                    throw new IllegalArgumentException("scene " + number + " page " + (i + 1) + ": a box needs 1..15 contents");
                }
                // The content count goes in the high nibble, which limits it to 15 per box.
                out.write(box.contents.size() << 4); // no frame
                pair(out, box.l, box.t);
                pair(out, box.r, box.b);
                for (byte[] c : box.contents) {
                    out.writeBytes(c);
                }
            }
        }
        // The whole script must stay below 32768 bytes.
        if (out.size() >= 32768) {
            throw new IllegalArgumentException("scene " + number + ": script too long");
        }
        return out.toByteArray();
    }

    /** One figure: the whole sheet as one module, anchored at the middle of its feet. */
    private static byte[] animation(int sheet, int w, int h, int actions) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1); // external images
        out.write(1);
        Paks.writeShort(out, sheet);
        out.write(0); // 8-bit modules, 8-bit offsets
        // Module bounds relative to the anchor at bottom centre; w=33 gives x from -16 to 17 and y
        // from -h to 0.
        for (int v : new int[] {-w / 2, -h, w - w / 2, 0}) {
            Paks.writeShort(out, v);
        }
        out.write(0); // hotspots
        Paks.writeShort(out, 1);
        // One module covering the whole sheet from 0,0; width and height are single bytes.
        out.writeBytes(new byte[] {0, 0, 0, (byte) w, (byte) h});
        out.writeBytes(new byte[] {1, 0, 0}); // collision type 1: one short
        Paks.writeShort(out, 1);
        out.writeBytes(new byte[] {1, 0, (byte) (-w / 2), (byte) -h, 0});
        Paks.writeShort(out, actions);
        // Every action gets the same 12-byte record.
        for (int a = 0; a < actions; a++) {
            out.writeBytes(new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        return out.toByteArray();
    }

    /** Offset of the string in 13314 (its lead byte), each text stored once. */
    private static int text(String s) {
        // Texts are limited to 250 characters.
        if (s.length() > 250) {
            throw new IllegalArgumentException("cut-scene text over 250 characters: " + s);
        }
        Integer at = textOffsets.get(s);
        if (at == null) {
            // The offset recorded is that of the 0 byte written before the string; the string
            // itself starts one byte later.
            at = texts.size();
            textOffsets.put(s, at);
            texts.write(0);
            texts.writeBytes(Text.encode(s));
            // The check uses the start offset, since the offsets written with writeShort must stay
            // below 32768.
            if (at >= 32768) {
                throw new IllegalArgumentException("cut-scene texts over 32 KiB");
            }
        }
        return at;
    }

    /** Character advances of a font style (KFont.charWidth), or null if the font is not built. */
    private static int[] widths(int font) {
        byte[] fpak = Paks.file(FONTS.get(font - 1));
        if (fpak == null) {
            return null;
        }
        // m is the big-endian int at bytes 2-5 plus one, stepping over the type byte that Fonts
        // puts before the metrics. Widths then sit at m+256+c.
        int m = ((fpak[2] & 0xFF) << 24 | (fpak[3] & 0xFF) << 16 | (fpak[4] & 0xFF) << 8 | (fpak[5] & 0xFF)) + 1;
        int[] w = new int[257];
        for (int c = 0; c < 256; c++) {
            int v = fpak[m + 256 + c];
            // A glyph of width v advances v + 1 pixels; width 0 means the glyph is not drawn and
            // takes no space.
            w[c] = v == 0 ? 0 : v + 1;
        }
        // Fonts stores the style's line height in the slot of code 32 in the first metric table.
        w[256] = fpak[m + 32]; // line height
        return w;
    }

    private static int width(int[] w, String s, int from, int len) {
        int sum = 0;
        for (int i = from; i < from + len; i++) {
            // Only the low byte of each character counts, which fits the ISO-8859-1 reading of the
            // input.
            sum += w[s.charAt(i) & 0xFF];
        }
        return sum;
    }

    /** A single line must fit its box, as placed. */
    private static void checkLine(String s, int font, int align, int x, int y, Box box, String line) {
        int[] w = widths(font);
        if (w == null) {
            return;
        }
        int tw = width(w, s, 0, s.length());
        // align 0 is centred on x, 2 is right-aligned to x, and 1 starts at x. Example: centred at
        // x=60 with width 40 starts at 40 and ends at 80.
        int left = align == 0 ? x - tw / 2 : align == 2 ? x - tw : x;
        // Both the horizontal span and one line height from y must lie inside the box, measured
        // from its top-left.
        if (left < 0 || left + tw > box.r - box.l || y < 0 || y + w[256] > box.b - box.t) {
            throw new IllegalArgumentException("cutscenes.txt: line does not fit its box: " + line);
        }
    }

    /**
     * Runs the word wrap of CutScene.loadPage: a line break it cannot find loops forever (D7, D8),
     * and the block is not clipped, so it must fit the box height.
     */
    private static void checkText(String s, int font, Box box, String line) {
        int[] w = widths(font);
        if (w == null) {
            return;
        }
        int boxW = box.r - box.l;
        int from = 0;
        int to = s.length() - 1;
        // Leading and trailing spaces are left out of the measured span.
        while (from < to && s.charAt(from) == ' ') {
            from++;
        }
        while (to > from && s.charAt(to) == ' ') {
            to--;
        }
        int lines = 1;
        while (width(w, s, from, to + 1 - from) > boxW) {
            int end = to + 1;
            while (width(w, s, from, end - from) > boxW) {
                // Each step searches for a space at or before end - 2, which makes the break point
                // move back.
                end = s.lastIndexOf(' ', end - 2);
                if (end < from) {
                    throw new IllegalArgumentException("cutscenes.txt: the wrap cannot break this text: " + line);
                }
            }
            // The next row starts after the space. Example with every character 1 pixel wide and a
            // 5-pixel box: "aa bb cc" breaks at the space at 5, so the rows are "aa bb" and "cc",
            // giving 2 lines.
            from = end + 1;
            lines++;
        }
        // The wrapped block is as tall as its line count times the line height.
        if (lines * w[256] > box.b - box.t) {
            throw new IllegalArgumentException("cutscenes.txt: text takes " + lines + " lines, too high for its box: " + line);
        }
    }

    private static List<String[]> lines(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        // Lines are read as ISO-8859-1, so each character maps to the one byte that Text and the
        // width tables use.
        for (String l : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                out.add(l.split("\\s+"));
            }
        }
        return out;
    }

    /** The text after the first n words of a line. */
    private static String rest(String line, int n) {
        // Splitting into n + 1 pieces keeps the text after the first n words in one piece, spaces
        // included.
        String[] p = line.split(" ", n + 1);
        if (p.length <= n) {
            throw new IllegalArgumentException("cutscenes.txt: missing text: " + line);
        }
        return p[n];
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static int font(String s) {
        int f = num(s);
        // Styles must be declared before use and may number at most 15.
        if (f < 1 || f > FONTS.size() || f > 15) {
            throw new IllegalArgumentException("cutscenes.txt: no font style " + s);
        }
        return f;
    }

    private static int dir(String s) {
        return s.equals("horizontal") ? 1 : 0;
    }

    private static int style(String s) {
        return s.equals("uneven") ? 1 : 0;
    }

    private static int align(String s) {
        // Any word other than centre or left means right (2).
        return s.equals("centre") ? 0 : s.equals("left") ? 1 : 2;
    }

    private static void rgb(ByteArrayOutputStream out, String hex) {
        int v = Integer.parseInt(hex, 16);
        out.writeBytes(new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    /** Two signed 12-bit values in 3 bytes: X = b0 << 4 | b1 >> 4, Y = (b1 & 0xF) << 8 | b2. */
    private static void pair(ByteArrayOutputStream out, int x, int y) {
        if (x < -2048 || x > 2047 || y < -2048 || y > 2047) {
            throw new IllegalArgumentException("coordinate out of range: " + x + "," + y);
        }
        // Example: x=-5, y=300 gives 0xFF, 0xB1 and 0x2C; the decoded X is 0xFFB, which is -5 as a
        // 12-bit value.
        out.writeBytes(new byte[] {(byte) (x >> 4), (byte) ((x & 0xF) << 4 | (y >> 8) & 0xF), (byte) y});
    }
}
