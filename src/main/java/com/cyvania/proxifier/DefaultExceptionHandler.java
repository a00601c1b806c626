/*
 * Records a crash and then hands it on. Every uncaught throwable is logged through LogProcessor.
 * When the log path is non-empty, its stack trace is also written to a new text file in a Crash
 * folder under that path. The throwable then goes to the handler given at construction, and
 * SetPath can change the folder in the meantime.
 */
package com.cyvania.proxifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Random;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mUpcallExceptionHandler;
    private String mLogPath;

    /**
     * upcall receives each exception after logging; a null or empty logPath turns off file output.
     */
    DefaultExceptionHandler(Thread.UncaughtExceptionHandler upcall, String logPath) {
        mUpcallExceptionHandler = upcall;
        mLogPath = logPath;
    }

    public void SetPath(String path){
        mLogPath = path;
    }

    public void uncaughtException(Thread t, Throwable e) {
        try {
            LogProcessor.printException("Default exception: ", e);
            if (mLogPath != null && !mLogPath.isEmpty()) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Random rand = new Random();
                // The random value runs from 0 to 998 and keeps two crashes in the same second
                // apart; for example, 1700000000123 ms and 42 give Crash/Crash_1700000000_42.txt.
                int randomNumber = rand.nextInt(999);
                Long seconds = Calendar.getInstance().getTimeInMillis() / 1000;

                File directory = new File(mLogPath, "/Crash");
                if (!directory.isDirectory())
                    directory.mkdirs();
                String fileName = mLogPath + "/Crash/Crash" + "_" + seconds.toString() + "_" + Integer.toString(randomNumber) + ".txt";
                BufferedWriter br = new BufferedWriter(new FileWriter(fileName));
                br.write(sw.toString());
                br.flush();
                br.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mUpcallExceptionHandler.uncaughtException(t, e);
    }

    public static String getCallStack(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString(); // stack trace as a string
    }
}
