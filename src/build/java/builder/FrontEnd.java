package builder;

import java.io.File;
import java.io.IOException;

/** Builds the front end: string table, menus, front-end images. */
final class FrontEnd {
    private FrontEnd() {
    }

    static void build(File data) throws IOException {
    }
}
