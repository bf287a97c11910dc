/*
 * Stores three text tables, then one pak entry for each line of battle-images.txt. Each line gives
 * the target pak and entry numbers, then either "header" and a hex colour, or a width, height,
 * kind and hex colour that image turns into a placeholder.
 */
package builder;

import java.io.File;
import java.io.IOException;

/** Builds the battle strings, flash cards and images, the location backgrounds and the tutorial texts. */
final class BattleAssets {
    private BattleAssets() {
    }

    static void build(File data) throws IOException {
        Paks.put(Paks.id(27, 1), 11, Text.Table.read(new File(data, "battle-strings.txt")));
        Paks.put(Paks.id(27, 0), 11, Text.Table.read(new File(data, "flashcards.txt")));
        Paks.put(Paks.id(10, 1), 11, Text.Table.read(new File(data, "tutorial.txt")));
        for (String line : Story.lines(new File(data, "battle-images.txt"))) {
            String[] f = line.split("\\s+");
            int id = Paks.id(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
            if (f[2].equals("header")) {
                // A header line becomes a type 6 entry: the palette header of a one-pixel image in
                // that colour.
                Paks.put(id, 6, Png.paletteHeader(Png.blank(1, 1, Integer.parseInt(f[3], 16))));
            } else {
                Paks.put(id, 1, image(Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], Integer.parseInt(f[5], 16)));
            }
        }
    }

    /** A placeholder: flat colour, or an outline, nothing, or an arrow on a transparent ground. */
    private static byte[] image(int w, int h, String kind, int rgb) {
        if (kind.equals("blank")) {
            return Png.blank(w, h, rgb);
        }
        // One palette index per pixel, row by row; 1 takes the colour and 0 the ground, and any
        // kind but frame, left or right stays all 0.
        byte[] px = new byte[w * h];
        // The arrow head spans head columns from the tip, widening linearly to mid; the shaft
        // keeps half-height h/4. Example h=9, w>=5: mid=4, head=5, tip column 2 covers rows 2..6.
        int head = Math.min(w, h / 2 + 1);
        double mid = (h - 1) / 2.0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int tip = kind.equals("left") ? x : w - 1 - x;
                boolean on = switch (kind) {
                    case "frame" -> x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    case "left", "right" -> Math.abs(y - mid) <= (tip < head ? tip * mid / (head - 1) : h / 4.0);
                    default -> false;
                };
                px[y * w + x] = (byte) (on ? 1 : 0);
            }
        }
        return Png.indexed(w, h, new int[] {0, rgb}, px, true);
    }
}
