package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
The class <code>CPISReportTxn</code> handles the Image Server side 
report transactions. This class maps the Image server methods to its 
corresponding PIS method,
*/
public class CPISReportTxn implements JPISErrors, JPISConstants
{

	/**
	 * Fetches the block list of one volume at one site into the caller's NoOfBlocks and
	 * vVolBlocksList. Every failure is logged and then CImageServer.oExcep is thrown, so callers
	 * get no partial success. SiteId is passed on unchecked, while VolumeId must be positive.
	 */
	protected static void
	GetVolumeBlocksList(String cabinetName,
						 short VolumeId,
						 short SiteId,
						 JPDBInteger NoOfBlocks,
						 Vector vVolBlocksList)
													throws JPISException
	{

		// Status slot filled by the transaction server; any non-zero value is treated as a
		// failure.
		JPDBInteger oSQLStat	= new JPDBInteger();

		// The cabinet name is checked first and recorded through JPISCabinetName before any other
		// check, so a later failure still leaves it set.
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (NoOfBlocks == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for No of Blocks:NULL specified");
			throw CImageServer.oExcep;
		}
		if (vVolBlocksList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for Volume Block List:NULL specified");
			throw CImageServer.oExcep;
		}
		// The connection is tested only after the arguments pass, so argument errors are reported
		// as -6001 even when the server is down.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, oSQLStat, vVolBlocksList);
			if (oSQLStat.value != 0)
			{
				// Severity 2 with the server's own status code marks a failure reported by the
				// server, apart from severity 5 for an exception during the call.
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksList", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeBlocksList", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// The count and the vector are both filled by the server, and a mismatch means an
		// inconsistent reply. With NoOfBlocks 12 and 11 entries in the vector, the call fails with
		// -6002 even though the server reported success.
		if (NoOfBlocks.value != vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "GetVolumeBlocksList", "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;    
		}
  
	}

	/**
	 * Same checks and flow as the overload above, but sortOrder is passed to the server to order
	 * the returned blocks. Keep the two overloads in step when changing either one.
	 */
	protected static void
	GetVolumeBlocksList(String cabinetName,
						 short VolumeId,
						 short SiteId,
						 JPDBInteger NoOfBlocks,
						 Vector vVolBlocksList, int sortOrder)
										throws JPISException
		{

		JPDBInteger oSQLStat	= new JPDBInteger();

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (NoOfBlocks == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for No of Blocks:NULL specified");
			throw CImageServer.oExcep;
		}
		if (vVolBlocksList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for Volume Block List:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, oSQLStat, vVolBlocksList, sortOrder);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksList", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeBlocksList", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// The same count against size consistency check applies to the sorted list.
		if (NoOfBlocks.value != vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "GetVolumeBlocksList", "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;    
		}
  
	}

	/**
	 * Gets the SMS labels of a site in two steps. The site's address and port are read from the
	 * transaction server first, then the site is queried directly through CPISIOInterface. Unlike
	 * the block list calls, SiteId here must be positive.
	 */
	protected static void
	GetSMSLabels(String cabinetName,
						short SiteId,
						JPDBShort NoOfVol,
						Vector VolList)		
								throws JPISException
	{

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (SiteId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		if (NoOfVol == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid Output Parameter for No of Volumes:NULL specified");
			throw CImageServer.oExcep;
		}
		if (VolList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid Output Parameter for SMS Label List:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSMSLabels","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		// The SMS validation runs only after the connection check. It logs nothing here and just
		// throws the shared exception.
		if(!CPISGeneral.ValidateSMS())
		{	throw CImageServer.oExcep;
		}
		// Look up the site's address and port before asking it for its labels
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		JPDBInteger oSQLStat = new JPDBInteger();
		try 
		{
			CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetSMSLabels", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetSMSLabels", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		try
		{
			// The address and port come from the NGOISCheckSite call above, so this step must stay
			// after it. NoOfVol and VolList are filled by CPISIOInterface and are not
			// cross-checked here.
			CPISIOInterface.ISGetSMSLabels(SiteId, oSiteAddress.value, oPortId.value, NoOfVol, VolList);
		}
		catch (JPISException ISExcep)
		{
			// The I/O layer's exception is rethrown as it is, keeping its own error details
			// instead of the shared oExcep.
			throw ISExcep;
		}

	}

	/**
	 * Deletes the documents listed in IsIndexList. cabinetName is neither null-checked nor
	 * recorded through JPISCabinetName here. NoOfDocs must equal the list size, so a count of 0
	 * with an empty list is accepted and passed on.
	 */
	protected static void
	DeleteDocumentList(String cabinetName,
							int NoOfDocs,
							Vector IsIndexList)
											throws JPISException
	{
		if (IsIndexList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteDocumentList", "Invalid list specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"DeleteDocumentList","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		// The size check runs after the connection check, so on a lost connection a count mismatch
		// is not the error reported.
		if (NoOfDocs != IsIndexList.size())
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteDocumentList", "NoOfDocuments and list size do not match");
			throw CImageServer.oExcep;
		}
		try
		{
			// No status slot is passed to this call. Only a thrown JtsException is treated as a
			// failure here.
			CImageServer.JtsIsrvr.NGOISDeleteDocumentList(cabinetName, IsIndexList);
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteDocumentList", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
	}		

  /**
   * Public entry used by replication. It first reads the volume's attributes to learn its home
   * site, then lists the blocks to replicate from that home site to ReplicaSiteId.
   */
  public static void
  GetVolumeBlocksListForReplication(String cabinetName,
                                                        short VolumeId,
                                                        short ReplicaSiteId,
                                                        JPDBInteger NoOfBlocks,
                                                        Vector vVolBlocksList)
                                                                                                        throws JPISException
  {

          JPDBInteger oSQLStat    = new JPDBInteger();

          if (cabinetName == null)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid cabinetName specified");
                  throw CImageServer.oExcep;
          }else
                  JPISCabinetName.setCabinetName(cabinetName);

          if (VolumeId <= 0)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid VolumeId specified");
                  throw CImageServer.oExcep;
          }
          if (NoOfBlocks == null)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid Output Parameter for No of Blocks:NULL specified");
                  throw CImageServer.oExcep;
          }
          if (vVolBlocksList == null)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid Output Parameter for Volume Block List:NULL specified");
                  throw CImageServer.oExcep;
          }
          if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
          {
                  CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksListForReplication","No connection with Transaction Server");        
                  throw CImageServer.oExcep;
          }
          JPDBString      oSiteName = new JPDBString();

          JPDBString oVolBlockPath = new JPDBString();

          // This replaces the status object created at the start, so the status read below always
          // comes from the server calls that follow.
          oSQLStat          = new JPDBInteger();

          JPDBString oVolumeName    = new JPDBString();

          JPDBShort oVolBlockSize   = new JPDBShort();

          JPDBChar oReplicateType   = new JPDBChar();

          JPDBShort oHomeSite       = new JPDBShort();

          try
          {

                  // Only oHomeSite is used afterwards. The other attributes are fetched because
                  // the call fills them all.
                  CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,
                                                          oSiteName,oVolumeName,oVolBlockSize,
                                                          oReplicateType,oVolBlockPath,oSQLStat );
                  if(oSQLStat.value != 0)
                  {
                          CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes", oSQLStat.errorMsg);
                          // Failures during the server calls close the replication log before
                          // throwing.
                          CPISGeneral.CloseReplicationLog();
                          throw CImageServer.oExcep;

                  }
          }catch(JtsException Excep)
          {
                  int JtsCode = Excep.getErrorCode();
                  CPISGeneral.ErrorLog(5,JtsCode,"GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes",Excep.errorMsg);
                  CPISGeneral.CloseReplicationLog();
                  throw CImageServer.oExcep;
          }
          try
          {
                  // The home site passed here is the one just read from the volume attributes, not
                  // a value given by the caller.
                  CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSiteId, NoOfBlocks, oSQLStat, vVolBlocksList);
                  if (oSQLStat.value != 0)
                  {
                          CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication", oSQLStat.errorMsg);
                          CPISGeneral.CloseReplicationLog();
                          throw CImageServer.oExcep;

                  }
          }
          catch (JtsException Excep)
          {
                  int JtsCode = Excep.getErrorCode();
                  CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication", Excep.errorMsg);
                  CPISGeneral.CloseReplicationLog();
                  throw CImageServer.oExcep;
          }
          // Unlike the failures above, this mismatch throws without closing the replication log.
          if (NoOfBlocks.value != vVolBlocksList.size())
          {
                  CPISGeneral.ErrorLog(5, -6002, "GetVolumeBlocksListForReplication", "Invalid Vector returned by Transaction Server");
                  throw CImageServer.oExcep;
          }

  }


	/****************************************************************************
	Method Name :     GetDocListForRepForVolumeBlock()
	Input:            Cabinet name, Volume Id, Replicate Site Id, Volume Block Id, user id
	Output:						Volume Block Size,Vol Name,Volume Replicate Type,
										New Volume Block Id, No of documents replicated, No of documents to 
										replicate, Replicate Path for the Volume Block,
										Replicate Site Address and port id, Home Site, Status,
										Document List, Create Volume Block flag.
	Functionality:    Generates Replication list
	Return Type:			None
	****************************************************************************/
	public static void
	GetDocListForRepForVolumeBlock(String cabinetName,
																				short VolumeId,
																				short ReplicaSite,
																				int VolBlockId,
																				int pnUserId,
																				JPDBShort oVolBlockSize,
																				JPDBString oVolumeName,
																				JPDBChar oReplicateType,
																				JPDBInteger oNewVolBlockId,
																				JPDBInteger oDocsReplicated,
																				JPDBInteger oNoOfDocsToReplicate,
																				JPDBString oReplicatePath,
																				JPDBString oRepSiteAdd,
																				JPDBShort oRepPortId,
																				JPDBShort oHomeSite,
																				JPDBInteger oSQLStat,
																				Vector vDocIndex,
																				JPDBShort CreateVolBlock)
																																throws JPISException
	{

		// Version is assigned but not read in the rest of this method.
		String Version = "4.0";

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		// Block id 0 is accepted here, while VolumeId and ReplicaSite must be at least 1.
		if (VolBlockId < 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Volume BlockId specified");
			throw CImageServer.oExcep;
		}
		if (oVolBlockSize == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Block Size:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oVolumeName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Name:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oReplicateType == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Replicate Type:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oNewVolBlockId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for New Volume Block Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oDocsReplicated == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for No of Documents Replicated:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oNoOfDocsToReplicate == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for No of Documents to Replicate:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oReplicatePath == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Block Replicate Path:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oRepSiteAdd == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Replica Site Address:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oRepPortId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Replica Site Port Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oHomeSite == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Home Site Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oSQLStat == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Status:NULL specified");
			throw CImageServer.oExcep;
		}
		if (vDocIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Document List:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CreateVolBlock == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Create Volume Block Flag:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetDocListForRepForVolumeBlock","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		// The client site is read from CImageServer.oClientSite. A value of zero or less is logged
		// with its own code, -6013, rather than as an argument error.
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "GetDocListForRepForVolumeBlock", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(!CPISGeneral.ValidateSMS())
		{
			throw CImageServer.oExcep;
		}

		// LockBy and ProcId are output slots the server call requires. This method does not read
		// them afterwards or return them to the caller.
		JPDBInteger LockBy = new JPDBInteger();
		JPDBShort ProcId = new JPDBShort();

		try
		{
			// The (short) 1 argument is passed as a fixed value. The server fills every output
			// parameter, including CreateVolBlock, and vDocIndex receives the documents still to
			// replicate.
			CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName, VolumeId, VolBlockId, ReplicaSite,pnUserId,
																																				(short) 1, oVolumeName,
																																				oVolBlockSize,  oReplicateType,
																																				oNewVolBlockId,oDocsReplicated,
																																				oNoOfDocsToReplicate, oReplicatePath,
																																				oRepSiteAdd, oRepPortId, oHomeSite,
																																				oSQLStat, vDocIndex,LockBy,ProcId,CreateVolBlock);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// The list must hold exactly oNoOfDocsToReplicate entries. A block with nothing left to
		// replicate passes with 0 and an empty vector.
		if (oNoOfDocsToReplicate.value != vDocIndex.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "GetDocListForRepForVolumeBlock", "Invalid Vector returned by Transactioon Server");
			throw CImageServer.oExcep;    
		}
	
	}


}
