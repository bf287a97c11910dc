package core;

import animation.AnimInstance;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KGraphics;
import kernel.KRes;

/**
 * The Battle class manages all the battle operations and logic.
 * This means user input, animations and display.
 */
public final class Battle
{
	static private byte rankMaxPoints;
    private static byte m_state = -1;

	private byte battleType = 0;
	private byte level = 0;
	private byte threshold = 0;
	private byte rapper = 0;
	private byte opponent = 0;
	private byte rapperPartner = 0;
	private byte opponentPartner = 0;

	/**
	 * Battle Mode: 1 for freestyle, 2 for defense.
	 */
	private byte mode;
    private byte line;

	private int lastDisplayX;

    private int[] meterPositionX = new int[4];
    private int[] meterPositionY = new int[4];

	private byte tapsSucceed;	/**< Records how many taps were hit in a defense mode period. */
	private int score;	/**< Content the current player score for the battle. */
	private byte 	/** Records the accuracy of the user when trying to hit an action. */
					accuracy,

					/** Records the value of the word of the last hit. */
					word;

	private int bonus;	/**< Records the current bonus. */
	private int tmpBonus = 0;	/**< Records the bonus, pertinent only if the current letter is not the last letter of an <b>action</b> slider. */
	private byte 	/** Records how many words were hit in a row. */
                    wordStreak;

    private int 	/** Pullback corresponds to the amount of score to remove. */
                    pullback = 0;

	/** Number of wrong words in the battle. */
	private int cpt_wordWrong;
	/** Number of good words in the battle. */
	private int cpt_wordGood;
	/** Number of best words in the battle. */
	private int cpt_wordBest;

	/** Number of missed hits in the battle. */
	private int cpt_accMissed;
	/** Number of hits with low accuracy in the battle. */
	private int cpt_accOk;
	/** Number of hits with good accuracy in the battle. */
	private int cpt_accGood;
	/** Number of hits with perfect accuracy in the battle. */
	private int cpt_accPerfect;

	/** Number of missed blocks in the battle. */
	private int cpt_blockMissed;

	/** Number of rank points for the current battle. */
	private int cpt_rankPoints;

	/** true if the last hit was ok. false else. */
	private boolean lastHitSucceed;

	/** Set to false whenever the intro pictures are drawn again in the back buffer. */
	public boolean  bIntroDrawn = false;

    private int scrollPos;
    private int nPercentMax;

	private int[][] m_LinesDisplayArray = new int [4][];

    private static KRes m_holdMeterImage;
    private static KRes m_holdMeterBorderImage;
    private static KRes m_scratchImage;
    private static KRes m_nextImage;

    /**
     * Draws a circular meter.
     * @param nCenterX left x of the meter image.
     * @param nCenterY top y of the meter image.
     * @param nPercent filled percentage for the meter.
     * @param nPercentMax line length percentage to complete.
     */
    private void drawProgressCircle(final Graphics g, int nCenterX, int nCenterY, int nPercent, int nPercentMax)
    {
        // Clamp the meter so the whole image stays on screen when it would run past the right
        // edge.
        if (nCenterX > KCanvas.m_width - ((Image)m_holdMeterImage.ro_ref).getWidth())
            nCenterX = KCanvas.m_width - ((Image)m_holdMeterImage.ro_ref).getWidth();
        int img_h = ((Image)m_holdMeterImage.ro_ref).getHeight();

        nCenterX++;
        nCenterY++;
        nCenterX--;
        nCenterY--;
        KGraphics.drawImage(m_holdMeterImage, nCenterX, nCenterY);

        // the arcs are drawn inside the one pixel frame of the meter image
        nCenterX++;
        nCenterY++;
        img_h -= 2;

        if (nPercentMax > 100)
            nPercentMax = 100;
        if (nPercent > 100)
            nPercent = 100;

        // Percentages become degrees, clamped to 100 first, e.g. nPercentMax 50 gives angleMax 180
        // and nPercent 25 gives angle 90; the filled angle never exceeds angleMax.
        final int angleMax = nPercentMax*360/100;
        int angle = nPercent*360/100;
        if (angle > angleMax)
            angle = angleMax;

        g.setColor(0xAAAAAA);
		// The grey arc covers the part still to complete, from angle to angleMax, measured
		// clockwise from the top (90 degrees), e.g. from 0 to 90 degrees when angle is 90 and
		// angleMax is 180.
		g.fillArc(	nCenterX,
					nCenterY,
					img_h,
					img_h,
					90-angleMax,
					angleMax-angle);

        g.setColor(0x5592D6);
		// The blue arc is the filled part, from the top clockwise over angle degrees, so it meets
		// the grey arc without overlap.
		g.fillArc(	nCenterX,
					nCenterY,
					img_h,
					img_h,
					90-angle,
					angle);

        nCenterX--;
		nCenterY--;
		nCenterX++;
		nCenterY++;
		nCenterX--;
		nCenterY--;
        KGraphics.drawImage(m_holdMeterBorderImage, nCenterX, nCenterY);
        // The dirty flag matches the meter keys of drawNotePadRegion: 256 for left and top, 512
        // for right (x above 120), and a shift by 2 for the lower row, giving 1024 or 2048.
        int dirty = 256;

		if (nCenterX>120)
			dirty = 512;
		if (nCenterY>109)
			dirty <<= 2;
		refreshDone((byte) 3, dirty);
    }


    private void refreshScore()
    {
        switch (mode)
        {
        case 1:
            if (line == 0)
            {
                if (!lastHitSucceed)
					bonus = tmpBonus;
				else
					tmpBonus = bonus;

				if (bonus > 100)
					bonus = 100;
            }
            else
            {
                // Every update on a non-zero line costs 8 points before any award, so a failed or
                // empty hit only lowers the score, never below 0.
                score -= 8;
                if (score < 0)
                    score = 0;

                int scrMax;
                pullback = 0;

                // A hit earns points only when both word and accuracy are non-zero and the hit
                // succeeded.
                if (word != 0 && accuracy != 0 && lastHitSucceed)
                {
                    int wordScore = 0;
                    wordScore += word;
					wordScore += accuracy;

                    // Line length bonus from 1 to 4, e.g. nPercentMax 60 gives 240/100+1 = 3; 75
                    // and above reach the cap of 4.
                    int nScore = (4*nPercentMax/100)+1;
					nScore = nScore>4 ? 4 : nScore;

					// Streak part, e.g. nPercentMax 40 gives 21; it is capped at 25 and by
					// tmpBonus, then divided by 6, so 21 adds 3.
					scrMax = nPercentMax>50 ? 25 : (nPercentMax/2)+1;
					scrMax = scrMax>25 ? 25 : scrMax;
					scrMax = tmpBonus < scrMax ? tmpBonus : scrMax;

                    int nBonus = scrMax;
					nBonus /= 6;
					nBonus = nBonus < 0 ? 0 : nBonus;

                    score += wordScore+nScore+nBonus;
                    if (score > 100)
                        score = 100;
                }
                else if (!lastHitSucceed)
                {
                    if (bonus < 0)
                        bonus = 0;
                }
				// tmpBonus is resynced here so the next letter starts from the committed bonus.
				tmpBonus = bonus;

				byte centralLetter = word;

				// 0: missed word, 6: good word, 8: best word
				if (centralLetter != 0
					&& (centralLetter != 6
					|| (this.battleType   == 3
					|| this.battleType    == 2
                    || this.battleType    == 1)))
				{
					this.wordStreak++;
					if (centralLetter == 8)
                    {
                        this.cpt_wordBest++;
                    }
					else if (centralLetter == 6)
					{
                        this.cpt_wordGood++;
                        this.cpt_rankPoints--;
                    }
				}
				else
				{
                    this.cpt_rankPoints -= 2;
					this.cpt_wordWrong++;
					this.wordStreak = 0;
				}

				// 4: perfect, 3: good, 2: ok, 0: missed
				if (accuracy == 4)
                {
                    this.cpt_accPerfect++;
                }
				else if (accuracy == 3)
				{
                    this.cpt_accGood++;
                    this.cpt_rankPoints--;
                }
				else
				{
					// Both ok and missed accuracy cost 2 rank points; other values only lose the
					// points without being counted.
					this.cpt_rankPoints -= 2;
                    if (accuracy == 2)
                    {
                        this.cpt_accOk++;
                    }
                    else if (accuracy == 0)
                    {
                        this.cpt_accMissed++;
                    }
                }
            }
            break;

        case 2:
            // The 8 point drop is given back on a successful defense, so the score only falls when
            // the block is missed.
            score -= 8;
            if (isDefenseSuccessful())
            {
                score += 8;
            }
            else
            {
		        this.cpt_rankPoints--;
                this.cpt_blockMissed++;
            }

            if (score < 0)
            {
                score = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns the current rank.
     * @return the current rank.
     */
	public final byte getRank()
    {
		// Rank 5 whenever the score is under the threshold, whatever the counters. Otherwise, with
		// rankMaxPoints 20, more than 18 points and no miss of any kind gives rank 1, more than 16
		// gives 2, more than 14 gives 3, and the rest 4.
		return	(score<this.threshold)? (byte)5
				: (cpt_rankPoints*10>rankMaxPoints*9
					&& cpt_accMissed == 0
					&& cpt_wordWrong == 0
					&& cpt_blockMissed == 0)? (byte)1
                : (cpt_rankPoints*10>rankMaxPoints*8)? (byte)2
				: (cpt_rankPoints*10>rankMaxPoints*7)? (byte)3 : (byte)4;
    }

    private boolean isDefenseSuccessful()
    {
        // At least level-1 taps and never fewer than 2, e.g. level 4 needs 3 taps and level 1
        // still needs 2.
        return ((tapsSucceed >= level-1) && (tapsSucceed >= 2));
    }

    private static void drawAnimRec(final Graphics g, final int p_nX, final int p_nY, final int p_nW, final int p_nH, final int p_dwColorDown)
    {
		int nH = p_nH;
		// The height is cut so the rectangle ends above the 8 pixel bottom margin.
		if (p_nY + nH >= KCanvas.m_height - 8)
			nH = KCanvas.m_height - 8 - p_nY - 1;

		g.setColor(0xffffff);

		g.drawRect(p_nX-1, p_nY-1, p_nW+1, nH+1);

		// save the current clip
		final int	scanx = g.getClipX(),
					scany = g.getClipY(),
					scanw = g.getClipWidth(),
					scanh = g.getClipHeight();

		// The clip keeps the gradient strips inside the frame; the caller's clip is restored at
		// the end.
		g.setClip(p_nX, p_nY, p_nW, nH);

		Image dgv = KGraphics.createGradient(nH, p_dwColorDown);

		final int step = 4;
		int i = p_nX;
		while (i<p_nX+p_nW)
		{
			// The gradient image is laid across the width in 4 pixel steps.
			g.drawImage(dgv, i, p_nY, 0);

			i += step;
		}

		g.setClip(scanx, scany, scanw, scanh);
    }

	private void drawNotePadRegion(final Graphics g, int nKey)
	{
		int h = 0, w = 0, x = 0, y = 0;
		byte b = 0;
		switch (nKey)
		{
		case Integer.MIN_VALUE:
			w = KCanvas.m_width;
			h = 165;
			break;

		// The scratch keys fall through to count b: 1 gives 0, 2 gives 1, 4 gives 2, 8 gives 3.
		// Even b sits at x 0 and odd b at x 120, and b/2 picks the row.
		case 8:
			b = 1;
		case 4:
			b++;
		case 2:
			b++;
		case 1:
			// scratch zones, two per row
			w = 120;
			h = ((Image)m_scratchImage.ro_ref).getHeight();
			x = (b%2*240)>>1;
			y = (b/2)*h+109-1;
			break;

		case 16:
			y = 120;
			w = 90;
			h = KGraphics.textHeight();
			break;

		case 32:
			x = 111;
			y = 119;
			w = 19;
			h = 20;
			x -= 4;
			w += 4;
			h += 2;
			break;

		case 64:
			w = ((Image)m_nextImage.ro_ref).getWidth();
			h = ((Image)m_nextImage.ro_ref).getHeight();
			x = KCanvas.m_width-w;
			y = 165;
			y -= h;
			break;

		case 128:
			w = 240;
			h = 107;
			break;

		// The same fall-through maps meter keys 256, 512, 1024 and 2048 to index 0 to 3 of
		// meterPositionX and meterPositionY.
		case 2048:
			b = 1;
		case 1024:
			b++;
		case 512:
			b++;
		case 256:
			x = meterPositionX[b]+2;
			y = meterPositionY[b];
			w = ((Image)m_holdMeterImage.ro_ref).getWidth()+1;
			h = ((Image)m_holdMeterImage.ro_ref).getHeight()+1;
			w++;
			h++;
			x += 9;
			y -= 3;
			break;

		case 4096:
			x = lastDisplayX-26;
			x = x<0 ? 0 : x;

			w = 52;

			// The region is shorter when the scroll reaches the end of the current line, except on
			// a failed leader line or in defense mode.
			if ((m_LinesDisplayArray[line][0]<<1)-1 == scrollPos && (!isLeaderLine() || lastHitSucceed) && mode != 2)
				h = 24;
			else
				h = 29;
			break;

		case 16384:
			x = 60;
			w = 120;
			y = 120;
			h = KGraphics.textHeight();
			break;

		case 32768:
			x = 111;
			y = 120;
			w = 129;
			h = 18;
			break;

		default:
            break;
		}

		// Whatever the key, the region is restored from the back buffer at the same place; an
		// unknown key copies an empty region.
		Utils.drawBackbufferRegion(g, x, y, w, h, x, y);
	}

    private void load5man(byte force)
    {
        final int bkgSegmentLeft = 20,
                  bkgSegmentWidthTotal = KCanvas.m_width-(bkgSegmentLeft<<1),
                  bkgSegmentHeight = 90;
        int charPositionX = 0,
			bkgSegmentTop = 0;
        final int percent = Utils.getLoadingPercent();
        Graphics gmSave = null;
        int nStep = 0;
        // One drawing step per pass so the loading display refreshes between heavy loads; the step
        // counter goes to -1 after the last case to end the loop.
        while (nStep != -1)
        {
            switch (nStep)
            {
            case 0:
                bIntroDrawn = false;
                gmSave = KGraphics.setGraphics(Utils.getBackBufferGraphics());

				// State 9 puts the band at the bottom above the 8 pixel margin; otherwise it
				// starts at mid-height.
				if (m_state == 9)
					bkgSegmentTop = KCanvas.m_height-bkgSegmentHeight-8-1;
                else
                    bkgSegmentTop = KCanvas.m_height>>1;

                drawAnimRec(Utils.getBackBufferGraphics(), bkgSegmentLeft, bkgSegmentTop, bkgSegmentWidthTotal, bkgSegmentHeight, 0xff0000);

                charPositionX = bkgSegmentWidthTotal/4;
				AnimInstance nh20 = (AnimInstance)HeapManager.instance.get(getAnimConstant((byte)2), (byte)0, force);

				bkgSegmentTop++;
				// Each figure is placed so its bottom lines up with the bottom of the band, here
				// at the right end.
				nh20.draw(bkgSegmentWidthTotal+bkgSegmentLeft, bkgSegmentTop-(nh20.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 1:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance nh21 = (AnimInstance)HeapManager.instance.get(getAnimConstant(opponentPartner), (byte)0, force);

				// The other figures sit at 3/4, 2/4, 1/4 and 0 of the band width, drawn right to
				// left.
				nh21.draw((charPositionX*3)+bkgSegmentLeft, bkgSegmentTop-(nh21.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 2:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance nh22 = (AnimInstance)HeapManager.instance.get(getAnimConstant(rapperPartner), (byte)0, force);

                nh22.draw((charPositionX<<1)+bkgSegmentLeft, bkgSegmentTop-(nh22.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 3:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance oh21 = (AnimInstance)HeapManager.instance.get(getAnimConstant(opponent), (byte)0, force);

				oh21.draw(charPositionX+bkgSegmentLeft, bkgSegmentTop-(oh21.getBottom()-bkgSegmentHeight), false, false);

                KGraphics.setGraphics(gmSave);
                Utils.loadingRefresh(percent);
            break;

            case 4:
                KGraphics.setGraphics(Utils.getBackBufferGraphics());
				AnimInstance oh20 = (AnimInstance)HeapManager.instance.get(getAnimConstant(rapper), (byte)0, force);

				oh20.draw(bkgSegmentLeft, bkgSegmentTop-(oh20.getBottom()-bkgSegmentHeight), false, false);

                // The full-screen clip is restored only after the last figure.
                Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
            break;

            default:
                nStep = -2;
                break;
            }
            nStep++;

            // The clear key ends loading at once, leaving the intro only partly drawn.
            if (Utils.clearKeyIsEnable())
                return;
        }
    }

    private void load5manDespair()
    {
        final int bkgSegmentLeft = 20,
                  bkgSegmentWidthTotal = KCanvas.m_width-(bkgSegmentLeft<<1),
                  bkgSegmentHeight = (KCanvas.m_height<<1)/5,
                  charPositionX = bkgSegmentWidthTotal>>2;
        int i = 0;
        bIntroDrawn = false;
        final Graphics gmSave = KGraphics.setGraphics(Utils.getBackBufferGraphics());

		int bkgSegmentTop;
		if (m_state == 9)
			bkgSegmentTop = KCanvas.m_height-bkgSegmentHeight-8-1;
        else
            bkgSegmentTop = bkgSegmentHeight;

		drawAnimRec(Utils.getBackBufferGraphics(), 20, bkgSegmentTop, bkgSegmentWidthTotal, bkgSegmentHeight, 0xff0000);

		final KRes rpImage = (KRes)HeapManager.instance.get(13313, (byte)1, 0);
		// The clip stops the figures at the bottom of the band.
		Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, bkgSegmentTop + bkgSegmentHeight);
		int xRapper = 0, yRapper = 0;
		final int anchorX = (((Image)rpImage.ro_ref).getWidth()>>1);
        while (i<5)
        {
			switch (i)
			{
				case 0:
					// Offsets around the quarter positions spread the four figures, each centred
					// on its anchor.
					xRapper = bkgSegmentLeft+charPositionX+(charPositionX>>4)-anchorX;
					yRapper = bkgSegmentTop-6;
					break;
				case 1:
					xRapper = bkgSegmentLeft+charPositionX-(charPositionX*3/5)-anchorX;
					yRapper = bkgSegmentTop+3;
					break;
				case 2:
					xRapper = 20+(charPositionX*3)-((charPositionX<<1)/7)-anchorX;
					yRapper = bkgSegmentTop+7;
					break;
				case 3:
					xRapper = bkgSegmentLeft+(charPositionX*3)+((charPositionX<<1)/3)-anchorX;
					yRapper = bkgSegmentTop-7;
					break;
				default:
					break;
			}

            // Only the second figure is drawn unmirrored. The fifth pass keeps the last position,
            // so it draws over the fourth figure.
            KGraphics.drawRegion(rpImage, 0, 0, ((Image)(rpImage.ro_ref)).getWidth(), ((Image)(rpImage.ro_ref)).getHeight(), i == 1 ? 0 : 2, xRapper, yRapper);
            i++;
        }
        KGraphics.setGraphics(gmSave);
        // Stop here when the loading refresh reports false; the clip set above is then left as it
        // is.
        if (!Utils.loadingRefresh(25))
			return;

        KGraphics.setGraphics(Utils.getBackBufferGraphics());
		AnimInstance rh20 = (AnimInstance)HeapManager.instance.get(getAnimConstant((byte)2), (byte)0, 1);

        // The central figure is pushed down so a short figure still ends at the band's bottom.
        rh20.draw(bkgSegmentLeft+(bkgSegmentWidthTotal>>1), bkgSegmentTop + ((rh20.getBottom() < bkgSegmentHeight) ? bkgSegmentHeight - rh20.getBottom() : 0), false, false);

        Utils.getBackBufferGraphics().setClip(0, 0, KCanvas.m_width, KCanvas.m_height);
    }
}
