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

public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	/**
	* Used to Replicate a Volume Block of the Volume to a replica site.
	* @param JtsCon Connection to the Transaction Server.
	* @param JtsAddress Address of the Transaction Server, used when no connection is given.
	* @param PortId Port Id.
	* @param cabinetName Name of the cabinet.
	* @param VolumeId Id of the volume which has to be replicated.
	* @param ReplicaSite Id of the site where it has to be replicated.
	* @param VolBlockId Volume Block to be replicated
	* @param UserId User performing the replication.
	* @param LockBy Output parameter for the locking user.
	* @param ProcId Output parameter for the process id.
	*/
    public static void ReplicateVolumeBlock_MT(JtsConnection JtsCon,String JtsAddress, short PortId,String cabinetName, short VolumeId, short ReplicaSite,int VolBlockId,int UserId,JPDBInteger LockBy,JPDBShort ProcId) throws JPISException
	{
			CSMSRqstr hRemoteSMS = null;
			CSMSRqstr hRemoteSMSSrc = null;
			RandomAccessFile repLogFile = null;
			Vector vSitesList = null;
			Vector vDocIndex = new Vector();
			JPDBShort CreateVolBlock = new JPDBShort();
			JtsImgSrvr JtsIsrvr = null;
			boolean JtsCloseConFlag=false;
			boolean RepLogFlag=false;
			String message = null;
			String ISEncoding = CImageServer.ISEncoding;
			String lHomeSiteAdd = null;
			String lHomePortId = null;
			int DocumentsReplicated = 0;
			int DocumentsFailed = 0;
			boolean home_BError=false;
			short home_port=0;
			String tempstr_homeip="";
			String tempstr_homeport="";
			boolean remote_BError=false;
			short remote_port=0;
      	    String tempstr_remoteip = "";
			String tempstr_remoteport = "";
			try
			{
				if((JtsCon == null) && (JtsAddress == null) )
				{
					// The replication log is not opened yet, so validation errors reach only the
					// error log.
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", RepLogFlag , repLogFile) ;
					message =  "ReplicateVolumeBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException (-6001, message );
				}
				// PortId is a short, so only negative values can fail here.
				if( PortId < 0 || PortId > 65535 )
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid PortId specified for Transaction Server.", RepLogFlag , repLogFile) ;
					message =  "ReplicateVolumeBlock_MT: Invalid PortId : " + PortId + " specified for Transaction Server." ;
					throw new  JPISException( -6001, message );
				}
					
				if(cabinetName == null)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid cabinet name specified.", RepLogFlag , repLogFile) ;					
					message =  "ReplicateVolumeBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
					throw new JPISException( -6001, message);
				}
				if( VolumeId <= 0)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid VolumeId specified.", RepLogFlag , repLogFile) ;					
					message =  "ReplicateVolumeBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
					throw new JPISException( -6001, message);
				}
				if( ReplicaSite <= 0 )
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid ReplicaSite specified.", RepLogFlag , repLogFile) ;										
					message =  "ReplicateVolumeBlock_MT : Invalid ReplicaSite : "+ReplicaSite+" specified.";
					throw new JPISException( -6001, message );
				}
			
		        if( VolBlockId < 0 )
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Volume BlockId specified.", RepLogFlag , repLogFile) ;										
					message =  "ReplicateVolumeBlock_MT : Invalid Volume BlockId : "+VolBlockId+" specified.";
					throw new JPISException( -6001, message );
				}
				if(LockBy == null)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Output Parameter For LockBy:NULL specified.", RepLogFlag , repLogFile) ;										
					message =  "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
					throw new JPISException( -6001, message );


				}
				if(ProcId == null)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Output Parameter For ProcId:NULL specified.", RepLogFlag , repLogFile) ;										
					message =  "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
					throw new JPISException( -6001, message );

				}
				// In JNDI mode JtsCon, JtsAddress and PortId are ignored; the connection always
				// comes from the configured provider settings.
				if(CImageServer.IsJNDI)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
						// JtsCloseConFlag is set only when this method opened the connection. A
						// connection supplied by the caller is wrapped but never closed here.
						JtsCloseConFlag = true;
					}
					catch( JtsException JtsExcep )
					{	
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateVolumeBlock_MT/NGOConnectToServer",JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
						//Exception thrown to the client.
						message = "ReplicateVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
						throw new JPISException( JtsCode, message );
					}
				}
				else
				{
					if(JtsCon == null)
					{
						try
						{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
							JtsCloseConFlag = true;
						}
						catch( JtsException JtsExcep )
						{	
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateVolumeBlock_MT/NGOConnectToServer",JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
							//Exception thrown to the client.
							message = "ReplicateVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
							throw new JPISException( JtsCode, message );
						}
					}
					else
						JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}
				JPDBInteger oSQLStat = new JPDBInteger();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar  oReplicateType = new JPDBChar();
				JPDBInteger oNewVolBlockId = new JPDBInteger();
				JPDBInteger oDocsReplicated = new JPDBInteger();
				JPDBInteger oNoOfDocsToReplicate = new JPDBInteger();
				JPDBString oReplicatePath = new JPDBString();
				JPDBString oRepSiteAdd = new JPDBString();
				JPDBShort oRepPortId = new JPDBShort();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oSiteName = new JPDBString();
				JPDBString oSiteUserName = new JPDBString();
				JPDBInteger oSiteUserId = new JPDBInteger();
				JPDBInteger NoOfSitesFnd = new JPDBInteger();

				// An empty RepLog path means no replication log. If opening the file fails, this
				// is logged and replication continues with RepLogFlag false.
				try
				{
					String LogPath = CImageServer.RepLog;
					if(LogPath.length() > 0)
					{
						repLogFile =   new RandomAccessFile(LogPath,"rw");
						RepLogFlag = true;
					}
				}
				catch(FileNotFoundException excep)
				{
					String jMess = excep.getMessage();
					CPISGeneral.ErrorLog_MT( 4 , -6012,"ReplicateVolumeBlock_MT/Replication Log Initialization" , jMess,RepLogFlag , repLogFile , excep);
				}
				catch(SecurityException excep)
				{
					String jMess = excep.getMessage();
					CPISGeneral.ErrorLog_MT( 4 , -6012,"ReplicateVolumeBlock_MT/Replication Log Initialization" , jMess,RepLogFlag , repLogFile , excep);
				}
				JPDBFragment VolBlockInfo = new JPDBFragment();
				// This version string is passed when the remote volume block is created.
				String Version = "4.0";
				// VolBlockInfo only carries the requested block id into the server call and the
				// log lines.
				VolBlockInfo.m_nId = VolBlockId;
				try
				{
					// Fills the volume details, the replica address and port, the home site, the
					// document index vector and LockBy/ProcId. CreateVolBlock.value == 1 means a
					// new volume block was registered for the replica, and every failure before
					// the document loop must then undo it with NGOISDeleteCreatedVolBlock.
					JtsIsrvr.NGOISReplicateVolBlock(cabinetName,VolumeId,VolBlockInfo.m_nId,ReplicaSite,UserId,(short)1,oVolumeName,oVolBlockSize,oReplicateType,oNewVolBlockId,oDocsReplicated,oNoOfDocsToReplicate,oReplicatePath,oRepSiteAdd,oRepPortId,oHomeSite,oSQLStat,vDocIndex,LockBy,ProcId,CreateVolBlock);
					if(oSQLStat.value !=0)
					{			
						// Each early exit closes a connection opened here and the replication log
						// before throwing, because no shared cleanup runs on these paths.
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
						//Exception thrown to the client.
						message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: " + oSQLStat.errorMsg;
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException( oSQLStat.value, message );	
					}
				}
				catch(JtsException Excep)
				{			
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					int JtsCode = Excep.getErrorCode();
					message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: " +Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock" , message, RepLogFlag , repLogFile,Excep);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( JtsCode, message );	
				}
				// The server's document count must match the vector it returned; on a mismatch the
				// newly created block is removed and -6002 is thrown.
				if(oNoOfDocsToReplicate.value != vDocIndex.size())
				{
					message="ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: Invalid Vector returned by Transaction Server";
					CPISGeneral.ErrorLog_MT(5 , -6002, "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock" , message, RepLogFlag , repLogFile);
					if(CreateVolBlock.value == 1)
					{
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
								message = "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat.errorMsg + " [Invalid Vector returned by Transaction Server" +"]";
					
								//Exception thrown to the client.
								if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( -6002 , message );	
							}
						}
						catch(JtsException Excep)
						{
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , Excep.errorMsg, RepLogFlag , repLogFile,Excep);
							message = "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + Excep .errorMsg + " [Invalid Vector returned by Transaction Server" + "]";
							//Exception thrown to the client.
							if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( -6002 , message );
						}
					}
					if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( -6002 , message );
				}
				
				vSitesList = new Vector();
				String RepSiteAddress = null;
				try
				{
					JtsIsrvr.NGOISGetSitesList(cabinetName,NoOfSitesFnd,oSQLStat,vSitesList,1);
					if(oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2 , oSQLStat.value,"ReplicateVolumeBlock_MT/NGOISGetSitesList" , oSQLStat.errorMsg,RepLogFlag , repLogFile);
						//Exception thrown to the client.
						message = "ReplicateVolumeBlock_MT/NGOISGetSitesList: "+ oSQLStat.errorMsg;							
						if(CreateVolBlock.value == 1)
						{
							try
							{
								// A separate status object keeps oSQLStat holding the sites-list
								// error, so the thrown code is the original failure and the delete
								// error is only added to the message.
								JPDBInteger oSQLStat1 = new JPDBInteger();
								JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat1);
								if(oSQLStat1.value != 0)
								{
									CPISGeneral.ErrorLog_MT(2 , oSQLStat1.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat1.errorMsg, RepLogFlag , repLogFile);
									
									if(JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
									CPISGeneral.CloseReplicationLog_MT(repLogFile);
									// Throws the sites-list status code, not the delete code, with
									// both messages joined as "delete error [sites-list error]".
									throw new JPISException( oSQLStat.value, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat1.errorMsg + " ["+oSQLStat.errorMsg + "]");
								
								}
							}
							catch(JtsException Excep)
							{
								int JtsCode = Excep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , Excep.errorMsg, RepLogFlag , repLogFile,Excep);
								
								//Exception thrown to the client.
								if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( oSQLStat.value, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + Excep .errorMsg + " ["+oSQLStat.value + "]");
							
							}
						}
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new  JPISException( oSQLStat.value, message );	
					}
					JPDBISAddress SitesInfo = null;
					// Reads NoOfSitesFnd.value entries, so the vector must hold at least that
					// many. If the replica or home site is not listed, RepSiteAddress or
					// lHomeSiteAdd stays null.
					for( int i =0 ;i < NoOfSitesFnd.value ; i++)
					{
						SitesInfo = (JPDBISAddress) vSitesList.elementAt(i);
						if(SitesInfo.m_nId == ReplicaSite)
						{
							RepSiteAddress = new String(SitesInfo.m_strAddress);
						}
						if(SitesInfo.m_nId == oHomeSite.value)
						{
							lHomeSiteAdd = new String(SitesInfo.m_strAddress);
							lHomePortId = new String(SitesInfo.m_strPort);
						}
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();
					message = "ReplicateVolumeBlock_MT/NGOISGetSitesList: "+Excep.errorMsg;	
					CPISGeneral.ErrorLog_MT(5 , JtsCode,"ReplicateVolumeBlock_MT/NGOISGetSitesList" , message ,RepLogFlag , repLogFile,Excep);
					if(CreateVolBlock.value == 1)
					{
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
								message = "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat.errorMsg + " ["+Excep.errorMsg + "]";
								//Exception thrown to the client.
								if(JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( JtsCode,message);
								
							}
						}
						catch(JtsException ISExcep)
						{
							int JtsCode2 = ISExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode2, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , ISExcep.errorMsg, RepLogFlag , repLogFile,ISExcep);
							//Exception thrown to the client.
								if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + ISExcep.errorMsg+ " ["+Excep.errorMsg + "]");
						}
					}
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( JtsCode, message );	
				}
			
				// The start header is written only when the log file is open.
				if(RepLogFlag)
				{
					GregorianCalendar rightNow = new GregorianCalendar();
					// HH gives a 24-hour hour and "a" still appends the AM/PM marker, for example
					// "14:05:09 PM".
					SimpleDateFormat fmt = new SimpleDateFormat( "dd/MMM/yyyy HH:mm:ss a" );
					String dateString = fmt.format( rightNow.getTime() );
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT("Replication started on Cabinet: " + cabinetName + " at " + dateString +  " for Volume " + VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")",repLogFile);
					CPISGeneral.ReplicationLog_MT("Volume's Home Site is " + lHomeSiteAdd,repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value,repLogFile);
					CPISGeneral.ReplicationLog_MT("No of documents to be replicated in this Volume Block: " +  oNoOfDocsToReplicate.value,repLogFile);
				}
            	// Per-site SMS addresses from the ini settings take precedence over the addresses
            	// the Transaction Server returned. A blank IP or port, or a port that
            	// Short.parseShort rejects, falls back to the server values. For example, "40000"
            	// is above 32767, so it fails to parse and sets the error flag.
            	tempstr_remoteip = CImageServer.readIniForSMS("SMSIp",ReplicaSite, cabinetName);
            	tempstr_remoteport = CImageServer.readIniForSMS("SMSPort",ReplicaSite, cabinetName);
            	tempstr_homeip = CImageServer.readIniForSMS("SMSIp",oHomeSite.value, cabinetName);
            	tempstr_homeport = CImageServer.readIniForSMS("SMSPort",oHomeSite.value, cabinetName);
            	try{remote_port =Short.parseShort(tempstr_remoteport);}
       			catch(NumberFormatException e){remote_BError = true;}
       			try{home_port =Short.parseShort(tempstr_homeport);}
       			catch(NumberFormatException e){home_BError = true;}
				// The physical volume block is created on the replica's SMS only when the server
				// created a new block record. If that fails, the record is deleted and the
				// original JPISException is rethrown unchanged.
				if(CreateVolBlock.value == 1)
				{
					JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
					oRepBlockRecInfo.m_sHomeSite= oHomeSite.value;
					oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
					oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;
					try
					{
						if(tempstr_remoteip.equalsIgnoreCase("") || tempstr_remoteport.equalsIgnoreCase("") || remote_BError)
							CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId ,ReplicaSite,oRepBlockRecInfo, oRepSiteAdd.value,oRepPortId.value,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
						else
          				{
            				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_remoteip+": Port :"+remote_port+":");					
            				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId ,ReplicaSite,oRepBlockRecInfo,tempstr_remoteip,remote_port,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
            			}
					}
					catch(JPISException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError,"ReplicateVolumeBlock_MT/ISCreateRemoteVolBlock_MT" , ISExcep.m_strMsg,RepLogFlag , repLogFile,ISExcep);
						CPISGeneral.ReplicationLog_MT("Error in Creating Volume Block. " + ISExcep.m_strMsg,repLogFile);
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
								//Exception thrown to the client.
								if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( ISExcep.m_nError , "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat.errorMsg + " ["+ISExcep.m_strMsg + "]");
							}
						}
						catch(JtsException Excep)
						{
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , Excep.errorMsg, RepLogFlag , repLogFile,Excep);
							//Exception thrown to the client.
							if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( ISExcep.m_nError,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + Excep .errorMsg + " ["+ISExcep.m_strMsg + "]");
							
						}
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw ISExcep;
						
					}
				}
				
				// Copies the document indexes into an array; each element is expected to be a
				// JPDBInteger.
				JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
				vDocIndex.copyInto(arrDocIndex);

	//Connection establishing for remote SMS
				try
				{
					// Connects to the SMS of the replica site, the target of each copy.
					hRemoteSMS = new  CSMSRqstr(); 
			
				
					if(tempstr_remoteip.equalsIgnoreCase("") || tempstr_remoteport.equalsIgnoreCase("") || remote_BError)
						CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,oRepSiteAdd.value.trim(),oRepPortId.value,RepLogFlag,repLogFile);
						else
          				{
            				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_remoteip+": Port :"+remote_port+":");					
            				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,tempstr_remoteip,remote_port,RepLogFlag,repLogFile);
            			}

			
				}

				catch(JPISException e)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT(1 , e.m_nError,"ReplicateVolumeBlock_MT/ISConnectToRemoteSMS_MT" , e.m_strMsg, RepLogFlag , repLogFile,e);
					CPISGeneral.ReplicationLog_MT("Error in Connecting to SMS. " + e.m_strMsg,repLogFile);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw e;
				
				}
				// Connects to the SMS of the volume's home site, the source of each copy. If this
				// fails, the replica connection opened above is disconnected first.
				try
				{
					hRemoteSMSSrc = new  CSMSRqstr();
          	
					if(tempstr_homeip.equalsIgnoreCase("") || tempstr_homeport.equalsIgnoreCase("") || home_BError)
          				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMSSrc,lHomeSiteAdd.trim() ,Short.parseShort(lHomePortId.trim()),RepLogFlag,repLogFile);
          			else
          			{
          				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_homeip+": Port :"+home_port+":");						  		
          				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMSSrc,tempstr_homeip,home_port,RepLogFlag,repLogFile);
          			}
          		}
				catch(JPISException e)
				{
					CPISGeneral.ErrorLog_MT(1 , e.m_nError,"ReplicateVolumeBlock_MT/ISConnectToRemoteSMS_MT" , e.m_strMsg, RepLogFlag , repLogFile,e);
					CPISGeneral.ReplicationLog_MT("Error in Connecting to SMS. " + e.m_strMsg,repLogFile);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw e;
				}
			
				// Iterates the whole vector, which matches oNoOfDocsToReplicate after the check
				// above.
				for(int i=0; i < vDocIndex.size();i++)
				{
				    
					JPISIsIndex oIsIndex = new JPISIsIndex();
					// A fresh output holder per document keeps one document's site name from
					// carrying over to the next.
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId= VolumeId;
					oIsIndex.m_nDocIndex= arrDocIndex[i].value;
					try
					{
						// Both SMS handles and the server connection are reused for every
						// document, so the address and port arguments are passed as null and 0.
						CPISDocumentTxn.ReplicateDocument_MT(hRemoteSMSSrc,null,(short)0,null,(short)0,JtsIsrvr,hRemoteSMS,null,(short)0,cabinetName,oIsIndex,ReplicaSite,UserId,RepLogFlag,repLogFile,oSiteName,LockBy,ProcId);
						CPISGeneral.ReplicationLog_MT("Document Index: " + oIsIndex.m_nDocIndex + " Replicated successfully.",repLogFile);
						DocumentsReplicated++;
					}
					catch( JPISException Excep)
					{
					
						CPISGeneral.ErrorLog_MT(3 , Excep.m_nError, "ReplicateVolumeBlock_MT/ReplicateDocument_MT" , Excep.m_strMsg, RepLogFlag , repLogFile,Excep);
						DocumentsFailed++;
						CPISGeneral.ReplicationLog_MT("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ". [" +  Excep.m_strMsg + "] ",repLogFile);
						CPISGeneral.ReplicationLog_MT(" ",repLogFile);
						continue;
					}
				}

				// Both SMS links are released before the summary is written. The counts cover only
				// this volume block.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile);
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMSSrc,RepLogFlag,repLogFile);
				CPISGeneral.ReplicationLog_MT("VolBlock " + VolBlockInfo.m_nId + " replication complete.",repLogFile);
				CPISGeneral.ReplicationLog_MT("Number of Documents Replicated in this Volume Block :" + DocumentsReplicated,repLogFile);
				CPISGeneral.ReplicationLog_MT("Number of Documents Failed in this Volume Block :" + DocumentsFailed,repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				if(RepLogFlag)
				{
					GregorianCalendar rightNow = new GregorianCalendar();
					SimpleDateFormat  fmt = new SimpleDateFormat( "dd/MMM/yyyy HH:mm:ss a" );
					String  dateString = fmt.format( rightNow.getTime());
					CPISGeneral.ReplicationLog_MT("Replication completed at " + dateString,repLogFile);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					// Cleared after closing so the log is not treated as open afterwards.
					RepLogFlag = false;
				}

				if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
				
				// A failed document does not stop the loop; only after both SMS links, the
				// replication log and the server connection are closed is this -6000 raised, so
				// the documents that succeeded stay replicated.
				if(DocumentsFailed >0)
					throw new JPISException( -6000 , "Not all Documnts Replicated. Please check Jerr.log for more details.");
			}
			
			catch(Exception e)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ReplicateVolumeBlock_MT/Exception",e.getMessage(),false,null,e);
				message = "ReplicateVolumeBlock_MT/Exception : " +e.getMessage();
				if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
				//Exception thrown to the client.
				throw new JPISException(JtsCode,message);
			}
			
			catch(Error er)
			{
				int JtsCode = -1000 ;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ReplicateVolumeBlock_MT/Error",er.getMessage(),false,null,er);
				message = "ReplicateVolumeBlock_MT/Error : "+ er.getMessage();
				if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
				//Exception thrown to the client.
				throw new JPISException(JtsCode, message);
			}
	}
}
