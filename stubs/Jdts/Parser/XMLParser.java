// Stand-in for the Jts server's client: the reader of <Tag>value</Tag> text that ImageServer uses on
// IS.ini and on the server's XML. Tag names are matched ignoring case, as IS.ini is written by hand
// and one of its readers upper-cases the whole file while asking for mixed-case tags. An absent tag
// reads as "".
package Jdts.Parser;

public class XMLParser
{
	private String m_strXML;
	private String m_strUpperXML;
	// Where getNextValueOf goes on searching
	private int m_nNextStart;

	public XMLParser(String strXML)
	{
		m_strXML = (strXML == null) ? "" : strXML;
		m_strUpperXML = m_strXML.toUpperCase();
		m_nNextStart = 0;
	}

	// bIgnoreCase: match tag names ignoring case, which this reader always does
	public XMLParser(String strXML, boolean bIgnoreCase)
	{
		this(strXML);
	}

	// Value of the first Tag in the text
	public String getValueOf(String strTag)
	{
		return readValue(strTag, 0, false);
	}

	// bIgnoreCase: as in the constructor
	public String getValueOf(String strTag, boolean bIgnoreCase)
	{
		return readValue(strTag, 0, false);
	}

	// Value of the next Tag after the one this call returned last
	public String getNextValueOf(String strTag)
	{
		return readValue(strTag, m_nNextStart, true);
	}

	// How many Tag elements the text holds
	public int getNoOfFields(String strTag)
	{
		String strStart = "<" + strTag.toUpperCase() + ">";
		int nCount = 0;
		int nPos = m_strUpperXML.indexOf(strStart);
		while (nPos >= 0)
		{
			nCount++;
			nPos = m_strUpperXML.indexOf(strStart, nPos + strStart.length());
		}
		return nCount;
	}

	// Text between <Tag> and its </Tag> from nFrom on; "" when there is none
	private String readValue(String strTag, int nFrom, boolean bMoveOn)
	{
		String strStart = "<" + strTag.toUpperCase() + ">";
		String strEnd = "</" + strTag.toUpperCase() + ">";
		int nStart = m_strUpperXML.indexOf(strStart, nFrom);
		if (nStart < 0)
			return "";
		nStart += strStart.length();
		int nEnd = m_strUpperXML.indexOf(strEnd, nStart);
		if (nEnd < 0)
			return "";
		if (bMoveOn)
			m_nNextStart = nEnd + strEnd.length();
		if (nEnd == nStart)
			return "";
		return m_strXML.substring(nStart, nEnd);
	}
}
