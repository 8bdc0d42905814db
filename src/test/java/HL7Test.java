/*
 * Checks segment parsing, field edits and re-encoding, how bad input is refused, and how segment
 * keys are ordered. Each test builds an HL7Decoder from an MSH segment, which supplies the
 * delimiters that HL7DocLine then uses to split and rebuild a segment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import HL7.HL7Decoder;
import HL7.HL7DocLine;
import HL7.HL7SegmentKey;

/** The HL7 segment library: parse, edit and re-encode a segment, and the rules beneath. */
public class HL7Test
{
	/**
	 * Fields are counted from the segment name as 0, so ADT^A01 is field 8 and the escaped A\|B is
	 * field 14.
	 */
	private static final String MSH = "MSH|^~\\&|SENDAPP|SENDFAC|RECVAPP|RECVFAC|20260101||ADT^A01|MSG1|P|2.5|||A\\|B";

	@Test
	public void parsesEditsAndReencodesASegment() throws Exception
	{
		HL7Decoder decoder = new HL7Decoder(MSH);
		HL7DocLine line = new HL7DocLine(decoder, MSH);
		// With no edits made, re-encoding returns the input exactly.
		assertEquals(MSH, line.getEncodedLineWithAnyEdits());
		assertEquals("ADT", line.getFieldValue(8));
		// Component indexes start at 0, so component 1 of ADT^A01 is A01.
		assertEquals("A01", line.getFieldValue(8, 1));
		assertEquals("A|B", line.getFieldValue(14));

		// Addressed back to the sender, as getExpectedAcknowledgementResponse does.
		String tmp = line.getFieldValue(2);
		line.setFieldValue(line.getFieldValue(4), 2);
		line.setFieldValue(tmp, 4);
		tmp = line.getFieldValue(3);
		line.setFieldValue(line.getFieldValue(5), 3);
		line.setFieldValue(tmp, 5);
		// Only the first component is replaced, so the field becomes ACK^A01.
		line.setFieldValue("ACK", 8);
		// Field 16 lies past the end, so an empty field 15 is added before it, and the value's ^
		// is escaped.
		line.setFieldValue("x^y", 16);
		assertEquals("MSH|^~\\&|RECVAPP|RECVFAC|SENDAPP|SENDFAC|20260101||ACK^A01|MSG1|P|2.5|||A\\|B||x\\^y",
				line.getEncodedLineWithAnyEdits());

		// Getting from field 2 to field 4, component 1 takes two field separators and then one
		// component separator.
		assertEquals("||^", decoder.makeDelimsBetweenFields("2,0,0,0", "4,1,0,0"));
	}

	@Test
	public void decoderRefusesWhatIsNotHL7() throws Exception
	{
		try
		{
			new HL7Decoder("PID|1||12345");
			fail("a segment other than MSH was taken as the decoder's source");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("MSH"));
		}
		try
		{
			new HL7Decoder(MSH).removeEscapeCharsFromToken("a\\b");
			fail("an escape character before an ordinary character was taken");
		}
		catch (Exception e)
		{
			assertEquals("Escape character preeceding: b", e.getMessage());
		}
		try
		{
			// The \H\ sequence is refused with an exception rather than passed through.
			new HL7DocLine(new HL7Decoder(MSH), "NTE|1|a\\H\\b|c");
			fail("an escape sequence was dropped from the segment");
		}
		catch (Exception e)
		{
			assertEquals("Escape character preeceding: H", e.getMessage());
		}
	}

	@Test
	public void segmentKeysSortByNumber()
	{
		List<HL7SegmentKey> keys = new ArrayList<HL7SegmentKey>();
		keys.add(new HL7SegmentKey("10,0,0,0"));
		keys.add(new HL7SegmentKey("2,0,0,0"));
		// Keys sort by their numbers, so 2 comes before 10, although as text "10" would come
		// first.
		Collections.sort(keys);
		assertEquals("2,0,0,0", keys.get(0).toStringKey());
		assertEquals("10,0,0,0", keys.get(1).toStringKey());
	}
}
