package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Static helpers that carry out volume block moves and site recovery registration and lookup
 * against an SMS server. Every failure is logged through ErrorLog_MT and then reported as a
 * JPISException.
 */
public class CPISIOInterface
		implements
			JPISErrors,
			JPISConstants,
			SMSfOpenMode {

	/**
	 * Moves the image file of a volume block from the old volume block path
	 * to the new volume block path on the SMS at the given address.
	 * 
	 * @throws JPISException
	 */
	public static void ISMoveVolBlock_MT(
			short VolumeId,
			short SiteId, 
			int VolBlockId,
			String OldVolBlkPath, 
			String NewVolBlkPath,
			String SiteAddress, 
			short PortId,
			short VolBlockHeader,
			short DiskId,
			short OldVolumeId,
			String Version)
			throws JPISException {
		// This stays null until the connection object exists, so the catch blocks disconnect only
		// when a handle was created.
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		int Stat;

		try {
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId,
					OldVolumeId, DiskId, Version, ImgFileName)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
						"Conversion failed while building Image File Name", false, null);
				message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			// The image file name is appended to the parsed path with no separator added, so the
			// path part must already end where the file name starts.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct SrcFile = new CSMSFileStruct();
			SrcFile.m_sFileName = new String(SMSFilePath.value);
			SrcFile.m_sVolName =  new String(SMSLabel.value);
			// Only the source file is given an open mode. The destination structure keeps its
			// default.
			SrcFile.m_nOpenMode = 8; 

			// Fresh holders keep the label and path of the old location from carrying over when
			// the new path is parsed.
			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct DestFile = new CSMSFileStruct();
			DestFile.m_sFileName = new String(SMSFilePath.value);
			DestFile.m_sVolName =  new String(SMSLabel.value);

			// The connection is opened only after both paths have been parsed. A bad path
			// therefore fails before any network work starts.
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
			int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
				message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(SMSStat, message);		
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);

		} catch (Exception e) {
			// Every exception raised inside the try block ends up here, including the
			// JPISException thrown by the checks above. It is rethrown with code -1000, so the
			// specific code and message reach only the log, wrapped in this message.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISMoveVolBlock_MT/Exception : " + e.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "ISMoveVolBlock_MT/Error : " + er.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Moves the image file of a volume block and, for each given document,
	 * the document's additional files from the old volume block path to the
	 * new one.
	 * 
	 * @throws JPISException
	 */
	public static void ISMoveVolBlock_MT(
		short VolumeId,
		short SiteId, 
		int VolBlockId,
		String OldVolBlkPath, 
		String NewVolBlkPath,
		String SiteAddress, 
		short PortId,
		short VolBlockHeader,
		short DiskId,
		short OldVolumeId,
		String Version, 
		JPDBISDoc[] arrISDoc)
		throws JPISException {
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		int Stat;

		try {
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId,
					OldVolumeId, DiskId, Version, ImgFileName)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
						"Conversion failed while building Image File Name", false, null);
				message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct SrcFile = new CSMSFileStruct();
			SrcFile.m_sFileName = new String(SMSFilePath.value);
			SrcFile.m_sVolName = new String(SMSLabel.value);
			SrcFile.m_nOpenMode = 8;

			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct DestFile = new CSMSFileStruct();
			DestFile.m_sFileName = new String(SMSFilePath.value);
			DestFile.m_sVolName = new String(SMSLabel.value);

			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
			int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
				message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(SMSStat, message);	
			}
			// Every MoveFile in this loop reuses the single connection opened above. Moves that
			// finished before a failure are not undone, so a failure part way leaves some files at
			// the new path and some at the old one. A null array raises NullPointerException,
			// which the generic catch turns into code -1000. An empty array moves only the volume
			// block image.
			for (int j = 0; j < arrISDoc.length; j++) {

				// The same inputs are passed on every iteration, so ImgFileName is rebuilt to the
				// same value. This keeps each path built from the bare image name rather than from
				// an earlier suffixed one.
				if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
						SiteId, OldVolumeId, DiskId, Version, ImgFileName)) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
							"Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// For file types 'V' and 'U' the document's file is the image name plus "_" and
				// the document index. For example, image name N and index 3 give N_3. Any other
				// type keeps the plain image name.
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.toString();
				}
				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName =  new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.toString();
				}
				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName =  new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
				if (SMSStat != 0) {
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(SMSStat, message);
				}
				if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
						SiteId, OldVolumeId, DiskId, Version, ImgFileName)) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
							"Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// The second move per document also appends "." and the extension. With image name
				// N, index 3 and extension "txt", it moves N_3.txt.
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.append(".").append(arrISDoc[j].m_strFileExt)
							.toString();
				}
				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName =  new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.append(".").append(arrISDoc[j].m_strFileExt)
							.toString();
				}
				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName = new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
				if (SMSStat != 0) {
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(SMSStat, message);			
				}

			}

			ISDisconnectFromRemoteSMS(hRemoteSMS);
		} catch (Exception e) {
			// As in the single-file overload, any JPISException thrown inside the try block is
			// rewrapped here with code -1000.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISMoveVolBlock_MT/Exception : " + e.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "ISMoveVolBlock_MT/Error : " + er.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);
		}
	}
	
	/**
	 * Stores the recovery information of a site on the SMS as the file
	 * Site&lt;id&gt;.Reg.
	 * 
	 * @throws JPISException
	 */
	protected static void ISRegisterSite_MT(
			JPISRecoverSite SiteInfo, 
			CSMSRqstr HandleToSMS
	) throws JPISException {

		byte[] inData = null;
		String message = null;
		
		try {

			try {
				// The version string passed here sets the layout of the byte record.
				// ISRecoverSite_MT reads the record back through ConvertByteArrayToSiteInfo, so
				// the two must agree.
				inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");   
				// Version "4.0" site information must serialize to exactly 194 bytes. Any other
				// length is treated as a malformed record and nothing is written to the SMS.
				if (Array.getLength(inData) != 194) {			
					message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Recovery info data not build properly";
					CPISGeneral.ErrorLog_MT(3, -6001, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message, false,
							null);
					throw new JPISException(-6001, message);
				}
				if (Array.getLength(inData) != 89) {}
			} catch (IOException ISExcep) {

				message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Exception occured while building recovery info "
					+ ISExcep.getMessage();
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message, false, null,
						ISExcep);
				throw new JPISException(-6012, message);
			}

			JPDBString SiteString = new JPDBString();
			try {
				// ConvertTo36 can throw ArrayIndexOutOfBoundsException for an id it cannot
				// convert. That case is reported as -6012 before anything is sent.
				CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId, SiteString);
			}
			catch (ArrayIndexOutOfBoundsException e) {				
				message = "ISRegisterSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRegisterSite_MT/ConvertTo36", message, false, null, e);
				throw new JPISException(-6012, message);
			}

			// The record name is "Site" plus the site id in the form produced by ConvertTo36, plus
			// ".Reg". ISRecoverSite_MT builds the same name to read it back, so both must change
			// together.
			String RecFileName = new String("Site" + SiteString.value + ".Reg");
			// This method uses the caller's handle and never connects or disconnects it. The
			// caller owns the connection's lifetime.
			int SMSStat = HandleToSMS.SetSiterecoveryInfo(RecFileName, inData);

			if (SMSStat != 0) {				
				message = "ISRegisterSite_MT/SetSiterecoveryInfo: " + HandleToSMS.m_errStr;
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRegisterSite_MT/SetSiterecoveryInfo", message, false, null);
				throw new JPISException(SMSStat, message);
			}

		} catch (Exception e) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRegisterSite_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRegisterSite_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}
	}

	

	/**
	 * Fetches the recovery information of a specific Site from the SMS at the
	 * given address and fills it into SiteInfo.
	 * 
	 * @throws JPISException
	 */
	public static void ISRecoverSite_MT(
			short SiteId,
			String SiteAddress,
			short PortId,
			JPISRecoverSite SiteInfo
	) throws JPISException {

		CSMSRqstr hRemoteSMS = null;
		String message = null;
		
		JPDBString FileName = new JPDBString();
		try {
			try {
				CPISGeneral.ConvertTo36(SiteId, FileName);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				message = "ISRecoverSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6001, "ISRecoverSite_MT/ConvertTo36", message, false, null, e);
				throw new JPISException(-6001, message);
			}
			// This name must match the one written by ISRegisterSite_MT for the same site id.
			String recFileName = new String("Site" + FileName.value + ".Reg");

			// Unlike the move methods, this one connects and disconnects through the _MT variants.
			hRemoteSMS = new CSMSRqstr(); 
			ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false,
					null);

			JPDBInteger RetVal = new JPDBInteger();
			// The status arrives through RetVal. outData is used only when RetVal is 0.
			byte[] outData = hRemoteSMS.GetSiterecoveryInfo(recFileName, RetVal);
			if (RetVal.value != 0) {
				message = hRemoteSMS.m_errStr;
				// 2: the recovery file does not exist on the SMS
				if (RetVal.value == 2)				
					message = new String("Unable to locate the specified Site on SMS Server.");
				// The SMS status code is passed on as the error code, except that the generic
				// catch below rewraps it as -1000.
				CPISGeneral.ErrorLog_MT(1, RetVal.value, "ISRecoverSite_MT/GetSiterecoveryInfo", message, false, null);
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(RetVal.value, message);
			}

			try {
				// The received bytes are decoded into the caller's SiteInfo object. If decoding
				// throws IOException, fields already filled may stay changed.
				CPISGeneral.ConvertByteArrayToSiteInfo(outData, SiteInfo);
			} catch (IOException e) {
				message = "Exception occured in preparing Site info "
					+ e.getMessage();
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRecoverSite_MT/ConvertByteArrayToSiteInfo", message, false, null,
						e);
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(-6012, message);
			}
			
			// The connection is closed on success as well. Each call to this method opens its own
			// connection.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

		} catch (Exception e) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRecoverSite_MT/Exception : " + e.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRecoverSite_MT/Error : " + er.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
	}
	
}
