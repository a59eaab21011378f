package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Static entry points that talk to a remote SMS server through CSMSRqstr. Each method opens its
 * own connection and disconnects on every exit path it handles, so no connection is held between
 * calls.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

        /**
         * Retrieves volume block info of a volume block file from the server
         * 
         * @param VolBlkFileName
         *                Path of the volume block file
         * @param SiteAddress
         *                server address
         * @param PortId
         *                server port
         * @param VolBlkInfo
         *                Hold Recover Vol Block
         * @param Param
         *                Hold Collection image params
         * @param Label
         *                Return Label
         * @param Path
         *                Return SMSPath
         */
        public static void ISRecoverVolBlock_MT(String VolBlkFileName, String SiteAddress, short PortId,
                        JPISRecoverVolBlock VolBlkInfo, JPISFileParams Param, JPDBString Label, JPDBString Path)
                        throws JPISException {

                // Version stays empty until the file size and signature checks below assign either
                // "3.0" or "3.5".
                String Version = "", message = null;
                JPDBInteger lFileSize = null;
                int Stat, SMSStat, JtsCode;
                CSMSRqstr hSMS = null;
                byte tempOutData[];
                CSMSFileStruct SMSFile = null;
                JPDBString SMSLabel = new JPDBString(), SMSFilePath = new JPDBString();

                try {

                        // Process the path name
                        Stat = CPISGeneral.ProcessSMSPath(VolBlkFileName, SMSLabel, SMSFilePath);
                        // A non-zero status from ProcessSMSPath is reported as a label-length
                        // problem with code -6001, the same code used for the other path errors in
                        // this method.
                        if (Stat != 0) {
                                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid SMS label length";
                                CPISGeneral.ErrorLog_MT(3, -6001,
                                                "ISRecoverVolBlock_MT/ProcessSMSPath", message, false,
                                                null);
                                throw new JPISException(-6001, message);
                        }

                        // ProcessSMSPath can return success but leave the label empty, so the
                        // label is checked separately.
                        if (SMSLabel.value.length() <= 0) {
                                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid Volume Block File Path. \r\n"
                                                + "FilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\n" + "Where, \r\n"
                                                + "\t00V -> Volume \r\n" + "\t0VB -> VolumeBlock \r\n"
                                                + "\tSSS -> Site";
                                CPISGeneral.ErrorLog_MT(3, -6001,
                                                "ISRecoverVolBlock_MT/ProcessSMSPath", message, false,
                                                null);
                                throw new JPISException(-6001, message);
                        }

                        JPDBString SMSPath = new JPDBString();

                        // Eliminate last delimiter if present...
                        try {
                                // An empty SMSFilePath makes charAt(-1) throw
                                // StringIndexOutOfBoundsException. The catch below reports that as
                                // an invalid path instead of letting it escape.
                                if (SMSFilePath.value.charAt(SMSFilePath.value.length() - 1) == '\\') {
                                        char[] chArr = SMSFilePath.value.toCharArray();
                                        SMSPath.value = new String(chArr, 0, SMSFilePath.value.length() - 1);
                                }
                        }
                        // catch StringIndexOutOfBoundsException
                        catch (StringIndexOutOfBoundsException e) {
                                CImageServer.JerrLog.error("", e);

                                message = "ISRecoverVolBlock_MT: Invalid Volume Block File Path. \r\n"
                                                + "FilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\n" + "Where, \r\n"
                                                + "\t00V -> Volume \r\n" + "\t0VB -> VolumeBlock \r\n"
                                                + "\tSSS -> Site";
                                CPISGeneral.ErrorLog_MT(3, -6001, "ISRecoverVolBlock_MT",
                                                message, false, null, e);
                                throw new JPISException(-6001, message);
                        }

                        SMSFile = new CSMSFileStruct();
                        // The path and label must already be split out and trimmed at this point,
                        // because SetAllAttributes receives them as they are. The two numeric
                        // arguments are passed through unchanged.
                        SMSFile.SetAllAttributes(SMSPath.value, SMSLabel.value, 196609, 0, 438);

                        lFileSize = new JPDBInteger();
                        // The buffer holds 438 bytes. That is exactly enough for the 433-byte body
                        // plus the 5-byte signature at offsets 433 to 437, which the version check
                        // reads.
                        tempOutData = new byte[438];

                        // Connect to the server...
                        hSMS = new CSMSRqstr();

                        // GetFileSize must run before ReadFile, because the size returned here
                        // decides the version below.
                        ISConnectToRemoteSMS_MT(hSMS, SiteAddress, PortId, false, null);

                        // Get size of the volume block file...
                        SMSStat = hSMS.GetFileSize(SMSFile, lFileSize);
                        if (SMSStat != 0) {
                                message = "ISRecoverVolBlock_MT/GetFileSize: " + hSMS.m_errStr;
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/GetFileSize",
                                                message, false, null);
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                throw new JPISException(SMSStat, message);
                        }
                        // Read the volume block file...
                        SMSStat = hSMS.ReadFile(SMSFile, tempOutData);
                        if (SMSStat != 0) {
                                message = "ISRecoverVolBlock_MT/ReadFile: " + hSMS.m_errStr;
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/ReadFile",
                                                message, false, null);
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                throw new JPISException(SMSStat, message);
                        }

                        // A file that starts with "OM" (in any case) is rejected before any
                        // version parsing. It leaves with status 3 rather than an SMS status.
                        String temp = new String(tempOutData, 0, 2);
                        if (temp.equalsIgnoreCase("OM")) {
                                message = "ISRecoverVolBlock_MT: Omnidocs Version 2.0 found on the server";
                                CPISGeneral.ErrorLog_MT(3, SMSStat, "ISRecoverVolBlock_MT", message, false,
                                                null);
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                throw new JPISException(3, message);
                        }

                        // The version comes from the file size first. Under 433 bytes means "3.0",
                        // exactly 433 means "3.5". Only longer files reach the signature test.
                        if (lFileSize.value < 433) {
                                Version = "3.0";
                        } else if (lFileSize.value == 433) {
                                Version = "3.5";
                        } else // check in the signature
                        {
                                // This decodes all 438 bytes with the platform charset. The
                                // substring from 433 to 438 is the 5-character signature "ISDOC".
                                // If it matches, the version is "3.5", otherwise "3.0". For
                                // example, a 438-byte file ending in "isdoc" is treated as 3.5,
                                // because the comparison ignores case.
                                String str = new String(tempOutData, 0, 438);
                                if ((str.substring(433, 438)).equalsIgnoreCase("ISDOC")) {
                                        Version = "3.5";
                                } else {
                                        Version = "3.0";
                                }
                        }

                        // OmniDocs 2.0 won't be having volume block.
                        // If an OmniDocs 3.0 or 3.5 volume block is found in the
                        // server, extract information to recover other volume block files

                        if (!(Version.trim().equals("2.0"))) {

                                try {
                                        // ConvertByteArrayToVolBlockInfo fills VolBlkInfo in place
                                        // using the version chosen above. An IOException here is
                                        // reported as -6012.
                                        CPISGeneral.ConvertByteArrayToVolBlockInfo(tempOutData,
                                                        VolBlkInfo, Version);
                                } catch (IOException e) {
                                        message = "ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info "
                                                        + e.getMessage();
                                        CPISGeneral.ErrorLog_MT(3, -6012,
                                                        "ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo",
                                                        message, false, null, e);
                                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                        throw new JPISException(-6012, message);
                                }

                                char[] volId = new char[3];
                                char[] blkId = new char[3];
                                char[] siteId = new char[3];

                                try {
                                        // Only the last 12 characters of the full path are used,
                                        // so the file name must end in the fixed form
                                        // [PN][VVV][BBB][.][SSS]. For a name ending in
                                        // "PN0010A2.001", characters 2 to 4 are "001", 5 to 7 are
                                        // "0A2", and 9 to 11 are "001". Index 8 is the dot and is
                                        // skipped. A path shorter than 12 characters throws
                                        // StringIndexOutOfBoundsException, which is reported as
                                        // -6001.
                                        int len = VolBlkFileName.length() - 12;
                                        String ImgFile = VolBlkFileName.substring(len);

                                        // Extract index of the image from Image file name
                                        // Format of image file name ==>
                                        // [PN][VVV][BBB][.][SSS]
                                        volId[0] = ImgFile.charAt(2);
                                        volId[1] = ImgFile.charAt(3);
                                        volId[2] = ImgFile.charAt(4);
                                        blkId[0] = ImgFile.charAt(5);
                                        blkId[1] = ImgFile.charAt(6);
                                        blkId[2] = ImgFile.charAt(7);
                                        siteId[0] = ImgFile.charAt(9);
                                        siteId[1] = ImgFile.charAt(10);
                                        siteId[2] = ImgFile.charAt(11);
                                } catch (StringIndexOutOfBoundsException e) {
                                        message = e.getMessage();
                                        CPISGeneral.ErrorLog_MT(3, -6001,
                                                        "ISRecoverVolBlock_MT", message, false, null, e);
                                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                        throw new JPISException(-6001, message);
                                }

                                JPDBShort lVolumeId = new JPDBShort();
                                JPDBInteger lVolBlockId = new JPDBInteger();
                                JPDBShort lSiteId = new JPDBShort();

                                try {
                                        // ConvertTo10 turns each three-character field into a
                                        // number and stores it in the holder. A failure surfaces
                                        // here as ArrayIndexOutOfBoundsException and is reported
                                        // as -6001.
                                        CPISGeneral.ConvertTo10(new String(volId), lVolumeId);
                                        CPISGeneral.ConvertTo10(new String(blkId), lVolBlockId);
                                        CPISGeneral.ConvertTo10(new String(siteId), lSiteId);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                        message = "Conversion failed while getting index from Image File";
                                        CPISGeneral.ErrorLog_MT(3, -6001,
                                                        "ISRecoverVolBlock_MT/ConvertTo10", message, false, null, e);
                                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                        throw new JPISException(-6001, message);
                                }

                                // The ids parsed from the file name, not from the file contents,
                                // go into Param.
                                Param.m_sVolumeId = lVolumeId.value;
                                Param.m_sVolBlockId = lVolBlockId.value;
                                Param.m_sSiteId = lSiteId.value;

                                Param.m_nFileSize = lFileSize.value;

                                if (Version.equals("3.0")) {
                                        // The document data starts at offset 112 for a 3.0 block
                                        // and at offset 433 for a 3.5 block. The 433 matches the
                                        // size that marks a 3.5 file.
                                        Param.m_nDocStart = 112;
                                } else {
                                        Param.m_nDocStart = 433;
                                }

                                // New String copies are handed back through the Label and Path
                                // holders.
                                Label.value = new String(SMSLabel.value);
                                Path.value = new String(SMSPath.value);
                        }

                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                        return;
                }

                catch (Exception e) {
                        // Any Exception reaching here, including a JPISException raised inside the
                        // try, is rethrown as a JPISException with code -1000. The original
                        // message is kept in the text.
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverVolBlock_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISRecoverVolBlock_MT/Exception : " + e.getMessage();
                        // hSMS is still null if the failure happened before the requester was
                        // created. In that case there is nothing to disconnect.
                        if (hSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverVolBlock_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISRecoverVolBlock_MT/Error : " + er.getMessage();
                        if (hSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                }

        }

        /**
         * Fills NoOfVol and VolList with the volume labels of an SMS server. SiteId is not used by
         * this overload.
         */
        public static void ISGetSMSLabels_MT(short SiteId, String SiteAddress, // IP
                        // address
                        short PortId, // port id
                        JPDBShort NoOfVol, Vector VolList) throws JPISException {

                CSMSRqstr hRemoteSMS = new CSMSRqstr();
                String message = null;
                int SMSStat = 0, JtsCode;
                String mess;

                try {

                        // Make connection to the remote server...
                        ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

                        SMSStat = hRemoteSMS.GetVolumeList(NoOfVol, VolList);
                        if (SMSStat != 0) {
                                mess = hRemoteSMS.m_errStr;
                                // The error text is read into mess before disconnecting, so the
                                // text of the failed request is what gets reported.
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetSMSLabels_MT/GetVolumeList", mess,
                                                false, null);
                                throw new JPISException(SMSStat, mess);
                        }

                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

                        return;
                }

                catch (Exception e) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                }
        }

        /**
         * Overloaded function for getting labels, also from JTS servers
         * 
         * @param SiteId
         *                site id of the server
         */

        public static void ISGetSMSLabels_MT(short SiteId, String SiteAddress, // IP
                        // address
                        short PortId, // port id
                        JPDBShort NoOfVol, Vector VolList, String CabinetName, short SMSType, // server type
                        JtsImgSrvr JtsIsrvr) // JTS image server
                        throws JPISException {

                CSMSRqstr hRemoteSMS = new CSMSRqstr();
                String message = null;
                int SMSStat = 0, JtsCode;
                String mess;

                try {
                        // Values above 1 select a JTS server. The request then goes through the
                        // CPISClient registered for that type, and no SMS connection is opened.
                        // hRemoteSMS is created anyway, so the catch blocks still disconnect it.
                        if (SMSType > 1) {
                                // new server is of type JTS
                                CPISClient client = CPISClient.get(SMSType);
                                // This call fills NoOfVol and VolList in place, just like
                                // GetVolumeList on the SMS path.
                                client.getSMSLabel(SiteId, CabinetName, JtsIsrvr, NoOfVol, VolList);
                        } else {
                                // Make connection to the remote server...
                                ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

                                // Values of 1 or less use the direct SMS connection at SiteAddress
                                // and PortId.
                                SMSStat = hRemoteSMS.GetVolumeList(NoOfVol, VolList);
                                if (SMSStat != 0) {
                                        mess = hRemoteSMS.m_errStr;
                                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetSMSLabels_MT/GetVolumeList", mess,
                                                        false, null);
                                        throw new JPISException(SMSStat, mess);
                                }
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }

                        return;
                }

                catch (Exception e) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                }
        }

        /**
         * Gets the list of missing files from the remote server.
         * 
         * @param pnList
         *                list of page names
         * @param vFileList
         *                map filled with the file list
         */
        public static void ISGetMissingFiles_MT(short SiteId,
                        String SiteAddress, // IP address
                        short PortId, // port id
                        Vector pnList, JPDBShort TotalNoOfRecords, HashMap vFileList) throws JPISException {
                int SMSStat, JtsCode;
                String message = null;
                String mess;
                CSMSRqstr hRemoteSMS = new CSMSRqstr();

                try {
                        // Make connection to the remote server...
                        ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

                        // GetPNList fills TotalNoOfRecords and vFileList in place from the page
                        // names in pnList. On a non-zero status the server's error string becomes
                        // the exception message.
                        SMSStat = hRemoteSMS.GetPNList(pnList, TotalNoOfRecords, vFileList);
                        if (SMSStat != 0) {
                                mess = hRemoteSMS.m_errStr;
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetMissingFiles_MT/GetPNList", mess,
                                                false, null);
                                throw new JPISException(SMSStat, mess);
                        }

                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

                        return;

                } catch (Exception e) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetMissingFiles_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISGetMissingFiles_MT/Exception : " + e.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetMissingFiles_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISGetMissingFiles_MT/Error : " + er.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                }
        }

}
