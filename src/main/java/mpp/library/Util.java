/*
 * Static helpers shared across the library. They convert between bytes and hex strings and close
 * sockets and HTTP connections in the background on a cached thread pool. They also format dates,
 * times and durations, read typed Gson fields with fallbacks to defaults, and read and write
 * streams. The nested Log class wraps android.util.Log. Every call is mirrored to an optional
 * PrintStream; debug, info and verbose output reaches Android only while debugging is on for the
 * tag, whereas error, warning and wtf calls always reach it.
 */
package mpp.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Util {
    public static final String COPYRIGHT = "Copyright (c) 2021. Copyright for Example Suite, all rights reserved.";
    public static final String MPP_URL = "http://suite.example/";
    public static final String NOT_READY = "Not Ready";
    /**
     * Both formatters are created lazily on first use and then shared by every caller.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;
    /**
     * Close work runs here so callers return at once; the cached pool creates threads as needed
     * and reuses idle ones.
     */
    private static ExecutorService closer = Executors.newCachedThreadPool();

    /**
     * Masks to the low 8 bits, then pads by prefixing "00" and keeping the last two characters: -1
     * gives 0xff, so "00ff" becomes "ff", and 10 gives "00a", which becomes "0a". The letters are
     * lowercase.
     */
    public static String asByte(int value) {
        String padded = "00" + Integer.toHexString(value & 0xFF);
        return padded.substring(padded.length() - 2);
    }

    /**
     * Returns before the socket is closed; the close happens later on a pool thread, and any error
     * is discarded.
     */
    public static void close(final ServerSocket socket) {
        if (socket == null)
            return;
        closer.execute(new Runnable() {
            public void run() {
                try {
                    if (!socket.isClosed())
                        socket.close();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Input shutdown, output shutdown and close each have their own try, so a failure in one step
     * still lets the later steps run.
     */
    public static void close(final Socket socket) {
        if (socket == null)
            return;
        closer.execute(new Runnable() {
            public void run() {
                try {
                    if (!socket.isInputShutdown())
                        socket.shutdownInput();
                } catch (Throwable e) {
                }

                try {
                    if (!socket.isOutputShutdown())
                        socket.shutdownOutput();
                } catch (Throwable e) {
                }

                try {
                    if (!socket.isClosed())
                        socket.close();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * An exception anywhere in the first block skips that block's remaining steps, for example the
     * error stream when getInputStream throws, but disconnect always runs in its own try.
     */
    public static void closeConnection(final HttpURLConnection conn) {
        if (conn == null)
            return;
        closer.execute(new Runnable() {
            public void run() {
                try {
                    closeInputStream(conn.getInputStream());
                    closeInputStream(conn.getErrorStream());
                    OutputStream os = conn.getOutputStream();
                    if (os != null)
                        os.close();
                } catch (Throwable e) {
                }
                try {
                    conn.disconnect();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Reads every remaining byte before closing; any failure during the read or the close is
     * discarded.
     */
    private static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                while (is.read() != -1) {
                }
                is.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Uses the default time zone, through a formatter shared across calls.
     */
    public static String formatDate(long time) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        }
        return dateFormat.format(new Date(time));
    }

    /**
     * Puts the time first, then the date, joined by " on ".
     */
    public static String formatDateTime(long time) {
        return formatTime(time) + " on " + formatDate(time);
    }

    public static String formatTime(long time) {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        }
        return timeFormat.format(new Date(time));
    }

    /**
     * The layout comes from the default locale's time style rather than a fixed pattern, so a
     * 12-hour clock appears only where that locale uses one.
     */
    public static String formatTime12hr(long time) {
        DateFormat formatter = DateFormat.getTimeInstance();
        return formatter.format(new Date(time));
    }

    /**
     * Enum overloads use the constant's toString as the field name, for example Fields.name.
     */
    public static int get(JsonObject json, Enum<?> field, int defValue) {
        return get(json, field.toString(), defValue);
    }

    /**
     * Falls back to defValue when json is null, the field is absent, or its value is JSON null. It
     * also does so when the text does not parse as a number: {"n":"12"} gives 12, but {"n":"x"}
     * gives defValue. Only NumberFormatException is caught.
     */
    public static int get(JsonObject json, String field, int defValue) {
        int value = defValue;
        try {
            if (json != null && json.has(field) && !json.get(field).isJsonNull())
                value = json.get(field).getAsInt();
        } catch (NumberFormatException e) {
        }
        return value;
    }

    public static long get(JsonObject json, Enum<?> field, long defValue) {
        return get(json, field.toString(), defValue);
    }

    public static long get(JsonObject json, String field, long defValue) {
        long value = defValue;
        try {
            if (json != null && json.has(field) && !json.get(field).isJsonNull())
                value = json.get(field).getAsLong();
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Boxed type, so a null default can be passed through; this variant has no Enum overload.
     */
    public static Double get(JsonObject json, String field, Double defValue) {
        Double value = defValue;
        try {
            if (json != null && json.has(field) && !json.get(field).isJsonNull())
                value = json.get(field).getAsDouble();
        } catch (NumberFormatException e) {
        }
        return value;
    }

    public static Float get(JsonObject json, Enum<?> field, Float defValue) {
        return get(json, field.toString(), defValue);
    }

    public static Float get(JsonObject json, String field, Float defValue) {
        Float value = defValue;
        try {
            if (json != null && json.has(field) && !json.get(field).isJsonNull())
                value = json.get(field).getAsFloat();
        } catch (NumberFormatException e) {
        }
        return value;
    }

    public static String get(JsonObject json, Enum<?> field) {
        return get(json, field.toString());
    }

    public static String get(JsonObject json, Enum<?> field, String defValue) {
        return get(json, field.toString(), defValue);
    }

    public static String get(JsonObject json, String field) {
        return get(json, field, (String) null);
    }

    /**
     * Catches nothing; a numeric or boolean primitive comes back as its text.
     */
    public static String get(JsonObject json, String field, String defValue) {
        String value = defValue;
        if (json != null && json.has(field) && !json.get(field).isJsonNull())
            value = json.get(field).getAsString();
        return value;
    }

    public static boolean get(JsonObject json, Enum<?> field, boolean defValue) {
        return get(json, field.toString(), defValue);
    }

    /**
     * Unlike the numeric readers, this one catches only ClassCastException.
     */
    public static boolean get(JsonObject json, String field, boolean defValue) {
        boolean value = defValue;
        try {
            if (json != null && json.has(field) && !json.get(field).isJsonNull())
                value = json.get(field).getAsBoolean();
        } catch (ClassCastException e) {
        }
        return value;
    }

    /**
     * Takes two hex characters per byte and ignores a trailing odd character. Values above 7f wrap
     * through byteValue, so "0aff" gives {10, -1}. Characters that are not hex throw
     * NumberFormatException.
     */
    public static byte[] getBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int idx = 0; idx < bytes.length; idx++) {
            String hexByte = hexString.substring(2 * idx, 2 * idx + 2);
            bytes[idx] = Integer.valueOf(hexByte, 16).byteValue();
        }
        return bytes;
    }

    /**
     * Larger units appear only when nonzero, but seconds always appear. 90061 gives 86400 → "1d",
     * then 3661 → "1h", then 61 → "1m", then "1s", so "1d1h1m1s"; 3600 gives "1h0s".
     */
    public static String getDurationString(long seconds) {
        StringBuilder builder = new StringBuilder();

        if (seconds >= TimeUnit.DAYS.toSeconds(1)) {
            builder.append(seconds / TimeUnit.DAYS.toSeconds(1));
            builder.append("d");
            seconds %= TimeUnit.DAYS.toSeconds(1);
        }

        if (seconds >= TimeUnit.HOURS.toSeconds(1)) {
            builder.append(seconds / TimeUnit.HOURS.toSeconds(1));
            builder.append("h");
            seconds %= TimeUnit.HOURS.toSeconds(1);
        }

        if (seconds >= TimeUnit.MINUTES.toSeconds(1)) {
            builder.append(seconds / TimeUnit.MINUTES.toSeconds(1));
            builder.append("m");
            seconds %= TimeUnit.MINUTES.toSeconds(1);
        }

        builder.append(seconds);
        builder.append("s");

        return builder.toString();
    }

    /**
     * Builds a new pretty-printing Gson on every call.
     */
    public static String getFormattedJson(JsonElement json) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(json);
    }

    /**
     * Returns the input text unchanged if parsing or formatting throws.
     */
    public static String getFormattedJson(String json) {
        String jsonStr = json;
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = null;
        try {
            jsonElement = parser.parse(json);
            jsonStr = getFormattedJson(jsonElement);
        } catch (Throwable t) {
        }
        return jsonStr;
    }

    /**
     * Produces lowercase, two characters per byte, the same form getBytes reads back; a null array
     * gives null.
     */
    public static String getHexString(byte[] bytes) {
        if (bytes == null)
            return null;

        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(asByte(b));
        }
        return hexString.toString();
    }

    /**
     * Returns null when the field is absent or is not an object; a null json also gives null,
     * because its exception is caught.
     */
    public static JsonObject getJson(JsonObject json, String field) {
        JsonObject jsonObj = null;
        try {
            if (json.has(field))
                jsonObj = json.get(field).getAsJsonObject();
        } catch (Throwable t) {
        }
        return jsonObj;
    }

    /**
     * Prefixes "mpp" to the simple class name, so UserLog gives "mppUserLog".
     */
    public static String getLogClass(Class<?> cls) {
        return "mpp" + cls.getSimpleName();
    }

    public static String getLogClass(Object object) {
        return getLogClass(object.getClass());
    }

    public static String getNow() {
        return formatDateTime(System.currentTimeMillis());
    }

    /**
     * Case-insensitive substring test for any of the three words; a null message is not a match.
     */
    public static boolean isAuthorizationError(String message) {
        if (message == null) {
            return false;
        }
        String msg = message.toLowerCase();
        return msg.contains("authorization") ||
                msg.contains("authorisation") ||
                msg.contains("authenticate");
    }

    public static boolean isAuthorizationError(Throwable t) {
        return isAuthorizationError(t.getMessage());
    }

    /**
     * Null gives an empty string. The stream is read to its end in 1024-byte chunks but not
     * closed, and the bytes are decoded with the platform default charset.
     */
    public static String readStream(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int len;
        while ((len = is.read(buffer)) != -1) {
            buf.write(buffer, 0, len);
        }
        return buf.toString();
    }

    /**
     * The stream is closed even when the write throws.
     */
    public static void writeStream(OutputStream os, byte[] data) throws IOException {
        try {
            os.write(data);
        } finally {
            os.close();
        }
    }

    /**
     * Constant names serve as field keys through the Enum get overloads.
     */
    public enum Fields {name, address, password, user, connected, status}

    public static class Log {
        public static boolean attachFile = false;
        public static boolean debug = false;
        /**
         * When set, every call is also written here, whatever the debug and tag settings.
         */
        public static PrintStream logStream;
        public static File logfile;
        /**
         * Null means every tag counts as debugging while debug is true.
         */
        private static String[] tags = null;
        /**
         * Used only inside the synchronized logToStream, so calls never share it concurrently.
         */
        private static DateFormat dateTimeFormat;

        static {
            dateTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        }

        public static int d(String tag, String msg) {
            if (logStream != null)
                logToStream(tag, "D", msg);
            // Returns Android's result, or 0 when the tag is suppressed and nothing reaches
            // Android.
            return isDebug(tag) ? android.util.Log.d(tag, msg) : 0;
        }

        public static int d(String tag, String msg, Throwable tr) {
            if (logStream != null)
                logToStream(tag, "D", msg, tr);
            return isDebug(tag) ? android.util.Log.d(tag, msg, tr) : 0;
        }

        public static int e(String tag, String msg) {
            if (logStream != null)
                logToStream(tag, "E", msg);
            return android.util.Log.e(tag, msg);
        }

        public static int e(String tag, String msg, Throwable tr) {
            if (logStream != null)
                logToStream(tag, "E", msg, tr);
            // For a tag that is not debugging, only the throwable's toString is appended to the
            // message, so Android gets no stack trace.
            return isDebug(tag) ? android.util.Log.e(tag, msg, tr) : android.util.Log.e(tag, msg+" "+tr);
        }

        public static int i(String tag, String msg) {
            if (logStream != null)
                logToStream(tag, "I", msg);
            return isDebug(tag) ? android.util.Log.i(tag, msg) : 0;
        }

        public static int i(String tag, String msg, Throwable tr) {
            if (logStream != null)
                logToStream(tag, "I", msg, tr);
            return isDebug(tag) ? android.util.Log.i(tag, msg, tr) : 0;
        }

        /**
         * With debug on and tags {"a"}, "a" is true and "b" is false; with tags null both are
         * true; with debug off every tag is false.
         */
        private static boolean isDebug(String tag) {
            if (debug) {
                if (tags == null)
                    return true;
                else
                    for (String t : tags) {
                        if (t.equals(tag))
                            return true;
                    }
            }
            return false;
        }

        private static void logToStream(String tag, String level, String msg) {
            if (logStream != null)
                logToStream(tag, level, msg, null);
        }

        /**
         * Each entry is tab-separated: level, time, tag, message. Message continuation lines get
         * three tabs of indent, and the throwable and its frames follow on indented lines. Holding
         * the lock keeps concurrent entries from interleaving.
         */
        private static synchronized void logToStream(String tag, String level, String msg, Throwable tr) {
            if (logStream != null) {
                msg = msg.replaceAll("\n", "\n\t\t\t");
                logStream.println(level + "\t" + dateTimeFormat.format(new Date()) + "\t" + tag + "\t" + msg);
                if (tr != null) {
                    logStream.println("\t\t" + tr);
                    for (StackTraceElement e : tr.getStackTrace()) {
                        logStream.println("\t\t\t" + e);
                    }
                }
            }
        }

        /**
         * Clears any tag filter, so every tag passes isDebug.
         */
        public static void startDebugging() {
            tags = null;
            debug = true;
        }

        public static void startDebugging(String[] tags) {
            Log.tags = tags;
            debug = true;
        }

        /**
         * Leaves the tag list in place, so a later startDebugging() resets it but
         * startDebugging(String[]) replaces it.
         */
        public static void stopDebugging() {
            debug = false;
        }

        public static int v(String tag, String msg) {
            if (logStream != null)
                logToStream(tag, "V", msg);
            return isDebug(tag) ? android.util.Log.v(tag, msg) : 0;
        }

        public static int v(String tag, String msg, Throwable tr) {
            if (logStream != null)
                logToStream(tag, "V", msg, tr);
            return isDebug(tag) ? android.util.Log.v(tag, msg, tr) : 0;
        }

        public static int w(String tag, String msg) {
            if (logStream != null)
                logToStream(tag, "W", msg);
            return android.util.Log.w(tag, msg);
        }

        public static int w(String tag, String msg, Throwable tr) {
            if (logStream != null)
                logToStream(tag, "W", msg, tr);
            return isDebug(tag) ? android.util.Log.w(tag, msg, tr) : android.util.Log.w(tag, msg+" "+tr);
        }

        public static int wtf(String tag, String msg) {
            // The new Exception captures the caller's stack, so the entry carries a trace even
            // without a throwable.
            return wtf(tag, msg, new Exception(msg));
        }

        public static int wtf(String tag, String msg, Throwable tr) {
            if (logStream != null)
                logToStream(tag, "WTF!!!", msg, tr);
            // Always sent to Android at error level with the "WTF!!!" prefix, whatever the debug
            // settings.
            return android.util.Log.e(tag, "WTF!!! " + msg, tr);
        }
    }
}
