package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Report queries against the transaction server. Each call validates its arguments, then either
 * opens its own connection or reuses the one the caller passed in. It closes the connection only
 * when it opened it.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants {

	// Fetches the list of sites of a cabinet from the transaction server
	static public void GetSitesList_MT(JtsConnection JtsCon,
			String JtsAddress, short PortId, String cabinetName,
			JPDBInteger oNoOfSitesFnd, Vector vSiteList, int error)
			throws JPISException {
		// Status filled in by the server call. Any nonzero value is turned into a JPISException
		// that carries this code and its message.
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		// True only when this method opened the connection itself. Every exit path checks it so
		// that a caller's JtsCon is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;

		// To connect to the JtsConnServer using the Encoding specified by the
		// user
		String ISEncoding = CImageServer.ISEncoding;
		// Each validation failure is logged with code -6001 before it is thrown, so the log and
		// the exception carry the same code.
		try {
			// Check for InputParameters validity
			// Check if JtsCon and JtsAddress are NULL then throw Exception
			if (JtsCon == null && JtsAddress == null) {
				// Only one of JtsCon and JtsAddress is needed. JtsAddress is used only when JtsCon
				// is null and JNDI is off.
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if PortId is valid
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message = "Invalid PortId : " + PortId
						+ " specified for Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if cabinetName is valid
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT", "Invalid cabinet name specified.",
						false, null);
				message = "Invalid Cabinet Name : " + cabinetName
						+ " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Store Cabinet Name
			JPISCabinetName.setCabinetName(cabinetName);

			// Check if oNoOfSitesFnd is valid
			if (oNoOfSitesFnd == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid Output Parameter For NoOfSitesFnd:NULL specified.",
						false, null);
				message = "GetSitesList_MT : Invalid NoOfSitesFnd : "
						+ oNoOfSitesFnd + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if vSiteList is valid
			if (vSiteList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid Output Parameter For vSiteList:NULL specified.",
						false, null);
				message = "GetSitesList_MT : Invalid vSiteList : " + vSiteList
						+ " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Set No of Sites to -1 by default
			oNoOfSitesFnd.value = -1;

			// In JNDI mode the provider settings of CImageServer are always used, so JtsCon,
			// JtsAddress and PortId are ignored apart from the checks above.
			if (CImageServer.IsJNDI == true) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// Always create a seperate Connection to Server
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// Set only after the connect succeeds. A failed connect leaves it false, so
					// the catch blocks below never try to close it.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// Reset so that a half-built server object is not used after a failed connect.
					JtsIsrvr = null; // connection failed
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetSitesList_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(JtsCode, message);
				}
			} else {
				// Check if JtsConnHandle is NULL then create new Connection.
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						// Always create a seperate Connection to Server
						JtsIsrvr.NGOConnectToServer(JtsAddress, (short) PortId,
								0);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null; // connection failed
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
								"GetSitesList_MT/NGOConnectToServer",
								JtsExcep.errorMsg, false, null, JtsExcep);
						message = JtsExcep.errorMsg;

						// Throw Exception with stack info
						throw new JPISException(JtsCode, message);
					}
				} else {
					// else use JtsConHandle
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			// The server fills vSiteList and sets oNoOfSitesFnd. oNoOfSitesFnd was preset to -1,
			// so it stays -1 if the call fails before setting it.
			try {
				JtsIsrvr.NGOISGetSitesList(cabinetName, oNoOfSitesFnd,
						oSQLStat, vSiteList, error);

				// A nonzero status means the query failed even though no JtsException was raised.
				if (oSQLStat.value != 0) {
					// The connection is closed before throwing, because the throw leaves this
					// method.
					if (JtsCloseConFlag) {
						// Close Connection as another Connection was created
						JtsIsrvr.NGOCloseConnection();
					}

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"GetSitesList_MT/NGOISGetSitesList",
							oSQLStat.errorMsg, false, null);
					message = oSQLStat.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				// A JtsException from the query has its server error code kept in the
				// JPISException, rather than being mapped to -6001 or -1000.
				if (JtsCloseConFlag) {
					// Close Connection as another Connection was created
					JtsIsrvr.NGOCloseConnection();
				}

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"GetSitesList_MT/NGOISGetSitesList", message, false,
						null, Excep);

				// Throw Exception with stack info
				throw new JPISException(JtsCode, message);
			}

			// Check if vSiteList size is equal to NoOfSitesFnd else throw
			// exception
			if (oNoOfSitesFnd.value != vSiteList.size()) {
				// Count and list must agree. For example, a reported count of 3 with a Vector of 2
				// entries is rejected with -6002, and vSiteList still holds the partial entries.
				if (JtsCloseConFlag) {
					// Close Connection as another Connection was created
					JtsIsrvr.NGOCloseConnection();
				}

				// else throw error
				message = "Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5, -6002,
						"GetSitesList_MT/NGOISGetSitesList", message, false,
						null);

				// Throw Exception with stack info
				throw new JPISException(-6002, message);
			}

			// Normal exit. A connection opened here is closed, and a caller's JtsCon is left open.
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}
		}// End Try
		catch (Exception e) {
			// Any other Exception that reaches here is reported as -1000, with the original
			// message after a method prefix.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSitesList_MT/Exception",
					e.getMessage(), false, null, e);
			message = "GetSitesList_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
		catch (Error er) {
			// Errors are caught as well, so the caller receives a JPISException with code -1000
			// instead of an Error.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSitesList_MT/Error",
					er.getMessage(), false, null, er);
			message = "GetSitesList_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
	}// End of GetSitesList_MT Function

	// Fetches the attributes of a volume from the transaction server
	static public void GetVolumeAttributes_MT(JtsConnection JtsCon,
			String JtsAddress, short PortId, String cabinetName,
			short VolumeId, JPDBShort HomeSite, JPDBString SiteName,
			JPDBString VolumeName, JPDBShort VolBlockSize, JPDBChar RepType,
			JPDBString DefVolumePath) throws JPISException {
		// Status filled in by NGOISGetVolumeAttributes. A nonzero value becomes the code of the
		// thrown JPISException.
		JPDBInteger SQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		// True only when this method opened the connection, so only that connection is ever closed
		// here.
		boolean JtsCloseConFlag = false;
		String message = null;

		// To connect to the JtsConnServer using the Encoding specified by the
		// user
		String ISEncoding = CImageServer.ISEncoding;

		// The validation order decides which -6001 message is reported when several arguments are
		// bad at once.
		try {
			// Check for InputParameters validity
			// Check if JtsCon and JtsAddress are NULL then throw Exception
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if PortId is valid
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message = "Invalid PortId : " + PortId
						+ " specified for Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if cabinetName is valid
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : " + cabinetName
						+ " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Store Cabinet Name
			JPISCabinetName.setCabinetName(cabinetName);

			// Check if VolumeId is valid
			if (VolumeId <= 0) {
				// Volume ids must be positive, so zero and negative values are rejected before any
				// connection is made.
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid VolumeId specified.", false, null);
				message = "Invalid VolumeId : " + VolumeId + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if HomeSite is valid
			if (HomeSite == null) {
				// All six output holders must be non-null, because the server writes the volume
				// attributes into them.
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For HomeSite:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid HomeSite : "
						+ HomeSite + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if SiteName is Valid
			if (SiteName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For SiteName:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid SiteName : "
						+ SiteName + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if VolumeName is Valid
			if (VolumeName == null) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For VolumeName:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid VolumeName : "
						+ VolumeName + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if VolBlockSize is Valid
			if (VolBlockSize == null) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For VolBlockSizee:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid VolBlockSize : "
						+ VolBlockSize + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if RepType is Valid
			if (RepType == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For RepType:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid RepType : "
						+ RepType + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if DefVolumePath is Valid
			if (DefVolumePath == null) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For DefVolumePath:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid DefVolumePath : "
						+ DefVolumePath + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// JNDI mode always opens a fresh connection from the CImageServer settings and ignores
			// JtsCon.
			if (CImageServer.IsJNDI == true) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// Always create a seperate Connection to Server
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// Set only after the connect succeeds. A failed connect leaves it false, so no
					// close is attempted.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null; // connection failed
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetVolumeAttributes_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(JtsCode, message);
				}
			} else {
				// Check if JtsConHandle is NULL then create new Connection.
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);

						// Always create a seperate Connection to Server
						JtsIsrvr.NGOConnectToServer(JtsAddress, (short) PortId,
								0);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null; // connection failed
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
								"GetVolumeAttributes_MT/NGOConnectToServer",
								JtsExcep.errorMsg, false, null, JtsExcep);
						message = JtsExcep.errorMsg;

						// Throw Exception with stack info
						throw new JPISException(JtsCode, message);
					}
				} else {
					// else use JtsConHandle
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			try {
				// The attributes are written into HomeSite, SiteName, VolumeName, VolBlockSize,
				// RepType and DefVolumePath. Their contents are defined only when SQLStat is 0.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
						HomeSite, SiteName, VolumeName, VolBlockSize, RepType,
						DefVolumePath, SQLStat);

				// A nonzero SQLStat is a server-side failure that raises no JtsException.
				if (SQLStat.value != 0) {
					if (JtsCloseConFlag) {
						// Close Connection as another Connection was created
						JtsIsrvr.NGOCloseConnection();
					}

					CPISGeneral.ErrorLog_MT(2, SQLStat.value,
							"GetVolumeAttributes_MT"
									+ "/NGOISGetVolumeAttributes",
							SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(SQLStat.value, message);
				}
			} catch (JtsException Excep) {
				// The server error code from the JtsException is kept in the thrown JPISException.
				if (JtsCloseConFlag) {
					// Close Connection as another Connection was created
					JtsIsrvr.NGOCloseConnection();
				}

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"GetVolumeAttributes_MT"
								+ "/NGOISGetVolumeAttributes", message, false,
						null, Excep);

				// Throw Exception with stack info
				throw new JPISException(JtsCode, message);
			}

			// Normal exit. Only a connection opened by this method is closed.
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}
		}// End Try
		catch (Exception e) {
			// Exceptions not handled above are reported as -1000, with the method name as a prefix
			// on the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"GetVolumeAttributes_MT/Exception", e.getMessage(), false,
					null, e);
			message = "GetVolumeAttributes_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
		catch (Error er) {
			// Errors are also converted, so callers only ever see JPISException from this method.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"GetVolumeAttributes_MT/Error", er.getMessage(), false,
					null, er);
			message = "GetVolumeAttributes_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
	}// End of GetVolumeAttributes_MT Function
}
