/*
 * Turns standard Base64 text into bytes with the JDK decoder; malformed text throws
 * IllegalArgumentException.
 */
package com.minezo.commoncgi.util;

import java.util.Base64;

/**
 * BASE64 decoder of tunnel data.
 */
public class Base64Decoder extends Decoder
{
    public byte[] decode(String string) throws IllegalArgumentException
    {
        return Base64.getDecoder().decode(string);
    }
}
