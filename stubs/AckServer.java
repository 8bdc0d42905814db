// Stand-in for the HL7 receiving server: a HAPI server on the port given as its argument (5933 by
// default) that reads each MLLP-framed message and answers it with its acknowledgement from HAPI's
// generateACK(), MSA|AA; a message that HAPI refuses (an unknown version, say) gets HAPI's error
// acknowledgement, MSA|AE. Built in test scope: mvn -q test-compile exec:java -Dexec.mainClass=AckServer -Dexec.classpathScope=test -Dexec.arguments=5933

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;

public class AckServer implements ReceivingApplication<Message>
{
	/** Every message acknowledged with MSA|AA, as received, in order. */
	public final List<String> Received = new CopyOnWriteArrayList<String>();
	private final HL7Service mServer;

	public AckServer(int pPort) throws InterruptedException
	{
		mServer = new DefaultHapiContext().newServer(pPort, false);
		mServer.registerApplication(this);
		mServer.startAndWait();
		System.out.println("HL7 receiving server stand-in listening on port " + pPort);
	}

	public void stop()
	{
		mServer.stopAndWait();
	}

	@Override
	public Message processMessage(Message pMessage, Map<String, Object> pMetadata) throws HL7Exception
	{
		String text = pMessage.encode();
		Received.add(text);
		System.out.println("Received:\n" + text.replace('\r', '\n'));
		try
		{
			return pMessage.generateACK();
		}
		catch (IOException e)
		{
			throw new HL7Exception(e);
		}
	}

	@Override
	public boolean canProcess(Message pMessage)
	{
		return true;
	}

	public static void main(String[] args) throws InterruptedException
	{
		new AckServer(args.length > 0 ? Integer.parseInt(args[0]) : 5933);
	}
}
