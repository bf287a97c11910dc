package core;

import java.util.Random;
import kernel.KFileBuffer;
import kernel.KFont;
import kernel.KRes;

public final class Battle {

    private static int SPACE_WIDTH = -1;
    private static int TARGET_TEXT_WIDTH = -1;
    private static byte m_state = -1;
    private char[] charBufferWord = new char[9];
    private char[] charBufferZero = new char[8];
    private byte charBufferZeroLength = 0;
    private char[] charBufferByte = new char[15];
    private byte charBufferByteLength = 0;
    private char[][] charLyrics = new char[4][100];
    private char[][] charBeats = new char[4][100];
    private char[][] charTaps = new char[4][100];
    private short[] charBeatsLength = new short[4];
    private short[] charLyricsLength = new short[4];
    private short[] charTapsLength = new short[4];
    private String[][] m_WordsBank = new String[4][];
    private int[] m_WordsBankScore = new int[4];
    private int[][] m_LinesDisplayArray = new int[4][];
    private KRes m_FontNotePad;
    private KRes m_FontIndicators;
    private KRes m_FontPreviousText;
    private KRes m_FontWhite;
    private KRes m_FontWhiteSmall;
    private KRes m_FontNotePadSmall;
    private long keySlidePercent;
    private KRes fileBuffer = null;
    private KFileBuffer fileBinBuffer = null;
    private KFileBuffer fileOffset = null;
    private KFileBuffer fileDicoOffset = null;
    private KRes fileDico = null;
    private static byte[] bbuf_loadRoundLyrics = null;
    private static byte[] bbuf_getParagraphData2 = null;
    private static byte[] bbufWords_getParagraphData2 = null;

    /**
     * Rebuilds the four display lines of one round (1-based) from the binary round file, the
     * dictionary and the lyrics offsets; returns false only when the loading refresh reports it
     * should stop.
     */
    private boolean loadRoundLyrics(int round) {
        // All per-line buffers are wiped first, so a line whose record is missing at end of file
        // stays empty rather than keeping the previous round's text.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 100; j++) {
                charLyrics[i][j] = '\0';
                charBeats[i][j] = '\0';
                charTaps[i][j] = '\0';
            }
            charBeatsLength[i] = 0;
            charLyricsLength[i] = 0;
            charTapsLength[i] = 0;
        }
        int paragraphsLeft = round;

        Random random = new Random();
        // Several of these variables are reused across sections for unrelated values; cutBegining
        // is never reset between lines, so each later line's left trim starts from where the
        // earlier one stopped.
        int strMaxLen = 0, mul8 = 0, cutBegining = 0, i, i2 = 0, z = 0, j = 0, k = 0, line = 0, MaxLength = 0, star, len, j2, limit, var, var2, var3 = -1;
        int MASK0000 = 0x0000000f;
        if (fileBinBuffer != null) {
            int index = 0;
            // skip the lines of the earlier rounds
            for (i2 = 0; i2 < 4 * (paragraphsLeft - 1); i2++) {
                if (!fileBinBuffer.EOF()) {
                    // Each record starts with a length byte that counts itself, so only len - 1
                    // further bytes follow; a length byte of 0 or 1 would give a negative or empty
                    // read.
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    len = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, len - 1, bbuf_getParagraphData2);
                    index += len - 1;
                }
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    star = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, star - 1, bbuf_getParagraphData2);
                    index += star - 1;
                }
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    // The word-choice record stores its total length in the high nibble of its
                    // first byte, so it is at most 15 bytes; a zero nibble means no further bytes
                    // follow.
                    var = (bbuf_getParagraphData2[0] & 0xf0) >> 4;
                    if (var > 0) {
                        bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, var - 1, bbuf_getParagraphData2);
                        index += var - 1;
                    }
                }
            }

            for (line = 0; line < 4; line++) {
                // beats: one bit per position, set bits become '*'
                if (!fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    len = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, len - 1, bbuf_getParagraphData2);
                    index += len - 1;
                    // After this, len counts the length byte as well as the data, so the loop from
                    // k = 1 covers one byte fewer than was read; index 0 of the new read is the
                    // first data byte.
                    len--;
                    j = 0;
                    Utils.lengthVirtual = 0;
                    for (k = 1; k < len; k++) {
                        for (z = 0; z < 8; z++) {
                            charBufferZero[z] = '0';
                        }
                        charBufferZeroLength = 8;
                        // toBinaryString drops leading zeros, so the prefix of '0's is kept and
                        // the digits are appended after it, e.g. 5 gives "101" and becomes
                        // "00000101".
                        String s = Integer.toBinaryString(bbuf_getParagraphData2[k] & 0xff);
                        charBufferZeroLength -= s.length();
                        s.getChars(0, s.length(), charBufferByte, 0);
                        charBufferByteLength = (byte) s.length();
                        Utils.charConcat(charBufferZero, charBufferByte, charBufferZeroLength, 0, charBufferByteLength);
                        charBufferZeroLength += charBufferByteLength;
                        s = new String(charBufferZero, 0, charBufferZeroLength);
                        s.getChars(0, s.length(), charBufferByte, 0);
                        Utils.charConcat(Utils.charBuffer, charBufferByte, Utils.lengthVirtual, 0, s.length());
                        Utils.lengthVirtual += s.length();
                    }
                    Utils.charReplace(Utils.charBuffer, '1', '*', 0, Utils.lengthVirtual);
                    Utils.charReplace(Utils.charBuffer, '0', ' ', 0, Utils.lengthVirtual);
                    strMaxLen = Utils.lengthVirtual - 1;
                    // Trims blank positions at both ends; the guards stop the scans from crossing,
                    // so an all-blank line keeps a length of 1.
                    while (Utils.charBuffer[cutBegining] == ' ') {
                        if (cutBegining >= strMaxLen) {
                            break;
                        }
                        cutBegining++;
                    }
                    while (Utils.charBuffer[strMaxLen] == ' ') {
                        if (strMaxLen <= cutBegining) {
                            break;
                        }
                        strMaxLen--;
                    }

                    // Remembered so the taps line can be padded to the same width as the beats
                    // line.
                    MaxLength = strMaxLen - cutBegining + 1;
                    charBeatsLength[line] = (short) (strMaxLen - cutBegining + 1);
                    System.arraycopy(Utils.charBuffer, cutBegining, charBeats[line], 0, charBeatsLength[line]);
                }
                // taps: pairs of (start position, length)
                if (false == fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    len = bbuf_getParagraphData2[0] & 0xff;
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, len - 1, bbuf_getParagraphData2);
                    index += len - 1;
                    len--;
                    Utils.lengthVirtual = 0;
                    for (k = 0; k < len; k = k + 2) {
                        // Each pair is (absolute start position, run length); the gap from the
                        // current end is filled with spaces, which assumes starts are in
                        // increasing order, otherwise mul8 goes negative and the loop never ends.
                        mul8 = (bbuf_getParagraphData2[k] & 0xff) - Utils.lengthVirtual;
                        while (mul8 != 0) {
                            mul8--;
                            Utils.charBuffer[Utils.lengthVirtual++] = ' ';
                        }
                        j2 = 0;
                        limit = bbuf_getParagraphData2[k + 1] & 0xff;
                        while (limit != j2) {
                            limit--;
                            Utils.charBuffer[Utils.lengthVirtual++] = '*';
                        }
                    }
                    while (MaxLength > Utils.lengthVirtual) {
                        Utils.charBuffer[Utils.lengthVirtual++] = ' ';
                    }
                    // A tap at position 0 is always cleared.
                    if (Utils.charBuffer[0] == '*') {
                        Utils.charBuffer[0] = ' ';
                    }
                    charTapsLength[line] = (short) Utils.lengthVirtual;

                    System.arraycopy(Utils.charBuffer, 0, charTaps[line], 0, charTapsLength[line]);
                }

                // word choices: dictionary index triples, joined with '/'
                if (false == fileBinBuffer.EOF()) {
                    bbuf_getParagraphData2 = fileBinBuffer.readBytes(index++, 1, bbuf_getParagraphData2);
                    MASK0000 = 0x000000f0;
                    var = (bbuf_getParagraphData2[0] & MASK0000) >> 4;
                    MASK0000 = 0x0000000f;
                    var2 = bbuf_getParagraphData2[0] & MASK0000;
                    i = 0;
                    Utils.lengthVirtual = 0;
                    if (var > 0) {
                        // Draws one value and discards it, which shifts every later choice from
                        // this Random.
                        if (var2 > 2) {
                            random.nextInt();
                        }
                        bbuf_getParagraphData2 = fileBinBuffer.readBytes(index, var - 1, bbuf_getParagraphData2);
                        index += var - 1;
                        limit = (bbuf_getParagraphData2[0] & 0x000000f0) >> 4;
                        var2 = bbuf_getParagraphData2[0] & 0x0000000f;
                        // star and var2 map a 1-based nibble to an odd position, e.g. 3 gives 5,
                        // and are later halved back with rounding up, e.g. 5 gives 3; nibble 0
                        // gives -1 then 0.
                        star = (limit - 1 << 1) + 1;
                        var2 = (var2 - 1 << 1) + 1;
                        i = 1;
                        j = 0;
                        // Each entry is three bytes: a 16-bit big-endian dictionary index and a
                        // count of alternatives; a count above 1 adds a random offset in [0,
                        // count). i advances by 2 and j by 1 per entry, so i + j steps by 3.
                        while (i + j < var - 1) {
                            var3 = bbuf_getParagraphData2[i + j] & 0xff;
                            limit = (bbuf_getParagraphData2[i + j + 1] & 0xff) + (var3 << 8);
                            if ((mul8 = bbuf_getParagraphData2[i + j + 2] & 0xff) > 1) {
                                if ((i2 = random.nextInt()) < 0) {
                                    // Negating Integer.MIN_VALUE leaves it negative, so the modulo
                                    // can still give a negative offset in that one case.
                                    i2 = -i2;
                                }
                                limit += i2 % mul8;
                            }

                            // The offset table holds 2-byte big-endian entries addressed by the
                            // 1-based index, e.g. index 3 is read at byte 4.
                            bbufWords_getParagraphData2 = fileDicoOffset.readBytes((limit - 1) << 1, 2, bbufWords_getParagraphData2);

                            String s = Utils.getWordsFrom((((int) (bbufWords_getParagraphData2[0] & 0xff)) << 8) + ((int) (bbufWords_getParagraphData2[1] & 0xff)), fileDico);
                            s.getChars(0, s.length(), charBufferWord, 0);
                            // charBufferWord holds 9 chars, so a dictionary word longer than that
                            // overflows it.
                            Utils.charConcat(Utils.charBuffer, charBufferWord, Utils.lengthVirtual, 0, s.length());
                            Utils.lengthVirtual += s.length();

                            Utils.charBuffer[Utils.lengthVirtual] = '/';
                            Utils.lengthVirtual++;
                            i += 2;
                            j++;
                        }
                        star = (star / 2 + star % 2);
                        var2 = (var2 / 2 + var2 % 2);
                        MASK0000 = 0x00000000;
                        if (star != -1) {
                            // The score packs four 2-bit slots from the top: slot star gets 3,
                            // slot var2 gets 2 OR'd in, and every slot still at 0 is set to 1;
                            // slot 0 shifts past bit 8 and drops out of the mask.
                            MASK0000 = ((0x00000003) << (8 - (star << 1)));
                        }
                        if (var2 != -1) {
                            MASK0000 = MASK0000 | ((0x00000002) << (8 - (var2 << 1)));
                        }
                        if ((MASK0000 & 0x000000c0) == 0) {
                            MASK0000 = MASK0000 | (0x00000040);
                        }
                        if ((MASK0000 & 0x00000030) == 0) {
                            MASK0000 = MASK0000 | (0x00000010);
                        }
                        if ((MASK0000 & 0x0000000c) == 0) {
                            MASK0000 = MASK0000 | (0x00000004);
                        }
                        if ((MASK0000 & 0x00000003) == 0) {
                            MASK0000 = MASK0000 | (0x00000001);
                        }
                        m_WordsBankScore[line] = MASK0000;
                        // The length excludes the trailing '/'.
                        countWordsBankLenght2(0, line, Utils.charBuffer, 0, Utils.lengthVirtual - 1);
                    }
                }
            }
        }


        int halfSize, var6 = 0, var7, maxX = 0;
        String s;
        for (line = 0; line < 4; line++) {
            var = var3 = var6 = maxX = -1;
            // The offset file has 8 bytes per round: four 16-bit big-endian lyric indexes, one per
            // line.
            var2 = (bbuf_loadRoundLyrics = fileOffset.readBytes(((round - 1) << 3) + (line << 1), 2, bbuf_loadRoundLyrics))[0] & 0xff;
            limit = 0;
            limit = (var2 << 8) + (bbuf_loadRoundLyrics[1] & 0xff);
            if (!Utils.loadingRefresh(Utils.getLoadingPercent())) {
                return false;
            }
            s = Utils.getWordsFrom(limit, fileBuffer);
            for (j = i = 0; i < 4 && m_WordsBank[line] != null; i++) {
                if (m_WordsBank[line][i] != null) {
                    halfSize = ((KFont) m_FontNotePadSmall.ro_ref).textWidth(m_WordsBank[line][i].toCharArray(), 0, m_WordsBank[line][i].length());
                    if (maxX < halfSize) {
                        // Adds a 10 pixel margin, so maxX is the widest choice plus 10; it stays
                        // -1 when the line has no words.
                        maxX = halfSize + 10;
                    }
                }
            }
            // widen the blank between the brackets so the longest word fits
            if (maxX > TARGET_TEXT_WIDTH) {
                // Rounds up the number of spaces needed to cover the excess width, e.g. an excess
                // of 25 with a space width of 10 gives 3.
                var = (maxX - TARGET_TEXT_WIDTH) / SPACE_WIDTH;
                if (((maxX - TARGET_TEXT_WIDTH) % SPACE_WIDTH) > 0) {
                    var++;
                }
                var3 = s.lastIndexOf('(');
                var6 = s.lastIndexOf(')');
            }
            charLyricsLength[line] = (short) s.length();
            s.getChars(0, charLyricsLength[line], charLyrics[line], 0);
            // Shifts the text from the closing bracket onward right by var, then fills the opening
            // with '_'; the 100-char buffers must hold the lengthened line.
            if (var > 0 && var6 > 0) {
                for (i = 1; i <= charLyricsLength[line] - var6; i++) {
                    charLyrics[line][charLyricsLength[line] - i + var] = charLyrics[line][charLyricsLength[line] - i];
                }
                for (i = 0; i < var; i++) {
                    charLyrics[line][var6 + i] = '_';
                }
                charLyricsLength[line] += var;
            }
            countLinesSize2$255f295(line);
            if (var > 0 && var6 > 0) {
                var7 = 0;
                // The added width goes to the last display segment of the line.
                m_LinesDisplayArray[line][m_LinesDisplayArray[line].length - 1] += var;
                // Clears beats after the opening bracket; var7 records whether any beat other than
                // the end one was there, and if so a beat is put back at the middle of the widened
                // span.
                for (i = charBeatsLength[line]; i > var3; i--) {
                    if (charBeatsLength[line] != i && charBeats[line][i] == '*') {
                        var7 = 1;
                    }
                    charBeats[line][i] = ' ';
                }
                charBeats[line][charBeatsLength[line] + var - 1] = '*';
                if (var7 != 0) {
                    charBeats[line][var3 + ((charBeatsLength[line] + var - 1 - var3) / 2)] = '*';
                }
                charBeatsLength[line] = (short) (charBeatsLength[line] + var);
            }

            // Only the first line keeps underscores, and it keeps them only when "___)" is absent.
            if (line != 0) {
                for (i = 0; i < charLyricsLength[line]; i++) {
                    if (charLyrics[line][i] == '_') {
                        charLyrics[line][i] = ' ';
                    }
                }
            }
            if (line == 0 && -1 != Utils.charIndexOf(charLyrics[line], "___)", 0, charLyricsLength[line])) {
                Utils.charReplace(charLyrics[line], '_', ' ', 0, charLyricsLength[line]);
            }
            // Runs after any widening so it applies to the final beat length.
            Utils.charInsert(charBeats[line], "**", '~', 0, charBeatsLength[line]);
        }
        getTargetPositions((byte) 0);
        keySlidePercent = 0L;
        return true;
    }

    public static byte getState() {
        return m_state;
    }

    public final void returnToState() {
        setState((byte) 5);
        unloadFont();
        setState((byte) 1);
        unloadFont();
        unloadFont();

        if (m_FontNotePad == null) {
            m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0, false);
        }
        if (m_FontWhite == null) {
            m_FontWhite = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xffffff, false);
        }
        if (m_FontNotePadSmall == null) {
            m_FontNotePadSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0, false);
        }
        if (m_FontWhiteSmall == null) {
            m_FontWhiteSmall = (KRes) HeapManager.instance.get("fontBattleSmall.fpak", 0xffffff, false);
        }
        if (m_FontPreviousText == null) {
            m_FontPreviousText = (KRes) HeapManager.instance.get("fontBattle.fpak", 0xd2d2d2, false);
        }
        if (m_FontIndicators == null) {
            m_FontIndicators = (KRes) HeapManager.instance.get("fontCutScene.fpak", 0xffffff, false);
        }
        loadTutorialFont();
        m_state = (byte) 5;
    }

    public final void returnToState(byte state) {
        setState(state);
    }
}
