package com.minezo.commoncgi.util;

/**
 * The Decoder class is the superclass for all decoders
 */
public abstract class Decoder 
{ 

   /**
    * Decode the string to a sequence of bytes
    * @param string the string to be decoded
    * @return the byte array of the string decoded
    * @throws IllegalArgumentException if the string is not in correct format 
    */
    public abstract byte[] decode(String string) throws IllegalArgumentException;
}
