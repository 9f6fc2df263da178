package com.briratro.android.utility.s3;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an S3 error. In addition to standard exception information,
 * these exceptions contain fields that are populated with the corresponding S3
 * error response fields (such as code, message, etc) when applicable.
 */
public class CS3ServiceException extends Exception {

	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -410679741840406046L;

	private String xmlMessage = null;
	private String s3ErrorCode = null;
	private String s3ErrorMessage = null;
	private String s3ErrorRequestId = null;
	private String s3ErrorHostId = null;
	private Map s3Headers = null;

	/**
	 * -1 means no HTTP response code was set. toString and getResponseCode rely on this value.
	 */
	private int responseCode = -1;
	private String responseStatus = null;
	private String responseDate = null;
	private String requestVerb = null;
	private String requestPath = null;
	private String requestHost = null;

	public CS3ServiceException(String message) {
		super(message);
	}

	/**
	 * xmlMessage must not be null. It is parsed for the Code, Message, RequestId and HostId
	 * elements, and each one missing stays null.
	 */
	public CS3ServiceException(String message, String xmlMessage) {
		super(message);
		parseS3XmlMessage(xmlMessage);
	}

	public CS3ServiceException(Throwable cause) {
		super(cause);
	}

	public CS3ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public CS3ServiceException() {
	}

	/**
	 * Example: "<base> PUT 'path' on Host 'h' -- ResponseCode: 403, ResponseStatus: Forbidden".
	 * When XML was parsed, the whole XML message is appended instead of the request and host IDs.
	 */
	public String toString() {
		String myString = super.toString();
		if (requestVerb != null) {
			myString +=
					" "
							+ requestVerb
							+ " '"
							+ requestPath
							+ "'"
							+ (requestHost != null ? " on Host '" + requestHost
									+ "'" : "")
							+ (responseDate != null ? " @ '" + responseDate
									+ "'" : "");
		}
		if (responseCode != -1) {
			myString +=
					" -- ResponseCode: " + responseCode + ", ResponseStatus: "
							+ responseStatus;
		}
		if (this.isParsedFromXmlMessage()) {
			myString += ", XML Error Message: " + xmlMessage;
		} else {
			if (s3ErrorRequestId != null) {
				myString +=
						", RequestId: " + s3ErrorRequestId + ", HostId: "
								+ s3ErrorHostId;
			}
		}
		return myString;
	}

	/**
	 * Returns null when the element is absent. Without DOTALL, ".*" does not cross line breaks,
	 * which is why the caller removes newlines first. The element name is inserted into the regex
	 * unescaped.
	 */
	private String findXmlElementText(String xmlMessage, String elementName) {
		Pattern textExpression =
				Pattern.compile(".*<" + elementName + ">(.*)" + "</"
						+ elementName + ">.*");
		Matcher m = textExpression.matcher(xmlMessage);
		if (m.matches() && m.groupCount() == 1)
			return m.group(1);
		return null;

	}

	/**
	 * Only "\n" is removed. The stored xmlMessage is this stripped form, and setting it makes
	 * isParsedFromXmlMessage true.
	 */
	private void parseS3XmlMessage(String xmlMessage) {

		// remove new lines to aid post parsing
		String temp = xmlMessage.replaceAll("\n", "");
		this.xmlMessage = temp;
		this.s3ErrorCode = findXmlElementText(this.xmlMessage, "Code");
		this.s3ErrorMessage = findXmlElementText(this.xmlMessage, "Message");
		this.s3ErrorRequestId =
				findXmlElementText(this.xmlMessage, "RequestId");
		this.s3ErrorHostId = findXmlElementText(this.xmlMessage, "HostId");
	}

	/**
	 * @return the S3 error code in the XML error message returned by S3. If the
	 *         exception does not correspond to an S3 error response, null is
	 *         returned.
	 */
	public String getS3ErrorCode() {
		return s3ErrorCode;
	}

	/**
	 * @return the S3 error message in the XML error message returned by S3. If
	 *         the exception does not correspond to an S3 error response, null
	 *         is returned.
	 */
	public String getS3ErrorMessage() {
		return s3ErrorMessage;
	}

	/**
	 * @return the S3 host ID in the XML error message returned by S3. If the
	 *         exception does not correspond to an S3 error response, null is
	 *         returned.
	 */
	public String getS3ErrorHostId() {
		return this.s3ErrorHostId;
	}

	/**
	 * @return the S3 error request ID in the XML error message returned by S3.
	 *         If the exception does not correspond to an S3 error response,
	 *         null is returned.
	 */
	public String getS3ErrorRequestId() {
		return s3ErrorRequestId;
	}

	/**
	 * Returns the XML error message returned by S3, if one was provided. If the
	 * exception does not correspond to an S3 error response, null is returned.
	 * 
	 * @return the XML error message returned by S3.
	 */
	public String getXmlMessage() {
		return xmlMessage;
	}

	/**
	 * Indicates whether this S3 service exception was parsed from an XML error
	 * message returned by S3.
	 * 
	 * @return true if this exception was parsed from an XML error response
	 */
	public boolean isParsedFromXmlMessage() {
		// True only for instances built with the (message, xmlMessage) constructor.
		return xmlMessage != null;
	}

	/**
	 * Returns an HTTP status code reported for the request or response, or -1
	 * if no response code was available.
	 * 
	 * @return the response code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sets the response code for this request.
	 * 
	 * @param responseCode
	 *            The responseCode to set.
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Returns the HTTP Status Text returned by S3. If the exception does not
	 * correspond to an S3 error response, null is returned.
	 * 
	 * @return The responseStatus.
	 */
	public String getResponseStatus() {
		return responseStatus;
	}

	/**
	 * @param responseStatus
	 *            The responseStatus to set.
	 */
	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	/**
	 * @return The responseDate.
	 */
	public String getResponseDate() {
		return responseDate;
	}

	/**
	 * @param responseDate
	 *            The responseDate to set.
	 */
	public void setResponseDate(String responseDate) {
		this.responseDate = responseDate;
	}

	public String getRequestVerb() {
		return requestVerb;
	}

	/**
	 * @param requestVerb
	 *            The request method to set.
	 */
	public void setRequestVerb(String requestVerb) {
		this.requestVerb = requestVerb;
	}

	/**
	 * @return The requestPath.
	 */
	public String getRequestPath() {
		return requestPath;
	}

	/**
	 * @param requestPath
	 *            The requestPath to set.
	 */
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	/**
	 * @return The requestHost.
	 */
	public String getRequestHost() {
		return requestHost;
	}

	/**
	 * @param requestHost
	 *            The requestHost to set.
	 */
	public void setRequestHost(String requestHost) {
		this.requestHost = requestHost;
	}

	/**
	 * Sets the S3 request and host identifiers for this exception.
	 * 
	 * @param requestId
	 *            The S3 request identifier.
	 * @param hostId
	 *            The S3 host identifier.
	 */
	public void setS3RequestAndHostIds(String requestId, String hostId) {
		// Replaces any IDs parsed from the XML message.
		s3ErrorRequestId = requestId;
		s3ErrorHostId = hostId;
	}

	/**
	 * @return a Map of headers returned with the response to this exception, if
	 *         applicable and available.
	 */
	public Map getResponseHeaders() {
		return s3Headers;
	}

	/**
	 * @param responseHeaders
	 *            the headers to associate with the response to this exception.
	 */
	public void setResponseHeaders(Map responseHeaders) {
		this.s3Headers = responseHeaders;
	}
}
