/*
 * Lazily created singleton that gives access to two configuration documents. The bootstrap
 * document lives in a local file and holds the CouchDB connection settings. The working document
 * is stored in CouchDB under the id "ServerSocketConfig" and is built from those settings. Each
 * call builds a new ConfigDocument, which re-reads its source, because the local variables start
 * as null.
 */
package Settings;

public class SocketClientConfiguration {
    private static SocketClientConfiguration mSocketClientConfiguration = null;
    private ConfigDocument mConfiguration = null;

    public static SocketClientConfiguration instance() {            
        if (mSocketClientConfiguration == null) {
            mSocketClientConfiguration = new SocketClientConfiguration();
        }
        return mSocketClientConfiguration;
    }

    private SocketClientConfiguration() {}

    private ConfigDocument getWorkingConfig() throws ConfigSettingsException {
        ConfigDocument workingConfig = null;
        if (workingConfig == null) {
            // Each getBootstrapConfig() call rereads the file, so this method reads it three
            // times.
            String couchDatabaseName = getBootstrapConfig().getString(
                    "CouchDatabaseName");
            System.out.println("Couch Database name -" + couchDatabaseName);
            String couchIP = getBootstrapConfig().getString("CouchIP");
            // CouchPort must be a whole JSON number, since getInt casts it to Long.
            Integer couchPort = getBootstrapConfig().getInt("CouchPort");

            workingConfig = new ConfigDocument(new ConfigSourceCouchDB(
                    couchIP, couchPort, couchDatabaseName,
                    "ServerSocketConfig"));
        }

        return workingConfig;
    }

    public synchronized ConfigDocument getBootstrapConfig()
            throws ConfigSettingsException {
        ConfigDocument bootstrapConfig = null;
        if (bootstrapConfig == null) {
            bootstrapConfig = new ConfigDocument(new ConfigSourceFile(
                    "SocketClientConfiguration.txt"));
        }
        return bootstrapConfig;
    }


}
