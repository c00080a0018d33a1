/*
 * Turns machine-form date, time and number strings into display strings for one locale. format
 * routes each value by data type to a helper. The helper parses the input with a fixed pattern
 * ("yyyy/MM/dd", "HH:mm:ss", numbers in US form) and re-renders the value with a locale formatter.
 * Parsers and formatters are created lazily and cached per instance in two tables keyed by kind.
 * Input that cannot be parsed is logged and returned unchanged.
 */
package com.minezo.commoncgi.util;

import com.minezo.commoncgi.DataType;
import com.minezo.commoncgi.log.Logger;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A DataFormatter formats string data for a given locale and a desired string style
 */
public class DataFormatter
{
    /**
     * Shared by every parser and formatter, so parsing and formatting use the same zone and the
     * displayed clock time equals the input's.
     */
    private static final String TIMEZONE = "GMT+0";
    private static final String DATE = "date";
    private static final String TIME = "time";
    private static final String DATETIME = "dateTime";
    private static final String NUMBER = "number";

    /**
     * Lazily filled caches keyed by DATE, TIME, DATETIME or NUMBER; parsers and formatters sit in
     * separate tables because the same key names both.
     */
    private Hashtable parsers = new Hashtable();
    private Hashtable formatters = new Hashtable();
    private Locale locale;
    private int dateStyle = DateFormat.DEFAULT;
    /**
     * DEFAULT stays when the constructor gets a style outside the accepted range.
     */
    private int timeStyle = DateFormat.DEFAULT;
    
    /** Creates a new <code>DataFormatter</code> for the given locale. */
    public DataFormatter(Locale l, int dStyle, int tStyle)
    {
        locale = l;
        /* Date and time have 4 styles: FULL, LONG, MEDIUM, and SHORT
         * The time and date style must be either MEDIUM or SHORT (i.e. DateFormat.MEDIUM or DateFormat.SHORT) */
        if( (dStyle >= DateFormat.MEDIUM) && (dStyle <= DateFormat.SHORT) ) dateStyle = dStyle;
        // The range check relies on DateFormat.MEDIUM being below SHORT; FULL, LONG or any other
        // value leaves DEFAULT in place.
        if( (tStyle >= DateFormat.MEDIUM) && (tStyle <= DateFormat.SHORT) ) timeStyle = tStyle;
    }

    /**
     * Builds the formatter on first use and reuses it afterwards, so the style and locale read at
     * that moment stay fixed for the instance.
     */
    private DateFormat getDateFormatter()
    {
        DateFormat df = (DateFormat) formatters.get(DATE);
        if(df == null)
        {
            df = DateFormat.getDateInstance(dateStyle, locale);
            df.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            formatters.put(DATE, df);
        }
        return df;
    }
    
    private DateFormat getTimeFormatter()
    {
        DateFormat df = (DateFormat) formatters.get(TIME);
        if(df == null)
        {
            df = DateFormat.getTimeInstance(timeStyle, locale);
            df.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            formatters.put(TIME, df);
        }
        return df;
    }
    
    private DateFormat getDateTimeFormatter()
    {
        DateFormat df = (DateFormat) formatters.get(DATETIME);
        if(df == null)
        {
            df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
            df.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            formatters.put(DATETIME, df);
        }
        return df;
    }
    
    /**
     * The digit limits let any double print in full positional form instead of being cut to the
     * default three fraction digits.
     */
    private NumberFormat getNumberFormatter()
    {
        NumberFormat df = (NumberFormat)formatters.get(NUMBER);
        if(df == null)
        {
            df = NumberFormat.getNumberInstance(locale);
            df.setMaximumFractionDigits(308);// allows exponents to -308
            df.setMaximumIntegerDigits(309);// allows exponents to 308 
            df.setMinimumFractionDigits(0); 
            df.setMinimumIntegerDigits(1);
            formatters.put(NUMBER, df);
        }
        return df;
    }

    // Parsers use fixed patterns (and the US locale for numbers) because they parse
    // internal string data sent by the client.
    private SimpleDateFormat getDateParser()
    {
        SimpleDateFormat df = (SimpleDateFormat) parsers.get(DATE);
        if(df == null)
        {
            df = new SimpleDateFormat("yyyy/MM/dd");
            df.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            parsers.put(DATE, df);
        }
        return df;
    }
    
    private SimpleDateFormat getTimeParser()
    {
        SimpleDateFormat df = (SimpleDateFormat) parsers.get(TIME);
        if(df == null)
        {
            df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            parsers.put(TIME, df);
        }
        return df;
    }
    
    private SimpleDateFormat getDateTimeParser()
    {
        SimpleDateFormat df = (SimpleDateFormat) parsers.get(DATETIME);
        if(df == null)
        {
            df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            parsers.put(DATETIME, df);
        }
        return df;
    }
    
    private NumberFormat getNumberParser()
    {
        NumberFormat df = (NumberFormat)parsers.get(NUMBER);
        if(df == null)
        {
            // The US locale fixes '.' as the decimal point and ',' as grouping, whatever the
            // display locale.
            df = NumberFormat.getNumberInstance(new Locale("en", "US"));
            df.setMaximumFractionDigits(308);// allows exponents to -308
            df.setMaximumIntegerDigits(309);// allows exponents to 308
            df.setMinimumFractionDigits(0);
            df.setMinimumIntegerDigits(1);
            parsers.put(NUMBER, df);
        }
        return df;
    }
    
    /**
     * Tries the date-time pattern first, because parse ignores trailing text: the date parser
     * alone would accept a date-time string and drop its time. A string with only a date fails the
     * first parse and is shown by the date formatter.
     */
    private String formatDate(String s)
    {
        try
        {
            Date d = getDateTimeParser().parse(s);
            return getDateTimeFormatter().format(d);
        }
        catch(ParseException pe)
        {
            try
            {
                Date d = getDateParser().parse(s);
                return getDateFormatter().format(d);
            }
            catch(ParseException pe2)
            {
                Logger.log("CCGI","Unparseable date: " + s, 1);
                return s;
            }
        }
    }
    
    /**
     * A date-time string fails the time pattern at its first '/' and is shown as date and time
     * instead.
     */
    private String formatTime(String s)
    {
        try
        {
            Date d = getTimeParser().parse(s);
            return getTimeFormatter().format(d);
        }
        catch(ParseException pe)
        {
            try
            {
                Date d = getDateTimeParser().parse(s);
                return getDateTimeFormatter().format(d);
            }
            catch(ParseException pe2)
            {
                Logger.log("CCGI","Unparseable time: " + s, 1);
                return s;
            }
        }
    }

    /**
     * Example: with a German locale, "1234.5" parses as 1234.5 and prints as "1.234,5". parse
     * drops text after a valid prefix, so "12abc" prints as "12".
     */
    private String formatNumber(String s)
    {
        try
        {
            return getNumberFormatter().format(getNumberParser().parse(s));
        }
        catch(ParseException pe)
        {
            Logger.log("CCGI","Number format error: " + s, 1);
            return s;
        }
    }
    

    /**
     * Formats s according to type, a DataType constant; null gives null and any unparseable value
     * comes back as given.
     */
    public String format(String s, int type)
    { 
        // allow null input
        if(s == null) return null;
       
        switch(type)
        {
            // Currency has no case and falls to default, which returns the input unchanged, as any
            // other unknown type does.
            case DataType.DATE_TYPE:
                return formatDate(s);
                
            case DataType.TIME_TYPE:
                return formatTime(s);
                
            case DataType.NUMBER_TYPE:
                return formatNumber(s);
                
            default:
                return s;
        }
    }
}
