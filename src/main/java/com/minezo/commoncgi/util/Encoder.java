package com.minezo.commoncgi.util;

/**
 * The Encoder class is the superclass for all encoders
 */

public abstract class Encoder 
{
    /**
     * Encode the byte array  to a string
     * @param data the data to be encoded
     * @return the string of the data encoded
     */
    public abstract String encode(byte[] data);
}
