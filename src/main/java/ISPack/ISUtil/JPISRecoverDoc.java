package ISPack.ISUtil;

/**
 * The document's recovery record, written in front of the document in its block.
 */
public class JPISRecoverDoc
{
	public int m_nDocIndex;					//index of the document
	public int m_nDocSize;					//size of the document
}
