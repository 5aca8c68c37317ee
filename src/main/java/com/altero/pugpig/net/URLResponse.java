package com.altero.pugpig.net;

/**
 * The status of an HTTP answer.
 */
public class URLResponse {
    public final int statusCode;

    /**
     * Only the downloader creates these; it holds the status and no headers or body.
     */
    URLResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
