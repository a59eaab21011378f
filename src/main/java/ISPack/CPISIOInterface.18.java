package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	 * Copies a local file into a volume block image on a remote SMS, preceded by its recovery
	 * info, using a connection opened and closed within this call.
	 */
	protected void ISAddDoc1_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset, String HomeAdd, short HomePort, String Version) throws JPISException
	{
		CSMSRqstr 		hRemoteSMS = null;
		String			message = null;
		
		try{
			int lWriteOffset;
			int lDocSize;
			int lRecoverSize;
			
			/*** Build the name of the Image file ***/
			JPDBString ImgFileName = new JPDBString();
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", 
					"Conversion failed while building Image File name", false, null);
				message = "ISAddDoc1_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}
			
			/*** Build the SMS File path ***/
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", 
					"Invalid SMS label length", false, null);
				message = "ISAddDoc1_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			/*** get file size and Recovery Info ***/
			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;
			lRecoverSize = 965;

			byte[] recData = null;
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
				 
				// The recovery block must be exactly 965 bytes, because the body is placed at a
				// fixed 965-byte offset after it.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", 
						"Recovery info data not build properly", false, null);
					message = "ISAddDoc1_MT : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3, -6012, "ISAddDoc1_MT", 
					"Exception occured while building recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3, -6020, "ISAddDoc1_MT", 
					"Null values while parsing recovery info", false, null, e);
				message = "ISAddDoc1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020, message);
			}
			
			/*** Open the file for reading data from the file ***/
			File hFile = new File(FileName);
			FileInputStream freadStream;
			try
			{
				freadStream = new FileInputStream(hFile);
			}catch(FileNotFoundException ISExcep)
			{
					CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
							"File not found " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : File not found " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-7000, message);
			}
			// The size recorded in DocInfo must still match the file on disk; the chunk loop
			// trusts lDocSize and would otherwise read past the end or leave data behind.
			if(lDocSize != hFile.length()){
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
						"Size of File to be added has been changed during operation " + FileName, false, null);
				message = "ISAddDoc1_MT : Size of File to be added has been changed during operation " + FileName;
				throw new JPISException(-7000, message);
			}
				
			/*** SMS data ***/
			CSMSFileStruct		SMSFile = new CSMSFileStruct();
			int				SMSStat;
			String			mess;

			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
			
			/*** Connect to SMS ***/
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);
			// Document bytes start right after the recovery header, so the first chunk lands at
			// DocOffset + 965 and not at DocOffset.
			lWriteOffset += lRecoverSize;
			
			/*** Read data from the file in chunks and write into SMS ***/
			int	lStat;
			// Full 634880-byte chunks are written while at least that much remains; e.g. a
			// 1,500,000-byte document gives two full chunks (1,269,760 bytes) and leaves 230,240
			// for the tail write below.
			while(lDocSize >= 634880)
			{
				try{
					byte inData[] = new byte[634880];
					lStat = readDataFromFile(freadStream, inData);
					// A short read means the file no longer holds the expected bytes, so the
					// connection is dropped and the stream closed before the error is raised.
					if(lStat != 634880)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
						"Unable to read data from the File " + FileName, false, null);
						freadStream.close();
						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}
		
					/*** Write the data to SMS ***/
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;
					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						freadStream.close();
						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}
		
					lWriteOffset += 634880;
					lDocSize -= 634880;
				}catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", 
						"Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}

			}
			// Only the remainder below one chunk is written here; a document of size zero, or an
			// exact multiple of 634880, skips this block and writes no tail.
			if(lDocSize > 0 && lDocSize < 634880)
			{
				try{
					byte inData[] = new byte[lDocSize];
					lStat = readDataFromFile(freadStream, inData);
					if(lStat != lDocSize)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
						"Unable to read data from the File " + FileName, false, null);
						freadStream.close();						
						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}
					
					/*** Write the data to SMS ***/
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						freadStream.close();						
						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}
				}catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", 
						"Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
			}
			
			/*** Write the contents of the Recover Info ***/
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
				message = "ISAddDoc1_MT/WriteFile : " + mess;
				throw new JPISException(SMSStat, message);
			}
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			try{
				freadStream.close();
			}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", 
						"Exception occured while closing the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
						message = "ISAddDoc1_MT : Exception occured while closing the file " + FileName + " " + ISExcep.getMessage();
						throw new JPISException(-6012, message);
			}
		}catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISAddDoc1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISAddDoc1_MT/Exception : " + e.getMessage();
			// Disconnect runs again here even when an inner branch has already disconnected before
			// throwing.
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISAddDoc1_MT/Error", er.getMessage(), false, null, er);
			message = "ISAddDoc1_MT/Error : " + er.getMessage();
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Creates the image file for an intermediate volume block on the remote SMS and writes its
	 * version-specific header. A caller-supplied handle is used as given and is not closed on
	 * normal exit; a handle opened here is closed before returning.
	 */
	public static void ISCreateIntermediateVolBlock1_MT(short VolumeId, short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo, 
			CSMSRqstr hRemoteSMS, String RemoteSiteAdd, short PortId, int VolBlockId, String Version, boolean RepLogFlag, RandomAccessFile repLogFile) throws JPISException
	{
		CSMSRqstr	LhRemoteSMS = null;
		String		message = null;
		boolean		SMSCloseConFlag = false;
		
		try{
			/*** If the PortId is invalid, notify with an invalid argument error ***/
			if(PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Invalid PortId specified for SMS.", RepLogFlag, repLogFile);
				message = "Invalid PortId : " + PortId + " specified for SMS.";
				throw new JPISException(-6001, message);
			}
	
			/*** Parameter to connect to SMS is validated ***/
			if(hRemoteSMS == null && RemoteSiteAdd == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Invalid Socket Handle or Connection parameters to connect to SMS.", RepLogFlag, repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to SMS.";
				throw new JPISException(-6001, message);
			}
	
			if(hRemoteSMS == null)
			{
				try{
					LhRemoteSMS = new CSMSRqstr();
					ISConnectToRemoteSMS_MT(LhRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);
					// Marks that this method owns the connection and must disconnect it on every
					// exit path.
					SMSCloseConFlag = true;
				}catch(JPISException SMSExcep)
				{
					LhRemoteSMS = null;
					int SMSCode = SMSExcep.m_nError;
					CPISGeneral.ErrorLog_MT(1, SMSCode, "ISCreateIntermediateVolBlock1_MT", 
						SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
					message = SMSExcep.m_strMsg;
					throw new JPISException(SMSCode, message);
				}
			}
			else
				LhRemoteSMS = hRemoteSMS;
	
			/*** Create the Image file name for intermediate volume block ***/
			JPDBString ImgFileName = new JPDBString();
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Conversion failed while building Image File name", RepLogFlag, repLogFile);
				message = "Conversion failed while building Image File name";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
				throw new JPISException(-6001, message);
			}
			
			/*** Build the SMS File path ***/
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Invalid SMS label length", RepLogFlag, repLogFile);
				message = "Invalid SMS label length";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	
			/*** The recovery header length depends on the version ***/
			short VolBlockHeader;
			if(Version.trim().equals("3.0"))
				VolBlockHeader = 112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader = 433;
			else 
			{
				VolBlockHeader = 0;
			}		
	
			/*** When creating a version 2.0 Volume Block, No recovery info is recorded ***/
			if(!(Version.trim().equals("2.0")))
			{
				byte[] inData = null;
				try{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
							
					// The converted block info must match the header size chosen for the version,
					// since that size is also passed as the write length.
					if(Array.getLength(inData) != VolBlockHeader)
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
							"Recovery info data not build properly", RepLogFlag, repLogFile);
						message = "Recovery info data not build properly";
						if(SMSCloseConFlag)
							ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
						throw new JPISException(-6001, message);
					}
				}catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(3, -6012, "ISCreateIntermediateVolBlock1_MT", 
						"Exception occured while building recovery info data " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
					message = "Exception occured while building recovery info data " + ISExcep.getMessage();
					if(SMSCloseConFlag)
						ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
					throw new JPISException(-6012, message);
				}
		
				CSMSFileStruct		SMSImgFile = new CSMSFileStruct();
				int					SMSStat;
				String				mess;
				SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);
				
				/*** Create a file in SMS ***/
				SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);
				if(SMSStat != 0)
				{
					// Status 80 triggers one retry with a different open mode; any other nonzero
					// status fails at once.
					switch(SMSStat)
					{
						case 80:			SMSImgFile.m_nOpenMode = 196609;
											SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);
											if(SMSStat != 0)
											{
												mess = new String(LhRemoteSMS.m_errStr);
												CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", 
													mess, RepLogFlag, repLogFile);
												if(SMSCloseConFlag)
													ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
												message = mess;
												throw new JPISException(SMSStat, message);
											}
											break;
						default:			mess = new String(LhRemoteSMS.m_errStr);
											CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", 
												mess, RepLogFlag, repLogFile);
											if(SMSCloseConFlag)
												ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
											message = mess;
											throw new JPISException(SMSStat, message);
					}
				}
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
			}
		}catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISCreateIntermediateVolBlock1_MT/Exception : " + e.getMessage();
			// In this handler the connection is closed even when it was passed in by the caller,
			// unlike on the normal path.
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock1_MT/Error", er.getMessage(), false, null, er);
			message = "ISCreateIntermediateVolBlock1_MT/Error : " + er.getMessage();
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
	}
}
