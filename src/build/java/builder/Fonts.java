package builder;

import java.io.File;
import java.io.IOException;

/** Builds the three .fpak fonts. */
final class Fonts {
    private Fonts() {
    }

    static void build(File data) throws IOException {
    }
}
