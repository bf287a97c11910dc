package builder;

import java.io.File;
import java.io.IOException;

/** Builds the cut scenes and character animations. */
final class CutScenes {
    private CutScenes() {
    }

    static void build(File data) throws IOException {
    }
}
