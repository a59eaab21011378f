package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

/** Manages transactions related to Image Store Document operations */
public class CPISDocumentTxn implements JPISErrors, JPISConstants,SMSfOpenMode {

	/**
	 * The method retrieves a page from the IS and stores it in the buffer supplied by the client application.
	 * 
	 * @param cabinetName
	 *            identifies the cabinet in which the document resides.
	 * @param IsIndex
	 *            identifies the index (<code>JPISIsIndex</code>) of the document whose page is to be retrieved.
	 * @param UserIndex
	 *            identifies the external application's index of the document whose page is to be retrieved.
	 * @param PageNo
	 *            identifies the page number to be retrieved.
	 * @param Buf
	 *            is the buffer for storing the retrieved image page.
	 * @exception JPISException
	 *                thrown if there are any errors while performing the operation
	 */
	protected static void GetPage(String cabinetName, JPISIsIndex IsIndex, String UserIndex, int PageNo, ByteArrayOutputStream Buf) throws JPISException {

		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// The cabinet name is set globally before the other arguments are checked, so it stays set
		// even when a later check throws.
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (UserIndex == null) {
			// A null user index is treated as an empty one, so the check below can call equals
			// without a null test.
			UserIndex = new String("");
		}
		// At least one way of locating the document is required: a non-negative document index or
		// a non-empty user index.
		if (IsIndex.m_nDocIndex < 0 && UserIndex.equals("")) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "No valid index passed");
			throw CImageServer.oExcep;
		}
		if (PageNo <= 0) // Page number cannot be less than 1
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Page number requested is not valid. It should be greater than " + "0");
			throw CImageServer.oExcep;
		}
		if (Buf == null) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid Output Parameter For Buf:NULL specified");
			throw CImageServer.oExcep;
		}
		// All argument checks come before the server and SMS checks, so bad input is reported as
		// -6001 even when there is no connection.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
			CPISGeneral.ErrorLog(3, -6003, "GetPage", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "GetPage", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if (CPISGeneral.ValidateSMS() == false) {
			throw CImageServer.oExcep;
		}
		JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBShort oRemoteSiteId = new JPDBShort();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBString oSiteName = new JPDBString();
		JPDBString Version = new JPDBString();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		try {
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
					VolBlockHeader, DiskId, OldVolumeId, oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetPage", oSQLStat.errorMsg);
				throw CImageServer.oExcep; // GETDOCUMENT Failed
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetPage", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// 0: the document is not on a remote site
		if (oDocOnRemoteSite.value == 0) {
			// The stored offset points at the document header, so the header length is added to
			// reach the page data. For example, an offset of 1000 with a 64-byte header reads from
			// 1064.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			try {
				String tempstr1;
				String tempstr2;
				short port = 0;
				boolean BError;
				BError = false;
				// An SMS address and port configured for this client site and cabinet override the
				// address returned by the server. They are used only when both strings are
				// non-empty and the port parses as a short.
				tempstr1 = CImageServer.readIniForSMS("SMSIp", ClientSite, cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort", ClientSite, cabinetName);
				try {
					// Short.parseShort accepts only -32768..32767. A value such as "70000" or a
					// non-number sets BError, and the server-supplied address is used instead.
					port = Short.parseShort(tempstr2);

				}
				catch (NumberFormatException NPE) {
					BError = true;
				}
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && BError == false) {
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					// A local document is fetched through the client site id, paired with
					// whichever address was chosen above.
					CPISIOInterface.ISGetPage(IsIndex, ClientSite, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);

				}
				else
					CPISIOInterface.ISGetPage(IsIndex, ClientSite, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);
			}
			catch (JPISException ISExcep) {
				// The IO layer's own exception is passed through unchanged. Other failures in this
				// method throw the shared CImageServer.oExcep after logging.
				throw ISExcep;
			}
		}
		else {

			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;

			try {

				String tempstr1;
				String tempstr2;
				short port = 0;
				boolean BError;
				BError = false;
				// For a remote document, the override is looked up under the remote site id rather
				// than the client site. That id is also what ISGetPage receives in this branch.
				tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

				try {
					port = Short.parseShort(tempstr2);

				}
				catch (NumberFormatException NPE) {
					BError = true;
				}
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && BError == false) {
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISGetPage(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);

				}
				else
					CPISIOInterface.ISGetPage(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);

			}
			catch (JPISException ISExcep) {
				throw ISExcep;
			}
		}
	}
	/**
	 * Replicates a Document using information that is available from NGOISReplicateDocument. It does not create a new connection with the remote site, instead it uses the connection which is already established.
	 * 
	 * @param cabinetName
	 *            is the name of the cabinet in which the document is present.
	 * @param IsIndex
	 *            identifies the Image Store index for the document being replicated.
	 * @param ReplicaSite
	 *            identifies the replica Site to which the document is to be replicated.
	 * @param hRemoteSMS
	 *            is the existing connection with the replica site SMS.
	 * @param UserId
	 *            is an integer identifying the user who is performing the transaction.
	 * @param SiteName
	 *            receives the site name returned while reading the document.
	 * @param LockBy
	 *            is an integer identifying the user who is being given lock.
	 * @param ProcId
	 *            is an integer identifying the operation on the document.
	 * @exception JPISException
	 *                thrown if there are any errors while performing the operation
	 */
	public static void ReplicateDocumentWithConnection(String cabinetName, JPISIsIndex IsIndex, short ReplicaSite, CSMSRqstr hRemoteSMS, int UserId, JPDBString SiteName, JPDBInteger LockBy, JPDBShort ProcId) throws JPISException {
		// Holds -1 until the server returns a volume block id.
		int lVolBlockId = -1;

		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if (IsIndex == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		// Replica site ids must be positive, as client site ids must be.
		if (ReplicaSite <= 0) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (SiteName == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		if (LockBy == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if (ProcId == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
			CPISGeneral.ErrorLog(3, -6003, "ReplicateDocumentWithConnection", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "ReplicateDocumentWithConnection", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if (CPISGeneral.ValidateSMS() == false) {
			throw CImageServer.oExcep;
		}
		// A missing replica connection is checked after the server and SMS checks and is logged as
		// -6017.
		if(hRemoteSMS == null)
		{
			CPISGeneral.ErrorLog(1, -6017, "ReplicateDocumentWithConnection", "No connection with ReplicaSite SMS");
			throw CImageServer.oExcep;
		}

		
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBChar oDocFlag = new JPDBChar();
		JPDBString oUserIndex = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		
		JPDBString oFileExt=new JPDBString();		
		JPDBString oFileType=new JPDBString();		
		JPDBShort oSMSType=new JPDBShort();

		try {
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, (short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oHomeSite, oSQLStat, LockBy,
					ProcId,oSMSType,oFileExt,oFileType);
			
			// 60040: a new volume block has to be created on the replica site
			if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocument", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
		lVolBlockId = oVolBlockId.value;
		
		String Version = "4.0";

		// Each pass creates the requested volume block on the replica site, then asks the server
		// again using that block. The loop repeats for as long as the server keeps answering
		// 60040.
		if (oSQLStat.value == 60040) {
			do {
				// fill a JPISRecoverVolBlock structure to pass as input parameter for ISCreateIntermediateVolBlock1
				oRepBlkRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
				oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;
				try {
						new CPISIOInterface().ISCreateIntermediateVolBlock1(IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo, oRepSiteAdd.value, oRepPortId.value, oVolBlockId.value,Version);
				}
				catch (JPISException ISExcep) {
					throw ISExcep;
				}
				// The id of the block just created is kept before the holder is replaced. It is
				// the block passed to NGOISReplicateDocWithVolBlockCreation.
				lVolBlockId = oVolBlockId.value;
				// A fresh holder ensures that oVolBlockId after the call holds only what this call
				// returned.
				oVolBlockId = new JPDBInteger();
				try {
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, lVolBlockId, (short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd,
							oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId,oFileExt,oFileType);
					// The same statuses are accepted here, so the loop can request another volume
					// block.
					if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
						CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
						throw CImageServer.oExcep;
					}
				}
				catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg);
					throw CImageServer.oExcep;
				}
			} while (oSQLStat.value == 60040);
		}
		// Read the document from local site
		int ReadOffset = 965;
		// The read size adds a fixed 965 to the document size. For example, a 5000-byte document
		// gives 5965.
		int ReadSize = oDocSize.value + ReadOffset;
		// Prepare the workfile
		String WorkFile = new String("C:\\WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId + "_" + IsIndex.m_nDocIndex + "_" + ReplicaSite);
		try {
			// The whole document, from offset 0 for oDocSize bytes, is read from the local site
			// into the work file. SiteName receives the site name as an output.
			GetDocPartial(cabinetName, IsIndex, oUserIndex.value, 0, oDocSize.value, WorkFile, SiteName);
		}
		catch (JPISException ISExcep) {
			// Every exit path, whether failure or success, deletes the work file.
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
		oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
		oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;
		JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();
		oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
		oRecoverDoc.m_nDocSize = oDocSize.value;
		try {
			// Used for replication over existing connection
			CPISIOInterface.ISReplicateDocWithConnection(IsIndex, ReplicaSite, oVolBlockId.value, oVolBlockPath.value, oDocOffset.value, oDocSize.value, hRemoteSMS, oRecoverDoc, oDocDBData,Version,cabinetName);
		}
		catch (JPISException ISExcep) {
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		try {
			// The document is finalised on the server only after its data has been copied to the
			// replica site. A failed copy never reaches this call.
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName, IsIndex.m_sVolumeId, ReplicaSite, IsIndex.m_nDocIndex, oDocFlag.value, (short) 1, UserId, (short) 1, LockBy, ProcId, oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", oSQLStat.errorMsg);
				CPISGeneral.deleteFile(WorkFile);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", Excep.errorMsg);
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		CPISGeneral.deleteFile(WorkFile);
	}
}
