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
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{
	  /*
	 ** Function              : ISGetRemoteDocInFile_MT
	 ** Purpose               : To read document from remote site and write it to the given stream
	 ** Throws                : JPISException
	 */
	  protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex,short RemoteSiteId,String RemoteSiteAdd,short RemotePortId,int RemoteVolBlockId,String RemoteVolBlockPath,int ReadSize,int DocOffset,OutputStream fwriteStream,short OldVolumeId, short DiskId,String Version, String CabinetName,short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType) throws JPISException
	  {

		// The timestamps split the call into phases for the time log: name building, file setup,
		// connect, full blocks, last block and disconnect. time7 and time8 are never set.
		long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime = 0;

		time1 = System.currentTimeMillis();

		if(CImageServer.DebugLog.isDebugEnabled())
		    	CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		CSMSRqstr   hRemoteSMS 	= new CSMSRqstr();
		String message = null;
		OutputStream stream = null;
		try
		{
			/* Build image file name from volume, volblock and site Ids */
			JPDBString ImgFileName = new JPDBString();

			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,RemoteVolBlockId,RemoteSiteId,OldVolumeId,DiskId,Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			};
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel,SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			time2 = System.currentTimeMillis();	

			// ProcessSMSPath returns the directory part of the path, and the image file name is
			// appended straight to it, so no separator is added here.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct	SMSFile =null;
			// SMSType 0 and 1 read directly from the SMS server in blocks. Any other value hands
			// the whole transfer to the CPISClient for that type.
			if(SMSType <= 1)
			{
				//Video files carry the document index and extension in their SMS path
				if( "V".equals(FileType) || "U".equals(FileType))
				{
					// Video files (types V and U) use an SMS name of the form path_DocIndex.ext.
					// For example, DocIndex 42 with extension mp4 gives path_42.mp4.
					String strFileName = SMSFilePath.value + "_" + DocIndex + "." + FileExt;
					SMSFile	= new CSMSFileStruct();
					// The same attribute value 196610 is used for both file name forms, so the two
					// branches differ only in the name.
					SMSFile.SetFileAttributes(strFileName,SMSLabel.value,196610);
				}
				else
				{
					SMSFile	= new CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
				}
				
				time3 = System.currentTimeMillis();	
			
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				    
				ISConnectToRemoteSMS_MT(hRemoteSMS,RemoteSiteAdd,RemotePortId,false,null);
				
				time4 = System.currentTimeMillis();	
				
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

				boolean isRead = false;
				// Full 634880-byte blocks are read here and the remainder after the loop, so a
				// ReadSize of 1,300,000 gives two full blocks (1,269,760 bytes) and a last block
				// of 30,240. A ReadSize of zero or below reads nothing and only connects and
				// disconnects.
				while(ReadSize >= 634880)
				{
					byte outData[]	= new byte[634880];			
					// Offset and size are set again on each pass, so a retried block re-reads the
					// same range.
					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize		= 634880;
						
					try
					{
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

						int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
						if(SMSStat != 0)
						{
							
							if(CImageServer.DebugLog.isDebugEnabled())
							    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");

							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess + " " + SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							//On status 2, retry once from the archive SMS when configured
							if(!isRead && SMSStat == 2)
							{
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								
								archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(null != archiveFlag && "true".equalsIgnoreCase(archiveFlag))
								{
									// isRead is set before connecting, so a failed archive connect
									// still leaves no further retry for later blocks.
									isRead = true;
									
									//Read Archive SMS Ip and SMS Port details from ini file
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
									
									// A null or non-numeric ArchiveSMSPort makes Short.valueOf
									// throw. The outer catch then turns that into code -1000
									// instead of the ReadFile status.
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP,Short.valueOf(archivePort),false,null);
									// The continue reruns the same block because DocOffset and
									// ReadSize change only after a successful write. isRead limits
									// the archive switch to once per call, so a second status 2 is
									// thrown.
									continue;
								}
							}
							
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							message = "ISGetRemoteDocInFile_MT : "+mess;
							throw new JPISException(SMSStat,message);
						}
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						throw new JPISException(-6018, message);
					}
					try
					{
						// The whole buffer is written whatever ReadFile filled, so ReadFile must
						// fill all bytes requested.
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
						// The counters advance only after a write succeeds, which keeps a retried
						// block from skipping data.
						DocOffset += 634880;
						ReadSize -= 634880;
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while writing to stream " +ISExcep.getMessage(),false, null,ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to stream " +ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}
				}
				
				time5 = System.currentTimeMillis();	
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

				//Read any remaining bytes as the last block
				if(ReadSize > 0 && ReadSize < 634880)
				{
					byte outData[]	= new byte[ReadSize];
					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize		= ReadSize;
					
					try
					{
						int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
						if(SMSStat != 0)
						{
							
							if(CImageServer.DebugLog.isDebugEnabled())
							    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");
							
							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess + " " + SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

							// The first failure is logged before any archive retry, so a block
							// that later succeeds on the archive still leaves this error in the
							// log.
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							//On status 2, retry from the archive SMS when configured
							if(SMSStat == 2)
							{
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								
								archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(null != archiveFlag && "true".equalsIgnoreCase(archiveFlag))
								{
									//Read Archive SMS Ip and SMS Port details from ini file
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
									
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP,Short.valueOf(archivePort),false,null);
									// Unlike the loop, the last block retries the archive here
									// without an isRead check. A block already switched to the
									// archive in the loop may reconnect to the archive again.
									SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
									if(SMSStat != 0)
									{
										String mess1 = new String(hRemoteSMS.m_errStr);
										mess = mess1 + " " + SMSFile.m_sFileName;
									}
								}
							}
							// SMSStat holds the archive result when a retry was made, so the
							// thrown code and message belong to the last read attempted.
							if(SMSStat != 0)
							{
								message = "ISGetRemoteDocInFile_MT : "+mess;
								throw new JPISException(SMSStat,message);
							}
						}
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						throw new JPISException(-6018, message);
					}

					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the stream " +ISExcep.getMessage(),false,null,ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the stream " +ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}
				}

				time6 = System.currentTimeMillis();	
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				endtime = System.currentTimeMillis();

				//The following log is for time tracing
				if(CImageServer.ISPACKTIMELOG)
				{
					// DocOffset here is the offset after the full blocks, not the start offset
					// passed in, because the loop advances it.
					String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time :: "+(endtime-time1);

					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage, false, null);
				}
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
			}
			else
			{
				// Get document from peer. 
				String sourceFileName = CabinetName + "_" + SMSFilePath.value + "_" + DocOffset;
				CPISClient client = CPISClient.get(SMSType);
				client.getDocument(sourceFileName, fwriteStream, RemoteSiteId, SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,RemoteVolBlockId,ReadSize);
			}
	    }
	    catch(Exception e)
	    {
	    	int JtsCode = -1000;
	  	    CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
			// hRemoteSMS is never null here, and disconnecting may repeat a disconnect already
			// done before the inner throw. The disconnect calls therefore have to tolerate being
			// called on a closed connection.
			if(hRemoteSMS != null)
	  	    	ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
	     }
	     catch(Error er)
	     {
	     	int JtsCode = -1000;
	  	    CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(),false,null, er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
			if(hRemoteSMS != null)
	  	    	ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
	     }
		
	}

}
