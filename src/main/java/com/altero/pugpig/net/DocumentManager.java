/*
 * A process-wide registry of catalog entries keyed by identifier that keeps insertion order; reads
 * return a copy, so a caller can iterate while another thread adds.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.NotificationCenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The catalog entries known to the store providers; adding one posts OPDSChangedNotification.
 */
public class DocumentManager {
    public static final String OPDSChangedNotification = "KGOPDSChangedNotification";
    private static final DocumentManager shared = new DocumentManager();
    private final Map<String, Document> documents = new LinkedHashMap<>();

    public static DocumentManager sharedManager() {
        return shared;
    }

    public synchronized Iterable<Document> documents() {
        return new ArrayList<>(documents.values());
    }

    public void addDocument(Document document) {
        synchronized (this) {
            // A duplicate identifier is ignored and posts nothing, so the first entry stays.
            if (documents.containsKey(document.identifier())) return;
            documents.put(document.identifier(), document);
        }
        // Posted after the lock is released, so observers do not run while this manager is locked.
        NotificationCenter.postNotification(OPDSChangedNotification, this, null);
    }
}
