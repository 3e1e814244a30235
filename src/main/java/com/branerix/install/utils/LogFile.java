/*
 * Appends timestamped, levelled lines to installer.log in the temporary folder, opening and
 * closing the file for each entry so every line is on disk at once. Both overloads end in the
 * synchronized one, so lines from command-output threads do not interleave.
 */
package com.branerix.install.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The installer's log: every entry is appended to installer.log in the folder of java.io.tmpdir.
 * Levels: 0 info, 10 fatal, 20 error, 30 warning.
 */
public class LogFile
{
    private static final String m_LogFile = System.getProperty("java.io.tmpdir") + File.separator + "installer.log";

    public static void Log(String strMessage, int iLevel)
    {
        Log(strMessage, iLevel, null);
    }

    public static synchronized void Log(String strMessage, int iLevel, StackTraceElement[] stackTrace)
    {
        // Any level other than 10, 20 or 30 is written as INFO.
        String strLevel = iLevel == 10 ? "FATAL" : iLevel == 20 ? "ERROR" : iLevel == 30 ? "WARNING" : "INFO";
        try (PrintWriter writer = new PrintWriter(new FileWriter(m_LogFile, true)))
        {
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + strLevel + " " + strMessage);
            if (stackTrace != null)
            {
                for (StackTraceElement element : stackTrace)
                    writer.println("\tat " + element);
            }
        }
        catch (IOException e)
        {
            // Logging never throws; when the log cannot be written, the message goes to stderr
            // instead.
            System.err.println("Cannot write to " + m_LogFile + ": " + strMessage);
        }
    }
}
