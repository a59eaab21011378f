package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static helpers that fetch volume data from the transaction server. Each call either uses a
 * connection the caller supplies or opens one itself, and only closes connections it opened.
 */
public class CPISReportTxn implements JPISErrors,JPISConstants{
		
	// Connects to the transaction server when needed and fetches the volume blocks of the
	// specified volume that are candidates for compaction.
	public static void GetVolumeBlocksListForCompaction_MT(JtsConnection JtsCon, /* Connection handle to communicate with ImageServer. Can be null.*/
														String JtsAddress, /* Address of transaction server to connect. Used
																	if JtsCon is null.*/
														short PortId, /* Port Id of transaction server, used if JtsCon is
																	null. */
														String cabinetName, /* Name of the cabinet */
														short VolumeId, /* Volume Id */
														short SiteId, /* Site of the volume */
														String StartDate, /* Start date of the range of dates.*/
														String EndDate, /* End date of the range of dates.*/
														int StartIndex, /* Start Index */
														int NoOfRecordsToFetch, /*No of records to fetch*/
														int SortOrder,	/*Sort order*/
														char OrderType, /*Order type*/
														JPDBInteger NoOfBlocks, /* On return this will contain length of vVolBlocksList */
														JPDBInteger NoOfRecordsFetched, /*No of records fetched*/
														JPDBInteger TotalNoOfRecords,	/*Total no of records*/
														Vector vVolBlocksList /* Holds the information of the volume blocks fetched.*/
			                                            )
		throws JPISException 
	{
		// The server reports its status in oSQLStat rather than by throwing. A non-zero value is
		// treated as failure.
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr	JtsIsrvr = null;	
		// This flag decides whether each exit path closes the connection. It must be set only
		// after a connect succeeds, so a connection the caller owns is never closed here.
		boolean JtsCloseConFlag=false;	/* Set to true when this method opened the connection itself.*/	
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		
		// Every failure inside this block is reported to the caller as a JPISException, after it
		// has been logged through ErrorLog_MT.
		try
		{
			// Check the input parameters.
			if(JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
	
			// PortId is a short, so values above 32767 cannot be passed in. Only the negative
			// check can actually reject a value.
			if(PortId<0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid PortId specified for Transaction Server.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}
	
			if(cabinetName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid cabinetName specified", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001,message);
			}
			else
				JPISCabinetName.setCabinetName(cabinetName);
	
			// Zero and negative volume ids are rejected before any connection is made.
			if(VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid VolumeId specified", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :"+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			// Validate the output parameters.
			if(NoOfBlocks==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For NoOfBlocks:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+NoOfBlocks+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(NoOfRecordsFetched==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For NoOfRecordsFetched:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+NoOfRecordsFetched+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(TotalNoOfRecords==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : "+TotalNoOfRecords+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(vVolBlocksList==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : "+vVolBlocksList+" specified.";
				throw new JPISException(-6001,message);
			}
                        
			// Connect to Transaction Server.
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					// The connect failed, so there is nothing to close. The flag is still false at
					// this point, so the outer handlers do not try to close a connection.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if(JtsCon==null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,0);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			try
			{
                // StartIndex, NoOfRecordsToFetch, SortOrder and OrderType are passed to the server
                // unchecked. NoOfBlocks, NoOfRecordsFetched, TotalNoOfRecords and vVolBlocksList
                // are filled in by this call.
                JtsIsrvr.NGOISGetVolBlockListForCompaction(cabinetName, VolumeId, SiteId, StartDate, EndDate, 
						StartIndex, NoOfRecordsToFetch, SortOrder, OrderType, NoOfBlocks, oSQLStat, NoOfRecordsFetched,
                        TotalNoOfRecords, vVolBlocksList);

				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetVolumeBlocksListForCompaction_MT",oSQLStat.errorMsg, false, null);
					message="GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+oSQLStat.errorMsg;
					// The connection is closed before the throw, because the exception leaves this
					// block.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				 int JtsCode = Excep.getErrorCode();
				 CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumeBlocksListForCompaction_MT",Excep.errorMsg, false, null, Excep);
				 message="GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+Excep.errorMsg ;
				 if(JtsCloseConFlag)
					 JtsIsrvr.NGOCloseConnection();
				 throw new JPISException(JtsCode,message);
			}

			// The reported block count must match the number of entries returned.
			if(NoOfBlocks.value!=vVolBlocksList.size())
			{
				CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumeBlocksListForCompaction_MT","Invalid Vector returned by Transaction Server", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6002,message);
			}
			 
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumeBlocksListForCompaction_MT/Exception",e.getMessage(), false, null, e);
			message="GetVolumeBlocksListForCompaction_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumeBlocksListForCompaction_MT/Error",er.getMessage(), false, null, er);
			message="GetVolumeBlocksListForCompaction_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}


    // This function will connect to the transaction server and will get the list of volumes of the 
    // specified cabinet and site.
	
	public static void GetVolumesInfoForSite_MT(JtsConnection JtsCon, /* Connection handle to communicate with ImageServer. Can be null.*/
									 String JtsAddress, /* Address of transaction server to connect. Used
															if JtsCon is null.*/
									 short PortId, /* Port Id of transaction server, used if JtsCon is
														null. */
									 String cabinetName, /* Name of the cabinet */
                                     short SiteId,		/* Site Id */
									 JPDBInteger TotalNoOfRecords, /*No of records fetched*/
                                     Vector vVolumeList    /*list of Volume*/
									 )
	throws JPISException 

	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr	JtsIsrvr = null;
		// This flag is set to true only when this method opens the connection itself. A JtsCon
		// passed in by the caller is never closed here.
		boolean JtsCloseConFlag=false;	/* Set to true when this method opened the connection itself.*/
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			// Check the input parameters.
			if (JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumesInfoForSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetVolumesInfoForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumesInfoForSite_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "GetVolumesInfoForSite_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumesInfoForSite_MT", "Invalid cabinetName specified", false, null);
				message = "GetVolumesInfoForSite_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001, message);
			}
			else
				JPISCabinetName.setCabinetName(cabinetName);

		
			// Validate the output parameters.
			
			if(TotalNoOfRecords==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesInfoForSite_MT","Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null);
				message="GetVolumesInfoForSite_MT : Invalid TotalNoOfRecords : "+TotalNoOfRecords+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(vVolumeList==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesInfoForSite_MT","Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null);
				message="GetVolumesInfoForSite_MT : Invalid vVolBlocksList : "+vVolumeList+" specified.";
				throw new JPISException(-6001,message);
			}
                        
			// Connect to Transaction Server.
			if (CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesInfoForSite_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumesInfoForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if (JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// The third argument is passed as 0, just as in the compaction query.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,0);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesInfoForSite_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumesInfoForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			try
			{
                // The server fills TotalNoOfRecords and vVolumeList in place. Failure is signalled
                // through oSQLStat or through a JtsException.
                JtsIsrvr.NGOISGetVolumesInfoForSite(cabinetName, SiteId, oSQLStat, TotalNoOfRecords, vVolumeList);
        
				
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetVolumesInfoForSite_MT",oSQLStat.errorMsg, false, null);
					message="GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				 int JtsCode = Excep.getErrorCode();
				 CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesInfoForSite_MT",Excep.errorMsg, false, null, Excep);
				 message="GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : "+Excep.errorMsg;
				 if(JtsCloseConFlag)
					 JtsIsrvr.NGOCloseConnection();
				 throw new JPISException(JtsCode,message);
			}

			// The reported record count must match the number of entries returned.
			if(TotalNoOfRecords.value!=vVolumeList.size())
			{
				CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumesInfoForSite_MT","Invalid Vector returned by Transaction Server", false, null);
				message="GetVolumesInfoForSite_MT : Invalid Vector returned by Transaction Server";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(-6002,message);
			}

			// This is the only close on the success path. A connection supplied by the caller
			// stays open for the caller to reuse.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		}
		catch(Exception e)
		{
			// Any Exception reaching this handler is rethrown with code -1000, and the message is
			// prefixed with the method name.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumesInfoForSite_MT/Exception",e.getMessage(), false, null, e);
			message="GetVolumesInfoForSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumesInfoForSite_MT/Error",er.getMessage(), false, null, er);
			message="GetVolumesInfoForSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

}
