/*
 * Builds a bitmap font from a pak. Entry 0 holds metrics tables, and the remaining entries hold
 * PNG glyph sheets that are recolored by rewriting palette bytes and fixing the palette CRC
 * through KGraphics before decoding. KGraphics reads m_metrics as 256-entry tables of vertical
 * offset, width, height, source x and source y, and picks the sheet for a character with
 * imageIndexShift. Color and bold for fonts made through the package constructor come from the
 * static defaults set beforehand.
 */
package kernel;

import javax.microedition.lcdui.Image;

public final class KFont {

	public Image[]          m_images;
	public boolean          m_bold;
	public byte[]           m_metrics;
	public byte             imageIndexShift = 0;
	public int              m_height;
	private static int defaultRed, defaultGreen, defaultBlue;
	private static boolean defaultBold=false;
	
	
	KFont(KFileBuffer in) {
		this(in, defaultBold, defaultRed, defaultGreen, defaultBlue);	
	}
	
	private KFont(KFileBuffer in, boolean bold, int r, int g, int b) {
		m_bold=bold;		
		int num_entries = KResource.getNumberPakEntries(in) - 1;
		
		KFileBuffer metrics_bin = KResource.loadFileBufferFromPak(in,(short)0);
			
		int length=metrics_bin.getLength();

		m_metrics = metrics_bin.readBytes(1, length - 1,null);
		m_height = m_metrics[2 * 16];
		
		//BOLD SIEMPRE A FALSE SI ES UNA FONT PEQUEÑA
		if (m_height<=8){
			m_bold=false;
		}
		
		m_images = new Image[num_entries];
		
		// Sheets split the 256 codes evenly. The shift is 8 minus the trailing zero bits of the
		// sheet count, counting at most 4, so 4 sheets give shift 6 and 64 codes per sheet, and 1
		// sheet gives shift 8.
		int ent =num_entries;
			int trailingZeros=0;
			while ( (trailingZeros<4) && (ent&0x01)==0 ){
				trailingZeros++;
				ent=ent>>1;
			}
			imageIndexShift=(byte)(8-trailingZeros);

			
		for (int i = 0, j = 0; i < num_entries; ++i, ++j) {
			KFileBuffer file_entry = KResource.loadFileBufferFromPak(in, (short)(i + 1));
			
			int file_buffer_len = file_entry.getLength();
			// An entry of at most one byte leaves that sheet null.
			if (file_buffer_len <= 1) {
				m_images[j] = null;
			} else {
				byte[] png_array = file_entry.readBytes(1,file_buffer_len - 1,null);//Byte 44 = R, Byte 45 = G, Byte 46=B
				// r,g,b pueden ser ajustadas 		
				png_array[44] = (byte)r;
				png_array[45] = (byte)g;
				png_array[46] = (byte)b;
				KGraphics.png_fixPaletteCRC(png_array,0);
			m_images[j] = Image.createImage(png_array, 0, png_array.length);
			
			}
		}
	}

	public final int charWidth(char lchar) {
		// A width of 0 marks a missing glyph. Otherwise one pixel of spacing is added, plus one
		// more when bold, matching how KGraphics advances x.
		int v = m_metrics[256 + (lchar & 0xFF)];
		if (v==0) return 0;
		
		//PARCHE PARA DAR UN PIXEL MAS DE SEPARACION ENTRE LETRAS
		if (m_bold) v++;
		
		return v+1;
	}
	
	public final int charHeight() {
		return m_metrics[512 + ('A'&0xFF)];
	}
	
	public final static void setDefaultColor(int r, int g, int b)
	{
		defaultRed	= r;
		defaultBlue	= b;
		defaultGreen= g;
	}
	
	public final static void setDefaultBold(boolean bold)
	{
		defaultBold=bold;
	}
	
	public final int textWidth(char []str, int start, int len){
		int w=0;
                // The pre-decrement lets the pre-increment inside the loop read str[start] first.
                start--;
		while(len>0) {
			w += charWidth(str[++start]);
            len--;
        }
		return w;
	}

}
