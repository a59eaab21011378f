package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static volume maintenance operations. Each checks its arguments, the Transaction Server
 * connection and SMS before doing any work, and reports failure by logging and throwing
 * CImageServer.oExcep.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	/**
	 * Compacts each block of a volume whose id is below a block created for this run. LockBy and
	 * ProcId are output holders passed down to each block.
	 */
	protected static void CompactVolume(String cabinetName,short VolumeId,short SiteId,int UserId,
			JPDBInteger LockBy,JPDBShort ProcId) throws JPISException
	{
		boolean VolumeReplicaExists = false;
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		if ( LockBy == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( ProcId == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"CompactVolume","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"CompactVolume","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		//New block that receives the compacted documents
		JPDBInteger oNewVolBlkId = new JPDBInteger();
		// Must run before the block list is read, since the id it returns is the cut-off used in
		// the loop below.
		CreateVolBlock(cabinetName,VolumeId,SiteId,oNewVolBlkId);

		JPDBInteger oSQLStat = new JPDBInteger();
		Vector vVolBlkList = new Vector();
		JPDBInteger oNoOfBlocks = new JPDBInteger();
		// From here the block list and each block compaction use the volume's SiteId; the client
		// site read above only has to be positive for the call to go on.
		ClientSite = SiteId;

		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName,VolumeId,ClientSite,
				oNoOfBlocks,oSQLStat,vVolBlkList);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
						"CompactVolume",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
						"CompactVolume",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// The loop below takes oNoOfBlocks entries from the enumeration, so a shorter vector would
		// make nextElement throw.
		if ( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog(5,-6002,
						"CompactVolume","Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}

		int BlocksNotCompacted = 0;
		Enumeration enumBlkList = vVolBlkList.elements();
		for ( int i = 0; i < oNoOfBlocks.value; i++ )
		{
			// The element must be a JPDBISIdPath at run time; the cast through Object only
			// satisfies the compiler, and any other type throws ClassCastException.
			JPDBFragment fragment = (JPDBFragment) enumBlkList.nextElement();
			//Only blocks older than the newly created one are compacted
			if ( ((JPDBISIdPath) (Object) fragment).m_nId < oNewVolBlkId.value )
			{
				try
				{
					CompactVolumeBlock(cabinetName,VolumeId,((JPDBISIdPath) (Object) fragment).m_nId,
						ClientSite,UserId,LockBy,ProcId);
				}
				catch(JPISException ISExcep)
				{
					// Error 60012 skips this block and the loop goes on. Any other error ends the
					// whole call, and blocks already compacted stay compacted.
					if ( ISExcep.m_nError != 60012 )
						throw ISExcep;
					BlocksNotCompacted++;
				}
			}
		}
		// Only blocks that raised 60012 are counted; blocks passed over by the id test are not.
		// With 4 blocks listed and all 4 raising 60012, the call fails with -6008.
		if ( BlocksNotCompacted == oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog(3,-6008,
						"CompactVolume","Volume is already compacted");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Steps run in a fixed order: fetch the report, write the compacted image, record it with the
	 * Transaction Server, then delete the old image.
	 */
	public static void CompactVolumeBlock(String cabinetName,short VolumeId,int VolBlockId,
							   	   short SiteId,int UserId,JPDBInteger LockBy, 
							   	   JPDBShort ProcId) throws JPISException
	{
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		// Block id 0 is accepted, unlike volume and site ids, which must be positive.
		if ( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid VolBlockId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"CompactVolumeBlock","Invalid Site specified");	
			throw CImageServer.oExcep;
		}
		if ( LockBy == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( ProcId == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"CompactVolumeBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		Vector vDocList = new Vector();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oTotalDocs = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger(); 
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		JPDBString Version = new JPDBString();
		JPDBShort OldVolumeId = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();  

		try
		{
			CImageServer.JtsIsrvr.NGOISGetCompactionReport(cabinetName,VolumeId,SiteId,
				VolBlockId,UserId,(short) 2,
				oVolBlockPath,oTotalDocs,oSiteAddress,oPortId,Version,OldVolumeId,DiskId,
				DocHeader,VolBlockHeader,oSQLStat,vDocList,LockBy,ProcId);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
						"CompactVolumeBlock",oSQLStat.errorMsg); 
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"CompactVolumeBlock",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// The array below is sized from oTotalDocs, so a mismatch would make copyInto fail or
		// leave null slots. Zero documents gives an empty array.
		if ( oTotalDocs.value != vDocList.size() )
		{
			CPISGeneral.ErrorLog(5,-6002,
						"CompactVolumeBlock","Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}

		JPDBISDoc[] arrISDoc = new JPDBISDoc[oTotalDocs.value];

		vDocList.copyInto(arrISDoc);

		JPDBString ImgFileName = new JPDBString();
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSPath = new JPDBString();

		CPISIOInterface gen = new CPISIOInterface(); 
		// From here on, every exit path frees this handle exactly once, including after a failed
		// cleanup delete.
		CSMSRqstr handleToSMS = gen.GetSMSHandle(SiteId,oSiteAddress.value,oPortId.value);

		//Report generated.. Now Compact the Volume block
		try
		{
			CPISIOInterface.ISCompactVolumeBlock(VolumeId,SiteId,VolBlockId,
				oVolBlockPath.value,arrISDoc,handleToSMS,ImgFileName,SMSLabel,
				SMSPath,DocHeader.value,VolBlockHeader.value,OldVolumeId.value,
				DiskId.value,Version.value);	
		}
		catch(JPISException ISExcep)
		{
			gen.FreeSMSHandle(handleToSMS);
			throw ISExcep;
		}
	
		//Record the compaction with the Transaction Server; on failure drop the temporary image
		oSQLStat = new JPDBInteger();
		// oSQLStat was renewed just above, so no status from the report call carries over into
		// this check.
		try
		{
			CImageServer.JtsIsrvr.NGOISCompactVolumeBlock(cabinetName,VolumeId,SiteId,VolBlockId,
					UserId,(short) 2,oSQLStat,LockBy,ProcId);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"CompactVolumeBlock",oSQLStat.errorMsg); 
				// If removing the temporary image fails, that exception replaces the server error,
				// but the handle is still freed first.
				try
				{
					CPISIOInterface.ISDeleteImgFile(SMSLabel.value,SMSPath.value,
						ImgFileName.value,'T',handleToSMS);	
				}
				catch(JPISException ISExcep)
				{
					gen.FreeSMSHandle(handleToSMS);
					throw ISExcep;
				}
				gen.FreeSMSHandle(handleToSMS);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"CompactVolumeBlock",Excep.errorMsg);
			try
			{
				CPISIOInterface.ISDeleteImgFile(SMSLabel.value,SMSPath.value,ImgFileName.value,
					'T',handleToSMS);		
			}
			catch(JPISException ISExcep)
			{
				gen.FreeSMSHandle(handleToSMS);
				throw ISExcep;
			}
			gen.FreeSMSHandle(handleToSMS);
			throw CImageServer.oExcep;
		}
		//Compaction Success , delete the old file 

		try
		{
			// The old image is removed only after the Transaction Server has recorded the
			// compaction, so every earlier failure leaves the original file in place.
			CPISIOInterface.ISDeleteImgFile(SMSLabel.value,SMSPath.value,ImgFileName.value,
							'O',handleToSMS);		
		}
		catch(JPISException ISExcep)
		{
			gen.FreeSMSHandle(handleToSMS);
			throw ISExcep;
		}
		gen.FreeSMSHandle(handleToSMS);
	} 

	/**
	 * Moves one volume block to a new SMS path: copy, record with the Transaction Server, then
	 * delete the old copy.
	 */
	protected static void MoveVolBlock(String cabinetName,short VolumeId,int VolBlockId,
			short SiteId,String NewVolBlockPath,int UserId,JPDBInteger LockBy,
			JPDBShort ProcId) throws JPISException
	{
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if ( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid VolBlockId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid SiteId specified");	
			throw CImageServer.oExcep;
		}
		// The path must begin with "SMS:" in any case and be 5 to 35 characters long; "SMS:" alone
		// (4) fails. The length tests must stay before substring, which would throw on shorter
		// input.
		if ( ( NewVolBlockPath == null ) || ( NewVolBlockPath.length() > 35 ) || 
			( NewVolBlockPath.length() <= 4 ) || 
			( NewVolBlockPath.substring(0,4).equalsIgnoreCase("SMS:") != true ) )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid NewVolBlockPath specified");
			throw CImageServer.oExcep;
		}
		if ( LockBy == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( ProcId == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"MoveVolBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// Only validated here; the calls below are made with SiteId.
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"MoveVolBlock","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oOldVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort(); 
		JPDBInteger oTotalDocs = new JPDBInteger();
		JPDBString Version = new JPDBString();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();
		Vector vDocList = new Vector();

		//Get Move Info
		try
		{
			CImageServer.JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName,VolumeId,SiteId,
				VolBlockId,UserId,(short) 3,oOldVolBlockPath,oSiteAddress,oPortId,
				Version,VolBlockHeader,DiskId,OldVolumeId,oSQLStat,LockBy,ProcId,
				oTotalDocs,vDocList);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"MoveVolBlock",oSQLStat.errorMsg); 
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"MoveVolBlock",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// Paths are compared ignoring case, so "sms:x" and "SMS:X" count as the same location.
		if ( oOldVolBlockPath.value.equalsIgnoreCase(NewVolBlockPath) == true )
		{
			CPISGeneral.ErrorLog(3,-6010,
						"MoveVolBlock","Same VolBlock path specified");
			throw CImageServer.oExcep;	
		}

		try
		{
			// The block is copied to the new path first. The old copy is deleted only after the
			// Transaction Server records the move, and a refusal deletes the new copy instead.
			CPISIOInterface.ISMoveVolBlock(VolumeId,SiteId,VolBlockId,oOldVolBlockPath.value,
				NewVolBlockPath,oSiteAddress.value,oPortId.value,VolBlockHeader.value,
				DiskId.value,OldVolumeId.value,Version.value);
		}
		catch(JPISException ISExcep)
		{
			throw ISExcep;
		}

		try
		{
			CImageServer.JtsIsrvr.NGOISMoveVolumeBlock(cabinetName,VolumeId,SiteId,VolBlockId,
					UserId,(short) 3,NewVolBlockPath,oSQLStat,LockBy,ProcId);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"MoveVolBlock",oSQLStat.errorMsg); 
				try
				{
					CPISIOInterface.ISDeleteVolBlock(VolumeId,SiteId,VolBlockId,
						NewVolBlockPath,oSiteAddress.value,oPortId.value,
						OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw ISExcep;
				}
				throw CImageServer.oExcep;
			}
//Moving Successful shall delete the Old VolBlock
			try
			{
				// Runs only after the move was recorded. A failure here propagates as
				// JPISException past the JtsException handler below and leaves the old block on
				// disk.
				CPISIOInterface.ISDeleteVolBlock(VolumeId,SiteId,VolBlockId,oOldVolBlockPath.value,
					oSiteAddress.value,oPortId.value,OldVolumeId.value,DiskId.value,Version.value);
			}
			catch(JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"MoveVolBlock",Excep.errorMsg);
			try
			{
				CPISIOInterface.ISDeleteVolBlock(VolumeId,SiteId,VolBlockId,
							NewVolBlockPath,oSiteAddress.value,oPortId.value,
							OldVolumeId.value,DiskId.value,Version.value);
			}
			catch(JPISException ISExcep)
			{
				throw ISExcep;
			}
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Sets a new default volume path and creates a block at that path on the remote site, under
	 * the id the Transaction Server returns.
	 */
	protected static void ChangeDefVolumePath(String cabinetName,short VolumeId,short SiteId,
				String NewDefVolumePath) throws JPISException
	{
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid VolBlockId specified");
			throw CImageServer.oExcep;
		}
		// Same path rule as MoveVolBlock: "SMS:" prefix, 5 to 35 characters.
		if ( ( NewDefVolumePath == null ) || ( NewDefVolumePath.length() > 35 ) ||
			( NewDefVolumePath.length() <= 4 ) || 
			( NewDefVolumePath.substring(0,4).equalsIgnoreCase("SMS:") != true ) )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid Path specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"ChangeDefVolumePath","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"ChangeDefVolumePath","Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort()  ;
		JPDBInteger oNewBlockId=new JPDBInteger();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAddress = new JPDBString(); 
		JPDBShort oPortId = new JPDBShort(); 
		JPDBShort oHomeSite = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName,VolumeId,SiteId,
				NewDefVolumePath,oVolumeName,oVolBlockSize,oReplicateType,oNewBlockId,
				oSiteAddress,oPortId,oHomeSite,oSQLStat);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"ChangeDefVolumePath",oSQLStat.errorMsg); 
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"ChangeDefVolumePath",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
		oBlkRecInfo.m_sHomeSite = oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath ;
		oBlkRecInfo.m_strVolumeName = oVolumeName.value ;
		oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value ;
		oBlkRecInfo.m_cReplicateType = oReplicateType.value ;
		// The new block is created at the new default path, so both fields take the same value.
		oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath ;

		// Fixed version string, not read from the server, unlike compaction and move, which pass
		// the Version the Transaction Server returns.
		String Version = "4.0";

		try
		{
			CPISIOInterface.ISCreateRemoteVolBlock(VolumeId,SiteId,oBlkRecInfo,oSiteAddress.value,
				oPortId.value,oNewBlockId.value,Version);
		}
		catch(JPISException ISExcep)
		{
			try
			{
				// Removes the block record the Transaction Server created above, since the remote
				// block could not be made.
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,SiteId,
					oNewBlockId.value,oSQLStat);
				if ( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog(2,oSQLStat.value,
					"ChangeDefVolumePath -> Fatal Error : SQLDeleteCreatedVolBlock failed",
					oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode,
					"ChangeDefVolumePath->SQLDeleteCreateVolBlock Fatal Error",
					Excep.errorMsg);
				throw CImageServer.oExcep;
			}
		}
	}
}
