/*
 * Finds the app's cache directory for recording scratch files, creating it if needed, and deletes
 * leftover scratch files from it at most once a minute.
 */
package com.jalvivia.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheFiles {
    private static long lastCleanTime = 0;
    public static String getCacheDir(Context context) {
        if (context == null) {
            // Callers that append a file name then get a path starting at the root, e.g.
            // "/1234cache.xmv".
            return "";
        }
        String extPath = "/cache";
        String path = "";
        // External app storage is preferred when it is mounted; otherwise the internal files
        // directory plus "/cache" is used, and it is created if missing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = context.getExternalFilesDir(extPath).getAbsolutePath();
        } else {
            path = context.getFilesDir() + File.separator + extPath;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }
    public static void clearOldCache(final String folder) {
        // A call within 60000 ms of the last cleaning pass does nothing, even for another folder,
        // because lastCleanTime is shared static state.
        if (System.currentTimeMillis() - lastCleanTime > 60 * 1000) {
            lastCleanTime = System.currentTimeMillis();
            File folderFile = new File(folder);
            File[] files = folderFile.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String name = files[i].getAbsolutePath();
                    if (name.endsWith("cache.xma")) {
                        files[i].delete();
                    } else if (name.endsWith("cache.xmv")) {
                        files[i].delete();
                    } else if (name.endsWith("cache.mp4")) {
                        files[i].delete();
                    }
                }
            }
        }
    }
}
