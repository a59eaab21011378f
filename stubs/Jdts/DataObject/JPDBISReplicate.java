// Stand-in for the Jts server's client: a replication report row per volume.
package Jdts.DataObject;

public class JPDBISReplicate
{
	public short m_nSiteId;
	public int m_nDocsReplicated;
	public long m_nSumDocSize;
}
