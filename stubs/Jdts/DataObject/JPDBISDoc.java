// Stand-in for the Jts server's client: a document row of a volume block: index, size, offset in the block, type and extension.
package Jdts.DataObject;

public class JPDBISDoc
{
	public int m_nDocIndex;
	public int m_nDocSize;
	public int m_nVolBlockOffset;
	public char m_cFileType;
	public String m_strFileExt;
}
