package ISPack.ISUtil;

/**
 * The documents found in a block file: "index#size#offset," entries and where the scan stopped.
 */
public class JPISGetDocString
{
	/**
	 * Each entry ends with a comma, so "5#100#20,6#40#120," holds two documents.
	 */
	public String m_strDocString;			//documents found
	public int m_nNextDocStart;				//next offset to scan
}
