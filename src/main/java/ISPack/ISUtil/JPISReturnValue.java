package ISPack.ISUtil;

/**
 * The result of the last public call: its error code, 0 when the call succeeded.
 */
public class JPISReturnValue
{
	public JPISReturnValue()
	{
		m_nErrorCode = 0;
	}

	/**
	 * The level, the place and the message are written to the error log by CPISGeneral.ErrorLog;
	 * the caller reads the code.
	 */
	public JPISReturnValue(int nLevel, int nErrorCode, String strWhere, String strMsg)
	{
		// Only the code is stored in this object.
		m_nErrorCode = nErrorCode;
	}

	public int m_nErrorCode;				//error code of the last call
}
