package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	  * Function to delete the supplied Image File from the SMS.
	  * Function to delete Image File from SMS based on the Flag set by
	  * the caller
	  * If the caller will give a fileflag 'O' (PERMANENT) then
	  * it will delete the ORIGINAL Image File and rename the TEMPORARY
	  * FILE (TT*.*) to the ORIGINAL FILE name.
	  * If the fileflag is 'T' (TEMPORARY) then it will only delete the
	  * TEMPORARY File (TT*.*).
	  * 
	  * An Exception of type JPISException will be thrown in case of problem
	  **/
	 protected static void ISDeleteImgFile_MT (	String SMSLabel,
										String SMSPath,
										String FileName,
										char  fileFlag,
										CSMSRqstr handleToSMS
										)	throws JPISException
	 {
		int Stat;
		CSMSFileStruct	OrgFile;            
		CSMSFileStruct	TmpFile;            
		JPDBInteger lVolBlockId;
		String	message	=	null;
		try{
			// This has to come in here, as it has to refer the TEMPORARY FILE, if any
			//
			String TempFileName = new String(FileName);
			char[] arrTemp = TempFileName.toCharArray();
			// Overwriting the first two characters turns the name into its "TT" temporary
			// counterpart, e.g. "AB0001234567" becomes "TT0001234567". The name needs at least two
			// characters or this throws.
			arrTemp[0] = 'T';
			arrTemp[1] = 'T';
			TempFileName = new String(arrTemp);

			//  Build the SMS file descriptions of the original and the temporary Image File
			OrgFile  = new CSMSFileStruct();
			OrgFile.m_sFileName	= new String( SMSPath );
			OrgFile.m_sVolName		= new String (SMSLabel );
			OrgFile.m_sFileName += FileName;

			TmpFile		= new CSMSFileStruct();
			TmpFile.m_sFileName	= new String( SMSPath );
			TmpFile.m_sVolName 		= new String (SMSLabel );
			TmpFile.m_sFileName += TempFileName;

			lVolBlockId	= new JPDBInteger();
			try {
				// A 12-character name carries the volume block id in characters 5 to 7. Any other
				// length takes characters 5 to 10, so such names need at least 11 characters.
				if (FileName.length() == 12) {
					CPISGeneral.ConvertTo10(FileName.substring(5, 8), lVolBlockId);
				} else {
					CPISGeneral.ConvertTo10(FileName.substring(5, 11), lVolBlockId);
				}
			} catch (ArrayIndexOutOfBoundsException e) {	 
				CPISGeneral.ErrorLog_MT(	3,
										-6001,
										"ISDeleteImgFile_MT/ConvertTo10",
										"Conversion failed while getting index from Image File",
										false,
										null,
										e );	
				throw new JPISException(	-6001,
												"ISDeleteImgFile_MT/ConvertTo10 : Conversion failed while getting index from Image File");
			}

			// The original is deleted before the rename so the temporary file can take over its
			// name. If the delete fails, the temporary file is left untouched.
			if (fileFlag == 'O') {	// Permanent is true
				
				Stat	= handleToSMS.DeleteFile_Comp(OrgFile);
				if ( Stat != 0 )	{
					CPISGeneral.ErrorLog_MT(	1,
											Stat,
											"ISDeleteImgFile_MT/DeleteFile" +
											"\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " 
												+ lVolBlockId.value , 
												handleToSMS.m_errStr,
												false,
												null );
					throw new JPISException(	Stat, 
											"ISDeleteImgFile_MT/DeleteFile" +
											"\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " 
												+ lVolBlockId.value + " " + handleToSMS.m_errStr);
				}

				//  Rename the TEMPORARY FILE, if any
            Stat = handleToSMS.MoveFile ( TmpFile, OrgFile );
            if ( Stat != 0 ) {
					CPISGeneral.ErrorLog_MT(	1, 
											Stat,
											"ISDeleteImgFile_MT/MoveFile" +
											"\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = " 
												+ lVolBlockId.value,	
												handleToSMS.m_errStr, 
												false,
												null );
					throw new JPISException(	Stat,
											"ISDeleteImgFile_MT/MoveFile" +
											"\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = " +
												lVolBlockId.value + " " + handleToSMS.m_errStr);
				}
			}
			// Any flag other than 'O' or 'T' leaves both files alone and returns without error.
			if (fileFlag == 'T') {
				// Delete the Temporary File only
				Stat = handleToSMS.DeleteFile_Comp ( TmpFile );
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(	1,
											Stat,
											"ISDeleteImgFile_MT/DeleteFile" +
											"\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = " 
												+ lVolBlockId.value,
											handleToSMS.m_errStr,
											false,
											null );
					throw new JPISException(	Stat,
											"ISDeleteImgFile_MT/DeleteFile" +
											"\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = " 
												+ lVolBlockId.value + " " + handleToSMS.m_errStr);
				}
			}
		}
		catch( Exception e )	{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000,
								JtsCode,
								"ISDeleteImgFile_MT/Exception",
								e.getMessage(),
								false,
								null,
								e	);
			message = "ISDeleteImgFile_MT/Exception : "	 + e.getMessage();
			throw new JPISException(	JtsCode,
									message	);
		}
		catch ( Error er )	{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000,
										JtsCode,
										"ISDeleteImgFile_MT/Error",
										er.getMessage(),
										false,
										null,
										er	);
			message = "ISDeleteImgFile_MT/Error : "	+ er.getMessage();
			throw new JPISException( JtsCode, message );
		}
	 }

	 /**
	  * Fills inData from the stream until it is full or the stream stops giving bytes. Returns the
	  * count actually read, which is below inData.length only at end of stream. An empty array
	  * returns 0 without reading.
	  */
	 public static int readDataFromFile(FileInputStream freadStream, byte[] inData) throws IOException{

		 int NoOfBytesRead=0;
		 int TotalNoOfBytesRead = 0;

		 while (TotalNoOfBytesRead < inData.length){

		   NoOfBytesRead = freadStream.read(inData, TotalNoOfBytesRead, inData.length  - TotalNoOfBytesRead);

		   // read returns -1 at end of stream. A 0 is also treated as the end, so the loop cannot
		   // spin without making progress.
		   if (NoOfBytesRead <= 0)
			   break;
		   else
			   TotalNoOfBytesRead = TotalNoOfBytesRead + NoOfBytesRead;
		   }

		   return TotalNoOfBytesRead;
	 }
	 
	 public static void ISGetIniDetails_MT	(	short			SiteId,     		// The Site Id
		 			String			SiteAddress,    	// The address of the server
		 			short			PortId,			// The Port Id of the server
		 			JPDBString	IniDetails			// To carry the Ini Details
				                                                                                                		)	throws JPISException	{

		 CSMSRqstr		hRemoteSMS;
		 String 		message 	= 	null;
		 hRemoteSMS	= 	new CSMSRqstr();

		 try {

			 ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

			 // The ini text is returned through IniDetails. SiteId is not used by this method.
			 int SMSStat = hRemoteSMS.GetServerIni (IniDetails);
			 if (SMSStat != 0)	{
				 String mess = hRemoteSMS.m_errStr;
				 // The connection is closed before logging and throwing. The throw is then caught
				 // below, which disconnects a second time and replaces SMSStat with -1000.
				 ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);            
				 CPISGeneral.ErrorLog_MT(	1, 
						 SMSStat,
						 "ISGetIniDetails_MT/GetServerIni",
						 mess, 
						 false	,
						 null	);
				 throw new JPISException( SMSStat, mess );            
			 }
			 ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
		 }
		 catch( Exception e )	{
			 int JtsCode = -1000;
			 CPISGeneral.ErrorLog_MT(	-1000,
					 JtsCode,
					 "ISGetIniDetails_MT/Exception",
					 e.getMessage(),
					 false,
					 null,
					 e	);
			 message = "ISGetIniDetails_MT/Exception : "	 + e.getMessage();
			 // hRemoteSMS is assigned before the try and is never null here. The disconnect also
			 // runs when the connect itself failed.
			 if (hRemoteSMS != null )
				 ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null ) ;
			 throw new	JPISException(JtsCode, message);
		 }
		 catch ( Error er )	{
			 int JtsCode = -1000;
			 CPISGeneral.ErrorLog_MT(	-1000,
					 JtsCode,
					 "ISGetIniDetails_MT/Error",
					 er.getMessage(),
					 false,
					 null,
					 er	);
			 message = "ISGetIniDetails_MT/Error : "	+ er.getMessage();
			 if (hRemoteSMS != null )
				 ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
			 throw new JPISException( JtsCode, message );
		 }
	 }

	// Adds a document to an S3 site and returns the name it was stored under
	 protected static void ISAdddocS3File_MT(	JPISIsIndex 		IsIndex,
		 		short 			RemoteSiteId,
		 		String		    RemoteSiteAdd,
		 		short 			RemotePortId,
		 		int 		    RemoteVolBlockId,
		 		String		   	RemoteVolBlockPath,
		 		int 			   ReadSize,
		 		int 			   DocOffset,
		 		String		    FileName,   /* External File Name */
		 		short 		        OldVolumeId,
		 		short 		        DiskId,
		 		String			  Version,
		 		String			CabinetName,
		 		short				 SMSType,
		 		JtsImgSrvr	      JtsIsrvr,
		 		int                       DocIndex,
		 		String 			   FileExt,
		 		String		        FileType,
		 		JPDBString	oneDocumentPerPNFileFlag,
		 		JPDBString newfilename,
				int OrgDocSize) throws JPISException {
			 if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("ISAdddocS3File_MT = After entering ISAdddocS3File_MT:\r\n\t" +
								"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
								" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>" +
								" <SiteId>" + RemoteSiteId + "</SiteId>" +
								" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
			}
			 CSMSRqstr hRemoteSMS;
			 hRemoteSMS	= new CSMSRqstr();
			 FileOutputStream fwriteStream		=	null;
			 String 		message 	= 	null;
			 JPDBString ImgFileName = new JPDBString();

			 try {
				 if(!CPISGeneral.BuildImageFileName(	IsIndex.m_sVolumeId,RemoteVolBlockId,RemoteSiteId,OldVolumeId,DiskId,Version,ImgFileName	)	)	{
					 CPISGeneral.ErrorLog_MT(	3,
							 -6001,
							 "ISAdddocS3File_MT",
							 "Conversion failed while building Image File name",
							 false,
							 null	);
					 message = "ISAdddocS3File_MT : Conversion failed while building Image File name";
					 throw new JPISException(	-6001, message );
				 }
				 if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("ISAdddocS3File_MT = Before creation of file name call:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
									" <FileName>" + FileName + "</FileName>");
				}
				 
				 JPDBString  SMSLabel = new JPDBString();
				 JPDBString SMSFilePath = new JPDBString();
				 // A non-zero result is reported as a bad label length, whatever ProcessSMSPath
				 // rejected.
				 int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
				 if (Stat != 0) {
					 CPISGeneral.ErrorLog_MT(	3,
							 -6001,
							 "ISAdddocS3File_MT",
							 "Invalid SMS label length",
							 false,
							 null	);
					 message = "ISAdddocS3File_MT : Invalid SMS label length";
					 throw new JPISException(	-6001, message	);
				 }
					SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				if(SMSType==2)//amazon
				{
					String smsName = null;
					String folderName = null;
					// A label of the form "name:folder" is split at the first colon. Without a
					// colon the whole label is the name and the folder is empty. Neither smsName
					// nor folderName is passed on below; the client receives the full
					// SMSLabel.value.
					int pos = SMSLabel.value.indexOf(":", 0);
					if(pos==-1){
						smsName = SMSLabel.value;
						folderName = "";
						
					}else{
						smsName = SMSLabel.value.substring(0, pos);
						folderName = SMSLabel.value.substring(pos+1);
					}
					
						  if(CImageServer.DebugLog.isDebugEnabled()){
								CImageServer.DebugLog.debug("ISAdddocS3File_MT = Creation of PN file name call:\r\n\t" +
												"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
												" <FileName>" + FileName + "</FileName>");
							}
						  // Example: cabinet "cab", path "dir/img01", offset 40 gives
						  // "cab_dir/img01_40".
						  String strFileName = CabinetName + "_" + SMSFilePath.value + "_" + DocOffset;
						  String FileExtIn = null;
						  String Actualfilename = null;
							int lastPath = FileName.lastIndexOf(File.separator) ;
							// Actualfilename is set only when FileName contains File.separator.
							// Without one it stays null, and the name below starts with "null". A
							// base name without a dot makes substring throw.
							if(lastPath != -1){
								Actualfilename = FileName.substring(lastPath + 1);
								Actualfilename = Actualfilename.substring(0,Actualfilename.lastIndexOf("."));
							}
						 
					     int  fileExtPos	= FileName.lastIndexOf(".");
						if (fileExtPos > -1)
							FileExtIn = FileName.substring(fileExtPos+1).trim();

						// Example: "C:\in\scan.tif" with the key above gives
						// "scan#cab_dir/img01_40.tif". A FileName with no dot gives the extension
						// "null".
						StringBuilder strFileNameNew = new StringBuilder(Actualfilename).append("#").append(strFileName).append(".").append(FileExtIn);
						if(CImageServer.DebugLog.isDebugEnabled()){
							CImageServer.DebugLog.debug("ISAdddocS3File_MT = Creation of PN file name:\r\n\t" +
											"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
											" <NEWFileName>" + strFileNameNew + "</NEWFileName>");
						}
						
						 InputStream	instream = null;
							try{
									if(SMSType == 2 )
									{
										if(CImageServer.DebugLog.isDebugEnabled()){
											CImageServer.DebugLog.debug("ISAdddocS3File_MT = Before AmazonS3 objS3 creation:\r\n\t" +
															"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
															" <NEWFileName>" + strFileNameNew + "</NEWFileName>");
										}
										
										if(CImageServer.DebugLog.isDebugEnabled()){
											CImageServer.DebugLog.debug("ISAdddocS3File_MT = After AmazonS3 objS3 creation:\r\n\t" +
															"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
															" <NEWFileName>" + strFileNameNew + "</NEWFileName>");
										}
										
										File hFile = new File(FileName);
										// If the file length differs from OrgDocSize, the upload
										// is refused, because the file changed after its size was
										// recorded. The thrown CImageServer.oExcep ends up in the
										// -1000 handler below.
										if(OrgDocSize != hFile.length()){
											CPISGeneral.ErrorLog(4,-7000,"ISAdddocS3File_MT","Size of File to be added has been changed during operation");
											throw CImageServer.oExcep;
										}
										if(CImageServer.DebugLog.isDebugEnabled()){
											CImageServer.DebugLog.debug("ISAdddocS3File_MT = Before adding file to S3 :\r\n\t" +
															"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
															" <NEWFileName>" + strFileNameNew + "</NEWFileName>");
										}
										CPISClient client = CPISClient.get(SMSType);
										client.addDocumentmetadata(FileName, RemoteSiteId, strFileNameNew, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_sVolumeId, RemoteVolBlockId,OrgDocSize);
										if(CImageServer.DebugLog.isDebugEnabled()){
											CImageServer.DebugLog.debug("ISAdddocS3File_MT = After adding file to S3 :\r\n\t" +
															"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
															" <NEWFileName>" + strFileNameNew + "</NEWFileName>");
										}

										newfilename.value = strFileNameNew.toString();
										if(CImageServer.DebugLog.isDebugEnabled()){
											CImageServer.DebugLog.debug(String.valueOf(IsIndex.m_sVolumeId) + "</VolumeId>" + 
													" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>" +
													" <SiteId>" + RemoteSiteId + "</SiteId>" +
													" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
										}
									}
								} finally{
								File hFile = null;
									if(CImageServer.DebugLog.isDebugEnabled()){
										CImageServer.DebugLog.debug("ISAdddocS3File_MT = before leaving the finally block :\r\n\t" +
														"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId>" + 
														" <VolBlockId>" + RemoteVolBlockId + "</VolBlockId>" +
														" <SiteId>" + RemoteSiteId + "</SiteId>" +
														" <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>");
									}
								}
					}
				
				else
				{
					// This is always true in this branch, so any SMSType other than 2 is rejected
					// with -7000. That code is then replaced by -1000 in the catch below.
					if(SMSType != 2)//amazon
					{
						CPISGeneral.ErrorLog_MT(	4, 
								-7000,
								"ISAdddocS3File_MT",
								"AddDocumentToS3_MT is only for S3 site."+FileName,
								false,
								null	);
						message = "ISAdddocS3File_MT :AddDocumentToS3_MT is only for S3 site: " + FileName ;
						throw new JPISException(	-7000, message	);
					}
				}
				
			} catch (Exception e) {
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(	-1000,
						JtsCode,
						"ISAdddocS3File_MT/Exception",
						e.getMessage(),
						false,
						null,
						e	);
				message = "ISAdddocS3File_MT/Exception : " + e.getMessage();
				// No connection is ever opened on hRemoteSMS in this method, yet this disconnect
				// runs on every failure.
				if(hRemoteSMS != null )
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;

				throw new JPISException(JtsCode,message);
			} catch ( Error er )	{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(	-1000,
						JtsCode,
						"ISAdddocS3File_MT/Error",
						er.getMessage(),
						false,
						null,
						er	);
				message = "ISAdddocS3File_MT/Error : " + er.getMessage();
				if(hRemoteSMS != null )
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				throw new JPISException( JtsCode, message );
			}
		}
	 
	 /**
	  * S3 (type 2) maps to -6026. Every other type maps to -6027.
	  */
	 private static int getSMSTypeErrorCode(short smsType) {
			if (smsType == 2)
				return -6026;
			else
				return -6027;
		}
}
