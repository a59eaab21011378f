package ISPack;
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
import NSMS.SMSfOpenMode;

import com.newgen.niplj.codec.jbig2.PdfUtils;
import com.newgen.niplj.codec.pdf.PDF;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Static helpers for image-server document transactions; GetPage_MT fetches one page of a stored
 * document into a caller's buffer.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

    public static long time1, time2, time3, time4, time5, time6, endtime;

    /**
     * This method will get the image page for the specified document
     * (multithreaded)
     *
     * @param JtsCon A JtsConnection Object
     * @param VolumeId The identifier of the volume
     * @param SiteId The site where the volume resides
     * @param DocIndex The item index of the document
     * @param UserIndex An optional security key
     * @param PageNumber The requested page number
     * @param Buf The Buffer in which image is stored
     *
     * @exception JPISException If an error occurs while fetching the page
     */
    public static void
            GetPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex,
                    String UserIndex, int PageNumber,
                    ByteArrayOutputStream Buf) throws JPISException {

        time1 = System.currentTimeMillis();

        if (CImageServer.DebugLog.isDebugEnabled()) {
            CImageServer.DebugLog.debug("GetPage_MT = After entering GetPage_MT:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId
                    + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>"
                    + " <PageNumber>" + PageNumber + "</PageNumber>");
        }

        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        boolean JtsCloseConFlag = false;

        String message = null;

        String ISEncoding = CImageServer.ISEncoding;

        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        String DFileName = null;
        String EncrServiceClass = null;

        try {
            // Either an open connection or an address is required; a null JtsAddress with a
            // non-null JtsCon is allowed because the socket path is then never taken.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // PortId is a short, so values above 65535 cannot occur. In practice this rejects only
            // negative ports.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid PortId specified.", false, null);
                message = "GetPage_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid cabinet name specified.", false, null);
                message = "GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
                throw new JPISException(-6001, message);
            }

            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid VolumeId specified.", false, null);
                message = "GetPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
                throw new JPISException(-6001, message);
            }

            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid SiteId specified.", false, null);
                message = "GetPage_MT : Invalid SiteId : " + SiteId + " specified ";
                throw new JPISException(-6001, message);
            }

            // An absent security key is sent to the server, and to a custom decryptor, as an empty
            // string instead of null.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            // DocIndex 0 is accepted, unlike VolumeId and SiteId, which must be positive.
            if (DocIndex < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid DocIndex specified.", false, null);
                message = "GetPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
                throw new JPISException(-6001, message);
            }

            // Pages are numbered from 1.
            if (PageNumber <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Page number requested is not valid. It should be greater than 0", false, null);
                message = "GetPage_MT : Page number requested is not valid. It should be greater than 0";
                throw new JPISException(-6001, message);
            }

            if (Buf == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid Output Parameter For Buf:NULL specified.", false, null);
                message = "GetPage_MT : Invalid Output Parameter For Buf: " + Buf
                        + " specified ";
                throw new JPISException(-6001, message);
            }

            time2 = System.currentTimeMillis();

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = Before making JTS Conection:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            // Choice of connection follows a fixed precedence: per-cabinet app-server properties
            // when ini reading is enabled, then the global JNDI settings, then a direct socket to
            // JtsAddress:PortId, and only last the caller's JtsCon. A supplied JtsCon is therefore
            // ignored whenever either JNDI path is configured.
            if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
                try {
                    Properties env = new Properties();
                    env = (Properties) CImageServer.CabAppServer.get(cabinetName);

                    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
                    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                    String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = Registered JTS Conection :\r\n"
                                + "\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL>"
                                + " <INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY>"
                                + " <LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> ");
                    }

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage, partition);
                    // JtsCloseConFlag marks a connection opened here. Every exit closes it only
                    // when set, so a caller's JtsCon is never closed by this method.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = JTS Conection (IsJNDI) failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "GetPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = JTS Conection (IsJNDI) failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "GetPage_MT : " + JtsExcep.errorMsg;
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

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = JTS Conection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "GetPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                //JtsCon passed in the call
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            time3 = System.currentTimeMillis();

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = After making JTS Conection and before NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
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

            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;

            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();

            JPDBString oAppName = new JPDBString();

            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString oFileType = new JPDBString();

            try {
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex,
                        oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
                        oDocOffset, oDocSize, oSiteName, oRemoteSiteId,
                        oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
                        VolBlockHeader, DiskId, OldVolumeId, oAppName, oSQLStat, oSMSType,
                        oIsEncrypt, oActualDocSize, oFileExt, oFileType);

                // A non-zero SQL status is a server-side failure reported without an exception. It
                // is logged and turned into a JPISException carrying that status as its code.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT",
                            oSQLStat.errorMsg, false, null);

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = NGOISGetDocument failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }

                    message = "GetPage_MT : " + oSQLStat.errorMsg;

                    // The connection is closed here before throwing. The outer catch (Exception)
                    // then catches this JPISException, closes again, and rethrows it with code
                    // -1000, so callers see -1000 for every failure inside the try.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                        Excep.errorMsg, false, null, Excep);

                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("GetPage_MT = NGOISGetDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                            + " <SiteId>" + SiteId + "</SiteId>"
                            + " <DocIndex>" + DocIndex + "</DocIndex>"
                            + " <PageNumber>" + PageNumber + "</PageNumber>"
                            + " <JtsCode>" + JtsCode + "</JtsCode>");
                }

                message = "GetPage_MT : " + Excep.errorMsg;

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                throw new JPISException(JtsCode, message);
            }

            // For SMS type 1 with file type "V" or "U" the stored offset is used as returned.
            // Every other document has DocHeader bytes added so the read starts after the header;
            // for example offset 4096 with a 64-byte header reads from 4160.
            if (oSMSType.value == 1 && ("V".equals(oFileType.value) || "U".equals(oFileType.value))) {
            } else {
                oDocOffset.value += DocHeader.value;
            }

            //both normal and encrypted documents
            int ReadSize = oDocSize.value;
            char IsEncrypt = oIsEncrypt.value;
            int ActualDocSize = oActualDocSize.value;

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = After NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            if (IsEncrypt != 'Y' && IsEncrypt != 'y') {
                try {
                    boolean BError = false;
                    String tempstr1;
                    String tempstr2;
                    short port = 0;

                    tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
                    tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

                    try {
                        // Short.parseShort fails above 32767, so a configured port in 32768..65535
                        // takes the fallback path rather than the SMS address.
                        port = Short.parseShort(tempstr2);
                    } catch (NumberFormatException e) {
                        BError = true;
                    }

                    time4 = System.currentTimeMillis();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = Before ISGetPage_MT:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>");
                    }

                    // A blank SMSIp or SMSPort, or a port that does not fit a short, makes the
                    // fetch use the remote site address and port returned by NGOISGetDocument.
                    // Otherwise the SMS address from the ini settings is used, and the cabinet,
                    // SMS type and connection are not passed.
                    if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                        // Only "tif"/"tiff" and "pdf" application names are fetched. For any other
                        // name nothing is written to Buf and the call still returns normally.
                        if (oAppName.value.equalsIgnoreCase("tif") || oAppName.value.equalsIgnoreCase("tiff")) {
                            CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId.value,
                                    oRemoteSiteAdd.value, oRemotePortId.value,
                                    oVolBlockId.value, oVolBlockPath.value,
                                    ReadSize, oDocOffset.value,
                                    PageNumber, Buf,
                                    OldVolumeId.value, DiskId.value,
                                    Version.value, cabinetName, oSMSType.value, JtsIsrvr);
                        } else if (oAppName.value.equalsIgnoreCase("pdf")) {
                            CPISIOInterface.ISGetPdfPage_MT(IsIndex,
                                    oRemoteSiteId.value,
                                    oRemoteSiteAdd.value,
                                    oRemotePortId.value, oVolBlockId.value,
                                    oVolBlockPath.value, ReadSize,
                                    oDocOffset.value, PageNumber, Buf,
                                    OldVolumeId.value, DiskId.value,
                                    Version.value, cabinetName, oSMSType.value, JtsIsrvr);
                        }
                    } else {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        if (oAppName.value.equalsIgnoreCase("tif") || oAppName.value.equalsIgnoreCase("tiff")) {
                            CPISIOInterface.ISGetPage_MT(IsIndex,
                                    oRemoteSiteId.value, tempstr1,
                                    port, oVolBlockId.value,
                                    oVolBlockPath.value, ReadSize,
                                    oDocOffset.value, PageNumber,
                                    Buf, OldVolumeId.value,
                                    DiskId.value, Version.value);
                        } else if (oAppName.value.equalsIgnoreCase("pdf")) {
                            CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value,
                                    tempstr1, port,
                                    oVolBlockId.value, oVolBlockPath.value,
                                    ReadSize, oDocOffset.value,
                                    PageNumber, Buf,
                                    OldVolumeId.value, DiskId.value,
                                    Version.value);
                        }
                    }
                    time5 = System.currentTimeMillis();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = After ISGetPage_MT:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <AppName>" + oAppName.value + "</AppName>");
                    }

                } catch (JPISException ISExcep) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = ISGetPage_MT failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                    }

                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw ISExcep;
                }
            } else {
                //if it is a encrypted document
                EFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + "Etemp_" + DocIndex;
                DFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + "Dtemp_" + DocIndex;
                //get the encrypted doc

                try {
                    boolean BError = false;
                    String tempstr1, tempstr2;
                    short port = 0;
                    tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
                    tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

                    try {
                        port = Short.parseShort(tempstr2);
                    } catch (NumberFormatException e) {
                        BError = true;
                    }

                    if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
                                oRemoteSiteId.value, oRemoteSiteAdd.value,
                                oRemotePortId.value, oVolBlockId.value,
                                oVolBlockPath.value, ReadSize,
                                oDocOffset.value, EFileName,
                                OldVolumeId.value, DiskId.value,
                                Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value);
                    } else {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
                                oRemoteSiteId.value, tempstr1,
                                port, oVolBlockId.value,
                                oVolBlockPath.value, ReadSize,
                                oDocOffset.value, EFileName,
                                OldVolumeId.value, DiskId.value,
                                Version.value);
                    }
                } catch (JPISException ISExcep) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = ISGetPage_MT failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                    }

                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw ISExcep;
                }
                //get the EKey and VolEncrFlag
                oSiteName = new JPDBString();
                JPDBShort oHomeSite = new JPDBShort();
                JPDBString oVolumeName = new JPDBString();
                JPDBShort oVolBlockSize = new JPDBShort();
                JPDBChar oRepType = new JPDBChar();
                oVolBlockPath = new JPDBString();
                JPDBChar oVolEncrFlag = new JPDBChar();
                JPDBString oEncrSecret = new JPDBString();
                JPDBString oSecretWordAlgorithm = new JPDBString();
                JPDBString oEncrServiceClass = new JPDBString();

                // Volume attributes supply the secret, algorithm and optional custom service class
                // used to decrypt the copy fetched above, so this lookup must come after the fetch
                // and before decryption.
                try {
                    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName,
                            oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass);

                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT",
                                oSQLStat.errorMsg, false, null);
                        message = " GetPage_MT : " + oSQLStat.errorMsg;

                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }

                        throw new JPISException(oSQLStat.value, message);
                    }
                    EncrKey = oEncrSecret.value;
                    SecretWordAlgorithm = oSecretWordAlgorithm.value;
                    EncrServiceClass = oEncrServiceClass.value;

                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            Excep.errorMsg, false, null, Excep);
                    message = " GetPage_MT : " + Excep.errorMsg;

                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(JtsCode, message);
                }

                //decrypt the doc
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("GetPage_MT = Before DecryptDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                            + " <SiteId>" + SiteId + "</SiteId>"
                            + " <DocIndex>" + DocIndex + "</DocIndex>"
                            + " <PageNumber>" + PageNumber + "</PageNumber>");
                }

                try {
                    //custom encryption service configured for the volume
                    if (EncrServiceClass != null && !"".equals(EncrServiceClass)) {
                        try {
                            Class customEncryClass = Class.forName(EncrServiceClass);
                            ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();

                            obj.decryptDoc(EFileName, DFileName, UserIndex);
                        } catch (ClassNotFoundException cnfe) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                                    "Custom Encrypted Class not found.", false, null, cnfe);
                            message = "GetPage_MT : Custom Encrypted Class not found.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalAccessException iae) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                                    "Not able to access Custom Encryption.", false, null, iae);
                            message = "GetPage_MT : Not able to access Custom Encryption.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalArgumentException iaex) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                                    "Illegal argument in custom encryption method.", false, null, iaex);
                            message = "GetPage_MT : Illegal argument in custom encryption method.";
                            throw new JPISException(-6001, message);
                        } catch (Exception e) {
                            String Message = e.getMessage();
                            CPISGeneral.ErrorLog_MT(4, -7000, "GetPage_MT",
                                    Message, false, null, e);
                            message = "GetPage_MT : " + Message;
                            throw new JPISException(-7000, message);
                        }
                    } else {
                        // The built-in path decrypts EFileName into DFileName using the volume's
                        // algorithm and secret.
                        CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
                    }
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw ISExcep;
                }

                try {
                    if (oAppName.value.equalsIgnoreCase("tif") || oAppName.value.equalsIgnoreCase("tiff")) {
                        Tif6.retrieveTif6Page(DFileName, PageNumber, Buf);
                    } else if (oAppName.value.equalsIgnoreCase("pdf")) {
                        // The buffer holds exactly ActualDocSize bytes. readFully throws if the
                        // decrypted file is shorter, and any extra bytes in the file are ignored.
                        byte[] data = new byte[ActualDocSize];
                        DataInputStream inputStream = new DataInputStream(new FileInputStream(DFileName));
                        inputStream.skipBytes(0);
                        inputStream.readFully(data);
                        inputStream.close();
                        PDF pdfReader = PDF.getPDFInReadMode(data, null);
                        pdfReader.extractPage(PageNumber, Buf);
                    }
                } catch (NGIMException e) {
                    // Error code -7372 is not reported. It falls through to the PdfUtils retrieval
                    // of the page from the decrypted file; every other NGIM error code becomes
                    // -6012.
                    if (e.getErrorCode() != -7372) {
                        //	Error is not JBIG2 encoding/decoding error.
                        //	Hence return this NGIM exception.
                        CPISGeneral.ErrorLog_MT(-6012,
                                -6012, "GetPage_MT",
                                " NGIMException occurred while fetching page : " + e.getMessage(),
                                false, null, e);
                        message = "GetPage_MT : NGIMException occurred while fetching page : " + e.getMessage();
                        throw new JPISException(-6012, message);
                    }

                    //here start processing if doc is JBIG2 encoded
                    PdfUtils.RetrieveISPagePDF(DFileName, 0, ActualDocSize, PageNumber, Buf, 1);
                }
            }

            endtime = System.currentTimeMillis();

            // The timings are static fields shared by all threads, so concurrent calls can mix
            // each other's values. time6 is never set in this method, and time4/time5 are set only
            // on the unencrypted path, so the last columns are only meaningful for that path.
            if (CImageServer.ISPACKTIMELOG) {
                String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT"
                        + "\t\t" + (time2 - time1)
                        + "\t" + (time3 - time2)
                        + "\t" + (time4 - time3)
                        + "\t" + (time5 - time4)
                        + "\t" + (time6 - time5)
                        + "\t" + (endtime - time6)
                        + "\t" + "Total Time : " + (endtime - time1);
                CPISGeneral.ErrorLog_MT(0, 0, "GetPage_MT", TimeMessage, false, null);
            }

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = Before returning from GetPage_MT:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            // Closed only on success here; every failure path closes in its own handler before
            // rethrowing.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

        } catch (Exception e) {
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Exception",
                    e.getMessage(), false, null, e);

            message = "GetPage_MT/Exception : " + e.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Error",
                    er.getMessage(), false, null, er);

            message = "GetPage_MT/Error : " + er.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode, message);
        } finally {
            // Runs on success and on every failure, so the per-document temp files never outlive
            // the call. Both names are null unless the encrypted branch was entered.
            if (EFileName != null) {
                File hFile = new File(EFileName);

                if (hFile.exists()) {
                    hFile.delete();
                }
            }

            if (DFileName != null) {
                File hFile = new File(DFileName);

                if (hFile.exists()) {
                    hFile.delete();
                }
            }
        }
    }

}
