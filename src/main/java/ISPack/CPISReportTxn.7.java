package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static wrappers around JtsImgSrvr volume calls. Each one checks its arguments, obtains a server
 * handle, makes one call, turns any failure into a JPISException and closes only the connection it
 * opened itself.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
    /**
     * Fills oNoOfVolumes and vVolumeList for cabinetName. Throws -6001 for bad arguments, the
     * server status code for a non-zero SQL status, and -6002 if the count and the vector size
     * disagree.
     */
    public static void  
GetVolumesList_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, 
		   JPDBInteger  oNoOfVolumes, Vector vVolumeList) throws JPISException
    {
	JtsImgSrvr	JtsIsrvr		= null;
	boolean	        JtsCloseConFlag		= false;
	String message 		= null;
	String ISEncoding 	= CImageServer.ISEncoding;
	try
	{
			// Check for Invalid Socket & PortId parameter
		if( JtsCon == null && JtsAddress == null )
		{	
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );

			message ="GetVolumesList_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
	
			throw new JPISException(-6001,message);	
		}
	  
		// PortId is a short, so it can never exceed 65535. In practice this rejects only negative
		// ports.
		if( (PortId < 0) || (PortId > 65535) )	
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumesList_MT","Invalid PortId specified for Transaction Server.", false, null  );

			message ="GetVolumesList_MT : " + 
					"Invalid PortId : " + PortId + " specified for Transaction Server."; 

			throw new JPISException(-6001,message);
		}	

		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid cabinetName specified", false, null  );

			message ="GetVolumesList_MT : " + "Invalid cabinetName (null) specified.";

			throw new JPISException(-6001,message);
		}

		// The output holders must be supplied by the caller, because the server call writes its
		// results into them.
		if( oNoOfVolumes == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid Output Parameter For oNoOfVolumes:NULL specified.", false, null  );

			message ="GetVolumesList_MT : " + "Invalid oNoOfVolumes : " + 
						 oNoOfVolumes + " specified.";
			throw new JPISException(-6001,message);		
		}

		if( vVolumeList == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid Output Parameter For vVolumeList:NULL specified.", false, null  );

			message ="GetVolumesList_MT : " + "Invalid vVolumeList : " + 
						 vVolumeList + " specified.";
			throw new JPISException(-6001,message);		
		}

		// JNDI mode takes every connection setting from CImageServer and ignores JtsCon,
		// JtsAddress and PortId.
		if(CImageServer.IsJNDI)
		{
			//connect to the transaction server
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
			
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
											CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
											CImageServer.ISPartitionName);
				// The flag is set only after the connect succeeds, so a failed connect never
				// triggers a close on a handle that was never opened.
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				// The handle is cleared before rethrowing. The flag is still false here, so the
				// outer handlers will not try to close it.
				JtsIsrvr = null;

				int JtsCode = JtsExcep.getErrorCode();

				CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesList_MT/NGOConnectToServer",
									JtsExcep.errorMsg,false,null,JtsExcep);

				message = "GetVolumesList_MT/NGOConnectToServer : "+JtsExcep.errorMsg;

				throw new JPISException(JtsCode,message);
			}
		}
		else
		{
			// A caller-supplied connection is wrapped and reused. In that case the flag stays
			// false, so this method never closes a connection it does not own.
			if(JtsCon==null)	
			{	
				//connect to the transaction server
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					// The final argument 0 is passed as given. Its meaning is defined by
					// JtsImgSrvr.
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();

					CPISGeneral.ErrorLog_MT(5,JtsCode,
						"GetVolumesList_MT/NGOConnectToServer",
					JtsExcep.errorMsg,false,null,JtsExcep);

					message = "GetVolumesList_MT/NGOConnectToServer"+" : "+JtsExcep.errorMsg;
				
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);	
			}
		}

		JPDBInteger  oSQLStat  = new JPDBInteger();
	
		try
		{
			JtsIsrvr.NGOISGetVolumesList(cabinetName,oNoOfVolumes,oSQLStat,vVolumeList);

			// A non-zero SQL status becomes the exception code, so callers see the server's own
			// error value.
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
						   "GetVolumesList_MT",oSQLStat.errorMsg,false,null);

				message = "GetVolumesList_MT/NGOISGetVolumesList : "+oSQLStat.errorMsg;
	
		        if (JtsCloseConFlag)	
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(oSQLStat.value,message);
			}

		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
	
			CPISGeneral.ErrorLog_MT(5,JtsCode,
									"GetVolumesList_MT",Excep.errorMsg,false,null,Excep);

			message = "GetVolumesList_MT/NGOISGetVolumesList"+" : "+Excep.errorMsg;

			if (JtsCloseConFlag)	
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode,message);
		}

		// The server-reported count must match the number of vector entries. A mismatch is treated
		// as a malformed reply and reported as -6002.
		if(oNoOfVolumes.value != vVolumeList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002,
				"GetVolumesList_MT","Invalid Vector returned by Transaction Server",false,null);
	
			message = "GetVolumesList_MT"+" : "+"Invalid Vector returned by Transaction Server";

			if (JtsCloseConFlag)	
			JtsIsrvr.NGOCloseConnection();

			throw new JPISException(-6002,message);
		}
        
		// This is the success path. An owned connection is closed here, and a caller's connection
		// is left open.
		if (JtsCloseConFlag)	
		JtsIsrvr.NGOCloseConnection();

	}// Try ends
	catch(Exception e)
	{
		// Any other exception or Error is collapsed to code -1000. The original message is kept in
		// the text.
		int JtsCode = -1000;

		CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetVolumesList_MT/Exception",e.getMessage(),false,null,e);			
	
		message = "GetVolumesList_MT/Exception : "+e.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}

	catch(Error er)
	{
		int JtsCode = -1000;

		CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetVolumesList_MT/Error",er.getMessage(),false,null,er);			
	
		message = "GetVolumesList_MT/Error : "+er.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}
    }
	
	
    /*-------------------------------------------------------------------------------------------------

			GetVolumeReplicationStatus_MT
			---------------------------------------------------------------------------------------------------*/
	
	public static void  
	   GetVolumeReplicationStatus_MT(  JtsConnection JtsCon, String JtsAddress, short PortId,
					   String cabinetName, short VolumeId, JPDBShort VolHomeSite, 
					   JPDBInteger NoOfDocsOnHomeSite, JPDBInteger NoOfRepSites,
					   Vector vReplicaStatList)throws JPISException
	{
		// The status holder is created up front so the server call can report its SQL result into
		// it.
		JPDBInteger SQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message 		    = null;
		String ISEncoding 	    = CImageServer.ISEncoding;

		try
		{
			// Check for Invalid Socket & PortId parameter
			if( JtsCon == null && JtsAddress == null )
			{   
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeReplicationStatus_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
			
				message ="GetVolumeReplicationStatus_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		
				throw new JPISException(-6001,message);	
			}
	  
		if( (PortId < 0) || (PortId > 65535) )	
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
									"GetVolumeReplicationStatus_MT",
									 "Invalid PortId specified for Transaction Server.", false, null  );
			message ="GetVolumeReplicationStatus_MT : " + 
					 "Invalid PortId : " + PortId + " specified for Transaction Server."; 
			throw new JPISException(-6001,message);
		}	
	
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeReplicationStatus_MT",
					"Invalid cabinetName specified", false, null  );
	
			message ="GetVolumeReplicationStatus_MT : " + 
					"Invalid Cabinet Name (null) specified.";

			throw new JPISException(-6001,message);
		}

		// Volume ids must be positive; zero and negative values are rejected before any connection
		// is made.
		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
							"GetVolumeReplicationStatus_MT","Invalid VolumeId specified", false, null  );

			message ="GetVolumeReplicationStatus_MT : " + "Invalid VolumeId : " + 
					 VolumeId + " specified."; 

			throw new JPISException(-6001,message);
		}

		if( VolHomeSite == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeReplicationStatus_MT","Invalid Output Parameter For VolHomeSite:NULL specified.", false, null  );
		
			message ="GetVolumeReplicationStatus_MT : " + "Invalid VolHomeSite : " + 
				 VolHomeSite + " specified.";
			throw new JPISException(-6001,message);	
		}

		if( NoOfDocsOnHomeSite == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
			"GetVolumeReplicationStatus_MT","Invalid Output Parameter For NoOfDocsOnHomeSite:NULL specified.", false, null  );
		
			message ="GetVolumeReplicationStatus_MT : " + "Invalid NoOfDocsOnHomeSite : " + 
				NoOfDocsOnHomeSite + " specified.";
	
			throw new JPISException(-6001,message);
	
		}


		if( NoOfRepSites == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
				"GetVolumeReplicationStatus_MT","Invalid Output Parameter For NoOfRepSites:NULL specified.", false, null  );
	
			message ="GetVolumeReplicationStatus_MT : " + "Invalid NoOfRepSites : " + 
					 NoOfRepSites+" specified.";

			throw new JPISException(-6001,message);
		}


		if( vReplicaStatList == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumeReplicationStatus_MT","Invalid Output Parameter For vReplicaStatList:NULL specified.", false, null  );
			message ="GetVolumeReplicationStatus_MT : " + "Invalid vReplicaStatList : " + 
						 vReplicaStatList + " specified.";
			throw new JPISException(-6001,message);
		}

		// JNDI mode uses the CImageServer settings and ignores the connection arguments.
		if(CImageServer.IsJNDI)
		{
			//connect to the transaction server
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
			    int JtsCode = JtsExcep.getErrorCode();
				
	            CPISGeneral.ErrorLog_MT(5,JtsCode,
				"GetVolumeReplicationStatus_MT/NGOConnectToServer",
				JtsExcep.errorMsg,false,null,JtsExcep);

				message = "GetVolumeReplicationStatus_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else
		{
			if( JtsCon == null )	
			{	
				//connect to the transaction server
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding); 
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					CPISGeneral.ErrorLog_MT(5,JtsCode,
					"GetVolumeReplicationStatus_MT/NGOConnectToServer",JtsExcep.errorMsg,
					false,null,JtsExcep);

					message = "GetVolumeReplicationStatus_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				// The caller owns this connection, so JtsCloseConFlag stays false and it is never
				// closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			} 	  
		}

		try
		{
			JtsIsrvr.NGOISGetVolumeReplicationStatus(cabinetName,VolumeId,VolHomeSite,
									     NoOfDocsOnHomeSite,NoOfRepSites,
									     SQLStat,vReplicaStatList); 
	 
			// A non-zero status is logged and rethrown with the server's code. An owned connection
			// is closed first.
			if( SQLStat.value != 0 )
			{

				CPISGeneral.ErrorLog_MT(2,SQLStat.value,"GetVolumeReplicationStatus_MT",
					SQLStat.errorMsg,false,null);
			
				message = "GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+SQLStat.errorMsg;

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(SQLStat.value,message);
			}			

		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();

		    CPISGeneral.ErrorLog_MT(5,JtsCode,
						"GetVolumeReplicationStatus_MT",Excep.errorMsg,false,null,Excep);

			message = "GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+Excep.errorMsg;

		 	if (JtsCloseConFlag)
	            JtsIsrvr.NGOCloseConnection();

		   	throw new JPISException(JtsCode,message);
		}

		// The number of replica sites must equal the number of status entries returned. Otherwise
		// the reply is rejected with -6002.
		if( NoOfRepSites.value != vReplicaStatList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002,
					"GetVolumeReplicationStatus","Invalid Vector returned by Transaction Server",false,null);
		
           	message = "GetVolumeReplicationStatus_MT : "+"Invalid Vector returned by Transaction Server";
		
		 	if (JtsCloseConFlag)
		    	JtsIsrvr.NGOCloseConnection();

            throw new JPISException(-6002,message);
		}
		// An owned connection is closed on success, and a shared one is left open.
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();

	} // Try ends
	catch(Exception e)
	{
		// Unexpected exceptions and Errors are both reported as -1000.
		int JtsCode = -1000;

		CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumeReplicationStatus/Exception",
		e.getMessage(),false,null,e);			
	
		message = "GetVolumeReplicationStatus/Exception : "+e.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}

    catch(Error er)
	{
		int JtsCode = -1000;
	
		CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetVolumeReplicationStatus/Error",er.getMessage(),false,null,er);			
	
		message = "GetVolumeReplicationStatus/Error : "+er.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}
    }
	
    /*---------------------------------------------------------------------------------------------------
			
			GetVolumeIdFromName_MT
			--------------------------------------------------------------------------------------------------*/
	    
     public static void GetVolumeIdFromName_MT(  JtsConnection JtsCon, String JtsAddress, 
						 short PortId,String cabinetName, 
						 String VolumeName, JPDBShort VolumeId)throws JPISException
    {
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr	JtsIsrvr = null;
		boolean	JtsCloseConFlag = false;
		String message 		= null;
		String ISEncoding 	= CImageServer.ISEncoding;

		
		try
		{
			// Check for Invalid Socket & PortId parameter
			if( JtsCon == null && JtsAddress == null )
			{	
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeIdFromName_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );

				message ="GetVolumeIdFromName_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		
				throw new JPISException(-6001,message);	
			}
	  
			if( (PortId < 0) || (PortId > 65535) )	
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeIdFromName_MT","Invalid PortId specified for Transaction Server.", false, null  );

				message ="GetVolumeIdFromName_MT : " + 
						 "Invalid PortId : " + PortId + " specified for Transaction Server."; 

				throw new JPISException(-6001,message);
			}	
			
			// check for cabinetName parameter
		
			if( cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeIdFromName_MT","Invalid cabinetName specified", false, null  );
	
				message ="GetVolumeIdFromName_MT : " + 
					"Invalid cabinetName (null) specified.";

				throw new JPISException(-6001,message);
			}
		
			// The cabinet name is recorded globally as soon as it is non-null. This happens even
			// if the volume name or output checks below then fail.
			JPISCabinetName.setCabinetName(cabinetName);
			// check for VolumeName parameter
			if( VolumeName == null || VolumeName.length() > 35 )
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumeIdFromName_MT","Invalid VolumeName specified", false, null );


				message ="GetVolumeIdFromName_MT : " + "Invalid VolumeName :" +
						 VolumeName + " specified."; 
		
				throw new JPISException(-6001,message);
			}

			// VolumeId is the output holder for the lookup result, so it cannot be null.
			if( VolumeId == null )
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumeIdFromName_MT","Invalid Output Parameter For VolumeId:NULL specified.", false, null  );

				message ="GetVolumeIdFromName_MT: " + "Invalid VolumeId : "+
						 VolumeId+" specified.";

				throw new JPISException(-6001,message);		
			}
	
			// JNDI mode ignores JtsCon, JtsAddress and PortId and connects with the CImageServer
			// settings.
			if(CImageServer.IsJNDI)
			{
				//connect to the transaction server
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					CPISGeneral.ErrorLog_MT(5,JtsCode,
						"GetVolumeIdFromName_MT/NGOConnectToServer",			
						JtsExcep.errorMsg,false,null,JtsExcep);

					message = "GetVolumeIdFromName_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if(JtsCon==null)	
				{	
					// connect to the transaction server
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						// The flag is set only after a successful connect, so cleanup never
						// touches a handle that failed to open.
						JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
	
						CPISGeneral.ErrorLog_MT(5,JtsCode,
							"GetVolumeIdFromName_MT/NGOConnectToServer",
							JtsExcep.errorMsg,false,null,JtsExcep);

						message = "GetVolumeIdFromName_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					// A wrapped caller connection is not closed by this method.
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				} 	  
			}
			try
			{
				JtsIsrvr.NGOISGetVolumeId(cabinetName,VolumeName,VolumeId,oSQLStat);
	    
				// A non-zero SQL status is raised with the server's own code after an owned
				// connection is closed.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
											"GetVolumeIdFromName_MT",oSQLStat.errorMsg,false,null);

					message = "GetVolumeIdFromName_MT/NGOISGetVolumeId : "+oSQLStat.errorMsg;

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
 
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
		
				CPISGeneral.ErrorLog_MT(5,JtsCode,
					"GetVolumeIdFromName_MT",Excep.errorMsg,false,null,Excep);

				message = "GetVolumeIdFromName_MT/NGOISGetVolumeId : "+Excep.errorMsg;
	
				if ( JtsCloseConFlag )
			        JtsIsrvr.NGOCloseConnection();

	   			throw new JPISException(JtsCode,message);
			}
		      	
			// An owned connection is closed on success, and a caller-supplied one stays open.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}// Try Ends       	
		catch(Exception e)
		{
			// Anything else thrown is reported as -1000, with the original message kept.
			int JtsCode = -1000;
	
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
									"GetVolumeIdFromName_MT/Exception",e.getMessage(),false,null,e);			
		
			message = "GetVolumeIdFromName_MT/Exception : "+e.getMessage();

			if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		
			throw new JPISException(JtsCode,message);
		}
	
	   catch(Error er)
	   {
			int JtsCode = -1000;
	
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
									"GetVolumeIdFromName_MT/Error",er.getMessage(),false,null,er);			
		
			message = "GetVolumeIdFromName_MT/Error : "+er.getMessage();

			if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		
			throw new JPISException(JtsCode,message);
	   }

    }

}//class ends
