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
   * Fetches one page of a document from the SMS server of its site into Buf. On status 2 it can
   * retry once against an archive store named in the SMS ini settings. Every failure is logged and
   * rethrown as a JPISException. The connection is closed on every exit path that opened one.
   */
  protected static void ISGetPage_MT (JPISIsIndex IsIndex, short SiteId, String SiteAddress, short PortId,
                          int VolBlockId, String VolBlockPath, int DocSize, int DocOffset, int PageNo, ByteArrayOutputStream Buf,short OldVolumeId,short DiskId,String Version)
                          throws JPISException
  {
    // Timestamps for the optional timing log. They are read only on the success path, so a failed
    // fetch never writes a timing line.
    long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;

    time1= System.currentTimeMillis();


    if (CImageServer.DebugLog.isDebugEnabled())
      CImageServer.DebugLog.debug("ISGetPage_MT = "+"After entering ISGetPage_MT:\r\n\t" +
            "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
            "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

    String message = null;
    JPDBString ImgFileName = new JPDBString();
    CSMSRqstr handleToSMS = null;

    try {
           // The image file name comes from the volume, block, site, old volume, disk and version.
           // A false return ends the call with -6001 before any connection is made.
           if (!CPISGeneral.BuildImageFileName (IsIndex.m_sVolumeId, VolBlockId, SiteId,OldVolumeId,DiskId,Version,ImgFileName)) {
              CPISGeneral.ErrorLog_MT (3, -6001, "ISGetPage_MT/BuildImageFileName",
                             "Conversion failed while building Image File Name", false, null);
              message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
              throw new JPISException (-6001, message);
           }

           JPDBString SMSLabel = new JPDBString ();
           JPDBString SMSFilePath = new JPDBString ();

           // Splits VolBlockPath into an SMS label and a file path. Any nonzero status is reported
           // as a label length error with the same -6001 code.
           int Stat = CPISGeneral.ProcessSMSPath (VolBlockPath, SMSLabel, SMSFilePath);
           if (Stat != 0)
           {
              CPISGeneral.ErrorLog_MT (3, -6001, "ISGetPage_MT/ProcessSMSPath",
                             "Invalid SMS label length", false, null);
              message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
              throw new JPISException (-6001, message);
           }

            time2=System.currentTimeMillis();


           // The image file name is appended directly to the path returned by ProcessSMSPath, with
           // no separator added here.
           SMSFilePath.value = SMSFilePath.value.concat (ImgFileName.value);


           CSMSFileStruct SMSFile = new CSMSFileStruct ();
           SMSFile.SetFileAttributes (SMSFilePath.value, SMSLabel.value, 196610);
           // Offset and size limit the read to this document's bytes inside the volume block file.
           SMSFile.m_nOffset = DocOffset;
           SMSFile.m_nSize = DocSize;

           // Stays null until this point. The outer catch handlers test for null so that an early
           // failure does not try to disconnect.
           handleToSMS = new CSMSRqstr ();

           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"Before ISConnectToRemoteSMS_MT:\r\n\t" +
             "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
             "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");


           time3=System.currentTimeMillis();
           ISConnectToRemoteSMS_MT (handleToSMS, SiteAddress, PortId, false, null);

           time4=System.currentTimeMillis();

           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"After ISConnectToRemoteSMS_MT and "+
                 "before FetchPage:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
                 "<VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

           try {
                // PageNo is narrowed to short, so page numbers above 32767 wrap to negative
                // values.
                int SMSStat = handleToSMS.FetchPage (SMSFile, (short) PageNo, (short) 0, Buf);

                if (SMSStat != 0)
                {
                   if (CImageServer.DebugLog.isDebugEnabled())
                     CImageServer.DebugLog.debug("ISGetPage_MT = "+"FetchPage failed:\r\n\t"+
                                "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                                "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");

                   CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetPage_MT/FetchPage",
                                             handleToSMS.m_errStr, false, null);
                   message = "ISGetPage_MT/FetchPage : "+handleToSMS.m_errStr;
                   // The primary connection is closed before the archive retry or the rethrow. The
                   // handle object is then reused for the archive connection.
                   ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);

                   // Only status 2 falls back to the archive. Any other nonzero status is thrown
                   // with the message built above.
                   if (SMSStat == 2)
                   { // try the archive store
                      String archiveFlag = "";
                      String archiveIP = "";
                      String archivePort = "";

                      archiveFlag =CImageServer.readIniForSMS("ArchiveFlag");
                      // The fallback runs only when ArchiveFlag is present and equals "true",
                      // ignoring case. Otherwise status 2 is thrown as is.
                      if (!(archiveFlag == null) && "true".equalsIgnoreCase(archiveFlag))
                      {
                         archiveIP =CImageServer.readIniForSMS("ArchiveSMSIp");
                         archivePort =CImageServer.readIniForSMS("ArchiveSMSPort");

                         // ArchiveSMSPort must parse as a short. A missing or non-numeric value
                         // throws NumberFormatException, which the outer Exception handler reports
                         // as -1000.
                         ISConnectToRemoteSMS_MT (handleToSMS, archiveIP, (new Short(archivePort)).shortValue(), false, null);
                         // A successful archive fetch leaves SMSStat at 0, so the check below
                         // passes and the normal success path follows.
                         SMSStat =  handleToSMS.FetchPage (SMSFile, (short) PageNo, (short) 0, Buf);
                         if (SMSStat != 0)
                         {
                            if (CImageServer.DebugLog.isDebugEnabled())
                              CImageServer.DebugLog.debug("ISGetPage_MT = "+"FetchPage failed:\r\n\t"+
                                     "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                                     "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");

                            CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetPage_MT/FetchPage",
                                                      handleToSMS.m_errStr, false, null);
                            message = "ISGetPage_MT/FetchPage : "+handleToSMS.m_errStr;
                            ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
                            throw new JPISException (SMSStat, message);
                         }
                      } // end if archiveflag is true
                   } // if smsstat is file not found
                   // a page fetched from the archive store goes on like a normal fetch
                   if (SMSStat != 0)
                     throw new JPISException (SMSStat, message);
                }
              }
           catch(OutOfMemoryError ISExcep)
             {
               if (CImageServer.DebugLog.isDebugEnabled())
                 CImageServer.DebugLog.debug("ISGetPage_MT = "+"Exception in FetchPage:\r\n\t"+
                         "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                         "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

               // Running out of memory while filling Buf is reported as -6018 rather than the
               // generic -1000 used by the outer Error handler.
               CPISGeneral.ErrorLog_MT (3, -6018, "ISGetPage_MT",
                               "Not enough memory available while fetching page from SMS", false, null,
                               ISExcep);
               ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
               message = "ISGetPage_MT : Not enough memory available while fetching page from SMS";
               throw new JPISException (-6018, message);
             }

           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"After FetchPage:\r\n\t"+
            "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
            "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

           time5=System.currentTimeMillis();
           // Closes whichever connection served the page, either the primary or the archive.
           ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null); 
           endtime=System.currentTimeMillis();

           if(CImageServer.ISPACKTIMELOG) {
          // Columns are the stage durations: setup, file struct build, connect, fetch, disconnect,
          // then the total. For example, stamps 0, 5, 7, 40, 140 and 145 ms give 5, 2, 33, 100, 5
          // and a total of 145.
          String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+
                    " in ISGetPage_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
           CPISGeneral.ErrorLog_MT (0, 0, "ISGetPage_MT",TimeMessage, false, null);
           }


           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"Before returning from "+
                     "ISGetPage_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                     "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

           return;
         }
    catch (Exception e)
    {
      // Any other exception is mapped to -1000, and its message is kept in the thrown text.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null, e);
      message = "ISGetPage_MT/Exception : "+e.getMessage();
      if (handleToSMS != null)
        ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
      throw new JPISException (JtsCode, message);
    }
    catch (Error er)
    {
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null, er);
      message = "ISGetPage_MT/Error : "+er.getMessage();
      if (handleToSMS != null)
        ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
      throw new JPISException (JtsCode, message);
    }
  }

}
