// Stand-in for the storage server (SMS) client: names a file on the server by its volume label
// and its file name (folders and name, split by '\' or '/'), and says how to open it and which
// bytes to read or write (m_nOffset, m_nSize).
package NSMS;

public class CSMSFileStruct
{
	public String m_sFileName = "";
	public String m_sVolName = "";
	public int m_nOpenMode;
	public int m_nOffset;
	public int m_nSize;

	public void SetAllAttributes(String sFileName, String sVolName, int nOpenMode, int nOffset, int nSize)
	{
		SetFileAttributes(sFileName, sVolName, nOpenMode);
		m_nOffset = nOffset;
		m_nSize = nSize;
	}

	// Leaves the offset and size as they are
	public void SetFileAttributes(String sFileName, String sVolName, int nOpenMode)
	{
		m_sFileName = sFileName;
		m_sVolName = sVolName;
		m_nOpenMode = nOpenMode;
	}
}
