package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Date;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISRecoverDoc;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import ISPack.ISUtil.JPISIsIndex;
import java.io.FileOutputStream;
import ISPack.ISUtil.JPISFileParams;
import Jdts.DataObject.JPDBShort;
import java.util.Vector;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISCabinetName;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import Jdts.Client.JtsImgSrvr;
import org.apache.commons.io.FileUtils;
import java.io.OutputStream;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import com.newgen.niplj.codec.jbig2.PdfUtils;
import com.newgen.niplj.codec.pdf.PDF;
import java.io.DataInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.io.UnsupportedEncodingException;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
	// No of retry for operation
	private static int NO_OF_RETRYS =5;

	//*****************************************************************************
	//	Function - ISRegisterSite()
	//	Purpose - Registers Recovery information for other Image Servers in SMS
	//	Parameters - 1. SiteInfo [ IN ] - Site information
	//	Note - Exception will occur, if any Registration call fails.
	//*****************************************************************************
	protected static void ISRegisterSite( JPISRecoverSite SiteInfo ) throws JPISException
	{
		byte[]	inData	=	null;
		CSMSRqstr hRemoteSMS = null;
		try
		{
			//Build recovery information byte array
			inData = CPISGeneral.ConvertSiteInfoToByteArray( SiteInfo, "4.0" );
			// These length calls only read the array. A null result from the conversion would
			// throw here rather than reach the SMS write.
			Array.getLength( inData );
			Array.getLength( inData );
		}
		//If Buffer allocation failed, return
		catch( IOException ISExcep )
		{
			CPISGeneral.ErrorLog( 3,-6012,"ISRegisterSite/ConvertSiteInfoToByteArray",
				"Exception occured while building recovery info "+ISExcep.getMessage() );
			throw CImageServer.oExcep;
		}
		JPDBString SiteString = new JPDBString();
		try
		{
			// The site id is converted into the string used to build the registration file name.
			// An index error during conversion is reported as -6001.
			CPISGeneral.ConvertTo36	// Check conversion
									(
										SiteInfo.m_sSiteId,
										SiteString
									);
		}
		//If invalid index is there return
		catch( ArrayIndexOutOfBoundsException e )
		{
			CPISGeneral.ErrorLog( 3,-6001,"ISRegisterSite/ConvertTo36",
				"Index out of range during parameter conversion for Image File" );
			throw CImageServer.oExcep;
		}

		//Build File name which are going to used for SMS call
		String RecFileName = new String( "Site"+SiteString.value+".Reg" );

		//Now do SMS call to write recovery information byte array

		//If no local SMS connection is set, use the global connection temporarily
		if(CImageServer.hSMS	==	null ) // Chk whether local or remote
		{
			ISConnectToSMS( SiteInfo.m_strSiteAddress, SiteInfo.m_sPortId); 	// Connect to SMS
			int SMSStat	=CImageServer.hSMS.SetSiterecoveryInfo( RecFileName, inData );

			if( SMSStat !=0 )
			{
				String mess = new String(CImageServer.hSMS.m_errStr);

				ISDisconnectFromSMS();

				CPISGeneral.ErrorLog(1,SMSStat,"ISRegisterSite/SetSiterecoveryInfo",
					                 mess );
				// The global handle must be nulled after disconnecting so the next call sees no
				// connection. This happens before the exception is thrown.
				CImageServer.hSMS = null;			// Set the global sms pointer to null for reuse
				throw CImageServer.oExcep;
			}
			ISDisconnectFromSMS();
			CImageServer.hSMS = null;			// Set the global sms pointer to null for reuse
		}
		else
		{
			// An existing global connection is left untouched, and a separate requester is used
			// for the target site instead.
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS( hRemoteSMS, SiteInfo.m_strSiteAddress, SiteInfo.m_sPortId);

			//Then call SetSiteRecoveryInfo
			int SMSStat = hRemoteSMS.SetSiterecoveryInfo( RecFileName, inData );

			if( SMSStat !=0 )
			{
				String mess = new String(hRemoteSMS.m_errStr);

				ISDisconnectFromRemoteSMS(hRemoteSMS);

				CPISGeneral.ErrorLog(1,SMSStat,"ISRegisterSite/SetSiterecoveryInfo",
					                 mess );
				hRemoteSMS = null;			// Set the remote sms pointer to null
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);

			hRemoteSMS = null;			// Set the remote sms pointer to null

		}
	}

	//*****************************************************************************
	//	Function - ISConnectToSMS()
	//	Purpose - Connect to SMS and Initialize the Sms connection structure with
	//            relevant informations
	//	Parameters - 1. SiteAddress [ IN ] - Site to which it should try to
	//                                               Connect
	//				 2. PortId [ IN] - Port number
	//	Note - Exception will occur, if any Registration call fails.
	//*****************************************************************************
	public static void ISConnectToSMS( String SiteAddress, short PortId ) throws JPISException
	{
			String tempStr =	"SMSAddress  "+SiteAddress.trim()+
					            " Port  "+PortId;

			// Only one global connection may exist at a time. A second connect is logged as -6016
			// and rejected rather than replacing the open handle.
			if( (CImageServer.hSMS) !=null )
			{
				CPISGeneral.ErrorLog(3,-6016,"ISConnectToSMS","Client already connected to SMS "+
														tempStr );
				throw CImageServer.oExcep;
			}

			//first create local SMS connection  if not already created
			CImageServer.hSMS	=	new CSMSRqstr();

			//Try to connect SMS
			int SMSStat =CImageServer.hSMS.Connect(	SiteAddress,
												PortId,
												CImageServer.ISEncoding,
												CImageServer.SMSTimeOut,
												CImageServer.SMS_READ_SLEEP_TIME,
												CImageServer.SMS_NO_OF_RETRYS,
												CImageServer.SMS_GENERATE_LOG);
			if( SMSStat !=0 )
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISConnectToSMS/Connect",
					             				CImageServer.hSMS.m_errStr+ tempStr );
				throw CImageServer.oExcep;
			}//end of if...

			Date now	=	new Date();
			CPISGeneral.ErrorLog(	6,
								0,
								"Panorama Image Server",
								"Connected with SMS ["+tempStr+"] on "+now );

	}

	//*****************************************************************************
	//	Function - ISDisconnectFromSMS()
	//	Purpose - Disconnect from SMS
	//	Parameters - Nothing
	//	Note - Exception will occur, if any Registration call fails.
	//*****************************************************************************
	public static void ISDisconnectFromSMS() throws JPISException
	{

			// Disconnecting twice is an error (-6017), not a no-op.
			if( CImageServer.hSMS == null )
			{
				CPISGeneral.ErrorLog(3,-6017,"ISDisconnectFromSMS","Already disconnected from SMS");
				throw CImageServer.oExcep;
			}

			//Try to Disconnect to SMS 
			int SMSStat	=CImageServer.hSMS.Disconnect();

			if( SMSStat !=0 )
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISDisconnectFromSMS/Disconnect",
						             				CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
			// The global handle is cleared only after a successful Disconnect. On failure it keeps
			// the old handle.
			CImageServer.hSMS = null;	// Set the global sms to null
			Date now	=	new Date();
			CPISGeneral.ErrorLog(	6,
								0,
								"Panorama Image Server",
								"Disconnected From SMS on "+now );

	}

	//*****************************************************************************
	//	Function - ISConnectToRemoteSMS()
	//	Purpose - Connects remote SMS
	//	Parameters - 1. hRemote [ IN ] - SMS object to connect
	//				 2. SiteAddress [ IN ] - SMS address where connection to be done
	//				 3. PortId [ IN ] - Port number
	//	Note - Exception will occur, if any Registration call fails.
	//*****************************************************************************
	public synchronized static void ISConnectToRemoteSMS( CSMSRqstr hRemote, String SiteAddress, short PortId ) throws JPISException
	{
		// The address is trimmed only for the log text. Connect receives it as passed.
		String tempStr =	"SMSAddress  "+SiteAddress.trim()+
							" Port  "+PortId;
		int SMSStat =hRemote.Connect( SiteAddress,
												PortId,
												CImageServer.ISEncoding,
												CImageServer.SMSTimeOut,
												CImageServer.SMS_READ_SLEEP_TIME,
												CImageServer.SMS_NO_OF_RETRYS,
												CImageServer.SMS_GENERATE_LOG );
		if( SMSStat !=0 )
		{
			CPISGeneral.ErrorLog(1,SMSStat,"ISConnectToRemoteSMS/Connect",
					             				hRemote.m_errStr+" "+tempStr );
			throw CImageServer.oExcep;
		}
		CPISGeneral.ErrorLog(	6,
								0,
								"",
								"Connected with SMS ["+tempStr+"] " );
	}

	//*****************************************************************************
	//	Function - ISDisconnectFromRemoteSMS()
	//	Purpose - Disconnect remote SMS
	//	Parameters - 1. hRemote [ IN ] - SMS object
	//	Note - Exception will occur, if any Registration call fails.
	//*****************************************************************************
	public synchronized static void ISDisconnectFromRemoteSMS( CSMSRqstr hRemote ) throws JPISException
	{
		// A null requester is treated as already disconnected (-6017).
		if( hRemote == null )
		{
			CPISGeneral.ErrorLog(3,-6017,"ISDisconnectFromRemoteSMS",
				                 "Already disconnected from Remote SMS" );
			throw CImageServer.oExcep;
		}
		int SMSStat =hRemote.Disconnect();
		if( SMSStat !=0 )
		{
			CPISGeneral.ErrorLog(1,SMSStat,"ISDisconnectFromRemoteSMS/Disconnect",
					             				hRemote.m_errStr );
			throw CImageServer.oExcep;
		}
		// This only clears the parameter copy. The caller's reference is unchanged, so callers
		// null their own variable.
		hRemote = null;	// Set the Remote sms to null pointer
		return;
	}

	//*****************************************************************************
	//	Function - ISCreateVolume()
	//	Purpose - Creates a new volume by built information received from Application
	//	Parameters - 1. VolBlockInfo [ IN ] - Volume block information
	//				 2. NewVolumeId [ IN ] - Volume Id
	//				 3. HomeAdd [ IN ] - Site address of the home site
	//				 4. HomePort [ IN ] - Port number of the PIS running at
	//                                       home site
	//				 5. Version [ IN ] - Version of AM calling to PIS
	//	Note - Exception will occur, if any Call fails.
	//*****************************************************************************
	protected static void ISCreateVolume(	JPISRecoverVolBlock	VolBlockInfo,
											short				NewVolumeId,
											String				HomeAdd,
											short				HomePort,
											String				Version 	) throws JPISException
	{
		CSMSRqstr	hRemote	=	null;

		//To whom it should talk to! 
		short ClientSite =	CImageServer.oClientSite.getClientSite();
		// Here a site id of 0 also counts as not connected, unlike the "< 0" checks in the other
		// methods.
		if( ClientSite <=0 ) 								  // Client is not connected to SMS
		{
			CPISGeneral.ErrorLog(3,-6013,"ISCreateVolume","Client not connected to SMS" );
			throw CImageServer.oExcep;
		}
		//Since we have to create image file build the Image File information. So that
		//we can get an image file name
		JPDBString ImgFileName	= new JPDBString();

		// A new volume uses block id 0 and zero old-volume and disk ids, so the name is derived
		// from the volume id, home site and version.
		if( !CPISGeneral.BuildImageFileName( NewVolumeId,
											0,
											VolBlockInfo.m_sHomeSite,
											(short)0,
											(short)0,
											Version,
											ImgFileName )
		)
		{
			CPISGeneral.ErrorLog(3,-6001,"ISCreateVolume/BuildImageFileName",
				                 "Conversion failed while building Image File Name" );
			throw CImageServer.oExcep;
		}

		//Get the SMS file information for creating SMS file
		JPDBString SMSLabel		 =	new JPDBString();
		JPDBString SMSFilePath =	new JPDBString();

		// The default volume path is split into an SMS label and a directory path. Any non-zero
		// status is reported as a bad label length.
		int	Stat = CPISGeneral.ProcessSMSPath( VolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath );

		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISCreateVolume/ProcessSMSPath",
					             "Invalid SMS label length"	 );
			throw CImageServer.oExcep;
		}

		//Complete SMS file information by adding the Image file name to SMSPath
		SMSFilePath.value	=	SMSFilePath.value.concat( ImgFileName.value );

		//Header size of the volume block depends on the Version sent from caller
		short VolBlockHeader	=	0;
		if( Version.trim().equals("3.0") )
			VolBlockHeader	=	112;
		else if( Version.trim().equals("3.5") || Version.trim().equals("4.0") )
			VolBlockHeader	=	433;
			

		//Do write to sms if the version of AM is not 2.0

		if( !Version.trim().equals("2.0") )
		{
			//convert received volume block information to byte array
			try
			{
				byte[] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlockInfo,Version );
  				// The version-based header size must equal the serialized length. For "2.0" this
  				// branch is skipped, and for any version other than "3.0", "3.5" or "4.0" the header
  				// stays 0, so only an empty array passes.
  				if( Array.getLength( inData ) != VolBlockHeader )
				{
					CPISGeneral.ErrorLog(3,-6001,"ISCreateVolume/ConvertVolBlockInfoToByteArray",
							             "Recovery info data not build properly" );
					throw CImageServer.oExcep;
				}//end if...

				//We have vol block info in byte format which we are going to write
				//using SMS

				//Check whether the home site is self or other and call the
				//appropriate WriteFile()
				CSMSFileStruct SMSImgFile	=	new	CSMSFileStruct();
				// The header size passed here must match inData's length, which the check above
				// guarantees before the write.
				SMSImgFile.SetAllAttributes(	SMSFilePath.value,
												SMSLabel.value,
												65536,
												0,
												VolBlockHeader );

				//Create Image file in Home site
				if( VolBlockInfo.m_sHomeSite	==	ClientSite )//If home site is self
				{
					// When the home site is this client, the existing global connection is used,
					// so CImageServer.hSMS must already be connected.
					int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile,inData);

					if( SMSStat !=0 )
					{
						CPISGeneral.ErrorLog(1,SMSStat,"ISCreateVolume/WriteFile",
							                 CImageServer.hSMS.m_errStr );
						throw CImageServer.oExcep;
					}
				}
				//Else Write through Remote SMS 
				else
				{
					// A short-lived connection to the home site is opened just for this write and
					// closed after it succeeds.
					hRemote	=	new	CSMSRqstr();

					//Connect to home site for creating image file 
					ISConnectToRemoteSMS(hRemote,HomeAdd,HomePort);


					//Call WriteFile to create file in remote site
					int SMSStat = hRemote.WriteFile(SMSImgFile,inData);

					if( SMSStat !=0 )
					{
						CPISGeneral.ErrorLog(1,SMSStat,"ISCreateVolume/WriteFile",
							                 hRemote.m_errStr );
						// On a failed remote write the connection is not closed before throwing.
						throw CImageServer.oExcep;
					}
					ISDisconnectFromRemoteSMS(hRemote);
				}
			}
			//If Buffer allocation failed, return
			catch( IOException ISExcep )
			{
				CPISGeneral.ErrorLog(3,-6012,"ISCreateVolume/ConvertVolBlockInfoToByteArray",
					                  "Exception occured while building recovery info "+ISExcep.getMessage() );
				throw CImageServer.oExcep;
			}
		}
	}


	//*****************************************************************************
	//	Function - ISCreateRemoteVolBlock()
	//	Purpose - Create Remote volume block Image file
	//	Parameters - 1. VolumeId [ IN ] - Volume Id
	//				 2. RepSite [ IN ] - Site id where block to be created
	//				 3. RemoteVolBlockInfo [ IN ] - Volume information
	//				 4. RemoteSiteAdd [ IN ] - Site address of the remote site
	//				 5. PortId [ IN ] - Port number of the PIS running at remote site
	//				 6. VolBlockId [ IN ] - Volume block Id
	//				 7. Version [ IN ] - Version of AM calling to PIS
	//	Note - Exception will occur, if any Call fails.
	//*****************************************************************************
	public static void ISCreateRemoteVolBlock(	short	VolumeId,
												short	RepSite,
												JPISRecoverVolBlock	RemoteVolBlockInfo,
												String	RemoteSiteAdd,
												short	PortId,
												int		VolBlockId,
												String	Version) throws JPISException
	{
		CSMSRqstr	hRemoteSMS	=	null;

		JPDBString ImgFileName	=	new JPDBString();

		//Build the image file name for the volume block
		if( !CPISGeneral.BuildImageFileName(	VolumeId,
												VolBlockId,
												RepSite,
												(short)0,
												(short)0,
												Version,
												ImgFileName )
		)
		{
			CPISGeneral.ErrorLog(3,-6001,"ISCreateRemoteVolBlock/BuildImageFileName",
				                 "Conversion failed while building Image File Name" );
			throw CImageServer.oExcep;
		}
		//After build	image file name, build the SMS file name
		JPDBString SMSLabel		 =	new JPDBString();
		JPDBString SMSFilePath =	new JPDBString();
		int	Stat = CPISGeneral.ProcessSMSPath(	RemoteVolBlockInfo.m_strDefVolumePath,
												SMSLabel,
												SMSFilePath );
		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISCreateRemoteVolBlock/ProcessSMSPath",
				                 "Invalid SMS label length"	 );
			throw CImageServer.oExcep;
		}

		//Complete SMS file information by adding the Image file name to file path
		SMSFilePath.value	=	SMSFilePath.value.concat( ImgFileName.value );

		//Based on the AM version do write the Vol Block info to files
		if( !Version.trim().equals("2.0") )
		{
			//Header size of the volume block depends on the Version sent from caller
			short VolBlockHeader	=	0;
			if( Version.trim().equals("3.0") )
				VolBlockHeader	=	112;
			else if( Version.trim().equals("3.5") || Version.trim().equals("4.0") )
				VolBlockHeader	=	433;

			//convert received vol block information to byte array and prepare to write
			//to the remote site
			try
			{
				byte[] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( RemoteVolBlockInfo,Version );
  				// The serialized block must be exactly VolBlockHeader bytes, 112 for "3.0" and 433
  				// for "3.5" and "4.0". Any other version leaves the header at 0, so a non-empty array is
  				// rejected here.
  				if( Array.getLength( inData ) != VolBlockHeader )
				{
					CPISGeneral.ErrorLog(3,-6001,"ISCreateRemoteVolBlock/ConvertVolBlockInfoToByteArray",
						                 "Recovery info data not build properly" );
					throw CImageServer.oExcep;
				}//end if...

				//We have vol block info in byte format which we are going to write
				//using SMS

				//Prepare SMS file structure for calling Write()
				CSMSFileStruct SMSImgFile	=	new	CSMSFileStruct();

				SMSImgFile.SetAllAttributes(	SMSFilePath.value,
												SMSLabel.value,
												65536,
												0,
												VolBlockHeader );

				// The client site is read only after the payload is built, so conversion errors
				// take priority over a missing connection.
				short ClientSite =	CImageServer.oClientSite.getClientSite();

				//If Client is not connected to SMS throw
				if( ClientSite < 0 )
				{
					CPISGeneral.ErrorLog(3,-6013,"ISCreateRemoteVolBlock",
						                 "Client not connected to SMS" );
					throw CImageServer.oExcep;
				}

				// A replica on another site is written through its own short-lived connection. A
				// replica on this site uses the global connection.
				if( ClientSite !=	RepSite ) //If client and replica site are not same
				{
					hRemoteSMS	=	new CSMSRqstr(); //Create Remote SMS
					//Connect to replica site for creating image file
					ISConnectToRemoteSMS(hRemoteSMS,RemoteSiteAdd,PortId);

					//Call WriteFile to create file in remote site
					int SMSStat = hRemoteSMS.WriteFile(SMSImgFile,inData);
					if( SMSStat !=0 )
					{
						// The error text is copied before disconnecting so the message logged is
						// the one from the failed write.
						String mess = new String( hRemoteSMS.m_errStr );

						ISDisconnectFromRemoteSMS(hRemoteSMS);

						CPISGeneral.ErrorLog(1,SMSStat,"ISCreateRemoteVolBlock/WriteFile",
							                 mess );
						throw CImageServer.oExcep;
					}
					ISDisconnectFromRemoteSMS(hRemoteSMS);
				}
				else	// Implies client and replica site are same
				{
					int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile,inData);

					if( SMSStat !=0 )
					{
						CPISGeneral.ErrorLog(1,SMSStat,"ISCreateRemoteVolBlock/WriteFile",
							                 CImageServer.hSMS.m_errStr );
						throw CImageServer.oExcep;
					}
				}
			}
			//If Buffer allocation failed, return
			catch( IOException ISExcep )
			{
				CPISGeneral.ErrorLog(3,-6012,"ISCreateRemoteVolBlock/ConvertVolBlockInfoToByteArray",
					                  "Exception occured while building recovery info "+ISExcep.getMessage() );
				throw CImageServer.oExcep;
			}
		}//end if..
	}

	//*****************************************************************************
	//	Function - ISDeleteRemoteVolBlock()
	//	Purpose - Delete Remote volume block of the volume.
	//	Parameters - 1. ReplicaSite [ IN ] - Remote site ID
	//				 2. ReplicaSiteAdd [ IN ] - Remote site address
	//				 3. ReplicaPortId [ IN ] - Port number of remote site
	//				 4. VolBlockPath [ IN ] - Replica SMS path
	//				 5. VolBlockId [ IN ] - VolBlockId
	//	Note - Exception will occur, if any operation fails.
	//*****************************************************************************
	protected static void ISDeleteRemoteVolBlock(	short	VolumeId,
													short	ReplicaSite,
													String	ReplicaSiteAdd,
													short	ReplicaPortId,
													String	VolBlockPath,
													int		VolBlockId,
													short	OldVolumeId,
													short	DiskId,
													String	Version )	throws JPISException
	{
		// The requester is created up front even though it is only used when the replica is on
		// another site.
		CSMSRqstr hRemoteSMS	=	new	CSMSRqstr();

		// Build the image file name
		JPDBString ImgFileName = new JPDBString();
		if	(	!CPISGeneral.BuildImageFileName
					(
						VolumeId,
						VolBlockId,
						ReplicaSite,
						OldVolumeId,
						DiskId,
						Version,
						ImgFileName
					)
		)
		{
			CPISGeneral.ErrorLog
									(
										3,
										-6001,
										"ISDeleteRemoteVolBlock/BuildImageFileName",
										"Conversion failed while building Image File Name"
									);
			throw CImageServer.oExcep;
		}
		//Get the SMS file information
		JPDBString SMSLabel		 =	new JPDBString();
		JPDBString SMSFilePath =	new JPDBString();

		int	Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );

		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISDeleteRemoteVolBlock/ProcessSMSPath",
				                 "Invalid SMS label length"	 );
			throw CImageServer.oExcep;
		}

		//Complete SMS file information by adding the Image file name to file path
		SMSFilePath.value	=	SMSFilePath.value.concat( ImgFileName.value );

		//Prepare SMS file structure for calling DeleteFile()
		CSMSFileStruct SMSImgFile	=	new	CSMSFileStruct();
		// For a delete only the file name and volume label are set. No size or header attributes
		// are needed.
		SMSImgFile.m_sFileName	=	new String( SMSFilePath.value );
		SMSImgFile.m_sVolName		=	new String( SMSLabel.value); 

		//Check client connection
		short ClientSite =	CImageServer.oClientSite.getClientSite();

		if( ClientSite < 0 )
		{
			CPISGeneral.ErrorLog	(
										3,
										-6013,
										"ISDeleteRemoteVolBlock",
										"Client not connected to SMS"
										);
			throw CImageServer.oExcep;
		}

		// Check whether self is the replica site and call accordingly
		if( ClientSite	!=	ReplicaSite ) //If client and replica site are not same
		{
			//Connect to remote site 
			ISConnectToRemoteSMS(hRemoteSMS,ReplicaSiteAdd,ReplicaPortId);

			//Call DeleteFile to delete file from remote site
			int SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);

			if( SMSStat !=0 )
			{
				String mess = new String( hRemoteSMS.m_errStr );
				ISDisconnectFromRemoteSMS(hRemoteSMS);

				CPISGeneral.ErrorLog(1,SMSStat,"ISDeleteteRemoteVolBlock/DeleteFile",
					                 mess );
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		else	// Implies client and replica site are same
		{
			int SMSStat = CImageServer.hSMS.DeleteFile(SMSImgFile);

			if( SMSStat !=0 )
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISDeleteteRemoteVolBlock/DeleteFile",
					                 CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
		}
	}

	//*****************************************************************************
	//	Function - ISDeleteVolBlock()
	//	Purpose - Delete Volume block of the volume.
	//	Parameters - 1. VolumeId [ IN ] - Volume ID
	//				 2. HomeSite [ IN ] - Home site ID
	//				 3. VolBlockId [ IN ] - Block Id
	//				 4. VolBlockPath [ IN ] - SMS path of the volume block
	//				 5. SiteAdd [ IN ] - Site address of home site
	//				 6. PortId [ IN ] - Port number of home site
	//	Note - Exception will occur, if any operation fails.
	//*****************************************************************************
	protected static void ISDeleteVolBlock
							(
								short	VolumeId,
								short	HomeSite,
								int		VolBlockId,
								String	VolBlockPath,
								String	SiteAdd,
								short	PortId,
								short	OldVolumeId,
								short	DiskId,
								String	Version
							)	throws JPISException
	{
		CSMSRqstr	hRemoteSMS	=	null;

		// Build the image file name
		JPDBString ImgFileName = new JPDBString();
		if	(	!CPISGeneral.BuildImageFileName
					(
						VolumeId,
						VolBlockId,
						HomeSite,
						OldVolumeId,
						DiskId,
						Version,
						ImgFileName
					)
		)
		{
			CPISGeneral.ErrorLog
									(
										3,
										-6001,
										"ISDeleteVolBlock/BuildImageFileName",
										"Conversion failed while building Image File Name"
									);
			throw CImageServer.oExcep;
		}
		//Get the SMS file information
		JPDBString SMSLabel		 =	new JPDBString();
		JPDBString SMSFilePath =	new JPDBString();

		int	Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );

		if( Stat != 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"ISDeleteVolBlock/ProcessSMSPath",
				                 "Invalid SMS label length"	 );
			throw CImageServer.oExcep;
		}

		//Complete SMS file information by adding the Image file name to file path
		SMSFilePath.value	=	SMSFilePath.value.concat( ImgFileName.value );

		//Prepare SMS file structure for calling DeleteFile()
		CSMSFileStruct SMSImgFile	=	new	CSMSFileStruct();
		SMSImgFile.m_sFileName	=	new String( SMSFilePath.value );
		SMSImgFile.m_sVolName		=	new String( SMSLabel.value);

		//Check client connection
		short ClientSite =	CImageServer.oClientSite.getClientSite();

		if( ClientSite < 0 )
		{
			CPISGeneral.ErrorLog	(
										3,
										-6013,
										"ISDeleteVolBlock",
										"Client not connected to SMS"
									);
			throw CImageServer.oExcep;
		}

		// Check whether self is the client and home site and call accordingly
		if( HomeSite	==	ClientSite) //If home site is self
		{
			//Call DeleteFile to delete file from local site 
			int SMSStat = CImageServer.hSMS.DeleteFile(SMSImgFile);

			if( SMSStat !=0 )
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISDeleteteVolBlock/DeleteFile",
					             	 CImageServer.hSMS.m_errStr );
				throw CImageServer.oExcep;
			}
		}
		else
		{

			hRemoteSMS	=	new CSMSRqstr();
			//Connect to home site for deleting image file 
			ISConnectToRemoteSMS(hRemoteSMS,SiteAdd,PortId);

			//Call DeleteFile to delete file from remote site
			int SMSStat = hRemoteSMS.DeleteFile(SMSImgFile);

			if( SMSStat !=0 )
			{
				String mess = new String( hRemoteSMS.m_errStr );
				// The full file path is added to the logged error so a failed remote delete can be
				// traced to the file.
				mess = mess +" "+SMSImgFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);

				CPISGeneral.ErrorLog(1,SMSStat,"ISDeleteteVolBlock/DeleteFile",
					                 mess );
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
	}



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
		// The header size depends on the version: 112 bytes for 3.0, 433 for 3.5 and 4.0, and 0 otherwise.
		// The same value must be passed as VolBlockHeader to the compact and move routines.
		if (Version.trim().equals("3.0")) {
			VolBlockHeader = 112;
		} else if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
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


    /**
     * Copies a document file into a volume block at DocOffset, with its recovery record in front
     * of it. The method is synchronized on the class, so only one add runs at a time. Any failure
     * is logged and then CImageServer.oExcep is thrown.
     */
    protected static synchronized void ISAddDoc(
            short VolumeId,
            short HomeSite,
            int VolBlockId,
            String VolBlockPath,
            JPISRecoverDoc DocInfo,
            JPDBRecoverDocData DocDBInfo,
            String FileName,
            int DocOffset,
            String HomeAdd,
            short HomePort,
        	String Version
    ) throws JPISException 
    {
        boolean bFlag=false; // boolean flag here
        int Stat;            // Return state flag here
        CSMSRqstr hRemoteSMS=null;
        
        JPDBString ImgFileName= new JPDBString();
    	// The image file name is built from the volume, block, site and version, with both extra
    	// fields set to 0.
    	bFlag=CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,(short)0,(short)0,Version,ImgFileName);
    	if(!bFlag)
        {
        	CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/BuildImageFileName","Conversion failed while building Image File Name");
        	throw CImageServer.oExcep;
      	}
        
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        
        Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
        {
        	CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ProcessSMSPath","Invalid SMS label length");
        	throw CImageServer.oExcep;
        }
        
        // The image file name is appended to the directory part of VolBlockPath to give the full
        // SMS path.
        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

        short ClientSite=CImageServer.oClientSite.getClientSite();
        
        // A negative client site means there is no SMS connection, so nothing is written.
        if(ClientSite<0) 
        {
        	CPISGeneral.ErrorLog(3,-6013,"ISAddDoc","Client not connected to SMS");
        	throw CImageServer.oExcep;
        }
        
        int lWriteOffset=DocOffset; 
        		    // Start with offset of document
        int lDocSize=DocInfo.m_nDocSize;
        // Every document is stored behind a fixed 965-byte recovery block; the array from
        // ConvertRecoveryInfoToByteArray must be exactly this long.
        int lRecoverSize=965;
        int lReadSize=lDocSize + lRecoverSize;
        // Expected end of the document in the volume block: DocOffset 1000 with a 5000-byte file
        // gives 1000 + 5000 + 965 = 6965.
        int lExpandSize=lWriteOffset+lDocSize+lRecoverSize;
        byte [ ] recData;
        try 
        {
		    recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
		    if( Array.getLength(recData) != lRecoverSize )
		    {
		        CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ConvertRecoveryInfoToByteArray","Recovery info data not build properly");
		    	throw CImageServer.oExcep;
		    }
	    } 
        catch (IOException ISExcep)
        {
	    	CPISGeneral.ErrorLog(3,-6012,"ISAddDoc/ConvertRecoveryInfoToByteArray","Exception occured while building recovery info " + ISExcep.getMessage());
	    	throw CImageServer.oExcep;			
	    }
	    catch(NullPointerException e)
	    {
	    	CPISGeneral.ErrorLog(3,-6020, "ISAddDoc/ConvertRecoveryInfoToByteArray","Null values while parsing recovery info");
	    	throw CImageServer.oExcep;			
        }
        // Create an I/P Stream

        File hFile = new File(FileName);
        FileInputStream freadStream;
        try {
        	freadStream = new FileInputStream(hFile);
        	
        }
        catch( FileNotFoundException ISExcep)
        {
        	CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","File not found " + ISExcep.getMessage());
        	throw CImageServer.oExcep;
        }
        // The length stored in DocInfo must match the file on disk, so every byte copied is
        // counted against m_nDocSize.
        if( lDocSize != hFile.length())
        {
        	CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Size of File to be added has been changed during operation");
        	throw CImageServer.oExcep;
        }
        // Build File and Set its Attributes
        CSMSFileStruct SMSFile=new CSMSFileStruct();
        // Path and label must be set before any WriteFile; each write changes only m_nOffset and
        // m_nSize.
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
        
        // A document whose home site is this client is written through the shared
        // CImageServer.hSMS; any other site gets its own connection to HomeAdd:HomePort.
        if( ClientSite==HomeSite )
        {
        	// Document data goes after the recovery info block
        	lWriteOffset += lRecoverSize;
        	// Whole blocks of 634880 bytes are copied in turn; a 1,500,000-byte document gives two
        	// full blocks and a 230,240-byte tail.
        	while(lDocSize >=634880)
            {
	            try 
	            {
	    			byte[] inData = new byte[634880];
	    			int lStat = readDataFromFile(freadStream,inData);
	    			// A short read fails the whole add at once, so no partial block ever reaches
	    			// the volume.
	    			if(lStat!=634880)
	    			{
	    				CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
	    				freadStream.close();
	    				throw CImageServer.oExcep;
	    			}
	    			SMSFile.m_nOffset=lWriteOffset;
					SMSFile.m_nSize=634880;
					int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if(SMSStat!=0)
					{
						CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr); 
						freadStream.close();
						throw CImageServer.oExcep;
					}
					lWriteOffset = lWriteOffset+634880;
					lDocSize=lDocSize-634880;
	    		}
	    		catch(IOException ISExcep)
	    		{
	    			CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
	    			throw CImageServer.oExcep;
	    		}	
	    	}
                    
			// Only the remainder after the full blocks is copied here; a size that is an exact
			// multiple of 634880 leaves zero and skips this step.
			if(lDocSize > 0 && lDocSize < 634880 )
			{
            	byte[] inData = new byte[lDocSize];
            	try 
	            {
            		int lStat = readDataFromFile(freadStream,inData);
            		if(lStat!=lDocSize)
            		{
            			CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
            			freadStream.close();
            			throw CImageServer.oExcep;
            		}
            		SMSFile.m_nOffset=lWriteOffset;
            		SMSFile.m_nSize=lDocSize;
            		int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if(SMSStat!=0)
					{
						CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr); 
						freadStream.close();
						throw CImageServer.oExcep;
					}
	            }
	            catch(IOException ISExcep)
	    		{
	    			CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
	            	throw CImageServer.oExcep;
		    	}	
			}
			
            // The recovery block is written last, at DocOffset itself, ahead of the document data
            // that now sits at DocOffset + 965.
            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
			if(SMSStat!=0)
			{
				CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr); 
				throw CImageServer.oExcep;
			}
        }
        else 
        {	    	
        	hRemoteSMS = new CSMSRqstr();
        	ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
            // The remote path uses the same layout as the local one, with data starting 965 bytes
            // past DocOffset.
            lWriteOffset += lRecoverSize;
 		    while(lDocSize >=634880)
		    {
	    		try 
	    		{
	    			byte[] inData = new byte[634880];
	    			int lStat = readDataFromFile(freadStream,inData);
	    			if(lStat!=634880)
	    			{
	    				// The remote connection is closed before each error is thrown, so none is
	    				// left open after a failure.
	    				ISDisconnectFromRemoteSMS(hRemoteSMS);
	    				CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
	    				freadStream.close();
	    				throw CImageServer.oExcep;
	    			}
	    			SMSFile.m_nOffset=lWriteOffset;
					SMSFile.m_nSize=634880;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if(SMSStat!=0)
					{
						// Remote write errors add the target file name to the SMS error text.
						String mess = new String(hRemoteSMS.m_errStr);
						mess += " " + SMSFile.m_sFileName; 
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",mess); 
						freadStream.close();
						throw CImageServer.oExcep;
					}
					lWriteOffset = lWriteOffset+634880;
					lDocSize=lDocSize-634880;
	    		}
	    		catch(IOException ISExcep)
	    		{
	    			ISDisconnectFromRemoteSMS(hRemoteSMS);
	    			CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
	    			throw CImageServer.oExcep;
	    		}	
	    	}
                    
			if(lDocSize > 0 && lDocSize < 634880 )
			{
            	byte[] inData = new byte[lDocSize];
            	try 
            	{
            		int lStat = readDataFromFile(freadStream,inData);
            		if(lStat!=lDocSize)
            		{
            			ISDisconnectFromRemoteSMS(hRemoteSMS);
            			CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
            			freadStream.close();
            			throw CImageServer.oExcep;
            		}
            		SMSFile.m_nOffset=lWriteOffset;
            		SMSFile.m_nSize=lDocSize;
            		int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
            		if(SMSStat!=0)
            		{
            			String mess = new String(hRemoteSMS.m_errStr);
            			mess += " " + SMSFile.m_sFileName; 
            			ISDisconnectFromRemoteSMS(hRemoteSMS);
            			CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",mess); 
            			freadStream.close();
            			throw CImageServer.oExcep;
            		}
	            }
            	catch(IOException ISExcep)
            	{
            		ISDisconnectFromRemoteSMS(hRemoteSMS);
              		CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
              		throw CImageServer.oExcep;
            	}	
			}
			
            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
			int SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if(SMSStat!=0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess += " " + SMSFile.m_sFileName; 
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",mess); 
				throw CImageServer.oExcep;
			}
			// The remote connection is closed only once the data and the recovery block have both
			// been written.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
		try
		{
		    // Closing the input file is the last step on both paths; an error here still fails the
		    // add even though the writes are done.
		    freadStream.close();
		}
		catch(IOException ISExcep)
		{
	    	CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception while closing the file " + ISExcep.getMessage());
	    	throw CImageServer.oExcep;
	    }												
	    return;
	}
   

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

	protected static void ISGetRemoteDocInFile(JPISIsIndex IsIndex,
											short RemoteSiteId,String RemoteSiteAdd,short RemotePortId,int RemoteVolBlockId,
											String RemoteVolBlockPath,
											int ReadSize, int DocOffset, String FileName,short OldVolumeId,short DiskId,String Version)throws JPISException
	{
			CSMSRqstr hRemoteSMS = new CSMSRqstr();
			// Every error exit after this call disconnects first, so the remote session is
			// released before the exception is thrown.
			ISConnectToRemoteSMS(hRemoteSMS,RemoteSiteAdd,RemotePortId);

			JPDBString ImgFileName = new JPDBString();
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId,OldVolumeId,DiskId,Version, ImgFileName))
			{
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(3, -6001,"ISGetRemoteDocInFile","Conversion failed while building Image File name");
				throw CImageServer.oExcep;
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel,SMSFilePath);
			if(Stat != 0)
			{
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(3, -6001, "ISGetRemoteDocInFile", "Invalid SMS label length");
				throw CImageServer.oExcep;
			}

			// The image file name is appended to the folder path as it stands, so ProcessSMSPath
			// must return a folder part that already ends in a separator.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value, 196610);

			FileOutputStream fwriteStream;
			try
			{
				fwriteStream = new FileOutputStream(new File(FileName));
			}
			catch(IOException e)
			{
				CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while creating the file "+e.getMessage());
				throw CImageServer.oExcep;
			}

			// copy the document in full-size chunks first
			while(ReadSize >= 634880)
			{
				byte outData[] = new byte[634880];
				// Offset and size are set again before each read because ReadFile takes them from
				// the shared file struct.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = 634880;
				try
				{
					int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if(SMSStat != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISGetRemoteDocInFile/ReadFile",mess);
						fwriteStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while reading doc from RemoteSite");
					throw CImageServer.oExcep;
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+e.getMessage());
					throw CImageServer.oExcep;
				}
				try
				{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					// The offset and remaining size move forward only after the piece has been
					// written, so both stay matched to what is on disk.
					DocOffset += 634880;
					ReadSize -= 634880;
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while preparing doc on local disk");
					throw CImageServer.oExcep;
				}
			}
			// then the remaining partial chunk
			if(ReadSize > 0 && ReadSize < 634880)
			{
				byte outData[] = null;
				outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;
				try
				{
					int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
					if(SMSStat != 0)
					{
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat,"ISGetRemoteDocInFile/ReadFile",mess);
						fwriteStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while reading last chunk from SMS");
					throw CImageServer.oExcep;
				}
				catch (IOException e)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while closing the file "+e.getMessage());
					throw CImageServer.oExcep;
				}
				try
				{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					fwriteStream.close();
				}
				catch (IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(4, -6012,"ISGetRemoteDocInFile","Exception occured while writing to the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
				catch(OutOfMemoryError ISExcep)
				{
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral.ErrorLog(3, -6018, "ISGetRemoteDocInFile", "Not enough memory available while preparing doc on local disk");
					throw CImageServer.oExcep;
				}
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
	}

	protected static void ISGetSMSLabels(short SiteId,String SiteAddress,short PortId,JPDBShort NoOfVol, Vector VolList)throws JPISException
	{
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		// The local site reads through the shared SMS handle and needs no connection; other sites
		// get a temporary connection that is closed on both success and failure.
		if(CImageServer.oClientSite.getClientSite() == SiteId)
		{
			int SMSStat = CImageServer.hSMS.GetVolumeList(NoOfVol,VolList);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISGetSMSLabels/GetVolumeList",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		}
		else
		{
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress,PortId);
			int SMSStat = hRemoteSMS.GetVolumeList(NoOfVol,VolList);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat,"ISGetSMSLabels/GetVolumeList",mess);
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
	}

	protected static void ISRecoverSite(short SiteId,String SiteAddress,short PortId,JPISRecoverSite SiteInfo)throws JPISException
	{
		JPDBString FileName = new JPDBString();
		try
		{
			// The site id is encoded in base 36 to build the registration file name,
			// "Site<id>.Reg".
			CPISGeneral.ConvertTo36(SiteId,FileName);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			CPISGeneral.ErrorLog(3, -6001, "ISRecoverSite/ConvertTo36", "Index out of range during parameter conversion for Image File");
			throw CImageServer.oExcep;
		}
		String recFileName = new String("Site"+ FileName.value +".Reg");

		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		ISConnectToRemoteSMS(hRemoteSMS, SiteAddress,PortId);
		JPDBInteger RetVal = new JPDBInteger();
		byte[] outData = hRemoteSMS.GetSiterecoveryInfo(recFileName,RetVal);
		if(RetVal.value != 0)
		{
			String mess = new String(hRemoteSMS.m_errStr);
			// Status 2 means the site's registration file was not found, so the server message is
			// replaced with a clearer one.
			if(RetVal.value == 2)
			{
					mess = new String("Unable to locate the specified Site on SMS Server.");
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);
			CPISGeneral.ErrorLog(1,RetVal.value,"ISRecoverSite/GetSiterecoveryInfo",mess);
			throw CImageServer.oExcep;
		}
		try
		{
			CPISGeneral.ConvertByteArrayToSiteInfo(outData,SiteInfo);
		}
		catch (IOException e)
		{
			// The server error text is read before disconnecting, because the requester is no
			// longer used after that.
			String mess = new String(hRemoteSMS.m_errStr);
			ISDisconnectFromRemoteSMS(hRemoteSMS);
			CPISGeneral.ErrorLog(3, -6012, "ISRecoverSite/ConvertByteArrayToSiteInfo", "Exception occured in preparing Site info "+e.getMessage());
			throw CImageServer.oExcep;
		}
		ISDisconnectFromRemoteSMS(hRemoteSMS);
	}

	protected static void ISRecoverVolBlock(String VolBlkFileName,JPISRecoverVolBlock VolBlkInfo,JPISFileParams Param,JPDBString Label,JPDBString Path)throws JPISException
	{
			String Version = "";
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlkFileName,SMSLabel,SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", "Invalid SMS label length");
				throw CImageServer.oExcep;
			}
			// A path without an SMS label cannot be opened on the server, so it is rejected before
			// any read.
			if(SMSLabel.value.length() <= 0)
			{
				CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", "Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site");
				throw CImageServer.oExcep;
			}
			JPDBString SMSPath = new JPDBString();
			try
			{
				// A trailing backslash is stripped from the folder part. SMSPath stays unset when
				// there is none, and an empty path makes charAt throw, which is reported as an
				// invalid path.
				if(SMSFilePath.value.charAt(SMSFilePath.value.length() - 1) == '\\')
				{
					char[] chArr = SMSFilePath.value.toCharArray();
					SMSPath.value = new String(chArr,0,SMSFilePath.value.length() - 1);
				}
			}
			catch(java.lang.StringIndexOutOfBoundsException e)
			{
                CImageServer.JerrLog.error("",e);
				CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", "Invalid Volume Block File Path. \r\nFilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\nWhere, \r\n\t00V -> Volume \r\n\t0VB -> VolumeBlock \r\n\tSSS -> Site");
				throw CImageServer.oExcep;
			}

			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetAllAttributes(SMSPath.value,SMSLabel.value, 196609, 0, 0666);

			JPDBInteger lFileSize = new JPDBInteger();
			// The buffer holds 438 bytes, enough for the largest header plus the five-byte tag
			// checked below; a file shorter than that still fills only what ReadFile returns.
			byte tempOutData[]= new byte[438];
			int SMSStat = CImageServer.hSMS.GetFileSize(SMSFile,lFileSize);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISRecoverVolBlock/GetFileSize",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}

			SMSStat = CImageServer.hSMS.ReadFile(SMSFile,tempOutData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISRecoverVolBlock/ReadFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			// A header starting with "OM" is rejected before any layout parsing.
			String temp = new String(tempOutData,0,2);
			if(temp.equalsIgnoreCase("OM"))
			{
				CPISGeneral.ErrorLog(1,SMSStat,"ISRecoverVolBlock/ReadFile","Omnidocs Version 2.0 found on the server.");
				throw CImageServer.oExcep;
			}

			// File size picks the layout: under 433 bytes is read as "3.0", exactly 433 as "3.5",
			// larger files are checked for an "ISDOC" tag at bytes 433..437.
			if(lFileSize.value < 433)       //This is Version 3.0 Volume, has to have this version of Volume Block
				Version = "3.0";
			else if(lFileSize.value == 433)
				Version = "3.5";
			else
			{
				String str = new String(tempOutData,0, 438);
				if(str.substring(433,438).equalsIgnoreCase("ISDOC"))
					Version = "3.5";
				else
					Version = "3.0";
			}

			// The parsed results are written into Param, Label and Path only when this branch
			// runs; on any error the caller's objects are left partly or wholly unchanged.
			if(!Version.trim().equals("2.0"))
			{
				try
				{
					CPISGeneral.ConvertByteArrayToVolBlockInfo(tempOutData,VolBlkInfo,Version);
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog(3, -6012, "ISRecoverVolBlock/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info "+e.getMessage());
					throw CImageServer.oExcep;
				}

				char [] volId = new char[3];
				char [] blkId = new char[3];
				char [] siteId = new char[3];
				try
				{
					// The last 12 characters of the path are taken as the image file name;
					// characters 2-4 hold the volume, 5-7 the block and 9-11 the site, each as
					// three base-36 digits. A path shorter than 12 characters throws here and is
					// logged as -6001.
					int len = VolBlkFileName.length() - 12;
					String ImgFile = VolBlkFileName.substring(len);

					volId[0] = ImgFile.charAt(2);
					volId[1] = ImgFile.charAt(3);
					volId[2] = ImgFile.charAt(4);
					blkId[0] = ImgFile.charAt(5);
					blkId[1] = ImgFile.charAt(6);
					blkId[2] = ImgFile.charAt(7);
					siteId[0] = ImgFile.charAt(9);
					siteId[1] = ImgFile.charAt(10);
					siteId[2] = ImgFile.charAt(11);
				}
				catch(StringIndexOutOfBoundsException e)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock", e.getMessage());
					throw CImageServer.oExcep;
				}

				JPDBShort lVolumeId = new JPDBShort();
				JPDBInteger lVolBlockId = new JPDBInteger();
				JPDBShort lSiteId = new JPDBShort();

				try
				{
					CPISGeneral.ConvertTo10(new String(volId),lVolumeId);
					CPISGeneral.ConvertTo10(new String(blkId),lVolBlockId);
					CPISGeneral.ConvertTo10(new String(siteId),lSiteId);
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					CPISGeneral.ErrorLog(3, -6001, "ISRecoverVolBlock/ConvertTo10", "Conversion failed while getting index from Image File");
					throw CImageServer.oExcep;
				}

				Param.m_sVolumeId = lVolumeId.value;
				Param.m_sVolBlockId = lVolBlockId.value;
				Param.m_sSiteId = lSiteId.value;

				Param.m_nFileSize = lFileSize.value;

				if(Version.equals("3.0"))
					Param.m_nDocStart = 112;
				else
					Param.m_nDocStart = 433;
				Label.value = new String(SMSLabel.value);
				Path.value = new String(SMSPath.value);
			}
	}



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
	 * "3.5" and "4.0". For version "2.0" no header is read or written.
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
		else if( Version.trim().equals("3.5") || Version.trim().equals("4.0") ) 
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

		// Header size per version: 112 for "3.0", 433 for "3.5" and "4.0", and 0 for any other version.
		if ( Version.trim().equals("3.0") ) 
		{
			VolBlockHeader = 112;
		}
		else if( Version.trim().equals("3.5") || Version.trim().equals("4.0") ) 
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
		else if( Version.trim().equals("3.5") || Version.trim().equals("4.0") ) 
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

      /********************************************************************
      *    This method replicates a work file with the connection SMS
      *********************************************************************/
      protected static void ISReplicateDocWithConnection(JPISIsIndex IsIndex,short ReplicaSite,
        int VolBlockId, String VolBlkPath, int DocOffset, int DocSize,
        CSMSRqstr hRemoteSMS,JPISRecoverDoc oRecoverDoc,JPDBRecoverDocData oDocDBData
        ,String Version,String cabinetName)
        throws JPISException 
      {
        byte [] recData=null;
        int SMSStat;
   
        short ClientSite = CImageServer.oClientSite.getClientSite();
        // A site of zero or less means this client has no SMS connection.
        if(ClientSite <= 0)
        {
          CPISGeneral.ErrorLog(3, -6013, "ISReplicateDocWithConnection", "Client not connected to SMS");
          throw CImageServer.oExcep;
        }
        JPDBString ImgFileName = new JPDBString();
        if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,ReplicaSite,(short)0,(short)0,Version,ImgFileName))
        {
          CPISGeneral.ErrorLog(3,-6001,"ISReplicateDocWithConnection","Conversion failed while building Image File name");
          throw CImageServer.oExcep;
        }
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath= new JPDBString();
        int Stat=CPISGeneral.ProcessSMSPath(VolBlkPath, SMSLabel,SMSFilePath);
        if(Stat != 0)
        {
          CPISGeneral.ErrorLog(3,-6001,"ISReplicateDocWithConnection","Invalid SMS label length");
          throw CImageServer.oExcep;
        }
        // The target path is the directory part from VolBlkPath followed by the image file name
        // built for ReplicaSite.
        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
//read the data from the workfile and write it into diskfile
    File hf =new File("C:\\WorkFile_" + cabinetName + "_"+ IsIndex.m_sVolumeId + "_"+ IsIndex.m_nDocIndex + "_"+ ReplicaSite);
    FileInputStream freadStream;
     	int lReadSize,lRecoverSize;
    try{

          freadStream= new FileInputStream(hf);
    }catch( FileNotFoundException ISExcep){
         CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Work File not found "+ ISExcep.getMessage());
         throw CImageServer.oExcep;
     }
      lReadSize = DocSize;
      lRecoverSize = 965;

        // The work file must still hold exactly DocSize bytes. If it does not, the offsets planned
        // by the caller would no longer line up.
        if(lReadSize != hf.length() )
        {
     CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Size of Work File to be added has been changed during operation");
     throw CImageServer.oExcep;
        }
        CSMSFileStruct SMSFile =new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
        if(ClientSite != ReplicaSite)
        {
          try 
          {
            recData = CPISGeneral.ConvertRecoveryInfoToByteArray( oRecoverDoc,oDocDBData);
            // The recovery record has a fixed length. Any other length would overlap the document
            // data that starts 965 bytes after DocOffset.
            if(Array.getLength(recData) != lRecoverSize)
            {
              CPISGeneral.ErrorLog(3,-6001,
                "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray","Recovery info data not build properly");
              try{
                freadStream.close();
              }catch(IOException ISExcep){
                CImageServer.JerrLog.debug("",ISExcep);
              }
              throw CImageServer.oExcep;
            }
          } catch(IOException ISExcep) 
          {
             CPISGeneral.ErrorLog(3, -6012,
                 "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray",
                 "Exception occured while building recovery info " + ISExcep.getMessage()) ;
             try{
                     freadStream.close();
             }catch(IOException IOExcep){
                     CImageServer.JerrLog.debug("",IOExcep);
             }
             throw CImageServer.oExcep;
          } 
          catch(NullPointerException ISExcep)
          {
            CPISGeneral.ErrorLog(3,-6020,
              "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray","Null values while parsing recovery info");
           try{
              freadStream.close();
            }catch(IOException ISExcep1){
              CImageServer.JerrLog.debug("",ISExcep1);
            }
            throw CImageServer.oExcep;
          } 
//Write the recovery info into diskfile.
          SMSFile.m_nOffset=DocOffset;
          SMSFile.m_nSize=lRecoverSize ;
          // The recovery record goes first, at DocOffset itself.
          SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
          if(SMSStat != 0)
          {
            String mess=new String(hRemoteSMS.m_errStr);
            mess = mess + " " + SMSFile.m_sFileName;
            CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile",mess);
            try{
                    freadStream.close();
            }catch(IOException ISExcep){
                    CImageServer.JerrLog.debug("",ISExcep);
            }
            throw CImageServer.oExcep;
          }
          // From here on, DocOffset points at where the document bytes begin.
          DocOffset += lRecoverSize ;
//Write the data into diskfile in chunks of 620K.
          while(lReadSize >= 634880) {
           try{
               recData = new byte[634880];
          SMSStat = readDataFromFile(freadStream,recData);
          // A short read means the work file ended earlier than its reported length, so the copy
          // stops rather than sending a partly filled buffer.
          if(SMSStat!=634880){
                      CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Unable to read data from the File");
                      freadStream.close();
                      throw CImageServer.oExcep;
                     }
                SMSFile.m_nOffset=DocOffset;
                SMSFile.m_nSize=634880 ;
                SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
                if(SMSStat != 0)
                {
                  String mess=new String(hRemoteSMS.m_errStr);
                  mess = mess + " " + SMSFile.m_sFileName;
                  CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile",mess);
                  freadStream.close();
                  throw CImageServer.oExcep;
                }
                          DocOffset += 634880;
                lReadSize-=634880;
                          }catch( IOException ISExcep) {
                CPISGeneral.ErrorLog(4,-6012,"ISReplicateDocWithConnection","Exception while reading from the file " + ISExcep.getMessage());
                throw CImageServer.oExcep;
            }//End of catch()

          }
//Write the remaining data into diskfile.
          if(lReadSize>0 && lReadSize<634880) {
         recData = new byte[lReadSize];
            try {
              SMSStat = readDataFromFile(freadStream,recData);
          if(SMSStat!=lReadSize){
                          CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Unable to read data from the File");
                          freadStream.close();
                          throw CImageServer.oExcep;
              }
              // SetAllAttributes resets the name, label, mode, offset and size together, so the
              // offset and length here match the tail buffer.
              SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610,DocOffset,lReadSize);
        
               SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
               if(SMSStat != 0)
               {
                  String mess=new String(hRemoteSMS.m_errStr);
                  mess = mess + " " + SMSFile.m_sFileName;
                  CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile",mess);
              freadStream.close();
              throw CImageServer.oExcep;
               }
           }catch( IOException ISExcep) {
                    CPISGeneral.ErrorLog(4,-6012,"ISReplicateDocWithConnection","Exception while reading from the file " + ISExcep.getMessage());
                    throw CImageServer.oExcep;
            }//End of catch()
          }
    }

    // Reached on both paths, so the work file stream is closed whether or not anything was
    // replicated.
    try{
      freadStream.close();
    }catch( IOException ISExcep) {
      CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while closing the file " + ISExcep.getMessage());
      throw CImageServer.oExcep;
    }

  }

  /**
   * Writes a document held in memory into the volume block file of HomeSite. The layout matches
   * replication: a 965-byte recovery record at DocOffset, then DocInfo.m_nDocSize bytes of data.
   * Uses the local SMS when this client is the home site, and otherwise opens a temporary
   * connection to HomeAdd:HomePort.
   */
  protected static void ISAddDocFromBuffer(short VolumeId, short HomeSite, int VolBlockId,
    String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
    byte []Buf,int DocOffset, String HomeAdd, short HomePort, String Version)
    throws JPISException 
  {
    int SMSStat,Stat;
    CSMSRqstr hRemoteSMS=null;
    JPDBString ImgFileName=new JPDBString();
    if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
    {
        CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer",
          "Conversion failed while building Image File name");
        throw CImageServer.oExcep;
    }
    JPDBString SMSLabel=new JPDBString();
    JPDBString SMSFilePath= new JPDBString();
    Stat=CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,SMSFilePath);
    if(Stat != 0)
    {
      CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer","Invalid SMS label length");
      throw CImageServer.oExcep;
    }
    SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
    short ClientSite = CImageServer.oClientSite.getClientSite();
    if(ClientSite <= 0)
    {
      CPISGeneral.ErrorLog(3, -6013,"ISAddDocFromBuffer", "Client not connected to SMS");
      throw CImageServer.oExcep;
    }
    int lWriteOffset,lDocSize,lRecoverSize,lReadSize,lExpandSize;
    
    lWriteOffset = DocOffset;
    lDocSize = DocInfo.m_nDocSize;
    lRecoverSize = 965;
    lReadSize = lDocSize + lRecoverSize ;
    lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
    byte [] recData;
    try {
      recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
      // The recovery record must be exactly 965 bytes for the data offset to be right.
      if(Array.getLength(recData) != lRecoverSize)
      {
        CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray",
          "Recovery info data not build properly");
        throw CImageServer.oExcep;
      }
    }catch(IOException ISExcep) {
      CPISGeneral.ErrorLog(3,-6012,"ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray"
        ,"Exception while building recovery info data " + ISExcep.getMessage());
      throw CImageServer.oExcep;
    }catch(NullPointerException ISExcep){
      CPISGeneral.ErrorLog(3,-6020,"ISAddDocFromBuffer",
        "Null values while parsing recovery info");
      throw CImageServer.oExcep;
    }
   
    // Buf must hold exactly the size recorded in DocInfo, because that size also fixes where later
    // records in the block begin.
    if(lDocSize != Array.getLength(Buf))
    {
      CPISGeneral.ErrorLog(4,-7000,"ISAddDocFromBuffer",
      "Size of Buffer to be added has been changed during operation");
      throw CImageServer.oExcep;
    }
    CSMSFileStruct SMSFile =new CSMSFileStruct();
    SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

    // The document bytes are written before the recovery record. For example, DocOffset 1000 and
    // size 5000 put the data at 1965..6964 and the record at 1000..1964.
    if(ClientSite == HomeSite) {
      lWriteOffset += lRecoverSize;
			SMSFile.m_nOffset=lWriteOffset;
			SMSFile.m_nSize=lDocSize ;
 
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile,Buf);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset=DocOffset;
			SMSFile.m_nSize=lRecoverSize ;
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		} else {
			// The connection opened here belongs to this method and is closed on every exit from
			// this branch, including each failure.
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
			lWriteOffset += lRecoverSize;
			SMSFile.m_nOffset=lWriteOffset;
			SMSFile.m_nSize=lDocSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,Buf);
			if(SMSStat != 0) {
				String mess=new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS) ;
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile", mess);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset=DocOffset;
			SMSFile.m_nSize=lRecoverSize ;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if(SMSStat != 0) {
				String mess=new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS) ;
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile",mess);
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS) ;
		}
	}
	/**
	 * Moves a volume block file from DefVolumePath to NewDefVolumePath on SiteId, keeping the same
	 * image file name. For versions other than "2.0", it then rewrites the header at offset 0 so
	 * that the stored paths point at the new location. Uses the local SMS when this client is
	 * SiteId, and otherwise a temporary remote connection.
	 */
	protected static void ISChangeDefVolumePath(short VolumeId, short SiteId,
		int VolBlockId, String DefVolumePath,String NewDefVolumePath,
		String SiteAddress, short PortId,String Version) 
    throws JPISException
	{
		int Stat,SMSStat;
		CSMSRqstr hRemoteSMS=null;
    JPDBString ImgFileName = new JPDBString();
	if(!CPISGeneral.BuildImageFileName( VolumeId,VolBlockId,SiteId, (short)0, (short)0,Version,ImgFileName))
	{
    	CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath","Conversion failed while building Image File name");
    	throw CImageServer.oExcep;
	}
    JPDBString SMSLabel = new JPDBString();
    JPDBString SMSFilePath= new JPDBString();
    Stat=CPISGeneral.ProcessSMSPath(DefVolumePath, SMSLabel,SMSFilePath);
    if(Stat != 0)
    {
		CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath","Invalid SMS label length");
		throw CImageServer.oExcep;
    }
    SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
    CSMSFileStruct SrcFile=new CSMSFileStruct();
    SrcFile.m_sFileName=new String(SMSFilePath.value);
    SrcFile.m_sVolName=new String(SMSLabel.value);
    SrcFile.m_nOpenMode=8;
    // New holder objects are created so that parsing the destination path cannot leave values from
    // the source path behind.
    SMSLabel = new JPDBString();
    SMSFilePath= new JPDBString();
	
    Stat=CPISGeneral.ProcessSMSPath(NewDefVolumePath, SMSLabel,SMSFilePath);
    if(Stat != 0)
    {
		CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath","Invalid SMS label length");
		throw CImageServer.oExcep;
    }
	// Size of the volume block header depends on the version
	short VolBlockHeader;
	// Versions other than "3.0", "3.5" and "4.0" give a header length of 0, so the header read and write
	// below handle no bytes.
	if(Version.trim().equals("3.0"))
	  VolBlockHeader=112;
	else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
	  VolBlockHeader=433;
	else
	  VolBlockHeader=0;
    // The destination uses the same image file name as the source, so only the label and directory
    // change.
    SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
    CSMSFileStruct DestFile=new CSMSFileStruct();
    DestFile.m_sFileName=new String(SMSFilePath.value);
    DestFile.m_sVolName=new String(SMSLabel.value);
    short ClientSite = CImageServer.oClientSite.getClientSite();
    
	if(ClientSite == SiteId)
	{
    	SMSStat=CImageServer.hSMS.MoveFile(SrcFile,DestFile);
		if(SMSStat != 0)
		{
			CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/MoveFile",CImageServer.hSMS.m_errStr); 
			throw CImageServer.oExcep;
		}
	  	// Version "2.0" blocks get no header rewrite; the move alone is the whole change.
	  	if(!Version.trim().equals("2.0"))
	  	{
		  	// The header is read from the new location, since the file has already been moved.
		  	byte [] outData = new byte[VolBlockHeader]; 
			DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
			SMSStat = CImageServer.hSMS.ReadFile(DestFile,outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/ReadFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
	       	try 
			{
		    	CPISGeneral.ConvertByteArrayToVolBlockInfo( outData,VolBlkInfo,Version);
			} 
			catch(IOException oDBExcep)
			{
		    	CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info " + oDBExcep.getMessage()) ;
		    	throw CImageServer.oExcep;
			}
	    	// Both the default volume path and the block path are set to the new path.
	    	VolBlkInfo.m_strDefVolumePath=NewDefVolumePath;
	    	VolBlkInfo.m_strVolBlockPath=NewDefVolumePath;
		//Write the recoveryData to VolBlock
	    	DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			try{
				byte [] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo,Version);
	  			// The rebuilt header must be exactly the length that was read, so the write at
	  			// offset 0 never spills into the records that follow.
	  			if(Array.getLength(inData) != VolBlockHeader)
	  			{
	    			CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray","Recovery info data not build properly");
	    			throw CImageServer.oExcep;
	  			}
				SMSStat = CImageServer.hSMS.WriteFile(DestFile,inData);
				if(SMSStat != 0)
				{
		  			CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/WriteFile",CImageServer.hSMS.m_errStr);
		  			throw CImageServer.oExcep;
				}
			}catch(IOException ISExcep){
		    	CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray",
			   		"Exception occured while building recover info data " + ISExcep.getMessage());
		    	throw CImageServer.oExcep;
			}
		}//End of !Version.trim().equals("2.0")
    }
	else 
	{
      	hRemoteSMS=new CSMSRqstr();
      	ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
      	SMSStat=hRemoteSMS.MoveFile(SrcFile,DestFile);
      	if(SMSStat != 0)
      	{
      		CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/MoveFile",hRemoteSMS.m_errStr); 
			ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw CImageServer.oExcep; 
      	}
	  	if(!Version.trim().equals("2.0"))
	  	{
		  	// Same header rewrite as the local branch, done through the remote connection. That
		  	// connection is closed before each throw.
		  	byte [] outData = new byte[VolBlockHeader]; 
	    	DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
	  		SMSStat = hRemoteSMS.ReadFile(DestFile,outData);
		    if(SMSStat != 0)
      		{
		    	CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/ReadFile",hRemoteSMS.m_errStr);
		    	ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
      		}
	    	JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
		    try 
			{
		    	CPISGeneral.ConvertByteArrayToVolBlockInfo( outData,VolBlkInfo,Version);
			} 
			catch(IOException oDBExcep)
			{
	       		CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info " + oDBExcep.getMessage()) ;
	      		ISDisconnectFromRemoteSMS(hRemoteSMS);
	      		throw CImageServer.oExcep; 
			}
	    	VolBlkInfo.m_strDefVolumePath=NewDefVolumePath;
	    	VolBlkInfo.m_strVolBlockPath=NewDefVolumePath;
		    //Write the recoveryData to VolBlock
	    	DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
	    	try
	    	{
		  		byte [] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo,Version);
	  			if(Array.getLength(inData) != VolBlockHeader)
	    		{
	    			CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray","Recovery info data not build properly");
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					throw CImageServer.oExcep;
	    		}
		   		SMSStat = hRemoteSMS.WriteFile(DestFile,inData);
		   		if(SMSStat != 0)
		   	 	{
		  			CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/WriteFile",hRemoteSMS.m_errStr); 
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					throw CImageServer.oExcep;
		    	}
		    }catch(IOException ISExcep){
		    	CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray",
		      		"Exception occured while preparing recovery info data " + ISExcep.getMessage());
		     	ISDisconnectFromRemoteSMS(hRemoteSMS);
		     	throw CImageServer.oExcep;
		    }
	   		}
	   	}//End else 
	}//End ISChangeDefVolumePath()


	/*
	 * Returns the SMS handle to the site whose id is passed. If the given site
	 * is the same as the host, then the connection is already established.
	 * Otherwise WAN connection is established and the handle is returned
	 */
	protected CSMSRqstr GetSMSHandle(short SiteId, String SiteAddress,
			short PortId) throws JPISException {
		// The local site reuses the shared handle. Any other site gets a new WAN connection, and
		// the caller must release it through FreeSMSHandle.
		if (CImageServer.oClientSite.getClientSite() == SiteId)
			return CImageServer.hSMS;
		else {
			CSMSRqstr handleToSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(handleToSMS, SiteAddress, PortId);
			return handleToSMS;
		}
	}

	/*
	 * Frees the SMS handle passed. Disconnects the WAN connection unless it is
	 * the local SMS handle
	 */
	protected void FreeSMSHandle(CSMSRqstr handleToSMS) throws JPISException {
		// The shared local handle stays connected. Only handles made by GetSMSHandle for other
		// sites are disconnected.
		if (!handleToSMS.equals(CImageServer.hSMS)) {
			ISDisconnectFromRemoteSMS(handleToSMS);
		}
	}

	/**
	 * Creates the intermediate volume block file in the SMS.
	 * 
	 * @param VolumeId
	 * @param RepSite
	 * @param RemoteVolBlockInfo
	 * @param RemoteSiteAdd
	 * @param PortId
	 * @param VolBlockId
	 * @param Version
	 * @throws JPISException
	 */
	protected static void ISCreateIntermediateVolBlock(short VolumeId,
			short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo,
			String RemoteSiteAdd, short PortId, int VolBlockId, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();

		// Build the image file name
		if (false == CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
				RepSite, (short) 0, (short) 0, Version, ImgFileName)) {
			CPISGeneral
					.ErrorLog(
							3,
							-6001,
							"ISCreateIntermediateVolBlock",
							"Conversion failed while building Image File name");
			// Every failure here is logged first and then reported by throwing the shared
			// exception object, CImageServer.oExcep.
			throw CImageServer.oExcep;
		}
		// Process the SMS path to get the SMS label and file path
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(
				RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
		// Return the status of this processing of the SMS path
		if (Stat != 0) {
			CPISGeneral
					.ErrorLog(3,
							-6001,
							"ISCreateIntermediateVolBlock",
							"Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Append the image file name to this path
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// convert this volume block info to byte array
		byte inData[];
		try {
			inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
					RemoteVolBlockInfo, Version);

			// This method supports only a 433-byte header. Use ISCreateIntermediateVolBlock1 for
			// versions whose header has a different size.
			if (Array.getLength(inData) != 433)
			{
				CPISGeneral
						.ErrorLog(
								3,
								-6001,
								"ISCreateIntermediateVolBlock"
										+ "/ConvertVolBlockInfoToByteArray",
								"Recovery info data not build properly");
				throw CImageServer.oExcep;
			}
		} catch (IOException ISExcep) {
			CPISGeneral
					.ErrorLog(
							3,
							-6012,
							"ISCreateIntermediateVolBlock"
									+ "/ConvertVolBlockInfoToByteArray",
							"Exception occured while building recovery info data "
									+ ISExcep.getMessage());
			throw CImageServer.oExcep;
		}

		CSMSFileStruct SMSImgFile = new CSMSFileStruct();
		// fill in the attributes of the file structure

		int imgFileDefSize = 433;

		SMSImgFile
				.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0,
						imgFileDefSize);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		// A client site of zero or less means no SMS connection has been made, so neither the
		// local nor the remote write can proceed.
		if (ClientSite <= 0) {
			CPISGeneral
					.ErrorLog(
							3,
							-6013,
							"ISCreateIntermediateVolBlock",
							"Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		// Check the replication site
		if (ClientSite != RepSite) {
			// Create a WAN connection
			// An exception is thrown if unable to connect
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);
			// Write the volume block header to the remote SMS
			int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) {
				switch (SMSStat) {
				// On status 80 retry the write with a different open mode
				case 80:
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
					if (SMSStat != 0) {
						String mess = new String(hRemoteSMS.m_errStr);
						// The error text is copied before disconnecting, so the message can still
						// be logged after the handle is released.
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral
								.ErrorLog(1, SMSStat,
										"ISCreateIntermediateVolBlock"
												+ "/WriteFile", mess);
						throw CImageServer.oExcep;
					}
					break;

				default:
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral
							.ErrorLog(1, SMSStat,
									"ISCreateIntermediateVolBlock"
											+ "/WriteFile", mess);
					throw CImageServer.oExcep;
				}
			}
			// Disconnect the remote WAN connection
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		// Local station is the replication site
		else {
			// At the replication site, create the file here only
			int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) {
				switch (SMSStat) {
				// On status 80 retry the write with a different open mode
				case 80:
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1, SMSStat,
								"ISCreateIntermediateVolBlock" + "/WriteFile",
								CImageServer.hSMS.m_errStr);
						throw CImageServer.oExcep;
					}
					break;

				default:
					CPISGeneral
							.ErrorLog(1, SMSStat,
									"ISCreateIntermediateVolBlock",
									CImageServer.hSMS.m_errStr);
					throw CImageServer.oExcep;
				}

			}
		}
	}

	/**
	 * Writes the document data and its recovery information into the image
	 * file of the volume block, on the local SMS or on the home site's SMS.
	 */
	protected void ISAddDoc1(short VolumeId, short HomeSite, int VolBlockId,
			String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset,
			String HomeAdd, short HomePort, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();

		// Build the image file name
		if (false == CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
				HomeSite, (short) 0, (short) 0, Version, ImgFileName)) {
			CPISGeneral
					.ErrorLog(
							3,
							-6001,
							"ISAddDoc1",
							"Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		// Process the SMS path to get the SMS label and file path
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
				SMSFilePath);
		// Return the status of this processing of the SMS path
		if (Stat != 0) {
			CPISGeneral
					.ErrorLog(3,
							-6001,
							"ISAddDoc1",
							"Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Append the image file name to this path
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// The connection is checked before any file is opened, so a client that is not connected
		// fails without reading the document.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral
					.ErrorLog(
							3,
							-6013,
							"ISAddDoc1",
							"Client not connected to SMS");
			throw CImageServer.oExcep;
		}

		byte recData[];
		int lRecoverSize = 965;
		int lWriteOffset = DocOffset;
		int lDocSize = DocInfo.m_nDocSize;

		// convert doc info to byte array
		try {
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,
					DocDBInfo);
			// The converted recovery info must be exactly 965 bytes, because the data offset and
			// the size of the last write both rely on it.
			if (Array.getLength(recData) != lRecoverSize) {
				CPISGeneral
						.ErrorLog(
								3,
								-6001,
								"ISAddDoc1",
								"Recovery info data not build properly");
				throw CImageServer.oExcep;
			}
		} catch (IOException ISExcep) {
			CPISGeneral
					.ErrorLog(
							3,
							-6012,
							"ISAddDoc1",
							"Exception occured while building recovery info data "
									+ ISExcep.getMessage());
			throw CImageServer.oExcep;
		} catch (NullPointerException e) {
			CPISGeneral
					.ErrorLog(
							3,
							-6020,
							"ISAddDoc1",
							"Null values while parsing recovery info");
			throw CImageServer.oExcep;
		}
		// Open the file and read the data
		File hFile = new File(FileName);
		FileInputStream freadStream;
		try {
			freadStream = new FileInputStream(hFile);
		} catch (FileNotFoundException ISExcep) {
			CPISGeneral.ErrorLog(4, -7000,
					"ISAddDoc1",
					"File not found " + ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		
		// The length of the file on disk must still equal the size recorded in DocInfo. Otherwise
		// the chunk loop below would copy the wrong number of bytes.
		if (lDocSize != hFile.length()) {
			CPISGeneral
					.ErrorLog(
							4,
							-7000,
							"ISAddDoc1",
							"Size of File to be added has been changed during operation");
			throw CImageServer.oExcep;

		}
		// Set up the target SMS file

		CSMSFileStruct SMSFile = new CSMSFileStruct();
		// One file struct is reused for every write. Offset and size are set before each WriteFile
		// call.
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

		// Check home site
		if (ClientSite == HomeSite) {

			// The document data starts right after the 965-byte recovery block at DocOffset. With
			// DocOffset 0, data is written from offset 965.
			lWriteOffset = lWriteOffset + lRecoverSize;
			// Data is copied in full chunks of 634880 bytes, then one shorter tail. For a
			// 1,300,000-byte document that is two chunks at offsets +965 and +635845, then a
			// 30,240-byte tail at +1270725.
			while (lDocSize >= 634880) {
				// allocate memory and read the next chunk from the file
				try {
					byte inData[] = new byte[634880];
					// The read must fill the whole buffer. A short read counts as a failure, not
					// as the end of the document.
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != 634880) {
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;

					int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile",
								CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// increment the offset and alter the doc size
					lWriteOffset = lWriteOffset
							+ 634880;
					lDocSize = lDocSize - 634880;
				} catch (IOException ISExcep) {
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}
			// The tail is written only if bytes remain. A zero-size document or an exact multiple
			// of 634880 skips this step and writes only the recovery info.
			if ((lDocSize > 0) && (lDocSize < 634880)) {
				byte inData[] = new byte[lDocSize];
				try {
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != lDocSize) {
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile",
								CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;

					}
				} catch (IOException ISExcep) {
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}

			// Write the document recovery information

			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, recData);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(1, SMSStat,
						"ISAddDoc1" + "/WriteFile",
						CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;

			}

		}
		// Local station is not the home site
		else {
			// Create a WAN connection
			// An exception is thrown if unable to connect
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
			// The remote branch follows the same offset layout as the home-site branch: the
			// recovery block at DocOffset and the data from DocOffset+965.
			lWriteOffset = lWriteOffset + lRecoverSize;
			// Every failure inside this loop disconnects the WAN handle before throwing, so no
			// remote connection is left open.
			while (lDocSize >= 634880) {
				// allocate memory and read the next chunk from the file
				try {
					byte inData[] = new byte[634880];
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != 634880) {
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;

					int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile", mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// increment the offset and alter the doc size
					lWriteOffset = lWriteOffset
							+ 634880;
					lDocSize = lDocSize - 634880;
				} catch (IOException ISExcep) {
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}
			if ((lDocSize > 0) && (lDocSize < 634880)) {
				byte inData[] = new byte[lDocSize];
				try {
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != lDocSize) {
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile", mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
				} catch (IOException ISExcep) {
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}

			// Write the document recovery information

			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if (SMSStat != 0) {
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1, SMSStat,
						"ISAddDoc1" + "/WriteFile", mess);
				throw CImageServer.oExcep;
			}

			// Disconnect the remote WAN connection
			ISDisconnectFromRemoteSMS(hRemoteSMS);

		}
		// The input stream is closed only after all writes, including the recovery block, have
		// succeeded.
		try {
			freadStream.close();
		} catch (IOException ISExcep) {
			CPISGeneral
					.ErrorLog(
							4,
							-6012,
							"ISAddDoc1",
							"Exception occured while closing the file "
									+ ISExcep.getMessage());
			throw CImageServer.oExcep;

		}

	}

	/**
	 * Creates the intermediate volume block file for the given release
	 * version. Nothing is written for version 2.0.
	 * 
	 * @param VolumeId
	 * @param RepSite
	 * @param RemoteVolBlockInfo
	 * @param RemoteSiteAdd
	 * @param PortId
	 * @param VolBlockId
	 * @param Version
	 * @throws JPISException
	 */
	protected void ISCreateIntermediateVolBlock1(short VolumeId,
			short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo,
			String RemoteSiteAdd, short PortId, int VolBlockId, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();

		// Build the image file name
		if (false == CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
				RepSite, (short) 0, (short) 0, Version, ImgFileName)) {
			CPISGeneral
					.ErrorLog(
							3,
							-6001,
							"ISCreateIntermediateVolBlock1",
							"Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		// Process the SMS path to get the SMS label and file path
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(
				RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
		// Return the status of this processing of the SMS path
		if (Stat != 0) {
			CPISGeneral
					.ErrorLog(3,
							-6001,
							"ISCreateIntermediateVolBlock1",
							"Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Append the image file name to this path
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// Header size depends on the release version
		short VolBlockHeader;
		if (Version.trim().equals("3.0")) {
			VolBlockHeader = 112;
		} else if (Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
			VolBlockHeader = 433;
		} else {
			VolBlockHeader = 0;
		}

		// For "2.0" no header file is created and the method returns without touching the SMS.
		if (!Version.trim().equals("2.0")) {

			// convert this volume block info to byte array
			byte inData[];
			try {
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
						RemoteVolBlockInfo, Version);

				// The converted header must match the length expected for this version. The same
				// value is then used as the file size in SetAllAttributes.
				if (Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral
							.ErrorLog(
									3,
									-6001,
									"ISCreateIntermediateVolBlock1",
									"Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			} catch (IOException ISExcep) {
				CPISGeneral
						.ErrorLog(
								3,
								-6012,
								"ISCreateIntermediateVolBlock1",
								"Exception occured while building recovery info data "
										+ ISExcep.getMessage());
				throw CImageServer.oExcep;
			}

			CSMSFileStruct SMSImgFile = new CSMSFileStruct();
			// fill in the attributes of the file structure

			SMSImgFile
					.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
							65536, 0, VolBlockHeader);

			short ClientSite = CImageServer.oClientSite.getClientSite();
			if (ClientSite <= 0) {
				CPISGeneral
						.ErrorLog(
								3,
								-6013,
								"ISCreateIntermediateVolBlock1",
								"Client not connected to SMS");
				throw CImageServer.oExcep;
			}
			// Check the replication site
			if (ClientSite != RepSite) {
				// Create a WAN connection
				// An exception is thrown if unable to connect
				hRemoteSMS = new CSMSRqstr();
				ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);
				// Write the volume block header to the remote SMS
				int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
				if (SMSStat != 0) {
					switch (SMSStat) {
					// On status 80 retry the write with a different open mode
					case 80:
						SMSImgFile.m_nOpenMode = 196609;
						SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
						if (SMSStat != 0) {
							String mess = new String(hRemoteSMS.m_errStr);
							CPISGeneral
									.ErrorLog(
											1,
											SMSStat,
											"ISCreateIntermediateVolBlock1"
													+ "/WriteFile", mess);
							ISDisconnectFromRemoteSMS(hRemoteSMS);
							throw CImageServer.oExcep;
						}
						break;

					default:
						String mess = new String(hRemoteSMS.m_errStr);
						CPISGeneral
								.ErrorLog(
										1,
										SMSStat,
										"ISCreateIntermediateVolBlock1"
												+ "/WriteFile", mess);
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						throw CImageServer.oExcep;
					}
				}
				// Disconnect the remote WAN connection
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			}
			// Local station is the replication site
			else {
				// At the replication site, create the file here only
				int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
				// The local branch uses the same single retry on status 80 as the remote branch,
				// but keeps the shared handle open.
				if (SMSStat != 0) {
					switch (SMSStat) {
					// On status 80 retry the write with a different open mode
					case 80:
						SMSImgFile.m_nOpenMode = 196609;
						SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile,
								inData);
						if (SMSStat != 0) {
							CPISGeneral.ErrorLog(1,
									SMSStat,
									"ISCreateIntermediateVolBlock1"
											+ "/WriteFile",
									CImageServer.hSMS.m_errStr);
							throw CImageServer.oExcep;
						}
						break;

					default:
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISCreateIntermediateVolBlock",
								CImageServer.hSMS.m_errStr);
						throw CImageServer.oExcep;
					}

				}
			}
		}
	}



    /*
     * Adds a document or resource to the SMS Server.
     * The document is transmitted directly as a byte array, preceded on the volume block by its
     * recovery information.
     *
     * @param VolumeId Volume to which the document is to be added
     * @param VolBlockPath Path of the Volume block to which the document is to be added
     * @param VolBlockId Volume block to which the document is to be added
     * @param DocInfo  Recovery Information of document
     * @param DocDBInfo DataBase Information of the document
     * @param Buf Contents of the document
     * @param DocOffset Offset at which the document is to be added
     * @param HomeSite Home Site of the Volume
     * @param HomeAdd Home Site address
     * @param HomePort Home Site port
     * @param Version Version of the Image File to be used
     * @exception JPISException If any exception arises, it is encapsulated in an instance
     *      of JPISException and thrown
     */
    
    protected void ISAddDocFromBuffer1(short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,JPISRecoverDoc DocInfo,
        JPDBRecoverDocData DocDBInfo,byte Buf[],int DocOffset,String HomeAdd,short HomePort,String Version) throws JPISException
    {
        CSMSRqstr hRemoteSMS=null;
        JPDBString ImgFileName = new JPDBString();

        if(!CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,(short)0,(short)0,Version,ImgFileName))
        {
            CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer1",
                "Conversion failed while building Image File name");
            throw CImageServer.oExcep;
        }
        JPDBString SMSLabel=new JPDBString();
        JPDBString SMSFilePath=new JPDBString();
        int Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
        {
            CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer1",
                "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

        short ClientSite=CImageServer.oClientSite.getClientSite();
        if(ClientSite<=0)
        {
            CPISGeneral.ErrorLog(3,-6013,"ISAddDocFromBuffer1",
                "Client not connected to SMS");
             throw CImageServer.oExcep;
        }
        int lWriteOffset=DocOffset;
        int lDocSize=DocInfo.m_nDocSize;
        // Each stored document is preceded on the volume block by a fixed 965-byte recovery
        // header, so a document at DocOffset 1000 has its data written from offset 1965.
        int lRecoverSize=965;
        int SMSStat;
        byte recData[];
        try
        {
            recData=CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
            // The header length must match lRecoverSize exactly, because the data offset is
            // computed from this constant; a shorter or longer header would overlap the data or
            // leave a gap.
            if(Array.getLength(recData)!=lRecoverSize)
            {
                CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer1",
                    "Recovery info data not build properly");
                throw CImageServer.oExcep;
            }
        }
        catch(IOException ISExcep)
        {
            CPISGeneral.ErrorLog(3,-6012,"ISAddDocFromBuffer1",
                "Exception occured while building recovery info data "+ISExcep.getMessage());
            throw CImageServer.oExcep;
        }
        catch(NullPointerException e)
        {
           CPISGeneral.ErrorLog(3,-6020,"ISAddDocFromBuffer1","Null values while parsing recovery info");
           throw CImageServer.oExcep;
        }
        // Check for size of array to be added
        if(lDocSize!=Array.getLength(Buf))
        {
            CPISGeneral.ErrorLog(4,-7000,"ISAddDocFromBuffer","Size of Buffer to be added has been changed during operation");
            throw CImageServer.oExcep;
        }
        
        // The same file structure is reused for both writes below; only the offset and size change
        // between them.
        CSMSFileStruct SMSFile=new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
        // When this client is the volume's home site, the writes go through the shared local SMS
        // handle. Otherwise a separate connection is opened to the home site and closed again
        // before returning.
        if(ClientSite==HomeSite)
        {
            // The document data is written first, after the header area, and the header is written
            // second at DocOffset. If the data write fails, no header is written for it.
            lWriteOffset+=lRecoverSize;
            SMSFile.m_nOffset=lWriteOffset;
            SMSFile.m_nSize=lDocSize;
            SMSStat=CImageServer.hSMS.WriteFile(SMSFile,Buf);
            if(SMSStat!=0)
            {
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer/WriteFile",CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            // Only after the data has been written does the header go to the original DocOffset,
            // covering the lRecoverSize bytes that were skipped.
            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
            SMSStat=CImageServer.hSMS.WriteFile(SMSFile,recData);
            if(SMSStat!=0)
            {
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer1/WriteFile",CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
        else
        {
            // A fresh handle is used per call, so a remote add never shares its connection with
            // another operation.
            hRemoteSMS=new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS,HomeAdd,HomePort);

            lWriteOffset+=lRecoverSize;
            SMSFile.m_nOffset=lWriteOffset;
            SMSFile.m_nSize=lDocSize;
            SMSStat=hRemoteSMS.WriteFile(SMSFile,Buf);

            if(SMSStat!=0)
            {
                // The error text is copied before disconnecting, and the file name is appended so
                // the log identifies which image file failed.
                String mess=new String(hRemoteSMS.m_errStr);
                mess=mess+" "+SMSFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer1/WriteFile",mess);
                throw CImageServer.oExcep;
            }

            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
            SMSStat=hRemoteSMS.WriteFile(SMSFile,recData);
            if(SMSStat!=0)
            {
                String mess=new String(hRemoteSMS.m_errStr);
                mess=mess+" "+SMSFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer1/WriteFile",mess);
                throw CImageServer.oExcep;
            }
            // The remote connection is closed on success as well as on each failure path above, so
            // no handle stays open after this method returns normally.
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
    }

   /**
    * Registers specified Site Info with the Home Site of a Volume. The specified SMS handle is used for the operation
    *
    * @param SiteInfo Information about the site being registered
    * @param HandleToSMS Handle for SMS on HomeSite of the volume
    * @exception JPISException If any exception arises, it is encapsulated in an instance
    *      of JPISException and thrown
    */

    protected static void ISRegisterSite(JPISRecoverSite SiteInfo,CSMSRqstr HandleToSMS) throws JPISException
    {
        byte inData[]=null;
        try
        {
           // The site information is serialised in the "4.0" layout regardless of the caller.
           inData=CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo,"4.0");
           int inDataLen=Array.getLength(inData);
           inDataLen=Array.getLength(inData);
        }
        catch(IOException ISExcep)
        {
            CPISGeneral.ErrorLog(3,-6012,"ISRegisterSite/ConvertSiteInfoToByteArray",
                "Exception occured while building recovery info "+ISExcep.getMessage());
            throw CImageServer.oExcep;
        }
        JPDBString SiteString = new JPDBString();

        try
        {
            // The site id is converted to base-36 text to build the registration file name.
            // Conversion overflow shows up as ArrayIndexOutOfBoundsException and is reported as a
            // parameter conversion error.
            CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId,SiteString);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            CPISGeneral.ErrorLog(3,-6001,"ISRegisterSite/ConvertTo36",
                "Index out of range during parameter conversion for Image File");
            throw CImageServer.oExcep;
        }

          // The registration file is named "Site" plus the base-36 id plus ".Reg", so each site
          // has exactly one such file on the home site.
          String RecFileName = new String("Site"+SiteString.value+".Reg");

        // The caller owns HandleToSMS; this method neither connects nor disconnects it.
        int SMSStat=HandleToSMS.SetSiterecoveryInfo(RecFileName,inData);
        if(SMSStat!=0)
        {
           String mess=new String(HandleToSMS.m_errStr);
           CPISGeneral.ErrorLog(1,SMSStat,"ISRegisterSite/SetSiterecoveryInfo",mess);
           throw CImageServer.oExcep;
        }
     }

    /* Retrieves a page from the SMS Server.
     *
     * @param IsIndex Volume which has a document having a page which is to be fetched
     * @param SiteId Id of site on which the document is to be found
     * @param SiteAddress Address of Site on which the document is to be found
     * @param PortId Port of Site on which the document is to be found
     * @param VolBlockId Volume block on which the document is to be found
     * @param VolBlockPath Path of the Volume block on which the document is to be found
     * @param DocSize Size of the document which has the page
     * @param DocOffset Address on the volume block at which the document is to be found
     * @param PageNo Number of the page to be fetched
     * @param Buf output buffer for storing page data
     * @param OldVolumeId Id of Volume from which document is migrated
     * @param DiskId Disk Id in case of streaming, on which the document is present
     * @param Version Version of the Image File to be used
     * @exception JPISException If any exception arises, it is encapsulated in an instance
     *      of JPISException and thrown
     */

    protected static void ISGetPage(JPISIsIndex IsIndex,short SiteId,String SiteAddress,short PortId ,int VolBlockId,
            String VolBlockPath,int DocSize,int DocOffset,int PageNo,ByteArrayOutputStream Buf,short OldVolumeId,
            short DiskId,String Version) throws JPISException
    {
        JPDBString ImgFileName = new JPDBString();

        // Unlike the add path, a page read passes OldVolumeId and DiskId, so a document migrated
        // from another volume or stored on a streaming disk resolves to its own image file name.
        if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName))
        {
            CPISGeneral.ErrorLog(3,-6001,"ISGetPage/BuildImageFileName",
                "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        JPDBString SMSLabel=new JPDBString();
        JPDBString SMSFilePath=new JPDBString();

        int Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
        {
            CPISGeneral.ErrorLog(3,-6001,"ISGetPage/ProcessSMSPath","Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

        CSMSFileStruct SMSFile=new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
        // The offset and size describe the whole document; FetchPage picks out the page within
        // that range.
        SMSFile.m_nOffset=DocOffset;
        SMSFile.m_nSize=DocSize;
        // A throwaway instance is created only to call the instance method GetSMSHandle from this
        // static context.
        CSMSRqstr handleToSMS=new CPISIOInterface().GetSMSHandle(SiteId, SiteAddress, PortId);

        try
        {
            // PageNo is narrowed to short, so page numbers above 32767 wrap around and would
            // request a different page.
            int SMSStat=handleToSMS.FetchPage(SMSFile,(short)PageNo,(short)0,Buf);
            if(SMSStat!=0)
            {
                CPISGeneral.ErrorLog(1,SMSStat,"ISGetPage/FetchPage",handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
        catch(OutOfMemoryError ISExcep)
        {
            CPISGeneral.ErrorLog(3,-6018,"ISGetPage",
                "Not enough memory available while fetching page from SMS");
            throw CImageServer.oExcep;
        }
    }

    /**************
      Multi Threading Implementation
    ***************/

    /**
     * Connects to the specified SMS Server, or to the configured cluster SMS servers when clustering is enabled.
     *
     *@param  hRemote          SMS Handle for connecting
     *@param  SiteAddress      Address of the SMS Server.
     *@param  PortId           Port which is to be used for connecting.
     *@param  RepLogFlag       Flag passed on to the error log.
     *@param  repLogFile       Reference to the RandomAccessFile.
     *@exception  JPISException  If any exception arises, it is encapsulated
     *      in an instance of JPISException and thrown.
     */
    public static void ISConnectToRemoteSMS_MT(CSMSRqstr hRemote,String SiteAddress,short PortId,boolean RepLogFlag,RandomAccessFile repLogFile) throws JPISException
    {
        // This summary of the caller's address is used only in the non-cluster branch and in the
        // final failure message. In cluster mode the configured addresses replace SiteAddress and
        // PortId entirely.
        String tempStr = "SMSAddress "+SiteAddress.trim()+" Port  "+PortId;
        String message = null;
        String CabinetName = JPISCabinetName.getCabinetName();
        if(CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug("ISPack/CPISIOInterface(FileName)"+" = after calling JPISCabinetName.getCabinetName() is CabinetName :"+CabinetName);
        // The connection target is chosen in order: the global cluster flag, then a per-cabinet
        // ISCLUSTER setting, then the address and port passed in.
        if(CImageServer.ISCLUSTER)
        {
             boolean BError=false;
             short port=0;

             String tempstr1=CImageServer.readIniForSMS("ClusterSMSIp1");
             CImageServer.DebugLog.debug("ISPack/CPISIOInterface(IP)"+" = after default single parameter readIniForSMS given isCluster is true "+tempstr1);
             String tempstr2=CImageServer.readIniForSMS("ClusterSMSPort1");
             CImageServer.DebugLog.debug("ISPack/CPISIOInterface(Port)"+" = after default single parameter readIniForSMS given isCluster is true "+tempstr2);
             try
             {
                 // If the configured port is not a number, port keeps its previous value (0 on the
                 // first try) and the connect attempt still goes ahead. BError is set but never
                 // read.
                 port = Short.parseShort(tempstr2);
             }
             catch (NumberFormatException e)
             {
                 BError=true;
             }
    
             if(CImageServer.DebugLog.isDebugEnabled())
             {
                CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: "+tempstr1+" Port: "+port);
             }
    
             // The first cluster server is tried first. Its failure is only logged, and control
             // falls through to the second server.
             int SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
             if(SMSStat != 0)
             {
                 CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
    
                 if(CImageServer.DebugLog.isDebugEnabled())
                 {
                     CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: "+tempstr1+" Port: "+port + " Failed");
                 }
    
                 // This is the failover to the second configured cluster server. Only when it also
                 // fails is an exception thrown, and the message names the caller's original
                 // address rather than the cluster one.
                 tempstr1=CImageServer.readIniForSMS("ClusterSMSIp2");
                 tempstr2=CImageServer.readIniForSMS("ClusterSMSPort2");
    
                 try
                 {
                     port  = Short.parseShort(tempstr2);
                 }
                 catch (NumberFormatException e)
                 {
                     BError=true;
                 }
    
                 if(CImageServer.DebugLog.isDebugEnabled())
                 {
                     CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: "+tempstr1+" Port: "+port);
                 }
    
                 SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                 if(SMSStat != 0)
                 {
                     CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
                     message = hRemote.m_errStr+tempStr;
    
                     if(CImageServer.DebugLog.isDebugEnabled())
                     {
                        CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: "+tempstr1+" Port: "+port + " Failed");
                     }
                     throw new JPISException(SMSStat,message);
                 }
                }
            }
            else
            if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ISCLUSTER",CabinetName)))
            {
                boolean BError=false;
                 short port=0;
    
                 String tempstr1=CImageServer.readIniForSMS("ClusterSMSIp1",CabinetName);
                 CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSIp1)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr1);
                 String tempstr2=CImageServer.readIniForSMS("ClusterSMSPort1",CabinetName);
                 CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSPort1)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr2);
                 try
                 {
                     port = Short.parseShort(tempstr2);
                 }
                 catch (NumberFormatException e)
                 {
                     BError=true;
                 }
    
                 if(CImageServer.DebugLog.isDebugEnabled())
                 {
                    CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: "+tempstr1+" Port: "+port);
                 }
    
                 int SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                 if(SMSStat != 0)
                 {
                    CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
    
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                         CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: "+tempstr1+" Port: "+port + " Failed");
                    }
    
                    tempstr1=CImageServer.readIniForSMS("ClusterSMSIp2",CabinetName);
                    CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSIp2)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr1);
                    tempstr2=CImageServer.readIniForSMS("ClusterSMSPort2",CabinetName);
                    CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSPort2)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr2);
                    try
                    {
                         port = Short.parseShort(tempstr2);
                    }
                    catch (NumberFormatException e)
                    {
                         BError=true;
                    }
    
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: "+tempstr1+" Port: "+port);
                    }
    
                    SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                    if(SMSStat != 0)
                    {
                         CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
                         message = hRemote.m_errStr+tempStr;
    
                         if(CImageServer.DebugLog.isDebugEnabled())
                         {
                              CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: "+tempstr1+" Port: "+port + " Failed");
                         }
                         throw new JPISException(SMSStat,message);
                    }
               }
           }
           else
           {
                // In the non-cluster case a single connect attempt is made. Any retries come only
                // from the SMS_NO_OF_RETRYS setting inside Connect.
                int SMSStat=hRemote.Connect(SiteAddress,PortId,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                if(SMSStat !=0)
                {
                     CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect",tempStr+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
                     message = hRemote.m_errStr+tempStr;
                     throw new JPISException(SMSStat,message);
                }   
            } 
      }

    /**
     * Disconnects the given handle from its SMS Server.
     *
     *@param  hRemote           Handle to be used for disconnecting
     *@param  RepLogFlag        Flag passed on to the error log.
     *@param  repLogFile        Reference to the RandomAccessFile.
     *@exception  JPISException If any exception arises, it is encapsulated
     *      in an instance of JPISException and thrown.
     */
    public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr hRemote,boolean RepLogFlag,RandomAccessFile repLogFile) throws JPISException
    {
        String message = null;
        // A null handle is treated as already disconnected and raised as error -6017, so callers
        // must not disconnect the same handle twice after nulling it.
        if(hRemote==null)
        {
            CPISGeneral.ErrorLog_MT(3,-6017,"ISDisconnectFromRemoteSMS_MT","Already disconnected from Remote SMS",RepLogFlag,repLogFile);
            message = "Already disconnected from Remote SMS ";
            throw new JPISException(-6017,message);
        }
        int SMSStat=hRemote.Disconnect();

        if(SMSStat !=0)
        {
            CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDisconnectFromRemoteSMS_MT/Disconnect",hRemote.m_errStr,RepLogFlag,repLogFile);
            message = hRemote.m_errStr;
            throw new JPISException(SMSStat,message);
        }
        // This clears only the local parameter; the caller's reference to the handle is unchanged.
        hRemote=null;

    }	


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



	/**
	 * Adds the document stored in the given file to the image block of its home site.
	 * <OL>
	 *		<LI>Builds the image file name and the SMS label and path of the block
	 *		<LI>Converts the Document's recovery info into a byte array
	 *		<LI>Connects to the remote SMS of the home site
	 *		<LI>Writes the document data in chunks of 620 KB after the recovery info area,
	 *			re-connecting and re-trying a failed write up to NO_OF_RETRYS times
	 *		<LI>Writes the recovery info at the document offset
	 *		<LI>Disconnects from SMS and closes the file
	 * 	</OL>
	 * Any failure is logged and thrown as a JPISException.
	 */
	public static void ISAddDoc_MT(short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,
							JPISRecoverDoc DocInfo,
							JPDBRecoverDocData DocDBInfo,
							String FileName,
							int DocOffset,
							String HomeAdd,
							short HomePort,
							String Version) throws JPISException
	{
		long time1 = 0, time2 = 0,  time3 = 0, time4 = 0,
		     time5 = 0, time6 = 0,  time7 = 0, time8 = 0, endtime = 0;

		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled())
		{
			CImageServer.DebugLog.debug ("ISAddDoc_MT = After entering ISAddDoc_MT:"+
			    "\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
			    " <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 	   			" <FileName>" + FileName + "</FileName>");
		}

		// 634880 bytes is 620 * 1024. The same literal is used for the loop bound, the expected
		// read length and the write size, so all four must change together.
		byte inData[] = new byte[634880]; //chunk size of 620 KB
		int result;
		String message = null;
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();
		try
		{

			// The copy and segment arguments are passed as 0 when the image file name is built.
			if(!(CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,
										HomeSite,(short)0,(short)0,Version,ImgFileName)))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISAddDoc_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);

				message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
				throw new JPISException(-6001,message);

			}

 			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString ();

			//process the smspath.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);

			time2 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ProcessSMSPath:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			// Any non-zero status from ProcessSMSPath is reported as a bad SMS label length.
			if (Stat !=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISAddDoc_MT/ProcessSMSPath", "Invalid SMS label length", false, null);

				message = "ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}


			//added image file name before passing
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			int lWriteOffset = DocOffset;
			int lDocSize = DocInfo.m_nDocSize;
			int lRecoverSize = 965;
			int lReadSize = lDocSize + lRecoverSize;
			int lExpandSize = lWriteOffset+lDocSize+lRecoverSize;

			//convert recoveryinfo into byte array
			byte[] recData;

			//build recovery info data as per the existing interface
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
			  	// The recovery info must be exactly 965 bytes, the gap reserved in front of the
			  	// document data. Any other length is rejected before connecting to SMS.
			  	if(Array.getLength(recData)!= lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc_MT/ConvertRecoveryInfoToByteArray", "Recovery info data not build properly", false, null);
					message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3, -6012, "ISAddDoc_MT/ConvertRecoveryInfoToByteArray", "Exception occured while building recovery info "+ ISExcep.getMessage(), false, null,ISExcep);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info " +
							ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3, -6020, "ISAddDoc_MT/ConvertRecoveryInfoToByteArray", "Null values while parsing recovery info", false, null,e);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,message);
			}

			time3 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			hRemoteSMS = new CSMSRqstr();

			//connect to remote host
			ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);

			time4 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ISConnectToRemoteSMS_MT:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			//open the file
			File hFile = new File(FileName);
			FileInputStream freadStream;

			try
			{
				freadStream = new FileInputStream (hFile);
			}
			catch ( FileNotFoundException ISExcep)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","File not found"+ FileName +" "+ISExcep.getMessage(),false,null,ISExcep);

				message = "ISAddDoc_MT : File " +FileName + " not found";
				throw new JPISException(-7000,message);
			}

			// The document size from DocInfo drives the chunk arithmetic. If the file on disk
			// differs from it, the reads would not line up, so the add is refused before anything
			// is written.
			if (lDocSize != hFile.length())
			{
				CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","Size of File to be added has been changed during operation"+ FileName ,false,null);
				try
				{
	        		if(freadStream != null)
	        		    freadStream.close();
	    	    }
    		    catch (IOException e)
    		    {
    		    	CImageServer.JerrLog.debug("",e);
    		    }

				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				message = "ISAddDoc_MT : Size of File to be added has been changed during operation " +FileName;
				throw new JPISException(-7000,message);
			}

			CSMSFileStruct SMSFile = new CSMSFileStruct();

			//set write mode and create
			SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,
									196610);

			//the document data follows the recovery info
			lWriteOffset += lRecoverSize;

			time5 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After setting SMSFileAttributes:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}


			// Loop thru and write out to subfile
			while (lDocSize >= 634880)
			{

				try
				{
					int lStat = readDataFromFile(freadStream,inData);
					// A short read means the file ended before lDocSize bytes were read. The
					// connection is dropped and the stream closed before throwing, because this
					// throw is not inside an inner catch that cleans up.
					if (lStat != 634880)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","Unable to read data from the File"+ FileName ,false,null);
						freadStream.close();
						message = "ISAddDoc_MT : Unable to read data from the File" + FileName;
						throw new JPISException(-7000,message);
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize   = 634880;

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Before WriteFile:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}

					// On failure the connection is re-established and the write re-tried
					for (int count=0;count < NO_OF_RETRYS;count++)
					{
						// A failed write is re-tried up to NO_OF_RETRYS times. Each retry after
						// the first drops the connection and opens a fresh CSMSRqstr. The last
						// failure throws instead of reconnecting, so the loop never falls through
						// with an unwritten chunk.
						result = hRemoteSMS.WriteFile(SMSFile,inData);
						if (result == 0)
							break;
						else
						{
							if (count < (NO_OF_RETRYS-1))
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								// hRemoteSMS is replaced here, so every later write, including the
								// recovery info write, uses the newest connection. The catch
								// blocks at the end also disconnect whichever connection is
								// current.
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile failed, re-trying:"+
										"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		  								" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		   								" <HomeSite>" + HomeSite + "</HomeSite>"+
		   								" <FileName>" + FileName + "</FileName>"+
		   								" <SMSStat>" + result + "</SMSStat>");
							  	}
							}
							else
							{

								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile failed:"+
								    	"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		    							" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
			    						" <HomeSite>" + HomeSite + "</HomeSite>"+
		    							" <FileName>" + FileName + "</FileName>"+
			    						" <SMSStat>" + result + "</SMSStat>");
								}
								// The SMS error text is read before the disconnect, while the
								// requester that failed is still in hand.
								String mess = new String(hRemoteSMS.m_errStr);
								mess += " " + SMSFile.m_sFileName;

								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

								CPISGeneral.ErrorLog_MT(1,result,"ISAddDoc_MT/WriteFile", mess,false,null);
								freadStream.close();

								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(result,message);
							}
						}
					}//for
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = After WriteFile:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}

					// The offset and the remaining size move together, so lWriteOffset is always
					// the data start plus the bytes written so far.
					lWriteOffset += 634880;
					lDocSize     -= 634880;
				}
				catch (IOException ISExcep)
				{
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Exception in WriteFile:"+
	   						"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	   						" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    					" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}

					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISAddDoc_MT","Exception occured while reading from the file"+ FileName + " " + ISExcep.getMessage(),false,null,ISExcep);
			   		try
					{
						if(freadStream !=null)
							freadStream.close();
					}
					catch (IOException e)
					{
			    	    CImageServer.JerrLog.debug("",e);
					}

					message = "ISAddDoc_MT : Exception occured while reading from the file" + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}

			} // while (lDocSize >= 634880)

			time6 = System.currentTimeMillis();

			//write the last chunck
			if ((lDocSize > 0) && (lDocSize < 634880))
			{
				// The buffer is resized to exactly the remainder because readDataFromFile's count
				// is compared with lDocSize, and the whole buffer is handed to WriteFile.
				inData = new byte[lDocSize];
				try
				{

					int lStat = readDataFromFile(freadStream,inData);
					if (lStat != lDocSize)
				    {
				    	ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					    CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","Unable to read data from the File"+ FileName ,false,null);
					    freadStream.close();
					    message = "ISAddDoc_MT : Unable to read data from the File "+ FileName;
					    throw new JPISException(-7000,message);
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize   = lDocSize;

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Before WriteFile last chunck:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}
					// On failure the connection is re-established and the write re-tried
					for (int count=0;count < NO_OF_RETRYS;count++)
					{
						result = hRemoteSMS.WriteFile(SMSFile,inData);
						if (result == 0)
							break;
						else
						{
							if (count < (NO_OF_RETRYS-1))
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile last chunck failed, re-trying:"+
										"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		 								" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		  								" <HomeSite>" + HomeSite + "</HomeSite>"+
		   								" <FileName>" + FileName + "</FileName>"+
		  								" <SMSStat>" + result + "</SMSStat>");
							  	}
							}
							else
							{

								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile last chunck failed:"+
			    						"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
			    						" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
			    						" <HomeSite>" + HomeSite + "</HomeSite>"+
			    						" <FileName>" + FileName + "</FileName>"+
			    						" <SMSStat>" + result + "</SMSStat>");
								}

								String mess = new String(hRemoteSMS.m_errStr);
								mess += " " + SMSFile.m_sFileName;

								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

								CPISGeneral.ErrorLog_MT(1,result,"ISAddDoc_MT/WriteFile", mess,false,null);
								freadStream.close();

								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(result,message);
							}
						}
					} // for loop

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = After WriteFile last chunck:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		  					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}
				}
				catch (IOException ISExcep)
				{
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Exception in WriteFile last chunck:"+
		    				"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		    				" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
		    				" <FileName>" + FileName + "</FileName>");
					}

					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISAddDoc_MT","Exception occured while reading from the file"+ FileName + " " + ISExcep.getMessage(),false,null,ISExcep);
					try
					{
						if(freadStream!=null)
							freadStream.close();
					}
					catch (IOException e)
					{
						   CImageServer.JerrLog.debug("",e);
					}
					message = "ISAddDoc_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
			} //if ((lDocSize > 0) && (lDocSize < 634880))


			time7 = System.currentTimeMillis();

			//***************************write header************************
			//write recovery info
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize   = lRecoverSize;

			result = hRemoteSMS.WriteFile(SMSFile,recData);

			time8 = System.currentTimeMillis();

			if (result != 0)
			{
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile header failed:"+
		    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    				" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    			" <HomeSite>" + HomeSite + "</HomeSite>"+
    					" <FileName>" + FileName + "</FileName>"+
	    				" <SMSStat>" + result + "</SMSStat>");
				}

				String mess = new String(hRemoteSMS.m_errStr);
				mess += " " + SMSFile.m_sFileName;

				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

				CPISGeneral.ErrorLog_MT(1,result,"ISAddDoc_MT/WriteFile", mess,false,null);
				try
				{
					if(freadStream!=null)
						freadStream.close();
				}
				catch (IOException e)
				{
					   CImageServer.JerrLog.debug("",e);
				}
				message = "ISAddDoc_MT/WriteFile : " + mess;
				throw new JPISException(result,message);
			}
			else
			{
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog.debug ("ISAddDoc_MT = After WriteFile header:"+
		    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    				" <HomeSite>" + HomeSite + "</HomeSite>"+
    					" <FileName>" + FileName + "</FileName>");
				}
			}


			// The connection is closed before the local file. A failure while closing the file is
			// still reported as -6012, even though the data and the recovery info have already
			// been written.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	   				" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    			" <HomeSite>" + HomeSite + "</HomeSite>"+
    				" <FileName>" + FileName + "</FileName>");
			}


			//close the file
			try
			{
				freadStream.close();
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4,-6012,"ISAddDoc_MT","Exception while closing the file "+ FileName + " " + ISExcep.getMessage(),false,null,ISExcep);
				message = "ISAddDoc_MT : Exception while closing the file "+ FileName + " " + ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}

			endtime = System.currentTimeMillis();
			// The timing line lists, in order: path processing, recovery info build, connect, file
			// open and attribute set, full chunks, last chunk, recovery info write, then
			// disconnect and close.
			if (CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken by file: " + FileName + " in ISAddDoc_MT" +
									 "\t\t" + (time2 - time1) +
									 "\t" + (time3 - time2) +
									 "\t" + (time4 - time3) +
									 "\t" + (time5 - time4) +
									 "\t" + (time6 - time5) +
									 "\t" + (time7 - time6) +
									 "\t" + (time8 - time7) +
									 "\t" + (endtime - time8) +
									 "\t" + "Total Time :: " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
			}

			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT =Before returning from ISAddDoc_MT:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			return;

		} //try
		catch (Exception e)
		{
			result = -1000;
			CPISGeneral.ErrorLog_MT(-1000,result,"ISAddDoc_MT/Exception",e.getMessage(),false,null,e);
			message = "ISAddDoc_MT/Exception : " + e.getMessage();
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			//Throw the runtime exception to the application level
			throw new JPISException(result,message);
		}
		catch (Error er)
		{
			result = -1000;
			CPISGeneral.ErrorLog_MT(-1000,result,"ISAddDoc_MT/Error",er.getMessage(),false,null,er);
			message = "ISAddDoc_MT/Error : " + er.getMessage();
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			//Throw the runtime exception to the application level
			throw new JPISException(result,message);
		}
	}


    
	/*
	'* Function:		ISAddDoc_MT
	'* Output:       	
	'* Return Value: 	None
	'* Parameters:	
	'***************************************************************************
	'* Description: 	Requests to Add a document to the Remote SMS
	'***************************************************************************
	*/
	
	    public static void ISAddDoc_MT(short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,
		    JPISRecoverDoc DocInfo,JPDBRecoverDocData DocDBInfo,String FileName,int DocOffset,String HomeAdd,
		    short HomePort, String Version,String cabinetName,short SMSType,JtsImgSrvr JtsIsrvr ,int DocIndex,String FileExt,String FileType )throws JPISException
		{
		    // Timestamps taken between the stages. They are only reported when
		    // CImageServer.ISPACKTIMELOG is set.
		    long time1 = 0;
            long time2 = 0;
            long time3 = 0;
            long time4 = 0;
            long time5 = 0;
            long time6 = 0;
            long time7 = 0;
            long time8 = 0;
            long endtime=0;            
            
            time1 = System.currentTimeMillis();
            if(CImageServer.DebugLog.isDebugEnabled())
            {
                CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t<VolumeId>")
                    .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                    .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                    .append(FileName).append("</FileName>").toString());               

            }
            // Buffer for one full chunk. It is reused for every full chunk and replaced by a
            // smaller array only for the final partial chunk.
            byte[]inData =new byte[634880]; 
			// Stays null until a connection is made. The outer catch blocks use this to decide
			// whether a disconnect is needed.
			CSMSRqstr hRemoteSMS = null;
			String message =null;
            JPDBString ImgFileName = new JPDBString();
		    try {
			    
			    // The image file name is built from volume, block, site and version. It is
			    // appended to the SMS directory path below.
			    if (!CPISGeneral.BuildImageFileName(VolumeId,
			            		        VolBlockId,
			            		        HomeSite,
			            		        (short)0,
			            		        (short)0,
			            				Version,
			            		        ImgFileName))
			    {
			        CPISGeneral.ErrorLog_MT(3, 
			        			-6001,
			        			"ISAddDoc_MT/BuildImageFileName",
			        			"Conversion failed while building Image File Name",
			        			false,
			        			null);
					message = "ISAddDoc_MT/BuildImageFileName"+ " : Conversion failed while building Image File Name ";       			
			        throw new JPISException (-6001, message);
			    }

			    JPDBString SMSLabel = new JPDBString();
			    JPDBString SMSFilePath = new JPDBString(); 
			    // Splits VolBlockPath into an SMS label and a directory path. Any non-zero status
			    // is reported as an invalid label length.
			    int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,
			    				SMSLabel,
			    				SMSFilePath);
			    				time2 = System.currentTimeMillis();				
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ProcessSMSPath:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }
			    if ( Stat != 0 )
			    {
			        CPISGeneral.ErrorLog_MT(3, 
			        			-6001,
			        			"ISAddDoc_MT/ProcessSMSPath",
			        			"Invalid SMS label length",
			        			false,
			        			null);				        			
					message = "ISAddDoc_MT/ProcessSMSPath"+ " : Invalid SMS label length";
			        throw new JPISException (-6001, message);
			    }

			    // Full target path is the directory from ProcessSMSPath followed by the image file
			    // name.
			    SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			    int lWriteOffset = DocOffset ;
			    // Expected document length, taken from the recovery info and not from the file. It
			    // is checked against the real file length before writing.
			    int lDocSize = DocInfo.m_nDocSize ;
			    // Fixed length of the recovery header. The byte array built from DocInfo and
			    // DocDBInfo must be exactly this long, and both layouts below reserve this many
			    // bytes for it.
			    int lRecoverSize = 965;
	            int lReadSize = lDocSize + lRecoverSize;
	            int lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
	
			    // Create the byte array from the recovery data 
	            byte[] recData = null;
			    try{
			        
			        recData = CPISGeneral. ConvertRecoveryInfoToByteArray(
                						 				DocInfo,
                						 				DocDBInfo);
            						 				
                    // A header of any other length would overlap or leave a gap next to the
                    // document data. The add is refused instead.
                    if (Array.getLength(recData) != lRecoverSize)
                    {
                        CPISGeneral.ErrorLog_MT(3, 
                		        		-6001 ,
                		        		"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
                		        		"Recovery info data not build properly",
                		        		false,
                		        		null);                        
                        message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray"+ " : Recovery info data not build properly";
                		throw new JPISException (-6001, message);
                    }
                }catch(IOException ISExcep){
                    CPISGeneral.ErrorLog_MT(3,
                    		-6012,
            		        "ISAddDoc_MT/ConvertRecoveryInfoToByteArray",		
            		        new StringBuilder().append("Exception occured while building recovery info ").append(ISExcep.getMessage()).toString(),
            		       false,
            		        null,
            		       ISExcep);    
                    message = new StringBuilder().append("ISAddDoc_MT/ConvertRecoveryInfoToByteArray").append(" : Exception occured while building recovery info ")
					                    .append(ISExcep.getMessage()).toString();
                     throw new JPISException (-6012, message);               
            		        
            	}
			    catch(NullPointerException e){
                    CPISGeneral.ErrorLog_MT(3,
                            		-6020,
                    		        "ISAddDoc_MT/ConvertRecoveryInfoToByteArray",		
                    		        "Null values while parsing recovery info",
                    		       false,
                    		        null,
                    		       e);              
                    message = new StringBuilder().append("ISAddDoc_MT/ConvertRecoveryInfoToByteArray").append(" : Null values while parsing recovery info")
                    .toString();
                    throw new JPISException (-6020, message);             
                   			    }
		           
		             time3 = System.currentTimeMillis();
                     if(CImageServer.DebugLog.isDebugEnabled())
                     {
                         CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t<VolumeId>")
                             .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                             .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                             .append(FileName).append("</FileName>").toString());
                     }
                      // SMS types 0 and 1 are written directly over a remote SMS connection. Every
                      // other type goes through CPISClient in the else branch.
                      if(SMSType<=1)
                      {            
			    
			    // Get a handle to the remote SMS
			    hRemoteSMS = new CSMSRqstr();
			    // The connection is opened before the source file. Every failure path from here on
			    // must disconnect.
			    ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort,false,null);

			    time4 = System.currentTimeMillis();			    
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }
		
			    File hFile = new File(FileName);
			    FileInputStream freadStream;
			    int SMSStat;
		
		
                try{
	            		freadStream=new FileInputStream(hFile) ;
	        	}
	        	catch (FileNotFoundException ISExcep){
	        	    // The connection is already open, so it is closed before reporting the missing
	        	    // file.
	        	    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	                CPISGeneral.ErrorLog_MT(4,
				        		-7000,
				        		"ISAddDoc_MT",
				        		new StringBuilder().append("File not found").append(FileName).append(" ")
			                                    .append(ISExcep.getMessage()).toString(),
				        		false,
				        		null,
				        		ISExcep);
				                         message = new StringBuilder().append("ISAddDoc_MT").append(" : File ")
                    				    .append(FileName).append(" not found").toString();
                  throw new JPISException (-7000, message); 
	        	} 
			    
	        	
	        	// The file on disk must still match the size recorded in the recovery info.
	        	// Otherwise the chunk counts below would not match what was reserved for the
	        	// document.
	        	if(lDocSize != hFile.length()){
		            CPISGeneral.ErrorLog_MT(4,
					        		-7000,
					        		"ISAddDoc_MT",
					        		new StringBuilder().append("Size of File to be added has been changed during operation")
				                                .append(FileName).toString(),
					        	false,
					        	null);
				       								        		
				   if (freadStream != null){
				            try{      freadStream.close();
				                   }
				            catch(IOException e)
				            { CImageServer.JerrLog.debug("", e);}
				    }        	
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                    message = new StringBuilder().append("ISAddDoc_MT").append(" : Size of File to be added has been changed during operation ")
                    .append(FileName).toString();
				    throw new JPISException (-7000, message);	
	        	}
	        	
	        	CSMSFileStruct SMSFile; //any object of CSMSFileStruct can be used for all WriteFile call in this function

			            // Set the file Header  to have document copied in one Head File 
                    if(!("V".equals(FileType)||"U".equals(FileType)))
                    {
			                SMSFile = new CSMSFileStruct();
	    		            SMSFile.SetFileAttributes(SMSFilePath.value,
	    		            		            SMSLabel.value,
	    		            		            196610);
	    		            // Leaves room for the recovery header, which is written last at
	    		            // DocOffset.
	    		            lWriteOffset += lRecoverSize;
			    }	
        				else {
                            // Types V and U get a file of their own per document, named
                            // path_DocIndex.ext. The data then starts at offset 0 and the header
                            // goes to a separate file written later.
                            String strFileName = new StringBuilder().append(SMSFilePath.value).append("_")
                            .append(DocIndex).append(".").append(FileExt).toString();
            			            
            			     SMSFile = new CSMSFileStruct();
                            SMSFile.SetFileAttributes(strFileName, 
                            		            SMSLabel.value, 
                            		            65536);
                            lWriteOffset = 0;	        		            
	        		}
			    time5 = System.currentTimeMillis();
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After setting SMSFileAttributes:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }            

			    // Write the file in full-buffer chunks
			    while (lDocSize >= 634880)
			    {
			        // Read data into the buffer
			        try
			        {
			            int lStat = readDataFromFile(freadStream,
			                    		        inData);
			        		        		        
	                    // A short read means the file changed or ended early. Writing a partly
	                    // filled buffer would store stale bytes, so the add stops.
	                    if (lStat != 634880)
	                    {
	                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	                        CPISGeneral.ErrorLog_MT(4,
		                    					-7000,
		                    					"ISAddDoc_MT",
		                    					new StringBuilder().append("Unable to read data from the File").append(FileName).toString(),
		                						false,
		                						null);	                                            
		                    freadStream.close();
		                    message = new StringBuilder().append("ISAddDoc_MT").append(" : Unable to read data from the File")
                            .append(FileName).toString();
		                    throw new JPISException (-7000, message);
	                    }     
	                    
	                    // The same CSMSFileStruct is reused for every chunk. Only the offset and
	                    // size change between writes.
	                    SMSFile.m_nOffset = lWriteOffset;
	                    SMSFile.m_nSize = 634880;                
	                    
                        if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Before WriteFile:\r\n\t<VolumeId>")
                                .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                .append(FileName).append("</FileName>").toString());
                        }			            
	                    int count = 0 ;
	                    // A failed write is retried on a fresh connection. The same chunk is
	                    // resent to the same offset, so a retry does not shift the later data.
	                    while(count < NO_OF_RETRYS)
	                    {
            				SMSStat = hRemoteSMS.WriteFile(SMSFile, 
	        						            inData);        									
			        	if (SMSStat != 0 ){
			        	    

			        	    // Only the last allowed attempt falls through to the error branch.
			        	    // Earlier attempts reconnect and loop.
			        	    if( count < (NO_OF_RETRYS-1))
                            {			        	    
        			        	    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        			        	    // A new requester object is created on each reconnect. The
        			        	    // handle used after the loop is always the latest one.
        			        	    hRemoteSMS = new CSMSRqstr();
        			        	    ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort,false,null);
        			        	    if(CImageServer.DebugLog.isDebugEnabled())
        			        	    {
        			        	        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile failed, re-trying:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString()
                                            );
            			            }
        			        	    count++;	            		
        			        	 }
        			        	else
        			        	{
        			        	    if(CImageServer.DebugLog.isDebugEnabled())
        			        	    {
        			        	        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile failed:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString()
                                            );
            			            }                   
            			        
        			        	    // The server's error text is read before the disconnect below,
        			        	    // while the handle still holds it.
        			        	    String mess = new String(hRemoteSMS.m_errStr);
        			        	    mess = mess + " " +  SMSFile.m_sFileName;
		                    
                                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            		                CPISGeneral.ErrorLog_MT(1,
		                                			SMSStat,
		                                			"ISAddDoc_MT/WriteFile",
 						                			mess,
						                			false,
						                			null);	    		                			                    
                                    freadStream.close();
                                    message = new StringBuilder().append("ISAddDoc_MT/WriteFile").append(" : ")
                    						.append(mess).toString();
	                                throw new JPISException (SMSStat, message);
        			        	}
        			        }
        			        else
        			        {
        			            if(CImageServer.DebugLog.isDebugEnabled())
                                {
                                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After WriteFile:\r\n\t<VolumeId>")
                                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                        .append(FileName).append("</FileName>").toString());
                                }
					            break;
        			        }
		
	                    }
                        // The offset advances only after a successful write. A failure on the
                        // final attempt throws before reaching here.
                        lWriteOffset += 634880;
		
			            // After the loop this holds only the leftover length, which is below one
			            // chunk and may be zero.
			            lDocSize = lDocSize - 634880;
			        }catch(IOException ISExcep){
			            if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Exception in WriteFile:\r\n\t<VolumeId>")
                                .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                .append(FileName).append("</FileName>").toString());
                        }
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				        CPISGeneral.ErrorLog_MT(4,
					        		-6012,
					        		"ISAddDoc_MT",
					        		new StringBuilder().append("Exception occured while reading from the file")
				                                        .append(FileName).append(" ").append(ISExcep.getMessage()).toString(),
					        		false,
					        		null,
					        		ISExcep);
					 if (freadStream != null)
					 {
                            try{     freadStream.close(); }
                            catch(IOException e)
                            { CImageServer.JerrLog.debug("", e);}
				 }
                        message = new StringBuilder().append("ISAddDoc_MT").append(" : Exception occured while reading from the file")
                    .append(FileName).append(" ").append(ISExcep.getMessage()).toString();
				        throw new JPISException (-6012, message);
			        }
			    }
			   		    
		
			    time6 = System.currentTimeMillis();
			    // The tail is written only when something is left. A document that is an exact
			    // multiple of the chunk size skips this block.
			    if ((lDocSize > 0)&&(lDocSize<634880))
			    {
			        // The buffer is sized exactly to the tail, so the array length matches
			        // m_nSize.
			        inData =new byte[lDocSize]; 
			        try
			        {
			            int lStat = readDataFromFile(freadStream,
			                    		        inData);
			        		        		        
	                    if (lStat != lDocSize)
	                    {		            
	                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	                        CPISGeneral.ErrorLog_MT(4,
		                    					-7000,
		                    					"ISAddDoc_MT",
		                    					new StringBuilder().append("Unable to read data from the File").append(FileName).toString(),
		                    					false,
		                    					null);
	                        freadStream.close();
				            message = new StringBuilder().append("ISAddDoc_MT").append(" : Unable to read data from the File ")
			                .append(FileName).toString();                    			                    
				            throw new JPISException (-7000, message);
	                    }     
	                    
	                    // Continues right after the last full chunk.
	                    SMSFile.m_nOffset = lWriteOffset;
	                    SMSFile.m_nSize = lDocSize;                
	                    
                        if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Before WriteFile last chunck:\r\n\t<VolumeId>")
			                		.append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
			                		.append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
			                		.append(FileName).append("</FileName>").toString());
                        }			            
	                    int count = 0 ;
	                    // Same retry rule as for full chunks: reconnect and resend the tail to the
	                    // same offset.
	                    while(count < NO_OF_RETRYS)
	                    {        									
        	                SMSStat = hRemoteSMS.WriteFile(SMSFile, 
						            inData);
        				    if (SMSStat != 0 ){
        				        if( count < (NO_OF_RETRYS-1))
        				        {
        				            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        	                        hRemoteSMS = new CSMSRqstr();
        	                        ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort,false,null);
        	                        if(CImageServer.DebugLog.isDebugEnabled())
        		                    {
        		                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile last chunck failed, re-trying:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString());
                                    }
                                    count++;	
                                } 
        				        else
        				        {
        				            if(CImageServer.DebugLog.isDebugEnabled())
        				            {
        				                CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile last chunck failed:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString());
                                    }	 
        				        
           						    String mess = new String(hRemoteSMS.m_errStr);
        				            mess = mess + " " +  SMSFile.m_sFileName;        				            
				                    
                                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        				            CPISGeneral.ErrorLog_MT(1,
                                        		SMSStat,
                                        		"ISAddDoc_MT/WriteFile",
 				                        		mess,
						                	false,
						                	null);	    		                			                    
                                    freadStream.close();
                                    message = new StringBuilder().append("ISAddDoc_MT/WriteFile").append(" : ")
                            .append(mess).toString();
                                    throw new JPISException (SMSStat, message);
        				        }
                            }
                            else
                            { 
                                if(CImageServer.DebugLog.isDebugEnabled())
                                {
                                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After WriteFile last chunck:\r\n\t<VolumeId>")
                                    		.append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                    		.append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                    		.append(FileName).append("</FileName>").toString());
                                }
					            break;
                            }   
	                    }
                    }catch(IOException ISExcep){
                        if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Exception in WriteFile last chunck:\r\n\t<VolumeId>")
                            		.append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            		.append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            		.append(FileName).append("</FileName>").toString());
                        }
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				        CPISGeneral.ErrorLog_MT(4,
					        		-6012,
					        		"ISAddDoc_MT",
					        		new StringBuilder().append("Exception occured while reading from the file")
				                                .append(FileName).append(" ").append(ISExcep.getMessage()).toString(),
					        		false,
					        		null,
					        		ISExcep);
						
					    if (freadStream != null)
					    {
                            try{     freadStream.close(); }
                            catch(IOException e)
                            { CImageServer.JerrLog.debug("", e);}
    					}
                        message = new StringBuilder().append("ISAddDoc_MT").append(" : Exception occured while reading from the file ")
                    .append(FileName).append(" ").append(ISExcep.getMessage()).toString();
                        throw new JPISException (-6012, message);
                    }
			    }
		
			    time7 = System.currentTimeMillis();			    		    

			    // The header is written after all document data. For V and U it goes to
			    // path_DocIndex, without the extension, at offset 0.
			    if ("V".equals(FileType)||"U".equals(FileType))
			    {
				    String strFileName = new StringBuilder().append(SMSFilePath.value).append("_").append(DocIndex).toString();

				    SMSFile.m_nOffset = 0;
				    SMSFile.m_nSize = lRecoverSize;
				    SMSFile.m_sFileName = strFileName;
			    }
			    else
			    {
				    // For the shared block file the header fills the 965 bytes reserved at
				    // DocOffset, just before the data.
				    SMSFile.m_nOffset = DocOffset;
				    SMSFile.m_nSize = lRecoverSize; 
			    }

			    // The header write has no retry loop. One failure ends the add after the data has
			    // already been written.
			    SMSStat = hRemoteSMS.WriteFile(SMSFile, 
					    	        recData);			

			    // Save the required info and then disconnect
			    time8 = System.currentTimeMillis();
			    if (SMSStat != 0 )
			    {
				    //Save SMS specific error info
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile header failed:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                            .toString());
                        }
        			// The server error text and target name are captured before the handle is
        			// disconnected.
        			String mess = new String(hRemoteSMS.m_errStr);
        				        mess = mess + " " +  SMSFile.m_sFileName;
                               
				        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			            CPISGeneral.ErrorLog_MT(1,
                                			SMSStat,
                                			"ISAddDoc_MT/WriteFile",
				                			mess,
						                false,
						                null);	    		                			                    
					
				        if (freadStream != null)
				        {
                            try{     freadStream.close(); }
                            catch(IOException e)
                            { CImageServer.JerrLog.debug("", e);}
					    }
                        message = new StringBuilder().append("ISAddDoc_MT/WriteFile").append(" : ")
                            .append(mess).toString();
		                throw new JPISException (SMSStat, message);
			    }
			    else
			    {
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After WriteFile header:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName>").toString());
                        }
			    }
		
			    // Normal completion: disconnect first, then close the source file.
			    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }
			    // A failure to close the source file is still reported as a failed add, even
			    // though every write succeeded.
			    try        {freadStream.close();}
			    catch(IOException ISExcep){
                        CPISGeneral.ErrorLog_MT(4,
 				        		-6012,
				        		"ISAddDoc_MT",
				        		new StringBuilder().append("Exception while closing the file ")
			                            .append(FileName).append(" ").append(ISExcep.getMessage()).toString(),
                        		false,
				        		null,
                           		ISExcep);
				                            
				                            message = new StringBuilder()
			                            .append("ISAddDoc_MT").append(" : Exception while closing the file ")
			                            .append(FileName).append(" ").append(ISExcep.getMessage()).toString();                                
			        throw new JPISException (-6012, message);
			    }
			    endtime = System.currentTimeMillis();
			    // Logs the eight stage durations, tab separated, followed by the total, for this
			    // file.
			    if(CImageServer.ISPACKTIMELOG)
				{
				String TimeMessage = new StringBuilder().append("Time taken by file: ").append(FileName).append(" in ISAddDoc_MT").append("\t\t")
            						         .append(time2-time1).append("\t")
            						         .append(time3-time2).append("\t")
            						         .append(time4-time3).append("\t")
            						         .append(time5-time4).append("\t")
            						         .append(time6-time5).append("\t")
            						         .append(time7-time6).append("\t")
            						         .append(time8-time7).append("\t")
            						         .append(endtime-time8).append("\tTotal Time :: ")
            						         .append(endtime-time1).toString();            						        
                CPISGeneral.ErrorLog_MT(0, 
            			0, 
            			"AddDocument_MT", 
            			TimeMessage,
            			false,
            			null);
			    }
	                if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT =Before returning from ISAddDoc_MT:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName>").toString());
                    }
					     
		    }
		    else // Other SMS types are handled through a CPISClient
		    {
		    
                // Destination names are cabinet_path_offset. The header name uses DocOffset and
                // the image name uses DocOffset+965, matching the shared-file layout. lWriteOffset
                // has not been changed on this branch.
                String strDestDocHeaderFileName = new StringBuilder().append(cabinetName).append("_")
                		.append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
        		            		        
                String strDestDocImageFileName = new StringBuilder().append(cabinetName).append("_")
				        .append(SMSFilePath.value).append("_").append(lWriteOffset+lRecoverSize).toString();

				
                // The client is chosen by SMSType. The full document size is passed, since the
                // chunk loop never ran on this branch.
                CPISClient client = CPISClient.get(SMSType);
                client.addDocument(FileName, HomeSite, recData, strDestDocImageFileName, strDestDocHeaderFileName
                		,SMSLabel.value, cabinetName,JtsIsrvr,VolumeId, VolBlockId, lDocSize, DocIndex);

                // Copy the imported files to the cache directory
                if(CImageServer.cacheAddDocs) {
                    // The cache copy uses the same name as the image stored by the client.
                    File destFile = new File(CImageServer.CacheDir,strDestDocImageFileName);
                    FileUtils.copyFile(new File(FileName),destFile);
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After copying to cache dir:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName>").toString());
                    }                    
                }
				// This branch never opens the remote connection or the file stream, so it returns
				// without any disconnect.
				return;

		
		    }		    
		    
		}// End of try
		
            catch(Exception e)
            {
                int JtsCode = -1000 ;
                CPISGeneral.ErrorLog_MT(-1000,
                		JtsCode,
                		"ISAddDoc_MT/Exception",
                		e.getMessage(),
                		false,
                		null,
                		e);   
			    message = new StringBuilder().append("ISAddDoc_MT/Exception").append(" : ")
			    .append(e.getMessage()).toString();                                
                // The handle is still null if the failure came before connecting or on the
                // CPISClient branch.
                if(hRemoteSMS != null)
                {
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                }                  
                throw new JPISException(JtsCode,message);
            }
            catch(Error er)
            {
    		    int JtsCode = -1000 ;
                CPISGeneral.ErrorLog_MT(-1000,
                		JtsCode,
                		"ISAddDoc_MT/Error",
                		er.getMessage(),
                		false,
                		null,
                		er);   
			    message = new StringBuilder().append("ISAddDoc_MT/Error").append(" : ")
			    .append(er.getMessage()).toString();                                   			    
                if(hRemoteSMS != null)
                {
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                }                  
                throw new JPISException(JtsCode,message);
    		    
            }          
    	
		}// End of ISAddDoc_MT


	/***********************************************************************
	* DESCRIPTION	:Gets  Doc from remote site in File
	*				
	* ARGUMENTS:
	*	IsIndex				(I)		Current volume id. IsIndex
	*	RemoteSiteId		(I)		Remote site id
	*	RemoteSiteAdd		(I)		Remote site address
	*	RemotePortId		(I)		Remote site portid
	*	RemoteVolBlockId	(I)		Remote volblock id
	*	RemoteVolBlockPath	(I)		Remote volblock path
	*	ReadSize			(I)		Size of doc
	*	DocOffset			(I)		Offset of doc
	*	FileName			(O)		Output filename
	*
	* RETURNS      : void
	*****************************************************************************/
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, short RemotePortId, int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset, String FileName, short OldVolumeId, short DiskId, String Version)    throws	JPISException 
	{
		// These timestamps are used only for the timing line written when ISPACKTIMELOG is set.
		long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
		CSMSRqstr	hRemoteSMS = new CSMSRqstr();
		FileOutputStream			fwriteStream			= null;
		byte[] outData;
		String message;
		JPDBString ImgFileName = new JPDBString(); 
		try {
			// If the image file name cannot be built, the call fails with -6001 before any
			// connection is opened.
			if(CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId , RemoteVolBlockId, RemoteSiteId, OldVolumeId,DiskId,Version,ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT","Conversion failed while building Image File name",false,null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001,message);
			}

			JPDBString	SMSLabel	= new JPDBString();
			JPDBString	SMSFilePath = new JPDBString();
			//Get sms label and path
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel,SMSFilePath) ;
			// Any nonzero status from ProcessSMSPath is reported as an invalid label length with
			// code -6001.
			if(Stat !=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetRemoteDocInFile_MT","Invalid SMS label length",false,null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			time2 = System.currentTimeMillis();
			// The image file name is appended directly to the path returned by ProcessSMSPath. Any
			// separator must already be present at the end of that path.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			//set sms file attributes for reading
			CSMSFileStruct	SMSFile = new CSMSFileStruct();
			// The attributes are set once here. Only the offset and size are changed for each
			// chunk read.
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,196610);
			time3 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			// The connection is opened before the local file is created. If creating the file
			// fails, the exception passes to the outer handler, which disconnects.
			ISConnectToRemoteSMS_MT(hRemoteSMS ,RemoteSiteAdd,RemotePortId,false,null);

			try{
				// Creating the stream truncates any existing file of this name, so a failed call
				// leaves a partial or empty file behind.
				fwriteStream = new FileOutputStream(FileName);
			}
			catch(IOException exp)
			{
				CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while creating the file : "+FileName.trim()+" "+exp.getMessage(),false,null,exp);
				message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "+FileName.trim()+" "+exp.getMessage();
				throw new JPISException(-6012,message);
			}
			time4 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			// Reads the document in fixed 634880-byte chunks while at least a full chunk remains.
			// For example, ReadSize 1,500,000 gives two full chunks (1,269,760 bytes), and the
			// remaining 230,240 bytes are read below. If ReadSize is zero or negative, no read
			// happens and the output file is left empty.
			while (ReadSize >= 634880) 
			{
				// A new buffer is allocated for each chunk. The whole buffer is written
				// afterwards, so ReadFile must fill all 634880 bytes when it reports status 0.
				outData = new byte[634880];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = 634880;
				try
				{	
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					int	SMSStat = hRemoteSMS.ReadFile(SMSFile, outData );
					if( SMSStat  != 0)
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");
						// The SMS error text and the remote file name form the message. The status
						// from ReadFile is kept as the exception code.
						String mess = new String(hRemoteSMS.m_errStr);
						mess+=" "+ SMSFile.m_sFileName;
						// On read failure the connection is released before logging and closing
						// the local file.
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
						try{
							fwriteStream.close();							
						}
						catch(IOException exp)	
						{
							CImageServer.JerrLog.debug("",exp);
						}
						message = "ISGetRemoteDocInFile_MT : "+mess;
						throw new JPISException(SMSStat,message);
					}
					else
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					}
					
				}
				catch (OutOfMemoryError ISExcep)
				{		
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while reading doc from RemoteSite",false,null,ISExcep);
					try{
						if(fwriteStream != null)
							fwriteStream.close();
					}
					catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
					throw new JPISException(-6018,message);
				}
				try{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					// The offset and remaining size advance only after the chunk is written and
					// flushed. On any failure the method throws, so no chunk is skipped or written
					// twice within one call.
					DocOffset+=634880;
					ReadSize -=634880;
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
					try{
						fwriteStream.close();						
					}
					catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch (OutOfMemoryError ISExcep)
				{		
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while preparing doc on local disk",false,null,ISExcep);
					try{	fwriteStream.close();						
					}catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018,message);
				}
			}
			time5 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			// This handles only a remainder below one chunk. After the loop ReadSize is always
			// less than 634880, so this runs whenever any bytes are left. If ReadSize is a
			// multiple of 634880, it ends at zero and nothing more is read.
			if (ReadSize > 0 && ReadSize < 634880) 
			{
				// The last buffer is sized exactly to the remainder, so the file ends at DocOffset
				// plus the original ReadSize relative to the start.
				outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = ReadSize;
				try
				{	
					int	SMSStat = hRemoteSMS.ReadFile(SMSFile, outData );
					if( SMSStat != 0)
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");
						String mess = new String(hRemoteSMS.m_errStr);
						mess+=" "+ SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
						CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
						// This close is not guarded locally. An IOException from it is caught by
						// the IOException handler below, which reports it as a failure closing the
						// file with code -6012.
						fwriteStream.close();						
						message = "ISGetRemoteDocInFile_MT :"+mess;
						throw new JPISException(SMSStat,message);
					}
					else
					{
						if(CImageServer.DebugLog.isDebugEnabled()) 
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					}
					
				}
				catch (OutOfMemoryError ISExcep){
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while reading last chunk from SMS",false,null,ISExcep);
					try{	fwriteStream.close();						
					}catch(IOException exp){
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
					throw new JPISException(-6018,message);
				}
				catch (IOException e)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = IOException in ReadFile lastchunck:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while closing the file "+FileName+" "+e.getMessage(),false,null,e);
					try{
						fwriteStream.close();						
					}catch(IOException expt){
						CImageServer.JerrLog.debug("",expt);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file "+FileName+" "+e.getMessage();
					throw new JPISException(-6012,message);
				}
				try{
					// The whole remainder buffer is written in one call, followed by a flush so
					// the data reaches the file before it is closed.
					fwriteStream.write(outData, 0, Array.getLength(outData) );
					fwriteStream.flush();
				}
				catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage(),false,null,ISExcep);
					try{
						fwriteStream.close();						
					}catch(IOException exptn){
						CImageServer.JerrLog.debug("",exptn);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim()+" "+ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch (OutOfMemoryError ISExcep)
				{		
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
					CPISGeneral.ErrorLog_MT(3,-6018,"ISGetRemoteDocInFile_MT","Not enough memory available while preparing doc on local disk",false,null,ISExcep);
					try{	fwriteStream.close();						
					}catch(IOException exp)	{
						CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6018,message);
				}
			}
			time6 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");

			// The local file is closed before disconnecting. A close failure is only logged and
			// does not fail the call.
			try{
				fwriteStream.close();
			}
			catch(IOException exp)
			{
				CImageServer.JerrLog.debug("",exp);
			}
			// The remote connection is released only after all chunks have been written.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS ,false,null);
			endtime = System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// DocOffset here is the offset after the last full chunk, not the offset passed
				// in. The tab-separated columns are: path build, file attributes, connect plus
				// file create, full chunks, last chunk, and close plus disconnect.
				String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"+"\t\t"+ (time2-time1) +"\t"+ (time3-time2)+"\t"+ (time4-time3)+"\t"+ (time5-time4)+"\t"+ (time6-time5)+"\t"+ (endtime-time6) +"\t"+"Total Time :: "+(endtime-time1);
				CPISGeneral.ErrorLog_MT(0,0,"ISGetRemoteDocInFile_MT",TimeMessage,false,null);
			}
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t<VolumeId>"+ IsIndex.m_sVolumeId +"</VolumeId> <VolBlockId>"+ RemoteVolBlockId +"</VolBlockId> <SiteId>"+ RemoteSiteId +"</SiteId> <DocIndex>"+  IsIndex.m_nDocIndex +"</DocIndex>");
			return;
		}
		catch(Exception e){
			// Every Exception reaching this point is reported as code -1000. That includes the
			// JPISException thrown by the inner handlers, so callers see -1000 rather than -6001,
			// -6012, -6018 or the SMS status.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Exception",e.getMessage(),false,null,e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
			// hRemoteSMS is assigned before the try block, so this check is always true here.
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
		catch(Error er){
			// Errors other than those already caught, such as an OutOfMemoryError raised before
			// the chunk loops, are likewise reported as code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ISGetRemoteDocInFile_MT/Error",er.getMessage(),false,null,er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
			if(hRemoteSMS!=null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
		}
	}

/**
 * Copies ReadSize bytes at DocOffset of a document from a remote volume block into the local file
 * FileName. For SMSType 1 or lower it reads through an SMS connection; for other types it fetches
 * through the matching storage client. Every failure is reported as JPISException after logging
 * and disconnecting.
 */
static protected void ISGetRemoteDocInFile_MT (JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, 
									short RemotePortId,
									int RemoteVolBlockId, String RemoteVolBlockPath, int ReadSize, int DocOffset,
									String FileName, short OldVolumeId, short DiskId, String Version, String CabinetName, 
									short SMSType, JtsImgSrvr JtsIsrvr,int DocIndex,String FileExt,String FileType) 
									throws JPISException
	{
        long time1   = 0;
        long time2   = 0;
        long time3   = 0;
        long time4   = 0;
        long time5   = 0;
        long time6   = 0;
        long time7   = 0;
        long time8   = 0;
        long endtime = 0;

		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled() )
		{
			CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
				+"After entering ISGetRemoteDocInFile_MT:"
				+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
				+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
				+" <SiteId>"+RemoteSiteId+"</SiteId>"
				+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		}
       
        // Create a instance of the CSMSRqstr.
		JPDBString ImgFileName	=	new JPDBString();
		CSMSRqstr	hRemoteSMS	=	new CSMSRqstr();
		// Local file that receives the document
        FileOutputStream  fwriteStream	=	null;
        String	message = null;
		OutputStream os	= null;
		
		try
		{
			// Building Image File Name and validating it.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, 
													RemoteSiteId, OldVolumeId, DiskId, Version, ImgFileName))
			{
				// A failure to build the image file name stops the call before any connection or
				// local file is opened.
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT","Conversion failed while building Image File name",false,null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				JPISException newE1 = new JPISException(-6001,message);
				throw newE1;
			}

			// Extract label and File Path from PhysicalPath string.
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A nonzero status means the label part of the path could not be extracted.
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);

			// Label name is invalid.
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT","Invalid SMS label length",false,null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				JPISException newE1 = new JPISException(-6001,message);
				throw newE1;
			}

			time2 = System.currentTimeMillis();
			
			// The built image file name is appended to the directory part of the SMS path. The
			// result is the full remote file name for both branches.
			SMSFilePath.value	+=	ImgFileName.value;
            if(SMSType <=1) //SMS
            {
				// Create a File Structure based on PathName.
	            CSMSFileStruct	SMSFile ;
				// For file types V and U, each document is stored as its own file, named by the
				// path plus "_" + DocIndex + "." + FileExt. Other types read DocOffset bytes into
				// the shared image file.
				if( "V".equals(FileType) || "U".equals(FileType))
				{								
					String strFileName=SMSFilePath.value+"_" +DocIndex+"."+FileExt;
					SMSFile	=	new	CSMSFileStruct();
					SMSFile.SetFileAttributes(strFileName, SMSLabel.value, 0x00030002);
				}
				else
				{
					SMSFile		=	new	CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 0x00030002);
				}

				time3 = System.currentTimeMillis();
				// Open SMS Connection
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
					+"Before ISConnectToRemoteSMS_MT:"
					+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
					+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
					+" <SiteId>"+RemoteSiteId+"</SiteId>"
					+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				// The connection is opened before the local file is created. If creating the file
				// fails, the handler at the end disconnects the requester.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId,false,null);
				try
				{
					// Open the local output file
					fwriteStream = new FileOutputStream (FileName);
				}
				catch (IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
						"Exception occured while creating the file : "+FileName.trim()+" " +ISExcep.getMessage(),
						false,null,ISExcep);

					message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "
										+FileName.trim()+" " +ISExcep.getMessage();
					JPISException newE1 = new JPISException(-6012,message);
					throw newE1;
				}

				time4 = System.currentTimeMillis();		
				
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
					+"After ISConnectToRemoteSMS_MT:"
					+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
					+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
					+" <SiteId>"+RemoteSiteId+"</SiteId>"
					+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				// Reads the document in fixed chunks of 634880 bytes (620 KB). For example,
				// ReadSize 1500000 gives two full chunks (1269760 bytes), and the remaining 230240
				// bytes are read below. A ReadSize of zero or less reads nothing and leaves an
				// empty local file.
				while (ReadSize >= 634880)
				{
					byte[]	outData	=	new	byte[634880];
					// The offset and size are set on every pass because ReadFile takes both from
					// the file structure. DocOffset only moves forward after a chunk has been
					// written.
					SMSFile.m_nOffset  = DocOffset;
					SMSFile.m_nSize	= 634880;
	
					try
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"Before ReadFile:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						int SMSStat =	hRemoteSMS.ReadFile(SMSFile, outData);

						if(SMSStat != 0)
						{
							if(CImageServer.DebugLog.isDebugEnabled() )
						{
						CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"ReadFile failed:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
							+" <SMSStat>"+SMSStat+"</SMSStat>");
						}
							String mess = new String(hRemoteSMS.m_errStr);
							mess += " "+SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
							try
							{
								fwriteStream.close();
							}
							catch(IOException	ISExcep)
							{
								CImageServer.JerrLog.debug("", ISExcep);
							}
						
							message = "ISGetRemoteDocInFile_MT : "+mess;
							JPISException newE1 = new JPISException(SMSStat,message);
							throw newE1;
						}
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"After ReadFile:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"OutOfMemoryError in ReadFile:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading doc from RemoteSite",false,null,ISExcep);
						try
						{
							if (fwriteStream != null)
							{
								fwriteStream.close();
							}
						}
						catch(IOException ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
						// The offset and remaining size only advance after a successful write. On
						// any failure the method throws, so the loop never repeats a chunk.
						DocOffset += 634880;
						ReadSize -= 634880;

					}
					catch (IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while writing to the file : "+FileName.trim()+" "
							+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "
											+FileName.trim()+" "+ISExcep.getMessage();
						JPISException newE1 = new JPISException(-6012,message);
						throw newE1;
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while preparing doc on local disk",false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
				}
				time5 = System.currentTimeMillis();		
				
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
					+"Before ReadFile last chunck:"
					+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
					+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
					+" <SiteId>"+RemoteSiteId+"</SiteId>"
					+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
				//Now read the reamining chunk, if any.
				if (ReadSize > 0 && ReadSize < 634880)
				{
	
					byte[] outData =new byte[ReadSize];
					SMSFile.m_nOffset  = DocOffset;
					SMSFile.m_nSize	= ReadSize;
	
					try
					{
						int SMSStat =hRemoteSMS.ReadFile(SMSFile, outData);
	
						if(SMSStat != 0)
						{
							if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
								+"ReadFile failed lastchunck:"
								+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
								+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
								+" <SiteId>"+RemoteSiteId+"</SiteId>"
								+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>"
								+" <SMSStat>"+SMSStat+"</SMSStat>");
						}
							String mess = new String(hRemoteSMS.m_errStr);
							mess += " "+SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile",mess,false,null);
							// This close is not guarded here. An IOException from it is handled by
							// the IOException catch below, which reports it as a failure while
							// closing the file.
							fwriteStream.close();
							message = "ISGetRemoteDocInFile_MT :"+mess;
							JPISException newE1 = new JPISException(SMSStat,message);
							throw newE1;
						}
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"After ReadFile lastchunck:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
					}
					catch (OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"OutOfMemoryError in ReadFile lastchunck:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while reading last chunk from SMS",false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
					catch (IOException e)
					{
						if(CImageServer.DebugLog.isDebugEnabled() )
						{
							CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
							+"IOException in ReadFile lastchunck:"
							+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
							+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
							+" <SiteId>"+RemoteSiteId+"</SiteId>"
							+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						}
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while closing the file "+FileName+" "+e.getMessage(),false,null,e);
						try
						{
							fwriteStream.close();							
						}
						catch(IOException	ISExcep)
						{
							CImageServer.JerrLog.debug("", ISExcep);
						}
   					   	message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file "
												+FileName+" "+e.getMessage();
						JPISException newE1 = new JPISException(-6012,message);
						throw newE1;
					}
					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
					}
	
					catch (IOException ISExcep)
	
					{
	
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT",
							"Exception occured while writing to the file : "+FileName.trim()+" "
							+ISExcep.getMessage(),false,null,ISExcep);
						try
						{
							fwriteStream.close();							
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "
												+FileName.trim()+" "+ISExcep.getMessage();
						JPISException newE1 = new JPISException(-6012,message);
						throw newE1;
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT",
							"Not enough memory available while preparing doc on local disk",false,null,ISExcep);
						try
						{
							fwriteStream.close();
						}
						catch(IOException	ISExcep1)
						{
							CImageServer.JerrLog.debug("", ISExcep1);
						}
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						JPISException newE1 = new JPISException(-6018,message);
						throw newE1;
					}
				}
				time6 = System.currentTimeMillis();		
				
				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
						+"Before ISDisconnectFromRemoteSMS_MT:"
						+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
						+" <SiteId>"+RemoteSiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
	
				// Close the file
				try
				{
					fwriteStream.close();
				}
				catch(IOException Excep2)
				{
					CImageServer.JerrLog.debug("", Excep2);
				} 
	 			// The local file is closed before disconnecting. Closing a FileOutputStream that
	 			// is already closed has no effect, so the later closes in this method and in the
	 			// finally block are harmless.
	 			ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				endtime = System.currentTimeMillis();

				// These are tab-separated phase durations, in order: path building, file structure
				// setup, connect and file open, full chunks, last chunk, close and disconnect. The
				// total follows.
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage = "Time taken for DocOffset: "+DocOffset
						+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"
						+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)
						+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)
						+"\tTotal Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT",TimeMessage,false,null);
				}

				if(CImageServer.DebugLog.isDebugEnabled() )
				{
					CImageServer.DebugLog.debug ("ISGetRemoteDocInFile_MT = "
						+"Before returning from ISGetRemoteDocInFile_MT:"
						+"\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"
						+" <VolBlockId>"+RemoteVolBlockId+"</VolBlockId>"
						+" <SiteId>"+RemoteSiteId+"</SiteId>"
						+" <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				}
	
			}
			else
			{
				// Fetch the document through the storage client for this SMS type
				StringBuilder filekey =  new StringBuilder(CabinetName);
				filekey.append('_').append(SMSFilePath.value);
					filekey.append('_').append(DocOffset);
				// The client is chosen by SMSType. It writes the document straight into the local
				// stream, and ReadSize tells it how many bytes to fetch.
				CPISClient obj = CPISClient.get(SMSType);
				fwriteStream = new FileOutputStream(FileName);
				obj.getDocument(filekey.toString(),fwriteStream,RemoteSiteId, SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,RemoteVolBlockId,ReadSize);
			}
			if(fwriteStream!=null){
				fwriteStream.close();
			}
	
		}  //end of try
		catch (Exception ex)
		{
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception",ex.getMessage(),false,null,ex);
			message = "ISGetRemoteDocInFile_MT/Exception : "+ex.getMessage();
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			JPISException newE1 = new JPISException(JtsCode,message);
			throw newE1;
		}
		catch (Error er)
		{
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error",er.getMessage(),false,null,er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();			
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			JPISException newE1 = new JPISException(JtsCode,message);
			throw newE1;
		}
		finally
		{
			// The stream is closed on every path, including when an exception is being thrown. A
			// failure to close replaces any exception already in flight with a -1000
			// JPISException.
			if(fwriteStream!=null)
		    {
		    	try
		    	{
		    		fwriteStream.close();
		    	}
		    	catch (IOException IOex) 
		    	{
		    		int JtsCode=-1000;
		    		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/IOException",IOex.getMessage(),false,null,IOex);
		    		message = "ISGetRemoteDocInFile_MT/IOException : "+IOex.getMessage();
		    		if (hRemoteSMS != null)
		    		{
		    			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
		    		}
		    		JPISException newE1 = new JPISException(JtsCode,message);
		    		throw newE1;
        		}
		    }
		}
              
	}


	/**
	 * This reads ReadSize bytes of one document from a remote SMS, starting at DocOffset in the
	 * image file, and writes them to fwriteStream. The caller keeps ownership of fwriteStream, and
	 * it is not closed here. All failures surface as JPISException.
	 */
	protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex, short RemoteSiteId, String RemoteSiteAdd, short RemotePortId, int RemoteVolBlockId, 
													String RemoteVolBlockPath, int ReadSize, int DocOffset, OutputStream fwriteStream, short OldVolumeId, short DiskId, String Version)
																											throws JPISException{
		/**
		 * Whenever this function is changed, suitable changes may be needed in CImageFile.java
		 */

		long time2 =0;
		long time3 =0;
		long time4 =0;
		long time5 =0;
		long time6 =0;
		long time7 =0;
		long time8 =0;
		// time1 is the start for both the total and the first interval.
		final long time1;
		long endtime=0;

		time1 = System.currentTimeMillis();
		if (CImageServer.DebugLog.isDebugEnabled())
        {
			CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t" +
					"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
					"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
					"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
			 );    
        }
		// hRemoteSMS is never null after this line, so the null checks in the handlers always
		// pass. Those handlers can disconnect a second time after an inner handler has already
		// done so.
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		String message = null;		
		// Maps the image file with its type
		JPDBString ImgFileName = new JPDBString();	//Stores the Image File Name to be read
		// Writes the document to fwriteStream by reading it from the remote SMS.
		try
		{
				// BuildImageFileName and ProcessSMSPath return their results through the
				// JPDBString holders. The full remote path is the SMS file path from
				// RemoteVolBlockPath followed by the image file name.
				if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId , OldVolumeId , DiskId,Version,ImgFileName))
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name",false, null);
					message ="ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
					throw new JPISException(-6001, message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath, SMSLabel, SMSFilePath);
				if( Stat != 0 )
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length",false, null);
					message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
					throw new JPISException(-6001, message); 
				}
				time2=System.currentTimeMillis();
				// The name is appended as is, so SMSFilePath must already end in whatever
				// separator the SMS expects.
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);                                										
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
				
				time3 = System.currentTimeMillis();
				if (CImageServer.DebugLog.isDebugEnabled())
			        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

			        }
				// The connection is opened only after the file name and path are built, so a
				// naming failure never needs a disconnect. Every throw after this point
				// disconnects first.
				ISConnectToRemoteSMS_MT(hRemoteSMS, RemoteSiteAdd, RemotePortId, false, null);
				time4 = System.currentTimeMillis();
				if (CImageServer.DebugLog.isDebugEnabled())
			        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

			        }
				
 				boolean isRead = false;
 				//Reading Document in blocks of 634880 bytes
				//This loop will be executed while there are at least 634880 bytes of the document left to be read
				while(ReadSize >= 634880)
				{
					// A new buffer is allocated for each block. An allocation failure here is
					// raised before the try and reaches the generic Error handler, not the
					// OutOfMemoryError handler below.
					byte[] OutData = new byte[634880];
					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize 	= 634880;
					
					try
					{
						if (CImageServer.DebugLog.isDebugEnabled())
						{
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

						}
						int SMSStat = hRemoteSMS.ReadFile(SMSFile, OutData);
						if( SMSStat != 0 )
						{
							if (CImageServer.DebugLog.isDebugEnabled())
					        {
								CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t" +
										"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
										"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
										"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>"
								 );

					        }
							// Enhancement to read the data from archive if it fails in read.
							String mess = new String(hRemoteSMS.m_errStr);
							mess     = mess + " " + SMSFile.m_sFileName;
							// Disconnecting before the archive check frees the connection.
							// hRemoteSMS is then reused for the archive connection.
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							// The archive fallback in the full-block loop runs at most once per
							// call. isRead is set before reconnecting and never cleared, so a
							// second status-2 failure, even on a later block, falls through to the
							// throw below.
							if(!isRead  && SMSStat == 2)
							{								
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								//To read Archive flag from ini depending upon value enable flag for archive.
								 archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
								{
									isRead = true;
								
									 archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									 archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
										// If ArchiveSMSPort is missing or not a short,
										// Short.valueOf throws. The outer catch then reports it as
										// -1000.
										ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort), false, null);
										// Retry the same block from the archive SMS
										continue;
										
								}
							}
							
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							//end read archive
						
							message ="ISGetRemoteDocInFile_MT : " + mess;
							throw new JPISException(SMSStat, message);
						}
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }
					}
					catch (OutOfMemoryError ISExcep)
					{
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						throw new JPISException(-6018, message);
					}

					try
					{
						// Write the block read
						fwriteStream.write(OutData , 0, Array.getLength(OutData));
						fwriteStream.flush();

						// The offset and remaining size move forward only after a successful
						// write. This is what lets the archive retry re-read the same block.
						DocOffset += 634880;
						ReadSize -= 634880;
					}
					catch (IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to stream " + ISExcep.getMessage(),false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to stream " + ISExcep.getMessage();
						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}

				} // while(ReadSize >= 634880)
				time5 = System.currentTimeMillis();
				//This block reads and writes the last chunk of the document
				if (CImageServer.DebugLog.isDebugEnabled())
		        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

		        }
				// After the loop, ReadSize is always below 634880, so the upper bound only
				// excludes nothing. The chunk is read only when ReadSize is positive.
				if(ReadSize > 0 && ReadSize < 634880)
				{
					// This buffer is exactly ReadSize bytes long, so the write below sends only
					// the remaining bytes.
					byte[] OutData = new byte[ReadSize];

					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize 	= ReadSize;
					
					try
					{
						int SMSStat = hRemoteSMS.ReadFile(SMSFile, OutData);
						if( SMSStat != 0 )
						{
							if (CImageServer.DebugLog.isDebugEnabled())
					        {
								CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t" +
										"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
										"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
										"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>"
								 );

					        }
							//Enhancement to read the archive file if read fails
							String mess = new String(hRemoteSMS.m_errStr);
							mess     = mess + " " + SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							
							// Unlike the loop above, the last chunk tries the archive whenever the
							// status is 2, whether or not isRead was set. The first failure is
							// already logged before the retry, even when the retry succeeds.
							if(SMSStat == 2)
							{
								
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								
								
									//Reading archive flag from ini; archive is read only if this flag is enabled.
									 archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
									if(archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
									{
									  archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									  archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
										ISConnectToRemoteSMS_MT(hRemoteSMS, archiveIP, Short.valueOf(archivePort), false, null);
										// This reuses SMSFile, so the offset and size stay the
										// same. On success SMSStat becomes 0, the throw below is
										// skipped, and OutData is written as normal.
										SMSStat = hRemoteSMS.ReadFile(SMSFile, OutData);
									  if( SMSStat != 0 )
									  {
										  mess = new String(hRemoteSMS.m_errStr);
										  mess     = mess + " " + SMSFile.m_sFileName;
									  }
									}
								
								
								

							}
							if( SMSStat != 0 )
							{
								message = "ISGetRemoteDocInFile_MT : " + mess;
								throw new JPISException(SMSStat, message);
							}
						}
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }

					}
					catch (OutOfMemoryError ISExcep)
					{
						if (CImageServer.DebugLog.isDebugEnabled())
				        {
							CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t" +
									"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
									"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
									"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
							 );

				        }
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						throw new JPISException(-6018, message);
					}

					try
					{
						fwriteStream.write(OutData, 0, Array.getLength(OutData));
						fwriteStream.flush();
					}
					catch (IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the stream " + ISExcep.getMessage(),false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the stream " + ISExcep.getMessage();
						throw new JPISException(-6012, message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}

				} // if(ReadSize > 0 && ReadSize < 634880)
				time6 = System.currentTimeMillis();
				if (CImageServer.DebugLog.isDebugEnabled())
		        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

		        }
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				endtime=System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage;
					// Each column is the gap between checkpoints: name building, file setup,
					// connect, full blocks, last chunk, and disconnect. DocOffset here is the
					// offset after the full blocks, not the end of the document.
					TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"+"\t\t"+ (time2-time1)+"\t"+
					(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\t"+"Total Time :: "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage,false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled())
		        {
					CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before returning from "+
							"ISGetRemoteDocInFile_MT:\r\n\t" +
							"<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + RemoteVolBlockId + "</VolBlockId> " +
							"<SiteId>"   + RemoteSiteId        + "</SiteId> " +
							"<DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex>"
					 );

		        }
				return;
			}
			catch (Exception e)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(), false, null, e);
				message = "ISGetRemoteDocInFile_MT/Exception : " + e.getMessage();
				if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode, message);
			}
			catch (Error er)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false, null, er);
				message = "ISGetRemoteDocInFile_MT/Error : " + er.getMessage();
				if (hRemoteSMS != null) ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode, message);
			}
	}


	  /*
	 ** Function              : ISGetRemoteDocInFile_MT
	 ** Purpose               : To read document from remote site and write it to the given stream
	 ** Throws                : JPISException
	 */
	  protected static void ISGetRemoteDocInFile_MT(JPISIsIndex IsIndex,short RemoteSiteId,String RemoteSiteAdd,short RemotePortId,int RemoteVolBlockId,String RemoteVolBlockPath,int ReadSize,int DocOffset,OutputStream fwriteStream,short OldVolumeId, short DiskId,String Version, String CabinetName,short SMSType, JtsImgSrvr JtsIsrvr, int DocIndex, String FileExt, String FileType) throws JPISException
	  {

		// The timestamps split the call into phases for the time log: name building, file setup,
		// connect, full blocks, last block and disconnect. time7 and time8 are never set.
		long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime = 0;

		time1 = System.currentTimeMillis();

		if(CImageServer.DebugLog.isDebugEnabled())
		    	CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After entering ISGetRemoteDocInFile_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
		CSMSRqstr   hRemoteSMS 	= new CSMSRqstr();
		String message = null;
		OutputStream stream = null;
		try
		{
			/* Build image file name from volume, volblock and site Ids */
			JPDBString ImgFileName = new JPDBString();

			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,RemoteVolBlockId,RemoteSiteId,OldVolumeId,DiskId,Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false, null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			};
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockPath,SMSLabel,SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false, null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			time2 = System.currentTimeMillis();	

			// ProcessSMSPath returns the directory part of the path, and the image file name is
			// appended straight to it, so no separator is added here.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct	SMSFile =null;
			// SMSType 0 and 1 read directly from the SMS server in blocks. Any other value hands
			// the whole transfer to the CPISClient for that type.
			if(SMSType <= 1)
			{
				//Video files carry the document index and extension in their SMS path
				if( "V".equals(FileType) || "U".equals(FileType))
				{
					// Video files (types V and U) use an SMS name of the form path_DocIndex.ext.
					// For example, DocIndex 42 with extension mp4 gives path_42.mp4.
					String strFileName = SMSFilePath.value + "_" + DocIndex + "." + FileExt;
					SMSFile	= new CSMSFileStruct();
					// The same attribute value 196610 is used for both file name forms, so the two
					// branches differ only in the name.
					SMSFile.SetFileAttributes(strFileName,SMSLabel.value,196610);
				}
				else
				{
					SMSFile	= new CSMSFileStruct();
					SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
				}
				
				time3 = System.currentTimeMillis();	
			
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISConnectToRemoteSMS_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
				    
				ISConnectToRemoteSMS_MT(hRemoteSMS,RemoteSiteAdd,RemotePortId,false,null);
				
				time4 = System.currentTimeMillis();	
				
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ISConnectToRemoteSMS_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

				boolean isRead = false;
				// Full 634880-byte blocks are read here and the remainder after the loop, so a
				// ReadSize of 1,300,000 gives two full blocks (1,269,760 bytes) and a last block
				// of 30,240. A ReadSize of zero or below reads nothing and only connects and
				// disconnects.
				while(ReadSize >= 634880)
				{
					byte outData[]	= new byte[634880];			
					// Offset and size are set again on each pass, so a retried block re-reads the
					// same range.
					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize		= 634880;
						
					try
					{
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

						int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
						if(SMSStat != 0)
						{
							
							if(CImageServer.DebugLog.isDebugEnabled())
							    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");

							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess + " " + SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
							//On status 2, retry once from the archive SMS when configured
							if(!isRead && SMSStat == 2)
							{
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								
								archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(null != archiveFlag && "true".equalsIgnoreCase(archiveFlag))
								{
									// isRead is set before connecting, so a failed archive connect
									// still leaves no further retry for later blocks.
									isRead = true;
									
									//Read Archive SMS Ip and SMS Port details from ini file
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
									
									// A null or non-numeric ArchiveSMSPort makes Short.valueOf
									// throw. The outer catch then turns that into code -1000
									// instead of the ReadFile status.
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP,Short.valueOf(archivePort),false,null);
									// The continue reruns the same block because DocOffset and
									// ReadSize change only after a successful write. isRead limits
									// the archive switch to once per call, so a second status 2 is
									// thrown.
									continue;
								}
							}
							
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							message = "ISGetRemoteDocInFile_MT : "+mess;
							throw new JPISException(SMSStat,message);
						}
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite";
						throw new JPISException(-6018, message);
					}
					try
					{
						// The whole buffer is written whatever ReadFile filled, so ReadFile must
						// fill all bytes requested.
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
						// The counters advance only after a write succeeds, which keeps a retried
						// block from skipping data.
						DocOffset += 634880;
						ReadSize -= 634880;
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-6012,"ISGetRemoteDocInFile_MT","Exception occured while writing to stream " +ISExcep.getMessage(),false, null,ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to stream " +ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}
				}
				
				time5 = System.currentTimeMillis();	
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ReadFile last chunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

				//Read any remaining bytes as the last block
				if(ReadSize > 0 && ReadSize < 634880)
				{
					byte outData[]	= new byte[ReadSize];
					SMSFile.m_nOffset 	= DocOffset;
					SMSFile.m_nSize		= ReadSize;
					
					try
					{
						int SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
						if(SMSStat != 0)
						{
							
							if(CImageServer.DebugLog.isDebugEnabled())
							    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = ReadFile failed lastchunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <SMSStat>"+SMSStat+"</SMSStat>");
							
							String mess = new String(hRemoteSMS.m_errStr);
							mess = mess + " " + SMSFile.m_sFileName;
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

							// The first failure is logged before any archive retry, so a block
							// that later succeeds on the archive still leaves this error in the
							// log.
							CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess, false, null);
							//On status 2, retry from the archive SMS when configured
							if(SMSStat == 2)
							{
								String archiveFlag = "";
								String archiveIP = "";
								String archivePort = "";
								
								archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
								if(null != archiveFlag && "true".equalsIgnoreCase(archiveFlag))
								{
									//Read Archive SMS Ip and SMS Port details from ini file
									archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
									archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
									
									ISConnectToRemoteSMS_MT(hRemoteSMS,archiveIP,Short.valueOf(archivePort),false,null);
									// Unlike the loop, the last block retries the archive here
									// without an isRead check. A block already switched to the
									// archive in the loop may reconnect to the archive again.
									SMSStat = hRemoteSMS.ReadFile(SMSFile,outData);
									if(SMSStat != 0)
									{
										String mess1 = new String(hRemoteSMS.m_errStr);
										mess = mess1 + " " + SMSFile.m_sFileName;
									}
								}
							}
							// SMSStat holds the archive result when a retry was made, so the
							// thrown code and message belong to the last read attempted.
							if(SMSStat != 0)
							{
								message = "ISGetRemoteDocInFile_MT : "+mess;
								throw new JPISException(SMSStat,message);
							}
						}
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = After ReadFile lastchunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
					}
					catch(OutOfMemoryError ISExcep)
					{
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = OutOfMemoryError in ReadFile lastchunck:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS";
						throw new JPISException(-6018, message);
					}

					try
					{
						fwriteStream.write(outData,0,Array.getLength(outData));
						fwriteStream.flush();
					}
					catch(IOException ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the stream " +ISExcep.getMessage(),false,null,ISExcep);
						message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the stream " +ISExcep.getMessage();
						throw new JPISException(-6012,message);
					}
					catch(OutOfMemoryError ISExcep)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk", false, null, ISExcep);
						message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk";
						throw new JPISException(-6018, message);
					}
				}

				time6 = System.currentTimeMillis();	
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before ISDisconnectFromRemoteSMS_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");

				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				endtime = System.currentTimeMillis();

				//The following log is for time tracing
				if(CImageServer.ISPACKTIMELOG)
				{
					// DocOffset here is the offset after the full blocks, not the start offset
					// passed in, because the loop advances it.
					String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+RemoteVolBlockId+" in ISGetRemoteDocInFile_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time :: "+(endtime-time1);

					CPISGeneral.ErrorLog_MT(0, 0, "ISGetRemoteDocInFile_MT", TimeMessage, false, null);
				}
				if(CImageServer.DebugLog.isDebugEnabled())
				    CImageServer.DebugLog.debug("ISGetRemoteDocInFile_MT = Before returning from ISGetRemoteDocInFile_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+RemoteVolBlockId+"</VolBlockId> <SiteId>"+RemoteSiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex>");
			}
			else
			{
				// Get document from peer. 
				String sourceFileName = CabinetName + "_" + SMSFilePath.value + "_" + DocOffset;
				CPISClient client = CPISClient.get(SMSType);
				client.getDocument(sourceFileName, fwriteStream, RemoteSiteId, SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,RemoteVolBlockId,ReadSize);
			}
	    }
	    catch(Exception e)
	    {
	    	int JtsCode = -1000;
	  	    CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
			// hRemoteSMS is never null here, and disconnecting may repeat a disconnect already
			// done before the inner throw. The disconnect calls therefore have to tolerate being
			// called on a closed connection.
			if(hRemoteSMS != null)
	  	    	ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
	     }
	     catch(Error er)
	     {
	     	int JtsCode = -1000;
	  	    CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(),false,null, er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
			if(hRemoteSMS != null)
	  	    	ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			throw new JPISException(JtsCode,message);
	     }
		
	}


	/**
	* <summary>
	* Creates intermediate volume block images on request 
	* of individual servers or PIS objects.
	* </summary>
	* <param name="VolumeId">Volume Id of the image</param>
	* <param name="RepSite">Site Id where the logical volume block 
	* is to be created/updated</param>
	* <param name="RemoteVolBlockInfo">The structure 
	* containing details of the status of the 
	* Remote logical volume block</param>
	* <param name="RemoteSiteAdd">Address of the server 
	* for connecting to its SMS</param>
	* <param name="PortId">Port id of the SMS</param>
	* <param name="VolBlockId">Vol block Id whose recovery file 
	* is to be created</param>
	* <param name="Version">Version used for the image file name 
	* and the recovery data</param>
	* <exception>JPISException</exception>
	*/
	public static void ISCreateIntermediateVolBlock_MT(short VolumeId, 
						short RepSite, 
						JPISRecoverVolBlock RemoteVolBlockInfo, 
						String RemoteSiteAdd, 
						short PortId, 
						int VolBlockId, 
						String Version) throws JPISException
	{
		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT = "
				+ "After entering ISCreateIntermediateVolBlock_MT:\r\n\t"
				+ "<VolumeId>"
				+ VolumeId
				+ "</VolumeId>"
				+ " <VolBlockId>"
				+ VolBlockId
				+ "</VolBlockId>"
				+ " <SiteId>"
				+ RepSite
				+ "</SiteId>");
		}
		
		// Declarations
		CSMSRqstr hRemoteSMS = null;
		String message = null;	
		int Stat; 
		byte[] inData;
		CSMSFileStruct SMSImgFile;
		int SMSStat;
		
		// Data Buffers
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		JPDBString ImgFileName = new JPDBString();
		// Begin
		try {
			
			// Build ImageFile Name
			if (!CPISGeneral.BuildImageFileName
				(VolumeId, VolBlockId, RepSite, (short)0, 
					(short)0, Version, ImgFileName)) 
			{
				/* Log Error */
				CPISGeneral.ErrorLog_MT(
					3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Conversion failed while building Image File name",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Conversion failed while "
				+ "building Image File name";
				// Code -6001 covers a failed name build, a bad SMS label and a wrong record
				// length. The message text is what tells them apart.
				throw new JPISException(-6001, message);
			}
			
			/* populating the SMS Label & File path */
			Stat = CPISGeneral.ProcessSMSPath
				(
				/* in */ RemoteVolBlockInfo.m_strDefVolumePath,
				/* out */SMSLabel, SMSFilePath);
			// Any non-zero status from ProcessSMSPath is treated as a bad label. No partial label
			// or path is used after it.
			if (Stat != 0) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Invalid SMS label length",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Invalid SMS label length"; 
				throw new JPISException(-6001, message);
			}
			// Build Entire SMS File Path
			SMSFilePath.value = 
				SMSFilePath.value.concat(ImgFileName.value);
			
			// Convert structure info to byte array
			try {
				// The recovery record must come out at exactly 433 bytes, the same length passed
				// to SetAllAttributes below. If the record layout changes, both the check and the
				// attribute must change together.
				inData =
					CPISGeneral.ConvertVolBlockInfoToByteArray
					(RemoteVolBlockInfo, Version);
				// check if the created byte array is of proper size
				if (Array.getLength(inData) != 433) {
					/* Log Error */
					CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISCreateIntermediateVolBlock_MT"
						+ "/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly",
						false,
						null);
					message = 
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray : "
					+ "Recovery info data not build properly";
					throw new JPISException(-6001, message);
				} // End if
			} catch (IOException ISExcep) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6012,
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray",
					"Exception occured " +
					"while building recovery info data "
					+ ISExcep.getMessage(),
					false,
					null,
					ISExcep);
				message = 
				"ISCreateIntermediateVolBlock_MT/"
				+ "ConvertVolBlockInfoToByteArray : "
				+ "Exception occured while building recovery info data "
				+ ISExcep.getMessage();
				// An IOException while building the record is reported with code -6012, separate
				// from the length check.
				throw new JPISException(-6012, message);
			} // End try 
			
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After ConvertVolBlockInfoToByteArray:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
			
			// open a file on the SMS where the volume blocks recovery 
			// information needs to be stored and write it into that file
			
			// Building CSMSFileStruct structure
			SMSImgFile = new CSMSFileStruct();
			// The final 433 is the record length declared to the SMS. It has to match inData,
			// which the length check above guarantees.
			SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 
				65536, 0, 
							   433);
			
			hRemoteSMS = new CSMSRqstr();
			
			// Connecting to SMS
			ISConnectToRemoteSMS_MT(hRemoteSMS, 
				RemoteSiteAdd, PortId, false, null);
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After connecting SMS and before writefile:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
			
			// Writing into SMS
			SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) {
				// Case of failure
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= WriteFile failed:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>"
						+ " <SMSStat>"
						+ SMSStat
						+ "</SMSStat>");
				}
				switch (SMSStat) {
				// Status 80 is the one WriteFile failure that gets a second attempt. The same
				// connection and data are reused, and only the open mode changes. Any other status
				// goes straight to the default branch.
				case 80:
					// retry the write once with another open mode
					SMSImgFile.m_nOpenMode = 196609;
					// This is the only retry. If it fails, the SMS error text is taken before
					// disconnecting, and its status becomes the exception code.
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
					if (SMSStat != 0) {
						// The error text is read from the requester before
						// ISDisconnectFromRemoteSMS_MT runs, so the message reflects the failed
						// write rather than the disconnect.
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1,
							SMSStat,
							"ISCreateIntermediateVolBlock_MT"
							+ "/WriteFile", mess, false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message); 						
					}
					// On a successful retry the flow continues as if the first write had worked,
					// and the connection is closed below.
					break;
				default :
					// SMS error: close the SMS connection
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(1,
						SMSStat,
						"ISCreateIntermediateVolBlock_MT/WriteFile",
						mess, false, null);
					message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
					throw new JPISException(SMSStat, message); 						
				} 
			} // End if
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After writefile:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
			// On the normal path the connection is closed here. Every failure path instead
			// disconnects in its own branch or in the catch blocks below.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= Before returning from ISCreateIntermediateVolBlock_MT:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}
		} catch (Exception e) {
			// Anything reaching this handler is logged and rethrown as a JPISException with code
			// -1000. The cause is kept only in the log and the message text.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
				"ISCreateIntermediateVolBlock_MT/Exception",
				e.getMessage(), false, null, e);
			message = 
			"ISCreateIntermediateVolBlock_MT/Exception : "+ e.getMessage();
			// Disconnect SMS 
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Case of failure
			int JtsCode = -1000;
			// Errors are handled like exceptions, so a caller always receives a JPISException from
			// this method.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISCreateIntermediateVolBlock_MT/Error",
					er.getMessage(), false, null, er);
			message = 
			"ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			// Disconnect SMS
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} // End try{}
	} // End ISCreateIntermediateVolBlock_MT()
	
	// Writes the recovery info through a CPISClient when SMSType is above 1,
	// otherwise to the remote SMS
	public static void ISCreateIntermediateVolBlock_MT(short VolumeId, 
						short RepSite, 
						JPISRecoverVolBlock RemoteVolBlockInfo, 
						String RemoteSiteAdd, 
						short PortId, 
						int VolBlockId, 
						String Version,
						String CabinetName,
						short SMSType,
						JtsImgSrvr JtsIsrvr) throws JPISException
	{
		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT = "
				+ "After entering ISCreateIntermediateVolBlock_MT:\r\n\t"
				+ "<VolumeId>"
				+ VolumeId
				+ "</VolumeId>"
				+ " <VolBlockId>"
				+ VolBlockId
				+ "</VolBlockId>"
				+ " <SiteId>"
				+ RepSite
				+ "</SiteId>");
		}
		
		// Declarations
		CSMSRqstr hRemoteSMS = null;
		String message = null;	
		int Stat; 
		byte[] inData;
		CSMSFileStruct SMSImgFile;
		int SMSStat;
		
		// Data Buffers
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		JPDBString ImgFileName = new JPDBString();
		// Begin
		try {
			
			// Build ImageFile Name
			if (!CPISGeneral.BuildImageFileName
				(VolumeId, VolBlockId, RepSite, (short)0, 
					(short)0, Version, ImgFileName)) 
			{
				/* Log Error */
				CPISGeneral.ErrorLog_MT(
					3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Conversion failed while building Image File name",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Conversion failed while "
				+ "building Image File name";
				// Name building happens first because the image file name is appended to the SMS
				// path below. Nothing is sent if it fails.
				throw new JPISException(-6001, message);
			}
			
			/* populating the SMS Label & File path */
			Stat = CPISGeneral.ProcessSMSPath
				(
				/* in */ RemoteVolBlockInfo.m_strDefVolumePath,
				/* out */SMSLabel, SMSFilePath);
			// Any non-zero status from ProcessSMSPath stops the method before any connection is
			// made.
			if (Stat != 0) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6001,
					"ISCreateIntermediateVolBlock_MT",
					"Invalid SMS label length",
					false,
					null);
				message = 
				"ISCreateIntermediateVolBlock_MT : Invalid SMS label length"; 
				throw new JPISException(-6001, message);
			}
			// Build Entire SMS File Path
			SMSFilePath.value = 
				SMSFilePath.value.concat(ImgFileName.value);
			
			// Convert structure info to byte array
			try {
				// The 433-byte record length applies to both branches, since the data is built
				// before the SMSType choice.
				inData =
					CPISGeneral.ConvertVolBlockInfoToByteArray
					(RemoteVolBlockInfo, Version);
				// check if the created byte array is of proper size
				if (Array.getLength(inData) != 433) {
					/* Log Error */
					CPISGeneral.ErrorLog_MT(3,
						-6001,
						"ISCreateIntermediateVolBlock_MT"
						+ "/ConvertVolBlockInfoToByteArray",
						"Recovery info data not build properly",
						false,
						null);
					message = 
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray : "
					+ "Recovery info data not build properly";
					throw new JPISException(-6001, message);
				} // End if
			} catch (IOException ISExcep) {
				/* Log Error */
				CPISGeneral.ErrorLog_MT(3,
					-6012,
					"ISCreateIntermediateVolBlock_MT/"
					+ "ConvertVolBlockInfoToByteArray",
					"Exception occured " +
					"while building recovery info data "
					+ ISExcep.getMessage(),
					false,
					null,
					ISExcep);
				message = 
				"ISCreateIntermediateVolBlock_MT/"
				+ "ConvertVolBlockInfoToByteArray : "
				+ "Exception occured while building recovery info data "
				+ ISExcep.getMessage();
				throw new JPISException(-6012, message);
			} // End try 
			
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
					+ "= After ConvertVolBlockInfoToByteArray:\r\n\t"
					+ "<VolumeId>"
					+ VolumeId
					+ "</VolumeId>"
					+ " <VolBlockId>"
					+ VolBlockId
					+ "</VolBlockId>"
					+ " <SiteId>"
					+ RepSite
					+ "</SiteId>");
			}

			// SMSType values above 1 bypass the direct SMS connection. The data goes through the
			// CPISClient for that type, and RemoteSiteAdd and PortId are not used. Values of 1 or
			// less take the direct SMS path in the else branch.
			if (SMSType > 1) {
				int lWriteOffset = 0x00000000;
				// The header file name joins the cabinet, the full SMS file path and the write
				// offset, which is always 0 here. With CabinetName "C1" and a path "/v/blk.img" it
				// gives "C1_/v/blk.img_0".
				String strDestDocHeaderFileName = CabinetName + "_"
					+ SMSFilePath.value + "_" + lWriteOffset;
				// No separate image file name is passed; the recovery data travels only as inData
				// with the header file name.
				String strDestDocImageFileName = null;

				// hRemoteSMS stays null on this branch, so the catch blocks do no disconnect for a
				// CPISClient failure.
				CPISClient client = CPISClient.get(SMSType);
				client.addDocument(
					(String) null,
					RepSite,
					inData,
					strDestDocImageFileName,
					strDestDocHeaderFileName,
					SMSLabel.value,
					CabinetName,
					JtsIsrvr,
					VolumeId,
					0, 0, -1
					);
			} else {
				// open a file on the SMS where the volume blocks recovery 
				// information needs to be stored and write it into that file
			
				// Building CSMSFileStruct structure
				SMSImgFile = new CSMSFileStruct();
				// The final 433 is the record length declared to the SMS and must match the
				// checked length of inData.
				SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 
					65536, 0, 
								   433);
			
				hRemoteSMS = new CSMSRqstr();
			
				// Connecting to SMS
				ISConnectToRemoteSMS_MT(hRemoteSMS, 
					RemoteSiteAdd, PortId, false, null);
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= After connecting SMS and before writefile:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>");
				}
			
				// Writing into SMS
				SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
				if (SMSStat != 0) {
					// Case of failure
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
							+ "= WriteFile failed:\r\n\t"
							+ "<VolumeId>"
							+ VolumeId
							+ "</VolumeId>"
							+ " <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ RepSite
							+ "</SiteId>"
							+ " <SMSStat>"
							+ SMSStat
							+ "</SMSStat>");
					}
					// Status 80 gets one retry with another open mode on the same connection.
					// Every other non-zero status closes the connection and throws.
					switch (SMSStat) {
					case 80:
						// retry the write once with another open mode
						SMSImgFile.m_nOpenMode = 196609;
						// This is the only retry. A second failure throws with the SMS status as
						// the code, after the error text has been read.
						SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
						if (SMSStat != 0) {
							// The error text is read before disconnecting so the message describes
							// the failed write.
							String mess = new String(hRemoteSMS.m_errStr);
							ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							CPISGeneral.ErrorLog_MT(1,
								SMSStat,
								"ISCreateIntermediateVolBlock_MT"
								+ "/WriteFile", mess, false, null);
							message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
							throw new JPISException(SMSStat, message); 						
						}
						break;
					default :
						// SMS error: close the SMS connection
						String mess = new String(hRemoteSMS.m_errStr);
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1,
							SMSStat,
							"ISCreateIntermediateVolBlock_MT/WriteFile",
							mess, false, null);
						message = "ISCreateIntermediateVolBlock_MT/WriteFile : " + mess;
						throw new JPISException(SMSStat, message); 						
					} 
				} // End if
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= After writefile:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>");
				}
				// This disconnect runs only on the direct SMS path after a successful write. The
				// client path never opens a connection.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISCreateIntermediateVolBlock_MT "
						+ "= Before returning from ISCreateIntermediateVolBlock_MT:\r\n\t"
						+ "<VolumeId>"
						+ VolumeId
						+ "</VolumeId>"
						+ " <VolBlockId>"
						+ VolBlockId
						+ "</VolBlockId>"
						+ " <SiteId>"
						+ RepSite
						+ "</SiteId>");
				}
			}
		} catch (Exception e) {
			// Every exception leaving the try block is logged and rethrown as a JPISException with
			// code -1000. The original text survives only in the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
				"ISCreateIntermediateVolBlock_MT/Exception",
				e.getMessage(), false, null, e);
			message = 
			"ISCreateIntermediateVolBlock_MT/Exception : "+ e.getMessage();
			// Disconnect SMS 
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Case of failure
			int JtsCode = -1000;
			// Errors are converted the same way, so callers only ever see a JPISException.
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, 
					"ISCreateIntermediateVolBlock_MT/Error",
					er.getMessage(), false, null, er);
			message = 
			"ISCreateIntermediateVolBlock_MT/Error : " + er.getMessage();
			// Disconnect SMS
			if (hRemoteSMS != null) {
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode, message);
		} // End try{}
	} // End ISCreateIntermediateVolBlock_MT()



	/**
	 * Copies a local file into a volume block image on a remote SMS, preceded by its recovery
	 * info, using a connection opened and closed within this call.
	 */
	protected void ISAddDoc1_MT(short VolumeId, short HomeSite, int VolBlockId, String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset, String HomeAdd, short HomePort, String Version) throws JPISException
	{
		CSMSRqstr 		hRemoteSMS = null;
		String			message = null;
		
		try{
			int lWriteOffset;
			int lDocSize;
			int lRecoverSize;
			
			/*** Build the name of the Image file ***/
			JPDBString ImgFileName = new JPDBString();
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", 
					"Conversion failed while building Image File name", false, null);
				message = "ISAddDoc1_MT : Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}
			
			/*** Build the SMS File path ***/
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", 
					"Invalid SMS label length", false, null);
				message = "ISAddDoc1_MT : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			/*** get file size and Recovery Info ***/
			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;
			lRecoverSize = 965;

			byte[] recData = null;
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
				 
				// The recovery block must be exactly 965 bytes, because the body is placed at a
				// fixed 965-byte offset after it.
				if(Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc1_MT", 
						"Recovery info data not build properly", false, null);
					message = "ISAddDoc1_MT : Recovery info data not build properly";
					throw new JPISException(-6001, message);
				}
			}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3, -6012, "ISAddDoc1_MT", 
					"Exception occured while building recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
				message = "ISAddDoc1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw new JPISException(-6012, message);
			}catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3, -6020, "ISAddDoc1_MT", 
					"Null values while parsing recovery info", false, null, e);
				message = "ISAddDoc1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020, message);
			}
			
			/*** Open the file for reading data from the file ***/
			File hFile = new File(FileName);
			FileInputStream freadStream;
			try
			{
				freadStream = new FileInputStream(hFile);
			}catch(FileNotFoundException ISExcep)
			{
					CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
							"File not found " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : File not found " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-7000, message);
			}
			// The size recorded in DocInfo must still match the file on disk; the chunk loop
			// trusts lDocSize and would otherwise read past the end or leave data behind.
			if(lDocSize != hFile.length()){
				CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
						"Size of File to be added has been changed during operation " + FileName, false, null);
				message = "ISAddDoc1_MT : Size of File to be added has been changed during operation " + FileName;
				throw new JPISException(-7000, message);
			}
				
			/*** SMS data ***/
			CSMSFileStruct		SMSFile = new CSMSFileStruct();
			int				SMSStat;
			String			mess;

			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
			
			/*** Connect to SMS ***/
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);
			// Document bytes start right after the recovery header, so the first chunk lands at
			// DocOffset + 965 and not at DocOffset.
			lWriteOffset += lRecoverSize;
			
			/*** Read data from the file in chunks and write into SMS ***/
			int	lStat;
			// Full 634880-byte chunks are written while at least that much remains; e.g. a
			// 1,500,000-byte document gives two full chunks (1,269,760 bytes) and leaves 230,240
			// for the tail write below.
			while(lDocSize >= 634880)
			{
				try{
					byte inData[] = new byte[634880];
					lStat = readDataFromFile(freadStream, inData);
					// A short read means the file no longer holds the expected bytes, so the
					// connection is dropped and the stream closed before the error is raised.
					if(lStat != 634880)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
						"Unable to read data from the File " + FileName, false, null);
						freadStream.close();
						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}
		
					/*** Write the data to SMS ***/
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;
					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						freadStream.close();
						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}
		
					lWriteOffset += 634880;
					lDocSize -= 634880;
				}catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", 
						"Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}

			}
			// Only the remainder below one chunk is written here; a document of size zero, or an
			// exact multiple of 634880, skips this block and writes no tail.
			if(lDocSize > 0 && lDocSize < 634880)
			{
				try{
					byte inData[] = new byte[lDocSize];
					lStat = readDataFromFile(freadStream, inData);
					if(lStat != lDocSize)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(4, -7000, "ISAddDoc1_MT", 
						"Unable to read data from the File " + FileName, false, null);
						freadStream.close();						
						message = "ISAddDoc1_MT : Unable to read data from the File " + FileName;
						throw new JPISException(-7000, message);
					}
					
					/*** Write the data to SMS ***/
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if(SMSStat != 0)
					{
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
						freadStream.close();						
						message = "ISAddDoc1_MT : " + mess;
						throw new JPISException(SMSStat, message);
					}
				}catch(IOException ISExcep)
				{
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", 
						"Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
					message = "ISAddDoc1_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012, message);
				}
			}
			
			/*** Write the contents of the Recover Info ***/
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if(SMSStat != 0)
			{
				mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISAddDoc1_MT/WriteFile", mess, false, null);
				message = "ISAddDoc1_MT/WriteFile : " + mess;
				throw new JPISException(SMSStat, message);
			}
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

			try{
				freadStream.close();
			}catch(IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4, -6012, "ISAddDoc1_MT", 
						"Exception occured while closing the file " + FileName + " " + ISExcep.getMessage(), false, null, ISExcep);
						message = "ISAddDoc1_MT : Exception occured while closing the file " + FileName + " " + ISExcep.getMessage();
						throw new JPISException(-6012, message);
			}
		}catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISAddDoc1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISAddDoc1_MT/Exception : " + e.getMessage();
			// Disconnect runs again here even when an inner branch has already disconnected before
			// throwing.
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISAddDoc1_MT/Error", er.getMessage(), false, null, er);
			message = "ISAddDoc1_MT/Error : " + er.getMessage();
			if(hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Creates the image file for an intermediate volume block on the remote SMS and writes its
	 * version-specific header. A caller-supplied handle is used as given and is not closed on
	 * normal exit; a handle opened here is closed before returning.
	 */
	public static void ISCreateIntermediateVolBlock1_MT(short VolumeId, short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo, 
			CSMSRqstr hRemoteSMS, String RemoteSiteAdd, short PortId, int VolBlockId, String Version, boolean RepLogFlag, RandomAccessFile repLogFile) throws JPISException
	{
		CSMSRqstr	LhRemoteSMS = null;
		String		message = null;
		boolean		SMSCloseConFlag = false;
		
		try{
			/*** If the PortId is invalid, notify with an invalid argument error ***/
			if(PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Invalid PortId specified for SMS.", RepLogFlag, repLogFile);
				message = "Invalid PortId : " + PortId + " specified for SMS.";
				throw new JPISException(-6001, message);
			}
	
			/*** Parameter to connect to SMS is validated ***/
			if(hRemoteSMS == null && RemoteSiteAdd == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Invalid Socket Handle or Connection parameters to connect to SMS.", RepLogFlag, repLogFile);
				message = "Invalid Socket Handle or Connection parameters to connect to SMS.";
				throw new JPISException(-6001, message);
			}
	
			if(hRemoteSMS == null)
			{
				try{
					LhRemoteSMS = new CSMSRqstr();
					ISConnectToRemoteSMS_MT(LhRemoteSMS, RemoteSiteAdd, PortId, RepLogFlag, repLogFile);
					// Marks that this method owns the connection and must disconnect it on every
					// exit path.
					SMSCloseConFlag = true;
				}catch(JPISException SMSExcep)
				{
					LhRemoteSMS = null;
					int SMSCode = SMSExcep.m_nError;
					CPISGeneral.ErrorLog_MT(1, SMSCode, "ISCreateIntermediateVolBlock1_MT", 
						SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
					message = SMSExcep.m_strMsg;
					throw new JPISException(SMSCode, message);
				}
			}
			else
				LhRemoteSMS = hRemoteSMS;
	
			/*** Create the Image file name for intermediate volume block ***/
			JPDBString ImgFileName = new JPDBString();
			if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, RepSite, (short)0, (short)0, Version, ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Conversion failed while building Image File name", RepLogFlag, repLogFile);
				message = "Conversion failed while building Image File name";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
				throw new JPISException(-6001, message);
			}
			
			/*** Build the SMS File path ***/
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
			if(Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
					"Invalid SMS label length", RepLogFlag, repLogFile);
				message = "Invalid SMS label length";
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	
			/*** The recovery header length depends on the version ***/
			short VolBlockHeader;
			if(Version.trim().equals("3.0"))
				VolBlockHeader = 112;
			else if(Version.trim().equals("3.5") || Version.trim().equals("4.0"))
				VolBlockHeader = 433;
			else 
			{
				VolBlockHeader = 0;
			}		
	
			/*** When creating a version 2.0 Volume Block, No recovery info is recorded ***/
			if(!(Version.trim().equals("2.0")))
			{
				byte[] inData = null;
				try{
					inData = CPISGeneral.ConvertVolBlockInfoToByteArray(RemoteVolBlockInfo, Version);
							
					// The converted block info must match the header size chosen for the version,
					// since that size is also passed as the write length.
					if(Array.getLength(inData) != VolBlockHeader)
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "ISCreateIntermediateVolBlock1_MT", 
							"Recovery info data not build properly", RepLogFlag, repLogFile);
						message = "Recovery info data not build properly";
						if(SMSCloseConFlag)
							ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
						throw new JPISException(-6001, message);
					}
				}catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(3, -6012, "ISCreateIntermediateVolBlock1_MT", 
						"Exception occured while building recovery info data " + ISExcep.getMessage(), RepLogFlag, repLogFile, ISExcep);
					message = "Exception occured while building recovery info data " + ISExcep.getMessage();
					if(SMSCloseConFlag)
						ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
					throw new JPISException(-6012, message);
				}
		
				CSMSFileStruct		SMSImgFile = new CSMSFileStruct();
				int					SMSStat;
				String				mess;
				SMSImgFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0, VolBlockHeader);
				
				/*** Create a file in SMS ***/
				SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);
				if(SMSStat != 0)
				{
					// Status 80 triggers one retry with a different open mode; any other nonzero
					// status fails at once.
					switch(SMSStat)
					{
						case 80:			SMSImgFile.m_nOpenMode = 196609;
											SMSStat = LhRemoteSMS.WriteFile(SMSImgFile, inData);
											if(SMSStat != 0)
											{
												mess = new String(LhRemoteSMS.m_errStr);
												CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", 
													mess, RepLogFlag, repLogFile);
												if(SMSCloseConFlag)
													ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
												message = mess;
												throw new JPISException(SMSStat, message);
											}
											break;
						default:			mess = new String(LhRemoteSMS.m_errStr);
											CPISGeneral.ErrorLog_MT(1, SMSStat, "ISCreateIntermediateVolBlock1_MT/WriteFile", 
												mess, RepLogFlag, repLogFile);
											if(SMSCloseConFlag)
												ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
											message = mess;
											throw new JPISException(SMSStat, message);
					}
				}
				if(SMSCloseConFlag)
					ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, RepLogFlag, repLogFile);
			}
		}catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock1_MT/Exception", e.getMessage(), false, null, e);
			message = "ISCreateIntermediateVolBlock1_MT/Exception : " + e.getMessage();
			// In this handler the connection is closed even when it was passed in by the caller,
			// unlike on the normal path.
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISCreateIntermediateVolBlock1_MT/Error", er.getMessage(), false, null, er);
			message = "ISCreateIntermediateVolBlock1_MT/Error : " + er.getMessage();
			if(LhRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(LhRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
	}

	
	/**
	 * Writes Buf to the remote SMS file named by VolBlockPath plus the built image file name. The
	 * header goes at DocOffset and the document directly after it. Any failure reaches the caller
	 * as a JPISException with code -1000, because the outer catch wraps the specific codes thrown
	 * inside the try.
	 */
	protected static void ISAddDocFromBuffer1_MT(short VolumeId,
			short HomeSite,
			int VolBlockId,
			String VolBlockPath,
			JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo,
			byte[] Buf,
			int DocOffset,
			String HomeAdd,
			short HomePort,
			String Version) throws JPISException
	{
		/* Add image document to a home
		   site */
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		// Filled in by BuildImageFileName, and appended later to the volume block directory taken
		// from VolBlockPath.
		JPDBString ImgFileName = new JPDBString();

		try
		{
			/* Construct the storage file name */
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,
					(short)0, (short)0,Version,ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Conversion failed while building Image File name",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Conversion failed while building "+
								"Image File name";
				throw new JPISException(-6001,message);
			}

			/* Parse the SMS string into label and filename */
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// A non-zero status means VolBlockPath could not be split into a label and a file
			// path. Nothing has been connected yet, so no disconnect is needed.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,
					SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Invalid SMS label length", false, null);
				message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			/* Append image file name to the corresponding
			   volume block directory */
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			/* Get the size of the buffer */
			int lWriteOffset = DocOffset;
			// The size recorded in DocInfo must equal Buf's length; the check below enforces this
			// before anything is written.
			int lDocSize = DocInfo.m_nDocSize;
			/* Size of the recovery header written before the document */
			int lRecoverSize = 965;

			/* Convert the recovery information to
			   a ByteArray to write to SMS */
			byte recData[];
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				// The on-disk layout depends on the header being exactly lRecoverSize bytes. Any
				// other length would overlap the document or leave a gap, so it is rejected with
				// -6001.
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,
							-6001,"ISAddDocFromBuffer1_MT",
							"Recovery info data not build properly",false, null);
					message =
							"ISAddDocFromBuffer1_MT : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6012,
						"ISAddDocFromBuffer1_MT",
						"Exception occured while building recovery info data "+
								ISExcep.getMessage(),
						false, null,ISExcep);
				message =
						"ISAddDocFromBuffer1_MT : Exception occured while building "+
								"recovery info data "+
								ISExcep.getMessage();
				throw new JPISException(
						-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6020,
						"ISAddDocFromBuffer1_MT",
						"Null values while parsing recovery info",
						false, null,e);
				message =
						"ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020,
						message);
			}
			/* Make sure the size of the document buffer or file
		   passed to this method is same as that passed
		   to the entry method. */
			if (lDocSize != Array.getLength(Buf))
			{
				CPISGeneral.ErrorLog_MT(4,
						-7000,
						"ISAddDocFromBuffer1_MT",
						"Size of Buffer to be added has been changed during operation",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Size of Buffer to be added has been "+
								"changed during operation";
				throw new JPISException(
						-7000,message);
			}

			/* Open the SMS file */
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
					196610);

			/* Connect to the remote SMS */
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);

			/* Seek past the recovery header and write the data */
			lWriteOffset += lRecoverSize;
			SMSFile.m_nOffset = lWriteOffset;

			SMSFile.m_nSize=lDocSize;
			// The document is written before the header, so a failure here leaves the header slot
			// at DocOffset unwritten.
			int SMSStat = hRemoteSMS.WriteFile(SMSFile,Buf);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess +" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				CPISGeneral.ErrorLog_MT(1,SMSStat,
						"ISAddDocFromBuffer1_MT/WriteFile",
						mess, false, null);
				message = "ISAddDocFromBuffer1_MT : "+mess;
				throw new JPISException(SMSStat,message);
			}

			/* Write the recovery data buffer (Document properties) */
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if(SMSStat != 0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess +" "+SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

				CPISGeneral.ErrorLog_MT(1,SMSStat,
						"ISAddDocFromBuffer1_MT/WriteFile",
						mess, false, null);
				message = "ISAddDocFromBuffer1_MT : "+mess;
				throw new JPISException(SMSStat,message);
			}
			// Only reached when both writes returned 0.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
		}
		catch(java.lang.Exception e)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Exception",
					e.getMessage(), false, null,e);
			message = "ISAddDocFromBuffer1_MT/Exception : "
					+e.getMessage();

			// Null means the failure came before the connection was created, so there is nothing
			// to close.
			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
		catch(java.lang.Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Error",
					er.getMessage(), false, null,er);
			message = "ISAddDocFromBuffer1_MT/Error : "
					+er.getMessage();

			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
	}

	//overload that stores the document through a CPISClient for SMS types above 1
	protected static void ISAddDocFromBuffer1_MT(short VolumeId,
			short HomeSite,
			int VolBlockId,
			String VolBlockPath,
			JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo,
			byte[] Buf,
			int DocOffset,
			String HomeAdd,
			short HomePort,
			String Version, String cabinetName, short SMSType,JtsImgSrvr JtsIsrvr) throws JPISException
	{
		/* Add image document to a home
		   site */
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		// These timing values are declared and initialised to 0 only; nothing below reads or
		// updates them.
		long time1 = 0,time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
		try
		{
			/* Construct the storage file name */
			if (CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,
					(short)0, (short)0,Version,ImgFileName) == false)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Conversion failed while building Image File name",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Conversion failed while building "+
								"Image File name";
				throw new JPISException(-6001,message);
			}

			/* Parse the SMS string into label and filename */
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,
					SMSFilePath);
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001,"ISAddDocFromBuffer1_MT",
						"Invalid SMS label length", false, null);
				message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}

			/* Append image file name to the corresponding
			   volume block directory */
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			/* Get the size of the buffer */
			int lWriteOffset = DocOffset;
			int lDocSize = DocInfo.m_nDocSize;
			/* Size of the recovery header written before the document */
			int lRecoverSize = 965;

			/* Convert the recovery information to
			   a ByteArray to write to SMS */
			byte recData[];
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
				if (Array.getLength(recData) != lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3,
							-6001,"ISAddDocFromBuffer1_MT",
							"Recovery info data not build properly",false, null);
					message =
							"ISAddDocFromBuffer1_MT : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6012,
						"ISAddDocFromBuffer1_MT",
						"Exception occured while building recovery info data "+
								ISExcep.getMessage(),
						false, null,ISExcep);
				message =
						"ISAddDocFromBuffer1_MT : Exception occured while building "+
								"recovery info data "+
								ISExcep.getMessage();
				throw new JPISException(
						-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6020,
						"ISAddDocFromBuffer1_MT",
						"Null values while parsing recovery info",
						false, null,e);
				message =
						"ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
				throw new JPISException(-6020,
						message);
			}
			/* Make sure the size of the document buffer or file
		   passed to this method is same as that passed
		   to the entry method. */
			if (lDocSize != Array.getLength(Buf))
			{
				CPISGeneral.ErrorLog_MT(4,
						-7000,
						"ISAddDocFromBuffer1_MT",
						"Size of Buffer to be added has been changed during operation",
						false, null);
				message =
						"ISAddDocFromBuffer1_MT : Size of Buffer to be added has been "+
								"changed during operation";
				throw new JPISException(
						-7000,message);
			}
			// For client-based storage the header and the image become two separately named
			// objects. Each name is the cabinet, the file path and a byte offset, joined by
			// underscores.
			if(SMSType > 1 )
			{
				CPISClient iISClient = CPISClient.get(SMSType);
				// lWriteOffset still equals DocOffset at this point. The header name therefore
				// ends in DocOffset and the image name in DocOffset plus 965. For example, with
				// DocOffset 1000 the names end "_1000" and "_1965".
				String strDestDocHeaderFileName = cabinetName+"_"+ SMSFilePath.value+"_"+lWriteOffset;
				String strDestDocImageFileName = cabinetName+"_"+ SMSFilePath.value+"_"+(lWriteOffset+lRecoverSize);
				String volLabel = SMSLabel.value;
				// No CSMSRqstr is created on this path, so the catch blocks below find hRemoteSMS
				// null and skip the disconnect.
				iISClient.addDocument(Buf, HomeSite, recData, strDestDocImageFileName,strDestDocHeaderFileName, volLabel,cabinetName,JtsIsrvr,VolumeId,VolBlockId,lDocSize, -1);
			}
			else
			{
				/* Open the SMS file */
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				// The size is set to the document length for the first write. It is changed to the
				// header size before the second write.
				SMSFile.m_nSize = lDocSize;
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
						196610);

				/* Seek past the recovery header and write the data */
				lWriteOffset += lRecoverSize;


				int SMSStat;
				// Seek past the header slot, the same offset arithmetic as in the overload above.
				SMSFile.m_nOffset = lWriteOffset;

				/* Connect to the remote SMS */
				hRemoteSMS = new CSMSRqstr();
				// The connection is made only after the file attributes and offset are set. An
				// exception from the connect still reaches the catch blocks, because hRemoteSMS is
				// already non-null.
				ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null);
				SMSStat = hRemoteSMS.WriteFile(SMSFile,Buf);
				if(SMSStat != 0)
				{
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess +" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					CPISGeneral.ErrorLog_MT(1,SMSStat,
							"ISAddDocFromBuffer1_MT/WriteFile",
							mess, false, null);
					message = "ISAddDocFromBuffer1_MT : "+mess;
					throw new JPISException(SMSStat,message);
				}
				/* Write the recovery data buffer (Document properties) */
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
				SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
				if(SMSStat != 0)
				{
					String mess = new String(hRemoteSMS.m_errStr);
					mess = mess +" "+SMSFile.m_sFileName;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					CPISGeneral.ErrorLog_MT(1,SMSStat,
							"ISAddDocFromBuffer1_MT/WriteFile",
							mess, false, null);
					message = "ISAddDocFromBuffer1_MT : "+mess;
					throw new JPISException(SMSStat,message);
				}
				// Closes the connection on success. The failure paths above close it before
				// throwing.
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
		}
		catch(java.lang.Exception e)
		{
			// Every failure inside the try, including the JPISExceptions thrown there with their
			// own codes, is reported to the caller as -1000.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Exception",
					e.getMessage(), false, null,e);
			message = "ISAddDocFromBuffer1_MT/Exception : "
					+e.getMessage();

			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
		catch(java.lang.Error er)
		{
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"ISAddDocFromBuffer1_MT/Error",
					er.getMessage(), false, null,er);
			message = "ISAddDocFromBuffer1_MT/Error : "
					+er.getMessage();

			if (hRemoteSMS != null)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			}
			throw new JPISException(JtsCode,message);
		}
	}

  /**
   * Fetches one page of a document from the SMS server of its site into Buf. On status 2 it can
   * retry once against an archive store named in the SMS ini settings. Every failure is logged and
   * rethrown as a JPISException. The connection is closed on every exit path that opened one.
   */
  protected static void ISGetPage_MT (JPISIsIndex IsIndex, short SiteId, String SiteAddress, short PortId,
                          int VolBlockId, String VolBlockPath, int DocSize, int DocOffset, int PageNo, ByteArrayOutputStream Buf,short OldVolumeId,short DiskId,String Version)
                          throws JPISException
  {
    // Timestamps for the optional timing log. They are read only on the success path, so a failed
    // fetch never writes a timing line.
    long time1=0,time2=0,time3=0,time4=0,time5=0,time6=0,time7=0,time8=0,endtime=0;

    time1= System.currentTimeMillis();


    if (CImageServer.DebugLog.isDebugEnabled())
      CImageServer.DebugLog.debug("ISGetPage_MT = "+"After entering ISGetPage_MT:\r\n\t" +
            "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
            "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

    String message = null;
    JPDBString ImgFileName = new JPDBString();
    CSMSRqstr handleToSMS = null;

    try {
           // The image file name comes from the volume, block, site, old volume, disk and version.
           // A false return ends the call with -6001 before any connection is made.
           if (!CPISGeneral.BuildImageFileName (IsIndex.m_sVolumeId, VolBlockId, SiteId,OldVolumeId,DiskId,Version,ImgFileName)) {
              CPISGeneral.ErrorLog_MT (3, -6001, "ISGetPage_MT/BuildImageFileName",
                             "Conversion failed while building Image File Name", false, null);
              message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
              throw new JPISException (-6001, message);
           }

           JPDBString SMSLabel = new JPDBString ();
           JPDBString SMSFilePath = new JPDBString ();

           // Splits VolBlockPath into an SMS label and a file path. Any nonzero status is reported
           // as a label length error with the same -6001 code.
           int Stat = CPISGeneral.ProcessSMSPath (VolBlockPath, SMSLabel, SMSFilePath);
           if (Stat != 0)
           {
              CPISGeneral.ErrorLog_MT (3, -6001, "ISGetPage_MT/ProcessSMSPath",
                             "Invalid SMS label length", false, null);
              message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
              throw new JPISException (-6001, message);
           }

            time2=System.currentTimeMillis();


           // The image file name is appended directly to the path returned by ProcessSMSPath, with
           // no separator added here.
           SMSFilePath.value = SMSFilePath.value.concat (ImgFileName.value);


           CSMSFileStruct SMSFile = new CSMSFileStruct ();
           SMSFile.SetFileAttributes (SMSFilePath.value, SMSLabel.value, 196610);
           // Offset and size limit the read to this document's bytes inside the volume block file.
           SMSFile.m_nOffset = DocOffset;
           SMSFile.m_nSize = DocSize;

           // Stays null until this point. The outer catch handlers test for null so that an early
           // failure does not try to disconnect.
           handleToSMS = new CSMSRqstr ();

           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"Before ISConnectToRemoteSMS_MT:\r\n\t" +
             "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
             "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");


           time3=System.currentTimeMillis();
           ISConnectToRemoteSMS_MT (handleToSMS, SiteAddress, PortId, false, null);

           time4=System.currentTimeMillis();

           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"After ISConnectToRemoteSMS_MT and "+
                 "before FetchPage:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> "+
                 "<VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

           try {
                // PageNo is narrowed to short, so page numbers above 32767 wrap to negative
                // values.
                int SMSStat = handleToSMS.FetchPage (SMSFile, (short) PageNo, (short) 0, Buf);

                if (SMSStat != 0)
                {
                   if (CImageServer.DebugLog.isDebugEnabled())
                     CImageServer.DebugLog.debug("ISGetPage_MT = "+"FetchPage failed:\r\n\t"+
                                "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                                "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");

                   CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetPage_MT/FetchPage",
                                             handleToSMS.m_errStr, false, null);
                   message = "ISGetPage_MT/FetchPage : "+handleToSMS.m_errStr;
                   // The primary connection is closed before the archive retry or the rethrow. The
                   // handle object is then reused for the archive connection.
                   ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);

                   // Only status 2 falls back to the archive. Any other nonzero status is thrown
                   // with the message built above.
                   if (SMSStat == 2)
                   { // try the archive store
                      String archiveFlag = "";
                      String archiveIP = "";
                      String archivePort = "";

                      archiveFlag =CImageServer.readIniForSMS("ArchiveFlag");
                      // The fallback runs only when ArchiveFlag is present and equals "true",
                      // ignoring case. Otherwise status 2 is thrown as is.
                      if (!(archiveFlag == null) && "true".equalsIgnoreCase(archiveFlag))
                      {
                         archiveIP =CImageServer.readIniForSMS("ArchiveSMSIp");
                         archivePort =CImageServer.readIniForSMS("ArchiveSMSPort");

                         // ArchiveSMSPort must parse as a short. A missing or non-numeric value
                         // throws NumberFormatException, which the outer Exception handler reports
                         // as -1000.
                         ISConnectToRemoteSMS_MT (handleToSMS, archiveIP, (new Short(archivePort)).shortValue(), false, null);
                         // A successful archive fetch leaves SMSStat at 0, so the check below
                         // passes and the normal success path follows.
                         SMSStat =  handleToSMS.FetchPage (SMSFile, (short) PageNo, (short) 0, Buf);
                         if (SMSStat != 0)
                         {
                            if (CImageServer.DebugLog.isDebugEnabled())
                              CImageServer.DebugLog.debug("ISGetPage_MT = "+"FetchPage failed:\r\n\t"+
                                     "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                                     "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");

                            CPISGeneral.ErrorLog_MT (1, SMSStat, "ISGetPage_MT/FetchPage",
                                                      handleToSMS.m_errStr, false, null);
                            message = "ISGetPage_MT/FetchPage : "+handleToSMS.m_errStr;
                            ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
                            throw new JPISException (SMSStat, message);
                         }
                      } // end if archiveflag is true
                   } // if smsstat is file not found
                   // a page fetched from the archive store goes on like a normal fetch
                   if (SMSStat != 0)
                     throw new JPISException (SMSStat, message);
                }
              }
           catch(OutOfMemoryError ISExcep)
             {
               if (CImageServer.DebugLog.isDebugEnabled())
                 CImageServer.DebugLog.debug("ISGetPage_MT = "+"Exception in FetchPage:\r\n\t"+
                         "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                         "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

               // Running out of memory while filling Buf is reported as -6018 rather than the
               // generic -1000 used by the outer Error handler.
               CPISGeneral.ErrorLog_MT (3, -6018, "ISGetPage_MT",
                               "Not enough memory available while fetching page from SMS", false, null,
                               ISExcep);
               ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
               message = "ISGetPage_MT : Not enough memory available while fetching page from SMS";
               throw new JPISException (-6018, message);
             }

           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"After FetchPage:\r\n\t"+
            "<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
            "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

           time5=System.currentTimeMillis();
           // Closes whichever connection served the page, either the primary or the archive.
           ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null); 
           endtime=System.currentTimeMillis();

           if(CImageServer.ISPACKTIMELOG) {
          // Columns are the stage durations: setup, file struct build, connect, fetch, disconnect,
          // then the total. For example, stamps 0, 5, 7, 40, 140 and 145 ms give 5, 2, 33, 100, 5
          // and a total of 145.
          String TimeMessage="Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+
                    " in ISGetPage_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
           CPISGeneral.ErrorLog_MT (0, 0, "ISGetPage_MT",TimeMessage, false, null);
           }


           if (CImageServer.DebugLog.isDebugEnabled())
             CImageServer.DebugLog.debug("ISGetPage_MT = "+"Before returning from "+
                     "ISGetPage_MT:\r\n\t"+"<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> "+
                     "<SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+"</DocIndex> <PageNo>"+PageNo+"</PageNo>");

           return;
         }
    catch (Exception e)
    {
      // Any other exception is mapped to -1000, and its message is kept in the thrown text.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null, e);
      message = "ISGetPage_MT/Exception : "+e.getMessage();
      if (handleToSMS != null)
        ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
      throw new JPISException (JtsCode, message);
    }
    catch (Error er)
    {
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT (-1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null, er);
      message = "ISGetPage_MT/Error : "+er.getMessage();
      if (handleToSMS != null)
        ISDisconnectFromRemoteSMS_MT (handleToSMS, false, null);
      throw new JPISException (JtsCode, message);
    }
  }


    protected static void ISGetPage_MT( JPISIsIndex IsIndex, short SiteId, String SiteAddress,
	short PortId, int VolBlockId, String VolBlockPath, int DocSize, int DocOffset,
	int PageNo, ByteArrayOutputStream Buf, short OldVolumeId, short DiskId,
	String Version, String CabinetName,short SMSType, JtsImgSrvr JtsIsrvr ) throws JPISException
    {
        // Each time value is a wall-clock mark taken between steps and is used only for the
        // optional timing log. A value left at 0 makes its column in that log meaningless.
        long time1 = 0,time2 = 0,time3 = 0,time4 = 0,time5 = 0,time6 = 0,time7 = 0,time8 = 0,endtime=0;

        time1 = System.currentTimeMillis();
        if (CImageServer.DebugLog.isDebugEnabled())
        {
            CImageServer.DebugLog.debug("ISGetPage_MT = After entering ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
               "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
               "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
        }
        String  s = null;
	JPDBString ImgFileName = new JPDBString();
	CSMSRqstr hRemote = null;
        OutputStream writeStream = null;

	try
	{
	    // first build the complete path to image file of VolBlock
	    if(!CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, VolBlockId, SiteId,
		    OldVolumeId, DiskId, Version, ImgFileName ) )
	    {
		CPISGeneral.ErrorLog_MT( 3, -6001,
                    "ISGetPage_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null );
                s = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
		throw new JPISException( -6001, s );
	    }

	    JPDBString SMSLabel = new JPDBString();
	    JPDBString SMSFilePath = new JPDBString();

	    // ProcessSMSPath splits VolBlockPath into an SMS label and a file path, both returned
	    // through holders. Any non-zero status is reported as an invalid label length.
	    int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
	    if( Stat != 0 )
	    {
		CPISGeneral.ErrorLog_MT( 3, -6001,
                    "ISGetPage_MT/ProcessSMSPath", "Invalid SMS label length", false, null );
                s = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
	    	throw new JPISException( -6001, s );
	    }

            time2 = System.currentTimeMillis();
	    // The full file path on the store is the processed path directly followed by the image
	    // file name, with no separator added here.
	    SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );

            // SMSType values above 1 use a cloud object store and a local cache file. Values of 1
            // or less go to a remote SMS server.
            if (SMSType > 1)  //For Amazon S3, HCP or Azure
            {
                // The cache file name joins the cabinet, full SMS path and document offset with
                // underscores. Each document in a volume block therefore gets its own cache file,
                // shared by all requests for any of its pages.
                String strFileName = new StringBuilder(CabinetName).append("_").append(SMSFilePath.value).append("_").append(DocOffset).toString();
                File tempFile = new File(CImageServer.CacheDir, strFileName);
                FileOutputStream fwriteStream = null;
                InputStream instream = null;
                CountDownLatch latch = null;
                boolean removeLatch = false;
                String smsName = null;
                String folderName = null;
                // The label may have the form "name:folder". Only the first colon splits it, and
                // without a colon the whole label is the name and the folder is empty.
                int pos = SMSLabel.value.indexOf(":", 0);
                if(pos == -1)
                {
                    smsName = SMSLabel.value;
                    folderName = "";
                }
                else
                {
                    smsName = SMSLabel.value.substring(0, pos);
                    folderName = SMSLabel.value.substring(pos+1);
                }
                try
                {
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = Before checking for file existence in local cache dir : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                            "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    // The cached copy is reused only if it exists and its length equals DocSize. A
                    // missing file and a partly written file are both treated as absent and
                    // fetched again.
                    if (!tempFile.exists() || tempFile.length() != DocSize)
                    {
                        // mapReadLock maps a cache file name to the latch of the thread that is
                        // downloading it. A null entry means no download is running, so this
                        // thread becomes the loader. Otherwise it waits on the existing latch.
                        // Checking and then putting are two separate calls, so two threads can
                        // both see null and both load the same file.
                        latch = CImageServer.mapReadLock.get(strFileName);
                        if (latch == null)   //file not present and not being read by any other objects
                        {
                            if (CImageServer.DebugLog.isDebugEnabled())
                            {
                                CImageServer.DebugLog.debug("ISGetPage_MT = adding latch to map : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                            }
                            // The latch count is 1. A single countDown by the loader releases
                            // every waiting thread at once.
                            latch = new CountDownLatch(1);
                            CImageServer.mapReadLock.put(strFileName, latch);
                            // This flag tells the finally block that this thread still owns the
                            // latch and the map entry. The finally block must release both if the
                            // download throws, or waiting readers would block forever.
                            removeLatch = true;
                            // When cachePageDocs is off, PageMap counts the requests using each
                            // cache file. The file is deleted only when the last of them finishes.
                            // The loader and every waiter add one, and each decrements after
                            // reading its page.
                            if(!CImageServer.cachePageDocs)
                            {
                                Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
                                if (counter == null)
                                    counter = new Integer(1);
                                else
                                    counter = new Integer(counter+1);
                                CImageServer.PageMap.put(strFileName, counter);
                            }
                            CPISClient client = CPISClient.get(SMSType);
                            // The stream is opened directly on the final cache file, so a failed
                            // download leaves a short file behind. The length check against
                            // DocSize is what keeps later readers from trusting it.
                            fwriteStream = new FileOutputStream(tempFile);
                            // The cache file name, made of cabinet, SMS path and offset, is also
                            // the key passed to the client.
                            client.getDocument(strFileName, fwriteStream, SiteId, SMSLabel.value, CabinetName, JtsIsrvr, IsIndex.m_nDocIndex, IsIndex.m_sVolumeId, VolBlockId, DocSize);
                            fwriteStream.flush();
                            // The stream is closed before the latch is counted down, so waiters
                            // find the file fully written and at its final length.
                            fwriteStream.close();
                            fwriteStream = null;
                            if (CImageServer.DebugLog.isDebugEnabled())
                            {
                                CImageServer.DebugLog.debug("ISGetPage_MT = After fetching from Amazon S3 or HCP  or Azure  client : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                            }
                            latch.countDown();
                            // The entry is removed right after countDown. A later request for the
                            // same name then checks the file on disk again instead of waiting on a
                            // spent latch.
                            CImageServer.mapReadLock.remove(strFileName);
                            // Ownership has been released normally, so the finally block must not
                            // count down or remove the entry a second time.
                            removeLatch = false;
                        } else {
                           if(!CImageServer.cachePageDocs)
                            {
                                Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
                                if (counter == null)
                                    counter = new Integer(1);
                                else
                                    counter = new Integer(counter+1);
                                CImageServer.PageMap.put(strFileName, counter);
                            }
                            if (CImageServer.DebugLog.isDebugEnabled())
                            {
                                CImageServer.DebugLog.debug("ISGetPage_MT = In wait state : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                            }
                            try
                            {
                                 // The wait has no timeout. The thread resumes only after the
                                 // loader counts down, either on success or in its finally block.
                                 latch.await();
                            }
                            catch(InterruptedException iex)
                            {
                               // An interrupt is only logged and not restored. The thread goes on
                               // to the length check below.
                               CImageServer.JerrLog.debug("",iex);
                            }
                           // A waiter cannot tell whether the loader succeeded, so the file is
                           // checked again. If the loader failed or wrote fewer than DocSize
                           // bytes, this request fails with the SMS type error code and the caller
                           // must retry.
                           if (!tempFile.exists() || tempFile.length() != DocSize)
                           {
                                CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP or Azure ",
                                " Read not completed. Retry. : ", false, null, null );
                                s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : Read not completed Retry. : ";
                                if (CImageServer.DebugLog.isDebugEnabled())
                                {
                                    CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                        "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                        "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                                }
                                throw new JPISException(getSMSTypeErrorCode(SMSType), s);
                           }
                        }
                    }
                    time6 = System.currentTimeMillis();
                    // Every path reaches this point only with a cache file whose length matches
                    // DocSize. The page is extracted from that whole file.
                    Tif6.retrieveTif6Page(tempFile.getAbsolutePath(), PageNo, Buf);
                    time7 = System.currentTimeMillis();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = After retrieving the page : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                            "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    if(!CImageServer.cachePageDocs)
                    {
                        Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
                        // counterValue stays 0 when there is no PageMap entry. In that case the
                        // file is deleted anyway, even if no count was ever recorded for it.
                        int counterValue = 0;
                        if (counter != null)
                        {
                            counterValue = counter;
                            counterValue = counterValue -1;
                            // The last user of the file removes the map entry, so the next request
                            // starts counting again at 1.
                            if(counterValue == 0)
                                CImageServer.PageMap.remove(strFileName);
                            else
                                CImageServer.PageMap.put(strFileName, new Integer(counterValue));
                        }
                        if (counterValue == 0) //page doc file deletion
                        {
                           // If deletion fails, for example while another handle is still open,
                           // deletion is put off until the JVM exits.
                           boolean deleteFlag = tempFile.delete();
                           if (!deleteFlag)
                                tempFile.deleteOnExit();
                        }
                        if (CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug("ISGetPage_MT = After deleting file from cache : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6004,
                        "ISGetPage_MT/Amazon S3 or HCP or Azure ", "Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : Exception occurred while fetching tiff page from Amazon S3 or HCP or Azure  : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(getSMSTypeErrorCode(SMSType), s);
                }
                catch (IllegalAccessException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType),
                        "ISGetPage_MT/Amazon S3 or HCP or Azure ", " IllegalAccessException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : IllegalAccessException occurred while fetching tiff page from Amazon S3 or HCP or Azure : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(-6012, s);
                }
                catch (NGIMException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType),
                        "ISGetPage_MT/Amazon S3 or HCP or Azure ", " NGIMException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : NGIMException occurred while fetching tiff page from Amazon S3 or HCP or Azure : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    // An NGIMException with error code -7081 is reported with that code and a
                    // message saying the page does not exist, rather than as a general read
                    // failure.
                    if(e.getErrorCode() == -7081)
                    {
                        throw new JPISException(e.getErrorCode(), " Requested page number does not exists.");
                    }
                    throw new JPISException(-6012, s);
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP or Azure ", " IOException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP or Azure  : IOException occurred while fetching tiff page from Amazon S3 or HCP or Azure  : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(-6012, s);
                }
                catch (OutOfMemoryError e)
                {
                    CPISGeneral.ErrorLog_MT( getSMSTypeErrorCode(SMSType), -6018, "ISGetPage_MT/Amazon S3 or HCP", " OutOfMemoryError occurred while fetching tiff page from Amazon S3 or HCP or Azure  : "+e.getMessage(), false, null, e);
                    s = "ISGetPage_MT/Amazon S3 or HCP : OutOfMemoryError occurred while fetching tiff page from Amazon S3 or HCP or Azure : " + e.getMessage();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = "+s+" : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    throw new JPISException(-6012, s);
                }
                finally
                {
                    // This runs only when this thread created the latch and did not finish
                    // normally. Each release step catches both Exception and Error, so a failure
                    // in one step cannot skip the other.
                    if (removeLatch)
                    {
                        try
                        {
                            latch.countDown();
                         }
                        catch(Exception ex)
                        {
                            CImageServer.JerrLog.debug("",ex);
                        }
                        catch(Error err)
                        {
                            CImageServer.JerrLog.debug("",err);
                        }

                        try
                        {
                            CImageServer.mapReadLock.remove(strFileName);
                        }
                        catch(Exception ex)
                        {
                              CImageServer.JerrLog.debug("",ex);
                        }
                         catch(Error err)
                        {
                              CImageServer.JerrLog.debug("",err);
                        }
                        removeLatch = false;
                    }
                    // instream and writeStream are never assigned in this method, so only
                    // fwriteStream can be open here. It is non-null only if getDocument threw
                    // before the close above.
                    if(instream != null)
                          instream.close();
                    if(fwriteStream != null)
                        fwriteStream.close();
                    if(writeStream != null)
                        writeStream.close();
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = Before leaving the finally block : \r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                            "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    // time3, time4 and time5 are set only on the SMS branch, so on this branch
                    // those columns show differences against 0.
                    if (CImageServer.ISPACKTIMELOG)
                    {
                        endtime = System.currentTimeMillis();
                        String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT"+
                                                "\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+
                                                "\t"+(time6-time5)+"\t"+(time7-time6)+"\t"+(endtime-time7)+"\tTotal Time :: "+(endtime-time1);
                        CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT", TimeMessage, false, null);
                    }
                }
            } else     //For SMS
            {
                CSMSFileStruct SMSFile = new CSMSFileStruct();
                // Offset and size choose which document within the volume block file is read.
                SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610);

                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = DocSize;

                hRemote = new CSMSRqstr();
                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }

                time3 = System.currentTimeMillis();
                ISConnectToRemoteSMS_MT( hRemote, SiteAddress, PortId, false, null );
                time4 = System.currentTimeMillis();

                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }
                try
                {
                    // PageNo is narrowed to short, so page numbers above 32767 wrap around.
                    int SMSStat = hRemote.FetchPage( SMSFile, (short)PageNo, (short)0, Buf );

                    if( SMSStat != 0 )
                    {
                        if (CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                            "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                            "</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");
                        }
                        CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetPage_MT/FetchPage", hRemote.m_errStr, false, null );
                        s = "ISGetPage_MT/FetchPage : "+hRemote.m_errStr;
                        ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                        // Status 2 is the only one that triggers a second attempt, against the
                        // archive SMS, and only when the ArchiveFlag setting is "true".
                        // Short.valueOf throws if the archive port setting is missing or not a
                        // number.
                        if( SMSStat == 2 )
                        {
                            String archiveFlag = "";
                            String archiveIP = "";
                            String archivePort = "";

                            archiveFlag = CImageServer.readIniForSMS( "ArchiveFlag" );
                            if( archiveFlag!= null && "true".equalsIgnoreCase(archiveFlag) )
                            {
                                archiveIP = CImageServer.readIniForSMS( "ArchiveSMSIp" );
                                archivePort = CImageServer.readIniForSMS( "ArchiveSMSPort" );
                                // The same hRemote object is connected again after the disconnect
                                // above.
                                ISConnectToRemoteSMS_MT( hRemote, archiveIP, Short.valueOf(archivePort), false, null );
                                SMSStat = hRemote.FetchPage( SMSFile, (short)PageNo, (short)0, Buf );
                                if( SMSStat != 0 )
                                {
                                    if (CImageServer.DebugLog.isDebugEnabled())
                                    {
                                        CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                                        "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                                        "</DocIndex> <PageNo>"+PageNo+"</PageNo> <SMSStat>"+SMSStat+"</SMSStat>");
                                    }
                                    CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetPage_MT/FetchPage", hRemote.m_errStr, false, null );
                                    s = "ISGetPage_MT/FetchPage : "+hRemote.m_errStr;
                                    ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                                    throw new JPISException(SMSStat, s);
                                }
                            }
                        }
                    // page was fetched from the archive SMS when SMSStat is now 0
                    if( SMSStat != 0 )
                        throw new JPISException(SMSStat, s);
                    }
                }
                catch (OutOfMemoryError ISExcep)
                {
                    if (CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISGetPage_MT = Exception in FetchPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                        "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                        "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                    }
                    CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetPage_MT",
                        "Not enough memory available while fetching page from SMS", false, null, ISExcep );
                    ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                    s = "ISGetPage_MT : Not enough memory available while fetching page from SMS";
                    throw new JPISException( -6018, s );
                }
                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = After FetchPage:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }
                time5 = System.currentTimeMillis();

                // The connection is closed on success here. On failure it is closed by the
                // branches that throw, or by the outer catch when hRemote is set.
                ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
                endtime = System.currentTimeMillis();
                if (CImageServer.ISPACKTIMELOG)
                {
                    String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPage_MT"+
                                            "\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+
                                            "\t"+(endtime-time5)+"\tTotal Time :: "+(endtime-time1);
                    CPISGeneral.ErrorLog_MT(0, 0, "ISGetPage_MT", TimeMessage, false, null);
                }
                if (CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug("ISGetPage_MT = Before returning from ISGetPage_MT:\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+
                                    "</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"+IsIndex.m_nDocIndex+
                                    "</DocIndex> <PageNo>"+PageNo+"</PageNo>");
                }

             }
	}
	catch( Exception e )
	{
	    int JtsCode = -1000;
	    CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null, e );
            s = "ISGetPage_MT/Exception : " + e.getMessage();
	    if( hRemote != null )
	    {
	    	ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
	    }

	    throw new JPISException( JtsCode, s );
	}
        catch (Error er)
	{
	    int JtsCode = -1000;
	    CPISGeneral.ErrorLog_MT( -1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null, er );
            s = "ISGetPage_MT/Error : " + er.getMessage();
	    if( hRemote != null )
	    {
	    	ISDisconnectFromRemoteSMS_MT( hRemote, false, null );
	    }

	    throw new JPISException( JtsCode, s );
	}
    }

    
    /**
     * This method fetches one PDF page of a document from a remote SMS into Buf. On status 2 it
     * can retry once against an archive SMS read from the SMS ini settings. Every failure is
     * logged and then surfaces as a JPISException.
     */
    protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex, short SiteId, String SiteAddress, short PortId,
            int VolBlockId, String VolBlockPath, int DocSize, int DocOffset, int PageNo, ByteArrayOutputStream Buf,
            short OldVolumeId, short DiskId, String Version) throws JPISException
    
    {
        // The time stamps split the call into phases: time2-time1 is name building, time3-time2 is
        // file setup, time4-time3 is connecting, time5-time4 is fetching and endtime-time5 is
        // disconnecting. The unused ones stay 0.
        long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
        time1 = (new java.util.Date()).getTime();
        if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug("ISGetPdfPage_MT = After entering ISGetPdfPage_MT:\r\n" +
                    "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId>" +
                    " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>" +
                    PageNo + "</PageNo>");
        
        String message = null;          // Error message to throw if required
        CSMSRqstr handleToSMS = null;   // Handle to the SMS
        JPDBString ImgFileName = new JPDBString();
        
        try
        {
            /* Build Image File Name */
            
            if (CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId, SiteId, OldVolumeId, DiskId,
                    Version, ImgFileName) != true)
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPdfPage_MT/BuildImageFileName",
                        "Conversion failed while building Image File Name", false, null);
                message = "ISGetPdfPage_MT/BuildImageFileName : " + "Conversion failed while building Image File Name";
                
                throw new JPISException(-6001, message);
            }// end of if
            
             /* SMS label and SMS file path is extracted from the VolBlockPath
			      string. */
             
            JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel, SMSFilePath);
            
            // Any nonzero status from ProcessSMSPath is reported as an invalid label length,
            // whatever the cause.
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPdfPage_MT/ProcessSMSPath",
                        "Invalid SMS label length", false, null);
                message = "ISGetPdfPage_MT/ProcessSMSPath : " + "Invalid SMS label length";
                
                throw new JPISException(-6001, message);
            }// end of if (ProcessSMSPath( ... ) != 0)
            
            /* Build File path */
            
            time2 = (new java.util.Date()).getTime();
            // The image file name is appended directly to the path from ProcessSMSPath, so that
            // path is expected to already end with its separator.
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
            
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            // The numeric argument is an open mode passed through unchanged.
            SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
            
            /* Set Offset and Length fields */
            
            SMSFile.m_nOffset = DocOffset;
            SMSFile.m_nSize = DocSize;
            
            /* Fetch PDF page from the SMS */
            
            handleToSMS = new CSMSRqstr();
            
            time3 = (new java.util.Date()).getTime();
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                        "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                        "</DocIndex> <PageNo>" + PageNo + "</PageNo>");
            
            ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false, null);
            
            time4 = (new java.util.Date()).getTime();
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                        "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                        "</DocIndex> <PageNo>" + PageNo + "</PageNo>");
            
            try
            {
                // PageNo is cast to short, so page numbers above 32767 wrap to negative values
                // before they reach the SMS. The third argument is always passed as 0 here.
                int SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo, (short) 0, Buf);
                
                if (SMSStat != 0)
                {
                    if (CImageServer.DebugLog.isDebugEnabled())
                        CImageServer.DebugLog.debug("ISGetPdfPage_MT = FetchPdfPage failed:\r\n" +
                                "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                                "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                                "</DocIndex> <PageNo>" + PageNo + "</PageNo> <SMSStat>" + SMSStat + "</SMSStat>");
                    
                    CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPdfPage_MT/FetchPdfPage", handleToSMS.m_errStr,
                            false, null);
                    message = "ISGetPdfPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
                    
                    // The first connection is always closed before any retry, so the archive
                    // attempt reuses the same handle for a fresh connection instead of opening a
                    // second one.
                    ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
                    // Status 2: retry on the archive SMS if one is configured
                    if (SMSStat == 2)
                    {
                        String archiveFlag = "";
                        String archiveIP = "";
                        String archivePort = "";
                        archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
                        // A null flag, or any value other than "true" in any letter case, leaves
                        // the archive retry off.
                        if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag))
                        {
                            archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
                            archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
                            // Short.valueOf throws NumberFormatException when ArchiveSMSPort is
                            // missing or not numeric, and the outer catch of Exception then
                            // reports it with code -1000. Values above 32767 also fail here, since
                            // a port must fit in a short.
                            ISConnectToRemoteSMS_MT(handleToSMS, archiveIP, Short.valueOf(archivePort).shortValue(), false, null);
                            // The same Buf is passed again. Whatever the failed primary fetch may
                            // have written to it is not reset here.
                            SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo, (short) 0, Buf);
                            if (SMSStat != 0) {
                                
                                if (CImageServer.DebugLog.isDebugEnabled())
                                    CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n" +
                                            "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                                            "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                                            "</DocIndex> <PageNo>" + PageNo + "</PageNo> <SMSStat>" + SMSStat + "</SMSStat>");
                                
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage", handleToSMS.m_errStr,
                                        false, null);
                                message = "ISGetPage_MT/FetchPdfPage : " + handleToSMS.m_errStr;
                                
                                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
                                throw new JPISException(SMSStat, message);
                            }
                        }
                    }
                    // This is reached with SMSStat still nonzero only when no archive retry ran. A
                    // successful archive fetch sets it to 0 and skips the throw.
                    if (SMSStat != 0)
                        throw new JPISException(SMSStat, message);
                }// end of if (SMSStat != 0)
            }// end of try clause

            catch (OutOfMemoryError ISExcep)
            {
                if (CImageServer.DebugLog.isDebugEnabled())
                    CImageServer.DebugLog.debug("ISGetPdfPage_MT = Exception in FetchPdfPage:\r\n" +
                            "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId +
                            "</VolBlockId>" + " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex +
                            "</DocIndex> <PageNo>" + PageNo + "</PageNo>");
                
                CPISGeneral.ErrorLog_MT(3, -6018, "ISGetPdfPage_MT",
                        "Not enough memory available while fetching page from SMS", false, null, ISExcep);
                // handleToSMS is always non-null at this point, because it is assigned before this
                // inner try begins.
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
                
                message = "ISGetPdfPage_MT : " +
                "Not enough memory available while fetching page from SMS";
                throw new JPISException(-6018, message);
            }// end of catch clause
            
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = After FetchPdfPage:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId>" +
                        " <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>" +
                        PageNo + "</PageNo>");
            
            time5 = (new java.util.Date()).getTime();
            // This disconnect runs only on the success path. Each failure path above closes the
            // connection itself before throwing.
            ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            
            endtime = (new java.util.Date()).getTime();
            // The timing line is written through the error log at level 0 with code 0, so it shows
            // up only when ISPACKTIMELOG is enabled.
            if(CImageServer.ISPACKTIMELOG)
            {
                String TimeMessage = "Time taken for DocOffset: "+DocOffset+" and VolBlockId: "+VolBlockId+" in ISGetPdfPage_MT"+"\t\t"+
                (time2-time1) + "\t" + 
                (time3-time2) + "\t" + 
                (time4-time3) + "\t" + 
                (time5-time4) + "\t" + 
                (endtime-time5) + 
                "\tTotal Time :: " + (endtime-time1);
                
                CPISGeneral.ErrorLog_MT(0, 0, "ISGetPdfPage_MT", TimeMessage, false, null);
            }
            
            if (CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:\r\n" +
                        "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" +
                        SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>" + PageNo + "</PageNo>"
                        );
            return;
        }// end of try clause
        
        catch (Exception e)
        {
            int JtsCode = -1000;
            
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPdfPage_MT/Exception", e.getMessage(),
                    false, null, e);
            
            message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
            
            // The handle is null when the failure happened before the SMS requester was created,
            // for example in BuildImageFileName or ProcessSMSPath, so there is no connection to
            // close.
            if (handleToSMS != null)
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            
            throw new JPISException(JtsCode, message);
        }// end of catch clause
        
        catch (Error er)
        {
            int JtsCode = -1000;
            
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPdfPage_MT/Error", er.getMessage(),
                    false, null, er);
            
            message = "ISGetPdfPage_MT/Error : " + er.getMessage();
            
            if (handleToSMS != null)
                ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
            
            throw new JPISException(JtsCode, message);
        }// end of catch clause
    }// end of ISGetPdfPage_MT

    


	// Fetch a page from a PDF document either from SMS or from S3, HCP or Azure
	 protected static void ISGetPdfPage_MT(JPISIsIndex IsIndex, short SiteId,
			String SiteAddress, short PortId, int VolBlockId,String VolBlockPath, int DocSize,
			int DocOffset, int PageNo, ByteArrayOutputStream Buf, short OldVolumeId,
			short DiskId, String Version, String CabinetName, short SMSType,JtsImgSrvr JtsIsrvr) throws JPISException
	 {
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0;
		long time6 = 0, time7 = 0, time8 = 0;
		long endtime = 0;
		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISGetPdfPage_MT = After entering ISGetPdfPage_MT:"+ "\r\n\t<VolumeId>"
									+ IsIndex.m_sVolumeId
									+ "</VolumeId> <VolBlockId>"
									+ VolBlockId
									+ "</VolBlockId>"
									+ " <SiteId>"
									+ SiteId
									+ "</SiteId> <DocIndex>"
									+ IsIndex.m_nDocIndex
									+ "</DocIndex> <PageNo>"
									+ PageNo
									+ "</PageNo>");
		}

		String message = null;

		CSMSRqstr handleToSMS = null;
		OutputStream stream = null;

		// Receives the image file name built below
		JPDBString ImgFileName = new JPDBString();

		try {
			// Construct the image name of storage format template.
			if (CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId, SiteId, OldVolumeId,
					DiskId, Version, ImgFileName) == false) {

				CPISGeneral.ErrorLog_MT(3, -6001 ,"ISGetPdfPage_MT/BuildImageFileName","Conversion failed while building Image File Name",false, null);
				message = "ISGetPdfPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// Any non-zero status is reported as an invalid label length with code -6001, the same
			// code used for the file name failure.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel, SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPdfPage_MT/ProcessSMSPath", "Invalid SMS label length", false,null);
				message = "ISGetPdfPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}

			time2 = System.currentTimeMillis();

			// The image file name is appended straight to the path returned by ProcessSMSPath, so
			// that path must already end with any separator it needs.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			if (SMSType > 1) {
				// The cache key joins cabinet, storage path and offset, e.g. cabinet "C1", path
				// "V/img" and offset 4096 give "C1_V/img_4096". The same name is used for the temp
				// file, the latch map and PageMap, so the three must stay in step.
				String strFileName = CabinetName + "_" + SMSFilePath.value + "_"+ DocOffset;
				File tempFile = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fwriteStream = null;
				InputStream instream = null;
				CountDownLatch latch = null;
				boolean removeLatch = false;
				String smsName = null;
				String folderName = null;
				// The label may be of the form "<sms name>:<folder name>"
				int pos = SMSLabel.value.indexOf(":", 0);
				if (pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				} else {
					smsName = SMSLabel.value.substring(0, pos);
					folderName = SMSLabel.value.substring(pos + 1);
				}
				try {
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISGetPdfPage_MT = before checking for pdf in local cache dir :\r\n"+ "\t<VolumeId>"
												+ IsIndex.m_sVolumeId
												+ "</VolumeId> <VolBlockId>"
												+ VolBlockId
												+ "</VolBlockId>"
												+ " <SiteId>"
												+ SiteId
												+ "</SiteId>"
												+ " <DocIndex>"
												+ IsIndex.m_nDocIndex
												+ "</DocIndex> <PageNo>"
												+ PageNo
												+ "</PageNo>");
					}
					// A cached file is reused only when its length equals DocSize exactly, so a
					// partial or stale download is fetched again instead of being parsed.
					if (!tempFile.exists() || tempFile.length() != DocSize) {
						// The latch map lets only one thread download a given file at a time.
						// Other threads asking for the same file wait on its latch and then read
						// the file the first thread wrote.
						latch = CImageServer.mapReadLock.get(strFileName);
						if (latch == null) {
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPage_MT = adding latch to map : \r\n"+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId>"
														+ " <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo
														+ "</PageNo>");
							}
							latch = new CountDownLatch(1);
							// Set before any download work so that the finally block still
							// releases waiters and clears the map entry if the download throws.
							removeLatch = true;
							CImageServer.mapReadLock.put(strFileName, latch);
							// When page documents are not cached, PageMap counts how many requests
							// share this temp file; the increment is done by both the downloading
							// thread and each waiting thread.
							if (!CImageServer.cachePageDocs) {
								Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
								if (counter == null)
									counter = new Integer(1);
								else
									counter = new Integer(counter.intValue() + 1);
								CImageServer.PageMap.put(strFileName, counter);

							}

							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);
							client.getDocument(strFileName, fwriteStream,
									SiteId, SMSLabel.value, CabinetName,JtsIsrvr,IsIndex.m_nDocIndex, 
									IsIndex.m_sVolumeId, VolBlockId,DocSize);
							fwriteStream.flush();
							fwriteStream.close();
							fwriteStream = null;
							time6 = System.currentTimeMillis();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPdfPage_MT = after reading from Amazon S3 or HCP  or Azure stream :\r\n"+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId> <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo
														+ "</PageNo>");
							    }
								// The latch is released and the map entry removed as soon as the
								// file is closed, so waiters start reading before this thread
								// parses the PDF. Clearing removeLatch stops the finally block
								// from releasing it a second time.
								latch.countDown();
								CImageServer.mapReadLock.remove(strFileName);
								removeLatch = false;
							} else {
								if (!CImageServer.cachePageDocs) {
									Integer counter = (Integer) CImageServer.PageMap.get(strFileName);
									if (counter == null)
										counter = new Integer(1);
									else
										counter = new Integer(counter.intValue()+ 1);

									CImageServer.PageMap.put(strFileName, counter);

								}

								if (CImageServer.DebugLog.isDebugEnabled()) {
									CImageServer.DebugLog.debug("ISGetPdfPage_MT = In wait state :\r\n"+ "\t<VolumeId>"
															+ IsIndex.m_sVolumeId
															+ "</VolumeId> <VolBlockId>"
															+ VolBlockId
															+ "</VolBlockId>"
															+ " <SiteId>"
															+ SiteId
															+ "</SiteId>"
															+ " <DocIndex>"
															+ IsIndex.m_nDocIndex
															+ "</DocIndex> <PageNo>"
															+ PageNo
															+ "</PageNo>");
								}
								try {
									// An interrupt only ends the wait early; it is logged and the
									// size check below decides whether the file can be used.
									latch.await();
								} catch (InterruptedException iex) {
									CImageServer.JerrLog.debug("", iex);
								}

								// A waiter cannot tell whether the downloading thread succeeded
								// except by checking the file, so a missing or short file is
								// reported as a read that has to be retried.
								if (!tempFile.exists()
										|| tempFile.length() != DocSize) {

									CPISGeneral.ErrorLog_MT(
											getSMSTypeErrorCode(SMSType),
											-6012,
											"ISGetPdfPage_MT/Amazon S3 or HCP  or Azure",
											" Read not completed. Retry. : ",
											false, null, null);
									message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Read not completed Retry. : ";
									if (CImageServer.DebugLog.isDebugEnabled()) {
										CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
																+ " :\r\n"
																+ "\t<VolumeId>"
																+ IsIndex.m_sVolumeId
																+ "</VolumeId> <VolBlockId>"
																+ VolBlockId
																+ "</VolBlockId>"
																+ " <SiteId>"
																+ SiteId
																+ "</SiteId> <DocIndex>"
																+ IsIndex.m_nDocIndex
																+ "</DocIndex> <PageNo>"
																+ PageNo
																+ "</PageNo>");
									}

									throw new JPISException(
											getSMSTypeErrorCode(SMSType),
											message);

								}

							}
						}

						time7 = System.currentTimeMillis();
						// The whole document is read into memory, so a very large DocSize can
						// raise the OutOfMemoryError handled below.
						byte b[] = new byte[(int) tempFile.length()];
						DataInputStream inputStream = new DataInputStream( new FileInputStream(tempFile.getAbsolutePath()));
						inputStream.skipBytes(0);
						inputStream.readFully(b);
						inputStream.close();
						PDF nsPdf = PDF.getPDFInReadMode(b, null);

						// Buf receives only the requested page, not the whole document.
						nsPdf.extractPage(PageNo, Buf);
						time8 = System.currentTimeMillis();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = after fetching the pdf page :\r\n"+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
							}
						if (!CImageServer.cachePageDocs) {
							// With caching off, the temp file is removed right after each
							// extraction, so the next request for the same document downloads it
							// again.
							tempFile.delete();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPdfPage_MT = after deleting from the pdf from local cache dir :\r\n"+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId> <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo + "</PageNo>");
							}

						}
					} catch (java.io.FileNotFoundException e) {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								-6004,
								"ISGetPage_MT/Amazon S3 or HCP  or Azure",
								"Exception occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(), false, null, e);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP  or Azure : Exception occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
													+ " :\r\n"
													+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId>"
													+ " <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}

						throw new JPISException(getSMSTypeErrorCode(SMSType),
								message);
					} catch (NGIMException e) {
						// On error code -7372 the page is read again from the cached file with
						// PdfUtils instead of failing the request. -6009 is passed on to the
						// caller as a missing page.
						if (e.getErrorCode() == -7372) {
							// Fall back to extracting the page directly from the cached file
							PdfUtils.RetrieveISPagePDF(tempFile.getAbsolutePath(),0, (int) tempFile.length(), PageNo, Buf, 1);
						} else if (e.getErrorCode() == -6009) {
							throw new JPISException(e.getErrorCode(),
									" Requested page number does not exists.");
						} else {

							CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
									getSMSTypeErrorCode(SMSType),
									"ISGetPdfPage_MT/Amazon S3 or HCP or Azure",
									" NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(),false, null, e);
							message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure:"
									+ " NGIMException occurred while fetching pdf page from Amazon S3 or HCP : "
									+ e.getMessage();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
														+ " :\r\n"
														+ "\t<VolumeId>"
														+ IsIndex.m_sVolumeId
														+ "</VolumeId> <VolBlockId>"
														+ VolBlockId
														+ "</VolBlockId>"
														+ " <SiteId>"
														+ SiteId
														+ "</SiteId> <DocIndex>"
														+ IsIndex.m_nDocIndex
														+ "</DocIndex> <PageNo>"
														+ PageNo + "</PageNo>");
							}

							throw new JPISException(
									-6012, message);

						}

					} catch (IOException e) {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								-6012,
								"ISGetPdfPage_MT/Amazon S3 or HCP or Azure",
								" IOException occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(), false, null, e);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure :"
								+ " IOException occurred while fetching pdf page from Amazon S3 or HCP : "
								+ e.getMessage();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
													+ " :\r\n"
													+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}

						throw new JPISException(-6012,
								message);

					} catch (OutOfMemoryError e) {
						CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType),
								-6018,
								"ISGetPdfPage_MT/Amazon S3 or HCP or Azure",
								" OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "+ e.getMessage(), false, null, e);
						message = "ISGetPdfPage_MT/Amazon S3 or HCP or Azure"
								+ " : OutOfMemoryError occurred while fetching pdf page from Amazon S3 or HCP : "
								+ e.getMessage();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = "+ message
													+ " :\r\n"
													+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}

						throw new JPISException(-6012,
								message);

					} finally {
						// Runs only if this thread created the latch and did not reach the normal
						// release, such as when the download fails. Each step has its own guard so
						// that a failure in one still lets the other run.
						if (removeLatch) {
							try {

								latch.countDown();
							} catch (Exception e) {
								CImageServer.JerrLog.debug("", e);

							} catch (Error e) {
								CImageServer.JerrLog.debug("", e);

							}
							try {

								CImageServer.mapReadLock.remove(strFileName);
							} catch (Exception e) {
								CImageServer.JerrLog.debug("", e);

							} catch (Error e) {
								CImageServer.JerrLog.debug("", e);

							}
							removeLatch = false;
						}

						if (instream != null) {
							instream.close();

						}
						if (fwriteStream != null) {
							fwriteStream.close();

						}

						if (stream != null)
							stream.close();
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug("ISGetPdfPage_MT = before returning from finally block :\r\n"+ "\t<VolumeId>"
													+ IsIndex.m_sVolumeId
													+ "</VolumeId> <VolBlockId>"
													+ VolBlockId
													+ "</VolBlockId>"
													+ " <SiteId>"
													+ SiteId
													+ "</SiteId> <DocIndex>"
													+ IsIndex.m_nDocIndex
													+ "</DocIndex> <PageNo>"
													+ PageNo + "</PageNo>");
						}
						endtime = System.currentTimeMillis();
						// The time columns that were never set for this path stay 0, so some of
						// the logged differences are negative or zero rather than real durations.
						if (CImageServer.ISPACKTIMELOG) {

							String TimeMessage = "Time taken for DocOffset: "+ DocOffset
									+ " and VolBlockId: "+ VolBlockId+ " in ISGetPdfPage_MT"+ "\t\t"
									+ (time2 - time1)+ "\t"+ (time3 - time2) + "\t"+ (time4 - time3) + "\t"
									+ (time5 - time4) + "\t"+ (time6 - time5) + "\t"+ (time7 - time6) + "\t"+ (time8 - time7) + "\t"
									+  (endtime - time8) + "\tTotal Time :: "+ (endtime - time1);
											
							CPISGeneral.ErrorLog_MT(0,0, "ISGetPdfPage_MT",TimeMessage, false, null);
						}

					}
				}
				else { // SMSType is SMS
				// Set the various attributes of the JPSMSFILE structure
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				// The file is addressed by the path built from the volume block path plus the
				// generated image name, under the label taken from VolBlockPath.
				SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,196610);

				// Offset and size tell SMS where the document lies inside the volume block file.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = DocSize;

				handleToSMS = new CSMSRqstr();
				time3 = System.currentTimeMillis();

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before ISConnectToRemoteSMS_MT:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>" + PageNo
							+ "</PageNo>");
				}

				// Connect to SMS
				ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false,null);
				time4 = System.currentTimeMillis();

				if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPdfPage_MT = After ISConnectToRemoteSMS_MT and before FetchPdfPage:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>"
							+ PageNo + "</PageNo>");
				} 

				// Fetch the PDF Page from SMS
				try {
					// Casting to short keeps only the low 16 bits of PageNo, so page numbers above
					// 32767 do not reach SMS unchanged.
					int SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo, (short) 0, Buf);
					if (SMSStat != 0x00000000) {
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISGetPdfPage_MT = FetchPdfPage failed:\r\n"+ "\t<VolumeId>"
												+ IsIndex.m_sVolumeId
												+ "</VolumeId> <VolBlockId>"
												+ VolBlockId
												+ "</VolBlockId>"
												+ " <SiteId>"
												+ SiteId
												+ "</SiteId> <DocIndex>"
												+ IsIndex.m_nDocIndex
												+ "</DocIndex> <PageNo>"
												+ PageNo
												+ "</PageNo> <SMSStat>"
												+ SMSStat + "</SMSStat>");
						}

					CPISGeneral.ErrorLog_MT(1,SMSStat,"ISGetPdfPage_MT/FetchPdfPage", handleToSMS.m_errStr, false,null);

					message = "ISGetPdfPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);

					// Get the document from the archive SMS if it has been archived there
					if (SMSStat == 2 ){ 
						String archiveFlag = "";
						String archiveIP = "";
						String archivePort = "";
						archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");
						if( archiveFlag !=null && "true".equalsIgnoreCase(archiveFlag) ){
							archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
							archivePort =CImageServer.readIniForSMS("ArchiveSMSPort");
							
							// The same handle that was disconnected above is reused for the
							// archive connection. Short.valueOf throws if ArchiveSMSPort is
							// missing or not a number, and the outer catch reports that as -1000.
							ISConnectToRemoteSMS_MT(handleToSMS, archiveIP, Short.valueOf(archivePort), false,null);
							
							// When the archive fetch succeeds, control falls through to the normal
							// disconnect and timing code below.
							SMSStat = handleToSMS.FetchPdfPage(SMSFile, (short) PageNo ,(short) 0, Buf);
							if (SMSStat != 0x00000000) {
								if (CImageServer.DebugLog.isDebugEnabled()) {
									CImageServer.DebugLog.debug("ISGetPage_MT = FetchPage failed:\r\n"+ "\t<VolumeId>"
															+ IsIndex.m_sVolumeId
															+ "</VolumeId> <VolBlockId>"
															+ VolBlockId
															+ "</VolBlockId>"
															+ " <SiteId>"
															+ SiteId
															+ "</SiteId> <DocIndex>"
															+ IsIndex.m_nDocIndex
															+ "</DocIndex> <PageNo>"
															+ PageNo
															+ "</PageNo> <SMSStat>"
															+ SMSStat
															+ "</SMSStat>");
								}
								CPISGeneral.ErrorLog_MT(1,SMSStat, "ISGetPage_MT/FetchPage",handleToSMS.m_errStr, false, null);

								message = "ISGetPage_MT/FetchPdfPage : "+ handleToSMS.m_errStr;
								ISDisconnectFromRemoteSMS_MT(handleToSMS, false,null);
								throw new JPISException(SMSStat, message);
							}
						} else {
							throw new JPISException(SMSStat, message);
						}
					} else { 
						throw new JPISException(SMSStat, message);
					}
				}
				} catch (OutOfMemoryError ISExcep) {
					if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISGetPdfPage_MT = Exception in FetchPdfPage:" + "\r\n\t<VolumeId>" + IsIndex.m_sVolumeId+ "</VolumeId> <VolBlockId>" 
											 + VolBlockId + "</VolBlockId>" + " <SiteId>"+ SiteId + "</SiteId> <DocIndex>"
											 + IsIndex.m_nDocIndex + "</DocIndex> <PageNo>"+ PageNo + "</PageNo>");
					}

					CPISGeneral.ErrorLog_MT(3,-6018, "ISGetPdfPage_MT",
							       "Not enough memory available while fetching page from SMS", false, null,ISExcep);
				
					// The SMS handle is disconnected on every failure path before throwing, so no
					// session stays open.
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					message = "ISGetPdfPage_MT : Not enough memory available while fetching page from SMS";
					throw new JPISException(-6018,
						message);
					}

				if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPdfPage_MT = After FetchPdfPage:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>" + PageNo
							+ "</PageNo>");
				}

				time5 = System.currentTimeMillis();

				// Disconnect session with SMS
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				endtime = System.currentTimeMillis();
				if (CImageServer.ISPACKTIMELOG) {

				String TimeMessage = "Time taken for DocOffset: "+ DocOffset + " and VolBlockId: "+ VolBlockId
						+ " in ISGetPdfPage_MT"+ "\t\t"+ (time2 - time1) + "\t"
						+ (time3 - time2) + "\t"+ (time4 - time3) + "\t"+ (time5 - time4) + "\t"
						+ (endtime - time5)+ "\tTotal Time :: "+ (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0, "ISGetPdfPage_MT",TimeMessage, false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPdfPage_MT = Before returning from\tISGetPdfPage_MT:" + "\r\n\t<VolumeId>"
							+ IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId>"
							+ " <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <PageNo>" + PageNo
							+ "</PageNo>");
				}

				}
			} catch (Exception e) {
				// Every exception from this method's body is wrapped again with code -1000,
				// including JPISExceptions thrown above, so the caller sees -1000 with the earlier
				// message inside the text.
				int JtsCode = -1000;

				CPISGeneral.ErrorLog_MT(-1000, JtsCode,"ISGetPdfPage_MT/Exception", e.getMessage(), false, null, e);
			
				message = "ISGetPdfPage_MT/Exception : " + e.getMessage();
				// handleToSMS is still null when the failure came from the cached-file path or
				// from building the file name, so no disconnect is tried then.
				if (handleToSMS != null) {
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}

				throw new JPISException(JtsCode, message);

			} catch (Error er) {
				int JtsCode = -1000;

				CPISGeneral.ErrorLog_MT(-1000, JtsCode,"ISGetPdfPage_MT/Error", er.getMessage(), false, null, er);
										
				message = "ISGetPdfPage_MT/Error : "+ er.getMessage();

				if (handleToSMS != null) {
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}
				throw new JPISException(JtsCode, message);
			}
		}

	// Fetches a range of pages of a document from the remote SMS on the given site,
	// falling back to the archive SMS when the file is not present there.
	//
	protected static void ISGetPage_MT(JPISIsIndex IsIndex, short SiteId,
			String SiteAddress, short PortId, int VolBlockId, 
			String VolBlockPath, int DocSize, int DocOffset, int StartPageNo, int EndPageNo,
			ByteArrayOutputStream Buf, short OldVolumeId, short DiskId,String Version)
									throws JPISException
	{
		// Only time1 to time5 and endtime are set. They feed the time log alone and do not affect
		// the result.
		long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;

		time1 = System.currentTimeMillis();
	
		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug("ISGetPage_MT = After entering ISGetPage_MT:\r\n"
				+ "\t<VolumeId>"
				+ IsIndex.m_sVolumeId
				+ "</VolumeId> <VolBlockId>"
				+ VolBlockId
				+ "</VolBlockId> <SiteId>"
				+ SiteId
				+ "</SiteId> <DocIndex>"
				+ IsIndex.m_nDocIndex
				+ "</DocIndex> <StartPageNo>"
				+ StartPageNo
				+ "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
		}
				
		String message = null;

		// Construct the image file name.
		//
		JPDBString ImgFileName = new JPDBString();
		
		CSMSRqstr hRemote = null;
		try
		{
			// A false return here means the volume, block, site, disk and version could not be
			// turned into a file name, and it is reported as -6001.
			if (!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, VolBlockId,SiteId, OldVolumeId, DiskId, Version,ImgFileName))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISGetPage_MT/BuildImageFileName","Conversion failed while building Image File Name",
						false, null);
				message = "ISGetPage_MT/BuildImageFileName : "
						+ "Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}
		
			// Strip off the SMS label from the SMS path.
			//
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
					SMSFilePath);
			// Any non-zero result from splitting the path is treated as a bad label length and
			// also uses code -6001.
			if (Stat != 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"ISGetPage_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISGetPage_MT/ProcessSMSPath : "
						+ "Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2 = System.currentTimeMillis();
			
			// Append the image file name to SMS file path to get the complete
			// path.
			//
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			// Initialize file attributes.
			//
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value,
					196610);

			// Offset and size pick this document's bytes out of the volume block file, so the page
			// range is read relative to this slice.
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = DocSize;

			int SMSStat;

			
			// Initialize connection to the remote SMS on given site.
			//
			hRemote = new CSMSRqstr();
			time3 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n"
						+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}
 
 			ISConnectToRemoteSMS_MT(hRemote, SiteAddress, PortId, false, null); 
			
			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n"
						+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}
			
			// Read the document from the SMS.
			//
			time4 = System.currentTimeMillis();
			try
			{
				
				// Page numbers are narrowed to short here, so values outside -32768..32767 wrap
				// before they reach the SMS.
				SMSStat = hRemote.FetchPageRange(SMSFile, (short)StartPageNo,(short) EndPageNo, Buf);
				if (SMSStat != 0)
				{
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
							+ "\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>"
							+ VolBlockId
							+ "</VolBlockId> <SiteId>"
							+ SiteId
							+ "</SiteId> <DocIndex>"
							+ IsIndex.m_nDocIndex
							+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat + "</SMSStat>" );
					}
					
					CPISGeneral.ErrorLog_MT(1, SMSStat,
							"ISGetPage_MT/FetchPageRange", hRemote.m_errStr,false, null);
					
					message = "ISGetPage_MT/FetchPageRange : "
							+ hRemote.m_errStr;
					// The primary connection is closed before the fallback so the same requester
					// object can be reconnected to the archive SMS.
					ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
					
					// File not present on this SMS: try the archive SMS if configured.
					if (SMSStat == 2)
					{
						String archiveFlag = ""; 
						String archiveIP = "";
						String archivePort = "";
						archiveFlag = CImageServer.readIniForSMS("ArchiveFlag");

						// Only the exact text "true", in any letter case, enables the archive
						// fallback. Any other value, or no value, leaves the status-2 failure to
						// be thrown below.
						if (archiveFlag != null && "true".equalsIgnoreCase(archiveFlag)) {
							archiveIP = CImageServer.readIniForSMS("ArchiveSMSIp");
							archivePort = CImageServer.readIniForSMS("ArchiveSMSPort");
							// The archive port comes from the SMS ini setting. If that value is
							// missing or not a short number, Short.valueOf throws, and the outer
							// catch (Exception) reports it as code -1000.
							ISConnectToRemoteSMS_MT(hRemote, archiveIP, Short.valueOf(archivePort).shortValue(), false, null); 
							// The archive fetch reuses the same file attributes, offset, size and
							// page range, and writes into the same Buf as the failed primary
							// fetch.
							SMSStat = hRemote.FetchPageRange(SMSFile, (short)StartPageNo,(short) EndPageNo, Buf);
							if (SMSStat != 0) {
								
								if (CImageServer.DebugLog.isDebugEnabled()) {
									CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
										+ "\t<VolumeId>" + IsIndex.m_sVolumeId
										+ "</VolumeId> <VolBlockId>"
										+ VolBlockId
										+ "</VolBlockId> <SiteId>"
										+ SiteId
										+ "</SiteId> <DocIndex>"
										+ IsIndex.m_nDocIndex
										+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo> <SMSStat>" + SMSStat + "</SMSStat>" );
								}
								CPISGeneral.ErrorLog_MT(1, SMSStat,
										"ISGetPage_MT/FetchPage", hRemote.m_errStr,false, null);
								
								message = "ISGetPage_MT/FetchPageRange : "
										+ hRemote.m_errStr;
								ISDisconnectFromRemoteSMS_MT(hRemote, false, null); 
								throw new JPISException(SMSStat, message);
							}
						}
					}
					// This is reached with a non-zero status when the status was not 2, or when
					// the archive flag is not "true". The message still holds the primary server's
					// error text.
					if (SMSStat != 0)
						throw new JPISException(SMSStat, message);
				}
			}
			catch (OutOfMemoryError ISExcep)
			{
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug("ISGetPage_MT = Exception in FetchPageRange:\r\n"
							+ "\t<VolumeId>" + IsIndex.m_sVolumeId
							+ "</VolumeId> <VolBlockId>" + VolBlockId
							+ "</VolBlockId> <SiteId>" + SiteId
							+ "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
							+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
				}
				
				CPISGeneral.ErrorLog_MT(3, -6018,
						"ISGetPage_MT",
						"Not enough memory available while fetching pages from SMS", false, null, ISExcep);
				// Disconnect from the remote SMS.
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
				message = "ISGetPage_MT : "
						+ "Not enough memory available while fetching pages from SMS";
				throw new JPISException(-6018, message);

			}
			time5 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug("ISGetPage_MT = After FetchPageRange:\r\n"
						+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
						+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}			
			// Disconnect from the remote SMS.
			ISDisconnectFromRemoteSMS_MT(hRemote, false, null); 
			endtime = System.currentTimeMillis();

			// The time log columns are, in order: parameter setup, preparing to connect,
			// connecting, fetching, disconnecting, then the total. Each is a millisecond
			// difference between the stamps taken above.
			if (CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken for DocOffset: " + DocOffset
						+ " and VolBlockId: " + VolBlockId
						+ " in ISGetPage_MT" + "\t\t" + (time2 - time1) + "\t" // time
						// for
						// parameter
						// manipulation
						+ (time3 - time2) + "\t" // total time to - prepare for
						// ISconnectToRemoteSMS_MT
						+ (time4 - time3) + "\t" // time to execute
						// ISconnectToRemoteSMS_MT
						+ (time5 - time4) + "\t" // time to execute FetchPageRange
						+ (endtime - time5) // time to execute
						// ISDisconnectFromRemoteSMS_MT
						+ "\tTotal Time :: " + (endtime - time1);
				CPISGeneral.ErrorLog_MT(0, 0,
						"ISGetPage_MT", TimeMessage, false, null);
			}
			if (CImageServer.DebugLog.isDebugEnabled()) { 
				CImageServer.DebugLog.debug("ISGetPage_MT = Before returning from ISGetPage_MT:\r\n"
					+ "\t<VolumeId>" + IsIndex.m_sVolumeId + "</VolumeId> <VolBlockId>" + VolBlockId + "</VolBlockId> <SiteId>" + SiteId + "</SiteId> <DocIndex>" + IsIndex.m_nDocIndex
					+ "</DocIndex> <StartPageNo>" + StartPageNo + "</StartPageNo> <EndPageNo>" + EndPageNo + "</EndPageNo>" );
			}					
			// Pages are returned through Buf, and the method reports failures only by throwing
			// JPISException.
			return;
		}
		catch (Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null, e);
			message = "ISGetPage_MT/Exception : " + e.getMessage();
			// if any exception occurs disconnect from SMS
			if (hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null, er);
			message = "ISGetPage_MT/Error : " + er.getMessage();
			if (hRemote != null)
				ISDisconnectFromRemoteSMS_MT(hRemote, false, null);
			
			throw new JPISException(JtsCode, message);
		}
	}


	// Fetches a page range of a document, either from a locally cached copy of a remote store
	// (Amazon S3, HCP or Azure) or directly from an SMS server, and writes it into Buf.
	protected static void ISGetPage_MT(JPISIsIndex IsIndex,
			short SiteId,
			String SiteAddress,
			short PortId,
			int VolBlockId,
			String VolBlockPath,
			int DocSize,
			int DocOffset,
			int StartPageNo,
			int EndPageNo,
			java.io.ByteArrayOutputStream Buf,
			short OldVolumeId,
			short DiskId,
			String Version,
			String CabinetName,
			short SMSType,
			JtsImgSrvr JtsIsrvr)
	throws JPISException
	{
		long time1=0;
		long time2=0;
		long time3=0;
		long time4=0;
		long time5=0;
		long time6=0;
		long time7=0;
		long time8=0;
		long time9=0;
		long endtime=0;
		time1=System.currentTimeMillis();

		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("ISGetPage_MT = After entering ISGetPage_MT:\r\n"
					+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
					+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
					+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

		String message =  null;
		JPDBString ImgFileName = new JPDBString();
		CSMSRqstr handleToSMS = null;
		OutputStream stream=null;
		try
		{
			if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId, SiteId, OldVolumeId, DiskId, Version,ImgFileName)){
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPage_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);
				message = "ISGetPage_MT/BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel, SMSFilePath);
			if(Stat != 0){
				CPISGeneral.ErrorLog_MT(3, -6001, "ISGetPage_MT/ProcessSMSPath", "Invalid SMS label length", false, null);
				message = "ISGetPage_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			time2=System.currentTimeMillis();
			// The image file name built above is appended to the directory part taken from the SMS
			// path, giving the full file path on the store.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			if(SMSType > 1)
			{	
				// The cache key joins cabinet, SMS path and document offset. Two documents packed
				// in the same volume block at different offsets therefore get separate cache
				// files.
				String strFileName  = CabinetName+"_" + SMSFilePath.value+"_"+DocOffset;
				
				File tempFile = new File(CImageServer.CacheDir,strFileName);
				FileOutputStream fwriteStream=null;
				InputStream instream=null;
				FileOutputStream fout = null;
				FileInputStream fin = null;
				// A random suffix keeps the source and destination page files of concurrent
				// requests for the same document from overwriting each other. The main cache file,
				// by contrast, is shared by key.
				File SrcFile = new File(CImageServer.CacheDir,strFileName+"_retrieveSrcPage"+"tif"+new SecureRandom().nextInt());
				File DestFile=new File(CImageServer.CacheDir,strFileName+"_retrieveDestPage"+"tif"+new SecureRandom().nextInt());
				CountDownLatch latch=null;
				boolean removeLatch=false;
				String smsName=null;
				String folderName=null;
				// The label is split at its first colon: the text before it is the SMS name and
				// the text after it is the folder. With no colon the whole label is the name and
				// the folder is empty.
				int pos=SMSLabel.value.indexOf(":",0);
				if (pos==-1)
				{
					smsName=SMSLabel.value;
					folderName="";
				}
				else
				{
					smsName=SMSLabel.value.substring(0,pos);
					folderName=SMSLabel.value.substring(pos+1);
				}
				Integer counter;
				try
				{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = before checking for image in local cache dir :\r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

					// The cached copy is reused only when it exists and its length equals DocSize
					// exactly. A missing, partial or stale file (for example 0 bytes, or DocSize -
					// 1) sends this request down the fetch path again.
					if (!tempFile.exists() || tempFile.length()!=DocSize)
					{
						// There is one latch per cache key. The first thread to find none becomes
						// the downloader, and later threads for the same key wait on the latch
						// instead of fetching the same document again.
						latch=CImageServer.mapReadLock.get(strFileName);

						if (latch==null)
						{
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("ISGetPage_MT = adding latch to map :\r\n"
										+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
										+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
										+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
							latch = new CountDownLatch(1);
							CImageServer.mapReadLock.put(strFileName,latch);
							// removeLatch stays true until the download finishes, so if
							// getDocument throws, the finally block still counts the latch down
							// and removes it. Without that, waiting threads would block forever.
							removeLatch = true;
							if(!CImageServer.cachePageDocs)
							{
								// When page documents are not cached, PageMap counts requests per
								// cache key. The first request stores 1 and each later one adds 1.
								counter=(Integer)CImageServer.PageMap.get(strFileName);
								if(counter==null)
									counter=new Integer(1);
								else
									counter=new Integer(counter.intValue()+1);
								CImageServer.PageMap.put(strFileName,counter);
							}
							CPISClient client = CPISClient.get(SMSType);
							fwriteStream = new FileOutputStream(tempFile);
							client.getDocument(strFileName,fwriteStream, SiteId,SMSLabel.value,CabinetName,JtsIsrvr,IsIndex.m_nDocIndex,IsIndex.m_sVolumeId,VolBlockId,DocSize);
							time6=System.currentTimeMillis();
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("ISGetPage_MT = after fetching from Amazon S3 or HCP or Azure stream :\r\n"
										+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
										+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
										+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

							// Waiters are released and the map entry is dropped as soon as the
							// file is written. Clearing removeLatch afterwards stops the finally
							// block from doing the same work a second time.
							latch.countDown();
							CImageServer.mapReadLock.remove(strFileName);
							removeLatch=false;
						}
						else
						{
							// Waiting threads bump the same per-key counter as the downloader, so
							// every request for the key is counted.
							if(!CImageServer.cachePageDocs)
							{
								counter=(Integer)CImageServer.PageMap.get(strFileName);
								if(counter==null)
									counter=new Integer(1);
								else
									counter=new Integer(counter.intValue()+1);
								CImageServer.PageMap.put(strFileName,counter);
							}
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("ISGetPage_MT =  In wait state : \r\n"
										+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
										+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
										+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
							try
							{
								// An interrupt is only logged, and the thread then falls through
								// to the size check below. That check, not the interrupt, decides
								// whether the request fails.
								latch.await();
							}catch(InterruptedException iex){CImageServer.JerrLog.debug("",iex);}
							// Being released by the latch does not mean the download succeeded.
							// The downloader counts down on failure too, so the file is checked
							// again against DocSize before it is read.
							if (!tempFile.exists() || tempFile.length()!=DocSize){
								CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP or Azure", " Read not completed. Retry. : ", false, null,null);
								message = "ISGetPage_MT/Amazon S3 or HCP or Azure : Read not completed Retry. : ";
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
											+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
											+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
											+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
								throw new JPISException(getSMSTypeErrorCode(SMSType), message);
							}
						}
					}
					time7=System.currentTimeMillis();
					ByteArrayOutputStream outData=null;
				    outData = new ByteArrayOutputStream();
					// The first page of the range starts the destination TIFF. Every later page is
					// written to the source file and appended onto the destination, so the
					// destination grows one page at a time.
					int PageIndex=0;
					for(PageIndex=StartPageNo;PageIndex<=EndPageNo;PageIndex++)
					{
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("ISGetPage_MT = before fetching image for page no : "
									+PageIndex+"\r\n"
									+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
									+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
									+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
						// Each page is extracted from the full cached document into outData, which
						// is reset after every write. This keeps only one page in memory at a
						// time.
						Tif6.retrieveTif6Page(tempFile.getAbsolutePath(), PageIndex, outData);
						if(PageIndex == StartPageNo)
						{
							fout = new FileOutputStream(DestFile);
							byte abyte0[]=outData.toByteArray();
							fout.write(abyte0);
							// outData must be emptied here, or the next page's bytes would be
							// written after this page's bytes into the same file.
							outData.reset();
							fout.close();
							fout = null;
						}
						else
						{
							fout = new FileOutputStream(SrcFile);
							byte abyte0[]=outData.toByteArray();
							fout.write(abyte0);
							outData.reset();
							fout.close();
							fout = null;
							Tif6.appendTif6IntoTif6(SrcFile.getAbsolutePath(),DestFile.getAbsolutePath());
						}
					}
					time8=System.currentTimeMillis();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = before fetching image from temporary dest file : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					// The assembled multi-page TIFF is copied into the caller's buffer one byte at
					// a time. Buf only ever receives the complete range, never a single page.
					fin = new FileInputStream(DestFile);
					int ch;
					while ((ch = fin.read()) != -1)
						Buf.write(ch);
					fin.close();
					fin = null;
					time9=System.currentTimeMillis();
				}
				catch(FileNotFoundException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6004, "ISGetPage_MT/Amazon S3 or HCP or Azure", "Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure : Exception occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(getSMSTypeErrorCode(SMSType), message);
				}
				catch(IllegalAccessException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType), "ISGetPage_MT/Amazon S3 or HCP or Azure", " IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure : IllegalAccessException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(-6012, message);
				}
				catch(NGIMException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), getSMSTypeErrorCode(SMSType), "ISGetPage_MT/Amazon S3 or HCP or Azure", " NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP or Azure: NGIMException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");

					throw new JPISException(-6012, message);
				}
				catch (IOException e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6012, "ISGetPage_MT/Amazon S3 or HCP", " IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP : IOException occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(-6012, message);
				}
				catch(java.lang.OutOfMemoryError e)
				{
					CPISGeneral.ErrorLog_MT(getSMSTypeErrorCode(SMSType), -6018, "ISGetPage_MT/Amazon S3 or HCP", " OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage(), false, null,e);
					message = "ISGetPage_MT/Amazon S3 or HCP : OutOfMemoryError occurred while fetching tiff page range from Amazon S3 or HCP or Azure : " + e.getMessage();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = "+message+" : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					throw new JPISException(-6012, message);
				}
				finally
				{
					// The latch is released under its own catches here, so a failure in countDown
					// or remove cannot stop the streams from closing and the temporary files from
					// being deleted.
					if(removeLatch)
					{
						try{
							latch.countDown();
						}catch(Exception e){CImageServer.JerrLog.debug("",e);}catch(java.lang.Error e1){CImageServer.JerrLog.debug("",e1);}
						try{
							CImageServer.mapReadLock.remove(strFileName);
						}catch(Exception e){CImageServer.JerrLog.debug("",e);}catch(java.lang.Error e2){CImageServer.JerrLog.debug("",e2);}
						removeLatch = false;
					} 
					if(instream!=null)
						instream.close();
					if(fwriteStream!=null)
						fwriteStream.close();
					if (fin != null) {
						fin.close();
					}
					if(fout!=null)
						fout.close();
					// The per-request page files are always deleted, on success and on failure
					// alike.
					if(SrcFile.exists())
						SrcFile.delete();
					if(DestFile.exists())
						DestFile.delete();
					// The cache file for this key is removed at the end of every call, whether or
					// not the read succeeded.
					File file=new File(CImageServer.CacheDir,strFileName);
					if(file.isFile() && file.exists()) {
						file.delete();
						CImageServer.DebugLog.debug("ISGetPage_MT = After deleting file from cache");
					}
				
					if (stream != null) {
						stream.close();
					}
					// When page documents are not cached, the downloaded document is deleted once
					// this request finishes.
					if(!CImageServer.cachePageDocs)
					{
						tempFile.delete();
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("ISGetPage_MT = after deleting from cache dir : \r\n"
									+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
									+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
									+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					}

					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = before retruning from the finally block : \r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					endtime=System.currentTimeMillis();
					if(CImageServer.ISPACKTIMELOG)
					{
						// Timestamps that this path never set stay 0. In the cloud branch time3 to
						// time5 are unset, so some columns show differences against 0 rather than
						// real step durations.
						String TimeMessage="Time taken for DocOffset: " + DocOffset + " and VolBlockId: " + VolBlockId + " in ISGetPage_MT"
						+ "\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (time6-time5) + "\t" + (time7-time6) + "\t" + (time8-time7) + "\t"+ (time9-time8) + "\t" + (endtime-time9)
						+ "\tTotal Time :: " + (endtime-time1);
						CPISGeneral.ErrorLog_MT(0,0, "ISGetPage_MT", TimeMessage, false,null);
					}
				}
			}
			else{ // not Amazon S3 and HCP and Azure

				CSMSFileStruct SMSFile=new CSMSFileStruct();
				// The file is opened with a fixed mode value, and the offset and size then limit
				// the read to this document within the volume block.
				SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value, 196610);
				SMSFile.m_nOffset=DocOffset;
				SMSFile.m_nSize=DocSize;

				handleToSMS = new CSMSRqstr();

				time3=System.currentTimeMillis();
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("ISGetPage_MT = Before ISConnectToRemoteSMS_MT:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
				// A fresh connection is opened for each call, and every exit path below
				// disconnects it.
				ISConnectToRemoteSMS_MT(handleToSMS, SiteAddress, PortId, false,null);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("ISGetPage_MT = After ISConnectToRemoteSMS_MT and before FetchPageRange:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
				time4=System.currentTimeMillis();
				try
				{
					// Page numbers are narrowed to short, so values above 32767 wrap around before
					// they reach the SMS.
					int SMSStat = handleToSMS.FetchPageRange(SMSFile, (short)StartPageNo, (short)EndPageNo, Buf);
					if (SMSStat != 0) {
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
									+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
									+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
									+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo> <SMSStat>"+SMSStat+"</SMSStat>");
						CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPageRange", handleToSMS.m_errStr, false, null);
						message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
						// The connection is closed before any retry. The archive retry below
						// reconnects the same requester to a different address.
						ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						// Only status 2 triggers a retry, and only when ArchiveFlag is "true"
						// (case ignored). Every other non-zero status, or a disabled archive,
						// falls through and throws with the original status.
						if(SMSStat==2) {
							String archiveFlag="";
							String archiveIP="";
							String archivePort="";
							// Retry on the archival SMS when archiving is enabled
							archiveFlag=CImageServer.readIniForSMS("ArchiveFlag");
							if(archiveFlag!=null && "true".equalsIgnoreCase(archiveFlag)) {
								archiveIP=CImageServer.readIniForSMS("ArchiveSMSIp");
								archivePort=CImageServer.readIniForSMS("ArchiveSMSPort");
								// If ArchiveSMSPort is missing or not numeric, Short.valueOf
								// throws a NumberFormatException. The outer handler then reports
								// it as -1000.
								ISConnectToRemoteSMS_MT(handleToSMS, archiveIP, Short.valueOf(archivePort), false,null);
								SMSStat = handleToSMS.FetchPageRange(SMSFile, (short)StartPageNo, (short)EndPageNo, Buf);
								if(SMSStat!=0) {
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("ISGetPage_MT = FetchPageRange failed:\r\n"
												+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
												+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
												+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo> <SMSStat>"+SMSStat+"</SMSStat>");
									CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetPage_MT/FetchPage", handleToSMS.m_errStr, false, null);
									message = "ISGetPage_MT/FetchPageRange : " + handleToSMS.m_errStr;
									ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
									throw new JPISException(SMSStat, message );
								}
							}
						}
						// This is reached with a non-zero status either when no archive retry was
						// attempted or when the status was not 2. A successful archive retry
						// leaves SMSStat at 0 and skips the throw.
						if(SMSStat!=0)
							throw new JPISException(SMSStat, message );
					}
				}
				catch (java.lang.OutOfMemoryError ISExcep) {
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("ISGetPage_MT = Exception in FetchPageRange:\r\n"
								+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
								+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
								+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
					// An OutOfMemoryError during the fetch is reported as -6018, and the
					// connection is closed before the exception is thrown.
					CPISGeneral.ErrorLog_MT(3, -6018, "ISGetPage_MT", "Not enough memory available while fetching pages from SMS", false, null,ISExcep);
					ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					message = "ISGetPage_MT : Not enough memory available while fetching pages from SMS";
					throw new JPISException(-6018, message );
				}
				time5=System.currentTimeMillis();

				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("ISGetPage_MT = After FetchPageRange:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				endtime=System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					String TimeMessage="Time taken for DocOffset: " + DocOffset + " and VolBlockId: " + VolBlockId + " in ISGetPage_MT"
					+ "\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (endtime-time5)+ "\tTotal Time :: " + (endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0, "ISGetPage_MT", TimeMessage, false,null);
				}
				if(CImageServer.DebugLog.isDebugEnabled())	
					CImageServer.DebugLog.debug("ISGetPage_MT = Before returning from ISGetPage_MT:\r\n"
							+ "\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId> <VolBlockId>"
							+ VolBlockId+"</VolBlockId> <SiteId>"+SiteId+"</SiteId> <DocIndex>"
							+IsIndex.m_nDocIndex+"</DocIndex> <StartPageNo>"+StartPageNo+"</StartPageNo> <EndPageNo>"+EndPageNo+"</EndPageNo>");
			}
		}
		catch (Exception e)
		{
			// Any exception from either branch, including the JPISExceptions thrown above, is
			// logged and rethrown as code -1000 with the original message. The SMS connection is
			// closed first if one was created.
			CImageServer.JerrLog.error("", e);
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Exception", e.getMessage(), false, null,e);
			message = "ISGetPage_MT/Exception : " + e.getMessage();
			if(handleToSMS!=null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			throw new JPISException(JtsCode, message );
		}
		catch (java.lang.Error er)
		{
			// Errors such as OutOfMemoryError thrown outside the inner handlers are turned into a
			// JPISException with code -1000, after closing any open SMS connection.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetPage_MT/Error", er.getMessage(), false, null,er);
			message = "ISGetPage_MT/Error : " + er.getMessage();
			if(handleToSMS!=null)
				ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			throw new JPISException(JtsCode, message );
		}
	}

	// Method to get the document to a file
	protected static void ISGetDocInFile_MT 
		( JPISIsIndex IsIndex, short ClientSite,
		  int VolBlockId, String VolBlockPath,
		  int ReadSize, int DocOffset, 
		  String FileName, short OldVolumeId, short DiskId, String Version, 
		  CSMSRqstr hRemoteSMSSrc, boolean RepLogFlag, RandomAccessFile repLogFile, String CabinetName, short SMSType, JtsImgSrvr JtsIsrvr,
		  String FileExt, String FileType) 
		  throws JPISException 
	{
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;

		time1 = System.currentTimeMillis();

		String message = null;
		
		// Steps to be followed
		// a. Build Image File Name
		// b. Get SMS information
		// c. Set SMS file attributes
		// d. Create the local file
		// e. Read from SMS in chunks and write to the local file
		JPDBString ImgFileName = new JPDBString();
		try
		{

			// The image file name depends on the volume, block, site, old volume, disk and version
			// together, so a change to any of them selects a different file.
			if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, VolBlockId, ClientSite, OldVolumeId, 
													DiskId, Version, ImgFileName ) )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Conversion failed while building Image File name", RepLogFlag ,repLogFile);
				message = "Conversion failed while building Image File name"; 
				throw new JPISException(-6001,message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			// A non-zero status means the label part of VolBlockPath could not be split off, and
			// nothing has been opened yet.
			int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Invalid SMS label length" , RepLogFlag ,repLogFile);
				message = "Invalid SMS label length";
				throw new JPISException(-6001,message);
			}
			
			time2 = System.currentTimeMillis();
			// Append the image file name to the volblock path
			SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );

			// Create SMS file structure
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			
			String strFileName = SMSFilePath.value;
						
			// For partial documents the SMS file name carries the doc index and extension
			if("V".equals(FileType)  || "U".equals(FileType)) 
			{
				strFileName = new StringBuilder(strFileName).append("_").append(IsIndex.m_nDocIndex).append(".").append(FileExt).toString();
			}
			// Open mode flags for the SMS read
			SMSFile.SetFileAttributes( strFileName, 
										SMSLabel.value, 
										196610 );

			// Create a new file
			FileOutputStream fwriteStream = null;
			try
			{
				// FileOutputStream truncates an existing file, so a retry overwrites a previous
				// partial copy rather than appending to it. The canonical form resolves relative
				// parts of the name before opening.
				fwriteStream = new FileOutputStream(new File(FileName).getCanonicalFile());
			}
			catch( IOException e )
			{
				CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetDocInFile_MT", "Exception occured while creating the file : "+FileName.trim() + ". " + e.getMessage() , RepLogFlag ,repLogFile,e);
				message = "Exception occured while creating the file : "+FileName.trim()+". "+e.getMessage();
				throw new JPISException(-6012,message);
			}
			
			time3 = System.currentTimeMillis();
			// Copy full chunks of 634880 bytes
			while( ReadSize >= 634880 )
			{
				byte[] outData = new byte[634880];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = 634880;
				try
				{
					int SMSStat = hRemoteSMSSrc.ReadFile( SMSFile, outData ); 
					if( SMSStat != 0 ) 
					{ 
						CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "ReadFile"+hRemoteSMSSrc.m_errStr ,RepLogFlag ,repLogFile); 
						message = hRemoteSMSSrc.m_errStr;
						// This close can throw IOException, which is why the IOException handler
						// below exists even though ReadFile is only called here.
						fwriteStream.close();
						throw new JPISException(-6001,message);
					}
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Not enough memory available while reading doc from SMS" ,RepLogFlag ,repLogFile,ISExcep);
					if( fwriteStream != null )
					{	
						try
						{
							fwriteStream.close();
						}
						catch( IOException e )
						{
							CImageServer.JerrLog.debug("",e);
						}
					}
					message = "Not enough memory available while reading doc from SMS";
					throw new JPISException(-6001,message);
				}
				catch( IOException e )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Exception while closing the file. " + e.getMessage() ,RepLogFlag ,repLogFile,e);
					if( fwriteStream != null )
					{
						try
						{
							fwriteStream.close();
						}
						catch( IOException excep )
						{
							CImageServer.JerrLog.debug("",excep);
						}
					}
					message = "Exception while closing the file. " + e.getMessage();
					throw new JPISException(-6001,message);
				}

				try
				{
					// Every full chunk is flushed before the next read, so after a failure the
					// file holds the complete chunks written so far.
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					DocOffset += 634880;
					ReadSize -= 634880;
				}
				catch( IOException ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetDocInFile_MT", "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage() ,RepLogFlag ,repLogFile,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetDocInFile_MT", "Not enough memory available while preparing doc on local disk" ,RepLogFlag ,repLogFile,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Not enough memory available while preparing doc on local disk. ";
					throw new JPISException(-6018,message);
				}
			}
				
			time4 = System.currentTimeMillis();

			// Only the remainder under one chunk size is read here. An exact multiple of 634880
			// leaves ReadSize at 0 and goes to the else branch.
			if( ReadSize > 0 && ReadSize < 634880 )
			{
				byte[] outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = ReadSize;
				try
				{
					int SMSStat = hRemoteSMSSrc.ReadFile( SMSFile, outData );
					if( SMSStat != 0 ) 
					{ 
						CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "ReadFile"+hRemoteSMSSrc.m_errStr ,RepLogFlag ,repLogFile); 
						message = hRemoteSMSSrc.m_errStr;
						fwriteStream.close();
						throw new JPISException(-6001,message);
					}
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Not enough memory available while reading last chunk from SMS" ,RepLogFlag ,repLogFile,ISExcep);
					if( fwriteStream != null )
					{
						try
						{
							fwriteStream.close();
						}
						catch( IOException e )
						{
							CImageServer.JerrLog.debug("",e);
						}
					}
					message = "Not enough memory available while reading last chunk from SMS";
					throw new JPISException(-6001,message);
				}
				catch( IOException e )
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Exception occured while closing the file. " + e.getMessage() , RepLogFlag ,repLogFile,e);
					if( fwriteStream != null )
					{
						try
						{
							fwriteStream.close();
						}
						catch( IOException excep )
						{
							CImageServer.JerrLog.debug("",excep);
						}
					}
					message = "Exception occured while closing the file. " + e.getMessage();
					throw new JPISException(-6001,message);
				}

				try
				{
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					// The stream is closed here on success, so this branch must not fall through
					// to a second close.
					fwriteStream.close();
				}
				catch(IOException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Exception while writing to the file. " + ISExcep.getMessage() ,RepLogFlag ,repLogFile,ISExcep);
					try
					{
						if( fwriteStream != null )
						{
							fwriteStream.close();
						}
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Exception while writing to the file. " + ISExcep.getMessage();
					throw new JPISException(-6001,message);
				}
				catch(OutOfMemoryError ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetDocInFile_MT", "Not enough memory available while preparing doc on local disk", RepLogFlag ,repLogFile,ISExcep);
					try
					{
						if( fwriteStream != null )
						{
							fwriteStream.close();
						}
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "Not enough memory available while preparing doc on local disk";
					throw new JPISException(-6001,message);
				}
			}
			else
			{
				// No last partial chunk: the file still has to be closed
				try
				{
					fwriteStream.close();
				}
				catch( IOException e )
				{
					CImageServer.JerrLog.debug("",e);
				}
			}

			endtime = System.currentTimeMillis();

			// DocOffset in this message is the offset after the last full chunk, not the offset
			// that was requested.
			if(CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken for DocOffset: " + 
					DocOffset + " and VolBlockId: " + VolBlockId + " in ISGetDocInFile_MT" + "\t\t" +
					(time2 - time1) + "\t" + (time3 - time2) + "\t" + 
					(time4 - time3) + "\t" + (endtime - time4) + "\t" + "Total Time :: " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0, "ISGetDocInFile_MT", TimeMessage,false,null);
			}
			
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetDocInFile_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetDocInFile_MT/Exception : "+e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetDocInFile_MT/Error", er.getMessage(), false,null,er);
			message = "ISGetDocInFile_MT/Error : "+er.getMessage();
			throw new JPISException(JtsCode,message);	
		}
	}	

	/**
	 * Same chunked copy as ISGetDocInFile_MT, but for a block on a remote site. Here the file name
	 * never gets a doc index suffix, the path is opened as given without canonical resolution, and
	 * nothing is written to a replication log. On a ReadFile failure the code returned by SMS is
	 * passed on inside the exception, but the outer catch still rewraps it as -1000.
	 */
	protected static void ISGetRemoteDocInFile_MT 
		( JPISIsIndex IsIndex, short RemoteSiteId,
		  int RemoteVolBlockId, String RemoteVolBlockPath,
		  int ReadSize, int DocOffset, 
		  String FileName, short OldVolumeId, short DiskId,
		  String Version, CSMSRqstr hRemoteSMS)
		throws JPISException 
	{
		long time1 = 0;
		long time2 = 0;
		long time3 = 0;
		long time4 = 0;
		long time5 = 0;
		long time6 = 0;
		long time7 = 0;
		long time8 = 0;
		long endtime = 0;
		time1 = System.currentTimeMillis();
		FileOutputStream fwriteStream = null;
		String message = null;
		// Steps to be followed
		// a. Build Image File Name
		// b. Get Remote SMS information
		// c. Set SMS file attributes
		// d. Create the local file
		// e. Read from Remote SMS in chunks and write to the local file

		JPDBString ImgFileName = new JPDBString();

		try
		{			
			if( !CPISGeneral.BuildImageFileName( IsIndex.m_sVolumeId, RemoteVolBlockId, RemoteSiteId, 
													OldVolumeId, DiskId, Version, ImgFileName ) )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetRemoteDocInFile_MT", "Conversion failed while building Image File name", false,null);
				message = "ISGetRemoteDocInFile_MT : Conversion failed while building Image File name"; 
				throw new JPISException(-6001,message);
			}
 
			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			int Stat = CPISGeneral.ProcessSMSPath( RemoteVolBlockPath, SMSLabel, SMSFilePath );
			if( Stat != 0 )
			{
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISGetRemoteDocInFile_MT", "Invalid SMS label length", false,null);
				message = "ISGetRemoteDocInFile_MT : Invalid SMS label length"; 
				throw new JPISException(-6001,message);
			}
	
			time2 = System.currentTimeMillis();
			// Append the image file name to the volblock path
			SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value );
			
			// Create SMS file structure
			CSMSFileStruct SMSFile = new CSMSFileStruct();
			// Open mode flags for the SMS read
			SMSFile.SetFileAttributes( SMSFilePath.value, 
										SMSLabel.value, 
										196610 );
		
			// Create a new file
			try
			{
				// Opening the file truncates any existing file with this name.
				fwriteStream = new FileOutputStream(FileName);
			}
			catch( IOException e )
			{
				CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while creating the file : "+FileName.trim() + ". " + e.getMessage(), false,null,e);
				message = "ISGetRemoteDocInFile_MT : Exception occured while creating the file : "+FileName.trim() + ". " + e.getMessage();
				throw new JPISException(-6012,message);
			}
	
			time3 = System.currentTimeMillis();
			String mess;
			// Copy full chunks of 634880 bytes
			while( ReadSize >= 634880 )
			{

				byte[] outData = new byte[634880];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = 634880;
				try
				{
					// A non-zero status is logged at level 1 together with the SMS file name, so
					// the log identifies which remote file failed.
					int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData ); 			
					if( SMSStat != 0 ) 
					{ 
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " +SMSFile.m_sFileName;
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess,false,null); 
						try
						{
							fwriteStream.close();						}
						catch( IOException e )
						{
							CImageServer.JerrLog.debug("",e);
						}				
						message = "ISGetRemoteDocInFile_MT : "+mess; 
						throw new JPISException(SMSStat,message);
					}
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading doc from RemoteSite",false,null,ISExcep);
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading doc from RemoteSite"; 
					throw new JPISException(-6018,message);
				}
				try
				{
					// Offsets advance only after a successful write, as in the local version.
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
					DocOffset += 634880;
					ReadSize -= 634880;
				}
				catch( IOException ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage() ,false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
					  CImageServer.JerrLog.debug("",e);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException e )
					{
						CImageServer.JerrLog.debug("",e);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk"; 
					throw new JPISException(-6018,message);
				}
			}

			time4 = System.currentTimeMillis();
			// An exact multiple of 634880 leaves ReadSize at 0, so this block is skipped and only
			// the close below runs.
			if( ReadSize > 0 && ReadSize < 634880 )
			{
				byte[] outData = new byte[ReadSize];
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize   = ReadSize;
				try
				{
					int SMSStat = hRemoteSMS.ReadFile( SMSFile, outData );
					if( SMSStat != 0 ) 
					{ 
						mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " +SMSFile.m_sFileName;
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISGetRemoteDocInFile_MT/ReadFile", mess,false,null); 
						// This close can throw IOException, which the handler below reports as a
						// close failure.
						fwriteStream.close();
						message = "ISGetRemoteDocInFile_MT :"+mess; 
						throw new JPISException(SMSStat,message);
					}
				}				
				catch( OutOfMemoryError ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while reading last chunk from SMS",false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException exp )
					{
						 CImageServer.JerrLog.debug("",exp);
					}
					message = "ISGetRemoteDocInFile_MT : Not enough memory available while reading last chunk from SMS"; 
					throw new JPISException(-6018,message);
				}
				catch( IOException e )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while closing the file " + FileName + ". " + e.getMessage(), false,null,e);
					try
					{
						fwriteStream.close();
					}
					catch( IOException expt )
					{
						 CImageServer.JerrLog.debug("",expt);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while closing the file " + FileName + ". " + e.getMessage(); 
					throw new JPISException(-6012,message);
				}
				try
				{
					// Unlike the local version, the stream is not closed here. The single close
					// after this block covers both the remainder case and the no-remainder case.
					fwriteStream.write(outData,0,Array.getLength(outData));
					fwriteStream.flush();
				}
				catch(IOException ISExcep )
				{
					CPISGeneral.ErrorLog_MT( 4, -6012, "ISGetRemoteDocInFile_MT", "Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage(), false,null,ISExcep);
					try
					{
						fwriteStream.close();
					}
					catch( IOException exptn )
					{
						 CImageServer.JerrLog.debug("",exptn);
					}
					message = "ISGetRemoteDocInFile_MT : Exception occured while writing to the file : "+FileName.trim() + ". " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
			    catch( OutOfMemoryError ISExcep )
			    {
				  CPISGeneral.ErrorLog_MT( 3, -6018, "ISGetRemoteDocInFile_MT", "Not enough memory available while preparing doc on local disk",false,null,ISExcep);
				  try
				  {
					 fwriteStream.close();
				  }
				  catch( IOException e )
				  {
					 CImageServer.JerrLog.debug("",e);
				  }
				  message = "ISGetRemoteDocInFile_MT : Not enough memory available while preparing doc on local disk"; 
				  throw new JPISException(-6018,message);
			    }
			 }
			 time5 = System.currentTimeMillis();
			try
			{
				// A failure to close is ignored, so the method returns normally even if the last
				// bytes did not reach the disk.
				fwriteStream.close();
			}
			catch( IOException e )
			{
				// Ignored
			}
			endtime = System.currentTimeMillis();

			if(CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken for DocOffset: " + 
					DocOffset + " and VolBlockId: " + RemoteVolBlockId + " in ISGetRemoteDocInFile_MT" + "\t\t" +
					(time2 - time1) + "\t" + (time3 - time2) + "\t" + 
					(time4 - time3) + "\t" + (time5 - time4) + "\t" + (endtime - time5) +"\t" +
					"Total Time :: " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0, "ISGetRemoteDocInFile_MT", TimeMessage,false,null);
			}
			return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetRemoteDocInFile_MT/Exception", e.getMessage(),false,null,e);
			message = "ISGetRemoteDocInFile_MT/Exception : "+e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT( -1000,JtsCode, "ISGetRemoteDocInFile_MT/Error", er.getMessage(), false,null,er);
			message = "ISGetRemoteDocInFile_MT/Error : "+er.getMessage();
			throw new JPISException(JtsCode,message);	
		}

	}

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



	/**
	 * Moves the image file of a volume block from the old volume block path
	 * to the new volume block path on the SMS at the given address.
	 * 
	 * @throws JPISException
	 */
	public static void ISMoveVolBlock_MT(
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
			String Version)
			throws JPISException {
		// This stays null until the connection object exists, so the catch blocks disconnect only
		// when a handle was created.
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		int Stat;

		try {
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId,
					OldVolumeId, DiskId, Version, ImgFileName)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
						"Conversion failed while building Image File Name", false, null);
				message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			// The image file name is appended to the parsed path with no separator added, so the
			// path part must already end where the file name starts.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct SrcFile = new CSMSFileStruct();
			SrcFile.m_sFileName = new String(SMSFilePath.value);
			SrcFile.m_sVolName =  new String(SMSLabel.value);
			// Only the source file is given an open mode. The destination structure keeps its
			// default.
			SrcFile.m_nOpenMode = 8; 

			// Fresh holders keep the label and path of the old location from carrying over when
			// the new path is parsed.
			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct DestFile = new CSMSFileStruct();
			DestFile.m_sFileName = new String(SMSFilePath.value);
			DestFile.m_sVolName =  new String(SMSLabel.value);

			// The connection is opened only after both paths have been parsed. A bad path
			// therefore fails before any network work starts.
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
			int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
				message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(SMSStat, message);		
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS);

		} catch (Exception e) {
			// Every exception raised inside the try block ends up here, including the
			// JPISException thrown by the checks above. It is rethrown with code -1000, so the
			// specific code and message reach only the log, wrapped in this message.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISMoveVolBlock_MT/Exception : " + e.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "ISMoveVolBlock_MT/Error : " + er.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Moves the image file of a volume block and, for each given document,
	 * the document's additional files from the old volume block path to the
	 * new one.
	 * 
	 * @throws JPISException
	 */
	public static void ISMoveVolBlock_MT(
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
		String Version, 
		JPDBISDoc[] arrISDoc)
		throws JPISException {
		CSMSRqstr hRemoteSMS = null;
		String message = null;
		JPDBString ImgFileName = new JPDBString();
		int Stat;

		try {
			if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, SiteId,
					OldVolumeId, DiskId, Version, ImgFileName)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
						"Conversion failed while building Image File Name", false, null);
				message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
				throw new JPISException(-6001, message);
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct SrcFile = new CSMSFileStruct();
			SrcFile.m_sFileName = new String(SMSFilePath.value);
			SrcFile.m_sVolName = new String(SMSLabel.value);
			SrcFile.m_nOpenMode = 8;

			SMSLabel = new JPDBString();
			SMSFilePath = new JPDBString();
			Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
					SMSFilePath);
			if (Stat != 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
						"Invalid SMS label length", false, null);
				message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001, message);
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
			CSMSFileStruct DestFile = new CSMSFileStruct();
			DestFile.m_sFileName = new String(SMSFilePath.value);
			DestFile.m_sVolName = new String(SMSLabel.value);

			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
			int SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
				message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(SMSStat, message);	
			}
			// Every MoveFile in this loop reuses the single connection opened above. Moves that
			// finished before a failure are not undone, so a failure part way leaves some files at
			// the new path and some at the old one. A null array raises NullPointerException,
			// which the generic catch turns into code -1000. An empty array moves only the volume
			// block image.
			for (int j = 0; j < arrISDoc.length; j++) {

				// The same inputs are passed on every iteration, so ImgFileName is rebuilt to the
				// same value. This keeps each path built from the bare image name rather than from
				// an earlier suffixed one.
				if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
						SiteId, OldVolumeId, DiskId, Version, ImgFileName)) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
							"Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// For file types 'V' and 'U' the document's file is the image name plus "_" and
				// the document index. For example, image name N and index 3 give N_3. Any other
				// type keeps the plain image name.
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.toString();
				}
				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName =  new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.toString();
				}
				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName =  new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
				if (SMSStat != 0) {
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(SMSStat, message);
				}
				if (!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
						SiteId, OldVolumeId, DiskId, Version, ImgFileName)) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /BuildImageFileName",
							"Conversion failed while building Image File Name", false, null);
					message = "ISMoveVolBlock_MT /BuildImageFileName : Conversion failed while building Image File Name";
					throw new JPISException(-6001, message);
				}

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(OldVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT /ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT /ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				// The second move per document also appends "." and the extension. With image name
				// N, index 3 and extension "txt", it moves N_3.txt.
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.append(".").append(arrISDoc[j].m_strFileExt)
							.toString();
				}
				SrcFile = new CSMSFileStruct();
				SrcFile.m_sFileName = new String(SMSFilePath.value);
				SrcFile.m_sVolName =  new String(SMSLabel.value);
				SrcFile.m_nOpenMode = 8;

				SMSLabel = new JPDBString();
				SMSFilePath = new JPDBString();
				Stat = CPISGeneral.ProcessSMSPath(NewVolBlkPath, SMSLabel,
						SMSFilePath);
				if (Stat != 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "ISMoveVolBlock_MT/ProcessSMSPath",
							"Invalid SMS label length", false, null);
					message = "ISMoveVolBlock_MT/ProcessSMSPath : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				if ('V' == arrISDoc[j].m_cFileType
						|| 'U' == arrISDoc[j].m_cFileType) {
					SMSFilePath.value = (new StringBuilder(SMSFilePath.value))
							.append("_").append(arrISDoc[j].m_nDocIndex)
							.append(".").append(arrISDoc[j].m_strFileExt)
							.toString();
				}
				DestFile = new CSMSFileStruct();
				DestFile.m_sFileName = new String(SMSFilePath.value);
				DestFile.m_sVolName = new String(SMSLabel.value);

				SMSStat = hRemoteSMS.MoveFile(SrcFile, DestFile);
				if (SMSStat != 0) {
					CPISGeneral.ErrorLog_MT(1, SMSStat, "ISMoveVolBlock_MT/MoveFile", hRemoteSMS.m_errStr, false, null);
					message = "ISMoveVolBlock_MT/MoveFile: " + hRemoteSMS.m_errStr;
					ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(SMSStat, message);			
				}

			}

			ISDisconnectFromRemoteSMS(hRemoteSMS);
		} catch (Exception e) {
			// As in the single-file overload, any JPISException thrown inside the try block is
			// rewrapped here with code -1000.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "ISMoveVolBlock_MT/Exception : " + e.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISMoveVolBlock_MT/Error", er.getMessage(), false, null, er);
			message = "ISMoveVolBlock_MT/Error : " + er.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw new JPISException(JtsCode, message);
		}
	}
	
	/**
	 * Stores the recovery information of a site on the SMS as the file
	 * Site&lt;id&gt;.Reg.
	 * 
	 * @throws JPISException
	 */
	protected static void ISRegisterSite_MT(
			JPISRecoverSite SiteInfo, 
			CSMSRqstr HandleToSMS
	) throws JPISException {

		byte[] inData = null;
		String message = null;
		
		try {

			try {
				// The version string passed here sets the layout of the byte record.
				// ISRecoverSite_MT reads the record back through ConvertByteArrayToSiteInfo, so
				// the two must agree.
				inData = CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo, "4.0");   
				// Version "4.0" site information must serialize to exactly 194 bytes. Any other
				// length is treated as a malformed record and nothing is written to the SMS.
				if (Array.getLength(inData) != 194) {			
					message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Recovery info data not build properly";
					CPISGeneral.ErrorLog_MT(3, -6001, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message, false,
							null);
					throw new JPISException(-6001, message);
				}
				if (Array.getLength(inData) != 89) {}
			} catch (IOException ISExcep) {

				message = "ISRegisterSite_MT/ConvertSiteInfoToByteArray: Exception occured while building recovery info "
					+ ISExcep.getMessage();
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRegisterSite_MT/ConvertSiteInfoToByteArray", message, false, null,
						ISExcep);
				throw new JPISException(-6012, message);
			}

			JPDBString SiteString = new JPDBString();
			try {
				// ConvertTo36 can throw ArrayIndexOutOfBoundsException for an id it cannot
				// convert. That case is reported as -6012 before anything is sent.
				CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId, SiteString);
			}
			catch (ArrayIndexOutOfBoundsException e) {				
				message = "ISRegisterSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRegisterSite_MT/ConvertTo36", message, false, null, e);
				throw new JPISException(-6012, message);
			}

			// The record name is "Site" plus the site id in the form produced by ConvertTo36, plus
			// ".Reg". ISRecoverSite_MT builds the same name to read it back, so both must change
			// together.
			String RecFileName = new String("Site" + SiteString.value + ".Reg");
			// This method uses the caller's handle and never connects or disconnects it. The
			// caller owns the connection's lifetime.
			int SMSStat = HandleToSMS.SetSiterecoveryInfo(RecFileName, inData);

			if (SMSStat != 0) {				
				message = "ISRegisterSite_MT/SetSiterecoveryInfo: " + HandleToSMS.m_errStr;
				CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRegisterSite_MT/SetSiterecoveryInfo", message, false, null);
				throw new JPISException(SMSStat, message);
			}

		} catch (JPISException ISExcep) {
			throw ISExcep;
		} catch (Exception e) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRegisterSite_MT/Exception : " + e.getMessage();
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRegisterSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRegisterSite_MT/Error : " + er.getMessage();
			throw new JPISException(JtsCode, message);
		}
	}

	

	/**
	 * Fetches the recovery information of a specific Site from the SMS at the
	 * given address and fills it into SiteInfo.
	 * 
	 * @throws JPISException
	 */
	public static void ISRecoverSite_MT(
			short SiteId,
			String SiteAddress,
			short PortId,
			JPISRecoverSite SiteInfo
	) throws JPISException {

		CSMSRqstr hRemoteSMS = null;
		String message = null;
		
		JPDBString FileName = new JPDBString();
		try {
			try {
				CPISGeneral.ConvertTo36(SiteId, FileName);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				message = "ISRecoverSite_MT/ConvertTo36: Index out of range during parameter conversion for Image File";
				CPISGeneral.ErrorLog_MT(3, -6001, "ISRecoverSite_MT/ConvertTo36", message, false, null, e);
				throw new JPISException(-6001, message);
			}
			// This name must match the one written by ISRegisterSite_MT for the same site id.
			String recFileName = new String("Site" + FileName.value + ".Reg");

			// Unlike the move methods, this one connects and disconnects through the _MT variants.
			hRemoteSMS = new CSMSRqstr(); 
			ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false,
					null);

			JPDBInteger RetVal = new JPDBInteger();
			// The status arrives through RetVal. outData is used only when RetVal is 0.
			byte[] outData = hRemoteSMS.GetSiterecoveryInfo(recFileName, RetVal);
			if (RetVal.value != 0) {
				message = hRemoteSMS.m_errStr;
				// 2: the recovery file does not exist on the SMS
				if (RetVal.value == 2)				
					message = new String("Unable to locate the specified Site on SMS Server.");
				// The SMS status code is passed on as the error code, except that the generic
				// catch below rewraps it as -1000.
				CPISGeneral.ErrorLog_MT(1, RetVal.value, "ISRecoverSite_MT/GetSiterecoveryInfo", message, false, null);
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(RetVal.value, message);
			}

			try {
				// The received bytes are decoded into the caller's SiteInfo object. If decoding
				// throws IOException, fields already filled may stay changed.
				CPISGeneral.ConvertByteArrayToSiteInfo(outData, SiteInfo);
			} catch (IOException e) {
				message = "Exception occured in preparing Site info "
					+ e.getMessage();
				CPISGeneral.ErrorLog_MT(3, -6012, "ISRecoverSite_MT/ConvertByteArrayToSiteInfo", message, false, null,
						e);
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(-6012, message);
			}
			
			// The connection is closed on success as well. Each call to this method opens its own
			// connection.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

		} catch (Exception e) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Exception", e.getMessage(), false, null, e);
			message = "ISRecoverSite_MT/Exception : " + e.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);

		} catch (Error er) {
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverSite_MT/Error", er.getMessage(), false, null, er);
			message = "ISRecoverSite_MT/Error : " + er.getMessage();
			if (null != hRemoteSMS)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			throw new JPISException(JtsCode, message);
		}
	}
	


        /**
         * Retrieves volume block info of a volume block file from the server
         * 
         * @param VolBlkFileName
         *                Path of the volume block file
         * @param SiteAddress
         *                server address
         * @param PortId
         *                server port
         * @param VolBlkInfo
         *                Hold Recover Vol Block
         * @param Param
         *                Hold Collection image params
         * @param Label
         *                Return Label
         * @param Path
         *                Return SMSPath
         */
        public static void ISRecoverVolBlock_MT(String VolBlkFileName, String SiteAddress, short PortId,
                        JPISRecoverVolBlock VolBlkInfo, JPISFileParams Param, JPDBString Label, JPDBString Path)
                        throws JPISException {

                // Version stays empty until the file size and signature checks below assign either
                // "3.0" or "3.5".
                String Version = "", message = null;
                JPDBInteger lFileSize = null;
                int Stat, SMSStat, JtsCode;
                CSMSRqstr hSMS = null;
                byte tempOutData[];
                CSMSFileStruct SMSFile = null;
                JPDBString SMSLabel = new JPDBString(), SMSFilePath = new JPDBString();

                try {

                        // Process the path name
                        Stat = CPISGeneral.ProcessSMSPath(VolBlkFileName, SMSLabel, SMSFilePath);
                        // A non-zero status from ProcessSMSPath is reported as a label-length
                        // problem with code -6001, the same code used for the other path errors in
                        // this method.
                        if (Stat != 0) {
                                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid SMS label length";
                                CPISGeneral.ErrorLog_MT(3, -6001,
                                                "ISRecoverVolBlock_MT/ProcessSMSPath", message, false,
                                                null);
                                throw new JPISException(-6001, message);
                        }

                        // ProcessSMSPath can return success but leave the label empty, so the
                        // label is checked separately.
                        if (SMSLabel.value.length() <= 0) {
                                message = "ISRecoverVolBlock_MT/ProcessSMSPath: Invalid Volume Block File Path. \r\n"
                                                + "FilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\n" + "Where, \r\n"
                                                + "\t00V -> Volume \r\n" + "\t0VB -> VolumeBlock \r\n"
                                                + "\tSSS -> Site";
                                CPISGeneral.ErrorLog_MT(3, -6001,
                                                "ISRecoverVolBlock_MT/ProcessSMSPath", message, false,
                                                null);
                                throw new JPISException(-6001, message);
                        }

                        JPDBString SMSPath = new JPDBString();

                        // Eliminate last delimiter if present...
                        try {
                                // An empty SMSFilePath makes charAt(-1) throw
                                // StringIndexOutOfBoundsException. The catch below reports that as
                                // an invalid path instead of letting it escape.
                                if (SMSFilePath.value.charAt(SMSFilePath.value.length() - 1) == '\\') {
                                        char[] chArr = SMSFilePath.value.toCharArray();
                                        SMSPath.value = new String(chArr, 0, SMSFilePath.value.length() - 1);
                                }
                        }
                        // catch StringIndexOutOfBoundsException
                        catch (StringIndexOutOfBoundsException e) {
                                CImageServer.JerrLog.error("", e);

                                message = "ISRecoverVolBlock_MT: Invalid Volume Block File Path. \r\n"
                                                + "FilePath Format is \"SMS:<LABEL>\\PN00V0VB.SSS\" \r\n" + "Where, \r\n"
                                                + "\t00V -> Volume \r\n" + "\t0VB -> VolumeBlock \r\n"
                                                + "\tSSS -> Site";
                                CPISGeneral.ErrorLog_MT(3, -6001, "ISRecoverVolBlock_MT",
                                                message, false, null, e);
                                throw new JPISException(-6001, message);
                        }

                        SMSFile = new CSMSFileStruct();
                        // The path and label must already be split out and trimmed at this point,
                        // because SetAllAttributes receives them as they are. The two numeric
                        // arguments are passed through unchanged.
                        SMSFile.SetAllAttributes(SMSPath.value, SMSLabel.value, 196609, 0, 438);

                        lFileSize = new JPDBInteger();
                        // The buffer holds 438 bytes. That is exactly enough for the 433-byte body
                        // plus the 5-byte signature at offsets 433 to 437, which the version check
                        // reads.
                        tempOutData = new byte[438];

                        // Connect to the server...
                        hSMS = new CSMSRqstr();

                        // GetFileSize must run before ReadFile, because the size returned here
                        // decides the version below.
                        ISConnectToRemoteSMS_MT(hSMS, SiteAddress, PortId, false, null);

                        // Get size of the volume block file...
                        SMSStat = hSMS.GetFileSize(SMSFile, lFileSize);
                        if (SMSStat != 0) {
                                message = "ISRecoverVolBlock_MT/GetFileSize: " + hSMS.m_errStr;
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/GetFileSize",
                                                message, false, null);
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                throw new JPISException(SMSStat, message);
                        }
                        // Read the volume block file...
                        SMSStat = hSMS.ReadFile(SMSFile, tempOutData);
                        if (SMSStat != 0) {
                                message = "ISRecoverVolBlock_MT/ReadFile: " + hSMS.m_errStr;
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISRecoverVolBlock_MT/ReadFile",
                                                message, false, null);
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                throw new JPISException(SMSStat, message);
                        }

                        // A file that starts with "OM" (in any case) is rejected before any
                        // version parsing. It leaves with status 3 rather than an SMS status.
                        String temp = new String(tempOutData, 0, 2);
                        if (temp.equalsIgnoreCase("OM")) {
                                message = "ISRecoverVolBlock_MT: Omnidocs Version 2.0 found on the server";
                                CPISGeneral.ErrorLog_MT(3, SMSStat, "ISRecoverVolBlock_MT", message, false,
                                                null);
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                throw new JPISException(3, message);
                        }

                        // The version comes from the file size first. Under 433 bytes means "3.0",
                        // exactly 433 means "3.5". Only longer files reach the signature test.
                        if (lFileSize.value < 433) {
                                Version = "3.0";
                        } else if (lFileSize.value == 433) {
                                Version = "3.5";
                        } else // check in the signature
                        {
                                // This decodes all 438 bytes with the platform charset. The
                                // substring from 433 to 438 is the 5-character signature "ISDOC".
                                // If it matches, the version is "3.5", otherwise "3.0". For
                                // example, a 438-byte file ending in "isdoc" is treated as 3.5,
                                // because the comparison ignores case.
                                String str = new String(tempOutData, 0, 438);
                                if ((str.substring(433, 438)).equalsIgnoreCase("ISDOC")) {
                                        Version = "3.5";
                                } else {
                                        Version = "3.0";
                                }
                        }

                        // OmniDocs 2.0 won't be having volume block.
                        // If an OmniDocs 3.0 or 3.5 volume block is found in the
                        // server, extract information to recover other volume block files

                        if (!(Version.trim().equals("2.0"))) {

                                try {
                                        // ConvertByteArrayToVolBlockInfo fills VolBlkInfo in place
                                        // using the version chosen above. An IOException here is
                                        // reported as -6012.
                                        CPISGeneral.ConvertByteArrayToVolBlockInfo(tempOutData,
                                                        VolBlkInfo, Version);
                                } catch (IOException e) {
                                        message = "ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info "
                                                        + e.getMessage();
                                        CPISGeneral.ErrorLog_MT(3, -6012,
                                                        "ISRecoverVolBlock_MT/ConvertByteArrayToVolBlockInfo",
                                                        message, false, null, e);
                                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                        throw new JPISException(-6012, message);
                                }

                                char[] volId = new char[3];
                                char[] blkId = new char[3];
                                char[] siteId = new char[3];

                                try {
                                        // Only the last 12 characters of the full path are used,
                                        // so the file name must end in the fixed form
                                        // [PN][VVV][BBB][.][SSS]. For a name ending in
                                        // "PN0010A2.001", characters 2 to 4 are "001", 5 to 7 are
                                        // "0A2", and 9 to 11 are "001". Index 8 is the dot and is
                                        // skipped. A path shorter than 12 characters throws
                                        // StringIndexOutOfBoundsException, which is reported as
                                        // -6001.
                                        int len = VolBlkFileName.length() - 12;
                                        String ImgFile = VolBlkFileName.substring(len);

                                        // Extract index of the image from Image file name
                                        // Format of image file name ==>
                                        // [PN][VVV][BBB][.][SSS]
                                        volId[0] = ImgFile.charAt(2);
                                        volId[1] = ImgFile.charAt(3);
                                        volId[2] = ImgFile.charAt(4);
                                        blkId[0] = ImgFile.charAt(5);
                                        blkId[1] = ImgFile.charAt(6);
                                        blkId[2] = ImgFile.charAt(7);
                                        siteId[0] = ImgFile.charAt(9);
                                        siteId[1] = ImgFile.charAt(10);
                                        siteId[2] = ImgFile.charAt(11);
                                } catch (StringIndexOutOfBoundsException e) {
                                        message = e.getMessage();
                                        CPISGeneral.ErrorLog_MT(3, -6001,
                                                        "ISRecoverVolBlock_MT", message, false, null, e);
                                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                        throw new JPISException(-6001, message);
                                }

                                JPDBShort lVolumeId = new JPDBShort();
                                JPDBInteger lVolBlockId = new JPDBInteger();
                                JPDBShort lSiteId = new JPDBShort();

                                try {
                                        // ConvertTo10 turns each three-character field into a
                                        // number and stores it in the holder. A failure surfaces
                                        // here as ArrayIndexOutOfBoundsException and is reported
                                        // as -6001.
                                        CPISGeneral.ConvertTo10(new String(volId), lVolumeId);
                                        CPISGeneral.ConvertTo10(new String(blkId), lVolBlockId);
                                        CPISGeneral.ConvertTo10(new String(siteId), lSiteId);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                        message = "Conversion failed while getting index from Image File";
                                        CPISGeneral.ErrorLog_MT(3, -6001,
                                                        "ISRecoverVolBlock_MT/ConvertTo10", message, false, null, e);
                                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                                        throw new JPISException(-6001, message);
                                }

                                // The ids parsed from the file name, not from the file contents,
                                // go into Param.
                                Param.m_sVolumeId = lVolumeId.value;
                                Param.m_sVolBlockId = lVolBlockId.value;
                                Param.m_sSiteId = lSiteId.value;

                                Param.m_nFileSize = lFileSize.value;

                                if (Version.equals("3.0")) {
                                        // The document data starts at offset 112 for a 3.0 block
                                        // and at offset 433 for a 3.5 block. The 433 matches the
                                        // size that marks a 3.5 file.
                                        Param.m_nDocStart = 112;
                                } else {
                                        Param.m_nDocStart = 433;
                                }

                                // New String copies are handed back through the Label and Path
                                // holders.
                                Label.value = new String(SMSLabel.value);
                                Path.value = new String(SMSPath.value);
                        }

                        ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                        return;
                }

                catch (Exception e) {
                        // Any Exception reaching here, including a JPISException raised inside the
                        // try, is rethrown as a JPISException with code -1000. The original
                        // message is kept in the text.
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverVolBlock_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISRecoverVolBlock_MT/Exception : " + e.getMessage();
                        // hSMS is still null if the failure happened before the requester was
                        // created. In that case there is nothing to disconnect.
                        if (hSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISRecoverVolBlock_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISRecoverVolBlock_MT/Error : " + er.getMessage();
                        if (hSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                }

        }

        /**
         * Fills NoOfVol and VolList with the volume labels of an SMS server. SiteId is not used by
         * this overload.
         */
        public static void ISGetSMSLabels_MT(short SiteId, String SiteAddress, // IP
                        // address
                        short PortId, // port id
                        JPDBShort NoOfVol, Vector VolList) throws JPISException {

                CSMSRqstr hRemoteSMS = new CSMSRqstr();
                String message = null;
                int SMSStat = 0, JtsCode;
                String mess;

                try {

                        // Make connection to the remote server...
                        ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

                        SMSStat = hRemoteSMS.GetVolumeList(NoOfVol, VolList);
                        if (SMSStat != 0) {
                                mess = hRemoteSMS.m_errStr;
                                // The error text is read into mess before disconnecting, so the
                                // text of the failed request is what gets reported.
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetSMSLabels_MT/GetVolumeList", mess,
                                                false, null);
                                throw new JPISException(SMSStat, mess);
                        }

                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

                        return;
                }

                catch (Exception e) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                }
        }

        /**
         * Overloaded function for getting labels, also from JTS servers
         * 
         * @param SiteId
         *                site id of the server
         */

        public static void ISGetSMSLabels_MT(short SiteId, String SiteAddress, // IP
                        // address
                        short PortId, // port id
                        JPDBShort NoOfVol, Vector VolList, String CabinetName, short SMSType, // server type
                        JtsImgSrvr JtsIsrvr) // JTS image server
                        throws JPISException {

                CSMSRqstr hRemoteSMS = new CSMSRqstr();
                String message = null;
                int SMSStat = 0, JtsCode;
                String mess;

                try {
                        // Values above 1 select a JTS server. The request then goes through the
                        // CPISClient registered for that type, and no SMS connection is opened.
                        // hRemoteSMS is created anyway, so the catch blocks still disconnect it.
                        if (SMSType > 1) {
                                // new server is of type JTS
                                CPISClient client = CPISClient.get(SMSType);
                                // This call fills NoOfVol and VolList in place, just like
                                // GetVolumeList on the SMS path.
                                client.getSMSLabel(SiteId, CabinetName, JtsIsrvr, NoOfVol, VolList);
                        } else {
                                // Make connection to the remote server...
                                ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

                                // Values of 1 or less use the direct SMS connection at SiteAddress
                                // and PortId.
                                SMSStat = hRemoteSMS.GetVolumeList(NoOfVol, VolList);
                                if (SMSStat != 0) {
                                        mess = hRemoteSMS.m_errStr;
                                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                                        CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetSMSLabels_MT/GetVolumeList", mess,
                                                        false, null);
                                        throw new JPISException(SMSStat, mess);
                                }
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }

                        return;
                }

                catch (Exception e) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISGetSMSLabels_MT/Exception : " + e.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetSMSLabels_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISGetSMSLabels_MT/Error : " + er.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }
                        throw new JPISException(JtsCode, message);
                }
        }

        /**
         * Gets the list of missing files from the remote server.
         * 
         * @param pnList
         *                list of page names
         * @param vFileList
         *                map filled with the file list
         */
        public static void ISGetMissingFiles_MT(short SiteId,
                        String SiteAddress, // IP address
                        short PortId, // port id
                        Vector pnList, JPDBShort TotalNoOfRecords, HashMap vFileList) throws JPISException {
                int SMSStat, JtsCode;
                String message = null;
                String mess;
                CSMSRqstr hRemoteSMS = new CSMSRqstr();

                try {
                        // Make connection to the remote server...
                        ISConnectToRemoteSMS_MT(hRemoteSMS, SiteAddress, PortId, false, null);

                        // GetPNList fills TotalNoOfRecords and vFileList in place from the page
                        // names in pnList. On a non-zero status the server's error string becomes
                        // the exception message.
                        SMSStat = hRemoteSMS.GetPNList(pnList, TotalNoOfRecords, vFileList);
                        if (SMSStat != 0) {
                                mess = hRemoteSMS.m_errStr;
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                                CPISGeneral.ErrorLog_MT(1, SMSStat, "ISGetMissingFiles_MT/GetPNList", mess,
                                                false, null);
                                throw new JPISException(SMSStat, mess);
                        }

                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

                        return;

                } catch (Exception e) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetMissingFiles_MT/Exception",
                                        e.getMessage(), false, null, e);
                        message = "ISGetMissingFiles_MT/Exception : " + e.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                } catch (Error er) {
                        JtsCode = -1000;
                        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ISGetMissingFiles_MT/Error",
                                        er.getMessage(), false, null, er);
                        message = "ISGetMissingFiles_MT/Error : " + er.getMessage();
                        if (hRemoteSMS != null) {
                                ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                        }

                        throw new JPISException(JtsCode, message);
                }
        }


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
                client.addDocument((String) null, SiteId, inData, strDestDocImageFileName, strDestDocHeaderFileName, SMSLabel.value, CabinetName, JtsIsrvr, VolumeId, 0, 0, -1);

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



// Function to change volume block size
protected static void ISChangeVolBlockSize_MT(   short                  VolumeId
                                                ,int                    VolBlockId
                                                ,short                  SiteId
                                                ,String                 VolBlockPath
                                                ,String                 SiteAddress
                                                ,short                  PortId
                                                ,short                  NewVolBlockSize
                                                ,CSMSRqstr              handleToSMS
                                                ,String                 Version
                                                ,String                 CabinetName
                                                ,short                  SMSType
                                                ,JtsImgSrvr             JtsIsrvr
) throws JPISException
{
    JPDBString                  ImgFileName = new JPDBString();
    JPDBString                  strMsg      = new JPDBString();
    String 				        sErrFn      = "ISChangeVolBlockSize_MT";
    String                      strCommon   = null;

   try {
           // Build the Volume block image file name
    if (!CPISGeneral.BuildImageFileName(VolumeId
                                           ,VolBlockId
                                           ,SiteId
                                           ,(short) 0
                                           ,(short) 0
                                           ,Version
                                           ,ImgFileName

      )) {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Conversion failed while building Image File name"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Conversion failed while building Image File name";
                throw new JPISException(-6001, strMsg.value);
            }

            /*Get SMS Label and FilePath*/
            JPDBString SMSLabel    = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            // ProcessSMSPath splits VolBlockPath into an SMS label and a file path. A nonzero
            // status is reported as an invalid label length, -6001.
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Invalid SMS label length"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Invalid SMS label length";
                throw new JPISException(-6001, strMsg.value);
            }

            // Only versions "3.0" (112 bytes), "3.5" and "4.0" (433 bytes) set a header size. Any
            // other version, "2.0" included, leaves it at 0. The read buffer is then empty and the
            // length checks compare against 0.
            short   VolBlockHeader  = 0;
            // Get the size of the Volume Block Header

            if(Version.trim().equals("3.0"))
              VolBlockHeader = 112;
            else

            if(Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
               VolBlockHeader  =  433;
            }


            // The image file name is appended directly to the path returned by ProcessSMSPath,
            // with no separator added here. Any separator has to be part of that path already.
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            // Client based storage: fetch, update and store the header through CPISClient
            if(SMSType > 1) {
              // The document key is CabinetName, the SMS file path and a trailing 0, joined by
              // underscores. For example, cabinet "C1" with path "P/F" gives "C1_P/F_0". The same
              // key is passed again as the header file name to addDocument, so both calls refer to
              // one document.
              strCommon = new StringBuilder(CabinetName).append("_").append(SMSFilePath.value).append("_").append(0).
                         toString();
              ByteArrayOutputStream       fwriteStream  = new ByteArrayOutputStream();

              CPISClient client = CPISClient.get(SMSType);

              // The fetch is limited to VolBlockHeader bytes for this volume and block, so the
              // stream holds only the header and not the image data.
              client.getDocument( strCommon
                                       ,fwriteStream
                                       ,SiteId
                                       ,SMSLabel.value
                                       ,CabinetName
                                       ,JtsIsrvr
                                       ,-1
                                       ,VolumeId
                                       ,VolBlockId
                                       ,VolBlockHeader
              );

              // This object is filled from the fetched bytes, so every header field other than the
              // block size keeps its stored value when the header is written back.
              JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

              try { // Convert Byte Array to VolBlockInfo
                   // If the fetched stream is shorter or shaped differently than the layout for
                   // this Version expects, the converter throws an IOException. That is reported
                   // as -6012.
                   CPISGeneral.ConvertByteArrayToVolBlockInfo(                fwriteStream.toByteArray()
                                                                             , VolBlkInfo
                                                                             , Version
                                                             );
              } catch (IOException e) {
                 		        CPISGeneral.ErrorLog_MT(         3
                                                        ,-6012
                                                        ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                        ,new StringBuilder(
          								                    "Exception occured while preparing VolBlock info ")
                                                                .append(e.getMessage()).toString()
                                                        ,false
                                                        ,null
                                                        ,e
                                               );
                 strMsg.value = new StringBuilder(sErrFn)
                                    .append("/ConvertByteArrayToVolBlockInfo : ")
                                    .append("Exception occured while preparing VolBlock info ")
                                    .append(e.getMessage()).toString();
                 throw new JPISException(        -6012
                                                ,strMsg.value);
              }

              // Now set the new Volume Block Size

              VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;
              // This stays null until the conversion succeeds, and a failed conversion always
              // throws, so addDocument never receives null here.
              byte[]  inData = null;

              try // Convert VolBlockInfo to Byte Array
              {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);

                // The serialized header has to be exactly VolBlockHeader bytes, because that byte
                // count is what goes back to the store; a different length is rejected with -6001
                // before anything is written.
                if (Array.getLength(inData)!= VolBlockHeader)
                {
                    CPISGeneral.ErrorLog_MT(     3
                                                ,-6001
                                                ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                ,"Recovery info data not build properly"
                                                ,false
                                                ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                   .append("/ConvertVolBlockInfoToByteArray : ")
                                   .append("Recovery info data not build properly")
                                   .toString();
                    throw new JPISException(-6001, strMsg.value);
                }
              }
              catch (IOException ISExcep)
              {
                CPISGeneral.ErrorLog_MT(     3
                                            ,-6012
                                            ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                            ,new StringBuilder(
                                             "Exception occured while preparing Recovery info data ")
                                             .append(ISExcep.getMessage()).toString()
                                            ,false
                                            ,null
                                            ,ISExcep
                                       );
                strMsg.value = new StringBuilder(sErrFn)
                                   .append("/ConvertVolBlockInfoToByteArray : ")
                                   .append("Exception occured while preparing Recovery info data ")
                                   .append(ISExcep.getMessage()).toString();
                throw new JPISException(-6012, strMsg.value);
              }



    // The updated header is stored under the key it was fetched with, and no separate image file
    // name is given.
    String   strDestDocHeaderFileName =  strCommon;
    String   strDestDocImageFileName  =  null;

       client.addDocument(  (String)null
                               ,SiteId
                               ,inData
                               ,strDestDocImageFileName
                               ,strDestDocHeaderFileName
                               ,SMSLabel.value
                               ,CabinetName
                               ,JtsIsrvr
                               ,VolumeId
                               ,0
                               ,0
                               ,-1
    );



            } else {


            // The read attributes cover bytes 0 to VolBlockHeader of the file, so only the header
            // region is read, and later written, and never the block contents.
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            /*File attributes for reading the header*/
            SMSFile.SetAllAttributes(   SMSFilePath.value
                                    ,SMSLabel.value
                                    ,196609
                                    ,0
                                    ,VolBlockHeader
                            );

            /*Version 2.0 volume blocks are left unchanged*/
            if (!Version.trim().equals("2.0"))
            {
                // The buffer size matches the length given to SetAllAttributes, so ReadFile fills
                // exactly one header.
                byte  outData[] = new byte[VolBlockHeader];

                /*Read the data of the file*/
                int SMSStat = handleToSMS.ReadFile(SMSFile,outData);
                // Any nonzero SMS status stops the call before parsing, and that status is passed
                // on as the exception code with the SMS error text.
                if (SMSStat != 0)
                {
                  CPISGeneral.ErrorLog_MT(         1
                                                ,SMSStat
                                                ,sErrFn + "/ReadFile"
                                                ,handleToSMS.m_errStr
                                                ,false
                                                ,null
                                         );
                  strMsg.value = new StringBuilder(    sErrFn)
                                 .append(": ").append(handleToSMS.m_errStr)
                                 .toString();
                  throw new JPISException(SMSStat, strMsg.value);
                }

                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                try /*Convert Byte Array to VolBlockInfo*/
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(  outData
                                                               ,VolBlkInfo
                                                               ,Version
                                                              );
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(     3
                                                ,-6012
                                                ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                ,new StringBuilder(
                                                 "Exception occured while preparing VolBlock info ")
                                                 .append(e.getMessage()).toString()
                                                ,false
                                                ,null
                                                ,e
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                     .append("/ConvertByteArrayToVolBlockInfo: ")
                                     .append("Exception occured while preparing VolBlock info ")
                                     .append(e.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                /* Now set the new Volume Block Size */
                VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;

                /*File attributes for writing the header back*/
                SMSFile.SetAllAttributes(    SMSFilePath.value
                                            ,SMSLabel.value
                                            ,196610
                                            ,0
                                            ,VolBlockHeader
                                        );

                byte[]  inData = null;

                try /* Convert VolBlockInfo to Byte Array*/
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(   VolBlkInfo
                                                                          ,Version
                                                                       );

                    // The length is checked before WriteFile so that a wrongly sized buffer never
                    // reaches the file.
                    if (Array.getLength(inData)!= VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(     3
                                                    ,-6001
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,"Recovery info data not build properly"
                                                    ,false
                                                    ,null
                                               );
                        strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray :")
                                           .append("Recovery info data not build properly")
                                           .toString();
                        throw new JPISException(-6001, strMsg.value);
                    }
                }
                catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(     3
                                                ,-6012
                                                ,sErrFn
                                                ,"Exception occured while preparing Recovery info data"
                                                ,false
                                                ,null
                                                ,ISExcep
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                       .append(" :Exception occured while preparing Recovery info data")
                                       .toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                // This write is the only step that changes storage. Every earlier failure leaves
                // the file as it was.
                SMSStat = handleToSMS.WriteFile(SMSFile,inData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(     1
                                                ,SMSStat
                                                ,sErrFn + "/WriteFile"
                                                ,handleToSMS.m_errStr
                                                ,false
                                                ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                       .append("/WriteFile ")
                                       .append(handleToSMS.m_errStr).toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }


            }

          }


      }
      catch (Exception e)
      {
         int JtsCode = -1000;
         CPISGeneral.ErrorLog_MT(    -1000
                                    ,JtsCode
                                    ,"ISChangeVolBlockSize_MT/Exception"
                                    ,e.getMessage()
                                    ,false
                                    ,null
                                    ,e
                                );
         strMsg.value = new StringBuilder("ISChangeVolBlockSize_MT/Exception : ")
                                .append(e.getMessage()).toString();
         throw new JPISException(JtsCode, strMsg.value);
       }
       catch (Error er)
      {
          int JtsCode = -1000;
          CPISGeneral.ErrorLog_MT(     -1000
                                      ,JtsCode
                                      ,"ISChangeVolBlockSize_MT/Error"
                                      ,er.getMessage()
                                      ,false
                                      ,null
                                      ,er
                                 );
          strMsg.value = new StringBuilder("ISChangeVolBlockSize_MT/Error : ")
                                   .append(er.getMessage()).toString();
          throw new JPISException(JtsCode, strMsg.value);
       }
}


// Function to change replicate type
protected static void ISChangeReplicateType_MT(   short                 VolumeId
                                                 ,int                   VolBlockId
                                                 ,short                 SiteId
                                                 ,String                VolBlockPath
                                                 ,String                SiteAddress
                                                 ,short                 PortId
                                                 ,char                  NewReplicateType
                                                 ,CSMSRqstr             handleToSMS
                                                 ,String                Version
) throws JPISException
{
    JPDBString                  ImgFileName = new JPDBString();
    JPDBString                  strMsg      = new JPDBString();
    String 				        sErrFn      = "ISChangeReplicateType_MT";

    try
    {
            /*Build the Volume block image file name*/
            if (!CPISGeneral.BuildImageFileName( VolumeId
                                                ,VolBlockId
                                                ,SiteId
                                                ,(short) 0
                                                ,(short) 0
                                                ,Version
                                                ,ImgFileName
                                       ))
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Conversion failed while building Image File name"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Conversion failed while building Image File name";
                throw new JPISException(-6001, strMsg.value);
            }


            /*Get SMS Label and FilePath*/
            JPDBString SMSLabel    = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Invalid SMS label length"
                                                ,false
                                                ,null
                                        );
                strMsg.value = sErrFn + ": Invalid SMS label length";
                throw new JPISException(-6001, strMsg.value);
            }

            short   VolBlockHeader  = 0;
            /*Get the size of the Volume Block Header*/

            if(Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else
            if ( Version.trim().equals("3.5") || Version.trim().equals("4.0") )
            {
               VolBlockHeader  =  433;
            }



            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            CSMSFileStruct SMSFile = new CSMSFileStruct();

            /*File attributes for reading the header*/
            SMSFile.SetAllAttributes(   SMSFilePath.value
                                        ,SMSLabel.value
                                        ,196609
                                        ,0
                                        ,VolBlockHeader
                                    );

            /*Version 2.0 volume blocks are left unchanged*/
            if (!Version.trim().equals("2.0"))
            {
                byte  outData[] = new byte[VolBlockHeader];

                /*Read the data of the file*/
                int SMSStat = handleToSMS.ReadFile(SMSFile,outData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/ReadFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(    sErrFn)
                                     .append("/ReadFile: ")
                                     .append(handleToSMS.m_errStr)
                                     .toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                try /*Convert Byte Array to VolBlockInfo*/
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(                outData
                                                                                ,VolBlkInfo
                                                                                ,Version
                                                              );
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing VolBlock info ")
                                                    .append(e.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,e
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertByteArrayToVolBlockInfo: ")
                                           .append("Exception occured while preparing VolBlock info ")
                                           .append(e.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                /*Now set the new Replicate Type*/
                VolBlkInfo.m_cReplicateType = NewReplicateType;

                /*File attributes for writing the header back*/
                SMSFile.SetAllAttributes(   SMSFilePath.value
                                            ,SMSLabel.value
                                            ,196610
                                            ,0
                                            ,VolBlockHeader
                                        );


                byte[]  inData = null;

                try /*Convert VolBlockInfo to Byte Array*/
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(   VolBlkInfo
                                                                          ,Version
                                                                       );
                    // A serialized header whose size differs from VolBlockHeader is never written;
                    // the method fails with -6001.
                    if (Array.getLength(inData)!= VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(     3
                                                    ,-6001
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,"Recovery info data not build properly"
                                                    ,false
                                                    ,null
                                               );
                        strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Recovery info data not build properly")
                                           .toString();
                        throw new JPISException(-6001, strMsg.value);
                    }
                }
                catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing recovery info data ")
                                                     .append(ISExcep.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,ISExcep
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Exception occured while preparing recovery info data ")
                                           .append(ISExcep.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                // The write-back uses the same path, label, offset and length as the read, so it
                // overwrites just the header bytes.
                SMSStat = handleToSMS.WriteFile(SMSFile,inData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/WriteFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                   .append("/WriteFile : ")
                                   .append(handleToSMS.m_errStr).toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

            }

        }
        catch (Exception e)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Exception"
                                            ,e.getMessage()
                                            ,false
                                            ,null
                                            ,e
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Exception : ")
                                  .append(e.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
        catch (Error er)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Error"
                                            ,er.getMessage()
                                            ,false
                                            ,null
                                            ,er
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Error : ")
                                  .append(er.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
}


// Function to change replicate type
protected static void ISChangeReplicateType_MT(   short                  VolumeId
                                                 ,int                    VolBlockId
                                                 ,short                  SiteId
                                                 ,String                 VolBlockPath
                                                 ,String                 SiteAddress
                                                 ,short                  PortId
                                                 ,char                   NewReplicateType
                                                 ,CSMSRqstr              handleToSMS
                                                 ,String                 Version
                                                 ,String                 CabinetName
                                                 ,short                  SMSType
                                                 ,JtsImgSrvr             JtsIsrvr
) throws JPISException
{
    JPDBString                  ImgFileName = new JPDBString();
    JPDBString                  strMsg      = new JPDBString();
    String 				        sErrFn      = "ISChangeReplicateType_MT";

    try
    {
            /*Build the Volume block image file name*/
            if (!CPISGeneral.BuildImageFileName( VolumeId
                                                ,VolBlockId
                                                ,SiteId
                                                ,(short) 0
                                                ,(short) 0
                                                ,Version
                                                ,ImgFileName
                                       ))
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Conversion failed while building Image File name"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Conversion failed while building Image File name";
                throw new JPISException(-6001, strMsg.value);
            }


            /*Get SMS Label and FilePath*/
            JPDBString SMSLabel    = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Invalid SMS label length"
                                                ,false
                                                ,null
                                        );
                strMsg.value = sErrFn + ": Invalid SMS label length";
                throw new JPISException(-6001, strMsg.value);
            }

            short   VolBlockHeader  = 0;
            /*Get the size of the Volume Block Header*/

            if(Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else
            if ( Version.trim().equals("3.5") || Version.trim().equals("4.0") )
            {
               VolBlockHeader  =  433;
            }



            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

  // Storage types 2 and 3 are not updated here
  if( !(SMSType == 2 || SMSType == 3 ) ) {

            CSMSFileStruct SMSFile = new CSMSFileStruct();

            /*File attributes for reading the header*/
            SMSFile.SetAllAttributes(   SMSFilePath.value
                                        ,SMSLabel.value
                                        ,196609
                                        ,0
                                        ,VolBlockHeader
                                    );

            /*Version 2.0 volume blocks are left unchanged*/
            if (!Version.trim().equals("2.0"))
            {
                byte  outData[] = new byte[VolBlockHeader];

                /*Read the data of the file*/
                int SMSStat = handleToSMS.ReadFile(SMSFile,outData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/ReadFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(    sErrFn)
                                     .append("/ReadFile: ")
                                     .append(handleToSMS.m_errStr)
                                     .toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                try /*Convert Byte Array to VolBlockInfo*/
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(                outData
                                                                                ,VolBlkInfo
                                                                                ,Version
                                                              );
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing VolBlock info ")
                                                    .append(e.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,e
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertByteArrayToVolBlockInfo: ")
                                           .append("Exception occured while preparing VolBlock info ")
                                           .append(e.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                /*Now set the new Replicate Type*/
                VolBlkInfo.m_cReplicateType = NewReplicateType;

                /*File attributes for writing the header back*/
                SMSFile.SetAllAttributes(   SMSFilePath.value
                                            ,SMSLabel.value
                                            ,196610
                                            ,0
                                            ,VolBlockHeader
                                        );


                byte[]  inData = null;

                try /*Convert VolBlockInfo to Byte Array*/
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(   VolBlkInfo
                                                                          ,Version
                                                                       );
                    // The length check keeps a header whose size does not match the layout for
                    // this Version from being written.
                    if (Array.getLength(inData)!= VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(     3
                                                    ,-6001
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,"Recovery info data not build properly"
                                                    ,false
                                                    ,null
                                               );
                        strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Recovery info data not build properly")
                                           .toString();
                        throw new JPISException(-6001, strMsg.value);
                    }
                }
                catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing recovery info data ")
                                                     .append(ISExcep.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,ISExcep
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Exception occured while preparing recovery info data ")
                                           .append(ISExcep.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                // No file content is modified before this point, so a failure in any earlier step
                // leaves the stored header unchanged.
                SMSStat = handleToSMS.WriteFile(SMSFile,inData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/WriteFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                   .append("/WriteFile : ")
                                   .append(handleToSMS.m_errStr).toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

            }
  }
        }
        catch (Exception e)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Exception"
                                            ,e.getMessage()
                                            ,false
                                            ,null
                                            ,e
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Exception : ")
                                  .append(e.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
        catch (Error er)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Error"
                                            ,er.getMessage()
                                            ,false
                                            ,null
                                            ,er
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Error : ")
                                  .append(er.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
}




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
