public class DirectorySender {
	
	private static DirectorySender mDirectorySender=null;
	
	/**
	 * This accessor is static, as the constructor is private: every caller gets the one cached
	 * instance.
	 */
	public static DirectorySender Instance()
	{
		if (mDirectorySender==null)
		{
			mDirectorySender = new DirectorySender();
			
		}
		return mDirectorySender;
	}
	

	private DirectorySender() {
		
	}

}
