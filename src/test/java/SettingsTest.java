/*
 * Checks settings read and written through ConfigDocument, first over a JSON file and then over a
 * CouchDB document served by a local node process. In both cases values missing from the source
 * come back as defaults, and each put is checked by reading it back through a fresh ConfigDocument
 * over the same source.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Settings.ConfigDocument;
import Settings.ConfigSourceCouchDB;
import Settings.ConfigSourceFile;

/** Settings kept in a file and in a CouchDB document. */
public class SettingsTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private Process mCouchDB;

	/**
	 * Kills the node process if one was started, so it cannot outlive the test.
	 */
	@After
	public void tearDown()
	{
		if (mCouchDB != null)
			mCouchDB.destroyForcibly();
	}

	@Test
	public void fileSettingsMergeDefaultsAndReadTyped() throws Exception
	{
		File file = new File(mTemp.getRoot(), "SocketClientConfiguration.txt");
		Harness.write(file, "{\"CouchPort\":1234,\"CouchIP\":\"127.0.0.1\",\"Ratio\":2.5,"
				+ "\"Compaction\":{\"hours\":23,\"minutes\":55,\"seconds\":0},\"Ports\":{\"ADT\":5954}}");
		ConfigDocument config = new ConfigDocument(new ConfigSourceFile(file.getPath()));

		assertEquals(Integer.valueOf(1234), config.getInt("CouchPort"));
		// PollingFrequency is not in the file, so this 30 comes from the defaults.
		assertEquals(Integer.valueOf(30), config.getInt("PollingFrequency"));
		assertEquals("127.0.0.1", config.getString("CouchIP"));
		assertEquals(2.5, config.getDouble("Ratio"), 0.0);
		Calendar compaction = Calendar.getInstance();
		// An object holding hours, minutes and seconds comes back as a Date, and only its hour and
		// minute are checked.
		compaction.setTime(config.getDate("Compaction"));
		assertEquals(23, compaction.get(Calendar.HOUR_OF_DAY));
		assertEquals(55, compaction.get(Calendar.MINUTE));
		// A number inside a map comes back as a Long, so the expected value must be 5954L, not an
		// int.
		assertEquals(5954L, config.getMap("Ports").get("ADT"));

		// Building the ConfigDocument wrote the merged defaults back into the file as compact
		// JSON.
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(written.contains("\"CouchPort\":1234"));
		assertTrue(written.contains("\"PollingFrequency\":30"));
		assertTrue(written.contains("\"CouchDatabaseName\":\"cw_socket_db\""));

		config.putInt("RetryCount", 3);
		// putInt is written to the file straight away, so a new reader sees it.
		assertEquals(Integer.valueOf(3), new ConfigDocument(new ConfigSourceFile(file.getPath())).getInt("RetryCount"));
	}

	@Test
	public void couchDBSettingsCreateTheDocumentAndTakeRepeatedPuts() throws Exception
	{
		int port = Harness.freePort();
		// An empty credentials string starts a server that asks for no login.
		mCouchDB = Harness.startCouchDB(port, "");
		ConfigDocument config = new ConfigDocument(new ConfigSourceCouchDB("127.0.0.1", port, "settings_db",
				"ServerSocketConfig"));
		// The document does not exist yet, so Name comes back as its default.
		assertEquals("SocketServer", config.getString("Name"));

		config.putString("Name", "Receiver");
		// CouchDB accepts an update only if it carries the document's current revision, so this
		// second put checks that the first put's new revision was picked up.
		config.putInt("ReadBufferSize", 4096);

		ConfigDocument reread = new ConfigDocument(new ConfigSourceCouchDB("127.0.0.1", port, "settings_db",
				"ServerSocketConfig"));
		assertEquals("Receiver", reread.getString("Name"));
		assertEquals(Integer.valueOf(4096), reread.getInt("ReadBufferSize"));
	}
}
