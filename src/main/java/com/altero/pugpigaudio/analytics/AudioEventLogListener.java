package com.altero.pugpigaudio.analytics;

/**
 * Receives the audio module's debug and error log lines.
 */
public interface AudioEventLogListener {
    /**
     * Progress lines, such as an item queued or loading.
     */
    void logD(String s);

    /**
     * Failures to load or play an item.
     */
    void logE(String s);
}
