package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/*************************************************************************************************
*					                                                                             *
* Class Name         : CPISReportTxn                                                             *
* Description        : Class provides the APIs to get the attributes of a connected site.        *
*					                                                                             *
**************************************************************************************************/


public class CPISReportTxn implements JPISErrors, JPISConstants	
{
	
	/******************************************************************************************
	* Function Name : GetSiteAttributes_MT									  					  *
	* Description	: Fetches site address and port number of specified site.                 *
	* Input Parameters : JtsCon, JtsAddress, PortId, cabinetName, SiteId						  *
	* OutPut Parameters: oSiteAddress, oPortId                                                 *
	* Return Value	: VOID	                                                                  *
	*******************************************************************************************/

	public static void GetSiteAttributes_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
											String cabinetName, short SiteId, JPDBString oSiteAddress,
											JPDBShort oPortId) throws JPISException
	{
		// Receives the status from NGOISCheckSite. Zero means success; any other value is rethrown
		// as the error code, along with its errorMsg.
		JPDBInteger	 	SQLStat = new JPDBInteger();
		JtsImgSrvr 		JtsIsrvr = null;
		// Set to true only when this method opened the connection itself. A connection passed in
		// by the caller as JtsCon is never closed here, so its owner must close it.
		boolean 		JtsCloseConFlag = false;
		String			message = null;
		
		// Copied once so that every JtsImgSrvr built below uses the same encoding.
		String ISEncoding = CImageServer.ISEncoding;

		try
		{	
			//Input parameter validation
			if(JtsCon == null && JtsAddress == null)
			{
				// One of the two is required even when IsJNDI is set, although the JNDI path uses
				// neither of them to connect.
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			
			// Port Id validation
			if((PortId < 0) || (PortId > 65535))
			{
				// PortId is a short, so it can never exceed 32767. In practice only negative
				// values are rejected here. The port is used only when connecting through
				// JtsAddress.
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid PortId specified for Transaction Server.",false,null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// cabinet name parameter validation
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}
			else
			{
				// The cabinet name is recorded before SiteId is checked, so it stays set even if
				// the call then fails on SiteId.
				JPISCabinetName.setCabinetName( cabinetName);
			}

			// Site Id validation
			if( SiteId <= 0) 
			{
				// Zero and negative site ids are rejected before any connection is made, so no
				// cleanup is needed on this path.
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
							"Invalid SiteId specified :"+SiteId,false,null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// connect to mt-server
			if(CImageServer.IsJNDI)
			{
				// In JNDI mode a new connection is always opened from the CImageServer settings,
				// and any JtsCon the caller passed is ignored.
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,  CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// Cleared so that no half-initialised server object is used after a failed
					// connect. JtsCloseConFlag is still false, so no close is attempted.
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// This path opens a direct socket connection from JtsAddress and PortId, and
					// is used only when no JtsCon was given.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}					
			}
			else
			{
				// Wraps the caller's connection. JtsCloseConFlag stays false, so the caller keeps
				// ownership.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);					
			}

			try
			{
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, SQLStat);
				if ( SQLStat.value != 0 )
				{
					// The connection is closed before the error is logged and rethrown, so a
					// failed lookup does not leave a connection this method opened still open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT(2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;
					throw new JPISException(SQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				// A transport-level failure during the lookup gets the same cleanup as a nonzero
				// status.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite",
										message, false, null, Excep);
				throw new JPISException(JtsCode, message);
			}
			
			// Normal path. The results are already in oSiteAddress and oPortId, so only a
			// connection this method opened is released.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Failures that reach this handler are reported with the fixed code -1000, and the
			// original message is kept as text.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Exception", 
									e.getMessage(), false, null, e);
			message = "GetSiteAttributes_MT/Exception : "+e.getMessage();
			// The flag is true only after a connect succeeded, so JtsIsrvr is non-null whenever
			// close is called here.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			// Errors are caught as well, so callers see a JPISException with code -1000 rather
			// than a raw Error.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er);
			message = "GetSiteAttributes_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}	

	/**************************************************************************************
	* Function Name : GetSiteAttributes_MT
	* Description	: Fetches site address, port number, SMS type, user name and name space
	*					of specified site.
	* Input Parameters : JtsCon, JtsAddress, PortId, cabinetName, SiteId
	* OutPut Parameters: oSiteAddress, oPortId, oSMSType, oUserName, oNameSpace
	* Return Value	: VOID	
	***************************************************************************************/			

	public static void GetSiteAttributes_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
											String cabinetName, short SiteId, JPDBString oSiteAddress,
											JPDBShort oPortId, JPDBShort oSMSType, JPDBString oUserName,
											JPDBString oNameSpace) throws JPISException
	{
		// Same flow as the two-output overload, but the lookup also fills oSMSType, oUserName and
		// oNameSpace.
		JPDBInteger	 	SQLStat = new JPDBInteger();
		JtsImgSrvr 		JtsIsrvr = null;
		// True only for connections opened here. A caller-supplied JtsCon is never closed by this
		// method.
		boolean 		JtsCloseConFlag = false;
		String			message = null;
		
		String ISEncoding = CImageServer.ISEncoding;

		try
		{	
			//Input parameter validation
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			
			// Port Id validation
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid PortId specified for Transaction Server.",false,null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// cabinet name parameter validation
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}
			else
			{
				// Recorded before SiteId is validated.
				JPISCabinetName.setCabinetName( cabinetName);
			}

			// Site Id validation
			if( SiteId <= 0) 
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
							"Invalid SiteId specified :"+SiteId,false,null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// connect to mt-server
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,  CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}					
			}
			else
			{
				// Wraps the caller's connection without taking ownership of it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);					
			}

			try
			{
				// All output holders are filled by this one call. Their contents should be trusted
				// only when SQLStat.value is 0.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, SQLStat, oSMSType,
										oUserName, oNameSpace);
				
				if ( SQLStat.value != 0 )
				{
					// Closed before rethrowing, so no connection opened here is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT(2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;
					throw new JPISException(SQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite",
										message, false, null, Excep);
				throw new JPISException(JtsCode, message);
			}
			
			// Normal completion releases only a connection that this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Failures that reach this handler are reported under the fixed code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Exception", 
									e.getMessage(), false, null, e);
			message = "GetSiteAttributes_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er);
			message = "GetSiteAttributes_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}
	
	/**************************************************************************************
	* Function Name : GetSiteAttributes_MT
	* Description	: Fetches site address, port number, SMS type, user name, name space
	*					and protocol of specified site.
	* Input Parameters : JtsCon, JtsAddress, PortId, cabinetName, SiteId
	* OutPut Parameters: oSiteAddress, oPortId, oSMSType, oUserName, oNameSpace, oProtocol
	* Return Value	: VOID	
	***************************************************************************************/			

	public static void GetSiteAttributes_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
											String cabinetName, short SiteId, JPDBString oSiteAddress,
											JPDBShort oPortId, JPDBShort oSMSType, JPDBString oUserName,
											JPDBString oNameSpace, JPDBString oProtocol) throws JPISException
	{
		// Same flow as the other overloads, and the lookup also returns oProtocol.
		JPDBInteger	 	SQLStat = new JPDBInteger();
		JtsImgSrvr 		JtsIsrvr = null;
		// True only for connections opened here. A caller-supplied JtsCon stays open.
		boolean 		JtsCloseConFlag = false;
		String			message = null;
		
		String ISEncoding = CImageServer.ISEncoding;

		try
		{	
			//Input parameter validation
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			
			// Port Id validation
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid PortId specified for Transaction Server.",false,null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// cabinet name parameter validation
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}

			// Site Id validation
			if( SiteId <= 0) 
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
							"Invalid SiteId specified :"+SiteId,false,null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// connect to mt-server
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,  CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}					
			}
			else
			{
				// Wraps the caller's connection without taking ownership of it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);					
			}

			
			try
			{				
				// All six output holders are filled here. They are meaningful only when
				// SQLStat.value is 0.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, SQLStat, oSMSType,
											oUserName, oNameSpace, oProtocol);
				if ( SQLStat.value != 0 )
				{
					// Closed before rethrowing, so no connection opened here is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT(2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;
					throw new JPISException(SQLStat.value, message);
				}						
			}
			catch (JtsException Excep)
			{
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite",
										message, false, null, Excep);
				throw new JPISException(JtsCode, message);
			}
			
			// Normal completion releases only a connection that this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Failures that reach this handler are reported under the fixed code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Exception", 
									e.getMessage(), false, null, e);
			message = "GetSiteAttributes_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er);
			message = "GetSiteAttributes_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}	
}
