/*
 * Builds the front-end resources: the string table from strings.txt, a menu file from menu.txt,
 * one PNG per line of frontend-images.txt, and three empty type-6 entries. Strings are encoded
 * through Text, so the first builder pass only collects them as literals and the second encodes
 * them with the dictionary. Menu offsets are recomputed on each pass from the encoded sizes.
 * Paks.put rejects a repeated resource id within a pass.
 */
package builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds the front end: string table, menus, front-end images. */
final class FrontEnd {
    /**
     * A token is either a double-quoted run, taken without its quotes and possibly empty, or a run
     * of non-space characters; quoted text cannot contain a double quote.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private FrontEnd() {
    }

    static void build(File data) throws IOException {
        // The table is encoded here, so its strings join the collected set during the first pass.
        Paks.put(Paks.id(0, 11), 11, Text.Table.read(new File(data, "strings.txt")));
        Paks.put(Paks.id(11, 1), 11, menu(Story.lines(new File(data, "menu.txt"))));
        for (String line : Story.lines(new File(data, "frontend-images.txt"))) {
            // Fields are pak, entry, width, height, then either the word stipple or a hexadecimal
            // RGB colour for a flat blank image.
            String[] f = line.trim().split("\\s+");
            int w = Integer.parseInt(f[2]);
            int h = Integer.parseInt(f[3]);
            byte[] png = f[4].equals("stipple") ? stipple(w, h) : Png.blank(w, h, Integer.parseInt(f[4], 16));
            Paks.put(Paks.id(Integer.parseInt(f[0]), Integer.parseInt(f[1])), 1, png);
        }
        // Palette headers of the split images: a bare type-6 entry copies nothing over the image.
        Paks.put(Paks.id(28, 7), 6, new byte[0]);
        Paks.put(Paks.id(28, 8), 6, new byte[0]);
        Paks.put(Paks.id(15, 2), 6, new byte[0]);
    }

    /**
     * The menu file: 12 shorts bound[i] = start of the boxes of type i + 1 (relative to payload
     * byte 24), then the boxes grouped by type; roots sit at their absolute offsets.
     */
    private static byte[] menu(List<String> lines) {
        List<List<String>> boxes = new ArrayList<>();
        for (String line : lines) {
            List<String> t = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                t.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (!t.isEmpty()) {
                boxes.add(t);
            }
        }
        // List.sort is stable, so boxes of one type keep their file order; grouping by type is
        // what lets bound[] mark one contiguous range per type.
        boxes.sort((a, b) -> Integer.parseInt(a.get(1)) - Integer.parseInt(b.get(1)));
        // Record bodies first (links are 2 bytes each whatever they point at), then offsets.
        List<byte[]> bodies = new ArrayList<>();
        Map<String, Integer> at = new HashMap<>();
        short[] bound = new short[12];
        int pos = 0;
        int type = 0;
        for (List<String> b : boxes) {
            int t = Integer.parseInt(b.get(1));
            int arrow = b.indexOf(">");
            // Fields run from the third token up to the ">" marker; tokens after the marker name
            // the linked boxes.
            List<String> f = b.subList(2, arrow < 0 ? b.size() : arrow);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            switch (t) {
                case 4:
                    out.writeBytes(Text.encode(f.get(1)));
                    out.write(Integer.parseInt(f.get(0)));
                    break;
                case 5:
                    out.writeBytes(Text.encode(f.get(0)));
                    out.write(0);
                    break;
                case 7:
                    // The token's first character is dropped and the rest is an absolute file
                    // offset; subtracting the 24 header bytes makes it comparable to pos, e.g. 124
                    // gives rel 100.
                    int rel = Integer.parseInt(f.get(0).substring(1)) - 24;
                    // Checked only once frozen: first-pass strings are larger literals, so the
                    // boxes before a root may overrun it in that pass alone.
                    if (pos > rel && Text.frozen()) {
                        throw new IllegalStateException("menu.txt: root " + b.get(0) + " cannot sit at " + f.get(0)
                                + ": the boxes before it end at " + (pos + 24));
                    }
                    // Moves forward to the root's fixed offset; the second loop fills the gap with
                    // zeros.
                    pos = Math.max(pos, rel);
                    out.writeBytes(Text.encode(""));
                    out.writeBytes(new byte[] {0, (byte) Integer.parseInt(f.get(1)),
                            (byte) Integer.parseInt(f.get(2)), (byte) Integer.parseInt(f.get(3))});
                    break;
                case 8:
                    out.write(Integer.parseInt(f.get(0)));
                    break;
                case 9:
                    out.write(Integer.parseInt(f.get(0)));
                    out.writeBytes(Text.encode(f.get(1)));
                    out.writeBytes(Text.encode(f.get(2)));
                    break;
                case 10:
                case 11:
                    out.write(Integer.parseInt(f.get(0)));
                    out.write(Integer.parseInt(f.get(1)));
                    break;
                default:
                    throw new IllegalArgumentException("menu.txt: box " + b.get(0) + " has unknown type " + t);
            }
            // Fills bound for every type below t, so a type with no boxes gets the start of the
            // next present type. With only types 4 and 5, the first type-4 box sets bound[0..3] to
            // 0 and the first type-5 box sets bound[4] to its own offset.
            for (; type < t; type++) {
                bound[type] = (short) pos;
            }
            // Offsets are relative to byte 24; a repeated name keeps the last box's offset.
            at.put(b.get(0), pos);
            bodies.add(out.toByteArray());
            // A record is a link-count byte, two bytes per link, then the body, so its size is
            // known before any link target is placed.
            pos += 1 + 2 * (arrow < 0 ? 0 : b.size() - arrow - 1) + out.size();
        }
        for (; type < 12; type++) {
            bound[type] = (short) pos;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (short s : bound) {
            Paks.writeShort(file, s);
        }
        for (int i = 0; i < boxes.size(); i++) {
            List<String> b = boxes.get(i);
            int arrow = b.indexOf(">");
            List<String> links = arrow < 0 ? List.of() : b.subList(arrow + 1, b.size());
            // Zero-pads up to the offset found in the first loop, which differs from the current
            // size only in front of a root.
            while (file.size() < 24 + at.get(b.get(0))) {
                file.write(0);
            }
            file.write(links.size());
            for (String l : links) {
                Integer o = at.get(l);
                if (o == null) {
                    throw new IllegalArgumentException("menu.txt: box " + b.get(0) + " links to unknown box " + l);
                }
                // A link holds the target's offset relative to byte 24, looked up by name, so it
                // may point forward or back.
                Paks.writeShort(file, o);
            }
            file.writeBytes(bodies.get(i));
        }
        return file.toByteArray();
    }

    /** Fade mask: 4-pixel bands, n/15 of the pixels set (ordered dither), black then white. */
    private static byte[] stipple(int w, int h) {
        // A 4x4 ordered-dither matrix holding each value 0..15 once.
        int[] order = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int band = y / 4;
            // Bands are 4 rows: bands 0..15 step the level 0..15 in black, bands 16..31 repeat it
            // in white, and from row 128 on every pixel is set.
            int level = band >= 32 ? 16 : band % 16;
            for (int x = 0; x < w; x++) {
                // E.g. row 29 is band 7, level 7: cells with order 0..7 are set (7*15 = 105 < 112)
                // and order 8 is not (120).
                if (order[(y % 4) * 4 + x % 4] * 15 < level * 16) {
                    px[y * w + x] = (byte) (band < 16 ? 1 : 2);
                }
            }
        }
        // Palette index 0 is transparent, so unset pixels are fully transparent.
        return Png.indexed(w, h, new int[] {0, 0x000000, 0xffffff}, px, true);
    }
}
