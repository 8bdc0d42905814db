/*
 * Contract for a store that reads and writes one JSON document and supplies default keys.
 */
package Settings;

import java.util.Map;

public interface ConfigSource
{
	String getDocument() throws ConfigSettingsException;

	void putDocument(String pDocument) throws ConfigSettingsException;

	Map<String, Object> getDefaults();
}
