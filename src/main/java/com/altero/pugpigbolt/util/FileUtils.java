package com.altero.pugpigbolt.util;

import java.io.File;

/**
 * File path helpers.
 */
public class FileUtils {
    /** base + "/" + name with exactly one slash between them. */
    public static String appendPath(String base, String name) {
        // Strips at most one slash from each side. ("a/", "/b") gives "a/b", but "a//" gives
        // "a//b".
        String head = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String tail = name.startsWith("/") ? name.substring(1) : name;
        return head + "/" + tail;
    }

    /** Deletes the file, or the directory with all it holds. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Also true when the file never existed. If a child survives, its directory's delete fails
        // and this returns false.
        return file.delete() || !file.exists();
    }
}
