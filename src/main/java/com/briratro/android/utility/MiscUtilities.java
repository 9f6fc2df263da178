package com.briratro.android.utility;

public class MiscUtilities {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex of the bytes, two digits per byte: {0x0a, 0xff} gives "0aff".
	 */
	public static String convertToHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
