/*
 * Splits JavaScript text into tokens with a character-by-character state machine built on
 * ScriptParser's current character c and reader rab. It rebuilds the text with the contents of
 * each non-blank string literal replaced by Resource.add in extract mode or by Resource.get
 * otherwise. processJS calls nextToken until it returns null, and every other token is appended
 * unchanged. nextToken keeps one character of lookahead in c across calls, and end of input is
 * reported in two steps through canQuit: one call returns the pending token and the next returns
 * null.
 */
package com.minezo.commoncgi.tool;

import java.io.IOException;

class JSParser extends ScriptParser
{
	////////////////////////////////////////////////////////////////////////////////
	
	private static final int READ_START     = 0;
	private static final int READ_QUOTE1    = 1;
	private static final int READ_QUOTE2    = 2;
	private static final int READ_VARIABLE1 = 3;
	private static final int READ_NUMBER1   = 4;
	private static final int READ_COMMENT1  = 5;
	private static final int READ_COMMENT2  = 6;
	private static final int READ_COMMENT3  = 7;
	private static final int READ_COMMENT4  = 8;
	
	/**
	 * Limits on the length of an identifier or number and of a quoted string, counting its opening
	 * quote; going over sets endReason to 1 and ends the token through the IOException handler.
	 */
	private static final int MAX_TOKEN_LENGTH = 2048;
	private static final int MAX_STRING_LENGTH = 16384;
	
	////////////////////////////////////////////////////////////////////////////////
	
	private Resource resource;
	private boolean extract = false;

	public JSParser(String source,Resource resource,boolean extract)
	{
		super(source);
		this.resource = resource;
		this.extract = extract;
	}
	
	String processJS()
	{
		StringBuffer ret = new StringBuffer();
		
		while(true)
		{
			Token t = nextToken();
			if(null == t)
				break;
			
			// string literal token
			if(t.getTokenType() == Token.TOKEN_TYPE_CONSTANT_STRING)
			{
				String s = t.getTokenString();
				// Strips the quotes, relying on a string token being created only once its closing
				// quote matches the opening one; a literal holding only whitespace is kept as
				// written and is not sent to the resource.
				String r = s.substring(1, s.length() - 1);
				
				if("".equals(r.trim()))
				{
					ret.append(s);
					continue;
				}
				
				// The original quote is reused on both sides, so 'Save' comes back as 'X', where X
				// is the replacement for Save.
				char left = s.charAt(0);
				char right = left;
				ret.append(left);
				if(extract)
					ret.append(resource.add(r));
				else
					ret.append(resource.get(r));
				ret.append(right);
			}
			else
				ret.append(t);
		}
		
		return ret.toString();
	}
	
	
	/**
	 * Returns the next token and leaves in c the first character not yet consumed.
	 * Single-character tokens, strings and comments read one character past their end before
	 * returning; identifiers, numbers and a lone / return on the character that ended them, which
	 * then starts the next call.
	 */
	protected Token nextToken()
	{
		char left = '\"';
		
		int state = READ_START;
		StringBuffer sb = new StringBuffer();
		StringBuffer commentSB = new StringBuffer();
		
		Token t = null;
		
		//check if the source can satisfy the request
		try
		{
			while(true)
			{
				switch(state)
				{
				default:
				case READ_START:
					//check the / /**/
					if(c == '/')
					{
						// A slash may start a line comment, a block comment or a division;
						// READ_COMMENT1 decides after reading one more character.
						sb.setLength(0);
						state = READ_COMMENT1;
						break;
					}
					
					//check if it is a string
					//check if it is a ' or a " 
					if(c == '\"' || c == '\'')
					{
						sb.setLength(0);
						sb.append(c);
						left = c;
						state = READ_QUOTE1;
						break;
					}
					
					//check CR/LF
					if(Character.isISOControl(c))
					{
						if(c == '\n' || c == '\r')
						{
							t = new Token(Token.TOKEN_TYPE_EOL,new Character(c).toString());
							c = (char)rab.read();
							if((char)-1 == c)
								throw new IOException();
							
							return t;
						}
						else
						{
							t = new Token(Token.TOKEN_TYPE_BLANK,new Character(c).toString());
							c = (char)rab.read();
							if((char)-1 == c)
								throw new IOException();
							
							return t;
						}
					}
					
					//check if it is a symbol
					if(c < 0xFF && (jsCharTable[c] & 4) == 4)
					{
						t = new Token(Token.TOKEN_TYPE_OPERATOR,new Character(c).toString());
						c = (char)rab.read();
						if((char)-1 == c)
							throw new IOException();
						
						return t;
					}
					
					//check if it is a number
					if(c < 0xFF && (jsCharTable[c] & 2) == 2)
					{
						sb.setLength(0);
						sb.append(c);
						state = READ_NUMBER1;
						break;
					}
					
					//check if it is a variable
					if(c < 0xFF && (jsCharTable[c] & 1) == 1)
					{
						sb.setLength(0);
						sb.append(c);
						state = READ_VARIABLE1;
						break;
					}
					// A character matching none of the checks produces no token and is read past.
					break;
					
				case READ_QUOTE1:
					sb.append(c);
					// A backslash makes READ_QUOTE2 append the next character whatever it is, so
					// an escaped quote such as \" does not end the string.
					if(c == '\\')
						state = READ_QUOTE2;
					else if(c == left)
					{
						t = new Token(Token.TOKEN_TYPE_CONSTANT_STRING,sb.toString());
						c = (char)rab.read();
						if((char)-1 == c)
							throw new IOException();
						
						return t;
					}
					else if(sb.length() > MAX_STRING_LENGTH)
					{
						endReason = 1;
						throw new IOException("String is too long!");
					}
					break;
					
				case READ_QUOTE2:
					state = READ_QUOTE1;
					sb.append(c);
					if(sb.length() > MAX_STRING_LENGTH)
					{
						endReason = 1;
						throw new IOException("String is too long!");
					}
					break;

				case READ_VARIABLE1:
					if(c < 0xFF && ((jsCharTable[c] & 1) == 1 || (jsCharTable[c] & 2) == 2))
					{
						sb.append(c);
						if(sb.length() > MAX_TOKEN_LENGTH)
						{
							endReason = 1;
							throw new IOException("Token is too long!");
						}
					}
					else
					{
						t = new Token(Token.TOKEN_TYPE_IDENTIFIER,sb.toString());
						return t;
					}
					break;
					
				case READ_NUMBER1:
					if(c < 0xFF && (jsCharTable[c] & 2) == 2)
					{
						sb.append(c);
						if(sb.length() > MAX_TOKEN_LENGTH)
						{
							endReason = 1;
							throw new IOException("Token is too long!");
						}
					}
					else
					{
						t = new Token(Token.TOKEN_TYPE_NUMBER,sb.toString());
						return t;
					}
					break;
					
				case READ_COMMENT1:
					if (c == '/')
					{
						state = READ_COMMENT2;
					}
					else if (c == '*')
					{
						state = READ_COMMENT3;
					}
					else
					{
						// Not a comment: the slash becomes an operator token, and c, already read,
						// starts the next call.
						t = new Token(Token.TOKEN_TYPE_OPERATOR,"/");
						return t;
					}
					break;
					
				case READ_COMMENT2:
					// Skips to the end of the line; the newline itself is then consumed below, so
					// it yields no EOL token.
					while(c != '\n' && c != '\r')
					{
						c = (char)rab.read();
						if((char)-1 == c)
							throw new IOException();
					}
					// Comments become comment tokens with null text, and their characters are not
					// kept.
					t = new Token(Token.TOKEN_TYPE_COMMENT,null);
					c = (char)rab.read();
					if((char)-1 == c)
						throw new IOException();
					
					return t;
					
				case READ_COMMENT3:
					if(c == '*')
					{
						state = READ_COMMENT4;
						
						commentSB.setLength(0);
						commentSB.append('*');
					}
					break;
					
				// After a '*', a '/' closes the block comment, another '*' keeps this state, and
				// any other character returns to scanning the body.
				case READ_COMMENT4:
					if(c == '/')
					{
						t = new Token(Token.TOKEN_TYPE_COMMENT,null);
						c = (char)rab.read();
						if((char)-1 == c)
							throw new IOException();
						
						return t;
					}
					else if(c != '*')
						state = READ_COMMENT3;
					break;
				}
				
				c = (char)rab.read();
				if((char)-1 == c)
					throw new IOException();
			}
		}
		catch(IOException e)
		{
			// End of input is handled in two calls: the first IOException sets canQuit and returns
			// what was read, which is a completed token, the partial text as an identifier, or an
			// EOL token with null text; the next call reaches the end again and returns null after
			// resetting c, endReason and canQuit.
			if(canQuit)
			{
				canQuit = false;
				
				c = 0;
				endReason = 0;
				return null;
			}
			
			canQuit = true;
			if(t != null)
				return t;
			
			if(sb.length() == 0)
				return new Token(Token.TOKEN_TYPE_EOL,null);
			else
				return new Token(Token.TOKEN_TYPE_IDENTIFIER,sb.toString());
		}
	}
}
