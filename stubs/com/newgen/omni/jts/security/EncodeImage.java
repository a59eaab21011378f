// Stand-in for the Jts server's encoder: the text form of binary data (a volume's key), as
// Base64 without line breaks, which java.util.Base64.getDecoder() turns back into the bytes.
package com.newgen.omni.jts.security;

import java.util.Base64;

public class EncodeImage
{
	public static String encodeImageData(byte[] arrData)
	{
		return Base64.getEncoder().encodeToString(arrData);
	}
}
