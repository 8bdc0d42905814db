package HL7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads the delimiter characters from the MSH segment and uses them to split, escape
 * and unescape segment text.
 */
public class HL7Decoder
{	
	private final String mMSHSegment;
	public HL7Decoder(String pMSHSegment) throws Exception
	{
		// A null or empty segment is accepted. Any later call to a delimiter getter then throws,
		// because charAt needs an MSH line.
		if (pMSHSegment == null || pMSHSegment.equals(""))
		{
			//probably not a great idea, but make it easier to create an empty HL7Decoder
			//to test methods that don't rely on what chars the various Delimiters are.
		}
		else
		{
			if (!pMSHSegment.matches("MSH.*")) throw new Exception(
			"Invalid message Segment.Must start with MSH");
		}	
		mMSHSegment = pMSHSegment;
	}
	
	public char getFieldChar()
	{
		// The delimiter characters come from fixed offsets. In "MSH|^~\&", the field char is at 3,
		// component at 4, repetition at 5, escape at 6 and subcomponent at 7.
		return mMSHSegment.charAt(3);
	}
	public char getComponetChar()
	{
		return mMSHSegment.charAt(4);
	}
	public char getSubComponetChar()
	{
		return mMSHSegment.charAt(7);
	}
	public char getRepetitionChar()
	{
		return mMSHSegment.charAt(5);
	}
	public char getEscapeChar()
	{
		return mMSHSegment.charAt(6);
	}
	/**
	 * The escape char is not a delimiter here. It is tested separately wherever it matters.
	 */
	public Boolean charIsDelimiter(char pChar)
	{
		return pChar == getFieldChar() |
				pChar == getComponetChar() |
				pChar == getSubComponetChar()|
				pChar == getRepetitionChar();
	}
	/**
	 * Each delimiter or escape char gets one escape char put in front of it. With "\" as escape,
	 * "a^b" becomes "a\^b".
	 */
	public String addEscapeCharsToToken(String pToken)
	{
		String currentToken="";
		for(char c:pToken.toCharArray())
			{
				if (charIsDelimiter(c) ||
					getEscapeChar() == c)
				{
					currentToken+=getEscapeChar();
				}
				currentToken+=c;
			}
		return currentToken;
	}
	private Boolean isWrappedInQuotes(String pToken)
	{
		if (pToken.length()>=2 &&
			pToken.startsWith("\"") &&
			pToken.endsWith("\"")) return true;
		return false;
	}
	public Map<String, String> makeKeyValueMap(String pSegmentLine) 
			throws Exception
	{
		/*
		Given a source line, this method figures out the keys for the fields in the
		source line and populates them. For every position in the line specified by a
		combination of Field, Component, SubComponent and Repeat when a HL7 segment is
		then split by the various delimiter chars in the segment an Key string
		is put into the returning Map and the corresponding value from the line is 
		put in the map at that place.
		*/	
		
		
		HashMap<String, String> rval = new HashMap<String,String>();
		ArrayList<HL7ParseToken> tokens = tokenizeSegmentLine(pSegmentLine);
		// The key starts at 0,0,0,0. Each delimiter moves it forward, so every value is stored
		// under the position reached so far.
		HL7SegmentKey key = new HL7SegmentKey("0,0,0,0");
		for (HL7ParseToken t: tokens)
		{
			if (t.IsDelimiter)
			{
				key.IncrementKey(this, t);
			}
			else
			{
				rval.put(key.toString(), t.ParsedToken);
			}
		}
		
		return rval;
	}
	private String deQuoteQuotedString(String pToken)
	{
		String rVal = pToken;
		if (this.isWrappedInQuotes(rVal))
		{
			rVal = rVal.substring(1, rVal.length() - 1);
		}
		
		// Doubled quotes inside the quoted text become a single quote.
		rVal = rVal.replace("\"\"","\"");
		return rVal;
	}
	public String removeEscapeCharsFromToken(String pToken) throws Exception
	{
		Boolean lastWasEscChar=false;
		String currentToken="";
	
		for(char c:pToken.toCharArray())
		{
			// A delimiter with no escape char in front of it is an error. The tokenizer should
			// already have split on it.
			if (charIsDelimiter(c))
			{
				if(lastWasEscChar)
				{
					currentToken+=c;
					lastWasEscChar=false;
	
				}
				else
				{
					throw new Exception("Unexpected delimiter");
				}
	
			}
			else
			{
				if (lastWasEscChar && getEscapeChar()==c)
				{
					currentToken+=c;
					lastWasEscChar=false;
				}
				else if (lastWasEscChar)
				{
					// The only things that may follow an escape char are a delimiter or another
					// escape char.
					throw new Exception("Escape character preeceding: " + c);
				}
				else if (getEscapeChar()==c)
				{
					lastWasEscChar = true;
				}
				else
				{
					currentToken+=c;
					lastWasEscChar=false;
				}
			}
		}
		return currentToken;
	}
	private String decodeAsNecessary(String pToken) throws Exception
	{
		if (!isWrappedInQuotes(pToken))
		{
			pToken=removeEscapeCharsFromToken(pToken);
		}
		else
		{
			pToken=deQuoteQuotedString(pToken);
		}
		return pToken;
	}
	public ArrayList<HL7ParseToken> tokenizeSegmentLine(String pSegmentLine) 
				throws Exception
	{
		/*
		Pokes HL7ParseToken objects into an ArrayList. 
		
		For segments and/or fields, the string is parsed out. If the string contains
		any escape characters, those are filtered out as the string is put into the
		HL7ParseToken; quoted strings are de-quoted instead.
		*/	
		
		Boolean lastWasEscChar=false;
		String currentToken="";
		ArrayList<HL7ParseToken> tokens = 
			new ArrayList<HL7ParseToken>();
	
		for(char c:pSegmentLine.toCharArray())
		{
			// Once a token starts with a quote, delimiters count as text until the token is fully
			// wrapped in quotes. That lets quoted text hold delimiters.
			if ((charIsDelimiter(c) && !currentToken.startsWith("\"")) ||
					(charIsDelimiter(c) && this.isWrappedInQuotes(currentToken)))
			{
				if (lastWasEscChar && !isWrappedInQuotes(currentToken))
				{
					//character is added and considered a operable or otherwise part
					//of the token.
					currentToken+=c;
				}
				else
				{
					if (currentToken.length()>0)
					{
						// Text is decoded before it is stored, so each token holds the plain value
						// and never the escaped form.
						tokens.add(new HL7ParseToken(decodeAsNecessary(currentToken)));
						currentToken="";
					}
	
					tokens.add(new HL7ParseToken(c));
				}
				lastWasEscChar=false;
			}
			else
			{
				if (currentToken.startsWith("\"") ||
						(lastWasEscChar && getEscapeChar()==c))
				{
					currentToken+=c;
					lastWasEscChar=false;
				}
				else
				{
					// A character right after an escape char that is neither a delimiter nor an
					// escape is kept, and ends the escape; decoding the token then refuses it.
					if (lastWasEscChar==false)
					{
						lastWasEscChar = getEscapeChar()==c;
						currentToken+=c;
					}
					else
					{
						currentToken+=c;
						lastWasEscChar=false;
					}
				}
			}
		}
	
		// Text left after the last delimiter is saved too. A line that ends on a delimiter adds no
		// empty token.
		if (currentToken.length()>0)
		{
			tokens.add(new HL7ParseToken(decodeAsNecessary(currentToken)));
			currentToken="";
		}
	
		return tokens;
	}
	
	public String makeDelimsBetweenFields(String pFirst, String pSecond)
	{
		return HL7SegmentKey.EmitDelimsBetween(pFirst, pSecond, this);
	}
}
