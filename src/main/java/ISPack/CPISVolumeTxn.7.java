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

import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;
import java.util.Vector;

/**
 * Static helpers for volume transactions on the Server. CreateVolume_MT is static synchronized, so
 * only one volume creation runs at a time through this class.
 */
public class CPISVolumeTxn implements JPISErrors,JPISConstants
{
	

	/**
	This method is used to create a volume object on the Server.<br> The information for the volume being created is passed as parameters for the method.<br>
	<br>
	@param	JtsCon			Handle to the JtsConnection Class. If Null a new connection will be created to the server.
	@param	JtsAddress		is the String that gives the server TCP/IP address.<br>
	This parameter needs to be filled only if JtsCon is NULL.<br>
	@param	PortId			is the Port Id on the server to connect to.<br>
	This parameter needs to be filled only if JtsCon is NULL.<br>
	@param	cabinetName		Name of the Cabinet in which the volume is to be created.<br>
	@param	HomeSite		Home Site Id of the Volume on which the volume would reside.<br>
	@param	VolumeName		is the name of the volume. If null or empty, the name assigned by the server is used.<br>
	@param	VolBlockSize	is the Volume block size.
	@param	VolBlockPath	is the path of the VolumeBlock, starting with "SMS:". If null, the first SMS label of the home site is used.
	@param	RepType			specifies the replictation type of the volume ('A' or 'L').
	@param	NewVolumeId		is the output parameter for receiving the new volume's id.
	@exception JPISException if a parameter is invalid or a transaction on the Server fails.
	*/

	public static synchronized void CreateVolume_MT(JtsConnection JtsCon, String JtsAddress,
												short PortId,String cabinetName, short HomeSite,
												String VolumeName, short VolBlockSize, String VolBlockPath,
												char RepType, JPDBShort /*O*/ NewVolumeId) throws JPISException
		
	{
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr = null;
		
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			//Trim Strings
			if(VolumeName != null)
				VolumeName = VolumeName.trim();
			// Trimming runs before validation, so the length limits and the "SMS:" prefix check
			// apply to the trimmed values.
			if(VolBlockPath != null)
				VolBlockPath = VolBlockPath.trim();
			// An address is required only when no connection handle is given. It is checked even
			// in JNDI mode, where it is not used.
			if(JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = " CreateVolume_MT"+" : "+"Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
				throw new JPISException(-6001,message);
			}
			if(PortId<0 || PortId>65535){
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid PortId specified.",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid PortId : ").append(PortId).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// An empty cabinet name is not rejected here. Only null is rejected.
			if(cabinetName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid cabinet name specified.",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid cabinetName : ").append(cabinetName).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			if(HomeSite<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid HomeSite Specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid HomeSite : ").append(HomeSite).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// The name length is checked after trimming. Up to 34 characters are allowed. An empty
			// name passes and lets the server assign one.
			if(VolumeName!=null && VolumeName.length()>34)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid VolumeName Specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid VolumeName : ").append(VolumeName).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// The allowed block size is 1 to 2047.
			if(VolBlockSize<=0 || VolBlockSize>=2*1024)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid VolBlockSize : ").append(VolBlockSize).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// Only 'A' or 'L' is accepted, and the check is case-sensitive.
			if(RepType!='A' && RepType!='L')
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid ReplicateType Specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid RepType : ").append(RepType).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// NewVolumeId is both written by the server and read by every later step, so it must
			// be supplied.
			if(NewVolumeId==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" :").append("Invalid Output Parameter For NewVolumeId: ").append(NewVolumeId).append("specified").toString() ;
				throw new JPISException(-6001,message);				
			}

			//	JPIS_TRY_JT
			if(CImageServer.IsJNDI)
			{
				//JPIS_TRY_JT
				try
				{
					// In JNDI mode JtsCon, JtsAddress and PortId are ignored, and a new connection
					// is always opened from the CImageServer settings.
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// The flag is set only after a successful connect. It marks a connection this
					// method owns, so a failed connect never leads to a close call. A
					// caller-supplied JtsCon is never closed here.
					JtsCloseConFlag=true;
				}
				//CATCH_JT
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					//JPIS_CATCH_JT
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(JtsExcep.errorMsg).toString() ;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if( JtsCon==null)
				{
					//JPIS_TRY_JT
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true;
					}
					//CATCH_JT
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						//JPIS_CATCH_JT
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
						message = new StringBuilder (" CreateVolume_MT").append(" : ").append(JtsExcep.errorMsg).toString() ;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);

			}

			// Look up the address and port of the home site
			//---------------------------------------------------------------------------------
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();

			//JPIS_TRY_JT
			try
			{
				// The home site must exist in the cabinet. Its address and port are needed to
				// reach the remote SMS when no VolBlockPath was given. A nonzero oSQLStat means
				// the check failed.
				JtsIsrvr.NGOISCheckSite(cabinetName, HomeSite,oRemoteSiteAdd,oRemotePortId,oSQLStat);
				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);				
				}
			}
			//CATCH_JT
			catch(JtsException JtsExcep)
			{
				//JPIS_CATCH_JT
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append(JtsExcep.errorMsg).toString() ;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}

			if(VolBlockPath == null)
			{
				//Since VolumePath is not specified so get the first SMS Label from the
				// remote site and prefix SMS: to the first label.
				//get Labels from the remote location.
				//First Connect to the SMS on the remote site and 
				// then Fetch all Labels from that site .
				//-------------------------------------------------------------
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				try
				{
					// On a connect failure only the Server connection needs closing, since no SMS
					// connection was made.
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, oRemoteSiteAdd.value,oRemotePortId.value ,false,null);
				}
				//JPIS_CATCH_IS
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					//JPIS_THROW_IS
					throw ISExcep;
				}

				JPDBShort NoOfLabels = new JPDBShort();
				Vector SMSLabelsList = new Vector();

				try
				{
					CPISIOInterface.ISGetSMSLabels(HomeSite, oRemoteSiteAdd.value,oRemotePortId.value, NoOfLabels, SMSLabelsList);
				}
				//JPIS_CATCH_IS
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					// Both the Server connection and the SMS connection are released before the
					// label error is rethrown.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS  ,false,null );
					//JPIS_THROW_IS
					throw ISExcep;
				}

				// The SMS connection is released before the label count is checked, so the -6023
				// path below does not leave it open.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS ,false,null );

				// An empty label list is rejected here because the first element is read right
				// after.
				if(NoOfLabels.value == 0)
				{
					CPISGeneral.ErrorLog_MT(3,-6023,"CreateVolume_MT","No labels found on SMS.",false,null);
					message = " CreateVolume_MT : No labels found on SMS. ";
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6023,message);
				}
				//The first label
				SMSVolumeInfo oFirstLabel = (SMSVolumeInfo)SMSLabelsList.elementAt(0);
				// For example, a first label "L1" gives the path "SMS:L1". This derived path is
				// not checked against the 35-character limit applied to caller paths.
				VolBlockPath = new StringBuilder ("SMS:").append(oFirstLabel.label).toString();
			}
			else if (VolBlockPath.length() > 35 || VolBlockPath.length()<=4 || (VolBlockPath.substring(0,4)).equalsIgnoreCase("SMS:") == false)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid VolBlockPath Specified",false,null);
				message = " CreateVolume_MT : "+"Invalid VolBlockPath Specified ";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6001,message);				
			}

			// Create Volume
			//----------------------------------------------------------------

			oSQLStat = new JPDBInteger();

			JPDBString HomeAdd = new JPDBString();
			JPDBShort HomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			
			//JPIS_TRY_JT
			try
			{
				// NewVolumeId, HomeAdd, HomePort and oSMSType are filled by this call. They are
				// passed to the storage-side creation below.
				JtsIsrvr.NGOISCreateVolume(cabinetName, HomeSite,VolumeName,VolBlockSize,VolBlockPath,RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType);
				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);				
				}
			}
			//CATCH_JT
			catch(JtsException Excep)
			{
				//JPIS_CATCH_JT
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPDBString oSiteName = new JPDBString();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oRepType = new JPDBChar();
			JPDBString oVolBlockPath  = new JPDBString();
				
			// When no name was given, the server chose one. It is read back because the block
			// record below needs the actual volume name.
			if(VolumeName==null || VolumeName.isEmpty())
			{
				//JPIS_TRY_JT(For NGOISGetVolumeAttributes)
				try
				{
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,NewVolumeId.value,oHomeSite,oSiteName,oVolumeName, oVolBlockSize,oRepType,oVolBlockPath,oSQLStat);
					if(oSQLStat.value!=0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
						message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
					//get Volume name
					VolumeName = oVolumeName.value;
				}
				//CATCH_JT
				catch(JtsException Excep)
				{
					//JPIS_CATCH_JT
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}
			}
			oBlockRecInfo.m_sHomeSite = HomeSite;
			// The default path and the block path are given the same value.
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			String Version="4.0";

			try{
				CPISIOInterface.ISCreateVolume_MT( oBlockRecInfo, NewVolumeId.value,HomeAdd.value, HomePort.value, Version,
											cabinetName,oSMSType.value,JtsIsrvr);
			}
			//JPIS_CATCH_IS
			catch(JPISException ISExcep)
			{
					// The storage-side failure is logged before the rollback. This keeps the
					// original error recorded even if the rollback also fails.
					CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"CreateVolume_MT/ISCreateVolume_MT",ISExcep.m_strMsg,false,null,ISExcep);
				
					// Roll back the volume entry created in the database
					//JPIS_TRY_JT
					try
					{
						// Rollback step. The database entry from NGOISCreateVolume is deleted when
						// the storage-side creation fails. After a successful rollback the
						// original ISExcep is rethrown, not a rollback status.
						JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName, NewVolumeId.value,oSQLStat);
						if(oSQLStat.value!=0)
						{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
							message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							throw new JPISException(oSQLStat.value,message);
						}
					}
					//CATCH_JT
					catch(JtsException Excep)
					{
						//JPIS_CATCH_JT
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
						message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode,message);
					}
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					//JPIS_THROW_IS
					throw ISExcep;
			}

			//	Finalise Volume
			//JPIS_TRY_JT(	For NGOISFinaliseVolume)
			try
			{
				// Finalising comes last, after both the database entry and the storage-side volume
				// exist. A volume that failed storage creation has already been deleted above and
				// never reaches this call.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName, NewVolumeId.value,oSQLStat);
				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			//CATCH_JT
			catch(JtsException Excep)
			{
				//JPIS_CATCH_JT
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}
			//	JPIS_FINALLY_JT
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch(Exception e)
		{
			// This also wraps anything thrown in the try above as code -1000. The connection is
			// closed only when this method opened it.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"CreateVolume_MT/Exception",e.getMessage(),false,null,e);
			message = new StringBuilder ("CreateVolume_MT/Exception").append(" : ").append(e.getMessage()).toString() ;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"CreateVolume_MT/Error",er.getMessage(),false,null,er);
			message = new StringBuilder ("CreateVolume_MT/Error").append(" : ").append(er.getMessage()).toString() ;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
}
