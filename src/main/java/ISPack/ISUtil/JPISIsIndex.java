/*
 * Holds the volume, position, size and name of one stored image, as public fields for the caller
 * to fill in.
 */
package ISPack.ISUtil;

/**
 *如果是影像檔，則使用這個類別作為檔案相關欄位回傳的類別
 */
public class JPISIsIndex 
{
	/**
	 * The -1 values and the failure text stay in place unless an upload fills them in.
	 */
	public JPISIsIndex()
	{
		m_sVolumeId = -1;
		m_nDocIndex = -1;
		m_nDocSize = -1;
		m_nFileNAme = "Fail To Upload Document";
	}
	/****************************************************************************
	** 描  述：影像標籤資料列表
	****************************************************************************/		
	public short m_sVolumeId;					//影像的block的id
	public int m_nDocIndex;					//影像block的位置
	public int m_nDocSize;					//影像block的大小
	public String m_nFileNAme;					//影像檔名稱或Path
}
