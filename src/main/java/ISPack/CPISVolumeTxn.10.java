package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;

/**
 * Static wrappers that check their arguments, get a JtsImgSrvr, run one volume lock or unlock call
 * on the transaction server, and report every failure as a JPISException after logging it through
 * CPISGeneral.ErrorLog_MT.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
    
	/**
	 * Locks one volume block (SiteId, VolumeId, VolBlockId) in the cabinet for UserId and ProcId.
	 * LockBy and ForProcId receive what the server returns for the lock holder, and oSQLStat
	 * receives its status. The method returns normally only when that status is 0.
	 */
	public static void LockObject_MT(JtsConnection JtsCon,
			                  String JtsAddress,
				              short PortId,
				              String CabinetName,
				              short  SiteId,
			                  short VolumeId,
			                  int VolBlockId,
			                  int UserId,
			                  short ProcId,
			                  JPDBInteger LockBy, 
			                  JPDBShort ForProcId,
			                  JPDBInteger oSQLStat)
					   throws JPISException
	{
		JtsImgSrvr  JtsIsrvr         = null;
		// True only after this method has opened its own connection. Every close below depends on
		// it, so a connection passed in by the caller is never closed here.
		boolean     JtsCloseConFlag  = false;
		// The encoding is read once from CImageServer at entry, so every server object made in
		// this call uses the same value.
		String      ISEncoding       =  CImageServer.ISEncoding;
		String      message          = null;
		
		try
		{
			/* VALIDATIONS */
			
			/* VALIDATE CONNECTION PARAMETERS */
			if ((JtsCon == null) && (JtsAddress == null))
			{
				// Only one way to connect is required: either JtsCon or JtsAddress may be null,
				// but not both.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
										false,
										null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE PORT ID */
			if ((PortId < 0) || (PortId > 65535)) 
			{
				// PortId is a short, so only negative values fail this check. 0 through 32767
				// pass, including 0.
				CPISGeneral.ErrorLog_MT(3,
		                -6001,
		                "LockObject_MT",
		                "Invalid PortId specified for Transaction Server.",
						false,
						null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE CABINET NAME */
			if (CabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid cabinet name specified.",
										false,
										null);
				// Concatenating null gives the text "null", so this message reads "Invalid Cabinet
				// Name : null specified.". An empty cabinet name passes this check.
				message = "Invalid Cabinet Name : "+CabinetName+" specified.";
				throw new JPISException(-6001,message);
			}
			
			
			/* VALIDATE SITE ID */
			if (SiteId <= 0)
			{
				// SiteId and VolumeId must be at least 1.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid SiteId specified.",
										false,
										null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE VOLUME ID */
			if (VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid VolumeId specified.",
										false,
										null);
				message = "Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE VOLUME BLOCK ID */
			if (VolBlockId < 0)
			{
				// The block id may be 0. Only negative values are rejected.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid Volume BlockId specified.",
										false,
										null);
				message = "Invalid Volume BlockId : "+VolBlockId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE PROCESS ID */
			if ((ProcId < 1) || (ProcId > 3))
			{
				// ProcId must be 1, 2 or 3. UserId is not checked and is passed through as given.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid Process Id specified.",
										false,
										null);
				message = "Invalid Process Id : "+ProcId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE OUTPUT PARAMETER (NON NULL) */
			if (oSQLStat == null)
			{
				// The status holder must exist before any server call, because its value is read
				// right after the call.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid Output Parameter For oSQLStat:NULL specified.",
										false,
										null);
				message = "Invalid Output Parameter For oSQLStat : "+oSQLStat+" specified.";
				throw new JPISException(-6001,message);
			}
			
			if (LockBy == null)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid Output Parameter For LockBy:NULL specified.",
										false,
										null);
				message = "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
				throw new JPISException(-6001,message);
			}
			
			if (ForProcId == null)
			{
				// ForProcId must be non-null because the lock call writes a process id into it.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "LockObject_MT",
						                "Invalid Output Parameter For ForProcId:NULL specified.",
										false,
										null);
				message = "Invalid Output Parameter For ForProcId: "+ForProcId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* END OF VALIDATIONS */            
			        
        	/* Connect To Image Server */
			if (CImageServer.IsJNDI == true)
			{
				// JNDI mode comes first. When CImageServer.IsJNDI is set, JtsCon, JtsAddress and
				// PortId are ignored, although validation still requires JtsCon or JtsAddress to
				// be non-null.
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,                    
							                    CImageServer.ISJndiContextFactory,
							                    CImageServer.ISLookupBean,
							                    CImageServer.ISUrlPackagePrefix,                    
							                    CImageServer.ISPartitionName);
					// The flag is set only after the connect call returns. If the connect throws,
					// the flag stays false and no close is tried on a connection that never
					// opened.
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					// Reset to null so nothing later can use a half-built server object.
					JtsIsrvr = null;
					int JtsCode= JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							                JtsCode,
							                "LockObject_MT",
											JtsExcep.errorMsg,
											false,
											null,
											JtsExcep);
					
					message=JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if (JtsCon == null)
			{
				// Opens a socket connection only when no connection was passed in. JtsAddress is
				// non-null here because of the first validation check.
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode= JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							                JtsCode,
							                "LockObject_MT",
							                JtsExcep.errorMsg,
							                false,
							                null,
							                JtsExcep);
					message=JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			
			// If the caller passed JtsCon, it is wrapped and the flag stays false, so the
			// connection stays open for the caller. When both JtsCon and JtsAddress are given,
			// JtsCon wins and JtsAddress and PortId are not used.
			try
			{
				// LockBy, ForProcId and oSQLStat are output holders that this call fills in. That
				// is why each one is checked for null above.
				JtsIsrvr.NGOISLockObject(CabinetName, SiteId,VolumeId,VolBlockId,UserId,ProcId,LockBy,ForProcId,oSQLStat);
                
				// A non-zero oSQLStat.value means the server refused the request. That value
				// becomes the exception code and oSQLStat.errorMsg becomes the message, so callers
				// see the server's own status.
				if (oSQLStat.value != 0) 
				{
					CPISGeneral.ErrorLog_MT(2,
							                oSQLStat.value,
							                "LockObject_MT/NGOISLockObject",
							                oSQLStat.errorMsg,
							                false,
							                null);
					message=oSQLStat.errorMsg;
					// Close the connection this method opened before throwing, because the throw
					// skips the normal close at the end of the block.
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode= Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode, 
										"LockObject_MT/NGOISLockObject",
										Excep.errorMsg,
										false,
										null,
										Excep);
				message=Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// On success this is the only close. It runs only for a connection this method opened.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Last resort for any other Exception. It is reported with the fixed code -1000, and
			// the message is prefixed with the method name, for example "LockObject_MT/Exception :
			// " followed by getMessage().
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
					                JtsCode,
					                "LockObject_MT/Exception",
					                e.getMessage(),
									false,
									null,
									e);
			message="LockObject_MT/Exception : "+e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch (Error er)
		{
			// Errors are also caught and turned into JPISException -1000, so callers get a
			// JPISException even for JVM errors. If getMessage() is null, the message ends in
			// "null".
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
					                JtsCode,
					                "LockObject_MT/Error",
					                er.getMessage(),
					                false,
					                null,
					                er);
			message="LockObject_MT/Error : "+er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	/**
	 * Unlocks one volume block. It uses the same validation and connection rules as LockObject_MT,
	 * but without user or process arguments.
	 */
	public static void UNLockObject_MT(JtsConnection JtsCon,
			                  String JtsAddress,
				              short PortId,
				              String CabinetName,
				              short  SiteId,
			                  short VolumeId,
			                  int VolBlockId,
			                  JPDBInteger oSQLStat)
					   throws JPISException
	{
		JtsImgSrvr  JtsIsrvr         = null;
		boolean     JtsCloseConFlag  = false;
		String      ISEncoding       =  CImageServer.ISEncoding;
		String      message          = null;
		
		try
		{
			/* VALIDATIONS */
			
			/* VALIDATE CONNECTION PARAMETERS */
			if ((JtsCon == null) && (JtsAddress == null))
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
										false,
										null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE PORT ID */
			if ((PortId < 0) || (PortId > 65535)) 
			{
				CPISGeneral.ErrorLog_MT(3,
		                -6001,
		                "UNLockObject_MT",
		                "Invalid PortId specified for Transaction Server.",
						false,
						null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE CABINET NAME */
			if (CabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid cabinet name specified.",
										false,
										null);
				message = "Invalid Cabinet Name : "+CabinetName+" specified.";
				throw new JPISException(-6001,message);
			}
			
			
			/* VALIDATE SITE ID */
			if (SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid SiteId specified.",
										false,
										null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE VOLUME ID */
			if (VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid VolumeId specified.",
										false,
										null);
				message = "Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* VALIDATE VOLUME BLOCK ID */
			if (VolBlockId < 0)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid Volume BlockId specified.",
										false,
										null);
				message = "Invalid Volume BlockId : "+VolBlockId+" specified.";
				throw new JPISException(-6001,message);
			}
			
		
			/* VALIDATE OUTPUT PARAMETER (NON NULL) */
			if (oSQLStat == null)
			{
				// oSQLStat is the only output of the unlock. The server call writes into it, and
				// its value decides between success and exception.
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid Output Parameter For oSQLStat:NULL specified.",
										false,
										null);
				message = "Invalid Output Parameter For oSQLStat : "+oSQLStat+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* END OF VALIDATIONS */            
			        
        	/* Connect To Image Server */
			if (CImageServer.IsJNDI == true)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,                    
							                    CImageServer.ISJndiContextFactory,
							                    CImageServer.ISLookupBean,
							                    CImageServer.ISUrlPackagePrefix,                    
							                    CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode= JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							                JtsCode,
							                "UNLockObject_MT",
											JtsExcep.errorMsg,
											false,
											null,
											JtsExcep);
					
					message=JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if (JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode= JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
							                JtsCode,
							                "UNLockObject_MT",
							                JtsExcep.errorMsg,
							                false,
							                null,
							                JtsExcep);
					message=JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			
			try
			{
				// Only oSQLStat is written by this call. A status of 0 means the unlock succeeded.
				JtsIsrvr.NGOISUNLockObject(CabinetName,SiteId,VolumeId,VolBlockId,oSQLStat);
                
				if (oSQLStat.value != 0) 
				{
					CPISGeneral.ErrorLog_MT(2,
							                oSQLStat.value,
							                "UNLockObject_MT/NGOISUNLockObject",
							                oSQLStat.errorMsg,
							                false,
							                null);
					message=oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode= Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode, 
										"UNLockObject_MT/NGOISUNLockObject",
										Excep.errorMsg,
										false,
										null,
										Excep);
				message=Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// The normal close for a connection this method opened. A caller's JtsCon stays open.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
					                JtsCode,
					                "UNLockObject_MT/Exception",
					                e.getMessage(),
									false,
									null,
									e);
			message="UNLockObject_MT/Exception : "+e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch (Error er)
		{
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
					                JtsCode,
					                "UNLockObject_MT/Error",
					                er.getMessage(),
					                false,
					                null,
					                er);
			message="UNLockObject_MT/Error : "+er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
	
	/**
	 * Same as the unlock above, but ReplicaSiteId is passed to the server. The server call takes
	 * six arguments instead of five.
	 */
	public static void UNLockObject_MT(JtsConnection JtsCon,
            String JtsAddress,
            short PortId,
            String CabinetName,
            short  SiteId,
        short VolumeId,
        int VolBlockId,
        short ReplicaSiteId,
        JPDBInteger oSQLStat)
		throws JPISException
	{
		JtsImgSrvr  JtsIsrvr         = null;
		boolean     JtsCloseConFlag  = false;
		String      ISEncoding       =  CImageServer.ISEncoding;
		String      message          = null;
		
		try
		{
			/* VALIDATIONS */
			
			/* VALIDATE CONNECTION PARAMETERS */
			if ((JtsCon == null) && (JtsAddress == null))
			{
			CPISGeneral.ErrorLog_MT(3,
						        -6001,
						        "UNLockObject_MT",
						        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false,
								null);
			message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);
			}
			
			/* VALIDATE PORT ID */
			if ((PortId < 0) || (PortId > 65535)) 
			{
			CPISGeneral.ErrorLog_MT(3,
		        -6001,
		        "UNLockObject_MT",
		        "Invalid PortId specified for Transaction Server.",
				false,
				null);
			message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
			throw new JPISException(-6001,message);
			}
			
			/* VALIDATE CABINET NAME */
			if (CabinetName == null)
			{
			CPISGeneral.ErrorLog_MT(3,
				                -6001,
				                "UNLockObject_MT",
				                "Invalid cabinet name specified.",
								false,
								null);
			message = "Invalid Cabinet Name : "+CabinetName+" specified.";
			throw new JPISException(-6001,message);
			}
			
			
			/* VALIDATE SITE ID */
			if (SiteId <= 0)
			{
			CPISGeneral.ErrorLog_MT(3,
				                -6001,
				                "UNLockObject_MT",
				                "Invalid SiteId specified.",
								false,
								null);
			message = "Invalid SiteId : "+SiteId+" specified.";
			throw new JPISException(-6001,message);
			}
			
			/* VALIDATE VOLUME ID */
			if (VolumeId <= 0)
			{
			CPISGeneral.ErrorLog_MT(3,
				                -6001,
				                "UNLockObject_MT",
				                "Invalid VolumeId specified.",
								false,
								null);
			message = "Invalid VolumeId : "+VolumeId+" specified.";
			throw new JPISException(-6001,message);
			}
			
			/* VALIDATE VOLUME BLOCK ID */
			if (VolBlockId < 0)
			{
			CPISGeneral.ErrorLog_MT(3,
				                -6001,
				                "UNLockObject_MT",
				                "Invalid Volume BlockId specified.",
								false,
								null);
			message = "Invalid Volume BlockId : "+VolBlockId+" specified.";
			throw new JPISException(-6001,message);
			}
			
		
			/* VALIDATE OUTPUT PARAMETER (NON NULL) */
			if (oSQLStat == null)
			{
				CPISGeneral.ErrorLog_MT(3,
						                -6001,
						                "UNLockObject_MT",
						                "Invalid Output Parameter For oSQLStat:NULL specified.",
										false,
										null);
				message = "Invalid Output Parameter For oSQLStat : "+oSQLStat+" specified.";
				throw new JPISException(-6001,message);
			}
			
			/* END OF VALIDATIONS */            
			        
        	/* Connect To Image Server */
			if (CImageServer.IsJNDI == true)
			{
					try
					{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
						
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,                    
							                    CImageServer.ISJndiContextFactory,
							                    CImageServer.ISLookupBean,
							                    CImageServer.ISUrlPackagePrefix,                    
							                    CImageServer.ISPartitionName);
		JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode= JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
						        JtsCode,
						        "UNLockObject_MT",
								JtsExcep.errorMsg,
								false,
								null,
								JtsExcep);
		
						message=JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
			}
			else if (JtsCon == null)
			{
					try
					{
					// This branch is reached only when JNDI is off and no connection was passed
					// in, so JtsAddress is non-null.
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode= JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
						                JtsCode,
						                "UNLockObject_MT",
						                JtsExcep.errorMsg,
						                false,
						                null,
						                JtsExcep);
						message=JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
			}
			else
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			
			try
			{
					// ReplicaSiteId is not validated. Any short value, including 0 or a negative
					// one, reaches the server unchanged.
					JtsIsrvr.NGOISUNLockObject(CabinetName,SiteId,VolumeId,VolBlockId,ReplicaSiteId,oSQLStat);
                
					if (oSQLStat.value != 0) 
					{
							CPISGeneral.ErrorLog_MT(2,
							                oSQLStat.value,
							                "UNLockObject_MT/NGOISUNLockObject",
							                oSQLStat.errorMsg,
							                false,
							                null);
							message=oSQLStat.errorMsg;
						if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
			}
			catch (JtsException Excep)
			{
					int JtsCode= Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
								JtsCode, 
								"UNLockObject_MT/NGOISUNLockObject",
								Excep.errorMsg,
								false,
								null,
								Excep);
					message=Excep.errorMsg;
					if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
			}
			// Closes only a connection opened in this method. A caller's JtsCon is left open.
			if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
					                JtsCode,
					                "UNLockObject_MT/Exception",
					                e.getMessage(),
									false,
									null,
									e);
			message="UNLockObject_MT/Exception : "+e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch (Error er)
		{
			int JtsCode=-1000;
			
			CPISGeneral.ErrorLog_MT(-1000,
					                JtsCode,
					                "UNLockObject_MT/Error",
					                er.getMessage(),
					                false,
					                null,
					                er);
			message="UNLockObject_MT/Error : "+er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

}
