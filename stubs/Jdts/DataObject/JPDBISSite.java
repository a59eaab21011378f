// Stand-in for the Jts server's client: a replica site row: site id, SMS address and port.
package Jdts.DataObject;

public class JPDBISSite
{
	public short m_nId;
	public String m_strPath;
	public short m_nPortId;
}
