package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

public class CPISVolumeTxn implements JPISErrors , JPISConstants {
	
	
	/**
	 * Changes the default volume path of a volume in a cabinet on the image server and
	 * creates the new volume block there; the newly allocated volume block is deleted
	 * again if its creation fails.
	 */
	public static void ChangeDefVolumePath_MT(JtsConnection JtsCon, String JtsAddress, short PortId,String cabinetName,short VolumeId,short SiteId, String NewDefVolumePath) throws JPISException
	{
		JtsImgSrvr JtsIsrvr = null;
		// The flag stays false until a connection is opened here. Because of this, the handlers
		// below skip closing when the connect attempt itself failed or when the connection was
		// borrowed.
		boolean JtsCloseConFlag = false;
		int JtsCode;
		int Error;
		String message = null;
		String ISEncoding =CImageServer.ISEncoding;
		
		try
		{
			/**
			 *  Summary : Check validity of all input parameters first.
			 */

			if(JtsCon == null && JtsAddress == null )
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "ChangeDefVolumePath_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(Error,message);
			}

			// PortId is a short, so it can never exceed 65535. In practice only negative values
			// are rejected.
			if(PortId < 0 || PortId > 65535)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid PortId specified for Transaction Server.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT: Invalid PortId : ").append(PortId).append(" specified for Transaction Server.").toString();
				throw new JPISException(Error,message);
			}

			if(cabinetName == null)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid cabinet name specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid Cabinet Name : ").append(cabinetName).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			if(VolumeId <= 0)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid VolumeId specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid VolumeId : ").append(VolumeId).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			if(SiteId <= 0)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid SiteId specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid SiteId : ").append(SiteId).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			// The path must be non-null, 5 to 35 characters long and begin with "SMS:" in any
			// case. For example, "sms:V1" passes, while "SMS:" alone (4 characters) fails. The
			// null and length tests must stay ahead of substring so that it never runs on a null
			// or too-short string.
			if(NewDefVolumePath == null || NewDefVolumePath.length() > 35 || (NewDefVolumePath.length() <= 4) || NewDefVolumePath.substring(0,4).equalsIgnoreCase("SMS:") == false)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid NewVolBlockPath specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid NewVolBlockPath : ").append(NewDefVolumePath).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			/**
			 *  Summary : if JNDI connectivity is configured connect through JNDI.
			 */

			
			if(CImageServer.IsJNDI == true)
			{

				try
				{
					// connect to JNDI server using Jts JNDI interface
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
					// The flag is set only for a connection this method opened itself, and it
					// drives every NGOCloseConnection call below. A caller's JtsCon is never
					// closed here.
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// The flag is still false at this point, so the outer handlers will not try to
					// close this failed connection.
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
					message = new StringBuilder("ChangeDefVolumePath_MT/NGOConnectToServer : ").append(JtsExcep.errorMsg).toString();
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				/**
				 *  Summary : if non JNDI connectivity is to be made check
				 *		whether JTS connection given to this method or JTS address and
				 *		port number given to these method .
				 */

				if(JtsCon == null)
				{
					// no JTS connection given, so connect with the given address and port

					/**
					 *  Summary : if JtsCon is null make a JTS connection using the given
					 *		address and port and close that connection at the end of 
					 *		this method.
					 */
					try
					{
						// connect to the Transaction Server by address and port
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
						message = new StringBuilder("ChangeDefVolumePath_MT/NGOConnectToServer : ").append(JtsExcep.errorMsg).toString();
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					// reuse the given JTS connection
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			/**
			 * Summary : Now we can call the JTS CAPI.
			 */

			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBInteger oNewBlockId = new JPDBInteger();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBShort oSMSType  = new JPDBShort();

			try
			{
				// The output holders are filled by this call and are used below to build the new
				// block. A nonzero oSQLStat means the server reported a failure, even though no
				// JtsException was raised.
				JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName,VolumeId,SiteId,NewDefVolumePath,oVolumeName,oVolBlockSize,oReplicateType,oNewBlockId,
													 oSiteAddress,oPortId,oHomeSite,oSQLStat,oSMSType);

				if(oSQLStat.value != 0)
				{
					/**
					 *  Summary : this is TTS error so log it and close the JTS connection
					 *		from where it was opened and throw JPISException
					 */

					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt",oSQLStat.errorMsg,false,null);
					message = new StringBuilder("ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: ").append(oSQLStat.errorMsg).toString();
					if(JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw(new JPISException(oSQLStat.value,message));
				}
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				message = new StringBuilder("ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: ").append(Excep.errorMsg).toString();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt",message,false,null,Excep);

				/**
				 *  Summary : this is non-TTS error so log it and close the JTS connection
				 *		from where it was opened and throw JPISException
				 */

				if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				throw(new JPISException(JtsCode,message));
			}
			

			/**
			 *  Summary : so far so good now lets create the volume block at the specified NDS server path.
			 */

			JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
			// The new block is created at the new default path, so the default path and the block
			// path both take NewDefVolumePath. The other fields come from the server's reply.
			oBlkRecInfo.m_sHomeSite = oHomeSite.value;
			oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath;
			oBlkRecInfo.m_strVolumeName = oVolumeName.value;
			oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oBlkRecInfo.m_cReplicateType = oReplicateType.value;
			oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath;

			String Version ="4.0";
			
			try
			{
				// The block id returned by the path change and the same server handle are passed
				// on, so creation and any rollback act on the same allocation.
				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId,SiteId,oBlkRecInfo,oSiteAddress.value,
														  oPortId.value,oNewBlockId.value,Version,false,
														  null,cabinetName,oSMSType.value,JtsIsrvr);
			}

			/**
			 * Summary : Volume block creation failed so deallocate newly allocated volume block.
			 */

			catch(JPISException ISExcep)
			{
				/**
				 * Summary : Call the JTS CAPI to deallocate the volumeblock.
				 */

				try
				{
					// This rolls back the block id that the path change allocated. oSQLStat is
					// reused here, so the earlier status is overwritten. If this delete fails, its
					// error is thrown instead of the creation error.
					JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,SiteId,oNewBlockId.value,oSQLStat);
					if(oSQLStat.value != 0)
					{
						/**
						 *  Summary : this is TTS error so log it and close the JTS connection
						 *		from where it was opened and throw JPISException
						 */

						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock",oSQLStat.errorMsg,false,null);
						message = new StringBuilder("ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: ").append(oSQLStat.errorMsg).toString();
						if(JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
						throw(new JPISException(oSQLStat.value,message));
					}
				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					message = new StringBuilder("ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: ").append(Excep.errorMsg).toString();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock",message,false,null,Excep);

					/**
					 *  Summary : this is non-TTS error so log it and close the JTS connection
					 *		from where it was opened and throw JPISException
					 */

					if(JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw(new JPISException(JtsCode,message));
				}

				// re-throw volume block creation exception to caller.
				throw(ISExcep);
			}
			
			// This is the success path. Every failure path above closes its own connection before
			// throwing.
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();

		}
		catch(Exception e)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeDefVolumePath_MT/Exception",e.getMessage(),false,null,e);
			message = new StringBuilder("ChangeDefVolumePath_MT/Exception : ").append(e.getMessage()).toString();
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			throw(new JPISException(JtsCode,message));
		}
		catch(Error er)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeDefVolumePath_MT/Error",er.getMessage(),false,null,er);
			message = new StringBuilder("ChangeDefVolumePath_MT/Error : ").append(er.getMessage()).toString();
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			throw(new JPISException(JtsCode,message));
        }
				
	}
}
