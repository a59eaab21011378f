package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReturnValue;

import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The helpers that every Txn class shares: the error and replication logs, the recovery headers
 * written in front of volume blocks and documents and into a site's registration file, the image
 * file names of volume blocks and their base-36 ids, and the split of an SMS path.
 */
public class CPISGeneral implements JPISErrors, JPISConstants
{
	// Digits of the base-36 ids in image file names
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	// Volume block header: the same fields at the same offsets for every version; "3.0" ends
	// after them, "3.5" and "4.0" reserve 433 bytes so that the first "ISDOC" tag is at 433.
	private static final int VOLBLK_NAME_SIZE = 35;		//volume name, 34 bytes and terminator
	/**
	 * The name and the two paths, together with the two shorts and one byte before them, give
	 * 2+2+1+35+36+36 = 112 bytes, the whole "3.0" header.
	 */
	private static final int VOLBLK_PATH_SIZE = 36;		//volume path, 35 bytes and terminator
	private static final int VOLBLK_HEADER_30 = 112;
	/**
	 * 433 - 112 = 321 reserved zero bytes follow the fields in "3.5" and "4.0".
	 */
	private static final int VOLBLK_HEADER_35 = 433;

	// Document recovery header: the tag, then the record that the scans read behind the tag
	private static final String DOC_TAG = "ISDOC";
	/**
	 * With the 5-byte tag, a document header is 965 bytes.
	 */
	private static final int DOC_RECORD_SIZE = 960;

	// Site registration record: the fields, then reserved bytes up to the size of the version
	private static final int SITE_NAME_SIZE = 35;		//site name, 34 bytes and terminator
	private static final int SITE_ADDRESS_SIZE = 50;	//site address, 49 bytes and terminator
	/**
	 * 2 + 35 + 50 + 2 = 89 bytes of fields, the whole "3.0"/"3.5" record.
	 */
	private static final int SITE_INFO_30 = 89;
	/**
	 * 194 - 89 = 105 reserved zero bytes in a "4.0" record.
	 */
	private static final int SITE_INFO_40 = 194;

	// An SMS path is "SMS:<LABEL>\<folder>"; 35 characters at most, so the label has 31 at most
	private static final String SMS_PREFIX = "SMS:";
	/**
	 * 4 characters of "SMS:" plus 31 for the label give the 35-character limit.
	 */
	private static final int SMS_LABEL_MAX = 31;

	//*****************************************************************************
	//	Error and replication logs
	//*****************************************************************************

	/**
	 * Logs an entry of a single-threaded call and keeps it as the call's result: the exception
	 * that the caller throws next and the return value whose code the public call returns.
	 * Level 6 (and 0, the timing entries) is information; every other level is an error.
	 */
	public static void ErrorLog(int nLevel, int nCode, String strWhere, String strMsg)
	{
		// These are replaced on every call, and callers throw CImageServer.oExcep right after. The
		// exception thrown therefore belongs to the latest entry, which holds only while one
		// thread logs at a time.
		CImageServer.oExcep = new JPISException(nCode, strMsg);
		CImageServer.oRetVal = new JPISReturnValue(nLevel, nCode, strWhere, strMsg);
		writeErrorLog(nLevel, formatEntry(nCode, strWhere, strMsg), null);
	}

	/**
	 * Logs an entry of a multi-threaded call; no shared state is touched, as the caller throws
	 * its own exception. When bRepLog is set the entry also goes to the replication log repLog.
	 */
	public static void ErrorLog_MT(int nLevel, int nCode, String strWhere, String strMsg,
										boolean bRepLog, RandomAccessFile repLog)
	{
		ErrorLog_MT(nLevel, nCode, strWhere, strMsg, bRepLog, repLog, null);
	}

	/**
	 * ErrorLog_MT with the exception or error that caused the entry, logged with its trace.
	 */
	public static void ErrorLog_MT(int nLevel, int nCode, String strWhere, String strMsg,
										boolean bRepLog, RandomAccessFile repLog, Throwable oCause)
	{
		String strEntry = formatEntry(nCode, strWhere, strMsg);
		writeErrorLog(nLevel, strEntry, oCause);
		// The entry always reaches the error log. The replication log gets it only when the flag
		// is set and a log is open.
		if (bRepLog && repLog != null)
		{
			writeLine(repLog, strEntry);
		}
	}

	/**
	 * Writes a line to the replication log of CImageServer.oClientSite when its flag is set.
	 */
	public static void ReplicationLog(String strMsg)
	{
		if (CImageServer.oClientSite.getReplicationFlag())
		{
			writeLine(CImageServer.oClientSite.getRandomAccessFile(), strMsg);
		}
	}

	/**
	 * Closes the replication log of CImageServer.oClientSite when its flag is set, and clears the
	 * flag so that nothing more is written to the closed log.
	 */
	public static void CloseReplicationLog()
	{
		if (CImageServer.oClientSite.getReplicationFlag())
		{
			closeLog(CImageServer.oClientSite.getRandomAccessFile());
			CImageServer.oClientSite.setReplicationFlag(false);
		}
	}

	/**
	 * Writes a line to the replication log handed in; null means there is no log.
	 */
	public static void ReplicationLog_MT(String strMsg, RandomAccessFile repLog)
	{
		if (repLog != null)
		{
			writeLine(repLog, strMsg);
		}
	}

	/**
	 * Closes the replication log handed in; null means there is no log.
	 */
	public static void CloseReplicationLog_MT(RandomAccessFile repLog)
	{
		if (repLog != null)
		{
			closeLog(repLog);
		}
	}

	private static String formatEntry(int nCode, String strWhere, String strMsg)
	{
		return "[" + nCode + "] " + strWhere + " : " + strMsg;
	}

	private static void writeErrorLog(int nLevel, String strEntry, Throwable oCause)
	{
		// Level 0 is the timing entries and level 6 is information. Every other level is logged as
		// an error.
		if (nLevel == 6 || nLevel == 0)
		{
			CImageServer.JerrLog.info(strEntry, oCause);
		}
		else
		{
			CImageServer.JerrLog.error(strEntry, oCause);
		}
	}

	// Appends a line; a log that cannot be written is reported in the error log only
	private static void writeLine(RandomAccessFile repLog, String strMsg)
	{
		try
		{
			// A RandomAccessFile starts at position 0. Without this seek, each line would
			// overwrite the log from its start instead of appending.
			repLog.seek(repLog.length());
			repLog.write((strMsg + System.lineSeparator()).getBytes(CImageServer.ISEncoding));
		}
		catch (IOException e)
		{
			CImageServer.JerrLog.error("Replication log not written : " + strMsg, e);
		}
	}

	private static void closeLog(RandomAccessFile repLog)
	{
		try
		{
			repLog.close();
		}
		catch (IOException e)
		{
			CImageServer.JerrLog.error("Replication log not closed", e);
		}
	}

	//*****************************************************************************
	//	Recovery headers
	//*****************************************************************************

	/**
	 * Builds the volume block header for Version: 112 bytes for "3.0", 433 for "3.5" and "4.0".
	 * Offsets: 0 home site (2), 2 block size (2), 4 replicate type (1), 5 volume name (35),
	 * 40 default volume path (36), 76 volume block path (36); "3.5"/"4.0" keep 112-432 zero.
	 * Strings are in CImageServer.ISEncoding, zero-terminated; one that does not fit, or another
	 * version, throws IOException.
	 */
	public static byte[] ConvertVolBlockInfoToByteArray(JPISRecoverVolBlock VolBlockInfo, String Version)
		throws IOException
	{
		// An unknown version throws here, before any byte is written.
		int nSize = getVolBlockHeaderSize(Version);
		ByteArrayOutputStream oBytes = new ByteArrayOutputStream(nSize);
		DataOutputStream oOut = new DataOutputStream(oBytes);
		oOut.writeShort(VolBlockInfo.m_sHomeSite);
		oOut.writeShort(VolBlockInfo.m_sVolBlockSize);
		oOut.writeByte(VolBlockInfo.m_cReplicateType);
		writeString(oOut, VolBlockInfo.m_strVolumeName, VOLBLK_NAME_SIZE);
		writeString(oOut, VolBlockInfo.m_strDefVolumePath, VOLBLK_PATH_SIZE);
		writeString(oOut, VolBlockInfo.m_strVolBlockPath, VOLBLK_PATH_SIZE);
		// This pads to the header size: 0 bytes for "3.0", and 433 - 112 = 321 bytes for "3.5" and
		// "4.0".
		oOut.write(new byte[nSize - oOut.size()]);
		oOut.flush();
		return oBytes.toByteArray();
	}

	/**
	 * Reads a volume block header built by ConvertVolBlockInfoToByteArray for Version; bytes past
	 * the header (such as the first document tag) are ignored. A shorter array throws IOException.
	 */
	public static void ConvertByteArrayToVolBlockInfo(byte[] inData, JPISRecoverVolBlock VolBlockInfo,
																String Version) throws IOException
	{
		int nSize = getVolBlockHeaderSize(Version);
		if (inData.length < nSize)
		{
			throw new IOException("Volume block header of version " + Version + " needs " + nSize
				+ " bytes, " + inData.length + " given");
		}
		// The stream is limited to the header size, so bytes after the header are never read.
		DataInputStream oIn = new DataInputStream(new ByteArrayInputStream(inData, 0, nSize));
		VolBlockInfo.m_sHomeSite = oIn.readShort();
		VolBlockInfo.m_sVolBlockSize = oIn.readShort();
		// readUnsignedByte gives 0-255. A byte above 0x7F therefore becomes chars 128-255, not a
		// negative value. writeByte keeps only the low 8 bits of the char.
		VolBlockInfo.m_cReplicateType = (char)oIn.readUnsignedByte();
		VolBlockInfo.m_strVolumeName = readString(oIn, VOLBLK_NAME_SIZE);
		VolBlockInfo.m_strDefVolumePath = readString(oIn, VOLBLK_PATH_SIZE);
		VolBlockInfo.m_strVolBlockPath = readString(oIn, VOLBLK_PATH_SIZE);
	}

	private static int getVolBlockHeaderSize(String Version) throws IOException
	{
		// The version is trimmed, so " 4.0 " is accepted. A null version throws
		// NullPointerException.
		String strVersion = Version.trim();
		if (strVersion.equals("3.0"))
			return VOLBLK_HEADER_30;
		if (strVersion.equals("3.5") || strVersion.equals("4.0"))
			return VOLBLK_HEADER_35;
		throw new IOException("No volume block header for version " + Version);
	}

	/**
	 * Builds the 965-byte header written in front of a document: 0 "ISDOC" (5), 5 document index
	 * (4), 9 document size (4), 13 volume id of the recovery data (2), 17 document index of the
	 * recovery data (4), then zeros. A null argument throws NullPointerException.
	 */
	public static byte[] ConvertRecoveryInfoToByteArray(JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo)
		throws IOException
	{
		ByteArrayOutputStream oBytes = new ByteArrayOutputStream(DOC_TAG.length() + DOC_RECORD_SIZE);
		DataOutputStream oOut = new DataOutputStream(oBytes);
		oOut.write(DOC_TAG.getBytes(CImageServer.ISEncoding));
		oOut.writeInt(DocInfo.m_nDocIndex);
		oOut.writeInt(DocInfo.m_nDocSize);
		oOut.writeShort(DocDBInfo.m_sVolumeId);
		// This int follows the 2-byte volume id, so it lands at offset 15 of the header, and the
		// fields end at 19.
		oOut.writeInt(DocDBInfo.m_nDocIndex);
		// The header is padded to 965 bytes: 965 - 19 = 946 zero bytes.
		oOut.write(new byte[DOC_TAG.length() + DOC_RECORD_SIZE - oOut.size()]);
		oOut.flush();
		return oBytes.toByteArray();
	}

	/**
	 * Reads a document header: the 960-byte record that the scans take from behind the "ISDOC"
	 * tag, or the whole 965 bytes with the tag. A shorter array throws IOException.
	 */
	public static void ConvertByteArrayToRecoveryInfo(byte[] inData, JPISRecoverDoc DocInfo,
															JPDBRecoverDocData DocDBInfo) throws IOException
	{
		int nStart = 0;
		// The tag is skipped only when a full 965 bytes are given and they start with "ISDOC". Any
		// other array is read as the bare record from offset 0.
		if (inData.length >= DOC_TAG.length() + DOC_RECORD_SIZE
			&& getBinaryStartIndex(inData, DOC_TAG.getBytes(CImageServer.ISEncoding), 0) == 0)
		{
			nStart = DOC_TAG.length();
		}
		if (inData.length - nStart < DOC_RECORD_SIZE)
		{
			throw new IOException("Document recovery record needs " + DOC_RECORD_SIZE + " bytes, "
				+ (inData.length - nStart) + " given");
		}
		// Only the first 960 bytes after nStart are read. Anything after them is ignored.
		DataInputStream oIn = new DataInputStream(new ByteArrayInputStream(inData, nStart, DOC_RECORD_SIZE));
		DocInfo.m_nDocIndex = oIn.readInt();
		DocInfo.m_nDocSize = oIn.readInt();
		DocDBInfo.m_sVolumeId = oIn.readShort();
		DocDBInfo.m_nDocIndex = oIn.readInt();
	}

	/**
	 * Builds the site's registration record: 194 bytes for "4.0", 89 for "3.0" and "3.5".
	 * Offsets: 0 site id (2), 2 site name (35), 37 site address (50), 87 SMS port (2); "4.0"
	 * keeps 89-193 zero. Another version, or a string that does not fit, throws IOException.
	 */
	public static byte[] ConvertSiteInfoToByteArray(JPISRecoverSite SiteInfo, String Version) throws IOException
	{
		String strVersion = Version.trim();
		int nSize;
		if (strVersion.equals("4.0"))
			nSize = SITE_INFO_40;
		else if (strVersion.equals("3.0") || strVersion.equals("3.5"))
			nSize = SITE_INFO_30;
		else
			throw new IOException("No site record for version " + Version);

		ByteArrayOutputStream oBytes = new ByteArrayOutputStream(nSize);
		DataOutputStream oOut = new DataOutputStream(oBytes);
		oOut.writeShort(SiteInfo.m_sSiteId);
		writeString(oOut, SiteInfo.m_strSiteName, SITE_NAME_SIZE);
		writeString(oOut, SiteInfo.m_strSiteAddress, SITE_ADDRESS_SIZE);
		oOut.writeShort(SiteInfo.m_sPortId);
		// This pads 105 zero bytes for "4.0" and none for "3.0"/"3.5".
		oOut.write(new byte[nSize - oOut.size()]);
		oOut.flush();
		return oBytes.toByteArray();
	}

	/**
	 * Reads a site's registration record of either size; the fields lie at the same offsets.
	 */
	public static void ConvertByteArrayToSiteInfo(byte[] inData, JPISRecoverSite SiteInfo) throws IOException
	{
		// Only the first 89 bytes are read, so a 194-byte "4.0" record gives the same fields.
		if (inData.length < SITE_INFO_30)
		{
			throw new IOException("Site record needs " + SITE_INFO_30 + " bytes, " + inData.length + " given");
		}
		DataInputStream oIn = new DataInputStream(new ByteArrayInputStream(inData, 0, SITE_INFO_30));
		SiteInfo.m_sSiteId = oIn.readShort();
		SiteInfo.m_strSiteName = readString(oIn, SITE_NAME_SIZE);
		SiteInfo.m_strSiteAddress = readString(oIn, SITE_ADDRESS_SIZE);
		SiteInfo.m_sPortId = oIn.readShort();
	}

	// Writes a string in a field of nSize bytes, zero-terminated and zero-filled
	private static void writeString(DataOutputStream oOut, String strValue, int nSize) throws IOException
	{
		byte[] bValue = strValue.getBytes(CImageServer.ISEncoding);
		// The limit counts encoded bytes, not characters, so a multi-byte encoding fits fewer
		// characters. For example, "Vol1" in a 35-byte field is 4 bytes followed by 31 zeros. At
		// least one zero always follows the value.
		if (bValue.length > nSize - 1)
		{
			throw new IOException("\"" + strValue + "\" is longer than " + (nSize - 1) + " bytes");
		}
		oOut.write(bValue);
		oOut.write(new byte[nSize - bValue.length]);
	}

	// Reads a field of nSize bytes up to its first zero byte
	private static String readString(DataInputStream oIn, int nSize) throws IOException
	{
		byte[] bField = new byte[nSize];
		oIn.readFully(bField);
		int nLength = 0;
		// A field with no zero byte is read whole.
		while (nLength < nSize && bField[nLength] != 0)
			nLength++;
		return new String(bField, 0, nLength, CImageServer.ISEncoding);
	}

	/**
	 * Returns the index of the first occurrence of Tag in Source at or after FromIndex, or -1.
	 */
	public static int getBinaryStartIndex(byte[] Source, byte[] Tag, int FromIndex)
	{
		// A negative FromIndex starts at 0. A tag longer than what is left of Source returns -1
		// without comparing anything.
		for (int i = Math.max(FromIndex, 0); i <= Source.length - Tag.length; i++)
		{
			int j = 0;
			while (j < Tag.length && Source[i + j] == Tag[j])
				j++;
			if (j == Tag.length)
				return i;
		}
		return -1;
	}

	//*****************************************************************************
	//	Image file names and ids
	//*****************************************************************************

	/**
	 * Builds the name of a volume block's image file, "PNvvvbbb.sss": characters 0-1 "PN" (or
	 * the disk id in base 36 when the block is on a streaming disk), 2-4 the volume id (the old
	 * volume id when the document was migrated from another volume), 5-7 the block id, 8 '.',
	 * 9-11 the site id, each in base 36. A block id above "ZZZ" takes 6 characters (5-10), so the
	 * name is then 15 long. Returns false when an id is negative or too large, or the version is
	 * not one of "2.0", "3.0", "3.5", "4.0".
	 */
	public static boolean BuildImageFileName(short VolumeId, int VolBlockId, short SiteId, short OldVolumeId,
												short DiskId, String Version, JPDBString ImgFileName)
	{
		if (Version == null)
			return false;
		String strVersion = Version.trim();
		if (!(strVersion.equals("2.0") || strVersion.equals("3.0") || strVersion.equals("3.5")
			|| strVersion.equals("4.0")))
			return false;
		try
		{
			// A nonzero DiskId takes 2 digits, so disk ids above 1295 ("ZZ") and negative ones
			// make the call return false.
			String strPrefix = (DiskId == 0) ? "PN" : toBase36(DiskId, 2);
			String strVolume = toBase36((OldVolumeId != 0) ? OldVolumeId : VolumeId, 3);
			// 36 * 36 * 36 = 46656. For example, volume 1, block 1, site 1 on disk 0 give
			// "PN001001.001". Block 46656 gives "001000" and a 15-character name. Any non-negative
			// int fits in 6 digits.
			String strBlock = toBase36(VolBlockId, (VolBlockId < 36 * 36 * 36) ? 3 : 6);
			ImgFileName.value = strPrefix + strVolume + strBlock + "." + toBase36(SiteId, 3);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Gives an id as 3 base-36 digits ("000" to "ZZZ"); a negative id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void ConvertTo36(short Value, JPDBString Result)
	{
		// Every non-negative short fits in 3 digits, since 32767 gives "PA7". Only a negative
		// value throws.
		Result.value = toBase36(Value, 3);
	}

	/**
	 * Reads base-36 digits back into an int; a character that is no digit, or a value above the
	 * int range, throws ArrayIndexOutOfBoundsException.
	 */
	public static void ConvertTo10(String Value, JPDBInteger Result)
	{
		Result.value = fromBase36(Value);
	}

	/**
	 * Reads base-36 digits back into a short; a character that is no digit, or a value above the
	 * short range, throws ArrayIndexOutOfBoundsException.
	 */
	public static void ConvertTo10(String Value, JPDBShort Result)
	{
		int nValue = fromBase36(Value);
		// An id can be valid base 36 and still exceed a short. For example, "ZZZ" is 46655 and
		// throws here.
		if (nValue > Short.MAX_VALUE)
			throw new ArrayIndexOutOfBoundsException("Base 36 value " + Value + " is out of range");
		Result.value = (short)nValue;
	}

	// nDigits base-36 digits of lValue, throwing when it is negative or does not fit
	private static String toBase36(long lValue, int nDigits)
	{
		if (lValue < 0)
			throw new ArrayIndexOutOfBoundsException("Negative id " + lValue);
		char[] cDigits = new char[nDigits];
		for (int i = nDigits - 1; i >= 0; i--)
		{
			cDigits[i] = DIGITS.charAt((int)(lValue % 36));
			lValue /= 36;
		}
		// A remainder means the value needs more digits. For example, 46656 leaves 1 after three
		// digits.
		if (lValue != 0)
			throw new ArrayIndexOutOfBoundsException("Id does not fit in " + nDigits + " base 36 digits");
		return new String(cDigits);
	}

	private static int fromBase36(String strValue)
	{
		long lValue = 0;
		for (int i = 0; i < strValue.length(); i++)
		{
			// Lower-case digits are accepted, so "pa7" reads as 32767.
			int nDigit = DIGITS.indexOf(Character.toUpperCase(strValue.charAt(i)));
			if (nDigit < 0)
				throw new ArrayIndexOutOfBoundsException("'" + strValue.charAt(i) + "' is no base 36 digit in " + strValue);
			lValue = lValue * 36 + nDigit;
			// This is checked after each digit. The long therefore holds at most Integer.MAX_VALUE
			// * 36 + 35 and cannot overflow.
			if (lValue > Integer.MAX_VALUE)
				throw new ArrayIndexOutOfBoundsException("Base 36 value " + strValue + " is out of range");
		}
		return (int)lValue;
	}

	//*****************************************************************************
	//	SMS paths, connection, sites and files
	//*****************************************************************************

	/**
	 * Splits an SMS path "SMS:<LABEL>\<folder>" into the label (up to the first '\' or '/') and
	 * the file path: the rest from that separator on, ending in '\' so that a file name can be
	 * appended ("\" when there is no rest). Returns 0 on success (the label may be empty), 1 when
	 * the path does not start with "SMS:" or the label is longer than 31 characters.
	 */
	public static int ProcessSMSPath(String SMSPath, JPDBString Label, JPDBString FilePath)
	{
		// The prefix is matched regardless of case, so "sms:VOL1\docs" is accepted.
		if (SMSPath == null || !SMSPath.regionMatches(true, 0, SMS_PREFIX, 0, SMS_PREFIX.length()))
			return 1;
		String strRest = SMSPath.substring(SMS_PREFIX.length());
		int nSeparator = 0;
		while (nSeparator < strRest.length() && strRest.charAt(nSeparator) != '\\'
			&& strRest.charAt(nSeparator) != '/')
			nSeparator++;
		// For example, "SMS:VOL1\docs" gives the label "VOL1" and the file path "\docs\".
		if (nSeparator > SMS_LABEL_MAX)
			return 1;
		String strPath = strRest.substring(nSeparator);
		// A path that already ends in '/' keeps it. Only a path with no trailing separator gets
		// '\' appended.
		if (!strPath.endsWith("\\") && !strPath.endsWith("/"))
			strPath = strPath + "\\";
		// The outputs are set only on success. When 1 is returned, Label and FilePath keep their
		// old values.
		Label.value = strRest.substring(0, nSeparator);
		FilePath.value = strPath;
		return 0;
	}

	/**
	 * True when the client holds an SMS connection (CImageServer.hSMS); otherwise the error is
	 * logged with ErrorLog and false is returned.
	 */
	public static boolean ValidateSMS()
	{
		if (CImageServer.hSMS == null)
		{
			ErrorLog(3, -6013, "ValidateSMS", "Client not connected to SMS");
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds CImageServer.VolumeSites from the rows of NGOISGetSitesForAllVolumes.
	 */
	public static void PrepareSitesForVolume(Vector vVolReplicas) throws JPISException
	{
		// The sites are built in a new table and swapped in only after the whole list is read. A
		// bad list leaves the previous CImageServer.VolumeSites in place.
		Hashtable VolumeSites = new Hashtable();
		try
		{
			PrepareSitesForVolume(vVolReplicas, VolumeSites);
		}
		catch (JPISException e)
		{
			ErrorLog(3, e.m_nError, "PrepareSitesForVolume", e.m_strMsg);
			// ErrorLog has just set CImageServer.oExcep to an exception with the code and message
			// of e.
			throw CImageServer.oExcep;
		}
		CImageServer.VolumeSites = VolumeSites;
	}

	/**
	 * Fills VolumeSites with the replica sites of each volume: a Vector of JPDBISSite (site id,
	 * SMS address, port) under the volume id as a Short. Each element of vVolReplicas is a Vector
	 * for one volume: its volume id (Short), then one JPDBISSite per replica site. Another shape
	 * throws JPISException (-6012).
	 */
	public static void PrepareSitesForVolume(Vector vVolReplicas, Hashtable VolumeSites) throws JPISException
	{
		try
		{
			for (int i = 0; i < vVolReplicas.size(); i++)
			{
				Vector vEntry = (Vector)vVolReplicas.elementAt(i);
				Vector vSites = new Vector();
				// The loop starts at 1 to skip the volume id. An entry holding only the id maps to
				// an empty Vector, and an empty entry fails with -6012.
				for (int j = 1; j < vEntry.size(); j++)
					vSites.addElement((JPDBISSite)vEntry.elementAt(j));
				// Keys are Short objects, so lookups must use a Short, not an Integer. A repeated
				// volume id keeps the sites of its last entry.
				VolumeSites.put((Short)vEntry.elementAt(0), vSites);
			}
		}
		catch (ClassCastException | ArrayIndexOutOfBoundsException e)
		{
			throw new JPISException(-6012, "Invalid sites list of the volumes : " + e.getMessage());
		}
	}

	/**
	 * Deletes a local work file; a file that is not there is no error.
	 */
	public static void deleteFile(String FileName)
	{
		// The result of delete is not checked, so a file that cannot be deleted is not reported
		// either.
		new File(FileName).delete();
	}
}
