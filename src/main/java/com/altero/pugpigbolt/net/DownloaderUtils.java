package com.altero.pugpigbolt.net;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloaderUtils {
    /**
     * Reads the whole body as a string and closes the response, also when reading fails.
     */
    public static String getBodyFromResponse(Response response) throws IOException {
        try {
            ResponseBody body = response.body();
            // No body gives an empty string, not null.
            return body != null ? body.string() : "";
        } finally {
            response.close();
        }
    }
}
