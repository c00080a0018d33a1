package com.minezo.commoncgi.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The logger in force: appends the lines Logger hands it to log/CCGI.log under the base directory,
 * only while enabled (from its creation until the config's Log setting says otherwise) and only for
 * levels up to the verbosity level.
 */
public class CCGILogger
{
    static final String LOG_FILE_NAME = "log" + File.separator + "CCGI.log";

    private static CCGILogger current;

    private File logFile;
    /**
     * Enabled from construction, so lines are written before the config is read.
     */
    private boolean enabled = true;
    private int verbosityLevel = 2;

    public CCGILogger(String baseDir)
    {
        logFile = new File(baseDir, LOG_FILE_NAME);
        // Each new instance becomes the one Logger writes through; the last one created wins.
        current = this;
    }

    static CCGILogger getCurrent()
    {
        return current;
    }

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    /**
     * A level that is not a number keeps the old one.
     */
    public void setVerbosityLevel(String level)
    {
        try
        {
            // Surrounding spaces are trimmed, so " 3 " gives 3. A null level is caught the same
            // way as a non-number.
            verbosityLevel = Integer.parseInt(level.trim());
        }
        catch (Exception e)
        {
            Logger.log("CCGI", "Invalid log level: " + level, 1);
        }
    }

    /**
     * Synchronized so lines from concurrent requests do not interleave. The file is opened,
     * appended to and closed for each line.
     */
    synchronized void write(String line, int level)
    {
        if (!enabled || level > verbosityLevel)
            return;
        // The log directory is created on every write, so it may be removed while the servlet
        // runs.
        logFile.getParentFile().mkdirs();
        try
        {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(logFile, true), "UTF-8"));
            out.println(line);
            out.close();
        }
        catch (IOException e)
        {
            // A line that cannot be written goes to standard error instead of being lost.
            System.err.println(line);
        }
    }
}
