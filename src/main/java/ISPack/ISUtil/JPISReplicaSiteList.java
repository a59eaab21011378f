package ISPack.ISUtil;

/**
 * One replica site of a volume: the site, its path and whether the replica was made.
 */
public class JPISReplicaSiteList
{
	public short m_sReplicaSite;			//replica site
	public String m_strReplicaPath;			//volume path on the replica site
	public boolean m_bReplicaStatus;		//true when the replica was made
}
