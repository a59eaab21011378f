package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class CPISIOInterface  implements JPISErrors, JPISConstants,SMSfOpenMode
{

	/**
	 * This reads ReadSize bytes of one document from a remote SMS, starting at DocOffset in the
	 * image file, and writes them to fwriteStream. The caller keeps ownership of fwriteStream, and
	 * it is not closed here. All failures surface as JPISException.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, short RemotePortId, int RemoteVolBlockId, 
													String RemoteVolBlockPath, int ReadSize, int DocOffset, OutputStream fwriteStream, short OldVolumeId, short DiskId, String Version)
																											throws JPISException{
		/**
		 * Whenever this function is changed, suitable changes may be needed in CImageFile.java
		 */

		long time2 =0;
		long time3 =0;
		long time4 =0;
		long time5 =0;
		long time6 =0;
		long time7 =0;
		long time8 =0;
		// time1 is the start for both the total and the first interval.
		final long time1;
		long endtime=0;

		time1 = System.currentTimeMillis();
		if (CImageServer.DebugLog.isDebugEnabled())
        {
			CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t" +
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
					"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
					"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
			 );    
        }
		// hRemoteSMS is never null after this line, so the null checks in the handlers always
		// pass. Those handlers can disconnect a second time after an inner handler has already
		// done so.
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		String message = null;		
		// Maps the image file with its type
		JPDBString ImgFileName = new JPDBString();	//Stores the Image File Name to be read
		// Writes the document to fwriteStream by reading it from the remote SMS.
		try
		{
				// BuildImageFileName and ProcessSMSPath return their results through the
				// JPDBString holders. The full remote path is the SMS file path from
				// RemoteVolBlockPath followed by the image file name.
				if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId , OldVolumeId , DiskId,Version,ImgFileName))
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name",false, null);
					message ="ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
					throw new JPISException(-6001, message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
				if( Stat != 0 )
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length",false, null);
					message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
					throw new JPISException(-6001, message); 
				}
				time2=System.currentTimeMillis();
				// The name is appended as is, so SMSFilePath must already end in whatever
				// separator the SMS expects.
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);                                										
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
				
				time3 = System.currentTimeMillis();
				if (CImageServer.DebugLog.isDebugEnabled())
			        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

			        }
				// The connection is opened only after the file name and path are built, so a
				// naming failure never needs a disconnect. Every throw after this point
				// disconnects first.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId, false, null);
				time4 = System.currentTimeMillis();
				if (CImageServer.DebugLog.isDebugEnabled())
			        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

			        }
				
 				boolean isRead = false;
 				//Reading Document in blocks of 634880 bytes
				//This loop will be executed while there are at least 634880 bytes of the document left to be read
				while(ReadSize >= 634880)
				{
					// A new buffer is allocated for each block. An allocation failure here is
					// raised before the try and reaches the generic Error handler, not the
					// OutOfMemoryError handler below.
					byte[] OutData = new byte[634880];
					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize 	= 634880;
					
					try
					{
						if (CImageServer.DebugLog.isDebugEnabled())
						{
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

						}
						int SMSStat = hRemoteSMS.ReadFile(SMSFile, OutData);
						if( SMSStat != 0 )
						{
							if (CImageServer.DebugLog.isDebugEnabled())
					        {
								CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t" +
										"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
										"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
										"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>"
								 );

					        }
							// Enhancement to read the data from archive if it fails in read.
							String mess = new String(hRemoteSMS.m_errStr);
							mess     = mess + " " + SMSFile.m_sFileName;
							// Disconnecting before the archive check frees the connection.
							// hRemoteSMS is then reused for the archive connection.
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							// The archive fallback in the full-block loop runs at most once per
							// call. isRead is set before reconnecting and never cleared, so a
							// second status-2 failure, even on a later block, falls through to the
							// throw below.
							if(!isRead  && SMSStat == 2)
							{								
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								//To read Archive flag from ini depending upon value enable flag for archive.
								 archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
								{
									isRead = true;
								
									 archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									 archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
										// If ArchiveSMSPort is missing or not a short,
										// Short.valueOf throws. The outer catch then reports it as
										// -1000.
										ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort), false, null);
										// Retry the same block from the archive SMS
										continue;
										
								}
							}
							
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							//end read archive
						
							message ="ISGetRemoteDocInFile_MT : " + mess;
							throw new JPISException(SMSStat, message);
						}
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }
					}
					catch (OutOfMemoryError ISExcep)
					{
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						throw new JPISException(-6018, message);
					}

					try
					{
						// Write the block read
						fwriteStream.write(OutData , 0, Array.getLength(OutData));
						fwriteStream.flush();

						// The offset and remaining size move forward only after a successful
						// write. This is what lets the archive retry re-read the same block.
						DocOffset += 634880;
						ReadSize -= 634880;
					}
					catch (IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to stream " + ISExcep.getMessage(),false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to stream " + ISExcep.getMessage();
						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}

				} // while(ReadSize >= 634880)
				time5 = System.currentTimeMillis();
				//This block reads and writes the last chunk of the document
				if (CImageServer.DebugLog.isDebugEnabled())
		        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

		        }
				// After the loop, ReadSize is always below 634880, so the upper bound only
				// excludes nothing. The chunk is read only when ReadSize is positive.
				if(ReadSize > 0 && ReadSize < 634880)
				{
					// This buffer is exactly ReadSize bytes long, so the write below sends only
					// the remaining bytes.
					byte[] OutData = new byte[ReadSize];

					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize 	= ReadSize;
					
					try
					{
						int SMSStat = hRemoteSMS.ReadFile(SMSFile, OutData);
						if( SMSStat != 0 )
						{
							if (CImageServer.DebugLog.isDebugEnabled())
					        {
								CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t" +
										"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
										"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
										"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>"
								 );

					        }
							//Enhancement to read the archive file if read fails
							String mess = new String(hRemoteSMS.m_errStr);
							mess     = mess + " " + SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							
							// Unlike the loop above, the last chunk tries the archive whenever the
							// status is 2, whether or not isRead was set. The first failure is
							// already logged before the retry, even when the retry succeeds.
							if(SMSStat == 2)
							{
								
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								
								
									//Reading archive flag from ini; archive is read only if this flag is enabled.
									 archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
									if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
									{
									  archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									  archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
										ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort), false, null);
										// This reuses SMSFile, so the offset and size stay the
										// same. On success SMSStat becomes 0, the throw below is
										// skipped, and OutData is written as normal.
										SMSStat = hRemoteSMS.ReadFile(SMSFile, OutData);
									  if( SMSStat != 0 )
									  {
										  mess = new String(hRemoteSMS.m_errStr);
										  mess     = mess + " " + SMSFile.m_sFileName;
									  }
									}
								
								
								

							}
							if( SMSStat != 0 )
							{
								message = "ISGetRemoteDocInFile_MT : " + mess;
								throw new JPISException(SMSStat, message);
							}
						}
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }

					}
					catch (OutOfMemoryError ISExcep)
					{
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						throw new JPISException(-6018, message);
					}

					try
					{
						fwriteStream.write(OutData, 0, Array.getLength(OutData));
						fwriteStream.flush();
					}
					catch (IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the stream " + ISExcep.getMessage(),false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the stream " + ISExcep.getMessage();
						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}

				} // if(ReadSize > 0 && ReadSize < 634880)
				time6 = System.currentTimeMillis();
				if (CImageServer.DebugLog.isDebugEnabled())
		        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

		        }
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				endtime=System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage;
					// Each column is the gap between checkpoints: name building, file setup,
					// connect, full blocks, last chunk, and disconnect. DocOffset here is the
					// offset after the full blocks, not the end of the document.
					TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"+"\t\t"+ (time2-time1)+"\t"+
					(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"+"Total Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage,false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled())
		        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before returning from "+
							"ISGetRemoteDocInFile_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

		        }
				return;
			}
			catch (Exception e)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(), false, null, e);
				message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
				if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode, message);
			}
			catch (Error er)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false, null, er);
				message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
				if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode, message);
			}
	}

}
