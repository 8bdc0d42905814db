import java.util.HashMap;

/**
 * This class manages the attachment and document ID in a hashmap
 */
public class DocumentAttachmentManager {
	
	
	/**
	 * Keys are document IDs or file names; values are the message text to send.
	 */
	private  HashMap<String,String> mDocumentAttachmentMap = new HashMap<String,String>();
	
	private static DocumentAttachmentManager  mDocumentAttachmentManager=null;
	
	public HashMap<String, String> getmDocumentAttachmentMap()
	{
		return mDocumentAttachmentMap;
	}

	private DocumentAttachmentManager()
	{
		
	}
	
	public static DocumentAttachmentManager instance()
	{
		if(mDocumentAttachmentManager==null)
		{				
				mDocumentAttachmentManager = new DocumentAttachmentManager();
		}
		return mDocumentAttachmentManager;
	}
	
	

	/**
	 * This method adds a attachement corresponding to the document ID.
	 * 
	 * @param pDocumentID
	 * @param pAttachment
	 */
	public void Add(String pDocumentID,String pAttachment)
	{
		// A null ID is ignored; a repeated ID replaces the earlier attachment.
		if(pDocumentID!=null)
		{			
			mDocumentAttachmentMap.put(pDocumentID, pAttachment);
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
