package com.briratro.android.utility.s3;

import android.content.Context;

import com.briratro.android.data.CDataManager;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.config.IConfigManager;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds signed Amazon S3 URLs. The canonical string is signed remotely by
 * the application's web service.
 */
public class CS3Service {

	private CAWSCredentials awsCredentials = null;
	protected static ILogger logger = null;
	protected Context context = null;
	protected IConfigManager config = null;

	//
	// Accessor methods.
	//
	public CAWSCredentials getAWSCredentials() {
		return this.awsCredentials;
	}

	public CS3Service(Context parentContext) {

		this.context = parentContext;
		logger = CLogger.getInstance(parentContext);
		config = ConfigManager.getInstance(context);
	}

	/**
	 * Creates a signed PUT resource URL that will be valid until a certain
	 * time.
	 * 
	 * @param bucketName
	 *            the name of the bucket being accessed.
	 * @param objectKey
	 *            the name of the object key being accessed, may be null.
	 * @param headersMap
	 *            the headers that must be supplied in the PUT request, eg
	 *            'Content-Type'.
	 * @param awsCredentials
	 *            the credentials whose access key is placed in the URL.
	 * @param expiryTime
	 *            the time at which point this URL is to expire.
	 * @param useVirtualHosting
	 *            if true, the bucket name is used as the host name.
	 * 
	 * @return a signed URL that can be used to PUT content.
	 * 
	 * @throws CS3ServiceException
	 */
	public String createSignedPutUrl(String bucketName, String objectKey,
			Map headersMap, CAWSCredentials awsCredentials,
			Date expiryTime, boolean useVirtualHosting)
			throws CS3ServiceException {
		// Whole seconds are used because the Expires query value and the canonical string both
		// take seconds. For example, 1500 ms becomes 1.
		long secondsSinceEpochToExpire = expiryTime.getTime() / 1000;

		return this.createSignedUrl("PUT", bucketName, objectKey, null,
				headersMap, awsCredentials, secondsSinceEpochToExpire,
				useVirtualHosting);
	}

	/**
	 * Creates a signed GET resource URL that will be valid until a certain
	 * time.
	 * 
	 * @param bucketName
	 *            the name of the bucket being accessed.
	 * @param objectKey
	 *            the name of the object key being accessed, may be null.
	 * @param awsCredentials
	 *            the credentials whose access key is placed in the URL.
	 * @param expiryTime
	 *            the time at which point this URL is to expire.
	 * @param useVirtualHosting
	 *            if true, the bucket name is used as the host name.
	 * 
	 * @return a signed URL that can be used to GET content.
	 * 
	 * @throws CS3ServiceException
	 */
	public String createSignedGetUrl(String bucketName, String objectKey,
			CAWSCredentials awsCredentials, Date expiryTime,
			boolean useVirtualHosting) throws CS3ServiceException {
		long secondsSinceEpochToExpire = expiryTime.getTime() / 1000;

		return this.createSignedUrl("GET", bucketName, objectKey, null, null,
				awsCredentials, secondsSinceEpochToExpire, useVirtualHosting);
	}

	/**
	 * Creates a signed HTTPS URL that will be valid until a certain time, with
	 * DNS bucket naming enabled.
	 * 
	 * @param method
	 *            the request method that will be used, eg GET or PUT.
	 * @param bucketName
	 *            the name of the bucket being accessed.
	 * @param objectKey
	 *            the name of the object key being accessed, may be null.
	 * @param specialParamName
	 *            an extra query parameter to add to the URL, or null.
	 * @param headersMap
	 *            the headers that must be supplied in the request.
	 * @param awsCredentials
	 *            the credentials whose access key is placed in the URL.
	 * @param secondsSinceEpochToExpire
	 *            the time at which point this URL is to expire, in seconds
	 *            since the epoch.
	 * @param useVirtualHosting
	 *            if true, the bucket name is used as the host name.
	 * 
	 * @return a signed URL.
	 * 
	 * @throws CS3ServiceException
	 */
	public String createSignedUrl(String method, String bucketName,
			String objectKey, String specialParamName, Map headersMap,
			CAWSCredentials awsCredentials, long secondsSinceEpochToExpire,
			boolean useVirtualHosting) throws CS3ServiceException {
		// Defaults to HTTPS and allows the bucket to be used as a subdomain when its name is DNS
		// compliant.
		return createSignedUrl(method, bucketName, objectKey, specialParamName,
				headersMap, awsCredentials, secondsSinceEpochToExpire,
				useVirtualHosting, true, false);
	}

	/**
	 * Creates a signed URL that will be valid until a certain time.
	 * 
	 * @param method
	 *            the request method that will be used, eg GET or PUT.
	 * @param bucketName
	 *            the name of the bucket being accessed.
	 * @param objectKey
	 *            the name of the object key being accessed, may be null.
	 * @param specialParamName
	 *            an extra query parameter to add to the URL, or null.
	 * @param headersMap
	 *            the headers that must be supplied in the request.
	 * @param awsCredentials
	 *            the credentials whose access key is placed in the URL.
	 * @param secondsSinceEpochToExpire
	 *            the time at which point this URL is to expire, in seconds
	 *            since the epoch.
	 * @param useVirtualHosting
	 *            if true, the bucket name is used as the host name.
	 * @param usingHttps
	 *            if true, the URL uses HTTPS, otherwise HTTP.
	 * @param disableDnsBuckets
	 *            if true, the bucket name is never used as a subdomain.
	 * 
	 * @return a signed URL, or null if signing failed.
	 * 
	 * @throws CS3ServiceException
	 */
	public String createSignedUrl(String method, String bucketName,
			String objectKey, String specialParamName, Map headersMap,
			CAWSCredentials awsCredentials, long secondsSinceEpochToExpire,
			boolean useVirtualHosting, boolean usingHttps,
			boolean disableDnsBuckets) throws CS3ServiceException {

		String s3EndpointHost = null;

		// With virtual hosting the bucket name is taken as the complete host, so no S3 domain is
		// appended to it.
		if (useVirtualHosting) {
			s3EndpointHost = bucketName;
		} else {
			s3EndpointHost =
					generateS3HostnameForBucket(bucketName, disableDnsBuckets);
		}

		// The token and requester-pays headers are put into this map below. A map passed in by the
		// caller is changed in place.
		if (headersMap == null) {
			headersMap = new HashMap();
		}

		String bucketLocationPrefix = "";
		String pathOrEmpty = "";

		// Path-style host: the bucket goes into the URL path and bucketLocationPrefix stays empty,
		// so the canonical path is "/bucket/key".
		if (CConstants.S3_HOSTNAME.equals(s3EndpointHost)) {
			pathOrEmpty =
					bucketName + (objectKey != null ? "/"
							+ CRestUtils.encodeUrlPath(objectKey, "/") : "");
		} else {
			// Bucket-in-host form: the bucket is moved from the host into the canonical path
			// prefix. "mybucket." + S3_HOSTNAME gives "mybucket/". A host without the S3 suffix is
			// used whole as the prefix.
			int dotAwsRegionOffset =
					s3EndpointHost.lastIndexOf("."
							+ CConstants.S3_HOSTNAME);
			if (dotAwsRegionOffset > 0) {
				bucketLocationPrefix =
						s3EndpointHost.substring(0, dotAwsRegionOffset) + "/";
			} else {
				bucketLocationPrefix = s3EndpointHost + "/";
			}

			pathOrEmpty =
					(objectKey != null) ? CRestUtils.encodeUrlPath(objectKey,
							"/") : "";
		}

		/*
		 * The URL path, then any special parameter, then the DevPay token (if
		 * applicable), the access key identifier and the Expires time.
		 */
		String completeUrl = "";
		// The order of the query parameters is part of what gets signed. The signed value and the
		// sent URL are built from the same string, so they only match if this order is kept.
		if (specialParamName != null) {
			completeUrl = pathOrEmpty + "?" + specialParamName + "&";
		} else {
			completeUrl = pathOrEmpty + "?";
		}

		// Add DevPay parameters to the URL string, if applicable.
		if (awsCredentials instanceof CAWSDevPayCredentials) {
			CAWSDevPayCredentials devPayAwsCredentials =
					(CAWSDevPayCredentials) awsCredentials;

			// The token header is "userToken,productToken" when a product token exists. It is
			// placed in the headers, which feed the canonical string, and also URL-encoded into
			// the query.
			if (devPayAwsCredentials.getProductToken() != null) {
				headersMap.put("x-amz-security-token",
						devPayAwsCredentials.getUserToken()
								+ ","
								+ devPayAwsCredentials.getProductToken());
			} else {
				headersMap.put("x-amz-security-token",
						devPayAwsCredentials.getUserToken());
			}
			completeUrl +=
					"x-amz-security-token="
							+ CRestUtils.encodeUrlString((String) headersMap
									.get("x-amz-security-token")) + "&";
		}

		// awsCredentials must not be null. Its access key goes into the URL without encoding.
		completeUrl += "AWSAccessKeyId=" + awsCredentials.getAccessKey();
		completeUrl += "&Expires=" + secondsSinceEpochToExpire;

		// For example, this gives "/mybucket/photos/a.jpg?AWSAccessKeyId=KEY&Expires=1500". It is
		// taken before Signature is appended, because the signature cannot cover itself.
		String canonicalStringPath =
				new StringBuilder().append("/")
						.append(bucketLocationPrefix).append(completeUrl)
						.toString();

		// Add the requester-pays header if the special parameter asks for it.
		if (specialParamName != null
				&& specialParamName.toLowerCase().indexOf(
						"x-amz-request-payer=requester") >= 0) {
			// This check is case-insensitive. The header changes the canonical headers only, not
			// the query, since completeUrl is already fixed above.
			String[] requesterPaysHeaderAndValue =
					"x-amz-request-payer=requester".split("=");
			headersMap.put(requesterPaysHeaderAndValue[0],
					requesterPaysHeaderAndValue[1]);
		}

		String canonicalString =
				CRestUtils.makeS3CanonicalString(method, canonicalStringPath,
						CRestUtils.renameMetadataKeys(headersMap),
						String.valueOf(secondsSinceEpochToExpire));
		logger.logDebug("Signing canonical string:\n" + canonicalString);
		String signedUrl = null;

		String microServiceUrl=null;
		// Signing is done remotely. The canonical string is wrapped in XML, posted to
		// "<serviceUrl>/signcstring", and the signature is parsed from the response body. Any
		// exception in this block makes the method return null rather than throw
		// CS3ServiceException.
		try {
			
			// the canonical string is signed by the web service
			CanonicalStringSerialiser serialiser =
					new CanonicalStringSerialiser();

			// serialise canonical string
			String xml = serialiser.serializeToXML(canonicalString);
			RESTClient restClient = new RESTClient(context);
			
			// get service url..
			microServiceUrl =
					String.format("%s/signcstring",
							CDataManager.getInstance(context).getServiceUrl());

			XMLResponse response =
					restClient.doPostXmlSecureUrl(microServiceUrl, xml);

			if (response == null || response.getStatusCode() != 200) {
				logger.logError("Post to url failed - " + microServiceUrl
						+ " Body=" + xml);
			} else {
				// A 200 response can still report an authorisation failure or a forced upgrade.
				// Each of these ends the session through CDataManager, and no signature is parsed.
				if (response.isAuthStatus() == false) {
					logger.logError("web service authorisation has failed");
					CDataManager.getInstance(context).doSecureLogout();
				} else if (response.isMustUpgrade()) {
					logger.logError("client forced to upgrade");
					CDataManager.getInstance(context)
							.doLogoutForForcedUpgrade();
				} else {
					logger.logDebug("Post to url succeeded - "
							+ microServiceUrl + " Body=" + xml);

					CS3SignatureParser signatureParser =
							new CS3SignatureParser(context);
					signedUrl =
							signatureParser.parse(response.getResponseBody());
				}
			}

		} catch (Exception ex) {
			logger.logError("Exception" + ex);
			return null;
		}

		if (signedUrl == null) {
			return null;
		}

		completeUrl += "&Signature=" + signedUrl;

		// Final form is scheme, host, "/", then the path and query string, with Signature last.
		if (usingHttps) {
			completeUrl = "https://" + s3EndpointHost + "/" + completeUrl;
		} else {
			completeUrl = "http://" + s3EndpointHost + "/" + completeUrl;
		}

		return completeUrl;
	}

	/**
	 * Generates a hostname for use in an S3 service endpoint. Based on the DNS
	 * compliance of the provided bucket name, a hostname is either the simple
	 * form (eg "s3.amazonaws.com") or the bucket-prefixed DNS form (eg
	 * "mybucketname.s3.amazonaws.com").
	 * 
	 * @param bucketName
	 *            the bucket name, used to determine its DNS compliance.
	 * @param disableDnsBuckets
	 *            if true, the simple form is always returned.
	 * @return the S3 hostname to use for requests to the bucket.
	 */
	public String generateS3HostnameForBucket(String bucketName,
			boolean disableDnsBuckets) {

		// Verify whether a DNS-compliant bucket name should be accessed with
		// the bucket name as a parent domain.
		if (isBucketNameValidDNSName(bucketName) == false
				|| disableDnsBuckets == true) {
			// Always use plain "s3.amazonaws.com" as the endpoint host.
			return CConstants.S3_HOSTNAME;
		} else {
			// Bucket name is compliant, so use bucket-as-parent-domain.
			return bucketName + "." + CConstants.S3_HOSTNAME;
		}
	}

	/**
	 * Verification that an S3 bucket name is DNS compliant. This is necessary
	 * to verify whether the bucket name can be accessed with the bucket name as
	 * part of the DNS domain name.
	 * 
	 * @param bucketName
	 *            the name to test for DNS compliance.
	 * 
	 * @return true if the bucket name is DNS compliant.
	 */
	public boolean isBucketNameValidDNSName(String bucketName) {
		// These are the S3 DNS naming rules. The length must be 3 to 63 characters, and null is
		// not compliant.
		if (bucketName == null || bucketName.length() > 63
				|| bucketName.length() < 3) {
			return false;
		}

		// The name must start with a lowercase letter or digit and contain only lowercase letters,
		// digits, dots and hyphens.
		if (!Pattern.matches("^[a-z0-9][a-z0-9.-]+$", bucketName)) {
			return false;
		}

		if (Pattern.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}", bucketName)) {
			return false;
		}

		// Each dot-separated label must be non-empty and must not start or end with a hyphen, so
		// "a..b" and "a-.b" fail.
		String[] fragments = bucketName.split("\\.");
		for (int i = 0; i < fragments.length; i++) {
			if (Pattern.matches("^-.*", fragments[i])
					|| Pattern.matches(".*-$", fragments[i])
					|| Pattern.matches("^$", fragments[i])) {
				return false;
			}
		}

		return true;
	}
}
