package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{

    /**
     * Rewrites only the volume name stored in the volume block's recovery header, keeping every
     * other field, by reading the header, decoding it, replacing the name, re-encoding it and
     * writing it back. When SMSType is greater than 1 the header goes through a CPISClient;
     * otherwise it goes through handleToSMS. Any failure reaches the caller as a JPISException.
     */
    protected static void ISRenameVolume_MT(short VolumeId, int VolBlockId, short SiteId, String VolBlockPath, String SiteAddress, short PortId,
                                            String NewVolumeName, CSMSRqstr handleToSMS, String Version,
                                            String CabinetName,
                                            short SMSType, JtsImgSrvr JtsIsrvr)
                                            throws JPISException
    {
        JPDBString ImgFileName = new JPDBString();
        String message = null;

        try
        {
            // The image file name is appended to the SMS path below, so a failure here stops the
            // method before any I/O.
            if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Conversion failed while building Image File name", false, null);

                throw new JPISException(-6001, "Conversion failed while building Image File name");
            }

            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            // A nonzero status from path processing means the label part of VolBlockPath was
            // rejected, and nothing is read.
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT", "Invalid SMS label length", false, null);

                throw new JPISException(-6001, "Invalid SMS label length");
            }
            /*  Computing the size of volume recovery info		*/

            short VolBlockHeader = 0;
            // The header length depends on the version: 112 bytes for 3.0 and 433 for 3.5 or 4.0.
            // Any other version, 2.0 included, leaves it at 0.
            if (Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else if ((Version.trim().equals("3.5")) || (Version.trim().equals("4.0")))
                VolBlockHeader = 433;
            /*  Computing the SMS file path for read/write of volume block information */

            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            // SMSType values above 1 go through the pluggable client keyed by SMSType, and lower
            // values use the SMS requester handle passed in.
            if (SMSType > 1)
            {
                // The client document key is cabinet, path and a zero suffix joined by
                // underscores, for example "C1", "/v/img" giving "C1_/v/img_0". The same key is
                // used for the write, so both calls must build it identically.
                String sourceFileName = new StringBuilder(CabinetName).append("_").append(SMSFilePath.value).append("_").append(0).toString();
                ByteArrayOutputStream fwriteStream = new ByteArrayOutputStream();
                CPISClient client = CPISClient.get(SMSType);
                // Passing VolBlockHeader limits the fetch to the header bytes, which the converter
                // below then decodes for this version.
                client.getDocument(sourceFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr, -1, VolumeId, VolBlockId, VolBlockHeader);
                // Code to populate the struct from buffer
                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
                try
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(fwriteStream.toByteArray(), VolBlkInfo, Version);
                } catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", new StringBuilder("Exception occured while preparing VolBlock info ").append(e.getMessage()).toString(), false, null, e);
                    throw new JPISException(-6012, new StringBuilder("ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info ").append(e.getMessage()).toString());
                }
                // Only the volume name changes; all other decoded fields are written back as read.
                VolBlkInfo.m_strVolumeName = new String(NewVolumeName);

                byte[] inData;
                try
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
                    // The re-encoded header must be exactly VolBlockHeader bytes, so the write
                    // replaces the header and never runs past or short of it. With a version
                    // outside the table the expected length is 0.
                    if (Array.getLength(inData) != VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
                        throw new JPISException(-6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
                    }
                } catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", new StringBuilder("Exception occured while preparing Recovery info data ").append(ISExcep.getMessage()).toString(), false, null, ISExcep);
                    throw new JPISException(-6012, new StringBuilder("ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data ").append(ISExcep.getMessage()).toString());
                }
                // Writing back under the read key replaces the existing header instead of creating
                // a new document.
                String strDestDocHeaderFileName = sourceFileName;
                // With no image file name, only the header bytes in inData are stored.
                String strDestDocImageFileName = null;
                client.addDocument(null, SiteId, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0, -1);

            } else
            {
                CSMSFileStruct SMSFile = new CSMSFileStruct();
                // open mode for reading the volume block header
                SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
                int SMSStat;
                // Version 2.0 skips the read and the write entirely, and the method returns
                // without changing anything.
                if (!Version.trim().equals("2.0"))
                {
                    // The buffer matches the header length, so the read fills exactly one header.
                    byte[] outData = new byte[VolBlockHeader];
                    SMSStat = handleToSMS.ReadFile(SMSFile, outData);
                    if (SMSStat != 0)
                    {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRenameVolume_MT/ReadFile", handleToSMS.m_errStr, false, null);
                        throw new JPISException(SMSStat, new StringBuilder("ISRenameVolume_MT/ReadFile : ").append(handleToSMS.m_errStr).toString());
                    }
                    // Code to populate the struct from buffer
                    JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
                    try
                    {
                        CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
                    } catch (IOException e)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo", new StringBuilder("Exception occured while preparing VolBlock info ").append(e.getMessage()).toString(), false, null, e);
                        throw new JPISException(-6012, new StringBuilder("ISRenameVolume_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info ").append(e.getMessage()).toString());
                    }
                    // Only the volume name changes; all other decoded fields are written back as
                    // read.
                    VolBlkInfo.m_strVolumeName = new String(NewVolumeName);

                    // open mode for writing the volume block header
                    SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);

                    byte[] inData;
                    try
                    {
                        inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
                        if (Array.getLength(inData) != VolBlockHeader)
                        {
                            CPISGeneral.ErrorLog_MT(3, -6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
                            throw new JPISException(-6001, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
                        }
                    } catch (IOException ISExcep)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6012, "ISRenameVolume_MT/ConvertVolBlockInfoToByteArray", new StringBuilder("Exception occured while preparing Recovery info data ").append(ISExcep.getMessage()).toString(), false, null, ISExcep);
                        throw new JPISException(-6012, new StringBuilder("ISRenameVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data ").append(ISExcep.getMessage()).toString());
                    }

                    // The SMSFile attributes were switched to write mode above, so this call
                    // cannot reuse the read-mode settings.
                    SMSStat = handleToSMS.WriteFile(SMSFile, inData);
                    if (SMSStat != 0)
                    {
                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRenameVolume_MT/WriteFile", handleToSMS.m_errStr, false, null);
                        throw new JPISException(SMSStat, new StringBuilder("ISRenameVolume_MT/WriteFile : ").append(handleToSMS.m_errStr).toString());
                    }
                }
                // Only the handleToSMS branch returns here; the client branch above ends by
                // reaching the end of the try block.
                return;
            }

        }//try

        catch (Exception e)
        {
            // Every Exception from the try block lands here, including the JPISException thrown
            // above, so callers always receive code -1000. The earlier code (-6001, -6012 or an
            // SMS status) survives only inside the message text.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Exception", e.getMessage(), false, null, e);
            message = new StringBuilder("ISRenameVolume_MT/Exception : ").append(e.getMessage()).toString();
            throw new JPISException(JtsCode, message);
        } catch (Error er)
        {
            // Errors such as OutOfMemoryError are also turned into a JPISException with code -1000
            // rather than being propagated as they are.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRenameVolume_MT/Error", er.getMessage(), false, null, er);
            message = new StringBuilder("ISRenameVolume_MT/Error : ").append(er.getMessage()).toString();
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * Rewrites only the block size field stored in the volume block's recovery header, using
     * handleToSMS for both the read and the write. Unlike the rename, this method has no client
     * branch and never checks SMSType.
     */
    protected static void ISChangeVolBlockSize_MT(short VolumeId, int VolBlockId, short SiteId, String VolBlockPath, String SiteAddress, short PortId,
                                                  short NewVolBlockSize, CSMSRqstr handleToSMS, String Version)
                                                  throws JPISException
    {

        JPDBString ImgFileName = new JPDBString();
        String message = null;
        try
        {
            if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId, (short) 0, (short) 0, Version, ImgFileName))
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT", "Conversion failed while building Image File name", false, null);
                throw new JPISException(-6001, "ISChangeVolBlockSize_MT: Conversion failed while building Image File name");
            }
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT", "Invalid SMS label length", false, null);
                throw new JPISException(-6001, "ISChangeVolBlockSize_MT: Invalid SMS label length");
            }

            //  Computing the size of volume recovery info

            short VolBlockHeader = 0;
            // The header length depends on the version: 112 bytes for 3.0 and 433 for 3.5 or 4.0.
            // Any other version leaves it at 0.
            if (Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else if ((Version.trim().equals("3.5")) || (Version.trim().equals("4.0")))
                VolBlockHeader = 433;
            //  Computing the SMS file path for read/write of volume block information

            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            // open mode for reading the volume block header
            SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);

            int SMSStat;
            // Version 2.0 skips the read and the write entirely, so the size stays unchanged.
            if (!Version.trim().equals("2.0"))
            {

                byte[] outData = new byte[VolBlockHeader];
                SMSStat = handleToSMS.ReadFile(SMSFile, outData);
                if (SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISChangeVolBlockSize_MT/ReadFile", handleToSMS.m_errStr, false, null);
                    throw new JPISException(SMSStat, new StringBuilder("ISChangeVolBlockSize_MT: ").append(handleToSMS.m_errStr).toString());
                }
                // Code to populate the struct from buffer
                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
                try
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version);
                } catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", new StringBuilder("Exception occured while preparing VolBlock info ").append(e.getMessage()).toString(), false, null, e);
                    throw new JPISException(-6012, new StringBuilder("ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info ").append(e.getMessage()).toString());
                }
                // Only the block size changes; every other decoded field is written back as read.
                VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;

                // open mode for writing the volume block header
                SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
                byte[] inData;
                try
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);
                    // The encoded header must be exactly VolBlockHeader bytes long, so the write
                    // replaces the header and nothing else.
                    if (Array.getLength(inData) != VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly", false, null);
                        throw new JPISException(-6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray :Recovery info data not build properly");
                    }
                } catch (IOException ISExcep)
                {
                    // This log and message leave out the IOException text, which goes to the log
                    // only as the attached exception.
                    CPISGeneral.ErrorLog_MT(3, -6012, "ISChangeVolBlockSize_MT", "Exception occured while preparing Recovery info data", false, null, ISExcep);
                    throw new JPISException(-6012, "ISChangeVolBlockSize_MT :Exception occured while preparing Recovery info data");
                }


                // The attributes were switched to write mode above; reusing the read-mode settings
                // would not write.
                SMSStat = handleToSMS.WriteFile(SMSFile, inData);
                if (SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISChangeVolBlockSize_MT/WriteFile", handleToSMS.m_errStr, false, null);
                    throw new JPISException(SMSStat, new StringBuilder("ISChangeVolBlockSize_MT/WriteFile ").append(handleToSMS.m_errStr).toString());
                }
            }
            return;

        }//try

        catch (Exception e)
        {
            // Every Exception from the try block lands here, including the JPISException thrown
            // above, so callers always receive code -1000. The earlier code survives only inside
            // the message text.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISChangeVolBlockSize_MT/Exception", e.getMessage(), false, null, e);
            message = new StringBuilder("ISChangeVolBlockSize_MT/Exception : ").append(e.getMessage()).toString();
            throw new JPISException(JtsCode, message);
        } catch (Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISChangeVolBlockSize_MT/Error", er.getMessage(), false, null, er);
            message = new StringBuilder("ISChangeVolBlockSize_MT/Error : ").append(er.getMessage()).toString();
            throw new JPISException(JtsCode, message);
        }
    }

}
