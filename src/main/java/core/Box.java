package core;

import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KUtils;

/**
 * One node of a linked box graph read from a resource file; the type decides which extra fields
 * follow the links.
 */
public final class Box {

	// ------------------------------
	// ATTRIBUTES
	// ------------------------------
	public int m_type; //tipo di box 
	public short[] m_links; //puntatori ai links
	public boolean m_notActive;
	public String m_text;
	public String m_text2;
	public int m_comboValue;
	public boolean m_flag;
	public byte m_r_indicator_id, m_l_indicator_id, m_c_indicator_id;

	// ------------------------------
	// CONSTRUCTORS
	// ------------------------------
	public Box() {
	}

	/**
	 * Reads from the buffer's current position, so the caller must seek first; the field order per
	 * type must match the file exactly.
	 */
	private Box(KFileBuffer fileData, int type, short offset) {
		m_type = type;
		byte numLinks = fileData.readByte();
		// A negative count byte would make this array allocation throw.
		m_links = new short[numLinks];
		for (int i = 0; i < numLinks; i++) {
			m_links[i] = fileData.readShort();
		}
		switch (m_type) {
		case 4:
		case 5:
			m_text = KUtils.readCompressedString(fileData, null).toString();
			m_comboValue = fileData.readByte();
			break;
		case 6:
			m_comboValue = fileData.readInt();
			break;
		case 7:
			m_text = KUtils.readCompressedString(fileData, null).toString();
			byte namePresent = fileData.readByte();
			if (namePresent != 0) {
				// The name offset is read only to advance the buffer; its value is dropped.
				fileData.readShort();// offset del nome
			}
			m_r_indicator_id = fileData.readByte();
			m_c_indicator_id = fileData.readByte();
			m_l_indicator_id = fileData.readByte();
			break;
		case 8:
			m_comboValue = fileData.readByte();
			break;
		case 9:
			m_comboValue = fileData.readByte();
			m_text = KUtils.readCompressedString(fileData, null).toString();
			m_text2 = KUtils.readCompressedString(fileData, null).toString();
			break;
		case 10:
		case 11:
			m_comboValue = fileData.readByte();
			m_flag = fileData.readBoolean();
			break;
		default:
			// in this case there are not specific data for this type of Box,
			// But It needs special constructor because the array of links have
			// to to be assigned
			break;
		}
	}

	/**
	 * The offset is relative to boxes_data_offset; box_offset holds the ascending start offsets of
	 * each type's section.
	 */
	public final static Box getBox(KRes file, short[] box_offset, int boxes_data_offset, int offset) {
		((KFileBuffer) file.ro_ref).Seek(boxes_data_offset + offset);
		int i = 0;
		// the box type is the index of the first type whose starting offset is past this box
		while (i < 12 && !(offset < box_offset[i])) {
			i++;
		}
		return new Box((KFileBuffer) file.ro_ref, i, (short) offset);

	}

}
