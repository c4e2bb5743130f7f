package com.htc.camera2.imaging;

import java.util.ArrayList;
import java.util.List;

/** HTC MakerNote */
public class HtcMakerNote 
{
	
	/**
	 * List of entries
	 */
	public final List<HtcMakerNoteEntry> entries = new ArrayList<HtcMakerNoteEntry>();
	
	
	/**
	 * Deserialize HTC MakerNote from raw EXIF MakerNote data
	 * @param rawData Raw data of MakerNote
	 * @return Deserialized MakerNote or null if deserialization has been failed.
	 */
	public static HtcMakerNote deserialize(byte[] rawData)
	{
		final HtcMakerNote makerNote;
		
		// check prefix
		if ((rawData == null) ||
			(rawData.length < 4) ||
			(rawData[0] != 'h') ||
			(rawData[1] != 't') ||
			(rawData[2] != 'c') ||
			(rawData[3] != 'I'))
			return null;		
		
		// create note instance
		makerNote = new HtcMakerNote();
		// Entries start right after the 4-byte prefix.
		int offset = 4;
		
		// deserialize first data entry
		HtcMakerNoteEntry firstEntry = null;
		if (rawData.length > offset)
		{
			firstEntry = HtcMakerNoteEntry.deserialize(rawData, offset);			
		}
		if(firstEntry != null)
		{
			makerNote.entries.add(firstEntry);
		}
		
		// Only a first entry with tag 0 carries a child count. With any other tag, the note holds
		// just that entry.
		if ((firstEntry != null) && (firstEntry.tag == 0))
		{
			// get count of child entries
			final int childrenCount;
			{
				int[] offsetData = firstEntry.getDataInteger();
				if ((offsetData == null) || (offsetData.length <= 0))
					return makerNote;
				// If the count is zero or negative, no children are read.
				childrenCount = offsetData[0];
			}
			// Children follow the first entry's 12-byte head and its data.
			offset += firstEntry.getRawByteCount();
			
			// deserialize children
			for (int i = childrenCount; i > 0; --i)
			{
				HtcMakerNoteEntry childEntry = HtcMakerNoteEntry.deserialize(rawData, offset);
				// Stops at the first child that cannot be read and keeps the entries parsed so
				// far.
				if (childEntry == null)
					return makerNote;
				makerNote.entries.add(childEntry);
				offset += childEntry.getRawByteCount();
			}
		}
		
		// complete
		return makerNote;
	}
}
