/*
 * Reads every .hl7 and .txt file in one directory as a whole message, sends each over a single
 * localhost socket framed for MLLP, and prints the replies. main gathers the files and builds the
 * client, which connects in its constructor, then calls run on the current thread; run opens the
 * streams, sends the messages in list order, and closes the writer, reader and socket. Counts and
 * events go to BeanCounter, and main prints the mean milliseconds per sent message.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

public class SocketClient_Directory implements Runnable
{
	private ArrayList<String> mMessages;
	private Socket mSocket = null;
	
	public SocketClient_Directory(ArrayList<String> pMessages, int portNum) throws UnknownHostException, IOException {
		// The list is copied, so later changes to the caller's list do not affect what run sends.
		mMessages = new ArrayList<String>(pMessages);
		mSocket = new Socket("localhost", portNum);
		// With a 60000 ms read timeout, a silent server makes readLine throw, which
		// sendMessageGetResponse catches and turns into a null result.
		this.mSocket.setSoTimeout(60000);
		BeanCounter.instance().add("Thread Started");
		System.out.println ("Thread Started");
		
	}// end:constructor
	
	public static void main(String[] args) throws UnknownHostException {
		
			try
			{
				ArrayList<String> pHL7Messages = getHL7Files("C:/Users/hl7user/Desktop/Sample/HL7 Files/After_Adding_Tester_Files");
				Date start = new Date();
				int counter = 1;
				SocketClient_Directory sc = new SocketClient_Directory(pHL7Messages, 5933);
				BeanCounter.instance().add("sent",pHL7Messages.size());
				sc.run();
				
					// This block runs only if the sent count is at least twice counter, which
					// starts at 1.
					if(BeanCounter.instance().get("sent").intValue() >= (2* counter))
					{
					 counter= counter+1;
					System.out.println(BeanCounter.instance().toString());
					double time = ((new Date()).getTime() - start.getTime());
			        	// Elapsed milliseconds divided by the sent count.
			        	time = time/BeanCounter.instance().get("sent").intValue();
			        	System.out.println("Mils per record. " + time);
					}
				System.out.println(BeanCounter.instance().toString());
				double time = ((new Date()).getTime() - start.getTime());
		        time = time/BeanCounter.instance().get("sent").intValue();
		        System.out.println("Mils per record. " + time);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	
	//Reading the file as a String and seperating them if needed.
	private static String readFileAsString(String filePath) throws IOException
	{
		StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(
	            new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    while((numRead=reader.read(buf)) != -1){
	        // Every chunk is kept whole, carriage returns (13) included.
	        fileData.append(buf, 0, numRead);
	        buf = new char[1024];
	      
	    }
	    reader.close();
	    return fileData.toString();
	}
	
	
//Gets all the files in the directory.
	private static ArrayList<String> getHL7Files(String pPath) throws IOException
	{
		ArrayList<String> rval = new ArrayList<String>();
		File file = new File(pPath);
		String[] files = file.list();
		for (int fileInList = 0; fileInList<files.length; fileInList++)
		{
			// The match ignores case, so ".HL7", ".hl7" and ".Txt" all qualify; other files are
			// skipped.
			if( files[fileInList].toUpperCase().endsWith(".HL7") | files[fileInList].toUpperCase().endsWith(".TXT") )
				{
					String content = readFileAsString(pPath+"//"+files[fileInList]);
					rval.add(content);
				}
		}
		return rval;
		
	}
	
  
	private String sendMessageGetResponse(String msg, PrintWriter oos, BufferedReader ois)
	{
		try
		{
			String message;
			// Vertical tab (11) opens the MLLP frame; file separator (28) and carriage return (13)
			// close it.
			oos.write((char)(11) + msg + (char)(28) + (char)(13));
			oos.flush();
			message=ois.readLine();
			System.out.println(message);
		    // Two lines are read and only the second is counted and returned; the first is only
		    // printed.
		    message=ois.readLine();
		    System.out.println(message);
		    BeanCounter.instance().add(message);
		    return message;
		}
		 catch(UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Reached only after an IOException, so callers get null instead of a reply.
		return null;
	}
	
	public  void run()
	{
		PrintWriter oos;
		try
		{
			oos = new PrintWriter(this.mSocket.getOutputStream());
		}
		 catch(UnknownHostException e)
		{
			e.printStackTrace();
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return;
		}
		BufferedReader ois;
		try
		{
			ois = new BufferedReader(new InputStreamReader(this.mSocket.getInputStream()));
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return;
		}
		for (String content: this.mMessages)
		{
			System.out.println(sendMessageGetResponse(content, oos, ois));
		}
		// Closing follows the loop so every message shares one connection.
		oos.close(); //Closing the control after all messages sent.
		try
		{
			ois.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			
			this.mSocket.close();
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		BeanCounter.instance().add("Thread Ended");
		System.out.println ("Thread Ended");
	}
	
 }
