package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/*<P>
 * 		This class represents the handler for IO  routines related to Image Server.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	protected static void ISReplicateDoc_MT( 	JPISIsIndex	 	IsIndex, 
					short			ReplicaSite,
					int				VolBlockId, 
					String 			VolBlkPath, 
					int 			DocOffset, 
					int				DocSize, 	 
					CSMSRqstr 		hRemoteSMS, 
					JPISRecoverDoc  oRecoverDoc,
					JPDBRecoverDocData oDocDBData, 
					String			Version, 
					String 			cabinetName, 
					boolean			RepLogFlag, 
					RandomAccessFile 	repLogFile,
					String 		    CabinetName,
					short           SMSType,
					JtsImgSrvr			JtsIsrvr,
					int				DocIndex,
					String			FileExt,
					String			FileType) 
					throws JPISException
	{
		byte[] 	 			recData = null;
		JPDBString	 		ImgFileName = new JPDBString();
		String 				message = null;
			
		try
		{
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, ReplicaSite, 
					(short)0, (short)0, Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISReplicateDoc_MT", 
					"Conversion failed while building Image File name", RepLogFlag, repLogFile);
				throw new JPISException(-6001, "Conversion failed while building Image File name");
			}

			// path needs to be sent both label and actual path, hence processing needed
			JPDBString  SMSLabel = new JPDBString();
			JPDBString  SMSFilePath = new JPDBString();
        	int Stat = CPISGeneral.ProcessSMSPath( VolBlkPath, SMSLabel, SMSFilePath );
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISReplicateDoc_MT", 
				"Invalid SMS label length", RepLogFlag, repLogFile);
				throw new JPISException(-6001, "Conversion failed while building Image File name");
			}

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
 			
			int lReadSize = 0;
			String strFileName = new String();
			// The work file is looked up by a name built from cabinet, volume id, document index
			// and replica site, resolved against the current working directory; whoever stages the
			// document must create it under exactly this name.
			File hf = new File("WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId + "_" + IsIndex.m_nDocIndex + "_" + ReplicaSite);
			FileInputStream freadStream = null;
			try
			{
				freadStream = new FileInputStream(hf.getCanonicalFile());
			}
			catch(FileNotFoundException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISReplicateDoc_MT",
					"Work File not found. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
				throw new JPISException(-7000, "Work File not found. " + ISExcep.getMessage());
			}

			// The serialized recovery info must be exactly 965 bytes; any other length aborts the
			// copy. The same length is used as the write size for the recovery record and as the
			// gap skipped before the document data.
			int lRecoverSize = 965;
			lReadSize		 = DocSize;
			
			// DocSize must equal the current length of the work file. A mismatch means the file
			// changed after the caller measured it, so nothing is written to the remote SMS.
			if(lReadSize != hf.length())
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "ISReplicateDoc_MT",
					"Size of Work File to be added has been changed during operation", RepLogFlag, repLogFile);
				try
				{
					if(freadStream != null)
						freadStream.close();
				}
				catch(IOException e)
				{
					CImageServer.JerrLog.debug("", e);
				}
				throw new JPISException(-7000, "Size of Work File to be added has been changed during operation");
			}
		
			CSMSFileStruct 	SMSFile = new CSMSFileStruct ();
			
			// For V and U types each document gets its own files named after the volume block path
			// plus "_" and DocIndex, instead of sharing the volume block file at an offset.
			if( "V".equals( FileType ) || "U".equals( FileType ) )
			{
				// File types V and U are written to a separate file per document
				strFileName = SMSFilePath.value + "_" + DocIndex + "." + FileExt;
				SMSFile.SetFileAttributes( strFileName, SMSLabel.value, 65536);
			}
			else
			{
				// Other file types are written into the volume block file
				SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610);
			}
			
			try
			{
				recData	= CPISGeneral.ConvertRecoveryInfoToByteArray(oRecoverDoc, oDocDBData);
				// Array.getLength throws NullPointerException on a null array, so a null result
				// from the conversion is reported through the NullPointerException handler below
				// with code -6020.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, 
						"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray",
						"Recovery info data not build properly", RepLogFlag, repLogFile);
					try
					{
						freadStream.close();
					}
					catch(IOException ISExcep)
					{
						CImageServer.JerrLog.debug("", ISExcep);
					}
					throw new JPISException(-6001, "Recovery info data not build properly");
				}
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT( 3, -6012, "ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray",
					"Exception occured while building recovery info. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
				try
				{
					freadStream.close();
				}
				catch(IOException IOExcep)
				{
					CImageServer.JerrLog.debug("", IOExcep);
				}	
				throw new JPISException(-6012, "Exception occured while building recovery info. " + ISExcep.getMessage());
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT( 3, -6020, 
					"ISReplicateDoc_MT/ConvertRecoveryInfoToByteArray", "Null values while parsing recovery info",
					RepLogFlag, repLogFile, e);
				try
				{
					freadStream.close();
				}
				catch(IOException ISExcep)
				{
					CImageServer.JerrLog.debug("", ISExcep);
				}
				throw new JPISException(-6020, "Null values while parsing recovery info");
			}
			
			// The recovery record is written before the document data, so a failed data write can
			// leave a recovery record with no matching data behind it.
			if( "V".equals( FileType ) || "U".equals( FileType ) )
			{
				// Recovery info goes to its own file, without the extension
				strFileName = SMSFilePath.value + "_" + DocIndex;
				SMSFile.m_nOffset 	= 0;
				SMSFile.m_nSize		= lRecoverSize;
				SMSFile.m_sFileName = strFileName;
			}
			else
			{
				// Recovery info is written at the document offset
				SMSFile.m_nOffset 	= DocOffset;
				SMSFile.m_nSize		= lRecoverSize;
			}				

			int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISReplicateDoc_MT/WriteFile", mess, RepLogFlag, repLogFile);
				try
				{
					freadStream.close();
				}
				catch(IOException ISExcep)
				{
					CImageServer.JerrLog.debug("", ISExcep);
				}
				throw new JPISException(1, mess);
			}

			// For V and U the data file starts at offset 0. Otherwise the data lands right after
			// the recovery record, for example DocOffset 1000 gives data starting at 1965.
			if( "V".equals( FileType ) || "U".equals( FileType ) )
			{
				// Document data goes to the file with the extension, from its start
				strFileName = SMSFilePath.value + "_" + DocIndex + "." + FileExt;
				SMSFile.m_sFileName = strFileName;
				DocOffset = 0;
			}
			else
			{
				// Document data follows the recovery info
				DocOffset	+= lRecoverSize;
			}

			// The work file is copied in full 634880-byte chunks, then one shorter tail write. For
			// example a 1,300,000-byte document takes two full chunks and a 30,240-byte tail. A
			// zero DocSize writes only the recovery record.
			int SMSStat1 = 0;
			// Copy the work file to the SMS in chunks of 634880 bytes
			while(lReadSize >= 634880)
			{
				try
				{
					byte[] inData = new byte[634880];
					Stat = readDataFromFile(freadStream, inData);
					// A short read is treated as a failure rather than retried, since the whole
					// file length was already checked against DocSize.
					if(Stat != 634880)
					{
						CPISGeneral.ErrorLog_MT(4, -7000, 
							"ISReplicateDoc_MT", "Unable to read data from the File", RepLogFlag, repLogFile);
						freadStream.close();
						throw new JPISException(-7000, "Unable to read data from the File");
					}
		
					SMSFile.m_nOffset  = DocOffset;
					SMSFile.m_nSize	   = 634880; 
					SMSStat1= hRemoteSMS.WriteFile( SMSFile, inData);
					if(SMSStat1 != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						CPISGeneral.ErrorLog_MT(1, SMSStat1, "ISReplicateDoc_MT/WriteFile", mess, RepLogFlag, repLogFile);
						freadStream.close();
						throw new JPISException(SMSStat1, mess);
					}

					DocOffset		+= 634880 ;
					lReadSize		-= 634880;
				}
				catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISReplicateDoc_MT",
						"Exception while writing to SMS. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
					try
					{
						if(freadStream != null)
							freadStream.close();
					}
					catch(IOException e)
					{
						CImageServer.JerrLog.debug("", e);
					}	
					throw new JPISException(-6012, "Exception while writing to SMS. " + ISExcep.getMessage());
				}
			}

			if(lReadSize > 0 && lReadSize < 634880)
			{
				byte[] inData = new byte[lReadSize];
				try
				{
	
					Stat = readDataFromFile(freadStream, inData);
					if(Stat != lReadSize)
					{
						CPISGeneral.ErrorLog_MT(4, -7000, "ISReplicateDoc_MT", 
							"Unable to read data from the File", RepLogFlag, repLogFile);
						freadStream.close();
						throw new JPISException(-7000, "Unable to read data from the File");
					}
							
					SMSFile.m_nOffset  = DocOffset;
					SMSFile.m_nSize	   = lReadSize;
					SMSStat1= hRemoteSMS.WriteFile( SMSFile, inData);
					if(SMSStat1 != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						CPISGeneral.ErrorLog_MT(1, SMSStat1, "ISReplicateDoc_MT/WriteFile", mess, RepLogFlag, repLogFile);
						freadStream.close();
						throw new JPISException(SMSStat1, mess);
					}
				}
				catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISReplicateDoc_MT",
						"Exception while reading from the file. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
					// Unlike the other failure paths, this handler throws without closing the work
					// file stream.
					throw new JPISException(-6012, "Exception while reading from the file. " + ISExcep.getMessage());
				}
			}

			try
			{
				freadStream.close();
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT( 4, -6012, "ISReplicateDoc_MT",
					"Exception while closing the file. " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
				// Every JPISException raised above is an Exception, so it is caught by the outer
				// handler and rethrown with code -1000. Callers therefore see -1000 rather than
				// the specific code, which appears only in the message text and the log.
				throw new JPISException(4, "Exception while closing the file. " + ISExcep.getMessage());
			}

		}
		catch( Exception e )
		{
			int JtsCode;
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISReplicateDoc_MT/Exception", 
					e.getMessage(),false, null, e);
			message = "ISReplicateDoc_MT/Exception : " + e.getMessage();
			throw new JPISException( JtsCode, message );
		}
		catch( Error er )
		{
			int JtsCode;
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISReplicateDoc_MT/Error", 
					er.getMessage(), false, null, er);
			message = "ISReplicateDoc_MT/Error : " + er.getMessage();
			throw new JPISException( JtsCode, message );
		}
	}

			/*<P>
			 *This function deletes the volume block's image file from SMS
			 *on the Replicated site.
			 */
	protected static void 
	ISDeleteRemoteVolBlock_MT( short 	VolumeId,
							short 	ReplicaSite,
											String	ReplicaSiteAdd,
											short 	ReplicaPortId,
	                									String  VolBlockPath,
											int 	VolBlockId,
											short 	OldVolumeId, 
											short   DiskId,
											String  Version) 
			throws JPISException                                            

	{
		CSMSRqstr  hRemoteSMS = new CSMSRqstr();
		String message = null;
		JPDBString	ImgFileName = new JPDBString();
						 	
		try
		{
			// Image File name is built from the volume, volume block and site.
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, ReplicaSite, 
				OldVolumeId, DiskId, Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISDeleteRemoteVolBlock_MT/BuildImageFileName", 
					"Conversion failed while building Image File Name", false, null);
				message     = "ISDeleteRemoteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			// path needs to be sent both label and actual path, hence processing needed
			JPDBString  SMSLabel = new JPDBString();
			JPDBString  SMSFilePath = new JPDBString();
        	int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISDeleteRemoteVolBlock_MT/ProcessSMSPath", 
					"Invalid SMS label length", false, null);
				message     = "ISDeleteRemoteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
		    	}
			   
			// The final path is the processed SMS path with the image file name appended directly.
			// Any separator has to come from ProcessSMSPath.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct	SMSImgFile = new CSMSFileStruct();
			SMSImgFile.m_sFileName	= new String(SMSFilePath.value);
			SMSImgFile.m_sVolName	= new String(SMSLabel.value);
			try
			{
				ISConnectToRemoteSMS_MT( hRemoteSMS, ReplicaSiteAdd, ReplicaPortId, false, null );
			}
			catch( JPISException oJPIS )
			{
				// Rethrown as is, but the outer Exception handler wraps it again with code -1000
				// and disconnects.
				throw ( oJPIS );
			}
					
			int SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteRemoteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr,
										false, null);
				message     = "ISDeleteRemoteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
				throw new JPISException(SMSStat, message);
			}
			ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			
		}
		catch( Exception e )
		{
			int JtsCode;
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISDeleteRemoteVolBlock_MT/Exception", 
					e.getMessage(),false, null, e);
			message     = "ISDeleteRemoteVolBlock_MT/Exception : " + e.getMessage();
			// hRemoteSMS is created at declaration and is never null here. The disconnect also
			// runs when the connect itself failed, so the disconnect has to tolerate a requester
			// that never connected.
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}
		catch( Error er )
		{
			int JtsCode;
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISDeleteRemoteVolBlock_MT/Error", 
					er.getMessage(), false, null, er);
			message     = "ISDeleteRemoteVolBlock_MT/Error : " + er.getMessage();
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}
	}

		/*<P>
		* This function deletes the specified Volume Block from the SMS at the given site.
		*/

	public static void 
	ISDeleteVolBlock_MT( short 		VolumeId,
						 short		HomeSite,
						 int 	  	VolBlockId, 
						 String     VolBlockPath, 
						 String	 	SiteAdd, 
						 short		PortId, 
			 			 short 		OldVolumeId, 
			 			 short      DiskId, 
			 			 String     Version) 
		throws JPISException
	{
		CSMSRqstr hRemoteSMS =null;	
		String message = null;
		JPDBString	ImgFileName = new JPDBString();
		try
		{
			// Image File name is built from the volume, volume block and site.
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, 
				OldVolumeId, DiskId, Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISDeleteVolBlock_MT/BuildImageFileName", 
					"Conversion failed while building Image File Name", false, null);
				message     = "ISDeleteVolBlock_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			// path needs to be sent both label and actual path, hence processing needed
			JPDBString	SMSLabel = new JPDBString();
			JPDBString	SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
	
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISDeleteVolBlock_MT/ProcessSMSPath", 
					"Invalid SMS label length", false, null);
				message     = "ISDeleteVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
	    		}
				
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SMSImgFile = new CSMSFileStruct();
			SMSImgFile.m_sFileName	= new String(SMSFilePath.value);
			SMSImgFile.m_sVolName	= new String(SMSLabel.value);

			// The requester is created only after the name and path checks pass. A failure in
			// those checks reaches the handlers with hRemoteSMS still null, so no disconnect is
			// attempted.
			hRemoteSMS= new CSMSRqstr();
			ISConnectToRemoteSMS_MT( hRemoteSMS, SiteAdd, PortId, false, null );
					
			int SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile", hRemoteSMS.m_errStr,
										false, null);
				message     = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
				throw new JPISException(SMSStat, message);
			}
			ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			
		}
		catch( Exception e )
		{
			int JtsCode;
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISDeleteVolBlock_MT/Exception", 
					e.getMessage(),false, null, e);
			message     = "ISDeleteVolBlock_MT/Exception : " + e.getMessage();
			// When the failure is a non-zero DeleteFile status, disconnect has already run once
			// before the throw. This handler then disconnects the same requester a second time.
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}
		catch( Error er )
		{
			int JtsCode;
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISDeleteVolBlock_MT/Error", 
					er.getMessage(), false, null, er);
			message     = "ISDeleteVolBlock_MT/Error : " + er.getMessage();
			if( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			throw new JPISException( JtsCode, message );
		}
	}
}
