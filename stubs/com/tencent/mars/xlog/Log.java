// Stands in for Tencent Mars xlog's Log (com.tencent.mars:mars-xlog): the registry does not serve it
// and it is native code. Appends plain text lines to one file; with the console open it also hands
// them to android.util.Log. Only the members the app calls.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    private static Writer out;
    private static boolean console;
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** Opens (appends to) dir/prefix_yyyyMMdd.xlog. */
    public static synchronized void appenderOpen(String dir, String prefix) throws IOException {
        appenderClose();
        File d = new File(dir);
        d.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        out = new FileWriter(new File(d, prefix + "_" + day + ".xlog"), true);
    }

    public static void setConsoleLogOpen(boolean open) {
        console = open;
    }

    public static void d(String tag, String msg) {
        write(android.util.Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        write(android.util.Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        write(android.util.Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        write(android.util.Log.ERROR, "E", tag, msg);
    }

    public static synchronized void appenderClose() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }

    private static synchronized void write(int priority, String level, String tag, String msg) {
        if (console) android.util.Log.println(priority, tag, msg);
        if (out == null) return;
        try {
            // Each line is written as plain text and flushed at once. Mars xlog instead buffers
            // through mmap and writes compressed, optionally encrypted records.
            out.write(TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            out.flush();
        } catch (IOException ignored) {
        }
    }
}
