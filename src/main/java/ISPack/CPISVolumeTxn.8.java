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

import com.newgen.omni.jts.security.EncodeImage;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Entry point for creating a volume: database entry, storage-side volume, then finalisation, all
 * through one transaction server handle.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	/**
	* Creates a Volume in the Indexing System, registers it with the storage side and finalises it.
	* If the storage side creation fails, the volume is deleted from the database again.
	*
	* @param JtsCon is a reference to an object of class JtsConnection which contains the 
	* database connection properties. 
	* @param JtsAddress is a string indicating the address of the image server (transaction
	* server), if the JtsCon parameter is null.
	* @param PortId is a short integer indicating the port of the image server (transaction 
	* server), if the JtsCon parameter is null.
	* @param cabinetName is a string indicating the name of the cabinet.
	* @param HomeSite is a short integer indicating the id of the home site for the volume.
	* @param VolumeName is a string which contains the name of the volume to be created (at most
	* 34 characters). If it is null or empty, the name assigned by the server is used.
	* @param VolBlockSize is a short integer indicating the size of the volume block; it must be
	* greater than 0 and less than 2048.
	* @param VolBlockPath is a string of the form "SMS:vsn_of_disk" (5 to 35 characters), or null,
	* in which case the first label of the SMS of the HomeSite is used. If no label is found,
	* the volume is not created and a JPISException is thrown.
	* @param RepType is a character ('A' or 'L') indicating the type of replication.
	* @param VolEncrFlag is a char ('Y' or 'N') indicating whether the volume is encrypted.
	* @param PasswordAlgorithm is the algorithm used to generate the encryption key ("AES" if null
	* and the volume is encrypted).
	* @param NewVolumeId is a short integer (output parameter) assigned to the newly
	* created object. 
	*
	* @exception JPISException This exception indicates there has been a failure in performing the operation.
	*/
	public synchronized static void CreateVolume_MT(JtsConnection JtsCon, String JtsAddress, 
		short PortId, String cabinetName, short  HomeSite, String VolumeName, short VolBlockSize, 
		String VolBlockPath, char RepType, char VolEncrFlag, String PasswordAlgorithm,
		JPDBShort NewVolumeId)  throws JPISException
	{
		int 		RemoteVolBlockId = 0;
		JtsImgSrvr 	JtsIsrvr         = null;
		boolean  	JtsCloseConFlag  = false;
		String		message		 	= null;		
		// The encoding is read once and used for every JtsImgSrvr this call creates.
		String ISEncoding = CImageServer.ISEncoding;
		String EncrKey = null;
		try
		{			
			// trim volume name and path
			VolumeName  = (VolumeName != null) ? VolumeName.trim() : VolumeName;
			VolBlockPath = (VolBlockPath != null) ? VolBlockPath.trim() : VolBlockPath;
			
			// sanity check for params
			if (JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message=" CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
				throw new JPISException(-6001, message);
			}
								
			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid PortId specified.",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid PortId : ").append(PortId).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid cabinet name specified.", false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid cabinetName : ").append(cabinetName).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (HomeSite <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid HomeSite Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid HomeSite : ").append(HomeSite).append("specified").toString();
				throw new JPISException(-6001, message);
			}

			if ((VolumeName != null) && (VolumeName.length() > 34))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid VolumeName Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid VolumeName : ").append(VolumeName).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (VolBlockSize <= 0 || VolBlockSize >= 2048 )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid VolBlockSize : ").append(VolBlockSize).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (RepType != 'A' && RepType != 'L')
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid ReplicateType Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid RepType : ").append(RepType).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (VolEncrFlag != 'Y' && VolEncrFlag != 'N')
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid EncryptionFlag Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid EncryptionFlag : ").append(VolEncrFlag).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			// default algorithm for encrypted volumes
			if(VolEncrFlag == 'Y' && PasswordAlgorithm==null){
				// The default is applied only for encrypted volumes; otherwise the caller's value,
				// possibly null, is passed through as is.
				PasswordAlgorithm="AES";
			}
			
			if (NewVolumeId == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
				message=new StringBuilder(" CreateVolume_MT :Invalid Output Parameter For NewVolumeId: ").append(NewVolumeId).append("specified").toString();
				throw new JPISException(-6001, message);
			}

			// EJB (JNDI) calls - get jts server handle
			if (CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					// Set only when this method opened the connection itself, so every exit closes
					// that connection but never a JtsCon supplied by the caller.
					JtsCloseConFlag = true;
				}// get jts handle with error...
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", JtsExcep.errorMsg, false, null, JtsExcep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(JtsExcep.errorMsg).toString();
					throw new JPISException(JtsCode, message);
				}
			}// not JNDI... but JTS handle didn't exist
			else if (JtsCon == null)
			{
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// get jts handle with error...
					JtsIsrvr = null;
					int JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", JtsExcep.errorMsg, false, null, JtsExcep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(JtsExcep.errorMsg).toString();
					throw new JPISException(JtsCode, message);
				}          
			}			
			else
			{
				// A caller-supplied connection is only wrapped here; JtsCloseConFlag stays false,
				// so it is left open on every path.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
	 		
			// check site...
			JPDBString  oRemoteSiteAdd = new JPDBString();
			JPDBShort  oRemotePortId   = new JPDBShort();
			JPDBInteger oSQLStat 		= new JPDBInteger();
			
			try
			{								
				// Besides validating the site, this call returns the remote SMS address and port
				// that the label lookup below depends on.
				JtsIsrvr.NGOISCheckSite(cabinetName,
							HomeSite, oRemoteSiteAdd, 
							oRemotePortId, oSQLStat);

				// error checking site...
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
					message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		
					
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}
			} 
			catch (JtsException en)
			{
				int JtsCode=en.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", en.errorMsg, false, null, en);		
				message=new StringBuilder(" CreateVolume_MT : ").append(en.errorMsg).toString();
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}
								
			// get labels for SMS...
			if (VolBlockPath == null)
			{
				/**
				* Set the VolBlockPath to indicate the name of one
				* of the SMS managed disks on which this volume will
				* be mounted.
				*/
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				// connect with SMS...
				try
				{
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value,
									false, null);
				}
				catch (JPISException JExcep)
				{					
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw JExcep;
				}
							
				JPDBShort NoOfLabels  = new JPDBShort();
				Vector  SMSLabelsList = new Vector();
				try
				{
					CPISIOInterface.ISGetSMSLabels(HomeSite, oRemoteSiteAdd.value, oRemotePortId.value,
						NoOfLabels, SMSLabelsList);
				}
				catch (JPISException ISExcep)
				{
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					// The SMS connection is released on both the failure and the success path. If
					// the connect call itself fails, only the transaction server connection is
					// closed.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw ISExcep;
				}					
					
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								
				/**
				* Now we have a list of SMS Volume Info structure containing 
				* information about the Volumes and their Labels. One of these
				* can be selected as the Volume Path. Here we select the first
				* Label.
				*/
				if (NoOfLabels.value == 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6023, "CreateVolume_MT", "No labels found on SMS.",false,null);
					message=" CreateVolume_MT : No labels found on SMS. ";		

					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(-6023, message);
				}// set volume path in proper format...
				else
				{
					// There are labels. Use the first one
					VolBlockPath = new StringBuilder("SMS:").append(((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label).toString();
				} 	 				
 			}// validate volume path...
			else if (VolBlockPath.length() > 35 || VolBlockPath.length() <= 4 || (!VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:")))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid VolBlockPath Specified",false,null);
				message=" CreateVolume_MT : Invalid VolBlockPath Specified ";		
								
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(-6001, message);
			}		
			
			// Generate an encryption key if volume is selected for encryption
			if(VolEncrFlag == 'Y'){
				// The default of 256 bits is used unless the SMS ini entry "KeySize" is non-empty.
				// A non-numeric value makes parseInt throw NumberFormatException, which ends up in
				// the generic catch below as error -1000.
				int keySize=256;
				String strKeySize=CImageServer.readIniForSMS("KeySize");
				if(!strKeySize.isEmpty()){
					keySize=Integer.parseInt(strKeySize);
				}
				// An algorithm name the JCE providers do not know makes getInstance throw
				// NoSuchAlgorithmException, which also ends up as error -1000.
				KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
				kgen.init(keySize);
				SecretKey key = kgen.generateKey();
				// EncrKey stays null for unencrypted volumes and is passed to the server in that
				// state.
				EncrKey=EncodeImage.encodeImageData(key.getEncoded()).toString();
			}
			
			// create volume and get it back with error...
			oSQLStat = new JPDBInteger();
			JPDBString HomeAdd = new JPDBString();
			JPDBShort HomePort = new JPDBShort();

			JPDBShort oSMSType = new JPDBShort();
			
			try
			{
				// This fills NewVolumeId and the outputs HomeAdd, HomePort and oSMSType. The
				// storage-side creation below needs all of them.
				JtsIsrvr.NGOISCreateVolume(cabinetName,
							 HomeSite,VolumeName,
							 VolBlockSize,VolBlockPath,
							 RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,
							 oSMSType, VolEncrFlag, PasswordAlgorithm,
							 EncrKey
						);
			
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
					message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}
			} 
			catch (JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
				message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}
		
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPDBString 	         oSiteName        = new JPDBString();
			JPDBShort 		 oHomeSite        = new JPDBShort();
			JPDBString 		 oVolumeName      = new JPDBString();
			JPDBShort 		 oVolBlockSize    = new JPDBShort();
			JPDBChar 		 oRepType         = new JPDBChar();
			JPDBString 		 oVolBlockPath     = new JPDBString();
			JPDBChar 		 oVolEncrFlag      = new JPDBChar();
			JPDBString 		 oEncrKey        = new JPDBString();
			JPDBString          oSecretWordAlgorithm        = new JPDBString();		
			
			// When the server assigned the name, it is read back because the storage-side creation
			// needs it. All the other attributes read here are discarded.
			if ((VolumeName == null) || VolumeName.isEmpty())
			{				
				// if volume name not specified by user, get it from db...
				try
				{
					JtsIsrvr.NGOISGetVolumeAttributes(
							cabinetName,
							NewVolumeId.value,
							oHomeSite,
							oSiteName,
							oVolumeName,
							oVolBlockSize,
							oRepType,
							oVolBlockPath,
							oSQLStat,oVolEncrFlag, oSecretWordAlgorithm, oEncrKey
						);

					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
						message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

						if (JtsCloseConFlag == true)					
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value, message);
					}// came thru
					else
					{
						VolumeName = oVolumeName.value;
					}
				}
				catch (JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(JtsCode, message);
				}
			}// we have the name of the volume...

			// create creation information for server...
			oBlockRecInfo.m_sHomeSite = HomeSite;
			// The default volume path and the block path are both set to the same VolBlockPath.
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;				
			String Version = "4.0";

			try
			{
				// create volume via IS interfaces...
				CPISIOInterface.ISCreateVolume_MT(
					oBlockRecInfo,
					NewVolumeId.value,
					HomeAdd.value,
					HomePort.value,
					Version,
					cabinetName,
					oSMSType.value,
					JtsIsrvr);
			}
			catch (JPISException ISExcep)
			{
				// The database entry already exists at this point, so a storage-side failure must
				// remove it before the error is passed on.
				CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "CreateVolume_MT/ISCreateVolume_MT", ISExcep.m_strMsg, false, null, ISExcep);

				// roll back the database entry of the volume
				try
				{
					// If the rollback itself fails, its error is thrown in place of the storage
					// error that was logged above.
					JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName,NewVolumeId.value, oSQLStat);
					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
						message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

						if (JtsCloseConFlag == true)					
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value, message);
					}
				}
				catch (JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				// The original storage-side error is rethrown only after the database entry has
				// been removed.
				throw ISExcep;
			}// finalize the creation...
			
			try
			{
				// Finalisation runs only after both the database and storage-side creation have
				// succeeded. A failure here does not delete the volume.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName,NewVolumeId.value, oSQLStat );

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
					message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
				message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}		

			if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

			return;
		}
		catch(Exception e)//handle all the exceptions thrown by java
		{
			// Any Java exception not converted above is reported with the fixed code -1000. Its
			// message is kept in the text.
			int JtsCode= -1000;

			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "CreateVolume_MT/Exception", e.getMessage(), false, null, e);
			message=new StringBuilder("CreateVolume_MT/Exception : ").append(e.getMessage()).toString();

			if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch(Error er)//handle all the Errors including outofmemory, VirtualMachine
		{
			// Errors such as OutOfMemoryError are also converted to a JPISException with -1000, so
			// callers need to handle only one exception type.
			int JtsCode= -1000;

			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "CreateVolume_MT/Error", er.getMessage(), false, null, er);
			message=new StringBuilder("CreateVolume_MT/Error : ").append(er.getMessage()).toString();	

			if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}// create volume
}
