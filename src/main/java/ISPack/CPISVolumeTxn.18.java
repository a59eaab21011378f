package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * CPISVolumeTxn class concerned with the volume block related transactions specific to the wrapper, which is
 * essential in connecting the end-user with the image server for image management transactions, for example
 * moving a volume block and compacting a volume block.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants {
    /**
     * This method is used to compact a volume block from the volume specified.
     * <p>
     * The following arguments are necessary to call this method. The user must identify the connection through
     * which he/she wants to perform this operation. Also the user must provide the Cabinet name, Volume Identifier,
     * Site Identifier, Volume Block Identifier of the volume block to be compacted. The session information of the user
     * who needs to update the database, lock-by output parameter which gives the errors which are concerned with
     * locking of the database and proc-id output parameter which returns the unique id of the process, which can be
     * later used for reference.
     * </p>
     * <p>
     * JtsAddress is the IP address of the host in which the server software for Transaction Server is running. 
     * JtsCon, is the connection reference that has to be passed through which the user is connected. 
     * PortId is the port number through which the connection to the server should be established. 
     * </p>
     * <p>
     * cabinetName is the name of the cabinet from which the user has logged on.
     * VolumeId is the unique identifier for the volume where the volume block exists which is to be compacted. 
     * VolBlockId is the volume block number which needs to be compacted. 
     * SiteId is the unique Identifier for the site in which the volume exists. 
     * UserId is the unique identifier for that session of the user. 
     * LockBy is the output parameter which gives the errors concerned with locking of the database. 
     * ProcId is the output parameter which gives the unique process id of the required operation. 
     * </p>
     * 
     * @param PortId
     *            <BR>
     *            The port number of Transaction Server
     * @param JtsAddress
     *            <BR>
     *            The address of the Transaction Server
     * @param JtsCon
     *            <BR>
     *            The JtsConnection imported from the JTS client
     * @param cabinetName
     *            <BR>
     *            The cabinetName to be accessed
     * @param VolumeId
     *            <BR>
     *            The identification of the Volume
     * @param VolBlockId
     *            <BR>
     *            The identification of the volume block
     * @param SiteId
     *            <BR>
     *            The identification of the site in which the volume exists
     * @param UserId
     *            <BR>
     *            The identification of the user
     * @param LockBy
     *            <BR>
     *            The status of the lock
     * @param ProcId
     *            <BR>
     *            The process id
     * @exception JPISException
     *                Exception that the method will throw
     */
    public static void CompactVolumeBlock_MT(short PortId, String JtsAddress, JtsConnection JtsCon,
        String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId, JPDBInteger LockBy,
        JPDBShort ProcId) throws JPISException {
        // JtsCloseConFlag becomes true only when this method opens the connection itself, so a
        // connection supplied by the caller is never closed here.
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // Either an open connection or a server address must be given; when JtsCon is
            // supplied, JtsAddress may be null.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "CompactVolumeBlock_MT : Invalid Socket Handle or "
                    + "Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // Negative port numbers are rejected; the port is checked even when an open connection
            // is passed in.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid PortId specified for Transaction Server.", false, null);
                message = "CompactVolumeBlock_MT: Invalid PortId : " + PortId
                    + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid cabinet name specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // The cabinet name is recorded before the remaining arguments are checked, so it stays
            // set even when a later check throws.
            JPISCabinetName.setCabinetName(cabinetName);
            // VolumeId and SiteId must be at least 1, while VolBlockId may be 0.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid VolumeId specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid SiteId specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (VolBlockId < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid VolBlockId specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid VolBlockId : " + VolBlockId + " specified.";
                throw new JPISException(-6001, message);
            }
            // LockBy and ProcId are output holders that the server call fills in, so they must be
            // supplied by the caller.
            if (LockBy == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid Output Parameter For LockBy:NULL specified.", false, null);
                message = "Invalid Output Parameter For LockBy : " + LockBy + " specified.";
                throw new JPISException(-6001, message);
            }
            if (ProcId == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid Output Parameter For ProcId:NULL specified.", false, null);
                message = "Invalid Output Parameter For ProcId: " + ProcId + " specified.";
                throw new JPISException(-6001, message);
            }
            // JNDI mode takes precedence: when it is enabled, both JtsCon and JtsAddress are
            // ignored and a new connection is opened from the CImageServer settings.
            if (CImageServer.IsJNDI) {
                try {
                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
                	JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                        CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                	JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                	// The handle is dropped on a failed connect so that no half-open server object
                	// is used later.
                	JtsIsrvr = null;
                int JtsCode = JtsExcep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer",
                    JtsExcep.errorMsg, false, null, JtsExcep);
                message = "CompactVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer",
                        JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "CompactVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
            	// Wrapping the caller's connection leaves JtsCloseConFlag false, so the caller
            	// keeps ownership of it.
            	JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // The handle is already prepared, so the overload is given null for the address
                // and 0 for the port.
                CompactVolumeBlock_MT(JtsIsrvr, null, (short) 0, cabinetName, VolumeId, VolBlockId, SiteId, UserId, LockBy, ProcId);
            } catch (JPISException e) {
                // A connection opened here is closed before the error is passed on.
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw e;
            }
           if (JtsCloseConFlag)
        	   JtsIsrvr.NGOCloseConnection();
        } catch (Exception e) {
            // Any other failure is reported with code -1000 and the original message.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolumeBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "CompactVolumeBlock_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolumeBlock_MT/Error", er.getMessage(), false, null, er);
            message = "CompactVolumeBlock_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }
 
    /**
     * This method moves a volume block to another sub-folder.
     * <p>
     * The following arguments are necessary to call this method. The user must identify the connection
     * through which he/she wants to perform this operation. Also the user must provide the Cabinet name, Volume
     * Identifier and, Volume Block Identifier of the volume block to be moved, New Volume Sub-folder to which the
     * specified volume block needs to be moved, Site Identifier in which the volume block exists, and the user session
     * information. The LockBy output parameter returns the lock error code and Proc-id output parameter returns the
     * unique process id which can be later used for reference.
     * </p>
     * <p>
     * JtsAddress is the IP address of the host in which the server software for Transaction Server is running. 
     * JtsCon, is the connection reference that has to be passed through which the user is connected. 
     * PortId is the port number through which the connection to the server should be established. 
     * </p>
     * <p>
     * cabinetName is the name of the cabinet from which the user has logged on.
     * VolumeId is the unique identifier for the volume where the volume block exists which is to be moved. 
     * VolBlockId is the volume block number which needs to be moved. 
     * SiteId is the unique Identifier for the site in which the volume exists. 
     * UserId is the unique identifier for that session of the user. 
     * LockBy is the output parameter which gives the errors concerned with locking of the database. 
     * ProcId is the output parameter which gives the unique process id of the required operation. 
     * </p>
     * 
     * @param NewVolBlockPath
     *            is the new volume block path to which the volume block is to be moved.
     * @param PortId
     *            <BR>
     *            The port number of Transaction Server
     * @param JtsAddress
     *            <BR>
     *            The address of the Transaction Server
     * @param JtsCon
     *            <BR>
     *            The JtsConnection imported from the JTS client
     * @param cabinetName
     *            <BR>
     *            The cabinetName to be accessed
     * @param VolumeId
     *            <BR>
     *            The identification of the Volume
     * @param VolBlockId
     *            <BR>
     *            The identification of the volume block
     * @param SiteId
     *            <BR>
     *            The identification of the site in which the volume exists
     * @param UserId
     *            <BR>
     *            The identification of the user
     * @param LockBy
     *            <BR>
     *            The status of the lock
     * @param ProcId
     *            <BR>
     *            The process id
     * @exception JPISException
     *                Exception that the method will throw
     */
    public static void MoveVolBlock_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
        short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath, int UserId, JPDBInteger LockBy,
        JPDBShort ProcId) throws JPISException {
        // As in CompactVolumeBlock_MT, the connection is closed only when this method opened it.
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // Either an open connection or a server address is required.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "MoveVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to "
                    + "Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid PortId specified for Transaction Server.", false, null);
                message = "MoveVolBlock_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid cabinet name specified.", false, null);
                message = "MoveVolBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // VolumeId and SiteId must be positive, while VolBlockId only has to be non-negative.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid VolumeId specified.", false, null);
                message = "MoveVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid SiteId specified.", false, null);
                message = "MoveVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (VolBlockId < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid VolBlockId specified.", false, null);
                message = "MoveVolBlock_MT : Invalid VolBlockId : " + VolBlockId + " specified.";
                throw new JPISException(-6001, message);
            }
            // The new path must be 5 to 35 characters long and start with "SMS:" in any letter
            // case. For example, "SMS:" alone (4 characters) is rejected and "sms:A" is accepted.
            // The length test runs before substring, so a short string cannot make substring
            // throw.
            if (NewVolBlockPath == null || NewVolBlockPath.length() > 35 || NewVolBlockPath.length() <= 4
                || !NewVolBlockPath.substring(0, 4).equalsIgnoreCase("SMS:")) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid NewVolBlockPath specified.", false, null);
                message = "MoveVolBlock_MT : Invalid NewVolBlockPath : " + NewVolBlockPath + " specified.";
                throw new JPISException(-6001, message);
            }
            if (LockBy == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid Output Parameter For LockBy:NULL specified.", false, null);
                message = "Invalid Output Parameter For LockBy : " + LockBy + " specified.";
                throw new JPISException(-6001, message);
            }
            if (ProcId == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid Output Parameter For ProcId:NULL specified.", false, null);
                message = "Invalid Output Parameter For ProcId: " + ProcId + " specified.";
                throw new JPISException(-6001, message);
            }

            // JNDI settings take precedence over both JtsCon and JtsAddress.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                        CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                JtsIsrvr = null;
                int JtsCode = JtsExcep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null,
                        JtsExcep);
                message = "MoveVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null,
                            JtsExcep);
                    message = "MoveVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
            	// The caller's connection is wrapped but never closed here.
            	JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            // These holders are filled by NGOISGetMoveVolBlockInfo and then describe the block's
            // current location for the copy and delete steps.
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oOldVolBlockPath = new JPDBString();
            JPDBString oSiteAddress = new JPDBString();
            JPDBShort oPortId = new JPDBShort();
            JPDBString Version = new JPDBString();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            Vector vDocList = new Vector();
            JPDBInteger oTotalDocs = new JPDBInteger();
            try { /* Get the required attributes for the Volume Block to be moved */
                	// This fetches the old path, the site address and port, the version, the
                	// header, the disk id, the old volume id and the list of documents in the
                	// block.
                	JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short) 3,
                    oOldVolBlockPath, oSiteAddress, oPortId, Version, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, LockBy, ProcId,
                    oTotalDocs, vDocList);
                // A non-zero SQL status means the lookup failed, and nothing has been copied at
                // that point.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo",
                        oSQLStat.errorMsg, false, null);
                    message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, message);
                } else if (oTotalDocs.value != vDocList.size()) {
                    message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: Invalid Vector returned by Transaction Server";
                    CPISGeneral.ErrorLog_MT(5, -6002,
                        "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message, false, null);
                    if (JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(-6002, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message,
                    false, null, Excep);
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            // The paths are compared ignoring case. Moving onto the same path is refused with
            // -6010, because deleting the old path after the copy would then remove the only copy
            // of the files.
            if (oOldVolBlockPath.value.equalsIgnoreCase(NewVolBlockPath)) { // Same volume block path
                message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: Same VolBlock path specified";
                CPISGeneral.ErrorLog_MT(5, -6010,
                    "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message, false, null);
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(-6010, message);
            }
            // The array has exactly oTotalDocs entries, which the size check above guarantees
            // matches vDocList.
            JPDBISDoc arrISDoc[] = new JPDBISDoc[oTotalDocs.value];
            vDocList.copyInto(arrISDoc);
            // The steps run in this order: copy the files, then update the database, then delete
            // the old files. At each failure point, one complete copy that the database can reach
            // still exists.
            try { /*
                 * Copy the files corresponding to the documents in this volume block to the
                 * new path specified
                 */
                CPISIOInterface.ISMoveVolBlock_MT(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, 
                	NewVolBlockPath, oSiteAddress.value, oPortId.value, VolBlockHeader.value, DiskId.value, 
                	OldVolumeId.value, Version.value, arrISDoc);
            } catch (JPISException ISExcep) {
                // If the copy fails, the database still points at the old path, so only the
                // connection is closed.
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw ISExcep;
            }
            // The database is switched to the new path only after the copy has succeeded.
            try { /*
                 * Update the main table for all the documents in this volume block with new
                 * volume block path information
                 */
                JtsIsrvr.NGOISMoveVolumeBlock(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short) 3,
                    NewVolBlockPath, oSQLStat, LockBy, ProcId);
                // If the update failed, the database still points at the old path, so the new copy
                // is removed and the original files are kept.
                if (oSQLStat.value != 0) { // Failed to update.
                    if (JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "MoveVolBlock_MT/NGOISMoveVolumeBlock",
                        oSQLStat.errorMsg, false, null);
                    message = "MoveVolBlock_MT/NGOISMoveVolumeBlock: " + oSQLStat.errorMsg;
                    try { /*
                          * Delete the copy made in the new path
                          */
                        CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, SiteId, VolBlockId, NewVolBlockPath, 
                        	oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value, 
                        	cabinetName, (short) 1, JtsIsrvr, arrISDoc);
                    } catch (JPISException ISExcep) {
                        // If removing the new copy fails, that error is thrown instead of the
                        // update error.
                        throw ISExcep;
                    }
                    throw new JPISException(oSQLStat.value, message);
                } // end of if database is not amended properly
                // The original files are deleted only once the database refers to the new path. If
                // the delete fails, the block is left in both places while the database points at
                // the new one.
                try { /*
                     * Delete the files corresponding to the volume block in original path only
                     * when the database is updated successfully
                     */
                    CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, 
                    	oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value, 
                    	cabinetName, (short) 1, JtsIsrvr, arrISDoc);
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag)
                       	JtsIsrvr.NGOCloseConnection();
                    throw ISExcep;
                }
            } catch (JtsException Excep) {
                // If the update call itself throws, the database is treated as unchanged, and the
                // new copy is removed in the same way as for a non-zero status.
                int JtsCode = Excep.getErrorCode();
                message = "MoveVolBlock_MT/NGOISMoveVolumeBlock: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOISMoveVolumeBlock", message,
                    false, null, Excep);
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                try {
                    CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, 
                    	oPortId.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, (short) 1, 
                    	JtsIsrvr, arrISDoc);
                } catch (JPISException ISExcep) {
                    throw ISExcep;
                }
                throw new JPISException(JtsCode, message);
            } // end of catch block
            // The connection is closed on success only if this method opened it.
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
        } catch (Exception e) {
            // Any remaining failure is reported with code -1000 and the original message.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "MoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "MoveVolBlock_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            // Errors are converted to JPISException with code -1000, the same as other exceptions.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "MoveVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "MoveVolBlock_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }

}
