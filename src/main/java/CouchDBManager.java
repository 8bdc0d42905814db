/*
 * Connects once to a CouchDB database named in the bootstrap configuration and serves it to the
 * socket client. The private constructor reads the address, port, database name and credentials,
 * attaches the credentials when both are non-empty, and creates the database if the server lacks
 * it. getDocumentsInView makes sure a design document with the make_stubs view exists and returns
 * up to ten of its rows as JSON. The caller then takes each row's id, fetches its attachment with
 * getAttachment and, after a good acknowledgement, removes it with DeleteDocument.
 */
import Settings.ConfigSettingsException;
import Settings.SocketClientConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.log4j.Logger;
import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.Server;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.document.DesignDocument;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.View;
import org.jcouchdb.document.ViewResult;
import org.jcouchdb.exception.NotFoundException;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class CouchDBManager {
	

	/**
	 * Bound to the configured database; every query, fetch and delete goes through it.
	 */
	private Database mDatabase;
	private static CouchDBManager mCouchDBManager;
	
	
	/**
	 * Static logger for the class.
	 */
	public static Logger logger = Logger.getLogger(CouchDBManager.class);
	
	
	public static CouchDBManager instance()
	{
		// The manager is built on the first call and the same instance is returned afterwards, so
		// the connection setup in the constructor runs once.
		if(mCouchDBManager==null)
		{				
				mCouchDBManager = new CouchDBManager();
		}
		return mCouchDBManager;
	}
	
	private CouchDBManager()
	{
		 
		 String pAddress = "";
		 String pDatabaseName = "";
		 Integer pPort = 0;
		 String pUserName = "";
		 String pPassword = "";
		 
		 
		 // On a configuration failure the error is logged and setup continues with whatever values
		 // were read before it, falling back to the empty strings and zero above.
		 try {
			 pAddress = SocketClientConfiguration.instance().getBootstrapConfig().getString("CouchIP");
			 pPort = SocketClientConfiguration.instance().getBootstrapConfig().getInt("CouchPort");
			 pDatabaseName = SocketClientConfiguration.instance().getBootstrapConfig().getString("CouchDatabaseName");
			 pUserName = SocketClientConfiguration.instance().getBootstrapConfig().getString("CouchDBUserName");
			 pPassword = SocketClientConfiguration.instance().getBootstrapConfig().getString("CouchDBPassword");
		} catch (ConfigSettingsException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error(sw.toString());
			System.out.println("Unable to initialize CouchDB Manager.");
		}
		 
		
		Server server = new ServerImpl(pAddress, pPort);
		
		// Credentials are applied only when both name and password are non-empty; otherwise the
		// server is used without authentication.
		if((!pUserName.equalsIgnoreCase("")) && (!pPassword.equalsIgnoreCase("")))
		{
			 AuthScope admin = new AuthScope(pAddress, pPort);
			 UsernamePasswordCredentials cred = new UsernamePasswordCredentials(pUserName, pPassword);
			 server.setCredentials(admin, cred);
		}
		List<String> dbs = server.listDatabases();
		
		// The database is created only when the server's list lacks it, so a restart reuses
		// existing data.
		if (!dbs.contains(pDatabaseName))
		    {
		            server.createDatabase(pDatabaseName);
		    }
		
		 // Built on the server object, so the Database carries the credentials set on it.
		 mDatabase = new Database(server, pDatabaseName);
		
		
	}
	
	public String getDocumentsInView() throws ConfigSettingsException
	{
		
		@SuppressWarnings("unused")
		DesignDocument designDocument = null;
		// The design document is looked up first and built only when missing, so the view is
		// defined once per database.
		try {
			designDocument = mDatabase.getDesignDocument("_design/hl7");
		}  
		catch (NotFoundException nex){
			designDocument = new DesignDocument("_design/hl7");
			// The view keeps documents whose socketinfo is not marked processed and has a
			// lastpackettime.ymdhmsm, keyed by that timestamp with the id and revision as the
			// value.
			String pMakeStubsView = "function(doc) {if (!doc.socketinfo.processed && doc.socketinfo.lastpackettime.ymdhmsm) emit(doc.socketinfo.lastpackettime.ymdhmsm, {ID: doc._id, REV: doc._rev}); }";
			designDocument.addView("make_stubs", new View(pMakeStubsView)); 
			mDatabase.createDocument(designDocument);
			}
		
		try{
			JSONParser parser = new JSONParser();   
			
			Options pQueryViewOptions = new Options();
			// Ascending order with a limit of 10 returns the ten smallest timestamps per call, so
			// each polling round handles at most ten documents.
			pQueryViewOptions.descending(false);
			pQueryViewOptions.limit(10);
			
			final ViewResult<Object> documents = mDatabase.queryView("hl7/make_stubs",Object.class,pQueryViewOptions,parser);
			
			List<ValueRow<Object>> rows = documents.getRows();
			// The rows are serialized as a JSON list, which ReadFromCouchDBView parses to read
			// each row's id. A query failure is logged and null is returned, which that caller
			// reports as no data.
			if(rows!=null)
				return JSON.defaultJSON().forValue(documents.getRows()); 
			else
			{
				return JSON.defaultJSON().forValue(documents);
				 
			 }
			
		}catch(Exception e){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error(sw.toString());
		}
		
		
		
		
    
		return null;
		
	}

	public String getDocument(String pDocumentID) throws ConfigSettingsException
	{
		
		Map resultDocument = null;
		   
		// A missing document is logged and leaves resultDocument null, which is then serialized in
		// place of a document.
		try {
			resultDocument = mDatabase.getDocument(Map.class, pDocumentID);
		} catch (NotFoundException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error("Document not found : " + sw.toString());
			 
		}

		return JSON.defaultJSON().forValue(resultDocument);
		
	}

	public String getAttachment(String pDocumentID) throws ConfigSettingsException
	{
		byte[] pByte;
		String restUrl = null;
		String pAttachmentString = "";
		
		try {
			// The attachment name "HL7 file" is URL-encoded, so the space becomes a plus sign and
			// the request asks for "HL7+file".
			restUrl = URLEncoder.encode("HL7 file", "UTF-8");
			// Only an encoding failure is caught here, and it leaves the empty string as the
			// result; any other exception from the fetch reaches the caller.
			pByte = mDatabase.getAttachment(pDocumentID, restUrl);
			pAttachmentString = new String(pByte, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error(sw.toString());
		}
		
		return pAttachmentString;
	}
	
	public void DeleteDocument(String pDocumentID) throws ConfigSettingsException {
		Map resultDocument = null;
		// The stored document is fetched first so that delete receives it as stored, including its
		// current revision. Any failure, such as a missing document, is logged and not rethrown.
		try {
				resultDocument = mDatabase.getDocument(Map.class, pDocumentID);
				mDatabase.delete(resultDocument);
				System.out.println("Document deleted from CouchDB");
		}catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.error("Error deleting document from CouchDB. " + sw.toString());
		}
	}
}
