package com.minezo.commoncgi;

import com.minezo.commoncgi.comm.CommAgent;
import com.minezo.commoncgi.comm.CommAgentFactory;
import com.minezo.commoncgi.comm.CommException;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds the request for a page: walks the page's XML tree, queues get operations and action
 * parameters on a comm agent, and commits them into dataManager before the constructor returns.
 */
class DataBuilder implements CCGIConstants{
	DataManager dataManager = new DataManager();

	XNode rootNode;
	HttpServletRequest request;
	CommAgent commAgent;
	SessionManager sm;

	DataBuilder(XDocument document, HttpServletRequest request, SessionManager sm, Locale locale) throws CommException {
		this.rootNode = document.getRootNode();
		this.request = request;
		this.sm = sm;

		Logger.log("CCGI", "created agent in DataBuilder.", 3);

		// The agent is picked by the ApHost and CGIAlias request parameters; ApHost is also passed
		// on below as the destination type.
		this.commAgent = CommAgentFactory.getCommAgent(request.getParameter("ApHost"), request.getParameter("CGIAlias"));

		// for http session
		commAgent.setSession(sm);

		String apInfo = request.getParameter("ApInfo");
		Logger.log("CCGI", "Raw ApInfo:"+apInfo, 4);
		try {
			// If decoding fails, the raw ApInfo string is still handed to the agent.
			apInfo = Utilities.decodeBrowserInput(apInfo);
			Logger.log("CCGI", "Decoded ApInfo:"+apInfo, 4);
		} catch (UnsupportedEncodingException e) {
			Logger.log("CCGI", "Unsupported character encoding in ApInfo", e, 1);
		}
		commAgent.setApInfo(apInfo);
		commAgent.setLocale(locale);
		commAgent.addExtraInfo("CGIAlias", request.getParameter("CGIAlias"));
		commAgent.setDstType(request.getParameter("ApHost"));

		// The root's ID is the default action for fields outside any form; treeWalker falls back
		// to "CCGI" when it is null.
		treeWalker(this.rootNode, this.rootNode.getAttribute("ID"));

		// Commit runs last so every operation queued by the walk is included.
		commAgent.commit(dataManager);
	}

    DataManager getDataManager() {
    	return this.dataManager;
    }

	/**
	 * Recursively visits element nodes. Tags without the TM_ prefix and unknown TM_ tags are only
	 * descended into; TM_Form switches the action ID for its subtree to the form's ID.
	 */
	void treeWalker(XNode subTree, String actionID) {
		if (actionID == null) {
			actionID = "CCGI";
		}

		// Text, comment and other non-element nodes carry no data.
		if ((subTree.isElement() == false)) {
			return;
		}

		String tag = subTree.getNodeName();
		if (!tag.startsWith("TM_")) {
			for (XNode child = subTree.getFirstChild(); child != null; child = child.getNextSibling()) {
				treeWalker(child, actionID);
			}
		}
		else if (tag.equals("TM_Text") || tag.equals("TM_IMG") ||
			tag.equals("TM_Input") || tag.equals("TM_Select") ||
			tag.equals("TM_TextArea")) {
			// Leaf data tags: their children are not walked.
			getValue(subTree, actionID);
		}
		else if (tag.equals("TM_Link")) {
			getValue(subTree, actionID);
			for (XNode child = subTree.getFirstChild(); child != null; child = child.getNextSibling()) {
				treeWalker(child, actionID);
			}
		}
		else if (tag.equals("TM_Form")) {
			String curForm = subTree.getAttribute("ID");
			for (XNode child = subTree.getFirstChild(); child != null; child = child.getNextSibling()) {
				treeWalker(child, curForm);
			}
		}
		else if (tag.equals("TM_Action")) {
			// Page forward data stored in the session
			Properties prop = null;

			String actID = subTree.getAttribute("ID");

			/**
			 * To get the forward data from the session.
			 */
			if (request.getParameter("CCGI_Page_Forward") != null) {
				// On a page forward, saved page data from the session overrides the Value
				// attributes of TM_Param children.
				prop = sm.getPageData(request.getParameter("Page"));

				// To read the URI parameter.
				String tmMax = getParamFromURI("CCGI_TM_MAX", actID);

				// If the TM_MAX parameter is exist.
				if (null != tmMax) {
					// If the prop is null
					if (null == prop) {
						prop = new Properties();
					}

					// Fill the TM_MAX
					setParamToProperties(prop, "CCGI_TM_MAX", actID, tmMax);
				}
			}

			// A parameterless operation is queued first so the action is registered even if it has
			// no TM_Param children.
			commAgent.addOperation(actID, CommAgent.ACTION, null);

			// Rows per page; 20 unless a TM_MAX param supplies a valid value.
			long tmMax = DEFAULT_TM_MAX;
			for (XNode child = subTree.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeName().equals("TM_Param")) {
					if (child.getAttribute("ID").equals("TM_Start")) {
						// Do nothing
					}
					else if (child.getAttribute("ID").equals("TM_ColumnInfo")) {
						// Bypassed; the column info is built from the table below
					}
					else if (child.getAttribute("ID").equals("TM_MAX")) {
						try {
							// If unexists then use the tag value
							tmMax = Long.parseLong(getParamFromProperties(prop, "CCGI_TM_MAX", actID));
						}
						catch (Exception e) {
							// A missing or unparsable saved value falls through to the tag's Value
							// attribute.
							tmMax = 0;
						}

						if (tmMax == 0) {
							try {
								tmMax = Long.parseLong(child.getAttribute("Value"));
								if (tmMax <= 0)
									tmMax = DEFAULT_TM_MAX;
							}
							catch (Exception e) {
								Logger.log("CCGI", "Invalid TM_MAX value", 1);
								tmMax = DEFAULT_TM_MAX;
							}
						}
						// The upper bound is Long.MAX_VALUE / 2, which keeps the page arithmetic
						// below from overflowing.
						if (tmMax < 1 || tmMax > 4611686018427387903L) {
							Logger.log("CCGI", "TM_MAX value is out of bounds", 1);
							tmMax = DEFAULT_TM_MAX;
						}
						dataManager.addParameter(actID, "TM_MAX", String.valueOf(tmMax));
					}
					else {
						Parameter prm = new Parameter(child.getAttribute("ID"));
						String value;
						String id = child.getAttribute("ID");
						// A saved session value for the same ID takes precedence over the tag's
						// Value.
						if (prop == null || prop.get(id) == null) {
							value = child.getAttribute("Value");
						}
						else {
							value = (String)prop.get(id);
						}

			            prm.setValue(value);

						commAgent.addOperation(actID, CommAgent.ACTION, prm);
					}
				}
			} // for

			// The 1-based start row, sent as TM_Start.
			long startRow = 0;
			try {
				// Read the data from URI
				String tmStart = getParamFromURI("CCGI_Table_PageNum", actID);

				// If tmStart not null
				if (tmStart != null) {
					startRow = Long.parseLong(tmStart);

					if (startRow <= 0)
						startRow = 1;
					// A page number becomes a start row: with tmMax 20, page 3 gives (3-1)*20+1 =
					// 41.
					startRow = (startRow - 1) * tmMax + 1;
				}
				else {
					// If the key values are exists
					tmStart = getParamFromURI("CCGI_TM_Start", actID);
					// A null or non-numeric CCGI_TM_Start throws here, and the catch below resets
					// the start row to 1.
					startRow = Long.parseLong(tmStart);

					if (startRow < 0 || startRow > 4611686018427387903L) {
						Logger.log("CCGI", "TM_Start value is out of bounds", 1);
						throw new Exception("TM_Start value is out of bounds");
					}

					// Get prev / next action values
					String tmAction = getParamFromURI("CCGI_Table_Action", actID);

					// If prev/next is operated
					if (null != tmAction) {
						// If prev is operated
						if (tmAction.equalsIgnoreCase("prev")) {
							startRow -= tmMax;
						}
						// If Next action is operated
						else if (tmAction.equalsIgnoreCase("next")) {
							startRow += tmMax;
						}
						// Moving back past the first row clamps to row 1.
						if (startRow <= 0)
							startRow = 1;
					}
				}
			}
			catch (Exception e) {
				// Reset the TM_Start to 1.
				startRow = 1;
			}

			long totalRows = 0;
			try {
				// Read the data from URI
				String tmTotalRef = getParamFromURI("CCGI_TM_Total", actID);
				totalRows = Long.parseLong(tmTotalRef);

				// A total that would fit on one page is discarded and becomes 0, so TM_Total is
				// only sent when paging is possible.
				if (totalRows < tmMax+1 || totalRows > 4611686018427387903L) {
					Logger.log("CCGI", "TM_Total value is out of bounds", 1);
					throw new Exception("TM_Total value is out of bounds");
				}
			}
			catch (Exception e) {
				// Reset the TM_Total to 0
				totalRows = 0;
			}

			ArrayList el = rootNode.getNodeByTagName("TM_Table");
			if (el.size() > 0) {
				for (int i = 0; i < el.size(); i++){
					XNode curTable = (XNode)el.get(i);
					// Only the first TM_Table bound to this action is described; the break stops
					// at it.
					if (curTable.getAttribute("ActionID","").equals(actID)) {

						String tableInfo = getTableInfo(curTable);
						commAgent.addOperation(actID, CommAgent.ACTION, new Parameter("TM_Start", String.valueOf(startRow)));
						commAgent.addOperation(actID, CommAgent.ACTION, new Parameter("TM_MAX", String.valueOf(tmMax)));
						if (totalRows > tmMax) {
							commAgent.addOperation(actID, CommAgent.ACTION, new Parameter("TM_Total", String.valueOf(totalRows)));
						}
						commAgent.addOperation(actID, CommAgent.ACTION, new Parameter("TM_ColumnInfo", tableInfo));
						break;
					}
				}
			}
		}
		else {
			for (XNode child = subTree.getFirstChild(); child != null; child = child.getNextSibling()) {
				treeWalker(child, actionID);
			}
		}
	}

	/**
	 * Adds a get operation for the node's ID to the given action, unless the node
	 * has no ID, is an unmasked input field or an input of unknown type.
	 * @param node
	 *            - current tag node
	 */
	private void getValue(XNode node, String actionID) {
		String id = node.getAttribute("ID");
		if (id == null) {
			return;
		}

		String tag = node.getNodeName();
		if (tag.equals("TM_Input") || tag.equalsIgnoreCase("TM_Select") || tag.equals("TM_TextArea")) {
			String status = node.getAttribute("Status");
			if (status == null || status.equals("$") == false) {
				return;
			}
		}

		if (tag.equals("TM_Input")) {
			String type = node.getAttribute("Type", "");
			if (type.equals("text") || type.equals("password") ||
				type.equals("radio") || type.equals("checkbox") ||
				type.equals("submit") || type.equals("reset") ||
				type.equals("hidden") || type.equals("image") ) {
				; // ok
			}
			else {
				Logger.log("CCGI", "Unknown TM_Input type : " + type, 1);
				return;
			}
		}

		commAgent.addOperation(actionID, CommAgent.GET, new Parameter(id));
	}

	/**
	 * Lists the TM_Field IDs of all records, separated by commas. A field holding exactly one
	 * nested table appends that table's list in braces, e.g. "a,b{c,d}"; a field with two or more
	 * nested tables adds the text "null".
	 */
	private static String getTableInfo(XNode node) {
		StringBuffer sb = new StringBuffer();
		for (XNode record = node.getFirstChild(); record != null; record = record.getNextSibling()) {
			if (record.getNodeName().equals("TM_Record")) {
				for (XNode field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
					if (field.getNodeName().equals("TM_Field")) {
						String value = null;
						ArrayList tempArray = field.getNodeByTagName("TM_Table");
						if (tempArray.size() == 0) {
							value = field.getAttribute("ID");
						}
						else if (tempArray.size() == 1) {
							XNode tempNode = (XNode)tempArray.get(0);
							value = field.getAttribute("ID") +
								"{"+getTableInfo(tempNode)+"}";
						}
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(value);
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @param actionID : Action ID
	 * @return String : String value
	 * @description : To get the parameter by the action ID.
	 */
	private String getParamFromURI(String paramName,
								   String actionID) {
		String goodString = null;
		String defaultString = null;

		// To get the parameter values from the URL
		String params[] = request.getParameterValues(paramName);

		// If parameter is exist
		 if (params != null) {
	        // To get the value for this action
			for(int i=0 ; i<params.length ; i++) {
				// If the best value is exist or find the default value
				if (params[i].startsWith(actionID+":")) {
					// e.g. actionID "F1" and value "F1:5" give "5".
					goodString = params[i].substring(actionID.length()+1);

					break;
				}
				else if (-1 == params[i].indexOf(':')) // find the default value
					defaultString = params[i];
			}

			// If the parameter is exist
			if (goodString != null)
				return goodString;
			else
				return defaultString;
        }

        return defaultString;
	}

	/**
	 * @param actionID : Action ID
	 * @return String : String value
	 * @description : To get the parameter by the action ID.
	 */
	private String getParamFromProperties(
			Properties prop,
			String paramName,
			String actionID) {
		// Same lookup as getParamFromURI, but over one ';'-separated property value, e.g.
		// "F1:10;30". Prop must not be null.
		String value = prop.getProperty(paramName);
		String good = null, def = null;

		// If property is null
		if (value == null)
			return null;

		StringTokenizer st = new StringTokenizer(value,";");

		while(st.hasMoreTokens()) {
			String temp = st.nextToken();

			// If the best value is exist then break;
			if (temp.startsWith(actionID+":")) {
				good = temp.substring(actionID.length()+1);

				// If good is exist then break;
				break;
			}
			else if (-1 == temp.indexOf(':')) {
				def = temp;
			}
		}

		// If the parameter is exist
		if (good != null)
			return good;
		else
			return def;
	}

	/**
	 * @param actionID : Action ID
	 * @description : To set the parameter for the action ID, replacing an existing value.
	 */
	private void setParamToProperties(Properties prop,
								   String paramName,
								   String actionID, String value) {
		// Rewrites the ';'-separated list so every "actionID:" entry carries the new value,
		// keeping the other entries in order; the entry is appended if absent.
		String propValue = prop.getProperty(paramName);
		String good = null;

		// If property is null
		if (propValue == null) {
			prop.setProperty(paramName, actionID+":"+value);
			return;
		}

		StringTokenizer st = new StringTokenizer(propValue,";");
		boolean bGot = false;

		// To find the best parameter
		while(st.hasMoreTokens()) {
			String temp = st.nextToken();

			// If match the parameter then replace the old value
			if (temp.startsWith(actionID+":")) {
				bGot = true;

				// If good is empty
				if (null == good)
					good = actionID + ":" + value;
				else
					good = good + ";" + actionID + ":" + value;
			}
			else {
				// If good is empty
				if (null == good)
					good = temp;
				else
					good = good + ";" + temp;
			}
		}

		// If the parameter is not exist then append it
		if (!bGot) {
			if (null == good)
				good = actionID + ":" + value;
			else
				good = good + ";" + actionID + ":" + value;
		}

		prop.setProperty(paramName,good);
	}
}
