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

import com.newgen.niplj.codec.jbig2.PdfUtils;
import com.newgen.niplj.codec.pdf.PDF;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Serves single pages of stored documents, reading either through an SMS connection or, for other
 * storage types, through a file cached locally in CImageServer.CacheDir.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	// Fetch a page from a PDF document either from SMS or from S3, HCP or Azure
	 protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex, short SiteId,
			String SiteAddress, short PortId, int VolBlockId,String VolBlockPath, int DocSize,
			int DocOffset, int PageNo, ByteArrayOutputStream Buf, short OldVolumeId,
			short DiskId, String Version, String CabinetName, short SMSType,JtsImgSrvr JtsIsrvr) throws JPISException
	 {
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0;
		long time6 = 0, time7 = 0, time8 = 0;
		long endtime = 0;
		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISGetPdfPage_MT = After entering ISGetPdfPage_MT:"+ "\r\n\t<VolumeId>"
									+ IsIndex.m_sVolumeId
									+ "</VolumeId> <VolBlockId>"
									+ VolBlockId
									+ "</VolBlockId>"
									+ " <SiteId>"
									+ SiteId
									+ "</SiteId> <DocIndex>"
									+ IsIndex.m_nDocIndex
									+ "</DocIndex> <PageNo>"
									+ PageNo
									+ "</PageNo>");
		}

		String message = null;

		CSMSRqstr handleToSMS = null;
		OutputStream stream = null;

		// Receives the image file name built below
		JPDBString ImgFileName = new JPDBString();

		try {
			// Construct the image name of storage format template.
			if (CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId, SiteId, OldVolumeId,
					DiskId, Version, ImgFileName) == false) {

				CPISGeneral.ErrorLog_MT(3, -6001 ,"ISGetPdfPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false, null);
				message = "ISGetPdfPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// Any non-zero status is reported as an invalid label length with code -6001, the same
			// code used for the file name failure.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel, SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPdfPage_MT/ProcessSMSPath", "Invalid SMS label length", false,null);
				message = "ISGetPdfPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			time2 = System.currentTimeMillis();

			// The image file name is appended straight to the path returned by ProcessSMSPath, so
			// that path must already end with any separator it needs.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if (SMSType > 1) {
				// The cache key joins cabinet, storage path and offset, e.g. cabinet "C1", path
				// "V/img" and offset 4096 give "C1_V/img_4096". The same name is used for the temp
				// file, the latch map and PageMap, so the three must stay in step.
				String strFileName = CabinetName + "_" + SMSFilePath.value + "_"+ DocOffset;
				File tempFile = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fwriteStream = null;
				InputStream instream = null;
				CountDownLatch latch = null;
				boolean removeLatch = false;
				String smsName = null;
				String folderName = null;
				// The label may be of the form "<sms name>:<folder name>"
				int pos = SMSLabel.value.indexOf(":", 0);
				if (pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				} else {
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos + 1);
				}
				try {
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISGetPdfPage_MT = before checking for pdf in local cache dir :\r\n"+ "\t<VolumeId>"
												+ IsIndex.m_sVolumeId
												+ "</VolumeId> <VolBlockId>"
												+ VolBlockId
												+ "</VolBlockId>"
												+ " <SiteId>"
												+ SiteId
												+ "</SiteId>"
												+ " <DocIndex>"
												+ IsIndex.m_nDocIndex
												+ "</DocIndex> <PageNo>"
												+ PageNo
												+ "</PageNo>");
					}
					// A cached file is reused only when its length equals DocSize exactly, so a
					// partial or stale download is fetched again instead of being parsed.
					if (!tempFile.exists() || tempFile.length() != DocSize) {
						// The latch map lets only one thread download a given file at a time.
						// Other threads asking for the same file wait on its latch and then read
						// the file the first thread wrote.
						latch = CImageServer.mapReadLock.get(strFileName);
						if (latch == null) {
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPage_MT = adding latch to map : \r\n"+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId>"
														+ " <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo
														+ "</PageNo>");
							}
							latch = new CountDownLatch(1);
							// Set before any download work so that the finally block still
							// releases waiters and clears the map entry if the download throws.
							removeLatch = true;
							CImageServer.mapReadLock.put(strFileName, latch);
							// When page documents are not cached, PageMap counts how many requests
							// share this temp file; the increment is done by both the downloading
							// thread and each waiting thread.
							if (!CImageServer.cachePageDocs) {
								Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
								if (counter == null)
									counter = new Integer(1);
								else
									counter = new Integer(counter.intValue() + 1);
								CImageServer.PageMap.put(strFileName, counter);

							}

							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);
							client.getDocument(strFileName, fwriteStream,
									SiteId, SMSLabel.value, CabinetName,JtsIsrvr,IsIndex.m_nDocIndex, 
									IsIndex.m_sVolumeId, VolBlockId,DocSize);
							fwriteStream.flush();
							fwriteStream.close();
							fwriteStream = null;
							time6 = System.currentTimeMillis();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPdfPage_MT = after reading from Amazon S3 or HCP  or Azure stream :\r\n"+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId> <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo
														+ "</PageNo>");
							    }
								// The latch is released and the map entry removed as soon as the
								// file is closed, so waiters start reading before this thread
								// parses the PDF. Clearing removeLatch stops the finally block
								// from releasing it a second time.
								latch.countDown();
								CImageServer.mapReadLock.remove(strFileName);
								removeLatch = false;
							} else {
								if (!CImageServer.cachePageDocs) {
									Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
									if (counter == null)
										counter = new Integer(1);
									else
										counter = new Integer(counter.intValue()+ 1);

									CImageServer.PageMap.put(strFileName, counter);

								}

								if (CImageServer.DebugLog.isDebugEnabled()) {
									CImageServer.DebugLog.debug("ISGetPdfPage_MT = In wait state :\r\n"+ "\t<VolumeId>"
															+ IsIndex.m_sVolumeId
															+ "</VolumeId> <VolBlockId>"
															+ VolBlockId
															+ "</VolBlockId>"
															+ " <SiteId>"
															+ SiteId
															+ "</SiteId>"
															+ " <DocIndex>"
															+ IsIndex.m_nDocIndex
															+ "</DocIndex> <PageNo>"
															+ PageNo
															+ "</PageNo>");
								}
								try {
									// An interrupt only ends the wait early; it is logged and the
									// size check below decides whether the file can be used.
									latch.await();
								} catch (InterruptedException iex) {
									CImageServer.JerrLog.debug("", iex);
								}

								// A waiter cannot tell whether the downloading thread succeeded
								// except by checking the file, so a missing or short file is
								// reported as a read that has to be retried.
								if (!tempFile.exists()
										|| tempFile.length() != DocSize) {

									CPISGeneral.ErrorLog_MT(
											getSMSTypeErrorCode(SMSType),
											-6012,
											"ISGetPdfPage_MT/Amazon S3 or HCP  or Azure",
											" Read not completed. Retry. : ",
											false, null, null);
									message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Read not completed Retry. : ";
									if (CImageServer.DebugLog.isDebugEnabled()) {
										CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
																+ " :\r\n"
																+ "\t<VolumeId>"
																+ IsIndex.m_sVolumeId
																+ "</VolumeId> <VolBlockId>"
																+ VolBlockId
																+ "</VolBlockId>"
																+ " <SiteId>"
																+ SiteId
																+ "</SiteId> <DocIndex>"
																+ IsIndex.m_nDocIndex
																+ "</DocIndex> <PageNo>"
																+ PageNo
																+ "</PageNo>");
									}

									throw new JPISException(
											getSMSTypeErrorCode(SMSType),
											message);

								}

							}
						}

						time7 = System.currentTimeMillis();
						// The whole document is read into memory, so a very large DocSize can
						// raise the OutOfMemoryError handled below.
						byte b[] = new byte[(int) tempFile.length()];
						DataInputStream inputStream = new DataInputStream( new FileInputStream(tempFile.getAbsolutePath()));
						inputStream.skipBytes(0);
						inputStream.readFully(b);
						inputStream.close();
						PDF nsPdf = PDF.getPDFInReadMode(b, null);

						// Buf receives only the requested page, not the whole document.
						nsPdf.extractPage(PageNo, Buf);
						time8 = System.currentTimeMillis();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = after fetching the pdf page :\r\n"+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
							}
						if (!CImageServer.cachePageDocs) {
							// With caching off, the temp file is removed right after each
							// extraction, so the next request for the same document downloads it
							// again.
							tempFile.delete();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPdfPage_MT = after deleting from the pdf from local cache dir :\r\n"+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId> <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo + "</PageNo>");
							}

						}
					} catch (java.io.FileNotFoundException e) {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								-6004,
								"ISGetPage_MT/Amazon S3 or HCP  or Azure",
								"Exception occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(), false, null, e);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Exception occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
													+ " :\r\n"
													+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId>"
													+ " <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}

						throw new JPISException(getSMSTypeErrorCode(SMSType),
								message);
					} catch (NGIMException e) {
						// On error code -7372 the page is read again from the cached file with
						// PdfUtils instead of failing the request. -6009 is passed on to the
						// caller as a missing page.
						if (e.getErrorCode() == -7372) {
							// Fall back to extracting the page directly from the cached file
							PdfUtils.RetrieveISPagePDF(tempFile.getAbsolutePath(),0, (int) tempFile.length(), PageNo, Buf, 1);
						} else if (e.getErrorCode() == -6009) {
							throw new JPISException(e.getErrorCode(),
									" Requested page number does not exists.");
						} else {

							CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
									getSMSTypeErrorCode(SMSType),
									"ISGetPdfPage_MT/Amazon S3 or HCP or Azure",
									" NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(),false, null, e);
							message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure:"
									+ " NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "
									+ e.getMessage();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
														+ " :\r\n"
														+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId> <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo + "</PageNo>");
							}

							throw new JPISException(
									-6012, message);

						}

					} catch (IOException e) {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								-6012,
								"ISGetPdfPage_MT/Amazon S3 or HCP or Azure",
								" IOException occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(), false, null, e);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure :"
								+ " IOException occurred while fetching pdf page from Amazon S3 or HCP : "
								+ e.getMessage();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
													+ " :\r\n"
													+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}

						throw new JPISException(-6012,
								message);

					} catch (OutOfMemoryError e) {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								-6018,
								"ISGetPdfPage_MT/Amazon S3 or HCP or Azure",
								" OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(), false, null, e);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure"
								+ " : OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "
								+ e.getMessage();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
													+ " :\r\n"
													+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}

						throw new JPISException(-6012,
								message);

					} finally {
						// Runs only if this thread created the latch and did not reach the normal
						// release, such as when the download fails. Each step has its own guard so
						// that a failure in one still lets the other run.
						if (removeLatch) {
							try {

								latch.countDown();
							} catch (Exception e) {
								CImageServer.JerrLog.debug("", e);

							} catch (Error e) {
								CImageServer.JerrLog.debug("", e);

							}
							try {

								CImageServer.mapReadLock.remove(strFileName);
							} catch (Exception e) {
								CImageServer.JerrLog.debug("", e);

							} catch (Error e) {
								CImageServer.JerrLog.debug("", e);

							}
							removeLatch = false;
						}

						if (instream != null) {
							instream.close();

						}
						if (fwriteStream != null) {
							fwriteStream.close();

						}

						if (stream != null)
							stream.close();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = before returning from finally block :\r\n"+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}
						endtime = System.currentTimeMillis();
						// The time columns that were never set for this path stay 0, so some of
						// the logged differences are negative or zero rather than real durations.
						if (CImageServer.ISPACKTIMELOG) {

							String TimeMessage = "Time taken for DocOffset: "+ DocOffset
									+ " and VolBlockId: "+ VolBlockId+ " in ISGetPdfPage_MT"+ "\t\t"
									+ (time2 - time1)+ "\t"+ (time3 - time2) + "\t"+ (time4 - time3) + "\t"
									+ (time5 - time4) + "\t"+ (time6 - time5) + "\t"+ (time7 - time6) + "\t"+ (time8 - time7) + "\t"
									+  (endtime - time8) + "\tTotal Time :: "+ (endtime - time1);
											
							CPISGeneral.ErrorLog_MT(0,0, "ISGetPdfPage_MT",TimeMessage, false, null);
						}

					}
				}
				else { // SMSType is SMS
				// Set the various attributes of the JPSMSFILE structure
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				// The file is addressed by the path built from the volume block path plus the
				// generated image name, under the label taken from VolBlockPath.
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,196610);

				// Offset and size tell SMS where the document lies inside the volume block file.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = DocSize;

				handleToSMS = new CSMSRqstr();
				time3 = System.currentTimeMillis();

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>" + PageNo
							+ "</PageNo>");
				}

				// Connect to SMS
				ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false,null);
				time4 = System.currentTimeMillis();

				if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>"
							+ PageNo + "</PageNo>");
				} 

				// Fetch the PDF Page from SMS
				try {
					// Casting to short keeps only the low 16 bits of PageNo, so page numbers above
					// 32767 do not reach SMS unchanged.
					int SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo, (short) 0, Buf);
					if (SMSStat != 0x00000000) {
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISGetPdfPage_MT = FetchPdfPage failed:\r\n"+ "\t<VolumeId>"
												+ IsIndex.m_sVolumeId
												+ "</VolumeId> <VolBlockId>"
												+ VolBlockId
												+ "</VolBlockId>"
												+ " <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ IsIndex.m_nDocIndex
												+ "</DocIndex> <PageNo>"
												+ PageNo
												+ "</PageNo> <SMSStat>"
												+ SMSStat + "</SMSStat>");
						}

					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPdfPage_MT/FetchPdfPage", handleToSMS.m_errStr, false,null);

					message = "ISGetPdfPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

					// Get the document from the archive SMS if it has been archived there
					if (SMSStat == 2 ){ 
						String archiveFlag = "";
						String archiveIP = "";
						String archivePort = "";
						archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
						if( archiveFlag !=null && "true".equalsIgnoreCase(archiveFlag) ){
							archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
							archivePort =CImageServer.readIniForSMS("ArchiveSMSPort");
							
							// The same handle that was disconnected above is reused for the
							// archive connection. Short.valueOf throws if ArchiveSMSPort is
							// missing or not a number, and the outer catch reports that as -1000.
							ISConnectToRemoteSMS_MT(handleToSMS, archiveIP, Short.valueOf(archivePort), false,null);
							
							// When the archive fetch succeeds, control falls through to the normal
							// disconnect and timing code below.
							SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo ,(short) 0, Buf);
							if (SMSStat != 0x00000000) {
								if (CImageServer.DebugLog.isDebugEnabled()) {
									CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n"+ "\t<VolumeId>"
															+ IsIndex.m_sVolumeId
															+ "</VolumeId> <VolBlockId>"
															+ VolBlockId
															+ "</VolBlockId>"
															+ " <SiteId>"
															+ SiteId
															+ "</SiteId> <DocIndex>"
															+ IsIndex.m_nDocIndex
															+ "</DocIndex> <PageNo>"
															+ PageNo
															+ "</PageNo> <SMSStat>"
															+ SMSStat
															+ "</SMSStat>");
								}
								CPISGeneral.ErrorLog_MT(1,SMSStat, "ISGetPage_MT/FetchPage",handleToSMS.m_errStr, false, null);

								message = "ISGetPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
								ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
								throw new JPISException(SMSStat, message);
							}
						} else {
							throw new JPISException(SMSStat, message);
						}
					} else { 
						throw new JPISException(SMSStat, message);
					}
				}
				} catch (OutOfMemoryError ISExcep) {
					if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISGetPdfPage_MT = Exception in FetchPdfPage:" + "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId+ "</VolumeId> <VolBlockId>" 
											 + VolBlockId + "</VolBlockId>" + " <SiteId>"+ SiteId + "</SiteId> <DocIndex>"
											 + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>"+ PageNo + "</PageNo>");
					}

					CPISGeneral.ErrorLog_MT(3,-6018, "ISGetPdfPage_MT",
							       "Not enough memory available while fetching page from SMS", false, null,ISExcep);
				
					// The SMS handle is disconnected on every failure path before throwing, so no
					// session stays open.
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					message = "ISGetPdfPage_MT : Not enough memory available while fetching page from SMS";
					throw new JPISException(-6018,
						message);
					}

				if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPdfPage_MT = After FetchPdfPage:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>" + PageNo
							+ "</PageNo>");
				}

				time5 = System.currentTimeMillis();

				// Disconnect session with SMS
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				endtime = System.currentTimeMillis();
				if (CImageServer.ISPACKTIMELOG) {

				String TimeMessage = "Time taken for DocOffset: "+ DocOffset + " and VolBlockId: "+ VolBlockId
						+ " in ISGetPdfPage_MT"+ "\t\t"+ (time2 - time1) + "\t"
						+ (time3 - time2) + "\t"+ (time4 - time3) + "\t"+ (time5 - time4) + "\t"
						+ (endtime - time5)+ "\tTotal Time :: "+ (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0, "ISGetPdfPage_MT",TimeMessage, false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>" + PageNo
							+ "</PageNo>");
				}

				}
			} catch (Exception e) {
				// Every exception from this method's body is wrapped again with code -1000,
				// including JPISExceptions thrown above, so the caller sees -1000 with the earlier
				// message inside the text.
				int JtsCode = -1000;

				CPISGeneral.ErrorLog_MT(-1000, JtsCode,"ISGetPdfPage_MT/Exception", e.getMessage(), false, null, e);
			
				message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
				// handleToSMS is still null when the failure came from the cached-file path or
				// from building the file name, so no disconnect is tried then.
				if (handleToSMS != null) {
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}

				throw new JPISException(JtsCode, message);

			} catch (Error er) {
				int JtsCode = -1000;

				CPISGeneral.ErrorLog_MT(-1000, JtsCode,"ISGetPdfPage_MT/Error", er.getMessage(), false, null, er);
										
				message = "ISGetPdfPage_MT/Error : "+ er.getMessage();

				if (handleToSMS != null) {
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}
				throw new JPISException(JtsCode, message);
			}
		}
	}
