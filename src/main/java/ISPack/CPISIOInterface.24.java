package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

/**
 * Image server I/O interface to the remote SMS.
 */
public class CPISIOInterface extends Object implements JPISErrors,
		JPISConstants, SMSfOpenMode
{
	// Fetches a range of pages of a document from the remote SMS on the given site,
	// falling back to the archive SMS when the file is not present there.
	//
	protected static void ISGetPage_MT(JPISIsIndex IsIndex, short SiteId,
			String SiteAddress, short PortId, int VolBlockId, 
			String VolBlockPath, int DocSize, int DocOffset, int StartPageNo, int EndPageNo,
			ByteArrayOutputStream Buf, short OldVolumeId, short DiskId,String Version)
									throws JPISException
	{
		// Only time1 to time5 and endtime are set. They feed the time log alone and do not affect
		// the result.
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;

		time1 = System.currentTimeMillis();
	
		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISGetPage_MT = After entering ISGetPage_MT:\r\n"
				+ "\t<VolumeId>"
				+ IsIndex.m_sVolumeId
				+ "</VolumeId> <VolBlockId>"
				+ VolBlockId
				+ "</VolBlockId> <SiteId>"
				+ SiteId
				+ "</SiteId> <DocIndex>"
				+ IsIndex.m_nDocIndex
				+ "</DocIndex> <StartPageNo>"
				+ StartPageNo
				+ "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
		}
				
		String message = null;

		// Construct the image file name.
		//
		JPDBString ImgFileName = new JPDBString();
		
		CSMSRqstr hRemote = null;
		try
		{
			// A false return here means the volume, block, site, disk and version could not be
			// turned into a file name, and it is reported as -6001.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId,SiteId, OldVolumeId, DiskId, Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/BuildImageFileName","Conversion failed while building Image File Name",
						false, null);
				message = "ISGetPage_MT/BuildImageFileName : "
						+ "Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}
		
			// Strip off the SMS label from the SMS path.
			//
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
					SMSFilePath);
			// Any non-zero result from splitting the path is treated as a bad label length and
			// also uses code -6001.
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"ISGetPage_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISGetPage_MT/ProcessSMSPath : "
						+ "Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			
			// Append the image file name to SMS file path to get the complete
			// path.
			//
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			// Initialize file attributes.
			//
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
					196610);

			// Offset and size pick this document's bytes out of the volume block file, so the page
			// range is read relative to this slice.
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = DocSize;

			int SMSStat;

			
			// Initialize connection to the remote SMS on given site.
			//
			hRemote = new CSMSRqstr();
			time3 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n"
						+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}
 
 			ISConnectToRemoteSMS_MT(hRemote, SiteAddress, PortId, false, null); 
			
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n"
						+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}
			
			// Read the document from the SMS.
			//
			time4 = System.currentTimeMillis();
			try
			{
				
				// Page numbers are narrowed to short here, so values outside -32768..32767 wrap
				// before they reach the SMS.
				SMSStat = hRemote.FetchPageRange(SMSFile, (short)StartPageNo,(short) EndPageNo, Buf);
				if (SMSStat != 0)
				{
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
							+ "\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId> <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat + "</SMSStat>" );
					}
					
					CPISGeneral.ErrorLog_MT(1, SMSStat,
							"ISGetPage_MT/FetchPageRange", hRemote.m_errStr,false, null);
					
					message = "ISGetPage_MT/FetchPageRange : "
							+ hRemote.m_errStr;
					// The primary connection is closed before the fallback so the same requester
					// object can be reconnected to the archive SMS.
					ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
					
					// File not present on this SMS: try the archive SMS if configured.
					if (SMSStat == 2)
					{
						String archiveFlag = ""; 
						String archiveIP = "";
						String archivePort = "";
						archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");

						// Only the exact text "true", in any letter case, enables the archive
						// fallback. Any other value, or no value, leaves the status-2 failure to
						// be thrown below.
						if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) {
							archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
							archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
							// The archive port comes from the SMS ini setting. If that value is
							// missing or not a short number, Short.valueOf throws, and the outer
							// catch (Exception) reports it as code -1000.
							ISConnectToRemoteSMS_MT(hRemote, archiveIP, Short.valueOf(archivePort).shortValue(), false, null); 
							// The archive fetch reuses the same file attributes, offset, size and
							// page range, and writes into the same Buf as the failed primary
							// fetch.
							SMSStat = hRemote.FetchPageRange(SMSFile, (short)StartPageNo,(short) EndPageNo, Buf);
							if (SMSStat != 0) {
								
								if (CImageServer.DebugLog.isDebugEnabled()) {
									CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
										+ "\t<VolumeId>" + IsIndex.m_sVolumeId
										+ "</VolumeId> <VolBlockId>"
										+ VolBlockId
										+ "</VolBlockId> <SiteId>"
										+ SiteId
										+ "</SiteId> <DocIndex>"
										+ IsIndex.m_nDocIndex
										+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat + "</SMSStat>" );
								}
								CPISGeneral.ErrorLog_MT(1, SMSStat,
										"ISGetPage_MT/FetchPage", hRemote.m_errStr,false, null);
								
								message = "ISGetPage_MT/FetchPageRange : "
										+ hRemote.m_errStr;
								ISDisconnectFromRemoteSMS_MT(hRemote, false, null); 
								throw new JPISException(SMSStat, message);
							}
						}
					}
					// This is reached with a non-zero status when the status was not 2, or when
					// the archive flag is not "true". The message still holds the primary server's
					// error text.
					if (SMSStat != 0)
						throw new JPISException(SMSStat, message);
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISGetPage_MT = Exception in FetchPageRange:\r\n"
							+ "\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>" + VolBlockId
							+ "</VolBlockId> <SiteId>" + SiteId
							+ "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
							+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
				}
				
				CPISGeneral.ErrorLog_MT(3, -6018,
						"ISGetPage_MT",
						"Not enough memory available while fetching pages from SMS", false, null, ISExcep);
				// Disconnect from the remote SMS.
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
				message = "ISGetPage_MT : "
						+ "Not enough memory available while fetching pages from SMS";
				throw new JPISException(-6018, message);

			}
			time5 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPage_MT = After FetchPageRange:\r\n"
						+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}			
			// Disconnect from the remote SMS.
			ISDisconnectFromRemoteSMS_MT(hRemote, false, null); 
			endtime = System.currentTimeMillis();

			// The time log columns are, in order: parameter setup, preparing to connect,
			// connecting, fetching, disconnecting, then the total. Each is a millisecond
			// difference between the stamps taken above.
			if (CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken for DocOffset: " + DocOffset
						+ " and VolBlockId: " + VolBlockId
						+ " in ISGetPage_MT" + "\t\t" + (time2 - time1) + "\t" // time
						// for
						// parameter
						// manipulation
						+ (time3 - time2) + "\t" // total time to - prepare for
						// ISconnectToRemoteSMS_MT
						+ (time4 - time3) + "\t" // time to execute
						// ISconnectToRemoteSMS_MT
						+ (time5 - time4) + "\t" // time to execute FetchPageRange
						+ (endtime - time5) // time to execute
						// ISDisconnectFromRemoteSMS_MT
						+ "\tTotal Time :: " + (endtime - time1);
				CPISGeneral.ErrorLog_MT(0, 0,
						"ISGetPage_MT", TimeMessage, false, null);
			}
			if (CImageServer.DebugLog.isDebugEnabled()) { 
				CImageServer.DebugLog.debug("ISGetPage_MT = Before returning from ISGetPage_MT:\r\n"
					+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
					+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}					
			// Pages are returned through Buf, and the method reports failures only by throwing
			// JPISException.
			return;
		}
		catch (Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null, e);
			message = "ISGetPage_MT/Exception : " + e.getMessage();
			// if any exception occurs disconnect from SMS
			if (hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null, er);
			message = "ISGetPage_MT/Error : " + er.getMessage();
			if (hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
			
			throw new JPISException(JtsCode, message);
		}
	}
}
