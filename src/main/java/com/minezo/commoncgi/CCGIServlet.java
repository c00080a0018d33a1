/*
 * Serves as the single HTTP entry point for one or more registered products, each named by the
 * CGIAlias parameter, and relays page, form and tunnel traffic to a backend through comm agents.
 * init must run first: it loads the configuration, loads the native libraries and starts the
 * agents, registers the reserved parameter names and starts a daemon thread (run) that drops
 * timed-out sessions. Each request goes through doGet or doPost into handleRequest. handleRequest
 * validates key parameters and then routes to reloadConfig, logoff, tunnel, realGet (static file
 * or XHTML page rendered with backend data) or realPost (form Set or Get_Session sent to the
 * backend, then a redirect). Per-alias SessionManager objects are kept in the HTTP session by
 * getSessionManager, locked while a request talks to the backend, and shared with the monitor
 * thread through the static sessionManagers list. Failures and notices are rendered by outputError
 * through an info or error template.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.comm.CUBICCommAgent;
import com.minezo.commoncgi.comm.CommAgent;
import com.minezo.commoncgi.comm.CommAgentFactory;
import com.minezo.commoncgi.comm.CommException;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.comm.TMICommAgent;
import com.minezo.commoncgi.err.ErrSender;
import com.minezo.commoncgi.html.CCHtml;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.res.LocalizedMessage;
import com.minezo.commoncgi.util.CoderFactory;
import com.minezo.commoncgi.util.Decoder;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet is the CGI, which is the center of all CCGI activities.
 *
 */
public class CCGIServlet extends HttpServlet implements CCGIConstants, Runnable {

    /**
     * Content type used by getNormalFile when the servlet context has no MIME mapping for the
     * file's name.
     */
    final static String UNKNOWN_CONTENT_TYPE = "text/plain";
    final static String ENCODING = "UTF-8";
    /**
     * handleRequest sets this at the start of every request, so error pages and rendered pages are
     * HTML in UTF-8 unless getNormalFile replaces it.
     */
    final static String CONTENT_TYPE = "text/html; charset=" + ENCODING;
    /**
     * Inactivity limit in seconds (1800 s = 30 minutes) applied to each HTTP session that
     * getSessionManager creates, whatever the product's own page expiration is.
     */
    final static int MAX_PAGE_EXPIRATION = 1800; // in seconds;

    /**
     * Values for checkAccess's type argument: a GET of an XHTML page, or a POST form submission.
     */
    final static int CHECK_XHTML_PAGE = 1;
    final static int CHECK_POST_REQUEST = 2;

    /**
     * Real filesystem path of the web application root, set in init; the native library folder and
     * the config location are built from it.
     */
    private static String CCGIRootPath=null;
    /**
     * Shared by all requests and all servlet methods; it stays null if init stops before the
     * config is built, which destroy and outputError test for.
     */
    public static CCGIConfig config=null;
    private static ServletContext context=null; //the application context
    /**
     * Only the keys are used, through containsKey in isReservedParameter; every value is null. It
     * is filled in init.
     */
    private static HashMap reservedParameter = new HashMap();

    /**
     * Holds a fatal start-up error code; while it is not INIT_OK, handleRequest answers requests
     * with this error once the reload, validation and logoff steps are past. init sets it, and
     * reloadConfig can set it too.
     */
    private static int initErrorID=INIT_OK;

    /**
     * Session managers with a positive page expiration, scanned by run for timeouts; every access
     * synchronizes on the list itself.
     */
    private static ArrayList sessionManagers = new ArrayList();
    /**
     * Seconds the monitor thread sleeps between two scans of sessionManagers.
     */
    private static final int checkInterval = 30;

    /**
     * Loads the native libraries for each enabled backend, then starts the agents. A load failure
     * returns at once and no agent is started. An agent failure only sets errorID and the method
     * goes on, so when both fail, the TMI/MRF code (checked second) overwrites the CUBIC code and
     * is the one returned.
     */
    private int initCommAgent(){
        int errorID = INIT_OK;
        String nativePath = CCGIRootPath + File.separator + "native";
        try{
            if(config.getUseCubicLib()){
                // System.load needs absolute paths. Keep the order of each list when editing,
                // because a native library generally needs the libraries it links against to be
                // loaded before it.
                if(System.getProperty("os.name").startsWith("Windows")){
                    System.load(nativePath + File.separator + "libeay32.dll");
                    System.load(nativePath + File.separator + "ssleay32.dll");
                    System.load(nativePath + File.separator + "tmcubescm.dll");
                    System.load(nativePath + File.separator + "tmcubech.dll");
                    System.load(nativePath + File.separator + "CUBIC_JNI.dll");
                }
                else {
                    System.load(nativePath + File.separator + "libcrypto.so.0");
                    System.load(nativePath + File.separator + "libssl.so.0");
                    System.load(nativePath + File.separator + "libtmcubescm.so");
                    System.load(nativePath + File.separator + "libtmcubech.so");
                    System.load(nativePath + File.separator + "libCUBIC_JNI.so");
                }
            }
            if(config.getUseTmiLib()){
                if(System.getProperty("os.name").startsWith("Windows")){
                    System.load(nativePath + File.separator + "libTMI_DataMarshal.dll");
                    System.load(nativePath + File.separator + "libeay32.dll");
                    System.load(nativePath + File.separator + "TMICfgApi.dll");
                    System.load(nativePath + File.separator + "libMRF_Common.dll");
                    System.load(nativePath + File.separator + "libMRF_AP.dll");
                    System.load(nativePath + File.separator + "libMRF_DM.dll");
                    System.load(nativePath + File.separator + "libMRF_Entity.dll");
                    System.load(nativePath + File.separator + "libTMI_JNI.dll");
                }
                else {
                    System.load(nativePath + File.separator + "libTMI_DataMarshal.so");
                    System.load(nativePath + File.separator + "libMRF_Common.so");
                    System.load(nativePath + File.separator + "libMRF_AP.so");
                    System.load(nativePath + File.separator + "libMRF_DM.so");
                    System.load(nativePath + File.separator + "libMRF_Entity.so");
                    System.load(nativePath + File.separator + "libcrypto.so.0");
                    System.load(nativePath + File.separator + "libTMI_Config.so");
                    System.load(nativePath + File.separator + "libTMI_JNI.so");
                }
            }
        }
        catch(UnsatisfiedLinkError e){
            // A native library could not be loaded
            Logger.log("CCGI", "Unable to load native library", e, 0);
            // init treats this code as fatal, so the servlet answers every request with this
            // error.
            return ERROR_INIT_LOAD_NATIVE_CODE;
        }
        // Only a negative return from initAgent counts as failure. The agent is marked in use in
        // both cases.
        if(config.getUseCubicLib()){
            int returnValue = CUBICCommAgent.initAgent();
            if (returnValue < 0){
                Logger.log("CCGI", "Fail to initialize CUBIC, error code is" + returnValue, 1);
                errorID = ERROR_INIT_CUBIC;
            }
            // For Cubic, mark it "IN USE"
            CUBICCommAgent.setbInUse(true);
        }
        if(config.getUseTmiLib()){
            // TMI needs an MRF host from the config; after the call, any nonzero return is a
            // failure.
            if (null!=config.getMRFHost()){
                int returnValue = TMICommAgent.initTMI(config.getMRFHost(),
                    config.getMRFInnerPort(), config.getMRFOuterPort(),
                    config.getMRFUserName(), config.getMRFPassword());
                if (returnValue != 0){
                    Logger.log("CCGI", "Fail to initialize TMI, error code is " + returnValue, 2);
                    errorID = ERROR_INIT_CONNECT_MRF;
                }
            }
            else {
                Logger.log("CCGI", "MRF host in config file is blank", 1);
                // init does not tolerate this code, so a missing MRF host stops start-up even
                // though the native libraries are already loaded.
                errorID = ERROR_INIT_CONFIG_FILE;
            }
        }
        return errorID;
    }

    /**
     * initialize the servlet
     */
    public void init(){
        // If the container's own init fails, the method records the error and returns with config
        // still null.
        try{
            super.init();
        }
        catch(ServletException e){
            initErrorID=ERROR_INIT_CONTAINER;
            return;
        }
        context=getServletContext();
        CCGIRootPath=context.getRealPath("/");
        try {
            config = new CCGIConfig(CCGIRootPath);
        }
        catch (XMLException e) {
            initErrorID=ERROR_INIT_CONFIG_FILE;
        }
        catch (FileNotFoundException e) {
            initErrorID=ERROR_INIT_CONFIG_FILE;
        }
        catch (IOException e) {
            initErrorID=ERROR_INIT_CONFIG_FILE;
        }

        // A config error stops init before the version log and before the agents are touched.
        if(initErrorID != INIT_OK) {
            return;
        }

        Logger.log("CCGI", "CCGI Version: " + Version.getVersion(), 4);

        if (config.getUseCubicLib()){
            Logger.log("CCGI", "Cubic lib needed", 3);
        }
        if (config.getUseTmiLib()){
            Logger.log("CCGI", "TMI lib needed", 3);
        }

        // Failing to start CUBIC or to connect to MRF is logged but not stored in initErrorID, so
        // requests are still served. Any other code is stored and ends init here, before the
        // reserved names are registered and before the monitor thread starts.
        int errorID = initCommAgent();
        if((errorID != INIT_OK) && (errorID != ERROR_INIT_CUBIC) && (errorID != ERROR_INIT_CONNECT_MRF)){
            initErrorID = errorID;
            return;
        }

        // getSubmittedData leaves these names out of the data sent to the backend, together with
        // every name that starts with CCGI_ except CCGI_TM_MAX.
        reservedParameter.put("ApHost", null);
        reservedParameter.put("ApInfo", null);
        reservedParameter.put("CGIAlias", null);
        reservedParameter.put("File", null);
        reservedParameter.put("Page", null);

        // One background thread runs this servlet's run loop, which never ends. It is a daemon so
        // it does not keep the JVM alive, and it runs at minimum priority.
        Thread serverThread = new Thread(this);
        serverThread.setDaemon(true);
        serverThread.setPriority(Thread.MIN_PRIORITY);
        serverThread.start();

        Logger.log("CCGI", "Session monitor thread started", 3);
    }   // end of public void init(){}

    /**
     * Handles an incoming GET request.
     *
     * @param        request  the Http request.
     * @param        response  the Http response.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
                    throws IOException{
        // Every failure, runtime errors included, is logged and turned into status 500. If the
        // response is already committed, sendError throws IllegalStateException out of doGet.
        try {
            handleRequest(request ,response);
        }
        catch(IOException e){
            Logger.log("CCGI", "IO error", e, 4);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch(ServletException e){
            Logger.log("CCGI", "Servlet container error", e, 4);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch(Throwable e){
            Logger.log("CCGI", "Servlet container error", e, 4);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Handles an incoming POST request.
     *
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     * @param        request  the Http request.
     * @param        response  the Http response.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The size check happens before handleRequest, so a rejected body never has its parameters
        // parsed.
        try {
            // check the size of the post data first
            int maxPostSize = config.getMaxPostSize();
            int requestLength = request.getContentLength();
            Logger.log("CCGI", "MaxPostSize:"+maxPostSize+" Content-Length:"+requestLength,4);
            // A limit of zero or less turns the check off. getContentLength returns -1 when the
            // length is unknown, for example with chunked transfer. With a limit of 10000: length
            // -1 gives 411, length 12000 gives 413, and length 8000 goes on.
            if (maxPostSize > 0) {
                if ((-1 == requestLength)) {
                    // The length of the request is unknown, so answer "Length Required"
                    response.sendError(HttpServletResponse.SC_LENGTH_REQUIRED);
                    return;
                } else if (requestLength > maxPostSize) {
                    Logger.log("CCGI", "POST data from "+request.getRemoteAddr()+" exceeded the MaxPostSize:"+maxPostSize, 4);
                    response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                    return;
                }
            }
            handleRequest(request ,response);
        } catch (IOException e) {
            Logger.log("CCGI", "IO error", e, 4);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (ServletException e) {
            Logger.log("CCGI", "Servlet container error", e, 4);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Throwable e) {
            Logger.log("CCGI", "Servlet container error", e, 4);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns true when the text contains a single quote, or a '<' that does not begin one of the
     * listed prefixes; null returns false. Matching is case-sensitive. For example, "<Field x>"
     * and "</Set>" pass, while "<field" and "<b>" return true at their '<'.
     */
    public boolean IsDangerApInfo(String s){
        boolean isKnownTag=false;
        String[] dangerString={"<Message", "<Action", "<Parameter", "</", "<?xml",
                        "<![CDATA", "<ApInfo", "<CGIAlias", "<ExtraInfo","<Field",
                        "<Result","<Record","<Set","<Get","<TM"
                        };
        if (s==null) return false;
        for(int j=0; j<s.length(); j++){
            char c=s.charAt(j);
            if ('\''==c){
                Logger.log("CCGI", "Danger char is "+(c), 0);
                return true;
            }
            if ('<'==c){
                for(int k=0; k<dangerString.length; k++){
                    // The flag is reset for each prefix, so only its value after the inner loop
                    // matters: true exactly when some prefix matched at position j.
                    isKnownTag=false;
                    if (s.startsWith(dangerString[k], j)){
                        isKnownTag=true;
                        break;
                    }
                }
                if (!isKnownTag){
                    Logger.log("CCGI", "Danger String is "+s.substring(j), 0);
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * Accepts only Unicode letters, digits and '_'; null and the empty string return false. For
     * example, "en_US" passes, while "en-US" returns true at the '-'.
     */
    public boolean IsDanger(String s){
        if (s==null) return false;
        for(int i=0; i<s.length(); i++){
            char c=s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || '_'==c)){
                Logger.log("CCGI", "Danger char is "+(c), 0);
                return true;
            }
        }
        return  false;
    }

    /**
     * Handles an incoming request.
     *
     * @param        request  the Http request.
     * @param        response  the Http response.
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        // The order of the checks below matters: reload, parameter validation, logoff, the init
        // error, required parameters, the tunnel, and only then the page expiration and GET/POST
        // handling.
        Logger.log("CCGI", "Enter handleRequest.", 4);
        // Set first so every error page written by outputError is labelled HTML/UTF-8.
        response.setContentType(CONTENT_TYPE);

        Date dd = new Date();
        Logger.log("CCGI", "Start request = " + dd.getTime(), 4);
        Logger.log("CCGI", request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString(), 4);

        // Reload is checked before validation and before the init error, so it is reachable even
        // when start-up failed; reloadConfig checks the remote host itself.
        if("yes".equalsIgnoreCase(request.getParameter("CCGI_Reload"))){
            reloadConfig(request ,response);
            return;
        }

        //get locale for error handling
        Locale errLocale=getLocale(request);

        //Check to avoid dangerous string for xss
        if (IsDangerApInfo(request.getParameter("ApInfo")) || IsDanger(request.getParameter("ApHost"))
            || IsDanger(request.getParameter("CCGI_Locale")) || IsDanger(request.getParameter("CGIAlias"))
            || IsDanger(request.getParameter("CCGI_Logoff"))
            || IsDanger(request.getParameter("ApTunnelData"))){
            // Each checked value is logged at level 0 before the single URL-format error page is
            // returned.
            Logger.log("CCGI", "APINFO :" + request.getParameter("ApInfo"), 0);
            Logger.log("CCGI", "APHOST :" + request.getParameter("ApHost"), 0);
            Logger.log("CCGI", "LOCALE :" + request.getParameter("CCGI_Locale"), 0);
            Logger.log("CCGI", "CGIALIAS :" + request.getParameter("CGIAlias"), 0);
            Logger.log("CCGI", "LOGOFF :" + request.getParameter("CCGI_Logoff"), 0);
            Logger.log("CCGI", "DATA :" + request.getParameter("ApTunnelData"), 0);
            Logger.log("CCGI", "URL format error", 1);
            outputError(response, request, ERROR_REQUEST_URL_FORMAT, errLocale);
            return;
        }

        // Logoff comes after validation but before the init error check, so users can log off even
        // when start-up failed.
        if("yes".equalsIgnoreCase(request.getParameter("CCGI_Logoff"))){
            logoff(request, response);
            return;
        }

        // Stays non-OK after a fatal start-up error until reloadConfig sets a different code.
        if(initErrorID != INIT_OK){
            outputError(response, request, initErrorID, errLocale);
            return;
        }

        // ApHost only has to be present here; its value later picks the comm agent and destination
        // type.
        if(request.getParameter("ApHost") == null){
            Logger.log("CCGI", "URL format error", 1);
            outputError(response, request, ERROR_REQUEST_URL_FORMAT, errLocale);
            return;
        }

        String cgiAlias = request.getParameter("CGIAlias");
        if(cgiAlias == null){
            Logger.log("CCGI", "URL format error", 1);
            outputError(response, request, ERROR_REQUEST_URL_FORMAT, errLocale);
            return;
        }
        else if(config.getProductDir(cgiAlias) == null){
            Logger.log("CCGI", "Unregistered product : " + cgiAlias, 1);
            outputError(response, request, ERROR_REQUEST_UNKNOWN_PRODUCT, errLocale);
            return;
        }
        
        // Any ApTunnelData value (already limited to letters, digits and '_') sends the request to
        // tunnel, whatever its method. Tunnel requests skip checkAccess and the cache headers
        // below.
        if(request.getParameter("ApTunnelData")!=null){
            // first check whether client can access backend
            if (!config.isTunnelEnabled(cgiAlias)){
                Logger.log("CCGI", "Unauthorized tunnel attempt from "+request.getRemoteAddr(), 4);
                // A disabled tunnel gets 404, not an error page.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            tunnel(request ,response, errLocale);
            dd = new Date();
            Logger.log("CCGI", "End request = " + dd.getTime(), 4);
            return;
        }

        // Set the page expiration
        if (config.getProductPageExpiration(cgiAlias)==0) {
            response.addHeader("Cache-Control", "no-cache");
            response.addHeader("Pragma", "no-cache");
            response.addHeader("Expires", "-1");
        }

        Logger.log("CCGI", "Now begin realGet/realPost", 4);
        // HttpServlet answers HEAD by calling doGet. getMethod then returns "HEAD", so neither
        // branch runs and the response carries only the headers set above.
        if(request.getMethod().equals("GET")){
            realGet(request ,response, errLocale);
        }
        else if(request.getMethod().equals("POST")){
            realPost(request ,response, errLocale);
        }
        dd = new Date();
        Logger.log("CCGI", "End request = " + dd.getTime(), 4);
        return;
    } // end of private void(){} handleRequest

    /**
     * Handles an incoming GET request.
     */
    private void realGet(HttpServletRequest request, HttpServletResponse response, Locale errLocale)
                    throws IOException{
        //get the product dir name
        String cgiAlias = request.getParameter("CGIAlias");

        // A File parameter serves a static file and skips the page path. A path that PathGenerator
        // cannot resolve and a path it refuses both give 404.
        String path;
        String fileName = request.getParameter("File");
        if(fileName != null){
            try{
                path = PathGenerator.getPath(cgiAlias, config, fileName, errLocale);
            }
            catch(FileNotFoundException e){
                Logger.log("CCGI", "File not found : " + fileName, 1);
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            catch(AuthorizeException e) {
                Logger.log("CCGI", "Malicious attempt : " + fileName, 1);
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // get session manager first
            SessionManager sm = getSessionManager(request);
            if (null==sm){
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }
            // canAccess is told whether a backend session exists, so the config can limit some
            // files to users who are logged in.
            if (config.canAccess(cgiAlias, path, sm.getApSessionID()!=null)){
                getNormalFile(response, path);
            }
            else {
                Logger.log("CCGI", "Unauthorized access to File=" + fileName, 4);
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            return;
        } // end of File parameter

        // Without Page, the product's first page is used; realPost may have changed it after a
        // Get_Session.
        String pageName = request.getParameter("Page");
        if(pageName == null){
            pageName = config.getProductFirstPage(cgiAlias);
        }
        if (pageName == null) {
            // can't find the page name, there must be a problem with the config file
            Logger.log("CCGI", "Product doesn't has first page", 1);
            outputError(response, request, ERROR_REQUEST_URL_FORMAT, errLocale);
            return;
        }

        // get session manager first
        SessionManager sm = getSessionManager(request);
        if (null==sm){
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // Locking the manager makes concurrent requests from the same session take turns for their
        // backend exchanges and cached page data.
        synchronized(sm) {
            // get apInfo, decoded before it is passed on
            String apInfo = request.getParameter("ApInfo");
            Logger.log("CCGI", "Raw ApInfo:"+apInfo, 4);
            try{
                // If decoding fails, the raw ApInfo is passed on unchanged.
                apInfo = Utilities.decodeBrowserInput(apInfo);
                Logger.log("CCGI", "Decoded ApInfo:"+apInfo, 4);
            }
            catch(java.io.UnsupportedEncodingException e){
                Logger.log("CCGI", "Unsupported character encoding in ApInfo", e, 1);
            }
            XDocument page = null;

            Properties additionalData = null;

            // realPost adds CCGI_Page_Forward=yes to its redirect. The form data it cached under
            // this page name is then handed to the page factory.
            if (null!=request.getParameter("CCGI_Page_Forward")){
                // Use cached data
                additionalData=sm.getPageData(pageName);
            }

            Logger.log("CCGI", "Parsing xhtml = "+(new Date()).getTime(), 4);
            try{
                // A PageException becomes an error page with its own error id.
                page = PageFactory.getDocument(cgiAlias, pageName, apInfo, config, additionalData, errLocale);
            }
            catch(PageException e){
                outputError(response, request, e.getErrorID(), errLocale);
                return;
            }

            // Now check if anthorization is needed for this page
            Logger.log("CCGI", "Now before checkAccess", 4);
            // checkAccess runs before the null check on page; with a null page it uses only the
            // product's auth setting.
            if (!checkAccess(request, response, CHECK_XHTML_PAGE, page, errLocale)){
                //most of the error treatment are inside checkAccess
                return;
            }
            Logger.log("CCGI", "Now checkAccess successfully", 4);

            if(page == null) {
                outputError(response, request, ERROR_PROCESS_PARSE_XML, errLocale);
                return;
            }
            else{
                // Marks activity so the backend session's timeout is measured from this request.
                sm.modifyAccessTime();

                DataManager dm;
                DataBuilder builder=null;
                // the xhtml page has been parsed, now fetch its data
                Logger.log("CCGI", "Try to construct DataBuilder",4);
                try{
                    // DataBuilder fetches the page's data from the backend through this session; a
                    // CommException becomes an error page with the exception's id.
                    builder = new DataBuilder(page, request, sm, errLocale);
                    dm = builder.getDataManager();
                }
                catch(CommException e){
                    Logger.log("CCGI", "Error comm with ApHost", e, 1);
                    outputError(response, request, e.getErrorID(), errLocale);
                    return;
                }

                // A redirect asked for by the backend wins over rendering; constructURL turns a
                // relative target into a CCGI URL.
                String dmURL = (dm == null) ? null : dm.getRedirect();
                if (null!=dmURL){
                    // Redirect requested by the AP
                    response.sendRedirect(CCGIServlet.constructURL(request, dmURL, true));
                    return;
                }
                
                // Get the redirect target
                String redirectTarget = config.getProductRedirectTarget(cgiAlias);
                if (null!=redirectTarget){
                    dm.addParameter("CCGI_RedirectTarget", "CCGI_RedirectTarget", redirectTarget.trim());
                }

                Logger.log("CCGI", "Generating html = "+(new Date()).getTime(), 4);

                CCHtml html = new CCHtml(
                    page.getRootNode(),
                    request,
                    dm,
                    null,
                    errLocale);
                // The writer encodes UTF-8 to match CONTENT_TYPE; close flushes it and ends the
                // response.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

                html.outputHtml(out);
                out.close();
            }
        }
    } // end of private void(){} realGet


    /**
     * Handles an incoming POST request.
     */
    private void realPost(HttpServletRequest request, HttpServletResponse response, Locale errLocale)
                    throws IOException, ServletException {
        
        String forwardURL = request.getParameter("CCGI_Form_NextPage");
        // SERVER_PORT comes from the request parameters, not the connector. It is used only to
        // build an absolute https redirect below.
        String serverPort= request.getParameter("SERVER_PORT");
        if (forwardURL != null && (forwardURL.toLowerCase().startsWith("http") || forwardURL.toLowerCase().startsWith("url:http"))) {
       	  Logger.log("CCGI", "The wording is dangerous!", 0);
       	  outputError(response, request, ERROR_REQUEST_URL_FORMAT, errLocale);
       	  return;
        }
        
        // Holds the backend's message on success; it is shown instead of the generic success
        // notice when there is no page to forward to.
        String checkMsg=null;
        // Now check if anthorization is needed for this page
        if (!checkAccess(request, response, CHECK_POST_REQUEST, null, errLocale)){
            // most of the error treatment are inside checkAccess
            return;
        }

        // get session manager first
        SessionManager sm = getSessionManager(request);
        if (null==sm){
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        synchronized(sm) {
            sm.modifyAccessTime();

            Properties dataMap;
            DataManager dm;

            // The data is collected before the action type is known. For actions other than Set
            // and Get_Session it is only cached for the forward page.
            dataMap = getSubmittedData(request);
            dm = null;

            // get action type
            String actionType = request.getParameter("CCGI_Form_ActionType");
            // Only Set and Get_Session talk to the backend. Any other action type leaves dm null
            // and goes straight to the forward handling below.
            if ("Set".equalsIgnoreCase(actionType) || "Get_Session".equalsIgnoreCase(actionType)) {
                Logger.log("CCGI", "created agent in CCGIServlet.", 3);
                CommAgent commAgent = CommAgentFactory.getCommAgent(request.getParameter("ApHost"), request.getParameter("CGIAlias"));
                String apInfo = request.getParameter("ApInfo");
                Logger.log("CCGI", "Raw ApInfo:"+apInfo, 4);
                try{
                    apInfo = Utilities.decodeBrowserInput(apInfo);
                    Logger.log("CCGI", "Decoded ApInfo:"+apInfo, 4);
                }
                catch(java.io.UnsupportedEncodingException e){
                    Logger.log("CCGI", "Unsupported character encoding in ApInfo", e, 1);
                }

                commAgent.setApInfo(apInfo);
                commAgent.setLocale(errLocale);
                
                commAgent.addExtraInfo("CGIAlias", request.getParameter("CGIAlias"));
                commAgent.setDstType(request.getParameter("ApHost"));
                // Get_Session is sent without a session attached, because the backend session id
                // is only stored after this exchange succeeds.
                if(!"Get_Session".equalsIgnoreCase(actionType))commAgent.setSession(sm);

                int opType;
                if("Set".equalsIgnoreCase(actionType))opType = CommAgent.SET;
                else opType=CommAgent.GETSESSION;
                String id = request.getParameter("CCGI_Form_ID");
                // All fields share the form ID, so the result is read back under that one ID. The
                // fields are sent in Hashtable enumeration order, which is unspecified.
                Enumeration e = dataMap.keys();

                // With no fields, one operation with a null parameter is still added so the action
                // reaches the backend.
                if(!e.hasMoreElements())commAgent.addOperation(id, opType, null);

                while(e.hasMoreElements()) {
                    String elementName = (String)e.nextElement();
                    String value = (String)dataMap.get(elementName);
                    commAgent.addOperation(id, opType, new Parameter(elementName, value));
                }

                dm = new DataManager();
                ResultUnit result;
                Parameter param;

                try{
                    commAgent.commit(dm);
                }
                catch(CommException ce){
                    Logger.log("CCGI", "Error comm with ApHost", ce, 4);
                    outputError(response, request, ce.getErrorID(), errLocale);
                    return;
                }

                // A redirect from the backend replaces CCGI_Form_NextPage as the forward target.
                String redirect = null;
                if (dm.getRedirect()!=null) {
                    forwardURL = dm.getRedirect();
                    redirect = forwardURL;
                }


                // check the return value from AP
                result = dm.getResultUnit(id);
                // A missing result for the form ID counts as an invalid backend response.
                if (null == result)
                {
                	outputError(response, request, ERROR_COMM_INVALID_RESPONSE, errLocale);
                	return;
                } 
                // On failure, a backend message is shown if there is one. Otherwise Get_Session
                // redirects to the backend's target or back to Page, and Set redirects to the
                // backend's target or shows the unknown error. Every failure path returns.
                if (!result.getStatus()){
                    // Maybe there are messages in the result, we should display them
                    String msg = result.getEncodedMsg();
                    if (null!=msg){
                        outputError(response, request, ERROR_FROM_APHOST, msg, -1, null, errLocale);
                    }
                    else {
                        if ("Get_Session".equalsIgnoreCase(actionType)){

                            if(redirect!= null && !redirect.equals("")){
                                // Redirect to the URL returned by the AP
                                response.sendRedirect(CCGIServlet.constructURL(request, redirect, true));
                            }
                            else {
                                response.sendRedirect(CCGIServlet.constructURL(request, request.getParameter("Page"), true));
                            }
                        }
                        else {
                            if(redirect!= null && !redirect.equals("")){
                                // Redirect to the URL returned by the AP
                                response.sendRedirect(CCGIServlet.constructURL(request, redirect, true));
                            }
                            else{
                                outputError(response, request, ERROR_UNKNOWN, errLocale);
                            }
                        }
                    }
                    return;
                } else {
                    checkMsg=result.getEncodedMsg();
                }

                // Store the APSessionID in the SessionManager, returning OK also means the APSessionID can be acquired
                if ("Get_Session".equalsIgnoreCase(actionType)){
                    param = result.getParameter("SessionID");
                    if (null==param){
                        Logger.log("CCGI", "ApHost doesn't return SessionID", 1);
                        outputError(response, request, ERROR_COMM_INVALID_RESPONSE, errLocale);
                        return;
                    }
                    sm.setApSessionID(param.getValue());

                    try
                    {
                        sm.setPageExpiration(Integer.parseInt(result.getParameter("Timeout").getValue()));
                    } // end of try()
                    catch(Exception e1){
                        // keep sm.pageExpiration unchanged;
                    }
                    
                    // Only managers with a positive expiration are put on the list that the
                    // monitor thread scans.
                    if(sm.getPageExpiration() > 0){
                        addSessionManager(sm);
                    }

                    String firstPage = request.getParameter("Page");
                    // A local Page becomes the product's first page in the shared config. realGet
                    // uses it for every later request on this alias that has no Page parameter.
                    if (isLocalPage(firstPage)){
                        config.setProductFirstPage(request.getParameter("CGIAlias"), firstPage);
                    }
                    else {
                        Logger.log("CCGI", "First page not updated, Page is not a local page: " + firstPage, 1);
                    }
                }
            } // end of Set CommAgent.commit

            //use forwardURL to dispatch
            if (forwardURL!=null && !forwardURL.equals("")){
                // CCGI_Page_Forward=yes is put in before any '#' fragment. For example,
                // "/c?ApHost=h&Page=file%3Ax.xhtml#top" becomes
                // "/c?ApHost=h&Page=file%3Ax.xhtml&CCGI_Page_Forward=yes#top".
                String redirectURL = CCGIServlet.constructURL(request, forwardURL, true);
                String realURL = CCGIServlet.getPartBeforeCross(redirectURL) + "&" +
                                "CCGI_Page_Forward" + "=yes" +
                                CCGIServlet.getPartFromCross(redirectURL);
                if (request.getScheme().toLowerCase().startsWith("https") && null!=serverPort)
                {
                    realURL = request.getScheme()+"://"+request.getServerName()+":"+serverPort+realURL;
                    Logger.log("CCGI", "Path="+realURL, 3);
                }

                // The data is cached under the target up to its first '&', which matches the Page
                // value that constructURL writes. realGet reads it back when CCGI_Page_Forward is
                // present. Get_Session data is never cached.
                if(!"Get_Session".equalsIgnoreCase(actionType)) {
                    if (forwardURL.indexOf("&") != -1) {
                        sm.setPageData(forwardURL.substring(0, forwardURL.indexOf("&")) ,dataMap);
                    }
                    else {
                        sm.setPageData(forwardURL ,dataMap);
                    }
                }
                response.sendRedirect(realURL);
            } // end of redirect
            else {
                // Without a forward target, the result is an info page showing either the
                // backend's message or the generic success notice.
                if(checkMsg!=null)outputError(response, request, MSG_FROM_APHOST, checkMsg, -1, null, errLocale);
                else outputError(response, request, MSG_SUCCESS_SET, errLocale);
            }
        } // end of synchronized(sm)
    } //end of private void(){} realPost


    /**
     * Handles an incoming tunnel request.
     */
    private void tunnel(HttpServletRequest request, HttpServletResponse response, Locale errLocale) throws IOException{
        // get session manager first
        SessionManager sm = getSessionManager(request);
        // Tunnel requests go to the backend with the session attached and without checkAccess. The
        // backend's result parameters become response headers, and its ApTunnelData value becomes
        // the response body.
        if (null==sm){
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        
        synchronized(sm){
            sm.modifyAccessTime();

            Logger.log("CCGI", "created agent in CCGIServlet.", 3);
            CommAgent commAgent = CommAgentFactory.getCommAgent(request.getParameter("ApHost"), request.getParameter("CGIAlias"));
            String apInfo = request.getParameter("ApInfo");
            Logger.log("CCGI", "Raw ApInfo:"+apInfo, 4);
            try{
                apInfo = Utilities.decodeBrowserInput(apInfo);
                Logger.log("CCGI", "Decoded ApInfo:"+apInfo, 4);
            }
            catch(java.io.UnsupportedEncodingException e){
                Logger.log("CCGI", "Unsupported character encoding in ApInfo", e, 1);
            }

            commAgent.setApInfo(apInfo);
            commAgent.setLocale(errLocale);
            commAgent.addExtraInfo("CGIAlias", request.getParameter("CGIAlias"));
            commAgent.setDstType(request.getParameter("ApHost"));
            commAgent.setSession(sm);

            // getSubmittedData returns a Properties object, which is a Hashtable.
            Hashtable dataMap = getSubmittedData(request);
            Enumeration e = dataMap.keys();

            // ApTunnelData is neither reserved nor CCGI_-prefixed, so it is always among the
            // submitted fields and this branch is taken.
            if(e.hasMoreElements()){
                while(e.hasMoreElements()) {
                    String elementName = (String)e.nextElement();
                    String value = (String)dataMap.get(elementName);
                    commAgent.addOperation("Tunnel", CommAgent.TUNNEL, new Parameter(elementName, value));
                }
                DataManager dm = new DataManager();
                try{
                    commAgent.commit(dm);
                }
                catch(CommException ce){
                    Logger.log("CCGI", "Error comm with ApHost", ce, 4);
                    // The error text is always built in en_US, whatever errLocale is.
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LocalizedMessage.getString(
                        new Locale("en", "US"), ce.getErrorID()));
                    return;
                }

                String redirect = dm.getRedirect();
                if (null!=redirect && !redirect.equals("")){
                    Logger.log("CCGI", "Tunnel response, redirect to: " + redirect, 4);
                    // Redirect requested by the AP
                    response.sendRedirect(CCGIServlet.constructURL(request, redirect, true));
                    return;
                }
                
                // get response from AP
                ResultUnit result = dm.getResultUnit("Tunnel");
                if (null == result){
                    Logger.log("CCGI", "Invalid tunnel response", 4);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid tunnel response");
                    return;
                }
                else if (!result.getStatus() || null==result.getParameter("ApTunnelData")){
                    Logger.log("CCGI", "Failed to fetch tunnel data", 4);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to fetch tunnel data");
                    return;
                }
                // put response headers
                ArrayList alist=result.getParameters();
                Parameter param;
                for(int i=0;i<alist.size();i++){
                    param=(Parameter)alist.get(i);
                    if (!"ApTunnelData".equals(param.getID())){
                        response.addHeader(param.getID(), param.getValue());
                        Logger.log("CCGI", "Set reponse header <"+param.getID()+">=<"+param.getValue()+">", 4);
                    }
                }
                param=result.getParameter("ApTunnelData");
                String data=param.getValue();
                String encoding=param.getEncoding();
                try{
                    Decoder decoder=null;
                    // With an encoding, the body is the decoded bytes; without one, it is the text
                    // in UTF-8. An unknown encoding gives 500, and so does data the decoder
                    // rejects with IllegalArgumentException.
                    if (null!=encoding){
                        decoder=CoderFactory.getDecoder(encoding);
                        if (null!=decoder){
                            OutputStream out=response.getOutputStream();
                            byte content[]=decoder.decode(data);
                            if (null!=content) out.write(content);
                            out.close();
                        }
                        else {
                            Logger.log("CCGI", "Unsupported encoding: "+encoding, 4);
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unsupported encoding in tunnel data: "+encoding);
                        }
                    }
                    else {
                        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
                        if (null!=data) out.print(data);
                        out.close();
                    }
                }
                catch(IllegalArgumentException iae){
                    Logger.log("CCGI", "Invalid tunnel data", iae, 4);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid tunnel data");
                }
                catch(IOException ioe){
                    Logger.log("CCGI", "Error happened while handle tunnel data", ioe, 4);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error happened while handle tunnel data");
                }
            }
        } // end of synchronized(sm)
    }

    /**
     * Provides a normal file to the client.
     * @param response The HttpServletResponse.
     */
    protected void getNormalFile(HttpServletResponse response, String file)
                throws IOException{
        // Loads the mime type
        String mime = context.getMimeType(file);
        // The MIME type comes from the servlet context's mapping for the file name.
        if(mime == null) {
            mime = UNKNOWN_CONTENT_TYPE;
        }
        response.setContentType(mime);
        // Returns the requested file
        try{
            OutputStream out = response.getOutputStream();
            // The output stream is opened before the file. A missing file still gets 404, because
            // nothing has been written yet.
            FileInputStream fin = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int numRead = -1;
                while ((numRead = fin.read(buffer)) != -1) {
                    out.write(buffer, 0, numRead);
                }
            }
            finally {
                // The input file is closed even when a write fails. Write errors are only logged,
                // since part of the body may already have been sent.
                fin.close();
            }
            out.close();
        }
        catch(FileNotFoundException e1){
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (IOException e2) {
            Logger.log("CCGI", "Error while output file " + file, e2, 4);
        }
        return;
    }  // End of private void getNormalFile(){}


    // Extract the part before #
    public static String getPartBeforeCross(String s){
        // Returns the text before the first '#', or the whole string if there is none. For
        // example, "p?a=1#top" gives "p?a=1", and getPartFromCross gives "#top", so the two
        // together rebuild the input.
        int i=s.indexOf('#');
        if (-1!=i){
            return s.substring(0, i);
        }
        return s;
    }

    // Extract the part from #
    public static String getPartFromCross(String s){
        int i=s.indexOf('#');
        if (-1!=i){
            return s.substring(i);
        }
        // With no '#', the result is empty, so appending it adds nothing.
        return "";
    }

    // Build a CCGI URL for the target, keeping ApHost, CGIAlias, CCGI_Locale and optionally ApInfo from the current query
    public static String constructURL(HttpServletRequest request, String url, boolean createApInfo){
        // A null target gives null, and absolute http, https and ftp URLs come back unchanged.
        // Otherwise the result is the request URI plus the ApHost, CGIAlias and CCGI_Locale pairs
        // from the current query string, in their original order, plus ApInfo when createApInfo is
        // true. Every other pair is dropped. Then comes either Page= or File= for the target.
        if (null==url) return null;
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")){
            return url;
        }

        StringBuffer buffer = new StringBuffer(request.getRequestURI());
        buffer.append('?');
        StringTokenizer st = new StringTokenizer(null == request.getQueryString() ? "" : request.getQueryString(), "&");

        String token, pName;
        int index;
        while(st.hasMoreTokens()){
            token = st.nextToken();
            index = token.indexOf('=');
            // Query pieces without '=' are skipped.
            if ( index == -1) {
                continue;
            }
            pName = token.substring(0,index);
            if (!pName.equals("ApHost") && !pName.equals("CGIAlias") && !pName.equals("CCGI_Locale")){
                // ApInfo is copied exactly as it appears in the raw query string, while the three
                // kept names have their raw values passed through Utilities.urlEncode.
                if (pName.equals("ApInfo") && createApInfo){
                    buffer.append(pName);
                    buffer.append('=');
                    buffer.append(token.substring(token.indexOf('=')+1));
                    buffer.append('&');
                }
                continue;
            }
            buffer.append(pName);
            buffer.append('=');
            buffer.append(Utilities.urlEncode(token.substring(token.indexOf('=')+1)));
            buffer.append('&');
        }
        if(url != null) {
            // Targets with a file:, cmd: or url: prefix become Page. Only the first '&' segment is
            // the page name; from the rest, only ApInfo pairs are kept and appended as they are.
            // For example, "file:b.xhtml&x=1&ApInfo=y" adds "Page=file%3Ab.xhtml&ApInfo=y".
            if(url.startsWith("file:") || url.startsWith("cmd:") || url.startsWith("url:")){
                buffer.append("Page=");
                StringTokenizer st1 = new StringTokenizer(url, "&");
                String s=st1.nextToken();
                int i=s.indexOf('#');
                if (-1!=i){
                    // The parts before and after '#' are encoded separately and joined with a
                    // literal '#', so the fragment stays a fragment. URLEncoder.encode with one
                    // argument uses the platform's default charset.
                    buffer.append(URLEncoder.encode(s.substring(0,i))+"#"+URLEncoder.encode(s.substring(i+1)));
                }
                else{
                    buffer.append(URLEncoder.encode(s));
                }
                while(st1.hasMoreTokens()){
                    token = st1.nextToken();
                    index = token.indexOf('=');
                    if ( index == -1) {
                        continue;
                    }
                    pName = token.substring(0,index);
                    if (pName.equals("ApInfo")){
                        buffer.append('&');
                        buffer.append(pName);
                        buffer.append('=');
                        buffer.append(token.substring(token.indexOf('=')+1));
                    }
                }
            }
            else {
                // Request is a file
                buffer.append("File=");
                buffer.append(url);
            }
        }
        return buffer.toString();
    }
    
    /**
     * Returns the manager stored in the HTTP session under the CGIAlias name, or asks
     * SessionManager.getInstance for a new one. A null result is treated as reaching the
     * concurrent-session limit. In that case an existing HTTP session is invalidated, which also
     * drops managers stored there for other aliases.
     */
    private static SessionManager getSessionManager(HttpServletRequest request){
        String cgiAlias = request.getParameter("CGIAlias");
        String apHost = request.getParameter("ApHost");
        SessionManager sm=null;
        // getSession(false) means a refused request never creates an HTTP session.
        HttpSession httpSession = request.getSession(false);

        // return sm if exist
        if (null!=httpSession){
            sm = (SessionManager) httpSession.getAttribute(cgiAlias);
            if (null!=sm){
                Logger.log("CCGI", "Http SessionID ="+httpSession.getId(), 4);
                Logger.log("CCGI", "sm.apSessionID = "+sm.getApSessionID(), 4);
                return sm;
            }
        }

        // no SessionManager in the http session yet, need to get a new one
        sm=SessionManager.getInstance(apHost, cgiAlias);
        if (null==sm){
            Logger.log("CCGI", "Current session count "+SessionManager.getSessionCount()
                    	+ " achieved the limit "+SessionManager.getMaxConcurrentSessions(), 4);
            if (null!=httpSession){
                // remove http session as well
                httpSession.invalidate();
            }
        }
        else{
            // Only now is an HTTP session created. The manager and the session point to each
            // other, so checkAccess and run can remove the attribute through sm.httpSession.
            httpSession = request.getSession(true);
            Logger.log("CCGI", "Http SessionID ="+httpSession.getId(), 4);
            sm.setHttpSession(httpSession);
            sm.modifyAccessTime();
            
            httpSession.setAttribute(cgiAlias, sm);
            // Registered for the monitor here too; addSessionManager ignores a manager that is
            // already listed.
            if(sm.getPageExpiration() > 0){
                addSessionManager(sm);
            }
            httpSession.setMaxInactiveInterval(MAX_PAGE_EXPIRATION);
            Logger.log("CCGI", "sm.apSessionID = "+sm.getApSessionID(), 4);
        }
        return sm;
    }

    /**
     * check whether a parammeter name is a CCGI reserved name
     * 
     * @param name the parammeter name need to check
     * @return true if the given patammeter name is a CCGI reserved name and not a tm-parammeter that
     *          will sends to AP
     */
    private static boolean isReservedParameter(String name)
    {
        // The order matters: the explicit names come first, then CCGI_TM_MAX is exempt before the
        // CCGI_ prefix rule. For example, "Page" and "CCGI_Form_ID" give true, while "CCGI_TM_MAX"
        // and "user" give false and so are sent to the backend.
        if (reservedParameter.containsKey(name))
        {
            return true;
        }
        else if (name.equals("CCGI_TM_MAX"))
        {
            return false;
        }
        else if (name.startsWith("CCGI_"))
        {
            return true;
        }
        return false;
    }

    private static boolean isLocalPage(String page){
        if (page == null || page.length() == 0) return false;
        String lower = page.toLowerCase();
        return !(lower.startsWith("http") || lower.startsWith("url:http") || lower.startsWith("ftp:"));
    }

    /**
     * The locale comes from CCGI_Locale, split at the first '_' ("zh_TW" gives zh and TW, "fr"
     * gives fr alone), or else from the request or the JVM default. It is kept only if the product
     * has a folder for it. Otherwise the fallbacks are its language, then the product's default
     * locale, then English.
     */
    protected Locale getLocale(HttpServletRequest request){
        Locale locale=null;
        String localeName = request.getParameter("CCGI_Locale");
        if(localeName != null) {
            try{
                int index = localeName.indexOf("_");
                if (index != -1) {
                    locale = new Locale(localeName.substring(0, index), localeName.substring(index + 1));
                }
                else locale = new Locale(localeName, "");
            }
            catch(Exception e){
                Logger.log("CCGI", "Error locale format : " + localeName, 1);
            }
        }
        else {
            locale = request.getLocale();
            if (locale == null) {
                locale = Locale.getDefault();
            }
        }

        //check the locale is existed in the product or not
        String cgiAlias = request.getParameter("CGIAlias");
        // With no alias, or an unregistered one, the locale is returned without checking any
        // folder.
        if(cgiAlias == null){
            return locale;
        }

        String productDir = config.getProductDir(cgiAlias);
        if(productDir == null){
            return locale;
        }

        // For example, for zh_TW the method checks <productDir>/zh_TW and then <productDir>/zh,
        // returning Locale("zh","") if only the second exists.
        File file = new File(productDir + File.separator + locale.toString());
        if(file.exists()) {
            return locale;
        }

        file = new File(productDir + File.separator + locale.getLanguage());
        if(file.exists()){
            return new Locale(locale.getLanguage(), "");
        }
        else {
            // The default locale string is split the same way as CCGI_Locale and is not checked
            // against a folder.
            String defaultLocale = config.getProductDefaultLocale(cgiAlias);
            if (defaultLocale == null) {
            }
            else {
                try{
                    int index = defaultLocale.indexOf("_");
                    if (index == -1) {
                        locale = new Locale(defaultLocale, "");
                    }
                    else locale = new Locale(defaultLocale.substring(0, index), defaultLocale.substring(index + 1));
                    return locale;
                }
                catch(Exception e){
                    Logger.log("CCGI", "Error locale format : " + defaultLocale, 1);
                }
            }
        }
        return Locale.ENGLISH;
    }


    /**
     * Checks whether the request may access the requested page or post target.
     * @param        request  the Http request.
     * @param        response  the Http response.
     */
    private boolean checkAccess(HttpServletRequest request, HttpServletResponse response, int type,
                    XDocument page, Locale errLocale) throws IOException{

        // The switch decides whether a session is needed at all; returning true there skips the
        // session checks. For a page, KeepSession "no" needs no session, any other value always
        // needs one, and no attribute falls back to the product setting. For a POST, the product
        // setting applies, except that Get_Session is always let through.
        String cgiAlias = request.getParameter("CGIAlias");
        String errorMsg;
        // This call may create the session; a refusal gives 503 and false.
        SessionManager sm=getSessionManager(request);
        if (null==sm){
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return false;
        }

        // A type other than the two constants falls through to the session checks.
        switch (type){
            case CHECK_XHTML_PAGE:
                if (page==null){
                    if (!config.isProductNeedAuth(cgiAlias)) return true;
                }
                else {
                    String p_keepSession = page.getRootNode().getAttribute("KeepSession");
                    if (p_keepSession==null){
                        if (!config.isProductNeedAuth(cgiAlias)) return true;
                    }
                    else if (p_keepSession.equalsIgnoreCase("no")) return true;
                }
            break;
            case CHECK_POST_REQUEST:
                if (!config.isProductNeedAuth(cgiAlias)) return true;
                String actionType = request.getParameter("CCGI_Form_ActionType");
                if ("Get_Session".equalsIgnoreCase(actionType)){
                    // the authorization should be checked in AP
                    return true;
                }
            break;
        }

        // ApSessionID doesn't exist
        if (sm.getApSessionID()==null){
            Logger.log("CCGI", "getApSessionID returns NULL", 1);
            String filePath = config.getProductFirstPage(cgiAlias);
            // prepare error message
            errorMsg = LocalizedMessage.getString(errLocale, ERROR_REQUEST_UNAUTHORIZED);
            outputError(response, request, ERROR_REQUEST_UNAUTHORIZED, errorMsg, config.getProductRedirectInterval(cgiAlias),
                         CCGIServlet.constructURL(request, filePath, false), errLocale);
            return false;
        }

        // APSessionID is invalid
        if (sm.isTimeout()){
            Logger.log("CCGI", "isTimeout returns ture", 1);
            String filePath = config.getProductFirstPage(cgiAlias);
            // prepare error message
            errorMsg = LocalizedMessage.getString(errLocale, ERROR_REQUEST_TIMEOUT);
            outputError(response, request, ERROR_REQUEST_TIMEOUT, errorMsg, config.getProductRedirectInterval(cgiAlias),
                         CCGIServlet.constructURL(request, filePath, false), errLocale);

            sm.httpSession.removeAttribute(cgiAlias);
            removeSessionManager(sm);
            return false;
        }

        return true;
    }

    /**
     * Collects every non-reserved parameter with its decoded value. A single value is stored as
     * decoded. Several values have their ';' escaped and are joined with ';': for ["a","b;c"], the
     * result is "a;" followed by escapeChar's form of "b;c". If decoding fails, the raw value is
     * used.
     */
    static Properties getSubmittedData(HttpServletRequest request)
    {
        Properties dataMap = new Properties();
        Enumeration parameters = request.getParameterNames();
        while(parameters.hasMoreElements())
        {
            String parameterName = (String)parameters.nextElement();
            if (isReservedParameter(parameterName)) continue;

            StringBuffer valueBuf = new StringBuffer();
            String values[] = request.getParameterValues(parameterName);

            // A name with a null value array is left out of the map.
            if(values == null){
                continue;
            }
            else if(values.length != 1){
                for(int i=0; i<values.length; i++){
                    if(valueBuf.length() > 0) {
                        valueBuf.append(';');
                    }
                    try{
                        valueBuf.append(Utilities.escapeChar(Utilities.decodeBrowserInput(values[i]), ';'));
                    }
                    catch(java.io.UnsupportedEncodingException e){
                        valueBuf.append(Utilities.escapeChar(values[i], ';'));
                    }
                }
            }
            else {
                try{
                    valueBuf.append(Utilities.decodeBrowserInput(values[0]));
                }
                catch(java.io.UnsupportedEncodingException e){
                    valueBuf.append(values[0]);
                }
            }
            dataMap.put(parameterName, valueBuf.toString());
        }
        return dataMap;
    }

    /**
     * Handles "logoff" request. Remove SessionManager from httpSession.
     */
    private void logoff(HttpServletRequest request, HttpServletResponse response) throws IOException{
        // Removes this alias's manager from the HTTP session and the monitor list, but keeps the
        // HTTP session for other aliases. When there is no manager, ArrayList.remove(null) finds
        // nothing and changes nothing.
        String cgiAlias = request.getParameter("CGIAlias");
        HttpSession httpSession = request.getSession(false);
        if (null!=httpSession){
            SessionManager sm = (SessionManager)httpSession.getAttribute(cgiAlias);
            httpSession.removeAttribute(cgiAlias);
            removeSessionManager(sm);
        }

        // Page comes before File as the target to go to after logoff; with neither, an info page
        // says the user is logged out.
        String forwardURL = null;
        if (null!=(forwardURL=request.getParameter("Page"))){
        }
        else if (null!=(forwardURL=request.getParameter("File"))){
        }
        else {
            outputError(response, request, MSG_LOGGED_OUT, getLocale(request));
            return;
        }
        // createApInfo is false, so ApInfo is not carried into the post-logoff URL.
        response.sendRedirect(CCGIServlet.constructURL(request, forwardURL, false));
    }

    /**
     * Fills a Properties pool with ErrorCode, Message, ModuleName and MessageType, and adds
     * ServerName and TargetFrame for a registered product. ErrSender renders it with the info or
     * error template, plus an optional redirect.
     */
    static void outputError(HttpServletResponse response, HttpServletRequest request, int errorCode, String errorMsg,
                                int redirect, String redirect_page, Locale errLocale) throws IOException{

        String cgiAlias = request.getParameter("CGIAlias");
        PrintWriter out;
        out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

        Properties pool = new Properties();
        pool.setProperty("ErrorCode", Integer.toString(errorCode));
        pool.setProperty("Message", errorMsg);
        pool.setProperty("ModuleName", "CCGI");
        ErrSender sender = null;

        String errPath = null;
        // Product details and the localized template path are looked up only when the config is
        // loaded and the alias is registered; otherwise errPath stays null.
        if (null!=config && null!=cgiAlias && null != config.getProductDir(cgiAlias)) {
            String server = config.getProductServer(cgiAlias);
            if (null != server) {
                pool.setProperty("ServerName",server);
            } else {
                pool.setProperty("ServerName","");
            }

            // Get the redirect target
            String redirectTarget = config.getProductRedirectTarget(cgiAlias);
            if (null != redirectTarget) {
                pool.setProperty("TargetFrame", redirectTarget.trim());
            } else {
                pool.setProperty("TargetFrame", "");
            }
            
            // Path lookup failures are swallowed and leave errPath null.
            try {
                errPath = PathGenerator.getPath(cgiAlias, config, errLocale);
            }
            catch (AuthorizeException ae) {
            } catch (FileNotFoundException fnfe) {
            }
        }

        // Error code between 500 ~ 599 is all information
        if (errorCode<=MSG_MAX_VALUE && errorCode>=MSG_MIN_VALUE) {
            pool.setProperty("MessageType", "Info");           
            sender = ErrSender.getInstance(errPath, "infotemplate.xhtml");
        } else {
            pool.setProperty("MessageType", "Error");
            sender = ErrSender.getInstance(errPath, "errtemplate.xhtml");
        }
        
        sender.output(out,pool, redirect, redirect_page, request, errLocale);
        out.close();
    }

    /**
     * Looks up the message for the code in errLocale and renders it with no redirect (interval -1,
     * null page).
     */
    static void outputError(HttpServletResponse response, HttpServletRequest request, int errorCode, Locale errLocale) throws IOException{
        String errorMsg = LocalizedMessage.getString(errLocale, errorCode);
        outputError(response, request, errorCode, errorMsg, -1, null, errLocale);
    }



    /**
     * @see javax.servlet.Servlet#destroy()
     */
    public void destroy() {
        // reloadConfig also calls this before reloading. Each agent is released according to the
        // flags of the config loaded at that moment.
        if(null != config && config.getUseTmiLib()){
            TMICommAgent.destroyTMI();
        }
        if(null != config && config.getUseCubicLib()){
            CUBICCommAgent.destroyAgent();
        }
    }

    /**
     * The contains check keeps the list free of duplicates, since getSessionManager and realPost
     * can both add the same manager.
     */
    private static void addSessionManager(SessionManager sm){
        synchronized(sessionManagers){
            if(!sessionManagers.contains(sm)){
                sessionManagers.add(sm);
            }
        }
    }

    /**
     * Removing a manager that is not listed, or null, changes nothing.
     */
    private static void removeSessionManager(SessionManager sm){
        synchronized(sessionManagers){
            sessionManagers.remove(sm);
        }
    }

    /**
     * Loops forever. Each scan holds the list lock, so adding and removing managers wait until the
     * scan ends. The thread then sleeps checkInterval seconds, and interruptions are ignored.
     */
    public void run(){
        for(;;){
            synchronized(sessionManagers){
                for(int i=0; i<sessionManagers.size(); i++){
                    SessionManager sm = (SessionManager)sessionManagers.get(i);
                    if(sm.isTimeout()){
                        try{
                            sm.httpSession.removeAttribute(sm.cgiAlias);
                        }
                        catch(IllegalStateException e){
                            // The container has already invalidated the HTTP session
                        }
                        // The decrement keeps the index on the element that moved into place. For
                        // example, with [A,B,C] and A timed out, remove(0) leaves [B,C], and i
                        // goes from -1 to 0, so B is checked next.
                        sessionManagers.remove(i--);
                    }
                }
            }
            try{
                Thread.sleep(checkInterval * 1000L);
            }
            catch(InterruptedException e){
                // Do nothing
            }
        }
    }

    private void reloadConfig(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException{
        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
        boolean isAuthorized=false;
        String remoteAddr = request.getRemoteAddr();
        if (remoteAddr.equals("127.0.0.1")){
           isAuthorized=true;
        }
        else{
            // check localhost name/IP
            try{
                String localhostName = InetAddress.getLocalHost().getHostName();
                InetAddress[] addrs = InetAddress.getAllByName(localhostName);
                for(int i=0; i<addrs.length; i++){
                    if(remoteAddr.equals(addrs[i].getHostAddress())){
                        isAuthorized=true;
                        break;
                    }
                }
            }
            catch(UnknownHostException e){
                Logger.log("CCGI", "Could not get local host name/IP address", e, 4);
            }
        }

        if(!isAuthorized){
            Logger.log("CCGI", "UnAuthorized host : "+remoteAddr, 4);
            out.println("UnAuthorized host.");
            out.close();
            return;
        }

        // Agents are released before loading so they can be started again with whatever settings
        // are in force afterwards.
        destroy();
        try{
            config.loadConfig();
        }
        catch(Exception e){
            // The old settings stay in force, so the agents start again on them
            initCommAgent();
            response.addHeader("CCGI_Reload", "failure");
            Logger.log("CCGI", "Error in config.loadConfig()," + e, 1);
            out.println("CCGI_Reload_Failure");
            out.close();
            return;
        }

        // The same rule as init: only codes other than the two tolerated ones are stored in
        // initErrorID.
        int errorID = initCommAgent();
        if((errorID != INIT_OK) && (errorID != ERROR_INIT_CUBIC) && (errorID != ERROR_INIT_CONNECT_MRF)){
            initErrorID = errorID;
        }

        // Any non-OK code, tolerated ones included, is reported as a failure; the
        // CCGI_ReconnectMRF header is only sent when everything succeeds.
        if(errorID != INIT_OK){
            response.addHeader("CCGI_Reload", "failure");
            out.println("CCGI_Reload_Failure");
            out.close();
            return;
        }

        Logger.log("CCGI", "Reload success ", 4);
        response.addHeader("CCGI_Reload", "success");
        response.addHeader("CCGI_ReconnectMRF", "success");
        out.println("CCGI_Reload_Success");
        out.println("CCGI_ReconnectMRF_Success");
        out.close();
    } // end of private void(){} reloadConfig
}
