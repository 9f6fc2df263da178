package com.briratro.android.utility.s3;

/**
 * An S3 bucket, known by its name.
 */
public class CS3Bucket
{
	private String _name = null;

	public CS3Bucket(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}
}
