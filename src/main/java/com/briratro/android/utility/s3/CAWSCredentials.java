package com.briratro.android.utility.s3;

/**
 * The AWS account whose access key is placed in signed URLs. Signing is done by the web service,
 * so the secret key is not kept (the callers pass null).
 */
public class CAWSCredentials
{
	private String _accessKey = null;

	public CAWSCredentials(String accessKey, String secretKey)
	{
		_accessKey = accessKey;
	}

	public String getAccessKey()
	{
		return _accessKey;
	}
}
