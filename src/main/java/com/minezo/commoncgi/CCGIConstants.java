/*
 * Shared names for request parameters, templates, limits and numeric error and message codes used
 * across the CCGI module; CCGIConfig implements this interface so that it can use them
 * unqualified. The numeric codes are banded by hundreds: initialization, request handling, page
 * processing, communication, informational messages and client script errors, with a few general
 * codes below 100.
 */
package com.minezo.commoncgi;

public interface CCGIConstants {
	public static final String CCGI_MODULE_NAME = "CCGI";

	public static final String TUNNEL_OPERATION_ID = "Tunnel";

	public static final String SESSIONINFO_FOR_APHOST = "Session_For_";

	public static final String ERROR_TEMPLATE = "errtemplate.xhtml";

	public static final String INFO_TEMPLATE = "infotemplate.xhtml";

	public static final String SUCCESS = "success";

	public static final String FAILURE = "failure";

	/**
	 * A value of -1 is returned for page expiration when an alias is unknown or its PageExpiration
	 * attribute is not a number.
	 */
	public static final int DEFAULT_PAGE_EXPIRATION = -1;

	public static final String DEFAULT_LOCALE = "en";
	
	/**
	 * Also -1, and used the same way for the RedirectInterval attribute and for unknown aliases.
	 */
	public static final int DEFAULT_REDIRECT_INTERVAL = -1;
	
	
	// request parameter names
	public static final String CCGI_PARAM_APHOST = "ApHost";

	public static final String CCGI_PARAM_CGIALIAS = "CGIAlias";

	public static final String CCGI_PARAM_APTUNNELDATA = "ApTunnelData";

	// destination page
	public static final String CCGI_PARAM_PAGE = "Page";

	public static final String CCGI_PARAM_FILE = "File";
	
	public static final String CCGI_PARAM_APINFO = "ApInfo";

	public static final String CCGI_PARAM_FORM_ID = "CCGI_Form_ID";

	public static final String CCGI_PARAM_FORM_ACTIONTYPE = "CCGI_Form_ActionType";

	public static final String CCGI_PARAM_FORM_NEXTPAGE = "CCGI_Form_NextPage";

	public static final String CCGI_PARAM_TABLE_ACTION = "CCGI_Table_Action";

	public static final String CCGI_PARAM_TABLE_PAGENUM = "CCGI_Table_PageNum";

	public static final String CCGI_PARAM_TM_START = "CCGI_TM_Start";
	public static final String CCGI_PARAM_TM_TOTAL = "CCGI_TM_Total";

	public static final String CCGI_PARAM_PAGE_FORWARD = "CCGI_Page_Forward";

	public static final String CCGI_PARAM_LOCALE = "CCGI_Locale";

	public static final String CCGI_PARAM_LOGOFF = "CCGI_Logoff";

	public static final String CCGI_PARAM_SUBMIT = "CCGI_Submit";

	public static final String CCGI_REDIRECT_TARGET = "CCGI_RedirectTarget";
	
	public static final String CCGI_RELOAD = "CCGI_Reload";

	public static final String FORM_ACTION_SET = "Set";

	public static final String FORM_ACTION_GET_SESSION = "Get_Session";

	public static final int DEFAULT_TM_MAX = 20;

	public static final String DEFAULT_MESSAGE_ID = "CCGI";

	/**
	 * Bytes: 1024 * 1024, matching a MaxPostSize of 1024 in the config file, which gives that
	 * limit in kilobytes.
	 */
	public static final int DEFAULT_MAX_POST_SIZE = 1048576;// 1M

	/**
	 * 10 * 1024 bytes, used when MaxSessionSize in the config is not a number.
	 */
	public static final int DEFAULT_MAX_SESSION_SIZE = 10240;// 10K

	/**
	 * A session count rather than a size, used when MaxConcurrentSessions in the config is not a
	 * number.
	 */
	public static final int DEFAULT_MAX_CONCURRENT_SESSIONS = 2048;

	public static final String CCGI_PARAM_TABLE_ACTION_PREV = "prev";

	public static final String CCGI_PARAM_TABLE_ACTION_NEXT = "next";

	// error source definition - initialization
	public static final int INIT_OK = 0;

	/**
	 * Codes 1 and 2 sit below the banded ranges, next to INIT_OK, whose value 0 means
	 * initialization succeeded.
	 */
	public static final int ERROR_UNKNOWN = 1;

	public static final int ERROR_FROM_APHOST = 2;

	/**
	 * The 100s are initialization failures: container, config file, native code, MRF connection
	 * and cubic start-up.
	 */
	public static final int ERROR_INIT_CONTAINER = 100;

	public static final int ERROR_INIT_CONFIG_FILE = 101;

	public static final int ERROR_INIT_LOAD_NATIVE_CODE = 102;

	// MRF error
	public static final int ERROR_INIT_CONNECT_MRF = 103;

	// Cubic error
	public static final int ERROR_INIT_CUBIC = 104;

	// request errors
	public static final int ERROR_REQUEST_UNAUTHORIZED = 200;

	/**
	 * The 200s cover rejected requests, and ERROR_REQUEST_UNKNOWN_PRODUCT fits the case where an
	 * alias lookup finds nothing.
	 */
	public static final int ERROR_REQUEST_TIMEOUT = 201;

	public static final int ERROR_REQUEST_URL_FORMAT = 202;

	public static final int ERROR_REQUEST_UNKNOWN_PRODUCT = 203;

	public static final int ERROR_REQUEST_ACCESS_DENIED = 204;

	// page processing errors
	public static final int ERROR_PROCESS_FILE_NOT_FOUND = 300;

	/**
	 * The 300s cover failures while a page is read, parsed or sent on to the next page.
	 */
	public static final int ERROR_PROCESS_PAGE_IO = 301;

	public static final int ERROR_PROCESS_PARSE_XML = 302;

	public static final int ERROR_PROCESS_PAGE_URL = 303;

	public static final int ERROR_PROCESS_XML_SYNTAX = 304;

	public static final int ERROR_PROCESS_NEXTPAGE = 305;

	public static final int ERROR_PROCESS_NO_CURRENT_SESSION = 306;

	// communication errors
	public static final int ERROR_COMM_SEND_MSG = 400;

	/**
	 * The 400s cover failures while exchanging messages.
	 */
	public static final int ERROR_COMM_INVALID_RESPONSE = 401;

	public static final int ERROR_COMM_TIMEOUT = 402;

	/**
	 * Codes from 500 to 599 inclusive form the message range, for informational results rather
	 * than errors.
	 */
	public static final int MSG_MIN_VALUE = 500;

	/**
	 * MSG_FROM_APHOST below shares this value, 599, so it falls inside the message range.
	 */
	public static final int MSG_MAX_VALUE = 599;

	public static final int MSG_SUCCESS_SET = 500;

	public static final int MSG_LOGGED_OUT = 501;

	public static final int MSG_MANUAL_REDIRECT = 502;

	public static final int MSG_AUTO_REDIRECT = 503;

	// error in client side javascript
	public static final int ERROR_JS_NULL_PAGENUM = 600;
	/**
	 * The 600s are reported by client-side script rather than by the server.
	 */
	public static final int ERROR_JS_INVALID_PAGENUM = 601;

	// general error message from ApHost
	public static final int MSG_FROM_APHOST = 599;
}
