package Settings;

/**
 * Lazy singleton giving access to the file-based bootstrap settings and the CouchDB-based working
 * settings.
 */
public class SocketClientConfiguration {
    private static SocketClientConfiguration mSocketClientConfiguration = null;
    private ConfigDocument mConfiguration = null;

    public static SocketClientConfiguration instance() {            
        // Not synchronized, so two threads calling at once can each build an instance.
        if (mSocketClientConfiguration == null) {
            mSocketClientConfiguration = new SocketClientConfiguration();
        }
        return mSocketClientConfiguration;
    }

    private SocketClientConfiguration() {}

    private ConfigDocument getWorkingConfig() throws ConfigSettingsException {
        // A local variable, so the null check always passes and each call reads the bootstrap file
        // again and reconnects to CouchDB.
        ConfigDocument mWorkingCofig = null;
        if (mWorkingCofig == null) {
            String couchDatabaseName = getBootstrapConfig().getString(
                    "CouchDatabaseName");
            System.out.println("Couch Database name -" + couchDatabaseName);
            String couchIP = getBootstrapConfig().getString("CouchIP");
            Integer couchPort = getBootstrapConfig().getInt("CouchPort");

            // Connection details come from the bootstrap file; the working settings live in the
            // document named ServerSocketConfig.
            mWorkingCofig = new ConfigDocument(new ConfigSourceCouchDB(
                    couchIP, couchPort, couchDatabaseName,
                    "ServerSocketConfig"));
        }

        return mWorkingCofig;
    }

    public synchronized ConfigDocument getBootstrapConfig()
            throws ConfigSettingsException {
        // Local, so every call rereads the file and may rewrite it with defaults.
        ConfigDocument mBootstrapConfig = null;
        if (mBootstrapConfig == null) {
            mBootstrapConfig = new ConfigDocument(new ConfigSourceFile(
                    "SocketClientConfiguration.txt"));
        }
        return mBootstrapConfig;
    }


}
