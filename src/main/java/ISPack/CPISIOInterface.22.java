package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode

{
    
    /**
     * This method fetches one PDF page of a document from a remote SMS into Buf. On status 2 it
     * can retry once against an archive SMS read from the SMS ini settings. Every failure is
     * logged and then surfaces as a JPISException.
     */
    protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex, short SiteId, String SiteAddress, short PortId,
            int VolBlockId, String VolBlockPath, int DocSize, int DocOffset, int PageNo, ByteArrayOutputStream Buf,
            short OldVolumeId, short DiskId, String Version) throws JPISException
    
    {
        // The time stamps split the call into phases: time2-time1 is name building, time3-time2 is
        // file setup, time4-time3 is connecting, time5-time4 is fetching and endtime-time5 is
        // disconnecting. The unused ones stay 0.
        long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
        time1 = (new java.util.Date()).getTime();
        if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug("ISGetPdfPage_MT = After entering ISGetPdfPage_MT:\r\n" +
                    "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId>" +
                    " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>" +
                    PageNo + "</PageNo>");
        
        String message = null;          // Error message to throw if required
        CSMSRqstr handleToSMS = null;   // Handle to the SMS
        JPDBString ImgFileName = new JPDBString();
        
        try
        {
            /* Build Image File Name */
            
            if (CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, SiteId, OldVolumeId, DiskId,
                    Version, ImgFileName) != true)
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPdfPage_MT/BuildImageFileName",
                        "Conversion failed while building Image File Name", false, null);
                message = "ISGetPdfPage_MT/BuildImageFileName : " + "Conversion failed while building Image File Name";
                
                throw new JPISException(-6001, message);
            }// end of if
            
             /* SMS label and SMS file path is extracted from the VolBlockPath
			      string. */
             
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            
            // Any nonzero status from ProcessSMSPath is reported as an invalid label length,
            // whatever the cause.
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPdfPage_MT/ProcessSMSPath",
                        "Invalid SMS label length", false, null);
                message = "ISGetPdfPage_MT/ProcessSMSPath : " + "Invalid SMS label length";
                
                throw new JPISException(-6001, message);
            }// end of if (ProcessSMSPath( ... ) != 0)
            
            /* Build File path */
            
            time2 = (new java.util.Date()).getTime();
            // The image file name is appended directly to the path from ProcessSMSPath, so that
            // path is expected to already end with its separator.
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            // The numeric argument is an open mode passed through unchanged.
            SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
            
            /* Set Offset and Length fields */
            
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize = DocSize;
            
            /* Fetch PDF page from the SMS */
            
            handleToSMS = (CSMSRqstr) new CSMSRqstr();
            
            time3 = (new java.util.Date()).getTime();
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                        "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                        "</DocIndex> <PageNo>" + PageNo + "</PageNo>");
            
            ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false, null);
            
            time4 = (new java.util.Date()).getTime();
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                        "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                        "</DocIndex> <PageNo>" + PageNo + "</PageNo>");
            
            try
            {
                // PageNo is cast to short, so page numbers above 32767 wrap to negative values
                // before they reach the SMS. The third argument is always passed as 0 here.
                int SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo, (short) 0, Buf);
                
                if (SMSStat != 0)
                {
                    if (CImageServer.DebugLog.isDebugEnabled())
                        CImageServer.DebugLog.debug("ISGetPdfPage_MT = FetchPdfPage failed:\r\n" +
                                "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                                "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                                "</DocIndex> <PageNo>" + PageNo + "</PageNo> <SMSStat>" + SMSStat + "</SMSStat>");
                    
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPdfPage_MT/FetchPdfPage", handleToSMS.m_errStr,
                            false, null);
                    message = "ISGetPdfPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
                    
                    // The first connection is always closed before any retry, so the archive
                    // attempt reuses the same handle for a fresh connection instead of opening a
                    // second one.
                    ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
                    // Status 2: retry on the archive SMS if one is configured
                    if (SMSStat == 2)
                    {
                        String archiveFlag = "";
                        String archiveIP = "";
                        String archivePort = "";
                        archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
                        // A null flag, or any value other than "true" in any letter case, leaves
                        // the archive retry off.
                        if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
                        {
                            archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
                            archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
                            // Short.valueOf throws NumberFormatException when ArchiveSMSPort is
                            // missing or not numeric, and the outer catch of Exception then
                            // reports it with code -1000. Values above 32767 also fail here, since
                            // a port must fit in a short.
                            ISConnectToRemoteSMS_MT(handleToSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null);
                            // The same Buf is passed again. Whatever the failed primary fetch may
                            // have written to it is not reset here.
                            SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo, (short) 0, Buf);
                            if (SMSStat != 0) {
                                
                                if (CImageServer.DebugLog.isDebugEnabled())
                                    CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n" +
                                            "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                                            "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                                            "</DocIndex> <PageNo>" + PageNo + "</PageNo> <SMSStat>" + SMSStat + "</SMSStat>");
                                
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage", handleToSMS.m_errStr,
                                        false, null);
                                message = "ISGetPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
                                
                                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
                                throw new JPISException(SMSStat, message);
                            }
                        }
                    }
                    // This is reached with SMSStat still nonzero only when no archive retry ran. A
                    // successful archive fetch sets it to 0 and skips the throw.
                    if (SMSStat != 0)
                        throw new JPISException(SMSStat, message);
                }// end of if (SMSStat != 0)
            }// end of try clause

            catch (OutOfMemoryError ISExcep)
            {
                if (CImageServer.DebugLog.isDebugEnabled())
                    CImageServer.DebugLog.debug("ISGetPdfPage_MT = Exception in FetchPdfPage:\r\n" +
                            "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                            "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                            "</DocIndex> <PageNo>" + PageNo + "</PageNo>");
                
                CPISGeneral.ErrorLog_MT(3, -6018, "ISGetPdfPage_MT",
                        "Not enough memory available while fetching page from SMS", false, null, ISExcep);
                // handleToSMS is always non-null at this point, because it is assigned before this
                // inner try begins.
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
                
                message = "ISGetPdfPage_MT : " +
                "Not enough memory available while fetching page from SMS";
                throw new JPISException(-6018, message);
            }// end of catch clause
            
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = After FetchPdfPage:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId>" +
                        " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>" +
                        PageNo + "</PageNo>");
            
            time5 = (new java.util.Date()).getTime();
            // This disconnect runs only on the success path. Each failure path above closes the
            // connection itself before throwing.
            ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            
            endtime = (new java.util.Date()).getTime();
            // The timing line is written through the error log at level 0 with code 0, so it shows
            // up only when ISPACKTIMELOG is enabled.
            if(CImageServer.ISPACKTIMELOG)
            {
                String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT"+"\t\t"+
                (time2-time1) + "\t" + 
                (time3-time2) + "\t" + 
                (time4-time3) + "\t" + 
                (time5-time4) + "\t" + 
                (endtime-time5) + 
                "\tTotal Time :: " + (endtime-time1);
                
                CPISGeneral.ErrorLog_MT(0, 0, "ISGetPdfPage_MT", TimeMessage, false, null);
            }
            
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" +
                        SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>" + PageNo + "</PageNo>"
                        );
            return;
        }// end of try clause
        
        catch (Exception e)
        {
            int JtsCode = -1000;
            
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPdfPage_MT/Exception", e.getMessage(),
                    false, null, e);
            
            message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
            
            // The handle is null when the failure happened before the SMS requester was created,
            // for example in BuildImageFileName or ProcessSMSPath, so there is no connection to
            // close.
            if (handleToSMS != null)
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            
            throw new JPISException(JtsCode, message);
        }// end of catch clause
        
        catch (Error er)
        {
            int JtsCode = -1000;
            
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPdfPage_MT/Error", er.getMessage(),
                    false, null, er);
            
            message = "ISGetPdfPage_MT/Error : " + er.getMessage();
            
            if (handleToSMS != null)
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            
            throw new JPISException(JtsCode, message);
        }// end of catch clause
    }// end of ISGetPdfPage_MT

    
}// end of public class CPISIOInterface
