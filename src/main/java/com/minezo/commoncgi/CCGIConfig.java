/*
 * Loads the CCGI_Config.xml file under the base directory and answers per-alias product settings
 * plus global proxy, security, logging and MRF settings. The constructor sets up the logger and
 * runs loadConfig, which walks the root's children: a CGIAlias element builds a fresh
 * alias-to-ProductInfo map, and a Setting element fills the global fields and pushes session
 * limits into SessionManager. Each per-alias getter goes through the synchronized getProductInfo,
 * which rereads the whole file once when an alias is missing and falls back to a fixed default if
 * the alias is still unknown. Each ProductInfo also sets one of the outer cubic or TMI library
 * flags while it is built.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.log.CCGILogger;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;
import com.minezo.commoncgi.xml.XNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class CCGIConfig implements CCGIConstants {
	/**
	 * Set to false only by the constructor; ProductInfo sets one of these two flags to true for
	 * each alias, and loadConfig never clears them, so a flag set before a reload stays true.
	 */
	private boolean useCubicLib;
    private boolean useTmiLib;
    
	// File path, relative to BaseDir
	static final String CONFIG_FILE_NAME = "config" + File.separator
			+ "CCGI_Config.xml";

	/**
	 * Used when the MRFSetting InnerPort or OuterPort attribute is missing or not a number.
	 */
	static final int DEFAULT_MRF_INNER_PORT = 10198;
	static final int DEFAULT_MRF_OUTER_PORT = 10319;

	// Product information keyed by alias
	private HashMap productInfo = new HashMap();

	// Only a single proxy host and port is supported
	protected boolean usingProxy;
	/**
	 * Host and port come from the Proxy element with Enable set to yes; usingProxy becomes true
	 * only when the host is present and the port is positive.
	 */
	protected String proxyHost;
	protected int proxyPort;

	/**
	 * Filled from the MRFSetting element: Host is required, UserName and Password become empty
	 * strings when absent, and Dir may stay null.
	 */
	private String MRFHost;
	private String MRFDir;
	private String MRFUserName;
	private String MRFPassword;
	private int MRFInnerPort;
	private int MRFOuterPort;

	private String baseDir;
	private CCGILogger logger;

	/**
	 * Bytes, not kilobytes: MaxPostSize in the file is multiplied by 1024, and the constant
	 * default is used when the value is not a number.
	 */
	private int maxPostSize = DEFAULT_MAX_POST_SIZE;

	/**
	 * The logger must exist before loadConfig runs, because the Log setting enables or disables
	 * it; any load failure propagates, so no instance is created.
	 */
	CCGIConfig(String baseDir) throws IOException, FileNotFoundException,
			XMLException {
		this.baseDir = baseDir;
		logger = new CCGILogger(baseDir);
		useCubicLib = false;
		useTmiLib = false;
		loadConfig();
	}

	/**
	 * Runs from the constructor and again on alias misses; the stream is closed once the document
	 * is built, even if building fails, and each read or parse failure is logged and then rethrown
	 * so the caller decides.
	 */
	void loadConfig() throws IOException, FileNotFoundException, XMLException {
		XNode rootNode;
		try {
			FileInputStream configFS = new FileInputStream(baseDir
					+ File.separator + CONFIG_FILE_NAME);
			try {
				XDocument xdoc = new XDocument(configFS);
				rootNode = xdoc.getRootNode();
			} finally {
				configFS.close();
			}
		} catch (FileNotFoundException e) {
			Logger.log(CCGI_MODULE_NAME, "Config file not found", 0);
			throw e;
		} catch (IOException e) {
			Logger.log(CCGI_MODULE_NAME, "Error read config file", e,
					0);
			throw e;
		} catch (XMLException e) {
			Logger.log(CCGI_MODULE_NAME, "Error parse config file", e,
					0);
			throw e;
		}

		// parse CCGI_Config.xml
		XNode node;

		// Reset on every load, so a config without an enabled and complete Proxy element turns
		// proxying off.
		usingProxy = false;
		for (node = rootNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			// Each CGIAlias element replaces the whole map, so with several CGIAlias elements only
			// the last one counts; within one element, a repeated Name overwrites the earlier
			// entry.
			if (node.getNodeName().equals("CGIAlias")) {
				HashMap newProductInfo = new HashMap();
				XNode productNode;
				for (productNode = node.getFirstChild(); productNode != null; productNode = productNode
						.getNextSibling()) {
					if (productNode.getNodeName().equals("Alias")) {
						newProductInfo.put(productNode.getAttribute("Name"),
								new ProductInfo(productNode));
					}
				}
				// The old map is dropped, so aliases removed from the file disappear after a
				// reload.
				productInfo = newProductInfo;
			} else if (node.getNodeName().equals("Setting")) {
				XNode settingNode;
				for (settingNode = node.getFirstChild(); settingNode != null; settingNode = settingNode
						.getNextSibling()) {
					if (settingNode.getNodeName().equals("Log")) {
						// Logging stays on unless Enable is 'no' in any letter case; a missing
						// attribute defaults to the empty string and so also enables it.
						if (!settingNode.getAttribute("Enable", "")
								.equalsIgnoreCase("no")) {
							logger.enable();

							// read log level
							XNode logNode;
							for (logNode = settingNode.getFirstChild(); logNode != null; logNode = logNode
									.getNextSibling()) {
								if (logNode.getNodeName().equals("LogLevel")) {
									logger.setVerbosityLevel(logNode
											.getNodeValue());
								}
							}
						} else {
							logger.disable();
						}
					} else if (settingNode.getNodeName().equals("Proxy")) {
						// With the literal 'yes' as the receiver, a missing Enable attribute
						// simply compares false and leaves the proxy fields untouched.
						if ("yes".equalsIgnoreCase(settingNode
								.getAttribute("Enable"))) {
							XNode proxyNode;

							for (proxyNode = settingNode.getFirstChild(); proxyNode != null; proxyNode = proxyNode
									.getNextSibling()) {
								if (proxyNode.getNodeName().equals("ProxyHost")) {
									proxyHost = proxyNode.getNodeValue();
								} else if (proxyNode.getNodeName().equals(
										"ProxyPort")) {
									try {
										proxyPort = Integer
												.parseInt(proxyNode
														.getNodeValue());
									} catch (NumberFormatException e) {
										// A non-numeric port becomes 0, which keeps usingProxy
										// false in the check below.
										proxyPort = 0;
									}
								}
							}
							if (proxyHost != null && proxyPort > 0) {
								usingProxy = true;
							}
						}
					} else if (settingNode.getNodeName().equals("Security")) {
						XNode securityNode;
						for (securityNode = settingNode.getFirstChild(); securityNode != null; securityNode = securityNode
								.getNextSibling()) {
							if ("MaxPostSize".equals(securityNode.getNodeName())) {
								try {
									// The file gives kilobytes: a value of 512 becomes 512 * 1024
									// = 524288 bytes.
									maxPostSize = Integer
											.parseInt(securityNode
													.getNodeValue())*1024;
								} catch (NumberFormatException ex) {
									maxPostSize = DEFAULT_MAX_POST_SIZE;
								}
							}
							if ("MaxSessionSize".equals(securityNode
									.getNodeName())) {
								try {
									// Session limits are not stored here but pushed straight into
									// SessionManager through its static setters, converted from
									// kilobytes to bytes like MaxPostSize.
									SessionManager.setMaxSessionSize(Integer
											.parseInt(securityNode
													.getNodeValue())*1024);
								} catch (NumberFormatException ex) {
									SessionManager
											.setMaxSessionSize(DEFAULT_MAX_SESSION_SIZE);
								}
							}
							if ("MaxConcurrentSessions".equals(securityNode
									.getNodeName())) {
								try {
									// This is a count, not a size, so no kilobyte scaling applies.
									SessionManager
											.setMaxConcurrentSessions(Integer
													.parseInt(securityNode
															.getNodeValue()));
								} catch (NumberFormatException ex) {
									SessionManager
											.setMaxConcurrentSessions(DEFAULT_MAX_CONCURRENT_SESSIONS);
								}
							}
						}
					} else if (settingNode.getNodeName().equals("MRFSetting")) {
						MRFHost = settingNode.getAttribute("Host");
						if (MRFHost == null) {
							// Throwing here ends the load; settings read earlier in the same pass,
							// including a replaced alias map, keep their new values.
							throw new XMLException("MRF Host is missing");
						}
						MRFDir = settingNode.getAttribute("Dir");

						MRFUserName = settingNode.getAttribute("UserName");
						if (MRFUserName == null) {
							MRFUserName = "";
						}
						MRFPassword = settingNode.getAttribute("Password");
						if (MRFPassword == null) {
							MRFPassword = "";
						}

						// Catching Exception covers both a missing attribute and a non-numeric
						// one.
						try {
							MRFInnerPort = Integer.parseInt(settingNode
									.getAttribute("InnerPort"));
						} catch (Exception ex) {
							MRFInnerPort = DEFAULT_MRF_INNER_PORT;
						}
						try {
							MRFOuterPort = Integer.parseInt(settingNode
									.getAttribute("OuterPort"));
						} catch (Exception ex) {
							MRFOuterPort = DEFAULT_MRF_OUTER_PORT;
						}

					}
				}
			}
		}
	}

	// product information of one alias
	private class ProductInfo {
		String productPath;
		String firstPage;
		String productServer;
		String baseURL;
		int pageExpiration;
		boolean needAuth;
		
		FileAccessManager filManager;
		
		// default locale
		String defaultLocale;
		
		// working directory(not product dir)
		String workingDir;
		
		// If > -1, redirect interval in seconds
		int redirectInterval;
		
		// tunneling is enabled for this product
		boolean enableTunnel;
		
		// redirect target of this alias
		String redirectTarget;

		String  cubicHost;
	    String  cubicProductID;

	    int     cubicTimeOut;

	    boolean safetrans;
	    boolean usecubic;

		// date / time style
		int dateStyle;
		int timeStyle;
		
		/**
		 * Reads one Alias element; attributes that are absent or not numbers fall back to the
		 * CCGIConstants defaults, and because this is an inner class it also marks the outer
		 * library flag.
		 */
		ProductInfo(XNode node) {
			productPath = node.getAttribute("Dir");
			if (productPath != null) {
				File productDir = new File(productPath);
				try {
					// Resolving to the canonical path gives FileAccessManager a normalized
					// directory; if resolution fails, the raw Dir value is kept.
					productPath = productDir.getCanonicalPath();
				} catch (IOException e) {
					Logger.log(CCGI_MODULE_NAME,
							"Error while getting Canonical name for product path, ",
							e, 1);
				}
			}else{
				Logger.log(CCGI_MODULE_NAME,
						"Product Alias, Dir is missing ",
						 1);
			}
			// Built even when Dir is missing, in which case it receives null.
			filManager = new FileAccessManager(productPath);
			
			firstPage = node.getAttribute("FirstPage");
			productServer = node.getAttribute("ServerName");
			baseURL = node.getAttribute("BaseURL");
			if (baseURL != null && !baseURL.endsWith("/")) {
				baseURL += "/";
			}
			try {
				pageExpiration = Integer.parseInt(node
						.getAttribute("PageExpiration"));
			} catch (Exception ex) {
				pageExpiration = DEFAULT_PAGE_EXPIRATION;
			}
			// An absent attribute means 'yes', and only the exact lowercase 'yes' counts, so 'YES'
			// turns authentication off.
			needAuth = "yes".equals(node.getAttribute("NeedAuth", "yes"));
			
			defaultLocale = node.getAttribute("DefaultLocale");
			if(null == defaultLocale ) defaultLocale = DEFAULT_LOCALE;
			
			workingDir = node.getAttribute("WorkDir");
			
			try{
				redirectInterval = Integer.parseInt(node.getAttribute("RedirectInterval"));				
			}catch(Exception e){
				redirectInterval = DEFAULT_REDIRECT_INTERVAL;
			}
			
			// There is no default here, so a missing EnableTunnel means tunneling is off.
			enableTunnel = "yes".equals(node.getAttribute("EnableTunnel"));
			redirectTarget = node.getAttribute("RedirectTarget");

			 usecubic = false;
			
			try{
		       cubicHost  = node.getAttribute("HostName","localhost");
			}catch(Exception e){}
				// Falls back to localhost if the lookup with a default still yields null or threw.
				if(null == cubicHost) cubicHost = "localhost";

			try{
		       cubicProductID  = node.getAttribute("ProductID");
			}catch(Exception e){}

			try{
			  // Defaults to true both when the attribute is absent and when the lookup throws.
			  safetrans =  "yes".equals(node.getAttribute("SafeTrans", "yes")); 
			}catch(Exception e){ safetrans = true;}

			
			try{
			   usecubic =  "yes".equals(node.getAttribute("UseCubic", "no"));
			}catch(Exception e){usecubic = false;}

			try{
		       // An absent or non-numeric value becomes -1, the same value getCubicTimeOut returns
		       // for an unknown alias.
		       cubicTimeOut = Integer.parseInt(node.getAttribute("CubicTimeOut","-1"));
			}catch(Exception e){cubicTimeOut = -1;}
			
			// account for whether the cubic or tmi library is to be loaded
				if (usecubic) {
					useCubicLib = true;
				} else {
					useTmiLib = true;
				}
		
			// Without a DateFormat child both styles stay at the int default 0, which is
			// DateFormat.FULL, whereas a DateFormat child with a bad value gives MEDIUM.
			for(XNode subNode = node.getFirstChild(); subNode != null; subNode = subNode.getNextSibling()){
				if(subNode.getNodeName().equals("DateFormat")){
					try{
						dateStyle = Integer.parseInt(subNode.getAttribute("DateStyle"));
					}catch(Exception e){
						dateStyle = java.text.DateFormat.MEDIUM;						
					}

					try{
						timeStyle = Integer.parseInt(subNode.getAttribute("TimeStyle"));
					}catch(Exception e){
						timeStyle = java.text.DateFormat.MEDIUM;						
					}

				}
			}			
		}
	}
 
	// reloads the config once if the alias is unknown
	private synchronized ProductInfo getProductInfo(String productAlias) {
		// A miss rereads the whole file, so each lookup of an unknown alias costs a file read; a
		// failed reload is only logged, and the second lookup uses whatever map is current.
		ProductInfo pi = (ProductInfo)productInfo.get(productAlias);
		if (pi == null) {
			try {
				loadConfig();					
			} catch (Exception ex1) {
				Logger.log(CCGI_MODULE_NAME, 
					       "Error read config file", ex1, 
					       1);				
			}
			pi = (ProductInfo)productInfo.get(productAlias);
		}
		return pi;
	}
		

	String getProductDir(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if(null !=pi){
			return pi.productPath;
		} else{
			return null;
		}
	}

	String getProductFirstPage(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ) {
			return pi.firstPage;
		} 
		else {
			return null;
		}
	}

	/**
	 * Only fills a missing first page, so a FirstPage given in the file always wins; the change
	 * lives in the current map and is lost when a reload replaces that map.
	 */
	void setProductFirstPage(String pageAlias, String firstPage) {
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ) {
			if (pi.firstPage == null) {
				pi.firstPage = firstPage;
			}
		}
	}

	String getProductServer(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ) {
			return pi.productServer;
		}
		 else {
			return null;
		}
	}

	String getProductBaseURL(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if (null != pi ) {
			return pi.baseURL;
		} else {
			return null;
		}
	}

	/**
	 * Unknown aliases get -1, the same default that an unparsable PageExpiration attribute gives.
	 */
	int getProductPageExpiration(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ) {
			return pi.pageExpiration;
		} else {
			return DEFAULT_PAGE_EXPIRATION;
		}
	}

	int getProductRedirectInterval(String pageAlias) {	
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ){
			return pi.redirectInterval;
		}
		else{
			return DEFAULT_REDIRECT_INTERVAL;
		}
	}

	String getProductRedirectTarget(String pageAlias) {	
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ){
			return pi.redirectTarget;
		}
		else{
			return null;
		}
	}

	/**
	 * The literal 'en' returned for an unknown alias equals DEFAULT_LOCALE.
	 */
	String getProductDefaultLocale(String pageAlias) {	
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ){
			return pi.defaultLocale;
		}
		else{
			return "en";
		}
	}

	String getProductWorkingDir(String pageAlias) {	
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ){
			return pi.workingDir;
		}
		else{
			return null;
		}
	}

	boolean isProductNeedAuth(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ) {
			return pi.needAuth;
		} else {
			// default is true
			return true;
		}
	}

	boolean isTunnelEnabled(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		if ( null != pi ) {
			return pi.enableTunnel;
		} else {
			// default is false
			return false;
		}
	}
	
	public String getCubicHost(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
			if ( null != pi ) { 
				return pi.cubicHost;
			} else {  
				return null;
			}
	}

	public String getCubicProductID(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
			if ( null != pi ) {
				return pi.cubicProductID;
			} else {
				return null;
			}
	}

	public int getCubicTimeOut(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
			if ( null != pi ) { 
				return pi.cubicTimeOut;
			} else {
				return -1;
			}
	}

	public boolean getUseCubic(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
			if (null !=  pi) { 
				return pi.usecubic;
			} else {
				return false;
			}
	}

	/**
	 * An unknown alias gives false, while a known alias without a SafeTrans attribute gives true.
	 */
	public boolean getSafeTrans(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
			if (null != pi ){ 
				return pi.safetrans;
			} else {
				return false;
			}
	}
	
	/**
	 * True once any loaded alias has UseCubic set to 'yes'.
	 */
	public boolean getUseCubicLib() {
		return useCubicLib;
	}

	/**
	 * True once any loaded alias does not use cubic.
	 */
	public boolean getUseTmiLib() {
		return useTmiLib;
	}


	boolean usingProxy() {
		return usingProxy;
	}

	String getProxyHost() {
		return proxyHost;
	}

	int getProxyPort() {
		return proxyPort;
	}

	int getMaxPostSize() {
		return maxPostSize;
	}

	String getMRFHost() {
		return MRFHost;
	}

	String getMRFDir() {
		return MRFDir;
	}

	String getMRFUserName() {
		return MRFUserName;
	}

	String getMRFPassword() {
		return MRFPassword;
	}

	int getMRFInnerPort() {
		return MRFInnerPort;
	}

	int getMRFOuterPort() {
		return MRFOuterPort;
	}

	/**
	 * An unknown alias is denied outright; otherwise the alias's FileAccessManager decides, given
	 * the read-or-write flag.
	 */
	boolean canAccess(String alias,String fileName,boolean isRead){
		ProductInfo pi = getProductInfo(alias);
		if(null ==  pi) return false;
		else return pi.filManager.canAccess(fileName,isRead);
	}
	
	public int getDateStyle(String pageAlias) {
		// An unknown alias gets the default MEDIUM style.
		ProductInfo pi = getProductInfo(pageAlias);
		return (null == pi) ? java.text.DateFormat.MEDIUM : pi.dateStyle;
	}

	public int getTimeStyle(String pageAlias) {
		ProductInfo pi = getProductInfo(pageAlias);
		// Mirrors getDateStyle for the time style, with MEDIUM for an unknown alias.
		return (null == pi) ? java.text.DateFormat.MEDIUM : pi.timeStyle;
	}

}
