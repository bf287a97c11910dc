package builder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.List;

/**
 * Builds the three .fpak fonts from font5x7.txt: entry 0 = type 5 + 1280 metric bytes (y offset,
 * width, height, source x, source y, 256 each), entry 1 = type 1 + one 128x48 glyph sheet with
 * 8x8 cells, 16 a row, for codes 32..127; ink is palette index 1, index 0 is transparent.
 */
final class Fonts {
    private static final int CELL = 8;
    private static final int SHEET_W = 128;
    private static final int SHEET_H = 48;

    private Fonts() {
    }

    static void build(File data) throws IOException {
        List<String> lines = Files.readAllLines(new File(data, "font5x7.txt").toPath());
        byte[] m = new byte[1280];
        byte[] pixels = new byte[SHEET_W * SHEET_H];
        StringBuilder fonts = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            if (line.startsWith("font ")) {
                fonts.append(line.substring(5)).append('\n');
                continue;
            }
            // A glyph is a line starting with its decimal code, then 8 rows. The width comes from
            // the first row and the height from the last inked row. Codes must be 32..127 for the
            // sheet: 65 lands at x = 8, y = 16.
            int c = Integer.parseInt(line.split(" ")[0]);
            int x0 = (c - 32) % 16 * CELL;
            int y0 = (c - 32) / 16 * CELL;
            int w = lines.get(i + 1).length();
            int h = 0;
            for (int y = 0; y < CELL; y++) {
                String row = lines.get(++i);
                if (row.length() != w || w > CELL) {
                    throw new IllegalArgumentException("glyph " + c + ": bad row '" + row + "'");
                }
                for (int x = 0; x < w; x++) {
                    if (row.charAt(x) == '#') {
                        pixels[(y0 + y) * SHEET_W + x0 + x] = 1;
                        h = y + 1;
                    }
                }
            }
            // The metric tables are y offset at 0, width at 256, height at 512, source x at 768,
            // source y at 1024.
            m[256 + c] = (byte) w;
            m[512 + c] = (byte) h;
            m[768 + c] = (byte) x0;
            m[1024 + c] = (byte) y0;
        }
        // Latin-1: letters with accents reuse their base letter, no-break space is a space; the
        // rest (including the soft hyphen 173) keeps width 0 and is not drawn.
        for (int c = 160; c < 256; c++) {
            // The first character of the NFD form is the base letter, so 233 maps to 'e'.
            char base = c == 160 ? ' ' : Normalizer.normalize(String.valueOf((char) c), Normalizer.Form.NFD).charAt(0);
            if (base < 127 && c != 173) {
                for (int t = 256; t < 1280; t += 256) {
                    // Only width, height and source are copied; the y offset stays 0.
                    m[t + c] = m[t + base];
                }
            }
        }
        byte[] png = Png.indexed(SHEET_W, SHEET_H, new int[] {0x000000, 0xFFFFFF}, pixels, true);
        for (String f : fonts.toString().split("\n")) {
            String[] p = f.split(" ");
            byte[] metrics = new byte[1281];
            metrics[0] = 5;
            System.arraycopy(m, 0, metrics, 1, 1280);
            // Each font line is "font file value". The value fills the y-offset slot of code 32,
            // which CutScenes reads as the line height.
            metrics[1 + 32] = (byte) Integer.parseInt(p[1]);
            byte[] sheet = new byte[png.length + 1];
            sheet[0] = 1;
            System.arraycopy(png, 0, sheet, 1, png.length);
            // All fonts share one sheet and differ only in that slot.
            Paks.file(p[0], Paks.pak(new byte[][] {metrics, sheet}));
        }
    }
}
