/*
 * Wraps one file so that its text is replaced whole or not at all, through Android's AtomicFile.
 * read and write lock on the store object, so calls through the same instance never overlap. A
 * failed write leaves the earlier contents in place and is not reported to the caller. A failed
 * read shows up only as a null result.
 */
package com.altero.pugpigbolt.io;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small text file, written atomically. read() gives null when the file is missing or unreadable.
 */
public class TextStore {
    private final File file;

    public TextStore(File file) {
        this.file = file;
    }

    /**
     * Decodes the whole file as UTF-8. Any IOException, such as a missing file, gives null, so
     * callers can't tell a missing file from an unreadable one.
     */
    public synchronized String read() {
        try {
            return new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The new text goes to a side file, which becomes the real file only when finishWrite
     * succeeds.
     */
    public synchronized void write(String text) {
        // Creates any missing parent directories first, because AtomicFile cannot create its side
        // file in a directory that does not exist.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomicFile.startWrite();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // out is null when startWrite itself threw, and then there is no side file to discard.
            // Otherwise failWrite drops the partial side file and the old contents stay.
            if (out != null) {
                atomicFile.failWrite(out);
            }
        }
    }
}
