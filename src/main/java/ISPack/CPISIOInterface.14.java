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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants,SMSfOpenMode {
/**
 * Copies ReadSize bytes at DocOffset of a document from a remote volume block into the local file
 * FileName. For SMSType 1 or lower it reads through an SMS connection; for other types it fetches
 * through the matching storage client. Every failure is reported as JPISException after logging
 * and disconnecting.
 */
static protected void ISGetRemoteDocInFile_MT (JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, 
									short RemotePortId,
									int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset,
									String FileName, short OldVolumeId, short DiskId, String Version, String CabinetName, 
									short SMSType, JtsImgSrvr JtsIsrvr,int DocIndex,String FileExt,String FileType) 
									throws JPISException
	{
        long time1   = 0;
        long time2   = 0;
        long time3   = 0;
        long time4   = 0;
        long time5   = 0;
        long time6   = 0;
        long time7   = 0;
        long time8   = 0;
        long endtime = 0;

		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled() )
		{
			CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
				+"After entering ISGetRemoteDocInFile_MT:"
				+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
				+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
				+" <SiteId>"+RemoteSiteId+"</SiteId>"
				+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
       
        // Create a instance of the CSMSRqstr.
		JPDBString ImgFileName	=	new JPDBString();
		CSMSRqstr	hRemoteSMS	=	new CSMSRqstr();
		// Local file that receives the document
        FileOutputStream  fwriteStream	=	null;
        String	message = null;
		OutputStream os	= null;
		
		try
		{
			// Building Image File Name and validating it.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, 
													RemoteSiteId, OldVolumeId, DiskId, Version, ImgFileName))
			{
				// A failure to build the image file name stops the call before any connection or
				// local file is opened.
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT","Conversion failed while building Image File name",false,null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				JPISException newE1 = new JPISException(-6001,message);
				throw newE1;
			}

			// Extract label and File Path from PhysicalPath string.
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A nonzero status means the label part of the path could not be extracted.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);

			// Label name is invalid.
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT","Invalid SMS label length",false,null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				JPISException newE1 = new JPISException(-6001,message);
				throw newE1;
			}

			time2 = System.currentTimeMillis();
			
			// The built image file name is appended to the directory part of the SMS path. The
			// result is the full remote file name for both branches.
			SMSFilePath.value	+=	ImgFileName.value;
            if(SMSType <=1) //SMS
            {
				// Create a File Structure based on PathName.
	            CSMSFileStruct	SMSFile ;
				// For file types V and U, each document is stored as its own file, named by the
				// path plus "_" + DocIndex + "." + FileExt. Other types read DocOffset bytes into
				// the shared image file.
				if( "V".equals(FileType) || "U".equals(FileType))
				{								
					String strFileName=SMSFilePath.value+"_" +DocIndex+"."+FileExt;
					SMSFile	=	new	CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 0x00030002);
				}
				else
				{
					SMSFile		=	new	CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 0x00030002);
				}

				time3 = System.currentTimeMillis();
				// Open SMS Connection
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
					+"Before ISConnectToRemoteSMS_MT:"
					+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
					+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
					+" <SiteId>"+RemoteSiteId+"</SiteId>"
					+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				// The connection is opened before the local file is created. If creating the file
				// fails, the handler at the end disconnects the requester.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId,false,null);
				try
				{
					// Open the local output file
					fwriteStream = new FileOutputStream (FileName);
				}
				catch (IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
						"Exception occured while creating the file : "+FileName.trim()+" " +ISExcep.getMessage(),
						false,null,ISExcep);

					message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "
										+FileName.trim()+" " +ISExcep.getMessage();
					JPISException newE1 = new JPISException(-6012,message);
					throw newE1;
				}

				time4 = System.currentTimeMillis();		
				
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
					+"After ISConnectToRemoteSMS_MT:"
					+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
					+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
					+" <SiteId>"+RemoteSiteId+"</SiteId>"
					+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				// Reads the document in fixed chunks of 634880 bytes (620 KB). For example,
				// ReadSize 1500000 gives two full chunks (1269760 bytes), and the remaining 230240
				// bytes are read below. A ReadSize of zero or less reads nothing and leaves an
				// empty local file.
				while (ReadSize >= 634880)
				{
					byte[]	outData	=	new	byte[634880];
					// The offset and size are set on every pass because ReadFile takes both from
					// the file structure. DocOffset only moves forward after a chunk has been
					// written.
					SMSFile.m_nOffset  = DocOffset;
					SMSFile.m_nSize	= 634880;
	
					try
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"Before ReadFile:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						int SMSStat =	hRemoteSMS.ReadFile(SMSFile, outData);

						if(SMSStat != 0)
						{
							if(CImageServer.DebugLog.isDebugEnabled() )
						{
						CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"ReadFile failed:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							+" <SMSStat>"+SMSStat+"</SMSStat>");
						}
							String mess = new String(hRemoteSMS.m_errStr);
							mess += " "+SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
							try
							{
								fwriteStream.close();
							}
							catch(IOException	ISExcep)
							{
								CImageServer.JerrLog.debug("", ISExcep);
							}
						
							message = "ISGetRemoteDocInFile_MT : "+mess;
							JPISException newE1 = new JPISException(SMSStat,message);
							throw newE1;
						}
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"After ReadFile:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"OutOfMemoryError in ReadFile:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading doc from RemoteSite",false,null,ISExcep);
						try
						{
							if (fwriteStream != null)
							{
								fwriteStream.close();
							}
						}
						catch(IOException ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
						// The offset and remaining size only advance after a successful write. On
						// any failure the method throws, so the loop never repeats a chunk.
						DocOffset += 634880;
						ReadSize -= 634880;

					}
					catch (IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while writing to the file : "+FileName.trim()+" "
							+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "
											+FileName.trim()+" "+ISExcep.getMessage();
						JPISException newE1 = new JPISException(-6012,message);
						throw newE1;
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while preparing doc on local disk",false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
				}
				time5 = System.currentTimeMillis();		
				
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
					+"Before ReadFile last chunck:"
					+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
					+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
					+" <SiteId>"+RemoteSiteId+"</SiteId>"
					+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				//Now read the reamining chunk, if any.
				if (ReadSize > 0 && ReadSize < 634880)
				{
	
					byte[] outData =new byte[ReadSize];
					SMSFile.m_nOffset  = DocOffset;
					SMSFile.m_nSize	= ReadSize;
	
					try
					{
						int SMSStat =hRemoteSMS.ReadFile(SMSFile, outData);
	
						if(SMSStat != 0)
						{
							if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
								+"ReadFile failed lastchunck:"
								+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
								+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
								+" <SiteId>"+RemoteSiteId+"</SiteId>"
								+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
								+" <SMSStat>"+SMSStat+"</SMSStat>");
						}
							String mess = new String(hRemoteSMS.m_errStr);
							mess += " "+SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
							// This close is not guarded here. An IOException from it is handled by
							// the IOException catch below, which reports it as a failure while
							// closing the file.
							fwriteStream.close();
							message = "ISGetRemoteDocInFile_MT :"+mess;
							JPISException newE1 = new JPISException(SMSStat,message);
							throw newE1;
						}
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"After ReadFile lastchunck:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
					}
					catch (OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"OutOfMemoryError in ReadFile lastchunck:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading last chunk from SMS",false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
					catch (IOException e)
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"IOException in ReadFile lastchunck:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while closing the file "+FileName+" "+e.getMessage(),false,null,e);
						try
						{
							fwriteStream.close();							
						}
						catch(IOException	ISExcep)
						{
							CImageServer.JerrLog.debug("", ISExcep);
						}
   					   	message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file "
												+FileName+" "+e.getMessage();
						JPISException newE1 = new JPISException(-6012,message);
						throw newE1;
					}
					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
					}
	
					catch (IOException ISExcep)
	
					{
	
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while writing to the file : "+FileName.trim()+" "
							+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							fwriteStream.close();							
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "
												+FileName.trim()+" "+ISExcep.getMessage();
						JPISException newE1 = new JPISException(-6012,message);
						throw newE1;
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while preparing doc on local disk",false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
				}
				time6 = System.currentTimeMillis();		
				
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
						+"Before ISDisconnectFromRemoteSMS_MT:"
						+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
						+" <SiteId>"+RemoteSiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
	
				// Close the file
				try
				{
					fwriteStream.close();
				}
				catch(IOException Excep2)
				{
					CImageServer.JerrLog.debug("", Excep2);
				} 
	 			// The local file is closed before disconnecting. Closing a FileOutputStream that
	 			// is already closed has no effect, so the later closes in this method and in the
	 			// finally block are harmless.
	 			ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				endtime = System.currentTimeMillis();

				// These are tab-separated phase durations, in order: path building, file structure
				// setup, connect and file open, full chunks, last chunk, close and disconnect. The
				// total follows.
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage = "Time taken for DocOffset: "+DocOffset
						+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"
						+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)
						+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)
						+"\tTotal Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT",TimeMessage,false,null);
				}

				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
						+"Before returning from ISGetRemoteDocInFile_MT:"
						+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
						+" <SiteId>"+RemoteSiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
	
			}
			else
			{
				// Fetch the document through the storage client for this SMS type
				StringBuilder filekey =  new StringBuilder(CabinetName);
				filekey.append('_').append(SMSFilePath.value);
					filekey.append('_').append(DocOffset);
				// The client is chosen by SMSType. It writes the document straight into the local
				// stream, and ReadSize tells it how many bytes to fetch.
				CPISClient obj = CPISClient.get(SMSType);
				fwriteStream = new FileOutputStream(FileName);
				obj.getDocument(filekey.toString(),fwriteStream,RemoteSiteId, SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,RemoteVolBlockId,ReadSize);
			}
			if(fwriteStream!=null){
				fwriteStream.close();
			}
	
		}  //end of try
		catch (Exception ex)
		{
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception",ex.getMessage(),false,null,ex);
			message = "ISGetRemoteDocInFile_MT/Exception : "+ex.getMessage();
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			JPISException newE1 = new JPISException(JtsCode,message);
			throw newE1;
		}
		catch (Error er)
		{
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error",er.getMessage(),false,null,er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			JPISException newE1 = new JPISException(JtsCode,message);
			throw newE1;
		}
		finally
		{
			// The stream is closed on every path, including when an exception is being thrown. A
			// failure to close replaces any exception already in flight with a -1000
			// JPISException.
			if(fwriteStream!=null)
		    {
		    	try
		    	{
		    		fwriteStream.close();
		    	}
		    	catch (IOException IOex) 
		    	{
		    		int JtsCode=-1000;
		    		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/IOException",IOex.getMessage(),false,null,IOex);
		    		message = "ISGetRemoteDocInFile_MT/IOException : "+IOex.getMessage();
		    		if (hRemoteSMS != null)
		    		{
		    			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
		    		}
		    		JPISException newE1 = new JPISException(JtsCode,message);
		    		throw newE1;
        		}
		    }
		}
              
	}
}
