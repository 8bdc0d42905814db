package org.zenvitor.db;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Response;

/**
 * Enables the registration of custom event handlers to get notified about
 * specific database actions.
 */
public interface DatabaseEventHandler {
    void creatingDocument(Database database, Object document) throws Exception;

    void createdDocument(Database database, Object document, Response response);

    void updatingDocument(Database database, Object document) throws Exception;

    void updatedDocument(Database database, Object document, Response response);

    void deletingDocument(Database database, String id, String revision)
            throws Exception;

    void deletedDocument(Database database, String id, String revision,
            Response response);
}
