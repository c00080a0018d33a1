/*
 * A resource bundle mapping message codes, written as decimal strings such as "200", to English
 * text. StringManager loads it as its package's Message bundle. The codes are grouped by hundreds:
 * startup, access and URL, page, AP host, notices, and page-number input.
 */
package com.minezo.commoncgi.res;

import java.util.ListResourceBundle;

/**
 * The English text of every code the servlet shows, keyed by the code. ResG10NTool reads this
 * file: each key line is followed by its text alone on the next line.
 */
public class Message extends ListResourceBundle
{
    /**
     * Returns the shared array itself rather than a copy.
     */
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * new Integer(n).toString() just yields the digits of n. Code 502 carries a {0} for
     * MessageFormat, and the error pages the tests check show it filled with an opening anchor
     * tag, giving "Click <a href=...>here</a>". Its leading space, like that of 503, lets it
     * follow another message directly. An apostrophe added to a text formatted with parameters
     * would be taken by MessageFormat as a quote.
     */
    static final Object[][] contents =
    {
        { new Integer(1).toString(),
          "The operation failed."},
        { new Integer(100).toString(),
          "The servlet container could not be initialized."},
        { new Integer(101).toString(),
          "The configuration file could not be read."},
        { new Integer(102).toString(),
          "The native libraries could not be loaded."},
        { new Integer(103).toString(),
          "The connection to the MRF could not be made."},
        { new Integer(104).toString(),
          "CUBIC could not be initialized."},
        { new Integer(200).toString(),
          "You are not logged in."},
        { new Integer(201).toString(),
          "Your session has timed out."},
        { new Integer(202).toString(),
          "The URL is not in the right format."},
        { new Integer(203).toString(),
          "The product is not registered."},
        { new Integer(204).toString(),
          "Access denied."},
        { new Integer(300).toString(),
          "The page was not found."},
        { new Integer(301).toString(),
          "The page could not be read."},
        { new Integer(302).toString(),
          "The page could not be parsed."},
        { new Integer(303).toString(),
          "The page URL is not valid."},
        { new Integer(304).toString(),
          "The page has an XML syntax error."},
        { new Integer(305).toString(),
          "The next page is not valid."},
        { new Integer(306).toString(),
          "There is no current session."},
        { new Integer(400).toString(),
          "The request could not be sent to the AP host."},
        { new Integer(401).toString(),
          "The AP host sent an invalid response."},
        { new Integer(402).toString(),
          "The AP host did not answer in time."},
        { new Integer(500).toString(),
          "The settings were saved."},
        { new Integer(501).toString(),
          "You have logged out."},
        { new Integer(502).toString(),
          " Click {0}here</a> to go on."},
        { new Integer(503).toString(),
          " This page will go on by itself shortly."},
        { new Integer(600).toString(),
          "Please enter a page number."},
        { new Integer(601).toString(),
          "The page number is not valid."},
    };
}
