package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static entry points for adding a document to an image-server volume: register it with the
 * transaction server, write the bytes to a volume block, then replicate to other sites unless the
 * volume is local-only.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

    /**
     * Timing marks for AddDocumentFromBuffer1. They are static and shared by every caller, so
     * concurrent calls overwrite each other and the logged timings are only reliable for one call
     * at a time.
     */
    public static long time1, time2, time3, time4, time5, time6, endtime;

    /**
     * Adds buffer as a new document in VolumeId of cabinetName and writes the resulting volume id
     * and document index into NewIsIndex. Uses JtsCon when given, otherwise opens a connection
     * from JtsAddress/PortId, or through JNDI when CImageServer.IsJNDI is set. Any failure is
     * reported as a JPISException.
     */
    public static void AddDocumentFromBuffer1(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName, short VolumeId,
            byte[] buffer, JPDBRecoverDocData oDocDBData, String UserIndex,
            JPISIsIndex NewIsIndex) throws JPISException {
        time1 = System.currentTimeMillis();
        if (CImageServer.DebugLog.isDebugEnabled()) {
            CImageServer.DebugLog.debug("AddDocumentFromBuffer = After entering AddDocumentFromBuffer:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId> buffer length: "
                    + (buffer == null ? 0 : buffer.length));
        }
        int DocSize = 0;
        int vSize = 0;
        int lVolBlockId = -1;
        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        // if this connection is opened here, then, it should be closed before
        // we exit from this function.
        JtsImgSrvr JtsIsrvr = null;
        // True only when this method opened the connection itself. Every exit path checks it so a
        // caller-supplied JtsCon is never closed here.
        boolean JtsCloseConFlag = false;
        String message = null;
        // Volume id to site list map, filled by PrepareSitesForVolume from the replica list. It is
        // local to this call, so it never holds another call's entries.
        Hashtable VolumeSitesLocal = new Hashtable();

        String ISEncoding = CImageServer.ISEncoding;

        try {

            // Check if input parameters are valid
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(
                        3,
                        -6001,
                        "AddDocumentFromBuffer",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);

                message = "AddDocumentFromBuffer : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // PortId is a short, so it can never exceed 65535 and only the negative test can fail.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer", "Invalid PortId specified.",
                        false, null);

                message = "AddDocumentFromBuffer : Invalid PortId : " + PortId
                        + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer",
                        "Invalid cabinet name specified.", false, null);
                message = "AddDocumentFromBuffer : Invalid Cabinet Name : "
                        + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // Volume ids are expected to be positive. Zero and negative ids are rejected before
            // any server call.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer", "Invalid VolumeId specified.",
                        false, null);
                message = "AddDocumentFromBuffer : Invalid Volume ID : "
                        + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            // A missing user index is sent to the server as an empty string instead of null.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            if (buffer == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer", "Buffer Empty.", false, null);
                message = "AddDocumentFromBuffer : Buffer Empty.";
                throw new JPISException(-6001, message);
            }

            if (NewIsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer",
                        "Invalid Output Parameter For NewIsIndex:NULL specified.",
                        false, null);
                message = "AddDocumentFromBuffer : Invalid Output Parameter For NewIsIndex : "
                        + NewIsIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            try {

                // An empty buffer is refused with -7000, not -6001, because it is a data error
                // rather than a bad argument. A null buffer has already been rejected above.
                if (buffer == null || buffer.length <= 0) {
                    CPISGeneral.ErrorLog_MT(4,
                            -7000, "AddDocumentFromBuffer",
                            "Data not found.", false, null);
                    message = "AddDocumentFromBuffer : Data not found";
                    throw new JPISException(-7000, message);
                }

                // DocSize is sent to NGOISAddDocument and to the volume-block calls, so it must
                // equal the exact number of bytes written from buffer.
                DocSize = buffer.length;
            } catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer",
                        "FileName cannot be NULL.", false, null, Excep);
                message = "AddDocumentFromBuffer : FileName cannot be NULL.";
                throw new JPISException(-6001, message);
            } catch (SecurityException Excep) {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4,
                        -7000, "AddDocumentFromBuffer",
                        Message, false, null, Excep);
                message = "AddDocumentFromBuffer : " + Message;
                throw new JPISException(-7000, message);
            }
            // Step 2: Connect to Jts Server
            time2 = System.currentTimeMillis();
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before connecting JTS:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            // With JNDI the address and PortId arguments are ignored, and a new connection is
            // always opened, even when JtsCon was supplied.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = JTS Connection(IsJNDI) failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "AddDocumentFromBuffer", JtsExcep.errorMsg, false,
                            null, JtsExcep);

                    message = "AddDocumentFromBuffer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                if (JtsCon == null) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    } catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = JTS Connection failed:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                    + " <JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "AddDocumentFromBuffer", JtsExcep.errorMsg,
                                false, null, JtsExcep);
                        message = "AddDocumentFromBuffer : "
                                + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                } else { // JtsCon != NULL

                    // Wraps the caller's connection. JtsCloseConFlag stays false, so this method
                    // never closes it.
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After connecting JTS and before NGOISAddDocument call:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }

            // Step 3: Register the document through NGOISAddDocument
            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

            JPDBInteger oSQLStat, oDocIndex, oVolBlockId, oDocOffset;
            JPDBString oVolBlockPath, oVolumeName, oHomeAdd;
            JPDBChar oReplicateType;
            JPDBShort oVolBlockSize, oHomeSite, oHomePort,oSMSType;
            oSQLStat = new JPDBInteger();
            oDocIndex = new JPDBInteger();
            oVolBlockId = new JPDBInteger();
            oVolBlockPath = new JPDBString();
            oDocOffset = new JPDBInteger();
            oVolumeName = new JPDBString();
            oVolBlockSize = new JPDBShort();
            oReplicateType = new JPDBChar();
            oHomeSite = new JPDBShort();
            oHomeAdd = new JPDBString();
            oHomePort = new JPDBShort();
            oSMSType = new JPDBShort();

            time3 = System.currentTimeMillis();
            try {
                // Reserves a document index and a location (block id, path, offset) on the volume.
                // All o* holders are output parameters filled in by the server.
                JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize,
                        UserIndex, oDocIndex, oVolBlockId, oVolBlockPath,
                        oDocOffset, oVolumeName, oVolBlockSize, oReplicateType,
                        oHomeSite, oHomeAdd, oHomePort, oSQLStat,oSMSType);

                // 60040 is not treated as a failure. It means no current block has room and a new
                // volume block must be created first (handled below).
                if (oSQLStat.value != 0
                        && oSQLStat.value != 60040) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocument failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocumentFromBuffer/NGOISAddDocument",
                            oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    message = "AddDocumentFromBuffer/NGOISAddDocument : "
                            + oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                            + " <JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode,
                        "AddDocumentFromBuffer/NGOISAddDocument",
                        Excep.errorMsg, false, null, Excep);
                message = "AddDocumentFromBuffer/NGOISAddDocument : "
                        + Excep.errorMsg;
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After NGOISAddDocument:\r\n"
                        + "\t<VolumeId>"
                        + VolumeId
                        + "</VolumeId>"
                        + " <DocOffset>"
                        + oDocOffset.value
                        + "</DocOffset>"
                        + " <DocIndex>"
                        + oDocIndex.value
                        + "</DocIndex>"
                        + " <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
            }
            // Block id that the later write and replication use. It is replaced by each block
            // created in the loop below.
            lVolBlockId = oVolBlockId.value;
            // Version tag passed to every volume-block I/O call in this method.
            String Version = "4.0";
            // Step 5: Check if a new volume block has to be created
            if (oSQLStat.value == 60040) {
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = In CreateVolBlock:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                }
                do {
                    // Step 6: Create Volume Block
                    oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                    oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                    oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                    oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                    oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                    oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                    
                    // SMS address override read from configuration for the home site. If either
                    // value is empty or the port is not a number, the address and port reported by
                    // the server are used instead.
                    String tempstr1="";
                    String tempstr2="";             
                    boolean BError=false;
                    short port=0;
                    
                    try {
                        tempstr1= CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                        tempstr2= CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                        
                        try {
                          // Short.parseShort rejects anything above 32767, so a larger configured
                          // port sets BError and falls back to the server-supplied address.
                          port = Short.parseShort(tempstr2);
                        }catch(NumberFormatException e) {
                            BError=true;
                        }

                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before ISCreateIntermediateVolBlock_MT:\r\n"
                                   + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                        }
                        
                        if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(
                                VolumeId,
                                oHomeSite.value,
                                oBlockRecInfo,
                                oHomeAdd.value,
                                oHomePort.value, oVolBlockId.value, Version, cabinetName,oSMSType.value,JtsIsrvr);    
                        }else {
                            CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(
                            VolumeId,
                            oHomeSite.value,
                            oBlockRecInfo,
                            tempstr1,
                            port, oVolBlockId.value, Version);                        
                        }
                        
        
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = After ISCreateIntermediateVolBlock_MT:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <VolBlockId>"
                                    + oVolBlockId.value
                                    + "</VolBlockId>");
                        }
                    } catch (JPISException ISExcep) {
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = ISCreateIntermediateVolBlock_MT failed:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <ErrorCode>"
                                    + ISExcep.m_nError
                                    + "</ErrorCode>");
                        }

                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        throw ISExcep;
                    }
                    // Keep the id of the block just created. A fresh holder receives the id that
                    // the next server call returns, so the two do not overwrite each other.
                    lVolBlockId = oVolBlockId.value;
                    oVolBlockId = new JPDBInteger();
                    try {
                        // Retries placement in the block that was just created. The block id is
                        // passed in so the server registers that block.
                        JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,
                                VolumeId, DocSize, UserIndex, lVolBlockId,
                                oDocIndex, oVolBlockId, oVolBlockPath,
                                oDocOffset, oVolumeName, oVolBlockSize,
                                oReplicateType, oHomeSite, oHomeAdd, oHomePort,
                                oSQLStat);

                        if (oSQLStat.value != 0
                                && oSQLStat.value != 60040) {
                            CPISGeneral.ErrorLog_MT(
                                    2,
                                    oSQLStat.value,
                                    "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",
                                    oSQLStat.errorMsg, false, null);
                            if (CImageServer.DebugLog.isDebugEnabled()) {
                                CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed:\r\n"
                                        + "\t<VolumeId>"
                                        + VolumeId
                                        + "</VolumeId>"
                                        + " <SQLStat>"
                                        + oSQLStat.value
                                        + "</SQLStat>");
                            }
                            if (JtsCloseConFlag)
                                JtsIsrvr.NGOCloseConnection();
                            message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation : "
                                    + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",
                                Excep.errorMsg, false, null, Excep);
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        try 
                        {
                            if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) 
                            {
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,
                                        oHomeSite.value, lVolBlockId,
                                        oVolBlockPath.value, oHomeAdd.value,
                                        oHomePort.value, (short)-1, (short)-1,Version);
                            } else {
                                CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,
                                    oHomeSite.value,
                                    lVolBlockId,
                                    oVolBlockPath.value,
                                    tempstr1,
                                    port, (short)-1, (short)-1,Version);
                            }
                        } catch (JPISException ISExcep1) {
                            CPISGeneral.ErrorLog_MT(
                                    1,
                                    ISExcep1.m_nError,
                                    "AddDocumentFromBuffer/DeleteVolume_MT",
                                    "ISDeleteVolBlock failed for VolBlockId = "
                                            + oVolBlockId.value + " "
                                            + ISExcep1.m_strMsg, false, null,
                                    ISExcep1);
                        }
                        message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation : "
                                + Excep.errorMsg;
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        throw new JPISException(JtsCode, message);
                    }
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = After NGOISAddDocWithVolBlockCreation :\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                    }
                } while (oSQLStat.value == 60040);
            }
            // Step 7: Add Document to Volume Block
            oDocRecInfo.m_nDocIndex = oDocIndex.value;
            oDocRecInfo.m_nDocSize = DocSize;
            
            // The SMS override is read again here because it is keyed by oHomeSite, and the
            // block-creation loop may have changed that value.
            try {
                String tempstr1="";
                String tempstr2="";
                boolean BError  = false;
                short port=0;                
                tempstr1= CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                tempstr2= CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                    
                try {
                    port = Short.parseShort(tempstr2);
                }catch(NumberFormatException e) {
                    BError=true;
                }
 
            
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before ISAddDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                }
                 time5 = System.currentTimeMillis();
                 if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                     CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP: "+oHomeAdd.value+": Port: "+oHomePort.value);
                     // Writes buffer at oDocOffset inside block lVolBlockId on the home site.
                     CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,
                             oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                             oDocRecInfo, oDocDBData, buffer, oDocOffset.value,
                             oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr);
                
                 } else {
                     CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                     CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,
                 		oHomeSite.value,
                 		lVolBlockId,
                 		oVolBlockPath.value,
                 		oDocRecInfo, 
                 		oDocDBData, 
                 		buffer, oDocOffset.value,
                 		tempstr1,
                 		port,
                             Version, cabinetName,oSMSType.value,JtsIsrvr);
                 }
                 
                 time6 = System.currentTimeMillis();
                 
                 if (CImageServer.DebugLog.isDebugEnabled()) {
                     CImageServer.DebugLog.debug("AddDocumentFromBuffer = After ISAddDoc_MT:\r\n"
                           + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                 }
            } catch (JPISException ISExcep) {
                // The status logged here is left over from the last server call, not from the
                // failed write. The write's own code is in ISExcep.
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                        "AddDocumentFromBuffer/JPISException",
                        oSQLStat.errorMsg, false, null, ISExcep);

                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = ISAddDoc_MT failed Deleting Doc from DB:\r\n"
                            + "\t<VolumeId>"
                            + VolumeId
                            + "</VolumeId>"
                            + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }
                try {
                    JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,
                            oDocIndex.value, oSQLStat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "AddDocumentFromBuffer/NGOISDeleteDoc",
                                oSQLStat.errorMsg, false, null);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "AddDocumentFromBuffer/NGOISDeleteDoc",
                            Excep.errorMsg, false, null, Excep);
                }
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw ISExcep;
            }
            // The output is filled only after the write succeeds. Replication errors later can
            // still throw after NewIsIndex has been set.
            NewIsIndex.m_sVolumeId = VolumeId;
            NewIsIndex.m_nDocIndex = oDocIndex.value;

            // Step 8: If ReplicateType = 'L', close connection else perform
            // replication
            if (oReplicateType.value == 'L') {
                endtime = System.currentTimeMillis();
                if (CImageServer.ISPACKTIMELOG) {
                    // Tab-separated durations: argument checks, connect, registration, block
                    // creation, write, and remainder, followed by the total, all in milliseconds.
                    String TimeMessage = "Time taken by file in AddDocumentFromBuffer\t\t"
                            + (time2 - time1)
                            + "\t"
                            + (time3 - time2)
                            + "\t"
                            + (time4 - time3)
                            + "\t"
                            + (time5 - time4)
                            + "\t"
                            + (time6 - time5)
                            + "\t"
                            + (endtime - time6)
                            + "\tTotal Time : "
                            + (endtime - time1);
                    CPISGeneral.ErrorLog_MT(0, 0,
                            "AddDocumentFromBuffer", TimeMessage, false, null);
                }
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'L':\r\n"
                            + "\t<VolumeId>"
                            + VolumeId
                            + "</VolumeId>"
                            + " <DocIndex>" + oDocIndex.value + "</DocIndex>");
                }
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                return;
            }

            // Step 8: Get Volume Replicas Info
            try {
                // Fetches the replica sites for every volume in the cabinet. The list is narrowed
                // to VolumeId below.
                JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas,
                        oSQLStat);

                if (oSQLStat.value != 0) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n"
                                + "\t<VolumeId>"
                                + VolumeId
                                + "</VolumeId>"
                                + " <ErrorCode>"
                                + oSQLStat.value
                                + "</ErrorCode>");
                    }
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",
                            oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n"
                            + "\t<VolumeId>"
                            + VolumeId
                            + "</VolumeId>"
                            + " <JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode,
                        "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",
                        Excep.errorMsg, false, null, Excep);
                message = "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes : "
                        + Excep.errorMsg;
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After NGOISGetSitesForAllVolumes:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
            // The map is keyed by Short, so the short VolumeId has to be boxed to find a match.
            vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));
            // No replica sites for this volume means nothing to replicate, so this is treated as
            // success.
            if (vSiteList == null || (vSize = vSiteList.size()) == 0) {
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                return;
            }
            JPDBISSite oSiteList[] = new JPDBISSite[vSize];
            if (vSiteList != null) {
                vSize = vSiteList.size();
                oSiteList = new JPDBISSite[vSize];
                vSiteList.copyInto(oSiteList);
            }
            // Step 9: Prepare replication type information
            JPISDocRepStat oRepStatList[] = new JPISDocRepStat[vSize];

            int i;
            for (i = 0; i < vSize; i++) {
                oRepStatList[i] = new JPISDocRepStat();
                oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                oRepStatList[i].m_bDocStatus = false;
            }
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            // Step 10.1: Replicate a source doc with Active mode
            new CPISReplication(JtsIsrvr, cabinetName,
                    VolumeId, oDocIndex.value, DocSize, oHomeSite.value,
                    UserIndex, oDocRecInfo, oDocDBData, null, buffer,
                    2);

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            // Shared flag that every replication thread can set. It is checked only after all
            // threads have finished.
            JPISBoolean Error1 = new JPISBoolean(false);
            for (i = 0; i < vSize; i++) {

                // Prepare replication object
                CPISReplication replicas = new CPISReplication(JtsIsrvr,
                        oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,
                        oSiteList[i].m_nPortId, Error1);

                // Step 11: Replicate documents
                replicas.start();
            }

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After CPISReplication loop:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }

            // Wait until all replication threads have finished
            do {
                // Polls once a second until replicationGroup has no active threads. This group is
                // static, so threads started by other concurrent calls also keep this call
                // waiting.
                if (CPISReplication.replicationGroup.activeCount() != 0) {
                    try {
                        Thread.sleep(1000);

                    } catch (Exception ex) {
                        CImageServer.JerrLog.error("", ex);
                    }
                } else {
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    // Any failed site turns the whole add into -6025, even though the document is
                    // already stored on the home site and NewIsIndex is already set.
                    if (Error1.getValue()) {
                        // throw Exception
                        JPISException excp = new JPISException(
                                -6025,
                                "Error in document addition");
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer =Error in document addition:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <Error>"
                                    + Error1.getValue()
                                    + "</Error>");
                        }
                        CPISGeneral.ErrorLog_MT(3,
                                -6025,
                                "AddDocumentFromBuffer",
                                "Error in document addition", false, null);
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        throw excp;

                    } else {
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'A':\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>");
                        }
                        return;
                    }
                }
            } while (true);

        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "AddDocumentFromBuffer/Exception", e.getMessage(), false,
                    null, e);
            message = "AddDocumentFromBuffer/Exception : " + e.getMessage();
            // Connection-closing paths inside the try may already have closed it, so this can be a
            // second close of the same connection.
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "AddDocumentFromBuffer/Error", er.getMessage(), false,
                    null, er);
            message = "AddDocumentFromBuffer/Error : " + er.getMessage();
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }
}
