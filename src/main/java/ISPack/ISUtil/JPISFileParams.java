package ISPack.ISUtil;

/**
 * The ids and sizes read from a block file that is being recovered.
 */
public class JPISFileParams
{
	public short m_sVolumeId;				//volume of the block
	/**
	 * An int, like the block ids the Jts server returns in JPDBInteger.
	 */
	public int m_sVolBlockId;				//id of the block
	public short m_sSiteId;					//site of the block
	public int m_nFileSize;					//size of the block file
	public int m_nDocStart;					//offset of the first document
}
