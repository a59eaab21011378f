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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/**
 * Copies a stored document out of SMS into a local file, reading in chunks of 634880 bytes so a
 * large document never needs one buffer of its full size.
 */
public class CPISIOInterface implements JPISErrors , JPISConstants, SMSfOpenMode
{
	// Method to get the document to a file
	protected static void ISGetDocInFile_MT 
		( JPISIsIndex IsIndex, short ClientSite,
		  int VolBlockId, String VolBlockPath,
		  int ReadSize, int DocOffset, 
		  String FileName, short OldVolumeId, short DiskId, String Version, 
		  CSMSRqstr hRemoteSMSSrc, boolean RepLogFlag, RandomAccessFile repLogFile, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr,
		  String FileExt, String FileType) 
		  throws JPISException 
	{
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;

		time1 = System.currentTimeMillis();

		String message = null;
		
		// Steps to be followed
		// a. Build Image File Name
		// b. Get SMS information
		// c. Set SMS file attributes
		// d. Create the local file
		// e. Read from SMS in chunks and write to the local file
		JPDBString ImgFileName = new JPDBString();
		try
		{

			// The image file name depends on the volume, block, site, old volume, disk and version
			// together, so a change to any of them selects a different file.
			if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, VolBlockId, ClientSite, OldVolumeId, 
													DiskId, Version, ImgFileName ) )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Conversion failed while building Image File name", RepLogFlag ,repLogFile);
				message = "Conversion failed while building Image File name"; 
				throw new JPISException(-6001,message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// A non-zero status means the label part of VolBlockPath could not be split off, and
			// nothing has been opened yet.
			int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Invalid SMS label length" , RepLogFlag ,repLogFile);
				message = "Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			
			time2 = System.currentTimeMillis();
			// Append the image file name to the volblock path
			SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );

			// Create SMS file structure
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			
			String strFileName = SMSFilePath.value;
						
			// For partial documents the SMS file name carries the doc index and extension
			if("V".equals(FileType)  || "U".equals(FileType)) 
			{
				strFileName = new StringBuilder(strFileName).append("_").append(IsIndex.m_nDocIndex).append(".").append(FileExt).toString();
			}
			// Open mode flags for the SMS read
			SMSFile.SetFileAttributes( strFileName, 
										SMSLabel.value, 
										196610 );

			// Create a new file
			FileOutputStream fwriteStream = null;
			try
			{
				// FileOutputStream truncates an existing file, so a retry overwrites a previous
				// partial copy rather than appending to it. The canonical form resolves relative
				// parts of the name before opening.
				fwriteStream = new FileOutputStream(new File(FileName).getCanonicalFile());
			}
			catch( IOException e )
			{
				CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetDocInFile_MT", "Exception occured while creating the file : "+FileName.trim() + ". " + e.getMessage() , RepLogFlag ,repLogFile,e);
				message = "Exception occured while creating the file : "+FileName.trim()+". "+e.getMessage();
				throw new JPISException(-6012,message);
			}
			
			time3 = System.currentTimeMillis();
			// Copy full chunks of 634880 bytes
			while( ReadSize >= 634880 )
			{
				byte[] outData = new byte[634880];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = 634880;
				try
				{
					int SMSStat = hRemoteSMSSrc.ReadFile( SMSFile, outData ); 
					if( SMSStat != 0 ) 
					{ 
						CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "ReadFile"+hRemoteSMSSrc.m_errStr ,RepLogFlag ,repLogFile); 
						message = hRemoteSMSSrc.m_errStr;
						// This close can throw IOException, which is why the IOException handler
						// below exists even though ReadFile is only called here.
						fwriteStream.close();
						throw new JPISException(-6001,message);
					}
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Not enough memory available while reading doc from SMS" ,RepLogFlag ,repLogFile,ISExcep);
					if( fwriteStream != null )
					{	
						try
						{
							fwriteStream.close();
						}
						catch( IOException e )
						{
							CImageServer.JerrLog.debug("",e);
						}
					}
					message = "Not enough memory available while reading doc from SMS";
					throw new JPISException(-6001,message);
				}
				catch( IOException e )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Exception while closing the file. " + e.getMessage() ,RepLogFlag ,repLogFile,e);
					if( fwriteStream != null )
					{
						try
						{
							fwriteStream.close();
						}
						catch( IOException excep )
						{
							CImageServer.JerrLog.debug("",excep);
						}
					}
					message = "Exception while closing the file. " + e.getMessage();
					throw new JPISException(-6001,message);
				}

				try
				{
					// Every full chunk is flushed before the next read, so after a failure the
					// file holds the complete chunks written so far.
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					DocOffset += 634880;
					ReadSize -= 634880;
				}
				catch( IOException ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetDocInFile_MT", "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage() ,RepLogFlag ,repLogFile,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetDocInFile_MT", "Not enough memory available while preparing doc on local disk" ,RepLogFlag ,repLogFile,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Not enough memory available while preparing doc on local disk. ";
					throw new JPISException(-6018,message);
				}
			}
				
			time4 = System.currentTimeMillis();

			// Only the remainder under one chunk size is read here. An exact multiple of 634880
			// leaves ReadSize at 0 and goes to the else branch.
			if( ReadSize > 0 && ReadSize < 634880 )
			{
				byte[] outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = ReadSize;
				try
				{
					int SMSStat = hRemoteSMSSrc.ReadFile( SMSFile, outData );
					if( SMSStat != 0 ) 
					{ 
						CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "ReadFile"+hRemoteSMSSrc.m_errStr ,RepLogFlag ,repLogFile); 
						message = hRemoteSMSSrc.m_errStr;
						fwriteStream.close();
						throw new JPISException(-6001,message);
					}
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Not enough memory available while reading last chunk from SMS" ,RepLogFlag ,repLogFile,ISExcep);
					if( fwriteStream != null )
					{
						try
						{
							fwriteStream.close();
						}
						catch( IOException e )
						{
							CImageServer.JerrLog.debug("",e);
						}
					}
					message = "Not enough memory available while reading last chunk from SMS";
					throw new JPISException(-6001,message);
				}
				catch( IOException e )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Exception occured while closing the file. " + e.getMessage() , RepLogFlag ,repLogFile,e);
					if( fwriteStream != null )
					{
						try
						{
							fwriteStream.close();
						}
						catch( IOException excep )
						{
							CImageServer.JerrLog.debug("",excep);
						}
					}
					message = "Exception occured while closing the file. " + e.getMessage();
					throw new JPISException(-6001,message);
				}

				try
				{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					// The stream is closed here on success, so this branch must not fall through
					// to a second close.
					fwriteStream.close();
				}
				catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Exception while writing to the file. " + ISExcep.getMessage() ,RepLogFlag ,repLogFile,ISExcep);
					try
					{
						if( fwriteStream != null )
						{
							fwriteStream.close();
						}
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Exception while writing to the file. " + ISExcep.getMessage();
					throw new JPISException(-6001,message);
				}
				catch(OutOfMemoryError ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Not enough memory available while preparing doc on local disk", RepLogFlag ,repLogFile,ISExcep);
					try
					{
						if( fwriteStream != null )
						{
							fwriteStream.close();
						}
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6001,message);
				}
			}
			else
			{
				// No last partial chunk: the file still has to be closed
				try
				{
					fwriteStream.close();
				}
				catch( IOException e )
				{
					CImageServer.JerrLog.debug("",e);
				}
			}

			endtime = System.currentTimeMillis();

			// DocOffset in this message is the offset after the last full chunk, not the offset
			// that was requested.
			if(CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken for DocOffset: " + 
					DocOffset + " and VolBlockId: " + VolBlockId + " in ISGetDocInFile_MT" + "\t\t" +
					(time2 - time1) + "\t" + (time3 - time2) + "\t" + 
					(time4 - time3) + "\t" + (endtime - time4) + "\t" + "Total Time :: " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0, "ISGetDocInFile_MT", TimeMessage,false,null);
			}
			
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetDocInFile_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetDocInFile_MT/Exception : "+e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetDocInFile_MT/Error", er.getMessage(), false,null,er);
			message = "ISGetDocInFile_MT/Error : "+er.getMessage();
			throw new JPISException(JtsCode,message);	
		}
	}	

	/**
	 * Same chunked copy as ISGetDocInFile_MT, but for a block on a remote site. Here the file name
	 * never gets a doc index suffix, the path is opened as given without canonical resolution, and
	 * nothing is written to a replication log. On a ReadFile failure the code returned by SMS is
	 * passed on inside the exception, but the outer catch still rewraps it as -1000.
	 */
	protected static void ISGetRemoteDocInFile_MT 
		( JPISIsIndex IsIndex, short RemoteSiteId,
		  int RemoteVolBlockId, String RemoteVolBlockPath,
		  int ReadSize, int DocOffset, 
		  String FileName, short OldVolumeId, short DiskId,
		  String Version, CSMSRqstr hRemoteSMS)
		throws JPISException 
	{
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;
		time1 = System.currentTimeMillis();
		FileOutputStream fwriteStream = null;
		String message = null;
		// Steps to be followed
		// a. Build Image File Name
		// b. Get Remote SMS information
		// c. Set SMS file attributes
		// d. Create the local file
		// e. Read from Remote SMS in chunks and write to the local file

		JPDBString ImgFileName = new JPDBString();

		try
		{			
			if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, 
													OldVolumeId, DiskId, Version, ImgFileName ) )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false,null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name"; 
				throw new JPISException(-6001,message);
			}
 
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath( RemoteVolBlockPath, SMSLabel, SMSFilePath );
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false,null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length"; 
				throw new JPISException(-6001,message);
			}
	
			time2 = System.currentTimeMillis();
			// Append the image file name to the volblock path
			SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
			
			// Create SMS file structure
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			// Open mode flags for the SMS read
			SMSFile.SetFileAttributes( SMSFilePath.value, 
										SMSLabel.value, 
										196610 );
		
			// Create a new file
			try
			{
				// Opening the file truncates any existing file with this name.
				fwriteStream = new FileOutputStream(FileName);
			}
			catch( IOException e )
			{
				CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while creating the file : "+FileName.trim() + ". " + e.getMessage(), false,null,e);
				message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "+FileName.trim() + ". " + e.getMessage();
				throw new JPISException(-6012,message);
			}
	
			time3 = System.currentTimeMillis();
			String mess;
			// Copy full chunks of 634880 bytes
			while( ReadSize >= 634880 )
			{

				byte[] outData = new byte[634880];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = 634880;
				try
				{
					// A non-zero status is logged at level 1 together with the SMS file name, so
					// the log identifies which remote file failed.
					int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData ); 			
					if( SMSStat != 0 ) 
					{ 
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " +SMSFile.m_sFileName;
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess,false,null); 
						try
						{
							fwriteStream.close();						}
						catch( IOException e )
						{
							CImageServer.JerrLog.debug("",e);
						}				
						message = "ISGetRemoteDocInFile_MT : "+mess; 
						throw new JPISException(SMSStat,message);
					}
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite",false,null,ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite"; 
					throw new JPISException(-6018,message);
				}
				try
				{
					// Offsets advance only after a successful write, as in the local version.
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					DocOffset += 634880;
					ReadSize -= 634880;
				}
				catch( IOException ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage() ,false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
					  CImageServer.JerrLog.debug("",e);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk"; 
					throw new JPISException(-6018,message);
				}
			}

			time4 = System.currentTimeMillis();
			// An exact multiple of 634880 leaves ReadSize at 0, so this block is skipped and only
			// the close below runs.
			if( ReadSize > 0 && ReadSize < 634880 )
			{
				byte[] outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = ReadSize;
				try
				{
					int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData );
					if( SMSStat != 0 ) 
					{ 
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " +SMSFile.m_sFileName;
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess,false,null); 
						// This close can throw IOException, which the handler below reports as a
						// close failure.
						fwriteStream.close();
						message = "ISGetRemoteDocInFile_MT :"+mess; 
						throw new JPISException(SMSStat,message);
					}
				}				
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS",false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException exp )
					{
						 CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS"; 
					throw new JPISException(-6018,message);
				}
				catch( IOException e )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while closing the file " + FileName + ". " + e.getMessage(), false,null,e);
					try
					{
						fwriteStream.close();
					}
					catch( IOException expt )
					{
						 CImageServer.JerrLog.debug("",expt);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file " + FileName + ". " + e.getMessage(); 
					throw new JPISException(-6012,message);
				}
				try
				{
					// Unlike the local version, the stream is not closed here. The single close
					// after this block covers both the remainder case and the no-remainder case.
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
				}
				catch(IOException ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage(), false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException exptn )
					{
						 CImageServer.JerrLog.debug("",exptn);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
			    catch( OutOfMemoryError ISExcep )
			    {
				  CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false,null,ISExcep);
				  try
				  {
					 fwriteStream.close();
				  }
				  catch( IOException e )
				  {
					 CImageServer.JerrLog.debug("",e);
				  }
				  message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk"; 
				  throw new JPISException(-6018,message);
			    }
			 }
			 time5 = System.currentTimeMillis();
			try
			{
				// A failure to close is ignored, so the method returns normally even if the last
				// bytes did not reach the disk.
				fwriteStream.close();
			}
			catch( IOException e )
			{
				// Ignored
			}
			endtime = System.currentTimeMillis();

			if(CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken for DocOffset: " + 
					DocOffset + " and VolBlockId: " + RemoteVolBlockId + " in ISGetRemoteDocInFile_MT" + "\t\t" +
					(time2 - time1) + "\t" + (time3 - time2) + "\t" + 
					(time4 - time3) + "\t" + (time5 - time4) + "\t" + (endtime - time5) +"\t" +
					"Total Time :: " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0, "ISGetRemoteDocInFile_MT", TimeMessage,false,null);
			}
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false,null,er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
			throw new JPISException(JtsCode,message);	
		}

	}
}
