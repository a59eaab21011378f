package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;

/**
 * Static helpers that resolve a document index to where its bytes live (volume block path, image
 * file name, offset and size). Both overloads fill the caller's holder objects rather than return
 * values, and report every failure as JPISException.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants {
		
	/**
	 * Method to Get document for Remote Access. This method accepts following
	 * parameters and returns image file name, offset and length of the
	 * document.
	 * 
	 * @param JtsCon
	 *            JTS Connection Pointer.
	 * @param JtsAddress
	 *            JTS server address.
	 * @param PortId
	 *            JTS port
	 * @param cabinetName
	 *            Cabinet name
	 * @param IsIndex
	 *            document index.
	 * @param VolBlockPath
	 *            Volume block path. (return parameter).
	 * @param ImgFilename
	 *            Image file name. (return parameter).
	 * @param DocSize
	 *            Document size.(return parameter)
	 * @param DocOffset
	 *            Document offset.(return parameter)
	 * @throws JPISException
	 */
	public static void GetDocForRemoteAccess_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			JPISIsIndex IsIndex, JPDBString VolBlockPath, JPDBString ImgFilename, JPDBInteger DocSize,
			JPDBInteger DocOffset) throws JPISException {

		// The first overload returns only the volume block path, image file name, size and offset.
		// The overload with DiskVolBlockPath also asks the remote storage manager for the disk
		// path.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding;

		ISEncoding = CImageServer.ISEncoding;

		try {

			// The caller must supply an open connection or a server address. With both null there
			// is nothing to connect through, unless JNDI is configured.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = new String(
						"GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid PortId specified for Transaction Server.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid PortId : " + PortId
						+ " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid cabinet Name specified", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001, message);
			}

			// The cabinet name is stored before the remaining parameters are checked, so it stays
			// set even when a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if (IsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Parameter For IsIndex:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid IsIndex : " + IsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			if (VolBlockPath == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For VolBlockPath:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + VolBlockPath + " specified.";
				throw new JPISException(-6001, message);

			}

			if (ImgFilename == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For ImgFilename:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid ImgFilename : " + ImgFilename + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocSize == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocSize:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocSize : " + DocSize + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocOffset == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocOffset:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocOffset : " + DocOffset + " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI takes precedence: when it is enabled a new connection is opened even if the
			// caller passed JtsCon. A caller-supplied connection is used only when JNDI is off.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// The flag is set only after the connect succeeds. From here on it marks a
					// connection owned by this method, which must be closed on every exit. A
					// failed connect is never closed.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetDocForRemoteAccess_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			} else if (JtsCon == null) {
				try {

					JtsIsrvr = new JtsImgSrvr(ISEncoding);

					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;

				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					throw new JPISException(JtsCode, message);
				}
			} else {
				// A caller-supplied connection is wrapped, not opened, so the flag stays false and
				// the connection is left open for the caller.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBShort oRemoteSiteId = new JPDBShort();
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();

			JPDBShort DiskId = new JPDBShort();

			JPDBShort OldVolumeId = new JPDBShort();

			JPDBInteger oSQLStat = new JPDBInteger();

			try {

				// VolBlockPath, DocOffset and DocSize are filled directly by this call. The other
				// holders are local and only feed the file name build below.
				JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, (short) 1, IsIndex.m_nDocIndex, "",
						oDocOnRemoteSite, oVolBlockId, VolBlockPath, DocOffset, DocSize, oSiteName, oRemoteSiteId,
						oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId,
						oSQLStat);

				// A nonzero status is a server-side failure even though no exception was raised.
				// The owned connection is closed before throwing.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocForRemoteAccess_MT", oSQLStat.errorMsg,
							false, null);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message = "GetDocForRemoteAccess_MT: " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}

			} catch (JtsException Excep) {

				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT", Excep.errorMsg, false, null,
						Excep);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				message = "GetDocForRemoteAccess_MT : " + Excep.errorMsg;
				throw new JPISException(JtsCode, message);

			}

			// Generate Image name from the information obtained from the
			// server.
			boolean BoolStatus = false;

			// The file name combines the volume id from the index with the block id, remote site
			// id, old volume id, disk id and version returned by the server. ImgFilename receives
			// the result. A false return means the build failed.
			BoolStatus = CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, oVolBlockId.value, oRemoteSiteId.value,
					OldVolumeId.value, DiskId.value, Version.value, ImgFilename);

			if (!BoolStatus) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Conversion failed while building Image File name", false, null);
				message = "GetDocForRemoteAccess_MT: Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			// Normal exit closes only a connection this method opened.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		} catch (Exception e) {
			// Every exception raised in the try block arrives here, including the JPISExceptions
			// thrown above. It leaves with code -1000, and the earlier code is kept only in the
			// log entry.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Exception", e.getMessage(), false,
					null, e);
			message = "GetDocForRemoteAccess_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Errors are converted the same way, so callers see only JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Error", er.getMessage(), false,
					null, er);
			message = "GetDocForRemoteAccess_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Method to get document for Remote access.
	 * 
	 * @param JtsCon
	 *            JTS Connection Pointer
	 * @param JtsAddress
	 *            JTS Internet address
	 * @param PortId
	 *            JTS port
	 * @param cabinetName
	 *            Cabinet name
	 * @param IsIndex
	 *            Document Index
	 * @param VolBlockPath
	 *            Volume block path.(Parameter is used to return)
	 * @param DiskVolBlockPath
	 *            Mount/storage path of VolBlockPath.(Parameter is used to
	 *            return)
	 * @param ImgFilename
	 *            Image file name.(Parameter is used to return)
	 * @param DocSize
	 *            Document Size.(Parameter is used to return)
	 * @param DocOffset
	 *            Document offset.(Parameter is used to return)
	 * @throws JPISException
	 */
	public static void GetDocForRemoteAccess_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			JPISIsIndex IsIndex, JPDBString VolBlockPath, JPDBString DiskVolBlockPath, JPDBString ImgFilename,
			JPDBInteger DocSize, JPDBInteger DocOffset) throws JPISException {

		// Same lookup as the overload above, plus one more step. The remote storage manager at the
		// site address and port reported by the server is asked for the mount path of the volume
		// block, which is returned in DiskVolBlockPath.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding;

		ISEncoding = CImageServer.ISEncoding;

		try {

			// The caller must supply an open connection or a server address. With both null there
			// is nothing to connect through, unless JNDI is configured.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = new String(
						"GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid PortId specified for Transaction Server.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid PortId : " + PortId
						+ " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid cabinet Name specified", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001, message);
			}

			// The cabinet name is stored before the remaining parameters are checked, so it stays
			// set even when a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if (IsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Parameter For IsIndex:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid IsIndex : " + IsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			// DiskVolBlockPath is not checked here. It is first used by GetCompleteVolumeInfo.
			if (VolBlockPath == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For VolBlockPath:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + VolBlockPath + " specified.";
				throw new JPISException(-6001, message);

			}

			if (ImgFilename == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For ImgFilename:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid ImgFilename : " + ImgFilename + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocSize == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocSize:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocSize : " + DocSize + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocOffset == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocOffset:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocOffset : " + DocOffset + " specified.";
				throw new JPISException(-6001, message);
			}
			// JNDI takes precedence over a caller-supplied connection, as in the first overload.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// Set only after a successful connect. It marks a connection owned by this
					// method.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetDocForRemoteAccess_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			} else if (JtsCon == null) {
				try {

					JtsIsrvr = new JtsImgSrvr(ISEncoding);

					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;

				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBShort oRemoteSiteId = new JPDBShort();
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();

			JPDBShort DiskId = new JPDBShort();

			JPDBShort OldVolumeId = new JPDBShort();

			JPDBInteger oSQLStat = new JPDBInteger();

			try {

				// VolBlockPath, DocOffset and DocSize are filled here. oRemoteSiteAdd and
				// oRemotePortId are also kept, for the storage manager step below.
				JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, (short) 1, IsIndex.m_nDocIndex, "",
						oDocOnRemoteSite, oVolBlockId, VolBlockPath, DocOffset, DocSize, oSiteName, oRemoteSiteId,
						oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId,
						oSQLStat);

				// A nonzero status is a server-side failure. The owned connection is closed before
				// throwing.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocForRemoteAccess_MT", oSQLStat.errorMsg,
							false, null);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message = "GetDocForRemoteAccess_MT: " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}

			} catch (JtsException Excep) {

				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT", Excep.errorMsg, false, null,
						Excep);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				message = "GetDocForRemoteAccess_MT : " + Excep.errorMsg;
				throw new JPISException(JtsCode, message);

			}
			/* Generate Image name from the information obtained from the server. */
			boolean BoolStatus = false;

			// ImgFilename is built from the index volume id and the values returned by the server.
			BoolStatus = CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, oVolBlockId.value, oRemoteSiteId.value,
					OldVolumeId.value, DiskId.value, Version.value, ImgFilename);

			if (!BoolStatus) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Conversion failed while building Image File name", false, null);
				message = "GetDocForRemoteAccess_MT: Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			// The transaction server connection is closed before the storage manager is contacted.
			// Any later failure must therefore only release the storage manager link.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			SMSVolumeInfo volInfo = new SMSVolumeInfo();
			CSMSRqstr hRemoteSMS = new CSMSRqstr();
			// The volume block path returned by the server is the label that identifies the volume
			// to the storage manager.
			volInfo.label = VolBlockPath.value;
			try {
				// The site address and port come from the server's reply, not from the caller.
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value, false,
						null);
			} catch (JPISException ISExcep) {
				throw ISExcep;
			}

			// A zero return means success and DiskVolBlockPath has been filled.
			int SMSStat = hRemoteSMS.GetCompleteVolumeInfo(volInfo, DiskVolBlockPath);
			if (SMSStat != 0) {
				// The error text is copied before disconnecting, so it is read while the requester
				// still holds it.
				String mess = new String(hRemoteSMS.m_errStr);
				// Disconnect before throwing, so a failed lookup does not leave the storage
				// manager link open.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat, "GetDocForRemoteAccess_MT/GetCompleteVolumeInfo", mess,
						false, null);
				message = "Error in GetDocForRemoteAccess_MT/GetCompleteVolumeInfo.";
				throw new JPISException(SMSStat, message);

			}

			// Normal exit releases the storage manager link. The transaction server connection was
			// already closed above.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

		} catch (Exception e) {
			// Every exception raised in the try block arrives here, including the JPISExceptions
			// thrown above. It leaves with code -1000, and the earlier code is kept only in the
			// log entry.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Exception", e.getMessage(), false,
					null, e);
			message = "GetDocForRemoteAccess_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Errors are converted the same way, so callers see only JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Error", er.getMessage(), false,
					null, er);
			message = "GetDocForRemoteAccess_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}

	

}
