/*
 * Holds one segment line parsed into a map from position keys to decoded values, built once by the
 * decoder at construction. Getters and setters read or replace single entries, and
 * getEncodedLineWithAnyEdits writes the map back out with delimiters and escapes, so edits made
 * through setFieldValue appear in the re-encoded line. Every access to the map locks on the map
 * itself.
 */
package HL7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class HL7DocLine
{
	private final HL7Decoder mDecoder;
	public final String SourceLine;
	/**
	 * Keys have the form "field,component,subcomponent,repeat", such as "3,1,0,0".
	 */
	private Map<String, String> mFields;

	public HL7DocLine(HL7Decoder pDecoder, String pSourceLine) throws Exception
	{
		mDecoder = pDecoder;
		SourceLine = pSourceLine;
		mFields = mDecoder.makeKeyValueMap(pSourceLine);
	}
	
	public String getEncodedLineWithAnyEdits()
	{
		/*
		Rebuilds the segment line from the fields in key order, emitting the
		delimiters between consecutive keys and escaping each field value.
		*/
		
		ArrayList<HL7SegmentKey> keys = new ArrayList<HL7SegmentKey>();
		synchronized(mFields)
		{
			for (String key: this.mFields.keySet())
			{
				keys
					.add(new HL7SegmentKey(key));		
			}
			// Sorting HL7SegmentKey objects orders keys numerically level by level; sorting the
			// raw strings would put "10,0,0,0" before "2,0,0,0".
			Collections.sort(keys);
			HL7SegmentKey lastKey=new HL7SegmentKey("0,0,0,0");
			String rval="";
			for(HL7SegmentKey key: keys)
			{
				// From "1,0,0,0" to "1,2,0,0" this adds two component characters and no field
				// character.
				rval+=HL7SegmentKey.EmitDelimsBetween(lastKey.toStringKey(), key.toStringKey(),mDecoder);
				rval+=mDecoder.addEscapeCharsToToken(mFields.get(key.toStringKey()));
				lastKey=key;
			}
			return rval;
		}
	}
	
	public String getFieldValue(int pFieldPos)
	{
		return getFieldValue(pFieldPos,0,0,0);
	}
	public String getFieldValue(int pFieldPos, int pComponentPos)
	{
		return getFieldValue(pFieldPos,pComponentPos,0,0);
	}
	public String getFieldValue(int pFieldPos, int pComponentPos, 
			int pSubComponentPos)
	{
		return getFieldValue(pFieldPos,pComponentPos,pSubComponentPos,0);
	}
	public String getFieldValue(int pFieldPos, int pComponentPos, 
			int pSubComponentPos, int pRepeaterPos)
	{
		HL7SegmentKey key = new HL7SegmentKey(pFieldPos,pComponentPos,pSubComponentPos,pRepeaterPos);
		synchronized(mFields)
		{		
			if (mFields.containsKey(key.toStringKey()))
			{
				return mFields.get(key.toStringKey());
			}
			else
			{
				// A missing position yields an empty string, so it reads the same as a stored
				// empty value.
				return "";
			}
		}
	}
	public void setFieldValue(String pValue, int pFieldPos)
	{
		setFieldValue(pValue, pFieldPos,0,0,0);
	}
	public void setFieldValue(String pValue, int pFieldPos, int pComponentPos)
	{
		setFieldValue(pValue, pFieldPos,pComponentPos,0,0);
	}
	public void setFieldValue(String pValue, int pFieldPos, int pComponentPos, 
			int pSubComponentPos)
	{
		setFieldValue(pValue, pFieldPos,pComponentPos,pSubComponentPos,0);
	}
	public void setFieldValue(String pValue, int pFieldPos, int pComponentPos, 
			int pSubComponentPos, int pRepeaterPos)
	{
		HL7SegmentKey key = new HL7SegmentKey(pFieldPos,pComponentPos,pSubComponentPos,
				pRepeaterPos);
		synchronized(mFields)
		{
			mFields.put(key.toStringKey(),pValue);
		}
	}
}
