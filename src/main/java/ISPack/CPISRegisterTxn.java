/*
 * Registers storage-manager sites with the image server's site registry, changes a registered
 * site's address, port, name and credentials, binds the client to a preferred site's storage
 * manager, and runs web-process requests for a site. Each operation checks its arguments, opens a
 * storage-manager connection where the site type needs one, and makes one or more
 * transaction-server calls whose outcome comes back in a JPDBInteger status. The protected methods
 * use the shared CImageServer.JtsIsrvr connection and the shared CImageServer.oExcep for errors.
 * The public _MT methods build a JtsImgSrvr per call and throw a new JPISException carrying a code
 * and message. The RegisterSite forms remove the database row again when the storage-side
 * registration fails, so the two stores do not disagree about the site.
 */
package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.util.Vector;

/**
 * Because the class implements JPISErrors and JPISConstants, any constants those interfaces
 * declare can be used here without qualification. The class holds no state of its own, and every
 * method is static, so all shared state lives in CImageServer and JPISCabinetName.
 */
public class CPISRegisterTxn implements JPISErrors,JPISConstants
{
	/**
	 * Registers a site first in the database through the shared transaction-server connection,
	 * then in the storage manager's volume table, and returns the new id in SiteId. The order
	 * matters: the database assigns the id that the storage registration needs. If the storage
	 * step throws, the row is unregistered again and the storage exception is rethrown. It needs
	 * CImageServer.JtsIsrvr to be connected already, and it opens nothing on that connection.
	 */
	protected static void RegisterSite(String cabinetName,String SiteAddress,
											 short PortId,String SiteName,
											 JPDBShort SiteId) throws JPISException
	{
	
		// This handle to the remote storage manager lives only for this call. Once it is
		// connected, each exit path below disconnects it.
		CSMSRqstr hRemoteSMS=null;
	
		if (cabinetName == null)
		{
			// Each argument check logs code -6001 under the method name and throws the shared
			// CImageServer.oExcep instead of a new exception. A failed check therefore leaves no
			// connection to clean up.
			CPISGeneral.ErrorLog(3,-6001,
								 "RegisterSite",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		//store the cabinetName.
		JPISCabinetName.setCabinetName(cabinetName);

	
		//SiteAddress is validated to specify (49+1[TERMINATOR])bytes
	
		if (SiteAddress == null || SiteAddress.length()>49)
		{
			// The 49-character limit leaves room for the terminator noted above. An empty string
			// still passes this check.
			CPISGeneral.ErrorLog(3,-6001,
								 "RegisterSite",
								 "Invalid SiteAddress specified");
			throw CImageServer.oExcep;
		}
	
		// PortId is the storage-manager port. It is used for the remote connection and is also
		// stored in the database row and in the JPISRecoverSite below.
		if (PortId <0 || PortId >65535) {
			CPISGeneral.ErrorLog(3,-6001,
								 "RegisterSite",
								 "Invalid PortId specified");
			throw CImageServer.oExcep;
		}
	
		//SiteName is validated to specify (34+1[TERMINATOR])bytes

		if (SiteName == null || SiteName.length()>34)
		{
			// The 34-character limit works the same way as the address limit. An empty SiteName is
			// accepted.
			CPISGeneral.ErrorLog(3,-6001,"RegisterSite",
								 "Invalid SiteName specified");
			throw CImageServer.oExcep;
		}

		// SiteId is an output holder that NGOISRegisterSite fills. A null holder would leave
		// nowhere to return the new id, so it is refused before any connection is made.
		if (SiteId == null)
		{
			CPISGeneral.ErrorLog(3,-6001,
								 "RegisterSite",
								 "Invalid Output Parameter For SiteId:NULL specified");
			throw CImageServer.oExcep;
		}

		//verify the connection status of the transaction server.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			// Code -6003 marks a missing transaction-server connection. Nothing has been opened
			// yet at this point, so the method throws without any cleanup.
			CPISGeneral.ErrorLog(3,-6003,
								 "RegisterSite",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}


		JPDBInteger	oSQLStat;
	
		// The same status holder is reused by the rollback call in the catch block further down.
		oSQLStat = new JPDBInteger();

		// Connecting to the storage manager before writing to the database means that, if this
		// connect throws, no database row has been created yet.
		hRemoteSMS = new CSMSRqstr();
	
		//Connect to the remote sms with supplied ip and port address
		CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,SiteAddress,PortId);
	
		try
		{
			// Inserts the site row. On success SiteId.value holds the assigned id. oSQLStat is
			// non-zero when the server refuses the request, which is separate from the
			// JtsException thrown on transport failures.
			CImageServer.JtsIsrvr.NGOISRegisterSite(cabinetName,SiteAddress,PortId,
													SiteName,SiteId,
													oSQLStat);
		
			// A refusal carries its own status code and message. The storage connection is dropped
			// before throwing because the caller never receives the handle.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
									 "RegisterSite",oSQLStat.errorMsg);
				CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			// The catch covers client-side failures of the transaction call. The exception's code
			// and message go to the log, and the remote handle is closed.
			int JtsCode=JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
								 "RegisterSite",JtsExcep.errorMsg);
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw CImageServer.oExcep;
		}
		
		JPISRecoverSite	oSiteInfo;
	
		// Carries the id just assigned, together with copies of the address, port and name, to the
		// storage manager. It must be built only after NGOISRegisterSite has succeeded, because
		// SiteId.value is set by that call.
		oSiteInfo = new JPISRecoverSite();
		oSiteInfo.m_sSiteId = SiteId.value;
		oSiteInfo.m_strSiteAddress = new String(SiteAddress);
		oSiteInfo.m_sPortId = PortId;
		oSiteInfo.m_strSiteName = new String(SiteName);

		//Register princ site in the volume hash table
		try
		{
			// This is the second half of a write that spans two stores. If it throws, the catch
			// below deletes the database row created above so that the site is not left
			// half-registered.
			CPISIOInterface.ISRegisterSite(oSiteInfo,hRemoteSMS);
		}
		catch (JPISException ISExcep)
		{
//			Unregister from the database in case of error at client side
			try
			{
				// The compensating delete runs on the same shared connection and reuses oSQLStat.
				// If the delete itself fails, its error is thrown in place of the original storage
				// exception.
				CImageServer.JtsIsrvr.NGOISUnRegisterSite(cabinetName,SiteId.value,
														  oSQLStat);
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog(2,oSQLStat.value,
										 "RegisterSite",oSQLStat.errorMsg);
					CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
					throw CImageServer.oExcep;
				}
			}
			catch (JtsException JtsExcep)
			{
				int JtsCode=JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog(5,
									 JtsCode,"RegisterSite",JtsExcep.errorMsg);
				CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
			}

			// The storage manager's own exception is rethrown only after a successful rollback, so
			// the caller learns why the registration failed.
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw ISExcep;
		}
		// On success only the remote handle is closed. The shared transaction-server connection
		// stays open for later calls.
		CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
	}


	/**
	 * Changes a registered site's address, port and name through the shared connection. It reads
	 * the site's stored address and port with NGOISCheckSite, overlays the caller's values where
	 * they are given, and writes the result with NGOISChangeSiteProperty. An empty address or a
	 * port of zero keeps the stored value. oSiteInfo must not be null and is passed straight to
	 * the update call.
	 */
	protected static void ChangeSiteProperty(String cabinetName,String SiteAddress,
													 short PortId,String SiteName,
													 short SiteId,Vector oSiteInfo) throws JPISException
	{
		// These holders start with the caller's values. They are passed to NGOISCheckSite, which
		// puts the stored address and port in them, and the code below then resets them
		// selectively.
		JPDBString	iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort	iportId = new JPDBShort(PortId);


		CSMSRqstr hRemoteSMS=null;

		// As in RegisterSite, the cabinet name is checked first and then stored in the static
		// JPISCabinetName before any other check runs.
		if (cabinetName == null)		{
			CPISGeneral.ErrorLog(3,-6001,
								 "ChangeSiteProperty",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		//store the cabinetName.
		JPISCabinetName.setCabinetName(cabinetName);

		// A SiteId of zero passes this check; only negative ids are refused here.
		if (SiteId < 0) {
			CPISGeneral.ErrorLog(3,-6001,
								 "ChangeSiteProperty",
								 "Invalid PortId specified");
			throw CImageServer.oExcep;
		}

		if (oSiteInfo == null)
		{
			// oSiteInfo has to exist because the update call receives it as a parameter.
			CPISGeneral.ErrorLog(3,-6001,
								 "ChangeSiteProperty",
								 "Invalid Output Parameter For SiteInfo:NULL specified");
			throw CImageServer.oExcep;
		}

		//verify the connection status of the transaction server.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			// The connection-status check comes after the argument checks, so bad arguments are
			// reported even when the server is unreachable.
			CPISGeneral.ErrorLog(3,-6003,
								 "ChangeSiteProperty",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		JPDBInteger	oSQLStat = new JPDBInteger();

		// The remote connection uses SiteAddress and PortId exactly as the caller passed them,
		// before the empty-or-zero substitution further down.
		hRemoteSMS = new CSMSRqstr();

		//Connect to the remote sms with the supplied ip address
		CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,SiteAddress,PortId);

		try
		{
			// Confirms that the site exists and loads its stored address and port into
			// iSiteAddress and iportId. A non-zero status stops the method before anything is
			// changed.
			CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,
												 iSiteAddress,
												 iportId,oSQLStat);
		
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
									 "ChangeSiteProperty",oSQLStat.errorMsg);
				CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			int JtsCode=JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
								 "ChangeSiteProperty",JtsExcep.errorMsg);
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw CImageServer.oExcep;
		}


		//read the current values before applying the new ones
		String OldSiteAddress=iSiteAddress.value;
		short OldPortId=iportId.value;
	
		//newSiteAddress = *NULL* indicates no change
		if (SiteAddress != null && SiteAddress.length()>0 &&
			SiteAddress.charAt(0)!=0)
		{
			iSiteAddress.value=SiteAddress;
		}

		//newPortId = 0 means no change
		if (PortId >0 && PortId <= 65535)
		{
			// Example: PortId 0 keeps the stored port and PortId 2000 replaces it. A negative
			// value also keeps the stored port.
			iportId.value=PortId;
		}

		//Update Database information about the SMS
		try
		{
			// Writes the merged address and port together with SiteName and SiteId. SiteName gets
			// no empty-means-keep rule and is sent as given.
			CImageServer.JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,
				iportId.value,
				SiteName,
				SiteId,
				oSQLStat,oSiteInfo);
		
			// A refused update is logged under its own status. The remote handle is closed before
			// the shared exception is thrown.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
									 "ChangeSiteProperty",oSQLStat.errorMsg);
				CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			int JtsCode=JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
								 "ChangeSiteProperty",JtsExcep.errorMsg);
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw CImageServer.oExcep;
		}

		try
		{
			// The last disconnect runs only after the update has succeeded. Any exception it
			// throws reaches the caller unchanged.
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		catch (JPISException ISExcep)
		{
			throw ISExcep;
		}
	}

	/**
	 * Binds this client to a preferred site. It checks that the site is registered, loads the
	 * volume-to-site data, connects the global storage-manager handle, and records the site as the
	 * client site. An SMSIp/SMSPort pair read through CImageServer.readIniForSMS replaces the
	 * registered address only when both values are present and the port parses.
	 */
	protected static void RegisterConnection(String cabinetName,short PrefSite) throws JPISException
	{
		//validate the request parameters

	
		if (cabinetName == null)
		{
			// As in the other protected methods, validation failures log -6001 and throw the
			// shared exception. The cabinet name is stored only after it passes this check.
			CPISGeneral.ErrorLog(3,-6001,
								 "RegisterConnection",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		//store the cabinetName.
		JPISCabinetName.setCabinetName(cabinetName);


		// The preferred site id must be strictly positive; zero and negative ids are refused.
		if (PrefSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"RegisterConnection",
								 "Invalid SiteId specified");
			throw CImageServer.oExcep;
		}

		//verify the connection status of the transaction server.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			// Nothing has been connected yet, so a missing transaction connection needs no
			// cleanup.
			CPISGeneral.ErrorLog(3,-6003,
								 "RegisterConnection",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}


		// oSiteAddress and oPortId start empty and are filled by NGOISCheckSite. They give the
		// connection target whenever no configuration override applies.
		JPDBInteger oSQLStat;
		JPDBString oSiteAddress;
		JPDBShort oPortId;

	
		//Make a call to database to get the principle site info.
	
		oSQLStat = new JPDBInteger() ;
		oSiteAddress = new JPDBString();
		oPortId = new JPDBShort();

		try
		{
			//verify the supplied Site whether it is registered with IS or not.

			CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName,PrefSite,oSiteAddress,oPortId,oSQLStat);
			// A non-zero status means the preferred site was not confirmed. The method throws
			// before any volume data is loaded.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
									 "RegisterConnection",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			int JtsCode=JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
								 "RegisterConnection",JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}

	
		// NGOISGetSitesForAllVolumes fills this vector for the cabinet, and the vector is then
		// handed to PrepareSitesForVolume.
		Vector	vVolReplicas=new Vector();

		//Now fetch all the volume information and it's associated replicaset.

		try
		{
			// The status holder from the site check is reused. A non-zero status stops the method
			// before any storage connection is attempted.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
									 "RegisterConnection",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			int JtsCode=JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
								 "RegisterConnection",JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}

		//Prepare sites for the volume
		try
		{
			// A JPISException from either the preparation or the connection lands in the catch
			// below. That catch nulls CImageServer.hSMS and CImageServer.VolumeSites together.
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);

			//If an SMS IP and Port are configured for the site, connect with them;
			//otherwise connect to the registered site address.

			short port=0;

			// Both settings are looked up by site id and cabinet name. An empty string from either
			// one means no override.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",PrefSite,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",PrefSite,cabinetName);
			// BError records a port that failed to parse, so the fallback test below can treat it
			// like a missing setting.
			boolean BError = false;

			try{
				// Example: SMSPort "abc" or "70000" throws NumberFormatException, which sets
				// BError and falls back to the registered address and port. "7000" parses to 7000.
				port = Short.parseShort(tempstr2);
			}catch(NumberFormatException e){
				BError = true;
			}
			// The override is used only when both strings are non-empty and the port parsed.
			// Example: SMSIp "" with SMSPort "7000" still connects to oSiteAddress and oPortId.
			if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError){
				CPISIOInterface.ISConnectToSMS(oSiteAddress.value,oPortId.value);
			}else{
				// The chosen override endpoint is logged before connecting, so the configured
				// target appears in the log even if the connection then fails.
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":"); 
				CPISIOInterface.ISConnectToSMS(tempstr1,port);
			}
		}
		catch (JPISException excp)
		{
			// Clearing both globals puts the image server in the state that UnRegisterConnection
			// treats as already disconnected, so a failed bind does not look connected.
			CImageServer.hSMS=null;
			CImageServer.VolumeSites=null;
			throw excp;
		}
		// The client site is recorded only after the connection has succeeded. It stays unchanged
		// whenever the bind throws.
		CImageServer.oClientSite.setClientSite(PrefSite);
	}


	/**
	 * Closes the global storage-manager connection opened by RegisterConnection and resets the
	 * client site to -100. A null CImageServer.hSMS is reported with code -6017 instead of
	 * attempting a second disconnect.
	 */
	protected static void UnRegisterConnection() throws JPISException
	{
		//Extra check to verify that already disconnected or not.

		if (CImageServer.hSMS == null)
		{
			CPISGeneral.ErrorLog(3,-6017,
								 "UnRegisterConnection","Already disconnected from SMS");
			throw CImageServer.oExcep;
		}

		try
		{
			// Any failure from the disconnect is passed on unchanged.
			CPISIOInterface.ISDisconnectFromSMS();
		}
		catch (JPISException ISExcep)
		{
			throw ISExcep;
		}
		// This line runs only when the disconnect did not throw, so a failed disconnect leaves the
		// client site as it was.
		CImageServer.oClientSite.setClientSite((short)-100);	
	}
	
	/**
	 * Thread-safe form of RegisterSite. It uses its own transaction-server connection instead of
	 * the shared CImageServer.JtsIsrvr. PortId is the transaction-server port and sPortId is the
	 * storage-manager port. Every failure is thrown as a JPISException carrying a code and
	 * message.
	 */
	public static void RegisterSite_MT(JtsConnection JtsCon,
										String JtsAddress,
										short PortId,
										String cabinetName,
										String SiteAddress,
										short sPortId,
										String SiteName,
										JPDBShort SiteId) throws JPISException
	{

		// State for this call: the remote storage handle, the transaction client, and a flag that
		// is true only when this method opened the client itself and must therefore close it.
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		// The encoding is read once from CImageServer and given to every JtsImgSrvr built in this
		// call.
		String ISEncoding=CImageServer.ISEncoding;

		// Inside this try, a JPISException is rethrown as is by the first outer catch. Any other
		// exception or Error becomes a JPISException with code -1000.
		try{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				// The caller must supply either an open JtsConnection or an address to connect to.
				// With both null there is no route to the transaction server, even though only the
				// non-JNDI branch reads them.
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
											false, null);
				message="RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//cabinetName cannot be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid cabinet name specified.",
											false, null);
				message="RegisterSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}

			//SiteAddress is validated to specify (49+1[TERMINATOR])bytes

	
			if (SiteAddress == null || SiteAddress.length()>49)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid SiteAddress specified.",
											false, null);
				message="RegisterSite_MT : Invalid SiteAddress : "+SiteAddress+" specified.";
				throw new JPISException(JtsCode,message);
			}
	
			// This PortId is the transaction-server port, and it is range-checked. sPortId, the
			// storage-manager port, gets no range check in this method.
			if (PortId <0 || PortId >65535) {
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid PortId specified.",
											false, null);
				message="RegisterSite_MT : Invalid PortId : "+PortId+" specified.";
				throw new JPISException(JtsCode,message);
			}
	
			//SiteName is validated to specify (34+1[TERMINATOR])bytes

			if (SiteName == null || SiteName.length()>34)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid SiteName specified.",
											false, null);
				message="RegisterSite_MT : Invalid SiteName : "+SiteName+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (SiteId == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid Output Parameter For SiteId:NULL specified",
											false, null);
				message="RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			// One status holder serves the insert and, when needed, the rollback delete.
			JPDBInteger oSQLStat = new JPDBInteger();
			hRemoteSMS = new CSMSRqstr();
			// The storage connection opens before the transaction connection. From here on, the
			// status and transport failure paths below close the storage handle before throwing.
			CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,sPortId,false, null);

			//Find Tansaction Server Socket Handle Or Create new Transaction Server Socket

			if(CImageServer.IsJNDI){

					//Connects to Transaction JNDI Server if JNDI mode is true
					try {
						// In JNDI mode the caller's JtsConnection and address are ignored. A new
						// connection is made from CImageServer's JNDI settings, and the flag marks
						// it as owned by this call.
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
										CImageServer.ISJndiContextFactory,
										CImageServer.ISLookupBean,
										CImageServer.ISUrlPackagePrefix,
										CImageServer.ISPartitionName);
						JtsCloseConFlag=true;
					}catch(JtsException JtsExcep){
						// The client reference is dropped after a failed connect. The flag is
						// still false, so the outer handlers never try to close it.
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
						message="RegisterSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(JtsCode,message);
					}
			}else{

					if(JtsCon==null){
						// Without a caller connection, a new one is opened to JtsAddress on
						// PortId. This method owns that connection and closes it before leaving.
						try {
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
							JtsCloseConFlag=true;
						}catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
							message="RegisterSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(JtsCode,message);
						}
					}else{
						// A caller-supplied connection is only wrapped. The flag stays false, so
						// it is left open for the caller to reuse.
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
					}
			}

			//Invoke Data Manager Api using Transaction Server Socket Handle
			try
			{

				// The database row records the storage-manager port sPortId, not the transaction
				// port. SiteId.value is set when the insert succeeds.
				JtsIsrvr.NGOISRegisterSite(cabinetName,SiteAddress,sPortId,
												SiteName,SiteId,
												oSQLStat);

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "RegisterSite_MT/NGOISRegisterSite",oSQLStat.errorMsg,
										  false,null);
					message="RegisterSite_MT/NGOISRegisterSite: "+oSQLStat.errorMsg;
					// On a refused insert the owned transaction connection is closed first, then
					// the storage handle, and then the status code is thrown as the exception
					// code.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				// The transport failure's code becomes the JPISException code. The message is
				// prefixed with the method and call name so the origin is visible.
				int JtsCode = Excep.getErrorCode();
				message="RegisterSite_MT/NGOISRegisterSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOISRegisterSite",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}

			//Invoke Storage Manager Api using SMSCON Handle
			JPISRecoverSite	oSiteInfo;
		
			// The id read here was set by NGOISRegisterSite just above. The address and name are
			// copied into the record for the storage manager.
			oSiteInfo = new JPISRecoverSite();
			oSiteInfo.m_sSiteId = SiteId.value;
			oSiteInfo.m_strSiteAddress = new String(SiteAddress);
			oSiteInfo.m_sPortId = sPortId;
			oSiteInfo.m_strSiteName = new String(SiteName);

			//Register princ. site in the volume hash table
			try
			{
				// If this storage-side registration throws, the catch below undoes the database
				// insert on the same transaction client.
				CPISIOInterface.ISRegisterSite_MT(oSiteInfo,hRemoteSMS);
			}
			catch (JPISException ISExcep)
			{
				//Unregister from the database in case of error at stoarge manager level


				try
				{
					// The transaction client is still open at this point. The rollback's own
					// failure is thrown in place of the storage exception.
					JtsIsrvr.NGOISUnRegisterSite(cabinetName,SiteId.value,oSQLStat);
					if (oSQLStat.value != 0)
					{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
									 "RegisterSite_MT/NGOISUnRegisterSite",oSQLStat.errorMsg,
									  false,null);
					message="RegisterSite_MT/NGOISUnRegisterSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
					}
				}catch (JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();
					message="RegisterSite_MT/NGOISUnRegisterSite: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOISUnRegisterSite",
										message,false,null,Excep);
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(JtsCode,message);
				}
				// After a successful rollback both connections are closed, and the storage
				// manager's exception is rethrown unchanged.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				throw ISExcep;
			}
			// On success, the owned transaction connection and the storage handle are both
			// released.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
		}catch(JPISException ISExcep){
			// Rethrowing here, before the generic handler, keeps the specific codes set above from
			// being replaced by -1000.
			throw ISExcep;
		}catch(Exception e){
			// Any other exception, runtime ones included, is logged and rethrown as code -1000
			// with its message. An owned transaction connection is closed first.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"RegisterSite_MT/Exception",e.getMessage(),
				false,null,e);
			message="RegisterSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			// Errors are caught as well, so callers see every failure from this method as a
			// JPISException.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"RegisterSite_MT/Error",er.getMessage(),
				false,null,er);
			message="RegisterSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	// Overloaded for access key and secret key
	public static void RegisterSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,
										String SiteAddress,short sPortId,String SiteName,JPDBShort SiteId,short SMSType,
										String strAccessKey,String strSecretKey) throws JPISException
	{
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;
		
		// Each credential is added only when it is non-blank. Example: access key "ak" and secret
		// "sk" give "<UserName>ak</UserName><Password>sk</Password>", a blank secret gives only
		// the UserName element, and two blank values give "".
		StringBuilder smsTypeInputXML = new StringBuilder();
		
		if(strAccessKey != null && !strAccessKey.trim().isEmpty())
			smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
		if(strSecretKey != null && !strSecretKey.trim().isEmpty())
			smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
		
		// All validation, connection handling and rollback happen in the SMSTypeXML overload.
		RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress, 
				 sPortId, SiteName, SiteId,SMSType, smsTypeInputXML.toString());
	}
	
	// Overloaded for user name, password and namespace
	public static void RegisterSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,
										String SiteAddress,short sPortId,String SiteName,JPDBShort SiteId,short SMSType,
										String strUserName,String strUserPassword,String strNameSpace) throws JPISException
	{
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;
		
		
		// This form follows the first RegisterSite_MT but depends on SMSType. The credentials and
		// namespace are passed to the database call rather than to the storage manager.
		try{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
											false, null);
				message="RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//cabinetName cannot be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid cabinet name specified.",
											false, null);
				message="RegisterSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}

			//SiteAddress is validated to specify (49+1[TERMINATOR])bytes
			if(SMSType==1){
				// The address is checked only for SMSType 1. For other types any SiteAddress
				// passes, including null, and it goes to the database as given.
				if (SiteAddress == null || SiteAddress.length()>49)
				{
					int JtsCode=-6001;
					CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
												"Invalid SiteAddress specified.",
												false, null);
					message="RegisterSite_MT : Invalid SiteAddress : "+SiteAddress+" specified.";
					throw new JPISException(JtsCode,message);
				}
			}
			if(SMSType==1){
				// The transaction-port range check is also limited to SMSType 1.
				if (PortId <0 || PortId >65535) {
					int JtsCode=-6001;
					CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
												"Invalid PortId specified.",
												false, null);
					message="RegisterSite_MT : Invalid PortId : "+PortId+" specified.";
					throw new JPISException(JtsCode,message);
				}
			}
	
			//SiteName is validated to specify (34+1[TERMINATOR])bytes

			if (SiteName == null || SiteName.length()>34)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid SiteName specified.",
											false, null);
				message="RegisterSite_MT : Invalid SiteName : "+SiteName+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (SiteId == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
											"Invalid Output Parameter For SiteId:NULL specified",
											false, null);
				message="RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			JPDBInteger oSQLStat = new JPDBInteger();
			// Only SMSType 1 opens a direct storage-manager connection. For other types hRemoteSMS
			// stays null, and each disconnect below is guarded by the same SMSType test or sits
			// inside the type-1 block.
			if(SMSType==1)
			{
				hRemoteSMS = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,sPortId,false, null);
			}
			//Find Tansaction Server Socket Handle Or Create new Transaction Server Socket

			if(CImageServer.IsJNDI){

					//Connects to Transaction JNDI Server if JNDI mode is true
					try {
						// Connection selection matches the first RegisterSite_MT: JNDI settings
						// first, then the caller's handle, otherwise a new connection owned by
						// this call.
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
										CImageServer.ISJndiContextFactory,
										CImageServer.ISLookupBean,
										CImageServer.ISUrlPackagePrefix,
										CImageServer.ISPartitionName);
						JtsCloseConFlag=true;
					}catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
						message="RegisterSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						// The storage handle exists only for type 1, so the disconnect is skipped
						// for other types.
						if(SMSType==1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(JtsCode,message);
					}
			}else{

					if(JtsCon==null){
						try {
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
							JtsCloseConFlag=true;
						}catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
							message="RegisterSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							if(SMSType==1)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(JtsCode,message);
						}
					}else{
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
					}
			}

			//Invoke Data Manager Api using Transaction Server Socket Handle
			try
			{

				// SMSType, user name, password and namespace go to the database call. This method
				// does not use them in any other way.
				JtsIsrvr.NGOISRegisterSite(cabinetName,SiteAddress,sPortId,
												SiteName,SiteId,
												oSQLStat,SMSType,strUserName,strUserPassword,strNameSpace);

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "RegisterSite_MT/NGOISRegisterSite",oSQLStat.errorMsg,
										  false,null);
					message="RegisterSite_MT/NGOISRegisterSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					// Closing order on a refused insert: the owned transaction connection first,
					// then the storage handle when the type has one.
					if(SMSType==1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="RegisterSite_MT/NGOISRegisterSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOISRegisterSite",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(SMSType==1)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// Storage-side registration, and the rollback that protects it, apply only to SMSType
			// 1. Other types are complete once the database insert succeeds.
			if(SMSType==1)
			{
				JPISRecoverSite	oSiteInfo;
				oSiteInfo = new JPISRecoverSite();
				oSiteInfo.m_sSiteId = SiteId.value;
				oSiteInfo.m_strSiteAddress = new String(SiteAddress);
				oSiteInfo.m_sPortId = sPortId;
				oSiteInfo.m_strSiteName = new String(SiteName);

				//Register princ. site in the volume hash table
				try
				{
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo,hRemoteSMS);
				}
				catch (JPISException ISExcep)
				{
					//Unregister from the database in case of error at stoarge manager level


					try
					{
						// The rollback uses the transaction client that is still open. Its own
						// failure replaces the storage exception.
						JtsIsrvr.NGOISUnRegisterSite(cabinetName,SiteId.value,oSQLStat);
						if (oSQLStat.value != 0)
						{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "RegisterSite_MT/NGOISUnRegisterSite",oSQLStat.errorMsg,
										  false,null);
						message="RegisterSite_MT/NGOISUnRegisterSite: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(oSQLStat.value,message);
						}
					}catch (JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
						message="RegisterSite_MT/NGOISUnRegisterSite: "+Excep.errorMsg;
						CPISGeneral.ErrorLog_MT(5,JtsCode,"RegisterSite_MT/NGOISUnRegisterSite",
											message,false,null,Excep);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(JtsCode,message);
					}
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					throw ISExcep;
				}
			}
			// On success the owned transaction connection is closed, and the storage handle is
			// closed only for type 1.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			if(SMSType==1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
		}catch(JPISException ISExcep){
			// Specific JPISException codes pass through here before the generic -1000 handlers.
			throw ISExcep;
		}catch(Exception e){
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"RegisterSite_MT/Exception",e.getMessage(),
				false,null,e);
			message="RegisterSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"RegisterSite_MT/Error",er.getMessage(),
				false,null,er);
			message="RegisterSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	// Overloaded for access key, secret key, namespace and protocol
	public static void RegisterSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,
			String SiteAddress,short sPortId,String SiteName,JPDBShort SiteId,short SMSType,
			String strAccessKey,String strSecretKey,String strNameSpace,String strProtocol) throws JPISException
	{
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		// Works like the two-credential form, with HCPNameSpace and Protocol added. Each element
		// is added only when non-blank, and they always appear in the order UserName, Password,
		// HCPNameSpace, Protocol.
		StringBuilder smsTypeInputXML = new StringBuilder();

		if(strAccessKey != null && !strAccessKey.trim().isEmpty())
			smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
		if(strSecretKey != null && !strSecretKey.trim().isEmpty())
			smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
		// Example: namespace "ns" and a blank protocol add "<HCPNameSpace>ns</HCPNameSpace>" and
		// no Protocol element.
		if(strNameSpace != null && !strNameSpace.trim().isEmpty())
			smsTypeInputXML.append("<HCPNameSpace>").append(strNameSpace).append("</HCPNameSpace>");
		if(strProtocol != null && !strProtocol.trim().isEmpty())
			smsTypeInputXML.append("<Protocol>").append(strProtocol).append("</Protocol>");

		// The assembled fragment is sent as the type XML through the SMSTypeXML overload below.
		RegisterSite_MT(JtsCon, JtsAddress, PortId, cabinetName, SiteAddress, 
				sPortId, SiteName, SiteId,SMSType, smsTypeInputXML.toString()); 
	}

	//Overloaded for SMSTypeXML
	public static void RegisterSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,
			String SiteAddress,short sPortId,String SiteName,JPDBShort SiteId,short SMSType,String SMSTypeXML) throws JPISException
	{
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		// This is the overload that the credential wrappers delegate to. Its steps match the
		// user-name form, except that one XML string replaces the separate credential arguments.
		try{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message="RegisterSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//cabinetName cannot be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
						"Invalid cabinet name specified.",
						false, null);
				message="RegisterSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}

			//SiteAddress is validated to specify (49+1[TERMINATOR])bytes
			if(SMSType==1){
				// For SMSType 1 the address must be non-null and at most 49 characters. Other
				// types skip this check entirely.
				if (SiteAddress == null || SiteAddress.length()>49)
				{
					int JtsCode=-6001;
					CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
							"Invalid SiteAddress specified.",
							false, null);
					message="RegisterSite_MT : Invalid SiteAddress : "+SiteAddress+" specified.";
					throw new JPISException(JtsCode,message);
				}
			}
			if(SMSType==1){
				// This range check covers the transaction-server port and also applies only to
				// SMSType 1.
				if (PortId <0 || PortId >65535) {
					int JtsCode=-6001;
					CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
							"Invalid PortId specified.",
							false, null);
					message="RegisterSite_MT : Invalid PortId : "+PortId+" specified.";
					throw new JPISException(JtsCode,message);
				}
			}

			//SiteName is validated to specify (34+1[TERMINATOR])bytes

			if (SiteName == null || SiteName.length()>34)
			{
				// SiteName and SiteId are checked for every type, because the database insert
				// always needs them.
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
						"Invalid SiteName specified.",
						false, null);
				message="RegisterSite_MT : Invalid SiteName : "+SiteName+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (SiteId == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"RegisterSite_MT", 
						"Invalid Output Parameter For SiteId:NULL specified",
						false, null);
				message="RegisterSite_MT : Invalid Output Parameter For SiteId:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			JPDBInteger oSQLStat = new JPDBInteger();

			// The storage connection is opened before the transaction connection, so the failure
			// paths below disconnect it when the type is 1.
			if(SMSType==1)
			{
				hRemoteSMS = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,sPortId,false, null);
			}

			//Find Transaction Server Socket Handle Or Create new Transaction Server Socket

			if(CImageServer.IsJNDI){
				//Connects to Transaction JNDI Server if JNDI mode is true
				try {
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					// A caller's JtsConnection is ignored in JNDI mode, and the new connection is
					// always owned and closed by this call.
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean,
						CImageServer.ISUrlPackagePrefix,
						CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}catch(JtsException JtsExcep){
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
							"RegisterSite_MT/NGOConnectToServer",
							JtsExcep.errorMsg,false,null,JtsExcep);
					message="RegisterSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					if(SMSType==1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(JtsCode,message);
				}
			}else{
				if(JtsCon==null){
					try {
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						// Without a caller connection, this call opens and owns a connection to
						// JtsAddress on PortId.
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
						JtsCloseConFlag=true;
					}catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,
								"RegisterSite_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
						message="RegisterSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						if(SMSType==1)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(JtsCode,message);
					}
				}else{
					// A wrapped caller connection keeps the flag false and so is never closed
					// here.
					JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
				}
			}

			//Invoke Data Manager Api using Transaction Server Socket Handle
			try
			{
				// SMSTypeXML is sent as given. The wrapper overloads pass "" when every credential
				// is blank.
				JtsIsrvr.NGOISRegisterSite(cabinetName,SiteAddress,sPortId,
					SiteName,SiteId,
					oSQLStat,SMSType,SMSTypeXML);

				// A non-zero status closes whatever was opened and becomes the exception code.
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"RegisterSite_MT/NGOISRegisterSite",oSQLStat.errorMsg,
							false,null);
					message="RegisterSite_MT/NGOISRegisterSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					if(SMSType==1)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="RegisterSite_MT/NGOISRegisterSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,
						"RegisterSite_MT/NGOISRegisterSite",
						message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(SMSType==1)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// Only type 1 registers the site with the storage manager. The database id is copied
			// into the record first.
			if(SMSType==1)
			{
				JPISRecoverSite	oSiteInfo;
				oSiteInfo = new JPISRecoverSite();
				oSiteInfo.m_sSiteId = SiteId.value;
				oSiteInfo.m_strSiteAddress = new String(SiteAddress);
				oSiteInfo.m_sPortId = sPortId;
				oSiteInfo.m_strSiteName = new String(SiteName);

				//Register princ. site in the volume hash table
				try
				{
					// If this throws, the catch below removes the database row before rethrowing.
					CPISIOInterface.ISRegisterSite_MT(oSiteInfo,hRemoteSMS);
				}
				catch (JPISException ISExcep)
				{
					//Unregister from the database in case of error at stoarge manager level


					try
					{
						// The compensating delete runs on the same transaction client. A failure
						// here takes the place of the storage exception.
						JtsIsrvr.NGOISUnRegisterSite(cabinetName,SiteId.value,oSQLStat);
						if (oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
									"RegisterSite_MT/NGOISUnRegisterSite",oSQLStat.errorMsg,
									false,null);
							message="RegisterSite_MT/NGOISUnRegisterSite: "+oSQLStat.errorMsg;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(oSQLStat.value,message);
						}
					}catch (JtsException Excep)
					{
						int JtsCode = Excep.getErrorCode();
						message="RegisterSite_MT/NGOISUnRegisterSite: "+Excep.errorMsg;
						CPISGeneral.ErrorLog_MT(5,JtsCode,
								"RegisterSite_MT/NGOISUnRegisterSite",
								message,false,null,Excep);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(JtsCode,message);
					}
					// After a successful rollback the original storage exception is rethrown once
					// both connections are released.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					throw ISExcep;
				}
			}
			// Success path: the owned transaction connection is closed, and the storage handle is
			// closed for type 1.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			if(SMSType==1)
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
		}catch(JPISException ISExcep){
			throw ISExcep;
		}catch(Exception e){
			// Unexpected exceptions get code -1000 and keep their original message. An owned
			// transaction connection is closed first.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"RegisterSite_MT/Exception",e.getMessage(),
					false,null,e);
			message="RegisterSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"RegisterSite_MT/Error",er.getMessage(),
					false,null,er);
			message="RegisterSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	/**
	 * Per-call version of ChangeSiteProperty. It uses its own or a caller-supplied transaction
	 * connection instead of the shared one. It always connects to the storage manager, reads the
	 * stored address and port, applies the caller's non-empty address and non-zero port, and
	 * writes the result together with SiteName. oSiteInfo is passed to the update call.
	 */
	public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,
														 String cabinetName,String SiteAddress,
														 short PortId,String SiteName,
														 short SiteId,Vector oSiteInfo) throws JPISException
	{
		// The holders start with the caller's values. NGOISCheckSite then puts the stored address
		// and port in them before the overlay below.
		JPDBString iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort	iportId = new JPDBShort(PortId);
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		// True only when this call opened the transaction connection, which decides whether each
		// exit path closes it.
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;
		try{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
											"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
											false, null);
				message="ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}
			// JTSPortId is the transaction-server port. PortId, further down, is the
			// storage-manager port and may be 0 to mean that the stored port is kept.
			if(JTSPortId<0||JTSPortId>65535){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
											"Invalid PortId specified for Transaction Server.",
											false, null);
				message="ChangeSiteProperty_MT: Invalid Invalid PortId : "+JTSPortId+" specified for Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//Chabinet Name cann't be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
											"Invalid cabinet name specified.",
											false, null);
				message="ChangeSiteProperty_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}
			// A SiteId of zero is accepted here, unlike WebProcessForSite_MT, which requires a
			// positive id.
			if (SiteId < 0) {
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
											"Invalid SiteId specified.",
											false, null);
				message="ChangeSiteProperty_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (oSiteInfo == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
											"Invalid Output Parameter For SiteInfo:NULL specified",
											false, null);
				message="ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			JPDBInteger	oSQLStat = new JPDBInteger();

			hRemoteSMS = new CSMSRqstr();

			// The storage connection uses SiteAddress and PortId as the caller passed them, before
			// any substitution, so a caller that means "no change" still connects with those
			// values.
			CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);

			//Find Tansaction Server Socket Handle Or Create new Transaction Server Socket

			if(CImageServer.IsJNDI){

					//Connects to Transaction JNDI Server if JNDI mode is true
					try {
						// In JNDI mode the caller's handle is ignored, and the connection made
						// from CImageServer's settings is owned by this call.
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
										CImageServer.ISJndiContextFactory,
										CImageServer.ISLookupBean,
										CImageServer.ISUrlPackagePrefix,
										CImageServer.ISPartitionName);
						JtsCloseConFlag=true;
					}catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
						message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
						throw new JPISException(JtsCode,message);
					}
			}else{

					if(JtsCon==null){
						try {
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							// A connection opened from JtsAddress and JTSPortId is owned by this
							// call, which closes it on every path handled below.
							JtsIsrvr.NGOConnectToServer(JtsAddress,JTSPortId, 0);
							JtsCloseConFlag=true;
						}catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
							message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(JtsCode,message);
						}
					}else{
						// A caller connection is wrapped and left open.
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
					}
			}
			try
			{
				// Confirms the site and loads its stored address and port. A failure closes both
				// connections before throwing.
				JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,
												 iSiteAddress,iportId
												 ,oSQLStat);
		
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "ChangeSiteProperty_MT/NGOISCheckSite",oSQLStat.errorMsg,
										  false,null);
					message="ChangeSiteProperty_MT/NGOISCheckSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISCheckSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISCheckSite",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}

			//Update Database information about the SMS
			//read the current values before applying the new ones
			String OldSiteAddress=iSiteAddress.value;
			short OldPortId=iportId.value;
	
	
			//newSiteAddress = *NULL* indicates no change
			if (SiteAddress != null && SiteAddress.length()>0 && SiteAddress.charAt(0)!=0)
				iSiteAddress.value=SiteAddress;

			//newPortId = 0 means no change
			if (PortId>0 && PortId <= 65535)
				iportId.value=PortId;

			// Example: the caller passes "" and 0, so the address and port that NGOISCheckSite
			// read are written back unchanged alongside the new SiteName.
			try
			{
					JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,
								iportId.value,SiteName,SiteId,oSQLStat,
								oSiteInfo);
			
					// A refused update releases both connections, and the server status becomes
					// the exception code.
					if (oSQLStat.value != 0)
					{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
												 "ChangeSiteProperty_MT/NGOISChangeSiteProperty",oSQLStat.errorMsg,
												  false,null);
							message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+oSQLStat.errorMsg;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(oSQLStat.value,message);
					}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISChangeSiteProperty",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}

			// If the final disconnect fails, the owned transaction connection is still closed
			// before the exception is rethrown.
			try	{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false, null);
			}catch(JPISException ISExcep){
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}
			// Normal exit: the owned transaction connection is closed last, after the storage
			// handle.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}catch(Exception e){
			// Unexpected exceptions are logged and rethrown with code -1000. When the flag is set,
			// the owned transaction connection is closed first.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Exception",e.getMessage(),
				false,null,e);
			message="ChangeSiteProperty_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			// Errors are wrapped in the same way, so callers receive a JPISException for this kind
			// of failure too.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Error",er.getMessage(),
				false,null,er);
			message="ChangeSiteProperty_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	// Overloaded for access key and secret key
	public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,
			String cabinetName,String SiteAddress,short PortId,String SiteName,
			short SiteId,Vector oSiteInfo,String strAccessKey,String strSecretKey) throws JPISException
	{
		// Like the first ChangeSiteProperty_MT, but the site's stored SMS type decides whether a
		// storage connection is opened and whether the address and port may change. The access key
		// and secret key go to the update call as separate arguments.
		JPDBString iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort	iportId = new JPDBShort(PortId);
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}
			if(JTSPortId<0||JTSPortId>65535){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message="ChangeSiteProperty_MT: Invalid Invalid PortId : "+JTSPortId+" specified for Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//cabinet Name cann't be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid cabinet name specified.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}
			if (SiteId < 0) {
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid SiteId specified.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (oSiteInfo == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid Output Parameter For SiteInfo:NULL specified",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			JPDBInteger	oSQLStat = new JPDBInteger();
			// The extended NGOISCheckSite fills oSMSType and oSMSTYpeXML. The stored type drives
			// the branches below.
			JPDBShort oSMSType=new JPDBShort();
			JPDBString oSMSTYpeXML=new JPDBString();

			//Find Tansaction Server Socket Handle Or Create new Transaction Server Socket
			if(CImageServer.IsJNDI)
			{
				//Connects to Transaction JNDI Server if JNDI mode is true
				try {
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
								CImageServer.ISJndiContextFactory,
								CImageServer.ISLookupBean,
								CImageServer.ISUrlPackagePrefix,
								CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}catch(JtsException JtsExcep){
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
						"ChangeSiteProperty_MT/NGOConnectToServer",
						JtsExcep.errorMsg,false,null,JtsExcep);
					message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					// hRemoteSMS is created only after the site check, so at this point it is
					// still null. The guard lets the same cleanup lines serve every failure path.
					if(hRemoteSMS!=null)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(JtsCode,message);
				}
			}else{

					if(JtsCon==null){
						try {
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,JTSPortId, 0);
							JtsCloseConFlag=true;
						}catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,
									JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
							message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							if(hRemoteSMS!=null)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(JtsCode,message);
						}
					}else{
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
					}
			}
			try
			{
				// This extended check also returns the site's stored type and type XML. The
				// character 'N' is passed as is.
				JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,'N',
												 iSiteAddress,iportId
												 ,oSQLStat,oSMSType,oSMSTYpeXML);
		
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "ChangeSiteProperty_MT/NGOISCheckSite",oSQLStat.errorMsg,
										  false,null);
					message="ChangeSiteProperty_MT/NGOISCheckSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					if(hRemoteSMS!=null)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISCheckSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISCheckSite",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(hRemoteSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// Example: a stored type of 1 opens a storage connection to the caller's SiteAddress
			// and PortId. Any other stored type skips it and leaves hRemoteSMS null.
			if(oSMSType.value==1)
			{
				hRemoteSMS = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
			}
			//Update Database information about the SMS
			//read the current values before applying the new ones
			String OldSiteAddress=iSiteAddress.value;
			short OldPortId=iportId.value;
			// For stored types other than 1, the address and port read from the database are
			// written back unchanged, whatever the caller passed.
			if(oSMSType.value==1)
			{
				//newSiteAddress = *NULL* indicates no change
				if (SiteAddress != null && SiteAddress.length()>0 && SiteAddress.charAt(0)!=0)
					iSiteAddress.value=SiteAddress;
				//newPortId = 0 means no change
				if (PortId>0 && PortId <= 65535)
					iportId.value=PortId;
			}
			try
			{
					// The stored type is passed on with the keys. Here the keys are not combined
					// into XML as the RegisterSite_MT wrapper does.
					JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,
								iportId.value,SiteName,SiteId,oSQLStat,
								oSiteInfo,oSMSType.value,strAccessKey,strSecretKey);
			
					if (oSQLStat.value != 0)
					{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
												 "ChangeSiteProperty_MT/NGOISChangeSiteProperty",oSQLStat.errorMsg,
												  false,null);
							message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+oSQLStat.errorMsg;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							// The storage handle is disconnected only if the type-1 branch above
							// created it.
							if(hRemoteSMS!=null)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(oSQLStat.value,message);
					}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISChangeSiteProperty",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(hRemoteSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// The final storage disconnect is skipped when no storage connection was opened.
			if(hRemoteSMS!=null)
			{
				try	{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false, null);
				}catch(JPISException ISExcep){
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}catch(Exception e){
			// Unexpected exceptions become code -1000, and an owned transaction connection is
			// closed first.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Exception",e.getMessage(),
				false,null,e);
			message="ChangeSiteProperty_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Error",er.getMessage(),
				false,null,er);
			message="ChangeSiteProperty_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	// Overloaded for user name, password and namespace
	public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,
			String cabinetName,String SiteAddress,short PortId,String SiteName,
			short SiteId,Vector oSiteInfo,String strUserName,String strUserPassword,String strNameSpace) throws JPISException
	{
		// Same flow as the access-key overload, with user name, password and namespace passed to
		// the update call in place of the two keys.
		JPDBString iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort	iportId = new JPDBShort(PortId);
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}
			if(JTSPortId<0||JTSPortId>65535){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message="ChangeSiteProperty_MT: Invalid Invalid PortId : "+JTSPortId+" specified for Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//cabinet Name cann't be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid cabinet name specified.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}
			if (SiteId < 0) {
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid SiteId specified.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (oSiteInfo == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid Output Parameter For SiteInfo:NULL specified",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			JPDBInteger	oSQLStat = new JPDBInteger();
			// The stored SMS type read by the check below decides the storage connection and the
			// address and port overlay.
			JPDBShort oSMSType=new JPDBShort();
			JPDBString oSMSTYpeXML=new JPDBString();

			//Find Tansaction Server Socket Handle Or Create new Transaction Server Socket
			if(CImageServer.IsJNDI)
			{
				//Connects to Transaction JNDI Server if JNDI mode is true
				try {
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
								CImageServer.ISJndiContextFactory,
								CImageServer.ISLookupBean,
								CImageServer.ISUrlPackagePrefix,
								CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}catch(JtsException JtsExcep){
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
						"ChangeSiteProperty_MT/NGOConnectToServer",
						JtsExcep.errorMsg,false,null,JtsExcep);
					message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					// No storage connection exists yet on this path, so the guard skips the
					// disconnect.
					if(hRemoteSMS!=null)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(JtsCode,message);
				}
			}else{

					if(JtsCon==null){
						try {
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,JTSPortId, 0);
							JtsCloseConFlag=true;
						}catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,
									JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
							message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							if(hRemoteSMS!=null)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(JtsCode,message);
						}
					}else{
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
					}
			}
			try
			{
				// Reads the stored address, port, type and type XML. A non-zero status ends the
				// call before any storage connection is made.
				JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,'N',
												 iSiteAddress,iportId
												 ,oSQLStat,oSMSType,oSMSTYpeXML);
		
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "ChangeSiteProperty_MT/NGOISCheckSite",oSQLStat.errorMsg,
										  false,null);
					message="ChangeSiteProperty_MT/NGOISCheckSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					if(hRemoteSMS!=null)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISCheckSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISCheckSite",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(hRemoteSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// Only a stored type of 1 connects to the storage manager, using the caller's
			// SiteAddress and PortId as given.
			if(oSMSType.value==1)
			{
				hRemoteSMS = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
			}
			//Update Database information about the SMS
			//read the current values before applying the new ones
			String OldSiteAddress=iSiteAddress.value;
			short OldPortId=iportId.value;
			// The empty-or-zero rules apply only to type 1. Other types keep the stored address
			// and port.
			if(oSMSType.value==1)
			{
				//newSiteAddress = *NULL* indicates no change
				if (SiteAddress != null && SiteAddress.length()>0 && SiteAddress.charAt(0)!=0)
					iSiteAddress.value=SiteAddress;
				//newPortId = 0 means no change
				if (PortId>0 && PortId <= 65535)
					iportId.value=PortId;
			}
			try
			{
					// The credentials and namespace go to the database together with the stored
					// type.
					JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,
								iportId.value,SiteName,SiteId,oSQLStat,
								oSiteInfo,oSMSType.value,strUserName,strUserPassword,strNameSpace);
			
					if (oSQLStat.value != 0)
					{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
												 "ChangeSiteProperty_MT/NGOISChangeSiteProperty",oSQLStat.errorMsg,
												  false,null);
							message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+oSQLStat.errorMsg;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							if(hRemoteSMS!=null)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
							throw new JPISException(oSQLStat.value,message);
					}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISChangeSiteProperty",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(hRemoteSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// The storage handle is released only when it was created. A disconnect failure still
			// closes the owned transaction connection.
			if(hRemoteSMS!=null)
			{
				try	{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false, null);
				}catch(JPISException ISExcep){
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}catch(Exception e){
			// Any other exception is reported as code -1000 after an owned transaction connection
			// is closed.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Exception",e.getMessage(),
				false,null,e);
			message="ChangeSiteProperty_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Error",er.getMessage(),
				false,null,er);
			message="ChangeSiteProperty_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
	
	//Overloaded for SMSTypeXML
	public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,
			String cabinetName,String SiteAddress,short PortId,String SiteName,
			short SiteId,Vector oSiteInfo,String SMSTypeXML) throws JPISException
	{
		// Like the other type-aware overloads, but the caller's SMSTypeXML string is passed to the
		// update call in place of separate credential arguments.
		JPDBString iSiteAddress = new JPDBString(SiteAddress);
		JPDBShort	iportId = new JPDBShort(PortId);
		CSMSRqstr hRemoteSMS=null;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}
			if(JTSPortId<0||JTSPortId>65535){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message="ChangeSiteProperty_MT: Invalid Invalid PortId : "+JTSPortId+" specified for Transaction Server.";
				throw new JPISException(JtsCode,message);
			}

			//cabinet Name cann't be null
			if (cabinetName == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid cabinet name specified.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}
			if (SiteId < 0) {
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid SiteId specified.",
						false, null);
				message="ChangeSiteProperty_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(JtsCode,message);
			}

			if (oSiteInfo == null)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"ChangeSiteProperty_MT", 
						"Invalid Output Parameter For SiteInfo:NULL specified",
						false, null);
				message="ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw new JPISException(JtsCode,message);
			}

			JPDBInteger	oSQLStat = new JPDBInteger();
			JPDBShort oSMSType=new JPDBShort();
			// Filled by the extended NGOISCheckSite, but only oSMSType is used afterwards.
			JPDBString oSMSTypeXML=new JPDBString();

			//Find Tansaction Server Socket Handle Or Create new Transaction Server Socket
			if(CImageServer.IsJNDI)
			{
				//Connects to Transaction JNDI Server if JNDI mode is true
				try {
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
								CImageServer.ISJndiContextFactory,
								CImageServer.ISLookupBean,
								CImageServer.ISUrlPackagePrefix,
								CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}catch(JtsException JtsExcep){
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
							"ChangeSiteProperty_MT/NGOConnectToServer",
							JtsExcep.errorMsg,false,null,JtsExcep);
					message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					// No storage connection is opened before the site check in this overload, so a
					// failed connect only logs and throws.
					throw new JPISException(JtsCode,message);
				}
			}else{
				if(JtsCon==null){
					try {
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,JTSPortId, 0);
						JtsCloseConFlag=true;
					}catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
								JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
						message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}else{
					JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
				}
			}
			try
			{
				// Confirms the site and loads its stored address, port and type. A failure closes
				// only an owned transaction connection, since no storage handle exists yet.
				JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,'N',
								iSiteAddress,iportId
								,oSQLStat,oSMSType,oSMSTypeXML);

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"ChangeSiteProperty_MT/NGOISCheckSite",oSQLStat.errorMsg,
							false,null);
					message="ChangeSiteProperty_MT/NGOISCheckSite: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISCheckSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISCheckSite",
						message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// A stored type of 1 opens the storage connection to the caller's SiteAddress and
			// PortId. Other types leave hRemoteSMS null.
			if(oSMSType.value==1)
			{
				hRemoteSMS = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
			}
			//Update Database information about the SMS
			if(oSMSType.value==1)
			{
				//newSiteAddress = *NULL* indicates no change
				if (SiteAddress != null && SiteAddress.length()>0 && SiteAddress.charAt(0)!=0)
					iSiteAddress.value=SiteAddress;
				//newPortId = 0 means no change
				if (PortId>0 && PortId <= 65535)
					iportId.value=PortId;
			}
			try
			{
				// The caller's SMSTypeXML is sent as is. The type XML read into oSMSTypeXML is not
				// passed to this call.
				JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,
						iportId.value,SiteName,SiteId,oSQLStat,
						oSiteInfo,oSMSType.value,SMSTypeXML);

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"ChangeSiteProperty_MT/NGOISChangeSiteProperty",oSQLStat.errorMsg,
							false,null);
					message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					// Only a storage handle created above is disconnected on failure.
					if(hRemoteSMS!=null)
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw new JPISException(oSQLStat.value,message);
				}
			}catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISChangeSiteProperty",
						message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				if(hRemoteSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				throw new JPISException(JtsCode,message);
			}
			// The final disconnect runs only for a handle created above. If it fails, the owned
			// transaction connection is still closed before the rethrow.
			if(hRemoteSMS!=null)
			{
				try	{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false, null);
				}catch(JPISException ISExcep){
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}catch(Exception e){
			// Unexpected exceptions and Errors both become code -1000 JPISExceptions after an
			// owned transaction connection is closed.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Exception",e.getMessage(),
					false,null,e);
			message="ChangeSiteProperty_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Error",er.getMessage(),
					false,null,er);
			message="ChangeSiteProperty_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
	
	/**
	 * Runs one web-process request for a site, chosen by WebProcessid from 1 to 3, through its own
	 * or a caller-supplied transaction connection. Results come back through oWebAddress and
	 * oWebPort. It opens no storage-manager connection and closes only a transaction connection
	 * that it opened itself.
	 */
	public static void WebProcessForSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,
																String cabinetName,
																short SiteId,String WebAddress,
																short WebPort,short WebProcessid,
																JPDBString oWebAddress,
																JPDBShort oWebPort) throws JPISException
	{
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			//Check whether the JtsCon is null or not
			if(JtsCon==null && JtsAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
										false, null);
				message="WebProcessForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(JtsCode,message);
			}
			// PortId here is the transaction-server port. WebPort is checked separately, and only
			// for some request ids.
			if(PortId<0||PortId>65535){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid PortId specified for Transaction Server.",
										 false, null);
				message="WebProcessForSite_MT: Invalid Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(JtsCode,message);
			}
			//Chabinet Name cann't be null
			if (cabinetName == null)		{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid cabinet name specified.",
										 false, null);
				message="WebProcessForSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(JtsCode,message);
			}
			// The site id must be strictly positive, which is stricter than the non-negative check
			// in ChangeSiteProperty_MT.
			if (SiteId <= 0)
			{
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid SiteId specified.",
										 false, null);
				message="WebProcessForSite_MT : Invalid SiteId  : "+SiteId+"specified .";
				throw new JPISException(JtsCode,message);
			}
			// Example: WebProcessid 0 or 4 is refused with -6001, and 2 passes but skips the
			// address and port checks below.
			if(WebProcessid < 1 || WebProcessid > 3){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid Web Id specified.",
										 false, null);
				message="Invalid Web Id : "+WebProcessid+" specified.";
				throw new JPISException(JtsCode,message);
			}
			if(WebProcessid == 1 || WebProcessid ==3)
			{
				// For ids 1 and 3, WebAddress must be non-null and at most 49 characters. For id 2
				// it may be null and is sent as given.
				if (WebAddress == null || WebAddress.length()> 49)
				{
					int JtsCode=-6001;
					CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
											"Invalid SiteAddress specified.",
											 false, null);
					message="WebProcessForSite_MT : Invalid WebAddress : "+WebAddress+" specified.";
					throw new JPISException(JtsCode,message);
				}
				if (WebPort <0 || WebPort >65535) {
					int JtsCode=-6001;
					CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
											"Invalid PortId specified.",
											 false, null);
					message="WebProcessForSite_MT : Invalid PortId : "+WebPort+" specified.";
					throw new JPISException(JtsCode,message);
				}
			}
			// Both output holders are required for every id, because NGOISWebProcessForSite
			// receives them whatever WebProcessid is.
			if(oWebAddress==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid Output Parameter For SiteName:NULL specified.",
										 false, null);
				message="WebProcessForSite_MT : Invalid Output Parameter For SiteName: "+oWebAddress+"specified .";
				throw new JPISException(JtsCode,message);
			}
			if(oWebPort==null){
				int JtsCode=-6001;
				CPISGeneral.ErrorLog_MT(3,JtsCode,"WebProcessForSite_MT", 
										"Invalid Output Parameter For SiteName:NULL specified.",
										 false, null);
				message="WebProcessForSite_MT : Invalid Output Parameter For SiteName: "+oWebPort+"specified .";
				throw new JPISException(JtsCode,message);
			}
			// Connection selection follows the other _MT methods: JNDI settings first, then the
			// caller's handle, otherwise a new owned connection to JtsAddress and PortId.
			JPDBInteger	oSQLStat = new JPDBInteger();
			if(CImageServer.IsJNDI){
					//Connects to Transaction JNDI Server if JNDI mode is true
					try {
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL,
										CImageServer.ISJndiContextFactory,
										CImageServer.ISLookupBean,
										CImageServer.ISUrlPackagePrefix,
										CImageServer.ISPartitionName);
						JtsCloseConFlag=true;
					}catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOConnectToServer",
								JtsExcep.errorMsg,false,null,JtsExcep);
						message="WebProcessForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						// Nothing else has been opened, so a failed connect only logs and throws.
						throw new JPISException(JtsCode,message);
					}
			}else{
					if(JtsCon==null){
						try {
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
							JtsCloseConFlag=true;
						}catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOConnectToServer",
									JtsExcep.errorMsg,false,null,JtsExcep);
							message="WebProcessForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							throw new JPISException(JtsCode,message);
						}
					}else{
						// A wrapped caller connection is left open when the method returns.
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
					}
			}
			//Invoke Data Manager Api using Resource Manager Socket Handle
			try
			{
				// The server call receives the request inputs and both output holders. A non-zero
				// status becomes a JPISException carrying that status as its code.
				JtsIsrvr.NGOISWebProcessForSite(cabinetName,SiteId,WebAddress,WebPort,WebProcessid,oWebAddress,oWebPort,oSQLStat);
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										 "WebProcessForSite_MT/NGOISWebProcessForSite",oSQLStat.errorMsg,
										  false,null);
					message="WebProcessForSite_MT/NGOISWebProcessForSite : "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				// A transport failure closes an owned connection and carries the client's error
				// code to the caller.
				int JtsCode = Excep.getErrorCode();
				message="WebProcessForSite_MT/NGOISWebProcessForSite: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOISWebProcessForSite",
									message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// On success only a connection this method opened is closed. A caller's JtsConnection
			// stays open.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}catch(Exception e){
			// Unexpected exceptions are logged and rethrown with code -1000 after an owned
			// connection is closed.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"WebProcessForSite_MT/Exception",e.getMessage(),
				false,null,e);
			message="WebProcessForSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er){
			// Errors are treated the same way, so this method reports failures only as
			// JPISException.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"WebProcessForSite_MT/Error",er.getMessage(),
				false,null,er);
			message="WebProcessForSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
	

}
