package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReplicaSiteList;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Static entry points for creating volumes and adding replica sites. A validation or server
 * failure is logged through ErrorLog, then the shared CImageServer.oExcep is thrown.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants {

	/**
	 * Private constructor, since every member is static.
	 */
	private CPISVolumeTxn() {;}
	
	
	/**
	 * Creates the volume record on the server, then the volume block through CPISIOInterface, then
	 * handles each replica site, and finally finalises the volume and rebuilds the volume-site
	 * list. If the block cannot be created, the record is deleted again. A failure at a single
	 * replica site does not stop the loop; it is reported with -6024 only after the volume has
	 * been finalised.
	 */
	protected static void CreateVolume	(String cabinetName,
									short HomeSite,
									String VolumeName,
									short VolBlockSize,
									String VolBlockPath,
									char RepType,
									short NoOfRepSites,
									Vector vRepList,
									JPDBShort NewVolumeId) throws JPISException {
									
		int RemoteVolBlockId = 0;									
		StringBuilder msgBuf     = new StringBuilder();
		boolean      error  = false;
		
		String Version = "4.0";
		
		
		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3, 
								 -6001, 
								 "CreateVolume", 
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		else
			JPISCabinetName.setCabinetName(cabinetName);
			
		if (HomeSite <= 0) {
			CPISGeneral.ErrorLog(3, 
								-6001, 
								 "CreateVolume", 
								 "Invalid HomeSite Specified");
			throw CImageServer.oExcep;
		}
		
		// An empty name passes; only null or more than 34 characters is rejected.
		if ((VolumeName == null) || (VolumeName.length() > 34)) {
			CPISGeneral.ErrorLog(3, 
								-6001, 
								 "CreateVolume", 
								 "Invalid VolumeName Specified");
			throw CImageServer.oExcep;
		}

		if (NewVolumeId == null) {
			CPISGeneral.ErrorLog(3, 
								-6001, 
								 "CreateVolume", 
								 "Invalid Output Parameter For NewVolumeId:NULL specified");
			throw CImageServer.oExcep;
		}
			
		// Accepted range is 1 to 2047.
		if ((VolBlockSize <= 0) || (VolBlockSize >= 2048)) {
			CPISGeneral.ErrorLog(3, 
								-6001, 
								 "CreateVolume", 
								 "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048");
			throw CImageServer.oExcep;
		}
		// The path must start with "SMS:" in any case and be 5 to 35 characters long. For example,
		// "SMS:X" (5) passes and "SMS:" (4) fails.
		if ((VolBlockPath == null) || (VolBlockPath.length() > 35) || (VolBlockPath.length() <= 4) || (!VolBlockPath.substring(0, 4).equalsIgnoreCase("SMS:"))) {
			CPISGeneral.ErrorLog(3, 
								 -6001, 
								 "CreateVolume", 
								 "Invalid VolBlockPath Specified");
			throw CImageServer.oExcep;
		}
		
		if ((RepType != 'A') && (RepType != 'L')) {
			CPISGeneral.ErrorLog(3, 
								-6001, 
								"CreateVolume", 
								"Invalid ReplicateType Specified");
			throw CImageServer.oExcep;
		}
		// When NoOfRepSites is 0 the list is never read, because the method returns after
		// finalising, so vRepList may then be null.
		if ((NoOfRepSites != 0) && (NoOfRepSites != vRepList.size())) {
			CPISGeneral.ErrorLog(3, 
								-6001, 
								"CreateVolume", 
								"ReplicaList size & NoOfRepSites are different");
			throw CImageServer.oExcep;
		}
		// These checks need the server connection and client state, so they run after the cheap
		// argument checks.
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, 
								 -6003, 
								 "CreateVolume", 
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, 
								-6013, 
								 "CreateVolume", 
								 "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		// No ErrorLog call is made here before throwing.
		if (!CPISGeneral.ValidateSMS()) {
			throw CImageServer.oExcep;
		}
		
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString HomeAdd = new JPDBString();
		JPDBShort HomePort = new JPDBShort();	
		try {
			CImageServer.JtsIsrvr.NGOISCreateVolume(cabinetName, 
												HomeSite, 
												VolumeName, 
												VolBlockSize, 
												VolBlockPath, 
												RepType, 
												NewVolumeId, 
												HomeAdd, 
												HomePort, 
												oSQLStat);
			// NewVolumeId, HomeAdd and HomePort are output holders filled by this call and passed
			// to the block creation below.
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, 
									oSQLStat.value, 
									"CreateVolume", 
									oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, 
								JtsCode, 
								 "CreateVolume", 
								 Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		
		JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
		oBlockRecInfo.m_sHomeSite = HomeSite;
		oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
		oBlockRecInfo.m_strVolumeName = VolumeName;
		oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
		oBlockRecInfo.m_cReplicateType = RepType;				
		oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			
		// The database record already exists at this point. On failure it is removed so that no
		// volume is left without a block, and the original ISExcep is rethrown. If the removal
		// itself fails, oExcep is thrown instead.
		try {
			CPISIOInterface.ISCreateVolume(oBlockRecInfo,
										   NewVolumeId.value,
							    	       HomeAdd.value,
										   HomePort.value,
										   Version);
		}
		catch (JPISException ISExcep) {
			// remove the database entry again when the volume could not be created
			try {
				CImageServer.JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName, 
														NewVolumeId.value, 
														oSQLStat);
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog(2, 
										 oSQLStat.value, 
										 "CreateVolume",  
										 oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, 
									JtsCode, 
									 "CreateVolume", 
									 Excep.errorMsg);
				throw CImageServer.oExcep;
			}
			throw ISExcep;
		}
		
		// With no replicas the volume is finalised and the method returns, so the volume-site list
		// is not rebuilt on this path.
		if (NoOfRepSites == 0) {
			try {
				CImageServer.JtsIsrvr.NGOISFinaliseVolume(cabinetName, 
														NewVolumeId.value, 
														oSQLStat);
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog(2, 
										 oSQLStat.value, 
										 "CreateVolume", 
										 oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
				return;
			}
			catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5, 
									JtsCode, 
									 "CreateVolume", 
									 Excep.errorMsg);
				throw CImageServer.oExcep;
			}
			    
		}
				
		JPISReplicaSiteList oRepList[] = new JPISReplicaSiteList[vRepList.size()];
		// copyInto copies references, so status flags set on these entries are visible through the
		// caller's Vector elements.
		vRepList.copyInto(oRepList);
		
		// Type 'L' only registers each site with the server. Type 'A' also creates a replica
		// record and a remote volume block at each site.
		if (RepType == 'L') {
			for (int i = 0; i < Array.getLength(oRepList); i++) {
				// Null entries, site -1, "InvalidPath" and the home site are skipped. In this
				// branch, skipped entries keep whatever status flag they already had.
				if (oRepList[i] == null || oRepList[i].m_sReplicaSite == -1 || oRepList[i].m_strReplicaPath == "InvalidPath" || oRepList[i].m_sReplicaSite == HomeSite)
					continue;
				else {
					oSQLStat = new JPDBInteger();
					// The flag is set before the call and cleared on failure, so it reports the
					// outcome for this site.
					oRepList[i].m_bReplicaStatus = true;
					try {
						CImageServer.JtsIsrvr.NGOISAddSiteForVolReplication(cabinetName, 
																		NewVolumeId.value, 
																		oRepList[i].m_sReplicaSite, 
																		oRepList[i].m_strReplicaPath, 
																		oSQLStat);
						if (oSQLStat.value != 0) {
							msgBuf.append("Volume : " + NewVolumeId.value);
							msgBuf.append(" ReplicateSite : " + oRepList[i].m_sReplicaSite);
							msgBuf.append(" Path on Replica Site : " + oRepList[i].m_strReplicaPath);
							msgBuf.append(" " + oSQLStat.errorMsg);
							CPISGeneral.ErrorLog(2, 
												 oSQLStat.value, 
												 "CreateVolume -> SQLAddSiteForVolReplication failed on Site = " + oRepList[i].m_sReplicaSite, 
												 msgBuf.toString());
												 
							oRepList[i].m_bReplicaStatus = false;
							
							error = true;
						}
					}
					catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						msgBuf.append("Volume : " + NewVolumeId.value);
						msgBuf.append(" ReplicateSite : " + oRepList[i].m_sReplicaSite);
						msgBuf.append(" Path on Replica Site : " + oRepList[i].m_strReplicaPath);
						msgBuf.append(" " + Excep.errorMsg);
						CPISGeneral.ErrorLog(5, 
											JtsCode, 
											 "CreateVolume/NGOISAddSiteForVolReplication", 
											 msgBuf.toString());

						oRepList[i].m_bReplicaStatus = false;
						
						error = true;
					}					
				}
			}
		}
		else {
			for (int i = 0; i < Array.getLength(oRepList); i++) {
				// In this branch, every non-null entry is marked true before the skip test, so
				// skipped entries report true.
				if (oRepList[i] != null)
					oRepList[i].m_bReplicaStatus = true;
				if (oRepList[i] == null || oRepList[i].m_sReplicaSite == -1 || oRepList[i].m_strReplicaPath == "InvalidPath" || oRepList[i].m_sReplicaSite == HomeSite)
					continue;
                else {
					JPDBString oRemoteSiteAdd = new JPDBString();
					JPDBShort oRemotePortId = new JPDBShort();
					oSQLStat = new JPDBInteger();    
					try {
						CImageServer.JtsIsrvr.NGOISCreateVolumeReplica(cabinetName, 
																	NewVolumeId.value, 
																	oRepList[i].m_sReplicaSite, 
																	oRepList[i].m_strReplicaPath, 
																	oRemoteSiteAdd, 
																	oRemotePortId, 
																	oSQLStat);
						if (oSQLStat.value != 0) {
							msgBuf.append("Volume : " + NewVolumeId.value);
							msgBuf.append(" ReplicateSite : " + oRepList[i].m_sReplicaSite);
							msgBuf.append(" Path on Replica Site : " + oRepList[i].m_strReplicaPath);
							msgBuf.append(" " + oSQLStat.errorMsg);
							CPISGeneral.ErrorLog(2, 
												oSQLStat.value, 
												 "CreateVolume", 
												 msgBuf.toString());

							oRepList[i].m_bReplicaStatus = false;
							error = true;
						}
						else {
							// The replica block uses the replica path for both the default and
							// block path, while the name, size and type come from the home volume.
							JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
							oRepBlockRecInfo.m_sHomeSite = HomeSite;
							oRepBlockRecInfo.m_strDefVolumePath = oRepList[i].m_strReplicaPath;
							oRepBlockRecInfo.m_strVolumeName = VolumeName;
							oRepBlockRecInfo.m_sVolBlockSize = VolBlockSize;
							oRepBlockRecInfo.m_cReplicateType = RepType;				
							oRepBlockRecInfo.m_strVolBlockPath = oRepList[i].m_strReplicaPath;
									
							try {                               
								CPISIOInterface.ISCreateRemoteVolBlock(NewVolumeId.value, 
																	oRepList[i].m_sReplicaSite, 
																	oRepBlockRecInfo,  
																	oRemoteSiteAdd.value, 
																	oRemotePortId.value, 
																	RemoteVolBlockId, 
																	Version); 
							}
							catch (JPISException ISExcep) {
								msgBuf.append("Volume : " + NewVolumeId.value);
								msgBuf.append(" ReplicateSite : " + oRepList[i].m_sReplicaSite);
								msgBuf.append(" Path on Replica Site : " + oRepList[i].m_strReplicaPath);
								CPISGeneral.ErrorLog(1, 
													ISExcep.m_nError, 
													 "CreateVolume/ISCreateRemoteVolBlock", 
													 msgBuf.toString());

								oRepList[i].m_bReplicaStatus = false;
								error = true;
							}
						}
					}
					catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						msgBuf.append("Volume : " + NewVolumeId.value);
						msgBuf.append(" ReplicateSite : " + oRepList[i].m_sReplicaSite);
						msgBuf.append(" Path on Replica Site : " + oRepList[i].m_strReplicaPath);
						msgBuf.append(" " + Excep.errorMsg);
						CPISGeneral.ErrorLog(5, 
											JtsCode, 
											 "CreateVolume", 
											 msgBuf.toString());
							oRepList[i].m_bReplicaStatus = false;
							error = true;
					}
				}
			}
		}

		// Replacing the local reference does not change the caller's Vector.
		vRepList = new Vector();
		for (int i = 0; i < Array.getLength(oRepList); i++)
			vRepList.addElement(oRepList[i]);
			
		// A fresh holder keeps a nonzero code left by a failed replica call from being read here.
		oSQLStat = new JPDBInteger();
		try {
			CImageServer.JtsIsrvr.NGOISFinaliseVolume(cabinetName, 
													NewVolumeId.value, 
													oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, 
									oSQLStat.value, 
									 "CreateVolume.NGOISFinaliseVolume", 
									 oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, 
								JtsCode, 
								 "CreateVolume.NGOISFinaliseVolume", 
								 Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		Vector vVolReplicas = new Vector();
		try {
			// The sites are reloaded for all volumes so that the rebuilt site list includes the
			// new volume.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, 
									oSQLStat.value, 
									 "CreateVolume.NGOISGetSitesForAllVolumes", 
									 oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep) {
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5, 
								JtsCode, 
								 "CreateVolume.NGOISGetSitesForAllVolumes", 
								 JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
		try {
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp) {
			// If rebuilding fails, the cached list is cleared.
			CImageServer.VolumeSites = null;
			throw excp;
		}
		// The volume is already finalised when this is thrown. The per-entry status flags show
		// which sites failed.
		if (error) {
			JPISException excp = new JPISException(-6024, "Error in Volume creation");
			CPISGeneral.ErrorLog(3, 
								-6024, 
								 "CreateVolume", 
								 "Error in Volume creation");
			throw excp;
		}
	}

	/**
	 * Registers one more replica site for an existing volume with the server only; no remote block
	 * is created here.
	 */
	protected static void AddSiteForVolReplication 	(String cabinetName,
														short VolumeId,
														short ReplicaSite,
														String ReplicaPath) throws JPISException {

		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3, 
								 -6001, 
								 "AddSiteForVolReplication", 
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		else
			JPISCabinetName.setCabinetName(cabinetName);
				
		if (VolumeId <= 0) {
			CPISGeneral.ErrorLog(3, 
								 -6001, 
								 "AddSiteForVolReplication", 
								 "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
				
		if (ReplicaSite <= 0) {
			CPISGeneral.ErrorLog(3, 
								 -6001, 
								 "AddSiteForVolReplication", 
								 "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		// Same rule as VolBlockPath in CreateVolume: "SMS:" prefix in any case, 5 to 35
		// characters.
		if ((ReplicaPath == null) || (ReplicaPath.length() > 35) || (ReplicaPath.length() <= 4) || (!ReplicaPath.substring(0, 4).equalsIgnoreCase("SMS:"))) {
			CPISGeneral.ErrorLog(3, 
								 -6001, 
								 "AddSiteForVolReplication", 
								 "Invalid ReplicaPath specified");
			throw CImageServer.oExcep;
		}
				
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, 
								 -6003, 
								 "AddSiteForVolReplication", 
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, 
								 -6013, 
								 "AddSiteForVolReplication", 
								 "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		
		if (!CPISGeneral.ValidateSMS()) {
			throw CImageServer.oExcep;
		}
		JPDBInteger oSQLStat = new JPDBInteger();
		try {
			CImageServer.JtsIsrvr.NGOISAddSiteForVolReplication(cabinetName, 
															VolumeId, 
															ReplicaSite, 
															ReplicaPath, 
															oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, 
									oSQLStat.value, 
									 "AddSiteForVolReplication", 
									 oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, 
								JtsCode, 
								 "AddSiteForVolReplication", 
								 Excep.errorMsg);
			throw CImageServer.oExcep;
		}
	}
}
