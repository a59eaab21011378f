package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Static helpers that store one image document on a home site's storage, as a fixed-size recovery
 * header followed by the document bytes.
 */
public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{
	
	/**
	 * Writes Buf to the remote SMS file named by VolBlockPath plus the built image file name. The
	 * header goes at DocOffset and the document directly after it. Any failure reaches the caller
	 * as a JPISException with code -1000, because the outer catch wraps the specific codes thrown
	 * inside the try.
	 */
	protected static void ISAddDocFromBuffer1_MT(short VolumeId,
			short HomeSite,
			int VolBlockId,
			String VolBlockPath,
			JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo,
			byte[] Buf,
			int DocOffset,
			String HomeAdd,
			short HomePort,
			String Version) throws JPISException
	{
		/* Add image document to a home
		   site */
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		// Filled in by BuildImageFileName, and appended later to the volume block directory taken
		// from VolBlockPath.
		JPDBString ImgFileName = new JPDBString();

		try
		{
			/* Construct the storage file name */
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,
					(short)0, (short)0,Version,ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Conversion failed while building Image File name",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Conversion failed while building "+
								"Image File name";
				throw new JPISException(-6001,message);
			}

			/* Parse the SMS string into label and filename */
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status means VolBlockPath could not be split into a label and a file
			// path. Nothing has been connected yet, so no disconnect is needed.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,
					SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Invalid SMS label length", false, null);
				message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			/* Append image file name to the corresponding
			   volume block directory */
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			/* Get the size of the buffer */
			int lWriteOffset = DocOffset;
			// The size recorded in DocInfo must equal Buf's length; the check below enforces this
			// before anything is written.
			int lDocSize = DocInfo.m_nDocSize;
			/* Size of the recovery header written before the document */
			int lRecoverSize = 965;

			/* Convert the recovery information to
			   a ByteArray to write to SMS */
			byte recData[];
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				// The on-disk layout depends on the header being exactly lRecoverSize bytes. Any
				// other length would overlap the document or leave a gap, so it is rejected with
				// -6001.
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,
							-6001,"ISAddDocFromBuffer1_MT",
							"Recovery info data not build properly",false, null);
					message =
							"ISAddDocFromBuffer1_MT : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6012,
						"ISAddDocFromBuffer1_MT",
						"Exception occured while building recovery info data "+
								ISExcep.getMessage(),
						false, null,ISExcep);
				message =
						"ISAddDocFromBuffer1_MT : Exception occured while building "+
								"recovery info data "+
								ISExcep.getMessage();
				throw new JPISException(
						-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6020,
						"ISAddDocFromBuffer1_MT",
						"Null values while parsing recovery info",
						false, null,e);
				message =
						"ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020,
						message);
			}
			/* Make sure the size of the document buffer or file
		   passed to this method is same as that passed
		   to the entry method. */
			if (lDocSize != Array.getLength(Buf))
			{
				CPISGeneral.ErrorLog_MT(4,
						-7000,
						"ISAddDocFromBuffer1_MT",
						"Size of Buffer to be added has been changed during operation",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Size of Buffer to be added has been "+
								"changed during operation";
				throw new JPISException(
						-7000,message);
			}

			/* Open the SMS file */
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
					196610);

			/* Connect to the remote SMS */
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);

			/* Seek past the recovery header and write the data */
			lWriteOffset += lRecoverSize;
			SMSFile.m_nOffset = lWriteOffset;

			SMSFile.m_nSize=lDocSize;
			// The document is written before the header, so a failure here leaves the header slot
			// at DocOffset unwritten.
			int SMSStat = hRemoteSMS.WriteFile(SMSFile,Buf);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess +" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				CPISGeneral.ErrorLog_MT(1,SMSStat,
						"ISAddDocFromBuffer1_MT/WriteFile",
						mess, false, null);
				message = "ISAddDocFromBuffer1_MT : "+mess;
				throw new JPISException(SMSStat,message);
			}

			/* Write the recovery data buffer (Document properties) */
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess +" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				CPISGeneral.ErrorLog_MT(1,SMSStat,
						"ISAddDocFromBuffer1_MT/WriteFile",
						mess, false, null);
				message = "ISAddDocFromBuffer1_MT : "+mess;
				throw new JPISException(SMSStat,message);
			}
			// Only reached when both writes returned 0.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
		}
		catch(java.lang.Exception e)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Exception",
					e.getMessage(), false, null,e);
			message = "ISAddDocFromBuffer1_MT/Exception : "
					+e.getMessage();

			// Null means the failure came before the connection was created, so there is nothing
			// to close.
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
		catch(java.lang.Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Error",
					er.getMessage(), false, null,er);
			message = "ISAddDocFromBuffer1_MT/Error : "
					+er.getMessage();

			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
	}

	//overload that stores the document through a CPISClient for SMS types above 1
	protected static void ISAddDocFromBuffer1_MT(short VolumeId,
			short HomeSite,
			int VolBlockId,
			String VolBlockPath,
			JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo,
			byte[] Buf,
			int DocOffset,
			String HomeAdd,
			short HomePort,
			String Version, String cabinetName, short SMSType,JtsImgSrvr JtsIsrvr) throws JPISException
	{
		/* Add image document to a home
		   site */
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		// These timing values are declared and initialised to 0 only; nothing below reads or
		// updates them.
		long time1 = 0,time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
		try
		{
			/* Construct the storage file name */
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,
					(short)0, (short)0,Version,ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Conversion failed while building Image File name",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Conversion failed while building "+
								"Image File name";
				throw new JPISException(-6001,message);
			}

			/* Parse the SMS string into label and filename */
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,
					SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Invalid SMS label length", false, null);
				message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			/* Append image file name to the corresponding
			   volume block directory */
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			/* Get the size of the buffer */
			int lWriteOffset = DocOffset;
			int lDocSize = DocInfo.m_nDocSize;
			/* Size of the recovery header written before the document */
			int lRecoverSize = 965;

			/* Convert the recovery information to
			   a ByteArray to write to SMS */
			byte recData[];
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,
							-6001,"ISAddDocFromBuffer1_MT",
							"Recovery info data not build properly",false, null);
					message =
							"ISAddDocFromBuffer1_MT : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6012,
						"ISAddDocFromBuffer1_MT",
						"Exception occured while building recovery info data "+
								ISExcep.getMessage(),
						false, null,ISExcep);
				message =
						"ISAddDocFromBuffer1_MT : Exception occured while building "+
								"recovery info data "+
								ISExcep.getMessage();
				throw new JPISException(
						-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6020,
						"ISAddDocFromBuffer1_MT",
						"Null values while parsing recovery info",
						false, null,e);
				message =
						"ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020,
						message);
			}
			/* Make sure the size of the document buffer or file
		   passed to this method is same as that passed
		   to the entry method. */
			if (lDocSize != Array.getLength(Buf))
			{
				CPISGeneral.ErrorLog_MT(4,
						-7000,
						"ISAddDocFromBuffer1_MT",
						"Size of Buffer to be added has been changed during operation",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Size of Buffer to be added has been "+
								"changed during operation";
				throw new JPISException(
						-7000,message);
			}
			// For client-based storage the header and the image become two separately named
			// objects. Each name is the cabinet, the file path and a byte offset, joined by
			// underscores.
			if(SMSType > 1 )
			{
				CPISClient iISClient = CPISClient.get(SMSType);
				// lWriteOffset still equals DocOffset at this point. The header name therefore
				// ends in DocOffset and the image name in DocOffset plus 965. For example, with
				// DocOffset 1000 the names end "_1000" and "_1965".
				String strDestDocHeaderFileName = cabinetName+"_"+ SMSFilePath.value+"_"+lWriteOffset;
				String strDestDocImageFileName = cabinetName+"_"+ SMSFilePath.value+"_"+(lWriteOffset+lRecoverSize);
				String volLabel = SMSLabel.value;
				// No CSMSRqstr is created on this path, so the catch blocks below find hRemoteSMS
				// null and skip the disconnect.
				iISClient.addDocument(Buf, HomeSite, recData, strDestDocImageFileName,strDestDocHeaderFileName, volLabel,cabinetName,JtsIsrvr,VolumeId,VolBlockId,lDocSize, -1);
			}
			else
			{
				/* Open the SMS file */
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				// The size is set to the document length for the first write. It is changed to the
				// header size before the second write.
				SMSFile.m_nSize = lDocSize;
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610);

				/* Seek past the recovery header and write the data */
				lWriteOffset += lRecoverSize;


				int SMSStat;
				// Seek past the header slot, the same offset arithmetic as in the overload above.
				SMSFile.m_nOffset = lWriteOffset;

				/* Connect to the remote SMS */
				hRemoteSMS = new CSMSRqstr();
				// The connection is made only after the file attributes and offset are set. An
				// exception from the connect still reaches the catch blocks, because hRemoteSMS is
				// already non-null.
				ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);
				SMSStat = hRemoteSMS.WriteFile(SMSFile,Buf);
				if(SMSStat != 0)
				{
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess +" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					CPISGeneral.ErrorLog_MT(1,SMSStat,
							"ISAddDocFromBuffer1_MT/WriteFile",
							mess, false, null);
					message = "ISAddDocFromBuffer1_MT : "+mess;
					throw new JPISException(SMSStat,message);
				}
				/* Write the recovery data buffer (Document properties) */
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
				SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
				if(SMSStat != 0)
				{
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess +" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					CPISGeneral.ErrorLog_MT(1,SMSStat,
							"ISAddDocFromBuffer1_MT/WriteFile",
							mess, false, null);
					message = "ISAddDocFromBuffer1_MT : "+mess;
					throw new JPISException(SMSStat,message);
				}
				// Closes the connection on success. The failure paths above close it before
				// throwing.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
		}
		catch(java.lang.Exception e)
		{
			// Every failure inside the try, including the JPISExceptions thrown there with their
			// own codes, is reported to the caller as -1000.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Exception",
					e.getMessage(), false, null,e);
			message = "ISAddDocFromBuffer1_MT/Exception : "
					+e.getMessage();

			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
		catch(java.lang.Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Error",
					er.getMessage(), false, null,er);
			message = "ISAddDocFromBuffer1_MT/Error : "
					+er.getMessage();

			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
	}
}
