/*
 * Holds one JSON settings document read from a ConfigSource as a parsed map, with typed getters
 * and setters over its top-level keys. The constructor parses the source text, then merges in the
 * source's defaults for any missing key. Each put method writes into the in-memory map and, when
 * it judges the value changed, serializes the whole map back through the same source. The source
 * is therefore read once and rewritten on each change.
 */
import Settings.ConfigSettingsException;
import Settings.ConfigSource;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.svenson.JSON;
import org.svenson.JSONParser;

public class CouchDBDocument {
	  private ConfigSource mConfigSource;
	  /**
	   * Root of the parsed document; every accessor casts it to Map, so the source text must hold
	   * a JSON object.
	   */
	  private Object mDocument = null;


		  //parses the source document and fills in missing default values
		  public CouchDBDocument(ConfigSource pConfigSource) throws ConfigSettingsException {
		    mConfigSource = pConfigSource;	   
		    String sourceDoc = mConfigSource.getDocument();
		    JSONParser p = new JSONParser();
		    mDocument = p.parse(sourceDoc);
		    // Defaults are merged only after parsing, since SetDefaults reads and fills mDocument.
		    SetDefaults();
		  }
		  public Integer getInt(String pKey){
			    // Whole numbers come back from the parser as Long; a missing key returns null.
			    Long iResult = (Long)((Map)mDocument).get(pKey);
			    return iResult == null ? null : iResult.intValue();
		  }
		  @SuppressWarnings("unchecked")
		public HashMap<String,Object> getMap(String pKey){
			    return (HashMap<String,Object>)((Map)mDocument).get(pKey);
		  }
		  public void putInt(String pKey, Integer pValue) throws ConfigSettingsException{
		    if (getInt(pKey) != pValue){
		      ((Map)mDocument).put(pKey, pValue.longValue());
		      SaveChanges();
		    }  
		  }
		  public String getString(String pKey){
		    return (String)((Map)mDocument).get(pKey);
		  }
		  public void putString(String pKey, String pValue) throws ConfigSettingsException{
		    if (getString(pKey) != pValue){
		      ((Map)mDocument).put(pKey, pValue);
		      SaveChanges();
		    }
		  }
		  public Date getDate(String pKey){
		    Object val = ((Map)mDocument).get(pKey);
		    if (val instanceof Date)
		      return (Date)val;
		    else if (val instanceof HashMap<?,?>) {
		      @SuppressWarnings("unchecked")
			HashMap<String,Object> value = (HashMap<String,Object>)val;
		      // A map value is read as a time of day: the calendar starts at the current moment
		      // and only the hours, minutes and seconds present are overwritten. For example,
		      // {"hours": 8, "minutes": 30} gives today at 08:30, keeping the current seconds and
		      // milliseconds.
		      Calendar cal = new GregorianCalendar();
		      if (value.containsKey("hours"))
		        cal.set(Calendar.HOUR_OF_DAY, ((Number)value.get("hours")).intValue());
		      if (value.containsKey("minutes"))
		        cal.set(Calendar.MINUTE, ((Number)value.get("minutes")).intValue());
		      if (value.containsKey("seconds"))
		        cal.set(Calendar.SECOND, ((Number)value.get("seconds")).intValue());
		      
		      
		      return cal.getTime();
		    } else
		      return null;
		  }
		  public void putDate(String pKey, Date pValue) throws ConfigSettingsException{
		    if (getDate(pKey) != pValue){
		      ((Map)mDocument).put(pKey, pValue);
		      SaveChanges();
		    }  
		  }
		  public Double getDouble(String pKey){
		    Object val = ((Map)mDocument).get(pKey);
		    // Parsed numbers may arrive as BigDecimal for decimals or Long for whole numbers; both
		    // are widened to Double, and anything else is cast directly, so a missing key gives
		    // null.
		    if (val instanceof BigDecimal)
		      return ((BigDecimal)val).doubleValue();
		    else if (val instanceof Long)
		      return ((Long)val).doubleValue();
		    else
		      return (Double)val;
		  }
		  public void putDouble(String pKey, Double pValue) throws ConfigSettingsException{
		    if (getDouble(pKey) != pValue){
		      ((Map)mDocument).put(pKey, pValue);
		      SaveChanges();
		    }  
		  }
		  /**
		   * The whole document, not just the changed key, is serialized and handed to the source.
		   */
		  private void SaveChanges() throws ConfigSettingsException{
		    mConfigSource.putDocument(JSON.defaultJSON().forValue(mDocument));
		  }
		  @SuppressWarnings("unchecked")
		private void SetDefaults() throws ConfigSettingsException{
		    Map<String,Object> defaults = mConfigSource.getDefaults(); 
		    
		    boolean hasChanges = false;
		    
		    // Only keys absent from the document are added and present values are kept. For
		    // example, defaults {a:1, b:2} over document {a:5} add b:2, leave a at 5, and save
		    // once.
		    for(String key : defaults.keySet()) {
		        
		    	// When parsing gave null, no defaults are added and nothing is saved.
		    	if(mDocument!=null)
		    	{
		  		      if (! ((Map)mDocument).containsKey(key)){
				          hasChanges = true;
				          ((Map)mDocument).put(key, defaults.get(key));
				        }
		    	}
		      
		    }
		  
		    if (hasChanges)
		      SaveChanges();
		  }
}
