/*
 * Keeps the configuration document in a CouchDB database, opening a new connection on every call.
 * It uses the address, port, database and document id given to the constructor. Reading creates
 * the database and an empty document with that id when they are absent, then returns the stored
 * document as JSON text. Writing parses the JSON back into a map and creates or updates the stored
 * document. getDefaults supplies the application settings that ConfigDocument adds when they are
 * missing.
 */
package Settings;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Server;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.document.DesignDocument;
import org.jcouchdb.exception.NotFoundException;
import org.jcouchdb.exception.UpdateConflictException;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class ConfigSourceCouchDB implements ConfigSource
{
	String mAddress;
	Integer mPort;
	String mDatabase;
	String mDocumentName;

	public ConfigSourceCouchDB(String pAddress, Integer pPort,
			String pDatabase, String pDocumentName)
	{
		mAddress = pAddress;
		mDatabase = pDatabase;
		mDocumentName = pDocumentName;
		mPort = pPort;
		return;
	}

	/**
	 * 
	 * @return A JSON formatted string that is the document retreived from the
	 *         couch db.
	 */
	public String getDocument() throws ConfigSettingsException
	{
		Server server = new ServerImpl(mAddress, mPort);
		List<String> dbs = server.listDatabases();
		if (!dbs.contains(mDatabase))
		{
			// The database is created on the first read if the server does not list it.
			server.createDatabase(mDatabase);
		}

		Database db = new Database(mAddress, mPort, mDatabase);
		@SuppressWarnings("rawtypes")
		Map m = null;
		try
		{
			// Read as a plain Map so the server's "_id" and "_rev" fields come back with the
			// settings.
			m = db.getDocument(Map.class, mDocumentName);

		}
		catch (NotFoundException e)
		{

			try
			{

				HashMap newDocument = new HashMap();
				newDocument.put("_id", mDocumentName);
				// The new document holds only "_id". It is fetched again after creation so that m
				// carries the revision the server assigned.
				db.createOrUpdateDocument(newDocument);
				m = db.getDocument(Map.class, mDocumentName);

				// A design document named "Indexes" is created only on this first-creation path.
				DesignDocument designDocument = new DesignDocument("Indexes");
				db.createDocument(designDocument);
			}
			catch (UpdateConflictException ex)
			{
				System.out.println("handled update conflict exception");
				// A conflict from either create, such as when another writer created the document
				// or design document in between, falls back to reading the stored copy.
				m = db.getDocument(Map.class, mDocumentName);
			}

		}

		return JSON.defaultJSON().forValue(m);
	}

	public void putDocument(String pJSONString) throws ConfigSettingsException
	{
		try
		{
			Database db = new Database(mAddress, mPort, mDatabase);
			HashMap<String, Object> m = (HashMap<String, Object>) JSONParser
					.defaultJSONParser().parse(pJSONString);
			// CouchDB accepts an update only when the map carries the current "_rev", which the
			// caller's last read supplies.
			db.createOrUpdateDocument(m);
		}
		catch (Exception e)
		{
			throw new ConfigSettingsException(e);
		}
		return;
	}

	public HashMap<String, Object> getDefaults()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		try
		{

			map.put("Info",
					"Put all the settings not required to establish a couchDB connection here.");

			HashMap<String, Object> ports = new HashMap<String, Object>();
			// Numbers are stored as long to match what the JSON parser yields, so getInt's Long
			// cast works on them.
			ports.put("ADT", (long) 5954);
			ports.put("BAR", (long) 5955);
			ports.put("MYSYS", (long) 5937);
			ports.put("SCH", (long) 5932);

			map.put("Port", ports);
			map.put("Name", "SocketServer");
			map.put("ReadBufferSize", (long) 8192);
			map.put("CharacterDecoder", Charset.defaultCharset().name());
			map.put("ProtocalAlgorithum", Charset.defaultCharset().name());
			map.put("WaitTime", (long) 180000);
			// Today's date at 23:55:00.000 in the default time zone.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 55);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 00);
			map.put("CouchDB Compaction Time", cal.getTime());
			map.put("CouchDB Data Folder",
					"C:/Program Files (x86)/Couchbase/Server/var/lib/couchdb/");
			map.put("CouchDesignName", "hl7,hl7_stub,stub_doc_by_fk,doc_by_id");
			map.put("Compaction Timer duration", 1.0);
		}
		catch (Exception e)
		{
			System.out.println(e.getStackTrace());
		}
		return map;
	}

}
