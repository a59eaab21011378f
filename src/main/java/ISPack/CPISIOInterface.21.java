package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
    protected static void ISGetPage_MT( JPISIsIndex IsIndex, short SiteId, String SiteAddress,
	short PortId, int VolBlockId, String VolBlockPath, int DocSize, int DocOffset,
	int PageNo, ByteArrayOutputStream Buf, short OldVolumeId, short DiskId,
	String Version, String CabinetName,short SMSType, JtsImgSrvr JtsIsrvr ) throws JPISException
    {
        // Each time value is a wall-clock mark taken between steps and is used only for the
        // optional timing log. A value left at 0 makes its column in that log meaningless.
        long time1 = 0,time2 = 0,time3 = 0,time4 = 0,time5 = 0,time6 = 0,time7 = 0,time8 = 0,endtime=0;

        time1 = System.currentTimeMillis();
        if (CImageServer.DebugLog.isDebugEnabled())
        {
            CImageServer.DebugLog.debug("ISGetPage_MT = After entering ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
               "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
               "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
        }
        String  s = null;
	JPDBString ImgFileName = new JPDBString();
	CSMSRqstr hRemote = null;
        OutputStream writeStream = null;

	try
	{
	    // first build the complete path to image file of VolBlock
	    if(!CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, VolBlockId, SiteId,
		    OldVolumeId, DiskId, Version, ImgFileName ) )
	    {
		CPISGeneral.ErrorLog_MT( 3, -6001,
                    "ISGetPage_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null );
                s = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
		throw new JPISException( -6001, s );
	    }

	    JPDBString SMSLabel = new JPDBString();
	    JPDBString SMSFilePath = new JPDBString();

	    // ProcessSMSPath splits VolBlockPath into an SMS label and a file path, both returned
	    // through holders. Any non-zero status is reported as an invalid label length.
	    int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
	    if( Stat != 0 )
	    {
		CPISGeneral.ErrorLog_MT( 3, -6001,
                    "ISGetPage_MT/ProcessSMSPath", "Invalid SMS label length", false, null );
                s = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
	    	throw new JPISException( -6001, s );
	    }

            time2 = System.currentTimeMillis();
	    // The full file path on the store is the processed path directly followed by the image
	    // file name, with no separator added here.
	    SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );

            // SMSType values above 1 use a cloud object store and a local cache file. Values of 1
            // or less go to a remote SMS server.
            if (SMSType > 1)  //For Amazon S3, HCP or Azure
            {
                // The cache file name joins the cabinet, full SMS path and document offset with
                // underscores. Each document in a volume block therefore gets its own cache file,
                // shared by all requests for any of its pages.
                String strFileName = new StringBuilder(CabinetName).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
                File tempFile = new File(CImageServer.CacheDir, strFileName);
                FileOutputStream fwriteStream = null;
                InputStream instream = null;
                CountDownLatch latch = null;
                boolean removeLatch = false;
                String smsName = null;
                String folderName = null;
                // The label may have the form "name:folder". Only the first colon splits it, and
                // without a colon the whole label is the name and the folder is empty.
                int pos = SMSLabel.value.indexOf(":", 0);
                if(pos == -1)
                {
                    smsName = SMSLabel.value;
                    folderName = "";
                }
                else
                {
                    smsName = SMSLabel.value.substring(0, pos);
                    folderName = SMSLabel.value.substring(pos+1);
                }
                try
                {
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = Before checking for file existence in local cache dir : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                            "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    // The cached copy is reused only if it exists and its length equals DocSize. A
                    // missing file and a partly written file are both treated as absent and
                    // fetched again.
                    if (!tempFile.exists() || tempFile.length() != DocSize)
                    {
                        // mapReadLock maps a cache file name to the latch of the thread that is
                        // downloading it. A null entry means no download is running, so this
                        // thread becomes the loader. Otherwise it waits on the existing latch.
                        // Checking and then putting are two separate calls, so two threads can
                        // both see null and both load the same file.
                        latch = CImageServer.mapReadLock.get(strFileName);
                        if (latch == null)   //file not present and not being read by any other objects
                        {
                            if (CImageServer.DebugLog.isDebugEnabled())
                            {
                                CImageServer.DebugLog.debug("ISGetPage_MT = adding latch to map : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                            }
                            // The latch count is 1. A single countDown by the loader releases
                            // every waiting thread at once.
                            latch = new CountDownLatch(1);
                            CImageServer.mapReadLock.put(strFileName, latch);
                            // This flag tells the finally block that this thread still owns the
                            // latch and the map entry. The finally block must release both if the
                            // download throws, or waiting readers would block forever.
                            removeLatch = true;
                            // When cachePageDocs is off, PageMap counts the requests using each
                            // cache file. The file is deleted only when the last of them finishes.
                            // The loader and every waiter add one, and each decrements after
                            // reading its page.
                            if(!CImageServer.cachePageDocs)
                            {
                                Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
                                if (counter == null)
                                    counter = new Integer(1);
                                else
                                    counter = new Integer(counter+1);
                                CImageServer.PageMap.put(strFileName, counter);
                            }
                            CPISClient client = CPISClient.get(SMSType);
                            // The stream is opened directly on the final cache file, so a failed
                            // download leaves a short file behind. The length check against
                            // DocSize is what keeps later readers from trusting it.
                            fwriteStream = new FileOutputStream(tempFile);
                            // The cache file name, made of cabinet, SMS path and offset, is also
                            // the key passed to the client.
                            client.getDocument(strFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, VolBlockId, DocSize);
                            fwriteStream.flush();
                            // The stream is closed before the latch is counted down, so waiters
                            // find the file fully written and at its final length.
                            fwriteStream.close();
                            fwriteStream = null;
                            if (CImageServer.DebugLog.isDebugEnabled())
                            {
                                CImageServer.DebugLog.debug("ISGetPage_MT = After fetching from Amazon S3 or HCP  or Azure  client : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                            }
                            latch.countDown();
                            // The entry is removed right after countDown. A later request for the
                            // same name then checks the file on disk again instead of waiting on a
                            // spent latch.
                            CImageServer.mapReadLock.remove(strFileName);
                            // Ownership has been released normally, so the finally block must not
                            // count down or remove the entry a second time.
                            removeLatch = false;
                        } else {
                           if(!CImageServer.cachePageDocs)
                            {
                                Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
                                if (counter == null)
                                    counter = new Integer(1);
                                else
                                    counter = new Integer(counter+1);
                                CImageServer.PageMap.put(strFileName, counter);
                            }
                            if (CImageServer.DebugLog.isDebugEnabled())
                            {
                                CImageServer.DebugLog.debug("ISGetPage_MT = In wait state : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                            }
                            try
                            {
                                 // The wait has no timeout. The thread resumes only after the
                                 // loader counts down, either on success or in its finally block.
                                 latch.await();
                            }
                            catch(InterruptedException iex)
                            {
                               // An interrupt is only logged and not restored. The thread goes on
                               // to the length check below.
                               CImageServer.JerrLog.debug("",iex);
                            }
                           // A waiter cannot tell whether the loader succeeded, so the file is
                           // checked again. If the loader failed or wrote fewer than DocSize
                           // bytes, this request fails with the SMS type error code and the caller
                           // must retry.
                           if (!tempFile.exists() || tempFile.length() != DocSize)
                           {
                                CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP or Azure ",
                                " Read not completed. Retry. : ", false, null, null );
                                s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : Read not completed Retry. : ";
                                if (CImageServer.DebugLog.isDebugEnabled())
                                {
                                    CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                        "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                        "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                                }
                                throw new JPISException(getSMSTypeErrorCode(SMSType), s);
                           }
                        }
                    }
                    time6 = System.currentTimeMillis();
                    // Every path reaches this point only with a cache file whose length matches
                    // DocSize. The page is extracted from that whole file.
                    Tif6.retrieveTif6Page(tempFile.getAbsolutePath(), PageNo, Buf);
                    time7 = System.currentTimeMillis();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = After retrieving the page : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                            "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    if(!CImageServer.cachePageDocs)
                    {
                        Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
                        // counterValue stays 0 when there is no PageMap entry. In that case the
                        // file is deleted anyway, even if no count was ever recorded for it.
                        int counterValue = 0;
                        if (counter != null)
                        {
                            counterValue = counter;
                            counterValue = counterValue -1;
                            // The last user of the file removes the map entry, so the next request
                            // starts counting again at 1.
                            if(counterValue == 0)
                                CImageServer.PageMap.remove(strFileName);
                            else
                                CImageServer.PageMap.put(strFileName, new Integer(counterValue));
                        }
                        if (counterValue == 0) //page doc file deletion
                        {
                           // If deletion fails, for example while another handle is still open,
                           // deletion is put off until the JVM exits.
                           boolean deleteFlag = tempFile.delete();
                           if (!deleteFlag)
                                tempFile.deleteOnExit();
                        }
                        if (CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug("ISGetPage_MT = After deleting file from cache : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6004,
                        "ISGetPage_MT/Amazon S3 or HCP or Azure ", "Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure  : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(getSMSTypeErrorCode(SMSType), s);
                }
                catch (IllegalAccessException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType),
                        "ISGetPage_MT/Amazon S3 or HCP or Azure ", " IllegalAccessException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : IllegalAccessException occurred while fetching tiff page from Amazon S3 or HCP or Azure : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(-6012, s);
                }
                catch (NGIMException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType),
                        "ISGetPage_MT/Amazon S3 or HCP or Azure ", " NGIMException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : NGIMException occurred while fetching tiff page from Amazon S3 or HCP or Azure : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    // An NGIMException with error code -7081 is reported with that code and a
                    // message saying the page does not exist, rather than as a general read
                    // failure.
                    if(e.getErrorCode() == -7081)
                    {
                        throw new JPISException(e.getErrorCode(), " Requested page number does not exists.");
                    }
                    throw new JPISException(-6012, s);
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP or Azure ", " IOException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : IOException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(-6012, s);
                }
                catch (OutOfMemoryError e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6018, "ISGetPage_MT/Amazon S3 or HCP", " OutOfMemoryError occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP : OutOfMemoryError occurred while fetching tiff page from Amazon S3 or HCP or Azure : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(-6012, s);
                }
                finally
                {
                    // This runs only when this thread created the latch and did not finish
                    // normally. Each release step catches both Exception and Error, so a failure
                    // in one step cannot skip the other.
                    if (removeLatch)
                    {
                        try
                        {
                            latch.countDown();
                         }
                        catch(Exception ex)
                        {
                            CImageServer.JerrLog.debug("",ex);
                        }
                        catch(Error err)
                        {
                            CImageServer.JerrLog.debug("",err);
                        }

                        try
                        {
                            CImageServer.mapReadLock.remove(strFileName);
                        }
                        catch(Exception ex)
                        {
                              CImageServer.JerrLog.debug("",ex);
                        }
                         catch(Error err)
                        {
                              CImageServer.JerrLog.debug("",err);
                        }
                        removeLatch = false;
                    }
                    // instream and writeStream are never assigned in this method, so only
                    // fwriteStream can be open here. It is non-null only if getDocument threw
                    // before the close above.
                    if(instream != null)
                          instream.close();
                    if(fwriteStream != null)
                        fwriteStream.close();
                    if(writeStream != null)
                        writeStream.close();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = Before leaving the finally block : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                            "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    // time3, time4 and time5 are set only on the SMS branch, so on this branch
                    // those columns show differences against 0.
                    if (CImageServer.ISPACKTIMELOG)
                    {
                        endtime = System.currentTimeMillis();
                        String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT"+
                                                "\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+
                                                "\t"+(time6-time5)+"\t"+(time7-time6)+"\t"+(endtime-time7)+"\tTotal Time :: "+(endtime-time1);
                        CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT", TimeMessage, false, null);
                    }
                }
            } else     //For SMS
            {
                CSMSFileStruct SMSFile = new CSMSFileStruct();
                // Offset and size choose which document within the volume block file is read.
                SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610);

                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = DocSize;

                hRemote = new CSMSRqstr();
                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }

                time3 = System.currentTimeMillis();
                ISConnectToRemoteSMS_MT( hRemote, SiteAddress, PortId, false, null );
                time4 = System.currentTimeMillis();

                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }
                try
                {
                    // PageNo is narrowed to short, so page numbers above 32767 wrap around.
                    int SMSStat = hRemote.FetchPage( SMSFile, (short)PageNo, (short)0, Buf );

                    if( SMSStat != 0 )
                    {
                        if (CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                            "</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");
                        }
                        CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetPage_MT/FetchPage", hRemote.m_errStr, false, null );
                        s = "ISGetPage_MT/FetchPage : "+hRemote.m_errStr;
                        ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                        // Status 2 is the only one that triggers a second attempt, against the
                        // archive SMS, and only when the ArchiveFlag setting is "true".
                        // Short.valueOf throws if the archive port setting is missing or not a
                        // number.
                        if( SMSStat == 2 )
                        {
                            String archiveFlag = "";
                            String archiveIP = "";
                            String archivePort = "";

                            archiveFlag = CImageServer.readIniForSMS( "ArchiveFlag" );
                            if( archiveFlag!= null && "true".equalsIgnoreCase(archiveFlag) )
                            {
                                archiveIP = CImageServer.readIniForSMS( "ArchiveSMSIp" );
                                archivePort = CImageServer.readIniForSMS( "ArchiveSMSPort" );
                                // The same hRemote object is connected again after the disconnect
                                // above.
                                ISConnectToRemoteSMS_MT( hRemote, archiveIP, Short.valueOf(archivePort), false, null );
                                SMSStat = hRemote.FetchPage( SMSFile, (short)PageNo, (short)0, Buf );
                                if( SMSStat != 0 )
                                {
                                    if (CImageServer.DebugLog.isDebugEnabled())
                                    {
                                        CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                        "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                        "</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");
                                    }
                                    CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetPage_MT/FetchPage", hRemote.m_errStr, false, null );
                                    s = "ISGetPage_MT/FetchPage : "+hRemote.m_errStr;
                                    ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                                    throw new JPISException(SMSStat, s);
                                }
                            }
                        }
                    // page was fetched from the archive SMS when SMSStat is now 0
                    if( SMSStat != 0 )
                        throw new JPISException(SMSStat, s);
                    }
                }
                catch (OutOfMemoryError ISExcep)
                {
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = Exception in FetchPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                        "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                        "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetPage_MT",
                        "Not enough memory available while fetching page from SMS", false, null, ISExcep );
                    ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                    s = "ISGetPage_MT : Not enough memory available while fetching page from SMS";
                    throw new JPISException( -6018, s );
                }
                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = After FetchPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }
                time5 = System.currentTimeMillis();

                // The connection is closed on success here. On failure it is closed by the
                // branches that throw, or by the outer catch when hRemote is set.
                ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                endtime = System.currentTimeMillis();
                if (CImageServer.ISPACKTIMELOG)
                {
                    String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT"+
                                            "\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+
                                            "\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
                    CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT", TimeMessage, false, null);
                }
                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }

             }
	}
	catch( Exception e )
	{
	    int JtsCode = -1000;
	    CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null, e );
            s = "ISGetPage_MT/Exception : " + e.getMessage();
	    if( hRemote != null )
	    {
	    	ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
	    }

	    throw new JPISException( JtsCode, s );
	}
        catch (Error er)
	{
	    int JtsCode = -1000;
	    CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null, er );
            s = "ISGetPage_MT/Error : " + er.getMessage();
	    if( hRemote != null )
	    {
	    	ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
	    }

	    throw new JPISException( JtsCode, s );
	}
    }
}
