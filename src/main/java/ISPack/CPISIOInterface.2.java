package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

public class  CPISIOInterface
		implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/*	This function implements the logic to compact volume block file. */
	protected static void ISCompactVolumeBlock(
			short VolumeId,
			short SiteId,
			int VolBlockId,
			String VolBlockPath,
			JPDBISDoc[] DocList,
			CSMSRqstr handleToSMS,
			JPDBString ImgFileName,
			JPDBString SMSLabel,
			JPDBString SMSPath,
			short DocHeader,
			short VolBlockHeader,
			short OldVolumeId,
			short DiskId,
			String Version
	) throws JPISException
	{
		if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId , Version, ImgFileName)) {
			CPISGeneral.ErrorLog(3, -6001, "ISCompactVolumeBlock/BuildImageFileName", "Conversion failed while building Image File Name");
			throw CImageServer.oExcep;
		}
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
		if (Stat != 0) {
			CPISGeneral.ErrorLog(3, -6001, "ISCompactVolumeBlock/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// SMSPath receives the directory part only, without the file name, so callers can later
		// build both the original and the temp name from it.
		SMSPath.value = new String(SMSFilePath.value);
		JPDBString TempImgFilePath = new JPDBString();
		TempImgFilePath.value = new String(SMSFilePath.value);
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// The temp file name is the image file name with its first two characters replaced by 'T'.
		// The name must have at least two characters. ISDeleteImgFile builds the same name, so
		// both must stay in step.
		String TempFileName = new String(ImgFileName.value);
		char[] arrImgFile = TempFileName.toCharArray();
		arrImgFile[0] = 'T';
		arrImgFile[1] = 'T';
		TempFileName = new String(arrImgFile);
		TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);

		/* preparing volblock source and dest file */
		CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
		CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();
		int OffsetInDest = 0;
		SMSSrcImgFile.SetAllAttributes(
				SMSFilePath.value,
				SMSLabel.value,
				196609,
				0,
				VolBlockHeader
		);
		SMSDestImgFile.SetAllAttributes(
				TempImgFilePath.value, 
				SMSLabel.value,
				131074,
				OffsetInDest,
				VolBlockHeader
		);
		/* Size of Image File */
		JPDBInteger ImgFileSize = new JPDBInteger();
		int SMSStat = handleToSMS.GetFileSize(SMSSrcImgFile, ImgFileSize);
		if (SMSStat != 0) {
			CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/GetFileSize", handleToSMS.m_errStr);
			throw CImageServer.oExcep;
		}
		/* Size of recovery info section */
		byte[] outData = new byte[VolBlockHeader];
		SMSStat = handleToSMS.ReadFile(SMSSrcImgFile, outData);
		if (SMSStat != 0) {
			CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/ReadFile", handleToSMS.m_errStr);
			throw CImageServer.oExcep;
		}
		/* writing recovery info in temp image file */
		SMSStat = handleToSMS.WriteFile(SMSDestImgFile, outData);
		if (SMSStat != 0) {
			CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/WriteFile", handleToSMS.m_errStr);
			throw CImageServer.oExcep;
		}
		// Documents are packed directly after the copied recovery info header.
		OffsetInDest += VolBlockHeader;
		// Attributes are reset for the document copy phase. Offsets and sizes are set per chunk
		// inside the loop.
		SMSSrcImgFile.SetFileAttributes(	/* Doc list will be read while comapting, hence there is a need for read access */
			SMSFilePath.value,
			SMSLabel.value,
			196609
		);
		SMSDestImgFile.SetFileAttributes(
			TempImgFilePath.value,
			SMSLabel.value,
			196610
		);

		// With an empty DocList only the recovery header is copied, leaving a temp file that holds
		// just VolBlockHeader bytes.
		int NoOfDocsInBlock = Array.getLength(DocList);
		int baseDocIndex = 0;
		int WriteSize = 0;
		boolean lastDoc = false;

		for(int i=0 ; i < NoOfDocsInBlock ; i++)
		{
			/* defensive check, do not copy the doc if it is going out of volblock */
			if ((DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader) > ImgFileSize.value) {
				if (!lastDoc) {
					SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
					SMSSrcImgFile.m_nSize = WriteSize;
					SMSDestImgFile.m_nSize = WriteSize;
					SMSDestImgFile.m_nOffset = OffsetInDest;
					SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
						throw CImageServer.oExcep;
					}
				}
				break;
			}
			// Documents are merged into one chunk only while each entry starts exactly where the
			// current run ends. Contiguity is checked only between consecutive entries, so runs
			// merge only when DocList is in offset order. Example with DocHeader 10: docs at 100
			// (size 40), 150 (size 20) and 300 (size 50). The first two give WriteSize 50 and then
			// 80. The third breaks the run, so bytes 100..179 are copied and a new run of 60
			// starts at 300. On the first pass WriteSize is 0 and baseDocIndex is 0, so the first
			// doc always matches.
			if (DocList[i].m_nVolBlockOffset == (WriteSize + DocList[baseDocIndex].m_nVolBlockOffset)) {
				/* doc is contiguous in volume block, so update the size to be written */
				WriteSize = WriteSize + DocList[i].m_nDocSize + DocHeader;
				/* if this is the last doc in the volume block, then now copy the chunk */
				if (i < (NoOfDocsInBlock - 1)) {
					continue;
				} else {
					lastDoc = true;
				}
			}
			/* copying chunk from src to dest */
			SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
			SMSSrcImgFile.m_nSize = WriteSize;
			SMSDestImgFile.m_nSize = WriteSize;
			SMSDestImgFile.m_nOffset = OffsetInDest;
			SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			// Destination offsets only grow, so gaps between documents in the source are dropped
			// in the temp file.
			OffsetInDest += WriteSize;
			/* reset the base index */
			WriteSize = (DocList[i].m_nDocSize + DocHeader);
			baseDocIndex = i;
			/* if this is the last doc, but it's offset is not contiguous, then copy the chunk of last doc */
			if ((i == (NoOfDocsInBlock - 1)) && (!lastDoc)) {
				SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
				SMSSrcImgFile.m_nSize = WriteSize;
				SMSDestImgFile.m_nSize = WriteSize;
				SMSDestImgFile.m_nOffset = OffsetInDest;
				SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile, SMSDestImgFile);
				if (SMSStat != 0) {
					CPISGeneral.ErrorLog(1, SMSStat, "ISCompactVolumeBlock/CopyFileChunk", handleToSMS.m_errStr);
					throw CImageServer.oExcep;
				}
				lastDoc = true;
			}
		}
	}

	/*	This function implements the logic to delete image file. */
	protected static void ISDeleteImgFile(
			String SMSLabel,
			String SMSPath,
			String FileName,
			char fileFlag,		/* 'O' deletes the original file and renames the temp file to it, 'T' deletes the temp file */
			CSMSRqstr handleToSMS
	) throws JPISException
	{
		// This must match the temp name built in ISCompactVolumeBlock, or the wrong file is
		// deleted or renamed.
		String TempFileName = new String(FileName);
		char[] arrTemp = TempFileName.toCharArray();
		arrTemp[0] = 'T';
		arrTemp[1] = 'T';
		TempFileName = new String(arrTemp); 

		CSMSFileStruct OrgFile = new CSMSFileStruct();
		OrgFile.m_sFileName = new String(SMSPath);
		OrgFile.m_sVolName = new String(SMSLabel);
		OrgFile.m_sFileName = OrgFile.m_sFileName.concat(FileName);

		CSMSFileStruct TmpFile = new CSMSFileStruct();
		TmpFile.m_sFileName = new String(SMSPath);
		TmpFile.m_sVolName = new String(SMSLabel);
		TmpFile.m_sFileName = TmpFile.m_sFileName.concat(TempFileName);

		JPDBInteger lVolBlockId = new JPDBInteger();
		try {
			// The volume block id is read from characters 5 to 7 of the file name. It is used only
			// in the error messages below.
			CPISGeneral.ConvertTo10(FileName.substring(5, 8), lVolBlockId);
		} catch (ArrayIndexOutOfBoundsException e) {
			CPISGeneral.ErrorLog(3, -6001, "ISDeleteImgFile/ConvertTo10", "Conversion failed while getting index from Image File");
			throw CImageServer.oExcep;
		}

		int SMSStat;
		// The original is deleted before the temp file is moved onto its name. A failure between
		// the two steps leaves only the temp file, which is why it is logged as needing manual
		// intervention. Flags other than 'O' and 'T' do nothing.
		if (fileFlag == 'O') {
			SMSStat = handleToSMS.DeleteFile(OrgFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(	1, SMSStat,
							"ISDeleteImgFile/DeleteFile\nFatal Error : Manual intervention required -> Original Image File not deleted for VolBlockId = " +
							lVolBlockId.value,
							handleToSMS.m_errStr
				);
				throw CImageServer.oExcep;
			}
			/* rename Temp to Original */
			SMSStat = handleToSMS.MoveFile(TmpFile, OrgFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(	1, SMSStat,
							"ISDeleteImgFile/MoveFile\nFatal Error : Manual intervention required -> Temporary Image File not renamed for VolBlockId = " +
							lVolBlockId.value,
							handleToSMS.m_errStr
				);
				throw CImageServer.oExcep;
			}
		}
		// This path discards the compacted temp file and leaves the original untouched.
		if (fileFlag == 'T') {
			SMSStat = handleToSMS.DeleteFile(TmpFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(	1, SMSStat,
							"ISDeleteImgFile/DeleteFile\nError : Unnecessary media space used -> Temporary Image File not deleted for VolBlockId = " +
							lVolBlockId.value,
							handleToSMS.m_errStr
				);
				throw CImageServer.oExcep;
			}		
		}
	}

	/*	This function implements the logic to create volblock file. */
	protected static void ISCreateVolBlock(
			short VolumeId,
			JPISRecoverVolBlock VolBlockInfo,
			int VolBlockId,
			String Version
	) throws JPISException {

		JPDBString ImgFileName = new JPDBString();
		if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, VolBlockInfo.m_sHomeSite, (short)0, (short)0, Version, ImgFileName)) {
			CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/BuildImageFileName", "Conversion failed while building Image File Name");
			throw CImageServer.oExcep;
		}

		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(	VolBlockInfo.m_strDefVolumePath,
						SMSLabel, SMSFilePath	);
		if (Stat != 0) {
			CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		/* size of the recovery info section for each version */
		short VolBlockHeader;
		// The header size depends on the version: 112 bytes for 3.0, 433 for 3.5, and 0 otherwise.
		// The same value must be passed as VolBlockHeader to the compact and move routines.
		if (Version.trim().equals("3.0")) {
			VolBlockHeader = 112;
		} else if (Version.trim().equals("3.5")) {
			VolBlockHeader = 433;
		} else {
			VolBlockHeader = 0;
		}
		// Version 2.0 volume blocks carry no recovery info, so no file is written here.
		if (!Version.trim().equals("2.0"))
		{
			byte[] inData;
			try {
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo, Version);
				// The serialized recovery info must fill the header exactly. Otherwise later reads
				// of VolBlockHeader bytes would misread it, so any length mismatch is rejected.
				if (Array.getLength(inData) != VolBlockHeader) {
					CPISGeneral.ErrorLog(3, -6001, "ISCreateVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			} catch (IOException ISExcep) {
				CPISGeneral.ErrorLog(	3, -6012,
							"ISCreateVolBlock/ConvertVolBlockInfoToByteArray",
							"Exception occured while building recovery info " +
							ISExcep.getMessage()
				);
				throw CImageServer.oExcep;
			}

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetAllAttributes(
					SMSFilePath.value,
					SMSLabel.value,
                                        65536,
					0,
					VolBlockHeader
			);
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
			if (SMSStat != 0) { 
				CPISGeneral.ErrorLog(1, SMSStat, "ISCreateVolBlock/WriteFile", CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
	}

	/*	This function implements the logic to move volblock file. */
	protected static void ISMoveVolBlock(
			short VolumeId,
			short SiteId,
			int VolBlockId,
			String OldVolBlkPath,
			String NewVolBlkPath,
			String SiteAddress,
			short PortId,
			short VolBlockHeader,
			short DiskId,
			short OldVolumeId,
			String Version
	) throws JPISException {

		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();
		if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, OldVolumeId, DiskId, Version, ImgFileName)) {
			CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/BuildImageFileName", "Conversion failed while building Image File Name");
			throw CImageServer.oExcep;
		}

		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(	OldVolBlkPath,
						SMSLabel, SMSFilePath	);
		if (Stat != 0) {
			CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ProcessSMSPath", "Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct SrcFile = new CSMSFileStruct();
		SrcFile.m_sFileName = new String(SMSFilePath.value);
		SrcFile.m_sVolName = new String(SMSLabel.value);
                // The source open mode is set only here. The destination keeps the default of a
                // new CSMSFileStruct.
                SrcFile.m_nOpenMode = 8;

		// Fresh holders are used so that the destination label and path come only from
		// NewVolBlkPath.
		SMSLabel = new JPDBString();
		SMSFilePath = new JPDBString();
		Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel, SMSFilePath);
		if (Stat != 0) {
			CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock", "ProcessSMSPath failed");
			throw CImageServer.oExcep;
		}
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
		CSMSFileStruct DestFile = new CSMSFileStruct();
		DestFile.m_sFileName = new String(SMSFilePath.value);
		DestFile.m_sVolName = new String(SMSLabel.value);

		int SMSStat;

		// A block whose site is this client's site is moved through the local SMS handle. Any
		// other site needs a connection to the remote SMS at SiteAddress and PortId.
		if (CImageServer.oClientSite.getClientSite() == SiteId) {
			SMSStat = CImageServer.hSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/MoveFile", CImageServer.hSMS.m_errStr + " " + SrcFile.m_sVolName + " " + DestFile.m_sVolName);
				throw CImageServer.oExcep;
			}

			// After the move, the recovery header in the destination still holds the old path. It
			// is read, given NewVolBlkPath, re-serialized and written back over the same bytes.
			if (!Version.trim().equals("2.0")) {
					/* Now writing the recovery info in the moved volblock.
					 * Basically there is a need to update the logical volume path in the recovery info.
					 */
					byte[] outData = new byte[VolBlockHeader];
					DestFile.SetAllAttributes(
							SMSFilePath.value,
							SMSLabel.value,
							196609,
							0,
							VolBlockHeader
					);
					SMSStat = CImageServer.hSMS.ReadFile(DestFile, outData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/ReadFile", CImageServer.hSMS.m_errStr);
						throw CImageServer.oExcep;
					}
					JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
					try {
						CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
					} catch (IOException e) {
						CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured in preparing VolBlock info " + e.getMessage());
						throw CImageServer.oExcep;
					}
					VolBlkInfo.m_strVolBlockPath = NewVolBlkPath;
					DestFile.SetAllAttributes(
							SMSFilePath.value,
							SMSLabel.value,
                                                        196610,
							0,
							VolBlockHeader
					);
					byte [] inData;
					try {
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
						// The rewritten header must keep the same length so that it overwrites
						// exactly the existing recovery section.
						if (Array.getLength(inData) != VolBlockHeader) {
							CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
							throw CImageServer.oExcep;
						}
					} catch (IOException ISExcep) {
						CPISGeneral.ErrorLog(	3, -6012,
									"ISMoveVolBlock/ConvertVolBlockInfoToByteArray",
									"Exception occured while building recovery info " +
									ISExcep.getMessage()
						);
						throw CImageServer.oExcep;
					}
					SMSStat = CImageServer.hSMS.WriteFile(DestFile, inData);
					if (SMSStat != 0) { 
						CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/WriteFile", CImageServer.hSMS.m_errStr);
						throw CImageServer.oExcep;
					}
			}
		} else {
			// Every failure path after connecting disconnects before throwing, so the remote
			// connection is not left open.
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);

			SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/MoveFile", hRemoteSMS.m_errStr);
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
			}
			// This repeats the local header rewrite, but through the remote handle.
			if (!Version.trim().equals("2.0")) {
					/* Now writing the recovery info in the moved volblock.
					 * Basically there is a need to update the logical volume path in the recovery info.
					 */
					byte[] outData = new byte[VolBlockHeader];
					DestFile.SetAllAttributes(
							SMSFilePath.value,
							SMSLabel.value,
							196609,
							0,
							VolBlockHeader
					);
					SMSStat = hRemoteSMS.ReadFile(DestFile, outData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/ReadFile", hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						throw CImageServer.oExcep;
					}
					JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
					try {
						CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
					} catch (IOException e) {
						CPISGeneral.ErrorLog(3, -6012, "ISMoveVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured in preparing VolBlock info " + e.getMessage());
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						throw CImageServer.oExcep;
					}
					VolBlkInfo.m_strVolBlockPath = NewVolBlkPath;
					DestFile.SetAllAttributes(
							SMSFilePath.value,
							SMSLabel.value,
                                                        196610,
							0,
							VolBlockHeader
					);
					byte [] inData;
					try {
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
						if (Array.getLength(inData) != VolBlockHeader) {
							CPISGeneral.ErrorLog(3, -6001, "ISMoveVolBlock/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly");
							ISDisconnectFromRemoteSMS(hRemoteSMS);
							throw CImageServer.oExcep;
						}
					} catch (IOException ISExcep) {
						CPISGeneral.ErrorLog(	3, -6012,
									"ISMoveVolBlock/ConvertVolBlockInfoToByteArray",
									"Exception occured while building recovery info " +
									ISExcep.getMessage()
						);
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						throw CImageServer.oExcep;
					}
					SMSStat = hRemoteSMS.WriteFile(DestFile, inData);
					if (SMSStat != 0) { 
						CPISGeneral.ErrorLog(1, SMSStat, "ISMoveVolBlock/WriteFile", hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						throw CImageServer.oExcep;
					}
			} 
			// Disconnect only after the header rewrite, since the reads and writes above use this
			// connection.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
	}
}
