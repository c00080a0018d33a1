package com.minezo.commoncgi.util;

/**
 * A CoderFactory consturct Encoder or Decoder objects. 
 * All the encoders and decoders are stateless, thus thread safe.
 * But due to the instance cost of the Encoder and Decoder objects are not high, 
 * developers are encouraged to reuse them wherever possible. such as make them
 * member variables in jsp pages, servlets and filters.
 *    
 */

public class CoderFactory
{
    
    /**
    * get an Encoder whose type is specified by the parameter
    * currently supported Encoders: BASE64
    * @param type the type of the encoder required
    * @return an encoder or null if the required encoder is not supported by this factory
    */
    public static Encoder getEncoder(String type)
    {
        // Matching ignores case, so "base64" works too; a null type returns null instead of
        // throwing.
        if( "BASE64".equalsIgnoreCase(type) )
        {
            return new Base64Encoder();
        }
        // Callers must handle null for any unsupported type.
        return null;
    }

    /**
    * get a Decoder whose type is specified by the parameter
    * currently supported Decoders: BASE64
    * @param type the type of the decoder required
    * @return a decoder or null if the required decoder is not supported by this factory
    */
    public static Decoder getDecoder(String type)
    {
        // Same rules as getEncoder: case-insensitive match, null for anything else, including
        // null.
        if( "BASE64".equalsIgnoreCase(type) )
        {
            return new Base64Decoder();
        }
        return null;
    }
}
