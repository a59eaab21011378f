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

// Replication of a volume: validates the inputs, fetches the volume's blocks
// and sites, replicates each block and its documents, writes a replication log, and
// finally refreshes the site list for all volumes.
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{

    //replicates a volume to the replica site
    protected static void ReplicateVolume(String cabinetName,short VolumeId,short ReplicaSite, int UserId, JPDBInteger LockBy, JPDBShort ProcId) 
																								throws JPISException
	{
		


		Vector vDocIndex = new Vector();
		CSMSRqstr hRemoteSMS=null;
        Vector vVolBlocksList = null;
        Vector vSitesList = null;
		// These totals span all blocks and are written only to the closing summary of the log.
		int DocumentsReplicated = 0, DocumentsFailed=0;
		JPDBString oSiteName;

		short ClientSite;


		// VolumeId and ReplicaSite must be positive. LockBy and ProcId must be non-null because
		// they are filled in by NGOISReplicateVolBlock for each block.
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}		
		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}	
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (LockBy == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if (ProcId == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		

		if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"ReplicateVolume","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// The client site decides the document path later: a remote site gets one shared SMS
		// connection, while the local site replicates each document directly.
		ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
		    CPISGeneral.ErrorLog(3,-6013,"ReplicateVolume","Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if(CPISGeneral.ValidateSMS() == false) //validate the connection
			throw CImageServer.oExcep;

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oNewVolBlockId = new JPDBInteger();
		JPDBInteger oDocsReplicated = new JPDBInteger();
		JPDBInteger oNoOfDocsToReplicate = new JPDBInteger();
		JPDBString oReplicatePath = new JPDBString();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBShort oHomeSite = new JPDBShort();
		oSiteName = new JPDBString();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger noOfBlocks = new JPDBInteger();
		JPDBInteger NoOfSitesFnd = new JPDBInteger();

		// The flag is reset first so that a log left open by an earlier call is not written to
		// unless a log path is set now.
		CImageServer.oClientSite.setReplicationFlag(false); //Initially it is false

		//check to see if replication log is to be appended
		try
		{
			String LogPath = CImageServer.RepLog;
			if( LogPath.length() > 0)
			{
				File repLogFile = new File(LogPath);
				CImageServer.oClientSite.setRandomAccessFile(repLogFile);
				CImageServer.oClientSite.setReplicationFlag(true);
			}
			else
				CImageServer.oClientSite.setReplicationFlag(false);
		}
		catch(IOException excep)
		{
			String jMess = excep.getMessage();
			CImageServer.oExcep = new JPISException(-6012);
			CImageServer.oRetVal = new JPISReturnValue(4,-6012,"ReplicateVolume",jMess);
			CImageServer.oClientSite.setReplicationFlag(false);
		}

		//First, get the info. of the volume to be replicated from the primary site of the volume
		try
		{
			// Connect to Transaction Srvr 
			(CImageServer.JtsIsrvr).NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oReplicateType, oVolBlockPath, oSQLStat);
			if(oSQLStat.value !=0)
			{
		        CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISGetVolumeAttributes", oSQLStat.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
			
			
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISGetVolumeAttributes",Excep.errorMsg);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		// Both vectors start empty and are filled by the server calls. Only the first noOfBlocks
		// and NoOfSitesFnd entries are read.
		vVolBlocksList = new Vector();
		vSitesList = new Vector();

		try
		{
			// Connect to Transaction Srvr 
			CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSite, noOfBlocks, oSQLStat, vVolBlocksList);
			if(oSQLStat.value !=0)
			{
		        CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISGetVolBlockListForReplication", oSQLStat.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISGetVolBlockListForReplication",Excep.errorMsg);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

        
		//If replication log is to be written then first add information into log
		if(CImageServer.oClientSite.getReplicationFlag())
		{
			String RepSiteAddress=null,HomeSiteAddress=null;

			try
			{
				// Connect to Transaction Srvr 
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, vSitesList);
				if(oSQLStat.value !=0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISGetSitesList",oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
				JPDBISAddress SitesInfo = null;
				// A site id missing from the list leaves its address null, and the log line then
				// prints "null".
				for(int count=0 ;count < NoOfSitesFnd.value; count++)
				{
					
					SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);

					if(SitesInfo.m_nId == ReplicaSite)
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					if(SitesInfo.m_nId == oHomeSite.value)
						HomeSiteAddress = new String(SitesInfo.m_strAddress);
			
				}

			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISGetSitesList",Excep.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			GregorianCalendar rightNow = new GregorianCalendar( );
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			
			//Writing to Replication Log File occurs from here on

			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog("******************************************************************************************");
			CPISGeneral.ReplicationLog("Replication started on Cabinet: " + cabinetName + " at " + dateString + " for Volume " + VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")");
			CPISGeneral.ReplicationLog("Volume's Home Site is " + HomeSiteAddress);
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");
		}
			//Replicate each VolBlock of the volume and its documents
		
		JPDBFragment VolBlockInfo=null;
		// This version string is only passed to ISCreateRemoteVolBlock when a remote block is
		// created.
		String Version = "4.0";
		JPDBShort CreateVolBlock = new JPDBShort(); // set by the Transaction Server when the
													// client needs to create a remote volblock

        for(int k=0; k < noOfBlocks.value; k++)
		{
			VolBlockInfo = (JPDBFragment)vVolBlocksList.elementAt(k);
			try
			{
				// Connect to Transaction Srvr 
				(CImageServer.JtsIsrvr).NGOISReplicateVolBlock(cabinetName, VolumeId, VolBlockInfo.m_nId, ReplicaSite, UserId, (short)1, oVolumeName, oVolBlockSize, oReplicateType, oNewVolBlockId, oDocsReplicated, oNoOfDocsToReplicate, oReplicatePath, oRepSiteAdd, oRepPortId, oHomeSite, oSQLStat, vDocIndex, LockBy, ProcId, CreateVolBlock);
				if(oSQLStat.value !=0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISReplicateVolBlock",oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISReplicateVolBlock",Excep.errorMsg);
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value);


			// The document array below is sized from vDocIndex, so a count that disagrees with the
			// vector means the server reply cannot be trusted and the volume is aborted.
			if(oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				CPISGeneral.ErrorLog(5,-6002, "ReplicateVolume","Invalid Vector returned by Transaction Server");
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			// When the server sets this flag the client builds the remote block itself. Both the
			// default volume path and the block path take the replicate path returned for this
			// block.
			if(CreateVolBlock.value == 1) //client needs to create remote Volblock
			{
				JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
				oRepBlockRecInfo.m_sHomeSite	= oHomeSite.value;
				oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
				oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;

				try
				{
					CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, ReplicaSite, oRepBlockRecInfo, oRepSiteAdd.value, oRepPortId.value, oNewVolBlockId.value, Version);
				}
				catch(JPISException ISExcep)
				{
					// The log is closed before rethrowing so an aborted run does not leave the
					// file open.
					CPISGeneral.CloseReplicationLog();
					throw ISExcep;
				}
			}

			// The indexes are copied into an array once per block and read by position in the
			// document loops.
			JPDBInteger arrDocIndex[] = new JPDBInteger[vDocIndex.size()];
			vDocIndex.copyInto(arrDocIndex);

			//documents of the VolBlock are replicated one after the other
			if( ClientSite != ReplicaSite) //replica site is diff from client
			{
				//we need to connect only once
				if(k == 0)
				{
					hRemoteSMS = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS( hRemoteSMS, oRepSiteAdd.value.trim(), oRepPortId.value);
				}
				for(int i=0; i<vDocIndex.size();i++)
				{
					JPISIsIndex oIsIndex = new JPISIsIndex();
					// A fresh out-parameter is used for each document so a site name from the
					// previous document is never carried over.
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId = VolumeId;
					oIsIndex.m_nDocIndex = arrDocIndex[i].value;
					try
					{
						CPISDocumentTxn.ReplicateDocumentWithConnection(cabinetName, oIsIndex, ReplicaSite, hRemoteSMS, oSiteName );
						CPISGeneral.ReplicationLog("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.");
						DocumentsReplicated++;
					}
					catch(JPISException Excep)
					{
						// A failed document is only counted and logged; the loop goes on with the
						// next document. Only errors at the block level abort the whole volume.
						DocumentsFailed++;
						CPISGeneral.ReplicationLog("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+".");
						CPISGeneral.ReplicationLog(" ");
					}
				}

				if(k == (noOfBlocks.value - 1)) //now Disconnect from remote site
					CPISIOInterface.ISDisconnectFromRemoteSMS( hRemoteSMS);
			}
			else if( ClientSite == ReplicaSite)
			{
				for(int i=0; i<vDocIndex.size();i++)
				{
					JPISIsIndex oIsIndex = new JPISIsIndex();
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId = VolumeId;
					oIsIndex.m_nDocIndex = arrDocIndex[i].value;
					try
					{
						CPISDocumentTxn.ReplicateDocument(cabinetName, oIsIndex, ReplicaSite, oSiteName );
						CPISGeneral.ReplicationLog("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.");
						DocumentsReplicated++;
					}
					catch(JPISException Excep)
					{
						DocumentsFailed++;
						CPISGeneral.ReplicationLog("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+".");
						CPISGeneral.ReplicationLog(" ");
					}
				}
			}

			CPISGeneral.ReplicationLog("VolBlock "+VolBlockInfo.m_nId+" replication complete.");
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");

		}//for Volblocks
		
		//write information to replication log
		if(CImageServer.oClientSite.getReplicationFlag())
		{
			GregorianCalendar rightNow = new GregorianCalendar( );
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			CPISGeneral.ReplicationLog("Replication completed at "+dateString);
			CPISGeneral.ReplicationLog("Number of Documents Replicated in this Replication activity :"+DocumentsReplicated);
			CPISGeneral.ReplicationLog("Number of Documents Failed in this Replication activity :"+DocumentsFailed);
			CPISGeneral.ReplicationLog("******************************************************************************************");
			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog(""); 

			// The log is closed here only when it was opened. The earlier error paths close it
			// whatever the flag says.
			CPISGeneral.CloseReplicationLog();
		}
		

		//Finally call NGOISGetSitesForAllVolumes to get the latest sites information
		
		Vector vVolReplicas = new Vector();

		//Getting Sites for all Volumes
		
		try
		{
			//Trying to connect to the Transaction Server
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if(oSQLStat.value !=0)
			{		
				CPISGeneral.ErrorLog(2,oSQLStat.value, 
							"ReplicateVolume.NGOISGetSitesForAllVolumes",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,"ReplicateVolume.NGOISGetSitesForAllVolumes", 
					JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
		
		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			// VolumeSites is cleared before rethrowing, so callers find no site list rather than
			// the previous one.
			CImageServer.VolumeSites = null;
			throw excp;
		}
	
		return;
	}//ReplicateVolume
}
