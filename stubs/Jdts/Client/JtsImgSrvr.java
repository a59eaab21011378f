// Stand-in for the Jts server's client: the image server calls of the Jts server. The server's state
// (sites, volumes, volume blocks, documents, replicas, locks) is kept in memory in JtsStore, one
// store per cabinet shared by every JtsImgSrvr of the JVM, so no socket is opened. Each call does
// its work on the store and fills its out-holders. A bad id or name sets a non-zero value and
// errorMsg in the status holder; a call on a closed connection throws JtsException.
//
// Layout the calls hand out (version "3.5"): a volume block starts with a 433-byte header, so a new
// block's first document goes at offset 433. A document offset points at the document's 965-byte
// header; its data follows the header, and the next document starts right after the data.
package Jdts.Client;

import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.Parser.XMLParser;
import Jdts.excp.JtsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class JtsImgSrvr
{
	// Error code of a call made on a closed connection
	private static final int NOT_CONNECTED = -1002;
	// Build number of this stand-in server
	private static final int BUILD_VERSION = 1;

	private boolean m_bConnected;

	// strEncoding: text encoding of the connection; the in-memory store needs none
	public JtsImgSrvr(String strEncoding)
	{
		m_bConnected = false;
	}

	// Works on a connection that the caller opened
	public JtsImgSrvr(JtsConnection oConnection, String strEncoding)
	{
		m_bConnected = true;
	}

	//---------------------------------------------------------------------------------------------
	// Connection
	//---------------------------------------------------------------------------------------------

	public void NGOConnectToServer(String strAddress) throws JtsException
	{
		m_bConnected = true;
	}

	// JNDI form: provider URL, context factory, lookup bean, URL package prefix, partition
	public void NGOConnectToServer(String strProviderURL, String strContextFactory, String strLookupBean,
		String strUrlPackagePrefix, String strPartitionName) throws JtsException
	{
		m_bConnected = true;
	}

	public void NGOConnectToServer(String strAddress, short sPortId, int nTimeOut) throws JtsException
	{
		m_bConnected = true;
	}

	public boolean getConnectionStatus()
	{
		return m_bConnected;
	}

	public void NGOCloseConnection()
	{
		m_bConnected = false;
	}

	// The cabinet's store, on an open connection only
	private JtsStore open(String strCabinet) throws JtsException
	{
		if (!m_bConnected)
			throw new JtsException(NOT_CONNECTED, "No connection with the Jts server");
		return JtsStore.get(strCabinet);
	}

	// A session is valid when it has an id; the stand-in keeps no users
	public void NGOValidateUserForSession(String cabinetName, String strSessionId, String strPassword,
		JPDBInteger oSQLStat, JPDBString oStatus) throws JtsException
	{
		open(cabinetName);
		if (strSessionId == null || strSessionId.length() == 0)
		{
			JtsStore.fail(oSQLStat, JtsStore.BAD_SESSION, "Invalid session");
			oStatus.value = "N";
			return;
		}
		JtsStore.ok(oSQLStat);
		oStatus.value = "Y";
	}

	//---------------------------------------------------------------------------------------------
	// Sites
	//---------------------------------------------------------------------------------------------

	public void NGOISRegisterSite(String cabinetName, String SiteAddress, short PortId, String SiteName,
		JPDBShort SiteId, JPDBInteger oSQLStat) throws JtsException
	{
		registerSite(open(cabinetName), SiteAddress, PortId, SiteName, SiteId, oSQLStat, (short) 1, null);
	}

	// SMSTypeXML: the credentials as <UserName>, <Password>, <HCPNameSpace> and <Protocol> tags
	public void NGOISRegisterSite(String cabinetName, String SiteAddress, short PortId, String SiteName,
		JPDBShort SiteId, JPDBInteger oSQLStat, short SMSType, String SMSTypeXML) throws JtsException
	{
		registerSite(open(cabinetName), SiteAddress, PortId, SiteName, SiteId, oSQLStat, SMSType, SMSTypeXML);
	}

	public void NGOISRegisterSite(String cabinetName, String SiteAddress, short PortId, String SiteName,
		JPDBShort SiteId, JPDBInteger oSQLStat, short SMSType, String UserName, String Password,
		String NameSpace) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Site oSite = registerSite(oStore, SiteAddress, PortId, SiteName, SiteId, oSQLStat, SMSType, null);
			if (oSite != null)
				setCredentials(oSite, UserName, Password, NameSpace, null);
		}
	}

	private JtsStore.Site registerSite(JtsStore oStore, String strAddress, short sPort, String strName,
		JPDBShort oSiteId, JPDBInteger oStat, short sSMSType, String strXML)
	{
		synchronized (oStore)
		{
			for (JtsStore.Site oEach : oStore.m_Sites.values())
				if (oEach.m_strName.equalsIgnoreCase(strName))
				{
					JtsStore.fail(oStat, JtsStore.NAME_IN_USE, "Site name " + strName + " is already in use");
					return null;
				}
			JtsStore.Site oSite = new JtsStore.Site();
			oSite.m_sId = (short) (oStore.m_Sites.isEmpty() ? 1 : oStore.m_Sites.lastKey().shortValue() + 1);
			oSite.m_strName = (strName == null) ? "" : strName;
			oSite.m_strAddress = strAddress;
			oSite.m_sPort = sPort;
			oSite.m_sSMSType = sSMSType;
			setCredentials(oSite, strXML);
			oStore.m_Sites.put(Short.valueOf(oSite.m_sId), oSite);
			oSiteId.value = oSite.m_sId;
			JtsStore.ok(oStat);
			return oSite;
		}
	}

	private static void setCredentials(JtsStore.Site oSite, String strXML)
	{
		if (strXML == null)
			return;
		XMLParser oXML = new XMLParser(strXML);
		setCredentials(oSite, oXML.getValueOf("UserName"), oXML.getValueOf("Password"),
			oXML.getValueOf("HCPNameSpace"), oXML.getValueOf("Protocol"));
	}

	// A null value keeps the stored one
	private static void setCredentials(JtsStore.Site oSite, String strUserName, String strPassword,
		String strNameSpace, String strProtocol)
	{
		if (strUserName != null)
			oSite.m_strUserName = strUserName;
		if (strPassword != null)
			oSite.m_strPassword = strPassword;
		if (strNameSpace != null)
			oSite.m_strNameSpace = strNameSpace;
		if (strProtocol != null)
			oSite.m_strProtocol = strProtocol;
	}

	public void NGOISUnRegisterSite(String cabinetName, short SiteId, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			if (oStore.site(SiteId, oSQLStat) == null)
				return;
			oStore.m_Sites.remove(Short.valueOf(SiteId));
			JtsStore.ok(oSQLStat);
		}
	}

	public void NGOISCheckSite(String cabinetName, short SiteId, JPDBString oSiteAddress, JPDBShort oPortId,
		JPDBInteger oSQLStat) throws JtsException
	{
		checkSite(open(cabinetName), SiteId, oSiteAddress, oPortId, oSQLStat);
	}

	public void NGOISCheckSite(String cabinetName, short SiteId, JPDBString oSiteAddress, JPDBShort oPortId,
		JPDBInteger oSQLStat, JPDBShort oSMSType, JPDBString oUserName, JPDBString oNameSpace) throws JtsException
	{
		JtsStore.Site oSite = checkSite(open(cabinetName), SiteId, oSiteAddress, oPortId, oSQLStat);
		if (oSite == null)
			return;
		oSMSType.value = oSite.m_sSMSType;
		oUserName.value = oSite.m_strUserName;
		oNameSpace.value = oSite.m_strNameSpace;
	}

	public void NGOISCheckSite(String cabinetName, short SiteId, JPDBString oSiteAddress, JPDBShort oPortId,
		JPDBInteger oSQLStat, JPDBShort oSMSType, JPDBString oUserName, JPDBString oNameSpace,
		JPDBString oProtocol) throws JtsException
	{
		JtsStore.Site oSite = checkSite(open(cabinetName), SiteId, oSiteAddress, oPortId, oSQLStat);
		if (oSite == null)
			return;
		oSMSType.value = oSite.m_sSMSType;
		oUserName.value = oSite.m_strUserName;
		oNameSpace.value = oSite.m_strNameSpace;
		oProtocol.value = oSite.m_strProtocol;
	}

	// cWithSecret 'Y' puts the password into the credentials XML too
	public void NGOISCheckSite(String cabinetName, short SiteId, char cWithSecret, JPDBString oSiteAddress,
		JPDBShort oPortId, JPDBInteger oSQLStat, JPDBShort oSMSType, JPDBString oSMSTypeXML) throws JtsException
	{
		JtsStore.Site oSite = checkSite(open(cabinetName), SiteId, oSiteAddress, oPortId, oSQLStat);
		if (oSite == null)
			return;
		oSMSType.value = oSite.m_sSMSType;
		StringBuilder oXML = new StringBuilder();
		appendTag(oXML, "UserName", oSite.m_strUserName);
		if (cWithSecret == 'Y' || cWithSecret == 'y')
			appendTag(oXML, "Password", oSite.m_strPassword);
		appendTag(oXML, "HCPNameSpace", oSite.m_strNameSpace);
		appendTag(oXML, "Protocol", oSite.m_strProtocol);
		oSMSTypeXML.value = oXML.toString();
	}

	private static void appendTag(StringBuilder oXML, String strTag, String strValue)
	{
		if (strValue.length() > 0)
			oXML.append("<").append(strTag).append(">").append(strValue).append("</").append(strTag).append(">");
	}

	private JtsStore.Site checkSite(JtsStore oStore, short sSiteId, JPDBString oAddress, JPDBShort oPort,
		JPDBInteger oStat)
	{
		synchronized (oStore)
		{
			JtsStore.Site oSite = oStore.site(sSiteId, oStat);
			if (oSite == null)
				return null;
			oAddress.value = oSite.m_strAddress;
			oPort.value = oSite.m_sPort;
			JtsStore.ok(oStat);
			return oSite;
		}
	}

	// oSiteInfo receives the changed site as a JPDBISAddress
	public void NGOISChangeSiteProperty(String cabinetName, String SiteAddress, short PortId, String SiteName,
		short SiteId, JPDBInteger oSQLStat, Vector oSiteInfo) throws JtsException
	{
		changeSite(open(cabinetName), SiteAddress, PortId, SiteName, SiteId, oSQLStat, oSiteInfo, (short) 0, null,
			null, null, null);
	}

	public void NGOISChangeSiteProperty(String cabinetName, String SiteAddress, short PortId, String SiteName,
		short SiteId, JPDBInteger oSQLStat, Vector oSiteInfo, short SMSType, String SMSTypeXML) throws JtsException
	{
		XMLParser oXML = new XMLParser(SMSTypeXML);
		changeSite(open(cabinetName), SiteAddress, PortId, SiteName, SiteId, oSQLStat, oSiteInfo, SMSType,
			oXML.getValueOf("UserName"), oXML.getValueOf("Password"), oXML.getValueOf("HCPNameSpace"),
			oXML.getValueOf("Protocol"));
	}

	public void NGOISChangeSiteProperty(String cabinetName, String SiteAddress, short PortId, String SiteName,
		short SiteId, JPDBInteger oSQLStat, Vector oSiteInfo, short SMSType, String AccessKey,
		String SecretKey) throws JtsException
	{
		changeSite(open(cabinetName), SiteAddress, PortId, SiteName, SiteId, oSQLStat, oSiteInfo, SMSType,
			AccessKey, SecretKey, null, null);
	}

	public void NGOISChangeSiteProperty(String cabinetName, String SiteAddress, short PortId, String SiteName,
		short SiteId, JPDBInteger oSQLStat, Vector oSiteInfo, short SMSType, String UserName, String Password,
		String NameSpace) throws JtsException
	{
		changeSite(open(cabinetName), SiteAddress, PortId, SiteName, SiteId, oSQLStat, oSiteInfo, SMSType,
			UserName, Password, NameSpace, null);
	}

	// sSMSType 0 keeps the stored storage type; a null or empty name keeps the stored name
	private void changeSite(JtsStore oStore, String strAddress, short sPort, String strName, short sSiteId,
		JPDBInteger oStat, Vector oSiteInfo, short sSMSType, String strUserName, String strPassword,
		String strNameSpace, String strProtocol)
	{
		synchronized (oStore)
		{
			JtsStore.Site oSite = oStore.site(sSiteId, oStat);
			if (oSite == null)
				return;
			if (strName != null && strName.length() > 0 && !strName.equalsIgnoreCase(oSite.m_strName))
			{
				for (JtsStore.Site oEach : oStore.m_Sites.values())
					if (oEach.m_strName.equalsIgnoreCase(strName))
					{
						JtsStore.fail(oStat, JtsStore.NAME_IN_USE, "Site name " + strName + " is already in use");
						return;
					}
				oSite.m_strName = strName;
			}
			oSite.m_strAddress = strAddress;
			oSite.m_sPort = sPort;
			if (sSMSType != 0)
				oSite.m_sSMSType = sSMSType;
			setCredentials(oSite, strUserName, strPassword, strNameSpace, strProtocol);
			oSiteInfo.removeAllElements();
			oSiteInfo.addElement(addressRow(oSite));
			JtsStore.ok(oStat);
		}
	}

	private static JPDBISAddress addressRow(JtsStore.Site oSite)
	{
		JPDBISAddress oRow = new JPDBISAddress();
		oRow.m_nId = oSite.m_sId;
		oRow.m_strAddress = oSite.m_strAddress;
		oRow.m_strPort = String.valueOf(oSite.m_sPort);
		return oRow;
	}

	// WebProcessId 1 sets and 3 changes the site's web process address and port, 2 reads them
	public void NGOISWebProcessForSite(String cabinetName, short SiteId, String WebAddress, short WebPort,
		short WebProcessId, JPDBString oWebAddress, JPDBShort oWebPort, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Site oSite = oStore.site(SiteId, oSQLStat);
			if (oSite == null)
				return;
			if (WebProcessId < 1 || WebProcessId > 3)
			{
				JtsStore.fail(oSQLStat, JtsStore.BAD_VALUE, "Invalid web process id " + WebProcessId);
				return;
			}
			if (WebProcessId != 2)
			{
				oSite.m_strWebAddress = WebAddress;
				oSite.m_sWebPort = WebPort;
			}
			oWebAddress.value = oSite.m_strWebAddress;
			oWebPort.value = oSite.m_sWebPort;
			JtsStore.ok(oSQLStat);
		}
	}

	public void NGOISGetAS3Credentials(String cabinetName, int SiteId, JPDBString oAccessKey, JPDBString oSecretKey,
		JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Site oSite = oStore.site(SiteId, oSQLStat);
			if (oSite == null)
				return;
			oAccessKey.value = oSite.m_strUserName;
			oSecretKey.value = oSite.m_strPassword;
			JtsStore.ok(oSQLStat);
		}
	}

	public void NGOISGetAzureCredentials(String cabinetName, int SiteId, JPDBString oAccountName,
		JPDBString oAccountKey, JPDBString oProtocol, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Site oSite = oStore.site(SiteId, oSQLStat);
			if (oSite == null)
				return;
			oAccountName.value = oSite.m_strUserName;
			oAccountKey.value = oSite.m_strPassword;
			oProtocol.value = oSite.m_strProtocol;
			JtsStore.ok(oSQLStat);
		}
	}

	public void NGOISGetHCPCredentials(String cabinetName, int SiteId, JPDBString oNameSpace, JPDBString oUserName,
		JPDBString oSecret, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Site oSite = oStore.site(SiteId, oSQLStat);
			if (oSite == null)
				return;
			oNameSpace.value = oSite.m_strNameSpace;
			oUserName.value = oSite.m_strUserName;
			oSecret.value = oSite.m_strPassword;
			JtsStore.ok(oSQLStat);
		}
	}

	// sSortOrder 0 lists the sites by ascending id, any other value by descending id
	public void NGOISGetSitesList(String cabinetName, JPDBInteger oNoOfSites, JPDBInteger oSQLStat, Vector vSiteList)
		throws JtsException
	{
		NGOISGetSitesList(cabinetName, oNoOfSites, oSQLStat, vSiteList, 0);
	}

	public void NGOISGetSitesList(String cabinetName, JPDBInteger oNoOfSites, JPDBInteger oSQLStat, Vector vSiteList,
		int nSortOrder) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			vSiteList.removeAllElements();
			for (JtsStore.Site oSite : oStore.m_Sites.values())
				vSiteList.addElement(addressRow(oSite));
			if (nSortOrder != 0)
				Collections.reverse(vSiteList);
			oNoOfSites.value = vSiteList.size();
			JtsStore.ok(oSQLStat);
		}
	}
	//---------------------------------------------------------------------------------------------
	// Volumes
	//---------------------------------------------------------------------------------------------

	// Creates the volume with its first volume block (id 0) at the default path on the home site.
	// An empty name is replaced by "Volume<id>". The volume takes documents once it is finalised.
	public void NGOISCreateVolume(String cabinetName, short HomeSite, String VolumeName, short VolBlockSize,
		String VolBlockPath, char RepType, JPDBShort NewVolumeId, JPDBString HomeAdd, JPDBShort HomePort,
		JPDBInteger oSQLStat) throws JtsException
	{
		createVolume(open(cabinetName), HomeSite, VolumeName, VolBlockSize, VolBlockPath, RepType, NewVolumeId,
			HomeAdd, HomePort, oSQLStat, new JPDBShort(), 'N', "", "", "");
	}

	public void NGOISCreateVolume(String cabinetName, short HomeSite, String VolumeName, short VolBlockSize,
		String VolBlockPath, char RepType, JPDBShort NewVolumeId, JPDBString HomeAdd, JPDBShort HomePort,
		JPDBInteger oSQLStat, JPDBShort oSMSType) throws JtsException
	{
		createVolume(open(cabinetName), HomeSite, VolumeName, VolBlockSize, VolBlockPath, RepType, NewVolumeId,
			HomeAdd, HomePort, oSQLStat, oSMSType, 'N', "", "", "");
	}

	public void NGOISCreateVolume(String cabinetName, short HomeSite, String VolumeName, short VolBlockSize,
		String VolBlockPath, char RepType, JPDBShort NewVolumeId, JPDBString HomeAdd, JPDBShort HomePort,
		JPDBInteger oSQLStat, JPDBShort oSMSType, char VolEncrFlag, String Algorithm, String EncrKey)
		throws JtsException
	{
		createVolume(open(cabinetName), HomeSite, VolumeName, VolBlockSize, VolBlockPath, RepType, NewVolumeId,
			HomeAdd, HomePort, oSQLStat, oSMSType, VolEncrFlag, Algorithm, EncrKey, "");
	}

	public void NGOISCreateVolume(String cabinetName, short HomeSite, String VolumeName, short VolBlockSize,
		String VolBlockPath, char RepType, JPDBShort NewVolumeId, JPDBString HomeAdd, JPDBShort HomePort,
		JPDBInteger oSQLStat, JPDBShort oSMSType, char VolEncrFlag, String Algorithm, String EncrKey,
		String ServiceClass) throws JtsException
	{
		createVolume(open(cabinetName), HomeSite, VolumeName, VolBlockSize, VolBlockPath, RepType, NewVolumeId,
			HomeAdd, HomePort, oSQLStat, oSMSType, VolEncrFlag, Algorithm, EncrKey, ServiceClass);
	}

	private void createVolume(JtsStore oStore, short sHomeSite, String strName, short sBlockSize, String strPath,
		char cRepType, JPDBShort oNewVolumeId, JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oStat,
		JPDBShort oSMSType, char cEncrFlag, String strAlgorithm, String strEncrKey, String strServiceClass)
	{
		synchronized (oStore)
		{
			JtsStore.Site oHome = oStore.site(sHomeSite, oStat);
			if (oHome == null)
				return;
			if (strName != null && strName.length() > 0 && oStore.volumeByName(strName) != null)
			{
				JtsStore.fail(oStat, JtsStore.NAME_IN_USE, "Volume name " + strName + " is already in use");
				return;
			}
			JtsStore.Volume oVol = new JtsStore.Volume();
			oVol.m_sId = (short) (oStore.m_Volumes.isEmpty() ? 1 : oStore.m_Volumes.lastKey().shortValue() + 1);
			oVol.m_strName = (strName == null || strName.length() == 0) ? "Volume" + oVol.m_sId : strName;
			oVol.m_sHomeSite = sHomeSite;
			oVol.m_sBlockSize = sBlockSize;
			oVol.m_strDefPath = strPath;
			oVol.m_cRepType = cRepType;
			oVol.m_cEncrFlag = cEncrFlag;
			oVol.m_strAlgorithm = (strAlgorithm == null) ? "" : strAlgorithm;
			oVol.m_strEncrKey = (strEncrKey == null) ? "" : strEncrKey;
			oVol.m_strServiceClass = (strServiceClass == null) ? "" : strServiceClass;
			oStore.m_Volumes.put(Short.valueOf(oVol.m_sId), oVol);
			JtsStore.addBlock(oVol, sHomeSite, 0, strPath);
			oNewVolumeId.value = oVol.m_sId;
			oHomeAdd.value = oHome.m_strAddress;
			oHomePort.value = oHome.m_sPort;
			oSMSType.value = oHome.m_sSMSType;
			JtsStore.ok(oStat);
		}
	}

	public void NGOISFinaliseVolume(String cabinetName, short VolumeId, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			oVol.m_bFinalised = true;
			JtsStore.ok(oSQLStat);
		}
	}

	// Takes back a volume whose creation failed
	public void NGOISDeleteVolumeFromDB(String cabinetName, short VolumeId, JPDBInteger oSQLStat) throws JtsException
	{
		NGOISDeleteVolume(cabinetName, VolumeId, oSQLStat);
	}

	// Removes the volume with all its blocks, documents and replicas
	public void NGOISDeleteVolume(String cabinetName, short VolumeId, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			if (oStore.volume(VolumeId, oSQLStat) == null)
				return;
			oStore.m_Volumes.remove(Short.valueOf(VolumeId));
			JtsStore.ok(oSQLStat);
		}
	}

	// Adds ReplicaSite to the sites that hold a copy of the volume, under ReplicaPath
	public void NGOISAddSiteForVolReplication(String cabinetName, short VolumeId, short ReplicaSite,
		String ReplicaPath, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			addReplica(oStore, VolumeId, ReplicaSite, ReplicaPath, oSQLStat);
		}
	}

	// As NGOISAddSiteForVolReplication, and the replica gets its first volume block (id 0), which
	// the caller then creates on the replica's SMS
	public void NGOISCreateVolumeReplica(String cabinetName, short VolumeId, short ReplicaSite, String ReplicaPath,
		JPDBString oRemoteSiteAdd, JPDBShort oRemotePortId, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = addReplica(oStore, VolumeId, ReplicaSite, ReplicaPath, oSQLStat);
			if (oVol == null)
				return;
			JtsStore.addBlock(oVol, ReplicaSite, 0, ReplicaPath);
			JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(ReplicaSite));
			oRemoteSiteAdd.value = oSite.m_strAddress;
			oRemotePortId.value = oSite.m_sPort;
		}
	}

	private JtsStore.Volume addReplica(JtsStore oStore, short sVolumeId, short sSiteId, String strPath,
		JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		if (oVol == null || oStore.site(sSiteId, oStat) == null)
			return null;
		if (sSiteId == oVol.m_sHomeSite || oVol.m_Replicas.containsKey(Short.valueOf(sSiteId)))
		{
			JtsStore.fail(oStat, JtsStore.NAME_IN_USE, "Volume " + sVolumeId + " is already on site " + sSiteId);
			return null;
		}
		oVol.m_Replicas.put(Short.valueOf(sSiteId), strPath);
		JtsStore.ok(oStat);
		return oVol;
	}

	// Takes ReplicaSite off the volume's replicas; the store forgets the replica's blocks
	public void NGOISDeleteSiteForVolReplication(String cabinetName, short VolumeId, short ReplicaSite,
		JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = replicaVolume(oStore, VolumeId, ReplicaSite, oSQLStat);
			if (oVol == null)
				return;
			oVol.m_Replicas.remove(Short.valueOf(ReplicaSite));
			for (JtsStore.Block oBlock : siteBlocks(oVol, ReplicaSite))
			{
				JtsStore.dropCopies(oVol, oBlock);
				oVol.m_Blocks.remove(oBlock);
			}
			JtsStore.ok(oSQLStat);
		}
	}

	// The volume when sSiteId holds a replica of it
	private JtsStore.Volume replicaVolume(JtsStore oStore, short sVolumeId, short sSiteId, JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		if (oVol == null)
			return null;
		if (!oVol.m_Replicas.containsKey(Short.valueOf(sSiteId)))
		{
			JtsStore.fail(oStat, JtsStore.NOT_A_REPLICA, "Site " + sSiteId + " holds no replica of volume " + sVolumeId);
			return null;
		}
		return oVol;
	}

	// oSiteName is the home site's name, oVolBlockPath the volume's default path
	public void NGOISGetVolumeAttributes(String cabinetName, short VolumeId, JPDBShort oHomeSite, JPDBString oSiteName,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oRepType, JPDBString oVolBlockPath,
		JPDBInteger oSQLStat) throws JtsException
	{
		volumeAttributes(open(cabinetName), VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType,
			oVolBlockPath, oSQLStat);
	}

	public void NGOISGetVolumeAttributes(String cabinetName, short VolumeId, JPDBShort oHomeSite, JPDBString oSiteName,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oRepType, JPDBString oVolBlockPath,
		JPDBInteger oSQLStat, JPDBChar oEncrFlag, JPDBString oAlgorithm, JPDBString oEncrKey) throws JtsException
	{
		NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType,
			oVolBlockPath, oSQLStat, oEncrFlag, oAlgorithm, oEncrKey, new JPDBString());
	}

	public void NGOISGetVolumeAttributes(String cabinetName, short VolumeId, JPDBShort oHomeSite, JPDBString oSiteName,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oRepType, JPDBString oVolBlockPath,
		JPDBInteger oSQLStat, JPDBChar oEncrFlag, JPDBString oAlgorithm, JPDBString oEncrKey,
		JPDBString oServiceClass) throws JtsException
	{
		JtsStore.Volume oVol = volumeAttributes(open(cabinetName), VolumeId, oHomeSite, oSiteName, oVolumeName,
			oVolBlockSize, oRepType, oVolBlockPath, oSQLStat);
		if (oVol == null)
			return;
		oEncrFlag.value = oVol.m_cEncrFlag;
		oAlgorithm.value = oVol.m_strAlgorithm;
		oEncrKey.value = oVol.m_strEncrKey;
		oServiceClass.value = oVol.m_strServiceClass;
	}

	private JtsStore.Volume volumeAttributes(JtsStore oStore, short sVolumeId, JPDBShort oHomeSite,
		JPDBString oSiteName, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oRepType,
		JPDBString oVolBlockPath, JPDBInteger oStat)
	{
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
			if (oVol == null)
				return null;
			JtsStore.Site oHome = oStore.m_Sites.get(Short.valueOf(oVol.m_sHomeSite));
			oHomeSite.value = oVol.m_sHomeSite;
			oSiteName.value = (oHome == null) ? "" : oHome.m_strName;
			oVolumeName.value = oVol.m_strName;
			oVolBlockSize.value = oVol.m_sBlockSize;
			oRepType.value = oVol.m_cRepType;
			oVolBlockPath.value = oVol.m_strDefPath;
			JtsStore.ok(oStat);
			return oVol;
		}
	}

	public void NGOISGetVolumeId(String cabinetName, String VolumeName, JPDBShort oVolumeId, JPDBInteger oSQLStat)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volumeByName(VolumeName);
			if (oVol == null)
			{
				JtsStore.fail(oSQLStat, JtsStore.VOLUME_NOT_FOUND, "Volume " + VolumeName + " does not exist");
				return;
			}
			oVolumeId.value = oVol.m_sId;
			JtsStore.ok(oSQLStat);
		}
	}

	// The home site (id, SMS address, port, storage type) and the current home block of the volume
	private static void homeInfo(JtsStore oStore, JtsStore.Volume oVol, JPDBInteger oCurrBlock,
		JPDBString oCurrBlockPath, JPDBShort oHomeSite, JPDBString oHomeAdd, JPDBShort oHomePort,
		JPDBShort oSMSType)
	{
		JtsStore.Site oHome = oStore.m_Sites.get(Short.valueOf(oVol.m_sHomeSite));
		JtsStore.Block oBlock = JtsStore.currentBlock(oVol, oVol.m_sHomeSite);
		if (oBlock != null)
		{
			oCurrBlock.value = oBlock.m_nId;
			oCurrBlockPath.value = oBlock.m_strPath;
		}
		oHomeSite.value = oVol.m_sHomeSite;
		if (oHome != null)
		{
			oHomeAdd.value = oHome.m_strAddress;
			oHomePort.value = oHome.m_sPort;
			oSMSType.value = oHome.m_sSMSType;
		}
	}

	// oVolumeName receives the former name
	public void NGOISRenameVolume(String cabinetName, short VolumeId, String NewVolumeName, JPDBInteger CurrVolBlock,
		JPDBString CurrVolBlockPath, JPDBString oVolumeName, JPDBShort HomeSite, JPDBString HomeSiteAdd,
		JPDBShort HomePort, JPDBInteger oSQLStat) throws JtsException
	{
		NGOISRenameVolume(cabinetName, VolumeId, NewVolumeName, CurrVolBlock, CurrVolBlockPath, oVolumeName, HomeSite,
			HomeSiteAdd, HomePort, oSQLStat, new JPDBShort());
	}

	public void NGOISRenameVolume(String cabinetName, short VolumeId, String NewVolumeName, JPDBInteger CurrVolBlock,
		JPDBString CurrVolBlockPath, JPDBString oVolumeName, JPDBShort HomeSite, JPDBString HomeSiteAdd,
		JPDBShort HomePort, JPDBInteger oSQLStat, JPDBShort oSMSType) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			JtsStore.Volume oOther = oStore.volumeByName(NewVolumeName);
			if (oOther != null && oOther != oVol)
			{
				JtsStore.fail(oSQLStat, JtsStore.NAME_IN_USE, "Volume name " + NewVolumeName + " is already in use");
				return;
			}
			String strOldName = oVol.m_strName;
			oVol.m_strName = NewVolumeName;
			oVolumeName.value = strOldName;
			homeInfo(oStore, oVol, CurrVolBlock, CurrVolBlockPath, HomeSite, HomeSiteAdd, HomePort, oSMSType);
			JtsStore.ok(oSQLStat);
		}
	}

	// The size (in MB) applies to the volume and its current home block; oVolBlockSize receives the
	// former size. nFlag is 1 for a change and 0 for the undo of one; both store the size given.
	public void NGOISChangeVolBlockSize(String cabinetName, short VolumeId, short NewVolBlockSize, int nFlag,
		JPDBInteger CurrVolBlock, JPDBString CurrVolBlockPath, JPDBShort oVolBlockSize, JPDBShort HomeSite,
		JPDBString HomeSiteAdd, JPDBShort HomePort, JPDBInteger oSQLStat) throws JtsException
	{
		NGOISChangeVolBlockSize(cabinetName, VolumeId, NewVolBlockSize, nFlag, CurrVolBlock, CurrVolBlockPath,
			oVolBlockSize, HomeSite, HomeSiteAdd, HomePort, oSQLStat, new JPDBShort());
	}

	public void NGOISChangeVolBlockSize(String cabinetName, short VolumeId, short NewVolBlockSize, int nFlag,
		JPDBInteger CurrVolBlock, JPDBString CurrVolBlockPath, JPDBShort oVolBlockSize, JPDBShort HomeSite,
		JPDBString HomeSiteAdd, JPDBShort HomePort, JPDBInteger oSQLStat, JPDBShort oSMSType) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			short sOldSize = oVol.m_sBlockSize;
			oVol.m_sBlockSize = NewVolBlockSize;
			JtsStore.Block oBlock = JtsStore.currentBlock(oVol, oVol.m_sHomeSite);
			if (oBlock != null)
				oBlock.m_sSize = NewVolBlockSize;
			oVolBlockSize.value = sOldSize;
			homeInfo(oStore, oVol, CurrVolBlock, CurrVolBlockPath, HomeSite, HomeSiteAdd, HomePort, oSMSType);
			JtsStore.ok(oSQLStat);
		}
	}

	// oReplicateType receives the former type
	public void NGOISChangeReplicateType(String cabinetName, short VolumeId, char NewReplicateType,
		JPDBInteger CurrVolBlock, JPDBString CurrVolBlockPath, JPDBChar oReplicateType, JPDBShort HomeSite,
		JPDBString HomeSiteAdd, JPDBShort HomePort, JPDBInteger oSQLStat) throws JtsException
	{
		NGOISChangeReplicateType(cabinetName, VolumeId, NewReplicateType, CurrVolBlock, CurrVolBlockPath,
			oReplicateType, HomeSite, HomeSiteAdd, HomePort, oSQLStat, new JPDBShort());
	}

	public void NGOISChangeReplicateType(String cabinetName, short VolumeId, char NewReplicateType,
		JPDBInteger CurrVolBlock, JPDBString CurrVolBlockPath, JPDBChar oReplicateType, JPDBShort HomeSite,
		JPDBString HomeSiteAdd, JPDBShort HomePort, JPDBInteger oSQLStat, JPDBShort oSMSType) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			char cOldType = oVol.m_cRepType;
			oVol.m_cRepType = NewReplicateType;
			oReplicateType.value = cOldType;
			homeInfo(oStore, oVol, CurrVolBlock, CurrVolBlockPath, HomeSite, HomeSiteAdd, HomePort, oSMSType);
			JtsStore.ok(oSQLStat);
		}
	}

	// Sets the path of the volume on SiteId (the default path on the home site, the replica path
	// elsewhere) and opens a new volume block there at that path
	public void NGOISChangeDefVolumePathExt(String cabinetName, short VolumeId, short SiteId, String NewDefVolumePath,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBInteger oNewBlockId,
		JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oHomeSite, JPDBInteger oSQLStat) throws JtsException
	{
		NGOISChangeDefVolumePathExt(cabinetName, VolumeId, SiteId, NewDefVolumePath, oVolumeName, oVolBlockSize,
			oReplicateType, oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat, new JPDBShort());
	}

	public void NGOISChangeDefVolumePathExt(String cabinetName, short VolumeId, short SiteId, String NewDefVolumePath,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBInteger oNewBlockId,
		JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oHomeSite, JPDBInteger oSQLStat, JPDBShort oSMSType)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = siteVolume(oStore, VolumeId, SiteId, oSQLStat);
			if (oVol == null)
				return;
			if (SiteId == oVol.m_sHomeSite)
				oVol.m_strDefPath = NewDefVolumePath;
			else
				oVol.m_Replicas.put(Short.valueOf(SiteId), NewDefVolumePath);
			newBlock(oStore, oVol, SiteId, NewDefVolumePath, oVolumeName, oVolBlockSize, oReplicateType, oNewBlockId,
				oSiteAddress, oPortId, oHomeSite, oSMSType);
			JtsStore.ok(oSQLStat);
		}
	}

	// The volume when SiteId holds it, as home site or replica site
	private JtsStore.Volume siteVolume(JtsStore oStore, short sVolumeId, short sSiteId, JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		if (oVol == null || oStore.site(sSiteId, oStat) == null)
			return null;
		if (JtsStore.sitePath(oVol, sSiteId) == null)
		{
			JtsStore.fail(oStat, JtsStore.NOT_A_REPLICA, "Site " + sSiteId + " holds no copy of volume " + sVolumeId);
			return null;
		}
		return oVol;
	}

	// Opens the next volume block of the volume on a site and fills the caller's holders
	private static void newBlock(JtsStore oStore, JtsStore.Volume oVol, short sSiteId, String strPath,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBInteger oNewBlockId,
		JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oHomeSite, JPDBShort oSMSType)
	{
		JtsStore.Block oBlock = JtsStore.addBlock(oVol, sSiteId, JtsStore.nextBlockId(oVol, sSiteId), strPath);
		JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(sSiteId));
		oVolumeName.value = oVol.m_strName;
		oVolBlockSize.value = oVol.m_sBlockSize;
		oReplicateType.value = oVol.m_cRepType;
		oNewBlockId.value = oBlock.m_nId;
		oSiteAddress.value = oSite.m_strAddress;
		oPortId.value = oSite.m_sPort;
		oHomeSite.value = oVol.m_sHomeSite;
		oSMSType.value = oSite.m_sSMSType;
	}

	// Every volume as a Vector: its id (a Short) first, then a JPDBISSite for each replica site
	// (site id, SMS address, SMS port)
	public void NGOISGetSitesForAllVolumes(String cabinetName, Vector vVolReplicas, JPDBInteger oSQLStat)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			vVolReplicas.removeAllElements();
			for (JtsStore.Volume oVol : oStore.m_Volumes.values())
			{
				Vector vEntry = new Vector();
				vEntry.addElement(Short.valueOf(oVol.m_sId));
				for (Short oSiteId : oVol.m_Replicas.keySet())
				{
					JtsStore.Site oSite = oStore.m_Sites.get(oSiteId);
					if (oSite != null)
						vEntry.addElement(siteRow(oSite));
				}
				vVolReplicas.addElement(vEntry);
			}
			JtsStore.ok(oSQLStat);
		}
	}

	private static JPDBISSite siteRow(JtsStore.Site oSite)
	{
		JPDBISSite oRow = new JPDBISSite();
		oRow.m_nId = oSite.m_sId;
		oRow.m_strPath = oSite.m_strAddress;
		oRow.m_nPortId = oSite.m_sPort;
		return oRow;
	}

	// The home site and the replica sites of the volume, as JPDBISSite
	public void NGOISGetSitesForVolume(String cabinetName, short VolumeId, JPDBInteger oNoOfSites, JPDBInteger oSQLStat,
		Vector vSiteList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			vSiteList.removeAllElements();
			JtsStore.Site oHome = oStore.m_Sites.get(Short.valueOf(oVol.m_sHomeSite));
			if (oHome != null)
				vSiteList.addElement(siteRow(oHome));
			for (Short oSiteId : oVol.m_Replicas.keySet())
			{
				JtsStore.Site oSite = oStore.m_Sites.get(oSiteId);
				if (oSite != null)
					vSiteList.addElement(siteRow(oSite));
			}
			oNoOfSites.value = vSiteList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	// Every volume as a JPDBISVolume
	public void NGOISGetVolumesList(String cabinetName, JPDBInteger oNoOfVolumes, JPDBInteger oSQLStat,
		Vector vVolumeList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			vVolumeList.removeAllElements();
			for (JtsStore.Volume oVol : oStore.m_Volumes.values())
				vVolumeList.addElement(volumeRow(oVol));
			oNoOfVolumes.value = vVolumeList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	private static JPDBISVolume volumeRow(JtsStore.Volume oVol)
	{
		JPDBISVolume oRow = new JPDBISVolume();
		oRow.m_nVolumeId = oVol.m_sId;
		oRow.m_nHomeSite = oVol.m_sHomeSite;
		return oRow;
	}

	// The volumes that SiteId holds, as home site or replica site, as JPDBISVolume
	public void NGOISGetVolumesInfoForSite(String cabinetName, short SiteId, JPDBInteger oSQLStat,
		JPDBInteger TotalNoOfRecords, Vector vVolumeList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			if (oStore.site(SiteId, oSQLStat) == null)
				return;
			vVolumeList.removeAllElements();
			for (JtsStore.Volume oVol : oStore.m_Volumes.values())
				if (JtsStore.sitePath(oVol, SiteId) != null)
					vVolumeList.addElement(volumeRow(oVol));
			TotalNoOfRecords.value = vVolumeList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	// The home site (id, SMS address, port, storage type) and the home blocks, before the blocks and
	// then the volume are deleted
	public void NGOISGetDeleteVolumeInfo(String cabinetName, short VolumeId, JPDBShort oHomeSite, JPDBString oSiteAdd,
		JPDBShort oPortId, JPDBInteger oNoOfBlocks, JPDBInteger oSQLStat, Vector vVolBlkList) throws JtsException
	{
		NGOISGetDeleteVolumeInfo(cabinetName, VolumeId, oHomeSite, oSiteAdd, oPortId, oNoOfBlocks, oSQLStat,
			vVolBlkList, new JPDBShort());
	}

	public void NGOISGetDeleteVolumeInfo(String cabinetName, short VolumeId, JPDBShort oHomeSite, JPDBString oSiteAdd,
		JPDBShort oPortId, JPDBInteger oNoOfBlocks, JPDBInteger oSQLStat, Vector vVolBlkList, JPDBShort oSMSType)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			blockList(oVol, oVol.m_sHomeSite, vVolBlkList);
			oNoOfBlocks.value = vVolBlkList.size();
			homeInfo(oStore, oVol, new JPDBInteger(), new JPDBString(), oHomeSite, oSiteAdd, oPortId, oSMSType);
			JtsStore.ok(oSQLStat);
		}
	}

	// Takes ReplicaSite off the volume's replicas and lists the replica's blocks, which the caller
	// then deletes one by one
	public void NGOISGetDeleteVolumeReplicaInfo(String cabinetName, short VolumeId, short ReplicaSite,
		JPDBInteger oNoOfBlocks, JPDBString oRemoteSiteAdd, JPDBShort oPortId, JPDBInteger oSQLStat,
		Vector vVolBlkList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = replicaVolume(oStore, VolumeId, ReplicaSite, oSQLStat);
			if (oVol == null || oStore.site(ReplicaSite, oSQLStat) == null)
				return;
			JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(ReplicaSite));
			oVol.m_Replicas.remove(Short.valueOf(ReplicaSite));
			blockList(oVol, ReplicaSite, vVolBlkList);
			oNoOfBlocks.value = vVolBlkList.size();
			oRemoteSiteAdd.value = oSite.m_strAddress;
			oPortId.value = oSite.m_sPort;
			JtsStore.ok(oSQLStat);
		}
	}

	// Fills the list with the volume's blocks on a site, as JPDBISIdPath by ascending id
	private static void blockList(JtsStore.Volume oVol, short sSiteId, Vector vList)
	{
		vList.removeAllElements();
		for (JtsStore.Block oBlock : siteBlocks(oVol, sSiteId))
			vList.addElement(JtsStore.blockRow(oBlock));
	}

	private static ArrayList<JtsStore.Block> siteBlocks(JtsStore.Volume oVol, short sSiteId)
	{
		ArrayList<JtsStore.Block> oBlocks = new ArrayList<JtsStore.Block>();
		for (JtsStore.Block oBlock : oVol.m_Blocks)
			if (oBlock.m_sSiteId == sSiteId)
				oBlocks.add(oBlock);
		oBlocks.sort((a, b) -> Integer.compare(a.m_nId, b.m_nId));
		return oBlocks;
	}
	//---------------------------------------------------------------------------------------------
	// Volume blocks
	//---------------------------------------------------------------------------------------------

	// Opens the next volume block of the volume on SiteId at the volume's path on that site
	public void NGOISCreateVolBlock(String cabinetName, short VolumeId, short SiteId, JPDBString oVolBlockPath,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBInteger oNewBlockId,
		JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oHomeSite, JPDBInteger oSQLStat) throws JtsException
	{
		NGOISCreateVolBlock(cabinetName, VolumeId, SiteId, oVolBlockPath, oVolumeName, oVolBlockSize, oReplicateType,
			oNewBlockId, oSiteAddress, oPortId, oHomeSite, oSQLStat, new JPDBShort());
	}

	public void NGOISCreateVolBlock(String cabinetName, short VolumeId, short SiteId, JPDBString oVolBlockPath,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBInteger oNewBlockId,
		JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oHomeSite, JPDBInteger oSQLStat, JPDBShort oSMSType)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = siteVolume(oStore, VolumeId, SiteId, oSQLStat);
			if (oVol == null)
				return;
			oVolBlockPath.value = JtsStore.sitePath(oVol, SiteId);
			newBlock(oStore, oVol, SiteId, oVolBlockPath.value, oVolumeName, oVolBlockSize, oReplicateType, oNewBlockId,
				oSiteAddress, oPortId, oHomeSite, oSMSType);
			JtsStore.ok(oSQLStat);
		}
	}

	// Takes back a volume block whose file could not be made
	public void NGOISDeleteCreatedVolBlock(String cabinetName, short VolumeId, short SiteId, int VolBlockId,
		JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			removeBlock(oStore, VolumeId, SiteId, VolBlockId, oSQLStat);
		}
	}

	// Removes the volume block with the document copies in it; the outputs name its file
	public void NGOISDeleteVolBlock(String cabinetName, short VolumeId, short SiteId, int VolBlockId,
		JPDBString Version, JPDBShort DiskId, JPDBShort OldVolumeId, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			if (removeBlock(oStore, VolumeId, SiteId, VolBlockId, oSQLStat) == null)
				return;
			Version.value = JtsStore.VERSION;
			DiskId.value = 0;
			OldVolumeId.value = 0;
		}
	}

	private JtsStore.Block removeBlock(JtsStore oStore, short sVolumeId, short sSiteId, int nBlockId,
		JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		if (oVol == null)
			return null;
		JtsStore.Block oBlock = oStore.block(oVol, sSiteId, nBlockId, oStat);
		if (oBlock == null)
			return null;
		JtsStore.dropCopies(oVol, oBlock);
		oVol.m_Blocks.remove(oBlock);
		JtsStore.ok(oStat);
		return oBlock;
	}

	// What names the block's file: version, header size, old volume id and disk id
	public void NGOISGetVolBlockInfo(String cabinetName, short VolumeId, short SiteId, int VolBlockId,
		JPDBString Version, JPDBShort VolBlockHeader, JPDBShort OldVolumeId, JPDBShort DiskId, JPDBInteger oSQLStat)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null || oStore.block(oVol, SiteId, VolBlockId, oSQLStat) == null)
				return;
			Version.value = JtsStore.VERSION;
			VolBlockHeader.value = JtsStore.VOLBLOCK_HEADER;
			OldVolumeId.value = 0;
			DiskId.value = 0;
			JtsStore.ok(oSQLStat);
		}
	}

	// The volume's blocks on SiteId as JPDBISIdPath; nSortOrder 0 by ascending id, else descending
	public void NGOISGetVolBlocksList(String cabinetName, short VolumeId, short SiteId, JPDBInteger oNoOfBlocks,
		JPDBInteger oSQLStat, Vector vVolBlockList) throws JtsException
	{
		NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, oNoOfBlocks, oSQLStat, vVolBlockList, 0);
	}

	public void NGOISGetVolBlocksList(String cabinetName, short VolumeId, short SiteId, JPDBInteger oNoOfBlocks,
		JPDBInteger oSQLStat, Vector vVolBlockList, int nSortOrder) throws JtsException
	{
		NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, "", "", 0, 0, oNoOfBlocks, oSQLStat, new JPDBInteger(),
			new JPDBInteger(), vVolBlockList, nSortOrder, "");
	}

	// The blocks created between StartDate and EndDate, NoOfRecordsToFetch of them (0: all) from the
	// StartIndex-th on (0 is the first)
	public void NGOISGetVolBlocksList(String cabinetName, short VolumeId, short SiteId, String StartDate,
		String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger oNoOfBlocks, JPDBInteger oSQLStat,
		JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlockList, int nSortOrder)
		throws JtsException
	{
		NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, StartDate, EndDate, StartIndex, NoOfRecordsToFetch,
			oNoOfBlocks, oSQLStat, NoOfRecordsFetched, TotalNoOfRecords, vVolBlockList, nSortOrder, "");
	}

	// SourceLabel, when given, keeps only the blocks whose path is on that SMS label
	public void NGOISGetVolBlocksList(String cabinetName, short VolumeId, short SiteId, String StartDate,
		String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger oNoOfBlocks, JPDBInteger oSQLStat,
		JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlockList, int nSortOrder,
		String SourceLabel) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			ArrayList<JtsStore.Block> oBlocks = datedBlocks(oStore, VolumeId, SiteId, StartDate, EndDate, oSQLStat);
			if (oBlocks == null)
				return;
			if (SourceLabel != null && SourceLabel.length() > 0)
				oBlocks.removeIf(oBlock -> !onLabel(oBlock.m_strPath, SourceLabel));
			if (nSortOrder != 0)
				Collections.reverse(oBlocks);
			page(oBlocks, StartIndex, NoOfRecordsToFetch, vVolBlockList, NoOfRecordsFetched, TotalNoOfRecords);
			oNoOfBlocks.value = vVolBlockList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	// Whether a path "SMS:<label>..." is on the label
	private static boolean onLabel(String strPath, String strLabel)
	{
		String strStart = "SMS:" + strLabel;
		if (strPath.length() < strStart.length() || !strPath.substring(0, strStart.length()).equalsIgnoreCase(strStart))
			return false;
		return strPath.length() == strStart.length() || !Character.isLetterOrDigit(strPath.charAt(strStart.length()));
	}

	// The volume's blocks on a site created in the date range, by ascending id; null on a bad
	// volume, site or date
	private ArrayList<JtsStore.Block> datedBlocks(JtsStore oStore, short sVolumeId, short sSiteId, String strStart,
		String strEnd, JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		if (oVol == null || oStore.site(sSiteId, oStat) == null)
			return null;
		long lStart = JtsStore.parseDate(strStart, false);
		long lEnd = JtsStore.parseDate(strEnd, true);
		if (lStart < 0 || lEnd < 0)
		{
			JtsStore.fail(oStat, JtsStore.BAD_VALUE, "Invalid date " + strStart + " or " + strEnd);
			return null;
		}
		ArrayList<JtsStore.Block> oBlocks = siteBlocks(oVol, sSiteId);
		oBlocks.removeIf(oBlock -> oBlock.m_lCreated < lStart || oBlock.m_lCreated > lEnd);
		return oBlocks;
	}

	private static void page(ArrayList<JtsStore.Block> oBlocks, int nStart, int nCount, Vector vList,
		JPDBInteger oFetched, JPDBInteger oTotal)
	{
		vList.removeAllElements();
		for (int i = Math.max(nStart, 0); i < oBlocks.size() && (nCount <= 0 || vList.size() < nCount); i++)
			vList.addElement(JtsStore.blockRow(oBlocks.get(i)));
		oFetched.value = vList.size();
		oTotal.value = oBlocks.size();
	}

	//---------------------------------------------------------------------------------------------
	// Locks: a volume block is locked for a user and a process (1 replication, 2 compaction,
	// 3 move). LockBy and ProcId receive the holder of the lock.
	//---------------------------------------------------------------------------------------------

	public void NGOISLockObject(String cabinetName, short SiteId, short VolumeId, int VolBlockId, int UserId,
		short ProcId, JPDBInteger LockBy, JPDBShort ForProcId, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Block oBlock = lockedBlock(oStore, VolumeId, SiteId, VolBlockId, UserId, ProcId, LockBy, ForProcId,
				oSQLStat);
			if (oBlock == null)
				return;
			lock(oBlock, UserId, ProcId, LockBy, ForProcId);
		}
	}

	public void NGOISUNLockObject(String cabinetName, short SiteId, short VolumeId, int VolBlockId,
		JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			JtsStore.Block oBlock = oStore.block(oVol, SiteId, VolBlockId, oSQLStat);
			if (oBlock == null)
				return;
			unlock(oBlock);
			JtsStore.ok(oSQLStat);
		}
	}

	// Also frees the block of the same id on ReplicaSiteId, where there is one
	public void NGOISUNLockObject(String cabinetName, short SiteId, short VolumeId, int VolBlockId, short ReplicaSiteId,
		JPDBInteger oSQLStat) throws JtsException
	{
		NGOISUNLockObject(cabinetName, SiteId, VolumeId, VolBlockId, oSQLStat);
		if (oSQLStat.value != 0)
			return;
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			JtsStore.Block oBlock = (oVol == null) ? null : oStore.block(oVol, ReplicaSiteId, VolBlockId, new JPDBInteger());
			if (oBlock != null)
				unlock(oBlock);
		}
	}

	// The locked blocks of all volumes, as JPDBISIdPath
	public void NGOISGetLockedVolBlockList(String cabinetName, JPDBInteger NoOfVolBlks, Vector Result)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			Result.removeAllElements();
			for (JtsStore.Volume oVol : oStore.m_Volumes.values())
				for (JtsStore.Block oBlock : oVol.m_Blocks)
					if (oBlock.m_nLockBy != 0)
						Result.addElement(JtsStore.blockRow(oBlock));
			NoOfVolBlks.value = Result.size();
		}
	}

	// The block when it exists and no other user or process holds its lock
	private JtsStore.Block lockedBlock(JtsStore oStore, short sVolumeId, short sSiteId, int nBlockId, int nUserId,
		short sProcId, JPDBInteger oLockBy, JPDBShort oProcId, JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		if (oVol == null)
			return null;
		JtsStore.Block oBlock = oStore.block(oVol, sSiteId, nBlockId, oStat);
		if (oBlock == null || !free(oBlock, nUserId, sProcId, oLockBy, oProcId, oStat))
			return null;
		JtsStore.ok(oStat);
		return oBlock;
	}

	private static boolean free(JtsStore.Block oBlock, int nUserId, short sProcId, JPDBInteger oLockBy,
		JPDBShort oProcId, JPDBInteger oStat)
	{
		oLockBy.value = oBlock.m_nLockBy;
		oProcId.value = oBlock.m_sLockProc;
		if (oBlock.m_nLockBy != 0 && (oBlock.m_nLockBy != nUserId || oBlock.m_sLockProc != sProcId))
		{
			JtsStore.fail(oStat, JtsStore.BLOCK_LOCKED, "Volume block " + oBlock.m_nId + " is locked by user "
				+ oBlock.m_nLockBy + " for process " + oBlock.m_sLockProc);
			return false;
		}
		return true;
	}

	private static void lock(JtsStore.Block oBlock, int nUserId, short sProcId, JPDBInteger oLockBy, JPDBShort oProcId)
	{
		oBlock.m_nLockBy = nUserId;
		oBlock.m_sLockProc = sProcId;
		oLockBy.value = nUserId;
		oProcId.value = sProcId;
	}

	private static void unlock(JtsStore.Block oBlock)
	{
		oBlock.m_nLockBy = 0;
		oBlock.m_sLockProc = 0;
	}

	//---------------------------------------------------------------------------------------------
	// Move and compaction
	//---------------------------------------------------------------------------------------------

	// Locks the block for the move and gives its path, site, file name parts and documents
	public void NGOISGetMoveVolBlockInfo(String cabinetName, short VolumeId, short SiteId, int VolBlockId, int UserId,
		short ProcId, JPDBString oOldVolBlockPath, JPDBString oSiteAddress, JPDBShort oPortId, JPDBString Version,
		JPDBShort VolBlockHeader, JPDBShort DiskId, JPDBShort OldVolumeId, JPDBInteger oSQLStat, JPDBInteger LockBy,
		JPDBShort ProcIdOut, JPDBInteger oTotalDocs, Vector vDocList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Block oBlock = lockedBlock(oStore, VolumeId, SiteId, VolBlockId, UserId, ProcId, LockBy, ProcIdOut,
				oSQLStat);
			if (oBlock == null || oStore.site(SiteId, oSQLStat) == null)
				return;
			JtsStore.Volume oVol = oStore.m_Volumes.get(Short.valueOf(VolumeId));
			JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(SiteId));
			vDocList.removeAllElements();
			for (JtsStore.Doc oDoc : JtsStore.copiesIn(oVol, oBlock, false))
				vDocList.addElement(JtsStore.docRow(oDoc, SiteId));
			for (JtsStore.Doc oDoc : JtsStore.copiesIn(oVol, oBlock, true))
				vDocList.addElement(JtsStore.docRow(oDoc, SiteId));
			oTotalDocs.value = vDocList.size();
			oOldVolBlockPath.value = oBlock.m_strPath;
			oSiteAddress.value = oSite.m_strAddress;
			oPortId.value = oSite.m_sPort;
			Version.value = JtsStore.VERSION;
			VolBlockHeader.value = JtsStore.VOLBLOCK_HEADER;
			DiskId.value = 0;
			OldVolumeId.value = 0;
			lock(oBlock, UserId, ProcId, LockBy, ProcIdOut);
			JtsStore.ok(oSQLStat);
		}
	}

	// The block's files now lie at NewVolBlockPath; the move's lock is freed
	public void NGOISMoveVolumeBlock(String cabinetName, short VolumeId, short SiteId, int VolBlockId, int UserId,
		short ProcId, String NewVolBlockPath, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcIdOut)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Block oBlock = lockedBlock(oStore, VolumeId, SiteId, VolBlockId, UserId, ProcId, LockBy, ProcIdOut,
				oSQLStat);
			if (oBlock == null)
				return;
			oBlock.m_strPath = NewVolBlockPath;
			unlock(oBlock);
		}
	}

	// Locks the block for compaction and lists its live documents by offset (and, in the longer
	// form, its deleted ones). A block without deleted documents answers 60012, already compacted.
	public void NGOISGetCompactionReport(String cabinetName, short VolumeId, short SiteId, int VolBlockId, int UserId,
		short ProcId, JPDBString oVolBlockPath, JPDBInteger oTotalDocs, JPDBString oSiteAddress, JPDBShort oPortId,
		JPDBString Version, JPDBShort OldVolumeId, JPDBShort DiskId, JPDBShort DocHeader, JPDBShort VolBlockHeader,
		JPDBInteger oSQLStat, Vector vDocList, JPDBInteger LockBy, JPDBShort ProcIdOut) throws JtsException
	{
		NGOISGetCompactionReport(cabinetName, VolumeId, SiteId, VolBlockId, UserId, ProcId, oVolBlockPath, oTotalDocs,
			oSiteAddress, oPortId, Version, OldVolumeId, DiskId, DocHeader, VolBlockHeader, oSQLStat, vDocList, LockBy,
			ProcIdOut, new JPDBShort(), new JPDBInteger(), new Vector());
	}

	public void NGOISGetCompactionReport(String cabinetName, short VolumeId, short SiteId, int VolBlockId, int UserId,
		short ProcId, JPDBString oVolBlockPath, JPDBInteger oTotalDocs, JPDBString oSiteAddress, JPDBShort oPortId,
		JPDBString Version, JPDBShort OldVolumeId, JPDBShort DiskId, JPDBShort DocHeader, JPDBShort VolBlockHeader,
		JPDBInteger oSQLStat, Vector vDocList, JPDBInteger LockBy, JPDBShort ProcIdOut, JPDBShort oSMSType,
		JPDBInteger oTotalDeletedDocs, Vector vDeletedDocList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Block oBlock = lockedBlock(oStore, VolumeId, SiteId, VolBlockId, UserId, ProcId, LockBy, ProcIdOut,
				oSQLStat);
			if (oBlock == null || oStore.site(SiteId, oSQLStat) == null)
				return;
			JtsStore.Volume oVol = oStore.m_Volumes.get(Short.valueOf(VolumeId));
			ArrayList<JtsStore.Doc> oDeleted = JtsStore.copiesIn(oVol, oBlock, true);
			if (oDeleted.isEmpty())
			{
				JtsStore.fail(oSQLStat, JtsStore.ALREADY_COMPACTED, "Volume block " + VolBlockId + " is already compacted");
				return;
			}
			vDocList.removeAllElements();
			for (JtsStore.Doc oDoc : JtsStore.copiesIn(oVol, oBlock, false))
				vDocList.addElement(JtsStore.docRow(oDoc, SiteId));
			vDeletedDocList.removeAllElements();
			for (JtsStore.Doc oDoc : oDeleted)
				vDeletedDocList.addElement(JtsStore.docRow(oDoc, SiteId));
			oTotalDocs.value = vDocList.size();
			oTotalDeletedDocs.value = vDeletedDocList.size();
			JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(SiteId));
			oVolBlockPath.value = oBlock.m_strPath;
			oSiteAddress.value = oSite.m_strAddress;
			oPortId.value = oSite.m_sPort;
			oSMSType.value = oSite.m_sSMSType;
			Version.value = JtsStore.VERSION;
			OldVolumeId.value = 0;
			DiskId.value = 0;
			DocHeader.value = JtsStore.DOC_HEADER;
			VolBlockHeader.value = JtsStore.VOLBLOCK_HEADER;
			lock(oBlock, UserId, ProcId, LockBy, ProcIdOut);
			JtsStore.ok(oSQLStat);
		}
	}

	// The block has been rewritten: its live documents follow the block header one after the other
	// in the order of their former offsets, the deleted ones are gone, and the lock is freed
	public void NGOISCompactVolumeBlock(String cabinetName, short VolumeId, short SiteId, int VolBlockId, int UserId,
		short ProcId, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcIdOut) throws JtsException
	{
		compact(open(cabinetName), VolumeId, SiteId, VolBlockId, UserId, ProcId, oSQLStat, LockBy, ProcIdOut, null);
	}

	// DeletedDocList: the deleted documents that the rewrite left out; lDuration: its time in ms
	public void NGOISCompactVolumeBlock(String cabinetName, short VolumeId, short SiteId, int VolBlockId, int UserId,
		short ProcId, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcIdOut, JPDBISDoc[] DeletedDocList,
		long lDuration) throws JtsException
	{
		compact(open(cabinetName), VolumeId, SiteId, VolBlockId, UserId, ProcId, oSQLStat, LockBy, ProcIdOut,
			DeletedDocList);
	}

	private void compact(JtsStore oStore, short sVolumeId, short sSiteId, int nBlockId, int nUserId, short sProcId,
		JPDBInteger oStat, JPDBInteger oLockBy, JPDBShort oProcId, JPDBISDoc[] arrLeftOut)
	{
		synchronized (oStore)
		{
			JtsStore.Block oBlock = lockedBlock(oStore, sVolumeId, sSiteId, nBlockId, nUserId, sProcId, oLockBy, oProcId,
				oStat);
			if (oBlock == null)
				return;
			JtsStore.Volume oVol = oStore.m_Volumes.get(Short.valueOf(sVolumeId));
			Short oSite = Short.valueOf(sSiteId);
			ArrayList<JtsStore.Doc> oLeftOut = JtsStore.copiesIn(oVol, oBlock, true);
			if (arrLeftOut != null)
			{
				oLeftOut.clear();
				for (int i = 0; i < arrLeftOut.length; i++)
					oLeftOut.add(oVol.m_Docs.get(Integer.valueOf(arrLeftOut[i].m_nDocIndex)));
			}
			ArrayList<JtsStore.Doc> oKept = JtsStore.copiesIn(oVol, oBlock, false);
			oKept.addAll(JtsStore.copiesIn(oVol, oBlock, true));
			oKept.sort((a, b) -> Integer.compare(a.m_Copies.get(oSite).m_nOffset, b.m_Copies.get(oSite).m_nOffset));
			int nOffset = JtsStore.VOLBLOCK_HEADER;
			for (JtsStore.Doc oDoc : oKept)
			{
				if (oLeftOut.contains(oDoc))
				{
					oDoc.m_Copies.remove(oSite);
					if (oDoc.m_Copies.isEmpty() && oDoc.m_Pending.isEmpty())
						oVol.m_Docs.remove(Integer.valueOf(oDoc.m_nIndex));
					continue;
				}
				oDoc.m_Copies.get(oSite).m_nOffset = nOffset;
				nOffset += JtsStore.DOC_HEADER + oDoc.m_nSize;
			}
			oBlock.m_nUsed = nOffset;
			unlock(oBlock);
		}
	}

	// The volume's blocks on SiteId that hold deleted documents, created in the date range
	public void NGOISGetVolBlockListForCompaction(String cabinetName, short VolumeId, short SiteId, String StartDate,
		String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger NoOfBlocks, JPDBInteger oSQLStat,
		JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlocksList) throws JtsException
	{
		NGOISGetVolBlockListForCompaction(cabinetName, VolumeId, SiteId, StartDate, EndDate, StartIndex,
			NoOfRecordsToFetch, 0, 'A', NoOfBlocks, oSQLStat, NoOfRecordsFetched, TotalNoOfRecords, vVolBlocksList);
	}

	// SortOrder 0 orders by block id, any other value by the deleted bytes to win back; OrderType
	// 'D' for descending, else ascending
	public void NGOISGetVolBlockListForCompaction(String cabinetName, short VolumeId, short SiteId, String StartDate,
		String EndDate, int StartIndex, int NoOfRecordsToFetch, int SortOrder, char OrderType, JPDBInteger NoOfBlocks,
		JPDBInteger oSQLStat, JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlocksList)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			ArrayList<JtsStore.Block> oBlocks = datedBlocks(oStore, VolumeId, SiteId, StartDate, EndDate, oSQLStat);
			if (oBlocks == null)
				return;
			JtsStore.Volume oVol = oStore.m_Volumes.get(Short.valueOf(VolumeId));
			oBlocks.removeIf(oBlock -> deletedBytes(oVol, oBlock) == 0);
			if (SortOrder != 0)
				oBlocks.sort((a, b) -> Long.compare(deletedBytes(oVol, a), deletedBytes(oVol, b)));
			if (OrderType == 'D' || OrderType == 'd')
				Collections.reverse(oBlocks);
			page(oBlocks, StartIndex, NoOfRecordsToFetch, vVolBlocksList, NoOfRecordsFetched, TotalNoOfRecords);
			NoOfBlocks.value = vVolBlocksList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	// Bytes that the deleted documents of a block take, headers included
	private static long deletedBytes(JtsStore.Volume oVol, JtsStore.Block oBlock)
	{
		long lBytes = 0;
		for (JtsStore.Doc oDoc : JtsStore.copiesIn(oVol, oBlock, true))
			lBytes += JtsStore.DOC_HEADER + oDoc.m_nSize;
		return lBytes;
	}

	// Per site and volume, as JPDBISReplicateDoc: the documents kept and the bytes their blocks use
	// (SitVolTotalSize), and the deleted documents and the bytes compaction would free (SitVolFreeSize)
	public void NGOISGetPreCompactionInfo(String cabinetName, JPDBInteger oSQLStat, Vector SitVolTotalSize,
		Vector SitVolFreeSize, JPDBInteger oRecforTotalsize, JPDBInteger oRecforFreesize) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			SitVolTotalSize.removeAllElements();
			SitVolFreeSize.removeAllElements();
			for (JtsStore.Volume oVol : oStore.m_Volumes.values())
				for (JtsStore.Site oSite : oStore.m_Sites.values())
				{
					JPDBISReplicateDoc oTotal = new JPDBISReplicateDoc();
					JPDBISReplicateDoc oFree = new JPDBISReplicateDoc();
					oTotal.m_nVolumeId = oFree.m_nVolumeId = oVol.m_sId;
					oTotal.m_nSiteId = oFree.m_nSiteId = oSite.m_sId;
					ArrayList<JtsStore.Block> oBlocks = siteBlocks(oVol, oSite.m_sId);
					if (oBlocks.isEmpty())
						continue;
					for (JtsStore.Block oBlock : oBlocks)
					{
						oTotal.m_nDocsReplicated += JtsStore.copiesIn(oVol, oBlock, false).size();
						oTotal.m_nSumDocSize += oBlock.m_nUsed;
						oFree.m_nDocsReplicated += JtsStore.copiesIn(oVol, oBlock, true).size();
						oFree.m_nSumDocSize += deletedBytes(oVol, oBlock);
					}
					SitVolTotalSize.addElement(oTotal);
					SitVolFreeSize.addElement(oFree);
				}
			oRecforTotalsize.value = SitVolTotalSize.size();
			oRecforFreesize.value = SitVolFreeSize.size();
			JtsStore.ok(oSQLStat);
		}
	}
	//---------------------------------------------------------------------------------------------
	// Documents
	//---------------------------------------------------------------------------------------------

	// Places a document of DocSize bytes in the volume's current home block: oVolBlockId and
	// oDocOffset say where the caller writes its 965-byte header, the data following it. When the
	// block has no room, the status is 60040 and oVolBlockId is the id of the block the caller is to
	// create (at oVolBlockPath) before NGOISAddDocWithVolBlockCreation; no document is made then.
	public void NGOISAddDocument(String cabinetName, short VolumeId, int DocSize, String UserIndex,
		JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite,
		JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oSQLStat, JPDBShort oSMSType) throws JtsException
	{
		addDoc(open(cabinetName), VolumeId, DocSize, UserIndex, -1, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset,
			oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, DocSize,
			'N', "", new JPDBString());
	}

	// OrgDocSize: size of the document before encryption; VolEncrFlag 'Y' when it is encrypted
	public void NGOISAddDocument(String cabinetName, short VolumeId, int DocSize, String UserIndex,
		JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite,
		JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oSQLStat, JPDBShort oSMSType, int OrgDocSize,
		char VolEncrFlag, String FileExt, JPDBString oFileType) throws JtsException
	{
		addDoc(open(cabinetName), VolumeId, DocSize, UserIndex, -1, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset,
			oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize,
			VolEncrFlag, FileExt, oFileType);
	}

	// tranFlag: the caller's transaction flag, which the store does not need
	public void NGOISAddDocument(String cabinetName, short VolumeId, int DocSize, String UserIndex,
		JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite,
		JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oSQLStat, String tranFlag, JPDBShort oSMSType,
		int OrgDocSize, char VolEncrFlag, String FileExt, JPDBString oFileType) throws JtsException
	{
		addDoc(open(cabinetName), VolumeId, DocSize, UserIndex, -1, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset,
			oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize,
			VolEncrFlag, FileExt, oFileType);
	}

	// As NGOISAddDocument, after the caller has created block NewVolBlockId (the id a 60040 answer
	// gave) on the home site: the block is taken into the store first
	public void NGOISAddDocWithVolBlockCreation(String cabinetName, short VolumeId, int DocSize, String UserIndex,
		int NewVolBlockId, JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath,
		JPDBInteger oDocOffset, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType,
		JPDBShort oHomeSite, JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oSQLStat) throws JtsException
	{
		addDoc(open(cabinetName), VolumeId, DocSize, UserIndex, NewVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath,
			oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat,
			new JPDBShort(), DocSize, 'N', "", new JPDBString());
	}

	public void NGOISAddDocWithVolBlockCreation(String cabinetName, short VolumeId, int DocSize, String UserIndex,
		int NewVolBlockId, JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath,
		JPDBInteger oDocOffset, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType,
		JPDBShort oHomeSite, JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oSQLStat, String tranFlag,
		int OrgDocSize, char VolEncrFlag) throws JtsException
	{
		addDoc(open(cabinetName), VolumeId, DocSize, UserIndex, NewVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath,
			oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat,
			new JPDBShort(), OrgDocSize, VolEncrFlag, "", new JPDBString());
	}

	public void NGOISAddDocWithVolBlockCreation(String cabinetName, short VolumeId, int DocSize, String UserIndex,
		int NewVolBlockId, JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath,
		JPDBInteger oDocOffset, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType,
		JPDBShort oHomeSite, JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oSQLStat, int OrgDocSize,
		char VolEncrFlag, String FileExt, JPDBString oFileType) throws JtsException
	{
		addDoc(open(cabinetName), VolumeId, DocSize, UserIndex, NewVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath,
			oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat,
			new JPDBShort(), OrgDocSize, VolEncrFlag, FileExt, oFileType);
	}

	// nNewBlockId -1 when the caller created no block; cEncrFlag 'Y' when the caller stored the
	// document encrypted (the calls without the flag store it as given)
	private void addDoc(JtsStore oStore, short sVolumeId, int nDocSize, String strUserIndex, int nNewBlockId,
		JPDBInteger oDocIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite,
		JPDBString oHomeAdd, JPDBShort oHomePort, JPDBInteger oStat, JPDBShort oSMSType, int nOrgSize,
		char cEncrFlag, String strExt, JPDBString oFileType)
	{
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
			if (oVol == null)
				return;
			if (!oVol.m_bFinalised)
			{
				JtsStore.fail(oStat, JtsStore.VOLUME_NOT_FINALISED, "Volume " + sVolumeId + " is not finalised");
				return;
			}
			short sHome = oVol.m_sHomeSite;
			if (nNewBlockId >= 0 && oStore.block(oVol, sHome, nNewBlockId, new JPDBInteger()) == null)
				JtsStore.addBlock(oVol, sHome, nNewBlockId, oVol.m_strDefPath);
			homeInfo(oStore, oVol, new JPDBInteger(), new JPDBString(), oHomeSite, oHomeAdd, oHomePort, oSMSType);
			oVolumeName.value = oVol.m_strName;
			oVolBlockSize.value = oVol.m_sBlockSize;
			oReplicateType.value = oVol.m_cRepType;
			oFileType.value = JtsStore.FILE_TYPE;
			JtsStore.Block oBlock = JtsStore.currentBlock(oVol, sHome);
			if (oBlock == null || !JtsStore.fits(oBlock, nDocSize))
			{
				oVolBlockId.value = JtsStore.nextBlockId(oVol, sHome);
				oVolBlockPath.value = oVol.m_strDefPath;
				JtsStore.fail(oStat, JtsStore.NEW_BLOCK_NEEDED, "A new volume block is needed");
				return;
			}
			JtsStore.Doc oDoc = new JtsStore.Doc();
			oDoc.m_nIndex = oVol.m_nNextDocIndex++;
			oDoc.m_nSize = nDocSize;
			oDoc.m_nOrgSize = nOrgSize;
			oDoc.m_strUserIndex = (strUserIndex == null) ? "" : strUserIndex;
			oDoc.m_strExt = (strExt == null) ? "" : strExt;
			oDoc.m_cEncrFlag = cEncrFlag;
			JtsStore.Copy oCopy = JtsStore.place(oBlock, nDocSize);
			oDoc.m_Copies.put(Short.valueOf(sHome), oCopy);
			oVol.m_Docs.put(Integer.valueOf(oDoc.m_nIndex), oDoc);
			oStore.audit(sVolumeId, sHome, "Add", oDoc);
			oDocIndex.value = oDoc.m_nIndex;
			oVolBlockId.value = oBlock.m_nId;
			oVolBlockPath.value = oBlock.m_strPath;
			oDocOffset.value = oCopy.m_nOffset;
			JtsStore.ok(oStat);
		}
	}

	// Where to read a document from: its copy on SiteId when there is one (oDocOnRemoteSite 0), else
	// its copy on another site (1), the home site first. oDocOffset points at the document header,
	// DocHeader bytes before the data; oRemoteSite* name the site of the copy either way. A negative
	// DocIndex looks the document up by UserIndex.
	public void NGOISGetDocument(String cabinetName, short VolumeId, short SiteId, int DocIndex, String UserIndex,
		JPDBInteger oDocOnRemoteSite, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBInteger oDocSize, JPDBString oSiteName, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
		JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort VolBlockHeader, JPDBShort DiskId,
		JPDBShort OldVolumeId, JPDBInteger oSQLStat) throws JtsException
	{
		getDoc(open(cabinetName), VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
			oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
			VolBlockHeader, DiskId, OldVolumeId, new JPDBString(), oSQLStat, new JPDBShort(), new JPDBChar(),
			new JPDBInteger(), new JPDBString(), new JPDBString());
	}

	// oIsEncrypt 'Y' for an encrypted document, whose original size is oActualDocSize
	public void NGOISGetDocument(String cabinetName, short VolumeId, short SiteId, int DocIndex, String UserIndex,
		JPDBInteger oDocOnRemoteSite, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBInteger oDocSize, JPDBString oSiteName, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
		JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort VolBlockHeader, JPDBShort DiskId,
		JPDBShort OldVolumeId, JPDBInteger oSQLStat, JPDBShort oSMSType, JPDBChar oIsEncrypt,
		JPDBInteger oActualDocSize, JPDBString oFileExt, JPDBString oFileType) throws JtsException
	{
		getDoc(open(cabinetName), VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
			oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
			VolBlockHeader, DiskId, OldVolumeId, new JPDBString(), oSQLStat, oSMSType, oIsEncrypt, oActualDocSize,
			oFileExt, oFileType);
	}

	// oAppName: the application of the document, named by its file extension ("tif", "pdf", ...)
	public void NGOISGetDocument(String cabinetName, short VolumeId, short SiteId, int DocIndex, String UserIndex,
		JPDBInteger oDocOnRemoteSite, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBInteger oDocSize, JPDBString oSiteName, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
		JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort VolBlockHeader, JPDBShort DiskId,
		JPDBShort OldVolumeId, JPDBString oAppName, JPDBInteger oSQLStat, JPDBShort oSMSType, JPDBChar oIsEncrypt,
		JPDBInteger oActualDocSize, JPDBString oFileExt, JPDBString oFileType) throws JtsException
	{
		getDoc(open(cabinetName), VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
			oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
			VolBlockHeader, DiskId, OldVolumeId, oAppName, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt,
			oFileType);
	}

	private void getDoc(JtsStore oStore, short sVolumeId, short sSiteId, int nDocIndex, String strUserIndex,
		JPDBInteger oOnRemote, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBInteger oDocSize, JPDBString oSiteName, JPDBShort oSiteId, JPDBString oSiteAdd, JPDBShort oPortId,
		JPDBString oVersion, JPDBShort oDocHeader, JPDBShort oVolBlockHeader, JPDBShort oDiskId,
		JPDBShort oOldVolumeId, JPDBString oAppName, JPDBInteger oStat, JPDBShort oSMSType, JPDBChar oIsEncrypt,
		JPDBInteger oActualDocSize, JPDBString oFileExt, JPDBString oFileType)
	{
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
			if (oVol == null)
				return;
			JtsStore.Doc oDoc = oStore.liveDoc(oVol, nDocIndex, strUserIndex, oStat);
			if (oDoc == null)
				return;
			short sFrom = readSite(oVol, oDoc, sSiteId);
			if (sFrom < 0)
			{
				JtsStore.fail(oStat, JtsStore.DOC_NOT_FOUND, "Document " + oDoc.m_nIndex + " has no copy left");
				return;
			}
			JtsStore.Copy oCopy = oDoc.m_Copies.get(Short.valueOf(sFrom));
			JtsStore.Block oBlock = oStore.block(oVol, sFrom, oCopy.m_nBlockId, oStat);
			if (oBlock == null)
				return;
			JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(sFrom));
			oOnRemote.value = (sFrom == sSiteId) ? 0 : 1;
			oVolBlockId.value = oBlock.m_nId;
			oVolBlockPath.value = oBlock.m_strPath;
			oDocOffset.value = oCopy.m_nOffset;
			oDocSize.value = oDoc.m_nSize;
			oSiteId.value = sFrom;
			if (oSite != null)
			{
				oSiteName.value = oSite.m_strName;
				oSiteAdd.value = oSite.m_strAddress;
				oPortId.value = oSite.m_sPort;
				oSMSType.value = oSite.m_sSMSType;
			}
			oVersion.value = JtsStore.VERSION;
			oDocHeader.value = JtsStore.DOC_HEADER;
			oVolBlockHeader.value = JtsStore.VOLBLOCK_HEADER;
			oDiskId.value = 0;
			oOldVolumeId.value = 0;
			oAppName.value = oDoc.m_strExt;
			oIsEncrypt.value = oDoc.m_cEncrFlag;
			oActualDocSize.value = oDoc.m_nOrgSize;
			oFileExt.value = oDoc.m_strExt;
			oFileType.value = JtsStore.FILE_TYPE;
			JtsStore.ok(oStat);
		}
	}

	// The site to read a document from: sSiteId when it has a live copy, else the home site, else
	// any site with a live copy; -1 when none is left
	private static short readSite(JtsStore.Volume oVol, JtsStore.Doc oDoc, short sSiteId)
	{
		if (liveCopy(oDoc, sSiteId))
			return sSiteId;
		if (liveCopy(oDoc, oVol.m_sHomeSite))
			return oVol.m_sHomeSite;
		for (Short oSite : oDoc.m_Copies.keySet())
			if (liveCopy(oDoc, oSite.shortValue()))
				return oSite.shortValue();
		return -1;
	}

	private static boolean liveCopy(JtsStore.Doc oDoc, short sSiteId)
	{
		JtsStore.Copy oCopy = oDoc.m_Copies.get(Short.valueOf(sSiteId));
		return oCopy != null && !oCopy.m_bDeleted;
	}

	// DocSize receives the size of the document as it was added (before any encryption)
	public void NGOISGetDocSize(String cabinetName, short VolumeId, int DocIndex, JPDBInteger DocSize,
		JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			JtsStore.Doc oDoc = (oVol == null) ? null : oStore.liveDoc(oVol, DocIndex, "", oSQLStat);
			if (oDoc == null)
				return;
			DocSize.value = oDoc.m_nOrgSize;
			JtsStore.ok(oSQLStat);
		}
	}

	// Marks the document deleted on every site; its space is freed when its blocks are compacted
	public void NGOISDeleteDoc(String cabinetName, short VolumeId, int DocIndex, JPDBInteger oSQLStat)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			deleteDoc(oStore, VolumeId, DocIndex, oSQLStat);
		}
	}

	private void deleteDoc(JtsStore oStore, short sVolumeId, int nDocIndex, JPDBInteger oStat)
	{
		JtsStore.Volume oVol = oStore.volume(sVolumeId, oStat);
		JtsStore.Doc oDoc = (oVol == null) ? null : oStore.liveDoc(oVol, nDocIndex, "", oStat);
		if (oDoc == null)
			return;
		oDoc.m_bDeleted = true;
		oStore.audit(sVolumeId, oVol.m_sHomeSite, "Delete", oDoc);
		JtsStore.ok(oStat);
	}

	// Marks the document's copy on SiteId deleted; the other copies stay
	public void NGOISDeleteDocFromRemoteSite(String cabinetName, short VolumeId, int DocIndex, short SiteId,
		JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			JtsStore.Doc oDoc = (oVol == null) ? null : oStore.liveDoc(oVol, DocIndex, "", oSQLStat);
			if (oDoc == null)
				return;
			if (!liveCopy(oDoc, SiteId))
			{
				JtsStore.fail(oSQLStat, JtsStore.DOC_NOT_FOUND, "Document " + DocIndex + " has no copy on site " + SiteId);
				return;
			}
			oDoc.m_Copies.get(Short.valueOf(SiteId)).m_bDeleted = true;
			oStore.audit(VolumeId, SiteId, "Delete", oDoc);
			JtsStore.ok(oSQLStat);
		}
	}

	// Deletes each listed document (objects with the public fields m_sVolumeId and m_nDocIndex). A
	// document that cannot be deleted is reported by a JtsException after the others are done.
	public void NGOISDeleteDocumentList(String cabinetName, Vector IsIndexList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		JPDBInteger oStat = new JPDBInteger();
		String strFailed = "";
		int nCode = 0;
		synchronized (oStore)
		{
			for (int i = 0; i < IsIndexList.size(); i++)
			{
				Object oIndex = IsIndexList.elementAt(i);
				try
				{
					short sVolumeId = oIndex.getClass().getField("m_sVolumeId").getShort(oIndex);
					int nDocIndex = oIndex.getClass().getField("m_nDocIndex").getInt(oIndex);
					deleteDoc(oStore, sVolumeId, nDocIndex, oStat);
				}
				catch (ReflectiveOperationException e)
				{
					JtsStore.fail(oStat, JtsStore.BAD_VALUE, "Entry " + i + " is no document index");
				}
				if (oStat.value != 0)
				{
					nCode = oStat.value;
					strFailed = strFailed + oStat.errorMsg + ". ";
				}
			}
		}
		if (nCode != 0)
			throw new JtsException(nCode, strFailed.trim());
	}

	// Takes back the deletion of a document whose space has not been freed yet
	public void NGOISSalvageDoc(String cabinetName, short VolumeId, int DocIndex, JPDBInteger oSQLStat)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			JtsStore.Doc oDoc = (oVol == null) ? null : oStore.doc(oVol, DocIndex, "", oSQLStat);
			if (oDoc == null)
				return;
			if (!oDoc.m_bDeleted)
			{
				JtsStore.fail(oSQLStat, JtsStore.BAD_VALUE, "Document " + DocIndex + " is not deleted");
				return;
			}
			oDoc.m_bDeleted = false;
			oStore.audit(VolumeId, oVol.m_sHomeSite, "Salvage", oDoc);
			JtsStore.ok(oSQLStat);
		}
	}
	//---------------------------------------------------------------------------------------------
	// Replication
	//---------------------------------------------------------------------------------------------

	// Prepares the copy of the home block VolBlockId on ReplicaSite: vDocIndex receives (as
	// JPDBInteger) the live documents of the block that the replica lacks, oDocsReplicated the
	// number it already has. When the replica holds no block of the volume yet, its first block (id
	// 0) is opened and CreateVolBlock is 1, for the caller to create it; oNewVolBlockId and
	// oReplicatePath are the replica's current block and its path. ProcId is the caller's process.
	public void NGOISReplicateVolBlock(String cabinetName, short VolumeId, int VolBlockId, short ReplicaSite,
		int UserId, short ProcId, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType,
		JPDBInteger oNewVolBlockId, JPDBInteger oDocsReplicated, JPDBInteger oNoOfDocsToReplicate,
		JPDBString oReplicatePath, JPDBString oRepSiteAdd, JPDBShort oRepPortId, JPDBShort oHomeSite,
		JPDBInteger oSQLStat, Vector vDocIndex, JPDBInteger LockBy, JPDBShort ProcIdOut, JPDBShort CreateVolBlock)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = replicaVolume(oStore, VolumeId, ReplicaSite, oSQLStat);
			if (oVol == null || oStore.site(ReplicaSite, oSQLStat) == null)
				return;
			JtsStore.Block oHomeBlock = lockedBlock(oStore, VolumeId, oVol.m_sHomeSite, VolBlockId, UserId, ProcId,
				LockBy, ProcIdOut, oSQLStat);
			if (oHomeBlock == null)
				return;
			JtsStore.Block oRepBlock = JtsStore.currentBlock(oVol, ReplicaSite);
			CreateVolBlock.value = 0;
			if (oRepBlock == null)
			{
				oRepBlock = JtsStore.addBlock(oVol, ReplicaSite, 0, JtsStore.sitePath(oVol, ReplicaSite));
				CreateVolBlock.value = 1;
			}
			vDocIndex.removeAllElements();
			oDocsReplicated.value = 0;
			for (JtsStore.Doc oDoc : JtsStore.copiesIn(oVol, oHomeBlock, false))
			{
				if (liveCopy(oDoc, ReplicaSite))
				{
					oDocsReplicated.value++;
					continue;
				}
				JPDBInteger oIndex = new JPDBInteger();
				oIndex.value = oDoc.m_nIndex;
				vDocIndex.addElement(oIndex);
			}
			oNoOfDocsToReplicate.value = vDocIndex.size();
			JtsStore.Site oSite = oStore.m_Sites.get(Short.valueOf(ReplicaSite));
			oVolumeName.value = oVol.m_strName;
			oVolBlockSize.value = oVol.m_sBlockSize;
			oReplicateType.value = oVol.m_cRepType;
			oNewVolBlockId.value = oRepBlock.m_nId;
			oReplicatePath.value = oRepBlock.m_strPath;
			oRepSiteAdd.value = oSite.m_strAddress;
			oRepPortId.value = oSite.m_sPort;
			oHomeSite.value = oVol.m_sHomeSite;
		}
	}

	// Places the copy of a document in the current block of ReplicaSite: oVolBlockId and oDocOffset
	// say where the caller writes its header and data, and NGOISFinaliseDoc then takes the copy into
	// the store. oDocFlag is 'Y' when the site already held a copy, which this one replaces, else
	// 'N'. With no room in the block, the status is 60040 and oVolBlockId is the block the caller is
	// to create first, as for NGOISAddDocument. sLockFlag, UserId and ProcId: the caller's lock on the
	// replica block.
	public void NGOISReplicateDocument(String cabinetName, short VolumeId, int DocIndex, short ReplicaSite,
		short sLockFlag, int UserId, short ProcId, JPDBInteger oVolBlockId, JPDBString oVolBlockPath,
		JPDBInteger oDocOffset, JPDBInteger oDocSize, JPDBChar oDocFlag, JPDBString oRepSiteAdd, JPDBShort oRepPortId,
		JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBString oUserIndex,
		JPDBShort oHomeSite, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcIdOut, JPDBShort oSMSType,
		JPDBString oFileExt, JPDBString oFileType) throws JtsException
	{
		replicateDoc(open(cabinetName), VolumeId, DocIndex, ReplicaSite, -1, UserId, ProcId, oVolBlockId,
			oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize,
			oReplicateType, oUserIndex, oHomeSite, oSQLStat, LockBy, ProcIdOut, oSMSType, oFileExt, oFileType);
	}

	// As NGOISReplicateDocument, after the caller has created block NewVolBlockId on ReplicaSite
	public void NGOISReplicateDocWithVolBlockCreation(String cabinetName, short VolumeId, int DocIndex,
		short ReplicaSite, int NewVolBlockId, short sLockFlag, int UserId, short ProcId, JPDBInteger oVolBlockId,
		JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBInteger oDocSize, JPDBChar oDocFlag,
		JPDBString oRepSiteAdd, JPDBShort oRepPortId, JPDBString oVolumeName, JPDBShort oVolBlockSize,
		JPDBChar oReplicateType, JPDBString oUserIndex, JPDBInteger oSQLStat, JPDBInteger LockBy, JPDBShort ProcIdOut,
		JPDBString oFileExt, JPDBString oFileType) throws JtsException
	{
		replicateDoc(open(cabinetName), VolumeId, DocIndex, ReplicaSite, NewVolBlockId, UserId, ProcId, oVolBlockId,
			oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize,
			oReplicateType, oUserIndex, new JPDBShort(), oSQLStat, LockBy, ProcIdOut, new JPDBShort(), oFileExt,
			oFileType);
	}

	private void replicateDoc(JtsStore oStore, short sVolumeId, int nDocIndex, short sSiteId, int nNewBlockId,
		int nUserId, short sProcId, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		JPDBInteger oDocSize, JPDBChar oDocFlag, JPDBString oRepSiteAdd, JPDBShort oRepPortId, JPDBString oVolumeName,
		JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBString oUserIndex, JPDBShort oHomeSite,
		JPDBInteger oStat, JPDBInteger oLockBy, JPDBShort oProcId, JPDBShort oSMSType, JPDBString oFileExt,
		JPDBString oFileType)
	{
		synchronized (oStore)
		{
			JtsStore.Volume oVol = replicaVolume(oStore, sVolumeId, sSiteId, oStat);
			JtsStore.Site oSite = (oVol == null) ? null : oStore.site(sSiteId, oStat);
			JtsStore.Doc oDoc = (oSite == null) ? null : oStore.liveDoc(oVol, nDocIndex, "", oStat);
			if (oDoc == null)
				return;
			String strPath = JtsStore.sitePath(oVol, sSiteId);
			if (nNewBlockId >= 0 && oStore.block(oVol, sSiteId, nNewBlockId, new JPDBInteger()) == null)
				JtsStore.addBlock(oVol, sSiteId, nNewBlockId, strPath);
			oRepSiteAdd.value = oSite.m_strAddress;
			oRepPortId.value = oSite.m_sPort;
			oSMSType.value = oSite.m_sSMSType;
			oVolumeName.value = oVol.m_strName;
			oVolBlockSize.value = oVol.m_sBlockSize;
			oReplicateType.value = oVol.m_cRepType;
			oHomeSite.value = oVol.m_sHomeSite;
			oUserIndex.value = oDoc.m_strUserIndex;
			oDocSize.value = oDoc.m_nSize;
			oFileExt.value = oDoc.m_strExt;
			oFileType.value = JtsStore.FILE_TYPE;
			JtsStore.Block oBlock = JtsStore.currentBlock(oVol, sSiteId);
			if (oBlock == null || !JtsStore.fits(oBlock, oDoc.m_nSize))
			{
				oVolBlockId.value = JtsStore.nextBlockId(oVol, sSiteId);
				oVolBlockPath.value = strPath;
				JtsStore.fail(oStat, JtsStore.NEW_BLOCK_NEEDED, "A new volume block is needed on site " + sSiteId);
				return;
			}
			if (!free(oBlock, nUserId, sProcId, oLockBy, oProcId, oStat))
				return;
			JtsStore.Copy oCopy = JtsStore.place(oBlock, oDoc.m_nSize);
			oDocFlag.value = oDoc.m_Copies.containsKey(Short.valueOf(sSiteId)) ? 'Y' : 'N';
			oDoc.m_Pending.put(Short.valueOf(sSiteId), oCopy);
			oVolBlockId.value = oBlock.m_nId;
			oVolBlockPath.value = oBlock.m_strPath;
			oDocOffset.value = oCopy.m_nOffset;
			JtsStore.ok(oStat);
		}
	}

	// The copy placed by NGOISReplicateDocument has been written: it becomes the document's copy on
	// ReplicaSite. cDocFlag, sLockFlag, UserId and ProcId as NGOISReplicateDocument gave and took them.
	public void NGOISFinaliseDoc(String cabinetName, short VolumeId, short ReplicaSite, int DocIndex, char cDocFlag,
		short sLockFlag, int UserId, short ProcId, JPDBInteger LockBy, JPDBShort ProcIdOut, JPDBInteger oSQLStat)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			JtsStore.Doc oDoc = (oVol == null) ? null : oStore.doc(oVol, DocIndex, "", oSQLStat);
			if (oDoc == null)
				return;
			JtsStore.Copy oCopy = oDoc.m_Pending.get(Short.valueOf(ReplicaSite));
			if (oCopy == null)
			{
				JtsStore.fail(oSQLStat, JtsStore.DOC_NOT_FOUND, "Document " + DocIndex + " is not being replicated to site "
					+ ReplicaSite);
				return;
			}
			JtsStore.Block oBlock = oStore.block(oVol, ReplicaSite, oCopy.m_nBlockId, oSQLStat);
			if (oBlock == null || !free(oBlock, UserId, ProcId, LockBy, ProcIdOut, oSQLStat))
				return;
			oDoc.m_Pending.remove(Short.valueOf(ReplicaSite));
			oCopy.m_lTime = System.currentTimeMillis();
			oDoc.m_Copies.put(Short.valueOf(ReplicaSite), oCopy);
			oStore.audit(VolumeId, ReplicaSite, "Replicate", oDoc);
			JtsStore.ok(oSQLStat);
		}
	}

	// The blocks on HomeSite that hold live documents which ReplicaSite lacks, as JPDBISIdPath
	public void NGOISGetVolBlockListForReplication(String cabinetName, short VolumeId, short HomeSite,
		short ReplicaSite, JPDBInteger NoOfBlocks, JPDBInteger oSQLStat, Vector vVolBlocksList) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			ArrayList<JtsStore.Block> oBlocks = blocksToReplicate(oStore, VolumeId, HomeSite, ReplicaSite, oSQLStat);
			if (oBlocks == null)
				return;
			vVolBlocksList.removeAllElements();
			for (JtsStore.Block oBlock : oBlocks)
				vVolBlocksList.addElement(JtsStore.blockRow(oBlock));
			NoOfBlocks.value = vVolBlocksList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	// The same count, with the first of those blocks (-1 when none) and the current home block. The
	// first block must be free for UserId and ProcId.
	public void NGOISGetVolBlockListForReplication(String cabinetName, short VolumeId, short HomeSite,
		short ReplicaSite, int UserId, short ProcId, JPDBInteger NoOfBlocks, JPDBInteger oSQLStat,
		JPDBInteger oVolBlockId, JPDBInteger oCurrVolBlockId) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			ArrayList<JtsStore.Block> oBlocks = blocksToReplicate(oStore, VolumeId, HomeSite, ReplicaSite, oSQLStat);
			if (oBlocks == null)
				return;
			JtsStore.Volume oVol = oStore.m_Volumes.get(Short.valueOf(VolumeId));
			JtsStore.Block oCurrent = JtsStore.currentBlock(oVol, HomeSite);
			NoOfBlocks.value = oBlocks.size();
			oVolBlockId.value = oBlocks.isEmpty() ? -1 : oBlocks.get(0).m_nId;
			oCurrVolBlockId.value = (oCurrent == null) ? -1 : oCurrent.m_nId;
			if (!oBlocks.isEmpty() && !free(oBlocks.get(0), UserId, ProcId, new JPDBInteger(), new JPDBShort(), oSQLStat))
				return;
			JtsStore.ok(oSQLStat);
		}
	}

	private ArrayList<JtsStore.Block> blocksToReplicate(JtsStore oStore, short sVolumeId, short sHomeSite,
		short sReplicaSite, JPDBInteger oStat)
	{
		JtsStore.Volume oVol = replicaVolume(oStore, sVolumeId, sReplicaSite, oStat);
		if (oVol == null)
			return null;
		ArrayList<JtsStore.Block> oBlocks = siteBlocks(oVol, sHomeSite);
		oBlocks.removeIf(oBlock -> !lacksCopies(oVol, oBlock, sReplicaSite));
		return oBlocks;
	}

	// Whether a live document of the block has no live copy on sSiteId
	private static boolean lacksCopies(JtsStore.Volume oVol, JtsStore.Block oBlock, short sSiteId)
	{
		for (JtsStore.Doc oDoc : JtsStore.copiesIn(oVol, oBlock, false))
			if (!liveCopy(oDoc, sSiteId))
				return true;
		return false;
	}

	// The home site and its number of live documents, and for each replica site a
	// JPDBISReplicateDoc with the live documents it holds and their size
	public void NGOISGetVolumeReplicationStatus(String cabinetName, short VolumeId, JPDBShort VolHomeSite,
		JPDBInteger NoOfDocsOnHomeSite, JPDBInteger NoOfRepSites, JPDBInteger oSQLStat, Vector vReplicaStatList)
		throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null)
				return;
			VolHomeSite.value = oVol.m_sHomeSite;
			NoOfDocsOnHomeSite.value = docsOn(oVol, oVol.m_sHomeSite, 0, Long.MAX_VALUE).m_nDocsReplicated;
			vReplicaStatList.removeAllElements();
			for (Short oSite : oVol.m_Replicas.keySet())
				vReplicaStatList.addElement(docsOn(oVol, oSite.shortValue(), 0, Long.MAX_VALUE));
			NoOfRepSites.value = vReplicaStatList.size();
			JtsStore.ok(oSQLStat);
		}
	}

	// The live documents of a volume on a site whose copy was made in the time range, and their size
	private static JPDBISReplicateDoc docsOn(JtsStore.Volume oVol, short sSiteId, long lFrom, long lTo)
	{
		JPDBISReplicateDoc oRow = new JPDBISReplicateDoc();
		oRow.m_nVolumeId = oVol.m_sId;
		oRow.m_nSiteId = sSiteId;
		for (JtsStore.Doc oDoc : oVol.m_Docs.values())
		{
			JtsStore.Copy oCopy = oDoc.m_Copies.get(Short.valueOf(sSiteId));
			if (!oDoc.m_bDeleted && liveCopy(oDoc, sSiteId) && oCopy.m_lTime >= lFrom && oCopy.m_lTime <= lTo)
			{
				oRow.m_nDocsReplicated++;
				oRow.m_nSumDocSize += oDoc.m_nSize;
			}
		}
		return oRow;
	}

	// For every volume: a JPDBISVolume (VolidHomesite), a JPDBISVolReplica for each replica site
	// (VolRepSite), a JPDBISReplicateDoc with the live documents held by the home site and by each
	// replica site (DocPerVolSite), and one with the documents copied to each replica site between
	// the dates (DocsPerVolBtwDates)
	public void NGOISReplicationReport(String cabinetName, String StartDate, String EndDate, Vector VolidHomesite,
		Vector VolRepSite, Vector DocPerVolSite, Vector DocsPerVolBtwDates) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		long lStart = JtsStore.parseDate(StartDate, false);
		long lEnd = JtsStore.parseDate(EndDate, true);
		if (lStart < 0 || lEnd < 0)
			throw new JtsException(JtsStore.BAD_VALUE, "Invalid date " + StartDate + " or " + EndDate);
		synchronized (oStore)
		{
			VolidHomesite.removeAllElements();
			VolRepSite.removeAllElements();
			DocPerVolSite.removeAllElements();
			DocsPerVolBtwDates.removeAllElements();
			for (JtsStore.Volume oVol : oStore.m_Volumes.values())
			{
				VolidHomesite.addElement(volumeRow(oVol));
				DocPerVolSite.addElement(docsOn(oVol, oVol.m_sHomeSite, 0, Long.MAX_VALUE));
				for (Short oSite : oVol.m_Replicas.keySet())
				{
					JPDBISVolReplica oReplica = new JPDBISVolReplica();
					oReplica.m_nId = oSite.shortValue();
					oReplica.m_nVolumeId = oVol.m_sId;
					VolRepSite.addElement(oReplica);
					DocPerVolSite.addElement(docsOn(oVol, oSite.shortValue(), 0, Long.MAX_VALUE));
					DocsPerVolBtwDates.addElement(docsOn(oVol, oSite.shortValue(), lStart, lEnd));
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// Reports
	//---------------------------------------------------------------------------------------------

	// DocSum receives the number of live documents of the volume on SiteId
	public void NGOISGetDataReport(String cabinetName, short VolumeId, short SiteId, JPDBInteger DocSum,
		JPDBInteger oSQLStat) throws JtsException
	{
		NGOISGetPeriodicDataReport(cabinetName, VolumeId, SiteId, "", "", DocSum, oSQLStat);
	}

	// The same for the documents stored on SiteId between StartDate and EndDate
	public void NGOISGetPeriodicDataReport(String cabinetName, short VolumeId, short SiteId, String StartDate,
		String EndDate, JPDBInteger DocSum, JPDBInteger oSQLStat) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			JtsStore.Volume oVol = oStore.volume(VolumeId, oSQLStat);
			if (oVol == null || oStore.site(SiteId, oSQLStat) == null)
				return;
			long lStart = JtsStore.parseDate(StartDate, false);
			long lEnd = JtsStore.parseDate(EndDate, true);
			if (lStart < 0 || lEnd < 0)
			{
				JtsStore.fail(oSQLStat, JtsStore.BAD_VALUE, "Invalid date " + StartDate + " or " + EndDate);
				return;
			}
			DocSum.value = docsOn(oVol, SiteId, lStart, lEnd).m_nDocsReplicated;
			JtsStore.ok(oSQLStat);
		}
	}

	// The document operations (Add, Delete, Salvage, Replicate) on the volume and site between the
	// dates, one String per operation:
	// "<Date>yyyy-MM-dd HH:mm:ss</Date><Action>..</Action><DocIndex>..</DocIndex><DocSize>..</DocSize>"
	public void NGOISFetchAuditReport(String cabinetName, short VolumeId, short SiteId, String StartDate,
		String EndDate, JPDBInteger oSQLStat, JPDBInteger NoOfRecords, Vector vReport) throws JtsException
	{
		JtsStore oStore = open(cabinetName);
		synchronized (oStore)
		{
			long lStart = JtsStore.parseDate(StartDate, false);
			long lEnd = JtsStore.parseDate(EndDate, true);
			if (lStart < 0 || lEnd < 0)
			{
				JtsStore.fail(oSQLStat, JtsStore.BAD_VALUE, "Invalid date " + StartDate + " or " + EndDate);
				return;
			}
			vReport.removeAllElements();
			for (JtsStore.Audit oLine : oStore.m_Audit)
				if (oLine.m_sVolumeId == VolumeId && oLine.m_sSiteId == SiteId && oLine.m_lTime >= lStart
					&& oLine.m_lTime <= lEnd)
					vReport.addElement("<Date>" + JtsStore.formatDate(oLine.m_lTime) + "</Date><Action>"
						+ oLine.m_strAction + "</Action><DocIndex>" + oLine.m_nDocIndex + "</DocIndex><DocSize>"
						+ oLine.m_nDocSize + "</DocSize>");
			NoOfRecords.value = vReport.size();
			JtsStore.ok(oSQLStat);
		}
	}

	public void NGOISGetVersion(String cabinetName, JPDBInteger BuildVersion, JPDBInteger oSQLStat) throws JtsException
	{
		open(cabinetName);
		BuildVersion.value = BUILD_VERSION;
		JtsStore.ok(oSQLStat);
	}
}
