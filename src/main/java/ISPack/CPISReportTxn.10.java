package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static wrappers around the Transaction Server image calls. Each method checks its arguments,
 * connects, makes one server call and closes the connection only when it opened it.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants {

	/*****************************************************************************/
	/*	GetVolumeBlocksList_MT													 */
	/*****************************************************************************/

	/*
		Function: GetVolumeBlocksList_MT

		Fetches the volume block list from Transaction Server

		Input Parameters:
		1.	JtsCon (JtsConnection) :	Socket Handle for a connection to Transaction Server
		2.	JtsAddress (String) : 		Address of Transaction Server
		3.	PortId (short) :			Port Id of Transaction Server
		4.	cabinetName (String) :		Cabinet Name
		5.	VolumeId (short) : 			Volume Id
		6.	SiteId (short) :			Site Id of Volume
		7.	StartDate (String) :		Start date of Volume Block
		8.	EndDate (String) :			End date of Volume Block
		9.	StartIndex (int)	:		Starting index for fetching data
		10.	NoOfRecordsToFetch (int)	:		Number of records to fetch
		11.	NoOfBlocks (JPDBInteger)	:		Number of blocks filled by Transaction Server
		12.	NoOfRecordsFetched (JPDBInteger)	:	Number of records fetched
		13.	TotalNoOfRecords (JPDBInteger)	:	Total number of records for the query
		14.	vVolBlocksList (Vector)	:		Vector filled by Transaction Server for the specified volume block
		15.	sortOrder (int)	:		Sort order
		16.	SourceLabel(String)	:		Source Label

		Output:
		1. NoOfBlocks, NoOfRecordsFetched, TotalNoOfRecords and vVolBlocksList

		Return value of function:
		Success : No exception thrown
		Failure : JPISException :
					Errorcode : Errors returned by Transaction Server or Image Server
					Error Message : Corresponding error message
	*/

	public static void GetVolumeBlocksList_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId, String StartDate, String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger NoOfBlocks, JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlocksList, int sortOrder, String SourceLabel) throws JPISException {
		/* Output variables */
		JPDBInteger oSQLStat = new JPDBInteger();
		/* Supporting variables */
		JtsImgSrvr JtsIsrvr = null;
		// Set only after this method opens its own connection, so that a caller-supplied JtsCon is
		// never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {

			//	Checking preconditions
			//	====================	

			//	Preconditions for JtsCon and Socket Handler and the Server connection properties
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Precondition for PortId
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//  Precondition for cabinetName
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid cabinetName specified", false, null);
				message = "GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001, message);
			}
			// Recorded before the remaining checks, so a later precondition failure still leaves
			// this cabinet name set.
			JPISCabinetName.setCabinetName(cabinetName);

			//	Precondition for VolumeId
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid VolumeId specified", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid VolumeId :" + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter NoOfBlocks
			if (NoOfBlocks == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid NoOfBlocks : " + NoOfBlocks + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for NoOfRecordsFetched
			if (NoOfRecordsFetched == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid NoOfRecordsFetched : " + NoOfRecordsFetched + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for TotalNoOfRecords
			if (TotalNoOfRecords == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid TotalNoOfRecords : " + TotalNoOfRecords + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter vVolBlocksList
			if (vVolBlocksList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid vVolBlocksList : " + vVolBlocksList + " specified.";
				throw new JPISException(-6001, message);
			}

			/* Connecting to Server */
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// Cleared so that no half-built connection object is left in use; the close
					// flag is still false at this point.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetVolumeBlocksList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetVolumeBlocksList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// The caller owns this connection, so JtsCloseConFlag stays false and it is left
				// open on every path.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			//	Calling the volume block list function on JTS
			try {
				// StartIndex and NoOfRecordsToFetch page the result; TotalNoOfRecords reports the
				// full count, so the caller can request the next page from StartIndex plus
				// NoOfRecordsFetched.
				JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, StartDate, EndDate, StartIndex, NoOfRecordsToFetch, NoOfBlocks, oSQLStat, NoOfRecordsFetched, TotalNoOfRecords, vVolBlocksList, sortOrder, SourceLabel);
				// A non-zero oSQLStat is a server-side failure reported without a JtsException, so
				// it is logged and thrown with the server's own code.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetVolumeBlocksList_MT", oSQLStat.errorMsg, false, null);
					message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg;

					//	Closing connection from Server
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					//	Throwing the error returned from server
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetVolumeBlocksList_MT", Excep.errorMsg, false, null, Excep);
				message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + Excep.errorMsg;
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				//	Throwing Jts server error
				throw new JPISException(JtsCode, message);
			}

			//	Comparing size of output Vector and value returned by Transaction Server
			if (NoOfBlocks.value != vVolBlocksList.size()) {
				CPISGeneral.ErrorLog_MT(5, -6002, "GetVolumeBlocksList_MT", "Invalid Vector returned by Transaction Server", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid Vector returned by Transaction Server";
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(-6002, message);
			}

			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Return without any error
			return;

		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetVolumeBlocksList_MT/Exception", e.getMessage(), false, null, e);
			message = "GetVolumeBlocksList_MT/Exception : " + e.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Exception
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetVolumeBlocksList_MT/Error", er.getMessage(), false, null, er);
			message = "GetVolumeBlocksList_MT/Error : " + er.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Error
			throw new JPISException(JtsCode, message);
		}
	}

	/*****************************************************************************/
	/*	GetSMSLabels_MT															 */
	/*****************************************************************************/

	/*
		Function: GetSMSLabels_MT

		Checks the site on Transaction Server and fetches the SMS labels of its volumes

		Input Parameters:
		1.	JtsCon (JtsConnection) :	Socket Handle for a connection to Transaction Server
		2.	JtsAddress (String) : 		Address of Transaction Server
		3.	PortId (short) :			Port Id of Transaction Server
		4.	cabinetName (String) :		Cabinet Name
		5.	SiteId (short) :			Site Id, must be greater than 0
		6.	NoOfVol (JPDBShort) :		Number of volumes
		7.	VolList (Vector)	:		Volume list

		Output:
		1. NoOfVol and VolList

		Return value of function:
		Success : No exception thrown
		Failure : JPISException :
					Errorcode : Errors returned by Transaction Server or Image Server
					Error Message : Corresponding error message
	*/

	public static void GetSMSLabels_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, JPDBShort NoOfVol, Vector VolList) throws JPISException {
		/* Supporting variables */
		JtsImgSrvr JtsIsrvr = null;
		// Becomes true only after this method opens its own connection; a caller-supplied JtsCon
		// is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {

			//	Checking preconditions
			//	====================	

			//	Preconditions for JtsCon and Socket Handler and the Server connection properties
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Precondition for PortId
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for CabinetName
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid cabinet Name specified", false, null);
				message = "GetSMSLabels_MT : Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001, message);
			}
			// Recorded before the SiteId and output checks, so a later failure still leaves this
			// cabinet name set.
			JPISCabinetName.setCabinetName(cabinetName);

			//	Precondition for SiteId
			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid SiteId specified", false, null);
				message = "GetSMSLabels_MT : " + "Invalid SiteId :" + SiteId + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter NoOfVol
			if (NoOfVol == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid Output Parameter For NoOfVol:NULL specified.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid NoOfVol : " + NoOfVol + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter VolList
			if (VolList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid Output Parameter For VolList:NULL specified.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid VolList : " + VolList + " specified.";
				throw new JPISException(-6001, message);
			}

			/* Connecting to Server */
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSMSLabels_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetSMSLabels_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSMSLabels_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetSMSLabels_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// The caller owns this connection and it stays open on every path.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			//	Checking the site to get its address, port and SMS type
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oSMSTypeXML = new JPDBString();

			try {
				// The site lookup must succeed first, because its address, port and SMS type are
				// the inputs to the label fetch.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, 'N', oSiteAddress, oPortId, oSQLStat, oSMSType, oSMSTypeXML);

				// A non-zero oSQLStat means the site check failed on the server, and the label
				// fetch is not attempted.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetSMSLabels_MT", oSQLStat.errorMsg, false, null);
					message = "GetSMSLabels_MT/NGOISCheckSite : " + oSQLStat.errorMsg;

					//	Closing connection from Server
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSMSLabels_MT", Excep.errorMsg, false, null, Excep);
				message = "GetSMSLabels_MT/NGOISCheckSite : " + Excep.errorMsg;
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				//	Throwing Jts server error
				throw new JPISException(JtsCode, message);
			}

			//	Fetching the SMS labels from the site
			try {
				// The same JtsIsrvr is passed on, so the connection must remain open until this
				// call returns.
				CPISIOInterface.ISGetSMSLabels_MT(SiteId, oSiteAddress.value, oPortId.value, NoOfVol, VolList, cabinetName, oSMSType.value, JtsIsrvr);
			} catch (JPISException ISExcep) {
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw ISExcep;
			}

			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Return without any error
			return;

		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSMSLabels_MT/Exception", e.getMessage(), false, null, e);
			message = "GetSMSLabels_MT/Exception : " + e.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Exception
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSMSLabels_MT/Error", er.getMessage(), false, null, er);
			message = "GetSMSLabels_MT/Error : " + er.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Error
			throw new JPISException(JtsCode, message);
		}
	}

	/*****************************************************************************/
	/*	  DeleteDocumentList_MT													 */
	/*****************************************************************************/

	/*
		Function: DeleteDocumentList_MT

		Deletes multiple documents in one call to Transaction Server

		Input Parameters:
		1. JtsCon (JtsConnection):	Transaction Server Connection handle
		2. JtsAddress (String):		Address of Transaction Server
		3. PortId (short):			Port for Transaction Server
		4. cabinetName (String):	Cabinet Name
		5. NoOfDocs (int):			No of documents for deletion, must match the list size
		6. IsIndexList (Vector):	ImageServer Index of Documents to be deleted

		Return value of function:
		Success : No exception thrown
		Failure : JPISException :
					Errorcode : Errors returned by Transaction Server or Image Server
					Error Message : Corresponding error message
	*/

	public static void DeleteDocumentList_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, int NoOfDocs, Vector IsIndexList) throws JPISException {
		// The cabinet name is passed straight to the server; unlike the other methods, it is
		// neither null-checked nor recorded through JPISCabinetName here.
		JtsImgSrvr JtsIsrvr = null;
		// Becomes true only after this method opens its own connection.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {

			//	Checking preconditions
			//	====================	

			//  Preconditions for JtsCon and Socket Handler and the Server connection properties
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "DeleteDocumentList_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//  Precondition for PortId
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "DeleteDocumentList_MT : " + "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for input param for IsIndexList
			if (IsIndexList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "Invalid list specified", false, null);
				message = "DeleteDocumentList_MT : Invalid list (null) specified.";
				throw new JPISException(-6001, message);
			}

			// NoOfDocs serves only as a consistency check against the list; the server call
			// receives the list alone. An empty list with NoOfDocs 0 passes this check.
			if (NoOfDocs != IsIndexList.size()) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "NoOfDocuments and list size do not match", false, null);
				message = "DeleteDocumentList_MT : NoOfDocuments and list size do not match.";
				throw new JPISException(-6001, message);
			}

			// Connecting to Server
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocumentList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "DeleteDocumentList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocumentList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "DeleteDocumentList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// A caller-supplied connection is used as it is and left open.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			// Calling NGOISDeleteDocumentList function on server
			try {
				// No status holder is returned by this call, so only a JtsException signals
				// failure.
				JtsIsrvr.NGOISDeleteDocumentList(cabinetName, IsIndexList);
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocumentList_MT", Excep.errorMsg, false, null, Excep);
				message = "DeleteDocumentList_MT/NGOISDeleteDocumentList : " + Excep.errorMsg;
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				//	Throwing Jts server error
				throw new JPISException(JtsCode, message);
			}

			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Return without any error
			return;
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocumentList_MT/Exception", e.getMessage(), false, null, e);
			message = "DeleteDocumentList_MT/Exception : " + e.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Exception
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocumentList_MT/Error", er.getMessage(), false, null, er);
			message = "DeleteDocumentList_MT/Error : " + er.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Error
			throw new JPISException(JtsCode, message);
		}
	}
}
