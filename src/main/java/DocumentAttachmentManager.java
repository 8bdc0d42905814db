import java.util.HashMap;

/**
 * This class manages the attachment and document ID in a hashmap
 */
public class DocumentAttachmentManager {
	
	
	/**
	 * Keys are document IDs or file names; values are the message text to send.
	 */
	private  HashMap<String,String> mDocumentAttachmentMap = new HashMap<String,String>();
	
	private static DocumentAttachmentManager  DocumentAttachmentManager=null;
	
	public HashMap<String, String> getmDocumentAttachmentMap()
	{
		return mDocumentAttachmentMap;
	}

	private DocumentAttachmentManager()
	{
		
	}
	
	public static DocumentAttachmentManager instance()
	{
		if(DocumentAttachmentManager==null)
		{				
				DocumentAttachmentManager = new DocumentAttachmentManager();
		}
		return DocumentAttachmentManager;
	}
	
	

	/**
	 * This method adds a attachement corresponding to the document ID.
	 * 
	 * @param pDocumentID
	 * @param mAttachment
	 */
	public void Add(String pDocumentID,String mAttachment)
	{
		// A null ID is ignored; a repeated ID replaces the earlier attachment.
		if(pDocumentID!=null)
		{			
			mDocumentAttachmentMap.put(pDocumentID, mAttachment);
		}
	}
	
	/**
	 * This method Removes the attachment from the hashmap.
	 * 
	 * @param pDocumentID
	 */
	public void Remove(String pDocumentID)
	{
		if(pDocumentID!=null)
		{
			
			mDocumentAttachmentMap.remove(pDocumentID);
		}
	}
	
	/**
	 * Cleared before each CouchDB read and after each send pass, so entries never carry across
	 * polling rounds.
	 */
	public void clearAllDocuments()
	{
		mDocumentAttachmentMap.clear();
	}
	
	
}
