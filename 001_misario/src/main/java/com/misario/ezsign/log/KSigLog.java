/*
 * Writes timestamped log lines to standard output, to an appended file, or to both. log4j2 is
 * asked only whether a level is enabled, and only while no level is set here; it never carries the
 * output. Each line carries the current thread's transaction when one is set.
 */
package com.misario.ezsign.log;

import com.misario.ezsign.trans.KTransThreadLocal;
import com.misario.ezsign.trans.KTransaction;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Process-wide log of the library. Levels: 0 none, 1 error, 2 warning, 3 event, 4 debug. Until a
 * level is set, the level of the log4j2 configuration decides which lines are written.
 */
public class KSigLog
{
    /**
     * Indexed by the numeric level, so level 3 looks up INFO; the public methods only pass 1 to 4.
     */
    static final Level[] LEVELS = { Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG };
    static int s_level = -1;
    static boolean s_toConsole = true;
    static boolean s_toFile = false;
    static String s_filename = "";

    public static void setLogLevel(int level)
    {
        s_level = level;
    }

    public static void setLogOutput(boolean toConsole, boolean toFile, String filename)
    {
        s_toConsole = toConsole;
        s_toFile = toFile;
        s_filename = filename;
    }

    public static void LogError(String message)   { log(1, message); }
    public static void LogWarning(String message) { log(2, message); }
    public static void LogEvent(String message)   { log(3, message); }
    public static void LogDebug(String message)   { log(4, message); }

    /**
     * Synchronized so lines from concurrent threads neither interleave on the console nor overlap
     * in the file.
     */
    static synchronized void log(int level, String message)
    {
        // With a level set, a line passes when its number is at most that level: at level 2 errors
        // and warnings pass while events and debug are dropped, and level 0 drops everything.
        if (s_level < 0 ? !LogManager.getLogger(KSigLog.class).isEnabled(LEVELS[level]) : level > s_level)
        {
            return;
        }
        KTransaction trans = KTransThreadLocal.GetTransId();
        String line = LocalDateTime.now() + " " + LEVELS[level] + " " + (trans == null ? "" : trans + " ") + message;
        if (s_toConsole)
        {
            System.out.println(line);
        }
        if (s_toFile)
        {
            // Reopens the file in append mode for each line, so a failed write loses only that
            // line and is reported on standard error.
            try (FileWriter w = new FileWriter(s_filename, true))
            {
                w.write(line + System.lineSeparator());
            }
            catch (IOException e)
            {
                System.err.println("Could not write to log file " + s_filename + ". " + e.getMessage());
            }
        }
    }
}
