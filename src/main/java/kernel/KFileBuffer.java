/*
 * Reads and writes big-endian values in a window of a byte array, from m_start to m_end, with
 * m_pos as the cursor. Buffers come from a resource file, a copy or slice of another array, a pak
 * entry located through an offset table in a parent buffer, or a fresh 29-byte save block. Save
 * blocks carry a checksum in their last byte. appendSaveFileChecksum writes it before writeRMS
 * stores the block as record 1, and readRMS returns a buffer only when both the size and the
 * checksum match.
 */
package kernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

//---------------------------------------------------------
// Class: KFileBuffer
//---------------------------------------------------------
// The class for loading a specific typed buffer
//
//---------------------------------------------------------


public final class  KFileBuffer {
	
	/** The byte array containing the bytes. */
	
	protected final byte[]          m_data;
	/**
	 * The cursor and the window bounds are absolute indexes into m_data; Seek and Tell convert
	 * them to positions relative to m_start.
	 */
	public int                      m_start;
	public int                      m_pos;
	int                             m_end;

	
	
	//---------------------------------------------------------
	// CONSTRUCTORS
	//---------------------------------------------------------
	
	//wraps a slice of an existing array
	public KFileBuffer(byte data[], int start, int length){
		m_data = data;
		m_start = start;
		m_end = length;
		m_pos = m_start;
	} 

	//used to load an embedded pak 
	public KFileBuffer(KFileBuffer parent, int child_idx){
                    
		// The parent's cursor is saved and restored, so opening a child does not disturb the
		// parent. The table is found from the parent's current position: for child 1 the start is
		// read 6 bytes past it and the end 10 bytes past it, so each end is the next child's
		// start.
		int save_pos = parent.m_pos;
		//bypass magic number (2 bytes)
		//add 4 bytes for each child
		//  4 bytes containing offset of the beginning of this child
		//  4 bytes containing offset of the end of this child (so its size can be calculated)
		parent.Seek(parent.m_pos-parent.m_start + 2 + 4*child_idx);
		// Both offsets are used directly as indexes into the array shared with the parent.
		m_start = parent.readInt();
		m_end = parent.readInt();
		m_data = parent.m_data;
		m_pos = m_start;
		parent.m_pos = save_pos;
	}

	//loads a whole resource file
	public KFileBuffer(String filename){  		
                  InputStream input = null;
                  
  		byte[] fileData = null;


		try {
			// A read error keeps the bytes read so far. A missing resource leaves input null,
			// which fails at close and ends in the outer catch with an empty buffer.
			input = KUtils.s_midletApp.getClass().getResourceAsStream("/" + filename);	
		
			byte [] buff = new byte[1024];
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			int n;
			try {	    		        			
				while ((n = input.read(buff)) >= 1)
				{
					bout.write(buff, 0, n);
				}
			} catch (Exception e) {}
			
        	fileData = bout.toByteArray();
        	
			input.close();
   
		}
		catch (Exception e) { 
                fileData = new byte[0]; 
		}
		
		m_data = fileData;
		m_start = 0;
		m_end = m_data.length;

                System.gc();
		
	}

    //-----------------------------
    // used to write a Save-file
    // the last byte holds a simple checksum
    //
	public KFileBuffer(){
		// The 29 bytes hold 28 bytes of save data plus the checksum byte.
		m_data = new byte[29];
		m_start = 0;
		m_end = m_data.length;
		m_pos=0;
	}
	
	//used to create a filebuffer that includes the whole data array
	private KFileBuffer(byte data[]){
		m_data = data;
		m_start = 0;
		m_end = m_data.length;
		m_pos = 0;
	} 
	
        public KFileBuffer(KFileBuffer otherBuffer, int start, int length) {
	    m_data = new byte[length];
		m_start = 0;
		m_pos = 0;
		m_end = length;
	    // Copies length bytes, starting at the other buffer's m_start, into an array this buffer
	    // owns.
	    System.arraycopy(otherBuffer.m_data, otherBuffer.m_start, m_data, 0, length);
	}

    public final ByteArrayInputStream getInputStream()
    {
       
    	// The stream covers the unread bytes, from the cursor to m_end.
    	return new ByteArrayInputStream(m_data, m_pos, m_end - m_pos);    	
    }  
    public final byte[] getByteArray()
    {
    	// When the cursor is at 0 and the window spans the whole array, the backing array itself
    	// is returned, so the caller shares it.
    	if (m_pos == 0 && m_end == m_data.length)
    		return m_data;
    	
    	byte[] byteArray = new byte[m_end - m_pos];
    	System.arraycopy(m_data, m_pos, byteArray, 0, (m_end - m_pos));
    	return byteArray;
    }
    
    public final byte[] getData(){
    	return m_data;
    }
    

    public final int getLength(){
    	return m_end-m_start;
    }    

    /**
     * The position is clamped into the window; with m_start 10 and m_end 20, Seek(15) lands at 20
     * and Seek(-3) lands at 10.
     */
    public final void Seek(int pos){
    	m_pos = m_start + pos;
    	if (m_pos < m_start) m_pos = m_start;
    	if (m_pos > m_end) m_pos = m_end;
    }  
    
	public final int Tell(){
    	return (m_pos - m_start);
    }    
    public final boolean  EOF(){
    	if (m_pos == m_end) return true;
    	return false;
    }      
    
    public final void writeByte(int value)
    {
    	// Writes advance the cursor with no window check; writing past the array throws
    	// ArrayIndexOutOfBoundsException.
    	m_data[m_pos++]=(byte)value;
    }
    
    public final void writeArray(byte [] value,int len)
    {
    	System.arraycopy(value, 0, m_data, m_pos, len);
    	m_pos+=len;
    }
    
    public final byte readByte(){
        return m_data[m_pos++];
    }

    public final short readShort(){
        // Bytes 0x01 and 0x02 give 0x0102, which is 258. Masking the low byte keeps a negative
        // byte such as 0xFF from spreading its sign into the high bits.
        return (short)(readByte() << 8 | readByte() & 0xff);
    }

    public final int readUnsignedShort(){
        return readByte() << 8 | (readByte() & 0xff);
    }	
	public final int readInt(){
		// Masks keep each sign-extended byte to its own 8 bits and only the top byte keeps its
		// sign, so bytes FF FF FF FE give -2.
		return readByte() << 24 | (readByte() << 16) & 0xff0000 | (readByte() << 8) & 0xff00 | (readByte()) & 0xff;
	}
	
	public final boolean readBoolean(){
		// reading past the end yields false
		if(m_pos>=m_end)
			return false;
		if (m_data[m_pos++]!=0)			
			return true;
		else
			return false;
	}

	public final void readFully(byte buffer[], int nbytes)
	{
		for (int i = 0; i < nbytes; i++) {
			buffer[i] = readByte();
		}
	}
	

        public final byte[] readBytes(int offset, int numBytes,byte [] aux) {
        	// A count of 0 copies the whole window. The offset is relative to m_start and the
        	// cursor does not move. aux is reused when it is large enough, so any bytes beyond
        	// numBytes keep their old contents.
        	if (numBytes == 0) numBytes = m_end - m_start;
        	if (aux==null || aux.length < numBytes) 
        		aux = new byte[numBytes];

		System.arraycopy(m_data, m_start + offset, aux, 0, numBytes);	
	
       		return aux;
	}
	
    
    // sum of all bytes except the last one, seeded with initVal
    private byte calculateSaveFileChecksum(byte initVal)
    {        		

		// Adds every byte before the last to the seed, wrapping at byte size. With the 0x4C seed
		// and data bytes 1 and 2 followed by zeros, the result is 0x4F.
		byte c = initVal;
        
	    int length = m_end  - 1 ;
		for (int i= length - 1;i>=0 ;i--)
        {
		    c= (byte)(c+m_data[i]);
        }
		
        return c;		
    }

    // stores the checksum in the last byte
    public final void appendSaveFileChecksum()
    {
    	m_data[m_end-1] = calculateSaveFileChecksum((byte)0x4C);
    }

    
    public final boolean writeRMS(String recordStoreName) {
    	RecordStore recordStore = null;
    	try {
    		recordStore = RecordStore.openRecordStore(recordStoreName, true);
    	} catch (Exception e) {
    		return false;
    	} 
    	
    	try {
    		// A next record ID above 1 is taken to mean record 1 exists, so record 1 is
    		// overwritten; otherwise the first record is added.
    		if (recordStore.getNextRecordID()>1)            
    			recordStore.setRecord(1, m_data, 0, m_end-0);
    		else
    			recordStore.addRecord(m_data, 0, m_end-0);
    		
    	} catch (Exception e) {  
    		// The store is closed on every path after it opens, and any failure returns false.
    		try {
    			if (recordStore != null) recordStore.closeRecordStore();
    		} catch (Exception e2) {}
    		return false;
    	} 
    	
    	try {
    		if (recordStore != null) recordStore.closeRecordStore();
    		return true;
    	} catch (Exception e2) {return false;}
    	
    	
    }
    
    public static KFileBuffer readRMS(String recordStoreName,int limitbytes, byte audit) {
    	RecordStore recordStore = null;
    	try {
    		recordStore = RecordStore.openRecordStore(recordStoreName, false);
    		byte[] record = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			// Record 1 must be exactly 29 bytes and its last byte must equal the checksum
			// recomputed with the same seed. Otherwise, and on any RMS error including a missing
			// store, null is returned.
			if (record != null && record.length == 29) //save records always have the same size
			{
				KFileBuffer fileBuffer = new KFileBuffer(record);
				byte chk = fileBuffer.calculateSaveFileChecksum((byte)0x4C);
				byte storedChecksum = fileBuffer.m_data[fileBuffer.m_end-1];
				if (storedChecksum == chk) return fileBuffer;
			}
			return null;
    	} catch (Exception e) {
    		if (recordStore != null) try{recordStore.closeRecordStore();}catch(Exception e2){}
    		return null;
    	} 
    	
    	
    }
}
