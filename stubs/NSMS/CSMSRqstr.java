// Stand-in for the storage server (SMS) client. No server is reached: each requester does the
// storage server's work on a local folder, <root>/<address>_<port>, the root being the system
// property ISPack.sms.root (default target/sms). In that folder every sub-folder is a volume
// label holding that label's files, and the sites' registration files lie at the top. Every call
// answers 0 on success, or a non-zero status with the reason in m_errStr; the statuses are
// numbered as the callers read them (2: the file is not there, 80: the file is already there).
package NSMS;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import com.newgen.niplj.codec.pdf.PDF;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class CSMSRqstr
{
	private static final int SMS_FILE_NOT_FOUND = 2;
	private static final int SMS_PATH_NOT_FOUND = 3;
	private static final int SMS_NOT_CONNECTED = 6;
	private static final int SMS_END_OF_FILE = 38;
	private static final int SMS_FILE_EXISTS = 80;
	private static final int SMS_INVALID_PARAMETER = 87;
	private static final int SMS_IO_ERROR = 1117;

	public String m_errStr = "";

	private String m_strAddress;
	private int m_nPort;
	// Folder of the connected server; null while not connected
	private File m_fServer;

	// Picks the folder of the server at strAddress and sPort. Nothing goes over a network, so the
	// encoding, time-out, read interval, retries and log flag have nothing to govern.
	public int Connect(String strAddress, short sPort, String strEncoding, int nTimeOut, int nReadInterval, int nRetries, boolean bLog)
	{
		if (strAddress == null || strAddress.trim().length() == 0)
			return fail(SMS_INVALID_PARAMETER, "No SMS address given");
		m_strAddress = strAddress.trim();
		m_nPort = sPort & 0xFFFF;
		m_fServer = new File(System.getProperty("ISPack.sms.root", "target/sms"), m_strAddress + "_" + m_nPort);
		return 0;
	}

	// Disconnecting a requester that is not connected is no error: the callers' cleanup does so
	public int Disconnect()
	{
		m_fServer = null;
		return 0;
	}

	// Writes m_nSize bytes of arrData at m_nOffset, growing the file as needed; the open mode
	// says whether the file must be new, is emptied first, or must be there already.
	public int WriteFile(CSMSFileStruct SMSFile, byte[] arrData)
	{
		if (m_fServer == null)
			return notConnected();
		if (SMSFile.m_nOffset < 0 || SMSFile.m_nSize < 0 || SMSFile.m_nSize > arrData.length)
			return fail(SMS_INVALID_PARAMETER, "Invalid offset or size for " + SMSFile.m_sFileName);
		File f = fileOf(SMSFile.m_sVolName, SMSFile.m_sFileName);
		int nDisposition = SMSFile.m_nOpenMode >>> 16;
		if (nDisposition == 1 && f.exists())
			return fail(SMS_FILE_EXISTS, "File already exists " + SMSFile.m_sFileName);
		if (nDisposition == 3 && !f.isFile())
			return fail(SMS_FILE_NOT_FOUND, "File not found " + SMSFile.m_sFileName);
		f.getParentFile().mkdirs();
		try (RandomAccessFile Out = new RandomAccessFile(f, "rw"))
		{
			if (nDisposition == 2)
				Out.setLength(0);
			Out.seek(SMSFile.m_nOffset);
			Out.write(arrData, 0, SMSFile.m_nSize);
		}
		catch (IOException e)
		{
			return fail(SMS_IO_ERROR, "Unable to write " + SMSFile.m_sFileName + " : " + e.getMessage());
		}
		return 0;
	}

	// Reads m_nSize bytes from m_nOffset into arrData. A read that starts inside the file but runs
	// past its end fills only what the file holds (a volume block header is read with the largest
	// header size); one that starts at or past the end fails.
	public int ReadFile(CSMSFileStruct SMSFile, byte[] arrData)
	{
		if (m_fServer == null)
			return notConnected();
		if (SMSFile.m_nOffset < 0 || SMSFile.m_nSize < 0 || SMSFile.m_nSize > arrData.length)
			return fail(SMS_INVALID_PARAMETER, "Invalid offset or size for " + SMSFile.m_sFileName);
		File f = fileOf(SMSFile.m_sVolName, SMSFile.m_sFileName);
		if (!f.isFile())
			return fail(SMS_FILE_NOT_FOUND, "File not found " + SMSFile.m_sFileName);
		try (RandomAccessFile In = new RandomAccessFile(f, "r"))
		{
			if (SMSFile.m_nSize > 0 && SMSFile.m_nOffset >= In.length())
				return fail(SMS_END_OF_FILE, "Read past the end of " + SMSFile.m_sFileName + " at " + SMSFile.m_nOffset);
			In.seek(SMSFile.m_nOffset);
			int nRead = 0;
			while (nRead < SMSFile.m_nSize)
			{
				int n = In.read(arrData, nRead, SMSFile.m_nSize - nRead);
				if (n < 0)
					break;
				nRead += n;
			}
		}
		catch (IOException e)
		{
			return fail(SMS_IO_ERROR, "Unable to read " + SMSFile.m_sFileName + " : " + e.getMessage());
		}
		return 0;
	}

	// Puts the file SrcFile at DestFile, also across labels. A source opened with mode 8 is left
	// in place: the callers that move a volume block open it so and delete the old file once the
	// Jts server has recorded the move, and the copy when it refuses, so that one whole copy is
	// always there. Any other source is renamed, as compaction's temporary file takes the place
	// of the block file.
	public int MoveFile(CSMSFileStruct SrcFile, CSMSFileStruct DestFile)
	{
		if (m_fServer == null)
			return notConnected();
		File fSrc = fileOf(SrcFile.m_sVolName, SrcFile.m_sFileName);
		File fDest = fileOf(DestFile.m_sVolName, DestFile.m_sFileName);
		if (!fSrc.isFile())
			return fail(SMS_FILE_NOT_FOUND, "File not found " + SrcFile.m_sFileName);
		if (fDest.exists())
			return fail(SMS_FILE_EXISTS, "File already exists " + DestFile.m_sFileName);
		fDest.getParentFile().mkdirs();
		try
		{
			if (SrcFile.m_nOpenMode == 8)
				Files.copy(fSrc.toPath(), fDest.toPath());
			else
				Files.move(fSrc.toPath(), fDest.toPath());
		}
		catch (IOException e)
		{
			return fail(SMS_IO_ERROR, "Unable to move " + SrcFile.m_sFileName + " : " + e.getMessage());
		}
		return 0;
	}

	// Copies SrcFile's m_nSize bytes from its m_nOffset to DestFile's m_nOffset, opened by its
	// own mode
	public int CopyFileChunk(CSMSFileStruct SrcFile, CSMSFileStruct DestFile)
	{
		byte[] arrData = new byte[Math.max(SrcFile.m_nSize, 0)];
		int nStat = ReadFile(SrcFile, arrData);
		if (nStat != 0)
			return nStat;
		return WriteFile(DestFile, arrData);
	}

	public int DeleteFile(CSMSFileStruct SMSFile)
	{
		if (m_fServer == null)
			return notConnected();
		File f = fileOf(SMSFile.m_sVolName, SMSFile.m_sFileName);
		if (!f.isFile())
			return fail(SMS_FILE_NOT_FOUND, "File not found " + SMSFile.m_sFileName);
		if (!f.delete())
			return fail(SMS_IO_ERROR, "Unable to delete " + SMSFile.m_sFileName);
		return 0;
	}

	// As DeleteFile, but a file that is not there counts as deleted: the callers delete a block's
	// per-document files whether or not the block has any.
	public int DeleteFile_Comp(CSMSFileStruct SMSFile)
	{
		if (m_fServer == null)
			return notConnected();
		File f = fileOf(SMSFile.m_sVolName, SMSFile.m_sFileName);
		if (f.isFile() && !f.delete())
			return fail(SMS_IO_ERROR, "Unable to delete " + SMSFile.m_sFileName);
		return 0;
	}

	// Fills FileSize with the length of the file in bytes
	public int GetFileSize(CSMSFileStruct SMSFile, JPDBInteger FileSize)
	{
		if (m_fServer == null)
			return notConnected();
		File f = fileOf(SMSFile.m_sVolName, SMSFile.m_sFileName);
		if (!f.isFile())
			return fail(SMS_FILE_NOT_FOUND, "File not found " + SMSFile.m_sFileName);
		FileSize.value = (int) f.length();
		return 0;
	}

	// Writes page sPageNo (from 1) of the TIFF at m_nOffset/m_nSize of the file to Buf as a TIFF.
	// The callers pass 0 for sOption, and it changes nothing here.
	public int FetchPage(CSMSFileStruct SMSFile, short sPageNo, short sOption, ByteArrayOutputStream Buf)
	{
		return FetchPageRange(SMSFile, sPageNo, sPageNo, Buf);
	}

	// Writes pages sStartPageNo..sEndPageNo (from 1) of the TIFF at m_nOffset/m_nSize of the file
	// to Buf as one multi-page TIFF
	public int FetchPageRange(CSMSFileStruct SMSFile, short sStartPageNo, short sEndPageNo, ByteArrayOutputStream Buf)
	{
		if (sStartPageNo > sEndPageNo)
			return fail(SMS_INVALID_PARAMETER, "Invalid page range " + sStartPageNo + " to " + sEndPageNo);
		byte[] arrDoc = new byte[Math.max(SMSFile.m_nSize, 0)];
		int nStat = ReadFile(SMSFile, arrDoc);
		if (nStat != 0)
			return nStat;
		// The image library reads files, so the document goes to a temporary file first
		File fDoc = null;
		File fRange = null;
		File fPage = null;
		try
		{
			fDoc = File.createTempFile("smsdoc", ".tif");
			Files.write(fDoc.toPath(), arrDoc);
			fRange = File.createTempFile("smsrange", ".tif");
			fPage = File.createTempFile("smspage", ".tif");
			for (int nPage = sStartPageNo; nPage <= sEndPageNo; nPage++)
			{
				ByteArrayOutputStream Page = new ByteArrayOutputStream();
				Tif6.retrieveTif6Page(fDoc.getPath(), nPage, Page);
				if (nPage == sStartPageNo)
				{
					Files.write(fRange.toPath(), Page.toByteArray());
				}
				else
				{
					Files.write(fPage.toPath(), Page.toByteArray());
					Tif6.appendTif6IntoTif6(fPage.getPath(), fRange.getPath());
				}
			}
			Buf.write(Files.readAllBytes(fRange.toPath()));
		}
		catch (NGIMException e)
		{
			return fail(e.getErrorCode(), e.getMessage());
		}
		catch (IOException | IllegalAccessException e)
		{
			return fail(SMS_IO_ERROR, "Unable to build the pages : " + e.getMessage());
		}
		finally
		{
			for (File f : new File[] { fDoc, fRange, fPage })
				if (f != null)
					f.delete();
		}
		return 0;
	}

	// Writes page sPageNo (from 1) of the PDF at m_nOffset/m_nSize of the file to Buf as a PDF.
	// The callers pass 0 for sOption, and it changes nothing here.
	public int FetchPdfPage(CSMSFileStruct SMSFile, short sPageNo, short sOption, ByteArrayOutputStream Buf)
	{
		byte[] arrDoc = new byte[Math.max(SMSFile.m_nSize, 0)];
		int nStat = ReadFile(SMSFile, arrDoc);
		if (nStat != 0)
			return nStat;
		try
		{
			PDF.getPDFInReadMode(arrDoc, null).extractPage(sPageNo, Buf);
		}
		catch (NGIMException e)
		{
			return fail(e.getErrorCode(), e.getMessage());
		}
		return 0;
	}

	// Adds an SMSVolumeInfo to VolList for each label on the server, by name, and puts their
	// count in NoOfVol. A server that has never been written to has none.
	@SuppressWarnings("unchecked")
	public int GetVolumeList(JPDBShort NoOfVol, Vector VolList)
	{
		if (m_fServer == null)
			return notConnected();
		String[] arrLabels = labels();
		for (String strLabel : arrLabels)
		{
			SMSVolumeInfo Info = new SMSVolumeInfo();
			Info.label = strLabel;
			VolList.addElement(Info);
		}
		NoOfVol.value = (short) arrLabels.length;
		return 0;
	}

	// Fills DiskPath with the folder on the server's disk that VolInfo.label names: a label, or a
	// volume block path "SMS:<LABEL>\<folders>", the folder then ending in a separator so that a
	// file name can follow. Status 3 if the server has no such label.
	public int GetCompleteVolumeInfo(SMSVolumeInfo VolInfo, JPDBString DiskPath)
	{
		if (m_fServer == null)
			return notConnected();
		String[] arrPath = splitVolumePath(VolInfo.label);
		if (!new File(m_fServer, arrPath[0]).isDirectory())
			return fail(SMS_PATH_NOT_FOUND, "Label " + arrPath[0] + " not found on SMS");
		DiskPath.value = fileOf(arrPath[0], arrPath[1]).getAbsolutePath() + File.separator;
		return 0;
	}

	// Keeps a site's registration data in the file strFileName of the server, replacing any
	public int SetSiterecoveryInfo(String strFileName, byte[] arrData)
	{
		if (m_fServer == null)
			return notConnected();
		m_fServer.mkdirs();
		try
		{
			Files.write(new File(m_fServer, strFileName).toPath(), arrData);
		}
		catch (IOException e)
		{
			return fail(SMS_IO_ERROR, "Unable to write " + strFileName + " : " + e.getMessage());
		}
		return 0;
	}

	// Returns a site's registration data, with the status in Stat (2 if the site never
	// registered on this server), or null on failure
	public byte[] GetSiterecoveryInfo(String strFileName, JPDBInteger Stat)
	{
		if (m_fServer == null)
		{
			Stat.value = notConnected();
			return null;
		}
		File f = new File(m_fServer, strFileName);
		if (!f.isFile())
		{
			Stat.value = fail(SMS_FILE_NOT_FOUND, "File not found " + strFileName);
			return null;
		}
		try
		{
			byte[] arrData = Files.readAllBytes(f.toPath());
			Stat.value = 0;
			return arrData;
		}
		catch (IOException e)
		{
			Stat.value = fail(SMS_IO_ERROR, "Unable to read " + strFileName + " : " + e.getMessage());
			return null;
		}
	}

	// Fills IniDetails with the server's settings as ini text: its address, port and folder,
	// and the disk folder of each label
	public int GetServerIni(JPDBString IniDetails)
	{
		if (m_fServer == null)
			return notConnected();
		StringBuilder Ini = new StringBuilder();
		Ini.append("[Server]\r\n");
		Ini.append("Address=").append(m_strAddress).append("\r\n");
		Ini.append("Port=").append(m_nPort).append("\r\n");
		Ini.append("Folder=").append(m_fServer.getAbsolutePath()).append("\r\n");
		Ini.append("[Labels]\r\n");
		for (String strLabel : labels())
			Ini.append(strLabel).append('=').append(new File(m_fServer, strLabel).getAbsolutePath()).append("\r\n");
		IniDetails.value = Ini.toString();
		return 0;
	}

	// Looks for each volume block file of PNList (SMSFileInfo) on the server and puts those that
	// are missing in FileList, file name to volume block path; TotalNoOfRecords gets their count.
	@SuppressWarnings("unchecked")
	public int GetPNList(Vector PNList, JPDBShort TotalNoOfRecords, HashMap FileList)
	{
		if (m_fServer == null)
			return notConnected();
		short sMissing = 0;
		for (Object Entry : PNList)
		{
			SMSFileInfo Info = (SMSFileInfo) Entry;
			String[] arrPath = splitVolumePath(Info.pnPath);
			if (!fileOf(arrPath[0], arrPath[1] + "/" + Info.pnName).isFile())
			{
				FileList.put(Info.pnName, Info.pnPath);
				sMissing++;
			}
		}
		TotalNoOfRecords.value = sMissing;
		return 0;
	}

	private int fail(int nStat, String strMsg)
	{
		m_errStr = strMsg;
		return nStat;
	}

	private int notConnected()
	{
		return fail(SMS_NOT_CONNECTED, "Not connected to SMS");
	}

	// The file strFileName of the label strLabel, both '\' and '/' separating folders
	private File fileOf(String strLabel, String strFileName)
	{
		File f = new File(m_fServer, strLabel);
		for (String strPart : strFileName.split("[\\\\/]"))
		{
			if (strPart.length() > 0)
				f = new File(f, strPart);
		}
		return f;
	}

	// The labels present: the sub-folders of the server's folder, by name
	private String[] labels()
	{
		String[] arrLabels = m_fServer.list((fDir, strName) -> new File(fDir, strName).isDirectory());
		if (arrLabels == null)
			return new String[0];
		Arrays.sort(arrLabels);
		return arrLabels;
	}

	// Splits "SMS:<LABEL>\<folders>" (the "SMS:" may be left out) into the label and the folders
	private static String[] splitVolumePath(String strPath)
	{
		String str = strPath;
		if (str.regionMatches(true, 0, "SMS:", 0, 4))
			str = str.substring(4);
		int nSep = 0;
		while (nSep < str.length() && str.charAt(nSep) != '\\' && str.charAt(nSep) != '/')
			nSep++;
		return new String[] { str.substring(0, nSep), nSep < str.length() ? str.substring(nSep + 1) : "" };
	}
}
