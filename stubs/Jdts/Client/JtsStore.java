// Stand-in for the Jts server's client: the state one Jts server keeps, held in memory. There is one
// store per cabinet name, shared by every JtsImgSrvr of the JVM; callers lock the store while they
// work on it.
package Jdts.Client;

import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.TreeMap;

class JtsStore
{
	// Volume version the stand-in gives its volume blocks, and the header sizes of that version
	static final String VERSION = "3.5";
	static final short VOLBLOCK_HEADER = 433;
	static final short DOC_HEADER = 965;
	// Every document is kept inside its volume block ('V' and 'U' documents have files of their own)
	static final String FILE_TYPE = "I";

	// Status codes set in the status holder
	static final int NEW_BLOCK_NEEDED = 60040;
	static final int ALREADY_COMPACTED = 60012;
	static final int SITE_NOT_FOUND = -5001;
	static final int VOLUME_NOT_FOUND = -5002;
	static final int BLOCK_NOT_FOUND = -5003;
	static final int DOC_NOT_FOUND = -5004;
	static final int NAME_IN_USE = -5005;
	static final int BLOCK_LOCKED = -5006;
	static final int DOC_DELETED = -5007;
	static final int NOT_A_REPLICA = -5008;
	static final int BAD_VALUE = -5009;
	static final int VOLUME_NOT_FINALISED = -5010;
	static final int BAD_SESSION = -5011;

	private static final Hashtable<String, JtsStore> s_Stores = new Hashtable<String, JtsStore>();

	// A registered site with its storage server (SMS) and cloud credentials
	static class Site
	{
		short m_sId;
		String m_strName;
		String m_strAddress;
		short m_sPort;
		short m_sSMSType;
		String m_strUserName = "";
		String m_strPassword = "";
		String m_strNameSpace = "";
		String m_strProtocol = "";
		String m_strWebAddress = "";
		short m_sWebPort;
	}

	static class Volume
	{
		short m_sId;
		String m_strName;
		short m_sHomeSite;
		short m_sBlockSize;
		String m_strDefPath;
		char m_cRepType;
		char m_cEncrFlag = 'N';
		String m_strAlgorithm = "";
		String m_strEncrKey = "";
		String m_strServiceClass = "";
		boolean m_bFinalised;
		int m_nNextDocIndex = 1;
		// Replica site id -> path of the volume on that site
		LinkedHashMap<Short, String> m_Replicas = new LinkedHashMap<Short, String>();
		ArrayList<Block> m_Blocks = new ArrayList<Block>();
		TreeMap<Integer, Doc> m_Docs = new TreeMap<Integer, Doc>();
	}

	// A volume block on one site; m_nUsed is the offset where the next document goes
	static class Block
	{
		short m_sSiteId;
		int m_nId;
		String m_strPath;
		short m_sSize;
		int m_nUsed;
		long m_lCreated;
		int m_nLockBy;
		short m_sLockProc;
	}

	// Where a document lies on one site: its header at m_nOffset, its data right after it
	static class Copy
	{
		int m_nBlockId;
		int m_nOffset;
		boolean m_bDeleted;
		long m_lTime;
	}

	static class Doc
	{
		int m_nIndex;
		int m_nSize;
		int m_nOrgSize;
		String m_strUserIndex;
		String m_strExt;
		char m_cEncrFlag;
		boolean m_bDeleted;
		// Site id -> Copy, for the copies in place and for those being replicated
		Hashtable<Short, Copy> m_Copies = new Hashtable<Short, Copy>();
		Hashtable<Short, Copy> m_Pending = new Hashtable<Short, Copy>();
	}

	// One line of the audit trail
	static class Audit
	{
		long m_lTime;
		short m_sVolumeId;
		short m_sSiteId;
		String m_strAction;
		int m_nDocIndex;
		int m_nDocSize;
	}

	TreeMap<Short, Site> m_Sites = new TreeMap<Short, Site>();
	TreeMap<Short, Volume> m_Volumes = new TreeMap<Short, Volume>();
	ArrayList<Audit> m_Audit = new ArrayList<Audit>();

	static JtsStore get(String strCabinet)
	{
		String strKey = (strCabinet == null) ? "" : strCabinet.toUpperCase();
		synchronized (s_Stores)
		{
			JtsStore oStore = s_Stores.get(strKey);
			if (oStore == null)
			{
				oStore = new JtsStore();
				s_Stores.put(strKey, oStore);
			}
			return oStore;
		}
	}

	static void ok(JPDBInteger oStat)
	{
		oStat.value = 0;
		oStat.errorMsg = "";
	}

	static void fail(JPDBInteger oStat, int nCode, String strMsg)
	{
		oStat.value = nCode;
		oStat.errorMsg = strMsg;
	}

	Site site(int nSiteId, JPDBInteger oStat)
	{
		Site oSite = m_Sites.get(Short.valueOf((short) nSiteId));
		if (oSite == null)
			fail(oStat, SITE_NOT_FOUND, "Site " + nSiteId + " is not registered");
		return oSite;
	}

	Volume volume(short sVolumeId, JPDBInteger oStat)
	{
		Volume oVol = m_Volumes.get(Short.valueOf(sVolumeId));
		if (oVol == null)
			fail(oStat, VOLUME_NOT_FOUND, "Volume " + sVolumeId + " does not exist");
		return oVol;
	}

	Block block(Volume oVol, short sSiteId, int nBlockId, JPDBInteger oStat)
	{
		for (int i = 0; i < oVol.m_Blocks.size(); i++)
		{
			Block oBlock = oVol.m_Blocks.get(i);
			if (oBlock.m_sSiteId == sSiteId && oBlock.m_nId == nBlockId)
				return oBlock;
		}
		fail(oStat, BLOCK_NOT_FOUND, "Volume block " + nBlockId + " of volume " + oVol.m_sId + " does not exist on site " + sSiteId);
		return null;
	}

	// A document by its index, or by its user index when the index is negative
	Doc doc(Volume oVol, int nDocIndex, String strUserIndex, JPDBInteger oStat)
	{
		Doc oDoc = null;
		if (nDocIndex >= 0)
			oDoc = oVol.m_Docs.get(Integer.valueOf(nDocIndex));
		else
		{
			for (Doc oEach : oVol.m_Docs.values())
				if (oEach.m_strUserIndex.equals(strUserIndex))
				{
					oDoc = oEach;
					break;
				}
		}
		if (oDoc == null)
			fail(oStat, DOC_NOT_FOUND, "Document " + nDocIndex + " does not exist in volume " + oVol.m_sId);
		return oDoc;
	}

	// The document when it exists and is not deleted
	Doc liveDoc(Volume oVol, int nDocIndex, String strUserIndex, JPDBInteger oStat)
	{
		Doc oDoc = doc(oVol, nDocIndex, strUserIndex, oStat);
		if (oDoc != null && oDoc.m_bDeleted)
		{
			fail(oStat, DOC_DELETED, "Document " + oDoc.m_nIndex + " of volume " + oVol.m_sId + " is deleted");
			return null;
		}
		return oDoc;
	}

	Volume volumeByName(String strName)
	{
		for (Volume oVol : m_Volumes.values())
			if (oVol.m_strName.equalsIgnoreCase(strName))
				return oVol;
		return null;
	}

	// The block that takes new documents on a site: the one with the highest id
	static Block currentBlock(Volume oVol, short sSiteId)
	{
		Block oCurrent = null;
		for (int i = 0; i < oVol.m_Blocks.size(); i++)
		{
			Block oBlock = oVol.m_Blocks.get(i);
			if (oBlock.m_sSiteId == sSiteId && (oCurrent == null || oBlock.m_nId > oCurrent.m_nId))
				oCurrent = oBlock;
		}
		return oCurrent;
	}

	static int nextBlockId(Volume oVol, short sSiteId)
	{
		Block oCurrent = currentBlock(oVol, sSiteId);
		return (oCurrent == null) ? 0 : oCurrent.m_nId + 1;
	}

	static Block addBlock(Volume oVol, short sSiteId, int nBlockId, String strPath)
	{
		Block oBlock = new Block();
		oBlock.m_sSiteId = sSiteId;
		oBlock.m_nId = nBlockId;
		oBlock.m_strPath = strPath;
		oBlock.m_sSize = oVol.m_sBlockSize;
		oBlock.m_nUsed = VOLBLOCK_HEADER;
		oBlock.m_lCreated = System.currentTimeMillis();
		oVol.m_Blocks.add(oBlock);
		return oBlock;
	}

	// Path that new blocks of the volume get on a site, null when the volume is not on that site
	static String sitePath(Volume oVol, short sSiteId)
	{
		if (sSiteId == oVol.m_sHomeSite)
			return oVol.m_strDefPath;
		return oVol.m_Replicas.get(Short.valueOf(sSiteId));
	}

	// Whether a document of nDocSize bytes (with its header) still goes into the block. An empty
	// block takes any document, so a new block always ends the search for room.
	static boolean fits(Block oBlock, int nDocSize)
	{
		long lLimit = (long) oBlock.m_sSize * 1024L * 1024L;
		return oBlock.m_nUsed == VOLBLOCK_HEADER || (long) oBlock.m_nUsed + DOC_HEADER + nDocSize <= lLimit;
	}

	static Copy place(Block oBlock, int nDocSize)
	{
		Copy oCopy = new Copy();
		oCopy.m_nBlockId = oBlock.m_nId;
		oCopy.m_nOffset = oBlock.m_nUsed;
		oCopy.m_lTime = System.currentTimeMillis();
		oBlock.m_nUsed += DOC_HEADER + nDocSize;
		return oCopy;
	}

	// Copies of the volume's documents that lie in a block, in the order of their offsets; bDeleted
	// picks the deleted ones or the live ones
	static ArrayList<Doc> copiesIn(Volume oVol, Block oBlock, boolean bDeleted)
	{
		TreeMap<Integer, Doc> oByOffset = new TreeMap<Integer, Doc>();
		for (Doc oDoc : oVol.m_Docs.values())
		{
			Copy oCopy = oDoc.m_Copies.get(Short.valueOf(oBlock.m_sSiteId));
			if (oCopy != null && oCopy.m_nBlockId == oBlock.m_nId && (oDoc.m_bDeleted || oCopy.m_bDeleted) == bDeleted)
				oByOffset.put(Integer.valueOf(oCopy.m_nOffset), oDoc);
		}
		return new ArrayList<Doc>(oByOffset.values());
	}

	static JPDBISDoc docRow(Doc oDoc, short sSiteId)
	{
		Copy oCopy = oDoc.m_Copies.get(Short.valueOf(sSiteId));
		JPDBISDoc oRow = new JPDBISDoc();
		oRow.m_nDocIndex = oDoc.m_nIndex;
		oRow.m_nDocSize = oDoc.m_nSize;
		oRow.m_nVolBlockOffset = oCopy.m_nOffset;
		oRow.m_cFileType = FILE_TYPE.charAt(0);
		oRow.m_strFileExt = oDoc.m_strExt;
		return oRow;
	}

	static JPDBISIdPath blockRow(Block oBlock)
	{
		JPDBISIdPath oRow = new JPDBISIdPath();
		oRow.m_nId = oBlock.m_nId;
		oRow.m_strPath = oBlock.m_strPath;
		return oRow;
	}

	// Takes the documents of a block off the store: their copies on the block's site go, and a
	// document with no copy left goes too
	static void dropCopies(Volume oVol, Block oBlock)
	{
		Short oSite = Short.valueOf(oBlock.m_sSiteId);
		for (Doc oDoc : new ArrayList<Doc>(oVol.m_Docs.values()))
		{
			Copy oCopy = oDoc.m_Copies.get(oSite);
			if (oCopy != null && oCopy.m_nBlockId == oBlock.m_nId)
				oDoc.m_Copies.remove(oSite);
			oCopy = oDoc.m_Pending.get(oSite);
			if (oCopy != null && oCopy.m_nBlockId == oBlock.m_nId)
				oDoc.m_Pending.remove(oSite);
			if (oDoc.m_Copies.isEmpty() && oDoc.m_Pending.isEmpty())
				oVol.m_Docs.remove(Integer.valueOf(oDoc.m_nIndex));
		}
	}

	void audit(short sVolumeId, short sSiteId, String strAction, Doc oDoc)
	{
		Audit oLine = new Audit();
		oLine.m_lTime = System.currentTimeMillis();
		oLine.m_sVolumeId = sVolumeId;
		oLine.m_sSiteId = sSiteId;
		oLine.m_strAction = strAction;
		oLine.m_nDocIndex = oDoc.m_nIndex;
		oLine.m_nDocSize = oDoc.m_nSize;
		m_Audit.add(oLine);
	}

	// A report date "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in milliseconds. An empty date leaves the
	// range open (0 or Long.MAX_VALUE); a date-only end takes in the whole day. -1 when unreadable.
	static long parseDate(String strDate, boolean bEnd)
	{
		if (strDate == null || strDate.trim().length() == 0)
			return bEnd ? Long.MAX_VALUE : 0;
		strDate = strDate.trim();
		// Not lenient: a month 13 or a day 45 is unreadable, as it is to the server's database
		SimpleDateFormat oFormat = new SimpleDateFormat(strDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		oFormat.setLenient(false);
		try
		{
			long lTime = oFormat.parse(strDate).getTime();
			if (strDate.length() > 10)
				return lTime;
			return bEnd ? lTime + 24L * 3600L * 1000L - 1 : lTime;
		}
		catch (ParseException e)
		{
			return -1;
		}
	}

	static String formatDate(long lTime)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(lTime));
	}
}
