/*
 * Keeps the bootstrap configuration document in a local file named at construction. Reading maps
 * the whole file into memory and decodes it with the platform's default charset. A missing file is
 * first written as "{}" and "{}" is returned. Writes replace the file's contents, and any I/O
 * failure is rethrown wrapped in ConfigSettingsException.
 */
package Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;

public class ConfigSourceFile implements ConfigSource
{
	String mName;

	public ConfigSourceFile(String pName)
	{
		mName = pName;
		return;
	}

	private static String readFile(String path) throws IOException
	{
		FileInputStream stream = new FileInputStream(new File(path));
		try
		{
			FileChannel fc = stream.getChannel();
			// Maps the full file read-only; the stream is closed in the finally block, and the
			// decoded string is built before that.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
					fc.size());
			/* Instead of using default, pass in a decoder. */
			return Charset.defaultCharset().decode(bb).toString();
		}
		finally
		{
			stream.close();
		}
	}
	private static void writeFile(String pFileName, String pData)
			throws IOException
	{
		FileOutputStream outputFile = null;
		File aFile = new File(pFileName);
		// Passing false truncates any existing contents rather than appending.
		outputFile = new FileOutputStream(aFile, false);
		try
		{
			FileChannel outChannel = outputFile.getChannel();
			// getBytes() encodes with the platform default charset, the same charset readFile
			// decodes with.
			outChannel.write(ByteBuffer.wrap(pData.getBytes()));
		}
		finally
		{
			outputFile.close();
		}
		return;

	}

	@Override
	public String getDocument() throws ConfigSettingsException
	{
		try
		{
			File f = new File(mName);
			if (!f.exists())
			{
				putDocument("{}");
				return "{}";
			}
			else
				return readFile(mName);
		}
		catch (Exception e)
		{
			throw new ConfigSettingsException(e);
		}
	}

	@Override
	public void putDocument(String pJSONString) throws ConfigSettingsException
	{
		try
		{
			writeFile(mName, pJSONString);
		}
		catch (Exception e)
		{
			throw new ConfigSettingsException(e);
		}
		return;
	}

	@Override
	public HashMap<String, Object> getDefaults()
	{
		// These are the CouchDB connection settings that SocketClientConfiguration reads back.
		// Numbers are long so getInt can cast them.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("CouchDatabaseName", "cw_socket_db");
		map.put("CouchIP", "localhost");
		map.put("CouchPort", (long) 5984);
		// Stores the file's own name as the document name.
		map.put("DocName", mName);
		map.put("CouchDBUserName", "");
		map.put("CouchDBPassword", "");
		map.put("PollingFrequency", (long) 30);	
		map.put("HL7FilePath", "");
		map.put("ReadFromDisk", (long) 0);
		map.put("OutgoingServerIPAddress", "");
		map.put("OutgoingServerPort", (long) 0);
		return map;
	}
}
