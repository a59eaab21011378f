package ISPack;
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
 * Static entry points that read the replication block list of one volume from the Transaction
 * Server. They hand results back through the JPDB holder objects the caller passes in.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants{
	
	/**
	 * Fills NoOfBlocks, oVolBlockId and oCurrVolBlockId for the given volume and replica site.
	 * Each validation failure is logged and thrown with code -6001, and the first failing check
	 * decides the message.
	 */
	public static void GetVolumeBlocksListForReplication_MT(JtsConnection JtsCon,
													 String JtsAddress,
													 short PortId,
													 String cabinetName,
													 short VolumeId,
													 short ReplicaSiteId,
													 int UserId,
													 short ProcId,
													 JPDBInteger NoOfBlocks,
													 JPDBInteger oVolBlockId,
													 JPDBInteger oCurrVolBlockId) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String ISEncoding = CImageServer.ISEncoding;
		int JtsCode;
		String message = null;
		try {
			// Either an open connection or a server address is required. The address is only used
			// when JNDI is off and no connection is given.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									 false, null );
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid PortId specified for Transaction Server.",
									 false, null );
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid cabinet name specified.",
									 false, null );
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid VolumeId specified.",
									 false, null );
				message = "Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			if(ReplicaSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid ReplicaSite specified.",
									 false, null );
				message = "Invalid ReplicaSite : " + ReplicaSiteId + " specified.";
				throw new JPISException(-6001, message);
			}
			if(NoOfBlocks == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for No of Volume Blocks:NULL specified",
									 false, null );
				message = "Invalid Output Parameter for No of Volume Blocks:NULL specified";
				throw new JPISException(-6001, message);
			}
			if(oVolBlockId == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for Volume Block : NULL specified",
									 false, null );
				message = "Invalid Output Parameter for Volume Block : NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oCurrVolBlockId == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for Current Volume Block : NULL specified",
									 false, null );
				message = "Invalid Output Parameter for Current Volume Block : NULL specified.";
				throw new JPISException(-6001, message);
			}
			// Only process ids 1, 2 and 3 are accepted.
			if(ProcId < 1 || ProcId > 3) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Process Id specified.",
									 false, null );
				message = "Invalid Process Id : " + ProcId + " specified.";
				throw new JPISException(-6001, message);
			}
			// JNDI settings take precedence: when IsJNDI is set, a new connection is opened from
			// the CImageServer settings even if JtsCon or JtsAddress was supplied.
			if(CImageServer.IsJNDI) {
				// Connection created with Server.
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName );
					// The flag records that this method opened the connection and so must close it
					// on every exit path.
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep) {
					// The connection is dropped on failure, so no later close is attempted on it.
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
										 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
										 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			
			// These holders only receive volume attributes. Only oHomeSite is used afterwards.
			JPDBString oSiteName = new JPDBString();
			JPDBString oVolBlockPath = new JPDBString();
			oSQLStat = new JPDBInteger();
			JPDBString oVolumeName =  new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBShort oHomeSite = new JPDBShort();

			try {
				// Volume attributes must be read first, because the block list request needs the
				// volume's home site.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
												  oHomeSite, oSiteName, oVolumeName,
												  oVolBlockSize,oReplicateType,
												  oVolBlockPath,oSQLStat);
				// A nonzero status from the server is a failure even when no JtsException is
				// raised.
				if(oSQLStat.value != 0) {
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								 "GetVolumeBlocksListForReplication_MT /NGOISGetVolumeAttributes", oSQLStat.errorMsg,
								 false, null );
					message = oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep) {
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
									 "GetVolumeBlocksListForReplication_MT/NGOISGetVolumeAttributes", Excep.errorMsg,
									 false, null, Excep );
				message = Excep.errorMsg;
				throw new JPISException(JtsCode, message);
			}

			/* Get Volume and related Volume block details from Transaction Server */
			try {
				// The server writes the block count and the two block ids directly into the
				// caller's holders. On failure they may already be partly set.
				JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSiteId, UserId, ProcId, NoOfBlocks, oSQLStat, oVolBlockId, oCurrVolBlockId);
				if(oSQLStat.value != 0) {
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								 "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication", oSQLStat.errorMsg,
								 false, null );
					message = "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep) {
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
									 "GetVolumeBlocksListForReplication_MT/NGOISGetVolBlockListForReplication", Excep.errorMsg,
									 false, null, Excep );
				message = Excep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
			// Normal exit: close only a connection this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}
		catch(Exception e) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
								 "GetVolumeBlocksListForReplication_MT/Exception", e.getMessage(),
								 false, null, e );
			message = "GetVolumeBlocksListForReplication_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		catch(Error er) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
								 "GetVolumeBlocksListForReplication_MT/Error", er.getMessage(),
								 false, null, er );
			message = "GetVolumeBlocksListForReplication_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
	
	/**
	 * Variant that returns the blocks as a Vector instead of ids. It takes no user or process id,
	 * and it checks the returned count against the list length.
	 */
	public static void GetVolumeBlocksListForReplication_MT(JtsConnection JtsCon,
			 String JtsAddress,
			 short PortId,
			 String cabinetName,
			 short VolumeId,
			 short ReplicaSiteId,
			 JPDBInteger NoOfBlocks,
			 Vector vVolBlocksList ) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String ISEncoding = CImageServer.ISEncoding;
		int JtsCode;
		String message = null;
		try {
			// Either an open connection or a server address is required. The address is only used
			// when JNDI is off and no connection is given.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						 "GetVolumeBlocksListForReplication_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						 false, null );
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
					 "GetVolumeBlocksListForReplication_MT", "Invalid PortId specified for Transaction Server.",
					 false, null );
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						 "GetVolumeBlocksListForReplication_MT", "Invalid cabinet name specified.",
						 false, null );
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
					 "GetVolumeBlocksListForReplication_MT", "Invalid VolumeId specified.",
					 false, null );
				message = "Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			if(ReplicaSiteId <= 0) {
			    CPISGeneral.ErrorLog_MT(3,-6001,
		 "GetVolumeBlocksListForReplication_MT", "Invalid ReplicaSite specified.",
		 false, null );
			    message = "Invalid ReplicaSite : " + ReplicaSiteId + " specified.";
			    throw new JPISException(-6001, message);
			}
			if(NoOfBlocks == null) {
			    CPISGeneral.ErrorLog_MT(3,-6001,
		 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for No of Volume Blocks:NULL specified",
		 false, null );
			    message = "Invalid Output Parameter for No of Volume Blocks:NULL specified";
			    throw new JPISException(-6001, message);
			}
			// The caller owns the Vector. The server call appends to it, and the size check below
			// compares against its final size.
			if(vVolBlocksList == null) {
			    CPISGeneral.ErrorLog_MT(3,-6001,
		 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for Volume Block List:NULL specified",
		 false, null );
			    message = "Invalid Output Parameter for Volume Block List:NULL specified.";
			    throw new JPISException(-6001, message);
			}
			// JNDI settings take precedence over both JtsCon and JtsAddress.
			if(CImageServer.IsJNDI) {
			    // Connection created with Server.
			    try {
			        JtsIsrvr = new JtsImgSrvr(ISEncoding);
			        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
		                CImageServer.ISJndiContextFactory,
		                CImageServer.ISLookupBean,
		                CImageServer.ISUrlPackagePrefix,
		                CImageServer.ISPartitionName );
			        // Set only for a connection opened here, so every exit path closes it.
			        JtsCloseConFlag = true;
			    }
			    catch(JtsException JtsExcep) {
			        // The connection is dropped on failure, so no later close is attempted on it.
			        JtsIsrvr = null;
			        JtsCode = JtsExcep.getErrorCode();
			        CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
		 false, null, JtsExcep );
			        message = JtsExcep.errorMsg;
			        throw new JPISException(JtsCode, message);
			    }
			}
			else if(JtsCon == null) {
			    try {
			        JtsIsrvr = new JtsImgSrvr(ISEncoding);
			        JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
			        JtsCloseConFlag = true;
			    }
			    catch (JtsException JtsExcep) {
			        JtsIsrvr = null;
			        JtsCode = JtsExcep.getErrorCode();
			        CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
		 false, null, JtsExcep );
			        message = JtsExcep.errorMsg;
			        throw new JPISException(JtsCode, message);
			    }
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			
			JPDBString oSiteName = new JPDBString();
			JPDBString oVolBlockPath = new JPDBString();
			oSQLStat = new JPDBInteger();
			JPDBString oVolumeName =  new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBShort oHomeSite = new JPDBShort();

			try {
			    // The home site from this call is required by the block list request below.
			    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
			            oHomeSite, oSiteName, oVolumeName,
			            oVolBlockSize,oReplicateType,
			            oVolBlockPath,oSQLStat);
			    // A nonzero status from the server is a failure even when no JtsException is
			    // raised.
			    if(oSQLStat.value != 0) {
			        if(JtsCloseConFlag)
			            JtsIsrvr.NGOCloseConnection();
			        CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
		 "GetVolumeBlocksListForReplication_MT /NGOISGetVolumeAttributes", oSQLStat.errorMsg,
		 false, null );
			        message = oSQLStat.errorMsg;
			        throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
			    }
			}
			catch(JtsException Excep) {
			    if(JtsCloseConFlag)
			        JtsIsrvr.NGOCloseConnection();
			    JtsCode = Excep.getErrorCode();
			    CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT/NGOISGetVolumeAttributes", Excep.errorMsg,
		 false, null, Excep );
			    message = Excep.errorMsg;
			    throw new JPISException(JtsCode, message);
			}

			/* Get Volume and related Volume block details from Transaction Server */
			try {
			    // Blocks are added to vVolBlocksList. If the Vector already held elements, the
			    // count check below fails.
			    JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSiteId, NoOfBlocks, oSQLStat, vVolBlocksList);
			    if(oSQLStat.value != 0) {
			        if(JtsCloseConFlag)
			            JtsIsrvr.NGOCloseConnection();
			        CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
		 "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication", oSQLStat.errorMsg,
		 false, null );
			        message = "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication : " + oSQLStat.errorMsg;
			        throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
			    }
			}
			catch(JtsException Excep) {
			    if(JtsCloseConFlag)
			        JtsIsrvr.NGOCloseConnection();
			    JtsCode = Excep.getErrorCode();
			    CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT/NGOISGetVolBlockListForReplication", Excep.errorMsg,
		 false, null, Excep );
			    message = Excep.errorMsg;
			    throw new JPISException(JtsCode, message);
			}
			// The reported count must match the Vector length exactly. For example, NoOfBlocks 5
			// with 4 elements fails with -6002.
			if(NoOfBlocks.value != vVolBlocksList.size()) {
				if(JtsCloseConFlag)
			            JtsIsrvr.NGOCloseConnection();
				CPISGeneral.ErrorLog_MT(2,-6002,
						 "GetVolumeBlocksListForReplication_MT", "Invalid Vector returned by Transaction Server",
						 false, null );
				message = "Invalid Vector returned by Transaction Server";
				throw new JPISException(-6002, message);
			}
			// Normal exit: close only a connection this method opened.
			if(JtsCloseConFlag)
			    JtsIsrvr.NGOCloseConnection();
			return;
			}
			catch(Exception e) {
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					  "GetVolumeBlocksListForReplication_MT/Exception", e.getMessage(),
					  false, null, e );
			  message = "GetVolumeBlocksListForReplication_MT/Exception : " + e.getMessage();
			  if(JtsCloseConFlag)
			      JtsIsrvr.NGOCloseConnection();
			  throw new JPISException(JtsCode, message);
			}
			catch(Error er) {
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					  "GetVolumeBlocksListForReplication_MT/Error", er.getMessage(),
					  false, null, er );
			  message = "GetVolumeBlocksListForReplication_MT/Error : " + er.getMessage();
			  if(JtsCloseConFlag)
			      JtsIsrvr.NGOCloseConnection();
			  throw new JPISException(JtsCode, message);
			}
		}

}
