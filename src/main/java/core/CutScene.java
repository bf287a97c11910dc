/*
 * Plays a paged cut scene. ini parses a binary scene file into nested page, box and content
 * records and registers the pictures and animations those records need with HeapManager. When any
 * text content exists, readFontFile parses per-font style records. move advances a small state
 * machine (LOADING, CUTSCENE, READING, READED, MONITORING) once per tick, and frame draws
 * according to the current state. loadPage renders one page into the Utils back buffer while
 * driving the loading bar, and the CUTSCENE state copies that buffer to the screen, optionally
 * with a stipple effect; fonts are static fields that unload or unloadFont release.
 */
package core;

import animation.AnimInstance;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kernel.KCanvas;
import kernel.KFileBuffer;
import kernel.KFont;
import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;
import kernel.KUtils;

/**
 * 过场类
 */
public final class CutScene{

	/** 图片绘制的偏移 */
	private static short pageOffsetX = (short)(Math.abs(KCanvas.m_width - 176) / 2);
	/**
	 * Both offsets are computed once at class load and centre the 176x204 page on the canvas; for
	 * example, a 240x320 canvas gives (32, 58).
	 */
	private static short pageOffsetY = (short)(Math.abs(KCanvas.m_height - 204) / 2);

	// 过场状态值
	/** 加载资源状态 */
	private static final byte LOADING = 1;
	/** 读取下一页状态 */
	private static final byte READING = 2;
	/** 重新读取当前页状态 */
	private static final byte MONITORING = 3;
	/** 读取数据完毕 */
	private static final byte READED = 4;
	/** 过场状态 */
	private static final byte CUTSCENE = 5;

	// 过场状态变量
	private byte 		state				= LOADING;
	/** 过场图片资源数目 */
	private byte 		resCount			= 0;

	/** 一级索引 场景的索引值 */
	private byte 		nCurrentPage 		= 0;
	/**
	 * Scene index into pageData, with nCurrentPage as the page within that scene;
	 * setState(READING) moves them forward and setState(MONITORING) moves them back.
	 */
	private byte 		nCurrentScene 		= 0;

	/** 场景的总数 */
	private byte 		nTotalScenes		= 0;

	/** 文件指针的索引值 由开始偏向结束 */
	private short 		nCurrentPos;

	/** 判定是否存在对白 */
	private boolean bHasText = false;
	/**
	 * Serves two timing roles: in loadPage it limits progress-bar refreshes to one per 700 ms, and
	 * in CUTSCENE it marks the start of the stipple effect that move turns into a level.
	 */
	private long 		loadingTime 		= 0;
	/**
	 * Loading percent captured at construction; loadPage adds page progress on top of it, and the
	 * last box of a page resets it to 0.
	 */
	private int 		initialPercent 		= 0;
	
	/** 读取数据的存储器 */	
	private PageData[][] 	pageData;

	/** 判定当前是否显示 */
	private boolean 	display				= false;

	// 淡入淡出变量
	private int 		fadeInLevel			= -1;

	/**
	 * Reuses the state constants as effect kinds. LOADING plays the page's enter effect with a
	 * level counting down from 15, READING plays an exit effect with a level counting up from 0,
	 * and NONE means a plain copy.
	 */
	private byte 	fadeType 		= LOADING;	
	// 过场动画显示图
	private static AnimInstance 	animInstance 	= null;
	/**
	 * Holds the shared transition picture while CUTSCENE stipples it across frames; loadPage's
	 * type 8 content also borrows this field and clears it after drawing.
	 */
	private static KRes 			pictureImg 		= null;
	/**
	 * Fetched in setState(CUTSCENE), drawn by frame during one blocking repaint, then dropped.
	 */
	private static KRes				background 		= null;
	/**
	 * Stays false until frame has painted background once; move clears it on a full-refresh
	 * request so the next CUTSCENE entry paints it again.
	 */
	private boolean 			backgroudDisplayed 	= false;	
	// txt文件内容
	private static KRes fileTxtKRes;
	// fpak文件内容
	private static KRes fileFpaksKRes;

	/**
	 * Indexed by a content's font_id minus 1, so font ids stored in the scene file start at 1.
	 */
	private static FontData[] fontData;

	private static KRes kfont 			= null;
	/**
	 * Font that frame uses for the indicators in READED and CUTSCENE; setState releases it and
	 * fetches it again on each entry to those states.
	 */
	private static KRes kfontIndic 		= null;
	private static KRes kfontShadow 	= null;
	
	/**
	* 对白的缓存
	* 一行对白对长度
	*
	*/
	private static char[] text = new char[250];
	/**
	 * Number of valid chars in text; loadPage copies each dialogue string into the 250-char text
	 * buffer and stores its length here.
	 */
	private static short textLength = 0; //txt的长度
	/**
	 * Fade kind for a plain copy of the page with no stipple.
	 */
	private static byte NONE = -1;
	
	/**
	 * Set by setState(READING) once no next page or scene exists; move unloads and ends after
	 * display turns false, while MONITORING clears it to replay the current page.
	 */
	private boolean gameExit = false;

	/**
	 * ini must run first because it sets bHasText, which decides whether font settings are read at
	 * all.
	 */
	public CutScene(int cutSceneID)
	{
		// Load KRes related to this scene
		Utils.iniBackBuffer(176, 204);
		this.ini(cutSceneID, 13314);

		KUtils.updateElapsedMS();

		if (bHasText) {
			this.readFontFile(29786, 13315);
		}
		// Lets loadPage continue the loading bar from whatever percent was already shown.
		initialPercent = Utils.getLoadingPercent();
	}

	/**
	* 过场类的释放
	*/
	public final CutScene unload() {
		// Releases the file buffers through KResource and the fonts through HeapManager, then
		// nulls the whole pageData tree. It returns null so the caller can assign the result and
		// drop its reference in one step.
		animInstance = null;
		pictureImg 	= null;
		if(fileTxtKRes != null)
		{
			fileTxtKRes=KResource.releaseRes(fileTxtKRes.ro_hHandle);
		}
		if(fileFpaksKRes != null)
		{
			fileFpaksKRes=KResource.releaseRes(fileFpaksKRes.ro_hHandle);
		}	
		// Nulls each content, box and page entry from the innermost level outward before dropping
		// pageData itself.
		for(byte n=0;n<this.pageData.length;n++){
			for(byte m=0;m<this.pageData[n].length;m++){
				for(byte o=0;o<this.pageData[n][m].boxData.length;o++){	
					for(byte p=0;p<this.pageData[n][m].boxData[o].contentData.length;p++){					
						this.pageData[n][m].boxData[o].contentData[p]=null;
					}
					this.pageData[n][m].boxData[o]=null;
				}
				this.pageData[n][m]=null;
			}
			this.pageData[n]=null;
		}
		this.pageData=null;		
		// 释放前贴图
		if(kfont!= null)
		{
			// These three font releases match unloadFont: each handle goes back to HeapManager
			// before its field is cleared.
			HeapManager.instance.release(kfont.ro_hHandle);
			kfont = null;
		}
		// 释放字体阴影
		if(kfontShadow!= null)
		{
			HeapManager.instance.release(kfontShadow.ro_hHandle);
			kfontShadow = null;
		}
		// 释放跳过人标 
		if(kfontIndic!= null)
		{
			HeapManager.instance.release(kfontIndic.ro_hHandle);
			kfontIndic = null;
		}
		return null;
	}

	/**
	* 设定状态
	*/
	private void setState(byte state)
	{
		// Stores the new state and then runs its entry actions. MONITORING always moves on to
		// CUTSCENE by recursion. READING moves on to READED unless loadPage returns false, in
		// which case the state stays READING.
		this.state	 = state;

		switch (state) 
		{
		case READING:
			{
				// The exit effect of the page being left decides the transition: exit 5 or 6 sets
				// fadeType READING, so CUTSCENE stipples it out before the new page's enter effect
				// runs.
				if(this.pageData[nCurrentScene][nCurrentPage].exit == 5 || this.pageData[nCurrentScene][nCurrentPage].exit == 6 )
				{
					fadeType =READING;				
				}
				else 
				{
					fadeType = NONE;
				}
				
				// 判定是否是最后一页
				if(nCurrentPage +1 < this.pageData[nCurrentScene].length)
				{
					nCurrentPage	+= 1;
				
					if(loadPage(nCurrentScene, nCurrentPage) ==false) 
					{
						// A false result (index out of range, clear key, or a refused progress
						// refresh) returns before READED is entered.
						return;
					}
				}
				else if(nCurrentScene +1 < this.pageData.length)
				{
					// 不存在下一页的情况下，则读取下一场景
					nCurrentScene	+= 1;
					nCurrentPage	= 0;
					if(loadPage(nCurrentScene, 0) ==false) 
					{
						return;
					}
				}
				else 
				{
					// For a scene holding a single page, kfont is fetched under the same name as
					// the indicator font before the end is marked.
					if(1 == this.pageData[nCurrentScene].length){						
						kfont = (KRes)HeapManager.instance.get("fontCutScene.fpak",-3,false);	
					}
					//标注过场的结束
					gameExit 	= true;
				}
			
				// READED holds the rendered page in the back buffer and waits for an action code
				// in move before it is shown.
				this.setState(READED);
			}
			break;
			
		// Replays a page after a full refresh. Unless the scene has ended, the page steps back by
		// one (never below 0); after the last page, gameExit is cleared and the current page is
		// replayed.
		case MONITORING:
			if(nCurrentPage >= 0)
			{							
				//判定是否是终极场景
				if(gameExit == false) 
				{
					// move pre-increments nCurrentPage when a full refresh interrupts an enter
					// effect, so this step back lands on the same page. For example, page 2
					// becomes 3 in move and returns to 2 here.
					if(nCurrentPage > 0) 
					{
						nCurrentPage	-= 1;
					}
				}
				else 
				{
					gameExit = false;
				}
				// Replays use the page's enter effect, and only enter values 5 and 6 produce a
				// stipple.
				if(this.pageData[nCurrentScene][nCurrentPage].enter == 5 || this.pageData[nCurrentScene][nCurrentPage].enter == 6)
				{
					fadeType = LOADING;
				}
				else 
				{
					fadeType =NONE;
				}			
				loadPage(nCurrentScene, nCurrentPage);	
			}
			else if(nCurrentScene > 0)
			{
				nCurrentScene	-= 1;
				nCurrentPage	=  (byte)(this.pageData[nCurrentScene].length-1);
				if(this.pageData[nCurrentScene][nCurrentPage].enter == 5 || this.pageData[nCurrentScene][nCurrentPage].enter == 6)
				{
					fadeType = LOADING;
				}
				else 
				{
					fadeType =NONE;
				}			
				
				loadPage(nCurrentScene, nCurrentPage);
			}
			// The replayed page goes straight to CUTSCENE without waiting in READED.
			this.setState(CUTSCENE);
			break;
		
		case READED:
			{
				// In extra mode a different indicator setting is shown, and move also accepts
				// action code -6 in READED only in that mode.
				if(Game.m_instance.m_extraMode)
				{
					Utils.setIndicator((byte)2, (byte)0);
				}
				//unlock data from memory
				if(kfontIndic != null)
				{
					// The indicator font is released and fetched again so frame can draw the
					// indicators while READED waits.
					HeapManager.instance.release(kfontIndic.ro_hHandle);
				}
				kfontIndic = null;
				kfontIndic = (KRes)HeapManager.instance.get("fontCutScene.fpak",-3,false);				
			}
			break;

		case CUTSCENE:
			Utils.setIndicator((byte)0,(byte)0);
			Utils.refresh	=	Utils.REFRESH_NEEDED_PARTIAL;

			// 加载背景图
			if(backgroudDisplayed == false){
				background = (KRes) HeapManager.instance.get(28673, (byte)1,0);
				KCanvas.s_instance.repaint();	
				KCanvas.s_instance.serviceRepaints();
				background = null;
			}
			
			// 加载图片资源
			pictureImg = (KRes) HeapManager.instance.get(12289,(byte)1,0);
			// The effect clock starts here; move derives fadeInLevel from the time elapsed since
			// this point.
			this.loadingTime = System.currentTimeMillis();		
			// 淡入淡出判定条件
			if(fadeType ==LOADING) 
			{
				// An enter effect starts at level 15 and an exit effect at 0; NONE leaves
				// fadeInLevel unchanged.
				fadeInLevel = 15;
			}
			else if(fadeType ==READING) 
			{
				fadeInLevel = 0;
			}
			display	= true;

			// 释放跳过人标 
			if(kfontIndic!= null)
			{
				HeapManager.instance.release(kfontIndic.ro_hHandle);
			}
			kfontIndic = null;
			kfontIndic = (KRes)HeapManager.instance.get("fontCutScene.fpak",-3,false);
			break;
		}
	}

	/**
	* 移動
	* true:过场结束,false:继续
	*/
	public final boolean move()
	{
		// A full-refresh request interrupts any state: the page is replayed through MONITORING
		// with its background repainted. frame skips drawing while the flag remains FULL, and this
		// resets it to PARTIAL first.
		if(Utils.refresh ==Utils.REFRESH_NEEDED_FULL) 
		{
			Utils.refresh	= Utils.REFRESH_NEEDED_PARTIAL;
		
			// Both branches end with fadeType NONE; an interrupted enter effect also advances
			// nCurrentPage so that MONITORING's step back returns to the same page.
			if(fadeType != LOADING)
			{
				fadeType = NONE;
			}
			else 
			{
				fadeType = NONE;
				nCurrentPage += 1;
			}
			backgroudDisplayed = false;
			setState(MONITORING);
			return false;
		}		
	
		switch(state)
		{
		// Runs on the first tick: it renders page 0 of scene 0, picks that page's enter effect,
		// and goes straight to CUTSCENE, skipping READED.
		case LOADING:	
			//当前场景
			nCurrentPage	= 0;
			//加载图片
			loadPage(0, 0);
			//页面淡出效果
			if(	this.pageData[0][0].enter == 5 || this.pageData[0][0].enter == 6)
			{
				fadeType =LOADING;				
			}
			else 
			{
				fadeType = NONE;
			}
		
			this.setState(CUTSCENE);
			break;
		
		// frame turns display false when an effect finishes or after a plain copy. Then the scene
		// ends if gameExit is set; after an enter effect or none the next page is read; after an
		// exit effect CUTSCENE restarts with the new page's enter effect.
		case CUTSCENE:
			{		
				// 判定读取是否完毕
				if (!display && gameExit == true)
				{
					// 释放内存
					this.unload();			
					return true;
				}
				
				if(!display && (fadeType ==LOADING || fadeType == NONE)) 
				{
					// The transition picture is dropped before READING loads the next page;
					// setState(CUTSCENE) fetches it again.
					pictureImg = null;					
					this.setState(READING);
				}
				else if(!display && fadeType ==READING)
				{
					if(	this.pageData[nCurrentScene][nCurrentPage].enter == 5 || this.pageData[nCurrentScene][nCurrentPage].enter == 6)
					{
						fadeType =LOADING;				
					}
					else 
					{
						fadeType = NONE;
					}
					this.setState(CUTSCENE);				
				}
			
				// 调整淡入淡入效果	
				if(fadeType ==LOADING)
				{
					// The level moves one step every 66 ms. After 330 ms an enter effect is at 15
					// - 5 = 10 and an exit effect at 5; frame ends the effect once the level
					// leaves 0..15, after about a second.
					fadeInLevel	= 15 - (int)((System.currentTimeMillis() - loadingTime)/66);
				}
				else if(fadeType ==READING)
				{
					fadeInLevel	= (int)((System.currentTimeMillis() - loadingTime)/66);
				}
				break;
			}
		
		// Action code 8 brings the already-rendered page onto the screen; in extra mode, code -6
		// ends the whole scene at once. This case has no break and falls into default.
		case READED:
			if(KCanvas.m_actionCode == 8)
			{
				//直接退出循环
				this.setState(CUTSCENE);
			}
			if(KCanvas.m_actionCode == -6 && Game.m_instance.m_extraMode)
			{
				// 释放内存
				this.unload();
				
				return true;
			}
		default:			
			break;
		}
		return false;		
	}

	/**
	* 渲染场景
	*/
	public final void frame()
	{
		// Nothing is drawn while a full refresh is pending; move handles that request first on the
		// next tick.
		if(Utils.refresh ==Utils.REFRESH_NEEDED_FULL) 
		{
			return;
		}
		Graphics backBuffer = KGraphics.getGraphics();	
		
		switch(state)
		{
			case LOADING:
				Utils.drawIndicatorBG(backBuffer);
				break;
			
			case READING:			
				break;
			
			case MONITORING:			
				break;
			
			// READED only paints the indicator area, and the new page stays hidden in the back
			// buffer until CUTSCENE copies it.
			case READED:
				Utils.drawIndicatorBG(backBuffer);
				Utils.drawIndicators((KFont)kfontIndic.ro_ref);
				Utils.refresh = 0;
				break;
			
			case CUTSCENE:
				{
					// 第一次加载背景，用于刷新背景
					if(backgroudDisplayed == false)
					{
						// This frame paints only the background fetched in setState(CUTSCENE) and
						// skips the page itself.
						KGraphics.drawImage(background, 0, 0);
						backgroudDisplayed	= true;
						return;	
					}
			
					backBuffer.setColor(0x000000);
					// An exit effect stipples over the old screen, so the page area is cleared to
					// black only for enter effects and plain copies.
					if(fadeType != READING)
					{
						backBuffer.fillRect(pageOffsetX,pageOffsetY,176,196);						
					}
					if(fadeType ==LOADING)
					{
						// During an enter effect the new page is copied in full each frame and the
						// transition picture is stippled over it at the current level; once the
						// level drops below 0 the effect ends and the page is left visible.
						Utils.drawBackbufferRegion(backBuffer, 0, 0, 176, 196,pageOffsetX, pageOffsetY);
						Utils.drawIndicatorBG(backBuffer);
						if(fadeInLevel < 0)
						{
							display	= false;
						}else if(this.pageData[nCurrentScene][nCurrentPage].enter == 5){
							Utils.drawStipple(pictureImg,fadeInLevel,pageOffsetX,pageOffsetY,176,196);
						}
						else {
							Utils.drawStipple(pictureImg,fadeInLevel,pageOffsetX,pageOffsetY,176,196);
						}
					
					}
					else if(fadeType ==READING)	{
						if(fadeInLevel > 15 ){
							display	= false;
						}
						else
						{
							// The page being left is the one before nCurrentPage: the current one
							// after the last page, or the last one of the previous scene after a
							// scene change.
							PageData left = gameExit ? this.pageData[nCurrentScene][nCurrentPage]
									: nCurrentPage > 0 ? this.pageData[nCurrentScene][nCurrentPage-1]
									: this.pageData[nCurrentScene-1][this.pageData[nCurrentScene-1].length-1];
							// Exit value 5 stipples at the plain level; any other exit value adds
							// Utils.FADE_WHITE_OFFSET to the level.
							if(left.exit == 5)
							{
								Utils.drawStipple(pictureImg,fadeInLevel,pageOffsetX,pageOffsetY,176,196);
							}
							else {
								Utils.drawStipple(pictureImg,fadeInLevel+Utils.FADE_WHITE_OFFSET,pageOffsetX,pageOffsetY,176,196);
							}
						}					
					}
					else 
					{
						// Without an effect, a single copy shows the page and display turns false
						// at once, so move reads the next page on its next tick.
						Utils.drawBackbufferRegion(backBuffer, 0, 0, 176, 196,pageOffsetX, pageOffsetY);
						// 自动 判定是否结束显示
						display	= false;
					}		
						
					// 绘制框线
					backBuffer.setColor(0x000000);		
					// Two nested outlines, black then white, frame the 176x196 page area one and
					// two pixels outside it.
					backBuffer.drawRect(pageOffsetX - 1, pageOffsetY - 1, 177, 197);

					backBuffer.setColor(0xffffff);
					backBuffer.drawRect(pageOffsetX - 2, pageOffsetY - 2, 179, 199);
			
					if(Utils.getLoadingPercent() >= -1)
					{
						// 绘制读取进度条
						Utils.drawIndicatorBG(backBuffer);
						Utils.drawIndicators((KFont)kfontIndic.ro_ref);
					}
					break;
				}
		}
	}

	/**
	* 读取过场关联的资源 
	*/
	private boolean loadPage(int sceneID,int pageID)
	{
		// Renders one page into the Utils back buffer, box by box and content by content, while
		// advancing the loading bar. It returns false for an out-of-range page, when the clear key
		// is seen, or when a progress refresh returns false; in the last two cases the page may be
		// left partly drawn.
		if(sceneID >= this.nTotalScenes || sceneID < 0 || pageID >= this.pageData[sceneID].length || pageID < 0) 
		{
			return false;
		}

		// Opens the 700 ms window that the progress check after each content measures against.
		loadingTime = System.currentTimeMillis();//记录开始读入的时间

		// The bar resumes 5 points above the current percent, or starts from 0 when nothing has
		// been shown yet.
		Utils.loadingIni(20);
		if(Utils.getLoadingPercent() > 0)
		{
			Utils.loadingRefresh(Utils.getLoadingPercent() + 5);
		}else
		{
			Utils.loadingRefresh(0);
		}
		if(Utils.clearKeyIsEnable())
		{
			return false;
		}		
		//现实该页数据
		byte bBoxCount =(byte)this.pageData[sceneID][pageID].boxData.length;
		
		// The whole back buffer is cleared to black first, so any area outside every box stays
		// black.
		Utils.getBackBufferGraphics().setColor(0);
		Utils.getBackBufferGraphics().fillRect(0,0,Utils.BACK_BUFFER_WIDTH,Utils.BACK_BUFFER_HEIGHT);

		for(int boxIdx = 0;boxIdx < bBoxCount;boxIdx++)
		{
			BoxData box =this.pageData[sceneID][pageID].boxData[boxIdx];
			byte ContentCount = (byte)box.contentData.length;
			for(byte contentIdx = 0;contentIdx < ContentCount;contentIdx++)
			{
				ContentData contentData = box.contentData[contentIdx];
				Graphics g =  Utils.getBackBufferGraphics();
				//crop
				if(contentData.type == 6)//圆
				{
					g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
				}

				// KGraphics draws into the back buffer until previous is restored after this
				// content.
				Graphics previous = KGraphics.setGraphics(g);
				switch (contentData.type) {
				case 0:				
					break;
				case 1:	
				case 2:	//对白
					{
						StringBuffer buffer = null;
						byte font_id = contentData.font_id;

						//设定前贴
						kfont = (KRes)HeapManager.instance.get(fontData[font_id - 1].filename,fontData[font_id - 1].font_color,fontData[font_id - 1].bold);
						// The foreground font comes from HeapManager keyed by file name, color and
						// bold flag. With shadow enabled, a second copy in shadow_color plus the
						// shadow offsets is given to KGraphics; both are released after this
						// content.
						KGraphics.s_fontFG = (KFont) kfont.ro_ref;
						KGraphics.s_shadow = fontData[font_id - 1].shadow;
						if(fontData[font_id - 1].shadow)
						{
							kfontShadow = (KRes)HeapManager.instance.get(fontData[font_id - 1].filename,fontData[font_id - 1].shadow_color,fontData[font_id - 1].bold);
							KGraphics.s_fontBG = (KFont) kfontShadow.ro_ref;
							KGraphics.s_shadowOffsetX = fontData[font_id - 1].offset_X;
							KGraphics.s_shadowOffsetY = fontData[font_id - 1].offset_Y;
						}
											
						// res_id is a position in the text file; getWordsFrom seeks one byte past
						// it and reads a compressed string.
						buffer = getWordsFrom(contentData.res_id,fileTxtKRes); //获取txt的StringBuffer对象
						String textString = buffer.toString();
						textLength = (short)buffer.length(); //获取StringBuffer的长度
						buffer.getChars(0, textLength, text, 0); //把他的值写到text上
						if(null != textString)
						{
							//对行文模式
							if(contentData.type == 1)
							{
								// For single-line dialogue, coord_X/coord_Y are relative to the
								// box. alignment_H 0 treats x as the centre and 2 as the right
								// edge; any other value treats x as the left edge. For example, a
								// 40-pixel string centred at x 88 starts at 68.
								g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
								// 绘制一行对白
								byte fontIndex = (byte)(contentData.font_id - 1);
								int labelColor = fontData[fontIndex].label_color;
								boolean label = fontData[fontIndex].label;
								boolean frame = fontData[fontIndex].frame;
								int frameColor = fontData[fontIndex].frame_color;
								short x = (short)(contentData.coord_X + box.left);
								short y = (short)(contentData.coord_Y + box.top);
								short w;
								short h = (short)(((KFont)kfont.ro_ref).m_height);
								w = (short)(((KFont)kfont.ro_ref).textWidth(text,0,textLength));

								//指定绘制的方式
								if(contentData.alignment_H ==0) 
								{
									// 居中显示
									x-=w/2;
								}
								else if(contentData.alignment_H ==2) 
								{
									// 右对齐
									x-=w;
								}

								// 根据是否存在需要偏移的字符进行偏移
								boolean is_need_offset = isPaddingRequired(text,(short)0,textLength) ;
								
								// The label spans from 4 px left of the text to 1 px past its end,
								// giving width w + 6, and it is one font height tall plus 2 px
								// when a descender letter is present.
								short left = (short)(x - 4);
								short top = y;
								short bottom = (short)(y + h);
								short right = (short)(left + w + 5);
								
								if(is_need_offset)
								{
									//修正一下偏移
									bottom += 2;
								}						

								//是否需要绘制底色
								if(label)
								{
									g.setColor(labelColor);
									g.fillRect(left , top , right - left + 1 , bottom - top);
								}	
								//绘制文本
								KGraphics.drawText(text,0,textLength,x, y);
								//绘制边框
								if(frame)
								{
									g.setColor(frameColor);
									// The frame outline starts 1 px above the label and is 1 px
									// taller, so it encloses the label.
									g.drawRect(left,top - 1,right - left,bottom - top + 1);
								}
								
								g.setClip(pageOffsetX,pageOffsetY,(KCanvas.m_width - pageOffsetX),(KCanvas.m_height - pageOffsetY));
							}else if(contentData.type == 2) {
								// 绘制多行对白
								byte fontIndex = (byte)(contentData.font_id - 1);
								boolean label = fontData[fontIndex].label;
								int labelColor = fontData[fontIndex].label_color;
								boolean frame = fontData[fontIndex].frame;
								int frameColor = fontData[fontIndex].frame_color;
								
								boolean is_need_offset2 = false;
								// The frame extents start inverted (left at box.right, right at 0)
								// and widen to cover each line drawn or measured.
								short nFrameLeft = box.right;
								short nFrameRight = 0;
								short nBottom = 0;
								short nHeadTop = 0;
								short nLineHeight = (short)(((KFont)kfont.ro_ref).m_height);
								byte nHeightCount = 0;//需要换行的次数
								boolean v_alignment = false;
								
								if(contentData.alignment_V == 1)
								{
									v_alignment = true;
								}
								// 底部对齐或绘制底色时先计算行数，再进行一次绘制
								do{
									//恢复初始的换行状态
									short nLeft = box.left;
									short nTop = box.top;
									nHeadTop = box.top;
									// On the second pass for bottom alignment, text starts
									// nHeightCount lines above box.bottom; for example, 3 counted
									// lines with 12 px height start at box.bottom - 36.
									if(nHeightCount > 0 && v_alignment == true)
									{
										v_alignment = false;
										nHeadTop = nTop = (short)(box.bottom - nLineHeight * nHeightCount);
										nBottom = box.bottom;
									}
									// 绘制底色
									if(nHeightCount > 0 &&label){
										// Clearing label here is what ends the do-while after this
										// pass; the label is filled before the text so the text
										// draws over it.
										label = false;
										g.setColor(labelColor);
										if(is_need_offset2)
											nBottom += 2;
										g.fillRect(nFrameLeft - 2,nHeadTop - 1,nFrameRight - nFrameLeft + 3,nBottom - nHeadTop + 1);
									}
									// Leading and trailing spaces are trimmed; indexTo is
									// inclusive.
									short indexFrom = 0; 
									short indexTo = (short)(textLength - 1);
									//除去无效空格
									while(indexFrom < indexTo)
									{
										if(text[indexFrom] == ' ') indexFrom ++;
										else break;
									}
									while(indexTo > indexFrom)
									{
										if(text[indexTo] == ' ') indexTo --;
										else break;
									}
									short nTw;
									//超出区域宽度时逐行绘制
									while ((nTw = (short)((KFont)kfont.ro_ref).textWidth(text,indexFrom,indexTo + 1 - indexFrom)) > box.getWidth()) 
									{
										// While the remaining text is wider than the box, textEnd
										// walks back through earlier spaces using charLastIndexOf
										// until that slice fits, and the chars before it become
										// this line.
										int textStart = indexFrom;
										int textEnd = indexTo + 1;
										int nLineLength;
										if(((KFont)kfont.ro_ref).textWidth(text,textStart , textEnd + 1 - textStart) < box.getWidth())
										{
											nLineLength = 0;
										}
										else
										{
											//获取本行最大字符数
											while(((KFont)kfont.ro_ref).textWidth(text,textStart , textEnd - textStart) > box.getWidth())
											{
												textEnd--;
												textEnd = Utils.charLastIndexOf(text,' ',textEnd - 1,textStart);
											}
											nLineLength = textEnd - textStart;
										}
										short nLength = (short)nLineLength;

										short nWidth = (short)(((KFont)kfont.ro_ref).textWidth(text, indexFrom, nLength));
							
										// Each wrapped line is aligned on its own: a centred line
										// starts at box.left + width/2 - lineWidth/2, and a
										// right-aligned line at box.right - lineWidth.
										if(contentData.alignment_H == 0) 
										{
											nLeft = (short)(box.left + (short)(box.getWidth() / 2) - (short)(nWidth / 2));
										}
										else if(contentData.alignment_H == 2) 
										{
											nLeft = (short)(box.right - nWidth);
										}

										// In a counting pass, lines are tallied in nHeightCount
										// instead of being drawn.
										if(v_alignment == false && label ==false) 
										{
											KGraphics.drawText(text,indexFrom,nLength,nLeft,nTop);
										}else nHeightCount ++;

										if(nLeft < nFrameLeft)
											nFrameLeft = nLeft;
										
										if(nLeft + nWidth > nFrameRight)
											nFrameRight = (short)(nLeft + nWidth);

										nTop += nLineHeight;
										// The +1 skips the space at which the line broke.
										indexFrom += nLength + 1;
									}

									// 根据是否存在需要偏移的字符进行偏移
									is_need_offset2 = isPaddingRequired(text,indexFrom,(short)(indexTo + 1 - indexFrom));

									// The remaining last line is aligned using its full width nTw;
									// the descender check just above it decides whether the label
									// and frame bottoms grow by 2 px.
									if(contentData.alignment_H == 0) 
									{
										nLeft = (short)(box.left + (short)(box.getWidth() / 2) - (short)(nTw / 2));
									}
									else if(contentData.alignment_H == 2) 
									{
										nLeft = (short)(box.right - nTw);
									}

									if(v_alignment == false && label ==false) 
									{
										KGraphics.drawText(text, indexFrom, indexTo + 1 - indexFrom, nLeft, nTop);
									}else nHeightCount ++;

									if(nLeft + nTw > nFrameRight)
										nFrameRight = (short)(nLeft + nTw);	
									if(nLeft < nFrameLeft)
										nFrameLeft = nLeft;
									// The frame extends 2 px left and 1 px right of the widest
									// line.
									nFrameLeft -= 2;
									nFrameRight++;
									nBottom = (short)(nTop + nLineHeight);
								}while(v_alignment == true || label == true);
								
								//绘制frame
								if(frame)
								{							
									// The frame uses the extents and bottom from the final pass,
									// starting 1 px above the first line's top.
									g.setColor(frameColor);
									//修正
									if(is_need_offset2)
										nBottom += 2;
									g.drawRect(nFrameLeft,nHeadTop - 1,nFrameRight - nFrameLeft,nBottom - nHeadTop + 1);								
								}
							}
						}
					}
			
					//unlock data from memory
					HeapManager.instance.release(kfont.ro_hHandle);
					// Fonts are released after each text content, so every text item fetches its
					// font again from HeapManager.
					kfont=null;
					if(kfontShadow!= null){
						HeapManager.instance.release(kfontShadow.ro_hHandle);
						kfontShadow = null;
					}
					break;
					
				case 3:
					// 绘制画面颜色
					g.setColor(contentData.fore_color);
					// Type 3 fills the box with a single solid color.
					g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
					g.fillRect(box.left, box.top, box.getWidth(), box.getHeight());
					g.setClip(pageOffsetX,pageOffsetY,(KCanvas.m_width - pageOffsetX),(KCanvas.m_height - pageOffsetY));
					break;
					
				case 4:
					{
						// 绘制渐变画面
						KRes gradienImg ;						
				
						int ForeColor = contentData.fore_color;
						int BackColor = contentData.back_color;
						short nTop = box.top;
						short nLeft = box.left;
						short nWidth =(short)box.getWidth();
						short nHeight = (short)box.getHeight();
						short nFromStep = 8;
						boolean is_vertical = false;			
						
						g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
				
						// Direction 0 (bit 0x04 clear in the file) tiles the gradient across the
						// width; any other direction tiles it down the height.
						if(contentData.direction == 0)
						{
							is_vertical = true;
						}
				
						if(!is_vertical)
						{
							// Tiles are placed 8 pixels apart, so the loop count is the box size
							// divided by 8.
							nFromStep = (short)(nHeight / nFromStep);
				
							gradienImg = KResource.addUserResource(KGraphics.createGradient(nWidth,BackColor,ForeColor,false));
							
							for(byte stepID = 0; stepID < nFromStep; stepID++) 
							{
								KGraphics.drawImage(gradienImg,nLeft,nTop);
								nTop += 8;
							}
							
							// The remainder tile is moved back so that it ends exactly at the box
							// edge. For a height of 20, tiles sit at top and top + 8, and the last
							// one at top + 12 covers up to top + 20.
							nHeight %= 8;
							nTop -= (8 - nHeight);
							if(nHeight > 0)	 
								KGraphics.drawImage(gradienImg,nLeft,nTop);
						}
						else 
						{
							nFromStep = (short)(nWidth / nFromStep);
			
							gradienImg = KResource.addUserResource(KGraphics.createGradient(nHeight,BackColor,ForeColor,true));
				
							for(byte stepID = 0; stepID < nFromStep; stepID++) 
							{
								KGraphics.drawImage(gradienImg,nLeft,nTop);
								nLeft += 8;
							}
							
							nWidth %= 8;
							nLeft -= (8 - nWidth);
							
							if(nWidth >0)
								KGraphics.drawImage(gradienImg,nLeft,nTop);

						}
				
						//unlock data from memory
						if(gradienImg!= null){
							gradienImg = KResource.releaseRes(gradienImg.ro_hHandle);
						}
				
					}
					break;
					
				// Stripes step through the scan range 20 steps at a time and draw only on even
				// steps. Plain style uses 2-pixel steps and widths, giving 2-pixel stripes every 4
				// pixels starting at 2; interval style takes both the step and the width from
				// pointList.
				case 5:
					{
						short nStripeWidth = 0;

						boolean is_interval = false;
						boolean is_vertical = false;
				
						byte pointList[] = {0x02,0x03,0x01,0x02,0x03,0x05,0x02,0x01,0x04,0x04,
											0x03,0x01,0x02,0x05,0x04,0x02,0x01,0x02,0x03,0x04,0x02};
				
						int stipplePointX = 2;
					
						int color = contentData.fore_color;
					
						if(contentData.style == 1)
						{
							is_interval = true;
						}
				
						if(contentData.direction == 0)
						{
							is_vertical = true;
						}
						g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
						//扫描范围
						int nTo;
						int nTo2;
						g.setColor(color);
						if(is_vertical)
						{
							// The scan range runs from 0 to the canvas edge minus the page offset,
							// not over the box; the clip trims the stripes to the box.
							nTo = (KCanvas.m_width - pageOffsetX);
							nTo2 = (KCanvas.m_height - pageOffsetY);
						}
						else
						{
							nTo2 = (KCanvas.m_width - pageOffsetX);
							nTo = (KCanvas.m_height - pageOffsetY);
						}
					
						for(int scanPos = 0;scanPos < nTo;)
						{
							// Interval style reads pointList[i + 1] for i up to 19, which the
							// 21-entry table covers.
							for(byte i = 0;i < 20;i++){
							
								if(is_interval)
								{
									scanPos += pointList[i];
			
									nStripeWidth = pointList[i + 1];	
								}
								else
								{
									scanPos += stipplePointX;
									nStripeWidth	= (short)stipplePointX;
								}
											
								if(i % 2 ==0 && (scanPos < nTo))
								{
									if(is_vertical == true){
										g.fillRect(scanPos,0,nStripeWidth,nTo2);
									}
									else {
										g.fillRect(0,scanPos,nTo2,nStripeWidth);
									}
								}
							}
						}
					
						// 恢复
						g.setClip(pageOffsetX, pageOffsetY, (KCanvas.m_width - pageOffsetX), (KCanvas.m_height - pageOffsetY));
					}
					break;
					
				// Fills radial wedges of a circle three times the page width across, centred on
				// the box-relative coordinate and clipped to the box. The degree stepping follows
				// the stripe rule, so plain style draws a 2-degree wedge every 4 degrees.
				case 6:
					{
						// 圆形背景的间隔数据
						byte pointList[] = {0x02,0x03,0x01,0x02,0x03,0x05,0x02,0x01,0x04,0x04,
											0x03,0x01,0x02,0x05,0x04,0x02,0x01,0x02,0x03,0x04,0x02};
						short nTo = 360;
						short nArcAngle = 0;
						short nWidth = (short)(KCanvas.m_width - pageOffsetX);
					
						short arc_width = (short)(nWidth * 3);
						short arc_height = arc_width;
						short arc_x =(short)(contentData.coord_X + box.left - (arc_width >> 1)) ;
						short arc_y =(short)(contentData.coord_Y + box.top - (arc_height >> 1));
						
						int color = contentData.fore_color;
						
						boolean is_interval = false;
						if(contentData.style == 1)
						{
							is_interval = true;
						}				
						
						g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
						
						g.setColor(color);
					
						for(int i = 0;i < nTo;)
						{
							for(byte j = 0;j < 20;j++){
							
								if(is_interval)
								{
									i += pointList[j];
									nArcAngle = pointList[j + 1];	
								}
								else
								{
									i += 2;
									nArcAngle	= 2;
								}
											
								if(j % 2 == 0 && (i < nTo))
								{
									g.fillArc(arc_x,arc_y,arc_width,arc_height,i,nArcAngle);
								}
							}
						}
					
						// 恢复
						g.setClip(pageOffsetX, pageOffsetY, (KCanvas.m_width - pageOffsetX), (KCanvas.m_height - pageOffsetY));
					}
					break;
					
				// Draws the animation at a box-relative position with the content's flip flags;
				// the reference is dropped right after drawing.
				case 7:
					// 绘制动画 主人物
					animInstance = (AnimInstance)HeapManager.instance.get(contentData.res_id,(byte)0,contentData.emotion);
					g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
					animInstance.draw(contentData.coord_X+box.left,contentData.coord_Y+box.top,contentData.flipx,contentData.flipy);
					animInstance = null;
					break;
					
				case 8:
				{
					// These values match MIDP's Sprite transform constants, with rotation counting
					// quarter turns. For example, rotation 1 gives 5 (TRANS_ROT90), or 7
					// (TRANS_MIRROR_ROT90) when flipx is set.
					int flip_num = 0;	
					//取出内容		
					pictureImg = (KRes) HeapManager.instance.get(contentData.res_id, (byte)1,0);
	
					//翻转与旋转对应的变换值
					if(true == contentData.flipx)
					{
						if(0 == contentData.rotation)
						{
							flip_num = 2;
						}
						else if(1 == contentData.rotation)
						{
							flip_num = 7;
						}
						else if(2 == contentData.rotation)
						{
							flip_num = 1;
						}
						else if(3 == contentData.rotation)
						{
							flip_num = 4;
						}
					}
					else
					{
						if(0 == contentData.rotation)
						{
							flip_num = 0;
						}
						else if(1 == contentData.rotation)
						{
							flip_num = 5;
						}
						else if(2 == contentData.rotation)
						{
							flip_num = 3;
						}
						else if(3 == contentData.rotation)
						{
							flip_num = 6;
						}
					}
					
					short imgHeight = (short)((Image)pictureImg.ro_ref).getHeight();
					short imgWidth = (short)((Image)pictureImg.ro_ref).getWidth();	
	
					g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
					KGraphics.drawRegion(pictureImg, 0, 0, imgWidth, imgHeight, flip_num, contentData.coord_X+box.left,contentData.coord_Y+box.top);
					pictureImg = null;
					//恢复
					g.setClip(pageOffsetX, pageOffsetY, (KCanvas.m_width - pageOffsetX), (KCanvas.m_height - pageOffsetY));
				}
					break;
				}
				
				// draw frame
				if(box.bordered){
					g.setColor(box.frame_color);
					g.setClip(box.left, box.top, box.getWidth(), box.getHeight());
					g.drawRect(box.left, box.top, box.getWidth() - 1, box.getHeight() - 1);
				}
				
				// recover
				g.setClip(0,0,Utils.BACK_BUFFER_WIDTH,Utils.BACK_BUFFER_HEIGHT);
				// The clip and the KGraphics target are restored so the next content starts with a
				// full back-buffer clip.
				KGraphics.setGraphics(previous);
				
				// refresh the progress bar
				boolean progress_result = true;
				// At most once per 700 ms, progress is estimated in thousandths. Each box is worth
				// 100000/(boxes - 2), split evenly among its contents; with 7 boxes and 4
				// contents, box 2 content 1 gives (2*20000 + 1*5000)/1000 = 45.
				if(System.currentTimeMillis() - loadingTime > 700)
				{
					int boxNumber = this.pageData[this.nCurrentScene][this.nCurrentPage].boxData.length;
					
					int contentNumber = box.contentData.length;

					int boxPercentage = 100000 ;
					if(boxNumber - 2 > 0){
						boxPercentage = 100000 / (boxNumber - 2);
					}

					// contentNumber is at least 1 because this runs inside the content loop.
					int contentPercentage = boxPercentage / contentNumber;
					
					int nCurrentPercentage = (boxIdx * boxPercentage + contentIdx * contentPercentage) / 1000;
					
					// Scales the page share down by the percent already shown and never lets the
					// bar go back. With initial 10, current 20 and share 45, the result is 10 + 45
					// - 9 = 46.
					int nNextPercentage = initialPercent + nCurrentPercentage - (Utils.getLoadingPercent() * nCurrentPercentage / 100);
					if(nNextPercentage < Utils.getLoadingPercent()){
						nNextPercentage = Utils.getLoadingPercent();
					}

					// A false refresh result aborts loadPage for every box except the last;
					// otherwise the 700 ms window restarts.
					if(boxIdx != boxNumber - 1 && !Utils.loadingRefresh(nNextPercentage)) {
						progress_result = false;
					}
					else
					{
						//添加刷新
						loadingTime = System.currentTimeMillis();				
					}
				}

				// After the last box the bar is forced to 100 and initialPercent is reset; a clear
				// key seen here still makes loadPage return false.
				if(progress_result && boxIdx == this.pageData[this.nCurrentScene][this.nCurrentPage].boxData.length - 1)
				{
					Utils.loadingRefresh(100);
					initialPercent = 0;
					// 检查状态
					if(Utils.clearKeyIsEnable())
					{
						progress_result = false;
					}
				}

				if(progress_result == false)
				{
					return false;
				}
			}
		}
		
		// A page with no boxes reaches this point without drawing anything or moving the bar.
		return true;
	}

	/**
	 * Returns true when the range holds any descender letter g, j, y, p or q; callers then extend
	 * the label and frame bottoms by 2 px.
	 */
	private static boolean isPaddingRequired(char[] chars, short startPos, short length)
	{
		return  (Utils.charIndexOf(chars,'g',startPos,length) >= 0 || 
				Utils.charIndexOf(chars,'j',startPos,length) >= 0 ||
				Utils.charIndexOf(chars,'y',startPos,length) >= 0 ||
				Utils.charIndexOf(chars,'p',startPos,length) >= 0 ||
				Utils.charIndexOf(chars,'q',startPos,length) >= 0);
	}

	/**
	 * Seeks to pos + 1 in the file buffer and reads a compressed string from there; both dialogue
	 * text and font file names are read this way.
	 */
	private static StringBuffer getWordsFrom(int pos,KRes fileTxtKRes)
	{
		((KFileBuffer)fileTxtKRes.ro_ref).Seek(pos + 1);
		return KUtils.readCompressedString((KFileBuffer)fileTxtKRes.ro_ref,null);
	}

	/** 12位有符号数的转换 */
	private static int convertNegativeValue(int t)
	{		
		// Reads a 12-bit two's-complement value: values of 0x800 and above map to t - 0x1000, so
		// 0xFFE becomes -2 and 0x800 becomes -2048.
		if(t >= 0x800)
		{
			int  t2 = 0xFFF - t;
			t2 += 0x1;
			t = -t2;
		}
		return t;
	}

	/** 4位有符号数的转换 */
	private static byte convertNegativeValue(byte t)
	{
		// Same conversion for a 4-bit nibble: 0xF gives -1 and 0x8 gives -8.
		if(t >= 0x8)
		{
			byte  t2= (byte)((byte)(0xF - t) + 0x1);
			t = (byte)-t2;
		}
		return t;
	}

	/**
	* 读取文件函数,读入遍历每一页每一个区域的 CONTENT 准备资源列表
	*/
	private void ini(int fileid,int txtFileID)
	{		
		// 读取文件资源
		KRes 	 fileCutSecneKRes;		
		// The first pass reads the scene file sequentially with nCurrentPos as the cursor. Layout:
		// a scene count byte, then per scene 2 bytes (page count in the second), per page 6 bytes,
		// per box 7 or 10 header bytes, and per content a type-dependent length.
		fileCutSecneKRes = KResource.load(fileid,125);		
		KFileBuffer fHandle = (KFileBuffer)fileCutSecneKRes.ro_ref;

		KUtils.updateElapsedMS();
		
		// 创建文件资源
		this.resCount = 0;
		
		// 跳过场景数的字节
		this.nCurrentPos = 1;
		byte[] buffer = null;
			
		// 读取总场景数
		this.nTotalScenes = fHandle.readBytes(0,1,null)[0];
			
		// Byte 0 of the file is the scene count, which is why the cursor starts at 1.
		this.pageData = new PageData[this.nTotalScenes][] ;
		for(byte scene_index =0;scene_index < this.nTotalScenes;scene_index++)
		{
			byte page_count = 0;
			buffer = fHandle.readBytes(this.nCurrentPos,2,null);
			page_count = buffer[1];
			this.nCurrentPos += buffer.length;
			
			this.pageData[scene_index] = new PageData[page_count]; 	
			for(byte page_index =0; page_index < page_count;page_index++)
			{
				buffer = fHandle.readBytes(this.nCurrentPos,6,null);
				this.pageData[scene_index][page_index] = new PageData();
				// Byte 5 packs the enter effect in its high nibble and the exit effect in its low
				// nibble; for example, 0x56 gives enter 5 and exit 6.
				this.pageData[scene_index][page_index].enter = (byte)((buffer[5] >> 4) & 0xF);
				this.pageData[scene_index][page_index].exit = (byte)(buffer[5]  & 0xF);
				// Pages with an enter or exit effect of 5 or more reserve a slot for the shared
				// transition picture that is recorded in the second pass.
				if(this.pageData[scene_index][page_index].enter >= 5 || this.pageData[scene_index][page_index].exit >= 5){
					this.resCount ++;
				}

				byte box_count = buffer[1];
				this.nCurrentPos += buffer.length;
				
				//区域数
				this.pageData[scene_index][page_index].boxData = new BoxData[box_count]; 		
				for(byte nBox = 0; nBox < box_count;nBox++)
				{	
					//开始读取 带边框的区域多3字节颜色
					int boxHeaderLength = 0;
					// Bit 0 of the first header byte marks a bordered box, which carries 3 extra
					// color bytes at positions 7 to 9.
					if(1 == (0x01 & fHandle.readBytes(this.nCurrentPos,1,null)[0]))
						boxHeaderLength = 10;
					else
						boxHeaderLength = 7;

					buffer = fHandle.readBytes(this.nCurrentPos,boxHeaderLength,null);
					this.nCurrentPos += buffer.length;

					this.pageData[scene_index][page_index].boxData[nBox] = new BoxData();
					BoxData ctr_data = this.pageData[scene_index][page_index].boxData[nBox];

					// The high nibble of header byte 0 is the content count, so a box holds 0 to
					// 15 contents.
					ctr_data.content_count = (byte)((buffer[0] >> 4) & 0xF);
					
					if(1 == (0x01 & buffer[0]))
					{
						ctr_data.bordered = true;
						ctr_data.frame_color = ((buffer[7] & 0xFF) << 16) + ((buffer[8] & 0xFF) << 8) + (buffer[9] & 0xFF);
					}
					else 
					{
						ctr_data.bordered = false;
						ctr_data.frame_color = 0;
					}

					// Box edges are packed in 12 bits each: left is byte 1 plus the high nibble of
					// byte 2, and top is the low nibble of byte 2 plus byte 3. Bytes 01 23 45 give
					// left 18 and top 837; right and bottom repeat this layout in bytes 4 to 6.
					ctr_data.left  = (short)((buffer[1] << 4) + ((buffer[2] >> 4) & 0x0F));
					ctr_data.top   = (short)(((buffer[2] & 0x0F) << 8) + (buffer[3] & 0xFF));
					ctr_data.right = (short)((buffer[4] << 4) + ((buffer[5] >> 4) & 0x0F));
					ctr_data.bottom= (short)(((buffer[5] & 0x0F) << 8) + (buffer[6] & 0xFF));

					ctr_data.left =(short)(convertNegativeValue(ctr_data.left));
					ctr_data.top =(short)(convertNegativeValue(ctr_data.top));
					ctr_data.right =(short)(convertNegativeValue(ctr_data.right));
					ctr_data.bottom =(short)(convertNegativeValue(ctr_data.bottom));
					
					byte num = this.pageData[scene_index][page_index].boxData[nBox].content_count;					

					this.pageData[scene_index][page_index].boxData[nBox].contentData = new ContentData[num];
					for(byte nData = 0;nData < num;nData ++)
					{
						byte nLength = 0;
						
						// 根据类型确定内容的长度
						buffer = fHandle.readBytes(this.nCurrentPos,1,null);
						// The type nibble picks the record length. For any other type nLength
						// stays 0, so buffer keeps the single byte just read and the cursor
						// advances by 1.
						byte type = (byte)((buffer[0] >> 4) & 0xF);
						if(type == 0)
						{
							nLength = 1;
						}
						else if(type == 1)
						{
							nLength = 7;
						}
						else if(type == 2)
						{
							nLength = 4;
						}
						else if(type == 3)
						{
							nLength = 4;
						}
						else if(type == 4)
						{
							nLength = 7;
						}
						else if(type == 5)
						{
							nLength = 4;
						}
						else if(type == 6)
						{
							nLength = 7;
						}
						else if(type == 7)
						{
							nLength = 7;
						}
						else if(type == 8)
						{
							nLength = 6;
						}
						if(nLength != 0)
						{
							buffer = fHandle.readBytes(this.nCurrentPos,nLength,null);
						}
						this.pageData[scene_index][page_index].boxData[nBox].contentData[nData] =  new ContentData();
						ContentData ctn_data = this.pageData[scene_index][page_index].boxData[nBox].contentData[nData];
						// Every field is reset first, so types that do not set a field keep 0,
						// with fore_color black and back_color white.
						ctn_data.type = 0;
						ctn_data.res_id = 0;
						ctn_data.font_id = 0;
						ctn_data.alignment_H = 0;
						ctn_data.alignment_V = 0;
						ctn_data.coord_X = 0;
						ctn_data.coord_Y = 0;
						ctn_data.direction = 0;
						ctn_data.style = 0;
						ctn_data.flipx = false;
						ctn_data.flipy = false;
						ctn_data.rotation = 0;
						ctn_data.fore_color = 0x00;
						ctn_data.back_color = 0xffffff;
						ctn_data.emotion = 0;
										
						type = (byte)((buffer[0] >> 4) & 0xF);
						ctn_data.type = type;
						if(type == 0)
						{
							//DO NOTHING
						}
						else if(type == 1)
						{
							// 对白
							ctn_data.alignment_H = (byte)(buffer[0] & 0xC);
							// Bits 2-3 of byte 0 hold horizontal alignment, which loadPage reads
							// as 0 for centre and 2 for right.
							ctn_data.alignment_H = (byte)(ctn_data.alignment_H >> 2);
							ctn_data.font_id = (byte)(buffer[1] & 0xF);
							ctn_data.res_id = (short)(((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF));

							ctn_data.coord_X = (short)((buffer[4] << 4) + ((buffer[5] >> 4) & 0xF));//x占12bit
							ctn_data.coord_Y = (short)(((buffer[5] & 0xF) << 8) + (buffer[6] & 0xFF));//y占12bit

							ctn_data.coord_X = (short)convertNegativeValue(ctn_data.coord_X);
							ctn_data.coord_Y = (short)convertNegativeValue(ctn_data.coord_Y);
						}
						else if(type == 2)	
						{
							// 区域内多行对白
							ctn_data.alignment_H = (byte)(buffer[0] & 0xC);
							ctn_data.alignment_H = (byte)(ctn_data.alignment_H >> 2);

							// Bits 0-1 hold vertical alignment; loadPage bottom-aligns only on 1.
							ctn_data.alignment_V = (byte)(buffer[0] & 3);
							// Type 2 takes the whole byte as font_id, while type 1 keeps only its
							// low nibble.
							ctn_data.font_id = buffer[1];
							ctn_data.res_id = (short)(((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF));
						}
						else if(type == 3)
						{
							// 绘制单色背景
							ctn_data.fore_color = ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
						}
						else if(type == 4)
						{
							// 绘制渐进背景
							if(4 == (0x04 & buffer[0]))//确认渐变的方向
								ctn_data.direction = 1;
							// Bit 0x04 sets direction 1, and loadPage treats direction 0 as the
							// vertical case.
							ctn_data.fore_color = ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
							ctn_data.back_color = ((buffer[4] & 0xFF) << 16) + ((buffer[5] & 0xFF) << 8) + (buffer[6] & 0xFF);
						}
						else if(type == 5)
						{
							// 绘制条纹背景
							if(4 == (0x04 & buffer[0]))
								ctn_data.direction = 1;
							if(1 == (0x01 & buffer[0]))
								ctn_data.style = 1;
							ctn_data.fore_color = ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
						}
						else if(type == 6)
						{
							// 绘制圆形背景
							if(1 == (0x01 & buffer[0]))
								ctn_data.style = 1;
							ctn_data.fore_color = ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
							ctn_data.coord_X = (short)((buffer[4] << 4) + ((buffer[5] >> 4) & 0xF));//x占12bit
							ctn_data.coord_Y = (short)(((buffer[5] & 0xF) << 8) + (buffer[6] & 0xFF));//y占12bit
							ctn_data.coord_X = (short)convertNegativeValue(ctn_data.coord_X);
							ctn_data.coord_Y = (short)convertNegativeValue(ctn_data.coord_Y);
						}
						else if(type == 7)
						{
							// 绘制动画
							if((buffer[0]&0xC) >> 2 == 3)
							{
								// Bits 2 and 3 of byte 0 are the x and y flip flags; both set
								// turns on both flips.
								ctn_data.flipx = true;
								ctn_data.flipy = true;
							}
							else 
							{
								if((buffer[0]&4) >> 2== 1)
									ctn_data.flipx = true;
								if((buffer[0]&8) >> 3== 1)
									ctn_data.flipy = true;
							
							}							
							ctn_data.res_id =(short)(((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF));
							ctn_data.emotion = buffer[3];
							
							ctn_data.coord_X = (short)((buffer[4] << 4) + ((buffer[5] >> 4) & 0xF));
							ctn_data.coord_Y = (short)(((buffer[5] & 0xF) << 8) + (buffer[6] & 0xFF)); 
							
							ctn_data.coord_X = (short)convertNegativeValue(ctn_data.coord_X);
							ctn_data.coord_Y = (short)convertNegativeValue(ctn_data.coord_Y);
						}
						else if(type == 8)
						{
							// 绘制图片
							if(4 == (0x04 & buffer[0]))
								ctn_data.flipx = true;
							
							// The low 2 bits of byte 0 give the quarter-turn count, and 0x04 gives
							// flipx.
							ctn_data.rotation = (byte)((0x03 & buffer[0]));
							
							ctn_data.res_id = (short)(((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF));
							ctn_data.coord_X = (short)((buffer[3] << 4) + ((buffer[4] >> 4) & 0xF));
							ctn_data.coord_Y = (short)(((buffer[4] & 0xF) << 8) + (buffer[5] & 0xFF));
							
							ctn_data.coord_X = (short)convertNegativeValue(ctn_data.coord_X);
							ctn_data.coord_Y = (short)convertNegativeValue(ctn_data.coord_Y);
						}
						//判定该Type是否需要资源
						if(this.pageData[scene_index][page_index].boxData[nBox].contentData[nData].type == 7 ||
							this.pageData[scene_index][page_index].boxData[nBox].contentData[nData].type == 8 ||
							this.pageData[scene_index][page_index].boxData[nBox].contentData[nData].type == 1 ||
							this.pageData[scene_index][page_index].boxData[nBox].contentData[nData].type == 2)
						{
							// Text, animation and picture contents each add to resCount, which
							// sizes the resource arrays built below.
							this.resCount ++;
						}
						
                        // Advances past the whole record, type byte included.
                        this.nCurrentPos += buffer.length ;
					}
				}
			}
		}
		// The scene file is released once parsed, because everything needed later now lives in
		// pageData.
		if (fileCutSecneKRes != null)
			fileCutSecneKRes = KResource.releaseRes(fileCutSecneKRes.ro_hHandle);

		
		// 分别保存资源
		short resIDSaved[] = new short[this.resCount];
		byte  resTypeSaved[] = new byte[this.resCount];
		byte resIndex = 0;
		
		// The second pass lists, in page order, each picture (type 1) and animation (type 0)
		// resource id, then the shared transition picture for pages with an effect of 5 or more.
		// It also sets bHasText when any dialogue content appears.
		for(byte sceneID = 0;sceneID < pageData.length;sceneID++)
		{
			for(byte pageID = 0;pageID < pageData[sceneID].length;pageID++)
			{
				for(byte boxID = 0;boxID < pageData[sceneID][pageID].boxData.length;boxID++)
				{
					for(byte ctnID = 0;ctnID < pageData[sceneID][pageID].boxData[boxID].contentData.length;ctnID++)
					{
						if(pageData[sceneID][pageID].boxData[boxID].contentData[ctnID].type == 7||
							pageData[sceneID][pageID].boxData[boxID].contentData[ctnID].type == 8)
						{
							//动画和图片
							resIDSaved[resIndex] = pageData[sceneID][pageID].boxData[boxID].contentData[ctnID].res_id;
							resTypeSaved[resIndex] = (pageData[sceneID][pageID].boxData[boxID].contentData[ctnID].type == 8) ? (byte)1 : (byte)0;
							resIndex++;
						}
						if(this.bHasText == false)
						{
							if(pageData[sceneID][pageID].boxData[boxID].contentData[ctnID].type == 0x01 || 
								pageData[sceneID][pageID].boxData[boxID].contentData[ctnID].type == 0x02	)
							{
								this.bHasText = true;
							}
						}
					}
				}
				// 标记渐变效果的索引值
				if(pageData[sceneID][pageID].enter >= 5 || pageData[sceneID][pageID].exit >= 5)
				{
					resIDSaved[resIndex] = 12289;
					resTypeSaved[resIndex] = 1;
					resIndex++;
				}
			}
		}
		if(resIDSaved.length > 0 && resTypeSaved.length > 0)
		{
			HeapManager.instance.set(resIDSaved,resTypeSaved);
		}
		
		if(bHasText == true)
		{
			// The dialogue text file is loaded only when some content is type 1 or 2.
			fileTxtKRes = KResource.load(txtFileID,11);
		}
	}

	/**
	* 读取文件 字体文件
	*/
	private void readFontFile(int fontSettingsFileID,int fontNamesFileID)
	{		
		// 读取文件资源
		KRes   fontSettingsKRes;
		// Layout of the font settings file: byte 0 is the font count. Each font then has a flag
		// byte (0x8 bold, 0x4 label, 0x2 frame, 0x1 shadow), 2 bytes of name position and 3 color
		// bytes, plus 3 bytes each for label and frame colors and 4 for shadow when flagged. Flags
		// 0x5 give a record of 6 + 3 + 4 = 13 bytes.
		byte[] buffer = null;	
		// 跳过字库数目的字节
		short fileOffset = 1;
		
		//读取字体文件名列表
		if(this.bHasText)
		{
			fileFpaksKRes = KResource.load(fontNamesFileID,11);
		}
		
		//读取字体设定文件
		fontSettingsKRes = KResource.load(fontSettingsFileID,125);		
		KFileBuffer fHandle;
		// 创建文件资源
		fHandle = (KFileBuffer)fontSettingsKRes.ro_ref;
		
		// 读取字库的数目
		int font_number = fHandle.readBytes(0,1,null)[0];		
		// 读取头
		this.fontData = new FontData[font_number];
		
		for(byte font_index =0;font_index < font_number;font_index++)
		{
			int header_buffer_size = 6;
			// The flag byte is read first to size the record before the full record is read from
			// the same offset.
			buffer = fHandle.readBytes(fileOffset,1,null);
			if(((buffer[0] & 0x4) != 0))//判定下一个存储的是否为Label
			{
				header_buffer_size += 3;
			}
			if(((buffer[0] & 0x2) != 0))//判定下一个存储的是否为Frame
			{
				header_buffer_size += 3;
			}
			if(((buffer[0] & 0x1) != 0))//判定下一个存储的是否为Shadow
			{
				header_buffer_size += 4;
			}

			buffer = fHandle.readBytes(fileOffset,header_buffer_size,null);
			fileOffset += buffer.length;
			this.fontData[font_index] = new FontData();
			this.fontData[font_index].bold			= false;
			this.fontData[font_index].label		= false;
			this.fontData[font_index].frame		= false;
			this.fontData[font_index].shadow		= false;
			if(((buffer[0] & 0x8) != 0))
			{
				this.fontData[font_index].bold = true;
			}
			if(((buffer[0] & 0x4) != 0))
			{
				this.fontData[font_index].label = true;
			}
			if(((buffer[0] & 0x2) != 0))
			{
				this.fontData[font_index].frame = true;
			}
			if(((buffer[0] & 0x1) != 0))
			{
				this.fontData[font_index].shadow = true;
			}				
			// Big-endian position of the font's file name in the font-name file.
			int wordPos = buffer[1] & 0xFF;
			wordPos = wordPos << 8 ;
			wordPos += (buffer[2] & 0xFF);
			this.fontData[font_index].filename = new String(getWordsFrom((short)wordPos,fileFpaksKRes));
			int position = 3;
			this.fontData[font_index].font_color = ((buffer[position    ] & 0xFF) << 16) +
													((buffer[position + 1] & 0xFF) << 8) +
													(buffer[position + 2] & 0xFF);
			position += 3;
			if(fontData[font_index].label)
			{
				fontData[font_index].label_color = 	((buffer[position    ] & 0xFF) << 16) +
													((buffer[position + 1] & 0xFF) << 8) +
													(buffer[position + 2] & 0xFF);
				position += 3;
			}
			
			if(fontData[font_index].frame)
			{
				fontData[font_index].frame_color =	((buffer[position    ] & 0xFF) << 16) +
													((buffer[position + 1] & 0xFF) << 8) +
													(buffer[position + 2] & 0xFF);
				position += 3;
			}
			
			if(fontData[font_index].shadow)
			{
				fontData[font_index].shadow_color 	= ((buffer[position    ] & 0xFF) << 16) +
													((buffer[position + 1] & 0xFF) << 8) +
													(buffer[position + 2] & 0xFF);
				position += 3;
				// One byte holds both shadow offsets as signed nibbles, so 0xF1 gives X -1 and Y
				// 1.
				fontData[font_index].offset_X 	= convertNegativeValue((byte)((0xF0 & buffer[position]) >> 4));
				fontData[font_index].offset_Y	= convertNegativeValue((byte)((0x0F & buffer[position])));
				position += 1;
			}
		}
		
		// The settings file is released once parsed; the font-name file stays loaded until unload.
		if (fontSettingsKRes != null)
			fontSettingsKRes = KResource.releaseRes(fontSettingsKRes.ro_hHandle);
	}

	/**
	* 卸载过场字体
	*/
	public static void unloadFont(){

		// 释放前贴图
		if(kfont!= null)
		{
			// Static counterpart to the font part of unload. Each field is nulled after release,
			// so a second call does nothing.
			HeapManager.instance.release(kfont.ro_hHandle);
			kfont = null;
		}
		// 释放字体阴影
		if(kfontShadow!= null)
		{
			HeapManager.instance.release(kfontShadow.ro_hHandle);
			kfontShadow = null;
		}
		// 释放跳过人标 
		if(kfontIndic!= null)
		{
			HeapManager.instance.release(kfontIndic.ro_hHandle);
			kfontIndic = null;
		}
	}

}
