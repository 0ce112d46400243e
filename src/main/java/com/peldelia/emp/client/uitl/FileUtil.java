/*
 * Reads whole files into memory, choosing by path shape: a leading "/" reads from disk, anything
 * else from the asset manager. No I/O failure escapes read().
 */
package com.peldelia.emp.client.uitl;

import com.peldelia.emp.client.debug.Log;
import com.peldelia.emp.client.manager.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files: an absolute path from the file system, any other path from assets/.
 */
public class FileUtil {

    public static boolean isFileExist(String path) {
        // Returns false for null, for a missing path and for a directory; it checks only the file
        // system, never assets/.
        return path != null && new File(path).isFile();
    }

    /** The file's bytes; empty when it cannot be read. */
    public static byte[] read(String path) {
        // An asset path needs ResourceManager.init to have run; try-with-resources closes the
        // stream on every exit.
        try (InputStream in = path.startsWith("/") ? new FileInputStream(path)
                : ResourceManager.getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("FileUtil", "cannot read " + path + ": " + e);
            // Returns an empty array rather than null, so ImageUtil.getBitmapFromSrc can use
            // data.length without a null check.
            return new byte[0];
        }
    }
}
