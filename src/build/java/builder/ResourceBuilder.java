package builder;

import java.io.File;
import java.io.IOException;

/**
 * Builds every resource file the game loads from the jar root (N.pak, *.fpak, Words.dat) out of
 * the readable sources in src/main/data. Usage: ResourceBuilder DATA_DIR OUT_DIR.
 */
public final class ResourceBuilder {
    private ResourceBuilder() {
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        // First pass collects the strings for the dictionary, the second encodes with it.
        for (int pass = 0; pass < 2; pass++) {
            // Without the reset, the second pass would hit "written twice" on every entry.
            Paks.reset();
            buildAll(data);
            if (pass == 0) {
                // Freezing after pass 0 makes pass 1 encode with the dictionary and one-byte
                // codes.
                Text.freeze();
            }
        }
        out.mkdirs();
        // Added after both passes because reset() clears jar-root files.
        Paks.file("Words.dat", Text.wordsDat());
        Paks.writeAll(out);
    }

    private static void buildAll(File data) throws IOException {
        Fonts.build(data);
        FrontEnd.build(data);
        Story.build(data);
        CutScenes.build(data);
        Battles.build(data);
        BattleAssets.build(data);
    }
}
