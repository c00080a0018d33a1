package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders an input element from a CCInput node. An unknown or missing Type leaves type null, and
 * then nothing at all is printed for the element.
 */
class CCInput extends CCHtmlElement
{
	// Attributes of the input element.
	private String	type, value, id;
	private String	status;
	private String	size;
	private String  src;

	// Known attributes which are used by CCInput, but not need to generate.
	private static ArrayList	knownAttrs;
	/**
	 * Attributes this class handles itself; genAttributes never copies them into the output tag.
	 */
	static
	{
		knownAttrs = new ArrayList();
		knownAttrs.add("Type");
		knownAttrs.add("ID");
		knownAttrs.add("Value");
		knownAttrs.add("Size");
		knownAttrs.add("Status");
		knownAttrs.add("Src");
		knownAttrs.add("NextPage");
	}

	// The default size of text and password inputs.
	static final String INPUT_SIZE = "20";

	CCInput(XNode xmlNode, HttpServletRequest request,
			DataManager dm, String msgId, Locale locale)
	{
		super(xmlNode, request, dm, msgId, locale);

		// Get attributes id under CCInput.
		super.resolveBaseID();

		// Get Type attribute.
		this.type = xmlNode.getAttribute("Type");

		// Lack Type of CCInput.
		if (this.type == null)
			Logger.log("CCGI", "Input element doesn't has "
					+ "Type attribute", 1);

		// Check the syntax of Type attribute.
		else if (! this.type.equals("text") &&
			! this.type.equals("radio") &&
			! this.type.equals("checkbox") &&
			! this.type.equals("submit") &&
			! this.type.equals("reset") &&
			! this.type.equals("hidden") &&
			! this.type.equals("image") &&
			! this.type.equals("password") &&
			! this.type.equals("button"))
		{
			Logger.log("CCGI", "Input element doesn't has "
					+ "right Type attribute", 1);
			// Clearing type makes genStartTag print nothing, so an invalid input is dropped rather
			// than emitted half-formed.
			this.type = null;
		}

		// Get Value attribute.
		this.value = xmlNode.getAttribute("Value", "");

		this.id = xmlNode.getAttribute("ID", "");

		// Get Status attribute.
		this.status = xmlNode.getAttribute("Status", "");

		// Get Size attribute.
		this.size = xmlNode.getAttribute("Size", INPUT_SIZE);

		this.src = xmlNode.getAttribute("Src", "");

	}

	/**
	 * Attributes are written in this order: type, name or src, value, size, status, then any
	 * remaining attributes.
	 */
	protected void genStartTag(PrintWriter out)
	{
		if (this.type == null)
			return;

		out.print("<input type=\"");
		out.print(this.type);
		out.print("\"");

		// Image inputs always submit as CCGI_Submit and skip the ID name, value, size and status
		// handling.
		if (this.type.equals("image"))
		{
			out.print(" name=\"");
			out.print("CCGI_Submit");
			out.print("\"");
			out.print(" src=\"");
			out.print(CCGIServlet.constructURL(request, this.src, false));
			out.print("\"");

			genAttributes(out, xmlNode, CCInput.knownAttrs);

			out.print(">");
			return;
		}

		// Visit Id attribute.
		if (!this.id.equals(""))
		{
			out.print(" name=\"");
			out.print(this.id);
			out.print("\"");
		}

		// Visit the value attribute.
		if ( !((this.value.equals("")) ||
			   this.type.equals("text") ||
			   this.type.equals("password") ||
			   this.type.equals("hidden")) )
		{
			// Text, password and hidden inputs get their value only through setStatus, so the tag
			// never carries two value attributes.
			out.print(" value=\"");
			out.print(Utilities.encodeCharacterEntity(this.value));
			out.print("\"");
		}

		// Only text and password inputs get a size.
		if (this.type.equals("text") || this.type.equals("password"))
		{
			out.print(" size=\"");
			out.print(this.size);
			out.print("\"");
		}

		// Retrieve the original status from APHost; otherwise fall back to
		// the Status attribute.
		ResultUnit ru = dm.getResultUnit(messageID);

		// If the ResultUnit exist.
		if (null != ru && null != ru.getParameter(this.id))
		{
			// Data returned for this ID overrides the Status attribute. A null parameter value
			// prints nothing.
			setStatus(out, ru.getParameter(this.id).getValue());
		}
		// The Status attribute is a dollar sign($), but no data was returned
		// from APHost.
		else if (this.status.equals("$"))
		{
			// "$" asks for returned data only. When there is none, the problem is logged and no
			// status is printed.
			Logger.log("CCGI",
				xmlNode.toXML() + " can't retrieve data from aphost",
				1);
		}
		// The dollar sign doesn't exist here.
		else if (!this.status.equals(""))
		{
			// Visit the Status attribute.
			setStatus(out, this.status);
		}

		// Visit other attributes which are not known attributes of CCInput.
		genAttributes(out, xmlNode, CCInput.knownAttrs);
		out.print(">");
	}

	/*
		Set the status of an input element.
	*/
	private void setStatus(PrintWriter out, String status)
	{
		// Nothing to print for a null status.
		if (null == status)
			return;

		// Text-like inputs show the status as their value. Checkbox and radio inputs turn it into
		// "checked". All other types ignore it.
		if (this.type.equals("text") || this.type.equals("hidden")
				|| this.type.equals("password"))
		{
			out.print(" value=\"");
			out.print(Utilities.encodeCharacterEntity(status));
			out.print("\"");
		}
		else if (this.type.equals("checkbox") || this.type.equals("radio"))
		{
			// The keywords match in any case, but a match against Value must be exact.
			if ((status.equalsIgnoreCase("checked")) ||
				(status.equalsIgnoreCase("yes")) ||
				(status.equalsIgnoreCase("true")) ||
				(status.equalsIgnoreCase("on")) ||
				(status.equals(this.value)))
			{
				out.print(" checked");
			}
			else
			{
				// Retrieve the values which are separated by semicolons in the
				// status string. If the value of the checkbox input tag is
				// found in the values, the input tag must be CHECKED.
				ArrayList values = new ArrayList();
				// ";;" stands for a literal semicolon and empty fields are dropped. For example
				// "a;;b;c" gives the fields "a;b" and "c".
				StringBuffer tmpStr = new StringBuffer();

				// If there is any single matchfields delimited by semicolon,
				// find all of them.
				for (int i = 0 ; i < status.length() ; i++)
				{
					// A semicolon is found.
					if (';' == status.charAt(i))
					{
						// The next character is also a semicolon.
						if ((i + 1 < status.length())
								&& (status.charAt(i + 1) == ';'))
						{
							// Accept semicolon.
							tmpStr.append(status.charAt(++i));
						}
						else
						{
							// If there is something in the StringBuffer.
							if (tmpStr.length() > 0)
							{
								// Add the field into the matchfield buffer.
								values.add(tmpStr.toString());

								// Reset the StringBuffer for the next
								// matchfield.
								tmpStr = new StringBuffer();
							}
						}
					}
					// Store all characters which is not semicolon into the
					// StringBuffer.
					else
					{
						tmpStr.append(status.charAt(i));
					}
				}

				// If there is something left in the StringBuffer.
				if (tmpStr.length() > 0)
				{
					// Add the last field into the matchfield buffer.
					values.add(tmpStr.toString());
				}

				// If the value of the Value attribute is matched, the input
				// tag must have an attribute CHECKED.
				if (values.contains(this.value))
				{
					out.print(" checked");
				}
			}
		}
	}

	/**
	 * For image and submit inputs with NextPage, writes an onclick that copies NextPage into
	 * CCGI_Form_NextPage before any user onclick code runs. Every other input uses the base
	 * behaviour.
	 */
	protected void genAttributes(PrintWriter out,
														XNode elem, ArrayList eAtt)
	{
		String nextPage = elem.getAttribute("NextPage");
		if (null != nextPage &&
			(this.type.equals("image") || this.type.equals("submit")) )
		{
			if (nextPage.startsWith("file:") || nextPage.startsWith("cmd:") ||
				nextPage.startsWith("url:"))
			{
				StringBuffer temp = new StringBuffer();
				// Keeps the leading target and only the ApInfo parameters. For example
				// "file:x.xml&Foo=1&ApInfo=2" becomes "file:x.xml&ApInfo=2". StringTokenizer skips
				// empty tokens between '&' signs.
				StringTokenizer st = new StringTokenizer(nextPage, "&");
				// The first token is the file name, and there is no
				// character '='
				temp.append(st.nextToken());
				while(st.hasMoreTokens())
				{
					String token = st.nextToken();
					// Get the position of the character '='
					int equalPos = token.indexOf('=');
	
					if(equalPos == -1)
						continue;
	
					// The parameter name must be "ApInfo".
					String parmName = token.substring(0, equalPos);
	
					if(!parmName.equals("ApInfo"))
						continue;
	
					// Keep the ApInfo parameter.
					temp.append('&');
					temp.append(parmName);
					temp.append('=');
					temp.append(token.substring(token.indexOf('=') + 1));
				}
				nextPage = temp.toString();
			}
			else if (!nextPage.startsWith("http://"))
			{
				// The syntax problem is only logged; NextPage is still used unchanged.
				Logger.log("CCGI", "Wrong syntax "
						+ xmlNode.toXML(), 1);
			}

			ArrayList elemAtt = elem.getAttributeNameList();
			boolean existOnClick = false;

			for (int i = 0 ; i < elemAtt.size() ; i++)
			{
				String key = (String) (elemAtt.get(i));
				String value;

				// If this key is not defined , print it.
				if (! eAtt.contains(key))
				{
					// onclick and NextPage should add into the previous
					// onclick.
					if (key.equalsIgnoreCase("onclick"))
					{
						String prefix = "javascript:";
						String suffix = ";";
						existOnClick = true;

						out.print(" onclick=\"");

						value = elem.getAttribute(key, "").trim();

						// A prefix counts only if at least one character follows it. The script
						// language is kept in front so the injected assignment runs in the same
						// language, with ":" as the VBScript statement separator.
						if ((value.length() > "vbs:".length()) &&
							(value.substring(0, "vbs:".length()).
								equalsIgnoreCase("vbs:")))
						{
							prefix = "vbs:";
							suffix = ":";
							value = value.substring(prefix.length());
						}
						else if ((value.length() > "vbscript:".length()) &&
							(value.substring(0, "vbscript:".length()).
								equalsIgnoreCase("vbscript:")))
						{
							prefix = "vbscript:";
							suffix = ":";
							value = value.substring(prefix.length());
						}
						else if ((value.length() >
						          "javascript:".length()) &&
							(value.substring(0, "javascript:".length()).
								equalsIgnoreCase("javascript:")) )
						{
							// prefix is still "javascript:" here, so this strips that prefix from
							// the user code.
							value = value.substring(prefix.length());
						}

						out.print(prefix);
						out.print("CCGI_Form_NextPage");
						out.print(".value='");
						out.print(Utilities.encodeQuoteInJS(nextPage));
						out.print("'");
						out.print(suffix);

						// The user's handler code runs after the NextPage assignment.
						out.print(Utilities.encodeCharacterEntity(value));
						out.print("\"");
					}
					else
					{
						out.print(" ");
						out.print(key);
						out.print("=\"");
						out.print(Utilities.encodeCharacterEntity(
												elem.getAttribute(key, "")));
						out.print("\"");
					}
				}
			}

			// Without a user onclick, a JavaScript-only handler is added so NextPage is still set.
			if (!existOnClick)
			{
				out.print(" onclick=\"javascript:");
				out.print("CCGI_Form_NextPage");
				out.print(".value='");
				out.print(Utilities.encodeQuoteInJS(nextPage));
				out.print("';\"");
			}
		}
		else
		{
			super.genAttributes(out, elem, eAtt);
		}
	}

}
