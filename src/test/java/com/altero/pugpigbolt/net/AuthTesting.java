package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import com.altero.contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test helper: answers of the stand-in server's handlers, and waiting for the app. */
public class AuthTesting {
    /**
     * Grants only news-top and a user name of Reader; tests assert both.
     */
    public static final String SUBSCRIBER = "<subscription state=\"active\"><issues><issue>news-top</issue></issues>"
            + "<userinfo><category scheme=\"http://schema.pugpig.com/user/name\" term=\"Reader\"/></userinfo></subscription>";

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no response body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Starts the stand-in server, waiting (up to 2 minutes) while another test run holds its port. */
    public static ContentServer server(File root) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return ContentServer.start(root);
            } catch (BindException e) {
                // 240 tries × 500 ms = 120 s, after which the BindException goes to the caller.
                if (i == 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper until the condition holds (at most about 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, so about 5 s plus idle time. The final
        // assert fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
