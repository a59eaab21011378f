package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

/** <summary>
* Provides image I/O interface to clients
* </summary>
*/
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	* <summary>
	* Creates intermediate volume block images on request 
	* of individual servers or PIS objects.
	* </summary>
	* <param name="VolumeId">Volume Id of the image</param>
	* <param name="RepSite">Site Id where the logical volume block 
	* is to be created/updated</param>
	* <param name="RemoteVolBlockInfo">The structure 
	* containing details of the status of the 
	* Remote logical volume block</param>
	* <param name="RemoteSiteAdd">Address of the server 
	* for connecting to its SMS</param>
	* <param name="PortId">Port id of the SMS</param>
	* <param name="VolBlockId">Vol block Id whose recovery file 
	* is to be created</param>
	* <param name="Version">Version used for the image file name 
	* and the recovery data</param>
	* <exception>JPISException</exception>
	*/
	public static void ISCreateIntermediateVolBlock_MT(short VolumeId, 
						short RepSite, 
						JPISRecoverVolBlock RemoteVolBlockInfo, 
						String RemoteSiteAdd, 
						short PortId, 
						int VolBlockId, 
						String Version) throws JPISException
	{
		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT = "
				+ "After entering ISCreateIntermediateVolBlock_MT:\r\n\t"
				+ "<VolumeId>"
				+ VolumeId
				+ "</VolumeId>"
				+ " <VolBlockId>"
				+ VolBlockId
				+ "</VolBlockId>"
				+ " <SiteId>"
				+ RepSite
				+ "</SiteId>");
		}
		
		// Declarations
		CSMSRqstr hRemoteSMS = null;
		String message = null;	
		int Stat; 
		byte[] inData;
		CSMSFileStruct SMSImgFile;
		int SMSStat;
		
		// Data Buffers
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		JPDBString ImgFileName = new JPDBString();
		// Begin
		try {
			
			// Build ImageFile Name
			if (!CPISGeneral.BuildImageFileName
				(VolumeId, VolBlockId, RepSite, (short)0, 
					(short)0, Version, ImgFileName)) 
			{
				/* Log Error */
				CPISGeneral.ErrorLog_MT(
					3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Conversion failed while building Image File name",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Conversion failed while "
				+ "building Image File name";
				// Code -6001 covers a failed name build, a bad SMS label and a wrong record
				// length. The message text is what tells them apart.
				throw new JPISException(-6001, message);
			}
			
			/* populating the SMS Label & File path */
			Stat = CPISGeneral.ProcessSMSPath
				(
				/* in */ RemoteVolBlockInfo.m_strDefVolumePath,
				/* out */SMSLabel, SMSFilePath);
			// Any non-zero status from ProcessSMSPath is treated as a bad label. No partial label
			// or path is used after it.
			if (Stat != 0) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Invalid SMS label length",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Invalid SMS label length"; 
				throw new JPISException(-6001, message);
			}
			// Build Entire SMS File Path
			SMSFilePath.value = 
				SMSFilePath.value.concat(ImgFileName.value);
			
			// Convert structure info to byte array
			try {
				// The recovery record must come out at exactly 433 bytes, the same length passed
				// to SetAllAttributes below. If the record layout changes, both the check and the
				// attribute must change together.
				inData =
					CPISGeneral.ConvertVolBlockInfoToByteArray
					(RemoteVolBlockInfo, Version);
				// check if the created byte array is of proper size
				if (Array.getLength(inData) != 433) {
					/* Log Error */
					CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISCreateIntermediateVolBlock_MT"
						+ "/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly",
						false,
						null);
					message = 
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray : "
					+ "Recovery info data not build properly";
					throw new JPISException(-6001, message);
				} // End if
			} catch (IOException ISExcep) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6012,
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray",
					"Exception occured " +
					"while building recovery info data "
					+ ISExcep.getMessage(),
					false,
					null,
					ISExcep);
				message = 
				"ISCreateIntermediateVolBlock_MT/"
				+ "ConvertVolBlockInfoToByteArray : "
				+ "Exception occured while building recovery info data "
				+ ISExcep.getMessage();
				// An IOException while building the record is reported with code -6012, separate
				// from the length check.
				throw new JPISException(-6012, message);
			} // End try 
			
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After ConvertVolBlockInfoToByteArray:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
			
			// open a file on the SMS where the volume blocks recovery 
			// information needs to be stored and write it into that file
			
			// Building CSMSFileStruct structure
			SMSImgFile = new CSMSFileStruct();
			// The final 433 is the record length declared to the SMS. It has to match inData,
			// which the length check above guarantees.
			SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 
				65536, 0, 
							   433);
			
			hRemoteSMS = new CSMSRqstr();
			
			// Connecting to SMS
			ISConnectToRemoteSMS_MT(hRemoteSMS, 
				RemoteSiteAdd, PortId, false, null);
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After connecting SMS and before writefile:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
			
			// Writing into SMS
			SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) {
				// Case of failure
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= WriteFile failed:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>"
						+ " <SMSStat>"
						+ SMSStat
						+ "</SMSStat>");
				}
				switch (SMSStat) {
				// Status 80 is the one WriteFile failure that gets a second attempt. The same
				// connection and data are reused, and only the open mode changes. Any other status
				// goes straight to the default branch.
				case 80:
					// retry the write once with another open mode
					SMSImgFile.m_nOpenMode = 196609;
					// This is the only retry. If it fails, the SMS error text is taken before
					// disconnecting, and its status becomes the exception code.
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
					if (SMSStat != 0) {
						// The error text is read from the requester before
						// ISDisconnectFromRemoteSMS_MT runs, so the message reflects the failed
						// write rather than the disconnect.
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1,
							SMSStat,
							"ISCreateIntermediateVolBlock_MT"
							+ "/WriteFile", mess, false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message); 						
					}
					// On a successful retry the flow continues as if the first write had worked,
					// and the connection is closed below.
					break;
				default :
					// SMS error: close the SMS connection
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(1,
						SMSStat,
						"ISCreateIntermediateVolBlock_MT/WriteFile",
						mess, false, null);
					message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
					throw new JPISException(SMSStat, message); 						
				} 
			} // End if
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After writefile:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
			// On the normal path the connection is closed here. Every failure path instead
			// disconnects in its own branch or in the catch blocks below.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= Before returning from ISCreateIntermediateVolBlock_MT:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
		} catch (Exception e) {
			// Anything reaching this handler is logged and rethrown as a JPISException with code
			// -1000. The cause is kept only in the log and the message text.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
				"ISCreateIntermediateVolBlock_MT/Exception",
				e.getMessage(), false, null, e);
			message = 
			"ISCreateIntermediateVolBlock_MT/Exception : "+ e.getMessage();
			// Disconnect SMS 
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Case of failure
			int JtsCode = -1000;
			// Errors are handled like exceptions, so a caller always receives a JPISException from
			// this method.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISCreateIntermediateVolBlock_MT/Error",
					er.getMessage(), false, null, er);
			message = 
			"ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			// Disconnect SMS
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} // End try{}
	} // End ISCreateIntermediateVolBlock_MT()
	
	// Writes the recovery info through a CPISClient when SMSType is above 1,
	// otherwise to the remote SMS
	public static void ISCreateIntermediateVolBlock_MT(short VolumeId, 
						short RepSite, 
						JPISRecoverVolBlock RemoteVolBlockInfo, 
						String RemoteSiteAdd, 
						short PortId, 
						int VolBlockId, 
						String Version,
						String CabinetName,
						short SMSType,
						JtsImgSrvr JtsIsrvr) throws JPISException
	{
		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT = "
				+ "After entering ISCreateIntermediateVolBlock_MT:\r\n\t"
				+ "<VolumeId>"
				+ VolumeId
				+ "</VolumeId>"
				+ " <VolBlockId>"
				+ VolBlockId
				+ "</VolBlockId>"
				+ " <SiteId>"
				+ RepSite
				+ "</SiteId>");
		}
		
		// Declarations
		CSMSRqstr hRemoteSMS = null;
		String message = null;	
		int Stat; 
		byte[] inData;
		CSMSFileStruct SMSImgFile;
		int SMSStat;
		
		// Data Buffers
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		JPDBString ImgFileName = new JPDBString();
		// Begin
		try {
			
			// Build ImageFile Name
			if (!CPISGeneral.BuildImageFileName
				(VolumeId, VolBlockId, RepSite, (short)0, 
					(short)0, Version, ImgFileName)) 
			{
				/* Log Error */
				CPISGeneral.ErrorLog_MT(
					3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Conversion failed while building Image File name",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Conversion failed while "
				+ "building Image File name";
				// Name building happens first because the image file name is appended to the SMS
				// path below. Nothing is sent if it fails.
				throw new JPISException(-6001, message);
			}
			
			/* populating the SMS Label & File path */
			Stat = CPISGeneral.ProcessSMSPath
				(
				/* in */ RemoteVolBlockInfo.m_strDefVolumePath,
				/* out */SMSLabel, SMSFilePath);
			// Any non-zero status from ProcessSMSPath stops the method before any connection is
			// made.
			if (Stat != 0) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Invalid SMS label length",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Invalid SMS label length"; 
				throw new JPISException(-6001, message);
			}
			// Build Entire SMS File Path
			SMSFilePath.value = 
				SMSFilePath.value.concat(ImgFileName.value);
			
			// Convert structure info to byte array
			try {
				// The 433-byte record length applies to both branches, since the data is built
				// before the SMSType choice.
				inData =
					CPISGeneral.ConvertVolBlockInfoToByteArray
					(RemoteVolBlockInfo, Version);
				// check if the created byte array is of proper size
				if (Array.getLength(inData) != 433) {
					/* Log Error */
					CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISCreateIntermediateVolBlock_MT"
						+ "/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly",
						false,
						null);
					message = 
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray : "
					+ "Recovery info data not build properly";
					throw new JPISException(-6001, message);
				} // End if
			} catch (IOException ISExcep) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6012,
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray",
					"Exception occured " +
					"while building recovery info data "
					+ ISExcep.getMessage(),
					false,
					null,
					ISExcep);
				message = 
				"ISCreateIntermediateVolBlock_MT/"
				+ "ConvertVolBlockInfoToByteArray : "
				+ "Exception occured while building recovery info data "
				+ ISExcep.getMessage();
				throw new JPISException(-6012, message);
			} // End try 
			
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After ConvertVolBlockInfoToByteArray:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}

			// SMSType values above 1 bypass the direct SMS connection. The data goes through the
			// CPISClient for that type, and RemoteSiteAdd and PortId are not used. Values of 1 or
			// less take the direct SMS path in the else branch.
			if (SMSType > 1) {
				int lWriteOffset = 0x00000000;
				// The header file name joins the cabinet, the full SMS file path and the write
				// offset, which is always 0 here. With CabinetName "C1" and a path "/v/blk.img" it
				// gives "C1_/v/blk.img_0".
				String strDestDocHeaderFileName = CabinetName + "_"
					+ SMSFilePath.value + "_" + lWriteOffset;
				// No separate image file name is passed; the recovery data travels only as inData
				// with the header file name.
				String strDestDocImageFileName = null;

				// hRemoteSMS stays null on this branch, so the catch blocks do no disconnect for a
				// CPISClient failure.
				CPISClient client = CPISClient.get(SMSType);
				client.addDocument(
					(String) null,
					RepSite,
					inData,
					strDestDocImageFileName,
					strDestDocHeaderFileName,
					SMSLabel.value,
					CabinetName,
					JtsIsrvr,
					VolumeId,
					0, 0, -1
					);
			} else {
				// open a file on the SMS where the volume blocks recovery 
				// information needs to be stored and write it into that file
			
				// Building CSMSFileStruct structure
				SMSImgFile = new CSMSFileStruct();
				// The final 433 is the record length declared to the SMS and must match the
				// checked length of inData.
				SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 
					65536, 0, 
								   433);
			
				hRemoteSMS = new CSMSRqstr();
			
				// Connecting to SMS
				ISConnectToRemoteSMS_MT(hRemoteSMS, 
					RemoteSiteAdd, PortId, false, null);
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= After connecting SMS and before writefile:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>");
				}
			
				// Writing into SMS
				SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
				if (SMSStat != 0) {
					// Case of failure
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
							+ "= WriteFile failed:\r\n\t"
							+ "<VolumeId>"
							+ VolumeId
							+ "</VolumeId>"
							+ " <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ RepSite
							+ "</SiteId>"
							+ " <SMSStat>"
							+ SMSStat
							+ "</SMSStat>");
					}
					// Status 80 gets one retry with another open mode on the same connection.
					// Every other non-zero status closes the connection and throws.
					switch (SMSStat) {
					case 80:
						// retry the write once with another open mode
						SMSImgFile.m_nOpenMode = 196609;
						// This is the only retry. A second failure throws with the SMS status as
						// the code, after the error text has been read.
						SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
						if (SMSStat != 0) {
							// The error text is read before disconnecting so the message describes
							// the failed write.
							String mess = new String(hRemoteSMS.m_errStr);
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							CPISGeneral.ErrorLog_MT(1,
								SMSStat,
								"ISCreateIntermediateVolBlock_MT"
								+ "/WriteFile", mess, false, null);
							message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
							throw new JPISException(SMSStat, message); 						
						}
						break;
					default :
						// SMS error: close the SMS connection
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1,
							SMSStat,
							"ISCreateIntermediateVolBlock_MT/WriteFile",
							mess, false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message); 						
					} 
				} // End if
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= After writefile:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>");
				}
				// This disconnect runs only on the direct SMS path after a successful write. The
				// client path never opens a connection.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= Before returning from ISCreateIntermediateVolBlock_MT:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>");
				}
			}
		} catch (Exception e) {
			// Every exception leaving the try block is logged and rethrown as a JPISException with
			// code -1000. The original text survives only in the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
				"ISCreateIntermediateVolBlock_MT/Exception",
				e.getMessage(), false, null, e);
			message = 
			"ISCreateIntermediateVolBlock_MT/Exception : "+ e.getMessage();
			// Disconnect SMS 
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Case of failure
			int JtsCode = -1000;
			// Errors are converted the same way, so callers only ever see a JPISException.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISCreateIntermediateVolBlock_MT/Error",
					er.getMessage(), false, null, er);
			message = 
			"ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			// Disconnect SMS
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} // End try{}
	} // End ISCreateIntermediateVolBlock_MT()

} // End Class
