package ISPack.ISUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The client's own site, and the replication log with the flag that says whether it is written.
 */
public class JPISGlobal
{
	/**
	 * A new object has site 0, replication off and no log until setRandomAccessFile is called.
	 */
	private short m_sClientSite;
	private boolean m_bReplicationFlag;
	private RandomAccessFile m_oRepLog;

	public short getClientSite()
	{
		return m_sClientSite;
	}

	public void setClientSite(short sClientSite)
	{
		m_sClientSite = sClientSite;
	}

	public boolean getReplicationFlag()
	{
		return m_bReplicationFlag;
	}

	public void setReplicationFlag(boolean bReplicationFlag)
	{
		m_bReplicationFlag = bReplicationFlag;
	}

	/**
	 * Opens the replication log; entries are appended to what it already holds.
	 */
	public void setRandomAccessFile(File oLogFile) throws IOException
	{
		// "rw" creates a missing file and never truncates an existing one.
		m_oRepLog = new RandomAccessFile(oLogFile, "rw");
		// Starting at the end makes every write an append.
		m_oRepLog.seek(m_oRepLog.length());
	}

	public RandomAccessFile getRandomAccessFile()
	{
		return m_oRepLog;
	}
}
