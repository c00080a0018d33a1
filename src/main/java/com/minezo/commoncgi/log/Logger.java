package com.minezo.commoncgi.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static entry point for all logging. Level 0 is the gravest and 4 the chattiest; a call without a
 * level logs at level 1. Each call becomes one line (time, module, level, message), followed by the
 * stack trace of a Throwable, written through the CCGILogger in force, or to standard error before
 * one exists.
 */
public class Logger
{
    private static final int DEFAULT_LEVEL = 1;

    public static void log(String module, String msg)
    {
        log(module, msg, null, DEFAULT_LEVEL);
    }

    public static void log(String module, String msg, int level)
    {
        log(module, msg, null, level);
    }

    public static void log(String module, String msg, Throwable t)
    {
        log(module, msg, t, DEFAULT_LEVEL);
    }

    public static void log(String module, String msg, Throwable t, int level)
    {
        StringBuffer line = new StringBuffer();
        // A new SimpleDateFormat for each call, because SimpleDateFormat is not thread-safe.
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        // For example: "<time> [CCGI] 1 No result for table List".
        line.append(" [").append(module).append("] ").append(level).append(' ').append(msg);
        if (null != t)
        {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            // The trace is trimmed of its final line separator, because println adds one.
            line.append(System.getProperty("line.separator")).append(trace.toString().trim());
        }

        CCGILogger logger = CCGILogger.getCurrent();
        // Before any CCGILogger exists, every level is printed. The level filter lives only in
        // CCGILogger.write.
        if (null == logger)
            System.err.println(line);
        else
            logger.write(line.toString(), level);
    }
}
