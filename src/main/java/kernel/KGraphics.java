/*
 * Static drawing helpers that target the Graphics last passed to setGraphics, which KCanvas sets
 * to its offscreen buffer before each frame. Image overloads place the image in a shared KRes and
 * forward to the KRes overloads, which draw with the fixed left-top anchor. Text is drawn glyph by
 * glyph from KFont metrics and sheets, with an optional offset shadow pass using a second font.
 * The class also builds dithered gradient images and patches palette CRCs in PNG data that KFont
 * recolors.
 */
package kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KGraphics
{

    private static Graphics s_g;
    private static int s_anchorMode = Graphics.LEFT|Graphics.TOP;
    /**
     * A shared holder, filled and cleared around each Image call so it keeps no image between
     * calls.
     */
    private static final KRes s_hackForDeprecated = new KRes();
    public static KFont s_fontFG;
    public static KFont s_fontBG;
    public static boolean s_shadow;
    public static int s_shadowOffsetX;
    public static int s_shadowOffsetY;

    /**
     * Returns the previous target so the caller can restore it.
     */
    public static  Graphics setGraphics(Graphics g)
    {
        Graphics old = s_g;
        s_g = g;
        return old;
    }

    public static Graphics getGraphics()
    {
        return s_g;
    }

    public static void drawImage(Image img, int x, int y)
    {
        s_hackForDeprecated.ro_ref = img;
        drawImage(s_hackForDeprecated, x, y);
        s_hackForDeprecated.ro_ref = null;
    }

    public static void drawImage(KRes img, int x, int y)
    {
        s_g.drawImage((Image)img.ro_ref, x, y, s_anchorMode);
    }

    public static void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest)
    {
        s_hackForDeprecated.ro_ref = src;
        drawRegion(s_hackForDeprecated, x_src, y_src, width, height, transform, x_dest, y_dest);
        s_hackForDeprecated.ro_ref = null;
    }

    public static void drawRegion(KRes src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest)
    {
        Image srcImage = (Image)src.ro_ref;

        s_g.drawRegion(srcImage, x_src, y_src, width, height, transform, x_dest, y_dest, s_anchorMode);
    }

    final public static  void png_fixPaletteCRC(byte[] png, int ofs)
    {
        //PATCH PARA ACTUALIZA EL CRC DE LA PALETA DE UN PNG, SINO VA A SER INCORRECTO.
        int offset = ((png[35] &0xFF) << 8) + (png[36]&0xFF);
        int crc = KMath.crc32(0x4BA88955, png, 41, offset);
        png[41 + offset++] = (byte) (crc >> 24);
        png[41 + offset++] = (byte) (crc >> 16);
        png[41 + offset++] = (byte) (crc >> 8);
        png[41 + offset] = (byte) crc;

    }

    public static Image createImage(int transparent_color)
    {
        Image newImage = null;
        newImage = Image.createImage(1, 1);
        // A failed 1-by-1 image is retried once after garbage collection, and null is returned if
        // the retry also fails.
        if (newImage == null || newImage.getWidth () != 1 || newImage.getHeight() != 1) {
            System.gc();
            newImage = Image.createImage(1, 1);
            if (newImage == null || newImage.getWidth () != 1 || newImage.getHeight() != 1)
                newImage = null;
        }

        return newImage;
    }

    public static Image createGradient(int size, int colorIni)
    {
        // Fades vertically from colorIni to black.
        return createGradient(size, colorIni, 0, true);
    }

    public static Image createGradient(int size, int colorIni, int colorEnd, boolean vertical)
    {
        if (size < 1)
            size = 1;
        Image gradImage;
        Graphics g;
        // Holds two pixels per step: interleaved pairs for vertical gradients, or two rows of size
        // pixels for horizontal ones.
        int[] stripe = new int[size << 1];
        if (vertical)
        {
            gradImage = Image.createImage(8, size);
        }
        else
        {
             gradImage = Image.createImage(size, 8);
        }
        if (gradImage == null)
            return null;

        g = gradImage.getGraphics();
            
        // Each channel keeps its top 5 bits placed at bits 19 to 23, so the channel's value sits
        // in bits 16 to 23 and the lower 16 bits carry step fractions. Red 0xFF to 0 over 4 steps
        // gives the levels F8, BA, 7C and 3E.
        int startRed = colorIni & 0xf80000;
        int endRed   = colorEnd & 0xf80000;
        int startGreen = (colorIni << 8) & 0xf80000;
        int endGreen   = (colorEnd << 8) & 0xf80000;
        int startBlue = (colorIni << 16) & 0xf80000;
        int endBlue   = (colorEnd << 16) & 0xf80000;
        int deltaRed	= (endRed   - startRed) / size;
        int deltaGreen	= (endGreen - startGreen) / size;
        int deltaBlue	= (endBlue  - startBlue) / size;

        for (int i = 0; i < size; i++)
        {
            // alternate columns are brightened slightly to dither the gradient
            int c1 = ((i % 2) == 0) ? ((startRed >> 16 << 16) | (startGreen >> 16 << 8) | (startBlue >> 16)) : ((startRed >> 16 << 16) | (startGreen >> 16 << 8) | (startBlue >> 16)) + 0x40404;
            // c0 and c1 swap which one gets the +4 per channel on each step, so the two pixels
            // laid side by side form a checkerboard.
            int c0 =((i % 2) == 0) ? ((startRed >> 16 << 16) | (startGreen >> 16 << 8) | (startBlue >> 16)) + 0x40404 : ((startRed >> 16 << 16) | (startGreen >> 16 << 8) | (startBlue >> 16));
            if (vertical)
            {
                stripe[(i << 1)] = 0xff000000 | c0;
                stripe[(i << 1) + 1] = 0xff000000 | c1;
            }
            else
            {
                stripe[i] = 0xff000000 | c0;
                stripe[i + size] = 0xff000000 | c1;
            }
            startRed += deltaRed;
            startGreen += deltaGreen;
            startBlue += deltaBlue;
        }
        if (vertical)
        {
            // Four copies of the 2-pixel stripe fill the 8-pixel width; processAlpha false draws
            // every pixel opaque.
            g.drawRGB(stripe, 0, 2, 0, 0, 2, size, false);
            g.drawRGB(stripe, 0, 2, 2, 0, 2, size, false);
            g.drawRGB(stripe, 0, 2, 4, 0, 2, size, false);
            g.drawRGB(stripe, 0, 2, 6, 0, 2, size, false);
        }
        else
        {
            g.drawRGB(stripe, 0, size, 0, 0, size, 2, false);
            g.drawRGB(stripe, 0, size, 0, 2, size, 2, false);
            g.drawRGB(stripe, 0, size, 0, 4, size, 2, false);
            g.drawRGB(stripe, 0, size, 0, 6, size, 2, false);
        }
        return gradImage;
    }

    public static int textWidth(char[] s, int offset, int segmentLength)
    {
        // With a shadow, the width is the larger of the foreground width and the shadow font's
        // width plus its x offset.
        int w = s_fontFG.textWidth(s, offset, segmentLength);
        if (s_shadow)
        {
            int sw = s_fontBG.textWidth(s, offset, segmentLength) + s_shadowOffsetX;
            if (sw > w)
            {
                w = sw;
            }
        }
        return w;
    }

    public static int textHeight()
    {
        return s_fontFG.m_height;
    }

    public static void drawText(char[] s, int offset, int segmentLength, int x, int y)
    {
        if (segmentLength <= 0)
        {
            return;
        }
        // The shadow is drawn first so the foreground covers it.
        if (s_shadow)
        {
            drawTextNoEffect(s_fontBG, s, offset, segmentLength, x + s_shadowOffsetX, y + s_shadowOffsetY);
        }        
        drawTextNoEffect(s_fontFG, s, offset, segmentLength, x, y);
    }

    private static void drawTextNoEffect(KFont ft, char[] s, int offset, int segmentLength, int x, int y)
    {
        int initialX = x;
        while (segmentLength > 0)
        {
                char c = s[offset];                
                switch(c)
                {
                    case 3:
                        {
                            // control char 3 is drawn as a white space
                            c = ' ';
                            break;
                        }
                    // A newline returns to the starting x and moves down one font height. The
                    // glyph for code 10 is still looked up afterwards and draws nothing if its
                    // width is 0.
                    case 10:
                        {
                            x = initialX;
                            y += ft.m_height;
                            break;
                        }
                    // Code 173 becomes a visible '-' only when it ends the segment or is followed
                    // by a newline; elsewhere it is drawn with its own glyph entry.
                    case 173:
                        {
                            if ((segmentLength != 1) && (s[offset + 1] != '\n'))
                                break;
                            c = '-';
                            break;
                        }
                }
                // Only the low 8 bits index the metrics, so codes above 255 reuse the entry of
                // their low byte.
                int c0 = c & 0xFF;
                int chWidth = ft.m_metrics[256 + c0];
                // A width of 0 skips the glyph with no advance; a height of 0 or less advances x
                // without drawing.
                if (chWidth != 0)
                {
                    int chHeight = ft.m_metrics[512 + c0];
                    if (chHeight > 0)
                    {
                        int foffset = ft.m_metrics[c0];
                        int soffset = ft.m_metrics[768 + c0];

			// selección de la imagen dependiendo de la dirección del caracter
			
                        Image img = ft.m_images[c0 >> ft.imageIndexShift];
                  
                        // Source y is read unsigned, giving glyph rows 0 to 255 in a sheet, while
                        // the other metrics stay signed bytes.
                        drawRegion(img, soffset, ft.m_metrics[1024 + c0] & 0xFF, chWidth, chHeight, 0, x, y + foffset);

                        // Bold draws a second copy one pixel to the right and keeps that pixel in
                        // the advance, so the total step is width plus 2, as KFont.charWidth
                        // reports.
                        if (ft.m_bold)
                        {
                            x++;
                            drawRegion(img, soffset, ft.m_metrics[1024 + c0] & 0xFF, chWidth, chHeight, 0, x, y + foffset);                            
                        }
                    }
                    x += chWidth + 1;
                }
                offset++;
                segmentLength--;
        }
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        s_g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

}
