package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors , JPISConstants ,SMSfOpenMode
{


/* Local Compaction of ImageVolumeBlock. If any of the docs are deleted, this function is called which creates the temp file
 * from the corresponding ImageVolumeblock file, copying only the documents still listed.
 */

	protected static void ISCompactVolumeBlock_MT(short VolumeId,short SiteId,int VolBlockId,String VolBlockPath,JPDBISDoc[] DocList,
									 CSMSRqstr handleToSMS,JPDBString ImgFileName,JPDBString SMSLabel,
			JPDBString SMSPath,short DocHeader,short VolBlockHeader,short OldVolumeId,short DiskId,String Version)
	throws JPISException
	{

		String message = null;

		try
		{


			// ImgFileName is filled in by BuildImageFileName and is used for both the source and
			// the temp file name.
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,SiteId,OldVolumeId, DiskId, Version, ImgFileName) == false)
			{

				CPISGeneral.ErrorLog_MT(3, -6001, "ISCompactVolumeBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false,null);
				throw new JPISException(-6001, "ISCompactVolumeBlock_MT/BuildImageFileName : Conversion failed while building Image File Name");
			}

			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);

			if (Stat!=0)
			{

				CPISGeneral.ErrorLog_MT(3,-6001,"ISCompactVolumeBlock_MT/ProcessSMSPath", "Invalid SMS label length", false,null);
				throw new JPISException(-6001,"ISCompactVolumeBlock_MT/ProcessSMSPath : Invalid SMS label length");
			}

			// SMSPath gets the directory part only, taken before the image file name is appended
			// below.
			SMSPath.value = new String(SMSFilePath.value);

			JPDBString TempImgFilePath = new JPDBString();
			// The temp path must be copied from the directory now, before SMSFilePath gets the
			// file name appended.
			TempImgFilePath.value = new String(SMSFilePath.value);

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			// temp file name: image file name with its first two characters replaced by 'T'
			String TempFileName = new String(ImgFileName.value);
			// The image file name needs at least two characters. A shorter name throws an index
			// exception here, which is reported as -1000.
			char[] arrImgFile = TempFileName.toCharArray();
			arrImgFile[0] = 'T';
			arrImgFile[1] = 'T';
			TempFileName = new String(arrImgFile);
			TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);


			CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
			CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();
			// write volblockheader to temp file

			int OffsetInDest = 0;

			// The first transfer is the volume block header, VolBlockHeader bytes read from offset
			// 0 of the source and written at offset 0 of the temp file.
			SMSSrcImgFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value,196609,0,VolBlockHeader);

			SMSDestImgFile.SetAllAttributes(TempImgFilePath.value,SMSLabel.value,131074,OffsetInDest,VolBlockHeader);

			JPDBInteger ImgFileSize = new JPDBInteger();

			// The source size is read once and used as the upper bound for every document copied
			// below.
			int SMSStat = handleToSMS.GetFileSize(SMSSrcImgFile,ImgFileSize);

			if (SMSStat!=0)
			{

				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/GetFileSize",handleToSMS.m_errStr,false,null);
				throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/GetFileSize : "+handleToSMS.m_errStr);
			}


			byte outData[] = new byte[VolBlockHeader];

			SMSStat = handleToSMS.ReadFile(SMSSrcImgFile,outData);
			if (SMSStat!=0)
			{

				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/ReadFile",handleToSMS.m_errStr,false,null);
				throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/ReadFile : "+handleToSMS.m_errStr);
			}
			SMSStat = handleToSMS.WriteFile(SMSDestImgFile,outData);
			if (SMSStat!=0)
			{

				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/WriteFile",handleToSMS.m_errStr,false,null);
				throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/WriteFile : "+handleToSMS.m_errStr);
			}

			// Documents are packed right after the header, so the first run lands at offset
			// VolBlockHeader.
			OffsetInDest += VolBlockHeader;

			// The attributes are set again after the header, so the chunk copies below use these
			// modes instead of the ones used for the header transfer.
			SMSSrcImgFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196609);
			SMSDestImgFile.SetFileAttributes(TempImgFilePath.value,SMSLabel.value,196610);

			int NoOfDocsInBlock = Array.getLength(DocList);

			int baseDocIndex = 0;		//to denote from where to start the copying
			int WriteSize = 0;
			boolean lastDoc = false;
			for (int i=0; i <  NoOfDocsInBlock; i++)
			{
				// A document whose header and body would end past the current image file size ends
				// the loop. A run already gathered before it is still written by the copy after
				// the loop, and no later document is copied.
				if (DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader > ImgFileSize.value)
					break;  // Stop Copying, the document lies beyond the end of the image file

				// Runs are merged only when a document starts exactly where the current run ends.
				// So DocList is expected in ascending offset order; any gap, including a deleted
				// document, closes the run. Example with DocHeader 10: docs at 100 (size 50), 160
				// (size 30) and 300 (size 20) give one run of 60 + 40 = 100 bytes from 100, then a
				// 30 byte run from 300.
				if (DocList[i].m_nVolBlockOffset == (DocList[baseDocIndex].m_nVolBlockOffset + WriteSize))
				{
					//DocList[i] is contiguous to baseDoc. Dont Copy.Just increment write size.Also increment index

					WriteSize += (DocList[i].m_nDocSize + DocHeader);
					if (i < (NoOfDocsInBlock -1)) {
						//DocList[i] is not the last doc and is contiguous to baseDoc. Dont Copy.Just increment write size.Also increment index
						continue;
					}
					else {
						//DocList[i] is last doc and also contiguous. So set flag to true to indicate no further copying needed.
						lastDoc = true;
					}
				}
				// Flushes the run that ends before DocList[i] and writes it at the next free
				// destination offset, so the kept documents are packed in order with no gaps.
				SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
				SMSSrcImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nOffset = OffsetInDest;

				SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile,SMSDestImgFile);
				if (SMSStat!=0)
				{

					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
					throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk : "+handleToSMS.m_errStr);
				}

				OffsetInDest += WriteSize;

				// DocList[i] starts the next run with its own header and body.
				WriteSize = DocList[i].m_nDocSize + DocHeader;
				baseDocIndex = i;
				// If a gap falls just before the last document, that document would otherwise
				// never be flushed, so it is copied here at once.
				if (i == (NoOfDocsInBlock -1)&&(!lastDoc)) //If Last Doc and if not set already then set
				{
					SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
					SMSSrcImgFile.m_nSize = WriteSize;

					SMSDestImgFile.m_nSize = WriteSize;

					SMSDestImgFile.m_nOffset = OffsetInDest;

					SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile,SMSDestImgFile);
					if (SMSStat!=0)
					{

						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
						throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk : "+handleToSMS.m_errStr);
					}

					lastDoc = true;
				}

			}


			// The NoOfDocsInBlock guard keeps DocList[0] from being read when the list is empty;
			// in that case the temp file holds only the volume block header.
			if (!lastDoc && NoOfDocsInBlock > 0)
			{
										//Copy the remaining doc
				SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
				SMSSrcImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nOffset = OffsetInDest;


				SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile,SMSDestImgFile);
				if (SMSStat!=0)
				{

					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
					throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk : "+handleToSMS.m_errStr);
				}

			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;

			// write to error log file
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCompactVolumeBlock_MT/Exception", e.getMessage(), false,null, e);
			message = "ISCompactVolumeBlock_MT/Exception : "+e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;

			// write to error log file
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCompactVolumeBlock_MT/Error", er.getMessage(), false,null, er);
			message = "ISCompactVolumeBlock_MT/Error : "+er.getMessage();
			throw new JPISException(JtsCode,message);
		}
	}

/* Local Compaction of ImageVolumeBlock, or, for SMS types above 1, deletion of each listed document through CPISClient.
 * If any of the docs are deleted, this function is called which creates the temp file
 * from the corresponding ImageVolumeblock file, copying only the documents still listed.
 */

	protected static void ISCompactVolumeBlock_MT(short VolumeId,short SiteId,int VolBlockId,String VolBlockPath,JPDBISDoc[] DocList,
									 CSMSRqstr handleToSMS,JPDBString ImgFileName,JPDBString SMSLabel,
			JPDBString SMSPath,short DocHeader,short VolBlockHeader,short OldVolumeId,short DiskId,String Version,String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr,JPDBISDoc[] DeletedDocList)
	throws JPISException
	{

		String message = null;

		try
		{


			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,SiteId,OldVolumeId, DiskId, Version, ImgFileName) == false)
			{

				CPISGeneral.ErrorLog_MT(3, -6001, "ISCompactVolumeBlock_MT/BuildImageFileName", "Conversion failed while building Image File Name", false,null);
				throw new JPISException(-6001, "ISCompactVolumeBlock_MT/BuildImageFileName : Conversion failed while building Image File Name");
			}

			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);

			if (Stat!=0)
			{

				CPISGeneral.ErrorLog_MT(3,-6001,"ISCompactVolumeBlock_MT/ProcessSMSPath", "Invalid SMS label length", false,null);
				throw new JPISException(-6001,"ISCompactVolumeBlock_MT/ProcessSMSPath : Invalid SMS label length");
			}

			SMSPath.value = new String(SMSFilePath.value);

			JPDBString TempImgFilePath = new JPDBString();
			TempImgFilePath.value = new String(SMSFilePath.value);

			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);


			//Begin: deletion of documents through the SMS client
			if(SMSType>1)
			{
				CPISClient client = CPISClient.get(SMSType);
				int NoOfDocsInBlock = Array.getLength(DocList);
				//Iterating over the DocList to delete each document and the object stored right after its header
				for (int i=0; i <  NoOfDocsInBlock; i++)
				{
					int lWriteOffset = DocList[i].m_nVolBlockOffset;
					// The object name is the cabinet name, the full image file path and the
					// document offset, joined with underscores.
					String strFileName=CabinetName+"_"+SMSFilePath.value+"_"+lWriteOffset;
					client.deleteDocument(strFileName,SMSLabel.value,CabinetName,SiteId,JtsIsrvr,VolumeId,VolBlockId);
					//Deletion of the object at offset past the document header
					lWriteOffset=lWriteOffset+DocHeader;
					strFileName=CabinetName+"_"+SMSFilePath.value+"_"+lWriteOffset;
					client.deleteDocument(strFileName,SMSLabel.value,CabinetName,SiteId,JtsIsrvr,VolumeId,VolBlockId);
				}
				return;
			}

			Array.getLength(DeletedDocList);
			//End: deletion of documents through the SMS client

			// temp file name: image file name with its first two characters replaced by 'T'
			String TempFileName = new String(ImgFileName.value);
			char[] arrImgFile = TempFileName.toCharArray();
			arrImgFile[0] = 'T';
			arrImgFile[1] = 'T';
			TempFileName = new String(arrImgFile);
			TempImgFilePath.value = TempImgFilePath.value.concat(TempFileName);


			CSMSFileStruct SMSSrcImgFile = new CSMSFileStruct();
			CSMSFileStruct SMSDestImgFile = new CSMSFileStruct();
			// write volblockheader to temp file

			int OffsetInDest = 0;

			SMSSrcImgFile.SetAllAttributes(SMSFilePath.value,SMSLabel.value,196609,0,VolBlockHeader);

			SMSDestImgFile.SetAllAttributes(TempImgFilePath.value,SMSLabel.value,131074,OffsetInDest,VolBlockHeader);

			JPDBInteger ImgFileSize = new JPDBInteger();

			int SMSStat = handleToSMS.GetFileSize(SMSSrcImgFile,ImgFileSize);

			if (SMSStat!=0)
			{

				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/GetFileSize",handleToSMS.m_errStr,false,null);
				throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/GetFileSize : "+handleToSMS.m_errStr);
			}


			byte outData[] = new byte[VolBlockHeader];

			SMSStat = handleToSMS.ReadFile(SMSSrcImgFile,outData);
			if (SMSStat!=0)
			{

				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/ReadFile",handleToSMS.m_errStr,false,null);
				throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/ReadFile : "+handleToSMS.m_errStr);
			}
			SMSStat = handleToSMS.WriteFile(SMSDestImgFile,outData);
			if (SMSStat!=0)
			{

				CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/WriteFile",handleToSMS.m_errStr,false,null);
				throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/WriteFile : "+handleToSMS.m_errStr);
			}

			OffsetInDest += VolBlockHeader;

			SMSSrcImgFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196609);
			SMSDestImgFile.SetFileAttributes(TempImgFilePath.value,SMSLabel.value,196610);

			int NoOfDocsInBlock = Array.getLength(DocList);


			int baseDocIndex = 0;		//to denote from where to start the copying
			int WriteSize = 0;
			boolean lastDoc = false;
			for (int i=0; i <  NoOfDocsInBlock; i++)
			{
				// A document whose header and body would end past the current image file size ends
				// the loop. A run already gathered before it is still written by the copy after
				// the loop, and no later document is copied.
				if (DocList[i].m_nVolBlockOffset + DocList[i].m_nDocSize + DocHeader > ImgFileSize.value)
					break;  // Stop Copying, the document lies beyond the end of the image file

				// Runs are merged only when a document starts exactly where the current run ends.
				// So DocList is expected in ascending offset order. Example with DocHeader 10:
				// docs at 100 (size 50) and 160 (size 30) form one 100 byte run.
				if (DocList[i].m_nVolBlockOffset == (DocList[baseDocIndex].m_nVolBlockOffset + WriteSize))
				{
					//DocList[i] is contiguous to baseDoc. Dont Copy.Just increment write size.Also increment index

					WriteSize += (DocList[i].m_nDocSize + DocHeader);
					if (i < (NoOfDocsInBlock -1)) {
						//DocList[i] is not the last doc and is contiguous to baseDoc. Dont Copy.Just increment write size.Also increment index
						continue;
					}
					else {
						//DocList[i] is last doc and also contiguous. So set flag to true to indicate no further copying needed.
						lastDoc = true;
					}
				}
				// Flushes the run that ends before DocList[i] and writes it at the next free
				// destination offset.
				SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
				SMSSrcImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nOffset = OffsetInDest;

				SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile,SMSDestImgFile);
				if (SMSStat!=0)
				{

					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
					throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk : "+handleToSMS.m_errStr);
				}

				OffsetInDest += WriteSize;

				WriteSize = DocList[i].m_nDocSize + DocHeader;
				baseDocIndex = i;
				// If a gap falls just before the last document, that document is copied here at
				// once, because no later pass of the loop would flush it.
				if (i == (NoOfDocsInBlock -1)&&(!lastDoc)) //If Last Doc and if not set already then set
				{
					SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
					SMSSrcImgFile.m_nSize = WriteSize;

					SMSDestImgFile.m_nSize = WriteSize;

					SMSDestImgFile.m_nOffset = OffsetInDest;

					SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile,SMSDestImgFile);
					if (SMSStat!=0)
					{

						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
						throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk : "+handleToSMS.m_errStr);
					}

					lastDoc = true;
				}

			}


			// The NoOfDocsInBlock guard keeps DocList[0] from being read when the list is empty.
			if (!lastDoc && NoOfDocsInBlock > 0)
			{
								//Copy the remaining doc
				SMSSrcImgFile.m_nOffset = DocList[baseDocIndex].m_nVolBlockOffset;
				SMSSrcImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nSize = WriteSize;

				SMSDestImgFile.m_nOffset = OffsetInDest;


				SMSStat = handleToSMS.CopyFileChunk(SMSSrcImgFile,SMSDestImgFile);
				if (SMSStat!=0)
				{

					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk",handleToSMS.m_errStr,false,null);
					throw new JPISException(SMSStat,"ISCompactVolumeBlock_MT/CopyFileChunk : "+handleToSMS.m_errStr);
				}

			}
		}
		catch(Exception e)
		{
			int JtsCode = -1000;

			// write to error log file
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCompactVolumeBlock_MT/Exception", e.getMessage(), false,null, e);
			message = "ISCompactVolumeBlock_MT/Exception : "+e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;

			// write to error log file
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "ISCompactVolumeBlock_MT/Error", er.getMessage(), false,null, er);
			message = "ISCompactVolumeBlock_MT/Error : "+er.getMessage();
			throw new JPISException(JtsCode,message);
		}
	}

}
