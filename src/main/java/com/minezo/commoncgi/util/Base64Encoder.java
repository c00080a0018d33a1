package com.minezo.commoncgi.util;

import java.util.Base64;

/**
 * BASE64 encoder of tunnel and parameter data.
 */
public class Base64Encoder extends Encoder
{
    public String encode(byte[] data)
    {
        // Basic alphabet with padding and no line breaks. The bytes {1, 2} give "AQI=".
        return Base64.getEncoder().encodeToString(data);
    }
}
