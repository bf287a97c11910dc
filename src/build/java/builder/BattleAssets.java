package builder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Builds the battle strings, flash cards and images, the location backgrounds and the tutorial texts. */
final class BattleAssets {
    private BattleAssets() {
    }

    static void build(File data) throws IOException {
        Paks.put(Paks.id(27, 1), 11, table(new File(data, "battle-strings.txt")));
        Paks.put(Paks.id(27, 0), 11, table(new File(data, "flashcards.txt")));
        Paks.put(Paks.id(10, 1), 11, table(new File(data, "tutorial.txt")));
        for (String line : Files.readAllLines(new File(data, "battle-images.txt").toPath())) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            int id = Paks.id(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
            if (f[2].equals("header")) {
                Paks.put(id, 6, Png.paletteHeader(Png.blank(1, 1, Integer.parseInt(f[3], 16))));
            } else {
                Paks.put(id, 1, image(Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], Integer.parseInt(f[5], 16)));
            }
        }
    }

    /** A string file of "@KEY NAME" heads, each followed by its text lines. */
    private static byte[] table(File f) throws IOException {
        Text.Table table = new Text.Table(f.getName());
        String[] head = null;
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@")) {
                if (head != null) {
                    table.put(Integer.parseInt(head[0].substring(1)), head[1], text.toString());
                }
                head = line.trim().split("\\s+");
                text.setLength(0);
            } else {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        table.put(Integer.parseInt(head[0].substring(1)), head[1], text.toString());
        return table.bytes();
    }

    /** A placeholder: flat colour, or an outline, nothing, or an arrow on a transparent ground. */
    private static byte[] image(int w, int h, String kind, int rgb) {
        if (kind.equals("blank")) {
            return Png.blank(w, h, rgb);
        }
        byte[] px = new byte[w * h];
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
