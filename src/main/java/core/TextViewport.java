package core;

import javax.microedition.lcdui.Graphics;

import kernel.KCanvas;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;

public final class TextViewport {
	// --------------------------------------
	// Paramètres du texte
	// --------------------------------------
	public int m_x, m_y;
	public int m_width, m_height;
	public int m_interlineHeight = 1;

	// --------------------------------------
	// Paramètres de défilement des choix de texte
	// --------------------------------------
	public boolean m_loopOnLastChoice = false;
	/** Indice du premier choix affiché. */
	public int m_firstDisplayedChoice;
	/** Indice du choix actuellement en surbrillance. */
	public int m_currentChoice;
	/** Indice de la première ligne affichée du choix actuel. */
	public int m_currentLine;
	/** Nombre total de lignes de texte. */
	public int m_nbLines;
	/** Nombre de lignes visibles à l'écran. */
	public int m_nbVisibleLines;

	// --------------------------------------
	// Paramètres de l'affichage du texte
	// --------------------------------------
	private boolean m_wrapLine = true;
	private byte m_justify = 0;	// 0=gauche, 1=droite, 2=centre
	/** Texte converti. */
	public char[][] m_text;
	/** Les choix qui ne doivent pas pouvoir être sélectionnés. */
	public boolean[] m_itemNotActive;
	/** Tous les indices de lignes de tous les textes. */
	private int[][] m_lines;
	/** Toutes les longueurs de tous les textes. */
	private int[][] m_lengths;
	/** Toutes les largeurs de tous les textes. */
	public int[][] m_widths;

	// --------------------------------------
	// Paramètres du formatage du texte
	// --------------------------------------
	public KFont m_foregroundFont;
	public KFont m_foregroundFontSelected;
	public KFont m_foregroundFontInactive;
	private KFont m_backgroundFont;

	// --------------------------------------
	public int m_boldOffset = -1;
	public int m_boldLenght = -1;

	public TextViewport m_title;

	// ---------------------------------------------------------------------------
	// Allocation d'un objet TextViewport.
	// ---------------------------------------------------------------------------
	public TextViewport(KFont foregroundFont, KFont foregroundFontSelected, KFont foregroundFontInactive, KFont backgroundFont, char[][] text, int x, int y, int width, int height, boolean p_justify, byte textJustify, int interlineHeight, boolean wrapLine) {
		if (foregroundFontSelected == null) {
			foregroundFontSelected = foregroundFont;
		}
		if (foregroundFontInactive == null) {
			foregroundFontInactive = foregroundFont;
		}
		m_interlineHeight = interlineHeight;
		recycle(foregroundFont, foregroundFontSelected, foregroundFontInactive, backgroundFont, text, x, y, width, height, p_justify, textJustify, wrapLine);
	}

	// ---------------------------------------------------------------------------
	// Recyclage d'un objet TextViewport.
	// ---------------------------------------------------------------------------
	public final void recycle(KFont foregroundFont, KFont foregroundFontSelected, KFont foregroundFontInactive, KFont backgroundFont, char[][] text, int x, int y, int width, int height, boolean p_justify, byte textJustify, boolean wrapLine) {
		m_firstDisplayedChoice = m_currentChoice = m_currentLine = m_nbLines = 0;
		m_boldOffset = -1;
		m_boldLenght = -1;

		if (foregroundFont != null) {
			m_foregroundFont = foregroundFont;
		}
		if (foregroundFontSelected != null) {
			m_foregroundFontSelected = foregroundFontSelected;
		}
		if (foregroundFontInactive != null) {
			m_foregroundFontInactive = foregroundFontInactive;
		}
		if (backgroundFont != null) {
			m_backgroundFont = backgroundFont;
		}

		m_wrapLine = wrapLine;
		m_justify = textJustify;
		m_x = x;
		m_y = y;
		m_height = height;
		m_width = width;

		int maxWidth = 0;
		int itemWidth;
		m_text = new char[text.length][];
		m_lines = new int[text.length][];
		m_lengths = new int[text.length][];
		m_widths = new int[text.length][];
		m_itemNotActive = new boolean[text.length];
		for (int i = 0; i < text.length; i++) {
			// refreshText must run while m_nbLines is zero and the arrays are fresh, because it
			// adds the difference between new and old line counts to m_nbLines.
			if ((itemWidth = refreshText(text[i], i)) > maxWidth && !p_justify) {
				maxWidth = itemWidth;
			}
		}
		if (!p_justify) {
			// Without justification the box shrinks to the widest line; without wrapping it only
			// shrinks, never grows past the requested width.
			if (wrapLine || maxWidth < m_width) {
				m_width = maxWidth;
			}
		}
		// The height is first sized to fit all lines of all choices, then capped to the requested
		// height. With zero lines this gives minus the gap, which the clamp to one visible line
		// below covers.
		m_height = m_nbLines*m_foregroundFont.m_height + (m_nbLines-1)*m_interlineHeight;
		if (m_height > height) {
			m_height = height;
		}

		// Visible rows counts lines that fit with a gap between each pair: adding one gap to the
		// height and dividing by (font height + gap) gives it. Example: height 50, font 12, gap 1
		// gives 51/13 = 3 lines.
		m_nbVisibleLines = (m_height+m_interlineHeight) / (m_foregroundFont.m_height+m_interlineHeight);
		if (m_nbVisibleLines < 1) {
			m_nbVisibleLines = 1;
		}
		// The height is snapped to exactly the visible lines, so for 3 lines of 12 with gap 1 it
		// becomes 38, whatever height was asked for.
		m_height = m_nbVisibleLines * m_foregroundFont.m_height + (m_nbVisibleLines-1)*m_interlineHeight;
		// The width is widened by one pixel after measuring, matching the one pixel taken from
		// every measured line width.
		m_width++;
	}

	// ---------------------------------------------------------------------------
	// Rafraichissement du texte correspondant à un choix.
	// ---------------------------------------------------------------------------
	public final int refreshText(char[] text, int choice) {
		initTextRendering();

		// A choice refreshed again keeps m_nbLines right by removing its old line count before its
		// new count is added.
		int oldNbLines = m_lines[choice] == null ? 0 : m_lines[choice].length;
		int startOffset = 0;

		int maxWidth = 0;
		if (!m_wrapLine) {
			m_text[choice] = text;
			m_lines[choice] = new int[1];
			m_lengths[choice] = new int[1];
			m_widths[choice] = new int[1];
			m_lines[choice][0] = 0;
			m_lengths[choice][0] = m_text[choice].length;
			m_widths[choice][0] = m_foregroundFont.textWidth(m_text[choice], m_lines[choice][0], m_lengths[choice][0]) - 1;
			maxWidth = m_widths[choice][0];
		} else {
			// First pass only counts lines so the arrays can be sized; the second pass calls
			// nextLine again with the same start offsets to fill them.
			int offset = nextLine(m_foregroundFont, text, 0, m_width);
			int nbLines = 1;
			while (offset >= 0) {
				++nbLines;
				offset = nextLine(m_foregroundFont, text, offset, m_width);
			}
	
			m_text[choice] = text;
			m_lines[choice] = new int[nbLines];
			m_lengths[choice] = new int[nbLines];
			m_widths[choice] = new int[nbLines];
			for (int i = 0; i < nbLines; i++) {
				m_lines[choice][i] = startOffset;
				offset = nextLine(m_foregroundFont, m_text[choice], startOffset, m_width);
				if (offset >= 0) {
					m_lengths[choice][i] = offset - m_lines[choice][i];
				} else {
					m_lengths[choice][i] = m_text[choice].length - m_lines[choice][i];
				}
				// Trailing spaces, newlines and other control characters are trimmed from each
				// line so they add no width, which matters for right and centre alignment.
				while ((m_lengths[choice][i] > 0) && (m_text[choice][m_lines[choice][i] + (m_lengths[choice][i])-1] <= ' ')) {
					--m_lengths[choice][i];
				}
				// The one pixel taken here is given back by the m_width++ at the end of recycle.
				m_widths[choice][i] = m_foregroundFont.textWidth(m_text[choice], m_lines[choice][i], m_lengths[choice][i]) - 1;
				if (m_widths[choice][i] > maxWidth) {
					maxWidth = m_widths[choice][i];
				}
				// On the last line offset is -1, which ends the loop since nbLines was counted
				// from the same calls.
				startOffset = offset;
			}
		}
		m_nbLines += m_lines[choice].length - oldNbLines;
		return maxWidth;
	}

	// ---------------------------------------------------------------------------
	// Défilement vers le bas d'un texte.
	// Retour true dés que le texte est défilé en intégralité.
	// ---------------------------------------------------------------------------
	public final boolean scrollTextDown(int nbLines) {
		// A step is only taken if it is positive and smaller than the total line count; it is not
		// clamped to the last page.
		if (nbLines > 0 && nbLines < m_nbLines) {
			m_currentLine += nbLines;
		}
		// This is true only on an exact match; a step past the last page returns false.
		if (m_currentLine == m_nbLines - m_nbVisibleLines) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------
	// Défilement vers le haut d'un choix.
	// ---------------------------------------------------------------------------
	public final boolean scrollChoiceUp() {
		boolean up;
		if (up = isTextScrollableUp()) {
			if (m_currentLine > 0) {
				--m_currentLine;
			}
		}
		return up;
	}

	// ---------------------------------------------------------------------------
	// Défilement vers le bas du choix.
	// ---------------------------------------------------------------------------
	public final boolean scrollChoiceDown() {
		boolean down;
		if (down = isTextScrollableDown()) {
			if (m_currentLine < m_lines[m_firstDisplayedChoice].length-1) {
				m_currentLine++;
			} else {
				m_firstDisplayedChoice++;
				m_currentLine = 0;
			}
		}
		return down;
	}

	// ---------------------------------------------------------------------------
	// Déplacement vers le prochain choix.
	// ---------------------------------------------------------------------------
	public final boolean gotoNextChoice() {
		do {
			if (isChoiceScrollableDown()) {
				++m_currentChoice;

				// Fait défiler d'une ligne si la zone visible est pleine
				int lineIndex;
				// lineIndex counts the visible rows taken by lines before the current choice: the
				// rest of the first displayed choice from m_currentLine, plus every whole choice
				// between.
				lineIndex = m_lines[m_firstDisplayedChoice].length-m_currentLine;
				for (int i = m_firstDisplayedChoice+1; i < m_currentChoice; i++) {
					lineIndex += m_lines[i].length;
				}
				// While the rows above the new choice fill the view, the view moves one line; a
				// choice taller than one row may still be partly hidden.
				while (m_nbVisibleLines - lineIndex <= 0) {
					if (m_currentLine < m_lines[m_firstDisplayedChoice].length-1) {
						m_currentLine++;
					} else {
						m_firstDisplayedChoice++;
						m_currentLine = 0;
					}
					lineIndex--;
				}
			} else if (m_loopOnLastChoice) {
				m_firstDisplayedChoice = 0;
				m_currentChoice = 0;
				m_currentLine = 0;
			}
		} while (m_itemNotActive[m_currentChoice]);
		return isChoiceScrollableDown();
	}


	// ---------------------------------------------------------------------------
	// Déplacement vers le choix précédent.
	// ---------------------------------------------------------------------------
	public final boolean gotoPreviousChoice() {
		do {
			boolean loop = false;
			if (isChoiceScrollableUp()) {
				--m_currentChoice;
				m_currentLine = 0;
				if (m_firstDisplayedChoice > m_currentChoice)
					m_firstDisplayedChoice = m_currentChoice;
			} else if (m_loopOnLastChoice) {
				m_currentChoice = m_text.length-1;
				loop = true;
			}
			// Si on reboucle en haut on affiche le texte du dernier choix le plus bas possible
			if (loop) {
				m_firstDisplayedChoice = m_currentChoice;
				m_currentLine = 0;
				// When looping to the last choice, earlier choices are pulled in above it until
				// the view is full; a negative remainder means the top choice only shows its lower
				// lines.
				if (m_nbVisibleLines > m_lines[m_currentChoice].length) {
					int lineIndex = m_nbVisibleLines - m_lines[m_currentChoice].length;
					while (lineIndex > 0) {
						--m_firstDisplayedChoice;
						lineIndex -= m_lines[m_firstDisplayedChoice].length;
					}
					if (lineIndex < 0) {
						m_currentLine = -lineIndex;
					}
				}
			}
		} while (m_itemNotActive[m_currentChoice]);
		return isChoiceScrollableUp();
	}


	// ---------------------------------------------------------------------------
	// Interrogation si le texte du choix courant peut défiler vers le haut.
	// Retour true si des lignes du choix courant sont cachées au-dessus.
	// ---------------------------------------------------------------------------
	public final boolean isTextScrollableUp() {
		if (m_firstDisplayedChoice==m_currentChoice && m_currentLine > 0) {
			return true;
		} else {
			return false;
		}
	}

	// ---------------------------------------------------------------------------
	// Interrogation si on visualise la dernier ligne, ou non.
	// Retour true si il y a encore des lignes du choix courant sous la zone visible.
	// ---------------------------------------------------------------------------
	public final boolean isTextScrollableDown() {
		boolean down = false;
		if (m_firstDisplayedChoice == m_currentChoice) {
			// Within the first displayed choice, it can scroll down while fewer lines sit above
			// the view than the overflow of the choice past the view.
			down = m_currentLine < m_lines[m_currentChoice].length-m_nbVisibleLines;
		} else {
			int lineIndex = m_lines[m_firstDisplayedChoice].length-m_currentLine;
			for (int i = m_firstDisplayedChoice+1; i < m_currentChoice; i++) {
				lineIndex += m_lines[i].length;
			}
			// Otherwise it is true when the current choice has more lines than rows left below the
			// lines above it.
			down = m_lines[m_currentChoice].length > m_nbVisibleLines - lineIndex;
		}
		return down;
	}

	// ---------------------------------------------------------------------------
	// Interrogation si on visualise le premier choix, ou non.
	// Retour true si il y a encore des choix actifs au-dessus du choix courant.
	// ---------------------------------------------------------------------------
	private boolean isChoiceScrollableUp() {
		int i = m_currentChoice;
		boolean isSelectable = false;
		while (i > 0 && !isSelectable) {
			i--;
			if (!m_itemNotActive[i]) {
				isSelectable = true;
			}
		}
		return isSelectable;
	}

	// ---------------------------------------------------------------------------
	// Interrogation si on visualise le dernier choix, ou non.
	// Retour true si il y a encore des choix actifs sous le choix courant.
	// ---------------------------------------------------------------------------
	private boolean isChoiceScrollableDown() {
		int i = m_currentChoice;
		boolean isSelectable = false;
		while (i < m_text.length-1 && !isSelectable) {
			i++;
			if (!m_itemNotActive[i]) {
				isSelectable = true;
			}
		}
		return isSelectable;
	}


	// ---------------------------------------------------------------------------
	// Initialisation des paramètres de rendu du texte.
	// ---------------------------------------------------------------------------
	public final void initTextRendering() {
		// With no font given, the shared cut-scene font pack is loaded through HeapManager; the
		// same fallback is used by the two methods below.
		if (m_foregroundFont == null) {
			m_foregroundFont = (KFont)((KRes)HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false)).ro_ref;
		}
		// These are static settings on KGraphics, so each viewport must set them again before it
		// measures or draws.
		KGraphics.s_fontFG = m_foregroundFont;
		KGraphics.s_fontBG = m_backgroundFont;
		// A shadow is drawn only when a background font exists, shifted one pixel right.
		KGraphics.s_shadow = m_backgroundFont != null;
		KGraphics.s_shadowOffsetX = 1;
		KGraphics.s_shadowOffsetY = 0;
	}

	// ---------------------------------------------------------------------------
	// Initialisation des paramètres de rendu du texte.
	// ---------------------------------------------------------------------------
	public final void initSelectTextRendering() {
		if (m_foregroundFontSelected == null) {
			m_foregroundFontSelected = (KFont)((KRes)HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false)).ro_ref;
		}
		KGraphics.s_fontFG = m_foregroundFontSelected;
		KGraphics.s_fontBG = m_backgroundFont;
		KGraphics.s_shadow = m_backgroundFont != null;
		KGraphics.s_shadowOffsetX = 1;
		KGraphics.s_shadowOffsetY = 0;
	}

	// ---------------------------------------------------------------------------
	// Initialisation des paramètres de rendu du texte.
	// ---------------------------------------------------------------------------
	public final void initInactiveTextRendering() {
		if (m_foregroundFontInactive == null) {
			m_foregroundFontInactive = (KFont)((KRes)HeapManager.instance.get("fontCutScene.fpak", 0xFFFFFF, false)).ro_ref;
		}
		KGraphics.s_fontFG = m_foregroundFontInactive;
		KGraphics.s_fontBG = m_backgroundFont;
		KGraphics.s_shadow = m_backgroundFont != null;
		KGraphics.s_shadowOffsetX = 1;
		KGraphics.s_shadowOffsetY = 0;
	}

	// ---------------------------------------------------------------------------
	// Rendu du texte du composant.
	// ---------------------------------------------------------------------------
	public final void draw() {
		Graphics g = KGraphics.getGraphics();
		initTextRendering();

		boolean boldEnabled = false;
		// Rendu du texte
		int textY = m_y;
		int firstDisplayedChoice = m_firstDisplayedChoice;
		int currentChoice = m_currentChoice;
		// Rows are shared across choices: i counts every visible row drawn, while lineIndex
		// restarts per choice, except the first one, which starts at m_currentLine.
		for (int i = 0, jChoice = firstDisplayedChoice; i < m_nbVisibleLines && jChoice < m_text.length; jChoice++) {
			// Sélectionne la couleur correspondant au mode de rendu.
			boolean isCurrentChoice = (jChoice == currentChoice);
			int lineIndex = jChoice == m_firstDisplayedChoice ? m_currentLine : 0;
			if (m_itemNotActive[jChoice]) {
				initInactiveTextRendering();
			} else if (isCurrentChoice) {
				initSelectTextRendering();
			} else {
				initTextRendering();
			}
			// Affiche le texte
			for (; i < m_nbVisibleLines && lineIndex < m_lines[jChoice].length; i++, lineIndex++) {
				int offset = m_lines[jChoice][lineIndex];
				int length = m_lengths[jChoice][lineIndex];
				int textWidth = m_widths[jChoice][lineIndex];

				int textX = m_x;
				switch (m_justify) {
					case 1:
						// Right alignment puts each line against the right edge; centring only
						// moves lines narrower than the box.
						textX += m_width - textWidth;
						break;
					case 2:
						if (textWidth < m_width) {
							textX += (m_width - textWidth) >> 1;
						}
						break;
				}
				// The clip is a one-pixel margin around one line so that glyphs can't go into the
				// rows nearby, and the full screen clip is set back after.
				g.setClip(textX-1, textY-1, m_width+2, m_foregroundFont.m_height+2);
				// The bold range is drawn once, one pixel to the right, over the first line of the
				// first choice that shows its line 0, making it look bold.
				if (!boldEnabled && m_boldOffset >= 0 && lineIndex == 0) {
					boldEnabled = true;
					KGraphics.drawText(m_text[jChoice], m_boldOffset, m_boldLenght, textX+1, textY);
				}
				KGraphics.drawText(m_text[jChoice], offset, length, textX, textY);
				g.setClip(0, 0, KCanvas.m_width, KCanvas.m_height);

				textY += m_foregroundFont.m_height + m_interlineHeight;
			}
		}
	}

	// ****************************************************************************
	// ____________________________________________________________________________
	// Renvoie l'index du prochain début de ligne d'un texte donnée, en fonction
	// d'une taille donnée et d'une police.
	// ____________________________________________________________________________
	// Note : On considere que le mot ne commence jamais par un espace.
	// Ni par un octet de soft-hyphen.
	// On commence donc par aller à la fin du mot et fin de ligne
	// Puis on remonte jusqu'à trouver une soft-hyphen.
	// startOffset : index du debut du texte recherché
	// maxWidth : largeur maximum du texte
	// ____________________________________________________________________________
	private static int nextLine(KFont font, char[] buff, int startOffset, int maxWidth) {
		int lineWidth = 0;
		char c;
		int lastWrapIndex = -1;

		// Go to the end of the word and line break
		int index = startOffset;
		while (index < buff.length) {
			c = buff[index];
			// A newline ends the line and is consumed, so the next line starts after it.
			if (c == 0x0A) { // 0x0A = '\n'
				index++;
				break;
			}
			lineWidth += font.charWidth(c);

			// Largeur max atteinte
			if (lineWidth > maxWidth) {
				if (lastWrapIndex >= 0) {
					index = lastWrapIndex;
				}
				break;
			}
			index++;

			// Will break at next space or '-'
			if (c == ' ' || c == '-') {
				lastWrapIndex = index;
			}
			// Will break at next soft hyphen
			else if (c == 0xAD) {
				lastWrapIndex = index;
			}
		}

		// Skip spaces
		while (index < buff.length && buff[index] == ' ') {
			index++;
		}

		// -1 means the text ends within this line; trailing spaces alone never open a new line.
		return index < buff.length ? index : -1;
	}

}
