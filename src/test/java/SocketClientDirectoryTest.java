/*
 * Runs SocketClient_Directory in a child JVM and checks that, sending to an AckServer on fixed
 * port 5933, it delivers every file in its folder and then exits by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The one-shot folder sender, started as a user starts it, against the receiving server on 5933. */
public class SocketClientDirectoryTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void sendsEveryMessageInItsFolder() throws Exception
	{
		File dir = mTemp.newFolder("directory");
		// The folder is created under dir, the child's working folder, at the path the sender
		// reads.
		File folder = new File(dir, "C:/Users/hl7user/Desktop/Sample/HL7 Files/After_Adding_Tester_Files");
		Harness.write(new File(folder, "one.hl7"), Harness.message("DIR1", "2.5"));
		Harness.write(new File(folder, "two.txt"), Harness.longMessage("DIR2"));
		AckServer ackServer = new AckServer(5933);
		try
		{
			Process sender = Harness.startJava(dir, "SocketClient_Directory");
			// waitFor returns true only if the sender has exited within 60 seconds.
			assertTrue(sender.waitFor(60, TimeUnit.SECONDS));
			assertEquals(2, ackServer.Received.size());
			assertTrue(ackServer.Received.stream().anyMatch(m -> m.contains("|DIR1|")));
			assertTrue(ackServer.Received.stream().anyMatch(m -> m.contains("|DIR2|") && m.contains("|TAIL")));
			// The sender prints a timing line on its way out.
			assertTrue(Harness.output(dir).contains("Mils per record."));
		}
		finally
		{
			ackServer.stop();
		}
	}
}
