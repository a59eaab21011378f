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
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Static helpers that create a volume by writing its volume block header through SMS or, for
 * higher storage types, through the storage client.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode {

	/** --------------------------------------------------------------
     *  Method: ISCreateVolume_MT
     *
     *  Used to create a new volume on the local/remote site where the
     *  volume relies.
     *
     *  Input :  VolBlockInfo
	 *				- Recovery volume block instance(populated
	 *				  by caller)
     *           NewVolumeId
	 *				- Id of the volume being created
	 *			 HomeAdd
	 *				- Home Site Address
	 *			 HomePort
	 *				- Home Site Port
	 *			 Version
	 *				- IS Version
     *
     *  Output:   NONE
     -------------------------------------------------------- **/
    protected static void ISCreateVolume_MT( JPISRecoverVolBlock VolBlockInfo,
                                             short NewVolumeId,
                                             String HomeAdd,
                                             short HomePort,
                                             String Version
                                           ) throws JPISException
    {
        
        CSMSRqstr hRemote = null;
        String message = null;
        JPDBString ImgFileName = new JPDBString();
        
        try
        {
            //build the Image File Name
            if(!CPISGeneral.BuildImageFileName(NewVolumeId,0,VolBlockInfo.m_sHomeSite,(short)0,(short)0,Version,ImgFileName))
            {
                CPISGeneral.ErrorLog_MT(3,-6001,
                                        "ISCreateVolume_MT/BuildImageFileName","Conversion failed while building Image File Name",false ,null);
                message = "ISCreateVolume_MT/BuildImageFileName : Conversion failed while building Image File Name";
                throw new JPISException(-6001, message);

            }

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A nonzero status means the default volume path gave a bad label, and nothing is
			// written in that case.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
                CPISGeneral.ErrorLog_MT(3,-6001,
                                        "ISCreateVolume_MT/ProcessSMSPath","Invalid SMS label length",false ,null);
                message = "ISCreateVolume_MT/ProcessSMSPath : Invalid SMS label length";
                throw new JPISException(-6001, message);
			}
			// Append the image file name to the SMS path
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            //Size of the volume block header for the given version
            short VolBlockHeader = 0;
            // A header size is set only for 3.0 (112 bytes) and for 3.5 or 4.0 (433 bytes). Any
            // other version except 2.0 keeps 0, so the length check below rejects every non-empty
            // block.
            if(Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
                VolBlockHeader = 433;
            
            //if Version not equal to 2.0
            if(!Version.trim().equals("2.0"))
            {
                //Build the volume block data
                byte[] inData;
                try
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
                    // The converted block must be exactly the header size for its version. For
                    // example, a 3.5 block must be 433 bytes long, or the volume is not created.
                    if(Array.getLength(inData) != VolBlockHeader)
                    {   CPISGeneral.ErrorLog_MT(3,-6001,
                                        "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray","Recovery info data not build properly",false ,null);
                        message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly ";
                        throw new JPISException(-6001, message);
                    }

                }
                catch(IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(3,-6012,
                                                "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray","Exception occured while building recovery info " +
                                                ISExcep.getMessage(),false ,null,ISExcep);
                    message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info " +
                                ISExcep.getMessage();
                    throw new JPISException(-6012, message);
                }

                //Now write the data to the file
                CSMSFileStruct SMSImgFile = new CSMSFileStruct();
                // Only the header-sized block is written, at offset 0. The 65536 passed here is
                // not taken from the volume info.
                SMSImgFile.SetAllAttributes(SMSFilePath.value,
							SMSLabel.value,
							65536,
							0,
							VolBlockHeader);

                // The requester is created per call and connected just before the write, so no
                // connection is held when an earlier step fails.
                hRemote = new CSMSRqstr();

				//connect to the remote SMS before Write Attempt
				ISConnectToRemoteSMS_MT (hRemote, HomeAdd, HomePort, false, null);

                //now write the recovery data blocks to this image file
                int SMSStat  = hRemote.WriteFile(SMSImgFile, inData);
                
                // On a nonzero status, the SMS error text becomes the message and the status
                // becomes the exception code. The outer catch then replaces that code with -1000.
                if(SMSStat  != 0)
                {
                    CPISGeneral.ErrorLog_MT(1,SMSStat ,
                                            "ISCreateVolume_MT/WriteFile",hRemote.m_errStr,false ,null);
                    message = "ISCreateVolume_MT/WriteFile : " + hRemote.m_errStr;
                    ISDisconnectFromRemoteSMS_MT (hRemote,false,null);

                    throw new JPISException(SMSStat , message);
                }

				//now disconnect from the remote SMS after Write attempt
				ISDisconnectFromRemoteSMS_MT (hRemote,false,null);
            }

        }
        catch(Exception e)
        {
            // Every failure in the try, including the JPISException thrown above with -6001, -6012
            // or an SMS status, is caught here and rethrown with code -1000, so callers only ever
            // see -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode
 ,"ISCreateVolume_MT/Exception",e.getMessage(),false,null,e);
            message = "ISCreateVolume_MT/Exception : " + e.getMessage();
            // hRemote is set only just before the connect, so a failure before that point skips
            // the disconnect.
            if(hRemote != null)
                ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
            throw new JPISException(JtsCode, message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode
 ,"ISCreateVolume_MT/Error",er.getMessage(),false,null,er);
            message = "ISCreateVolume_MT/Error : " + er.getMessage();
            if(hRemote != null)
                ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
            throw new JPISException(JtsCode, message);
        }
    }//end of ISCreateVolume_MT(...)

	/** --------------------------------------------------------------
     *  Method: ISCreateVolume_MT
     *
     *  Used to create a new volume on the local/remote site where the
     *  volume relies.
     *
     *  Input :  VolBlockInfo
	 *				- Recovery volume block instance(populated
	 *				  by caller)
     *           NewVolumeId
	 *				- Id of the volume being created
	 *			 HomeAdd
	 *				- Home Site Address
	 *			 HomePort
	 *				- Home Site Port
	 *			 Version
	 *				- IS Version
	 *			 CabinetName
	 *				- Cabinet name used in the header file name
	 *			 SMSType
	 *				- Storage type; above 1 the storage client is used
	 *			 JtsIsrvr
	 *				- Image server passed to the storage client
     *
     *  Output:   NONE
	 -------------------------------------------------------- **/
	protected static void ISCreateVolume_MT(	JPISRecoverVolBlock VolBlockInfo,
												short NewVolumeId,
												String HomeAdd,
												short HomePort,
												String Version,
												String CabinetName,
												short  SMSType,
												JtsImgSrvr JtsIsrvr
											) throws JPISException
	{
		CSMSRqstr hRemote = null;
		String message = null;
		
		JPDBString ImgFileName = new JPDBString();
		
		try
		{
			//	Build the Image File Name
			if(!CPISGeneral.BuildImageFileName(NewVolumeId, 
											   0,
											   VolBlockInfo.m_sHomeSite,
											   (short)0,
											   (short)0,
											   Version,
											   ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
										"ISCreateVolume_MT/BuildImageFileName","Conversion failed while building Image File Name",false ,null);
				message = "ISCreateVolume_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}
			
			JPDBString SMSLabel    = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			int Stat = CPISGeneral.ProcessSMSPath(	VolBlockInfo.m_strDefVolumePath,
													SMSLabel,
													SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
										"ISCreateVolume_MT/ProcessSMSPath","Invalid SMS label length",false ,null);
				message = "ISCreateVolume_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			// Append the image file name to the SMS path
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			
			//Size of the volume block header for the given version
			short VolBlockHeader = 0;
			// The header sizes here must match the overload above: 112 for 3.0 and 433 for 3.5 or
			// 4.0. Any other version except 2.0 fails the length check.
			if(Version.trim().equals("3.0"))
				VolBlockHeader = 112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader = 433;
			
			//if Version not equal to 2.0
			if(!Version.trim().equals("2.0"))
			{
				//Build the volume block data
				byte[] inData;
				try
				{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlockInfo,Version);
					// The byte array must match the header size before it is sent to either SMS or
					// the storage client.
					if(Array.getLength(inData) != VolBlockHeader)
					{   CPISGeneral.ErrorLog_MT(3,-6001,
												"ISCreateVolume_MT/ConvertVolBlockInfoToByteArray","Recovery info data not build properly",false ,null);
						message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly ";
						throw new JPISException(-6001, message);
					}
				
				}
				catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(3,-6012,
												"ISCreateVolume_MT/ConvertVolBlockInfoToByteArray","Exception occured while building recovery info " +
												ISExcep.getMessage(),false ,null,ISExcep);
					message = "ISCreateVolume_MT/ConvertVolBlockInfoToByteArray : Exception occured while building recovery info " +
								ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
				
				
				// Storage types above 1 store the volume block through the storage client
				if (SMSType > 1) {
					
					// The offset is always 0 here, so every header name ends in "_0".
					int lWriteOffset = 0;
					
					// The header name joins the cabinet, the full SMS file path with the image
					// name and the offset. For example, cabinet "C" and path "L/F" give "C_L/F_0".
					// A null CabinetName becomes the text "null".
					String strDestDocHeaderFileName = CabinetName + 
													  "_" +
													  SMSFilePath.value +
													  "_" +
													  lWriteOffset;
					
					String strDestDocImageFileName	= null;
					
					// The client is looked up by SMSType. HomeAdd and HomePort are not used on
					// this path, and the image server is passed instead.
					CPISClient client = CPISClient.get(SMSType);
					
					// The image file name is passed as null, so only the header name identifies
					// the stored block.
					client.addDocument((String)null,
									   VolBlockInfo.m_sHomeSite,
									   inData,
									   strDestDocImageFileName,
									   strDestDocHeaderFileName,
									   SMSLabel.value,
									   CabinetName,
									   JtsIsrvr,
									   NewVolumeId,
									   0,
									   0,
									   -1
					);
				}
				else {
						
					//Now write the data to the file
					CSMSFileStruct SMSImgFile = new CSMSFileStruct();
					// These are the same attributes as the two-argument SMS path: label from the
					// volume path, 65536, offset 0 and the header size as length.
					SMSImgFile.SetAllAttributes(SMSFilePath.value,
								SMSLabel.value,
								65536,
								0,
								VolBlockHeader);
					hRemote = new CSMSRqstr();
					
					//connect to the remote SMS before Write Attempt
					ISConnectToRemoteSMS_MT(hRemote, HomeAdd, HomePort, false, null);
					
					//now write the recovery data blocks to this image file
					int SMSStat  = hRemote.WriteFile(SMSImgFile, inData);
					
					if(SMSStat  != 0)
					{
						CPISGeneral.ErrorLog_MT(1,SMSStat ,
												"ISCreateVolume_MT/WriteFile",hRemote.m_errStr,false ,null);
						message = "ISCreateVolume_MT/WriteFile : " + hRemote.m_errStr;
						ISDisconnectFromRemoteSMS_MT (hRemote,false,null);
					
						throw new JPISException(SMSStat , message);
					}
					
					//now disconnect from the remote SMS after Write attempt
					ISDisconnectFromRemoteSMS_MT (hRemote,false,null);
				}	
			}
			
		}// end try
		catch(Exception e)
		{
			// As in the overload above, any JPISException raised inside the try, including an SMS
			// status or -6001, is replaced here by code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode
						 ,"ISCreateVolume_MT/Exception",e.getMessage(),false,null,e);
			message = "ISCreateVolume_MT/Exception : " + e.getMessage();
			// hRemote stays null when the storage client path is taken, so a client failure never
			// triggers an SMS disconnect.
			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
			throw new JPISException(JtsCode, message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode
						 ,"ISCreateVolume_MT/Error",er.getMessage(),false,null,er);
			message = "ISCreateVolume_MT/Error : " + er.getMessage();
			if(hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote,false,null);
			throw new JPISException(JtsCode, message);
		}
	}//end of ISCreateVolume_MT(...)
}// end of CPISIOInterface
