package ISPack.ISUtil;

/**
 * The document's data held in its recovery header: its volume and index.
 */
public class JPDBRecoverDocData
{
	public short m_sVolumeId;				//volume of the document
	public int m_nDocIndex;					//index of the document
}
