import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * What the tests start: the CouchDB stand-in, and a program's main in a child JVM working in a
 * folder of its own, as a user starts it.
 */
class Harness
{
	static int freePort() throws IOException
	{
		// Port 0 lets the system choose a free port. The socket closes on return, so the child can
		// then bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** pCredentials: "user:password" that the stand-in then asks for, or "" for none. */
	static Process startCouchDB(int pPort, String pCredentials) throws Exception
	{
		// Output goes to a file, so the child never blocks on a pipe that nobody reads.
		Process p = new ProcessBuilder("node", "stubs/couchdb.js", String.valueOf(pPort), pCredentials)
				.redirectErrorStream(true).redirectOutput(File.createTempFile("couchdb", ".log")).start();
		waitUntil(() -> {
			try (Socket s = new Socket("127.0.0.1", pPort))
			{
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}, 20000);
		return p;
	}

	static Process startJava(File pDir, String pMainClass) throws IOException
	{
		// The child runs with pDir as its working directory, so relative paths like this one
		// resolve there.
		Files.copy(Paths.get("log4j.properties"), pDir.toPath().resolve("log4j.properties"));
		// The child uses the same Java and classpath as the tests.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), pMainClass)
				.directory(pDir).redirectErrorStream(true).redirectOutput(new File(pDir, "out.log")).start();
	}

	static String output(File pDir) throws IOException
	{
		return new String(Files.readAllBytes(new File(pDir, "out.log").toPath()), StandardCharsets.UTF_8);
	}

	static void write(File pFile, String pText) throws IOException
	{
		pFile.getParentFile().mkdirs();
		Files.write(pFile.toPath(), pText.getBytes(StandardCharsets.UTF_8));
	}

	static String message(String pControlId, String pVersion)
	{
		// Segments end with CR, the last one too. The control id is also used as the patient id.
		return "MSH|^~\\&|SENDAPP|SENDFAC|RECVAPP|RECVFAC|20260101120000||ADT^A01|" + pControlId
				+ "|P|" + pVersion + "\rPID|1||" + pControlId + "^^^HOSP||Doe^John\r";
	}

	/** A message whose PID segment ends on character 1024, so a second 1024-char read starts with its CR. */
	static String longMessage(String pControlId)
	{
		String head = message(pControlId, "2.5").replace("Doe^John\r", "Doe^John^");
		// The "J" padding fills the name to 1024 characters, so the CR comes at index 1024. This
		// needs head to be shorter than 1024 characters and to have no spaces.
		return String.format("%-1024s", head).replace(' ', 'J') + "\rPV1|1|I|TAIL\r";
	}

	static boolean waitUntil(Callable<Boolean> pCondition, long pMillis) throws Exception
	{
		long end = System.currentTimeMillis() + pMillis;
		while (System.currentTimeMillis() < end)
		{
			if (pCondition.call())
				return true;
			Thread.sleep(100);
		}
		// One last check after the deadline catches a condition that came true during the final
		// sleep.
		return pCondition.call();
	}
}
