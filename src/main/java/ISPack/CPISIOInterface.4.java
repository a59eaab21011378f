package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {
	/**
	 * Copies ReadSize bytes of a document, starting at DocOffset inside its volume block image on
	 * the local SMS, into the local file FileName. The image name is built from the client site
	 * plus the old volume and disk ids, so a document that was moved can still be found. If
	 * ReadSize is zero or negative, no read is made and FileName is left as an empty file.
	 */
	protected static void ISGetDocInFile(JPISIsIndex IsIndex,
			short ClientSite, int VolBlockId, String VolBlockPath,
			int ReadSize, int DocOffset, String FileName,
			short OldVolumeId, short DiskId, String Version)
			throws JPISException {
		/* Build the image file name of the volume block */
		JPDBString ImgFileName = new JPDBString();
		// The image file name is the last part of the SMS path, so nothing can be read until it is
		// built.
		if (
			!CPISGeneral.BuildImageFileName (
				IsIndex.m_sVolumeId,
				VolBlockId,
				ClientSite,
				OldVolumeId,
				DiskId,
				Version,
				ImgFileName
			)
		) {
			CPISGeneral.ErrorLog (3, -6001,
					"ISGetDocInFile/BuildImageFileName",
			"Conversion failed while building Image File Name");
			throw (CImageServer.oExcep);
		}

		JPDBString SMSLabel = new JPDBString(),
		SMSFilePath = new JPDBString ();
		
		/* Process the SMS path of the volume block */
		int Stat = CPISGeneral.ProcessSMSPath (VolBlockPath, SMSLabel, SMSFilePath);

		// Any nonzero status from ProcessSMSPath counts as failure; the label and path outputs are
		// not used in that case.
		if (Stat != 0) {
			CPISGeneral.ErrorLog (3, -6001,
					"ISGetDocInFile", "Invalid SMS label length");	
			throw (CImageServer.oExcep);
		}

		// The full SMS path is the directory part of the volume block path followed by the image
		// file name.
		SMSFilePath.value = SMSFilePath.value.concat (ImgFileName.value);
		
		/* Now let's create the file object and Make the structure */
		CSMSFileStruct SMSFile= new CSMSFileStruct ();
		// Offset and size are set again before each read, so only the path, label and mode set
		// here stay fixed.
		SMSFile.SetFileAttributes (SMSFilePath.value, SMSLabel.value,
				196610);
		
		/* Create a new file with File Name passed from the User. */
		FileOutputStream fwriteStream = null;
		try {
			// FileOutputStream truncates an existing file of this name, so any earlier copy is
			// overwritten.
			fwriteStream = new FileOutputStream (new File (FileName));
		}
		catch (IOException ISExcep) {
			CPISGeneral.ErrorLog (4, -6012,
					"ISGetDocInFile",
					"Exception while creating a new file "+ ISExcep.getMessage());
			throw (CImageServer.oExcep);
		}
		
		/* Read the document from SMS in chunks of 634880 bytes */
		while (ReadSize >= 634880) {
			// A new buffer is made for every chunk, so data from an earlier chunk never carries
			// into the next write.
			byte outData[] = new byte [634880];
			// Offset and size must be set before each read because the same file structure is
			// reused. For a 1,500,000 byte document at offset 0, this gives reads at 0 and 634880,
			// then 230240 bytes at 1269760.
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = 634880;

			try {
				Stat = CImageServer.hSMS.ReadFile (SMSFile, outData);
				if (Stat != 0) {
					CPISGeneral.ErrorLog (1, Stat, "ISGetDocInFile/ReadFile", 
							CImageServer.hSMS.m_errStr);
					// Closing here can throw IOException, which the catch below logs as a close
					// failure.
					fwriteStream.close ();
					throw (CImageServer.oExcep);
				}
			}
			catch (OutOfMemoryError ISExcep) {
				CPISGeneral.ErrorLog (3, -6018,
						"ISGetDocInFile", "Not enough memory available while reading doc from SMS");	
				throw (CImageServer.oExcep);
			}
			catch (IOException e) {
				CPISGeneral.ErrorLog (4, -6012,
						"ISGetDocInFile",
						"Exception while closing the file "+ e.getMessage());
				throw (CImageServer.oExcep);
			}

			try {
				/* Write data to the local file */
				fwriteStream.write (outData, 0, Array.getLength (outData));
				fwriteStream.flush ();
				// The offset and remaining size move only after a successful write, so they always
				// describe the next unread chunk.
				DocOffset += 634880;		
				ReadSize -= 634880;
			}
			catch (IOException ISExcep) {
				CPISGeneral.ErrorLog (4, -6012,
						"ISGetDocInFile", 
						"Exception occured while writing to the file "+ ISExcep.getMessage ()); 
				throw (CImageServer.oExcep);
			}
			catch (OutOfMemoryError ISExcep) {
				CPISGeneral.ErrorLog (3, -6018,
						"ISGetDocInFile",
						"Not enough memory available while getting doc on local disk");
				throw (CImageServer.oExcep);
			}
		}
		
		/* Now this operation will occur only if Read Size left after 
		 * above operations remains greater than 0 and smaller than
		 * max read size of one operation. */
		if ((ReadSize > 0) && (ReadSize < 634880)) {
			// The last buffer is cut to the exact remainder, so the local file size equals the
			// original ReadSize.
			byte outData[] = new byte [ReadSize];

			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = ReadSize;

			try {
				Stat = CImageServer.hSMS.ReadFile (SMSFile, outData);
				if (Stat != 0) {
					CPISGeneral.ErrorLog (1, Stat, "ISGetDocInFile/ReadFile",
							CImageServer.hSMS.m_errStr);
					fwriteStream.close ();
					throw (CImageServer.oExcep);
				}

			}
		
			catch (OutOfMemoryError ISExcep) {
				CPISGeneral.ErrorLog (3, -6018,
						"ISGetDocInFile", 
						"Not enough memory available while reading last chunk from SMS");
				throw (CImageServer.oExcep);
			}

			catch (IOException e) {
				CPISGeneral.ErrorLog (4, -6012,
						"ISGetDocInFile",
						"Exception occured while closing the file "+ e.getMessage ());
				throw (CImageServer.oExcep);
			}
			
			/* Write remaining data to local file image */
			try {
				fwriteStream.write (outData, 0, Array.getLength (outData));
				fwriteStream.flush ();
				// The output stream is closed only on this path, after the final partial chunk.
				fwriteStream.close ();
			}
			catch (IOException ISExcep) {
				CPISGeneral.ErrorLog (4, -6012,
						"ISGetDocInFile", 
						"Exception while writing to the file "+ ISExcep.getMessage ());
				throw (CImageServer.oExcep);
			}
			
			catch (OutOfMemoryError ISExcep) {
				CPISGeneral.ErrorLog (3, -6018,
						"ISGetDocInFile",
						"Not enough memory available while preparing doc on local disk");
				throw (CImageServer.oExcep);
			}
		}
	}
	
	/********************************************************************
	  Function : Replicates a document to the given replica site. The
				recovery info is written first, followed by the document
				data read from the local work file in chunks of 634880
				bytes. If the replica site is the client's own site, the
				data is written to the local SMS; otherwise a connection
				is made to the remote SMS and the data is sent there.
	********************************************************************/

	 protected static void ISReplicateDoc (JPISIsIndex IsIndex,
				short ReplicaSite, int VolBlockId,
				String VolBlkPath, int DocOffset, int DocSize,
				String SiteAdd, short PortId,
				JPISRecoverDoc oRecoverDoc,
				JPDBRecoverDocData oDocDBData,
				String Version,String cabinetName)
	 throws JPISException {
		int Stat, SMSStat;
	   	int lReadSize, lRecoverSize;
	   	FileInputStream freadStream = null;
		CSMSRqstr hRemoteSMS = null;
		byte recData[] = null;

		JPDBString ImgFileName = new JPDBString(),
		SMSLabel = new JPDBString(),
		SMSFilePath = new JPDBString();
		
		/****************************************************************
		1. Build Image File Name
		2. Process SMS Path
		3. Open File
		4. Make SMS file data structure using SMS label and SMS file path
		5. Connect to remote SMS site
		6. Build Recovery Info Data
		7. Write Recovery info to file
		8. Write rest of the data to file
		9. Disconnect from remote Sites
		*****************************************************************/

		/* Size of the recovery info header */
		lRecoverSize = 965;

		// Zero or a negative value means the client has no SMS session, so replication stops
		// before any file is touched.
		short ClientSite = CImageServer.oClientSite.getClientSite();

		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog (3, -6013,
					"ISReplicateDoc", "Client not connected to SMS");
			throw (CImageServer.oExcep);
		}
		
		// The image is named for the replica site, and old volume and disk ids of 0 are passed, so
		// the name refers to the target copy and not to a moved one.
		if (
			!CPISGeneral.BuildImageFileName (
				IsIndex.m_sVolumeId,
				VolBlockId,
				ReplicaSite,
				(short) 0,
				(short) 0,
				Version, 
				ImgFileName
			)
		) {
			CPISGeneral.ErrorLog (3, -6001,
					"ISReplicateDoc/BuildImageFileName",
					"Conversion failed while building Image File Name");
			throw (CImageServer.oExcep);
		}
		
		/* Process the SMS path of the volume block */
		Stat = CPISGeneral.ProcessSMSPath (VolBlkPath, SMSLabel, SMSFilePath);
		if (Stat != 0) {
			CPISGeneral.ErrorLog (3, -6001,
					"ISReplicateDoc/ProcessSMSPath", "Invalid SMS label length");
			throw (CImageServer.oExcep);
		}

		SMSFilePath.value = SMSFilePath.value.concat (ImgFileName.value);
		
		// The work file must already exist and be named by cabinet, volume id, document index and
		// replica site. The same document can be replicated to several sites, each with its own
		// work file.
		File hf = new File ("C:\\WorkFile_"+ cabinetName + "_"+ IsIndex.m_sVolumeId
					+ "_"+ IsIndex.m_nDocIndex + "_" + ReplicaSite);

		/* Now we have to open the file in this case */
		try {
			freadStream = new FileInputStream (hf);
		}
		catch (FileNotFoundException ISExcep) {
			CPISGeneral.ErrorLog (4, -7000,
					"ISReplicateDoc",  
					"File not found "+ ISExcep.getMessage ());
			throw (CImageServer.oExcep);
		}
		
		/* Verify that the size of the local file is still the document size */
		lReadSize = DocSize;
		// The work file must hold exactly DocSize bytes. A mismatch means the file changed after
		// the size was recorded, so nothing is sent.
		if (lReadSize != hf.length ()) {
			CPISGeneral.ErrorLog (4, -7000,
					"ISReplicateDoc", 
					"Size of File to be added has been changed during operation");
			try { 
				freadStream.close ();		
			}
			catch (IOException ISExcep) {
				CImageServer.JerrLog.debug ("", ISExcep);
			}
			throw (CImageServer.oExcep);
		}
	   	/* First part of the file contains recovery info. If client site is same
		 * as the replication site, we will directly write in a SMS file */
		/* For this we should first make the remote SMS files data structure */
		CSMSFileStruct SMSFile = new CSMSFileStruct ();
		// One file structure holds the target path and label for both branches; only the offset
		// and size change per write.
		SMSFile.SetFileAttributes (SMSFilePath.value, SMSLabel.value,
				196610);
			
		/* We should connect to remote site now */
		if (ClientSite != ReplicaSite) { 
	   		// A remote site needs its own requester and connection. The client's own site uses the
	   		// shared CImageServer.hSMS.
	   		hRemoteSMS = new CSMSRqstr ();
			ISConnectToRemoteSMS (hRemoteSMS, SiteAdd, PortId);
				
		   /* Get the recovery info data in byte array */
			try {
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray (oRecoverDoc,
													  oDocDBData);
				// The recovery header must be exactly 965 bytes, because the document data is
				// written right after it at DocOffset + 965.
				if (Array.getLength (recData) != lRecoverSize) {
					CPISGeneral.ErrorLog (3, -6001,
							"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
							"Recovery info data not build properly");	
					try { 
						freadStream.close ();		
					}
					catch (IOException ISExcep) {
						CImageServer.JerrLog.debug ("", ISExcep);
					}
					throw (CImageServer.oExcep);
				}
			} 
			catch (IOException ISExcep) {
				CPISGeneral.ErrorLog (3, -6012,
						"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
						"Exception occured while building recovery info "+ 
						ISExcep.getMessage ());
				try { 
					freadStream.close ();		
				}
				catch (IOException IOExcep) {
					CImageServer.JerrLog.debug ("", IOExcep);
				}
				throw (CImageServer.oExcep);
			} 
			catch (NullPointerException e) {
				CPISGeneral.ErrorLog (3, -6020,
						"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
						"Null values while parsing recovery info");
				try { 
					freadStream.close ();		
				}
				catch (IOException ISExcep) {
					CImageServer.JerrLog.debug ("", ISExcep);
				}
				throw (CImageServer.oExcep);
			}
		
			// The recovery info goes at the document's own offset. For DocOffset 1000, the header
			// fills bytes 1000 to 1964 and the data starts at 1965.
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			/* Now send write request to remote SMS */
			SMSStat = hRemoteSMS.WriteFile (SMSFile, recData);
			if (SMSStat != 0) {
				String mess = new String (hRemoteSMS.m_errStr);
				mess += " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS (hRemoteSMS);
				CPISGeneral.ErrorLog (1, SMSStat, "ISReplicateDoc/WriteFile", mess);
				try { 
					freadStream.close ();		
				}
				catch (IOException ISExcep) {
					CImageServer.JerrLog.debug ("", ISExcep);
				}
				throw (CImageServer.oExcep);
			}
	   	   /* Increment data read position but not reamaining bytes to read*/
			DocOffset += lRecoverSize;
			
			// lReadSize counts only document bytes. The header is not subtracted, so exactly
			// DocSize bytes of data follow it.
			while (lReadSize >= 634880) {
				try {
					byte inData[] =	new byte [634880];
					
					Stat = readDataFromFile (freadStream, inData);
					// A short read is treated as failure, so a partial chunk is never written in
					// place of a full one.
					if (Stat != 634880) {
						// The remote connection is closed before logging on every failure path, so
						// no connection is left open after the exception.
						ISDisconnectFromRemoteSMS (hRemoteSMS);
						CPISGeneral.ErrorLog (4, -7000,
								"ISReplicateDoc",  
								"Unable to read data from the File");
						freadStream.close ();
						throw (CImageServer.oExcep);
					}

					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 634880;
					
					/* Send a write request to SMS */
					SMSStat = hRemoteSMS.WriteFile (SMSFile, inData);
					if (SMSStat != 0) {
						String mess = new String (hRemoteSMS.m_errStr);
						mess += " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS (hRemoteSMS);
						CPISGeneral.ErrorLog (1, SMSStat, "ISReplicateDoc/WriteFile", mess);
						freadStream.close ();
						throw (CImageServer.oExcep);
					}
					DocOffset += 634880;		
					lReadSize -= 634880;	
				}
				catch (IOException ISExcep) {
					ISDisconnectFromRemoteSMS (hRemoteSMS);
					CPISGeneral.ErrorLog (4, -6012,
							"ISReplicateDoc",
							"Exception while reading from the file "+ 
							ISExcep.getMessage ());
					throw (CImageServer.oExcep);
				}
			}
			
			/* Now this operation will occur only if Read Size left after above
			 * operations remains greater than 0 and smaller than max read size
			 * of one operation. */
			if ((lReadSize > 0) && (lReadSize < 634880)) {
				byte inData[] =	new byte [lReadSize];
				try {
					Stat = readDataFromFile (freadStream, inData);
					// The remainder must also be read in full. For DocSize 1,500,000 this is
					// 230240 bytes.
					if (Stat != lReadSize) {
						ISDisconnectFromRemoteSMS (hRemoteSMS);
						CPISGeneral.ErrorLog (4, -7000,
								"ISReplicateDoc", 
								"Unable to read data from the File");
						freadStream.close ();
						throw (CImageServer.oExcep);
					}
						
					// SetAllAttributes resets path, label, mode, offset and size together, so the
					// last write goes to the same file at the current offset.
					SMSFile.SetAllAttributes (SMSFilePath.value,
											  SMSLabel.value,
											  196610,
											  DocOffset, lReadSize);
					/* Now send this to SMS as in the above block */
					SMSStat = hRemoteSMS.WriteFile (SMSFile, inData);
					if (SMSStat != 0) {
						String mess = new String (hRemoteSMS.m_errStr);
						mess += " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS (hRemoteSMS);
						CPISGeneral.ErrorLog (1, SMSStat, "ISReplicateDoc/WriteFile", mess);
						freadStream.close ();
						throw (CImageServer.oExcep);
					}
				}
				catch (IOException ISExcep) {
					ISDisconnectFromRemoteSMS (hRemoteSMS);
					CPISGeneral.ErrorLog (4, -6012,
							"ISReplicateDoc",
							"Exception while reading from the file "+ 
							ISExcep.getMessage ());
					throw (CImageServer.oExcep);
				}
			}
			
			/* Now disconnect from the remote site */
			ISDisconnectFromRemoteSMS (hRemoteSMS);
		}/* client site != replica site */
		else {
			// The same sequence as the remote branch, with writes going through the local SMS
			// handle and no connect or disconnect.
			try {
			/* Get the recovery info data in byte array */
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray (oRecoverDoc,
													  oDocDBData);
				if (Array.getLength (recData) != lRecoverSize) {
					CPISGeneral.ErrorLog (3, -6001,
							"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
							"Recovery info data not build properly");
					try { 
						freadStream.close ();		
					}
					catch (IOException ISExcep) {
						CImageServer.JerrLog.debug ("", ISExcep);
					}
					throw (CImageServer.oExcep);
				}
			} 
			catch (IOException ISExcep) {
				CPISGeneral.ErrorLog (3, -6012,
						"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
						"Exception occured while building recovery info "+ 
						ISExcep.getMessage ());
				try { 
					freadStream.close ();		
				}
				catch (IOException IOExcep) {
					CImageServer.JerrLog.debug ("", IOExcep);
				}
				throw (CImageServer.oExcep);
			} 
			catch (NullPointerException e) {
				CPISGeneral.ErrorLog (3, -6020,
						"ISReplicateDoc/ConvertRecoveryInfoToByteArray",
						"Null values while parsing recovery info");
				try { 
					freadStream.close ();		
				}
				catch (IOException ISExcep) {
					CImageServer.JerrLog.debug ("", ISExcep);
				}
				throw (CImageServer.oExcep);
			}
		
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			/* Now send write request to SMS */
			SMSStat = CImageServer.hSMS.WriteFile (SMSFile, recData);
			if (SMSStat != 0) {
				String mess = new String (CImageServer.hSMS.m_errStr);
				mess += " " + SMSFile.m_sFileName;
				CPISGeneral.ErrorLog (1, SMSStat, "ISReplicateDoc/WriteFile", mess);
				try { 
					freadStream.close ();		
				}
				catch (IOException ISExcep) {
					CImageServer.JerrLog.debug ("", ISExcep);
				}
				throw (CImageServer.oExcep);
			}
			
	   	   /* Increment data read position but not reamaining bytes to read*/
			DocOffset += lRecoverSize;
			
			while (lReadSize >= 634880) {
				try {
					byte inData[] =	new byte [634880];
					
					Stat = readDataFromFile (freadStream, inData);
					if (Stat != 634880) {
						CPISGeneral.ErrorLog (4, -7000,
								"ISReplicateDoc",  
								"Unable to read data from the File");
						freadStream.close ();
						throw (CImageServer.oExcep);
					}

					SMSFile.m_nOffset = DocOffset;
					SMSFile.m_nSize = 634880;
					
					/* Send a write request to SMS */
					SMSStat = CImageServer.hSMS.WriteFile (SMSFile, inData);
					if (SMSStat != 0) {
						
						CPISGeneral.ErrorLog (1, SMSStat, "ISReplicateDoc/WriteFile",
								CImageServer.hSMS.m_errStr);
						freadStream.close ();
						throw (CImageServer.oExcep);
					}
					DocOffset += 634880;		
					lReadSize -= 634880;	
				}
				catch (IOException ISExcep) {
					CPISGeneral.ErrorLog (4, -6012,
							"ISReplicateDoc",
							"Exception while reading from the file "+ 
							ISExcep.getMessage ());
					throw (CImageServer.oExcep);
				}
			}
			
			/* Now this operation will occur only if Read Size left after above
			 * operations remains greater than 0 and smaller than max read size
			 * of one operation. */
			if ((lReadSize > 0) && (lReadSize < 634880)) {
				byte inData[] =	new byte [lReadSize];
				try {
					Stat = readDataFromFile (freadStream, inData);
					if (Stat != lReadSize) {
						CPISGeneral.ErrorLog (4, -7000,
								"ISReplicateDoc", 
								"Unable to read data from the File");
						freadStream.close ();
						throw (CImageServer.oExcep);
					}
						
					SMSFile.SetAllAttributes (SMSFilePath.value,
											  SMSLabel.value,
											  196610,
											  DocOffset, lReadSize);
					/* Now send this to SMS as in the above block */
					SMSStat = CImageServer.hSMS.WriteFile (SMSFile, inData);
					if (SMSStat != 0) {
						
						CPISGeneral.ErrorLog (1, SMSStat, "ISReplicateDoc/WriteFile",
								CImageServer.hSMS.m_errStr);
						freadStream.close ();
						throw (CImageServer.oExcep);
					}
				}
				catch (IOException ISExcep) {
					CPISGeneral.ErrorLog (4, -6012,
							"ISReplicateDoc",
							"Exception while reading from the file "+ 
							ISExcep.getMessage ());
					throw (CImageServer.oExcep);
				}
			}
		}/* client site == replica site */
		
		// The work file is closed only after every chunk has been written, whichever site received
		// the data.
		try { 
			freadStream.close ();
			return;
		}
		catch (IOException ISExcep) {
			CPISGeneral.ErrorLog (4, -6012, "ISReplicateDoc",
					   "Exception while closing the file "+ ISExcep.getMessage ());
			throw (CImageServer.oExcep);
		}
	}
}
