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
 * Creates image-server volumes. It keeps the database row and the SMS block in step, removing the
 * row when the block cannot be made.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{

  // Checks the arguments, opens a server connection when needed, creates and
  // finalises the volume, and reports any failure.
  public static synchronized void CreateVolume_MT(
                                  JtsConnection JtsCon , String JtsAddress,
                                  short PortId, String cabinetName, short HomeSite,String VolumeName,
                                  short VolBlockSize, String VolBlockPath,
                                  char RepType,char VolEncrFlag,
                                  String PasswordAlgorithm, String VolEncrServiceClass,
                                  JPDBShort  NewVolumeId)
                                  throws JPISException
  {
    int   RemoteVolBlockId=0;
    JtsImgSrvr                JtsIsrvr =null;
    boolean                   JtsCloseConFlag=false;
    String message = null;
    String ISEncoding   = CImageServer.ISEncoding;
    String EncrKey = null;
    try{
	// Trimming comes before the checks, so length limits apply to the trimmed values.
	if(VolumeName != null)
		VolumeName = VolumeName.trim();
	if(VolBlockPath != null)
		VolBlockPath = VolBlockPath.trim();
	if(VolEncrServiceClass != null)
		VolEncrServiceClass = VolEncrServiceClass.trim();
    // At least one of an existing connection or a server address is needed.
    if(( JtsCon == null)&&(JtsAddress==null))
    {
        //INVALID PARAMETER supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		message =
	    " CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
        throw(new JPISException(-6001,message));
    }
    else if(( PortId <  0 ) || ( PortId >  65535 ))
    {
        //INVALID PortId supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid PortId specified.",false,null);
        message=new StringBuilder( " CreateVolume_MT : Invalid PortId : ").append(
        PortId).append("specified").toString();
        throw(new JPISException(-6001,message));
    }
    else if(( cabinetName ==  null ))
    {
        //INVALID cabinetName supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid cabinet name specified.",false,null);
        message= new StringBuilder( " CreateVolume_MT : Invalid cabinetName : " ).append(
        cabinetName ).append("specified").toString();
        throw(new JPISException(-6001,message));
    }
    else if(( HomeSite <=  0 ) )
    {
        //INVALID HomeSite supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid HomeSite Specified",false,null);
        message= new StringBuilder( " CreateVolume_MT : Invalid HomeSite : " ).append(
         HomeSite ).append("specified").toString();
        throw(new JPISException(-6001,message));
    }
	else if(( VolumeName != null && VolumeName.length() > 34 ) )
   {
        //INVALID VolumeName supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid VolumeName Specified",false,null);
        message= new StringBuilder( " CreateVolume_MT : Invalid VolumeName : " ).append(
         VolumeName ).append("specified").toString();
        throw(new JPISException(-6001,message));
   }
    else if(( VolBlockSize <= 0 ) || (VolBlockSize >= 2048))
    {
        //INVALID VolBlockSize supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
        message= new StringBuilder( " CreateVolume_MT : Invalid VolBlockSize : " ).append(
        VolBlockSize ).append("specified").toString();
        throw(new JPISException(-6001,message));
    }
	else if( ( RepType != 'A' ) && 
			 ( RepType != 'L' ) )
	{
        //INVALID Rep type supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid ReplicateType Specified",false,null);
        message= new StringBuilder( " CreateVolume_MT : Invalid RepType : " ).append(
        RepType ).append("specified").toString();
        throw(new JPISException(-6001,message));			 
	}
	else if(( VolEncrFlag != 'Y' ) && ( VolEncrFlag != 'N' ) )
	{
        //INVALID VolEnrcrFlag supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid EncryptionFlag Specified",false,null);
        message= new StringBuilder( " CreateVolume_MT : Invalid EncryptionFlag : " ).append(
        VolEncrFlag ).append("specified").toString();
        throw(new JPISException(-6001,message));			 
	}
	// AES becomes the algorithm whenever encryption is on and none is given, and the local key
	// generator below uses it too.
	if(( VolEncrFlag == 'Y' ) && (PasswordAlgorithm == null)){
		PasswordAlgorithm = "AES";          
	}
    // A named service class must be loadable from this classpath before anything is created on the
    // server. An empty name counts as none.
    if(( VolEncrFlag == 'Y' ) && (VolEncrServiceClass != null ) && (!"".equals(VolEncrServiceClass))){
     try{
           Class customEncryClass = Class.forName( VolEncrServiceClass );
           if(customEncryClass == null)
         {
                CPISGeneral.ErrorLog_MT(3,-6001,
                                    "CreateVolume_MT","Encryption Service Class not found.",false,null);
                message= "CreateVolume_MT : Encryption Service Class not found.";
                throw(new JPISException(-6001,message));
           }
     }catch(ClassNotFoundException cnfe){
        CPISGeneral.ErrorLog_MT(3,-6001,
                                    "CreateVolume_MT","Encryption Service Class not found.",false,null,cnfe);
                message= "CreateVolume_MT : Encryption Service Class not found.";
                throw(new JPISException(-6001,message));
     }
    }
    // NewVolumeId is an output holder that receives the id the server assigns, so it must be
    // supplied.
    if(( NewVolumeId ==  null ) )
    {
        //INVALID NewVolumeId supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
        message= new StringBuilder( " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " ).append(
        NewVolumeId ).append("specified").toString();
        throw(new JPISException(-6001,message));
    }
    // In JNDI mode the server settings from CImageServer are used, and JtsCon, JtsAddress and
    // PortId are ignored.
    if ( CImageServer.IsJNDI )
    {
        try 
        {
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                  CImageServer.ISJndiContextFactory,
                                  CImageServer.ISLookupBean,
                                  CImageServer.ISUrlPackagePrefix,
                                  CImageServer.ISPartitionName);
          // Only connections opened in this method set the flag, and every exit below closes the
          // connection only when it is set.
          JtsCloseConFlag = true;
        }
        catch(JtsException JtsExcep)
        {
            JtsIsrvr = null;
            int JtsCode = JtsExcep.getErrorCode();
            /* Log error */
            CPISGeneral.ErrorLog_MT(5,JtsCode,
                "CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			message= new StringBuilder( " CreateVolume_MT : " ).append(
            JtsExcep.errorMsg).toString();
            throw(new JPISException(JtsCode, message));
       }
    }
	else
	{
      if( JtsCon == null )
	  {
        try{
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
		  JtsCloseConFlag = true;
        }
        catch(JtsException JtsExcep)
        {
            JtsIsrvr = null;
            int JtsCode = JtsExcep.getErrorCode();
            /* Log error */
            CPISGeneral.ErrorLog_MT(5,JtsCode,
                "CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			message= new StringBuilder( " CreateVolume_MT : " ).append(
            JtsExcep.errorMsg).toString();
            throw(new JPISException(JtsCode, message));
        }
	  }
	  else
	  {
        // The caller's connection is wrapped, not opened, so JtsCloseConFlag stays false and this
        // method never closes it.
        JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
	  }
	}
        JPDBString  oRemoteSiteAdd = new JPDBString();
        JPDBShort   oRemotePortId = new JPDBShort();
        JPDBInteger oSQLStat = new JPDBInteger();
        try
        {
            // The home site is checked before anything is created. A nonzero status or a
            // JtsException stops the call with nothing to undo.
            JtsIsrvr.NGOISCheckSite(cabinetName,
                              (short)HomeSite,oRemoteSiteAdd,oRemotePortId,oSQLStat);
            if (oSQLStat.value != 0 )
            {
                //log error information
                CPISGeneral.ErrorLog_MT(2,
                    oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
                message= new StringBuilder(" CreateVolume_MT : ").append(
                oSQLStat.errorMsg).toString();
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw(new JPISException( oSQLStat.value,message));
            }
        }
        catch(JtsException JtsExcep)
        {
            int JtsCode = JtsExcep.getErrorCode();
            /* Log error */
            CPISGeneral.ErrorLog_MT(5,JtsCode,
                "CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			message=new StringBuilder( " CreateVolume_MT : " ).append(
             JtsExcep.errorMsg).toString();
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw(new JPISException(JtsCode, message));
        }
    // With no path given, the block path comes from the first label on the remote SMS whose
    // address and port NGOISCheckSite returned for the home site.
    if (VolBlockPath == null)
    {
    	CSMSRqstr hRemoteSMS = new CSMSRqstr();
        try
        {

            CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,
                                                         oRemoteSiteAdd.value,
                                                         oRemotePortId.value,
                                                         false ,
                                                         null);
        }
        catch(JPISException ISExcep)
        {
        	if (JtsCloseConFlag)
				{
            		JtsIsrvr.NGOCloseConnection();
				}
            throw(ISExcep);
        }
        JPDBShort NoOfLabels    = new JPDBShort();
        Vector SMSLabelsList            = new Vector();
    	
        try
        {
            CPISIOInterface.ISGetSMSLabels((short)HomeSite,
                                            oRemoteSiteAdd.value,
                                            oRemotePortId.value,
                                            NoOfLabels ,
                                            SMSLabelsList);
        }
        catch(JPISException ISExcep)
        {
			if (JtsCloseConFlag)
				{
            		JtsIsrvr.NGOCloseConnection();
				}
            CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS,
										  		  false,
										  		  null);
            throw(ISExcep);
	    }

        // The SMS connection is released as soon as the labels are read, so it is closed before
        // the empty-list check can throw.
        CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS,
                                                      false,
                                                      null);

        // An SMS with no labels leaves no path to create the block on.
        if ( NoOfLabels.value == 0 )
        {
        	CPISGeneral.ErrorLog_MT(3,-6023,
        		"CreateVolume_MT","No labels found on SMS.",false,null);
			message= " CreateVolume_MT : No labels found on SMS. ";
			if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
        	throw(new JPISException(-6023,message));
        }
        else
        {
          // The "SMS:" prefix makes a generated path pass the same rule that caller-supplied paths
          // must meet below.
          VolBlockPath = new StringBuilder("SMS:").append((((SMSVolumeInfo)SMSLabelsList.elementAt(0))).label).toString();
													/* .. First one is taken. */ 
        }
    }
    else if (( VolBlockPath.length() > 35 ) || (VolBlockPath.length() <=4) 
    		 || (!VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:")))
    {
        //INVALID VolBlockPath supplied ...raise an error
        CPISGeneral.ErrorLog_MT(3,-6001,
            "CreateVolume_MT","Invalid VolBlockPath Specified",false,null);
		message=
			" CreateVolume_MT : Invalid VolBlockPath Specified ";
			if (JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		
        throw(new JPISException(-6001,message));
    }
    // A key is generated here only when no encryption service class is named. EncrKey stays null
    // when encryption is off or a service class is given. With the AES default, 256 bits gives a
    // 32-byte key. An algorithm that rejects 256 or is unknown throws here, and the outer catch
    // reports that as -1000.
    if (( VolEncrFlag == 'Y' ) && ((VolEncrServiceClass == null) || ("".equals(VolEncrServiceClass)))){
			 KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
			 int keySize = 256 ;
			 kgen.init(keySize);
			 SecretKey key = kgen.generateKey();
             EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();			
	}
	//Now Create the volume in the TR server

    oSQLStat = new JPDBInteger();
    JPDBString HomeAdd =new JPDBString();
    JPDBShort HomePort =new JPDBShort();
    JPDBShort oSMSType =new JPDBShort();
    try
    {
		// NewVolumeId, HomeAdd, HomePort and oSMSType are filled here, and all four feed the SMS
		// block creation below.
		JtsIsrvr.NGOISCreateVolume(cabinetName,
			(short)HomeSite,VolumeName,VolBlockSize,
			VolBlockPath,RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType,VolEncrFlag,PasswordAlgorithm,EncrKey, VolEncrServiceClass );
        if (oSQLStat.value != 0 )
        {
            //log error information
            CPISGeneral.ErrorLog_MT(2,
                oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
            message=new StringBuilder(" CreateVolume_MT : ").append(
                       oSQLStat.errorMsg).toString();
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
			
            throw(new JPISException(oSQLStat.value,message));
        }
    }
    catch(JtsException Excep)
    {
        int JtsCode = Excep.getErrorCode();
        /* Log error */
        CPISGeneral.ErrorLog_MT(5,JtsCode,
            "CreateVolume_MT",Excep.errorMsg,false,null,Excep);
		message=
            new StringBuilder( " CreateVolume_MT : " ).append(Excep.errorMsg).toString();
        if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
        throw(new JPISException( JtsCode, message));
    }

    //Create Block in SMS
    JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
    
    
    JPDBString oSiteName=new JPDBString();
    JPDBShort oHomeSite=new JPDBShort();
    JPDBString oVolumeName=new JPDBString();
    JPDBShort oVolBlockSize=new JPDBShort();
    JPDBChar oRepType=new JPDBChar();
    JPDBString oVolBlockPath=new JPDBString();
    JPDBChar oVolEncrFlag=new JPDBChar();
    JPDBString oEncrKey = new JPDBString();
    JPDBString oSecretWordAlgorithm = new JPDBString();
    JPDBString oVolEncrServiceClass = new JPDBString();   
    // When no name was given, the server picks one in NGOISCreateVolume. It is read back here so
    // that the SMS block record carries the same name as the database row.
    if((VolumeName == null)||("".equals(VolumeName)))

    {
    try
    {    
    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
                                             NewVolumeId.value,
                                             oHomeSite,
                                             oSiteName,
                                             oVolumeName,
                                             oVolBlockSize,
                                             oRepType,
                                             oVolBlockPath,
                                             oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrKey ,oVolEncrServiceClass );
  
    if( oSQLStat.value != 0 )
    {
        CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
                         "CreateVolume_MT",oSQLStat.errorMsg,false,null);
        message=new StringBuilder(" CreateVolume_MT : ").append(
         oSQLStat.errorMsg).toString();
        if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
        throw(new JPISException(oSQLStat.value,message));
    }
    
VolumeName=(String)oVolumeName.value;
	} catch(JtsException Excep)
    {
			int JtsCode = Excep.getErrorCode();
        /* Log error */
        CPISGeneral.ErrorLog_MT(5,JtsCode,
            "CreateVolume_MT",Excep.errorMsg,false,null,Excep);
		message=
            new StringBuilder( " CreateVolume_MT : " ).append(Excep.errorMsg).toString();
			if (JtsCloseConFlag)
        		JtsIsrvr.NGOCloseConnection();
        throw(new JPISException( JtsCode, message));
	}
    }

    oBlockRecInfo.m_sHomeSite    = (short)HomeSite;
    // Both the default path and the block path take the same VolBlockPath.
    oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
    oBlockRecInfo.m_strVolumeName    = VolumeName;
    oBlockRecInfo.m_sVolBlockSize    = VolBlockSize;
    oBlockRecInfo.m_cReplicateType   = RepType;
    oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
    String Version = "4.0";
    try
    {
       CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo,
                                             NewVolumeId.value,
                                             HomeAdd.value,
                                             HomePort.value,
                                             Version,
                                             cabinetName,
											 oSMSType.value,JtsIsrvr);
    }
    catch(JPISException ISExcep)
    {

    	CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,
            "CreateVolume_MT/ISCreateVolume_MT",ISExcep.m_strMsg,false,null,ISExcep);
    	/* Delete the created volume from DB */
    	try
    	{
    		// The volume row already exists in the database but its SMS block could not be
    		// created, so the row is deleted to leave no half-created volume. If the delete fails,
    		// its error is thrown instead of the block error.
    		JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName,NewVolumeId.value,oSQLStat);
    		if (oSQLStat.value != 0 )
            {
                //log error information
                CPISGeneral.ErrorLog_MT(2,
                oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
				message= new StringBuilder(" CreateVolume_MT : ").append(
                           oSQLStat.errorMsg).toString();
                           if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
                throw(new JPISException(oSQLStat.value,message));
            }
    	}catch(JtsException Excep)
    	{
            int JtsCode = Excep.getErrorCode();
            /* Log error */
            CPISGeneral.ErrorLog_MT(5,JtsCode,
            "CreateVolume_MT",Excep.errorMsg,false,null,Excep);
			message=
            new StringBuilder( " CreateVolume_MT : " ).append(Excep.errorMsg).toString();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
    		throw(new JPISException(JtsCode, message));
    	}
        if (JtsCloseConFlag)
        	JtsIsrvr.NGOCloseConnection();
    	throw (ISExcep);
    }
    /* Finalise the Volume in the Database At this point the Volume
       exists in the disk space manager, so we finalize it in the database
    */
    try{
        // Finalising must come after the SMS block exists. A volume whose block creation failed is
        // deleted above and never reaches this step.
        JtsIsrvr.NGOISFinaliseVolume(cabinetName,NewVolumeId.value,oSQLStat);
        if (oSQLStat.value != 0 )
            {
                //log error information
                CPISGeneral.ErrorLog_MT(2,
                oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
                message=new StringBuilder(" CreateVolume_MT : ").append(
                           oSQLStat.errorMsg).toString();
                           if (JtsCloseConFlag)
                                JtsIsrvr.NGOCloseConnection();
                throw(new JPISException(oSQLStat.value,message));
            }
        }
        catch(JtsException Excep)
        {
            int JtsCode = Excep.getErrorCode();
            /* Log error */
            CPISGeneral.ErrorLog_MT(5,JtsCode,
            "CreateVolume_MT",Excep.errorMsg,false,null,Excep);
			message=
            new StringBuilder( " CreateVolume_MT : " ).append(Excep.errorMsg).toString();
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw(new JPISException( JtsCode, message));
        }
	if (JtsCloseConFlag)
        JtsIsrvr.NGOCloseConnection();
    return;
}
catch ( Exception e ){
	int JtsCode = -1000; 
	CPISGeneral.ErrorLog_MT(-1000,JtsCode,
			"CreateVolume_MT/Exception",e.getMessage(),false,null,e);
			message= new StringBuilder("CreateVolume_MT/Exception : ").append(
			e.getMessage()).toString();
			if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
			throw(new JPISException( JtsCode, message));
}catch ( Error er)
{
	int JtsCode = -1000; 
  CPISGeneral.ErrorLog_MT(-1000,JtsCode,
    "CreateVolume_MT/Error",er.getMessage(),false,null,er);
  message= new StringBuilder("CreateVolume_MT/Error : ").append(er.getMessage()).toString();
  if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
  throw(new JPISException( JtsCode, message));
}
}
  	
}
