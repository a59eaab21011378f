package ISPack;

import ISPack.ISUtil.JPISCabinetName;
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

/**
 * Static helpers that create a volume block in two steps: a DB entry through the Transaction
 * Server, then the block on its site. The entry is deleted again if the second step fails.
 */
public class CPISVolumeTxn  implements JPISErrors, JPISConstants
{

    /**
     * Creates a volume block for VolumeId on SiteId in cabinetName and returns its id in
     * oNewBlockId. Either JtsIsrvr or JtsAddress must be non-null, even under IsJNDI where neither
     * is used. VolumeId and SiteId must be positive. Every failure is logged and thrown as
     * JPISException.
     */
    public static void CreateVolBlock_MT(JtsImgSrvr			JtsIsrvr , 
								    	String JtsAddress , 
								    	short PortId,
										String  cabinetName,
								    	short VolumeId,
								    	short SiteId ,
								    	JPDBInteger oNewBlockId 
										)throws JPISException
    {   
		boolean      JtsCloseConFlag = false ;
		String      message = null;
		String strEncoding = CImageServer.ISEncoding;
		int JISCode = 0;
		try
		{
			if (JtsIsrvr == null && JtsAddress == null) 
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,
					false, null);
				message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);				
			}
			// PortId is a short, so it can never exceed 0xFFFF; in effect only negative values are
			// rejected.
			if ( PortId < 0 || PortId > 0xFFFF )
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT" ,
					"Invalid PortId specified for Transaction Server." ,
					false, null);
				message = "CreateVolBlock_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);				
			}
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT", 
					"Invalid cabinet name specified." , 
					false, null);
				message = "CreateVolBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);				
			}	
			if ( VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT", 
					"Invalid VolumeId specified." , 
					false, null);
				message = "CreateVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);				
			}
			if ( SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT", 
					"Invalid SiteId specified.", 
					false, null);
				message = "CreateVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";
				throw new JPISException(-6001, message);				
			}	
			if ( oNewBlockId== null )
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT",
					"Invalid Output Parameter For oNewBlockId:NULL specified." , 
					false, null);
				message = "Invalid Output Parameter For oNewBlockId : " + oNewBlockId + " specified.";
				throw new JPISException(-6001, message);	
			}
			// With IsJNDI set, a new connection is always opened from the CImageServer settings,
			// and any JtsIsrvr passed in is ignored rather than closed.
			if( CImageServer.IsJNDI )
			{			
				try
				{
					JtsIsrvr = new JtsImgSrvr(strEncoding);
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL,
												 CImageServer.ISJndiContextFactory,
												 CImageServer.ISLookupBean,
												 CImageServer.ISUrlPackagePrefix,
												 CImageServer.ISPartitionName
												);
					// Set only after the connect succeeds, so a failed connect is never closed.
					JtsCloseConFlag = true; 
				}
				catch(JtsException JtsExcep)
				{
					// The flag is still false, so the handlers below will not try to close this
					// failed connection.
					JtsIsrvr = null; 
					JISCode = JtsExcep.getErrorCode( );
					CPISGeneral.ErrorLog_MT( 5,JISCode,
						   "CreateVolBlock_MT/NGOConnectToServer" ,
						   JtsExcep.errorMsg, 
						   false, null,JtsExcep);
					message = JtsExcep.errorMsg ;
					throw new JPISException( JISCode, message );
				}
			}
			else if( JtsIsrvr == null )
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(strEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null; 
					JISCode = JtsExcep.getErrorCode( );
					CPISGeneral.ErrorLog_MT( 5, JISCode,
						   "CreateVolBlock_MT/NGOConnectToServer"  ,
						   JtsExcep.errorMsg , false, null, JtsExcep);
					message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg  ;
					throw new JPISException( JISCode, message );
				}
			}			
			
			JPDBString      	oVolumeName = new JPDBString();
			JPDBShort	    	oVolBlockSize = new JPDBShort(); 
			JPDBChar            oReplicateType= new JPDBChar();
			JPDBInteger 		oSQLStat = new JPDBInteger(); 
			JPDBString      	oVolBlockPath = new JPDBString();
			JPDBString			oSiteAddress = new JPDBString();
			JPDBShort			oPortId = new JPDBShort();
			JPDBShort			oHomeSite = new JPDBShort();
			JPDBShort			oSMSType = new JPDBShort();

			try
			{
				JtsIsrvr.NGOISCreateVolBlock(
					cabinetName,
					VolumeId, 
					SiteId,
					oVolBlockPath,
					oVolumeName,
					oVolBlockSize,
					oReplicateType,
					oNewBlockId,
					oSiteAddress,
					oPortId,
					oHomeSite,
					oSQLStat,
					oSMSType
					);

				// A nonzero status fails before the remote create, so no rollback is attempted.
				if (oSQLStat.value != 0 ) //Failure
				{
				    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolBlock_MT/NGOISCreateVolBlock",
											oSQLStat.errorMsg, false, null);
					message = "CreateVolBlock_MT/NGOISCreateVolBlock: " + oSQLStat.errorMsg ;
				    if(JtsCloseConFlag)
				    	JtsIsrvr.NGOCloseConnection();
				    throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException Excep)
			{	
			  	JISCode =  Excep.getErrorCode( );
				message = "CreateVolBlock_MT/NGOISCreateVolBlock: " + Excep.errorMsg ;
			  	CPISGeneral.ErrorLog_MT(5, JISCode, "CreateVolBlock_MT/NGOISCreateVolBlock",
										message, false, null, Excep);
			  	if(JtsCloseConFlag)
			  		JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JISCode, message);
			}

		           
	    /*
	    	Create the block on its site; if that fails, delete the
	    	DB entry made by NGOISCreateVolBlock.
	    */
   		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock() ;
   		// Both the default path and the block path are taken from oVolBlockPath.
   		oBlkRecInfo.m_sHomeSite = oHomeSite.value; 
   		oBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
	    oBlkRecInfo.m_strVolumeName = oVolumeName.value;
	    oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
	    oBlkRecInfo.m_cReplicateType = oReplicateType.value;
	    oBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;
   		String Version = "4.0";
   		try
   		{
	   		// Runs only after the DB entry exists. Its failure triggers the delete below.
	   		CPISIOInterface.ISCreateRemoteVolBlock_MT(
   				VolumeId ,
   				SiteId ,
   				oBlkRecInfo,
				oSiteAddress.value,
				oPortId.value ,
				oNewBlockId.value,
   				Version,
   				false,
   				null,
				cabinetName, 
				oSMSType.value,
				JtsIsrvr
				);
   		}
	    catch(JPISException ISExcep)
   		{
			// Rollback: the DB entry made by NGOISCreateVolBlock is deleted before the remote
			// error is rethrown. If the delete fails, its error is thrown instead and the remote
			// error is not passed on.
			try
			{
				//Delete DB entry
		    	JtsIsrvr.NGOISDeleteCreatedVolBlock( 
		    		cabinetName,
		    		VolumeId ,
					SiteId ,
					oNewBlockId.value ,
					oSQLStat );
		    	// oSQLStat is reused, so its value now reflects the delete, not the create.
		    	if ( oSQLStat.value != 0) //Failure
		    	{
				    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolBlock_MT/NGOISDeleteCreatedVolBlock",
											   oSQLStat.errorMsg, false, null);
				    message = "CreateVolBlock_MT/NGOISDeleteCreatedVolBlock: " + oSQLStat.errorMsg ;
				    if(JtsCloseConFlag)
				    	JtsIsrvr.NGOCloseConnection();
				   	throw new JPISException(oSQLStat.value, message);
			    }
			}
			catch(JtsException Excep)
			{	
			  	JISCode =  Excep.getErrorCode( );
				message = "CreateVolBlock_MT/NGOISDeleteCreatedVolBlock: " + Excep.errorMsg ;
			  	CPISGeneral.ErrorLog_MT(5, JISCode, "CreateVolBlock_MT/NGOISDeleteCreatedVolBlock",
											message, false, null, Excep);
			  	if(JtsCloseConFlag)
			  		JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JISCode, message);
			}
   			if(JtsCloseConFlag)
   				JtsIsrvr.NGOCloseConnection();
   			throw ISExcep;
   		}

   		if(JtsCloseConFlag)
   			JtsIsrvr.NGOCloseConnection();

		return ;

	}
	catch(Exception e)
  	{
      	JISCode = -1000;
      	CPISGeneral.ErrorLog_MT( -1000,
      		JISCode,"CreateVolBlock_MT/Exception" ,
      		e.getMessage() ,
      		false,null,e);
		message = "CreateVolBlock_MT/Exception : " +  e.getMessage()  ;
      if( JtsCloseConFlag )
          JtsIsrvr.NGOCloseConnection();
      throw new JPISException(JISCode, message);
  	}
  	catch (Error er)
  	{
		JISCode = -1000;
      	CPISGeneral.ErrorLog_MT( -1000,
      		JISCode,"CreateVolBlock_MT/Error" ,
      		er.getMessage(),
      		false,null,er);
		message = "CreateVolBlock_MT/Error : " + er.getMessage()  ;
      if( JtsCloseConFlag )
          JtsIsrvr.NGOCloseConnection();
      
      throw new JPISException(JISCode, message);
  	}
	
   }

    /**
     * Overload for callers holding a JtsConnection. PortId comes first, which sets it apart from
     * the handle-based overload. It validates, gets a handle, then hands the whole create and
     * rollback to that overload.
     */
    public static void CreateVolBlock_MT(short PortId,
    									String JtsAddress, 
    									JtsConnection JtsCon, 
    									String  cabinetName,
    									short VolumeId,
    									short SiteId , 
    									JPDBInteger oNewBlockId 
    									) throws JPISException
    {
    	JtsImgSrvr		            JtsIsrvr = null;    	
    	boolean      JtsCloseConFlag = false ;
    	String      message = null;
    	String strEncoding = CImageServer.ISEncoding;
    	int JISCode = 0;
    	
    	try
    	{
			if (JtsCon == null && JtsAddress == null) 
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server." ,
					false, null);
				message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);				
			}
			// As above, only negative ports are rejected, because a short cannot exceed 0xFFFF.
			if ( PortId < 0 || PortId > 0xFFFF )
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT" ,
					"Invalid PortId specified for Transaction Server." ,
					false, null);
				message = "CreateVolBlock_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);				
			}
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT", 
					"Invalid cabinet name specified." , 
					false, null);
				message = "CreateVolBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);				
			}	
			else
				JPISCabinetName.setCabinetName(cabinetName);

			if ( VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT", 
					"Invalid VolumeId specified." , 
					false, null);
				message = "CreateVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);				
			}
			if ( SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT", 
					"Invalid SiteId specified." , 
					false, null);
				message = "CreateVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";
				throw new JPISException(-6001, message);				
			}	
			if ( oNewBlockId== null )
			{
				CPISGeneral.ErrorLog_MT(3,
					-6001, "CreateVolBlock_MT",
					"Invalid Output Parameter For oNewBlockId:NULL specified." , 
					false, null);
				message = "Invalid Output Parameter For oNewBlockId : " + oNewBlockId + " specified.";
				throw new JPISException(-6001, message);	
			}
			if( CImageServer.IsJNDI )
			{			
				try
				{
					JtsIsrvr = new JtsImgSrvr(strEncoding);
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL,
												 CImageServer.ISJndiContextFactory,
												 CImageServer.ISLookupBean,
												 CImageServer.ISUrlPackagePrefix,
												 CImageServer.ISPartitionName
												);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null; 
					JISCode = JtsExcep.getErrorCode( );
					CPISGeneral.ErrorLog_MT( 5, JISCode,
						   "CreateVolBlock_MT/NGOConnectToServer" , 
						   JtsExcep.errorMsg, 
						   false, null,JtsExcep);
					message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg ;
					throw new JPISException( JISCode, message );
				}
			}
			else if( JtsCon == null )
			{	
				try
				{
					JtsIsrvr = new JtsImgSrvr(strEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null; 
					JISCode = JtsExcep.getErrorCode( );
					CPISGeneral.ErrorLog_MT( 5, JISCode,
						   "CreateVolBlock_MT/NGOConnectToServer" ,
						   JtsExcep.errorMsg,
						   false, null,JtsExcep);
					message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg  ;
					throw new JPISException( JISCode, message );
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon,strEncoding);
			
			try
			{
				// A non-null handle with a null address and port 0 makes the called overload use
				// JtsIsrvr as is, and port 0 passes its range check. Under IsJNDI the called
				// overload still opens a connection of its own.
				CreateVolBlock_MT( JtsIsrvr, 
									null,
									(short)0,
									cabinetName,
									VolumeId, 
									SiteId, 
									oNewBlockId 
							  	  );
			}
			catch(JPISException ISExcep)
			{
				if(JtsCloseConFlag)
			    	JtsIsrvr.NGOCloseConnection();
			    throw ISExcep;
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;	
		}
		catch(Exception e)
	  	{
	      	JISCode = -1000;
	     	CPISGeneral.ErrorLog_MT( -1000,
	     								JISCode,"CreateVolBlock_MT/Exception" , 
	     								e.getMessage(), 
	     								false,null,e);
	     	message = "CreateVolBlock_MT/Exception : " + e.getMessage()  ;					
	      if( JtsCloseConFlag )
	          JtsIsrvr.NGOCloseConnection();
	      throw new JPISException(JISCode, message);
	  	}
	  	catch (Error er)
	  	{
			JISCode = -1000;
	     	CPISGeneral.ErrorLog_MT( -1000,
	     								JISCode,"CreateVolBlock_MT/Error" , 
	     								er.getMessage(), 
	     								false,null,er);
	     	message = "CreateVolBlock_MT/Error : " + er.getMessage()  ;
	      if( JtsCloseConFlag )
	          JtsIsrvr.NGOCloseConnection();
	      
	      throw new JPISException(JISCode, message);
	  	}
		

	}
}
