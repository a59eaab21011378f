package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReturnValue;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Replicates one volume block's documents to a replica site and then refreshes the cached
 * volume-to-site map. Every failure throws the shared CImageServer.oExcep, except
 * ISCreateRemoteVolBlock, whose own exception is rethrown.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	//===========================================================================
	// Replicates a single volume block to the specified site.
	//===========================================================================
	public static void ReplicateVolumeBlock(String cabinetName, short VolumeId, short ReplicaSite, int VolBlockId, int UserId, JPDBInteger LockBy, JPDBShort ProcId) throws JPISException
	{
		CSMSRqstr			hRemoteSMS			=	null;	// Handle to Replicate SMS
		Vector				vSitesList			=	null;	// Vector to get Site addresses
		Vector				vDocIndex			=	new Vector();	// Gives the vector of Document indexes
		JPDBShort			CreateVolBlock		=	new JPDBShort();	// Indicates whether this VolBlock is new

		// Validate the input parameters
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}

		// VolumeId and ReplicaSite must be positive, but VolBlockId may be zero.
		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}

		if(ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}

		if(VolBlockId < 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid Volume BlockId specified");
			throw CImageServer.oExcep;
		}

		// LockBy and ProcId are output parameters that NGOISReplicateVolBlock fills, so they
		// cannot be null.
		if(LockBy == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}

		if(ProcId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}

		// Check if the connection to the TServer is present or not
		if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3, -6003, "ReplicateVolumeBlock", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		// Get the ClientSite for this session
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ReplicateVolumeBlock", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// Validate the SMS
		if(CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;

		// Declare all the outparameters necessary for the Jts call
		// Some of these parameters are not further used
		JPDBInteger			oSQLStat			=	new JPDBInteger();		// For Storing the SQL Status 
		JPDBString			oVolumeName			=	new JPDBString();		// For storing Volume Name to be replicated
		JPDBShort			oVolBlockSize		=	new JPDBShort();		// For Storing Size for a VolBlock
		JPDBChar			oReplicateType		=	new JPDBChar();			// For Storing whether Linear or Circular
		JPDBInteger			oNewVolBlockId		=	new JPDBInteger();		// For storing New volBlock id if current one is full
		JPDBInteger			oDocsReplicated		=	new JPDBInteger();		// Specifies how many docs have been replicated	
		JPDBInteger			oNoOfDocsToReplicate=	new JPDBInteger();		// Specifies the total num of docs to be replicated
		JPDBString			oReplicatePath		=	new JPDBString();		// Gives the Volume path where this Volume block is supposed to be created
		JPDBString			oRepSiteAdd			=	new JPDBString();		// Specifies the Site Address of the Site where this block is to be replicated
		JPDBShort			oRepPortId			=	new JPDBShort();		// PortId of SiteAddress given by oRepSiteAdd
		JPDBShort			oHomeSite			=	new JPDBShort();		// Holds HomsSite of the Volume being replicated
		JPDBString			oSiteName			=	new JPDBString();		// Holds SiteName to which this document is replicated
		JPDBString			oSAddr				=	new JPDBString();		// Holds SiteAddressName, not used in this function
		JPDBInteger			oReplaceFrag		=	new JPDBInteger();		// Holds FragId to be replaced by identified block, not used here
		JPDBInteger			NoOfSitesFnd		=	new JPDBInteger();		// Holds NoOfSites found for this volume while about to replicate this block

		// Initialize the replication flag
		CImageServer.oClientSite.setReplicationFlag(false);

		// See if replication is on or off
		try
		{
			// Open the log
			String LogPath = CImageServer.RepLog;
			// An empty RepLog path turns replication logging off for this call.
			if(LogPath.length() > 0)
			{
				File repLogFile = new File(LogPath);
				CImageServer.oClientSite.setRandomAccessFile(repLogFile);
				CImageServer.oClientSite.setReplicationFlag(true);

			}
			else
			{
				CImageServer.oClientSite.setReplicationFlag(false);
			}
		}
		catch(IOException excep)
		{
			// A log that cannot be opened is not fatal. The error is recorded, logging is turned
			// off and replication goes on.
			String	jMess = excep.getMessage();
			CImageServer.oExcep = new JPISException(-6012);
			CImageServer.oRetVal = new JPISReturnValue(4, -6012, "ReplicateVolumeBlock", jMess);
			CImageServer.oClientSite.setReplicationFlag(false);
			CPISGeneral.ErrorLog(4, -6012, "ReplicateVolumeBlock", "Error: " + jMess);
		}

		vSitesList = new Vector();
		
		// Indicate the beginning of Replication process 
		if(CImageServer.oClientSite.getReplicationFlag() == true)
		{
			String RepSiteAddress = null;			// For holding the replication site address
			String HomeSiteAddress = null;			// For holding the HomeSite address
			// Check the current Site on which the VB was present
			// Get the information about all sites for this cabinet
			// Note that some of the out parameters will not be used
			try
			{
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, vSitesList);

				// See if an error occured
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolumeBlock/NGOISGetSitesList", "Error: " + oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
				JPDBISAddress SitesInfo = null;
				// The loop is bounded by NoOfSitesFnd, not by the vector size, so the vector must
				// hold at least that many entries. If no entry matches, the address stays null and
				// the log prints "null".
				for(int count=0; count < NoOfSitesFnd.value; count++)
				{
					SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);
					if(SitesInfo.m_nId == ReplicaSite)
					{
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					}
					if(SitesInfo.m_nId == oHomeSite.value)
					{
						HomeSiteAddress = new String(SitesInfo.m_strAddress);
					}
				}
			}
			catch(JtsException Excep)
			{
				int	JtsCode = Excep.getErrorCode();			
				CPISGeneral.ErrorLog(5, JtsCode, "ReplicateVolumeBlock/NGOISGetSitesList", Excep.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			// Get the current system time
			GregorianCalendar rightNow = new GregorianCalendar();
			// HH is the 24-hour field, so the "a" marker comes after a 24-hour time.
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			// Write the information
			CPISGeneral.ReplicationLog("Replication started on Cabinet: " + cabinetName + " at " + dateString + " for Volume " + VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")");
			CPISGeneral.ReplicationLog("Volume's Home Site is " + HomeSiteAddress);
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");
		}

		// Create the fragment information for the VolBlock being replicated
		JPDBFragment	VolBlockInfo	=	new JPDBFragment();
		// This version string is passed only to ISCreateRemoteVolBlock when a new block is
		// created.
		String Version = "4.0";
		VolBlockInfo.m_nId = VolBlockId;

		// All the attributes of the VolBlock will be filled by the Server routine
		try
		{
			// The call fills the block details, the document index list, the remote address and
			// port, the home site, LockBy, ProcId and CreateVolBlock.
			CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName, VolumeId, VolBlockInfo.m_nId, ReplicaSite, UserId, (short)1, oVolumeName, oVolBlockSize, oReplicateType, oNewVolBlockId, oDocsReplicated, oNoOfDocsToReplicate, oReplicatePath, oRepSiteAdd, oRepPortId, oHomeSite, oSQLStat, vDocIndex, LockBy, ProcId, CreateVolBlock);

			// Check the sql status
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolumeBlock/NGOISReplicateVolBlock", oSQLStat.errorMsg);
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int	JtsCode = Excep.getErrorCode();			
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateVolumeBlock/NGOISReplicateVolBlock", Excep.errorMsg);
			CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		// Here we know that a proper Volume Block has been allocated
		CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value);
		// Verify the vector returned by the routine in Server for correct number of
		// indexes of Blobs
		if(oNoOfDocsToReplicate.value != vDocIndex.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "ReplicateVolumeBlock", "Invalid Vector returned by Transactioon Server");
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		
		// CreateVolBlock is set to 1 if this is new VolumeBlock.
		// So create the volume information for this volume
		if(CreateVolBlock.value == 1)
		{
			// The remote block is created under oNewVolBlockId, not the requested VolBlockId.
			// oReplicatePath is used as both the default volume path and the block path.
			JPISRecoverVolBlock	oRepBlockRecInfo = new JPISRecoverVolBlock();
			oRepBlockRecInfo.m_sHomeSite= oHomeSite.value;
			oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
			oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
			oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
			oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;

			// Now the information has been set, call the routine to create the phy
			// entry for this remote VolBlock entry
			try
			{
				CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, ReplicaSite, oRepBlockRecInfo, oRepSiteAdd.value, oRepPortId.value, oNewVolBlockId.value, Version);
			}
			catch(JPISException ISExcep)
			{
				// The log is closed before rethrowing so the file is not left open on this path.
				CPISGeneral.CloseReplicationLog();
				throw ISExcep;
			}
		}

		// The vector is copied into an array for indexed access in the loops below.
		JPDBInteger[]	arrDocIndex = new JPDBInteger[vDocIndex.size()];
		vDocIndex.copyInto(arrDocIndex);

		// Go on replicating each document
		if(ClientSite != ReplicaSite)
		{
			// Get remote SMS handle
			hRemoteSMS = new CSMSRqstr();
			// The address is trimmed before connecting, and the port is used as returned.
			CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS, oRepSiteAdd.value.trim(), oRepPortId.value);
			for(int i=0; i < vDocIndex.size(); i++)
			{
				JPISIsIndex oIsIndex = new JPISIsIndex();
				oSiteName = new JPDBString();
				oIsIndex.m_sVolumeId = VolumeId;
				oIsIndex.m_nDocIndex = arrDocIndex[i].value;
				try
				{
					CPISDocumentTxn.ReplicateDocumentWithConnection(cabinetName, oIsIndex, ReplicaSite, hRemoteSMS, oSiteName);
				}
				catch(JPISException Excep)
				{
					CPISGeneral.ReplicationLog("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ".");
					CPISGeneral.ReplicationLog(" ");
				}
			}
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		else if(ClientSite == ReplicaSite)
		{
			for(int i=0; i < vDocIndex.size(); i++)
			{
				JPISIsIndex oIsIndex = new JPISIsIndex();
				oSiteName = new JPDBString();
				oIsIndex.m_sVolumeId = VolumeId;
				oIsIndex.m_nDocIndex = arrDocIndex[i].value;
				try
				{
					CPISDocumentTxn.ReplicateDocument(cabinetName, oIsIndex, ReplicaSite, oSiteName);
				}
				catch(JPISException Excep)
				{
					CPISGeneral.ReplicationLog("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ".");
					CPISGeneral.ReplicationLog(" ");
				}
			}
		}

		// Here DOCUMENTS under this VolBlock have been replicated, no more work under this VolBlock
		CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication complete.");
		CPISGeneral.ReplicationLog(" ");
		CPISGeneral.ReplicationLog(" ");

		// See if we need to close the log file
		if(CImageServer.oClientSite.getReplicationFlag() == true)
		{
			// Get the current system time
			GregorianCalendar rightNow = new GregorianCalendar();
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			// Write the information
			CPISGeneral.ReplicationLog("Replication completed at " + dateString);
			// Close the log file
			CPISGeneral.CloseReplicationLog();
		}

		// Here we know that there is a change in the server side for all VolumeSites
		Vector vVolReplicas = new Vector();
		// The server-side site assignments changed, so the volume-to-site map is rebuilt. The
		// replication log is already closed here, so these failures only throw. An exception from
		// this point does not mean the documents were not copied.
		try
		{
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolumeBlock.NGOISGetSitesForAllVolumes", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException JtsExcep)
		{
			int	JtsCode = JtsExcep.getErrorCode();			
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateVolumeBlock.NGOISGetSitesForAllVolumes", JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			// The cached map is cleared when rebuilding fails, so no partly prepared map stays in
			// CImageServer.VolumeSites.
			CImageServer.VolumeSites = null;
			throw excp;
		}
		return;
	}

}
