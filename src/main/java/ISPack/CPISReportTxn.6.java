package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Static entry points that fetch one volume's attributes from the Transaction Server. Results are
 * written into the caller's JPDB holder objects, and every failure is reported as a JPISException.
 */
public class CPISReportTxn	implements	JPISErrors, JPISConstants
{
	/**
	 * Fetches volume details for the specified volume for a particular cabinet in Transaction Server.
	 *	
	 *	@param JtsCon Java socket handle.
	 *	@param JtsAddress Address of Transaction Server.
	 *	@param PortId Port No. of Transaction Server.
	 *	@param cabinetName Identifier for the cabinet.
	 *	@param VolumeId Identifier for the volume.
	 *	@param HomeSite site id where the volume resides.
	 *	@param SiteName name of the site. 
	 *	@param VolumeName name of the volume.
	 *	@param VolBlockSize Block Size of the volume.
	 *	@param RepType type of the volume.
	 *	@param DefVolumePath default path of the volume.
	 *	@param VolEncrFlag encryption flag of the volume.
	 *	@param PasswordAlgorithm algorithm used for the encryption.
	 *	@param EncrKey encryption key of the volume.
	 *  @param EncrServiceClass encryption service class of the volume.
	 * 
	 * @throws JPISException on any failure.
	 */
	public static void GetVolumeAttributes_MT( JtsConnection JtsCon,
												String JtsAddress,
												short PortId,
												String cabinetName,
												short VolumeId,
												JPDBShort HomeSite,
												JPDBString SiteName,
												JPDBString VolumeName,
												JPDBShort VolBlockSize,
												JPDBChar RepType,
												JPDBString DefVolumePath,
												JPDBChar VolEncrFlag,
												JPDBString PasswordAlgorithm,
												JPDBString EncrKey,
                                                JPDBString EncrServiceClass ) throws JPISException
	{
		// The server writes its status into this holder. A nonzero value after the call means the
		// request failed, and its errorMsg carries the server's text.
		JPDBInteger		SQLStat = new JPDBInteger();
		JtsImgSrvr		JtsIsrvr = null;
		// True only when this method opened the connection itself. It decides whether this method
		// must close the connection. A socket handle supplied by the caller is never closed here,
		// because it belongs to the caller.
		boolean			JtsCloseConFlag = false;
		String 			message = null;
		// 	get the encoding
		String ISEncoding = CImageServer.ISEncoding;
		
		// Validation happens before any connection is made, so a bad argument never opens or uses
		// a socket.
		try
		{
			// check whether either socket handle is present or address (IP) and port of TS is present
			if( JtsCon == null && JtsAddress == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3, 
										 -6001, 
										 "GetVolumeAttributes_MT", 
										 "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", 
										 false, null );
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ;
				throw new JPISException( -6001, message ) ;
			}
			// PortId is checked even when JtsCon is given and the port is never used.
			if( PortId < 0 || PortId > 65535 )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3, 
										 -6001, 
										 "GetVolumeAttributes_MT",
										 "Invalid PortId specified for Transaction Server.", false,
										 null );
				message = "Invalid PortId : " + PortId + " specified for Transaction Server." ;
				throw new JPISException( -6001, message ) ;
			}
			// check if cabinet name is valid
			if( cabinetName == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001, 
										 "GetVolumeAttributes_MT",
										 "Invalid cabinet name specified.", false, null );
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message ) ;
			}
			// The cabinet name is recorded as soon as it is known to be non-null. This happens
			// before the remaining checks, so it is set even when a later check rejects the call.
			JPISCabinetName.setCabinetName( cabinetName );
			
			// check if VolumeId is valid
			if( VolumeId <= 0 )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid VolumeId specified.",
										 false,
										 null );
				message = "Invalid VolumeId : " + VolumeId + " specified." ;
				throw new JPISException( -6001, message ) ;
			}
			// check if HomeSite is valid
			if( HomeSite == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT", 
										 "Invalid Output Parameter For HomeSite:NULL specified.",
										 false, null );
				// HomeSite is null on this path, so the message always reads "null" for it. The
				// same holds for the other output-holder checks below.
				message = "GetVolumeAttributes_MT : Invalid HomeSite : " + HomeSite + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if SiteName is valid
			if( SiteName == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For SiteName:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid SiteName : " + SiteName + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if VolumeName is valid
			if( VolumeName == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For VolumeName:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid VolumeName : " + VolumeName + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if VolBlockSize is valid
			if( VolBlockSize == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001, 
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For VolBlockSizee:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid VolBlockSize : " + VolBlockSize + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if RepType is valid
			if( RepType == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT", 
										 "Invalid Output Parameter For RepType:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid RepType : " + RepType + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if DefVolumePath is valid
			if( DefVolumePath == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For DefVolumePath:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid DefVolumePath : " + DefVolumePath + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if VolEncrFlag is valid
			if( VolEncrFlag == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For VolEncrFlag:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid VolEncrFlag : " + VolEncrFlag + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if EncrKey is valid
			if( EncrKey == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For EncrKey:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid EncrKey : " + EncrKey + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if EncrServiceClass is valid
			if( EncrServiceClass == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For EncrServiceClass:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid EncrServiceClass : " + EncrServiceClass + " specified.";
				throw new JPISException( -6001, message );
			}
		
			// connect to the given server		
			if( CImageServer.IsJNDI )
			{
				try
				{
					// create and connect for a new Jts connection.
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, 
											     CImageServer.ISJndiContextFactory,
											     CImageServer.ISLookupBean, 
											     CImageServer.ISUrlPackagePrefix,
											     CImageServer.ISPartitionName );
					// The flag is set only after the connect succeeded. A failed connect therefore
					// leaves nothing for this method to close.
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					// The server object is dropped on a failed connect because there is no usable
					// connection behind it.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, 
											 JtsCode,
											 "GetVolumeAttributes_MT/NGOConnectToServer",
											 JtsExcep.errorMsg,
											 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException( JtsCode, message );
				}
			}
			else if( JtsCon == null )
			{
				try
				{
					// create and connect for a new Jts connection.
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					// The third argument is passed as 0 on every call here.
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, 
											 JtsCode, 
											 "GetVolumeAttributes_MT/NGOConnectToServer",
											 JtsExcep.errorMsg,
											 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException( JtsCode, message );
				}
			}
			else	// jtscon is not null
			{
				// create an instance of JtsImgSrvr on the socket specified
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
			}
			// get the volume attributes
			try
			{
				// All the output holders except SQLStat and PasswordAlgorithm were checked for
				// null above. The server fills them in place.
				JtsIsrvr.NGOISGetVolumeAttributes(	cabinetName, VolumeId,
													HomeSite, SiteName, VolumeName,
													VolBlockSize, RepType, DefVolumePath,
													SQLStat, VolEncrFlag, PasswordAlgorithm,
													EncrKey, EncrServiceClass );
					
				// A server-side failure can come back as a status value rather than an exception,
				// so the status must be checked here as well.
				if( SQLStat.value != 0 )	
				{
					// Error from Transaction Server.
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT( 2, 
											 SQLStat.value,
											 "GetVolumeAttributes_MT/NGOISGetVolumeAttributes",
											SQLStat.errorMsg,
											false, null );				
					message = SQLStat.errorMsg;
					throw new JPISException( SQLStat.value, message );
				}
			}
			// Error from Transaction Server.
			catch( JtsException Excep )
			{
				// An owned connection is closed before the error is rethrown, so a failed request
				// does not leave the socket open.
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				
				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5,
										 JtsCode,
										 "GetVolumeAttributes_MT/NGOISGetVolumeAttributes",
										 message,
										 false, null, Excep );
				throw new JPISException( JtsCode, message );
			}
			// if call was successful close this connection
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		}
		// handle all other exceptions and errors here
		catch( Exception e )
		{
			// Any exception not handled above is reported under the generic code -1000, with its
			// message prefixed by the method name.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000,
									 JtsCode,
									 "GetVolumeAttributes_MT/Exception", 
									 e.getMessage(), false, null, e );
			message = "GetVolumeAttributes_MT/Exception : " + e.getMessage();
			// Cleanup of an owned connection is repeated here because control can arrive from any
			// point inside the try block.
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, message );
		}
		catch( Error er )
		{
			// Errors such as out-of-memory are also converted into a JPISException with code
			// -1000, so callers only ever see that one exception type.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, 
									 JtsCode,
									 "GetVolumeAttributes_MT/Error",
									 er.getMessage(), false, null, er );
			message = "GetVolumeAttributes_MT/Error : " + er.getMessage();
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, message );
		}
	}
	
	/**
	 * Fetches volume details for the specified volume for a particular cabinet in Transaction Server.
	 *	
	 *	@param JtsCon Java socket handle.
	 *	@param JtsAddress Address of Transaction Server.
	 *	@param PortId Port No. of Transaction Server.
	 *	@param cabinetName Identifier for the cabinet.
	 *	@param VolumeId Identifier for the volume.
	 *	@param HomeSite site id where the volume resides.
	 *	@param SiteName name of the site. 
	 *	@param VolumeName name of the volume.
	 *	@param VolBlockSize Block Size of the volume.
	 *	@param RepType type of the volume.
	 *	@param DefVolumePath default path of the volume.
	 *	@param VolEncrFlag encryption flag of the volume.
	 *	@param PasswordAlgorithm algorithm used for the encryption.
	 *	@param EncrKey encryption key of the volume.
	 * 
	 * @throws JPISException on any failure.
	 */
	public static void GetVolumeAttributes_MT( JtsConnection JtsCon,
												String JtsAddress,
												short PortId,
												String cabinetName,
												short VolumeId,
												JPDBShort HomeSite,
												JPDBString SiteName,
												JPDBString VolumeName,
												JPDBShort VolBlockSize,
												JPDBChar RepType,
												JPDBString DefVolumePath,
												JPDBChar VolEncrFlag,
												JPDBString PasswordAlgorithm,
												JPDBString EncrKey ) throws JPISException
	{
		JPDBInteger		SQLStat = new JPDBInteger();
		JtsImgSrvr		JtsIsrvr = null;
		// True only when this method opened the connection, so it alone decides whether the
		// connection is closed here. A caller-supplied JtsCon is left open.
		boolean			JtsCloseConFlag = false;
		String 			message = null;
		// 	get the encoding
		String ISEncoding = CImageServer.ISEncoding;
		
		try
		{
			// check whether either socket handle is present or address (IP) and port of TS is present
			if( JtsCon == null && JtsAddress == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3, 
										 -6001, 
										 "GetVolumeAttributes_MT", 
										 "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", 
										 false, null );
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ;
				throw new JPISException( -6001, message ) ;
			}
			if( PortId < 0 || PortId > 65535 )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3, 
										 -6001, 
										 "GetVolumeAttributes_MT",
										 "Invalid PortId specified for Transaction Server.", false,
										 null );
				message = "Invalid PortId : " + PortId + " specified for Transaction Server." ;
				throw new JPISException( -6001, message ) ;
			}
			// check if cabinet name is valid
			if( cabinetName == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001, 
										 "GetVolumeAttributes_MT",
										 "Invalid cabinet name specified.", false, null );
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message ) ;
			}
			// The cabinet name is recorded before the remaining argument checks run.
			JPISCabinetName.setCabinetName( cabinetName );
			
			// check if VolumeId is valid
			if( VolumeId <= 0 )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid VolumeId specified.",
										 false,
										 null );
				message = "Invalid VolumeId : " + VolumeId + " specified." ;
				throw new JPISException( -6001, message ) ;
			}
			// check if HomeSite is valid
			if( HomeSite == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT", 
										 "Invalid Output Parameter For HomeSite:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid HomeSite : " + HomeSite + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if SiteName is valid
			if( SiteName == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For SiteName:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid SiteName : " + SiteName + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if VolumeName is valid
			if( VolumeName == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For VolumeName:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid VolumeName : " + VolumeName + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if VolBlockSize is valid
			if( VolBlockSize == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001, 
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For VolBlockSizee:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid VolBlockSize : " + VolBlockSize + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if RepType is valid
			if( RepType == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT", 
										 "Invalid Output Parameter For RepType:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid RepType : " + RepType + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if DefVolumePath is valid
			if( DefVolumePath == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For DefVolumePath:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid DefVolumePath : " + DefVolumePath + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if VolEncrFlag is valid
			if( VolEncrFlag == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For VolEncrFlag:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid VolEncrFlag : " + VolEncrFlag + " specified.";
				throw new JPISException( -6001, message );
			}
			// check if EncrKey is valid
			if( EncrKey == null )
			{
				// Invalid parameter specified
				CPISGeneral.ErrorLog_MT( 3,
										 -6001,
										 "GetVolumeAttributes_MT",
										 "Invalid Output Parameter For EncrKey:NULL specified.",
										 false, null );
				message = "GetVolumeAttributes_MT : Invalid EncrKey : " + EncrKey + " specified.";
				throw new JPISException( -6001, message );
			}
		
			// connect to the given server		
			if( CImageServer.IsJNDI )
			{
				try
				{
					// create and connect for a new Jts connection.
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, 
											     CImageServer.ISJndiContextFactory,
											     CImageServer.ISLookupBean, 
											     CImageServer.ISUrlPackagePrefix,
											     CImageServer.ISPartitionName );
					// The flag is set only after a successful connect, so a failed connect is
					// never closed here.
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, 
											 JtsCode,
											 "GetVolumeAttributes_MT/NGOConnectToServer",
											 JtsExcep.errorMsg,
											 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException( JtsCode, message );
				}
			}
			else if( JtsCon == null )
			{
				try
				{
					// create and connect for a new Jts connection.
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					// A new connection to JtsAddress:PortId is owned by this method and closed on
					// every exit path below.
					JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
					JtsCloseConFlag = true;
				}
				catch( JtsException JtsExcep )
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, 
											 JtsCode, 
											 "GetVolumeAttributes_MT/NGOConnectToServer",
											 JtsExcep.errorMsg,
											 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException( JtsCode, message );
				}
			}
			else	// jtscon is not null
			{
				// create an instance of JtsImgSrvr on the socket specified
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
			}
			// get the volume attributes
			try
			{
				// This call passes no EncrServiceClass. That is the only difference from the
				// overload above.
				JtsIsrvr.NGOISGetVolumeAttributes(	cabinetName, VolumeId,
													HomeSite, SiteName, VolumeName,
													VolBlockSize, RepType, DefVolumePath,
													SQLStat, VolEncrFlag, PasswordAlgorithm,
													EncrKey );
					
				// A nonzero status from the server is treated as failure even when no exception
				// was raised.
				if( SQLStat.value != 0 )	
				{
					// Error from Transaction Server.
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT( 2, 
											 SQLStat.value,
											 "GetVolumeAttributes_MT/NGOISGetVolumeAttributes",
											SQLStat.errorMsg,
											false, null );				
					message = SQLStat.errorMsg;
					throw new JPISException( SQLStat.value, message );
				}
			}
			// Error from Transaction Server.
			catch( JtsException Excep )
			{
				// An owned connection is released before the server error is rethrown.
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				
				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT( 5,
										 JtsCode,
										 "GetVolumeAttributes_MT/NGOISGetVolumeAttributes",
										 message,
										 false, null, Excep );
				throw new JPISException( JtsCode, message );
			}
			// if call was successful close this connection
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		}
		// handle all other exceptions and errors here
		catch( Exception e )
		{
			// Anything unexpected is reported with code -1000, and the method name is prepended to
			// the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000,
									 JtsCode,
									 "GetVolumeAttributes_MT/Exception", 
									 e.getMessage(), false, null, e );
			message = "GetVolumeAttributes_MT/Exception : " + e.getMessage();
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, message );
		}
		catch( Error er )
		{
			// Errors are converted as well, so callers only ever receive a JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, 
									 JtsCode,
									 "GetVolumeAttributes_MT/Error",
									 er.getMessage(), false, null, er );
			message = "GetVolumeAttributes_MT/Error : " + er.getMessage();
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, message );
		}
	}
}
