package ISPack.ISUtil;

/**
 * A boolean that threads share, such as the error flag of the replication threads.
 */
public class JPISBoolean
{
	public JPISBoolean(boolean bValue)
	{
		m_bValue = bValue;
	}

	/**
	 * Synchronized, so a value set by one replica thread is seen by the thread that reads it.
	 */
	public synchronized boolean getValue()
	{
		return m_bValue;
	}

	public synchronized void setValue(boolean bValue)
	{
		m_bValue = bValue;
	}

	private boolean m_bValue;
}
