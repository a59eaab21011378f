package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	 * Scans the image file from DocStart for "ISDOC" tags and lists each document found as
	 * "index#size#offset,". Every tag is followed by a ReadSize (960) byte recovery header and
	 * then a body of m_nDocSize bytes. The file is read in full SMSSize chunks while at least that
	 * much remains, and the shorter tail is read last. On return DocString holds the list,
	 * m_nNextDocStart holds the next unscanned offset and NoOfDocs holds the count.
	 */
	protected static void
		ISGetDocString(	String SMSLabel, String SMSFilePath, 
							int DocStart, int FileSize, 
							JPISGetDocString DocString, 
							JPDBShort NoOfDocs) 
		throws JPISException
	{
		byte[] 				OutStr = null; 
		byte[] 				PartStr = null; 
		byte[] 				ReadStr = null; 
		byte[]				TmpPartStr = null;
		int 					TagSize = 5; //"ISDOC"  
		int 					SMSSize = 620 * 1024; //Size of one read chunk (620 KB)
		int					SMSStat = 0;
		int					ReadSize = 960;
		int 					begIndex = 0;
		int 					fromIndex = 0;
		int 					count = 0;
		int					len = 0;
		boolean				Offset;
		CSMSFileStruct		SMSFile;
		String				str = new String();
		String				Tag ;
		JPISRecoverDoc			RecoverDoc ;

		SMSFile = new CSMSFileStruct();
		Tag = new String("ISDOC");

		SMSFile.SetFileAttributes(SMSFilePath, SMSLabel, 196609); 
		
		while ( DocStart < FileSize && (FileSize- DocStart) >= SMSSize) 
		{
			// Read from Storage management server (SMSSize) bytes 
			OutStr = new byte[SMSSize]; 
			SMSFile.m_nSize = SMSSize;
			SMSFile.m_nOffset = DocStart;
			SMSStat = CImageServer.hSMS.ReadFile(SMSFile, OutStr);

			if(SMSStat != 0) 
			{
				CPISGeneral.ErrorLog(1, SMSStat,"ISGetDocString/ReadFile", 
											CImageServer.hSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}

			if(PartStr == null )
			{ 
				PartStr = OutStr; 
			}
			else // ( PartStr != null )
			{ 
				TmpPartStr = new byte[PartStr.length + OutStr.length];
				System.arraycopy(PartStr, 0, TmpPartStr, 0, PartStr.length);
				System.arraycopy(OutStr, 0, TmpPartStr,
										PartStr.length, OutStr.length); 
				PartStr = TmpPartStr; 
			}
         
			try 
			{
				begIndex = CPISGeneral.getBinaryStartIndex(	
										PartStr, Tag.getBytes(CImageServer.ISEncoding), fromIndex);
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				CPISGeneral.ErrorLog(1, SMSStat,"ISGetDocString/ReadFile",
					        new StringBuilder("Encoding not supported :").append(e.getMessage()).toString());
				throw CImageServer.oExcep;
			}

			len = PartStr.length;

			while( begIndex != -1 ) 
			{ 
				fromIndex = begIndex + TagSize; 
				// DocStart must track the file offset of PartStr[0]. Adding begIndex here and
				// TagSize + ReadSize + m_nDocSize below gives the same total that is trimmed from
				// PartStr. For a tag at 100 with a 2000 byte body, both advance by 3065.
				DocStart += begIndex; 
            
				// The tag was found but its 960 byte header runs past the buffer. The buffer is
				// dropped, and DocStart already points at the tag, so the next chunk read starts
				// with that tag.
				if((fromIndex + ReadSize) > len) 
				{ 
					fromIndex = 0; 
					begIndex = 0; 
					PartStr = null; 
					break;
				}
	            
				RecoverDoc = new JPISRecoverDoc(); 
            
				try 
				{ 
					ReadStr= new byte[ReadSize]; 
					System.arraycopy(PartStr, fromIndex,
							                              ReadStr, 0, ReadSize); 
					CPISGeneral.ConvertByteArrayToRecoveryInfo(ReadStr,
											                          RecoverDoc, new JPDBRecoverDocData()); 
				}
				catch(java.io.IOException IOExcep) 
				{ 
					CPISGeneral.ErrorLog(3, -6012,"ISGetDocString/ConvertByteArrayToRecoveryInfo", 
								new StringBuilder("Exception occured while preparing Recovery info ").append(IOExcep.getMessage()).toString()); 
					throw CImageServer.oExcep;
				} 

				str = 
					str.concat(RecoverDoc.m_nDocIndex + "#" + 
						RecoverDoc.m_nDocSize + "#" + DocStart + ","); 
				count++; 
				DocStart += TagSize + ReadSize; 
				fromIndex += ReadSize; 

				// The document body reaches or passes the end of the buffer. DocStart skips the
				// whole body so the next read starts after it, and nothing of the body is kept.
				if((fromIndex + RecoverDoc.m_nDocSize) >= len) 
				{ 
					PartStr = null; 
					fromIndex = 0; 
					begIndex = 0; 
					DocStart += RecoverDoc.m_nDocSize; 
					break;
				}
				DocStart += RecoverDoc.m_nDocSize; 
				begIndex += TagSize ;
				begIndex += ReadSize; 
				begIndex += RecoverDoc.m_nDocSize; 
				// Trim the consumed tag, header and body so the next tag search starts at index 0
				// of the remaining bytes.
				len -= begIndex; 
				TmpPartStr = new byte[PartStr.length - begIndex];
				System.arraycopy(PartStr, 
								begIndex, TmpPartStr, 0, TmpPartStr.length); 
				PartStr = TmpPartStr; 
				fromIndex = 0; 
				begIndex = 0;  
				len = PartStr.length;

				try 
				{ 
					begIndex = CPISGeneral.getBinaryStartIndex(	
										PartStr, Tag.getBytes(CImageServer.ISEncoding), fromIndex); 
				}
				catch(java.io.UnsupportedEncodingException e) 
				{
					CPISGeneral.ErrorLog(1, SMSStat,"ISGetDocString/ReadFile", 
					        new StringBuilder("Encoding not supported :").append(e.getMessage()).toString());
					throw CImageServer.oExcep; 
				}
			}

			if( begIndex == -1 )
			{
				// No tag left in the buffer: skip it, keeping the last bytes in case a tag is split
				DocStart += len - TagSize + 1;
				PartStr = null;
				fromIndex = 0;
				begIndex = 0;
			}
		}

		// Only the tail shorter than one chunk remains. Nothing runs when DocStart has already
		// reached FileSize.
		if ((DocStart < FileSize) && ((FileSize - DocStart) < SMSSize)) 
		{ 

			//Read from Storage management server (FileSize - DocStart) bytes 
			OutStr = new byte[((FileSize) - DocStart)]; 
			// Offset and size must be set before ReadFile, since the same file struct is reused
			// for every read.
			SMSFile.m_nOffset = DocStart;
			SMSFile.m_nSize = (FileSize - DocStart);
			SMSStat = CImageServer.hSMS.ReadFile(SMSFile, OutStr);
        
			if(SMSStat != 0) 
			{
				// Error processing 
				CPISGeneral.ErrorLog(1, SMSStat,"ISGetDocString/ReadFile", 
										CImageServer.hSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}

			if (PartStr == null)
			{
				PartStr = OutStr; 
			}
			else
			{ 
				TmpPartStr = new byte[PartStr.length + OutStr.length];
				System.arraycopy(PartStr, 0, TmpPartStr, 0, PartStr.length);
				System.arraycopy(OutStr,
								0, TmpPartStr, PartStr.length, OutStr.length); 
				PartStr = TmpPartStr; }


			try {
				begIndex = CPISGeneral.getBinaryStartIndex(	
										PartStr, Tag.getBytes(CImageServer.ISEncoding), fromIndex);
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				CPISGeneral.ErrorLog(1, SMSStat,"ISGetDocString/ReadFile", 
					        new StringBuilder("Encoding not supported :").append(e.getMessage()).toString());
				throw CImageServer.oExcep;
			}

			len = PartStr.length;

			while( begIndex != -1) 
			{ 
				// Same bookkeeping as the chunk loop: the buffer start stays aligned with DocStart
				// after each trim.
				DocStart += begIndex; 
				fromIndex = begIndex + TagSize; 
				RecoverDoc = new JPISRecoverDoc(); 
				try {
					ReadStr= new byte[ReadSize]; 
					System.arraycopy(PartStr, 
									fromIndex, ReadStr, 0, ReadSize); 
					CPISGeneral.ConvertByteArrayToRecoveryInfo(ReadStr,
											RecoverDoc, new JPDBRecoverDocData()); 
				} 
				catch(java.io.IOException IOExcep) {
					CPISGeneral.ErrorLog(3, -6012,"ISGetDocString/ConvertByteArrayToRecoveryInfo", 
								new StringBuilder("Exception occured while preparing Recovery info ").append(IOExcep.getMessage()).toString()); 
					throw CImageServer.oExcep;
				} 
            
				str = str.concat(RecoverDoc.m_nDocIndex +"#" + 
						RecoverDoc.m_nDocSize + "#" + DocStart + "," ); 
				count++; 
				DocStart += ReadSize;
				DocStart += RecoverDoc.m_nDocSize; 
				DocStart += TagSize; 
				begIndex += TagSize; 
				begIndex += ReadSize; 
				begIndex += RecoverDoc.m_nDocSize; 
				// The document ends at or beyond the end of the tail, so the scan is finished.
				if(begIndex >= len) 
				{ 
					break;
				}
				else 
				{ 
					len -= begIndex; 
					TmpPartStr = new byte[PartStr.length - begIndex];
					System.arraycopy(PartStr, 
										begIndex, TmpPartStr, 0, TmpPartStr.length); 
					PartStr = TmpPartStr; 
					len = PartStr.length; 
					fromIndex = 0; 
					begIndex = 0; 
					try {
					begIndex = CPISGeneral.getBinaryStartIndex(	
									PartStr,Tag.getBytes(CImageServer.ISEncoding),fromIndex);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						CPISGeneral.ErrorLog(1, SMSStat,"ISGetDocString/ReadFile", 
					        new StringBuilder("Encoding not supported :").append(e.getMessage()).toString());
						throw CImageServer.oExcep;
					}
				}
			}

			// DocStart moves to the end of the remaining tail bytes, so m_nNextDocStart points
			// past everything scanned.
			if( begIndex == -1 )
			{
				// No further tag: skip the rest of the buffer
				DocStart += len;
				fromIndex = 0;
				begIndex = 0;
			}
		}
		DocString.m_strDocString  =  new String(str); 
		DocString.m_nNextDocStart = DocStart;
		// The document count is narrowed to a short for the output holder.
		NoOfDocs.value = (short)count;
	}

	/**
	 * Reads the volume block header of the image file, replaces the volume name, and writes the
	 * header back in place. The header size depends on Version: 112 bytes for "3.0" and 433 for
	 * "3.5". For version "2.0" no header is read or written.
	 */
	protected static void
		ISRenameVolume( short VolumeId, int VolBlockId, 
							short SiteId, String VolBlockPath, 
							String SiteAddress, short PortId, 
							String NewVolumeName,
							CSMSRqstr handleToSMS,
							String Version) 
		throws JPISException
	{
		int 					Stat = 0;
		int					SMSStat = 0;
		short				VolBlockHeader = 0;
		byte[]				outData ;
      int          ClientSite = 0;
		byte[]				inData ;
		JPDBString			ImgFileName;
		JPDBString			SMSLabel;
		JPDBString			SMSFilePath;
		CSMSFileStruct		SMSFile;
		JPISRecoverVolBlock		VolBlkInfo;

		//Build Image File Name
		ImgFileName = new JPDBString();

		// The image file name is built from the ids with both extra fields zero. A false result is
		// logged and the shared exception is thrown.
		if(!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId,
						SiteId, (short)0, (short)0, 
						Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001,
						"ISRenameVolume", 
						"Conversion failed while building Image File name"); 
			throw CImageServer.oExcep; 
		}
      
      //Process SMS Path
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();

		// ProcessSMSPath splits VolBlockPath into label and directory path. Any nonzero status is
		// treated as an invalid label.
		Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001,
				"ISRenameVolume", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}

		// Other versions get a zero header size, so the header read and write below use
		// zero-length buffers.
		if ( Version.trim().equals("3.0") ) 
		{
			VolBlockHeader = 112;
		}
		else if( Version.trim().equals("3.5") ) 
		{
			VolBlockHeader = 433;
		}
		else 
		{
			//Version Not Supported
			VolBlockHeader = 0; 
      }

		
		// The full SMS file path is the directory part followed by the built image file name.
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); 

		SMSFile = new CSMSFileStruct(); 
		// The first attribute set is used for the header read, starting at offset 0 and covering
		// VolBlockHeader bytes.
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 
									196609, 0, VolBlockHeader );

		ClientSite = CImageServer.oClientSite.getClientSite();

		// Only a negative client site is rejected here.
		if ( ClientSite < 0 )
		{
			CPISGeneral.ErrorLog(3, -6013,
						"ISRenameVolume", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}

		// The read-modify-write runs only for versions other than "2.0".
		if (!Version.trim().equals("2.0"))
		{

			outData = new byte[VolBlockHeader]; 
			SMSStat = handleToSMS.ReadFile(SMSFile, outData); 

			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat,
					"ISRenameVolume/ReadFile", handleToSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}

			VolBlkInfo = new JPISRecoverVolBlock();

			try
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo( 
										outData, VolBlkInfo, Version); 
			} 
			catch(java.io.IOException IOExcep)
			{
				CPISGeneral.ErrorLog(3, -6012,
					"ISRenameVolume/ConvertByteArrayToVolBlockInfo", 
					new StringBuilder("Exception occured while preparing VolBlock info ").append(IOExcep.getMessage()).toString());
				throw CImageServer.oExcep;
			} 
			VolBlkInfo.m_strVolumeName  =  new String(NewVolumeName);

			// The attributes are reset with a different mode value before the write, at the same
			// offset and length as the read.
			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
								196610, 0, VolBlockHeader);

			try
			{
				inData =	CPISGeneral.ConvertVolBlockInfoToByteArray( 
											VolBlkInfo, Version);

				// The rewritten header must be exactly as long as the one read. Otherwise the
				// write would not cover the same header bytes.
				if( Array.getLength(inData) !=  VolBlockHeader )
				{
					CPISGeneral.ErrorLog(3, -6001,
						"ISRenameVolume/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012,
					"ISRenameVolume/ConvertVolBlockInfoToByteArray",
					new StringBuilder("Exception occured while preparing Recovery info data ").append(ISExcep.getMessage()).toString());
				throw CImageServer.oExcep;
			}
      
			// The header is written back at offset 0 over the original. A nonzero status is logged
			// and thrown.
			SMSStat = handleToSMS.WriteFile(SMSFile, inData); 

			if ( SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat,
					"ISRenameVolume/WriteFile", handleToSMS.m_errStr); 
				throw CImageServer.oExcep; 
			} 
		} 
	}


	/** 
	* ISChangeVolBlockSize
	* Input parameters: VolumeId, VolBlockNo, SiteId,
    *								VolBlockPath, SiteAddress, PortId,
    *								NewVolBlockSize, handleToSMS, ISServer Version
	* Output parameters:  Return 
    *          All exceptions are thrown to the caller
	*/

	protected static void
		ISChangeVolBlockSize( short VolumeId, 
									int VolBlockId, short SiteId,
									String VolBlockPath, String SiteAddress, 
									short PortId, short NewVolBlockSize,
									CSMSRqstr handleToSMS, String Version)
		throws JPISException
	{

		int          Stat = 0;
		int          SMSStat = 0;
		short        VolBlockHeader = 0;
		int          ClientSite = 0;
		byte[]       outData;
		byte[]       inData;
		JPDBString	ImgFileName;
		JPDBString	SMSLabel;
		JPDBString	SMSFilePath;
		CSMSFileStruct         SMSFile;
		JPISRecoverVolBlock   VolBlkInfo;

		//Build Image File Name
		ImgFileName = new JPDBString();

		// Same header read-modify-write as ISRenameVolume, but only the vol block size field is
		// changed.
		if(!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId,
											SiteId, (short)0, (short)0, 
											Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001,
				"ISChangeVolBlockSize", 
				"Conversion failed while building Image File name"); 
			throw CImageServer.oExcep; 
		}

		//Process SMS Path
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();

		Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001,
								"ISChangeVolBlockSize", 
								"Invalid SMS label length");
			throw CImageServer.oExcep;
		}

		// Header size per version: 112 for "3.0", 433 for "3.5", and 0 for any other version.
		if ( Version.trim().equals("3.0") ) 
		{
			VolBlockHeader = 112;
		}
		else if( Version.trim().equals("3.5") ) 
		{
			VolBlockHeader = 433;
		}
		else 
		{
            //Version Not Supported
			VolBlockHeader = 0; 
        }

		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); 

		SMSFile = new CSMSFileStruct(); 
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
									196609, 0, VolBlockHeader);

		ClientSite = CImageServer.oClientSite.getClientSite();
		// Unlike ISRenameVolume, a client site of zero is also rejected here.
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3, -6013,
						"ISChangeVolBlockSize", 
						"Client not connected to SMS");
			throw CImageServer.oExcep;
		}

		if(!Version.trim().equals("2.0"))
		{
			outData = new byte[VolBlockHeader]; 
            
			SMSStat = handleToSMS.ReadFile(SMSFile, outData);

			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat,
					"ISChangeVolBlockSize/ReadFile", handleToSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}

			VolBlkInfo = new JPISRecoverVolBlock();

			try 
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(
										outData, VolBlkInfo, Version); 
			} 
			catch(java.io.IOException IOExcep)
			{
				CPISGeneral.ErrorLog(3, -6012,
					"ISChangeVolBlockSize/ConvertByteArrayToVolBlockInfo", 
					new StringBuilder("Exception occured while preparing VolBlock info ").append(IOExcep.getMessage()).toString());
				throw CImageServer.oExcep;
			} 

			// Only the block size is replaced. All other decoded header fields are written back
			// unchanged.
			VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;

			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
										196610, 0, VolBlockHeader);

			try
			{
				inData =	CPISGeneral.ConvertVolBlockInfoToByteArray( 
										VolBlkInfo, Version);

				// The encoded header must match VolBlockHeader in length before it overwrites the
				// original.
				if( Array.getLength(inData) !=  VolBlockHeader )
				{
					CPISGeneral.ErrorLog(3, -6001,
						"ISChangeVolBlockSize/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012,
					"ISChangeVolBlockSize",
					new StringBuilder("Exception occured while preparing Recovery info data ").append(ISExcep.getMessage()).toString());
				throw CImageServer.oExcep;
			}

			SMSStat = handleToSMS.WriteFile(SMSFile, inData); 
			if ( SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat,
					"ISChangeVolBlockSize/WriteFile", handleToSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}
		} 
	}

	/** 
	* ISChangeReplicateType
	* Input parameters: VolumeId, VolBlockNo, SiteId,
	*								 VolBlockPath, SiteAddress, PortId,
	*								 NewReplicateType, handleToSMS, ISServer Version
	* Output parameters:  Return 
	*          All exceptions are thrown to the caller
	*/

	protected static void
		ISChangeReplicateType(	short VolumeId, int VolBlockId, 
								short SiteId, String VolBlockPath,
								String SiteAddress, short PortId,
								char NewReplicateType, 
								CSMSRqstr handleToSMS,
								String Version) 	
	throws JPISException
	{
		int				Stat = 0;
		int          		SMSStat = 0;
		short        		VolBlockHeader = 0;
		byte[]       		outData;
		byte[]       		inData;
      int          ClientSite = 0;
		JPDBString	ImgFileName;
		JPDBString	SMSLabel;
		JPDBString	SMSFilePath;
		CSMSFileStruct		SMSFile;
		JPISRecoverVolBlock    VolBlkInfo;

		//Build Image File Name
		ImgFileName = new JPDBString();

		// Same header read-modify-write as ISRenameVolume, but only the replicate type is changed.
		if(!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId,
									SiteId, (short)0, (short)0, 
									Version, ImgFileName))
		{
			CPISGeneral.ErrorLog(3, -6001,
						"ISChangeReplicateType", 
						"Conversion failed while building Image File name"); 
			throw CImageServer.oExcep; 
		}

		//Process SMS Path
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();

		Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);

		if(Stat != 0)
		{
			CPISGeneral.ErrorLog(3, -6001,
						"ISChangeReplicateType", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}

		if ( Version.trim().equals("3.0") ) 
		{
			VolBlockHeader = 112;
		}
		else if( Version.trim().equals("3.5") ) 
		{
			VolBlockHeader = 433;
		}
		else 
		{
          //Version Not Supported
			VolBlockHeader = 0; 
		}

		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); 

		SMSFile = new CSMSFileStruct();
		SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
									196609, 0, VolBlockHeader);

		ClientSite = CImageServer.oClientSite.getClientSite();

		// Only a negative client site is rejected.
		if ( ClientSite < 0 )
		{
			CPISGeneral.ErrorLog(3, -6013,
						"ISChangeReplicateType", "Client not connected to SMS");
			throw CImageServer.oExcep;
		}

		if(!Version.trim().equals("2.0"))
		{
                     
			outData = new byte[VolBlockHeader]; 
            
			SMSStat = handleToSMS.ReadFile(SMSFile, outData);

           

			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat,
						"ISChangeReplicateType/ReadFile", handleToSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}

			VolBlkInfo = new JPISRecoverVolBlock();

			try 
			{
				CPISGeneral.ConvertByteArrayToVolBlockInfo(
										outData, VolBlkInfo, Version); 
			} 
			catch(java.io.IOException IOExcep)
			{
				CPISGeneral.ErrorLog(3, -6012,
					"ISChangeReplicateType/ConvertByteArrayToVolBlockInfo", 
					new StringBuilder("Exception occured while preparing VolBlock info ").append(IOExcep.getMessage()).toString());
				throw CImageServer.oExcep;
			} 

			// Only the replicate type is replaced. All other decoded fields are written back as
			// read.
			VolBlkInfo.m_cReplicateType = NewReplicateType;

			SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
										196610, 0, VolBlockHeader);

			try
			{
				inData =	CPISGeneral.ConvertVolBlockInfoToByteArray( 
										VolBlkInfo, Version);

				// The encoded header must match VolBlockHeader in length before it overwrites the
				// original.
				if( Array.getLength(inData) !=  VolBlockHeader )
				{
					CPISGeneral.ErrorLog(3, -6001,
						"ISChangeReplicateType/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			}
			catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog(3, -6012,
					"ISChangeReplicateType/ConvertVolBlockInfoToByteArray",
					new StringBuilder("Exception occured while preparing recovery info data ").append(ISExcep.getMessage()).toString());
				throw CImageServer.oExcep;
			}

			SMSStat = handleToSMS.WriteFile(SMSFile, inData); 
			if ( SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat,
						"ISChangeReplicateType/WriteFile", handleToSMS.m_errStr); 
				throw CImageServer.oExcep; 
			}

		}
	}
}
