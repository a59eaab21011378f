package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

// CPISVolumeTxn contains the Replicate Volume transaction.
public class CPISVolumeTxn implements
                             JPISErrors,
							 JPISConstants
{
/**
 * Replicates Volume to requested site. <br>
 *
 * @param JtsCon Variable of type JtsConnection containing socket connection handle.
 * @param JtsAddress String object containing Address of Transaction Server machine.
 * @param PortId Short variable containing port number of Transaction Server.
 * @param cabinetName String object containing a valid cabinet Name.
 * @param VolumeId Short object containing id of the Volume that is to be replicated.
 * @param ReplicaSite Short object containing replication site for volume.
 * @param UserId Integer variable containing LoginId of user.
 * @param LockBy Object of type JPDBInteger,it is Output parameter indicating volume
 * is replicating by some user.
 * @param ProcId Object of type JPDBShort,it is Output parameter indicating currently
 * replicating.
 * @see ISPack.ISUtil.JPISErrors
 */
public static void ReplicateVolume_MT(JtsConnection JtsCon,
                               String JtsAddress,
                               short PortId,
							   String cabinetName,
							   short   VolumeId,
							   short   ReplicaSite,
							   int   UserId,
							   JPDBInteger LockBy,
							   JPDBShort ProcId)throws JPISException
{
	// Replicates every volume block of the volume to ReplicaSite. Documents inside a block are
	// copied one by one; a failed document is logged and counted, not fatal. Any failure before
	// the document loop closes the log and any connection this method opened, then throws.
	Vector vDocIndex = new Vector();
	CSMSRqstr hRemoteSMS = null;
	CSMSRqstr hRemoteSMSSrc = null;

	Vector vVolBlocksList = null;
	Vector vSitesList = null;

	RandomAccessFile repLogFile = null;
	int DocumentsReplicated = 0;
	int DocumentsFailed = 0;
	JtsImgSrvr JtsIsrvr = null;
	// Set only when this method opened the connection itself. A connection passed in as JtsCon is
	// never closed here.
	boolean JtsCloseConFlag = false;
	// Stays false until the replication log file is open. Every log call is passed this flag
	// together with repLogFile.
	boolean RepLogFlag = false;

	String message = null;
	String ISEncoding = CImageServer.ISEncoding;

	String lHomeSiteAdd = null;
	String lHomePortId = null;

	int TotalDocumentsReplicated = 0;
	int TotalDocumentsFailed = 0;

    // When the ini gives no SMS address for a site, or the port text is not a valid short, the
    // address returned by the Transaction Server is used instead.
    boolean home_BError = false ;
    short  home_port    = 0     ;
    String tempstr_homeip   = "" ;
    String tempstr_homeport = "" ;

    boolean remote_BError = false ;
    short  remote_port    = 0     ;
    String tempstr_remoteip   = "" ;
    String tempstr_remoteport = "" ;

	try
	{
		if (((JtsCon == null) && (JtsAddress == null)) )
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			                       -6001                                               ,
								  "ReplicateVolume_MT",
								  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								  RepLogFlag,repLogFile) ;
			message = "ReplicateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);
		}

		//Transaction Server Port number should be i.e. 0-65535
		if (PortId < 0 || PortId > 65535)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT( 3,
			                        -6001 ,
									"ReplicateVolume_MT",
									"Invalid PortId specified for Transaction Server."                        ,
									RepLogFlag,repLogFile) ;
			message = "ReplicateVolume_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
			throw new JPISException(-6001,message);
		}
		if(cabinetName == null)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			                       -6001                ,
			                   	  "ReplicateVolume_MT",
								  "Invalid cabinet name specified.",
								  RepLogFlag,repLogFile) ;

			message = "ReplicateVolume_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
			throw new JPISException(-6001,message);
		}
		if (VolumeId <= 0)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			               -6001,
						   "ReplicateVolume_MT",
						   "Invalid VolumeId specified."              ,
						   RepLogFlag,repLogFile) ;

			message = "ReplicateVolume_MT : Invalid VolumeId : "+VolumeId+" specified.";
			throw new JPISException(-6001,message);
		}

		if (ReplicaSite <= 0)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			                 -6001,
							 "ReplicateVolume_MT",
							 "Invalid ReplicaSite specified.",
							 RepLogFlag,repLogFile ) ;

			message = "ReplicateVolume_MT : Invalid ReplicaSite : "+ReplicaSite+" specified.";
			throw new JPISException(-6001,message);
		}

		if(LockBy == null)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			   -6001,
			   "ReplicateVolume_MT",
			   "Invalid Output Parameter For LockBy:NULL specified.",
			   RepLogFlag,repLogFile ) ;

			message = "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
			throw new JPISException(-6001,message);
		}

		if(ProcId == null)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			   -6001,
			   "ReplicateVolume_MT",
			   "Invalid Output Parameter For ProcId:NULL specified.",
			   RepLogFlag,repLogFile ) ;

			message = "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
			throw new JPISException(-6001,message);
		}

		// JNDI takes precedence. When IsJNDI is set, a JtsCon passed in is ignored and a new
		// connection is opened.
		if(CImageServer.IsJNDI)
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
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();

				CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOConnectToServer",
								  JtsExcep.errorMsg,
								  RepLogFlag,repLogFile,JtsExcep);

				message = "ReplicateVolume_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else if(JtsCon == null)
		{
			try{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep){
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();

				CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOConnectToServer",
								  JtsExcep.errorMsg,
								  RepLogFlag,repLogFile,JtsExcep);

				message = "ReplicateVolume_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);

			}


		}else{
			// Wraps the caller's connection. JtsCloseConFlag stays false, so no path in this
			// method closes it.
			JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
		}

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
		JPDBString oSiteName =  new JPDBString();
		JPDBString oVolBlockPath =  new JPDBString();
		JPDBInteger noOfBlocks = new JPDBInteger();
		JPDBInteger NoOfSitesFnd = new JPDBInteger();


		try{
			String LogPath = CImageServer.RepLog;
			// An empty RepLog path disables the replication log. Failing to open the file is only
			// logged, and replication goes on without a log.
			if (LogPath.length() > 0)
			{
				repLogFile = new RandomAccessFile(LogPath,"rw");
				RepLogFlag = true;
			}
		}catch(FileNotFoundException excep){
			String jMess = excep.getMessage();
			CPISGeneral.ErrorLog_MT(4,
							       -6012,
								   "ReplicateVolume_MT/Replication Log Initialization",
								   jMess,
								   RepLogFlag,repLogFile,excep);
		}catch(SecurityException excep){
			String jMess = excep.getMessage();
			CPISGeneral.ErrorLog_MT(4,
							       -6012,
								   "ReplicateVolume_MT/Replication Log Initialization",
								   jMess,
								   RepLogFlag,repLogFile,excep);
		}


		try{
			// Fills oHomeSite. The block-list call and the site lookup below both depend on it, so
			// this call must come first.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
				VolumeId,
				oHomeSite,
				oSiteName,
				oVolumeName,
				oVolBlockSize,
				oReplicateType,
				oVolBlockPath,
				oSQLStat);

			if(oSQLStat.value != 0){

				CPISGeneral.ErrorLog_MT(2,
								  oSQLStat.value,
								  "ReplicateVolume_MT/NGOISGetVolumeAttributes",
								  oSQLStat.errorMsg,
								  RepLogFlag,repLogFile) ;

				message = "ReplicateVolume_MT/NGOISGetVolumeAttributes: "+oSQLStat.errorMsg;

				// Every early failure closes the log and the owned connection before throwing. New
				// failure paths must do the same.
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(oSQLStat.value,message);
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			message = "ReplicateVolume_MT/NGOISGetVolumeAttributes: "+Excep.errorMsg;

			CPISGeneral.ErrorLog_MT(5,
							  JtsCode,
							  "ReplicateVolume_MT/NGOISGetVolumeAttributes",
							  Excep.errorMsg,
							  RepLogFlag,repLogFile,Excep);

			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode,message);

		}


		vVolBlocksList = new Vector();
		vSitesList = new Vector();

		try{
			// Fills noOfBlocks and vVolBlocksList, which drive the main loop. Zero blocks means
			// nothing is replicated and the method returns normally.
			JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName,
				VolumeId,oHomeSite.value,
				ReplicaSite,
				noOfBlocks,
				oSQLStat,
				vVolBlocksList);

			if(oSQLStat.value != 0){

				CPISGeneral.ErrorLog_MT(2,
							      oSQLStat.value,
								  "ReplicateVolume_MT/NGOISGetVolBlockListForReplication",
								  oSQLStat.errorMsg,
								  RepLogFlag,repLogFile) ;
				message = "ReplicateVolume_MT/NGOISGetVolBlockListForReplication: "+oSQLStat.errorMsg;
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(oSQLStat.value,message);
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			message = "ReplicateVolume_MT/NGOISGetVolBlockListForReplication: "+Excep.errorMsg;

            CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOISGetVolBlockListForReplication",
								  message,
								  RepLogFlag,repLogFile,Excep);
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			throw new JPISException(JtsCode,message);
        }
		String RepSiteAddress = null;
		try{
			JtsIsrvr.NGOISGetSitesList(cabinetName,NoOfSitesFnd,oSQLStat,vSitesList,1);
			if(oSQLStat.value != 0){

				CPISGeneral.ErrorLog_MT(2,
							      oSQLStat.value,
								  "ReplicateVolume_MT/NGOISGetSitesList",
								  oSQLStat.errorMsg,
								  RepLogFlag,repLogFile) ;
				message = "ReplicateVolume_MT/NGOISGetSitesList: "+oSQLStat.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException(oSQLStat.value,message);
			}
			// for storing the site address of the replicate volume.
			JPDBISAddress SitesInfo = null;
			// Walks NoOfSitesFnd.value entries, not vSitesList.size(). If no entry matches
			// ReplicaSite, RepSiteAddress stays null; it is only used in log text.
			for(int count = 0;count<NoOfSitesFnd.value;count++)
			{
				SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);
				if(SitesInfo.m_nId == ReplicaSite ){
					RepSiteAddress = new String(SitesInfo.m_strAddress);
				}

				// If the home site is not in the list, lHomeSiteAdd stays null. The home SMS then
				// needs an ini address, because the fallback connect trims lHomeSiteAdd.
				if(SitesInfo.m_nId == oHomeSite.value){
					lHomeSiteAdd = (String)SitesInfo.m_strAddress;
					lHomePortId  = (String)SitesInfo.m_strPort;
				}
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			message = "ReplicateVolume_MT/NGOISGetSitesList: "+Excep.errorMsg;

			CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOISGetSitesList",
								  message,
								  RepLogFlag,
								  repLogFile,Excep);

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			throw new JPISException(JtsCode,message);
	   }

	   if(RepLogFlag)
	   {
			GregorianCalendar rightNow = new GregorianCalendar();
			// HH is the 24-hour clock but "a" still adds the marker, so 2 pm prints as "14:05:09
			// PM".
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.ReplicationLog_MT("******************************************************************************************",repLogFile);
			CPISGeneral.ReplicationLog_MT("Replication started on Cabinet: "+cabinetName+" at "+dateString+" for Volume "+VolumeId+" on Site "+ReplicaSite+" ("+RepSiteAddress+")",repLogFile);
			CPISGeneral.ReplicationLog_MT("Volume's Home Site is "+lHomeSiteAdd,repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
	   }

		JPDBFragment VolBlockInfo = null;
		// Passed unchanged to ISCreateRemoteVolBlock_MT.
		String Version = "4.0";
		JPDBShort CreateVolBlock = new JPDBShort();
		// replication of documents starts here

		for(int k =0; k < noOfBlocks.value;k++)
		{
			VolBlockInfo = (JPDBFragment)vVolBlocksList.elementAt(k);

			try{
				// Besides the document indexes in vDocIndex, this call refills the volume
				// attributes, the replica path, address and port, and CreateVolBlock.
				// CreateVolBlock is 1 when a new block was created for the replica site.
				JtsIsrvr.NGOISReplicateVolBlock(cabinetName,
					VolumeId,
					VolBlockInfo.m_nId,
					(short)ReplicaSite,
					UserId,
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
					LockBy,ProcId,CreateVolBlock);
				if(oSQLStat.value != 0){

					CPISGeneral.ErrorLog_MT(2,
								      oSQLStat.value,
									  "ReplicateVolume_MT/NGOISReplicateVolBlock",
									  oSQLStat.errorMsg,
									  RepLogFlag,repLogFile) ;
					message = "ReplicateVolume_MT/NGOISReplicateVolBlock: "+oSQLStat.errorMsg;
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolume_MT/NGOISReplicateVolBlock: "+Excep.errorMsg;

				CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOISReplicateVolBlock",
								  message,
								  RepLogFlag,repLogFile,Excep);

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

		        CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException(JtsCode,message);

       		}

			CPISGeneral.ReplicationLog_MT("VolBlock "+VolBlockInfo.m_nId+" replication started to Label: "+oReplicatePath.value,repLogFile);
			// The reported document count must match the vector. On a mismatch, a newly created
			// block is deleted before -6002 is thrown, so no empty block is left registered.
			if(oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				message = "ReplicateVolume_MT/NGOISReplicateVolBlock: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5,
				                       -6002,
									  "ReplicateVolume_MT/NGOISReplicateVolBlock",
									  message,
									  RepLogFlag,repLogFile) ;
				if(CreateVolBlock.value == 1)
				{
					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,(short)ReplicaSite,0,oSQLStat);

						if(oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2,
												  oSQLStat.value,
												  "ReplicateVolume_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed",
												  oSQLStat.errorMsg,
												  RepLogFlag,repLogFile);

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException(-6002,
											"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :"
											+oSQLStat.errorMsg+" ["+"Invalid Vector returned by Transaction Server"+"]");
						}
					}
					catch(JtsException ISExcep)
					{
						int JtsCode = ISExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
										   JtsCode,
										  "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error",
										     ISExcep.errorMsg,
										  RepLogFlag,repLogFile,ISExcep);

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);

						throw new JPISException(-6002,
						"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" +ISExcep.errorMsg+" ["+"Invalid Vector returned by Transaction Server"+"]");
					}
				}
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6002,message);
			}

			// Read again for each block. An empty string means the ini has no entry for that site.
			tempstr_remoteip   = CImageServer. readIniForSMS ( "SMSIp" ,(int)ReplicaSite,cabinetName ) ;
			tempstr_remoteport = CImageServer. readIniForSMS ( "SMSPort" ,(int)ReplicaSite,cabinetName ) ;
			tempstr_homeip     = CImageServer. readIniForSMS ( "SMSIp" ,(int)(oHomeSite.value),cabinetName ) ;
			tempstr_homeport   = CImageServer. readIniForSMS ( "SMSPort" ,(int)(oHomeSite.value),cabinetName ) ;

			try
			{
				remote_port = Short.parseShort(tempstr_remoteport);
			}
			catch (NumberFormatException e)
			{
				remote_BError  = true ;
			}

			try
			{
				home_port = Short.parseShort(tempstr_homeport);
			}
			catch (NumberFormatException e)
			{
				home_BError  = true   ;
			}

			// Storage at the replica site is created only for a newly created block. If that
			// fails, the block record is deleted and the creation error is rethrown unchanged.
			if(CreateVolBlock.value == 1)
			{
				JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
				oRepBlockRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
				oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;
				try
				{
                    // use the SMS address from the ini when it is configured
                    if ( ( ! tempstr_remoteip.equalsIgnoreCase("") )     &&
                         ( ! tempstr_remoteport.equalsIgnoreCase("") )   &&
                         ( ! remote_BError )                           )
                    {
                        CPISGeneral.ErrorLog(6 ,
                                             0,
                                            "RegisterConnection",
                                    "Connecting to SMS using IP:"+tempstr_remoteip+
                                    ": Port :"+remote_port+":");

                        CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId, (short)ReplicaSite,oRepBlockRecInfo,
                                                            tempstr_remoteip,remote_port,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
                    }
                    else
                    {
					    CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId, (short)ReplicaSite,oRepBlockRecInfo,oRepSiteAdd.value,oRepPortId.value,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
					}
				}
				catch(JPISException ISExcep)
				{

					CPISGeneral.ErrorLog_MT(1,
								      ISExcep.m_nError,
									  "ReplicateVolume_MT/ISCreateRemoteVolBlock_MT",
									  ISExcep.m_strMsg,
									  RepLogFlag,repLogFile,ISExcep) ;
					CPISGeneral.ReplicationLog_MT("Error in creating Volume Block. "+ISExcep.m_strMsg,repLogFile);

					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,(short)ReplicaSite,0,oSQLStat);

						if(oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2,
												  oSQLStat.value,
												  "ReplicateVolume_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed",
												  oSQLStat.errorMsg,
												  RepLogFlag,repLogFile);

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							// Keeps the creation error code but reports both the delete failure
							// and the original message.
							throw new JPISException(ISExcep.m_nError,
											"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :"
											+oSQLStat.errorMsg+" ["+ISExcep.m_strMsg+"]");
						}
					}
					catch(JtsException JTSExcep)
					{
						int JtsCode = JTSExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
										   JtsCode,
										  "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error",
										     JTSExcep.errorMsg,
										  RepLogFlag,repLogFile,JTSExcep);

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
                        CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException(ISExcep.m_nError,
						"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" +JTSExcep.errorMsg+" ["+ISExcep.m_strMsg+"]");
					}
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw ISExcep;
				}
			}

			// Snapshot of the indexes in an array. It has the same length as vDocIndex, which
			// bounds the loop below.
			JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
			vDocIndex.copyInto(arrDocIndex);

			try
			{
				// Destination SMS at the replica site. It is opened before the home (source) SMS,
				// so a home failure must disconnect it.
				hRemoteSMS = new CSMSRqstr();

                // use the SMS address from the ini when it is configured
                if ( ( ! tempstr_remoteip.equalsIgnoreCase("") )     &&
                     ( ! tempstr_remoteport.equalsIgnoreCase("") )   &&
                     ( ! remote_BError )                           )
                {
                    CPISGeneral.ErrorLog(6 ,
                                         0,
                                        "RegisterConnection",
                                "Connecting to SMS using IP:"+tempstr_remoteip+
                                ": Port :"+remote_port+":");

                    CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS,
														   tempstr_remoteip ,
															remote_port,
															RepLogFlag,repLogFile );
                }
                else
				{
				    CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, oRepSiteAdd.value.trim(),
															oRepPortId.value, RepLogFlag,repLogFile );
				}
			}catch(JPISException e){
							CPISGeneral.ErrorLog_MT(1,e.m_nError,
							"ReplicateVolume_MT/ISConnectToRemoteSMS_MT",
							e.m_strMsg,
							RepLogFlag,repLogFile,e);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.ReplicationLog_MT("Error in connecting to SMS. "+e.m_strMsg,repLogFile);
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw e;
			}

            // connect to the SMS of the volume's home site
            try
			{
				// Source SMS at the volume's home site, where the documents are read from.
				hRemoteSMSSrc = new CSMSRqstr();
                if ( ( ! tempstr_homeip.equalsIgnoreCase("") )     &&
                     ( ! tempstr_homeport.equalsIgnoreCase("") )   &&
                     ( ! home_BError )                           )
                {
                    CPISGeneral.ErrorLog(6 ,
                                         0,
                                        "RegisterConnection",
                                "Connecting to SMS using IP:"+tempstr_homeip+
                                ": Port :"+home_port+":");

                    CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc,
														   tempstr_homeip  ,
															home_port  ,
															RepLogFlag,repLogFile );
                }
				else
				{
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc,
														lHomeSiteAdd.trim(),
														Short.parseShort(lHomePortId.trim())
														, RepLogFlag,repLogFile );
				}
			}catch(JPISException e){
							CPISGeneral.ErrorLog_MT(1,e.m_nError,
							"ReplicateVolume_MT/ISConnectToRemoteSMS_MT",
							e.m_strMsg,
							RepLogFlag,repLogFile,e);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.ReplicationLog_MT("Error in connecting to SMS. "+e.m_strMsg,repLogFile);
							// The destination SMS is already connected at this point, so it is
							// released before rethrowing.
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile );
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw e;
			}

			for(int i=0; i<vDocIndex.size(); i++)
			{
				JPISIsIndex oIsIndex = new JPISIsIndex();
				// A fresh output object for each document, so a previous document's site name is
				// never carried over.
				oSiteName =  new JPDBString();
				oIsIndex.m_sVolumeId = (short)VolumeId;
				oIsIndex.m_nDocIndex = arrDocIndex[i].value;

				try{
					// Source SMS first, destination SMS second; the null/0 arguments mean these
					// open handles are used instead of new addresses.
					CPISDocumentTxn.ReplicateDocument_MT(hRemoteSMSSrc,null,(short)0,null,(short)0,
														 JtsIsrvr,hRemoteSMS,null,(short)0,cabinetName,oIsIndex,(short)ReplicaSite,
														 UserId,RepLogFlag,repLogFile,oSiteName,LockBy,ProcId);
					CPISGeneral.ReplicationLog_MT("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.",repLogFile);
					DocumentsReplicated++;
				}catch(JPISException Excep){
						CPISGeneral.ErrorLog_MT(3,
											   Excep.m_nError,
											  "ReplicateVolume_MT/ReplicateDocument_MT",
											   Excep.m_strMsg,
											   RepLogFlag,repLogFile,Excep);
						DocumentsFailed++;
						CPISGeneral.ReplicationLog_MT("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+". ["+Excep.m_strMsg+" ]",repLogFile);
						CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				}
			}

			// Both SMS connections are opened and closed once per block.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile );
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMSSrc,RepLogFlag,repLogFile );

			CPISGeneral.ReplicationLog_MT("VolBlock "+VolBlockInfo.m_nId+" replication complete.",repLogFile);
			CPISGeneral.ReplicationLog_MT("Number of Documents Replicated in this Volume Block :"+DocumentsReplicated,repLogFile);
			CPISGeneral.ReplicationLog_MT("Number of Documents Failed in this Volume Block :"+DocumentsFailed,repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);

			// Per-block counts are added to the run totals, then reset. Blocks with 3 good and 1
			// failed, then 5 good and 0 failed, give totals of 8 and 1.
			TotalDocumentsReplicated += DocumentsReplicated;
			TotalDocumentsFailed += DocumentsFailed;
			DocumentsReplicated = 0;
			DocumentsFailed = 0;
		}

		if(RepLogFlag)
		{
			GregorianCalendar rightNow = new GregorianCalendar();
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			CPISGeneral.ReplicationLog_MT("Replication completed at "+dateString,repLogFile);
			CPISGeneral.ReplicationLog_MT("Total Number of Documents Replicated in this Replication activity :"+TotalDocumentsReplicated,repLogFile);
			CPISGeneral.ReplicationLog_MT("Total Number of Documents Failed in this Replication activity :"+TotalDocumentsFailed,repLogFile);
			CPISGeneral.ReplicationLog_MT("******************************************************************************************",repLogFile);
			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			// The log is closed here, so the flag is cleared to stop further writes to it.
			RepLogFlag = false;
		}
		// Any failed document makes the whole call fail with -6000, even though the other
		// documents stay replicated.
		if(TotalDocumentsFailed > 0)
		{
			throw new JPISException(-6000,"Not all Documnts Replicated. Please check Jerr.log for more details.");
		}
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		return;

	}
	catch(Exception e)
	{
	   int JtsCode = -1000;
	   // Logged without the replication log, which may already be closed.
	   CPISGeneral.ErrorLog_MT(-1000,
			                   JtsCode,
			                "ReplicateVolume_MT/Exception",
							  e.getMessage(),
							  false,null,
							  e);
		message = "ReplicateVolume_MT/Exception : " + e.getMessage();
		// JtsCloseConFlag is only true after JtsIsrvr was created, so the close cannot run on
		// null.
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}
	catch(Error er)
	{
		int JtsCode = -1000;
	   CPISGeneral.ErrorLog_MT(-1000,
			                   JtsCode,
			                "ReplicateVolume_MT/Error",
							  er.getMessage(),
							  false,null,
							  er);
		message = "ReplicateVolume_MT/Error : " + er.getMessage();
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}
}



}
