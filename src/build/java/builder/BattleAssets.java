package builder;

import java.io.File;
import java.io.IOException;

/** Builds the battle strings, flash cards and images, the location backgrounds and the tutorial texts. */
final class BattleAssets {
    private BattleAssets() {
    }

    static void build(File data) throws IOException {
    }
}
