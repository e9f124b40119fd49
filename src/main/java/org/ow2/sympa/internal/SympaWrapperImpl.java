/*
 * Implements the wrapper by building Sympa SOAP authenticateRemoteAppAndRun envelopes through
 * string concatenation, sending them through SympaSoapClient and turning each reply into a map
 * with result, error and errorType keys. The constructor reads a properties file and hashes the
 * key file it names, and that digest is the AES key material for encrypt and decrypt. init must
 * run before any list operation, since it stores the SOAP URL, trusted application name and
 * encrypted application password that call reads on each request. Each public list method checks
 * its required map keys, orders the positional arguments and delegates to call, which parses the
 * reply according to the Sympa method name.
 */
package org.ow2.sympa.internal;

import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.ow2.sympa.SympaWrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xwiki.component.annotation.Component;

/**
 * Registered as a singleton XWiki component, so the state set by init is shared by all users of
 * the role.
 */
@Component
@Singleton
public class SympaWrapperImpl implements SympaWrapper {
	/**
	 * Endpoint handed to SympaSoapClient by call; it stays null until init gets past its first
	 * check.
	 */
	private String sympasoapUrl;

	private String trustedApp;

	/**
	 * Holds the application password exactly as given to init; call passes it through decrypt, so
	 * it must be a value produced by encrypt with the same key file.
	 */
	private String appPwd;
	
	/**
	 * Path read from the KEYFILE_LOCATION property; only the digest of the file's contents is
	 * kept.
	 */
	private String keyFileLocation;
	
	private Properties propertiesResource;
	
	/**
	 * Lowercase hex MD5 of the key file contents, Base64-decoded by encrypt and decrypt to build
	 * the AES key, so replacing the key file makes previously encrypted passwords undecryptable.
	 */
	private String md5;
	
	/**
	 * Fallbacks used by createList (topic, template) and by add and del (quiet) when a request
	 * omits them; init can overwrite them.
	 */
	private String defaultTopic = "computing";

	private String defaultTemplate = "private_working_group";

	private String defaultQuiet = "1";
	/**
	 * Values of the errorType key: ERRORSYMPA marks a SOAP fault returned by the server,
	 * ERRORWRAPPER a local failure or a missing parameter.
	 */
	private static final String ERRORSYMPA = "ErrorSympa";
	private static final String ERRORWRAPPER = "ErrorWrapper";
	/**
	 * Messages returned under the error key when a required request key is absent.
	 */
	private static final String PARAMERR_USEREMAIL = "Missing entry for userEmail in parameters";
	private static final String PARAMERR_LISTNAME = "Missing entry for listName in parameters";
	private static final String PARAMERR_SYMPASOAPURL = "Missing entry for sympaSoapUrl in parameters";
	private static final String PARAMERR_TRUSTEDAPP = "Missing entry for trustedApp in parameters";
	private static final String PARAMERR_APPPASSWORD = "Missing entry for appPassword in parameters";
	private static final String PARAMERR_ROLE = "Missing entry for role in parameters";
	private static final String PARAMERR_SUBJECT = "Missing entry for subject in parameters";
	private static final String PARAMERR_DESCRIPTION = "Missing entry for description in parameters";
	private static final String PARAMERR_SYMPAUSEREMAIL = "Missing entry for sympaUserEmail in parameters";
	/**
	 * Keys read from caller-supplied maps; the PARAM_DEF_ ones are looked up inside the nested
	 * defaults map given to init.
	 */
	private static final String PARAM_USEREMAIL = "userEmail";
	private static final String PARAM_LISTNAME = "listName";
	private static final String PARAM_SYMPASOAPURL = "sympaSoapUrl";
	private static final String PARAM_TRUSTEDAPP = "trustedApp";
	private static final String PARAM_APPPASSWORD = "appPassword";
	private static final String PARAM_SUBJECT = "subject";
	private static final String PARAM_DESCRIPTION = "description";
	private static final String PARAM_TEMPLATE = "template";
	private static final String PARAM_TOPIC = "topic";
	private static final String PARAM_QUIET = "quiet";
	private static final String PARAM_SYMPAUSEREMAIL = "sympaUserEmail";
	private static final String PARAM_USERFULLNAME = "userFullName";
	private static final String PARAM_DEF_TEMPLATE = "defaultTemplate";
	private static final String PARAM_DEF_QUIET = "defaultQuiet";
	private static final String PARAM_DEF_TOPIC = "defaultTopic";
	private static final String PARAM_ROLE = "role";
	/**
	 * Keys of every returned map: error is always present and null on success, errorType appears
	 * only on failure, result only on success.
	 */
	private static final String ERRORTYPE = "errorType";
	private static final String ERROR = "error";
	private static final String RESULT = "result";
	/**
	 * SOAPAction value sent with each request, because every Sympa method is run through
	 * authenticateRemoteAppAndRun.
	 */
	private static final String soapAction = "urn:sympasoap#authenticateRemoteAppAndRun";
	/**
	 * Envelope fragments joined in declaration order by call: trusted application name in
	 * c-gensym3, decrypted password in c-gensym5, USER_EMAIL= plus the acting user in c-gensym7,
	 * the Sympa method name in c-gensym9, then a SOAP array whose declared length is inserted
	 * right after soapEnvBeforeParam.
	 */
	private static final String soapEnvStart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soap:Envelope soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<soap:Body><authenticateRemoteAppAndRun xmlns=\"urn:sympasoap\"><c-gensym3 xsi:type=\"xsd:string\">";
	private static final String soapEnvAppToPwd = "</c-gensym3><c-gensym5 xsi:type=\"xsd:string\">";
	private static final String soapEnvPwdToUserEmail = "</c-gensym5><c-gensym7 xsi:type=\"xsd:string\">USER_EMAIL=";
	private static final String soapEnvUserEmailToMethod = "</c-gensym7><c-gensym9 xsi:type=\"xsd:string\">";
	private static final String soapEnvBeforeParam = "</c-gensym9><soapenc:Array soapenc:arrayType=\"xsd:anyType[";
	/**
	 * Closes both the array type and the element, used when there are no arguments;
	 * soapEnvWithParam leaves the element open for items.
	 */
	private static final String soapEnvNoParam = "]\" xsi:type=\"soapenc:Array\" />";
	private static final String soapEnvWithParam = "]\" xsi:type=\"soapenc:Array\">";
	private static final String soapEnvAfterParam = "</soapenc:Array>";
	private static final String soapEnvEnd = "</authenticateRemoteAppAndRun>"
			+ "</soap:Body></soap:Envelope>";
	
	/**
	 * Wraps each argument as an xsd:string item inside the array.
	 */
	private static final String itemStart = "<item xsi:type=\"xsd:string\">";
	private static final String itemEnd = "</item>";


	/**
	 * Loads the wrappers configuration and derives key material once at construction; on an
	 * IOException the stack trace is printed and construction still succeeds, leaving md5 and
	 * possibly the properties unset.
	 */
	public SympaWrapperImpl() {
		
		try {
			// Initialises the Apache XML Security library before encrypt and decrypt use its
			// Base64 utility.
			Init.init();
			FileInputStream is = new FileInputStream(new File("/etc/ow2/wrappers/wrappers.conf"));
			
			this.propertiesResource = new Properties();
			this.propertiesResource.load(is);
			is.close();
			
			// A missing KEYFILE_LOCATION entry makes new File throw NullPointerException, which
			// the IOException handler below does not catch.
			this.keyFileLocation = (String) this.propertiesResource.get("KEYFILE_LOCATION");
			FileInputStream keyfileio = new FileInputStream(new File(this.keyFileLocation));
			// md5Hex reads the stream to its end; only the digest is kept, never the key file's
			// bytes.
			this.md5 = DigestUtils.md5Hex(keyfileio);
			keyfileio.close();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
	}
	
	/*
	 * This script will initialize variables used for wrapper.
	 * <p>
	 * Parameters you should provide: sympaSoapUrl, trustedApp, appPassword
	 * <p>
	 * Possible parameters: defaultTemplate, defaultTopic, defaultQuiet -
	 * respectively defaultTemplate is 'private_working_group', defaultTopic is
	 * 'computing', defaultQuiet is 1.
	 * 
	 */
	public Map init(Map params) {
		// Checks sympaSoapUrl, trustedApp and appPassword in that order and reports only the first
		// one missing; values from earlier checks are already stored when a later one fails. A
		// present key with a null value still passes.
		Map result = new HashMap();
		if (params.containsKey(PARAM_SYMPASOAPURL)) {
			this.sympasoapUrl = (String) params.get(PARAM_SYMPASOAPURL);
			if (params.containsKey(PARAM_TRUSTEDAPP)) {
				this.trustedApp = (String) params.get(PARAM_TRUSTEDAPP);
				if (params.containsKey(PARAM_APPPASSWORD)) {
					this.appPwd = (String) params.get(PARAM_APPPASSWORD);
					String resultstring = "Initialisation done.";
					// The optional defaults entry must itself be a Map; for example
					// {defaultTopic=science} yields "Initialisation done. Defaults set:
					// defaultTopic" (two spaces), while a non-Map value or a Map with none of the
					// three keys appends "none".
					if (params.containsKey("defaults")) {
						resultstring += " Defaults set: ";
						boolean nodefaults = true;
						Object thedefaults = params.get("defaults");
						if (thedefaults instanceof Map) {
							Map defaults = (Map)thedefaults;
							if (defaults.containsKey(PARAM_DEF_TEMPLATE)) {
								this.defaultTemplate = (String) defaults
										.get(PARAM_DEF_TEMPLATE);
								resultstring += " defaultTemplate";
								nodefaults = false;
							}
							if (defaults.containsKey(PARAM_DEF_QUIET)) {
								this.defaultQuiet = (String) defaults
										.get(PARAM_DEF_QUIET);
								resultstring += " defaultQuiet";
								nodefaults = false;
							}
							if (defaults.containsKey(PARAM_DEF_TOPIC)) {
								this.defaultTopic = (String) defaults
										.get(PARAM_DEF_TOPIC);
								resultstring += " defaultTopic";
								nodefaults = false;
							}
						}  else {
							nodefaults = true;
						}
						
						if (nodefaults) {
							resultstring += "none";
						}
					}
					result.put(RESULT, resultstring);
					// An explicit null error marks success, the same shape call returns.
					result.put(ERROR, null);
				} else {
					result.put(ERRORTYPE, ERRORWRAPPER);
					result.put(ERROR, PARAMERR_APPPASSWORD);
				}
			} else {
				result.put(ERRORTYPE, ERRORWRAPPER);
				result.put(ERROR, PARAMERR_TRUSTEDAPP);
			}
		} else {
			result.put(ERRORTYPE, ERRORWRAPPER);
			result.put(ERROR, PARAMERR_SYMPASOAPURL);
		}
		return result;
	}

	/*
	 * This function will return the list of mailing list for a given user
	 * (which)
	 */
	public Map getUserLists(String user) {
		// Sends which with an empty argument array, so the envelope carries a self-closing array
		// declared as xsd:anyType[0]; call turns the reply into one map per list.
		return this.call("which", user, new String[] {});
	}
	
	/*
	 * This function will return the list of mailing lists visible by the given user 
	 */
	public Map getLists(String user) {
		// Same as getUserLists but with the lists method, which shares that parsing branch in
		// call.
		return this.call("lists", user, new String[] {});
	}

	/*
	 * This function will give informations related to a mailing list
	 */
	public Map getInfo(Map params) {
		// Required keys are checked userEmail first, then listName, and only the first missing one
		// is reported; the user email is the acting user and the list name the single argument.
		if (params.containsKey(PARAM_USEREMAIL)) {
			if (params.containsKey(PARAM_LISTNAME)) {
				return this.call("info", (String) params.get(PARAM_USEREMAIL),
						new String[] { (String) params.get(PARAM_LISTNAME) });
			} else {
				return errorWrapperMap(PARAMERR_LISTNAME);
			}
		} else {
			return errorWrapperMap(PARAMERR_USEREMAIL);
		}
	}

	/*
	 * This function will give the members of a mailing list
	 */
	public Map getListSubscribers(Map params) {
		// Uses review, whose reply call turns into a String array of subscriber entries; the key
		// checks match getInfo.
		if (params.containsKey(PARAM_USEREMAIL)) {
			if (params.containsKey(PARAM_LISTNAME)) {
				return this.call("review", (String) params.get(PARAM_USEREMAIL),
						new String[] { (String) params.get(PARAM_LISTNAME) });
			} else {
				return errorWrapperMap(PARAMERR_LISTNAME);
			}
		} else {
			return errorWrapperMap(PARAMERR_USEREMAIL);
		}
	}

    /*
     * This function will create a mailing list with the given users as owners
     */
	public Map createList(Map params) {
		// Arguments are positional in the order listName, subject, template, description, topic,
		// giving xsd:anyType[5]; template and topic fall back to the values from init or the field
		// initialisers.
		if (params.containsKey(PARAM_USEREMAIL)) {
			if (params.containsKey(PARAM_LISTNAME)) {
				if (params.containsKey(PARAM_SUBJECT)) {
					if (params.containsKey(PARAM_DESCRIPTION)) {
						return this.call("createList", (String) params.get(PARAM_USEREMAIL),
								new String[] {
										(String) params.get(PARAM_LISTNAME),
										(String) params.get(PARAM_SUBJECT),
										params.containsKey(PARAM_TEMPLATE) ? (String) params.get(PARAM_TEMPLATE)
												: this.defaultTemplate,
										(String) params.get(PARAM_DESCRIPTION),
										params.containsKey(PARAM_TOPIC) ? (String) params.get(PARAM_TOPIC)
												: this.defaultTopic });
					} else {
						return errorWrapperMap(PARAMERR_DESCRIPTION);
					}
				} else {
					return errorWrapperMap(PARAMERR_SUBJECT);
				}
			} else {
				return errorWrapperMap(PARAMERR_LISTNAME);
			}
		} else {
			return errorWrapperMap(PARAMERR_USEREMAIL);
		}
	}

	/*
	 * This function will add a member to a mailing list.
	 */
	public Map addUserToList(Map params) {
		// Two identities are involved: sympaUserEmail is the acting user sent as USER_EMAIL, while
		// userEmail is the member added. Arguments are list, member email, full name (empty string
		// when absent) and quiet flag (defaultQuiet when absent).
		if (params.containsKey(PARAM_USEREMAIL)) {
			if (params.containsKey(PARAM_LISTNAME)) {
				if (params.containsKey(PARAM_SYMPAUSEREMAIL)) {
					return this
							.call("add", (String) params.get(PARAM_SYMPAUSEREMAIL),
									new String[] {
											(String) params.get(PARAM_LISTNAME),
											(String) params.get(PARAM_USEREMAIL),
											params.containsKey(PARAM_USERFULLNAME) ? (String) params
													.get(PARAM_USERFULLNAME)
													: "",
											params.containsKey(PARAM_QUIET) ? (String) params.get(PARAM_QUIET)
													: this.defaultQuiet });
				} else {
					return errorWrapperMap(PARAMERR_SYMPAUSEREMAIL);
				}
			} else {
				return errorWrapperMap(PARAMERR_LISTNAME);
			}
		} else {
			return errorWrapperMap(PARAMERR_USEREMAIL);
		}
	}

	/*
	 * This function will remove a member to a mailing list.
	 */
	public Map removeUserFromList(Map params) {
		// Like addUserToList without the full name, so del receives three arguments: list, member
		// email, quiet flag.
		if (params.containsKey(PARAM_USEREMAIL)) {
			if (params.containsKey(PARAM_LISTNAME)) {
				if (params.containsKey(PARAM_SYMPAUSEREMAIL)) {
					return this
							.call("del", (String) params.get(PARAM_SYMPAUSEREMAIL),
									new String[] {
											(String) params.get(PARAM_LISTNAME),
											(String) params.get(PARAM_USEREMAIL),
											params.containsKey(PARAM_QUIET) ? (String) params.get(PARAM_QUIET)
													: this.defaultQuiet });
				} else {
					return errorWrapperMap(PARAMERR_SYMPAUSEREMAIL);
				}
			} else {
				return errorWrapperMap(PARAMERR_LISTNAME);
			}
		} else {
			return errorWrapperMap(PARAMERR_USEREMAIL);
		}
	}

	/**
	 * Passes null as the acting user and sends list, role and email as arguments in that order;
	 * the text of the reply's result element is returned unchanged.
	 */
	public Map amI(Map params) {
		if (params.containsKey(PARAM_USEREMAIL)) {
			if (params.containsKey(PARAM_LISTNAME)) {
				if (params.containsKey(PARAM_ROLE)) {
					return this.call("amI", null, new String[] {
							(String) params.get(PARAM_LISTNAME),
							(String) params.get(PARAM_ROLE),
							(String) params.get(PARAM_USEREMAIL) });
				} else {
					return errorWrapperMap(PARAMERR_ROLE);
				}
			} else {
				return errorWrapperMap(PARAMERR_LISTNAME);
			}
		} else {
			return errorWrapperMap(PARAMERR_USEREMAIL);
		}
	}

	/**
	 * Shared request path for every list operation: builds the envelope, sends it, then branches
	 * first on the name of the reply element and then on the Sympa method name. Any exception is
	 * caught and returned as a wrapper error.
	 */
	public Map call(String method, String user, String[] params) {
		HashMap result = new HashMap();
		String error = null;
		try {
			
			// Only the user and the arguments pass through escapeXml10; trustedApp, the decrypted
			// password and the method name are inserted verbatim.
			String soapEnvelope = soapEnvStart + this.trustedApp
					+ soapEnvAppToPwd + this.decrypt(this.appPwd)
					+ soapEnvPwdToUserEmail + StringEscapeUtils.escapeXml10(user) + soapEnvUserEmailToMethod
					+ method + soapEnvBeforeParam + params.length;

			// The declared array size is the argument count, for example 3 for del giving
			// xsd:anyType[3]; with no arguments the self-closing form is used so no items follow.
			if (params.length == 0) {
				soapEnvelope += soapEnvNoParam;
			} else {
				soapEnvelope += soapEnvWithParam;
				for (int i = 0; i < params.length; i++) {
					soapEnvelope += itemStart + StringEscapeUtils.escapeXml10(params[i]) + itemEnd;
				}
				soapEnvelope += soapEnvAfterParam;
			}
			
			soapEnvelope += soapEnvEnd;

			// The reply is navigated by first children, so the envelope's first child must be the
			// Body and its first child the response or fault element, with no whitespace text
			// nodes in between.
			Document doc = SympaSoapClient.soapCall(this.sympasoapUrl, soapAction, soapEnvelope);
			Node responseNode = doc.getFirstChild().getFirstChild()
					.getFirstChild();
			String responseName = responseNode.getNodeName();
			System.out.println("Node name: " + responseName);
			// The fault match is on the literal qualified name soap:Fault, so a fault with another
			// namespace prefix falls to the default branch.
			switch (responseName) {
			case "soap:Fault": // Sympa Error
				result.put(ERRORTYPE, ERRORSYMPA);
				NodeList soapnodes = responseNode.getChildNodes();
				// Each child of the fault, such as faultcode and faultstring, becomes "name:
				// text", and Arrays.toString joins them as "[faultcode: ..., faultstring: ...]".
				String[] errors = new String[soapnodes.getLength()];
				for (int i = 0; i < soapnodes.getLength(); i++) {
					System.out.println("Fault item: "
							+ soapnodes.item(i).getNodeName() + " : "
							+ soapnodes.item(i).getTextContent());
					errors[i] = soapnodes.item(i).getNodeName() + ": "
							+ soapnodes.item(i).getTextContent();
				}
				error = Arrays.toString(errors);
				break;
			case "authenticateRemoteAppAndRunResponse":
			{
				
				
				// Parsing depends on the Sympa method because each one returns a differently
				// shaped reply.
				switch (method) {
				case "which":
				case "lists": // Return an array of mailing list
				{
					// Each item's first child holds one list as key=value pairs separated by
					// semicolons; "subject=Dev;status=open" becomes {subject=Dev, status=open}.
					// StringUtils.split drops empty segments, and a segment without = becomes a
					// key with an empty value.
					NodeList nList = doc.getElementsByTagName("item");
					HashMap[] thelists = new HashMap[nList
							.getLength()];
					for (int temp = 0; temp < nList.getLength(); temp++) {
						Node nNode = nList.item(temp);
						String fulllist = nNode.getFirstChild()
								.getTextContent();
						HashMap onelist = new HashMap();
						String[] listitems = StringUtils.split(fulllist,
								";");
						for (int item = 0; item < listitems.length; item++) {

							String key = StringUtils.substringBefore(
									listitems[item], "=");
							String value = StringUtils.substringAfter(
									listitems[item], "=");

							// For listAddress the part before @ is also stored under name, in
							// addition to the full value.
							if (key.equals("listAddress")) {
								onelist.put("name", StringUtils
										.substringBefore(value,
												"@"));
							}

							onelist.put(key, value);
						}
						thelists[temp] = onelist;
						System.out.println("List: "
								+ onelist.toString());
					}
					result.put(RESULT, thelists);
					break;
				}
				case "review": // return an array of subscribers to a mailing list
				{
					// Subscribers come back as one string per item, taken from the item's first
					// child text, in document order.
					NodeList nSubs = doc.getElementsByTagName("item");
					String[] thesubs = new String[nSubs.getLength()];
					for (int temp = 0; temp < nSubs.getLength(); temp++) {
						Node nNode = nSubs.item(temp);
						String subscriber = nNode.getFirstChild()
								.getTextContent();
						System.out.println("Subscriber : "
								+ subscriber);
						thesubs[temp] = subscriber;
					}
					System.out.println("List: "
							+ Arrays.toString(thesubs));
					result.put(RESULT, thesubs);
					break;
				}
				case "info": // Return an array of mailing list properties
				{
					// Only the first item is read: each of its child elements becomes a one-entry
					// map from element name to its first child's text, giving an array of
					// single-pair maps. With no item, item(0) is null and the outer catch reports
					// the failure.
					NodeList nList = doc.getElementsByTagName("item")
							.item(0).getChildNodes();
					HashMap[] listinfoarray = new HashMap[nList
							.getLength()];
					for (int temp = 0; temp < nList.getLength(); temp++) {
						Node nNode = nList.item(temp);
						String listitem = nNode.getFirstChild()
								.getTextContent();
						String listitemname = nNode.getNodeName();
						System.out.println("List item : "
								+ listitemname + "=" + listitem);
						HashMap onelist = new HashMap();
						onelist.put(listitemname, listitem);
						listinfoarray[temp] = onelist;
					}
					result.put(RESULT, listinfoarray);
					break;
				}
				
				case "createList":
				case "amI":
				case "add":
				case "del":
				{
					// These methods return a single value, read from the first child of the first
					// result element.
					NodeList nList = doc.getElementsByTagName("result")
							.item(0).getChildNodes();
					result.put(RESULT, nList.item(0).getTextContent());
					
					break;
				}
				// The method name has already been sent to the server, so an unsupported name is
				// only rejected after a successful reply.
				default:
					result.put(ERRORTYPE, ERRORWRAPPER);
					error = "Method \"" + method
							+ "\" is not supported by this wrapper";					
					break;
				}
				break;
			}
			// Any other first Body child, such as a text node named #text, is reported by its
			// name.
			default:
				result.put(ERRORTYPE, ERRORWRAPPER);
				error = "SOAP return could not be interpreted: " + responseName;
			}
		} catch (Exception e) {
			// Transport, parse, decrypt and null-navigation failures all end here, with errorType
			// ERRORWRAPPER and error set to e.toString().
			e.printStackTrace();
			error = e.toString();
			result.put(ERRORTYPE, ERRORWRAPPER);
		}
		// error is written last on every path, so it is null exactly when no branch set a message.
		result.put(ERROR, error); // Set to null if no error
		return result;
	}

	/*
	 * this function prepare an error map.
	 * @param error : The error message
	 * @return Map: The error map. Should contains : errorType key set to
	 *         ERRORWRAPPER. error key set to error message.
	 */
	private Map errorWrapperMap(String error) {
		// Builds the same error shape call produces, without a result key.
		HashMap result = new HashMap();
		result.put(ERRORTYPE, ERRORWRAPPER);
		result.put(ERROR, error);
		return result;
	}

	/**
	 * Parses a raw reply with DOCTYPE declarations forbidden, so a document carrying one fails and
	 * only its stack trace is printed; otherwise the first-child text of each item element is
	 * printed.
	 */
	private void printXMLItems(String response) {
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(
					response)));

			Node envelope = doc.getFirstChild();
			Node body = envelope.getFirstChild();
			Node soapresponse = body.getFirstChild();
			soapresponse.getFirstChild();

			NodeList nList = doc.getElementsByTagName("item");

			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				String theItem = nNode.getFirstChild().getTextContent();
				System.out.println("Item:");
				System.out.println(theItem);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Encrypts the UTF-8 bytes with the provider's default transformation for "AES" and returns
	 * Base64 text, the form init expects for appPassword; any failure is rethrown as
	 * RuntimeException.
	 */
	public String encrypt(String input) {
		try {
			byte[] decodedKey = Base64.decode(this.md5);
			Cipher cipher = Cipher.getInstance("AES");
			// The 32 hex characters of md5 Base64-decode to 24 bytes, and Arrays.copyOf keeps the
			// first 16, giving an AES-128 key.
			SecretKey originalKey = new SecretKeySpec(Arrays.copyOf(decodedKey, 16), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, originalKey);
			byte[] cipherText = cipher.doFinal(input.getBytes("UTF-8"));
			return Base64.encode(cipherText);
		} catch (Exception e) {
			throw new RuntimeException("Error occured while encrypting data", e);
		}

	}

	/**
	 * Inverse of encrypt with the same key derivation and transformation; a failure is rethrown as
	 * RuntimeException, which call catches and reports as a wrapper error.
	 */
	public String decrypt(String input) {
		try {
			byte[] decodedKey = Base64.decode(this.md5);
			Cipher cipher = Cipher.getInstance("AES");
			SecretKey originalKey = new SecretKeySpec(Arrays.copyOf(decodedKey, 16), "AES");
			cipher.init(Cipher.DECRYPT_MODE, originalKey);
			byte[] cipherText = cipher.doFinal(Base64.decode(input));
			return new String(cipherText, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException("Error occured while decrypting data", e);
		}
	}
}
