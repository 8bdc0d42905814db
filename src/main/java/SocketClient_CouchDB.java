import HL7.HL7Decoder;
import HL7.HL7DocLine;

import Settings.ConfigDocument;
import Settings.ConfigSettingsException;
import Settings.ConfigSourceFile;
import Settings.SocketClientConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.svenson.JSONParser;

public class SocketClient_CouchDB {
	
	private static Socket mSocket = null;
	

	  public static Logger logger = Logger.getLogger(SocketClient_CouchDB.class);
		
	    
	    /**
	     * The java.io.File operations and CouchDB integration is done in this method here.
	     * 
	     * @param args
	     */
	    public static void main (String[] args) {
	    	
	    PropertyConfigurator.configure("log4j.properties");
	    String path = null;
		
		// Runs until the process is stopped: gather messages, send them over a fresh socket, then
		// sleep for PollingFrequency seconds.
		for(;;)
		{
			try {			
				
				// ReadFromDisk set to 1 selects the file folder as source; any other value reads
				// from the CouchDB view.
				if((SocketClientConfiguration.instance().getBootstrapConfig().getInt("ReadFromDisk")==1))
				{
					path = SocketClientConfiguration.instance().getBootstrapConfig().getString("HL7FilePath");		
					
					getHL7Files(path);
				}
				else
				{
					ReadFromCouchDBView();
				}
					
				
				logger.info("Total records for this read : "+DocumentAttachmentManager.instance().getmDocumentAttachmentMap().size());
			
			} catch (ConfigSettingsException e1) {
				
				e1.printStackTrace();
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
                           
			
			 logger.info("HL7 Message begins now" );
		
	            try {
	            	mSocket = new Socket(SocketClientConfiguration.instance().getBootstrapConfig().getString("OutgoingServerIPAddress"), SocketClientConfiguration.instance().getBootstrapConfig().getInt("OutgoingServerPort"));
	            	// Reads wait at most 60000 ms, so a silent server ends the send pass with an
	            	// IOException instead of hanging.
	            	mSocket.setSoTimeout(60000);//one minute
		            logger.info("Socket Opened");
		            SendTransferstoServerSocket();
		            mSocket.close();	  
		     
	            } catch (UnknownHostException e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					logger.error(sw.toString());
					
	            }catch (IOException e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					logger.error(sw.toString());
	            } catch (ConfigSettingsException e) {					
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					logger.error(sw.toString());
				}
	            
	            try {
					// PollingFrequency is in seconds; for example 30 gives a sleep of 30000 ms.
					Thread.sleep(SocketClientConfiguration.instance().getBootstrapConfig().getInt("PollingFrequency")*1000);
				} catch (InterruptedException e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					logger.error(sw.toString());			
				} catch (ConfigSettingsException e) {				
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					logger.error(sw.toString());
				}
	            
		}

	    }
	    
	    /**
	     * This method reads the document from CouchDB view and stores it in the DocumentAttachmentManager as
	     * a hashmap object.
	     * 
	     * @return A array list to be used or printed.
	     */
	    private static ArrayList<String> ReadFromCouchDBView()
	    {
	    	String result = null;
	    	ArrayList<String> pResult = new ArrayList<String>();
	    	// Cleared first so only documents from this query are sent.
	    	DocumentAttachmentManager.instance().clearAllDocuments();
	    	
	    	try {
    			result = CouchDBManager.instance().getDocumentsInView();
    			
    			if (result==null)
    			{
    				throw new Exception("No data returned after querying CouchDB database. ");
    			}
	    				    		

	    		@SuppressWarnings("unchecked")
				List<Object> m = (List<Object>)JSONParser.defaultJSONParser().parse(result);
	    		
	    		String documentID="";
	    		String attachmentString="";
	    		
	    		//here is where we put a pointer to the hashmap in the document manager for getting documents.
	    		
	    		for(Object s : m) {
	    		    // Each view row carries the document ID under "id"; the attachment is then
	    		    // fetched by that ID.
	    		    documentID = (String) ((Map<?, ?>) s).get("id");
	    		    attachmentString = CouchDBManager.instance().getAttachment(documentID);
	    		    pResult.add(attachmentString);
	    		    DocumentAttachmentManager.instance().Add(documentID, attachmentString);
	    		}
	    		
	    	} catch (Exception e) {
 	
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				logger.error(sw.toString());
			}
	    	return pResult;
	    }
	    
	    /**
	     * This method sends each stored attachment to the server socket, reads the replies and, on a valid
	     * acknowledgement, moves the read file to the sent folder or deletes the CouchDB document.
	     */
	    private static void SendTransferstoServerSocket() throws ConfigSettingsException, IOException
	    {
	        
	    	PrintWriter oos = null;
	    	BufferedReader ois = null;	
	    	Iterator<Map.Entry<String, String>> it = DocumentAttachmentManager.instance().getmDocumentAttachmentMap().entrySet().iterator();

	        try{	        	
	        	oos = new PrintWriter(mSocket.getOutputStream());
	            ois = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
	            
	           
	            while (it.hasNext()) {
	            	logger.error("Loop entered");
	                Map.Entry<String, String> pairs = it.next();
	                System.out.println("Document ID :"+pairs.getKey());	                
	                StringBuffer response = sendMessageGetResponse(pairs.getValue(), oos, ois);
	                // Only a non-empty reply that validates leads to the file being moved or the
	                // document deleted; otherwise the message stays and is sent again next round.
	                if((response.length() > 0 ) && (ValidateResponse(response, pairs.getValue())))
	                {	  
	                	if(SocketClientConfiguration.instance().getBootstrapConfig().getInt("ReadFromDisk") == 1)
	                		sendfiletofolder(pairs.getKey());
	                	else
	                		CouchDBManager.instance().DeleteDocument(pairs.getKey());
	                }
	                
	            }
	            // Cleared even when some messages were not acknowledged, since the next round
	            // reloads them from disk or the view.
	            DocumentAttachmentManager.instance().clearAllDocuments();	
	            
	        } catch (UnknownHostException e) {
				logger.error("Unknown host exception.");
	        } catch (IOException e ) {
	        	logger.error(e.getMessage());
	        	System.out.println("IO Exception");
	        } finally {
	            if (oos != null) {
	                oos.close();
	            }
	            if (ois != null) {
	                ois.close();
	            }
	        }
	    }
	    
	    /**
	     * This method would send the file which has been read directly to the specified folder the folder is created if not exist.
	     * 
	     * @param fname the file name to save to the sent file.
	     */
		private static void sendfiletofolder(String fname) throws ConfigSettingsException
		{
	      String path = SocketClientConfiguration.instance().getBootstrapConfig().getString("HL7FilePath");
	      File theDir = new File(path+"/sent");

	      // if the directory does not exist, create it
	      if (!theDir.exists()) {
	         boolean result = theDir.mkdir();  

	         if(result) {    
	        	 System.out.println("DIR created");  
	         }
	      }  
          // When a file of that name is already in sent, the new one goes there under its name
          // prefixed with the time in milliseconds, so neither is lost.
          File f = new File(path+"/"+fname);
          File destination = new File(theDir + "/" + fname);
          
          if (destination.exists())
          {
        	  destination = new File(theDir + "/" + System.currentTimeMillis() + "_" + fname);
          }
          f.renameTo(destination);
		}
	    
		private static boolean ValidateResponse(StringBuffer pResponse, String pAttachment)
		{
			if(pResponse == null || pResponse.length() < 2)	
	        {
	        	return false;
	        }
			else
			{
				// The first and last characters are dropped, assuming the reply is wrapped in
				// framing characters; a shorter reply was refused above.
				pResponse = new StringBuffer(pResponse.substring(1, pResponse.length()-1));
				// An error reply starting with MSA|AE also counts as handled, so the message is
				// removed rather than resent.
				if((pResponse.length() > 7) && (pResponse.substring(0, 6).equalsIgnoreCase("MSA|AE")))        	
	          	{
	        		return true;
	        	}
	        	else if (pResponse.indexOf("MSA|AA") != -1)
	        	{
	        		return true;
	        	}
	        	else
	        	{
	        		return false;
	        	}
			}		
		}
		
		private static StringBuffer getExpectedAcknowledgementResponse(String pHL7Message)
		{
			// Framing values: 11 starts a block, 28 ends it and 13 ends each segment.
			int START_OF_BLOCK = 11;
			int END_OF_BLOCK = 28;
			int CARRIAGE_RETURN = 13;
			
			StringBuffer ackMessage = new StringBuffer();

			if(pHL7Message.charAt(0) == START_OF_BLOCK)
			pHL7Message = pHL7Message.substring(1,pHL7Message.length()-1);
			
			//In case the message starts with an empty line
			if (pHL7Message != ""){
				if (pHL7Message.charAt(0) == 10)
					pHL7Message = pHL7Message.substring(1, pHL7Message.length() -1);
				else if ((pHL7Message.length() > 1) && (pHL7Message.charAt(1) == 10)) 
					pHL7Message = pHL7Message.substring(2, pHL7Message.length() -1);
			}
			try{
								
				//Create an HL7 Message, pass the HL7 message received as a request
				//get the MSH and the specific fields and switch the primary and destination field
				//put the received field into the message control ID field
				
				pHL7Message = pHL7Message.trim();
									
				HL7DocLine MSH = new HL7DocLine(new HL7Decoder(pHL7Message),pHL7Message);
				
				String tmp = MSH.getFieldValue(2);
				// Fields 2 and 4, and 3 and 5, are swapped so the acknowledgement is addressed
				// back to the sender.
				MSH.setFieldValue(MSH.getFieldValue(4), 2);
				MSH.setFieldValue(tmp, 4);
				
				tmp = MSH.getFieldValue(3);
				MSH.setFieldValue(MSH.getFieldValue(5), 3);			
				MSH.setFieldValue(tmp, 5);
			
				MSH.setFieldValue("ACK", 8);
				MSH.setFieldValue("NE",14);
				
				HL7DocLine MSA = new HL7DocLine(new HL7Decoder(pHL7Message),"MSA");
				MSA.setFieldValue("AA", 1);
				// The second MSA field echoes MSH field 9 from the incoming message.
				MSA.setFieldValue(MSH.getFieldValue(9), 2);
								
				ackMessage = ackMessage.append((char) START_OF_BLOCK ).append(MSH.getEncodedLineWithAnyEdits()).append((char) CARRIAGE_RETURN )
						.append(MSA.getEncodedLineWithAnyEdits()).append((char) CARRIAGE_RETURN ).append((char) END_OF_BLOCK).append((char) CARRIAGE_RETURN); 
		  }
			catch(Exception e)
				{
					String errMsg = e.getMessage();					
					// The error text is cut to its first 49 characters; a null message would fail
					// here.
					if(errMsg.length() > 50){
						
						errMsg = errMsg.substring(0, 49);
					}
					
					ackMessage = ackMessage.append((char) START_OF_BLOCK).append("MSA|AE|" + errMsg).append((char) CARRIAGE_RETURN)
							.append((char) END_OF_BLOCK).append((char) CARRIAGE_RETURN);
				
				}
			
			 for(String s : ackMessage.toString().split("\r"))
			 {
				 System.out.println(s); 
			 }
			return ackMessage;
		}
		
	    
	    private static StringBuffer sendMessageGetResponse(final String msg, final PrintWriter oos, final BufferedReader ois) {
    	
	        String message = null;
	        StringBuffer pResult = new StringBuffer();
	        
	    	// Each message is framed as character 11, the text, character 28, character 13.
	    	oos.write((char)11 + msg + (char)28 + (char)13);
	        oos.flush();
	        
	        try {
				message = ois.readLine();
				while ((message != null))
		        {
		            System.out.println("Message : " + message);
		            pResult.append(message);
		            // A line holding only character 28 marks the end of the framed reply; the end
		            // of the stream also stops reading.
		            if(message.length() == 1 && message.charAt(0) == 28)
		            {
		            	break;
		            }
		            else
		            {
		            	message = ois.readLine();
		            }
		            
		        }
			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				logger.error(sw.toString());
			}
	        
	        
	        return pResult; 
	        	      
	    }
	    
		public static synchronized ConfigDocument getBootstrapConfig() throws ConfigSettingsException {
			ConfigDocument bootstrapConfig = null;
	    	
	    	// The local variable is always null here, so a new ConfigDocument is built on every
	    	// call.
	    	if (bootstrapConfig == null)
	    	  bootstrapConfig = new ConfigDocument(new ConfigSourceFile("SocketClientConfiguration.txt"));
			    	    	
	    	return bootstrapConfig;
	    }
		
		private static void getHL7Files(String pPath) throws IOException{

			File file = new File(pPath);
			// list returns null when the path is not a readable directory; that round then fails
			// with an IOException, which main logs before polling again.
			String[] files = file.list();
			if (files == null)
				throw new IOException("Cannot read the folder " + pPath);
			for (int fileInList = 0;fileInList < files.length;fileInList++){
				// Only names ending in .HL7 or .TXT are taken, in any case.
				if(files[fileInList].toUpperCase().endsWith(".HL7") || files[fileInList].toUpperCase().endsWith(".TXT"))
				{
					DocumentAttachmentManager.instance().Add(files[fileInList], readFileAsString(pPath+"//"+files[fileInList]));
				}
			}
		}
		
		private static String readFileAsString(String filePath) throws java.io.IOException{
            StringBuffer fileData = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(
                    new FileReader(filePath));
            char[] buf = new char[1024];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                // Every chunk is kept whole, carriage returns included.
                fileData.append(buf, 0, numRead);
                buf = new char[1024];
            }
            reader.close();
            return fileData.toString();
    }

	 public static void stop(String[] args)
	 {
		 System.exit(1);
	 }
	  		
}
