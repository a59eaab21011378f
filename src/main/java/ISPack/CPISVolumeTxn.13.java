package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Volume transactions that first update the Transaction Server and then carry out the matching
 * storage IO. When the IO step fails, the server change is undone or the failure is logged.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{

		/**
		 * Changes a volume's replicate type, first on the Transaction Server and then in storage
		 * IO. If the IO step fails, the server change is reverted to the previous type and the
		 * original IO exception is rethrown.
		 */
		public static void ChangeReplicateType_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, char NewReplicateType)
			throws JPISException
		{
			JtsImgSrvr JtsIsrvr=null;
			boolean JtsCloseConFlag=false;

			String message=null;
			CSMSRqstr handleToSMS=null;
			int JtsCode;
			String ISEncoding=CImageServer.ISEncoding;

			try
			{
				if(JtsCon==null && JtsAddress==null)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
					  message="ChangeReplicateType_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				}

				// A short never exceeds 32767, so in practice this rejects only negative ports.
				if(PortId<0 || PortId>65535)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid PortId specified for Transaction Server.",false,null);
					message="ChangeReplicateType_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
					throw new JPISException(-6001, message);
				}


				if(cabinetName==null)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid cabinet name specified.",false,null);
					message="ChangeReplicateType_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
					throw new JPISException(-6001, message);
				}

				if(VolumeId<=0)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid VolumeId specified.",false,null);
					message="ChangeReplicateType_MT : Invalid VolumeId : "+VolumeId+" specified.";
					throw new JPISException(-6001, message);
				}

				// Only 'A' and 'L' are accepted as replicate types.
				if(NewReplicateType !='A' && NewReplicateType!='L')
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid ReplicateType specified.",false,null);
					message="ChangeReplicateType_MT : Invalid ReplicateType : "+NewReplicateType+" specified.";
					throw new JPISException(-6001, message);
				}

				// The JNDI settings in CImageServer take precedence: when IsJNDI is set, JtsCon,
				// JtsAddress and PortId are not used to connect.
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
						// The flag is set only when this method opened the connection itself. A
						// connection passed in by the caller is never closed here.
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeReplicateType_MT/NGOConnectToServer",
							  JtsExcep.errorMsg,false,null,JtsExcep);
						message = "ChangeReplicateType_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					if(JtsCon==null)
					{
						try
						{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
							JtsCloseConFlag = true;
						}
						catch(JtsException JtsExcep)
						{
							JtsIsrvr = null;
							JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeReplicateType_MT/NGOConnectToServer",
								  	JtsExcep.errorMsg,false,null,JtsExcep);
							message = "ChangeReplicateType_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							throw new JPISException(JtsCode,message);
	
						}
					}
					else
					{
						// The caller's connection is reused, so JtsCloseConFlag stays false and
						// the caller still owns it.
						JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
					}
				}

				JPDBInteger oSQLStat = new JPDBInteger();
				JPDBShort HomeSite = new JPDBShort();
				// Receives the replicate type the volume had before the change. The rollback below
				// relies on it to restore that type.
				JPDBChar ReplicateType = new JPDBChar();
				JPDBString HomeSiteAdd = new JPDBString();
				JPDBShort HomePort = new JPDBShort();
				JPDBString CurrVolBlockPath = new JPDBString();
				JPDBInteger CurrVolBlock = new JPDBInteger();
				JPDBShort oSMSType	= new JPDBShort();

				try
				{
					// The server is updated before any IO. This call also fills in the block,
					// home-site and SMS details that the IO step needs.
					JtsIsrvr.NGOISChangeReplicateType(cabinetName,VolumeId,NewReplicateType,CurrVolBlock,CurrVolBlockPath,
													  ReplicateType, HomeSite,HomeSiteAdd,HomePort,oSQLStat,oSMSType);

					if(oSQLStat.value!=0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"ChangeReplicateType_MT/NGOISChangeReplicateType",oSQLStat.errorMsg,false,null);
						message="ChangeReplicateType_MT/NGOISChangeReplicateType: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value,message);
					}

				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					message = "ChangeReplicateType_MT/NGOISChangeReplicateType: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeReplicateType_MT/NGOISChangeReplicateType",
											message,false,null,Excep);

					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(JtsCode,message);
				}

				String Version="4.0";
				// An SMS connection to the home site is opened only when the server reports SMS
				// type 1. Otherwise handleToSMS stays null and the disconnect checks below skip
				// it.
				if(oSMSType.value == 1)
				{
					try
					{
						handleToSMS = new CSMSRqstr();
						CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS,HomeSiteAdd.value,HomePort.value,false,null);
					}
					catch(JPISException e)
					{
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						throw e;
					}
				}

				try
				{
					// If this IO step fails, the server already holds the new type, so the catch
					// block writes the previous type back.
					CPISIOInterface.ISChangeReplicateType_MT(VolumeId,CurrVolBlock.value,HomeSite.value,CurrVolBlockPath.value,
														  HomeSiteAdd.value,HomePort.value,NewReplicateType,handleToSMS,
														  Version,cabinetName,oSMSType.value, JtsIsrvr);
				}
				catch(JPISException ISExcep)
				{
					// IO change failed: restore the previous replicate type on the server
					try
					{
						// Passes the previous type, ReplicateType.value, to put the server back as
						// it was. A failure here is reported in place of the original IO error.
						JtsIsrvr.NGOISChangeReplicateType(cabinetName,VolumeId,ReplicateType.value,CurrVolBlock,CurrVolBlockPath,
														  ReplicateType, HomeSite,HomeSiteAdd,HomePort,oSQLStat);

						if(oSQLStat.value!=0)
						{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								"ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType",oSQLStat.errorMsg,false,null);
								message="ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType: "+oSQLStat.errorMsg;

							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							if(handleToSMS!=null)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

							throw new JPISException(oSQLStat.value,message);
						}
					}
					catch(JtsException Excep)
					{
						JtsCode = Excep.getErrorCode();
						message = "ChangeReplicateType_MT/NGOISChangeReplicateType : "+Excep.errorMsg;
						CPISGeneral.ErrorLog_MT(5,JtsCode,
												"ChangeReplicateType_MT-> SQLChangeReplicateType status after IO->Again change the VolumeName to the old one/NGOISChangeReplicateType ",
												message,false,null,Excep);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						if(handleToSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

						throw new JPISException(JtsCode,message);
					}

						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						if(handleToSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

						// The rollback succeeded, so the caller gets the original IO failure.
						throw ISExcep;
				}

				// On success, this method's own connection is closed and any SMS session opened
				// above is disconnected.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				if(handleToSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

			}
			catch(Exception e)
			{
				// Every Exception that leaves the try block, including the JPISExceptions thrown
				// above, reaches the caller with code -1000 and the message it carried.
				JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeReplicateType_MT/Exception", e.getMessage(),false,null,e);
				message = "ChangeReplicateType_MT/Exception : "+e.getMessage();
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			catch(Error er)
			{
				// Errors are also turned into a JPISException with code -1000, so callers see only
				// JPISException.
				JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeReplicateType_MT/Error", er.getMessage(),false,null,er);
				message = "ChangeReplicateType_MT/Error : "+er.getMessage();
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
		}


	/**
	 * Deletes every block of a volume replica at ReplicaSite. Each block is removed on the
	 * Transaction Server first and then at the remote site. Remote failures are logged and do not
	 * stop the loop.
	 */
	public static void DeleteVolumeReplica_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, short ReplicaSite )
		throws JPISException
	{
		int i=0,JtsCode;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;

		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			if(JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="DeleteVolumeReplica_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if(PortId<0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid PortId specified for Transaction Server.",false,null);
				message="DeleteVolumeReplica_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}


			if(cabinetName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid cabinet name specified.",false,null);
				message="DeleteVolumeReplica_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}

			if(VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid VolumeId specified.",false,null);
				message="DeleteVolumeReplica_MT : Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001, message);
			}
			
			// Site ids must be positive.
			if(ReplicaSite<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid ReplicaSite specified.",false,null);
				message="DeleteVolumeReplica_MT : Invalid ReplicaSite: "+ReplicaSite+" specified.";
				throw new JPISException(-6001, message);
			}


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
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOConnectToServer",
						  JtsExcep.errorMsg,false,null,JtsExcep);
					message = "DeleteVolumeReplica_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if(JtsCon==null)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOConnectToServer",
							  	JtsExcep.errorMsg,false,null,JtsExcep);
						message = "DeleteVolumeReplica_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);

					}
				}
				else
				{
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}
			}

			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBInteger oNoOfBlocks = new JPDBInteger();
			Vector vVolBlkList = new Vector();
			JPDBISIdPath oISIdPath = new JPDBISIdPath();
			JPDBString  oRemoteSiteAdd = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			
			try
			{
				// Fills in the block count, the remote site address and port, and one JPDBISIdPath
				// per block in vVolBlkList.
				JtsIsrvr.NGOISGetDeleteVolumeReplicaInfo(cabinetName, VolumeId, ReplicaSite,oNoOfBlocks,oRemoteSiteAdd,oPortId,oSQLStat,vVolBlkList);

				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
						"DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",oSQLStat.errorMsg,false,null);
					message="DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
										message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// The loop below takes exactly oNoOfBlocks elements from the vector. A count that does
			// not match the vector size is rejected with -6002 before anything is deleted. With
			// zero blocks, nothing is deleted and the connection is closed normally.
			if (oNoOfBlocks.value != vVolBlkList.size())
			{
				message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5,-6002,"DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
									message,false,null);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6002,message);
			}



			Enumeration BlkList = vVolBlkList.elements();


			JPDBString Version = new JPDBString();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			// Version, DiskId and OldVolumeId are filled in by each NGOISDeleteVolBlock call and
			// passed to that block's remote delete.
			for(i=0;i< oNoOfBlocks.value;i++)
			{


				oISIdPath = (JPDBISIdPath) BlkList.nextElement();
				// A fresh status object for each block keeps a previous block's result from being
				// read as this one's.
				oSQLStat = new JPDBInteger();
				try
				{
					// A server-side failure stops the whole operation. Blocks deleted earlier in
					// the loop stay deleted.
					JtsIsrvr.NGOISDeleteVolBlock(cabinetName, VolumeId, ReplicaSite, oISIdPath.m_nId, Version,DiskId,OldVolumeId,oSQLStat);

					if(oSQLStat.value!=0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"DeleteVolumeReplica_MT/NGOISDeleteVolBlock",oSQLStat.errorMsg,false,null);
						message="DeleteVolumeReplica_MT/NGOISDeleteVolBlock: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
				}
				catch(JtsException  Excep)
				{
					JtsCode = Excep.getErrorCode();
					message = "DeleteVolumeReplica_MT/NGOISDeleteVolBlock : "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOISDeleteVolBlock",
											message,false,null,Excep);
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}

				// a failure on the remote site is only logged; the loop goes on with the next block
				try
				{
					// The block has already been removed on the server, so a remote failure is
					// only logged. The replica may then still hold that block's data at the remote
					// site.
					CPISIOInterface.ISDeleteRemoteVolBlock_MT(VolumeId,ReplicaSite,oRemoteSiteAdd.value,oPortId.value,oISIdPath.m_strPath,
						                                      oISIdPath.m_nId,OldVolumeId.value,DiskId.value,Version.value);
						
				}
				catch(JPISException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,
						"DeleteVolumeReplica_MT","ISDeleteRemoteVolBlock failed for VolBlockId = "+
						oISIdPath.m_nId+" "+ISExcep.m_strMsg,false,null,ISExcep);
				}

			}
			if(i!=oNoOfBlocks.value)
			{
					CPISGeneral.ErrorLog_MT(3,-6006,
											"DeleteVolumeReplica_MT","Volume Replica not deleted completely",false,null);
					message="DeleteVolumeReplica_MT: Volume Replica not deleted completely";

					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(-6006,message);
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		}
		catch(Exception e)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"DeleteVolumeReplica_MT/Exception", e.getMessage(),false,null,e);
			message = "DeleteVolumeReplica_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"DeleteVolumeReplica_MT/Error", er.getMessage(),false,null,er);
			message = "DeleteVolumeReplica_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

    }
