// Stand-in for the Jts server's client: the error a server call throws when the connection fails.
package Jdts.excp;

public class JtsException extends Exception
{
	// Text of the error
	public String errorMsg;
	private int m_nErrorCode;

	public JtsException(int nErrorCode, String strErrorMsg)
	{
		super(strErrorMsg);
		m_nErrorCode = nErrorCode;
		errorMsg = strErrorMsg;
	}

	public int getErrorCode()
	{
		return m_nErrorCode;
	}
}
