/*
 * Opens the asset, reads it as UTF-8 in one piece, and closes it through try-with-resources.
 */
package utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads a text file from the app's assets; "" when it is missing or unreadable.
 */
public class AssetReader {
    public static String readText(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream; an empty file has no token and gives "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
