package builder;

import java.io.File;
import java.io.IOException;

/** Builds the battle rounds. */
final class Battles {
    private Battles() {
    }

    static void build(File data) throws IOException {
    }
}
