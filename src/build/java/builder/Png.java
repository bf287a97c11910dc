package builder;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Indexed PNGs with PLTE right after IHDR, as the split images and the font recolouring need
 * (palette entry 0 at byte 41); blank placeholders are one flat colour.
 */
final class Png {
    private Png() {
    }

    /** A w x h image of one flat colour. */
    static byte[] blank(int w, int h, int rgb) {
        return indexed(w, h, new int[] {rgb}, new byte[w * h], false);
    }

    /**
     * An 8-bit indexed image; pixels holds one palette index a pixel, row by row. With
     * transparent0, palette entry 0 is fully transparent (tRNS).
     */
    static byte[] indexed(int w, int h, int[] palette, byte[] pixels, boolean transparent0) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        Paks.writeInt(ihdr, w);
        Paks.writeInt(ihdr, h);
        // Bit depth 8, colour type 3 (indexed), default compression, filter and no interlace.
        ihdr.writeBytes(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        if (transparent0) {
            // A one-byte tRNS gives only entry 0 an alpha of 0; the others stay opaque.
            chunk(out, "tRNS", new byte[] {0});
        }
        // Each scanline starts with filter byte 0 (none), hence w + 1 bytes a row.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** The palette header for a split image: the image's PLTE data and CRC (bytes 41..). */
    static byte[] paletteHeader(byte[] png) {
        // Signature (8) plus the IHDR chunk (4 + 4 + 13 + 4) end at 33, so the PLTE length sits at
        // 33..36; a palette is at most 768 bytes, so its low two bytes suffice.
        int len = ((png[35] & 0xFF) << 8) | (png[36] & 0xFF);
        byte[] hdr = new byte[len + 4];
        // PLTE data starts at 41 after its length and type; the extra 4 bytes are its CRC.
        System.arraycopy(png, 41, hdr, 0, hdr.length);
        return hdr;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        Paks.writeInt(out, data.length);
        byte[] t = type.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers type and data but not the length, as PNG requires.
        Paks.writeInt(out, (int) crc.getValue());
    }
}
