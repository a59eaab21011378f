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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	/**
	 * Scans an image file on a remote SMS for "ISDOC" tags from DocStart up to FileSize, reading
	 * full 634880-byte chunks first and then one final shorter read. Returns the list of documents
	 * found, the offset to resume from and the document count. The connection is closed on every
	 * exit path.
	 */
	protected static void ISGetDocString_MT (String SiteAddress, short PortId, String SMSLabel, String SMSFilePath, int DocStart, int FileSize, JPISGetDocString DocString, JPDBShort NoOfDocs) throws JPISException
	{
        CSMSRqstr hRemoteSMS = new CSMSRqstr ();

		int count = 0, TagSize = 5, beginIndex = 0, fromIndex = 0;
		boolean validOffset = false;
		byte[] PartStr = null;
		byte[] ReadStr = null; 
		byte[] TmpPartStr = null;
		int ReadSize = 960;
		CSMSFileStruct SMSFile = new CSMSFileStruct ();
        String str = new String();
        String message = null;

		try
		{
			String tagString = new String ("ISDOC");

			SMSFile.SetFileAttributes (SMSFilePath, SMSLabel, 196609);

            //Connect to remote site
            ISConnectToRemoteSMS_MT (hRemoteSMS, SiteAddress, PortId, false, null); //No Replog

			// A chunk is read only while a full 634880 bytes remain; the tail is handled below so
			// no read goes past FileSize.
			while ( DocStart < FileSize && ((FileSize - DocStart) >= 634880) )
			{
				byte[] outData = new byte[634880];

				SMSFile.m_nSize = 634880;
				SMSFile.m_nOffset = DocStart;

				int SMSStat = hRemoteSMS.ReadFile (SMSFile, outData);

				if (SMSStat != 0)
				{
					String mess = new String (hRemoteSMS.m_errStr);
					mess += " " + SMSFile.m_sFileName;

					CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetDocString_MT/ReadFile", hRemoteSMS.m_errStr, false, null);

					ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
					throw new JPISException (SMSStat, mess);
				}

				// A buffer left from the previous pass is joined to the new chunk so a partly seen
				// record can be parsed whole.
				if (PartStr == null)
					PartStr = outData;
				else
				{
					TmpPartStr = new byte[PartStr.length + outData.length];
					System.arraycopy (PartStr, 0, TmpPartStr, 0, PartStr.length);
					System.arraycopy (outData, 0, TmpPartStr, PartStr.length, outData.length);
					PartStr = TmpPartStr;
				}

				int len = PartStr.length;

				while (true)
				{
                    try
                    {
                        beginIndex = CPISGeneral.getBinaryStartIndex(PartStr, tagString.getBytes(CImageServer.ISEncoding), fromIndex);
                    }
                    catch(UnsupportedEncodingException e)
			    	{
                        String mess = "Encoding not supported :" + e.getMessage ();
			    		CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocString_MT/getBinaryStartIndex", mess, false, null, e);
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			    		throw new JPISException(-6012, mess);
			    	}

					if (beginIndex == -1)
					{
						// No tag in this chunk, so skip past it but step back TagSize-1 bytes,
						// letting a tag split across the chunk boundary be found by the next read,
						// which starts there. Example: DocStart 0, len 634880 gives next DocStart
						// 634876.
						DocStart += len - TagSize + 1;
						PartStr = null;
						fromIndex = 0;
						beginIndex = 0;
						break;
					}
					
					fromIndex = beginIndex + TagSize;
					DocStart += beginIndex;

					// Each tag is followed by a fixed 960-byte recovery block; if that block runs
					// past the buffer, the buffer is dropped and the next chunk read starts at the
					// tag itself, since DocStart now points at it.
					if (fromIndex + ReadSize > len) //if full doc info is not present in PartStr
					{
						fromIndex = 0;
						beginIndex = 0;
						PartStr = null;
						break;
					}

					JPISRecoverDoc recDoc = new JPISRecoverDoc ();

					try
					{
						ReadStr = new byte[ReadSize];
						System.arraycopy (PartStr, fromIndex, ReadStr, 0, ReadSize);

						CPISGeneral.ConvertByteArrayToRecoveryInfo (ReadStr, recDoc, new JPDBRecoverDocData());
					}
					catch (IOException e)
					{
                        CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocString_MT/ConvertByteArrayToRecoveryInfo", "Exception occured while preparing Recovery info " + e.getMessage(), false, null, e);
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException (-6012, "Exception occured while preparing Recovery info " + e.getMessage());
					}

					// Each found document adds "index#size#offset," to the result, with offset
					// being the file position of its tag.
					str = str.concat(recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",");
					//Data found
					count++;

					DocStart += (TagSize + ReadSize); //To increment FileOffset
					fromIndex += ReadSize;

					// The document body follows the recovery block; when it reaches or passes the
					// end of the buffer, DocStart skips over it so the next chunk read begins just
					// after this document.
					if (fromIndex + recDoc.m_nDocSize >= len) //If the next tag is not in PartStr
					{
						PartStr = null;
						fromIndex = 0;
						beginIndex = 0;

						DocStart += recDoc.m_nDocSize;
						break;
					}
					else
					{
						DocStart += recDoc.m_nDocSize;

						// Trim the buffer to the byte after this document so the next tag search
						// starts at index 0. Example: tag at 100 with a 2000-byte document gives
						// beginIndex 100+5+960+2000 = 3065.
						beginIndex += (TagSize + ReadSize + recDoc.m_nDocSize);
						len -= beginIndex;

						TmpPartStr = new byte[PartStr.length - beginIndex];
						System.arraycopy (PartStr, beginIndex, TmpPartStr, 0, TmpPartStr.length);
						PartStr = TmpPartStr;

						fromIndex = 0;
						beginIndex = 0;
						len = PartStr.length;
					}
				}//while
			}//while overall

			//Read the remaining bytes that are fewer than a full chunk
			if (DocStart < FileSize && ((FileSize - DocStart) < 634880))
			{
				byte[] outData = new byte[FileSize - DocStart];

				SMSFile.m_nOffset = DocStart;
				SMSFile.m_nSize = FileSize - DocStart;

				int SMSStat = hRemoteSMS.ReadFile (SMSFile, outData);

				if (SMSStat != 0)
				{
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetDocString_MT/ReadFile", hRemoteSMS.m_errStr, false, null);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException (SMSStat, hRemoteSMS.m_errStr);
				}

				if (PartStr == null)
					PartStr = outData;
				else
				{
					TmpPartStr = new byte[PartStr.length + outData.length];
					System.arraycopy (PartStr, 0, TmpPartStr, 0, PartStr.length);
					System.arraycopy (outData, 0, TmpPartStr, PartStr.length, outData.length);
					PartStr = TmpPartStr;
				}

				int len = PartStr.length;

				while (true)
				{
                    try
                    {
                        beginIndex = CPISGeneral.getBinaryStartIndex(PartStr, tagString.getBytes(CImageServer.ISEncoding), fromIndex);
                    }
                    catch(UnsupportedEncodingException e)
			    	{
                        String mess = "Encoding not supported :" + e.getMessage ();
			    		CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocString_MT/getBinaryStartIndex", mess, false, null, e);
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			    		throw new JPISException(-6012, mess);
			    	}

					if (beginIndex == -1)
					{
						// The last read reaches FileSize, so with no tag left the whole remainder
						// is consumed and no overlap is kept.
						DocStart += len;

						fromIndex = 0;
						beginIndex = 0;
						break;
					}
					
					DocStart += beginIndex;

					fromIndex = beginIndex + TagSize;


					JPISRecoverDoc recDoc = new JPISRecoverDoc ();

					try
					{
						ReadStr = new byte[ReadSize];
						System.arraycopy (PartStr, fromIndex, ReadStr, 0, ReadSize);

						CPISGeneral.ConvertByteArrayToRecoveryInfo (ReadStr, recDoc, new JPDBRecoverDocData());
					}
					catch (IOException e)
					{
                        CPISGeneral.ErrorLog_MT(4, -6012, "ISGetDocString_MT/ConvertByteArrayToRecoveryInfo", "Exception occured while preparing Recovery info " + e.getMessage(), false, null, e);
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException (-6012, "Exception occured while preparing Recovery info " + e.getMessage());
					}

					str = str.concat(recDoc.m_nDocIndex + "#" + recDoc.m_nDocSize + "#" + DocStart + ",");

					//Data found
					count++;

					// Moves past tag, recovery block and document; this matches the beginIndex
					// advance below, which keeps DocStart and the buffer in step.
					DocStart += (ReadSize + recDoc.m_nDocSize + TagSize);
					beginIndex += (TagSize + ReadSize + recDoc.m_nDocSize);

					// The document ends at or past the end of the file data, so no later tag can
					// follow.
					if (beginIndex >= len)
						break;

					//Copy rest from beginindex to the end
					len -= beginIndex;

					TmpPartStr = new byte[PartStr.length - beginIndex];
					System.arraycopy (PartStr, beginIndex, TmpPartStr, 0, TmpPartStr.length);
					PartStr = TmpPartStr;

					len = PartStr.length;
					fromIndex = 0;
					beginIndex = 0;
				}
			}

			// m_nNextDocStart lets a caller resume the scan from where this call stopped.
			DocString.m_strDocString = new String (str);
			DocString.m_nNextDocStart = DocStart;
			// The count is narrowed to short, so more than 32767 documents would wrap.
			NoOfDocs.value = (short)count;

        	//Disconnect from remote site
            ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null); //No Replog
		}
		catch (Exception e)
    	{
    		// Any failure, including the JPISException thrown above, is logged and thrown again as
    		// a JPISException with code -1000.
    		int JtsCode = -1000;
    		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetDocString_MT/Exception", e.getMessage(), false, null, e);
            message = "ISGetDocString_MT/Exception : " + e.getMessage();
            if (hRemoteSMS != null)
                ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
            throw new JPISException(JtsCode, message);
    	}
    	catch (Error er)
    	{
    		int JtsCode = -1000;
    		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetDocString_MT/Error", er.getMessage(), false, null, er);
            message = "ISGetDocString_MT/Error : " + er.getMessage();
            if (hRemoteSMS != null)
                ISDisconnectFromRemoteSMS_MT (hRemoteSMS, false, null);
            throw new JPISException(JtsCode, message);
    	}//Catch
	}

	/**
	 * Reads the volume block header of the image file, puts NewVolumeName into it and writes it
	 * back at offset 0. Version "2.0" files are left as they are. The caller owns handleToSMS, so
	 * it is not closed here.
	 */
	protected static void ISRenameVolume_MT (short VolumeId, int VolBlockId, short SiteId, String VolBlockPath, String SiteAddress, short PortId, String NewVolumeName, CSMSRqstr handleToSMS, String Version) throws JPISException
	{
		JPDBString ImgFileName = new JPDBString ();
        String message = null;
			
		try
		{
			if (!CPISGeneral.BuildImageFileName (VolumeId, VolBlockId, SiteId, (short)0, (short)0, Version, ImgFileName))
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Conversion failed while building Image File name", false, null);
                throw new JPISException (-6001, "Conversion failed while building Image File name");
            }

			JPDBString SMSLabel = new JPDBString ();
			JPDBString SMSFilePath = new JPDBString ();
	
			int Stat = CPISGeneral.ProcessSMSPath (VolBlockPath, SMSLabel, SMSFilePath);
			
			if (Stat != 0)
			{
                CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Invalid SMS label length", false, null);
                throw new JPISException (-6001, "Invalid SMS label length");
			}
						
			//Volume block header length as per version
			short VolBlockHeader = 0;
		
			// Header size depends on the image version: 112 bytes for 3.0 and 433 bytes for 3.5
			// and 4.0.
			if (Version.trim().equals ("3.0"))
				VolBlockHeader = 112;
			else if (Version.trim().equals ("3.5") ||
					 Version.trim().equals ("4.0"))
				VolBlockHeader = 433;

			// The image file name is appended to the directory part taken from VolBlockPath.
			SMSFilePath.value = SMSFilePath.value.concat (ImgFileName.value);
			CSMSFileStruct SMSFile = new CSMSFileStruct ();

			SMSFile.SetAllAttributes (SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

			if (!Version.trim().equals ("2.0"))
			{
				byte[] outData = new byte[VolBlockHeader];
			
				int SMSStat = handleToSMS.ReadFile (SMSFile, outData);
		
				if (SMSStat != 0)
				{
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRenameVolume_MT/ReadFile", handleToSMS.m_errStr, false, null);
                    throw new JPISException (SMSStat, "ISRenameVolume_MT/ReadFile : " + handleToSMS.m_errStr);
				}
		
				JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock ();
            
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo (outData, VolBlkInfo, Version);
				}
				catch (IOException e)
        		{
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
                    throw new JPISException (-6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info " + e.getMessage());
				}

				VolBlkInfo.m_strVolumeName = new String (NewVolumeName);
				// The read and write use different open modes on the same file and range, covering
				// only the header bytes.
				SMSFile.SetAllAttributes (SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);

                byte[] inData;

                try
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray (VolBlkInfo, Version);
                    
					// A re-encoded header of another size would overwrite bytes outside the header
					// or leave some unwritten, so the write is refused.
					if (Array.getLength(inData) != VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
                        throw new JPISException (-6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
                    }
				}
				catch (IOException ISExcep)
				{
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
                    throw new JPISException (-6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data " + ISExcep.getMessage());
				}

				SMSStat = handleToSMS.WriteFile (SMSFile, inData);

				if (SMSStat != 0)
				{
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRenameVolume_MT/WriteFile", handleToSMS.m_errStr, false, null);
                    throw new JPISException (SMSStat, "ISRenameVolume_MT/WriteFile : " + handleToSMS.m_errStr);
				}
			}
		}
		catch (Exception e)
    	{
    		int JtsCode = -1000;
    		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Exception", e.getMessage(), false, null, e);
            message = "ISRenameVolume_MT/Exception : " + e.getMessage();
            throw new JPISException(JtsCode, message);
    	}
    	catch (Error er)
    	{
    		int JtsCode = -1000;
    		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Error", er.getMessage(), false, null, er);
            message = "ISRenameVolume_MT/Error : " + er.getMessage();
            throw new JPISException(JtsCode, message);
    	}//Catch
	}
}
