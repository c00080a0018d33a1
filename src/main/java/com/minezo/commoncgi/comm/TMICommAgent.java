package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.DataFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * TMI legacy communication agent.
 * A communication agent to send a synchronous post XML message to 
 * the DM server and receive the result from it. After receiving 
 * the result, the agent will parse it and update the session 
 * information to it. <br>
 *
 */
public class TMICommAgent extends CommAgent implements CCGIConstants,MsgDefinition {

	private static final int TMI_SUCCESS = 0;
	private static final int TMI_ERROR = -1;
	private static boolean isConnetThreadNeeded = true;
	private static volatile boolean isConfigReady = false;
	private static boolean isConnected = false;
	private static boolean isAttached = false;
	private static int mrfInnerPort = 10198;
	private static int mrfOuterPort = 10319;
	private static String mrfHost = "localhost";
	private static String userID;
	private static String password;
	/**
	 * Created and started when the class loads; the thread waits for isConfigReady before it tries
	 * anything.
	 */
	private static RecvMsgThread recvThread = new RecvMsgThread();
	
	private static native void receiveMsg();
	
	
	public static synchronized int initTMI(String host, int innerPort, int outerPort, String uid, String pwd) {
		
		// Clearing isConfigReady holds the monitor thread back until the new host, ports and
		// credentials are all stored.
		isConnetThreadNeeded = true;
		isConfigReady = false;
		
		// service component ID
		if(null == srcID)
			setSrcID();
			
		int ret = TMI_SUCCESS;
		
		if(null == host) {
			Logger.log("CCGI", "MRFHost to be connected is null", 1);
			return TMI_ERROR;
		}
		// Ports must lie in 0..65535; a bad value returns before any stored setting changes.
		if(innerPort < 0 || innerPort > 65535) {
			Logger.log("CCGI", "MRF inner port to be connected is invalid", 1);
			return TMI_ERROR;
		}
		if(outerPort < 0 || outerPort > 65535) {
			Logger.log("CCGI", "MRF outer port to be connected is invalid", 1);
			return TMI_ERROR;
		}
		
		mrfHost = host;
		mrfInnerPort = innerPort;
		mrfOuterPort = outerPort;
		if(null == uid)
			userID = "";
		else
			userID = uid;
		
		if(null == pwd)
			password = "";
		else
			password = pwd;
		
		// Drops any old session, then connects and attaches with the new settings.
		ret = reInit(true, true);
		
		// Set even when reInit failed, so the monitor thread starts and retries the connection.
		isConfigReady = true;
        
		Logger.log( "CCGI", "init TMI finished", 4 );
		
		return ret;
	}
	
	private static synchronized native void setSrcID();
	  
	
	private static native int mrfConnect(boolean verbose);
	
	private static synchronized int connect(boolean verbose) {
		
		int ret = TMI_SUCCESS;
		
		if(isConnected)
			return ret;
		else {
			ret = mrfConnect(verbose);
			if(ret == TMI_SUCCESS){
				setIsConnected(true);
				if(verbose)
					Logger.log("CCGI", "MRF connected", 3);
			} else {
				if(verbose)
					Logger.log("CCGI", "Can't connect to MRF", 1);
			}
		}
		
		return ret;
	}
	
	private static native int mrfDisconnect();
	
	private static synchronized int disconnect(boolean verbose) {
		
		int ret = TMI_SUCCESS;
		
		if(isConnected) {
			ret = mrfDisconnect();
			// Marked disconnected whatever mrfDisconnect returned, so a later connect tries again.
			setIsConnected(false);//anyway, we have disconnect it.
			if(verbose)
				Logger.log("CCGI", "MRF disconnected", 3);
			return ret;
		}
		else
			return ret;
		
	}
	
	private static synchronized void setIsConnected(boolean value) {
		isConnected = value;
	}
  
	private static native int apAttach(boolean verbose);
	
	
	private static native void refreshHostID();
	
	
	private static synchronized int attach(boolean verbose) {
		
		int ret = TMI_SUCCESS;
		
		if(isAttached)
			return ret;
		else {	
			ret = apAttach(verbose);
			if(ret == TMI_SUCCESS) {
				isAttached = true;
				Logger.log( "CCGI", "attach CCGI as SC to DM successfully", 4 );
	            Logger.log( "CCGI", "Service component ID of CCGI:" + ccgiSCID, 4 );
				
				// Run only after a successful attach.
				refreshHostID();
				
			} else {
				if(verbose)
					Logger.log("CCGI", "Can't attach CCGI as SC to DM", 1);
			}
			
		}
		return ret;
	}

	private static native int apDetach();
	
	private static synchronized int detach(boolean verbose) {
		int ret = TMI_SUCCESS;
		if(isAttached) {
			ret = apDetach();
			isAttached = false;
			if(verbose)
				Logger.log("CCGI", "CCGI detached", 4);
		}
		return ret;
	}
	
	/*
	 * when re-initializing, firstly detach and disconnect; if reconnect is set, 
	 * connect and attach again.
	 */
	private static synchronized int reInit(boolean reconnect, boolean verbose) {

		// Detach comes before disconnect, and connect before attach on the way back, matching the
		// layers.
		detach(verbose);
		disconnect(verbose);
		
		if(!reconnect)
			return TMI_SUCCESS;

		if(TMI_SUCCESS != connect(verbose))
			return TMI_ERROR;
		
		if(TMI_SUCCESS != attach(verbose))
			return TMI_ERROR;
			
		return TMI_SUCCESS;
	}
	
	public static synchronized void destroyTMI() {
		// Stops the monitor thread from reconnecting before the session is torn down.
		isConnetThreadNeeded = false;
		reInit(false, true);
		
		try {
			Thread.currentThread().sleep(1000);
		} catch (InterruptedException e) {
		}
		
		return;
	}

	public TMICommAgent(String host) {
        this.apHost = host;
    }
    /**
     * Send request synchronously to a server and return the response to the caller by the argument.
     * send a request to the server synchronously and return the response to the caller by the argument. 
     * 
     * @param p_rDatman reference to data management obj which contains results from the server
     * @throws CommException exceptions thrown when unable to connect, format error...
     */
    public void commit(DataManager p_rDatman) throws CommException {

        if (0 == optList.size()) return;
        
		// Gives the monitor thread one second to finish attaching before giving up with code 103.
		if(!isAttached) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {
			}
			if(!isAttached) //try again
				throw new CommException(ERROR_INIT_CONNECT_MRF, "MRF hasn't been initialized");
		}
		
        if(null == apHost) {
        	throw new CommException(ERROR_COMM_SEND_MSG, "Aphost to be connected is null");
        }
        
        String req = genRequestMsg();
        req = filterInvalidChars(req);
        String rslt;
        Logger.log( "CCGI", "Sending request to ApHost = " + (new Date()).getTime(), 4 );
        boolean needReply = true;
        try {
        	// A GetSession operation anywhere in the request means no reply is waited for.
        	for(Operation op : (Collection<Operation>)optMap.values()) {
        		if(GETSESSION == op.getType()){
        			needReply = false;
        			break;
        		}
        			
        	}
        	rslt = sendMsg(apHost, req, needReply);
        } catch (Error e) {
        	Logger.log("CCGI", "Failed to connect with ApHost", e, 1);
        	throw new CommException(ERROR_COMM_SEND_MSG, "Failed to connect with ApHost.");
        }
        Logger.log( "CCGI", "Got respone from ApHost = " + (new Date()).getTime(), 4 );
        Logger.log( "CCGI", "TMI Response:\n" + rslt, 4 );
        
        parser = new MsgParser(rslt);
        Logger.log( "CCGI", "Response parsed successfully!\n", 4 );
        
        UpdateSession(parser.getSessionActions());
        p_rDatman.setRedirect(parser.getRedirect());
        
        int dateStyle = CCGIServlet.config.getDateStyle(extraInfo.getProperty("CGIAlias"));
        int timeStyle = CCGIServlet.config.getTimeStyle(extraInfo.getProperty("CGIAlias"));
        DataFormatter formatter = new DataFormatter(locale, dateStyle, timeStyle);
        p_rDatman.setDataFormatter(formatter);
        
        ArrayList results = parser.getResults();
        ResultUnit unit;
        int rslCnt = results.size();
        for (int i = 0; i < rslCnt; i++) {
        	unit = (ResultUnit)results.get(i);
            String resultID = unit.getID();
            // Results whose ID was not requested are dropped; kept ones are trimmed to the
            // declared parameters, then formatted.
            if (optList.contains(resultID)) {
                unit.validate((Operation)optMap.get(resultID));
                ArrayList prms = unit.getParameters();
                for (int j = 0; j < prms.size(); j++) {
                	Parameter prm = (Parameter)prms.get(j);
                	prm.format(formatter);
				}
                p_rDatman.addResultUnit(unit);
            }
        }
        
        // a redirecting response is not checked for missing results
        if (!"".equals(parser.getRedirect()) && parser.getRedirect() != null)
        	return;
        else {
        	for (int nIndex = 0; nIndex < optList.size(); nIndex++) {
        		String optKey = (String)optList.get(nIndex);
        		Operation op = (Operation)optMap.get(optKey);
        		
        		ResultUnit pResult = getResultUnit(results, optKey);

				// Every requested operation must have a result, except EndSession.
				if (null == pResult && op.getType() != ENDSESSION) {
					throw new CommException(ERROR_COMM_INVALID_RESPONSE,
							"Response from aphost lack " + optKey + " Result");
				}
			}
            return;
        }
    }

    private native String sendMsg(String apHost, String req, boolean needReply) throws CommException;
    
	static private class RecvMsgThread extends Thread {
		
		RecvMsgThread() {
			
			start();
		}

		public void run() {
			
			boolean verbose;
			
			while(!isConfigReady){
				try {
					Thread.currentThread().sleep(500);
				} catch (InterruptedException e) {
				}
			}
			
			Logger.log("CCGI", "Connection monitor thread started", 4);	
			
			while (true) {
				
				// Blocks until a connection-loss message arrives, then loops until reInit
				// succeeds.
				receiveMsg(); //monitor if there's any connection fall message, if so, call reInit();
				
				verbose = true;
				
				while (true) {
					if (isConnetThreadNeeded) {
						if (TMI_SUCCESS == reInit(true, verbose))
							break;
						if (verbose) {
							Logger.log("CCGI", "Retry ...", 4);
							// Logs "Retry" once per outage, not every two seconds.
							verbose = false;//only print the retry message once!
						}
					}

					try {
						Thread.currentThread().sleep(2000);// try connect and attach to TMI every 2 seconds!
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

}
