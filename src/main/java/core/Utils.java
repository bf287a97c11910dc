/*
 * Static helpers shared by the whole game, for drawing and text. An off-screen image serves as a
 * back buffer that callers draw into and then copy, whole or as a clipped region, to a screen
 * Graphics. A loading progress bar is driven by loadingRefresh, which stores a percent and forces
 * a synchronous repaint so that loadingDraw can paint it. Three soft-key indicator slots at the
 * bottom of the screen are drawn as text or as cached images. The rest are stipple tiling and
 * char-array search and edit helpers. iniBackBuffer must run before any back-buffer call, and
 * loadingIni before loadingDraw shows anything.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KUtils;

public final class Utils
{
    /**
     * Set by clearKeyEnabled, which loadingRefresh also calls when loading is cancelled; cleared
     * only by clearKeyDisabled.
     */
    private static boolean clearKeyisPressed = false;
    public static boolean rightSoftKeyDisabled = false;

    /**
     * Recorded by iniBackBuffer; drawBackbufferRegion clamps source rectangles against these.
     */
    public static int BACK_BUFFER_HEIGHT;
    public static int BACK_BUFFER_WIDTH;
    private static Image back_image;
    private static Graphics back_buffer_graphic;

    /**
     * Codes for the kind of redraw needed; refresh starts at 0, which matches none of them.
     */
    public static byte REFRESH_NEEDED_FULL = 1;
    public static byte REFRESH_NEEDED_PARTIAL = 2;
    public static byte REFRESH_NEEDED_INTERRUPT = 3;
    public static byte refresh = 0;

    /**
     * Holds x, y, width and height from SaveClip; it is allocated on the first save and reused
     * afterwards.
     */
    private static short[] s_savedClipInfo = null;
    /**
     * -1 means no progress is shown; loadingIsActive() tests for it, and loadingRefresh and
     * clearKeyEnabled reset it.
     */
    private static int loadingPercent = -1;
    /**
     * Stays -1 until loadingIni sets it to 2; loadingDraw paints only for 1 or 2.
     */
    private static byte s_progressBarType = -1;
    public static boolean loadingCriticalPart = false;
    public static boolean loadingIsActive = true;
    private static int loading_x = 0, loading_y = 0, loading_width = 0, loading_height = 0;

    public static int INDICATOR_HEIGHT = 0;
    /**
     * Slot 0 is drawn left-aligned, slot 1 centred and slot 2 right-aligned. An id of 0 means
     * empty, 1 to 10 means a text caption and -2 means a cached image.
     */
    private static byte[] indicatorsId = new byte[3];
    private static char[][] indicatorsText = new char[3][];
    private static Image[] indicatorsImage = new Image[3];
    /**
     * The id whose rendered image each slot holds, so that another slot with the same id can share
     * that image.
     */
    private static byte[] indicRefId_image = new byte[3];

    public static byte FADE_WHITE_OFFSET = 16;

    public static char[] charBufferTmp = new char[50];
    public static char[] charBuffer = new char[200];
    public static int lengthVirtual = 0;

    /**
     * Also hides the progress bar by resetting the percent to -1.
     */
    public static void clearKeyEnabled()
    {
        clearKeyisPressed = true;
        loadingPercent = -1;
    }

    public static void clearKeyDisabled()
    {
        clearKeyisPressed = false;
    }

    public static boolean clearKeyIsEnable()
    {
        return clearKeyisPressed;
    }

    /**
     * Replaces only the first occurrence, building the result in the shared charBuffer, so the
     * result must fit in 200 chars and oldString must occur in in. Example: in "Hi %n!", old "%n",
     * new "Bob" gives posOld 3 and size 6-2+3=7; the tail "!" is copied to index 6, giving "Hi
     * Bob!".
     */
    public static String replaceVariable(String in, String oldString, String newString)
    {
        int posOld = in.indexOf(oldString);

        in.getChars(0, posOld, charBuffer, 0);
        newString.getChars(0, newString.length(), charBuffer, posOld);

        int sizeout = in.length() - oldString.length() + newString.length();

        // The tail after the old text is copied after the new text, shifted by the length
        // difference.
        in.getChars(posOld + oldString.length(), in.length(), charBuffer, posOld + newString.length());

        return new String(charBuffer, 0, sizeout);
    }

    public static void drawBackbuffer(Graphics g)
    {
        g.drawImage(back_image, 0, 0, 0);
    }

    /**
     * Temporarily makes g the KGraphics target and restores the previous target on both exits. The
     * source rectangle is clipped to the buffer: src_x -10 with width 50 becomes x 0 with width
     * 40. In a 240-wide buffer, x 200 with width 100 becomes width 40.
     */
    public static void drawBackbufferRegion(Graphics g, int src_x, int src_y, int src_width, int src_height, int dstX, int dstY)
    {
        Graphics previous = KGraphics.setGraphics(g);
        // A rectangle lying wholly outside the buffer draws nothing.
        if(src_x + src_width < 0 || src_x > BACK_BUFFER_WIDTH || src_y + src_height < 0 || src_y > BACK_BUFFER_HEIGHT)
        {
            KGraphics.setGraphics(previous);
            return;
        }
        if(src_x < 0)
        {
            src_width += src_x;
            src_x = 0;
        }
        else
        {
            if(src_x + src_width > BACK_BUFFER_WIDTH)
            {
                src_width = BACK_BUFFER_WIDTH - src_x;
            }
        }

        if(src_y < 0)
        {
            src_height += src_y;
            src_y = 0;
        }
        else
        {
            if(src_y + src_height > BACK_BUFFER_HEIGHT)
            {
                src_height = BACK_BUFFER_HEIGHT - src_y;
            }
        }
        KGraphics.drawRegion(back_image, src_x, src_y, src_width, src_height, 0, dstX, dstY);
        KGraphics.setGraphics(previous);
    }

    public static Graphics getBackBufferGraphics()
    {
        return back_buffer_graphic;
    }

    /**
     * Replaces any earlier buffer, so Graphics objects obtained before this call keep drawing into
     * the old image.
     */
    public static void iniBackBuffer(int width, int height)
    {
        back_image = Image.createImage(width, height);
        back_buffer_graphic = back_image.getGraphics();
        BACK_BUFFER_HEIGHT = height;
        BACK_BUFFER_WIDTH = width;
    }

    /**
     * Read from the image, so this equals BACK_BUFFER_WIDTH after iniBackBuffer.
     */
    public static int getBackBufferWidth()
    {
        return back_image.getWidth();
    }

    public static int getBackBufferHeight()
    {
        return back_image.getHeight();
    }

    /**
     * Only one clip is kept, so a second save overwrites the first, and nested save and restore
     * pairs are not supported.
     */
    public static final void SaveClip()
    {
        if(s_savedClipInfo == null)
        {
            Graphics g = KGraphics.getGraphics();
            s_savedClipInfo = new short[]
            {
                (short) g.getClipX(), (short) g.getClipY(), (short) g.getClipWidth(), (short) g.getClipHeight()
            };
        }
        else
        {
            Graphics g = KGraphics.getGraphics();
            s_savedClipInfo[0] = (short) g.getClipX();
            s_savedClipInfo[1] = (short) g.getClipY();
            s_savedClipInfo[2] = (short) g.getClipWidth();
            s_savedClipInfo[3] = (short) g.getClipHeight();
        }
    }

    /**
     * The clip always starts at y 0.
     */
    public static final void SetClip(short x, short width, short height)
    {
        KGraphics.getGraphics().setClip(x, 0, width, height);
    }

    /**
     * The saved values are zeroed after use, so a second restore without a new SaveClip applies an
     * empty clip. Nothing happens if SaveClip was never called.
     */
    public static final void RestoreClip()
    {
        if(s_savedClipInfo != null)
        {
            KGraphics.getGraphics().setClip(s_savedClipInfo[0], s_savedClipInfo[1], s_savedClipInfo[2], s_savedClipInfo[3]);
            s_savedClipInfo[0] = 0;
            s_savedClipInfo[1] = 0;
            s_savedClipInfo[2] = 0;
            s_savedClipInfo[3] = 0;
        }
    }

    public static final int getLoadingPercent()
    {
        return loadingPercent;
    }

    /**
     * Type 1 blacks out the screen and falls through to type 2, which draws the bottom strip, a
     * white outline and a red fill half the screen wide. Example: m_width 240 and percent 50 give
     * an outline width of 121 and a fill of 120*50/100=60, centred vertically on loading_y.
     */
    public static final void loadingDraw(Graphics g)
    {
        switch (s_progressBarType)
        {
            case 0:
                break;

            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, KCanvas.m_width, KCanvas.m_height);
                // falls through to draw the bar over the cleared screen

            case 2:
                drawIndicatorBG(g);
                g.setColor(0xFFFFFF);
                g.drawRect(loading_x - 1, loading_y - 3, (KCanvas.m_width << 1) / 4 + 1, 6);
                g.setColor(0xFF0000);
                g.fillRect(loading_x, loading_y - 2, (((KCanvas.m_width << 1) / 4) * loadingPercent) / 100, 4);
                break;

        }
    }

    /**
     * Bits 1, 2 and 4 pick left, right or horizontal centre, and bits 8, 16 and 32 pick top,
     * bottom or vertical centre. The lowest set bit in each group wins, and a group with no bit
     * set keeps its previous coordinate. Example: m_width 240 gives a width of 120, and attr 4
     * gives x=(240-120)>>1=60.
     */
    public static final void loadingIni(int attr)
    {
        Utils.loadingIsActive = true;
        s_progressBarType = 2;
        loading_width = KCanvas.m_width >> 1;
        loading_height = 4;
        if((attr & 1) == 1)
        {
            loading_x = 0 + 1;
        }
        else if((attr & 2) == 2)
        {
            loading_x = KCanvas.m_width - (loading_width + 0 + 1);
        }
        else if((attr & 4) == 4)
        {
            loading_x = (KCanvas.m_width - loading_width + 0) >> 1;
        }
        if((attr & 8) == 8)
        {
            loading_y = 0 + 1;
        }
        else if((attr & 16) == 16)
        {
            loading_y = KCanvas.m_height - (loading_height + 0 + 1);
        }
        else if((attr & 32) == 32)
        {
            loading_y = (KCanvas.m_height - loading_height + 0) >> 1;
        }
    }

    /**
     * Percent is clamped to 100 but not below. repaint plus serviceRepaints paints the bar before
     * returning, with the elapsed-time counter updated just before and just after the paint,
     * followed by a 10 ms sleep.
     */
    public static final boolean loadingRefresh(int percent)
    {
        if(percent > 100)
        {
            percent = 100;
        }
        KUtils.updateElapsedMS();
        loadingPercent = percent;
        KCanvas.s_instance.repaint();
        KCanvas.s_instance.serviceRepaints();
        KUtils.updateElapsedMS();
        try
        {
            Thread.sleep(10);
        }
        catch(Exception ex) {}

        // Reset only after the full bar has been painted once, so 100 shows briefly and then the
        // bar hides.
        if(percent == 100)
        {
            loadingPercent = -1;
        }
        // Returns false, and enables the clear key, when action code 97 is pending or the game has
        // stopped; callers use false to stop loading.
        if(KCanvas.m_actionCode == 97 || !KCanvas.s_gameIsRunning)
        {
            Utils.clearKeyEnabled();
            return false;
        }
        return true;
    }

    /**
     * True only while a percent is set and loading has not been disabled.
     */
    public static final boolean loadingIsActive()
    {
        if(Utils.loadingPercent == -1 || !Utils.loadingIsActive)
        {
            return false;
        }
        return true;
    }

    public static final void loadingDisable()
    {
        loadingIsActive = false;
    }

    public static final void loadingEnable()
    {
        loadingIsActive = true;
    }

    /**
     * position must be 0 to 2. Ids 1 to 10 map to fixed word entries, 0 empties the slot, and any
     * other id also empties it.
     */
    public static final void setIndicator(byte id, byte position)
    {
        indicatorsId[position] = id;
        switch (id)
        {
            case 0:
                break;

            case 1:
                indicatorsText[position] = Game.getWords(52);
                break;

            case 2:
                indicatorsText[position] = Game.getWords(56);
                break;

            case 3:
                indicatorsText[position] = Game.getWords(24);
                break;

            case 4:
                indicatorsText[position] = Game.getWords(28);
                break;

            case 5:
                indicatorsText[position] = Game.getWords(36);
                break;

            case 6:
                indicatorsText[position] = Game.getWords(68);
                break;

            case 7:
                indicatorsText[position] = Game.getWords(898);
                break;

            case 8:
                indicatorsText[position] = Game.getWords(958);
                break;

            case 9:
                indicatorsText[position] = Game.getWords(72);
                break;

            case 10:
                indicatorsText[position] = Game.getWords(962);
                break;

            default:
                indicatorsId[position] = 0;
        }
    }

    /**
     * Renders the caption once into an image one pixel shorter than the font, on a black
     * background with text at y -1. The image is cached by id, and a slot already holding that id
     * shares its image. Captions here exist only for ids 4 and 6, and the slot is marked -2 for
     * image drawing.
     */
    public static final void setIndicator(byte id, byte position, KFont font)
    {
        if(font == null)
        {
            setIndicator(id, position);
            return;
        }
        int slot = 0;
        // indicRefId_image starts as zeros, so id 0 matches slot 0 at once.
        for(; slot < indicRefId_image.length; slot++)
        {
            if(id == indicRefId_image[slot])
            {
                break;
            }
        }
        if(slot >= indicRefId_image.length)
        {
            char words[] = null;
            switch (id)
            {
                case 4:
                    words = Game.getWords(28);
                    break;

                case 6:
                    words = Game.getWords(68);
                    break;

            }
            int width = font.textWidth(words, 0, words.length);
            int height = font.m_height - 1;
            indicRefId_image[position] = id;
            indicatorsImage[position] = Image.createImage(width, height);
            Graphics g;
            Graphics previous = KGraphics.setGraphics(g = indicatorsImage[position].getGraphics());
            g.setColor(0);
            g.fillRect(0, 0, indicatorsImage[position].getWidth(), indicatorsImage[position].getHeight());
            initTextRendering(font);
            KGraphics.drawText(words, 0, words.length, 0, -1);
            KGraphics.setGraphics(previous);
        }
        else
        {
            indicRefId_image[position] = id;
            indicatorsImage[position] = indicatorsImage[slot];
        }
        indicatorsId[position] = -2;
    }

    /**
     * Text slots need a non-null font; image slots do not use it. Example: m_width 240 and a
     * caption 40 wide give x 100 for slot 1 and x 200 for slot 2.
     */
    public static final void drawIndicators(KFont font)
    {
        for(int i = 0; i < 3; i++)
        {
            if(indicatorsId[i] != 0 && font != null && indicatorsId[i] != -2)
            {
                int px = KCanvas.m_width;
                // The text is drawn at py + 1, that is m_height - font.m_height + 2.
                int py = KCanvas.m_height - font.m_height + 1;
                char[] txt = indicatorsText[i];
                px -= font.textWidth(txt, 0, txt.length);
                if(i == 1)
                {
                    px >>= 1;
                }
                else if(i == 0)
                {
                    px = 0;
                }
                KGraphics.s_fontBG = null;
                KGraphics.s_fontFG = font;
                KGraphics.s_shadow = false;
                KGraphics.drawText(txt, 0, txt.length, px, py + 1);
            }
            else if(indicatorsId[i] == -2)
            {
                int px = KCanvas.m_width;
                int py = KCanvas.m_height - indicatorsImage[i].getHeight() + 2;
                px -= indicatorsImage[i].getWidth();
                if(i == 1) /* center indicator */
                {
                    px >>= 1;
                }
                else if(i == 0)
                {
                    px = 0;
                }
                KGraphics.drawImage(indicatorsImage[i], px, py);
            }
        }
    }

    /**
     * Paints the 8-pixel black strip behind the indicators and the progress bar.
     */
    public static final void drawIndicatorBG(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, KCanvas.m_height - 8, KCanvas.m_width, 8);
    }

    /**
     * Returns the internal array itself, so a caller's writes change the indicator state.
     */
    public static final byte[] getIndicators()
    {
        return indicatorsId;
    }

    public static void drawStipple(KRes resource, int index)
    {
        drawStipple(resource, index, 0, 0, KCanvas.m_width, KCanvas.m_height);
    }

    /**
     * index is clamped to 0..32 and selects a 4-pixel-high band at y index*4 of the resource
     * image. That band is tiled across the area in rows, and the last row is shorter when height
     * is not a multiple of 4. Example: height 10 gives rows of 4, 4 and 2. Width 100 with 16-wide
     * tiles gives full tiles at x 0 to 80 and a final tile 4 wide at x 96.
     */
    public static void drawStipple(KRes resource, int index, int x, int y, int width, int height)
    {
        int px, sx;
        if(index < 0)
        {
            index = 0;
        }
        if(index > 32)
        {
            index = 32;
        }
        sx = 0;
        int tileSize = 4;
        int tx;
        for(int py = 0; py < height; py += tileSize)
        {
            px = 0;
            tx = ((Image) resource.ro_ref).getWidth();
            for(; px + tx < width; px += tx)
            {
                KGraphics.drawRegion(resource, sx, index << 2, tx, py + tileSize < height ? tileSize : height - py, 0, x + px, y + py);
            }
            // the last tile of the row is clipped to the remaining width
            tx = width - px;
            KGraphics.drawRegion(resource, sx, index << 2, tx, py + tileSize < height ? tileSize : height - py, 0, x + px, y + py);
        }
    }

    /**
     * Resets the shared KGraphics text state: no background font, no shadow and zero shadow
     * offsets.
     */
    public static final void initTextRendering(KFont font)
    {
        KGraphics.s_fontFG = font;
        KGraphics.s_fontBG = null;
        KGraphics.s_shadow = false;
        KGraphics.s_shadowOffsetX = 0;
        KGraphics.s_shadowOffsetY = 0;
    }

    /**
     * Scans backwards from off down to start inclusive and returns the index or -1. Example:
     * "a/b/c", '/', off 4, start 0 returns 3.
     */
    public static int charLastIndexOf(char[] s, char c, int off, int start)
    {
        int i = off + 1;
        while (--i >= start)
        {
            if(c == s[i])
            {
                break;
            }
        }
        if(i < start)
        {
            i = -1;
        }
        return i;
    }

    /**
     * Scans len chars starting at off and returns an absolute index, or -1.
     */
    public static int charIndexOf(char[] sarr, char c, int off, int len)
    {
        int i = off;
        while (i < len + off)
        {
            if(sarr[i] == c)
            {
                break;
            }
            i++;
        }
        if(i >= len + off)
        {
            i = -1;
        }
        return i;
    }

    /**
     * The last start tried is off+len-sLength, and i is one past the match when the loop ends, so
     * it is decremented. Example: "xxab" and "ab" with off 0 and len 4 match at i 2. An empty s
     * returns off.
     */
    public static int charIndexOf(char[] sarr, String s, int off, int len)
    {
        int i = off;
        int sLength = s.length();
        int j;
        boolean found = false;
        while (i < len - (sLength - 1) + off && !found)
        {
            found = true;
            for(j = 0; found && j < sLength; j++)
            {
                if(sarr[i + j] != s.charAt(j))
                {
                    found = false;
                }
            }
            i++;
        }
        if(found)
        {
            i--;
        }
        else
        {
            i = -1;
        }
        return i;
    }

    public static void charReplace(char[] arr, char search, char replace, int off, int len)
    {
        for(int i = off; i < off + len; i++)
        {
            if(arr[i] == search)
            {
                arr[i] = replace;
            }
        }
    }

    /**
     * After each match of s, shifts arr[i+1..len-1] right by one and writes '~' at i+1, so arr
     * must hold at least len+1 chars. Each pass resumes the search at the previous match with a
     * window one char shorter.
     */
    public static void charInsert(char[] arr, String s, char search, int off, int len)
    {
        int i = 0;
        int k = -1;
        do
        {
            k++;
            i = charIndexOf(arr, s, i, len - k);
            if(i != -1)
            {
                for(int j = len - 1; j > i; j--)
                {
                    arr[j + 1] = arr[j];
                }
                arr[i + 1] = '~';
            }
        }
        while (i != -1);
    }

    /**
     * Copies len chars from arrC starting at offC into arr starting at off, with no bounds checks.
     */
    public static void charConcat(char[] arr, char[] arrC, int off, int offC, int len)
    {
        for(int i = 0; i < len; i++)
        {
            arr[off + i] = arrC[offC + i];
        }
    }

    /**
     * Reading starts one position after pos in the resource's file buffer.
     */
    public static final String getWordsFrom(int pos, KRes resource)
    {
        ((KFileBuffer) resource.ro_ref).Seek(pos + 1);
        return KUtils.readCompressedString((KFileBuffer) resource.ro_ref, null).toString();
    }
}
