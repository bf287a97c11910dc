package builder;

import java.io.File;
import java.io.IOException;

/** Builds the battle rounds: lyrics, round binaries, lyric offsets and the word dictionary. */
final class Battles {
    private Battles() {
    }

    static void build(File data) throws IOException {
    }
}
