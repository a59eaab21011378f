package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

/**
 * Volume maintenance transactions. Each one changes the volume in the database through the
 * transaction server first, then applies the same change on the storage side through
 * CPISIOInterface. If the storage step fails, the database change is undone.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants{ 
    
    
    /**
     * Renames a volume. Every rejected argument is logged and thrown as -6001. The new name may be
     * at most 34 characters, and an empty name passes the check.
     */
    public static void RenameVolume_MT(JtsConnection JtsCon, String JtsAddress,short PortId , 
					String cabinetName,short VolumeId,String NewVolumeName)throws JPISException
    {
	JtsImgSrvr 	JtsIsrvr 	= null;
	// True only when this method opened the server connection itself. A caller-supplied JtsCon is
	// never closed here.
	boolean 	JtsCloseConFlag = false;
	String		message		= null;
	String		ISEncoding      = CImageServer.ISEncoding;

	try
	{
	    // At least one way to reach the server is required. Either the caller's connection or an
	    // address for a new one.
	    if((JtsCon == null) && (JtsAddress == null) )
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,
		    "RenameVolume_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
		    false,null);
		message = "RenameVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		throw new JPISException(-6001,message);
	    }
	    if(PortId < 0 || PortId > 65535)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"RenameVolume_MT",
                                        "Invalid PortId specified for Transaction Server.",
	                                false,null);
		message ="RenameVolume_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
		throw new JPISException(-6001,message);
	    }
	    if(cabinetName == null)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"RenameVolume_MT",
					"Invalid cabinet name specified.",false,null);
		message ="RenameVolume_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
		throw new JPISException(-6001,message);
	    }
	    if(VolumeId <= 0)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"RenameVolume_MT","Invalid VolumeId specified.",
			false,null);
		message = "RenameVolume_MT : Invalid VolumeId : " + VolumeId+ " specified.";
		throw new JPISException(-6001,message);
	    }
	    if(NewVolumeName == null || NewVolumeName.length() > 34)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"RenameVolume_MT","Invalid VolumeName specified.",
			false,null);
		message = "RenameVolume_MT: Invalid VolumeName : " + NewVolumeName+ " specified.";
		throw new JPISException(-6001,message);
	    }
	    // The JNDI settings take precedence. With IsJNDI set, JtsCon and JtsAddress are both
	    // ignored and a new connection is opened.
	    if(CImageServer.IsJNDI)
	    {
		try
		{
		    JtsIsrvr = new JtsImgSrvr(ISEncoding);
		    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
					    CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
				            CImageServer.ISPartitionName);
		    // The flag is set only after the connect succeeded, so no error path tries to close a
		    // connection that never opened.
		    JtsCloseConFlag = true;
		}
		catch(JtsException JtsExcep)
		{
		    JtsIsrvr = null;
		    int 	JtsCode = JtsExcep.getErrorCode();
		    CPISGeneral.ErrorLog_MT(5,JtsCode,
		    	        "RenameVolume_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
		    message = "RenameVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
		    throw new JPISException(JtsCode,message);
		}
	    }
	    else if(JtsCon == null)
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
		    int 	JtsCode = JtsExcep.getErrorCode();
		    CPISGeneral.ErrorLog_MT(5,JtsCode,
		    	        "RenameVolume_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
		    message = "RenameVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
		    throw new JPISException(JtsCode,message);
		}
	    }
	    else
		JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
	    // Output holders filled by the database rename: current block and its path, home site, its
	    // address and port, and the SMS type. VolumeName receives the name the rollback later
	    // writes back.
	    JPDBInteger 	oSQLStat 		= 	new JPDBInteger();
	    JPDBShort 		HomeSite		= 	new JPDBShort();
	    JPDBString 		VolumeName		= 	new JPDBString();
	    JPDBString 		HomeSiteAdd 		= 	new JPDBString();
	    JPDBShort		HomePort	 	= 	new JPDBShort();
	    JPDBInteger 	CurrVolBlock 		= 	new JPDBInteger();
	    JPDBString 		CurrVolBlockPath 	= 	new JPDBString();
	    JPDBShort		oSMSType		= 	new JPDBShort();


	    try
	    {
		// The database is renamed before the storage side. The values returned here drive both the
		// storage call and any rollback.
		JtsIsrvr.NGOISRenameVolume(cabinetName,VolumeId,NewVolumeName,CurrVolBlock,
				CurrVolBlockPath,VolumeName,HomeSite,HomeSiteAdd,HomePort,oSQLStat,oSMSType);
		if(oSQLStat.value != 0)
		{
		    CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"RenameVolume_MT/NGOISRenameVolume",oSQLStat.errorMsg,false,null);
		    message = "RenameVolume_MT/NGOISRenameVolume: " + oSQLStat.errorMsg ;
		    if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		    throw new JPISException(oSQLStat.value,message);
		}
	    }
	    catch(JtsException Excep)
	    {
		int JtsCode = Excep.getErrorCode();
		message = "RenameVolume_MT/NGOISRenameVolume : " + Excep.errorMsg;
		CPISGeneral.ErrorLog_MT(5,JtsCode,"RenameVolume_MT/NGOISRenameVolume",
		    message,false,null,Excep);
		if(JtsCloseConFlag)
		    JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	    }

	    CSMSRqstr	handleToSMS = null;
	    String	Version	    = "4.0";
	    // A remote SMS connection is opened only for SMS type 1, to the home site address and port
	    // returned above. For any other type handleToSMS stays null and is passed on as null.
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
	        CPISIOInterface.ISRenameVolume_MT(VolumeId,CurrVolBlock.value,HomeSite.value,
			      CurrVolBlockPath.value,HomeSiteAdd.value,HomePort.value,NewVolumeName,handleToSMS,
				Version,cabinetName,oSMSType.value,JtsIsrvr);
	    }
	    catch(JPISException ISExcep)
	    {
		// the IO side failed: restore the old volume name in the database
		try
		{
		    // VolumeName.value is read before the call runs, so reusing VolumeName as an output
		    // holder does not change the name being written back.
		    JtsIsrvr.NGOISRenameVolume(cabinetName,VolumeId,VolumeName.value,
				    CurrVolBlock,CurrVolBlockPath,VolumeName,HomeSite,
					HomeSiteAdd,HomePort,oSQLStat);
                    // If the rollback itself reports a nonzero status, that status is thrown
                    // instead of the original storage error.
                    if(oSQLStat.value != 0)
                    {
			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
			    "RenameVolume_MT-> SQLRenameVolume failed after IO->Again change the VolumeName/NGOISRenameVolume",
			        oSQLStat.errorMsg,false,null);
                       	 message = "RenameVolume_MT-> SQLRenameVolume failed after IO->Again change the VolumeName/NGOISRenameVolume : " + oSQLStat.errorMsg ;
			if(JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
			if(handleToSMS != null)
			    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
                       	throw new JPISException(oSQLStat.value,message);
                    }
		}
		catch(JtsException Excep)
		{
		     int JtsCode = Excep.getErrorCode();
		     message = "RenameVolume_MT/NGOISRenameVolume : " + Excep.errorMsg;
		     CPISGeneral.ErrorLog_MT(5,JtsCode,
			"RenameVolume_MT-> SQLRenameVolume status after IO->Again change the VolumeName to the old one/NGOISRenameVolume ",
                            message,false,null,Excep);
		    if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
		    if(handleToSMS != null)
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
		    throw new JPISException(JtsCode,message);
                }
		if(JtsCloseConFlag)
		     JtsIsrvr.NGOCloseConnection();
		if(handleToSMS != null)
		     CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
		// The rollback succeeded, so the caller sees the original storage failure.
		throw ISExcep;
	    }
        // Success path. Release only what this method opened: its own server connection and the
        // remote SMS handle, if one was made.
        if(JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();

	    if(handleToSMS != null)
		 CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	}	
	catch (java.lang.Exception e)
	{    
	    // Any other exception ends as a JPISException with code -1000, closing the connection
	    // first if this method opened it.
	    int JtsCode = -1000 ;
	    CPISGeneral.ErrorLog_MT(-1000,JtsCode,"RenameVolume_MT/Exception",e.getMessage(),
	                            false,null,e);
	    message = "RenameVolume_MT/Exception : "+e.getMessage();
	    if(JtsCloseConFlag)
	        JtsIsrvr.NGOCloseConnection();
	    throw new JPISException(JtsCode,message);
	}
	catch(java.lang.Error er)
	{    
	    // Errors are wrapped the same way as exceptions, with code -1000.
	    int JtsCode = -1000 ;
	    CPISGeneral.ErrorLog_MT(-1000,JtsCode,"RenameVolume_MT/Error",
	                            er.getMessage(),false,null,er);
	    message = "RenameVolume_MT/Error : "+er.getMessage();
	    if(JtsCloseConFlag)
		JtsIsrvr.NGOCloseConnection();
	    throw new JPISException(JtsCode,message);
	}

    }

    /**
     * Changes a volume's block size. It follows the same database-then-storage order and rollback
     * on storage failure as RenameVolume_MT.
     */
    public static void ChangeVolBlockSize_MT(JtsConnection JtsCon, String JtsAddress,short PortId, 
					    String cabinetName,short VolumeId,short NewVolBlockSize)throws JPISException
    {
	JtsImgSrvr 	JtsIsrvr 	= null;
	// True only when this method opened the server connection itself. A caller-supplied JtsCon is
	// never closed here.
	boolean 	JtsCloseConFlag = false;
	String		message		= null;
	CSMSRqstr	handleToSMS 	= null;
	String		ISEncoding      = CImageServer.ISEncoding;

	try
	{
	    if((JtsCon == null) && (JtsAddress == null) )
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,
		    "ChangeVolBlockSize_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
		    false,null);
		message = "ChangeVolBlockSize_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		throw new JPISException(-6001,message);
	    }
	    if(PortId < 0 || PortId > 65535)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"ChangeVolBlockSize_MT",
                                        "Invalid PortId specified for Transaction Server.",
	                                false,null);
		message ="ChangeVolBlockSize_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
		throw new JPISException(-6001,message);
	    }
	    if(cabinetName == null)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"ChangeVolBlockSize_MT",
					"Invalid cabinet name specified.",false,null);
		message ="ChangeVolBlockSize_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
		throw new JPISException(-6001,message);
	    }
	    if(VolumeId <= 0)
	    {
		CPISGeneral.ErrorLog_MT(3,-6001,"ChangeVolBlockSize_MT","Invalid VolumeId specified.",
			false,null);
		message = "ChangeVolBlockSize_MT : Invalid VolumeId : " + VolumeId+ " specified.";
		throw new JPISException(-6001,message);
	    }
	   // Accepted sizes run from 1 to 2047. For example, 2048 fails with -6001, as do zero and any
	   // negative size.
	   if(NewVolBlockSize <= 0 || NewVolBlockSize >= 2048)
           {
                CPISGeneral.ErrorLog_MT(3,-6001,"ChangeVolBlockSize_MT",
                        "Volume Block Size is beyond the limits. It should be greater than 0 and less than : "+ NewVolBlockSize +" specified.",
                        false,null);
                message = "ChangeVolBlockSize_MT : Invalid Volume Block Size : " + NewVolBlockSize + " specified.";
                throw new JPISException(-6001,message);
            }



	    // The JNDI settings take precedence over a caller's JtsCon and JtsAddress.
	    if(CImageServer.IsJNDI)
	    {
		try
		{
		    JtsIsrvr = new JtsImgSrvr(ISEncoding);
		    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
					    CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
				            CImageServer.ISPartitionName);
		    JtsCloseConFlag = true;
		}
		catch(JtsException JtsExcep)
		{
		    JtsIsrvr = null;
		    int 	JtsCode = JtsExcep.getErrorCode();
		    CPISGeneral.ErrorLog_MT(5,JtsCode,
		    	        "ChangeVolBlockSize_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
		    message = "ChangeVolBlockSize_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
		    throw new JPISException(JtsCode,message);
		}
	    }
	    else if(JtsCon == null)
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
		    int 	JtsCode = JtsExcep.getErrorCode();
		    CPISGeneral.ErrorLog_MT(5,JtsCode,
		    	        "ChangeVolBlockSize_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
		    message = "ChangeVolBlockSize_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
		    throw new JPISException(JtsCode,message);
		}
	    }
	    else
		JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
	    JPDBInteger 	oSQLStat 		= 	new JPDBInteger();
	    JPDBShort 		HomeSite		= 	new JPDBShort();
	    // VolBlockSize receives the block size in place before the change, and the rollback writes
	    // it back.
	    JPDBShort 		VolBlockSize		= 	new JPDBShort();
	    JPDBString 		HomeSiteAdd 		= 	new JPDBString();
	    JPDBShort		HomePort	 	= 	new JPDBShort();
	    JPDBString 		CurrVolBlockPath 	= 	new JPDBString();
	    JPDBInteger 	CurrVolBlock 		= 	new JPDBInteger();

	    JPDBShort		oSMSType		= 	new JPDBShort();


	    try
	    {
		// The database change comes before the storage side. The returned block, path, home site
		// and SMS type feed the storage call and any rollback.
		JtsIsrvr.NGOISChangeVolBlockSize(cabinetName,VolumeId,NewVolBlockSize,1,CurrVolBlock,
				CurrVolBlockPath,VolBlockSize,HomeSite,HomeSiteAdd,HomePort,oSQLStat,oSMSType);
		if(oSQLStat.value != 0)
		{
		    CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeVolBlockSize_MT/NGOISChangeVolBlockSize",oSQLStat.errorMsg,false,null);
		    message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize: " + oSQLStat.errorMsg ;
		    if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		    throw new JPISException(oSQLStat.value,message);
		}
	    }
	    catch(JtsException Excep)
	    {
		int JtsCode = Excep.getErrorCode();
		message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize: " + Excep.errorMsg;
		CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeVolBlockSize_MT/NGOISChangeVolBlockSize",
		    message,false,null,Excep);
		if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	    }

	    String	Version	    = "4.0";
            // A remote SMS connection is opened only for SMS type 1. Otherwise handleToSMS stays
            // null.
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
	        CPISIOInterface.ISChangeVolBlockSize_MT(VolumeId,CurrVolBlock.value,HomeSite.value,
			      CurrVolBlockPath.value,HomeSiteAdd.value,HomePort.value,NewVolBlockSize,handleToSMS,
				Version,cabinetName,oSMSType.value,JtsIsrvr);
	    }
	    catch(JPISException ISExcep)
	    {
		// the IO side failed: restore the old block size in the database
		try
		{
		    // VolBlockSize.value is evaluated before the call, so the same holder can also serve
		    // as an output here.
		    JtsIsrvr.NGOISChangeVolBlockSize(cabinetName,VolumeId,VolBlockSize.value,0,
				CurrVolBlock,CurrVolBlockPath,VolBlockSize,HomeSite,HomeSiteAdd,HomePort,oSQLStat);
                    // If the rollback reports a nonzero status, that status replaces the original
                    // storage error.
                    if(oSQLStat.value != 0)
                    {
			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
			"ChangeVolBlockSize_MT-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize/NGOISChangeVolBlockSize",
			     oSQLStat.errorMsg,false,null);
                       	 message = "ChangeVolBlockSize_MT-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize/NGOISChangeVolBlockSize: " + oSQLStat.errorMsg ;
			if(JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
			if(handleToSMS != null)
			    CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
                       	throw new JPISException(oSQLStat.value,message);
                    }
		}
		catch(JtsException Excep)
		{
		     int JtsCode = Excep.getErrorCode();
		     message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize : " + Excep.errorMsg;
		     CPISGeneral.ErrorLog_MT(5,JtsCode,
		"ChangeVolBlockSize_MT-> SQLChangeVolBlockSize status after IO->Again change the VolumeName to the old one/NGOISChangeVolBlockSize ",
                            message,false,null,Excep);
		    if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
		    if(handleToSMS != null)
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
		    throw new JPISException(JtsCode,message);
                }
		if(JtsCloseConFlag)
		     JtsIsrvr.NGOCloseConnection();
		if(handleToSMS != null)
		     CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
		// The rollback succeeded, so the caller sees the original storage failure.
		throw ISExcep;
	    }
        if(JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();

	    if(handleToSMS != null)
		 CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);
	}	
	catch (java.lang.Exception e)
	{    
	    // Any other exception ends as a JPISException with code -1000.
	    int JtsCode = -1000 ;
	    CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeVolBlockSize_MT/Exception",e.getMessage(),
	                            false,null,e);
	    message = "ChangeVolBlockSize_MT/Exception : "+e.getMessage();
	    if(JtsCloseConFlag)
	        JtsIsrvr.NGOCloseConnection();
	    throw new JPISException(JtsCode,message);
	}
	catch(java.lang.Error er)
	{    
	    int JtsCode = -1000 ;
	    CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeVolBlockSize_MT/Error",
	                            er.getMessage(),false,null,er);
	    message = "ChangeVolBlockSize_MT/Error : "+er.getMessage();
	    if(JtsCloseConFlag)
		JtsIsrvr.NGOCloseConnection();
	    throw new JPISException(JtsCode,message);
	}

    }
}
