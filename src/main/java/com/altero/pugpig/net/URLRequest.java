package com.altero.pugpig.net;

import java.net.URL;

/**
 * An HTTP request: URL, method, body and a timeout. Answers are never cached, so the cache
 * flag has no effect.
 */
public class URLRequest {
    final URL url;
    final int timeoutSeconds;
    /**
     * The body stays null unless set; the downloader sends it form-encoded.
     */
    String method = "GET";
    byte[] body;

    /**
     * Defaults to a 60 second timeout.
     */
    public URLRequest(URL url) {
        this(url, true, 60);
    }

    public URLRequest(URL url, boolean useCaches, int timeoutSeconds) {
        this.url = url;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setHTTPMethod(String method) {
        this.method = method;
    }

    public void setHTTPBody(byte[] body) {
        this.body = body;
    }
}
