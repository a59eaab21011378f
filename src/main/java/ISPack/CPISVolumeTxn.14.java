package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

public class CPISVolumeTxn implements JPISErrors ,JPISConstants {

    /**
     * <b>DeleteVolume_MT</b> is a multithreaded static member method of
     * CPISVolumeTxn class to  delete all the media blocks(files),
     * volume blocks and the volume repective to the input VolumeId.
     * <br>If JNDI is enabled the connection is made through the JNDI
     * properties; otherwise the supplied JtsConnection is used, or a new
     * connection is opened to JtsAddress and PortId when none is supplied.
     * <br>The method throws JPISException in case of failure along with
     * error code and error message.
     *
     *
     * @param JtsCon JtsConnection is the socket handle to the database.
     * @param JtsAddress JtsAddress holds the IP Address or host name where
     * database server is running.
     * @param PortId PortId holds the Port number to which the Transaction
     * Server would listen to.
     * @param cabinetName cabinetName is the name of the cabinet that holds
     * the volume.
     * @param VolumeId VolumeId holds the VolumeId of the volume being
     * deleted.
     * @throws JPISException if input arguments are invalid or problem with
     * other resources etc.
     */
    public static void DeleteVolume_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId) throws JPISException {
        int i = 0;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        // The encoding is read once, so every JtsImgSrvr built in this call uses the same value.
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // At least one way to reach the server must be given. The check applies even when JNDI
            // is enabled and neither value is used.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid Socket Handle or Connection parameters to connect to " +
                        "Transaction Server.", false, null);
                message = "DeleteVolume_MT : Invalid Socket Handle or Connection parameters to " +
                        "connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // PortId is a short, so it can never exceed 0xFFFF, and any value from 32768 up
            // arrives negative. In effect only 0 to 32767 pass.
            if (PortId < 0 || PortId > 0xFFFF) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "DeleteVolume_MT: Invalid PortId : " + PortId + " specified " +
                        "for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // Only null is rejected, so an empty cabinet name reaches the server.
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid cabinet name specified.", false, null);
                message = "DeleteVolume_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // Volume ids must be positive, so zero and negative values are rejected.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid VolumeId specified.", false, null);
                message = "DeleteVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            // When JNDI is enabled, the JNDI properties win even if JtsCon or JtsAddress was
            // supplied.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // The flag is set only after a connection opened here succeeds. Only such
                    // connections are closed by this method, so a caller-supplied JtsCon is never
                    // closed.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // The flag is still false at this point, so the outer handlers do not try to
                    // close a connection that never opened.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller's connection is wrapped rather than opened, so the caller keeps
                // ownership and must close it.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oSiteAdd = new JPDBString();
            JPDBShort oHomeSite = new JPDBShort();
            JPDBShort oPortId = new JPDBShort();
            JPDBInteger oNoOfBlocks = new JPDBInteger();
            JPDBISIdPath oISIdPath = new JPDBISIdPath();
            Vector vVolBlkList = new Vector();
            JPDBShort oSMSType = new JPDBShort();
            // An empty document array is passed to every block cleanup call.
            JPDBISDoc arrISDoc[] = new JPDBISDoc[0];
            try {
                // This fills the home site, site address, port, block count, block list and SMS
                // type. All of them feed the per-block cleanup below.
                JtsIsrvr.NGOISGetDeleteVolumeInfo(cabinetName, VolumeId, oHomeSite, oSiteAdd, oPortId, oNoOfBlocks, oSQLStat, vVolBlkList, oSMSType);
                // A nonzero status is a server-side failure reported without a JtsException, so it
                // is turned into a JPISException here.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", oSQLStat.errorMsg, false, null);
                    message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + oSQLStat.errorMsg;
                    // The connection is closed before throwing because the throw leaves the method
                    // without reaching the normal close.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            // The block count from the server must equal the number of entries in the block list.
            // The loop below takes exactly that many elements, so a mismatch would run past the
            // end of the list or leave blocks untouched.
            if (oNoOfBlocks.value != vVolBlkList.size()) {
                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: Invalid Vector returned by Transaction Server";
                CPISGeneral.ErrorLog_MT(5, -6002, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message, false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(-6002, message);
            }

            Enumeration BlkList = vVolBlkList.elements();
            JPDBString Version = new JPDBString();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            // The bound equals vVolBlkList.size(), as checked above. Zero blocks skips the loop
            // and goes straight to deleting the volume.
            for (i = 0; i < oNoOfBlocks.value; i++) {
                oISIdPath = (JPDBISIdPath) BlkList.nextElement();
                //delete the Volume Block From the Tables
                oSQLStat = new JPDBInteger();
                try {
                    // The database record of each block is removed before its files. This call
                    // also fills Version, DiskId and OldVolumeId, which the file cleanup below
                    // needs.
                    JtsIsrvr.NGOISDeleteVolBlock(cabinetName, VolumeId, oHomeSite.value, oISIdPath.m_nId, Version, DiskId, OldVolumeId, oSQLStat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISDeleteVolBlock", oSQLStat.errorMsg, false, null);
                        message = "DeleteVolume_MT/NGOISDeleteVolBlock: " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    message = "DeleteVolume_MT/NGOISDeleteVolBlock : " + Excep.errorMsg;
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISDeleteVolBlock", message, false, null, Excep);
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(JtsCode, message);
                }


                try {
                    //Now cleanup the physical files after the Volume Block is deleted from Database
                    CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, oISIdPath.m_nId, oISIdPath.m_strPath, oSiteAdd.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, arrISDoc);
                } catch (JPISException ISExcep) {
                    CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oISIdPath.m_nId + " " + ISExcep.m_strMsg, false, null, ISExcep);
                }
            }
            if (i != oNoOfBlocks.value) {
                CPISGeneral.ErrorLog_MT(3, -6005, "DeleteVolume_MT", "Volume not deleted completely", false, null);
                message = "DeleteVolume_MT: Volume not deleted completely";
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(-6006, message);
            }

            //Now delete the Volume Information from the DB
            oSQLStat = new JPDBInteger();
            try {
                // The volume row is removed only after every block has been processed, so a
                // failure partway leaves the volume record in place.
                JtsIsrvr.NGOISDeleteVolume(cabinetName, VolumeId, oSQLStat);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISDeleteVolume", oSQLStat.errorMsg, false, null);
                    message = "DeleteVolume_MT/NGOISDeleteVolume: " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "DeleteVolume_MT/NGOISDeleteVolume : " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISDeleteVolume", message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            // This is the normal-path close, reached only when every step above succeeded.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteVolume_MT/Exception", e.getMessage(), false, null, e);
            message = "DeleteVolume_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteVolume_MT/Error", er.getMessage(), false, null, er);
            message = "DeleteVolume_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * <b>CreateVolBlock_MT</b> is a multithreaded static member method of
     * CPISVolumeTxn class to create a volume block for
     * the input VolumeId and SiteId.
     * <br>If JNDI is enabled the connection is made through the JNDI
     * properties; otherwise the supplied JtsConnection is used, or a new
     * connection is opened to JtsAddress and PortId when none is supplied.
     * <br>The method throws JPISException in case of failure along with
     * error code and error message.
     *
     * @param JtsAddress JtsAddress holds the IP Address or host name where
     * database server is running.
     * @param PortId PortId holds the Port number to which the Transaction
     * Server would listen to.
     * @param cabinetName cabinetName is the name of the cabinet that holds
     * the volume.
     * @param VolumeId VolumeId holds the VolumeId of the volume under which
     * new volume block would be created
     * @param SiteId SiteId holds the SiteId of the site.
     * @param JtsCon JtsConnection is the socket handle to the database.
     * @throws JPISException if input arguments are invalid or problem with
     * other resources etc.
     */
    public static void CreateVolBlock_MT(String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId, JtsConnection JtsCon) throws JPISException {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        // This receives the id of the new block from the overload below, but this method does not
        // return it to the caller.
        JPDBInteger oNewBlockId = new JPDBInteger();
        try {
            // At least one way to reach the server must be given, even though JNDI, when enabled,
            // uses neither.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid Socket Handle or Connection parameters to connect to " +
                        "Transaction Server.", false, null);
                message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to " +
                        "connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (PortId < 0 || PortId > 0xFFFF) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "CreateVolBlock_MT: Invalid PortId : " + PortId + " specified " +
                        "for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid cabinet name specified.", false, null);
                message = "CreateVolBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid VolumeId specified.", false, null);
                message = "CreateVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            // Site ids must be positive, just like volume ids.
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid SiteId specified.", false, null);
                message = "CreateVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            // The connection is chosen the same way as in DeleteVolume_MT: JNDI first, then a new
            // socket connection when JtsCon is null, else the caller's connection.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // The connection is already established, so the overload is given a null address
                // and port 0.
                CPISVolumeTxn.CreateVolBlock_MT(JtsIsrvr, null, (short) 0, cabinetName, VolumeId, SiteId, oNewBlockId);
            } catch (JPISException e) {
                // The connection is closed here only if this method opened it. The original
                // JPISException is then rethrown.
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw e;
            }
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CreateVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "CreateVolBlock_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CreateVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "CreateVolBlock_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
    }
}
