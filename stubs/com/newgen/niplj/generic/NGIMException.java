// Stand-in for the image library's exception: a TIFF or PDF that could not be read or written,
// with the library's error code. Codes the callers look for: -7081 (the TIFF has no such page)
// and -6009 (the PDF has no such page); any other failure here is -7000.
package com.newgen.niplj.generic;

public class NGIMException extends Exception
{
	private int m_nErrorCode;

	public NGIMException(int nErrorCode, String strMsg)
	{
		super(strMsg);
		m_nErrorCode = nErrorCode;
	}

	public int getErrorCode()
	{
		return m_nErrorCode;
	}
}
