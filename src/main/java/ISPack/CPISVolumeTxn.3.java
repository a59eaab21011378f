package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains Transaction Service interfacing methods related to Volumes and Volume Blocks.
 */
public class CPISVolumeTxn implements JPISErrors,JPISConstants 

{	
	
	/**
	 * Deletes a volume in this order: validate the inputs, fetch its block list, delete each
	 * block, delete the volume row, then reload the volume site map. Each failure is logged and
	 * then thrown, except storage-side block deletes, which are ignored.
	 */
	protected static void DeleteVolume( String cabinetName, short VolumeId ) throws JPISException
	{
		int i = 0;

		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"DeleteVolume",
									"Invalid cabinetName specified");
			// Validation failures are logged at level 3 with code -6001 and throw the shared
			// exception instance. Server status errors use level 2, and transport exceptions use
			// level 5.
			throw CImageServer.oExcep;
		} // end of if( cabinetName == null )

		// The cabinet name is set before VolumeId is checked, so a call rejected for a bad
		// VolumeId has still changed the current cabinet name.
		JPISCabinetName.setCabinetName(cabinetName);

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"DeleteVolume",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"DeleteVolume",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		// Every transaction call needs a positive client site. A value of 0 or below stops the
		// call before the server is reached.
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"DeleteVolume",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		if( !CPISGeneral.ValidateSMS() )
		{
			// error is logged in the called method.
			throw CImageServer.oExcep;
		} // end of if( !CPISGeneral.ValidateSMS() )

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAdd = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBShort oPortId = new JPDBShort();
		JPDBInteger oNoOfBlocks = new JPDBInteger();
		JPDBISIdPath oISIdPath = new JPDBISIdPath();
		// The server fills this with one JPDBISIdPath per block, which the loop casts back below.
		Vector vVolBlkList = new Vector(); // blank Vector would be sent

		try
		{
			CImageServer.JtsIsrvr.NGOISGetDeleteVolumeInfo(	cabinetName,
															VolumeId,
															oHomeSite,
															oSiteAdd,
															oPortId,
															oNoOfBlocks,
															oSQLStat,
															vVolBlkList );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"DeleteVolume",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"DeleteVolume",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

		// The server must return exactly as many paths as it reports blocks. If it reports 3
		// blocks but the vector holds 2, the loop would run out of elements on its third pass.
		// This check rejects that before any block is deleted.
		if( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog( 5,
									-6002,
									"DeleteVolume",
									"Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( Vector Size )

		Enumeration BlkList = vVolBlkList.elements();

		// Volume Block deletion properties initialisation.
		JPDBString Version = new JPDBString();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		// The loop is bounded by the reported count, not by the enumeration, which is why the size
		// check above matters.
		for( i = 0; i < oNoOfBlocks.value; i++ )
		{
			oISIdPath = (JPDBISIdPath) BlkList.nextElement();

			// Each block gets its own status holder.
			oSQLStat = new JPDBInteger();

			try
			{
				// Version, DiskId and OldVolumeId are output holders that this call fills for the
				// current block. They are reused on every pass and then handed to the storage
				// delete below, so that call must stay after this one.
				CImageServer.JtsIsrvr.NGOISDeleteVolBlock(	cabinetName,
															VolumeId,
															oHomeSite.value,
															oISIdPath.m_nId,
															Version,
															DiskId,
															OldVolumeId,
															oSQLStat );

				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog( 2,
											oSQLStat.value,
											"DeleteVolume",
											oSQLStat.errorMsg );
					throw CImageServer.oExcep;
				} // end of if( oSQLStat.value != 0 )

			} // end of try block
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog( 5,
										JtsCode,
										"DeleteVolume",
										Excep.errorMsg );
				throw CImageServer.oExcep;
			} // end of catch( JtsException Excep )

			try
			{
				// this error will not be handled as data is already deleted from database.
				CPISIOInterface.ISDeleteVolBlock(	VolumeId,
													oHomeSite.value,
													oISIdPath.m_nId,
													oISIdPath.m_strPath,
													oSiteAdd.value,
													oPortId.value,
													OldVolumeId.value,
													DiskId.value,
													Version.value	);
			} // end of try block
			catch( JPISException e )
			{
				// ignored
			} // end of catch( JPISException e )

		} // end of for( i = 0; i < oNoOfBlocks.value; i++ )

		if( i != oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog( 3,
									-6005,
									"DeleteVolume",
									"Volume not deleted completely");
			throw CImageServer.oExcep;
		} // end of if( i != oNoOfBlocks.value )

		// A new status holder for the volume delete, which the site reload below reuses.
		oSQLStat = new JPDBInteger();

		try
		{
			CImageServer.JtsIsrvr.NGOISDeleteVolume(	cabinetName,
														VolumeId,
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"DeleteVolume",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"DeleteVolume",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )



		// Now Load VolumeSites object
		Vector vVolReplicas = new Vector();

		try
		{
			// The volume set has changed, so the sites for all volumes in the cabinet are fetched
			// again to rebuild the shared site map.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes( cabinetName,
												vVolReplicas,
												oSQLStat );
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"DeleteVolume.NGOISGetSitesForAllVolumes",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException JtsExcep )
		{
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"DeleteVolume.NGOISGetSitesForAllVolumes",
									JtsExcep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException JtsExcep )

		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		} // end of try block
		catch( JPISException excp )
		{
			// By this point the volume row is already gone. If rebuilding the site map fails, the
			// cached map is cleared rather than left holding the deleted volume.
			CImageServer.VolumeSites = null;
			throw excp;
		} // end of catch( JPISException excp )

	} // end of DeleteVolume( String cabinetName, short VolumeId )



	// This Function is no longer supported 
	protected static void CompactVolume(	String cabinetName,
											short VolumeId,
											short SiteId )	throws JPISException
	{
			// Always logs and throws a new exception with -6001, whatever the arguments.
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CompactVolume",
									"This call is no longer Supported.");
			throw new JPISException(-6001, "This call is no longer Supported.");
	} // end of CompactVolume()

	
	// This Function is no longer supported 
	public static void CompactVolumeBlock(	String cabinetName,
									short VolumeId,
									int VolBlockId,
									short SiteId )	throws JPISException
	{
		// Always fails with -6001; the arguments are not examined.
		CPISGeneral.ErrorLog( 3,
								-6001,
								"CompactVolumeBlock",
								"This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	} // end of CompactVolumeBlock()

	
	/**
	 * Creates a volume block in the database, then in storage at SiteId. Unlike the four-argument
	 * overload, this one does not check SiteId and keeps the new block id to itself.
	 */
	protected static void CreateVolBlock(	String cabinetName,
											short VolumeId,
											short SiteId )	throws JPISException
	{
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( cabinetName == null )

		JPISCabinetName.setCabinetName(cabinetName);

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"CreateVolBlock",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"CreateVolBlock",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		if( !CPISGeneral.ValidateSMS() )
		{
			// error is logged in the called method.
			throw CImageServer.oExcep;
		} // end of if( !CPISGeneral.ValidateSMS() )

		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		// The new block id exists only inside this method; the four-argument overload writes it
		// into the caller's holder instead.
		JPDBInteger oNewBlockId = new JPDBInteger();
		JPDBChar oReplicateType = new JPDBChar();

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();

		JPDBShort oHomeSite = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISCreateVolBlock(	cabinetName,
														VolumeId,
														SiteId,
														oVolBlockPath,
														oVolumeName,
														oVolBlockSize,
														oReplicateType,
														oNewBlockId,
														oSiteAddress,
														oPortId,
														oHomeSite,
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"CreateVolBlock",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"CreateVolBlock",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

		// Recovery details for the new block are built from the create results. Both the default
		// volume path and the block path take the same returned path.
		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();

		oBlkRecInfo.m_sHomeSite = oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
		oBlkRecInfo.m_strVolumeName = oVolumeName.value;
		oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
		oBlkRecInfo.m_cReplicateType = oReplicateType.value;
		oBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

		String Version = new String( "4.0" );	//new volume Block always starts with version 4.0

		try
		{
			// The storage block is created with the id the database just assigned, so this must
			// follow the create call.
			CPISIOInterface.ISCreateRemoteVolBlock(	VolumeId,
										 			SiteId,
										 			oBlkRecInfo,
										 			oSiteAddress.value,
										 			oPortId.value,
										 			oNewBlockId.value,
										 			Version	);
		} // end of try block
		catch( JPISException ISExcep )
		{
			try
			{	// now Delete this newly created Volblock
				// The storage block could not be created, so the database entry made above is
				// removed using the block id it returned. If this removal fails, it is logged as
				// fatal and thrown.
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(	cabinetName,
																	VolumeId,
																	SiteId,
																	oNewBlockId.value,
																	oSQLStat );

				// oSQLStat is reused from the create call, where it was 0, so a nonzero value here
				// comes from the rollback.
				if( oSQLStat.value != 0 )
				{
					String auxInfo = new String("CreateVolBlock -> Fatal Error : SQLDeleteCreatedVolBlock failed");
					CPISGeneral.ErrorLog( 2,
											oSQLStat.value,
											auxInfo,
											oSQLStat.errorMsg );

					throw CImageServer.oExcep;
				} // end of if( oSQLStat.value != 0 )
			} // end of try block
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog( 5,
										JtsCode,
										"CreateVolBlock->SQLDeleteCreateVolBlock Fatal Error",
										Excep.errorMsg );
				throw CImageServer.oExcep;
			} // end of catch( JtsException Excep )
		} // end of catch( JPISException ISExcep )

	} // end of CreateVolBlock( String cabinetName, short VolumeId, short SiteId )


	// This Function is no longer supported 	
	protected static void MoveVolBlock(	String cabinetName,
                    					short VolumeId,
										int VolBlockId,
										short SiteId,
										String NewVolBlockPath ) throws JPISException
	{
			// Always fails with -6001 without touching the server.
			CPISGeneral.ErrorLog( 3,
									-6001,
									"MoveVolBlock",
									"This call is no longer Supported.");
			throw new JPISException(-6001, "This call is no longer Supported.");
	} // end of MoveVolBlock()

	
	/**
	 * Validates the inputs, then asks the server for a lock on the block. The lock owner and
	 * process come back in LockBy and ForProcId. All three output holders must be non-null. Unlike
	 * the create and delete methods, no SMS validation is done.
	 */
	protected static void LockObject(	String CabinetName,
										short SiteId,
										short VolumeId,
										int VolBlockId,
										int UserId,
										short ProcId,
										JPDBInteger LockBy,
										JPDBShort ForProcId,
										JPDBInteger oSQLStat )	throws JPISException
	{

		if( CabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( CabinetName == null )

		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid SiteId specified");
			throw CImageServer.oExcep;
		}// end of if( SiteId <= 0 )

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// A block id of 0 is accepted here, while VolumeId and SiteId must be positive.
		if( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid VolumeBlockId specified");
			throw CImageServer.oExcep;
		}// end of if( VolBlockId < 0 )

		// Only process ids 1, 2 and 3 are accepted.
		if( (ProcId < 1) || (ProcId > 3) )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Process Id specified");
			throw CImageServer.oExcep;
		}// end of if( (ProcId < 1) || (ProcId > 3) )

		if( oSQLStat == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Output Parameter For oSQLStat:NULL specified");
			throw CImageServer.oExcep;
		}// end of if( oSQLStat == null )

		if( LockBy == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}// end of if( LockBy == null )

		if( ForProcId == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Output Parameter For ForProcId:NULL specified");
			throw CImageServer.oExcep;
		}// end of if( ForProcId == null )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"LockObject",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"LockObject",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		try
		{
			CImageServer.JtsIsrvr.NGOISLockObject(	CabinetName,
													SiteId,
													VolumeId,
													VolBlockId,
													UserId,
													ProcId,
													LockBy,
													ForProcId,
													oSQLStat );

			// A nonzero status is both left in the caller's oSQLStat and thrown.
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"LockObject",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JTSCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JTSCode,
									"LockObject",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

	} // end of LockObject()

	
	/**
	 * Releases a lock taken by LockObject. It applies the same input checks, minus the process and
	 * owner outputs.
	 */
	protected static void UNLockObject(	String CabinetName,
										short SiteId,
										short VolumeId,
										int VolBlockId,
										JPDBInteger oSQLStat )	throws JPISException
	{
		
		if( CabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( CabinetName == null )

		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid SiteId specified");
			throw CImageServer.oExcep;
		} // end of if( SiteId <= 0 )

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// As in LockObject, block id 0 is allowed.
		if( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid VolumeBlockId specified");
			throw CImageServer.oExcep;
		} // end of if( VolBlockId < 0 )

		if( oSQLStat == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid Output Parameter For oSQLStat:NULL specified");
			throw CImageServer.oExcep;
		} // end of if( oSQLStat == null )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"UNLockObject",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"UNLockObject",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		try
		{
			CImageServer.JtsIsrvr.NGOISUNLockObject(	CabinetName,
														SiteId,
														VolumeId,
														VolBlockId,
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"UNLockObject",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JTSCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JTSCode,
									"UNLockObject",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

	} // end of UNLockObject( String CabinetName, short SiteId, short VolumeId, int VolBlockId, JPDBInteger oSQLStat )

	
	/**
	 * Same steps as the three-argument overload, but it rejects SiteId <= 0, requires a non-null
	 * oNewBlockId and returns the new block id through it. It does not set the current cabinet
	 * name.
	 */
	protected static void CreateVolBlock(	String cabinetName,
											short VolumeId,
											short SiteId,
											JPDBInteger oNewBlockId )	throws JPISException
	{
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( cabinetName == null )

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid SiteId specified");
			throw CImageServer.oExcep;
		} // end of if( SiteId <= 0 )

		if( oNewBlockId == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid Output Parameter For oNewBlockId:NULL specified");
			throw CImageServer.oExcep;
		} // end of if( oNewBlockId == null )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"CreateVolBlock",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"CreateVolBlock",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		if( !CPISGeneral.ValidateSMS() )
		{
			// error is logged in the called method.
			throw CImageServer.oExcep;
		} // end of if( !CPISGeneral.ValidateSMS() )

		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();

		JPDBChar oReplicateType = new JPDBChar();

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();

		JPDBShort oHomeSite = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISCreateVolBlock(	cabinetName,
														VolumeId,
														SiteId,
														oVolBlockPath,
														oVolumeName,
														oVolBlockSize,
														oReplicateType,
														oNewBlockId,
														oSiteAddress,
														oPortId,
														oHomeSite,
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"CreateVolBlock",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"CreateVolBlock",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();

		oBlkRecInfo.m_sHomeSite = oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
		oBlkRecInfo.m_strVolumeName = oVolumeName.value;
		oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
		oBlkRecInfo.m_cReplicateType = oReplicateType.value;
		oBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

		String Version = new String( "4.0" );	//new volume Block always starts with version 4.0

		try
		{
			CPISIOInterface.ISCreateRemoteVolBlock(	VolumeId,
										 			SiteId,
										 			oBlkRecInfo,
										 			oSiteAddress.value,
										 			oPortId.value,
										 			oNewBlockId.value,
										 			Version	);
		} // end of try block
		catch( JPISException ISExcep )
		{
			try
			{	// now Delete this newly created Volblock
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(	cabinetName,
																	VolumeId,
																	SiteId,
																	oNewBlockId.value,
																	oSQLStat );

				if( oSQLStat.value != 0 )
				{
					String auxInfo = new String("CreateVolBlock -> Fatal Error : SQLDeleteCreatedVolBlock failed");

					CPISGeneral.ErrorLog( 2,
											oSQLStat.value,
											auxInfo,
											oSQLStat.errorMsg );

					throw CImageServer.oExcep;
				} // end of if( oSQLStat.value != 0 )
			} // end of try block
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog( 5,
										JtsCode,
										"CreateVolBlock->SQLDeleteCreateVolBlock Fatal Error",
										Excep.errorMsg );
				throw CImageServer.oExcep;
			} // end of catch( JtsException Excep )
		} // end of catch( JPISException ISExcep )

	} // end of CreateVolBlock( String cabinetName, short VolumeId, short SiteId, JPDBInteger oNewBlockId )

}
