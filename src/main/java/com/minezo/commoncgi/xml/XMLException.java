/*
 * Checked exception that carries the message of a wrapped parser or configuration error.
 */
package com.minezo.commoncgi.xml;

public class XMLException extends Exception {
    public XMLException() {
    }

    public XMLException(String msg) {
        super(msg);
    }
}
