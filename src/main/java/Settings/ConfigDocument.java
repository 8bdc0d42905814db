/*
 * Wraps a JSON object held by a ConfigSource as a typed key-value store. The constructor reads and
 * parses the source's document, then adds any keys from the source's defaults that are missing.
 * Each put that detects a change writes the whole document back through the source and then
 * re-parses what the source returns. Getters cast the parsed value to the expected type, so a key
 * holding another JSON type raises ClassCastException.
 */
package Settings;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.svenson.JSON;
import org.svenson.JSONParser;

public class ConfigDocument
{
	private ConfigSource mConfigSource;
	/**
	 * The parsed JSON; every accessor treats it as a Map, so the source document must be a JSON
	 * object.
	 */
	private Object Document = null;

	public ConfigDocument(ConfigSource pConfigSource)
			throws ConfigSettingsException
	{
		mConfigSource = pConfigSource;
		String sourceDoc = mConfigSource.getDocument();
		JSONParser p = new JSONParser();
		Document = p.parse(sourceDoc);
		// Must run after Document is set, because it tests Document for keys already present.
		SetDefaults();
		return;
	}

	@SuppressWarnings("unchecked")
	public Integer getInt(String pKey)
	{
		// Numbers parse as Long; a missing key returns null, and values beyond int range wrap
		// when narrowed.
		Long iResult = (Long) ((Map<String, Object>) Document).get(pKey);
		return iResult == null ? null : iResult.intValue();
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getMap(String pKey)
	{
		// Nested JSON objects are expected to parse as HashMap; a missing key returns null.
		return (HashMap<String, Object>) ((Map<String, Object>) Document)
				.get(pKey);
	}

	@SuppressWarnings("unchecked")
	public void putInt(String pKey, Integer pValue)
			throws ConfigSettingsException
	{
		// When the key is missing, getInt gives null, so any value is written. pValue must not be
		// null: it is stored as a Long via longValue(), the type getInt reads back.
		if (getInt(pKey) != pValue)
		{
			((Map<String, Object>) Document).put(pKey, pValue.longValue());
			SaveChanges();
		}
		return;
	}

	@SuppressWarnings("unchecked")
	public String getString(String pKey)
	{
		return (String) ((Map<String, Object>) Document).get(pKey);
	}

	@SuppressWarnings("unchecked")
	public void putString(String pKey, String pValue)
			throws ConfigSettingsException
	{
		if (getString(pKey) != pValue)
		{
			((Map<String, Object>) Document).put(pKey, pValue);
			SaveChanges();
		}
		return;
	}

	@SuppressWarnings("unchecked")
	public Date getDate(String pKey)
	{
		Object val = ((Map<String, Object>) Document).get(pKey);
		if (val instanceof Date)
			return (Date) val;

		// An object form with optional "hours", "minutes" and "seconds" sets those fields on the
		// current date and time. Fields it omits, and the milliseconds, keep their current values.
		// Example: {"hours":23,"minutes":55} read at 10:12:30 gives today at 23:55:30.
		if (val instanceof HashMap)
		{
			HashMap<String, Object> value = (HashMap<String, Object>) val;
			Calendar cal = new GregorianCalendar();
			if (value.containsKey("hours"))
				cal.set(Calendar.HOUR_OF_DAY,
						((Number) value.get("hours")).intValue());
			if (value.containsKey("minutes"))
				cal.set(Calendar.MINUTE,
						((Number) value.get("minutes")).intValue());
			if (value.containsKey("seconds"))
				cal.set(Calendar.SECOND,
						((Number) value.get("seconds")).intValue());
			return cal.getTime();
		}

		// Strings, numbers and missing keys all give null.
		return null;
	}

	@SuppressWarnings("unchecked")
	public void putDate(String pKey, Date pValue)
			throws ConfigSettingsException
	{
		if (getDate(pKey) != pValue)
		{
			((Map<String, Object>) Document).put(pKey, pValue);
			SaveChanges();
		}
		return;
	}

	@SuppressWarnings("unchecked")
	public Double getDouble(String pKey)
	{
		Object val = ((Map<String, Object>) Document).get(pKey);
		// JSON numbers with a fraction parse as BigDecimal and whole numbers as Long, so both are
		// converted. Example: 12 gives 12.0. A missing key reaches the Double cast as null and
		// returns null.
		if (val instanceof BigDecimal)
			return ((BigDecimal) val).doubleValue();
		else if (val instanceof Long)
			return ((Long) val).doubleValue();
		else
			return (Double) val;
	}

	@SuppressWarnings("unchecked")
	public void putDouble(String pKey, Double pValue)
			throws ConfigSettingsException
	{
		if (getDouble(pKey) != pValue)
		{
			((Map<String, Object>) Document).put(pKey, pValue);
			SaveChanges();
		}
		return;
	}

	private void SaveChanges() throws ConfigSettingsException
	{
		// Serializes the whole document, not only the key that changed.
		mConfigSource.putDocument(JSON.defaultJSON().forValue(Document));
		// Read back, so that the next save carries the revision this one made.
		Document = new JSONParser().parse(mConfigSource.getDocument());
		return;
	}

	@SuppressWarnings("unchecked")
	private void SetDefaults() throws ConfigSettingsException
	{
		// Only keys absent from the document are added; an existing value keeps its value, even if
		// its type differs from the default's. The document is saved once, after the loop, and
		// only if a key was added.
		Map<String, Object> defaults = mConfigSource
				.getDefaults();
		boolean hasChanges = false;
		Iterator<String> iter = defaults.keySet().iterator();
		String Key;
		while (iter.hasNext())
		{
			Key = iter.next();
			if (null != Document)
				if (!((Map<String, Object>) Document).containsKey(Key))
				{
					hasChanges = true;
					((Map<String, Object>) Document).put(Key, defaults.get(Key));
				}
		}
		if (hasChanges)
			SaveChanges();
	}

}
