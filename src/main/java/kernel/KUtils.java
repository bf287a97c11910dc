/*
 * Provides frame timing, MIDlet shutdown, a small packed bit array and decoding of compressed
 * strings against a word dictionary. readCompressedString first calls ReadWords, which loads the
 * dictionary resource and builds tables of where each word length starts, expanding repeat bytes
 * in place. Later calls reuse the cached dictionary, so that expansion happens only on the first
 * call.
 */
package kernel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Utility functions.   */
public final class KUtils {

    public static MIDlet s_midletApp;

    //these are for updateElapsedMS()
    public static long s_previousTime = System.currentTimeMillis();
    /** time elapsed since last frame */
    public static int s_elapsedTime;

    /** Updates elapsed time */
    public static void updateElapsedMS() {
        long curTime = System.currentTimeMillis();
        s_elapsedTime = (int)(curTime - s_previousTime);
        // Advancing by the elapsed amount rather than assigning curTime gives the same value, e.g.
        // previous 1000 and now 1016 gives elapsed 16 and previous 1016.
        s_previousTime += s_elapsedTime;
    }

    /** Nullify midlet */
    public static void NullifyMidlet() {
        if( s_midletApp != null ) {
            Display.getDisplay( s_midletApp ).setCurrent( null );
            s_midletApp.notifyDestroyed();
            s_midletApp = null;
        }
    }

    //---------------------------------BIT HANDLING-----------------------------
    private static final int BIT_ARRAY_LENGTH = 5;

    /**
     * Five bytes hold 40 bits, so valid indices are 0 to 39; a larger index makes getBit or setBit
     * throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] createBitArray() {
        return new byte[ BIT_ARRAY_LENGTH ];
    }

    public static boolean getBit( byte[] bitArray, int idx ) {
        //there are 8 bits in a byte, so shift by 3 converts
        //an index to a byte-based index, and &7 converts an index to a bit-based
        //index
        int bitPlace = 0x1 << (idx & 0x7);
        if( ( bitArray[ idx >> 3 ] & bitPlace ) != 0 ) {
            return true;
        }
        return false;
    }

    public static void setBit( byte[] bitArray, int idx, boolean val ) {
        int bitPlace = 0x01 << (idx & 0x7);
        int byteIdx = idx >> 3;
        // The bit is cleared and then ORed back only when val is true; idx 10 addresses byte 1
        // with mask 0x04.
        bitArray[ byteIdx ] = (byte)( bitArray[ byteIdx ] & ~bitPlace | (val ? bitPlace : 0) );
    }

    //--------------------------------DATA COMPRESSION--------------------------
    /** Reference to word dictionary.   */
    private static KRes s_rawWordData;
    private static short[] s_wordLenStartingID;
    private static short[] s_wordLenStartingOfs;

    private static void ReadWords() {
        if( s_rawWordData != null ) return;
        s_rawWordData = KResource.load("Words.dat", 5);

        byte[] dat = (byte[]) s_rawWordData.ro_ref;

        s_wordLenStartingID = new short[32];
        s_wordLenStartingOfs = new short[32];
        // The 252-byte header holds the two code tables read by readCompressedString at b1 - 2 (0
        // to 125) and b1 + 124 (126 to 251).
        short pos = 4*63; // skip header
        short rank = 0;

        // Each length block stores its words back to back and ends with a zero byte; the running
        // rank gives each word's id.
        for (byte len = 1; len < 32; len++)
        {
            s_wordLenStartingID[len] = rank;
            s_wordLenStartingOfs[len] = pos;

            while (true)
            {
                if (pos >= dat.length)
                {
                    pos--;
                    break;
                }
                if (dat[pos] == 0) break;
                rank++;
                // a byte of 1 repeats the byte of the previous word
                for (int end = pos + len; pos < end; pos++)
                {
                    if (dat[pos] == 1)
                    {
                        // With len 3, a previous word "cat" followed by bytes 1, 1, 'r' becomes
                        // "car".
                        dat[pos] = dat[pos - len];
                    }
                }
            }
            pos++;
        }
    }

    public static StringBuffer readCompressedString( KFileBuffer data, StringBuffer fMem )
    {
        if( fMem == null ) fMem = new StringBuffer(200);
        ReadWords();
        byte b1, b2;

        byte[] dict = (byte[]) s_rawWordData.ro_ref;

        while ( (b1 = data.readByte()) != 0 )
        {
            // Values of 2 or more expand into two bytes through the header tables; 1 or below
            // reads the second byte from the stream.
            if (b1 >= 2)
            {
                b2 = dict[b1 + 124];
                b1 = dict[b1 - 2];
            }
            else b2 = data.readByte();


            if (b1 == 1)
            {
                fMem.append((char)( b2 & 0xFF ));
                continue;
            }

            // The low nibble of b1 and all of b2 form a 12-bit word id, while bits 4 to 6 of b1
            // choose the formatting flag.
            int id = ((b1 & 0x0F) << 8) | (b2 & 0xFF);

            int flag = (b1 & 0x70) >> 4;

            int cap = 0xB82436 >> flag;

            int capnxt = 1;

            byte len = 1;

            // find the word length from the word id
            for (; len < 31 && id >= s_wordLenStartingID[len+1]; len++) {}

            // The offset is that block's start plus the word's rank inside the block times its
            // length.
            int strofs = s_wordLenStartingOfs[len] + (id - s_wordLenStartingID[len]) * len;

            for (; len > 0; len--)
            {
                int cc = dict[strofs++] & 0xFF;
                // Bit 0 of cap controls the first letter; after one capital, capnxt moves to bit
                // 8, which controls the remaining letters.
                if ((cap & capnxt) != 0 && ((cc >= 'a' && cc <= 'z') || cc >= 0xe0)) { cc -= 0x20; capnxt = 0x100; }
                fMem.append((char) cc);
            }

            if (flag == 6) fMem.append('.');
            if (flag == 7) fMem.append(',');
            if ((cap & 0x10000) != 0) fMem.append(' ');

        }

        return fMem;
    }
}
