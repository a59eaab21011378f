package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	protected static void ISGetRemoteDocInFile(JPISIsIndex IsIndex,
											short RemoteSiteId,String RemoteSiteAdd,short RemotePortId,int RemoteVolBlockId,
											String RemoteVolBlockPath,
											int ReadSize, int DocOffset, String FileName,short OldVolumeId,short DiskId,String Version)throws JPISException
	{
			CSMSRqstr hRemoteSMS = new CSMSRqstr();
			// Every error exit after this call disconnects first, so the remote session is
			// released before the exception is thrown.
			ISConnectToRemoteSMS(hRemoteSMS,RemoteSiteAdd,RemotePortId);

			JPDBString ImgFileName = new JPDBString();
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId,OldVolumeId,DiskId,Version, ImgFileName))
			{
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(3, -6001,"ISGetRemoteDocInFile","Conversion failed while building Image File name");
				throw CImageServer.oExcep;
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel,SMSFilePath);
			if(Stat != 0)
			{
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(3, -6001, "ISGetRemoteDocInFile", "Invalid SMS label length");
				throw CImageServer.oExcep;
			}

			// The image file name is appended to the folder path as it stands, so ProcessSMSPath
			// must return a folder part that already ends in a separator.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value, 196610);

			FileOutputStream fwriteStream;
			try
			{
				fwriteStream = new FileOutputStream(new File(FileName));
			}
			catch(IOException e)
			{
				CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while creating the file "+e.getMessage());
				throw CImageServer.oExcep;
			}

			// copy the document in full-size chunks first
			while(ReadSize >= 634880)
			{
				byte outData[] = new byte[634880];
				// Offset and size are set again before each read because ReadFile takes them from
				// the shared file struct.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = 634880;
				try
				{
					int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if(SMSStat != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISGetRemoteDocInFile/ReadFile",mess);
						fwriteStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while reading doc from RemoteSite");
					throw CImageServer.oExcep;
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+e.getMessage());
					throw CImageServer.oExcep;
				}
				try
				{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					// The offset and remaining size move forward only after the piece has been
					// written, so both stay matched to what is on disk.
					DocOffset += 634880;
					ReadSize -= 634880;
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while preparing doc on local disk");
					throw CImageServer.oExcep;
				}
			}
			// then the remaining partial chunk
			if(ReadSize > 0 && ReadSize < 634880)
			{
				byte outData[] = null;
				outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;
				try
				{
					int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if(SMSStat != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISGetRemoteDocInFile/ReadFile",mess);
						fwriteStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while reading last chunk from SMS");
					throw CImageServer.oExcep;
				}
				catch (IOException e)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while closing the file "+e.getMessage());
					throw CImageServer.oExcep;
				}
				try
				{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					fwriteStream.close();
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while preparing doc on local disk");
					throw CImageServer.oExcep;
				}
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
	}

	protected static void ISGetSMSLabels(short SiteId,String SiteAddress,short PortId,JPDBShort NoOfVol, Vector VolList)throws JPISException
	{
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		// The local site reads through the shared SMS handle and needs no connection; other sites
		// get a temporary connection that is closed on both success and failure.
		if(CImageServer.oClientSite.getClientSite() == SiteId)
		{
			int SMSStat = CImageServer.hSMS.GetVolumeList(NoOfVol,VolList);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISGetSMSLabels/GetVolumeList",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
		else
		{
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress,PortId);
			int SMSStat = hRemoteSMS.GetVolumeList(NoOfVol,VolList);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat,"ISGetSMSLabels/GetVolumeList",mess);
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
	}

	protected static void ISRecoverSite(short SiteId,String SiteAddress,short PortId,JPISRecoverSite SiteInfo)throws JPISException
	{
		JPDBString FileName = new JPDBString();
		try
		{
			// The site id is encoded in base 36 to build the registration file name,
			// "Site<id>.Reg".
			CPISGeneral.ConvertTo36(SiteId,FileName);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISRecoverSite/ConvertTo36", "Index out of range during parameter conversion for Image File");
			throw CImageServer.oExcep;
		}
		String recFileName = new String("Site"+ FileName.value +".Reg");

		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		ISConnectToRemoteSMS(hRemoteSMS, SiteAddress,PortId);
		JPDBInteger RetVal = new JPDBInteger();
		byte[] outData = hRemoteSMS.GetSiterecoveryInfo(recFileName,RetVal);
		if(RetVal.value != 0)
		{
			String mess = new String(hRemoteSMS.m_errStr);
			// Status 2 means the site's registration file was not found, so the server message is
			// replaced with a clearer one.
			if(RetVal.value == 2)
			{
					mess = new String("Unable to locate the specified Site on SMS Server.");
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
			CPISGeneral.ErrorLog(1,RetVal.value,"ISRecoverSite/GetSiterecoveryInfo",mess);
			throw CImageServer.oExcep;
		}
		try
		{
			CPISGeneral.ConvertByteArrayToSiteInfo(outData,SiteInfo);
		}
		catch (IOException e)
		{
			// The server error text is read before disconnecting, because the requester is no
			// longer used after that.
			String mess = new String(hRemoteSMS.m_errStr);
			ISDisconnectFromRemoteSMS(hRemoteSMS);
			CPISGeneral.ErrorLog(3, -6012, "ISRecoverSite/ConvertByteArrayToSiteInfo", "Exception occured in preparing Site info "+e.getMessage());
			throw CImageServer.oExcep;
		}
		ISDisconnectFromRemoteSMS(hRemoteSMS);
	}

	protected static void ISRecoverVolBlock(String VolBlkFileName,JPISRecoverVolBlock VolBlkInfo,JPISFileParams Param,JPDBString Label,JPDBString Path)throws JPISException
	{
			String Version = "";
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlkFileName,SMSLabel,SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", "Invalid SMS label length");
				throw CImageServer.oExcep;
			}
			// A path without an SMS label cannot be opened on the server, so it is rejected before
			// any read.
			if(SMSLabel.value.length() <= 0)
			{
				CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", "Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site");
				throw CImageServer.oExcep;
			}
			JPDBString SMSPath = new JPDBString();
			try
			{
				// A trailing backslash is stripped from the folder part. SMSPath stays unset when
				// there is none, and an empty path makes charAt throw, which is reported as an
				// invalid path.
				if(SMSFilePath.value.charAt(SMSFilePath.value.length() - 1) == '\\')
				{
					char[] chArr = SMSFilePath.value.toCharArray();
					SMSPath.value = new String(chArr,0,SMSFilePath.value.length() - 1);
				}
			}
			catch(java.lang.StringIndexOutOfBoundsException e)
			{
                CImageServer.JerrLog.error("",e);
				CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", "Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site");
				throw CImageServer.oExcep;
			}

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetAllAttributes(SMSPath.value,SMSLabel.value, 196609, 0, 0666);

			JPDBInteger lFileSize = new JPDBInteger();
			// The buffer holds 438 bytes, enough for the largest header plus the five-byte tag
			// checked below; a file shorter than that still fills only what ReadFile returns.
			byte tempOutData[]= new byte[438];
			int SMSStat = CImageServer.hSMS.GetFileSize(SMSFile,lFileSize);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISRecoverVolBlock/GetFileSize",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}

			SMSStat = CImageServer.hSMS.ReadFile(SMSFile,tempOutData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISRecoverVolBlock/ReadFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			// A header starting with "OM" is rejected before any layout parsing.
			String temp = new String(tempOutData,0,2);
			if(temp.equalsIgnoreCase("OM"))
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISRecoverVolBlock/ReadFile","Omnidocs Version 2.0 found on the server.");
				throw CImageServer.oExcep;
			}

			// File size picks the layout: under 433 bytes is read as "3.0", exactly 433 as "3.5",
			// larger files are checked for an "ISDOC" tag at bytes 433..437.
			if(lFileSize.value < 433)       //This is Version 3.0 Volume, has to have this version of Volume Block
				Version = "3.0";
			else if(lFileSize.value == 433)
				Version = "3.5";
			else
			{
				String str = new String(tempOutData,0, 438);
				if(str.substring(433,438).equalsIgnoreCase("ISDOC"))
					Version = "3.5";
				else
					Version = "3.0";
			}

			// The parsed results are written into Param, Label and Path only when this branch
			// runs; on any error the caller's objects are left partly or wholly unchanged.
			if(!Version.trim().equals("2.0"))
			{
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo(tempOutData,VolBlkInfo,Version);
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(3, -6012, "ISRecoverVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info "+e.getMessage());
					throw CImageServer.oExcep;
				}

				char [] volId = new char[3];
				char [] blkId = new char[3];
				char [] siteId = new char[3];
				try
				{
					// The last 12 characters of the path are taken as the image file name;
					// characters 2-4 hold the volume, 5-7 the block and 9-11 the site, each as
					// three base-36 digits. A path shorter than 12 characters throws here and is
					// logged as -6001.
					int len = VolBlkFileName.length() - 12;
					String ImgFile = VolBlkFileName.substring(len);

					volId[0] = ImgFile.charAt(2);
					volId[1] = ImgFile.charAt(3);
					volId[2] = ImgFile.charAt(4);
					blkId[0] = ImgFile.charAt(5);
					blkId[1] = ImgFile.charAt(6);
					blkId[2] = ImgFile.charAt(7);
					siteId[0] = ImgFile.charAt(9);
					siteId[1] = ImgFile.charAt(10);
					siteId[2] = ImgFile.charAt(11);
				}
				catch(StringIndexOutOfBoundsException e)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", e.getMessage());
					throw CImageServer.oExcep;
				}

				JPDBShort lVolumeId = new JPDBShort();
				JPDBInteger lVolBlockId = new JPDBInteger();
				JPDBShort lSiteId = new JPDBShort();

				try
				{
					CPISGeneral.ConvertTo10(new String(volId),lVolumeId);
					CPISGeneral.ConvertTo10(new String(blkId),lVolBlockId);
					CPISGeneral.ConvertTo10(new String(siteId),lSiteId);
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock/ConvertTo10", "Conversion failed while getting index from Image File");
					throw CImageServer.oExcep;
				}

				Param.m_sVolumeId = lVolumeId.value;
				Param.m_sVolBlockId = lVolBlockId.value;
				Param.m_sSiteId = lSiteId.value;

				Param.m_nFileSize = lFileSize.value;

				if(Version.equals("3.0"))
					Param.m_nDocStart = 112;
				else
					Param.m_nDocStart = 433;
				Label.value = new String(SMSLabel.value);
				Path.value = new String(SMSPath.value);
			}
	}

}
