package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Static entry points for image-server document transactions. Each method validates its inputs,
 * reaches the transaction server through a JtsImgSrvr and turns any server status, JtsException,
 * other Exception or Error into a JPISException.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {
    public static void DeleteDocFromRemoteSite_MT(JtsConnection JtsCon,
            String JtsAddress,
            short JtsPortId, String cabinetName, JPISIsIndex IsIndex,
            short SiteId) throws JPISException {

        JtsImgSrvr JtsIsrvr = null;

        boolean JtsCloseConFlag = false;

        String message = null;

        String ISEncoding = CImageServer.ISEncoding;

        try {

            if ((JtsCon == null) && (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.", false, null);
                message =
                        "DeleteDocFromRemoteSite_MT : Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // A short can never exceed 65535, so in practice only negative port ids are rejected.
            if (JtsPortId < 0 || JtsPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid PortId specified.", false, null);
                message
                        = "DeleteDocFromRemoteSite_MT : Invalid PortId "
                        + " : " + JtsPortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid cabinetName specified", false, null);
                message = "DeleteDocFromRemoteSite_MT : Invalid cabinetName "
                        + " : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            // The cabinet name is recorded globally before the remaining checks, so it stays set
            // even when a later validation fails.
            JPISCabinetName.setCabinetName(cabinetName);


            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid IsIndex specified", false, null);
                message = "DeleteDocFromRemoteSite_MT : Invalid IsIndex "
                        + " : " + IsIndex + " specified.";
                throw new JPISException(-6001, message);
            }

            // Site ids must be strictly positive; zero is rejected.
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.",
                        false, null);
                message
                        = "DeleteDocFromRemoteSite_MT : Invalid SiteId "
                        + ": " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }


            // Connection choice follows a fixed priority: the JNDI lookup wins over both JtsCon
            // and JtsAddress, then a new socket connection when JtsCon is null, and finally the
            // caller's existing connection.
            if (CImageServer.IsJNDI) {

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(
                            CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);

                    // Set only after a successful connect, so the cleanup paths never try to close
                    // a connection that failed to open.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    // Reset so no half-built server object is used; the flag is still false, so no
                    // cleanup closes it.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "DeleteDocFromRemoteSite_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "DeleteDocFromRemoteSite_MT : "+ JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else if (JtsCon == null) {
                // If JtsCon is NULL, connection is made to the JTS. This should be
                // closed before returning Success or Failure.

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // The JtsAddress null check above ensures an address is present when this
                    // branch is reached without JNDI.
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "DeleteDocFromRemoteSite_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "DeleteDocFromRemoteSite_MT : "+ JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else {
                // Wraps the caller's connection; JtsCloseConFlag stays false so this method never
                // closes it.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();

            try {

                JtsIsrvr.NGOISDeleteDocFromRemoteSite(cabinetName,
                        IsIndex.m_sVolumeId,
                        IsIndex.m_nDocIndex,
                        SiteId,
                        oSQLStat);

                // A non-zero status reported by the server is treated as failure even though no
                // exception was thrown.
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "DeleteDocFromRemoteSite_MT",
                            oSQLStat.errorMsg, false, null);

                    message="DeleteDocFromRemoteSite_MT : "+oSQLStat.errorMsg;
                    // Close only a connection this method opened; a caller-supplied JtsCon stays
                    // open and remains owned by the caller.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(oSQLStat.value, message);
                }

            } /*End of try*/ catch (JtsException Excep) {

                int JtsCode = Excep.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, JtsCode,
                        "DeleteDocFromRemoteSite_MT", Excep.errorMsg, false,
                        null, Excep);

                message="DeleteDocFromRemoteSite_MT : "+ Excep.errorMsg;

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                throw new JPISException(JtsCode, message);

            }

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            return;

        } /*End of try*/ catch (Exception e) {

            // This handler also receives the JPISExceptions thrown above, so the codes -6001, the
            // JTS code or oSQLStat.value are all replaced by -1000 here.
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "DeleteDocFromRemoteSite_MT/Exception", e.getMessage(), false,
                    null, e);

            message="DeleteDocFromRemoteSite_MT/Exception : "+ e.getMessage();
            // The connection may already have been closed on the non-zero-status or JtsException
            // path before reaching here, so NGOCloseConnection can be called a second time for the
            // same connection.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        } /*End of catch(Exception)*/ catch (Error er) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "DeleteDocFromRemoteSite_MT/Error", er.getMessage(), false,
                    null, er);
            message = "DeleteDocFromRemoteSite_MT/Error : "+ er.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        }   /*End of catch(Error)*/
    }
        
        
     /**
      * Salvages the document identified by cabinet, volume id and doc index. Connection handling
      * and error mapping match DeleteDocFromRemoteSite_MT, except that no site id is required.
      */
     public static void SalvageDoc_MT(JtsConnection JtsCon,
            String JtsAddress,
            short JtsPortId, String cabinetName, JPISIsIndex IsIndex)
            throws JPISException {

        JtsImgSrvr JtsIsrvr = null;

        boolean JtsCloseConFlag = false;

        String message = null;

        String ISEncoding = CImageServer.ISEncoding;

        try {

            if ((JtsCon == null) && (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.", false, null);

                message =
                        "SalvageDoc_MT : Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // Only negative values can fail here, because a short is never above 65535.
            if (JtsPortId < 0 || JtsPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid PortId specified.", false, null);
                message
                        = "SalvageDoc_MT : Invalid JtsPortId "
                        + " : " + JtsPortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid cabinetName specified", false, null);
                message = "SalvageDoc_MT : Invalid cabinetName "
                        + " : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            JPISCabinetName.setCabinetName(cabinetName);


            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid IsIndex specified", false, null);
                message = "SalvageDoc_MT : Invalid IsIndex "
                        + " : " + IsIndex + " specified.";
                throw new JPISException(-6001, message);
            }

            // JNDI settings take priority over both JtsCon and JtsAddress.
            if (CImageServer.IsJNDI) {

                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(
                            CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "SalvageDoc_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "SalvageDoc_MT : "+ JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else if (JtsCon == null) {
                // If JtsCon is NULL, connection is made to the JTS. This should be
                // closed before returning Success or Failure.

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "SalvageDoc_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "SalvageDoc_MT : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();

            try {

                JtsIsrvr.NGOISSalvageDoc(cabinetName,
                        IsIndex.m_sVolumeId,
                        IsIndex.m_nDocIndex,
                        oSQLStat);

                // A non-zero status is a failure even without an exception; it is later remapped
                // to -1000 by the outer catch.
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "SalvageDoc_MT",
                            oSQLStat.errorMsg, false, null);

                    message="SalvageDoc_MT : "+ oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(oSQLStat.value, message);
                }

            } /*End of try*/
            catch (JtsException Excep) {

                int JtsCode = Excep.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, JtsCode, "SalvageDoc_MT",
                        Excep.errorMsg, false, null, Excep);

                message="SalvageDoc_MT : "+Excep.errorMsg; 

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                throw new JPISException(JtsCode, message);

            }

            // Success path: release the connection only when this method opened it.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            return;

        } /*End of try*/
        catch (Exception e) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "SalvageDoc_MT/Exception", e.getMessage(), false, null, e);

            message = "SalvageDoc_MT/Exception : "+e.getMessage();

            // The connection may already have been closed on a failure path before this catch
            // runs.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        } /*End of catch(Exception)*/
        catch (Error er) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "SalvageDoc_MT/Error",
                    er.getMessage(), false, null, er);

            message = "SalvageDoc_MT/Error : "+er.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        } /*End of catch(Error)*/

    }

    /**
     * Reads ReadSize bytes starting at ReadOffset within the document body into DocFileName. The
     * caller supplies an open JtsIsrvr and keeps ownership of it, so this method never closes it.
     * oSiteName is filled by NGOISGetDocument.
     */
    public static void GetDocPartial_MT(String cabinetName,
            JPISIsIndex IsIndex, String UserIndex,
            int ReadOffset, int ReadSize, String DocFileName,
            JtsImgSrvr JtsIsrvr,  CSMSRqstr hRemoteSMSSrc,
            short ClientSite, boolean RepLogFlag,
            RandomAccessFile repLogFile,JPDBString oSiteName)
    throws JPISException {

        String message = null;

        try {

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocPartial_MT", "Invalid cabinet name specified.",
                        RepLogFlag, repLogFile);

                message = "Invalid Cabinet Name"+" : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            JPISCabinetName.setCabinetName(cabinetName);


            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "Invalid IsIndex specified.", RepLogFlag, repLogFile);

                message = "Invalid IsIndex : NULL  specified.";
                throw new JPISException(-6001, message);
            }

            if (UserIndex == null) {
                // Treat a missing user index as empty so the index check below can call equals
                // without a null test.
                UserIndex = new String("");
            }

            // At least one locator is required: a non-negative doc index or a non-empty user
            // index.
            if((IsIndex.m_nDocIndex < 0) && (UserIndex.equals(""))) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial",
                        "No valid index passed", RepLogFlag, repLogFile);

                throw new JPISException(-6001,"No valid index passed");
            }

            if (oSiteName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocPartial_MT",
                        "Invalid Output Parameter For SiteName:NULL specified.",
                        RepLogFlag, repLogFile);

                message = "Invalid Output Parameter For SiteName"+": " + oSiteName + " specified.";
                throw new JPISException(-6001, message);
            }

            // Create the target file up front so that an invalid path fails early
            try {

                // A null DocFileName makes the File constructor throw NullPointerException, which
                // is reported below as a missing file name. Opening the file in "rw" mode creates
                // it when absent, but existing contents are not truncated.
                File hFile = new File(DocFileName);
                RandomAccessFile WFile = new RandomAccessFile(hFile, "rw");
                WFile.close();
            } catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "FileName cannot be NULL.", RepLogFlag, repLogFile,
                        Excep);

                message = "FileName cannot be NULL.";
                throw new JPISException(-6001,message);
            } catch (IOException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "Exception while creating the file."
                        + Excep.getMessage(), RepLogFlag, repLogFile,
                        Excep);

                message = "Exception while creating the file."+Excep.getMessage();
                throw new JPISException(-6001,message);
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
            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            JPDBShort oSMSType=new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize= new JPDBInteger();
            JPDBString oFileExt= new JPDBString();
            JPDBString oFileType= new JPDBString();

            try {
                JtsIsrvr.NGOISGetDocument(cabinetName,
                        IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex,
                        UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
                        oDocOffset, oDocSize, oSiteName,
                        oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,
                        DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat,
                        oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType);

                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "GetDocPartial_MT/NGOISGetDocument",
                            oSQLStat.errorMsg,
                            RepLogFlag, repLogFile);

                    message = oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value,message);
                }

            } /*End of try*/ catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = Excep.errorMsg;

                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocPartial_MT",
                        message, RepLogFlag, repLogFile, Excep);

                throw new JPISException(JtsCode, message);
            }

            if (oDocOnRemoteSite.value == 1) {
                // When the document lives on another site, the read targets that site's id instead
                // of the caller's ClientSite.
                ClientSite = oRemoteSiteId.value;
            }

            // The requested range must end within the document, so ReadOffset plus ReadSize may
            // equal oDocSize but not exceed it. The int sum can overflow for very large values and
            // wrap to a negative number, which would pass this check.
            if((ReadOffset+ReadSize) <= oDocSize.value) {

                // SMS type 1 with file type "V" or "U" is read without skipping the document header
                if(oSMSType.value == 1 &&
                ("V".equals(oFileType.value) || "U".equals(oFileType.value))){
                     oDocOffset.value += ReadOffset;
                }
                else {
                // In all other cases the offset skips the document header. For example, DocHeader
                // 64, ReadOffset 100 and a stored offset of 4096 give a read position of 4260.
                oDocOffset.value += (DocHeader.value + ReadOffset);
                }
                try {
                    
                    CPISIOInterface.ISGetDocInFile_MT(IsIndex,ClientSite,oVolBlockId.value,
                            oVolBlockPath.value,ReadSize, oDocOffset.value,
                            DocFileName, OldVolumeId.value, DiskId.value, Version.value,
                            hRemoteSMSSrc, RepLogFlag,
                             repLogFile, cabinetName, oSMSType.value, JtsIsrvr, oFileExt.value,oFileType.value);

                } catch (JPISException ISExcep) {
                    // Rethrown unchanged, but the outer catch(Exception) still replaces its code
                    // with -1000.
                    throw ISExcep;
                }

            } else {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "Size to be read exceeds the DocSize.", RepLogFlag,
                        repLogFile);

                message="Size to be read exceeds the DocSize.";

                throw new JPISException(-6001,message);
            }
        } /*End of try*/ catch (Exception e) {

            // This handler also catches the validation and server JPISExceptions above and
            // rewrites their codes to -1000. Logging here ignores RepLogFlag and repLogFile.
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "GetDocPartial_MT/Exception", e.getMessage(), false, null, e);

            message="GetDocPartial_MT/Exception"+" : "+e.getMessage();
            throw new JPISException(JtsCode,message);

        } /*End of catch(Exception)*/ catch (Error er) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocPartial_MT/Error",
                    er.getMessage(), false, null, er);
            message="GetDocPartial_MT/Error"+" : "+er.getMessage();
            throw new JPISException(JtsCode,message);

        } /*End of catch(Error)*/
    }
}
