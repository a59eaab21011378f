// Stand-in for the Jts server's client: a site row of the site lists: id, SMS address and port.
package Jdts.DataObject;

public class JPDBISAddress
{
	public short m_nId;
	public String m_strAddress;
	public String m_strPort;
}
