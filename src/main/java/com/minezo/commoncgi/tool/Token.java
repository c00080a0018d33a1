package com.minezo.commoncgi.tool;

/**
 * Holds one lexical token: a type code and its text, both fixed at construction.
 */
class Token
{
    /**
     * Each type is a distinct bit, so a set of types fits in one int mask.
     */
    final static int TOKEN_TYPE_IDENTIFIER      = (1 << 0);
    final static int TOKEN_TYPE_NUMBER          = (1 << 1);
    final static int TOKEN_TYPE_OPERATOR        = (1 << 2);
    final static int TOKEN_TYPE_EOL             = (1 << 3);
    final static int TOKEN_TYPE_BLANK           = (1 << 4);
    final static int TOKEN_TYPE_EOS             = (1 << 5);
    final static int TOKEN_TYPE_CONSTANT_STRING = (1 << 6);
    final static int TOKEN_TYPE_COMMENT         = (1 << 7);

    private int tokenType;
    private String tokenString;
    
    Token(int ttype, String token)
    {
        tokenType = ttype;
        tokenString = token;
    }

    public String getTokenString()
    { 
        return tokenString; 
    }
    
    public int getTokenType()
    {
        return tokenType;
    }

    /**
     * Maps a null token string to an empty string, so printing a token never shows "null".
     */
    public String toString()
    {
        if(null == tokenString)
        {
            return "";
        }
        else
        {
            return tokenString;
        }
    }
}
