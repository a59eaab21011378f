package ISPack.ISUtil;

/**
 * The exception that the library's calls throw: an error code and its message.
 */
public class JPISException extends Exception
{
	public JPISException()
	{
		this(0, "");
	}

	public JPISException(int nError)
	{
		this(nError, "");
	}

	public JPISException(int nError, String strMsg)
	{
		// The message is also the Throwable's, so getMessage equals m_strMsg.
		super(strMsg);
		m_nError = nError;
		m_strMsg = strMsg;
	}

	public int m_nError;					//error code
	public String m_strMsg;					//error message
}
