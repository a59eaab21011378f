package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/*****************************************************************************
/* DESCRIPTION : Interface between PIS and SMS for read/write operations
/*
/*****************************************************************************/
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/***********************************************************************
	* DESCRIPTION	:Gets  Doc from remote site in File
	*				
	* ARGUMENTS:
	*	IsIndex				(I)		Current volume id. IsIndex
	*	RemoteSiteId		(I)		Remote site id
	*	RemoteSiteAdd		(I)		Remote site address
	*	RemotePortId		(I)		Remote site portid
	*	RemoteVolBlockId	(I)		Remote volblock id
	*	RemoteVolBlockPath	(I)		Remote volblock path
	*	ReadSize			(I)		Size of doc
	*	DocOffset			(I)		Offset of doc
	*	FileName			(O)		Output filename
	*
	* RETURNS      : void
	*****************************************************************************/
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, short RemotePortId, int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset, String FileName, short OldVolumeId, short DiskId, String Version)    throws	JPISException 
	{
		// These timestamps are used only for the timing line written when ISPACKTIMELOG is set.
		long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
		CSMSRqstr	hRemoteSMS = new CSMSRqstr();
		FileOutputStream			fwriteStream			= null;
		byte[] outData;
		String message;
		JPDBString ImgFileName = new JPDBString(); 
		try {
			// If the image file name cannot be built, the call fails with -6001 before any
			// connection is opened.
			if(CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId , RemoteVolBlockId, RemoteSiteId, OldVolumeId,DiskId,Version,ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT","Conversion failed while building Image File name",false,null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001,message);
			}

			JPDBString	SMSLabel	= new JPDBString();
			JPDBString	SMSFilePath = new JPDBString();
			//Get sms label and path
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel,SMSFilePath) ;
			// Any nonzero status from ProcessSMSPath is reported as an invalid label length with
			// code -6001.
			if(Stat !=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT","Invalid SMS label length",false,null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			time2 = System.currentTimeMillis();
			// The image file name is appended directly to the path returned by ProcessSMSPath. Any
			// separator must already be present at the end of that path.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			//set sms file attributes for reading
			CSMSFileStruct	SMSFile = new CSMSFileStruct();
			// The attributes are set once here. Only the offset and size are changed for each
			// chunk read.
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,196610);
			time3 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			// The connection is opened before the local file is created. If creating the file
			// fails, the exception passes to the outer handler, which disconnects.
			ISConnectToRemoteSMS_MT(hRemoteSMS ,RemoteSiteAdd,RemotePortId,false,null);

			try{
				// Creating the stream truncates any existing file of this name, so a failed call
				// leaves a partial or empty file behind.
				fwriteStream = new FileOutputStream(FileName);
			}
			catch(IOException exp)
			{
				CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while creating the file : "+FileName.trim()+" "+exp.getMessage(),false,null,exp);
				message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "+FileName.trim()+" "+exp.getMessage();
				throw new JPISException(-6012,message);
			}
			time4 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			// Reads the document in fixed 634880-byte chunks while at least a full chunk remains.
			// For example, ReadSize 1,500,000 gives two full chunks (1,269,760 bytes), and the
			// remaining 230,240 bytes are read below. If ReadSize is zero or negative, no read
			// happens and the output file is left empty.
			while (ReadSize >= 634880) 
			{
				// A new buffer is allocated for each chunk. The whole buffer is written
				// afterwards, so ReadFile must fill all 634880 bytes when it reports status 0.
				outData = new byte[634880];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = 634880;
				try
				{	
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					int	SMSStat = hRemoteSMS.ReadFile(SMSFile, outData );
					if( SMSStat  != 0)
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");
						// The SMS error text and the remote file name form the message. The status
						// from ReadFile is kept as the exception code.
						String mess = new String(hRemoteSMS.m_errStr);
						mess+=" "+ SMSFile.m_sFileName;
						// On read failure the connection is released before logging and closing
						// the local file.
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
						try{
							fwriteStream.close();							
						}
						catch(IOException exp)	
						{
							CImageServer.JerrLog.debug("",exp);
						}
						message = "ISGetRemoteDocInFile_MT : "+mess;
						throw new JPISException(SMSStat,message);
					}
					else
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					}
					
				}
				catch (OutOfMemoryError ISExcep)
				{		
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while reading doc from RemoteSite",false,null,ISExcep);
					try{
						if(fwriteStream != null)
							fwriteStream.close();
					}
					catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
					throw new JPISException(-6018,message);
				}
				try{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					// The offset and remaining size advance only after the chunk is written and
					// flushed. On any failure the method throws, so no chunk is skipped or written
					// twice within one call.
					DocOffset+=634880;
					ReadSize -=634880;
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
					try{
						fwriteStream.close();						
					}
					catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch (OutOfMemoryError ISExcep)
				{		
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while preparing doc on local disk",false,null,ISExcep);
					try{	fwriteStream.close();						
					}catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018,message);
				}
			}
			time5 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			// This handles only a remainder below one chunk. After the loop ReadSize is always
			// less than 634880, so this runs whenever any bytes are left. If ReadSize is a
			// multiple of 634880, it ends at zero and nothing more is read.
			if (ReadSize > 0 && ReadSize < 634880) 
			{
				// The last buffer is sized exactly to the remainder, so the file ends at DocOffset
				// plus the original ReadSize relative to the start.
				outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;
				try
				{	
					int	SMSStat = hRemoteSMS.ReadFile(SMSFile, outData );
					if( SMSStat != 0)
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");
						String mess = new String(hRemoteSMS.m_errStr);
						mess+=" "+ SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
						// This close is not guarded locally. An IOException from it is caught by
						// the IOException handler below, which reports it as a failure closing the
						// file with code -6012.
						fwriteStream.close();						
						message = "ISGetRemoteDocInFile_MT :"+mess;
						throw new JPISException(SMSStat,message);
					}
					else
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					}
					
				}
				catch (OutOfMemoryError ISExcep){
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while reading last chunk from SMS",false,null,ISExcep);
					try{	fwriteStream.close();						
					}catch(IOException exp){
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
					throw new JPISException(-6018,message);
				}
				catch (IOException e)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = IOException in ReadFile lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while closing the file "+FileName+" "+e.getMessage(),false,null,e);
					try{
						fwriteStream.close();						
					}catch(IOException expt){
						CImageServer.JerrLog.debug("",expt);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file "+FileName+" "+e.getMessage();
					throw new JPISException(-6012,message);
				}
				try{
					// The whole remainder buffer is written in one call, followed by a flush so
					// the data reaches the file before it is closed.
					fwriteStream.write(outData, 0, Array.getLength(outData) );
					fwriteStream.flush();
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
					try{
						fwriteStream.close();						
					}catch(IOException exptn){
						CImageServer.JerrLog.debug("",exptn);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch (OutOfMemoryError ISExcep)
				{		
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while preparing doc on local disk",false,null,ISExcep);
					try{	fwriteStream.close();						
					}catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018,message);
				}
			}
			time6 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");

			// The local file is closed before disconnecting. A close failure is only logged and
			// does not fail the call.
			try{
				fwriteStream.close();
			}
			catch(IOException exp)
			{
				CImageServer.JerrLog.debug("",exp);
			}
			// The remote connection is released only after all chunks have been written.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
			endtime = System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// DocOffset here is the offset after the last full chunk, not the offset passed
				// in. The tab-separated columns are: path build, file attributes, connect plus
				// file create, full chunks, last chunk, and close plus disconnect.
				String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"+"\t\t"+ (time2-time1) +"\t"+ (time3-time2)+"\t"+ (time4-time3)+"\t"+ (time5-time4)+"\t"+ (time6-time5)+"\t"+ (endtime-time6) +"\t"+"Total Time :: "+(endtime-time1);
				CPISGeneral.ErrorLog_MT(0,0,"ISGetRemoteDocInFile_MT",TimeMessage,false,null);
			}
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			return;
		}
		catch(Exception e){
			// Every Exception reaching this point is reported as code -1000. That includes the
			// JPISException thrown by the inner handlers, so callers see -1000 rather than -6001,
			// -6012, -6018 or the SMS status.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Exception",e.getMessage(),false,null,e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
			// hRemoteSMS is assigned before the try block, so this check is always true here.
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
		catch(Error er){
			// Errors other than those already caught, such as an OutOfMemoryError raised before
			// the chunk loops, are likewise reported as code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Error",er.getMessage(),false,null,er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
	}
}
