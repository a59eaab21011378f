// Stand-in for the Jts server's client: a volume and its home site.
package Jdts.DataObject;

public class JPDBISVolume
{
	public short m_nVolumeId;
	public short m_nHomeSite;
}
