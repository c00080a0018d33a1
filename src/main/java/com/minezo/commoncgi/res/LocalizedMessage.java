package com.minezo.commoncgi.res;

import java.util.Locale;

/**
 *  Unified localized message
 */
public class LocalizedMessage
{
	private static final String PACKAGE_NAME = "com.minezo.commoncgi.res";
	  
	/**
  	 * retrieves message which correspond to a locale.
  	 * @param locale The locale for which the message is desired.
  	 * @param id  Resource ID
  	 * @return The message.
  	 */
	public static String getString(final Locale locale, final int id) 
	{
	    // The numeric id is only turned into its decimal text, so getString(locale, 1) and
	    // getString(locale, "1") look up the same key.
	    return StringManager.getManager(PACKAGE_NAME, locale).getString(new Integer(id).toString()); 
	}
	  
	/**
  	 * retrieves message which correspond to a locale.
  	 * @param locale The locale for which the message is desired.
  	 * @param id  Resource ID
  	 * @return The message.
  	 */
	public static String getString(final Locale locale, final String id) 
	{
	    return StringManager.getManager(PACKAGE_NAME, locale).getString(id); 
	}
	  
	/**
	 * retrieves message which correspond to a locale and replace with specified parameters.
	 * @param locale The locale for which the message is desired.
	 * @param id Resource ID
	 * @param params  The parameters which are substituted in localized message.
	 * @return The message.
	 */
	public static String format(final Locale locale, final int id,  final Object[] params)
	{
	    // The int id becomes its decimal text key first, so format(locale, 502, p) matches
	    // format(locale, "502", p).
	    return StringManager.getManager(PACKAGE_NAME, locale).getString(new Integer(id).toString(), params);
	}
	
	/**
	 * retrieves message which correspond to a locale and replace with specified parameters.
	 * @param locale The locale for which the message is desired.
	 * @param id Resource ID
	 * @param params  The parameters which are substituted in localized message.
	 * @return The message.
	 */
	public static String format(final Locale locale, final String id,  final Object[] params)
	{
	    return StringManager.getManager(PACKAGE_NAME, locale).getString(id, params);
	}
	
	/**
	 * Prints key 1 through both overloads and key 502 with one parameter, for an en_US and a ja_JP
	 * locale each.
	 */
	public static void main(String[] args)
	{
		System.out.println( getString(new Locale("en", "US"), 1));
		System.out.println( getString(new Locale("ja", "JP"), 1));
		
		System.out.println( getString(new Locale("en", "US"), "1"));
		System.out.println( getString(new Locale("ja", "JP"), "1"));
		
		Object[] params = new Object[1];
		
		// Parameters are substituted as given, so markup in a parameter ends up in the returned
		// message unescaped.
		params[0] = "<a href=\"http;//WWW.SINA.COM.CN\">";
		
		System.out.println( format(new Locale("en", "US"), 502, params));
		System.out.println( format(new Locale("ja", "JP"), 502, params));
		
	}
}
