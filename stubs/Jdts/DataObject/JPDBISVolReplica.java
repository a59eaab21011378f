// Stand-in for the Jts server's client: a replica site (m_nId) of a volume.
package Jdts.DataObject;

public class JPDBISVolReplica
{
	public short m_nId;
	public short m_nVolumeId;
}
