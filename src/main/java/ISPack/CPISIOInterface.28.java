package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;




/**
 * Static helpers that delete and create volume block image files, either on a remote SMS or
 * through a storage client chosen by SMS type.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
      /**
       * Deletes the image file of a volume block plus, for every entry in arrISDoc, two more files
       * named from the image path: "<path>_<docIndex>" and "<path>_<docIndex>.<ext>". Any failure
       * ends as a JPISException.
       */
      public static void ISDeleteVolBlock_MT ( short VolumeId, short HomeSite,
        int VolBlockId, String VolBlockPath, String SiteAdd, short PortId,
        short OldVolumeId, short DiskId, String Version, String CabinetName,
        short SMSType, JtsImgSrvr JtsIsrvr, JPDBISDoc[] arrISDoc ) throws JPISException
      {
	CSMSRqstr hRemoteSMS = null;
        String message = null;

	CSMSFileStruct SMSImgFile;
	JPDBString SMSLabel , SMSFilePath;
	JPDBString ImgFileName = new JPDBString();
        String strFileName;

	try {

		if ( !CPISGeneral.BuildImageFileName(
			VolumeId, VolBlockId, HomeSite, OldVolumeId,
			DiskId, Version, ImgFileName ))
		{
			CPISGeneral.ErrorLog_MT (3, -6001,
					"ISDeleteVolBlock_MT/BuildImageFileName",
					"Conversion failed while building Image File Name",
					false, null);

                        message = "ISDeleteVolBlock_MT/BuildImageFileName : " +
					 "Conversion failed while building Image File Name";
                        throw ( new JPISException ( -6001, message));
		}

		SMSLabel		= new JPDBString();
		SMSFilePath	= new JPDBString();

		int Stat = CPISGeneral.ProcessSMSPath (VolBlockPath, SMSLabel, SMSFilePath);
		if ( Stat != 0 ) {

			CPISGeneral.ErrorLog_MT (3, -6001,
					"ISDeleteVolBlock_MT/ProcessSMSPath",
					"Invalid SMS label length",
					false, null);

                        message = "ISDeleteVolBlock_MT/ProcessSMSPath : " +
					"Invalid SMS label length";

                        throw ( new JPISException ( -6001, message));
		}

		SMSFilePath.value	= SMSFilePath.value.concat ( ImgFileName.value );

		// SMS types up to 1 are served by the remote SMS directly, higher ones by a storage client
		if(SMSType <= 1){

			SMSImgFile		= new CSMSFileStruct();
			SMSImgFile.m_sFileName	= new String ( SMSFilePath.value );
			SMSImgFile.m_sVolName	= new String ( SMSLabel.value );

			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS_MT ( hRemoteSMS, SiteAdd, PortId, false, null);

			int SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
			if ( SMSStat != 0 ) {

				CPISGeneral.ErrorLog_MT ( 1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile",
							hRemoteSMS.m_errStr, false, null);

                        	message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null);

                        	throw ( new JPISException ( SMSStat, message));
			}

			// Each document owns two files, one without and one with its extension. Both must be
			// deleted, and the first failure stops the loop, so files of later documents remain.
			for(int j=0; j<arrISDoc.length; j++)
			{
				SMSImgFile		= new CSMSFileStruct();
				SMSImgFile.m_sFileName	= new String ( SMSFilePath.value + "_"
						+ arrISDoc[j].m_nDocIndex);
				SMSImgFile.m_sVolName	= new String ( SMSLabel.value );

				SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
				if ( SMSStat != 0 ) {

					CPISGeneral.ErrorLog_MT ( 1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile",
								hRemoteSMS.m_errStr, false, null);

					message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null);

					throw ( new JPISException ( SMSStat, message));
				}

				SMSImgFile		= new CSMSFileStruct();
				SMSImgFile.m_sFileName	= new String ( SMSFilePath.value + "_"
						+ arrISDoc[j].m_nDocIndex + "." + arrISDoc[j].m_strFileExt);
				SMSImgFile.m_sVolName	= new String ( SMSLabel.value );

				SMSStat = hRemoteSMS.DeleteFile_Comp(SMSImgFile);
				if ( SMSStat != 0 ) {

					CPISGeneral.ErrorLog_MT ( 1, SMSStat, "ISDeleteVolBlock_MT/DeleteFile",
								hRemoteSMS.m_errStr, false, null);

					message = "ISDeleteVolBlock_MT/DeleteFile : " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null);

					throw ( new JPISException ( SMSStat, message));
				}
			}

			ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);
		}else{
			// The storage client receives the cabinet-prefixed path with a trailing underscore, so
			// it can match the per-document names that follow that prefix.
			strFileName = CabinetName + "_" + SMSFilePath.value + "_";
			
			CPISClient client = CPISClient.get(SMSType);
			client.deleteVolBlock(SMSLabel.value, CabinetName, strFileName, HomeSite, 
							JtsIsrvr, VolumeId, VolBlockId);
			
			// Returns at once: no SMS connection was opened on this branch, so there is nothing to
			// disconnect.
			return;
		}
	}catch ( Exception e ) {

                int JtsCode = -1000;

                CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "ISDeleteVolBlock_MT/Exception",
                    e.getMessage(), false, null, e);

                message = "ISDeleteVolBlock_MT/Exception : " + e.getMessage();
		// Only the SMS branch sets hRemoteSMS, so the client branch skips the disconnect.
		if ( hRemoteSMS != null )
			ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);

                throw ( new JPISException ( JtsCode, message));

        }catch( Error er ) {

                int JtsCode = -1000;
                CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "ISDeleteVolBlock_MT/Error",
                    er.getMessage(), false, null, er);

                message = "ISDeleteVolBlock_MT/Error : " + er.getMessage();
		if ( hRemoteSMS != null )
			ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);

                throw ( new JPISException ( JtsCode, message));
        }
      }

      /**
       * Writes the recovery info header of a volume block to a remote SMS. Version "2.0" has no
       * header and writes nothing.
       */
      public static void ISCreateRemoteVolBlock_MT( short VolumeId, short RepSite,
          JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd,
          short PortId, int VolBlockId, String Version, boolean RepLogFlag,
          RandomAccessFile repLogFile  ) throws JPISException
      {
		CSMSRqstr hRemoteSMS = null;
        	String message = null;

		CSMSFileStruct SMSImgFile;
		JPDBString SMSLabel , SMSFilePath;
		JPDBString ImgFileName = new JPDBString();

        	try {

			// The replicated image is named from the replica site, with both old volume and disk
			// ids set to 0.
			if ( !CPISGeneral.BuildImageFileName(
					VolumeId, VolBlockId, RepSite, (short)0,
					(short)0, Version, ImgFileName ))
			{
				CPISGeneral.ErrorLog_MT (3, -6001,
					"ISCreateRemoteVolBlock_MT/BuildImageFileName",
					"Conversion failed while building Image File Name",
					RepLogFlag, repLogFile);

		                message = "ISCreateRemoteVolBlock_MT/BuildImageFileName : " +
						 "Conversion failed while building Image File Name";
		                throw ( new JPISException ( -6001, message));
			}

			SMSLabel	= new JPDBString();
			SMSFilePath	= new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath (RemoteVolBlockInfo.
				m_strDefVolumePath, SMSLabel, SMSFilePath);
			if ( Stat != 0 ) {

				CPISGeneral.ErrorLog_MT (3, -6001,
					"ISCreateRemoteVolBlock_MT/ProcessSMSPath",
					"Invalid SMS label length",	RepLogFlag, repLogFile);

		                message = "ISCreateRemoteVolBlock_MT/ProcessSMSPath : " +
					"Invalid SMS label length";

		                throw ( new JPISException ( -6001, message));
			}

			SMSFilePath.value	= SMSFilePath.value.concat ( ImgFileName.value );
			
			// expected size of the recovery info header for the store version
			short VolBlockHeader = 0;
			// Versions other than "3.0", "3.5", "4.0" and "2.0" keep a header size of 0. Unless
			// the converter returns an empty array for them, the length check below rejects them.
			if ( Version.trim ().equals ("3.0"))
				VolBlockHeader = 112;
			else if ( Version.trim ().equals ("3.5") || Version.trim ().equals ("4.0"))
				VolBlockHeader = 433;

			if( !Version.trim ().equals ("2.0") )
			{
				byte[] inData;

				try {
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray (RemoteVolBlockInfo, Version);

					// The converted header must match the fixed size for its version exactly (112
					// bytes for 3.0, 433 for 3.5 and 4.0), or nothing is written.
					if ( Array.getLength (inData) != VolBlockHeader )
					{
						CPISGeneral.ErrorLog_MT ( 3, -6001,
							"ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray",
							"Recovery info data not build properly",
							RepLogFlag, repLogFile);

		        		        message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : " +
							"Recovery info data not build properly";

						throw ( new JPISException ( -6001, message));
					}

				}catch (IOException ISExcep ) {

					CPISGeneral.ErrorLog_MT ( 3, -6012,
						"ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray",
						"Exception occured while building recovery info " + ISExcep.getMessage(),
						RepLogFlag, repLogFile, ISExcep);

	        		        message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : "+
	        				"Exception occured while building recovery info " + ISExcep.getMessage();

					throw ( new JPISException ( -6001, message));
				}

				SMSImgFile	= new CSMSFileStruct();
				// The file is created with the header size as the length of the data written.
				SMSImgFile.SetAllAttributes (SMSFilePath.value, SMSLabel.value,
					65536, 0 , VolBlockHeader);

				hRemoteSMS = new CSMSRqstr();
				ISConnectToRemoteSMS_MT ( hRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);

				int SMSStat = hRemoteSMS.WriteFile (SMSImgFile, inData);
				if ( SMSStat != 0 ) {

					String mess = new String ( hRemoteSMS.m_errStr );
		                        // The error text is copied before disconnecting so the message
		                        // survives the disconnect.
		                        ISDisconnectFromRemoteSMS (hRemoteSMS);

					CPISGeneral.ErrorLog_MT (1, SMSStat,
						"ISCreateRemoteVolBlock_MT/WriteFile", mess, RepLogFlag, repLogFile);

					throw ( new JPISException ( SMSStat, "ISCreateRemoteVolBlock_MT/WriteFile : " + mess ));
				}

				ISDisconnectFromRemoteSMS_MT (hRemoteSMS, RepLogFlag, repLogFile);
			}
		}catch ( Exception e ) {

	                int JtsCode = -1000;

	                CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "ISCreateRemoteVolBlock_MT/Exception",
	                    e.getMessage(), false, null, e);

	                message = "ISCreateRemoteVolBlock_MT/Exception : " + e.getMessage();
			if ( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);

	                throw ( new JPISException ( JtsCode, message));

	        }catch( Error er ) {

	                int JtsCode = -1000;
	                CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "ISCreateRemoteVolBlock_MT/Error",
	                    er.getMessage(), false, null, er);

	                message = "ISCreateRemoteVolBlock_MT/Error : " + er.getMessage();
			if ( hRemoteSMS != null )
				ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);

	                throw ( new JPISException ( JtsCode, message));
	        }
      }

      /**
       * Same as the overload above, but SMS types above 1 store the header through a storage
       * client instead of a remote SMS.
       */
      public static void ISCreateRemoteVolBlock_MT( short VolumeId, short RepSite,
          JPISRecoverVolBlock RemoteVolBlockInfo, String RemoteSiteAdd,
          short PortId, int VolBlockId, String Version, boolean RepLogFlag,
          RandomAccessFile repLogFile, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr) throws JPISException
      {
	CSMSRqstr hRemoteSMS = null;
        String message = null;

	CSMSFileStruct SMSImgFile;
	JPDBString SMSLabel , SMSFilePath;
	JPDBString ImgFileName = new JPDBString();

		// Always 0 here; it only forms the header file name suffix.
		int lWriteOffset;

		String strDestDocImageFileName ;
		String strDestDocHeaderFileName ;


        try {

		if ( !CPISGeneral.BuildImageFileName(
				VolumeId, VolBlockId, RepSite, (short)0,
				(short)0, Version, ImgFileName ))
		{
			CPISGeneral.ErrorLog_MT (3, -6001,
				"ISCreateRemoteVolBlock_MT/BuildImageFileName",
				"Conversion failed while building Image File Name",
				RepLogFlag, repLogFile);

                        message = "ISCreateRemoteVolBlock_MT/BuildImageFileName : " +
                                                 "Conversion failed while building Image File Name";
                        throw ( new JPISException ( -6001, message));
		}

		SMSLabel	= new JPDBString();
		SMSFilePath	= new JPDBString();

		int Stat = CPISGeneral.ProcessSMSPath (RemoteVolBlockInfo.
			m_strDefVolumePath, SMSLabel, SMSFilePath);
		if ( Stat != 0 ) {

			CPISGeneral.ErrorLog_MT (3, -6001,
				"ISCreateRemoteVolBlock_MT/ProcessSMSPath",
				"Invalid SMS label length",	RepLogFlag, repLogFile);

                        message = "ISCreateRemoteVolBlock_MT/ProcessSMSPath : " +
				"Invalid SMS label length";

                        throw ( new JPISException ( -6001, message));
		}

		SMSFilePath.value	= SMSFilePath.value.concat ( ImgFileName.value );

		// Guarded so the path string is built only when debug logging is on.
		if (CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("ISCreateRemoteVolBlock_MT : SMSFilePath.value = " + 
				SMSFilePath.value);

		// expected size of the recovery info header for the store version
		short VolBlockHeader = 0;
		if ( Version.trim ().equals ("3.0"))
			VolBlockHeader = 112;
		else if ( Version.trim ().equals ("3.5") || Version.trim ().equals ("4.0"))
			VolBlockHeader = 433;

		if ( !Version.trim ().equals ("2.0") )
		{
			byte[] inData;

			try {
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray (RemoteVolBlockInfo, Version);

				if ( Array.getLength (inData) != VolBlockHeader )
				{
					CPISGeneral.ErrorLog_MT ( 3, -6001,
						"ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly",
						RepLogFlag, repLogFile);

	        		        message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : " +
						"Recovery info data not build properly";

					throw ( new JPISException ( -6001, message));
				}

			}catch (IOException ISExcep ) {

				CPISGeneral.ErrorLog_MT ( 3, -6012,
					"ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray",
					"Exception occured while building recovery info " + ISExcep.getMessage(),
					RepLogFlag, repLogFile, ISExcep);

        		        message = "ISCreateRemoteVolBlock_MT/ConvertVolBlockInfoToByteArray : "+
        				"Exception occured while building recovery info " + ISExcep.getMessage();

				throw ( new JPISException ( -6001, message));
			}

			// Same split as the delete method: types up to 1 go to the remote SMS, higher ones to
			// a storage client.
			if ( SMSType > 1 )
			{
				lWriteOffset = 0;
				// The header name is "<cabinet>_<path>_0". For example, cabinet "C1" and path
				// "dir/img" give "C1_dir/img_0".
				strDestDocHeaderFileName = CabinetName + "_" + SMSFilePath.value +
					"_" + lWriteOffset;
				// A null image file name means only the header is stored, with no image body.
				strDestDocImageFileName = null;

				CPISClient client = CPISClient.get(SMSType);
				client.addDocument((String) null, RepSite, inData, strDestDocImageFileName,
					strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0, -1);
			}
			else
			{
				SMSImgFile	= new CSMSFileStruct();
				SMSImgFile.SetAllAttributes (SMSFilePath.value, SMSLabel.value,
					65536, 0 , VolBlockHeader);

				hRemoteSMS = new CSMSRqstr();
				ISConnectToRemoteSMS_MT ( hRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);

				int SMSStat = hRemoteSMS.WriteFile (SMSImgFile, inData);
				if ( SMSStat != 0 ) {

					String mess = new String ( hRemoteSMS.m_errStr );
		                        ISDisconnectFromRemoteSMS (hRemoteSMS);

					CPISGeneral.ErrorLog_MT (1, SMSStat,
						"ISCreateRemoteVolBlock_MT/WriteFile", mess, RepLogFlag, repLogFile);

					throw ( new JPISException ( SMSStat, "ISCreateRemoteVolBlock_MT/WriteFile : " + mess ));
				}

				ISDisconnectFromRemoteSMS_MT (hRemoteSMS, RepLogFlag, repLogFile);
			}
		}
	}catch ( Exception e ) {

                int JtsCode = -1000;

                CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "ISCreateRemoteVolBlock_MT/Exception",
                    e.getMessage(), false, null, e);

                message = "ISCreateRemoteVolBlock_MT/Exception : " + e.getMessage();
		if ( hRemoteSMS != null )
			ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);

                throw ( new JPISException ( JtsCode, message));

        }catch( Error er ) {

                int JtsCode = -1000;
                CPISGeneral.ErrorLog_MT ( -1000, JtsCode, "ISCreateRemoteVolBlock_MT/Error",
                    er.getMessage(), false, null, er);

                message = "ISCreateRemoteVolBlock_MT/Error : " + er.getMessage();
		if ( hRemoteSMS != null )
			ISDisconnectFromRemoteSMS_MT ( hRemoteSMS, false, null);

                throw ( new JPISException ( JtsCode, message));
        }
      }

}
