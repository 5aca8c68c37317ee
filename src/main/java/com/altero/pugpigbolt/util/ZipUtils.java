/*
 * Extracts a zip stream into a directory after deleting whatever was there, and refuses any entry
 * whose canonical path lands outside it. Extraction stops at the first such entry or read failure,
 * and returns false.
 */
package com.altero.pugpigbolt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archives.
 */
public class ZipUtils {
    /**
     * Unzips the stream into destDir, replacing whatever it held. Returns false when the stream
     * is not a readable zip or an entry would land outside destDir.
     */
    public static boolean unzip(InputStream in, File destDir) {
        FileUtils.deleteRecursively(destDir);
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // The trailing separator stops a sibling such as "dest2" from passing the prefix check
            // for "dest". An entry named "../x" resolves outside the root and is refused.
            String root = destDir.getCanonicalPath() + File.separator;
            boolean any = false;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(destDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // The parent directories are created here because a zip need not list
                    // directory entries before their files.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = zip.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                any = true;
            }
            // A zip with no entries also returns false.
            return any;
        } catch (IOException e) {
            return false;
        }
    }
}
