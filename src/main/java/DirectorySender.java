public class DirectorySender {
	
	private DirectorySender mDirectorySender=null;
	
	/**
	 * This accessor is an instance method on a private field, so each object holds its own cached
	 * copy.
	 */
	public DirectorySender Instance()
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
