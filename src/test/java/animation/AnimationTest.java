/*
 * Builds small pak files in memory, each holding an animation entry whose images are either PNGs
 * embedded in the entry or references to other entries of the same pak. It then plays them through
 * AnimInstance and checks the loaded Animation's images and reference counts. Those are private
 * state, read by name through the harness.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Harness;
import kernel.KResource;

/** Animations (kernel.md 4) as KResource loads them and AnimInstance plays them, from paks written here. */
@RunWith(Harness.Fresh.class)
public class AnimationTest {
    /**
     * Runs before each test: the emulator first, then KResource's tables, which every pak load
     * below goes through.
     */
    @Before
    public void emulator() throws Exception {
        Harness.emulator();
        KResource.init();
        Animation.s_turnOnAutoManageHeap = true; // as HeapManager sets it for the game
    }

    /**
     * Only the width and height matter, since the tests tell images apart by width; the pixels
     * stay blank.
     */
    private static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Fields 3-13 of kernel.md 4.1 for n images: module, sprite and action i each show image i. */
    private static void body(DataOutputStream d, int n) throws IOException {
        d.writeByte(0); // 8-bit modules and offsets
        d.write(new byte[] {0, 0, 0, 0, 0, 8, 0, 8, 0}); // box 0,0-8,8; no hotspot
        // Each of the three tables is preceded by its count as a big-endian short. The index bytes
        // are cast with (byte) i, so they stay distinct only for n up to 127.
        d.writeShort(n);
        for (int i = 0; i < n; i++) d.write(new byte[] {(byte) i, 0, 0, 1, 1});
        d.write(new byte[] {1, 0, 0}); // collision type 1: one short
        d.writeShort(n);
        for (int i = 0; i < n; i++) d.write(new byte[] {1, 0, 0, 0, (byte) i});
        d.writeShort(n);
        for (int i = 0; i < n; i++) d.write(new byte[] {1, (byte) i, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private static Animation anim(AnimInstance a) { return (Animation) Harness.get(a, "m_anim"); }

    @Test
    public void embeddedImagesLoadFromTheirEntryAndTwoInstancesShareThem() throws Exception {
        byte[][] images = {png(3, 2), png(5, 4)};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {4, 0}); // animation, embedded images
        d.writeShort(images.length);
        // For two images this gives 2 + 12 + 2 + 2 + 2 + 12 = 32. Each further offset adds the
        // previous image's length, so the table holds n + 1 offsets that bound every image.
        int at = 2 + 4 * 3 + 2 + 2 + 2 + 4 * (images.length + 1); // pak table, entry 0, then the image table
        d.writeInt(at);
        for (byte[] i : images) d.writeInt(at += i.length);
        for (byte[] i : images) d.write(i);
        body(d, images.length);
        Harness.pak("31.pak", new byte[] {11, 'x'}, out.toByteArray());
        // 31 << 10 | 1 (31745) names entry 1 of 31.pak, the animation written above; entry 0 is
        // filler.
        AnimInstance a = new AnimInstance((short) (31 << 10 | 1));
        a.changeAction(1, false, false);
        // A second instance of the same animation, built only so the reference count of a shared
        // image can reach 2.
        new AnimInstance((short) (31 << 10 | 1));
        assertEquals(3, ((Image) anim(a).m_images[0].ro_ref).getWidth());
        assertEquals(5, ((Image) anim(a).m_images[1].ro_ref).getWidth());
        assertEquals("held by both instances", 2, anim(a).m_images[1].ro_count);
    }

    @Test
    public void askingAgainForTheCurrentActionCancelsAPendingSwitchAndKeepsItsImage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {4, 1, 2}); // animation, 2 external images: entries 0 and 1
        // Both external images sit in the same pak as the animation, as entries 0 and 1.
        d.writeShort(31 << 10);
        d.writeShort(31 << 10 | 1);
        body(d, 2);
        byte[][] images = {png(3, 2), png(5, 4)};
        for (int i = 0; i < 2; i++) {
            byte[] e = new byte[images[i].length + 1];
            // Each image entry gets a leading type byte of 1, just as the animation entry begins
            // with 4.
            e[0] = 1;
            System.arraycopy(images[i], 0, e, 1, images[i].length);
            images[i] = e;
        }
        Harness.pak("31.pak", images[0], images[1], out.toByteArray());
        AnimInstance a = new AnimInstance((short) (31 << 10 | 2));
        a.changeAction(0, false, false);
        a.changeAction(1, false, false); // image 1 loads; the switch waits for the next tick
        // Action 0 is still current while the switch to 1 waits. So after the tick the current
        // action must stay 0, with image 0 still loaded.
        a.changeAction(0, false, false);
        a.updateAnimation();
        assertEquals(0, Harness.get(a, "m_currentActionID"));
        assertNotNull("the image of action 0", anim(a).m_images[0].ro_ref);
    }
}
