import java.util.HashMap;

public class BeanCounter {
	private static BeanCounter mBeanCounter = null;
	private HashMap<String, Integer> mCounters = new HashMap<String, Integer>();

	public static synchronized BeanCounter instance(){
		if (mBeanCounter == null)
			mBeanCounter = new BeanCounter();
			
		return mBeanCounter;
	}
	
	public void add(String pKey){
		add(pKey, 1);
	}
	
	@Override
	public String toString(){
		String rval = "";
		synchronized(mCounters){
			for (String key : mCounters.keySet()){
				// Each entry ends with character 13 then character 11, so the result is never
				// empty-separated by a plain newline.
				rval += key + " " + mCounters.get(key) + (char)13 + (char)11;
			}
		}
		return rval;
	}
	
	public void add(String pKey, int pAmount){
		// Locking on the map makes the check-then-put atomic for callers of add and get, and
		// toString reads under the same lock.
		synchronized(mCounters){
			if (mCounters.containsKey(pKey))
				mCounters.put(pKey, mCounters.get(pKey)+pAmount); else
					mCounters.put(pKey, pAmount);
		}
	}
	
	/**
	 * A missing key reads as 0, never null.
	 */
	public Integer get(String pKey){
		synchronized(mCounters){
			if (mCounters.containsKey(pKey))
				return mCounters.get(pKey);
			else
				return 0;
		}
	}
}
