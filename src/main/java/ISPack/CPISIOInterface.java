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
		else if( Version.trim().equals("3.5") )
			VolBlockHeader	=	433;
			

		//Do write to sms if the version of AM is not 2.0

		if( !Version.trim().equals("2.0") )
		{
			//convert received volume block information to byte array
			try
			{
				byte[] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlockInfo,Version );
  				// The version-based header size must equal the serialized length. For "2.0" this
  				// branch is skipped, and for any version other than "3.0" or "3.5" the header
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
			else if( Version.trim().equals("3.5") )
				VolBlockHeader	=	433;

			//convert received vol block information to byte array and prepare to write
			//to the remote site
			try
			{
				byte[] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( RemoteVolBlockInfo,Version );
  				// The serialized block must be exactly VolBlockHeader bytes, 112 for "3.0" and 433
  				// for "3.5". Any other version leaves the header at 0, so a non-empty array is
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

}
