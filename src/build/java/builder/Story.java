package builder;

import java.io.File;
import java.io.IOException;

/** Builds the story file, sine table and songs. */
final class Story {
    private Story() {
    }

    static void build(File data) throws IOException {
    }
}
