/*
 * Tracks a position in a segment as four counters (field, component, subcomponent and repeat) and
 * converts between that and the comma-joined string form used as map keys. While parsing,
 * IncrementKey advances the counters per delimiter; while encoding, EmitDelimsBetween turns the
 * gap between two keys back into delimiter characters. Ordering compares the counters from field
 * down to repeat.
 */
package HL7;

public class HL7SegmentKey implements Comparable<HL7SegmentKey>
{


		private int[] mPosition = new int[4];
		private final static int mFieldPos=0;
		private final static int mComponentPos=1;
		private final static int mSubComponentPos=2;
		private final static int mRepeatPos=3;

		public HL7SegmentKey(String pPositions)
		{
			copyArray(pPositions, this.mPosition);
		}
		public HL7SegmentKey(int pFieldPos, int pComponentPos, int pSubComponentPos,
				int pRepeatPos)
		{
			mPosition[mFieldPos] = pFieldPos;
			mPosition[mComponentPos] = pComponentPos;
			mPosition[mSubComponentPos] = pSubComponentPos;
			mPosition[mRepeatPos] = pRepeatPos;
		}
		private static void copyArray(String pPositions, int[] p4IntArray)
		{
			String[] s = pPositions.split(",");
			// Exactly four parts are parsed. A string with fewer than four comma-separated parts
			// throws an index exception.
			for(int i = 0;i<4;i++)
			{
				p4IntArray[i]=Integer.parseInt(s[i]);
			}
		}
		public static String EmitDelimsBetween(String pKey1, String pKey2, HL7Decoder pDecoder)
		{
			int[] key1 = new int[4];
			copyArray(pKey1, key1);
			int[] key2 = new int[4];
			copyArray(pKey2, key2);

			// Index order here matches mPosition: field, component, subcomponent, repetition
			// character.
			char[] delims = makeDelimPosArray(pDecoder);

			String rval = EmitDelims(key1[mFieldPos], key2[mFieldPos], delims[mFieldPos]);
			rval+=EmitDelims(key1[mComponentPos],key2[mComponentPos],delims[mComponentPos]);
			rval+=EmitDelims(key1[mSubComponentPos],key2[mSubComponentPos],
								delims[mSubComponentPos]);
			rval+=EmitDelims(key1[mRepeatPos],key2[mRepeatPos],delims[mRepeatPos]);
			return rval;
		}
		/**
		 * Emits one delimiter per step that pPos2 is above pPos1, and nothing when it is equal or
		 * lower.
		 */
		private static String EmitDelims(int pPos1, int pPos2, char pDelim)
		{
			String rval = "";
			for(int i = pPos1; i < pPos2; i++)
			{
				rval+=pDelim;
			}
			return rval;
		}

		public void IncrementKey(HL7Decoder pDecoder, HL7ParseToken pToken)
		{
			if (pToken.IsDelimiter)
			{
				char t = pToken.ParsedToken.toCharArray()[0];
				int pos = getDelimPos(pDecoder, t);
				// Bumping one level resets every lower level, so at "3,2,1,0" a component
				// delimiter gives "3,3,0,0".
				mPosition[pos]++;
				for (int i = pos + 1; i < 4; i++)
				{
					mPosition[i] = 0;
				}
			}
		}

		private static char[] makeDelimPosArray(HL7Decoder pDecoder)
		{
			char[] rval = new char[4];

			rval[mFieldPos] = pDecoder.getFieldChar();
			rval[mComponentPos] = pDecoder.getComponetChar();
			rval[mSubComponentPos] = pDecoder.getSubComponetChar();
			rval[mRepeatPos] = pDecoder.getRepetitionChar();

			return rval;
		}
		/**
		 * Returns the first matching index, or -1 when the character is none of the four
		 * delimiters; the tokenizer only makes delimiter tokens from characters that pass
		 * charIsDelimiter.
		 */
		private int getDelimPos(HL7Decoder pDecoder, char t)
		{
			char[] delims = makeDelimPosArray(pDecoder);
			int pos = 0;
			for(pos=0;pos<delims.length;pos++)
			{
				if (delims[pos] == t)
				{
					return pos;
				}
			}

			return -1;
		}

		public String toStringKey()
		{
			String rval="";
			for(int i =0;i<4;i++)
			{
				if (i>0)
				{
					rval+=",";
				}
				rval+=String.valueOf(mPosition[i]);
			}
			return rval;
		}
		public String toString()
		{
			return this.toStringKey();
		}
		
		@Override
		public int compareTo(HL7SegmentKey pOther)
		{
			int[] key2 = new int[4];
			copyArray(pOther.toStringKey(), key2);

			for(int i =0;i<4;i++)
			{
				// The first differing level decides, so "1,9,0,0" sorts before "2,0,0,0".
				if (this.mPosition[i] != key2[i])
					return Integer.valueOf(this.mPosition[i]).compareTo(Integer.valueOf(key2[i]));
			}
			
			return 0;
		}
	}
