package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

public class CPISReportTxn implements JPISErrors, JPISConstants
{
	/**
	 * Asks the Transaction Server for the documents of one volume block that are to be replicated
	 * to ReplicaSite. Results come back through the o* holders, vDocIndex and CreateVolBlock.
	 * Every failure is logged through CPISGeneral.ErrorLog_MT and raised as JPISException: -6001
	 * for bad arguments, -6002 for an inconsistent reply, the server's code for server errors, and
	 * -1000 from the catch-all handlers.
	 */
	public static void GetDocListForRepForVolumeBlock_MT(JtsConnection JtsCon,	String JtsAddress,
							     short PortId, 				// Port Identifier
							     String cabinetName, 			// Cabinetname
							     short VolumeId,  			// ID of the Volume to be replicated
							     short ReplicaSite, 			// ID of the Replica Site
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
							     JPDBShort oRepPortId, 		// Port Identifier
							     JPDBShort oHomeSite, 		// ID of the Home Site
							     JPDBInteger oSQLStat,
							     Vector vDocIndex,
							     JPDBShort CreateVolBlock) throws JPISException
	{
		JtsImgSrvr JtsIsrvr 	 			= null;
		String Version						= null;
		boolean JtsCloseConFlag 			= false;
		String ISEncoding          			= CImageServer.ISEncoding;
		String message 						= null;
		
		try
		{
			// At least one way to reach the Transaction Server is required: an open connection or
			// an address. When JNDI is enabled, neither is used for connecting, but the check
			// still applies.
			if(JtsCon		== null &&
			   JtsAddress	== null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
										false,
										null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);	
			}
			if(PortId 	< 0 ||
			   PortId  > 65535)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid PortId specified for Transaction Server.",
										false,null);
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);	
			}
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid cabinet name specified.",
										false, null);
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			// The cabinet name is recorded globally before the remaining checks, so it is set even
			// when a later validation fails.
			JPISCabinetName.setCabinetName(cabinetName);
			if(VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid VolumeId specified.",
										false, null);
				message = "Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}
			if(ReplicaSite <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid ReplicaSite specified.",
										false, null);
				message = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
				throw new JPISException(-6001, message);
			}
			// Zero is an accepted block id; only negative values are rejected.
			if(VolBlockId < 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid Volume BlockId specified.",
										false, null);
				message = "Invalid Volume BlockId : " + VolBlockId + " specified.";
				throw new JPISException(-6001, message);
			}
			// Every output holder must be supplied up front, because the server call writes into
			// each one and the method reads oSQLStat and oNoOfDocsToReplicate afterwards.
			if(oVolBlockSize == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Block Size:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Block Size:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oVolumeName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Name:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Name:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oReplicateType == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Replicate Type:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Replicate Type:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oNewVolBlockId == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for New Volume Block Id:NULL specified",
										false, null);
				message = "Invalid Output Parameter for New Volume Block Id:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oDocsReplicated == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for No of Documents Replicated:NULL specified",
										false, null);
				message = "Invalid Output Parameter for No of Documents Replicated:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oNoOfDocsToReplicate == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for No of Documents to Replicate:NULL specified",
										false, null);
				message = "Invalid Output Parameter for No of Documents to Replicate:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oReplicatePath == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Block Replicate Path:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Block Replicate Path:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oRepSiteAdd == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Replica Site Address:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Replica Site Address:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oRepPortId == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Replica Site Port Id:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Replica Site Port Id:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oHomeSite == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Home Site Id:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Home Site Id:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oSQLStat == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Status:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Status:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(vDocIndex == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Document List:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Document List:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(CreateVolBlock == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Create Volume Block Flag:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Create Volume Block Flag:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			// Connection choice: JNDI settings in CImageServer take precedence over both JtsCon
			// and JtsAddress; otherwise a fresh socket is opened to JtsAddress only when no JtsCon
			// is supplied. JtsCloseConFlag is set only for connections opened here, so a caller's
			// JtsCon is never closed by this method.
			if(CImageServer.IsJNDI == true)
			{
				try
				{
					JtsIsrvr 	 = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							   CImageServer.ISJndiContextFactory,
							   CImageServer.ISLookupBean,
							   CImageServer.ISUrlPackagePrefix,
							   CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// Cleared so that no close is attempted on a connection that never opened;
					// JtsCloseConFlag is still false at this point.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
											JtsCode, 
											"GetDocListForRepForVolumeBlock_MT",
											JtsExcep.errorMsg,
											false, null,JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr 	 = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
											JtsCode, 
											"GetDocListForRepForVolumeBlock_MT",
											JtsExcep.errorMsg,
											false, null,JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			
			// LockBy and ProcId are filled by the server but are not returned to the caller.
			JPDBInteger LockBy=new JPDBInteger();
			JPDBShort ProcId=new JPDBShort();
			Version = "4.0";
			try
			{
				// The (short)1 argument is passed unchanged on every call. CreateVolBlock is
				// handed to the server together with the other holders.
				JtsIsrvr.NGOISReplicateVolBlock(cabinetName,
								VolumeId,
								VolBlockId,
								ReplicaSite,
								pnUserId,
								(short)1,	
								oVolumeName,
						        oVolBlockSize,	
								oReplicateType,	
								oNewVolBlockId,
								oDocsReplicated,
								oNoOfDocsToReplicate,
								oReplicatePath,
								oRepSiteAdd,
								oRepPortId,
								oHomeSite,
								oSQLStat,	
								vDocIndex,
								LockBy,
								ProcId,
								CreateVolBlock);
				// A non-zero status in oSQLStat means the server call failed without throwing, so
				// it is turned into a JPISException that carries the server's own code and
				// message.
				if(oSQLStat.value != 0)
				{
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					CPISGeneral.ErrorLog_MT(2,
											oSQLStat.value,
											"GetDocListForRepForVolumeBlock_MT/NGOISReplicateVolBlock",
											oSQLStat.errorMsg,
											false,null);
					message = oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep)
			{
				// A connection opened here is closed before the server exception is rethrown with
				// its own error code.
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				int 	JtsCode		= Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode, 
										"GetDocListForRepForVolumeBlock_MT/NGOISReplicateVolBlock",
										Excep.errorMsg,
										false, null,
										Excep);
				message = Excep.errorMsg;
				throw new JPISException(JtsCode ,message);
			}
			// The server reports a document count separately from the list it fills, so a mismatch
			// between that count and the vector size is treated as a bad reply and raised as
			// -6002, after closing any connection this method opened.
			if(oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				CPISGeneral.ErrorLog_MT(2,
										-6002,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Vector returned by Transaction Server",
										false,null);
				message = "Invalid Vector returned by Transaction Server";
				throw new JPISException(-6002,message);
			}		
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
	}
	catch(Exception e)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, 
								"GetDocListForRepForVolumeBlock_MT/Exception",
								e.getMessage(),
								false, null, e);
		message = "GetDocListForRepForVolumeBlock_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
	catch(Error er)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, 
								"GetDocListForRepForVolumeBlock_MT/Error",
								er.getMessage(),
								false, null, er);
		message = "GetDocListForRepForVolumeBlock_MT/Error : " + er.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
}

/**
 * Lists the replica sites of a volume into vSiteInfoList, with their count in oNoOfSitesFnd. It
 * uses the same connection rules and error codes as GetDocListForRepForVolumeBlock_MT.
 */
public static void GetSitesForVolume_MT(JtsConnection JtsCon,
							String JtsAddress, 
							short PortId, 
							String cabinetName, 
							short VolumeId, 
							JPDBInteger oNoOfSitesFnd, 
							Vector vSiteInfoList) throws JPISException
{
	JPDBInteger oSQLStat 	= new JPDBInteger();
	JtsImgSrvr  JtsIsrvr  	= null;
	boolean JtsCloseConFlag = false;
	String message 			= null;
	String ISEncoding       = CImageServer.ISEncoding;
	try
	{
		if(JtsCon		== null &&
		   JtsAddress	== null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",									false,null);				
			message = "GetSitesForVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);	
		}
		if(PortId 	< 0 ||
		   PortId  > 65535)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid PortId specified for Transaction Server.",									
									false,null);
			message = "GetSitesForVolume_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
			throw new JPISException(-6001,message);	
		}
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",	
									"Invalid cabinet name specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid Cabinet Name : " + cabinetName	+ " specified.";
			throw new JPISException(-6001,message);
		}
		// The cabinet name is stored before the VolumeId and output checks run.
		JPISCabinetName.setCabinetName(cabinetName);
		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",		
									"Invalid VolumeId specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
			throw new JPISException(-6001,message);
		}
		if(oNoOfSitesFnd == null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid Output Parameter For NoOfSitesFnd:NULL specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid NoOfSitesFnd : " + oNoOfSitesFnd + " specified.";
			throw new JPISException(-6001,message);
		}
		if(vSiteInfoList == null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid Output Parameter For vSiteInfoList:NULL specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid vSiteInfoList : " + vSiteInfoList + " specified.";
			throw new JPISException(-6001,message);
		}
		// Set before connecting, so a caller sees -1 rather than a stale count if the call fails
		// before the server fills it in.
		oNoOfSitesFnd.value = -1;
		// Same connection precedence as the replication call: JNDI first, then a new socket to
		// JtsAddress when JtsCon is null, else the caller's connection. Only connections opened
		// here are closed.
		if(CImageServer.IsJNDI == true)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
						   CImageServer.ISJndiContextFactory,
						   CImageServer.ISLookupBean,
						   CImageServer.ISUrlPackagePrefix,
						   CImageServer.ISPartitionName);
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				// Connection failure: nothing was opened, so there is nothing to close before
				// rethrowing with the server's code.
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode,
										"GetSitesForVolume_MT/NGOConnectToServer",
										JtsExcep.errorMsg, 
										false, null,JtsExcep);
				message = "GetSitesForVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else if(JtsCon == null)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode,
										"GetSitesForVolume_MT/NGOConnectToServer",
										JtsExcep.errorMsg,
										false, null, JtsExcep);
				message = "GetSitesForVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else
			JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
		try
		{
        	 JtsIsrvr.NGOISGetSitesForVolume(cabinetName,
											VolumeId,
											oNoOfSitesFnd,
											oSQLStat,
											vSiteInfoList);
			// A non-zero oSQLStat is the server's failure code; it becomes the code of the raised
			// exception.
			if(oSQLStat.value != 0)
			{
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				CPISGeneral.ErrorLog_MT(2,
										oSQLStat.value,
										"GetSitesForVolume_MT/NGOISGetSitesForVolume",
										oSQLStat.errorMsg, 
										false, null);
				message = "GetSitesForVolume_MT/NGOISGetSitesForVolume: " + oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value, message);
			}
		}
		catch(JtsException Excep)
		{
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			int JtsCode = Excep.getErrorCode();
			message = "GetSitesForVolume_MT/NGOISGetSitesForVolume: " + Excep.errorMsg;
			CPISGeneral.ErrorLog_MT(5,
									JtsCode,
									"GetSitesForVolume_MT/NGOISGetSitesForVolume",
									message,
									false, null, Excep);
			throw new JPISException(JtsCode,message);
		}
		// The site count must match the number of entries placed in vSiteInfoList; otherwise the
		// reply is rejected with -6002, after closing any connection this method opened.
		if(oNoOfSitesFnd.value != vSiteInfoList.size())
		{
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			message = "GetSitesForVolume_MT/NGOISGetSitesForVolume: Invalid Vector returned by Transaction Server";
			CPISGeneral.ErrorLog_MT(5,
									-6002,
									"GetSitesForVolume_MT/NGOISGetSitesForVolume",
									message,
									false,null);
			throw new JPISException(-6002,message);
		}		
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
	}
	catch(Exception e)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode,
								"GetSitesForVolume_MT/Exception",
								e.getMessage(),
								false, null, e);
		message = "GetSitesForVolume_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
	catch(Error er)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode,
								"GetSitesForVolume_MT/Error",
								er.getMessage(),
								false, null, er);
		message = "GetSitesForVolume_MT/Error : " + er.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
}

}
