package builder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the entries of every N.pak by resource id (pak = id >> 10, entry = id & 0x3FF) and
 * writes each pak: u16 count, count+1 absolute u32 offsets, then the entries, each starting with
 * its type byte. Entries nobody fills are empty.
 */
final class Paks {
    /**
     * TreeMaps keep paks and entries in key order, so output is stable and lastKey gives each
     * pak's highest entry.
     */
    private static final Map<Integer, Map<Integer, byte[]>> PAKS = new TreeMap<>();
    private static final Map<String, byte[]> FILES = new TreeMap<>();

    private Paks() {
    }

    static void put(int id, int type, byte[] payload) {
        // Ids run below 0x8000: paks 0..31, entries 0..1023 each.
        if (id < 0 || id >= 0x8000) {
            throw new IllegalArgumentException("resource id out of range: " + id);
        }
        Map<Integer, byte[]> pak = PAKS.computeIfAbsent(id >> 10, k -> new TreeMap<>());
        // Each entry is written at most once per pass; reset() clears the maps between passes.
        if (pak.containsKey(id & 0x3FF)) {
            throw new IllegalStateException("resource " + (id >> 10) + "/" + (id & 0x3FF) + " written twice");
        }
        byte[] entry = new byte[payload.length + 1];
        entry[0] = (byte) type;
        System.arraycopy(payload, 0, entry, 1, payload.length);
        pak.put(id & 0x3FF, entry);
    }

    /** A whole file at the jar root, such as a font. */
    static void file(String name, byte[] data) {
        FILES.put(name, data);
    }

    /** A jar-root file put earlier in this pass (such as a font), or null. */
    static byte[] file(String name) {
        return FILES.get(name);
    }

    static void reset() {
        PAKS.clear();
        FILES.clear();
    }

    static int id(int pak, int entry) {
        // For example id(28, 7) = 28 * 1024 + 7 = 28679.
        return (pak << 10) | entry;
    }

    /** A pak of the given entries, index = position; also the layout of the .fpak fonts. */
    static byte[] pak(byte[][] entries) {
        int n = entries.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Big-endian u16 count.
        out.write(n >> 8);
        out.write(n);
        // Offsets are absolute in the file and one extra closes the last entry, so entry i is
        // off[i]..off[i+1]; for 3 entries the first starts at 2 + 16 = 18.
        int offset = 2 + 4 * (n + 1);
        for (int i = 0; i <= n; i++) {
            writeInt(out, offset);
            if (i < n) {
                offset += entries[i].length;
            }
        }
        for (byte[] e : entries) {
            out.writeBytes(e);
        }
        return out.toByteArray();
    }

    static void writeAll(File dir) throws IOException {
        for (Map.Entry<Integer, Map<Integer, byte[]>> pak : PAKS.entrySet()) {
            Map<Integer, byte[]> entries = pak.getValue();
            // The cast holds because put() only creates TreeMaps. Missing entries become
            // zero-length, without even a type byte.
            byte[][] table = new byte[((TreeMap<Integer, byte[]>) entries).lastKey() + 1][];
            for (int i = 0; i < table.length; i++) {
                table[i] = entries.getOrDefault(i, new byte[0]);
            }
            Files.write(new File(dir, pak.getKey() + ".pak").toPath(), pak(table));
        }
        for (Map.Entry<String, byte[]> f : FILES.entrySet()) {
            Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
        }
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        // Big-endian, as PNG and the pak tables need.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >>> 8);
        out.write(v);
    }
}
