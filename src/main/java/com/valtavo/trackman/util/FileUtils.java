/*
 * save writes a whole string as UTF-8 over any earlier content of a private file, and read decodes
 * it the same way, so a value round-trips by name.
 */
package com.valtavo.trackman.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text files in the app's private storage.
 */
public class FileUtils {

    public static void save(Context context, String name, String data) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged at verbose level and the caller is not told.
            Log.v("EX", "save " + name + ": " + e);
        }
    }

    /**
     * The file's text, or null when there is no such file.
     */
    public static String read(Context context, String name) {
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops at end of stream (-1); an IOException midway also gives null rather
            // than partial text.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
