package ISPack.ISUtil;

/**
 * The replication status of a document on one replica site.
 */
public class JPISDocRepStat
{
	public short m_sSiteId;					//replica site
	public boolean m_bDocStatus;			//true when the document was copied
}
