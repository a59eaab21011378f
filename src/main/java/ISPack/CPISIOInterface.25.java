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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{

	// Fetches a page range of a document, either from a locally cached copy of a remote store
	// (Amazon S3, HCP or Azure) or directly from an SMS server, and writes it into Buf.
	protected static void ISGetPage_MT(JPISIsIndex IsIndex,
			short SiteId,
			String SiteAddress,
			short PortId,
			int VolBlockId,
			String VolBlockPath,
			int DocSize,
			int DocOffset,
			int StartPageNo,
			int EndPageNo,
			java.io.ByteArrayOutputStream Buf,
			short OldVolumeId,
			short DiskId,
			String Version,
			String CabinetName,
			short SMSType,
			JtsImgSrvr JtsIsrvr)
	throws JPISException
	{
		long time1=0;
		long time2=0;
		long time3=0;
		long time4=0;
		long time5=0;
		long time6=0;
		long time7=0;
		long time8=0;
		long time9=0;
		long endtime=0;
		time1=System.currentTimeMillis();

		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("ISGetPage_MT = After entering ISGetPage_MT:\r\n"
					+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
					+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
					+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

		String message =  null;
		JPDBString ImgFileName = new JPDBString();
		CSMSRqstr handleToSMS = null;
		OutputStream stream=null;
		try
		{
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId, SiteId, OldVolumeId, DiskId, Version,ImgFileName)){
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPage_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
				message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel, SMSFilePath);
			if(Stat != 0){
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPage_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
				message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2=System.currentTimeMillis();
			// The image file name built above is appended to the directory part taken from the SMS
			// path, giving the full file path on the store.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			if(SMSType > 1)
			{	
				// The cache key joins cabinet, SMS path and document offset. Two documents packed
				// in the same volume block at different offsets therefore get separate cache
				// files.
				String strFileName  = CabinetName+"_" + SMSFilePath.value+"_"+DocOffset;
				
				File tempFile = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fwriteStream=null;
				InputStream instream=null;
				FileOutputStream fout = null;
				FileInputStream fin = null;
				// A random suffix keeps the source and destination page files of concurrent
				// requests for the same document from overwriting each other. The main cache file,
				// by contrast, is shared by key.
				File SrcFile = new File(CImageServer.CacheDir,strFileName+"_retrieveSrcPage"+"tif"+new SecureRandom().nextInt());
				File DestFile=new File(CImageServer.CacheDir,strFileName+"_retrieveDestPage"+"tif"+new SecureRandom().nextInt());
				CountDownLatch latch=null;
				boolean removeLatch=false;
				String smsName=null;
				String folderName=null;
				// The label is split at its first colon: the text before it is the SMS name and
				// the text after it is the folder. With no colon the whole label is the name and
				// the folder is empty.
				int pos=SMSLabel.value.indexOf(":",0);
				if (pos==-1)
				{
					smsName=SMSLabel.value;
					folderName="";
				}
				else
				{
					smsName=SMSLabel.value.substring(0,pos);
					folderName=SMSLabel.value.substring(pos+1);
				}
				Integer counter;
				try
				{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = before checking for image in local cache dir :\r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

					// The cached copy is reused only when it exists and its length equals DocSize
					// exactly. A missing, partial or stale file (for example 0 bytes, or DocSize -
					// 1) sends this request down the fetch path again.
					if (!tempFile.exists() || tempFile.length()!=DocSize)
					{
						// There is one latch per cache key. The first thread to find none becomes
						// the downloader, and later threads for the same key wait on the latch
						// instead of fetching the same document again.
						latch=CImageServer.mapReadLock.get(strFileName);

						if (latch==null)
						{
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("ISGetPage_MT = adding latch to map :\r\n"
										+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
										+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
										+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
							latch = new CountDownLatch(1);
							CImageServer.mapReadLock.put(strFileName,latch);
							// removeLatch stays true until the download finishes, so if
							// getDocument throws, the finally block still counts the latch down
							// and removes it. Without that, waiting threads would block forever.
							removeLatch = true;
							if(!CImageServer.cachePageDocs)
							{
								// When page documents are not cached, PageMap counts requests per
								// cache key. The first request stores 1 and each later one adds 1.
								counter=(Integer)CImageServer.PageMap.get(strFileName);
								if(counter==null)
									counter=new Integer(1);
								else
									counter=new Integer(counter.intValue()+1);
								CImageServer.PageMap.put(strFileName,counter);
							}
							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);
							client.getDocument(strFileName,fwriteStream, SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);
							time6=System.currentTimeMillis();
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("ISGetPage_MT = after fetching from Amazon S3 or HCP or Azure stream :\r\n"
										+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
										+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
										+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

							// Waiters are released and the map entry is dropped as soon as the
							// file is written. Clearing removeLatch afterwards stops the finally
							// block from doing the same work a second time.
							latch.countDown();
							CImageServer.mapReadLock.remove(strFileName);
							removeLatch=false;
						}
						else
						{
							// Waiting threads bump the same per-key counter as the downloader, so
							// every request for the key is counted.
							if(!CImageServer.cachePageDocs)
							{
								counter=(Integer)CImageServer.PageMap.get(strFileName);
								if(counter==null)
									counter=new Integer(1);
								else
									counter=new Integer(counter.intValue()+1);
								CImageServer.PageMap.put(strFileName,counter);
							}
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("ISGetPage_MT =  In wait state : \r\n"
										+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
										+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
										+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
							try
							{
								// An interrupt is only logged, and the thread then falls through
								// to the size check below. That check, not the interrupt, decides
								// whether the request fails.
								latch.await();
							}catch(InterruptedException iex){CImageServer.JerrLog.debug("",iex);}
							// Being released by the latch does not mean the download succeeded.
							// The downloader counts down on failure too, so the file is checked
							// again against DocSize before it is read.
							if (!tempFile.exists() || tempFile.length()!=DocSize){
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP or Azure", " Read not completed. Retry. : ", false, null,null);
								message = "ISGetPage_MT/Amazon S3 or HCP or Azure : Read not completed Retry. : ";
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
											+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
											+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
											+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
						}
					}
					time7=System.currentTimeMillis();
					ByteArrayOutputStream outData=null;
				    outData = new ByteArrayOutputStream();
					// The first page of the range starts the destination TIFF. Every later page is
					// written to the source file and appended onto the destination, so the
					// destination grows one page at a time.
					int PageIndex=0;
					for(PageIndex=StartPageNo;PageIndex<=EndPageNo;PageIndex++)
					{
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("ISGetPage_MT = before fetching image for page no : "
									+PageIndex+"\r\n"
									+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
									+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
									+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
						// Each page is extracted from the full cached document into outData, which
						// is reset after every write. This keeps only one page in memory at a
						// time.
						Tif6.retrieveTif6Page(tempFile.getAbsolutePath(), PageIndex, outData);
						if(PageIndex == StartPageNo)
						{
							fout = new FileOutputStream(DestFile);
							byte abyte0[]=outData.toByteArray();
							fout.write(abyte0);
							// outData must be emptied here, or the next page's bytes would be
							// written after this page's bytes into the same file.
							outData.reset();
							fout.close();
							fout = null;
						}
						else
						{
							fout = new FileOutputStream(SrcFile);
							byte abyte0[]=outData.toByteArray();
							fout.write(abyte0);
							outData.reset();
							fout.close();
							fout = null;
							Tif6.appendTif6IntoTif6(SrcFile.getAbsolutePath(),DestFile.getAbsolutePath());
						}
					}
					time8=System.currentTimeMillis();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = before fetching image from temporary dest file : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					// The assembled multi-page TIFF is copied into the caller's buffer one byte at
					// a time. Buf only ever receives the complete range, never a single page.
					fin = new FileInputStream(DestFile);
					int ch;
					while ((ch = fin.read()) != -1)
						Buf.write(ch);
					fin.close();
					fin = null;
					time9=System.currentTimeMillis();
				}
				catch(FileNotFoundException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6004, "ISGetPage_MT/Amazon S3 or HCP or Azure", "Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure : Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}
				catch(IllegalAccessException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType), "ISGetPage_MT/Amazon S3 or HCP or Azure", " IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure : IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(-6012, message);
				}
				catch(NGIMException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType), "ISGetPage_MT/Amazon S3 or HCP or Azure", " NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure: NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

					throw new JPISException(-6012, message);
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP", " IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP : IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(-6012, message);
				}
				catch(java.lang.OutOfMemoryError e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6018, "ISGetPage_MT/Amazon S3 or HCP", " OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP : OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(-6012, message);
				}
				finally
				{
					// The latch is released under its own catches here, so a failure in countDown
					// or remove cannot stop the streams from closing and the temporary files from
					// being deleted.
					if(removeLatch)
					{
						try{
							latch.countDown();
						}catch(Exception e){CImageServer.JerrLog.debug("",e);}catch(java.lang.Error e1){CImageServer.JerrLog.debug("",e1);}
						try{
							CImageServer.mapReadLock.remove(strFileName);
						}catch(Exception e){CImageServer.JerrLog.debug("",e);}catch(java.lang.Error e2){CImageServer.JerrLog.debug("",e2);}
						removeLatch = false;
					} 
					if(instream!=null)
						instream.close();
					if(fwriteStream!=null)
						fwriteStream.close();
					if (fin != null) {
						fin.close();
					}
					if(fout!=null)
						fout.close();
					// The per-request page files are always deleted, on success and on failure
					// alike.
					if(SrcFile.exists())
						SrcFile.delete();
					if(DestFile.exists())
						DestFile.delete();
					// The cache file for this key is removed at the end of every call, whether or
					// not the read succeeded.
					File file=new File(CImageServer.CacheDir,strFileName);
					if(file.isFile() && file.exists()) {
						file.delete();
						CImageServer.DebugLog.debug("ISGetPage_MT = After deleting file from cache");
					}
				
					if (stream != null) {
						stream.close();
					}
					// When page documents are not cached, the downloaded document is deleted once
					// this request finishes.
					if(!CImageServer.cachePageDocs)
					{
						tempFile.delete();
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("ISGetPage_MT = after deleting from cache dir : \r\n"
									+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
									+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
									+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					}

					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = before retruning from the finally block : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					endtime=System.currentTimeMillis();
					if(CImageServer.ISPACKTIMELOG)
					{
						// Timestamps that this path never set stay 0. In the cloud branch time3 to
						// time5 are unset, so some columns show differences against 0 rather than
						// real step durations.
						String TimeMessage="Time taken for DocOffset: " + DocOffset + " and VolBlockId: " + VolBlockId + " in ISGetPage_MT"
						+ "\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (time6-time5) + "\t" + (time7-time6) + "\t" + (time8-time7) + "\t"+ (time9-time8) + "\t" + (endtime-time9)
						+ "\tTotal Time :: " + (endtime-time1);
						CPISGeneral.ErrorLog_MT(0,0, "ISGetPage_MT", TimeMessage, false,null);
					}
				}
			}
			else{ // not Amazon S3 and HCP and Azure

				CSMSFileStruct SMSFile=new CSMSFileStruct();
				// The file is opened with a fixed mode value, and the offset and size then limit
				// the read to this document within the volume block.
				SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value, 196610);
				SMSFile.m_nOffset=DocOffset;
				SMSFile.m_nSize=DocSize;

				handleToSMS = new CSMSRqstr();

				time3=System.currentTimeMillis();
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
				// A fresh connection is opened for each call, and every exit path below
				// disconnects it.
				ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false,null);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
				time4=System.currentTimeMillis();
				try
				{
					// Page numbers are narrowed to short, so values above 32767 wrap around before
					// they reach the SMS.
					int SMSStat = handleToSMS.FetchPageRange(SMSFile, (short)StartPageNo, (short)EndPageNo, Buf);
					if (SMSStat != 0) {
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
									+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
									+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
									+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo> <SMSStat>"+SMSStat+"</SMSStat>");
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPageRange", handleToSMS.m_errStr, false, null);
						message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
						// The connection is closed before any retry. The archive retry below
						// reconnects the same requester to a different address.
						ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						// Only status 2 triggers a retry, and only when ArchiveFlag is "true"
						// (case ignored). Every other non-zero status, or a disabled archive,
						// falls through and throws with the original status.
						if(SMSStat==2) {
							String archiveFlag="";
							String archiveIP="";
							String archivePort="";
							// Retry on the archival SMS when archiving is enabled
							archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag)) {
								archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort=CImageServer.readIniForSMS("ArchiveSMSPort");
								// If ArchiveSMSPort is missing or not numeric, Short.valueOf
								// throws a NumberFormatException. The outer handler then reports
								// it as -1000.
								ISConnectToRemoteSMS_MT(handleToSMS, archiveIP, Short.valueOf(archivePort), false,null);
								SMSStat = handleToSMS.FetchPageRange(SMSFile, (short)StartPageNo, (short)EndPageNo, Buf);
								if(SMSStat!=0) {
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
												+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
												+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
												+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo> <SMSStat>"+SMSStat+"</SMSStat>");
									CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage", handleToSMS.m_errStr, false, null);
									message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
									throw new JPISException(SMSStat, message );
								}
							}
						}
						// This is reached with a non-zero status either when no archive retry was
						// attempted or when the status was not 2. A successful archive retry
						// leaves SMSStat at 0 and skips the throw.
						if(SMSStat!=0)
							throw new JPISException(SMSStat, message );
					}
				}
				catch (java.lang.OutOfMemoryError ISExcep) {
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = Exception in FetchPageRange:\r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					// An OutOfMemoryError during the fetch is reported as -6018, and the
					// connection is closed before the exception is thrown.
					CPISGeneral.ErrorLog_MT(3, -6018, "ISGetPage_MT", "Not enough memory available while fetching pages from SMS", false, null,ISExcep);
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					message = "ISGetPage_MT : Not enough memory available while fetching pages from SMS";
					throw new JPISException(-6018, message );
				}
				time5=System.currentTimeMillis();

				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("ISGetPage_MT = After FetchPageRange:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				endtime=System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage="Time taken for DocOffset: " + DocOffset + " and VolBlockId: " + VolBlockId + " in ISGetPage_MT"
					+ "\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (endtime-time5)+ "\tTotal Time :: " + (endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0, "ISGetPage_MT", TimeMessage, false,null);
				}
				if(CImageServer.DebugLog.isDebugEnabled())	
					CImageServer.DebugLog.debug("ISGetPage_MT = Before returning from ISGetPage_MT:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
			}
		}
		catch (Exception e)
		{
			// Any exception from either branch, including the JPISExceptions thrown above, is
			// logged and rethrown as code -1000 with the original message. The SMS connection is
			// closed first if one was created.
			CImageServer.JerrLog.error("", e);
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null,e);
			message = "ISGetPage_MT/Exception : " + e.getMessage();
			if(handleToSMS!=null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			throw new JPISException(JtsCode, message );
		}
		catch (java.lang.Error er)
		{
			// Errors such as OutOfMemoryError thrown outside the inner handlers are turned into a
			// JPISException with code -1000, after closing any open SMS connection.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null,er);
			message = "ISGetPage_MT/Error : " + er.getMessage();
			if(handleToSMS!=null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			throw new JPISException(JtsCode, message );
		}
	}
}
