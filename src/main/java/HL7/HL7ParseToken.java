/*
 * Holds one tokenizer result: either decoded text, or a single delimiter character flagged by
 * IsDelimiter.
 */
package HL7;

public class HL7ParseToken
{
	public final String ParsedToken;
	public final Boolean IsDelimiter;
	public HL7ParseToken(String pParsedToken)
	{
		ParsedToken=pParsedToken;
		IsDelimiter = false;
	}
	public HL7ParseToken(char pDelimiter)
	{
		ParsedToken=String.valueOf(pDelimiter);
		IsDelimiter = true;
	}
}
