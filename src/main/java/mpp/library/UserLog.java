/*
 * Keeps one process-wide, in-memory list of timestamped records, oldest first, and every write
 * method passes through doWriteLog. Under the class lock, doWriteLog appends the record and echoes
 * it to Util.Log when debug is on. It then notifies the single LogWatcher and trims the list once
 * it grows past MaxRecords. Readers get records newest first: getLogRecord counts back from the
 * end of the list, while getLogRecords and toJson reverse a copy. Removals are reported to the
 * watcher as ranges starting at index 0, which is the oldest record.
 */
package mpp.library;

import android.annotation.SuppressLint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class UserLog {
    /**
     * Same text as the property name under which writeLog(String, JsonElement) stores the event.
     */
    static final String JSON = "JSON";
    /**
     * Tag prefix for Util.Log output; each echoed record adds a space and its type, the same
     * strings getLogClasses lists.
     */
    public static String LogClass = Util.getLogClass(UserLog.class);
    private static boolean debug = false;
    /**
     * Trim threshold read on every write, so a change takes effect at the next trim; the list's
     * initial capacity was fixed from the starting value.
     */
    public static int MaxRecords = 3000;
    private static ArrayList<LogRecord> logs = new ArrayList<>(MaxRecords);
    private static LogWatcher logWatcher = null;

    /**
     * Reports every previous record as one removed range, so a watcher can drop its whole view.
     */
    public static synchronized void clear() {
        int size = logs.size();
        logs.clear();
        if (logWatcher != null)
            logWatcher.recordsRemoved(0, size);
    }

    private static LogRecord doWriteLog(String event, Type type) {
        return doWriteLog(event, type, null);
    }

    /**
     * The watcher hears of the new record before any trim, so it briefly sees MaxRecords + 1
     * entries. The cause reaches Util.Log only for error, warning and debug records.
     */
    private static synchronized LogRecord doWriteLog(String event, Type type, Throwable cause) {
        LogRecord logRecord = new LogRecord(System.currentTimeMillis(), event, type);
        logs.add(logRecord);
        if (debug) {
            switch (logRecord.getType()) {
                case error:
                    if (cause == null)
                        Util.Log.e(LogClass + " " + logRecord.getType().toString(), logRecord.toString());
                    else
                        Util.Log.e(LogClass + " " + logRecord.getType().toString(), logRecord.toString(), cause);
                    break;
                case warning:
                    if (cause == null)
                        Util.Log.w(LogClass + " " + logRecord.getType().toString(), logRecord.toString());
                    else
                        Util.Log.w(LogClass + " " + logRecord.getType().toString(), logRecord.toString(), cause);
                    break;
                case debug:
                    if (cause == null)
                        Util.Log.d(LogClass + " " + logRecord.getType().toString(), logRecord.toString());
                    else
                        Util.Log.d(LogClass + " " + logRecord.getType().toString(), logRecord.toString(), cause);
                    break;
                // Covers normal, in, out and json records, which are echoed at verbose level
                // without the cause.
                default:
                    Util.Log.v(LogClass + " " + logRecord.getType().toString(), logRecord.toString());
            }
        }
        if (logWatcher != null)
            logWatcher.logRecordAdded(logRecord);
        // The product is computed before the division. With MaxRecords 3000, the 3001st add gives
        // keep = 3000*2/3 = 2000, so subList(1001, 3001) keeps the newest 2000 and the watcher is
        // told 1001 records left from index 0.
        if (logs.size() > MaxRecords) {
            int size = logs.size();
            ArrayList<LogRecord> oldLogs = logs;
            // A new list is built because subList is only a view backed by oldLogs.
            logs = new ArrayList<LogRecord>();
            logs.addAll(oldLogs.subList(size - MaxRecords * 2 / 3, size));
            if (logWatcher != null)
                logWatcher.recordsRemoved(0, size - MaxRecords * 2 / 3);
        }
        return logRecord;
    }

    public static String[] getLogClasses() {
        ArrayList<String> classes = new ArrayList<String>();
        for (Type t : Type.values()) {
            classes.add(LogClass + " " + t.toString());
        }
        return classes.toArray(new String[0]);
    }

    /**
     * Index 0 is the newest record. With 5 records, idx 0 reads list slot 4 and idx 4 reads slot
     * 0, and idx 5 or more returns null.
     */
    public static synchronized LogRecord getLogRecord(int idx) {
        LogRecord logRecord = null;
        if (idx < logs.size())
            logRecord = logs.get(logs.size() - idx - 1);
        return logRecord;
    }

    /**
     * Only the copy is made under the lock; the reversal happens outside it, and the returned
     * array is unaffected by later writes.
     */
    public static LogRecord[] getLogRecords() {
        ArrayList<LogRecord> list;
        synchronized (UserLog.class) {
            list = new ArrayList<LogRecord>(logs);
        }
        Collections.reverse(list);
        return list.toArray(new LogRecord[0]);
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * The flag is set before the record is written, so turning debug on echoes this record through
     * Util.Log, while turning it off only stores it.
     */
    public static void setDebug(boolean debug) {
        UserLog.debug = debug;
        writeDebug("UserLog.debug=" + debug);
    }

    public static void setLogWatcher(LogWatcher logWatcher) {
        UserLog.logWatcher = logWatcher;
    }

    public static int size() {
        return logs.size();
    }

    /**
     * Each element is the record's toString text (time with milliseconds, then the event), newest
     * first; the nested lock in getLogRecords is reentrant.
     */
    public static synchronized JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (LogRecord r : getLogRecords())
            array.add(r.toString());
        return array;
    }

    public static LogRecord writeDebug(Class<?> cls, String event) {
        return doWriteLog(cls.getSimpleName() + ": " + event, Type.debug);
    }

    public static LogRecord writeDebug(String event) {
        return doWriteLog(event, Type.debug);
    }

    public static LogRecord writeDebug(String event, String property) {
        return doWriteLog(event + ": " + property, Type.debug);
    }

    public static LogRecord writeDebug(String event, Throwable cause) {
        return doWriteLog(event + ": " + cause.toString(), Type.debug, cause);
    }

    public static LogRecord writeError(String event) {
        return doWriteLog(event, Type.error);
    }

    /**
     * Always reports to Util.Log.wtf, whatever the debug flag. The stored error record carries the
     * full stack trace as text, and the cause itself is not passed on.
     */
    public static LogRecord writeException(String event, Throwable cause) {
        Util.Log.wtf(LogClass, "Error", cause);
        StringWriter sw = new StringWriter();
        cause.printStackTrace(new PrintWriter(sw));
        return doWriteLog(event + ": " + cause.toString() + "\n" + sw.toString(), Type.error);
    }

    public static LogRecord writeLog(JsonElement data) {
        return doWriteLog(data.toString(), Type.json);
    }

    public static LogRecord writeLog(String event) {
        return doWriteLog(event, Type.normal);
    }

    /**
     * Modifies the caller's object by adding the event under "JSON". Gson throws if data is not a
     * JSON object.
     */
    public static LogRecord writeLog(String event, JsonElement data) {
        data.getAsJsonObject().addProperty("JSON", event);
        return doWriteLog(data.toString(), Type.json);
    }

    public static LogRecord writeLog(String event, String property) {
        return doWriteLog(event + ": " + property, Type.normal);
    }

    /**
     * Stored at error type with the cause attached, so a debug echo logs the stack trace through
     * Util.Log.e.
     */
    public static LogRecord writeLog(String event, Throwable cause) {
        return doWriteLog(event + ": " + cause.toString(), Type.error, cause);
    }

    public static LogRecord writeLog(String event, Type type) {
        return doWriteLog(event, type);
    }

    public static LogRecord writeLog(Throwable cause) {
        return writeLog("Error", cause);
    }

    public static LogRecord writeWarning(String event) {
        return doWriteLog(event, Type.warning);
    }

    public static LogRecord writeWarning(String event, Throwable cause) {
        return doWriteLog(event + ": " + cause.toString(), Type.warning, cause);
    }

    /**
     * Fields are public and mutable; time is epoch milliseconds from System.currentTimeMillis.
     */
    public static class LogRecord {
        public long time;
        public String event;
        public Type type;

        public LogRecord(long time, String event) {
            this(time, event, Type.normal);
        }

        LogRecord(long time, String event, Type type) {
            this.time = time;
            this.event = event;
            this.type = type;
        }

        public String getEvent() {
            return event;
        }

        /**
         * A new formatter is built on each call, so no SimpleDateFormat is shared between threads;
         * the default time zone applies.
         */
        @SuppressLint("SimpleDateFormat")
        public String getLogRecordTime() {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(time);
        }

        public Type getType() {
            return type;
        }

        protected void setEvent(String event) {
            this.event = event;
        }

        public void setType(Type type) {
            this.type = type;
        }

        @SuppressLint("SimpleDateFormat")
        String toShortString() {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(time) + " " + event;
        }

        @SuppressLint("SimpleDateFormat")
        public String toString() {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(time) + " " + event;
        }
    }

    /**
     * Both callbacks run on the writing thread while the UserLog class lock is held.
     */
    public interface LogWatcher {
        void logRecordAdded(LogRecord logRecord);

        /**
         * idx is a list position counting from the oldest record, the reverse of getLogRecord's
         * indexing; count is how many records went.
         */
        void recordsRemoved(int idx, int count);
    }

    /**
     * error, warning and debug map to the matching Util.Log levels in doWriteLog; the other types
     * echo at verbose.
     */
    public enum Type {normal, in, out, error, warning, json, debug}
}
