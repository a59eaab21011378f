package ISPack.ISUtil;

/**
 * The volume block's recovery record, written in front of the block file.
 */
public class JPISRecoverVolBlock
{
	public String m_strVolumeName;			//name of the volume
	public short m_sHomeSite;				//home site of the volume
	public short m_sVolBlockSize;			//block size of the volume
	public char m_cReplicateType;			//replicate type of the volume
	/**
	 * The replication code fills this and m_strVolBlockPath with the same block path from the Jts
	 * server.
	 */
	public String m_strDefVolumePath;		//default path of the volume
	public String m_strVolBlockPath;		//path of the volume block
}
