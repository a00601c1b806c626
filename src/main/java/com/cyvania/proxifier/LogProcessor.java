/*
 * Collects log messages from two sources and routes each to the screen list mNewLogs, to a
 * rotating text file, or to both, according to the screen and file levels. Java code builds
 * messages as Log chains and passes them to L; native code is polled by a background thread
 * started with runLogThread, which loops on getLogMessage until it returns false or the thread is
 * interrupted. A single instance is created by init, and L does nothing before that. Every file
 * write goes through one static FileWriter guarded by mLogFileSync, with paths built from
 * mRootPath, so setRootPath must run before file output can succeed.
 */
package com.cyvania.proxifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LogProcessor {

    /**
     * Files run from ProxifierLog.0.txt (current) to ProxifierLog.9.txt (oldest).
     */
    final static String mLogFileBaseName = "ProxifierLog";
    /**
     * An ordered list of text pieces, each with its own level; L filters every piece separately,
     * so one message may show more text on screen than in the file.
     */
    public static class Log {
        private ArrayList<Pair<LogLevel, String>> mMessageArray;
        public Log() {
            mMessageArray = new ArrayList<>();
        }
        /**
         * Returns this so calls can be chained.
         */
        private Log AddText(LogLevel level, String data) {
            mMessageArray.add(new Pair<LogLevel, String>(level, data));
            return this;
        }

        /**
         * M pieces carry logDisabled, which L always puts on screen and writes to the file
         * whenever file logging is on.
         */
        public Log M(String data) {
            return AddText(LogLevel.logDisabled, data);
        }
        /**
         * Each argument is turned into text with toString and added as its own piece in order:
         * M(a, b, c) becomes M(a) then M(b, c), which becomes M(b).M(c); a null argument throws
         * NullPointerException.
         */
        public <T1, T2> Log M(T1 data1, T2 data2) {
            return M(data1.toString()).M(data2.toString());
        }
        public <T1, T2, T3> Log M(T1 data1, T2 data2, T3 data3) {
            return M(data1.toString()).M(data2, data3);
        }
        public <T1, T2, T3, T4> Log M(T1 data1, T2 data2, T3 data3, T4 data4) {
            return M(data1.toString()).M(data2, data3, data4);
        }

        /**
         * Any E piece marks the whole message as an error.
         */
        public Log E(String data) {
            return AddText(LogLevel.logError, data);
        }
        public <T1, T2> Log E(T1 data1, T2 data2) {
            return E(data1.toString()).E(data2.toString());
        }
        public <T1, T2, T3> Log E(T1 data1, T2 data2, T3 data3) {
            return E(data1.toString()).E(data2, data3);
        }
        public <T1, T2, T3, T4> Log E(T1 data1, T2 data2, T3 data3, T4 data4) {
            return E(data1.toString()).E(data2, data3, data4);
        }

        /**
         * V pieces pass only when the target level is logVerbose or logDebug.
         */
        public Log V(String data) {
            return AddText(LogLevel.logVerbose, data);
        }
        public <T1, T2> Log V(T1 data1, T2 data2) {
            return V(data1.toString()).V(data2.toString());
        }
        public <T1, T2, T3> Log V(T1 data1, T2 data2, T3 data3) {
            return V(data1.toString()).V(data2, data3);
        }
        public <T1, T2, T3, T4> Log V(T1 data1, T2 data2, T3 data3, T4 data4) {
            return V(data1.toString()).V(data2, data3, data4);
        }

        /**
         * D pieces pass only when the target level is logDebug.
         */
        public Log D(String data) {
            return AddText(LogLevel.logDebug, data);
        }
        public <T1, T2> Log D(T1 data1, T2 data2) {
            return D(data1.toString()).D(data2.toString());
        }
        public <T1, T2, T3> Log D(T1 data1, T2 data2, T3 data3) {
            return D(data1.toString()).D(data2, data3);
        }
        public <T1, T2, T3, T4> Log D(T1 data1, T2 data2, T3 data3, T4 data4) {
            return D(data1.toString()).D(data2, data3, data4);
        }
    }

    /**
     * Order matters because levels are compared by ordinal: a setting lets through pieces at or
     * below it, so logNormal passes logError and logNormal pieces but not logVerbose.
     */
    public enum LogLevel { logDisabled, logError, logNormal, logVerbose, logDebug}
    private static LogProcessor mLogProcessor = null;

    /**
     * As read by logProcessor: intData[0] nonzero marks an error, intData[1] is the uid,
     * intData[2] and intData[3] are the UTF-8 byte counts in screenData and fileData, and
     * timeData[0] is seconds since the epoch; false ends the polling loop.
     */
    private native boolean getLogMessage(int [] intData, long [] timeData, byte[] screenData, byte[]fileData);
    private static String mRootPath = null;

    static {
        // Loaded when the class is first initialised, before any native call.
        System.loadLibrary("native-lib");
    }

    LogProcessor() {
    }

    /**
     * Indices are enum ordinals; any index past the end falls back to logDebug, so 2 gives
     * logNormal and 7 gives logDebug.
     */
    public void setLogLevel(int screenLevel, int fileLevel){
        if (LogLevel.values().length > screenLevel)
            mScreenLevel = LogLevel.values()[screenLevel];
        else
            mScreenLevel = LogLevel.logDebug;
        if (LogLevel.values().length > fileLevel)
            mFileLevel = LogLevel.values()[fileLevel];
        else
            mFileLevel = LogLevel.logDebug;
    }

    public void setScreenLevel(LogLevel logLevel) {
        mScreenLevel = logLevel;
    }

    public boolean isFileLogEnabled() { return mFileLevel != LogLevel.logDisabled; }

    public String getLogPath() {
        return mLogDir.getAbsolutePath();
    }

    /**
     * One screen entry; mWantVerboseHeader records whether the screen level was verbose or higher
     * when the entry was made.
     */
    public static class LogMessage {
        String mDate;
        String mTime;
        boolean mIsError;
        boolean mWantVerboseHeader;
        public boolean mIsExpanded = false;
        int mUid;
        String mPackageName;
        String mMessageText;

        LogMessage(String date, String time, boolean isError, boolean wantVerboseHeader, int uid, String packageName, String messageText) {
            mDate = date;
            mTime = time;
            mIsError = isError;
            mWantVerboseHeader = wantVerboseHeader;
            mUid = uid;
            mPackageName = packageName;
            mMessageText = messageText;
        }
    }

    /**
     * Pending screen entries, filled by L and the log thread; add and trim are done together under
     * one lock so the cap holds.
     */
    public final static List<LogMessage> mNewLogs = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts a new chain, as in L(N().E("failed: ", ex)).
     */
    public static Log N() {
        return new Log();
    }

    public static boolean initialised() {
        return mLogProcessor != null;
    }

    /**
     * Concatenates the pieces that pass each level into a screen text and a file text, adds the
     * screen text to mNewLogs and writes the file text; uid -2 and an empty package name mark it
     * as internal, and any exception is swallowed so logging never throws to the caller.
     */
    public static void L(Log data) {

        String screenData = "";
        String fileData = "";
        if (mLogProcessor == null)
            return;
        try {
            boolean isError = false;
            Iterator<Pair<LogLevel, String>> it = data.mMessageArray.iterator();
            while (it.hasNext()) {
                Pair<LogLevel, String> logEntry = it.next();
                if (logEntry.first == LogLevel.logError)
                    isError = true;
                if (logEntry.first.compareTo(LogLevel.logDisabled) == 0 || mLogProcessor.mScreenLevel.compareTo(logEntry.first) >= 0) {
                    screenData = screenData.concat(logEntry.second);
                }
                if (mLogProcessor.mFileLevel.compareTo(logEntry.first) >= 0 && mLogProcessor.mFileLevel.compareTo(LogLevel.logDisabled) != 0) {
                    fileData = fileData.concat(logEntry.second);
                }
            }
            Date date = new Date();

            if (!screenData.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
                synchronized (mNewLogs) {
                    // When the list passes 1000 entries the oldest 100 are dropped, e.g. 1001
                    // becomes 901.
                    mNewLogs.add(new LogMessage(sdf.format(date), stf.format(date), isError, mLogProcessor.mScreenLevel.compareTo(LogLevel.logVerbose) >= 0, -2, "", screenData));
                    if (mNewLogs.size() > 1000)
                        mNewLogs.subList(0, 100).clear();
                }
            }
            if (!fileData.isEmpty()) {
                boolean isVerbose = mLogProcessor.mFileLevel.compareTo(LogLevel.logVerbose) >= 0;
                mLogProcessor.writeToFile(date, "", -2, fileData, isVerbose);
            }
        } catch (Exception ex) {
        }
    }

    public static LogProcessor getInstance() {
        return mLogProcessor;
    }


    /**
     * Runs on the log thread; the buffers are reused for every record, and a record with neither
     * screen nor file bytes is skipped.
     */
    protected void logProcessor(File logDirectory, Context context) {
        int[] intData = new int[4];
        byte[] screenData = new byte[2000];
        byte[] fileData = new byte[2000];
        long[] timeData = new long[1];

        while (!Thread.interrupted()) {
            if (!getLogMessage(intData, timeData, screenData, fileData))
                return;
            if (intData[2] <= 0 && (intData[3] <= 0))
                continue;
            // Positive uids are resolved through the package manager; 0, -1, -2 and -3 get fixed
            // names, and other negatives get "<ERR>".
            String packageName = intData[1] > 0 ? context.getPackageManager().getNameForUid(intData[1]) : intData[1] == 0 ? "System" : intData[1] == -1 ? "Unknown_-1" : intData[1] == -2 ? "" : intData[1] == -3 ? "Internal Resolve" : "<ERR>";
            // The package manager returns null for an unknown uid, so the uid goes into the name,
            // e.g. "Unknown_10500".
            if (packageName == null)
                packageName = "Unknown_" + String.valueOf(intData[1]);
            try {
                // Records when the last record arrived, once per record; apply writes
                // asynchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("supportLastLogTime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
                editor.apply();

                // The native time is in seconds while Date expects milliseconds.
                Date dt = new Date(timeData[0] * 1000);
                if (intData[2] > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");

                    // Only the first intData[2] bytes are valid; older bytes beyond them are
                    // ignored.
                    String logString = new String(screenData, 0, intData[2], "UTF-8");
                    synchronized (mNewLogs) {
                        mNewLogs.add(new LogMessage(sdf.format(dt), stf.format(dt), intData[0] != 0, mScreenLevel.compareTo(LogLevel.logVerbose) >= 0, intData[1], packageName, logString));
                        if (mNewLogs.size() > 1000)
                            mNewLogs.subList(0, 100).clear();
                    }
                }
                if (intData[3] > 0) {
                    String traceString = new String(fileData, 0, intData[3], "UTF-8");
                    writeToFile(dt, packageName, intData[1], traceString, mFileLevel.compareTo(LogLevel.logVerbose) >= 0);
                }

            } catch (Exception ex) {
            }

        }
    }

    /**
     * Static, so every instance shares the one open file; the length counts characters written,
     * starting from the existing file size.
     */
    private static FileWriter mLogFileWriter = null;
    private static Long mLogFileLength = 0L;
    private static Object mLogFileSync = new Object();

    /**
     * Writes one line of the form "yyyy-MM-dd HH:mm:ss " plus, unless uid is -2, "package - " or,
     * when verbose, "package (uid) - ", then the text; any Throwable makes it return false.
     */
    private boolean writeToFile(Date date, String packageName, int uid, String traceString, boolean isVerbose) {


        try {
            synchronized (mLogFileSync) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String writeString = sdf.format(date) + " " + (uid == -2 ? "" : packageName + ((isVerbose) ? " (" + Integer.valueOf(uid).toString() + ")" + " - " : " - ")) + traceString + "\n";
                String logPath = mRootPath + "/log";
                // Opens ProxifierLog.0.txt in append mode on first use or after a rotation.
                if (mLogFileWriter == null) {
                    File logFile = new File(logPath + "/" + mLogFileBaseName + ".0" + ".txt");
                    mLogFileWriter = new FileWriter(logFile, true);
                    mLogFileLength = logFile.length();
                }

                FileWriter writer = mLogFileWriter;
                writer.write(writeString);
                writer.flush();

                // Rotate the log files once the current one exceeds 1 MB
                if ((mLogFileLength += writeString.length()) > 1024*1024) {
                    // Once the count passes 1 MB the writer is closed and reset so the next call
                    // opens a fresh file 0.
                    writer.close();
                    mLogFileWriter = null;
                    mLogFileLength = 0L;
                    File toFile = new File(logPath + "/" + mLogFileBaseName + ".9" + ".txt");
                    try {
                        toFile.delete();
                    }catch (Exception ex) {}
                    // Shifts every file up one slot, starting from the top: with file 9 deleted, 8
                    // becomes 9, then 7 becomes 8, and so on until 0 becomes 1.
                    for (int i = 8; i >= 0; i--) {

                        File fromFile = new File(logPath + "/" + mLogFileBaseName + "."  + i + ".txt");
                        try {
                            fromFile.renameTo(toFile);
                        }catch (Exception ex){}
                        toFile = fromFile;
                    }
                }
            }
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    File mLogDir = null;

    /**
     * Creates rootPath/log if needed; returns false when an instance already exists or the
     * directory cannot be made, leaving mLogProcessor unset.
     */
    public static boolean init(File rootPath) {
        if (mLogProcessor != null)
            return false;
        LogProcessor newLogProcessor = new LogProcessor();
        File logDir = new File(rootPath, "/log");
        if (!(logDir.isDirectory() || logDir.mkdirs()))
            return false;
        if (logDir.isDirectory()) {
            newLogProcessor.mLogDir = logDir;
            mLogProcessor = newLogProcessor;
            return true;
        } else
            return false;
    }

    Thread mLogThread = null;
    LogLevel mScreenLevel = LogLevel.logNormal;
    LogLevel mFileLevel = LogLevel.logDisabled;
    /**
     * Counts how many times runLogThread has started a thread.
     */
    Long mStartThreadCounter = 0L;

    /**
     * Without force, returns false while a thread is alive; with force, the old thread is
     * interrupted and a new one started, and the old one stops only when its loop next checks the
     * interrupt flag.
     */
    public boolean runLogThread(Context context, boolean force) {
        if (mLogThread != null && mLogThread.isAlive() && !force) {
            return false;
        }
        if (mLogThread != null && mLogThread.isAlive()) {
            mLogThread.interrupt();
        }
        final File logDir = mLogDir;
        final Context logContext = context;
        mLogThread = new Thread(new Runnable() {
            public void run() {
                logProcessor(logDir, logContext);
            }
        }, "Log Processor Thread");
        mLogThread.start();
        mStartThreadCounter += 1;
        return true;
    }
    /**
     * Waits up to 1 s, then interrupts and waits up to 10 s more; it returns true whether or not
     * the thread ended, and leaves mLogThread set.
     */
    public boolean stopLogThread() {
        try {
            Thread logThread = mLogThread;
            if (logThread != null) {
                if (logThread.isAlive()) {
                    logThread.join(1000);
                    if (logThread.isAlive())
                        logThread.interrupt();
                }
                if (logThread.isAlive()) {
                    logThread.join(10000);
                }
            }
        } catch (java.lang.InterruptedException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * With an instance, logs the message and each stack-trace line as error entries; if there is
     * no instance or file logging is off, the full trace also goes to
     * rootPath/Crash/Crash_<seconds>_<0-998>.txt. Every failure is swallowed.
     */
    public static void printException(String message, Throwable ex) {
        try {
            boolean logChannelKnown = false;
            boolean written = false;
            String stackTraceString = android.util.Log.getStackTraceString(ex);
            String[] lines = stackTraceString.split("\\r?\\n");
            LogProcessor inst = LogProcessor.getInstance();
            if (inst != null)
                logChannelKnown = true;
            if (logChannelKnown) {
                L(LogProcessor.N().E(message, String.valueOf(ex.getLocalizedMessage())));
                for (String line : lines) {
                    L(LogProcessor.N().E(line));
                }
                if (inst.mFileLevel != LogLevel.logDisabled)
                    written = true;
            }
            if (!written && mRootPath != null) {
                int rnd = new Random().nextInt(999);
                Long time = Calendar.getInstance().getTimeInMillis() / 1000;
                String logPath = mRootPath + "/Crash" + "/Crash_" + time.toString() + "_" + Integer.toString(rnd) + ".txt";
                BufferedWriter writer = new BufferedWriter(new FileWriter(logPath));
                writer.write(stackTraceString);
                writer.flush();
                writer.close();
            }
        } catch (Throwable ignored) {
        }
    }

    static void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    /**
     * Returns "" for a null intent, otherwise its extras as formatted by ToStr(Bundle).
     */
    public static String ToStr(Intent intent) {
        if (intent != null)
            return ToStr(intent.getExtras());
        else
            return "";
    }

    /**
     * One line per key, ended with CRLF, as "key=value (SimpleClassName)"; a null value gets no
     * type suffix, and a null bundle gives "".
     */
    public static String ToStr(Bundle bundle) {
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            StringBuilder result = new StringBuilder();
            for (String key : keys) {
                Object val = bundle.get(key);
                result.append(key);
                result.append("=");
                result.append(val);
                result.append(val == null ? "" : " (" + val.getClass().getSimpleName() + ")");
                result.append("\r\n");
            }
            return result.toString();
        } else
            return "";
    }
}
