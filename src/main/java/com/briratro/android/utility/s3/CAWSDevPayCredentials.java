package com.briratro.android.utility.s3;

/**
 * Credentials of a DevPay product: the access key plus the user token and the product token
 * (which may be null) sent as "x-amz-security-token".
 */
public class CAWSDevPayCredentials extends CAWSCredentials
{
	private String _userToken = null;
	private String _productToken = null;

	public CAWSDevPayCredentials(String accessKey, String secretKey, String userToken, String productToken)
	{
		super(accessKey, secretKey);
		_userToken = userToken;
		_productToken = productToken;
	}

	public String getUserToken()
	{
		return _userToken;
	}

	public String getProductToken()
	{
		return _productToken;
	}
}
