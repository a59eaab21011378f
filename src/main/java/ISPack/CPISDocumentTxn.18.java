package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.RandomAccessFile;

/**
 * Transaction-side operations for image server documents. It implements the error, constant and
 * open-mode interfaces so their constants can be used unqualified.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{

 /********************************************************************************
  *  ReplicateDocument	    - Replicate one document from <SrcSMS , DestSMS > */

public static void ReplicateDocument_MT(	CSMSRqstr hRemoteSMSSrc,
											String   SMSAddressSrc,
											short    SMSPortIdSrc,
                                            String   JtsAddress,
                                            short    PortId,
                                            JtsImgSrvr JtsIsrvr,
							    			CSMSRqstr hRemoteSMSDest,
											String   SMSAddressDest,
											short    SMSPortIdDest,
											String   cabinetName,
											JPISIsIndex IsIndex,
											short    ReplicaSite,  	 
                                            int      UserId,	
                                            boolean RepLogFlag,
                                            RandomAccessFile repLogFile,
											JPDBString SiteName,
                                            JPDBInteger LockBy, 
											JPDBShort ProcId
									   )
				 throws JPISException
{

// ReplicateDocument_MT copies one document from the source SMS to the destination SMS for
// ReplicaSite. The steps are: validate the arguments, open any connections that were not supplied,
// register the replication with the Transaction Server, create volume blocks if the server asks
// for them, read the document into a work file, send it to the destination, and finalise it. Each
// connection flag records whether this method opened that connection and therefore must close it.
// The work file is deleted on every path after the read step.
CSMSRqstr    lhRemoteSMSSrc  = null;
CSMSRqstr    lhRemoteSMSDest  = null;
boolean     JtsCloseConFlag 		= false;
boolean     SMSCloseConFlagSrc 	= false;
boolean     SMSCloseConFlagDest 	= false;
String      ISEncoding = CImageServer.ISEncoding;
String      message = null;
int			lVolBlockId = -1;
try{
  // A live handle or an address must be given for each server. A handle takes precedence, and an
  // address is used only when the handle is null.
  if( JtsIsrvr == null && JtsAddress == null)
  {
	CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid Socket Handle or Connection parameters to connect to Transaction Server." , RepLogFlag, repLogFile);
   	message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
	throw new JPISException(-6001, message);
  }

  // Ports are rejected when negative.
  if ( ( PortId < 0 ) || ( PortId > 65535 ) )
  {
	CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
		"Invalid PortId specified for Transaction Server." , RepLogFlag, repLogFile);
    message = "Invalid PortId : "+ PortId + " specified for Transaction Server.";
	throw new  JPISException( -6001, message );
  }

  //CSMS Connection//
  if( hRemoteSMSSrc == null && SMSAddressSrc == null)
  {
		CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
			"Invalid Socket Handle or Connection parameters to connect to Source SMS." , RepLogFlag, repLogFile);
   		message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
		throw new JPISException(-6001, message);
  }
  if ( ( SMSPortIdSrc < 0 ) || ( SMSPortIdSrc > 65535 ) )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid PortId specified for Source SMS." , RepLogFlag, repLogFile);
    	message = "Invalid PortId : "+ SMSPortIdSrc + " specified for Source SMS.";
		throw new  JPISException( -6001, message );
  }

  if( hRemoteSMSDest == null && SMSAddressDest == null)
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid Socket Handle or Connection parameters to connect to Destination SMS." , RepLogFlag, repLogFile);
   		message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
		throw new JPISException(-6001, message);
  }
  if ( ( SMSPortIdDest < 0 ) || ( SMSPortIdDest > 65535 ) )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid PortId specified for Destination SMS." , RepLogFlag, repLogFile);
    	message = "Invalid PortId : "+ SMSPortIdDest + " specified for Destination SMS.";
		throw new  JPISException( -6001, message );
  }
 
  if ( cabinetName == null  )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid cabinet name specified." , RepLogFlag, repLogFile);
		message = "Invalid Cabinet Name : " + cabinetName + " specified.";
		throw new  JPISException( -6001, message );
  }
  else
  {
	  // The cabinet name is stored globally through JPISCabinetName before any server work starts.
	  JPISCabinetName.setCabinetName(cabinetName);
  }
	
  if (  IsIndex == null )
  {
	  CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		"Invalid IsIndex specified." , RepLogFlag, repLogFile);
		message = "Invalid IsIndex : NULL  specified.";
		throw new  JPISException( -6001, message );
  }
    
  if (  ReplicaSite <= 0)
  {
	CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		"Invalid ReplicaSite specified." , RepLogFlag, repLogFile);
		message = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
		throw new  JPISException( -6001, message );
  }

  // SiteName, LockBy and ProcId are output holders filled by the calls below, so they must be
  // non-null.
  if( SiteName == null )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid Output Parameter For SiteName:NULL specified." , RepLogFlag, repLogFile);
		message = "Invalid Output Parameter For SiteName:NULL specified.";
		throw new  JPISException(-6001 , message );
  }

   if(LockBy == null)
   {
	CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		                        "Invalid Output Parameter For LockBy:NULL specified." , RepLogFlag, repLogFile);

		message = "Invalid Output Parameter For LockBy: " + LockBy + " specified.";
		throw new  JPISException(-6001, message);
   }

   if(ProcId == null)
   {
	CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		                        "Invalid Output Parameter For ProcId:NULL specified." , RepLogFlag, repLogFile);

		message = "Invalid Output Parameter For ProcId : " + ProcId + " specified.";
		throw new  JPISException(-6001, message);
   }

   // In JNDI mode a new Transaction Server connection is always opened from CImageServer settings,
   // even when JtsIsrvr was supplied. JtsCloseConFlag is then set so that this connection is
   // closed here.
   if (CImageServer.IsJNDI)
   {
	/*JTS Connection */
		try{

			JtsIsrvr = new JtsImgSrvr( ISEncoding );
			JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
										CImageServer.ISJndiContextFactory,
											CImageServer.ISLookupBean,
											CImageServer.ISUrlPackagePrefix,
											CImageServer.ISPartitionName);
			JtsCloseConFlag = true;						
		}
		catch(JtsException JtsExcep)
		{
			JtsIsrvr = null;
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT", JtsExcep.errorMsg , false, null, JtsExcep);
			message = "ReplicateDocument_MT : " + JtsExcep.errorMsg;
			throw new JPISException( JtsCode, message );
		}
   }
   else
   {
		// Outside JNDI mode a supplied JtsIsrvr is reused as is and never closed by this method.
		if ( JtsIsrvr == null )
		{
			try{
				JtsIsrvr = new JtsImgSrvr( ISEncoding );
				JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				CImageServer.JerrLog.error("", JtsExcep);
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT", JtsExcep.errorMsg, RepLogFlag, repLogFile, JtsExcep);
				message = JtsExcep.errorMsg;
				throw new JPISException( JtsCode, message );
			}
		}
	}
  
	if ( hRemoteSMSSrc == null)
	{
		try
		{
   			lhRemoteSMSSrc = new  CSMSRqstr();
			CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSSrc, SMSAddressSrc, SMSPortIdSrc, RepLogFlag, repLogFile);
			SMSCloseConFlagSrc = true;				 
		}
		catch(JPISException SMSExcep)
		{
			CImageServer.JerrLog.error("", SMSExcep);

			lhRemoteSMSSrc = null; 
			int SMSCode = SMSExcep.m_nError;
			CPISGeneral.ErrorLog_MT(1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
			message = SMSExcep.m_strMsg;
			// The source SMS connection failed, so only the Transaction Server connection opened
			// here needs closing.
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException( SMSCode, message );
		}
	}
	else
	{
		lhRemoteSMSSrc = hRemoteSMSSrc;   
	}

	if( hRemoteSMSDest == null )
	{
		try
		{
   			lhRemoteSMSDest = new  CSMSRqstr();
			CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSDest, SMSAddressDest, SMSPortIdDest, RepLogFlag, repLogFile);
			SMSCloseConFlagDest = true;
		}
		catch(JPISException SMSExcep)
		{
			CImageServer.JerrLog.error("", SMSExcep);

			lhRemoteSMSDest = null;
			int SMSCode = SMSExcep.m_nError;
			CPISGeneral.ErrorLog_MT(1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
			message = SMSExcep.m_strMsg;
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			// The destination connection failed, so the Transaction Server and source connections
			// opened here are closed before rethrowing.
			if(SMSCloseConFlagSrc)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}

			throw new JPISException( SMSCode, message );
		}
	}
	else
	{
		lhRemoteSMSDest = hRemoteSMSDest;   
	}
	/* Send a request through JTS */

	JPDBInteger oSQLStat = new JPDBInteger();
	JPDBInteger oVolBlockId = new JPDBInteger();
	JPDBString oVolBlockPath = new JPDBString();
	JPDBInteger oDocOffset = new JPDBInteger();
	JPDBInteger oDocSize = new JPDBInteger();
	JPDBString oRepSiteAdd = new JPDBString();
	JPDBShort oRepPortId = new JPDBShort();
	JPDBString oVolumeName = new JPDBString();
	JPDBShort oVolBlockSize = new JPDBShort();
	JPDBChar oReplicateType = new JPDBChar();
	JPDBChar oDocFlag = new JPDBChar();
	JPDBString oUserIndex = new JPDBString();
	JPDBShort oHomeSite = new JPDBShort();
	JPDBShort oSMSType = new JPDBShort();
	JPDBString oFileExt = new JPDBString();
	JPDBString oFileType = new JPDBString();

	try{
	
		// The first call reports where the document lives and how to place it at the replica site.
		// Its results are written into the output holders below and into LockBy and ProcId.
		JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, 
										IsIndex.m_nDocIndex, ReplicaSite, 
										(short)1, UserId, 
										(short)1, oVolBlockId, 
										oVolBlockPath, oDocOffset, 
										oDocSize, oDocFlag,
										oRepSiteAdd, oRepPortId,
										oVolumeName, oVolBlockSize,
										oReplicateType, oUserIndex, 
										oHomeSite, oSQLStat, 
										LockBy, ProcId, oSMSType, oFileExt, oFileType);
		
		// Any status other than 0 or 60040 aborts replication. Every connection this method opened
		// is closed before the throw; handles supplied by the caller stay open.
		if ((oSQLStat.value != 0) && (oSQLStat.value != 60040) )
		{
			CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocument", oSQLStat.errorMsg, RepLogFlag, repLogFile);	
			message = oSQLStat.errorMsg;
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if (SMSCloseConFlagSrc)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}
			if (SMSCloseConFlagDest)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
			}
			throw new JPISException( oSQLStat.value, message );
        }
	}
	catch( JtsException Excep )
	{
		int JtsCode = Excep.getErrorCode();
		message = Excep.errorMsg;
		CPISGeneral.ErrorLog_MT(5, JtsCode,"ReplicateDocument_MT/NGOISReplicateDocument", message,  RepLogFlag, repLogFile, Excep);

		if (JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		if(SMSCloseConFlagSrc)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if(SMSCloseConFlagDest)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw new JPISException( JtsCode, message );
	}
	
	/* Check if a replication block has to be created */
	JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
	lVolBlockId = oVolBlockId.value;
	String Version = "4.0";
	// Status 60040 from the first replicate call is not an error. It means a volume block has to
	// be created at the replica site before the document can be placed. The loop below runs until
	// a call returns something other than 60040.
	if ( oSQLStat.value == 60040 )
	{
		// Each pass creates an intermediate volume block on the destination SMS. It then asks the
		// Transaction Server to replicate again against that block. A status of 0 ends the loop,
		// 60040 repeats it, and anything else throws.
		do{

			oRepBlkRecInfo.m_sHomeSite =  oHomeSite.value;
			oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
			oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
			oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
			oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

			try{

				CPISIOInterface oIOInterface = new CPISIOInterface();
				// The home site, volume name, block size, replicate type and paths reported by the
				// Transaction Server describe the block to create on the destination SMS.
				oIOInterface.ISCreateIntermediateVolBlock1_MT( IsIndex.m_sVolumeId, ReplicaSite, 
												oRepBlkRecInfo, lhRemoteSMSDest,
												null, (short)0, oVolBlockId.value, Version,
												RepLogFlag, repLogFile );
			
			}
			catch( JPISException ISExcep )
			{
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if(SMSCloseConFlagSrc)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if(SMSCloseConFlagDest)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}
				throw ISExcep;
			}

			// The block id returned by the previous call is kept in lVolBlockId and passed in as
			// the block being created. oVolBlockId is then replaced so the next call fills a fresh
			// output holder.
			lVolBlockId = oVolBlockId.value;
			/* Reset VolBlock id after creation */
			oVolBlockId = new JPDBInteger( );

			/* Replicate the doc creating the volume block */
			try
			{
				JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(	cabinetName, IsIndex.m_sVolumeId, 
																IsIndex.m_nDocIndex, ReplicaSite, 
																lVolBlockId, (short)1, 
																UserId, (short)1,
																oVolBlockId, oVolBlockPath, 
																oDocOffset, oDocSize,
																oDocFlag, oRepSiteAdd, 
																oRepPortId, oVolumeName, 
																oVolBlockSize, oReplicateType, 
																oUserIndex, oSQLStat, LockBy, ProcId, oFileExt, oFileType);

				if( ( oSQLStat.value != 0 ) && (oSQLStat.value != 60040 ) )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg, RepLogFlag, repLogFile);	
					message = oSQLStat.errorMsg;
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					if( SMSCloseConFlagSrc )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
					}
					if( SMSCloseConFlagDest )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
					}
					throw new JPISException( oSQLStat.value, message );
				}          
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg,  RepLogFlag, repLogFile, Excep);
				message = Excep.errorMsg;
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if( SMSCloseConFlagSrc )
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if( SMSCloseConFlagDest )
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}
				throw new JPISException(JtsCode, message);
			}
		}while ( oSQLStat.value == 60040 );              
	}

	/* Retrieve the document */
	int ReadOffset = 965;
	int ReadSize = oDocSize.value+ReadOffset;

	// The work file name is built from the cabinet, volume id, document index and replica site, so
	// concurrent replications of different documents or sites do not share a file.
	String WorkFile = new String("WorkFile_"+
					cabinetName+"_"+IsIndex.m_sVolumeId+
				    "_"+IsIndex.m_nDocIndex+"_"+ReplicaSite); 

	try {
		// The whole document is read, from offset 0 for oDocSize bytes, from the source SMS named
		// by oHomeSite into the work file.
		GetDocPartial_MT(	cabinetName, IsIndex, oUserIndex.value, 
							0, oDocSize.value, WorkFile, 
							JtsIsrvr, lhRemoteSMSSrc,
							oHomeSite.value, RepLogFlag, repLogFile, SiteName );
	}
	catch( JPISException ISExcep )
	{
		// A failed read may leave a partial work file, so the file is deleted before the
		// connections are closed.
		CPISGeneral.deleteFile(WorkFile);

		if ( JtsCloseConFlag )
		{
			JtsIsrvr.NGOCloseConnection();
		}

		if( SMSCloseConFlagSrc )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if( SMSCloseConFlagDest )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw ISExcep;
	}

	/*Send  the document */
	JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
	oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
	oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

	JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();
	oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex; 
	oRecoverDoc.m_nDocSize = oDocSize.value; 

	try {
	   // The document is written into the block and at the offset the Transaction Server returned,
	   // using the last oVolBlockId filled by a replicate call.
	   CPISIOInterface.ISReplicateDoc_MT( IsIndex, ReplicaSite, oVolBlockId.value,
										  oVolBlockPath.value, oDocOffset.value,
										  oDocSize.value, lhRemoteSMSDest, 
										                oRecoverDoc, oDocDBData, Version, cabinetName, RepLogFlag,
										                repLogFile, cabinetName, oSMSType.value, JtsIsrvr, IsIndex.m_nDocIndex, oFileExt.value, oFileType.value);
	}
	catch( JPISException ISExcep )
	{
		CPISGeneral.deleteFile(WorkFile);

		if ( JtsCloseConFlag )
		{
			JtsIsrvr.NGOCloseConnection();
		}

		if( SMSCloseConFlagSrc )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if( SMSCloseConFlagDest )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw ISExcep;
	}

	/* Finalise the replication */
	try{
                                                        
       // Finalising uses the oDocFlag returned by the replicate calls. Here only status 0 counts
       // as success, and 60040 is not accepted.
       JtsIsrvr.NGOISFinaliseDoc( cabinetName, IsIndex.m_sVolumeId, ReplicaSite,
									IsIndex.m_nDocIndex, oDocFlag.value,
									(short)1, UserId, (short)1, LockBy, ProcId, oSQLStat);
	
       if( oSQLStat.value != 0 )
       {
			CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISFinaliseDoc", oSQLStat.errorMsg, RepLogFlag, repLogFile);	
			CPISGeneral.deleteFile(WorkFile);

			if ( JtsCloseConFlag )
			{
				JtsIsrvr.NGOCloseConnection();
			}

			if( SMSCloseConFlagSrc )
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}
			if( SMSCloseConFlagDest)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
			}
			throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
		}
   }
   catch( JtsException Excep )
   {
		int JtsCode = Excep.getErrorCode();
		CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT/NGOISFinaliseDoc", Excep.errorMsg, RepLogFlag, repLogFile, Excep);
		CPISGeneral.deleteFile(WorkFile);

		if ( JtsCloseConFlag )
        {
			JtsIsrvr.NGOCloseConnection();
		}

		if( SMSCloseConFlagSrc )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if( SMSCloseConFlagDest )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw new JPISException(JtsCode, Excep.errorMsg);
	}

	// The success path performs the same cleanup as the error paths: the work file first, then the
	// Transaction Server, source and destination connections.
	CPISGeneral.deleteFile(WorkFile);

	if ( JtsCloseConFlag )
	{
		JtsIsrvr.NGOCloseConnection();
	}

	if( SMSCloseConFlagSrc )
	{
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
	}
	if( SMSCloseConFlagDest )
	{
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
	}

	return;

}catch( Exception e )
 {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ReplicateDocument_MT/Exception", e.getMessage(), false, null, e);
		message = "ReplicateDocument_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();	
		}
		throw new JPISException(JtsCode, message);
 }
 catch( Error er )
 {
	int JtsCode = -1000;
	CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ReplicateDocument_MT/Error", er.getMessage(),  false, null, er);
	message = "ReplicateDocument_MT/Error : " + er.getMessage();
	if(JtsCloseConFlag)
	{
		JtsIsrvr.NGOCloseConnection();
	}
	throw new JPISException(JtsCode, message);
 }
}
}
