/*
 * Runs SocketClient_CouchDB's main in a child JVM, in a folder holding its settings file, and
 * checks what reaches the receiving end. In folder mode (ReadFromDisk 1) the program polls a
 * folder of message files, and in CouchDB mode (ReadFromDisk 0) it polls a database for
 * unprocessed documents. Most tests receive through an AckServer on a free port. Results are
 * waited for by polling the folder, the child's out.log or the database for up to 20 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.jcouchdb.db.Database;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.exception.NotFoundException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The polling service, started as a user starts it, in each of its modes. */
public class SocketClientCouchDBTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AckServer mAckServer;
	private Process mService;
	private Process mCouchDB;

	/**
	 * Not every test starts all three, hence the null checks.
	 */
	@After
	public void tearDown()
	{
		if (mService != null)
			mService.destroyForcibly();
		if (mCouchDB != null)
			mCouchDB.destroyForcibly();
		if (mAckServer != null)
			mAckServer.stop();
	}

	/**
	 * Sets a new AckServer as the outgoing target and a one-second polling interval, so several
	 * polls fit within a wait. pSettings must be one or more comma-separated JSON members without
	 * braces. newFolder("service") fails if the folder exists, so this can run at most once per
	 * test.
	 */
	private File startService(String pSettings) throws Exception
	{
		int ackPort = Harness.freePort();
		mAckServer = new AckServer(ackPort);
		File dir = mTemp.newFolder("service");
		Harness.write(new File(dir, "SocketClientConfiguration.txt"), "{\"PollingFrequency\":1,"
				+ "\"OutgoingServerIPAddress\":\"127.0.0.1\",\"OutgoingServerPort\":" + ackPort + "," + pSettings + "}");
		mService = Harness.startJava(dir, "SocketClient_CouchDB");
		return dir;
	}

	private String folderSettings(File pFolder)
	{
		// Backslashes become forward slashes so that a Windows path does not put escape sequences
		// into the JSON string.
		return "\"ReadFromDisk\":1,\"HL7FilePath\":\"" + pFolder.getAbsolutePath().replace("\\", "/") + "\"";
	}

	/**
	 * The folder holds a file with a .hl7 extension, one with an upper-case .TXT extension, a .dat
	 * file that must be ignored, and a dup.hl7 whose name is already taken in sent.
	 */
	@Test
	public void folderModeSendsMessagesAndMovesThemToSent() throws Exception
	{
		File folder = mTemp.newFolder("hl7");
		File sent = new File(folder, "sent");
		Harness.write(new File(folder, "a.hl7"), Harness.message("MSGA", "2.5"));
		// In this message the PID segment runs up to character 1024, so finding |TAIL below shows
		// that the PV1 segment after that point was still sent.
		Harness.write(new File(folder, "b.TXT"), Harness.longMessage("MSGB"));
		Harness.write(new File(folder, "notes.dat"), "not a message");
		Harness.write(new File(folder, "dup.hl7"), Harness.message("MSGDUP", "2.5"));
		Harness.write(new File(sent, "dup.hl7"), "older");
		startService(folderSettings(folder));

		// This waits only for the moves, so the count below also shows that nothing was sent
		// twice.
		assertTrue(Harness.waitUntil(() -> new File(sent, "a.hl7").exists() && new File(sent, "b.TXT").exists()
				&& !new File(folder, "dup.hl7").exists(), 20000));
		assertEquals(3, mAckServer.Received.size());
		assertTrue(mAckServer.Received.stream().anyMatch(m -> m.contains("|MSGA|")));
		assertTrue(mAckServer.Received.stream().anyMatch(m -> m.contains("|MSGB|") && m.contains("|TAIL")));
		assertTrue(mAckServer.Received.stream().anyMatch(m -> m.contains("|MSGDUP|")));
		assertFalse(new File(folder, "a.hl7").exists());
		assertTrue(new File(folder, "notes.dat").exists());
		assertFalse(new File(sent, "notes.dat").exists());
		assertEquals(1, sent.list((d, name) -> name.endsWith("_dup.hl7")).length);
		// The copy already in sent is left untouched, and the new one is stored under a name
		// ending in _dup.hl7.
		assertEquals("older", new String(Files.readAllBytes(new File(sent, "dup.hl7").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void errorAcknowledgementLeavesFileToBeSentAgain() throws Exception
	{
		File folder = mTemp.newFolder("hl7");
		// HAPI does not accept version 9.9, so AckServer answers with MSA|AE.
		Harness.write(new File(folder, "bad.hl7"), Harness.message("MSGBAD", "9.9"));
		File dir = startService(folderSettings(folder));

		// Splitting with limit -1 gives one more piece than there are matches, so a count above 2
		// means the error reply appears at least twice: one match gives 2 pieces, two give 3.
		assertTrue(Harness.waitUntil(() -> Harness.output(dir).split("MSA\\|AE\\|MSGBAD", -1).length > 2, 20000));
		assertTrue(new File(folder, "bad.hl7").exists());
		assertFalse(new File(folder, "sent/bad.hl7").exists());
	}

	@Test
	public void keepsPollingThroughAMissingFolderAndABareEndOfBlockReply() throws Exception
	{
		// This folder does not exist when the service starts.
		File folder = new File(mTemp.getRoot(), "later");
		ServerSocket receiver = new ServerSocket(0);
		AtomicInteger replies = new AtomicInteger();
		// Answers each byte 28, the MLLP end-of-block byte, with only bytes 28 and 13, a reply
		// that contains no acknowledgement message.
		Thread answering = new Thread(() -> {
			try
			{
				for (;;)
					try (Socket s = receiver.accept())
					{
						for (int c = s.getInputStream().read(); c != -1; c = s.getInputStream().read())
							if (c == 28)
							{
								replies.incrementAndGet();
								s.getOutputStream().write("\u001c\r".getBytes(StandardCharsets.US_ASCII));
							}
					}
			}
			catch (IOException e)
			{
			}
		});
		// As a daemon this thread cannot keep the test JVM alive, and its IOException is swallowed
		// when the receiver is closed at the end.
		answering.setDaemon(true);
		answering.start();
		File dir = mTemp.newFolder("service");
		Harness.write(new File(dir, "SocketClientConfiguration.txt"), "{\"PollingFrequency\":1,\"OutgoingServerIPAddress\":"
				+ "\"127.0.0.1\",\"OutgoingServerPort\":" + receiver.getLocalPort() + "," + folderSettings(folder) + "}");
		mService = Harness.startJava(dir, "SocketClient_CouchDB");

		// Two polls have started even though the folder is missing.
		assertTrue(Harness.waitUntil(() -> Harness.output(dir).split("HL7 Message begins now", -1).length > 2, 20000));
		Harness.write(new File(folder, "a.hl7"), Harness.message("MSGA", "2.5"));
		assertTrue(Harness.waitUntil(() -> replies.get() >= 2, 20000));
		assertTrue(mService.isAlive());
		assertTrue(new File(folder, "a.hl7").exists());
		receiver.close();
	}

	@Test
	public void couchDBModeSendsUnprocessedDocumentsAndDeletesThem() throws Exception
	{
		int couchPort = Harness.freePort();
		// This server requires the sender:secret login, so both the jcouchdb client here and the
		// service's settings have to supply it.
		mCouchDB = Harness.startCouchDB(couchPort, "sender:secret");
		ServerImpl server = new ServerImpl("127.0.0.1", couchPort);
		server.setCredentials(new AuthScope("127.0.0.1", couchPort), new UsernamePasswordCredentials("sender", "secret"));
		server.createDatabase("hl7_test_db");
		Database db = new Database(server, "hl7_test_db");
		db.createDocument(document("doc1", false, "MSGC1"));
		db.createDocument(document("doc2", false, "MSGC2"));
		// "done" is already marked as processed, so it must be neither sent nor deleted.
		db.createDocument(document("done", true, "MSGC3"));
		startService("\"ReadFromDisk\":0,\"CouchIP\":\"127.0.0.1\",\"CouchPort\":" + couchPort
				+ ",\"CouchDatabaseName\":\"hl7_test_db\",\"CouchDBUserName\":\"sender\",\"CouchDBPassword\":\"secret\"");

		// A sent document is deleted from the database, not just marked.
		assertTrue(Harness.waitUntil(() -> !exists(db, "doc1") && !exists(db, "doc2"), 20000));
		assertEquals(2, mAckServer.Received.size());
		assertTrue(mAckServer.Received.stream().anyMatch(m -> m.contains("|MSGC1|")));
		assertTrue(mAckServer.Received.stream().anyMatch(m -> m.contains("|MSGC2|")));
		assertTrue(exists(db, "done"));
	}

	/**
	 * With no settings file present, the service must write one full of defaults and keep running.
	 */
	@Test
	public void firstStartWritesDefaultSettingsAndKeepsRunning() throws Exception
	{
		File dir = mTemp.newFolder("first");
		File settings = new File(dir, "SocketClientConfiguration.txt");
		mService = Harness.startJava(dir, "SocketClient_CouchDB");

		assertTrue(Harness.waitUntil(() -> Harness.output(dir).contains("HL7 Message begins now"), 20000));
		// The service is checked again after a second, so that it is still up after its first poll
		// and not only at startup.
		Thread.sleep(1000);
		assertTrue(mService.isAlive());
		String written = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		for (String key : new String[] { "CouchDatabaseName", "CouchIP", "CouchPort", "PollingFrequency",
				"HL7FilePath", "ReadFromDisk", "OutgoingServerIPAddress", "OutgoingServerPort" })
			assertTrue(key, written.contains("\"" + key + "\""));
	}

	/**
	 * Builds a document in the shape the service reads: socketinfo.processed,
	 * socketinfo.lastpackettime.ymdhmsm, and an inline Base64 attachment named "HL7 file".
	 * Appending the id to ymdhmsm gives each document a distinct value.
	 */
	private static Map<String, Object> document(String pId, boolean pProcessed, String pControlId)
	{
		Map<String, Object> time = new HashMap<String, Object>();
		time.put("ymdhmsm", "20260101120000" + pId);
		Map<String, Object> socketinfo = new HashMap<String, Object>();
		socketinfo.put("processed", pProcessed);
		socketinfo.put("lastpackettime", time);
		Map<String, Object> attachment = new HashMap<String, Object>();
		attachment.put("content_type", "text/plain");
		attachment.put("data", Base64.getEncoder().encodeToString(
				Harness.message(pControlId, "2.5").getBytes(StandardCharsets.UTF_8)));
		Map<String, Object> attachments = new HashMap<String, Object>();
		attachments.put("HL7 file", attachment);
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("_id", pId);
		doc.put("socketinfo", socketinfo);
		doc.put("_attachments", attachments);
		return doc;
	}

	/**
	 * Only NotFoundException counts as missing, and any other failure is thrown out of waitUntil.
	 */
	private static boolean exists(Database pDb, String pId)
	{
		try
		{
			pDb.getDocument(Map.class, pId);
			return true;
		}
		catch (NotFoundException e)
		{
			return false;
		}
	}
}
