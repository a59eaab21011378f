// Stand-in for the Jts server's client: a replication report row: documents and their size held by a site for a volume.
package Jdts.DataObject;

public class JPDBISReplicateDoc
{
	public short m_nVolumeId;
	public short m_nSiteId;
	public int m_nDocsReplicated;
	public long m_nSumDocSize;
}
