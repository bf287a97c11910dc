package core;

import animation.AnimInstance;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;

public final class Battle {
	private byte battleTakeID = 0;
	private byte battleType = 0;
	private byte threshold = 0;
	private byte mode;
	private int score;
	private int cpt_wordWrong;
	private int cpt_wordGood;
	private int cpt_wordBest;
	private int cpt_accMissed;
	private int cpt_accOk;
	private int cpt_accGood;
	private int cpt_accPerfect;
	private int cpt_blockMissed;
	private boolean displayAnswer;
	private int currentTempo;
	private char[][] charLyrics = new char[4][100];
	private char[][] charBeats = new char[4][100];
	private short[] charLyricsLength = new short[4];
	private String[][] m_WordsBank = new String[4][];
	private int[][] m_WordsBankLenght = new int[4][];
	private int[] m_WordsBankScore = new int[4];
	private KRes m_FontNotePad;
	private KRes fileBufferString = null;

	private short m_notePad_stats_y;

	/**
	 * Paragraph count starts at 4. Types 1 and 4 give 3, type 7 gives 5, and types 2, 3 and 5 give
	 * 6, except take 52, which stays at 4.
	 */
	private int getMaxPara() {
		int maxPara = 4;
		switch (battleType) {
		case 1:
		case 4:
			maxPara--;
			break;
		case 2:
		case 3:
		case 5:
			if (battleTakeID != 52) {
				maxPara += 2;
			}
			break;
		case 7:
			maxPara++;
			break;
		default:
			break;
		}
		return maxPara;
	}

	private void drawBattleStats() {
		int line = 1;
		int animVariant;
		// The threshold is a byte, so score is compared against at most 127. The words fetched
		// here are not used, and only the animation variant depends on this.
		if (score >= threshold) {
			animVariant = 2;
			Utils.getWordsFrom(303, fileBufferString);
		} else {
			animVariant = 1;
			Utils.getWordsFrom(310, fileBufferString);
		}
		String rank;
		String rankComment;
		switch (getRank()) {
		case 1:
			rank = "A+";
			rankComment = Utils.getWordsFrom(205, fileBufferString);
			break;
		case 2:
			rank = "A";
			rankComment = Utils.getWordsFrom(216, fileBufferString);
			break;
		case 3:
			rank = "B";
			rankComment = Utils.getWordsFrom(227, fileBufferString);
			break;
		case 4:
			rank = "C";
			rankComment = Utils.getWordsFrom(237, fileBufferString);
			break;
		default:
			rank = "F";
			rankComment = Utils.getWordsFrom(244, fileBufferString);
			break;
		}
		String rankText = new StringBuffer()
				.append(Utils.getWordsFrom(298, fileBufferString)).append(rank)
				.toString();
		Utils.drawBackbuffer(KGraphics.getGraphics());
		int animType;
		if (battleTakeID == 2) {
			animType = 1;
		} else {
			animType = 2;
		}
		AnimInstance anim = (AnimInstance) HeapManager.instance.get(
				getAnimConstant((byte) animType), (byte) 0, animVariant);
		// keep the animation inside the screen and right of the stats column
		int animX = KCanvas.m_width * 75 / 100;
		if (animX - Math.abs(anim.getLeft()) > KCanvas.m_width) {
			animX = KCanvas.m_width - Math.abs(anim.getLeft());
		}
		if (animX - Math.abs(anim.getRight()) < KCanvas.m_width * 55 / 100) {
			animX = KCanvas.m_width * 55 / 100 + Math.abs(anim.getRight());
		}
		anim.draw(animX, KCanvas.m_height - anim.getBottom(), true, false);
		if (m_FontNotePad == null) {
			m_FontNotePad = (KRes) HeapManager.instance.get("fontBattle.fpak", 0,
					false);
		}
		Utils.initTextRendering$55c32c91((KFont) m_FontNotePad.ro_ref);
		((KFont) m_FontNotePad.ro_ref).m_bold = true;
		// Text goes through the shared Utils.charBuffer, so every string drawn must fit in it and
		// is overwritten by the next draw.
		rankText.getChars(0, rankText.length(), Utils.charBuffer, 0);
		int textX = KCanvas.m_width / 2
				- ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
						rankText.length()) / 2;
		KGraphics.drawText(Utils.charBuffer, 0, rankText.length(), textX, 112);
		Utils.initTextRendering$55c32c91((KFont) m_FontNotePad.ro_ref);
		((KFont) m_FontNotePad.ro_ref).m_bold = false;
		rankComment.getChars(0, rankComment.length(), Utils.charBuffer, 0);
		textX = KCanvas.m_width / 2
				- ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
						rankComment.length()) / 2;
		KGraphics.drawText(Utils.charBuffer, 0, rankComment.length(), textX, 125);
		line++;
		String subtotal = new StringBuffer().append("/")
				.append(getSubtotal(false)).toString();
		// row 0: labels, row 1: counters (null marks a bold heading), row 2: blocks
		String[][] stats = {
				{ Utils.getWordsFrom(254, fileBufferString),
						Utils.getWordsFrom(258, fileBufferString),
						Utils.getWordsFrom(263, fileBufferString),
						Utils.getWordsFrom(268, fileBufferString),
						Utils.getWordsFrom(273, fileBufferString),
						Utils.getWordsFrom(277, fileBufferString),
						Utils.getWordsFrom(263, fileBufferString),
						Utils.getWordsFrom(282, fileBufferString),
						Utils.getWordsFrom(289, fileBufferString) },
				{ null,
						new StringBuffer().append(cpt_wordBest).append(subtotal).toString(),
						new StringBuffer().append(cpt_wordGood).append(subtotal).toString(),
						new StringBuffer().append(cpt_wordWrong).append(subtotal).toString(),
						null,
						new StringBuffer().append(cpt_accPerfect).append(subtotal).toString(),
						new StringBuffer().append(cpt_accGood).append(subtotal).toString(),
						new StringBuffer().append(cpt_accOk).append(subtotal).toString(),
						new StringBuffer().append(cpt_accMissed).append(subtotal).toString() },
				{ Utils.getWordsFrom(294, fileBufferString),
						new StringBuffer()
								.append(Utils.getWordsFrom(289, fileBufferString))
								.append("  ").append(cpt_blockMissed).append("/")
								.append(getSubtotal(true)).toString() } };
		int statsY = m_notePad_stats_y + 39 - 3;
		// The blocks column is drawn only for types other than 1, 4 and 7. The line counter is
		// adjusted so that both branches leave it at 0 before the label loop.
		if (battleType != 1 && battleType != 7 && battleType != 4) {
			int blockX = KCanvas.m_width * 55 / 100;
			((KFont) m_FontNotePad.ro_ref).m_bold = true;
			stats[2][0].getChars(0, stats[2][0].length(), Utils.charBuffer, 0);
			KGraphics.drawText(Utils.charBuffer, 0, stats[2][0].length(), blockX,
					statsY + 26 - 3);
			((KFont) m_FontNotePad.ro_ref).m_bold = false;
			line++;
			stats[2][1].getChars(0, stats[2][1].length(), Utils.charBuffer, 0);
			KGraphics.drawText(Utils.charBuffer, 0, stats[2][1].length(), blockX,
					statsY + 39 - 3);
			line -= 2;
		} else {
			line--;
		}
		int labelX = KCanvas.m_width / 10;
		// A null counter marks a bold heading row. The line is advanced before the heading, which
		// adds a blank gap above each group.
		for (int row = 0; row < stats[0].length; row++) {
			if (stats[1][row] == null) {
				((KFont) m_FontNotePad.ro_ref).m_bold = true;
				line++;
			}
			KGraphics.drawText(stats[0][row].toCharArray(), 0,
					stats[0][row].length(), labelX, statsY + line * 13 - 3);
			if (stats[1][row] == null) {
				((KFont) m_FontNotePad.ro_ref).m_bold = false;
			} else {
				// Counters are right-aligned against 45% of the screen width.
				int valueX = KCanvas.m_width * 45 / 100
						- ((KFont) m_FontNotePad.ro_ref).textWidth(
								stats[1][row].toCharArray(), 0,
								stats[1][row].length());
				KGraphics.drawText(stats[1][row].toCharArray(), 0,
						stats[1][row].length(), valueX, statsY + line * 13 - 3);
			}
			line++;
		}
	}

	private byte getSubtotal(boolean paraParam) {
		int total = 9;
		int maxPara = getMaxPara();

		// Totals per category: 6 or 8 for type 6 and for type 5 when it has four paragraphs, which
		// getMaxPara yields only for take 52. Type 7 gives 15, and everything else gives 9, or 12
		// when counting blocks.
		if ((battleType == 5 && maxPara == 4)
				|| battleType == 6) {
			if (paraParam)
				total = 8;
			else
				total = 6;
		} else if (battleType == 7) {
			total = 15;
		} else {
			if (paraParam) {
				total = 12;
			}
		}
		return (byte) total;
	}

	private static short getAnimConstant(byte type) {
		int t = 0;
		switch (type) {
		case 0:
			break;
		case 1:
			t = 28687;
			break;
		case 2:
			t = 28686;
			break;
		case 3:
			t = 28692;
			break;
		case 4:
			t = 28683;
			break;
		case 5:
			t = 28682;
			break;
		case 6:
			t = 28681;
			break;
		case 7:
			t = 28685;
			break;
		case 8:
			t = 28684;
			break;
		}
		return (short) t;
	}

	private static void displayInstructionKey(String text, int x) {
		text.getChars(0, text.length(), Utils.charBuffer, 0);
		KGraphics.drawText(Utils.charBuffer, 0, text.length(), x, 115);
	}

	private void displayInstructionKey(String text) {
		text.getChars(0, text.length(), Utils.charBuffer, 0);
		int l = ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
				text.length());
		// Centres the text within a fixed 120-pixel width rather than the canvas width.
		displayInstructionKey(text, (120 - l) / 2 + 0);
	}

	private int getLapseBullEye2EndLine(int idxText) {
		int temp;
		int Lapse = 0;
		temp = 0;
		// The final word starts after the last space, and its midpoint is the reference point for
		// measuring time to the end of the line.
		int startC = Utils.charLastIndexOf(charLyrics[idxText], ' ',
				charLyricsLength[idxText] - 1, 0) + 1;
		int stopC = charLyricsLength[idxText] - 1;
		int startInterval = startC
				+ ((stopC - startC + 1) >> 1);
		int PrevIndex = Utils.charLastIndexOf(
				charBeats[idxText], '*', startInterval, 0);
		int TargetIndex = Utils.charIndexOf(
				charBeats[idxText], '*', startInterval,
				stopC - startInterval + 1);
		if (startInterval != PrevIndex) {

			// Interpolates the part of a beat between the middle of the last word and the next '*'
			// beat. Example: prev=10, start=12, target=14, tempo=400 gives (2*400)/4 = 200.
			// Division by zero is avoided only when start differs from prev, since target then
			// lies past prev.
			temp = ((TargetIndex - startInterval) * currentTempo)
					/ (TargetIndex
							- PrevIndex);
		}
		Lapse = temp + currentTempo;
		// Adds one tempo per further '*' beat up to the line end. This relies on charIndexOf
		// returning a value beyond stopC when none is found, or the loop would not end.
		while (TargetIndex < stopC) {
			Lapse += currentTempo;
			TargetIndex = Utils.charIndexOf(
					charBeats[idxText], '*', TargetIndex + 1,
					stopC - TargetIndex);
		}
		return Lapse;
	}

	private void displayAnswerDefense(Graphics g, byte idWord, int px, int py,
			int w) {

		// Word banks with no length table are skipped entirely.
		if (m_WordsBankLenght[idWord] != null) {
			int idxTemp = 0;

			// Before the answer is shown, the scribble uses a neutral colour. Afterwards, success
			// shows the word at index 1 in green, and failure shows index 0 in red.
			if (displayAnswer) {
				if (isDefenseSuccessful()) {
					g.setColor(0x00ff00);
					idxTemp = 1;
				} else {
					g.setColor(0xff0000);
				}
			} else {
				g.setColor(0x0239BA);
			}
			Battle.drawScribble(g, px, py - 1, w);
			px += w / 2;
			m_WordsBank[idWord][idxTemp].getChars(0,
					m_WordsBank[idWord][idxTemp].length(),
					Utils.charBuffer, 0);
			px -= ((KFont) m_FontNotePad.ro_ref).textWidth(Utils.charBuffer, 0,
					m_WordsBank[idWord][idxTemp].length()) / 2;
			KGraphics.drawText(Utils.charBuffer, 0,
					m_WordsBank[idWord][idxTemp].length(), px, py);
		}
	}

	private byte getWordValue(byte idWordBank, short key, boolean isBestWord) {
		byte ret = 0;
		// each of the four answers has its value packed in two bits
		int value = m_WordsBankScore[idWordBank];
		int wordLenght = m_WordsBankLenght[idWordBank][0];
		// The key decides which two-bit field is read, from the high bits down: 2, 8, 4, 16. A
		// field counts only if the word list holds that many entries, otherwise the value is 0.
		if (key == 2 && wordLenght > 0) {
			ret = (byte) ((value & 0xC0) >> 6);
		} else if (key == 8 && wordLenght > 1) {
			ret = (byte) ((value & 0x30) >> 4);
		} else if (key == 4 && wordLenght > 2) {
			ret = (byte) ((value & 0x0C) >> 2);
		} else if (key == 16 && wordLenght > 3) {
			ret = (byte) (value & 0x03);
		}
		// A top value of 2 is capped to 1 in mode 2, in battle type 7, and for non-best words in
		// types 4, 5 and 6.
		if ((mode == 2 && 2 == ret)
				|| (2 == ret
				&& (battleType == 7 || (!isBestWord && (battleType == 4
				|| battleType == 5 || battleType == 6))))) {
			ret = 1;
		}
		return ret;
	}
}
