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
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import NSMS.CSMSRqstr;
import java.util.Enumeration;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISDoc;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReturnValue;
import Jdts.DataObject.JPDBISAddress;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import NSMS.SMSVolumeInfo;
import com.newgen.omni.jts.security.EncodeImage;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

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

  /**
   * Renames a volume. The cabinet name is set globally before any other check, so it stays set
   * even when a later check rejects the call. Every failure is logged and then the shared
   * CImageServer.oExcep is thrown.
   */
  protected static void RenameVolume(String cabinetName, short VolumeId, String NewVolumeName) throws JPISException {  
    // Check for a null cabinet name
    if (cabinetName == null) {
      CPISGeneral.ErrorLog(3, -6001, "RenameVolume", "Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    else
      JPISCabinetName.setCabinetName(cabinetName);
    
    // Validate the VolumeId
    if (VolumeId <= 0) {
      CPISGeneral.ErrorLog(3, -6001, "RenameVolume", "Invalid VolumeId specified");
      throw CImageServer.oExcep;
    }
    
    // Validate the VolumeName
    if ((NewVolumeName == null) || (NewVolumeName.length() > 34)) {
      CPISGeneral.ErrorLog(3, -6001, "RenameVolume", "Invalid VolumeName specified");
      throw CImageServer.oExcep;
    }
    
    if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
      CPISGeneral.ErrorLog(3, -6003, "RenameVolume", "No connection with Transaction Server");
      throw CImageServer.oExcep;
    }
    
    // The client site must be positive, so a zero or negative site is rejected before any server
    // work.
    short ClientSite = CImageServer.oClientSite.getClientSite();
    if (ClientSite <= 0) {
      CPISGeneral.ErrorLog(3, -6013, "RenameVolume", "Invalid Client Site");
      throw CImageServer.oExcep;
    }
    
    if (!CPISGeneral.ValidateSMS()) {
      throw CImageServer.oExcep;
    }

    JPDBInteger oSQLStat = new JPDBInteger();
    JPDBShort HomeSite = new JPDBShort();
    JPDBString VolumeName = new JPDBString();
    JPDBString HomeSiteAdd = new JPDBString();
    JPDBShort HomePort = new JPDBShort();
    JPDBInteger CurrVolBlock = new JPDBInteger();
    JPDBString CurrVolBlockPath = new JPDBString();
        
    try {
      // Besides updating the record, this fills the out-holders with the old name, the current
      // volume block and its path, and the home site's number, address and port. The IO step and
      // the rollback below both rely on these values.
      CImageServer.JtsIsrvr.NGOISRenameVolume(cabinetName, 
                                              VolumeId, NewVolumeName, CurrVolBlock, CurrVolBlockPath, VolumeName, HomeSite, HomeSiteAdd, HomePort, oSQLStat);
      if (oSQLStat.value != 0) {
        // Log the ErrorMessage
        CPISGeneral.ErrorLog(2, oSQLStat.value, "RenameVolume", oSQLStat.errorMsg);
        throw CImageServer.oExcep;
      }
    }
    catch (JtsException Excep) {
      int JtsCode = Excep.getErrorCode();
      CPISGeneral.ErrorLog(5, JtsCode, "RenameVolume", Excep.errorMsg);
      throw CImageServer.oExcep;
    }

    CPISIOInterface io = new CPISIOInterface();
    CSMSRqstr handleToSMS = null;
    // Version string passed with every IO request in this class.
    String Version = new String("4.0");
    
    try {
      // If this throws, handleToSMS stays null, so the catch below frees a handle only when one
      // was obtained.
      handleToSMS = io.GetSMSHandle(HomeSite.value, HomeSiteAdd.value, HomePort.value);
      CPISIOInterface.ISRenameVolume(VolumeId, CurrVolBlock.value, 
                                     HomeSite.value, CurrVolBlockPath.value, 
                                     HomeSiteAdd.value, HomePort.value, NewVolumeName, handleToSMS, Version);
    }
    catch (JPISException ISExcep) {
      // Again change the DB Value as the IO Failed
      try {
        // Restores the record by sending back the old name captured by the first call. VolumeName
        // is both the input and an out-holder here, so it is overwritten again.
        CImageServer.JtsIsrvr.NGOISRenameVolume(cabinetName, VolumeId, VolumeName.value, 
                                                CurrVolBlock, CurrVolBlockPath, VolumeName, HomeSite, HomeSiteAdd, HomePort, oSQLStat);
        // A failed rollback is only logged. The IO exception is still rethrown below, so the
        // caller sees the IO failure and not the rollback failure.
        if (oSQLStat.value != 0) {
          // Log the ErrorMessage
          CPISGeneral.ErrorLog(2, oSQLStat.value, "RenameVolume-> SQLRenameVolume failed after IO->Again change the VolumeName", oSQLStat.errorMsg);
          if (handleToSMS != null)
            io.FreeSMSHandle(handleToSMS);
        }
      }
      catch (JtsException Excep) {
        int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog(5, JtsCode, "RenameVolume -> SQLRenameVolume status after IO->Again change the VolumeName to the old one", Excep.errorMsg);
        if (handleToSMS != null)
          io.FreeSMSHandle(handleToSMS);
      }
      if (handleToSMS != null)
        io.FreeSMSHandle(handleToSMS);
      throw ISExcep;
    }

    // Frees the handle only on the success path; every failure path frees it inside the catch.
    io.FreeSMSHandle(handleToSMS);
  }  
  
  /**
   * Changes a volume's block size, following the same record-then-IO-then-rollback order as
   * RenameVolume.
   */
  protected static void ChangeVolBlockSize(String cabinetName, short VolumeId, short NewVolBlockSize) throws JPISException {
    // Check for a null cabinet name
    if (cabinetName == null) {
      CPISGeneral.ErrorLog(3, -6001, "ChangeVolBlockSize", "Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    else
      JPISCabinetName.setCabinetName(cabinetName);
    
    // Validate the VolumeId
    if (VolumeId <= 0) {
      CPISGeneral.ErrorLog(3, -6001, "ChangeVolBlockSize", "Invalid VolumeId specified");
      throw CImageServer.oExcep;
    }
    
    // Validate the Volume Block Size  
    if ((NewVolBlockSize <= 0) || (NewVolBlockSize >= 2048)) {
      CPISGeneral.ErrorLog(3, -6001, "ChangeVolBlockSize", "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048");
      throw CImageServer.oExcep;
    }

    if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
      CPISGeneral.ErrorLog(3, -6003, "ChangeVolBlockSize", "No connection with Transaction Server");
      throw CImageServer.oExcep;
    }

    short ClientSite = CImageServer.oClientSite.getClientSite();
    if (ClientSite <= 0) {
      CPISGeneral.ErrorLog(3, -6013, "ChangeVolBlockSize", "Invalid Client Site");
      throw CImageServer.oExcep;
    }
    
    if (!CPISGeneral.ValidateSMS()) {
      throw CImageServer.oExcep;
    }

    JPDBInteger oSQLStat = new JPDBInteger();
    JPDBShort HomeSite = new JPDBShort();
    JPDBShort VolBlockSize = new JPDBShort();
    JPDBString HomeSiteAdd = new JPDBString();
    JPDBShort HomePort = new JPDBShort();
    JPDBString CurrVolBlockPath = new JPDBString();
    JPDBInteger CurrVolBlock = new JPDBInteger();
    
    try {
      // The fourth argument is 1 here and 0 in the rollback call below. The old block size comes
      // back in VolBlockSize.
      CImageServer.JtsIsrvr.NGOISChangeVolBlockSize(cabinetName, VolumeId, NewVolBlockSize, 1, CurrVolBlock, CurrVolBlockPath, VolBlockSize, HomeSite, HomeSiteAdd, HomePort, oSQLStat);
      if (oSQLStat.value != 0) {
        // Log the ErrorMessage
        CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeVolBlockSize", oSQLStat.errorMsg);
        throw CImageServer.oExcep;
      }
    }
    catch (JtsException Excep) {
      int JtsCode = Excep.getErrorCode();
      CPISGeneral.ErrorLog(5, JtsCode, "ChangeVolBlockSize", Excep.errorMsg);
      throw CImageServer.oExcep;
    }

    CPISIOInterface io = new CPISIOInterface();
    CSMSRqstr handleToSMS = null;
    String Version = new String("4.0");
    
    try {
      handleToSMS = io.GetSMSHandle(HomeSite.value, HomeSiteAdd.value, HomePort.value);
      CPISIOInterface.ISChangeVolBlockSize(VolumeId, CurrVolBlock.value, HomeSite.value, 
                                           CurrVolBlockPath.value, HomeSiteAdd.value, HomePort.value, NewVolBlockSize, handleToSMS, Version);
    }
    catch (JPISException ISExcep) {
      // Again change the DB Value as the IO Failed
      try {
        // Restores the old block size captured by the first call.
        CImageServer.JtsIsrvr.NGOISChangeVolBlockSize(cabinetName, VolumeId, VolBlockSize.value, 0, 
                                                      CurrVolBlock, CurrVolBlockPath, VolBlockSize, HomeSite, HomeSiteAdd, HomePort, oSQLStat);
        if (oSQLStat.value != 0) {
          // Log the ErrorMessage
          CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeVolBlockSize-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize", oSQLStat.errorMsg);
          if (handleToSMS != null) 
            io.FreeSMSHandle(handleToSMS);
        }
      }
      catch (JtsException Excep) {
        int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog(5, JtsCode, "ChangeVolBlockSize-> SQLChangeVolBlockSize status after IO->Again change the VolumeName to the old one", Excep.errorMsg);
        if (handleToSMS != null) 
          io.FreeSMSHandle(handleToSMS);
      }
      if (handleToSMS != null) 
        io.FreeSMSHandle(handleToSMS);
      throw ISExcep;
    }

    io.FreeSMSHandle(handleToSMS);
  }
 
  /**
   * Always fails: the call is logged, then a new JPISException is thrown instead of
   * CImageServer.oExcep.
   */
  protected static void ReplicateVolumeBlock(String cabinetName, short VolumeId, short ReplicaSite,
                                                    int VolBlockId) throws JPISException {
    CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "This call is no longer Supported.");
    throw new JPISException(-6001, "This call is no longer Supported.");
    
  }

  /**
   * Always fails, the same way as ReplicateVolumeBlock.
   */
  protected static void ReplicateVolume(String cabinetName, short VolumeId, short ReplicaSite) throws JPISException {
    CPISGeneral.ErrorLog(3, -6001, "ReplicateVolume", "This call is no longer Supported.");
    throw new JPISException(-6001, "This call is no longer Supported.");

}

  /**
   * Changes a volume's replicate type, following the same record-then-IO-then-rollback order as
   * RenameVolume.
   */
  protected static void ChangeReplicateType(String cabinetName, short VolumeId, char NewReplicateType) throws JPISException {
    // Check for a null cabinet name
    if (cabinetName == null) {
      CPISGeneral.ErrorLog(3, -6001, "ChangeReplicateType", "Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    else
      JPISCabinetName.setCabinetName(cabinetName);
    
    // Validate the VolumeId
    if (VolumeId <= 0) {
      CPISGeneral.ErrorLog(3, -6001, "ChangeReplicateType", "Invalid VolumeId specified");
      throw CImageServer.oExcep;
    }
    
    // Validate the ReplicateType
    if ((NewReplicateType != 'A') && (NewReplicateType != 'L')) {
      CPISGeneral.ErrorLog(3, -6001, "ChangeReplicateType", "Invalid ReplicateType specified");
      throw CImageServer.oExcep;
    }
    
    if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
      CPISGeneral.ErrorLog(3, -6003, "ChangeReplicateType", "No connection with Transaction Server");
      throw CImageServer.oExcep;
    }
    
    short ClientSite = CImageServer.oClientSite.getClientSite();
    if (ClientSite <= 0) {
      CPISGeneral.ErrorLog(3, -6013, "ChangeReplicateType", "Invalid Client Site");
      throw CImageServer.oExcep;
    }

    if (!CPISGeneral.ValidateSMS()) {
      throw CImageServer.oExcep;
    }

    JPDBInteger oSQLStat = new JPDBInteger();
    JPDBShort HomeSite = new JPDBShort();
    JPDBChar ReplicateType = new JPDBChar();
    JPDBString HomeSiteAdd = new JPDBString();
    JPDBShort HomePort = new JPDBShort();
    JPDBString CurrVolBlockPath = new JPDBString();
    JPDBInteger CurrVolBlock = new JPDBInteger();
        
    try {
      CImageServer.JtsIsrvr.NGOISChangeReplicateType(cabinetName, VolumeId, NewReplicateType, CurrVolBlock, CurrVolBlockPath, ReplicateType, HomeSite, HomeSiteAdd, HomePort, oSQLStat);
      if (oSQLStat.value != 0) {
        // Log the ErrorMessage
        CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeReplicateType", oSQLStat.errorMsg);
        throw CImageServer.oExcep;
      }
    }
    catch (JtsException Excep) {
      int JtsCode = Excep.getErrorCode();
      CPISGeneral.ErrorLog(5, JtsCode, "ChangeReplicateType", Excep.errorMsg);
      throw CImageServer.oExcep;
    }

    CPISIOInterface io = new CPISIOInterface();
    CSMSRqstr handleToSMS = null;
    String Version = new String("4.0");

    try {
      handleToSMS = io.GetSMSHandle(HomeSite.value, HomeSiteAdd.value, HomePort.value);
      CPISIOInterface.ISChangeReplicateType(VolumeId, CurrVolBlock.value, 
                                            HomeSite.value, CurrVolBlockPath.value, HomeSiteAdd.value, HomePort.value, 
                                            NewReplicateType, handleToSMS, Version);
    }
    catch (JPISException ISExcep) {
      // Again change the DB Value as the IO Failed
      try {
        // Restores the old replicate type captured by the first call.
        CImageServer.JtsIsrvr.NGOISChangeReplicateType(cabinetName, VolumeId, 
                                                       ReplicateType.value, CurrVolBlock, CurrVolBlockPath, ReplicateType, HomeSite, HomeSiteAdd, HomePort, oSQLStat);
        if (oSQLStat.value != 0) {
          // Log the ErrorMessage
          CPISGeneral.ErrorLog(2, oSQLStat.value, "ChangeReplicateType -> SQLChangeReplicateType failed after IO->Again change the ReplicateType", oSQLStat.errorMsg);
          if (handleToSMS != null)
            io.FreeSMSHandle(handleToSMS);
        }
      }
      catch (JtsException Excep) {
        int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog(5, JtsCode, "ChangeReplicateType->SQLChangeReplicateType status after IO->Again change the VolumeName to the old one", Excep.errorMsg);
        if (handleToSMS != null)
          io.FreeSMSHandle(handleToSMS);
      }
      if (handleToSMS != null)
        io.FreeSMSHandle(handleToSMS);
      throw ISExcep;
    }

    io.FreeSMSHandle(handleToSMS);
  }

  /**
   * Removes a volume's replica at ReplicaSite one block at a time. It then rebuilds the cached
   * volume sites from the Transaction Server.
   */
  protected static void DeleteVolumeReplica(String cabinetName, short VolumeId, short ReplicaSite) throws JPISException {
    int i = 0;

    // Check for a null cabinet name
    if (cabinetName == null) {
      CPISGeneral.ErrorLog(3, -6001, "DeleteVolumeReplica", "Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    else
      JPISCabinetName.setCabinetName(cabinetName);
    
    // Validate the VolumeId
    if (VolumeId <= 0) {
      CPISGeneral.ErrorLog(3, -6001, "DeleteVolumeReplica", "Invalid VolumeId specified");
      throw CImageServer.oExcep;
    }
    
    // Validate the ReplicaSite
    if (ReplicaSite <= 0) {
      CPISGeneral.ErrorLog(3, -6001, "DeleteVolumeReplica", "Invalid ReplicaSite specified");
      throw CImageServer.oExcep;
    }

    if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
      CPISGeneral.ErrorLog(3, -6003, "DeleteVolumeReplica", "No connection with Transaction Server");
      throw CImageServer.oExcep;
    }
    
    short ClientSite = CImageServer.oClientSite.getClientSite();
    if (ClientSite <= 0) {
      CPISGeneral.ErrorLog(3, -6013, "DeleteVolumeReplica", "Invalid Client Site");
      throw CImageServer.oExcep;
    }

    if (!CPISGeneral.ValidateSMS()) {
      throw CImageServer.oExcep;
    }

    JPDBInteger oSQLStat = new JPDBInteger();
    JPDBInteger oNoOfBlocks = new JPDBInteger();
    Vector vVolBlkList = new Vector();
    JPDBISIdPath oISIdPath = new JPDBISIdPath();
    JPDBString oRemoteSiteAdd = new JPDBString();
    JPDBShort oPortId = new JPDBShort();

    try {
      CImageServer.JtsIsrvr.NGOISGetDeleteVolumeReplicaInfo(cabinetName, VolumeId, ReplicaSite,
                                                            oNoOfBlocks, oRemoteSiteAdd, oPortId, oSQLStat, vVolBlkList);
      if (oSQLStat.value != 0) {
        // Log the ErrorMessage
        CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolumeReplica", oSQLStat.errorMsg);
        throw CImageServer.oExcep;
      }
    }
    catch (JtsException Excep) {
      int JtsCode = Excep.getErrorCode();
      CPISGeneral.ErrorLog(5, JtsCode, "GetDeleteVolumeReplicaInfo", Excep.errorMsg);
      throw CImageServer.oExcep;
    }

    // The loop below calls nextElement exactly oNoOfBlocks times. A count that does not match the
    // vector size is rejected here, before anything is deleted.
    if (oNoOfBlocks.value != vVolBlkList.size()) {
      CPISGeneral.ErrorLog(5, -6002, "DeleteVolumeReplica", "Invalid Vector returned by Transaction Server");
      throw CImageServer.oExcep;
    }
    
    Enumeration BlkList = vVolBlkList.elements();
    JPDBString Version = new JPDBString();
    JPDBShort OldVolumeId = new JPDBShort();
    JPDBShort DiskId = new JPDBShort();
    
    for (i = 0; i < oNoOfBlocks.value; i++) {
      oISIdPath = (JPDBISIdPath)BlkList.nextElement();

      // A fresh status holder for each block, so a status from an earlier call cannot carry over.
      oSQLStat = new JPDBInteger();
      try {
        // The record is deleted first. If this fails partway through the list, the blocks already
        // handled stay deleted, with no rollback. Version, DiskId and OldVolumeId are out-holders
        // that each call overwrites; the remote delete below reads them.
        CImageServer.JtsIsrvr.NGOISDeleteVolBlock(cabinetName, VolumeId, ReplicaSite, oISIdPath.m_nId,
                                                  Version, DiskId, OldVolumeId, oSQLStat);
        if (oSQLStat.value != 0) {
          // Log the ErrorMessage
          CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolumeReplica", oSQLStat.errorMsg);
          throw CImageServer.oExcep;
        }
      }
      catch (JtsException Excep) {
        int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolumeReplica", Excep.errorMsg);
        throw CImageServer.oExcep;
      }

      // Delete the block on the replica site
      try {
        // A remote failure does not stop the loop. The block's record is already gone, so the
        // replica site may still hold the data.
        CPISIOInterface.ISDeleteRemoteVolBlock(VolumeId, ReplicaSite, oRemoteSiteAdd.value, oPortId.value,
                                               oISIdPath.m_strPath, oISIdPath.m_nId, OldVolumeId.value, DiskId.value, Version.value);
      }
      catch (JPISException excp) {
        // Failures on the replica site are ignored
      }
    }

    if (i != oNoOfBlocks.value) {
      CPISGeneral.ErrorLog(3, -6006, "DeleteVolumeReplica", "Volume Replica not deleted completely");
      throw CImageServer.oExcep;
    }

    Vector vVolReplicas = new Vector();
    try {
      // When there were no blocks, oSQLStat is still the holder from the info call; otherwise it
      // is the holder from the last block.
      CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
      if (oSQLStat.value != 0) {
        CPISGeneral.ErrorLog(2, oSQLStat.value, "DeleteVolumeReplica.NGOISGetSitesForAllVolumes", oSQLStat.errorMsg);
        throw CImageServer.oExcep;
      }
    }
    catch (JtsException JtsExcep) {
      int JtsCode = JtsExcep.getErrorCode();
      CPISGeneral.ErrorLog(5, JtsCode, "DeleteVolumeReplica.NGOISGetSitesForAllVolumes", JtsExcep.errorMsg);
      throw CImageServer.oExcep;
    }
    
    // Rebuild the volume sites; on failure they are cleared
    try {
      // The sites of all volumes are rebuilt from the list just read. This makes the deleted
      // replica disappear from CImageServer.VolumeSites.
      CPISGeneral.PrepareSitesForVolume(vVolReplicas);
    }
    catch (JPISException excp) {
      // On failure the cache is cleared rather than left half built.
      CImageServer.VolumeSites = null;
      throw excp;
    }
   
  }


	
	/**
	 * Deletes a volume in this order: validate the inputs, fetch its block list, delete each
	 * block, delete the volume row, then reload the volume site map. Each failure is logged and
	 * then thrown, except storage-side block deletes, which are ignored.
	 */
	protected static void DeleteVolume( String cabinetName, short VolumeId ) throws JPISException
	{
		int i = 0;

		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"DeleteVolume",
									"Invalid cabinetName specified");
			// Validation failures are logged at level 3 with code -6001 and throw the shared
			// exception instance. Server status errors use level 2, and transport exceptions use
			// level 5.
			throw CImageServer.oExcep;
		} // end of if( cabinetName == null )

		// The cabinet name is set before VolumeId is checked, so a call rejected for a bad
		// VolumeId has still changed the current cabinet name.
		JPISCabinetName.setCabinetName(cabinetName);

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"DeleteVolume",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"DeleteVolume",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		// Every transaction call needs a positive client site. A value of 0 or below stops the
		// call before the server is reached.
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"DeleteVolume",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		if( !CPISGeneral.ValidateSMS() )
		{
			// error is logged in the called method.
			throw CImageServer.oExcep;
		} // end of if( !CPISGeneral.ValidateSMS() )

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAdd = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBShort oPortId = new JPDBShort();
		JPDBInteger oNoOfBlocks = new JPDBInteger();
		JPDBISIdPath oISIdPath = new JPDBISIdPath();
		// The server fills this with one JPDBISIdPath per block, which the loop casts back below.
		Vector vVolBlkList = new Vector(); // blank Vector would be sent

		try
		{
			CImageServer.JtsIsrvr.NGOISGetDeleteVolumeInfo(	cabinetName,
															VolumeId,
															oHomeSite,
															oSiteAdd,
															oPortId,
															oNoOfBlocks,
															oSQLStat,
															vVolBlkList );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"DeleteVolume",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"DeleteVolume",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

		// The server must return exactly as many paths as it reports blocks. If it reports 3
		// blocks but the vector holds 2, the loop would run out of elements on its third pass.
		// This check rejects that before any block is deleted.
		if( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog( 5,
									-6002,
									"DeleteVolume",
									"Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( Vector Size )

		Enumeration BlkList = vVolBlkList.elements();

		// Volume Block deletion properties initialisation.
		JPDBString Version = new JPDBString();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		// The loop is bounded by the reported count, not by the enumeration, which is why the size
		// check above matters.
		for( i = 0; i < oNoOfBlocks.value; i++ )
		{
			oISIdPath = (JPDBISIdPath) BlkList.nextElement();

			// Each block gets its own status holder.
			oSQLStat = new JPDBInteger();

			try
			{
				// Version, DiskId and OldVolumeId are output holders that this call fills for the
				// current block. They are reused on every pass and then handed to the storage
				// delete below, so that call must stay after this one.
				CImageServer.JtsIsrvr.NGOISDeleteVolBlock(	cabinetName,
															VolumeId,
															oHomeSite.value,
															oISIdPath.m_nId,
															Version,
															DiskId,
															OldVolumeId,
															oSQLStat );

				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog( 2,
											oSQLStat.value,
											"DeleteVolume",
											oSQLStat.errorMsg );
					throw CImageServer.oExcep;
				} // end of if( oSQLStat.value != 0 )

			} // end of try block
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog( 5,
										JtsCode,
										"DeleteVolume",
										Excep.errorMsg );
				throw CImageServer.oExcep;
			} // end of catch( JtsException Excep )

			try
			{
				// this error will not be handled as data is already deleted from database.
				CPISIOInterface.ISDeleteVolBlock(	VolumeId,
													oHomeSite.value,
													oISIdPath.m_nId,
													oISIdPath.m_strPath,
													oSiteAdd.value,
													oPortId.value,
													OldVolumeId.value,
													DiskId.value,
													Version.value	);
			} // end of try block
			catch( JPISException e )
			{
				// ignored
			} // end of catch( JPISException e )

		} // end of for( i = 0; i < oNoOfBlocks.value; i++ )

		if( i != oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog( 3,
									-6005,
									"DeleteVolume",
									"Volume not deleted completely");
			throw CImageServer.oExcep;
		} // end of if( i != oNoOfBlocks.value )

		// A new status holder for the volume delete, which the site reload below reuses.
		oSQLStat = new JPDBInteger();

		try
		{
			CImageServer.JtsIsrvr.NGOISDeleteVolume(	cabinetName,
														VolumeId,
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"DeleteVolume",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"DeleteVolume",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )



		// Now Load VolumeSites object
		Vector vVolReplicas = new Vector();

		try
		{
			// The volume set has changed, so the sites for all volumes in the cabinet are fetched
			// again to rebuild the shared site map.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes( cabinetName,
												vVolReplicas,
												oSQLStat );
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"DeleteVolume.NGOISGetSitesForAllVolumes",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException JtsExcep )
		{
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"DeleteVolume.NGOISGetSitesForAllVolumes",
									JtsExcep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException JtsExcep )

		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		} // end of try block
		catch( JPISException excp )
		{
			// By this point the volume row is already gone. If rebuilding the site map fails, the
			// cached map is cleared rather than left holding the deleted volume.
			CImageServer.VolumeSites = null;
			throw excp;
		} // end of catch( JPISException excp )

	} // end of DeleteVolume( String cabinetName, short VolumeId )



	// This Function is no longer supported 
	protected static void CompactVolume(	String cabinetName,
											short VolumeId,
											short SiteId )	throws JPISException
	{
			// Always logs and throws a new exception with -6001, whatever the arguments.
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CompactVolume",
									"This call is no longer Supported.");
			throw new JPISException(-6001, "This call is no longer Supported.");
	} // end of CompactVolume()

	
	// This Function is no longer supported 
	public static void CompactVolumeBlock(	String cabinetName,
									short VolumeId,
									int VolBlockId,
									short SiteId )	throws JPISException
	{
		// Always fails with -6001; the arguments are not examined.
		CPISGeneral.ErrorLog( 3,
								-6001,
								"CompactVolumeBlock",
								"This call is no longer Supported.");
		throw new JPISException(-6001, "This call is no longer Supported.");
	} // end of CompactVolumeBlock()

	
	/**
	 * Creates a volume block in the database, then in storage at SiteId. Unlike the four-argument
	 * overload, this one does not check SiteId and keeps the new block id to itself.
	 */
	protected static void CreateVolBlock(	String cabinetName,
											short VolumeId,
											short SiteId )	throws JPISException
	{
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( cabinetName == null )

		JPISCabinetName.setCabinetName(cabinetName);

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"CreateVolBlock",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"CreateVolBlock",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		if( !CPISGeneral.ValidateSMS() )
		{
			// error is logged in the called method.
			throw CImageServer.oExcep;
		} // end of if( !CPISGeneral.ValidateSMS() )

		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		// The new block id exists only inside this method; the four-argument overload writes it
		// into the caller's holder instead.
		JPDBInteger oNewBlockId = new JPDBInteger();
		JPDBChar oReplicateType = new JPDBChar();

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();

		JPDBShort oHomeSite = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISCreateVolBlock(	cabinetName,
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
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"CreateVolBlock",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"CreateVolBlock",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

		// Recovery details for the new block are built from the create results. Both the default
		// volume path and the block path take the same returned path.
		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();

		oBlkRecInfo.m_sHomeSite = oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
		oBlkRecInfo.m_strVolumeName = oVolumeName.value;
		oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
		oBlkRecInfo.m_cReplicateType = oReplicateType.value;
		oBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

		String Version = new String( "4.0" );	//new volume Block always starts with version 4.0

		try
		{
			// The storage block is created with the id the database just assigned, so this must
			// follow the create call.
			CPISIOInterface.ISCreateRemoteVolBlock(	VolumeId,
										 			SiteId,
										 			oBlkRecInfo,
										 			oSiteAddress.value,
										 			oPortId.value,
										 			oNewBlockId.value,
										 			Version	);
		} // end of try block
		catch( JPISException ISExcep )
		{
			try
			{	// now Delete this newly created Volblock
				// The storage block could not be created, so the database entry made above is
				// removed using the block id it returned. If this removal fails, it is logged as
				// fatal and thrown.
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(	cabinetName,
																	VolumeId,
																	SiteId,
																	oNewBlockId.value,
																	oSQLStat );

				// oSQLStat is reused from the create call, where it was 0, so a nonzero value here
				// comes from the rollback.
				if( oSQLStat.value != 0 )
				{
					String auxInfo = new String("CreateVolBlock -> Fatal Error : SQLDeleteCreatedVolBlock failed");
					CPISGeneral.ErrorLog( 2,
											oSQLStat.value,
											auxInfo,
											oSQLStat.errorMsg );

					throw CImageServer.oExcep;
				} // end of if( oSQLStat.value != 0 )
			} // end of try block
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog( 5,
										JtsCode,
										"CreateVolBlock->SQLDeleteCreateVolBlock Fatal Error",
										Excep.errorMsg );
				throw CImageServer.oExcep;
			} // end of catch( JtsException Excep )
			throw ISExcep;
		} // end of catch( JPISException ISExcep )

	} // end of CreateVolBlock( String cabinetName, short VolumeId, short SiteId )


	// This Function is no longer supported 	
	protected static void MoveVolBlock(	String cabinetName,
                    					short VolumeId,
										int VolBlockId,
										short SiteId,
										String NewVolBlockPath ) throws JPISException
	{
			// Always fails with -6001 without touching the server.
			CPISGeneral.ErrorLog( 3,
									-6001,
									"MoveVolBlock",
									"This call is no longer Supported.");
			throw new JPISException(-6001, "This call is no longer Supported.");
	} // end of MoveVolBlock()

	
	/**
	 * Validates the inputs, then asks the server for a lock on the block. The lock owner and
	 * process come back in LockBy and ForProcId. All three output holders must be non-null. Unlike
	 * the create and delete methods, no SMS validation is done.
	 */
	protected static void LockObject(	String CabinetName,
										short SiteId,
										short VolumeId,
										int VolBlockId,
										int UserId,
										short ProcId,
										JPDBInteger LockBy,
										JPDBShort ForProcId,
										JPDBInteger oSQLStat )	throws JPISException
	{

		if( CabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( CabinetName == null )

		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid SiteId specified");
			throw CImageServer.oExcep;
		}// end of if( SiteId <= 0 )

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// A block id of 0 is accepted here, while VolumeId and SiteId must be positive.
		if( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid VolumeBlockId specified");
			throw CImageServer.oExcep;
		}// end of if( VolBlockId < 0 )

		// Only process ids 1, 2 and 3 are accepted.
		if( (ProcId < 1) || (ProcId > 3) )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Process Id specified");
			throw CImageServer.oExcep;
		}// end of if( (ProcId < 1) || (ProcId > 3) )

		if( oSQLStat == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Output Parameter For oSQLStat:NULL specified");
			throw CImageServer.oExcep;
		}// end of if( oSQLStat == null )

		if( LockBy == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}// end of if( LockBy == null )

		if( ForProcId == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"LockObject",
									"Invalid Output Parameter For ForProcId:NULL specified");
			throw CImageServer.oExcep;
		}// end of if( ForProcId == null )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"LockObject",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"LockObject",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		try
		{
			CImageServer.JtsIsrvr.NGOISLockObject(	CabinetName,
													SiteId,
													VolumeId,
													VolBlockId,
													UserId,
													ProcId,
													LockBy,
													ForProcId,
													oSQLStat );

			// A nonzero status is both left in the caller's oSQLStat and thrown.
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"LockObject",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JTSCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JTSCode,
									"LockObject",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

	} // end of LockObject()

	
	/**
	 * Releases a lock taken by LockObject. It applies the same input checks, minus the process and
	 * owner outputs.
	 */
	protected static void UNLockObject(	String CabinetName,
										short SiteId,
										short VolumeId,
										int VolBlockId,
										JPDBInteger oSQLStat )	throws JPISException
	{
		
		if( CabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( CabinetName == null )

		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid SiteId specified");
			throw CImageServer.oExcep;
		} // end of if( SiteId <= 0 )

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		// As in LockObject, block id 0 is allowed.
		if( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid VolumeBlockId specified");
			throw CImageServer.oExcep;
		} // end of if( VolBlockId < 0 )

		if( oSQLStat == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"UNLockObject",
									"Invalid Output Parameter For oSQLStat:NULL specified");
			throw CImageServer.oExcep;
		} // end of if( oSQLStat == null )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"UNLockObject",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"UNLockObject",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		try
		{
			CImageServer.JtsIsrvr.NGOISUNLockObject(	CabinetName,
														SiteId,
														VolumeId,
														VolBlockId,
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"UNLockObject",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JTSCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JTSCode,
									"UNLockObject",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

	} // end of UNLockObject( String CabinetName, short SiteId, short VolumeId, int VolBlockId, JPDBInteger oSQLStat )

	
	/**
	 * Same steps as the three-argument overload, but it rejects SiteId <= 0, requires a non-null
	 * oNewBlockId and returns the new block id through it. It does not set the current cabinet
	 * name.
	 */
	protected static void CreateVolBlock(	String cabinetName,
											short VolumeId,
											short SiteId,
											JPDBInteger oNewBlockId )	throws JPISException
	{
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} // end of if( cabinetName == null )

		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid VolumeId specified");
			throw CImageServer.oExcep;
		} // end of if( VolumeId <= 0 )

		if( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid SiteId specified");
			throw CImageServer.oExcep;
		} // end of if( SiteId <= 0 )

		if( oNewBlockId == null )
		{
			CPISGeneral.ErrorLog( 3,
									-6001,
									"CreateVolBlock",
									"Invalid Output Parameter For oNewBlockId:NULL specified");
			throw CImageServer.oExcep;
		} // end of if( oNewBlockId == null )

		// Check whether there is a connection with the Transaction Server.
		if( !CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog( 3,
									-6003,
									"CreateVolBlock",
									"No connection with Transaction Server");
			throw CImageServer.oExcep;
		} // end of if( !CImageServer.JtsIsrvr.getConnectionStatus() )

		// Check for valid input parameters.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		
		if( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog( 3,
									-6013,
									"CreateVolBlock",
									"Invalid Client Site");
			throw CImageServer.oExcep;
		} // end of if( ClientSite <= 0 )

		if( !CPISGeneral.ValidateSMS() )
		{
			// error is logged in the called method.
			throw CImageServer.oExcep;
		} // end of if( !CPISGeneral.ValidateSMS() )

		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();

		JPDBChar oReplicateType = new JPDBChar();

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();

		JPDBShort oHomeSite = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISCreateVolBlock(	cabinetName,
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
														oSQLStat );

			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog( 2,
										oSQLStat.value,
										"CreateVolBlock",
										oSQLStat.errorMsg );
				throw CImageServer.oExcep;
			} // end of if( oSQLStat.value != 0 )

		} // end of try block
		catch( JtsException Excep )
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog( 5,
									JtsCode,
									"CreateVolBlock",
									Excep.errorMsg );
			throw CImageServer.oExcep;
		} // end of catch( JtsException Excep )

		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();

		oBlkRecInfo.m_sHomeSite = oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
		oBlkRecInfo.m_strVolumeName = oVolumeName.value;
		oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
		oBlkRecInfo.m_cReplicateType = oReplicateType.value;
		oBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

		String Version = new String( "4.0" );	//new volume Block always starts with version 4.0

		try
		{
			CPISIOInterface.ISCreateRemoteVolBlock(	VolumeId,
										 			SiteId,
										 			oBlkRecInfo,
										 			oSiteAddress.value,
										 			oPortId.value,
										 			oNewBlockId.value,
										 			Version	);
		} // end of try block
		catch( JPISException ISExcep )
		{
			try
			{	// now Delete this newly created Volblock
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(	cabinetName,
																	VolumeId,
																	SiteId,
																	oNewBlockId.value,
																	oSQLStat );

				if( oSQLStat.value != 0 )
				{
					String auxInfo = new String("CreateVolBlock -> Fatal Error : SQLDeleteCreatedVolBlock failed");

					CPISGeneral.ErrorLog( 2,
											oSQLStat.value,
											auxInfo,
											oSQLStat.errorMsg );

					throw CImageServer.oExcep;
				} // end of if( oSQLStat.value != 0 )
			} // end of try block
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog( 5,
										JtsCode,
										"CreateVolBlock->SQLDeleteCreateVolBlock Fatal Error",
										Excep.errorMsg );
				throw CImageServer.oExcep;
			} // end of catch( JtsException Excep )
		} // end of catch( JPISException ISExcep )

	} // end of CreateVolBlock( String cabinetName, short VolumeId, short SiteId, JPDBInteger oNewBlockId )


	/**
	 * Compacts each block of a volume whose id is below a block created for this run. LockBy and
	 * ProcId are output holders passed down to each block.
	 */
	protected static void CompactVolume(String cabinetName,short VolumeId,short SiteId,int UserId,
			JPDBInteger LockBy,JPDBShort ProcId) throws JPISException
	{
		boolean VolumeReplicaExists = false;
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		if ( LockBy == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( ProcId == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolume","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"CompactVolume","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"CompactVolume","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		//New block that receives the compacted documents
		JPDBInteger oNewVolBlkId = new JPDBInteger();
		// Must run before the block list is read, since the id it returns is the cut-off used in
		// the loop below.
		CreateVolBlock(cabinetName,VolumeId,SiteId,oNewVolBlkId);

		JPDBInteger oSQLStat = new JPDBInteger();
		Vector vVolBlkList = new Vector();
		JPDBInteger oNoOfBlocks = new JPDBInteger();
		// From here the block list and each block compaction use the volume's SiteId; the client
		// site read above only has to be positive for the call to go on.
		ClientSite = SiteId;

		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName,VolumeId,ClientSite,
				oNoOfBlocks,oSQLStat,vVolBlkList);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
						"CompactVolume",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,
						"CompactVolume",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// The loop below takes oNoOfBlocks entries from the enumeration, so a shorter vector would
		// make nextElement throw.
		if ( oNoOfBlocks.value != vVolBlkList.size() )
		{
			CPISGeneral.ErrorLog(5,-6002,
						"CompactVolume","Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}

		int BlocksNotCompacted = 0;
		Enumeration enumBlkList = vVolBlkList.elements();
		for ( int i = 0; i < oNoOfBlocks.value; i++ )
		{
			// The element must be a JPDBISIdPath at run time; the cast through Object only
			// satisfies the compiler, and any other type throws ClassCastException.
			JPDBFragment fragment = (JPDBFragment) enumBlkList.nextElement();
			//Only blocks older than the newly created one are compacted
			if ( ((JPDBISIdPath) (Object) fragment).m_nId < oNewVolBlkId.value )
			{
				try
				{
					CompactVolumeBlock(cabinetName,VolumeId,((JPDBISIdPath) (Object) fragment).m_nId,
						ClientSite,UserId,LockBy,ProcId);
				}
				catch(JPISException ISExcep)
				{
					// Error 60012 skips this block and the loop goes on. Any other error ends the
					// whole call, and blocks already compacted stay compacted.
					if ( ISExcep.m_nError != 60012 )
						throw ISExcep;
					BlocksNotCompacted++;
				}
			}
		}
		// Only blocks that raised 60012 are counted; blocks passed over by the id test are not.
		// With 4 blocks listed and all 4 raising 60012, the call fails with -6008.
		if ( BlocksNotCompacted == oNoOfBlocks.value )
		{
			CPISGeneral.ErrorLog(3,-6008,
						"CompactVolume","Volume is already compacted");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Steps run in a fixed order: fetch the report, write the compacted image, record it with the
	 * Transaction Server, then delete the old image.
	 */
	public static void CompactVolumeBlock(String cabinetName,short VolumeId,int VolBlockId,
							   	   short SiteId,int UserId,JPDBInteger LockBy, 
							   	   JPDBShort ProcId) throws JPISException
	{
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		// Block id 0 is accepted, unlike volume and site ids, which must be positive.
		if ( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid VolBlockId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"CompactVolumeBlock","Invalid Site specified");	
			throw CImageServer.oExcep;
		}
		if ( LockBy == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( ProcId == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"CompactVolumeBlock","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"CompactVolumeBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		Vector vDocList = new Vector();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oTotalDocs = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger(); 
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		JPDBString Version = new JPDBString();
		JPDBShort OldVolumeId = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();  

		try
		{
			CImageServer.JtsIsrvr.NGOISGetCompactionReport(cabinetName,VolumeId,SiteId,
				VolBlockId,UserId,(short) 2,
				oVolBlockPath,oTotalDocs,oSiteAddress,oPortId,Version,OldVolumeId,DiskId,
				DocHeader,VolBlockHeader,oSQLStat,vDocList,LockBy,ProcId);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
						"CompactVolumeBlock",oSQLStat.errorMsg); 
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"CompactVolumeBlock",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// The array below is sized from oTotalDocs, so a mismatch would make copyInto fail or
		// leave null slots. Zero documents gives an empty array.
		if ( oTotalDocs.value != vDocList.size() )
		{
			CPISGeneral.ErrorLog(5,-6002,
						"CompactVolumeBlock","Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}

		JPDBISDoc[] arrISDoc = new JPDBISDoc[oTotalDocs.value];

		vDocList.copyInto(arrISDoc);

		JPDBString ImgFileName = new JPDBString();
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSPath = new JPDBString();

		CPISIOInterface gen = new CPISIOInterface(); 
		// From here on, every exit path frees this handle exactly once, including after a failed
		// cleanup delete.
		CSMSRqstr handleToSMS = gen.GetSMSHandle(SiteId,oSiteAddress.value,oPortId.value);

		//Report generated.. Now Compact the Volume block
		try
		{
			CPISIOInterface.ISCompactVolumeBlock(VolumeId,SiteId,VolBlockId,
				oVolBlockPath.value,arrISDoc,handleToSMS,ImgFileName,SMSLabel,
				SMSPath,DocHeader.value,VolBlockHeader.value,OldVolumeId.value,
				DiskId.value,Version.value);	
		}
		catch(JPISException ISExcep)
		{
			gen.FreeSMSHandle(handleToSMS);
			throw ISExcep;
		}
	
		//Record the compaction with the Transaction Server; on failure drop the temporary image
		oSQLStat = new JPDBInteger();
		// oSQLStat was renewed just above, so no status from the report call carries over into
		// this check.
		try
		{
			CImageServer.JtsIsrvr.NGOISCompactVolumeBlock(cabinetName,VolumeId,SiteId,VolBlockId,
					UserId,(short) 2,oSQLStat,LockBy,ProcId);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"CompactVolumeBlock",oSQLStat.errorMsg); 
				// If removing the temporary image fails, that exception replaces the server error,
				// but the handle is still freed first.
				try
				{
					CPISIOInterface.ISDeleteImgFile(SMSLabel.value,SMSPath.value,
						ImgFileName.value,'T',handleToSMS);	
				}
				catch(JPISException ISExcep)
				{
					gen.FreeSMSHandle(handleToSMS);
					throw ISExcep;
				}
				gen.FreeSMSHandle(handleToSMS);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"CompactVolumeBlock",Excep.errorMsg);
			try
			{
				CPISIOInterface.ISDeleteImgFile(SMSLabel.value,SMSPath.value,ImgFileName.value,
					'T',handleToSMS);		
			}
			catch(JPISException ISExcep)
			{
				gen.FreeSMSHandle(handleToSMS);
				throw ISExcep;
			}
			gen.FreeSMSHandle(handleToSMS);
			throw CImageServer.oExcep;
		}
		//Compaction Success , delete the old file 

		try
		{
			// The old image is removed only after the Transaction Server has recorded the
			// compaction, so every earlier failure leaves the original file in place.
			CPISIOInterface.ISDeleteImgFile(SMSLabel.value,SMSPath.value,ImgFileName.value,
							'O',handleToSMS);		
		}
		catch(JPISException ISExcep)
		{
			gen.FreeSMSHandle(handleToSMS);
			throw ISExcep;
		}
		gen.FreeSMSHandle(handleToSMS);
	} 

	/**
	 * Moves one volume block to a new SMS path: copy, record with the Transaction Server, then
	 * delete the old copy.
	 */
	protected static void MoveVolBlock(String cabinetName,short VolumeId,int VolBlockId,
			short SiteId,String NewVolBlockPath,int UserId,JPDBInteger LockBy,
			JPDBShort ProcId) throws JPISException
	{
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if ( VolBlockId < 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid VolBlockId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid SiteId specified");	
			throw CImageServer.oExcep;
		}
		// The path must begin with "SMS:" in any case and be 5 to 35 characters long; "SMS:" alone
		// (4) fails. The length tests must stay before substring, which would throw on shorter
		// input.
		if ( ( NewVolBlockPath == null ) || ( NewVolBlockPath.length() > 35 ) || 
			( NewVolBlockPath.length() <= 4 ) || 
			( NewVolBlockPath.substring(0,4).equalsIgnoreCase("SMS:") != true ) )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid NewVolBlockPath specified");
			throw CImageServer.oExcep;
		}
		if ( LockBy == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( ProcId == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"MoveVolBlock","Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"MoveVolBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// Only validated here; the calls below are made with SiteId.
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"MoveVolBlock","Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oOldVolBlockPath = new JPDBString();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort(); 
		JPDBInteger oTotalDocs = new JPDBInteger();
		JPDBString Version = new JPDBString();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();
		Vector vDocList = new Vector();

		//Get Move Info
		try
		{
			CImageServer.JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName,VolumeId,SiteId,
				VolBlockId,UserId,(short) 3,oOldVolBlockPath,oSiteAddress,oPortId,
				Version,VolBlockHeader,DiskId,OldVolumeId,oSQLStat,LockBy,ProcId,
				oTotalDocs,vDocList);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"MoveVolBlock",oSQLStat.errorMsg); 
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"MoveVolBlock",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// Paths are compared ignoring case, so "sms:x" and "SMS:X" count as the same location.
		if ( oOldVolBlockPath.value.equalsIgnoreCase(NewVolBlockPath) == true )
		{
			CPISGeneral.ErrorLog(3,-6010,
						"MoveVolBlock","Same VolBlock path specified");
			throw CImageServer.oExcep;	
		}

		try
		{
			// The block is copied to the new path first. The old copy is deleted only after the
			// Transaction Server records the move, and a refusal deletes the new copy instead.
			CPISIOInterface.ISMoveVolBlock(VolumeId,SiteId,VolBlockId,oOldVolBlockPath.value,
				NewVolBlockPath,oSiteAddress.value,oPortId.value,VolBlockHeader.value,
				DiskId.value,OldVolumeId.value,Version.value);
		}
		catch(JPISException ISExcep)
		{
			throw ISExcep;
		}

		try
		{
			CImageServer.JtsIsrvr.NGOISMoveVolumeBlock(cabinetName,VolumeId,SiteId,VolBlockId,
					UserId,(short) 3,NewVolBlockPath,oSQLStat,LockBy,ProcId);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"MoveVolBlock",oSQLStat.errorMsg); 
				try
				{
					CPISIOInterface.ISDeleteVolBlock(VolumeId,SiteId,VolBlockId,
						NewVolBlockPath,oSiteAddress.value,oPortId.value,
						OldVolumeId.value,DiskId.value,Version.value);
				}
				catch(JPISException ISExcep)
				{
					throw ISExcep;
				}
				throw CImageServer.oExcep;
			}
//Moving Successful shall delete the Old VolBlock
			try
			{
				// Runs only after the move was recorded. A failure here propagates as
				// JPISException past the JtsException handler below and leaves the old block on
				// disk.
				CPISIOInterface.ISDeleteVolBlock(VolumeId,SiteId,VolBlockId,oOldVolBlockPath.value,
					oSiteAddress.value,oPortId.value,OldVolumeId.value,DiskId.value,Version.value);
			}
			catch(JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"MoveVolBlock",Excep.errorMsg);
			try
			{
				CPISIOInterface.ISDeleteVolBlock(VolumeId,SiteId,VolBlockId,
							NewVolBlockPath,oSiteAddress.value,oPortId.value,
							OldVolumeId.value,DiskId.value,Version.value);
			}
			catch(JPISException ISExcep)
			{
				throw ISExcep;
			}
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Sets a new default volume path and creates a block at that path on the remote site, under
	 * the id the Transaction Server returns.
	 */
	protected static void ChangeDefVolumePath(String cabinetName,short VolumeId,short SiteId,
				String NewDefVolumePath) throws JPISException
	{
		if ( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if ( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if ( SiteId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid VolBlockId specified");
			throw CImageServer.oExcep;
		}
		// Same path rule as MoveVolBlock: "SMS:" prefix, 5 to 35 characters.
		if ( ( NewDefVolumePath == null ) || ( NewDefVolumePath.length() > 35 ) ||
			( NewDefVolumePath.length() <= 4 ) || 
			( NewDefVolumePath.substring(0,4).equalsIgnoreCase("SMS:") != true ) )
		{
			CPISGeneral.ErrorLog(3,-6001,
						"ChangeDefVolumePath","Invalid Path specified");
			throw CImageServer.oExcep;
		}
		if ( CImageServer.JtsIsrvr.getConnectionStatus() == false )
		{
			CPISGeneral.ErrorLog(3,-6003,
						"ChangeDefVolumePath","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if ( ClientSite <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013,
						"ChangeDefVolumePath","Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if ( CPISGeneral.ValidateSMS() == false )
			throw CImageServer.oExcep;

		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort()  ;
		JPDBInteger oNewBlockId=new JPDBInteger();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAddress = new JPDBString(); 
		JPDBShort oPortId = new JPDBShort(); 
		JPDBShort oHomeSite = new JPDBShort();

		try
		{
			CImageServer.JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName,VolumeId,SiteId,
				NewDefVolumePath,oVolumeName,oVolBlockSize,oReplicateType,oNewBlockId,
				oSiteAddress,oPortId,oHomeSite,oSQLStat);
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,
							"ChangeDefVolumePath",oSQLStat.errorMsg); 
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode(); 
			CPISGeneral.ErrorLog(5,JtsCode,
						"ChangeDefVolumePath",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
		oBlkRecInfo.m_sHomeSite = oHomeSite.value;
		oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath ;
		oBlkRecInfo.m_strVolumeName = oVolumeName.value ;
		oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value ;
		oBlkRecInfo.m_cReplicateType = oReplicateType.value ;
		// The new block is created at the new default path, so both fields take the same value.
		oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath ;

		// Fixed version string, not read from the server, unlike compaction and move, which pass
		// the Version the Transaction Server returns.
		String Version = "4.0";

		try
		{
			CPISIOInterface.ISCreateRemoteVolBlock(VolumeId,SiteId,oBlkRecInfo,oSiteAddress.value,
				oPortId.value,oNewBlockId.value,Version);
		}
		catch(JPISException ISExcep)
		{
			try
			{
				// Removes the block record the Transaction Server created above, since the remote
				// block could not be made.
				CImageServer.JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,SiteId,
					oNewBlockId.value,oSQLStat);
				if ( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog(2,oSQLStat.value,
					"ChangeDefVolumePath -> Fatal Error : SQLDeleteCreatedVolBlock failed",
					oSQLStat.errorMsg);
					throw CImageServer.oExcep;
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode,
					"ChangeDefVolumePath->SQLDeleteCreateVolBlock Fatal Error",
					Excep.errorMsg);
				throw CImageServer.oExcep;
			}
			throw ISExcep;
		}
	}


    //replicates a volume to the replica site
    protected static void ReplicateVolume(String cabinetName,short VolumeId,short ReplicaSite, int UserId, JPDBInteger LockBy, JPDBShort ProcId) 
																								throws JPISException
	{
		


		Vector vDocIndex = new Vector();
		CSMSRqstr hRemoteSMS=null;
        Vector vVolBlocksList = null;
        Vector vSitesList = null;
		// These totals span all blocks and are written only to the closing summary of the log.
		int DocumentsReplicated = 0, DocumentsFailed=0;
		JPDBString oSiteName;

		short ClientSite;


		// VolumeId and ReplicaSite must be positive. LockBy and ProcId must be non-null because
		// they are filled in by NGOISReplicateVolBlock for each block.
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}		
		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}	
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (LockBy == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if (ProcId == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"ReplicateVolume", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		

		if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"ReplicateVolume","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// The client site decides the document path later: a remote site gets one shared SMS
		// connection, while the local site replicates each document directly.
		ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0)
		{
		    CPISGeneral.ErrorLog(3,-6013,"ReplicateVolume","Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if(CPISGeneral.ValidateSMS() == false) //validate the connection
			throw CImageServer.oExcep;

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oNewVolBlockId = new JPDBInteger();
		JPDBInteger oDocsReplicated = new JPDBInteger();
		JPDBInteger oNoOfDocsToReplicate = new JPDBInteger();
		JPDBString oReplicatePath = new JPDBString();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBShort oHomeSite = new JPDBShort();
		oSiteName = new JPDBString();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger noOfBlocks = new JPDBInteger();
		JPDBInteger NoOfSitesFnd = new JPDBInteger();

		// The flag is reset first so that a log left open by an earlier call is not written to
		// unless a log path is set now.
		CImageServer.oClientSite.setReplicationFlag(false); //Initially it is false

		//check to see if replication log is to be appended
		try
		{
			String LogPath = CImageServer.RepLog;
			if( LogPath.length() > 0)
			{
				File repLogFile = new File(LogPath);
				CImageServer.oClientSite.setRandomAccessFile(repLogFile);
				CImageServer.oClientSite.setReplicationFlag(true);
			}
			else
				CImageServer.oClientSite.setReplicationFlag(false);
		}
		catch(IOException excep)
		{
			String jMess = excep.getMessage();
			CImageServer.oExcep = new JPISException(-6012);
			CImageServer.oRetVal = new JPISReturnValue(4,-6012,"ReplicateVolume",jMess);
			CImageServer.oClientSite.setReplicationFlag(false);
		}

		//First, get the info. of the volume to be replicated from the primary site of the volume
		try
		{
			// Connect to Transaction Srvr 
			(CImageServer.JtsIsrvr).NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oReplicateType, oVolBlockPath, oSQLStat);
			if(oSQLStat.value !=0)
			{
		        CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISGetVolumeAttributes", oSQLStat.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
			
			
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISGetVolumeAttributes",Excep.errorMsg);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		// Both vectors start empty and are filled by the server calls. Only the first noOfBlocks
		// and NoOfSitesFnd entries are read.
		vVolBlocksList = new Vector();
		vSitesList = new Vector();

		try
		{
			// Connect to Transaction Srvr 
			CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSite, noOfBlocks, oSQLStat, vVolBlocksList);
			if(oSQLStat.value !=0)
			{
		        CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISGetVolBlockListForReplication", oSQLStat.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISGetVolBlockListForReplication",Excep.errorMsg);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

        
		//If replication log is to be written then first add information into log
		if(CImageServer.oClientSite.getReplicationFlag())
		{
			String RepSiteAddress=null,HomeSiteAddress=null;

			try
			{
				// Connect to Transaction Srvr 
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, vSitesList);
				if(oSQLStat.value !=0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISGetSitesList",oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
				JPDBISAddress SitesInfo = null;
				// A site id missing from the list leaves its address null, and the log line then
				// prints "null".
				for(int count=0 ;count < NoOfSitesFnd.value; count++)
				{
					
					SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);

					if(SitesInfo.m_nId == ReplicaSite)
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					if(SitesInfo.m_nId == oHomeSite.value)
						HomeSiteAddress = new String(SitesInfo.m_strAddress);
			
				}

			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISGetSitesList",Excep.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			GregorianCalendar rightNow = new GregorianCalendar( );
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			
			//Writing to Replication Log File occurs from here on

			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog("******************************************************************************************");
			CPISGeneral.ReplicationLog("Replication started on Cabinet: " + cabinetName + " at " + dateString + " for Volume " + VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")");
			CPISGeneral.ReplicationLog("Volume's Home Site is " + HomeSiteAddress);
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");
		}
			//Replicate each VolBlock of the volume and its documents
		
		JPDBFragment VolBlockInfo=null;
		// This version string is only passed to ISCreateRemoteVolBlock when a remote block is
		// created.
		String Version = "4.0";
		JPDBShort CreateVolBlock = new JPDBShort(); // set by the Transaction Server when the
													// client needs to create a remote volblock

        for(int k=0; k < noOfBlocks.value; k++)
		{
			VolBlockInfo = (JPDBFragment)vVolBlocksList.elementAt(k);
			try
			{
				// Connect to Transaction Srvr 
				(CImageServer.JtsIsrvr).NGOISReplicateVolBlock(cabinetName, VolumeId, VolBlockInfo.m_nId, ReplicaSite, UserId, (short)1, oVolumeName, oVolBlockSize, oReplicateType, oNewVolBlockId, oDocsReplicated, oNoOfDocsToReplicate, oReplicatePath, oRepSiteAdd, oRepPortId, oHomeSite, oSQLStat, vDocIndex, LockBy, ProcId, CreateVolBlock);
				if(oSQLStat.value !=0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolume/NGOISReplicateVolBlock",oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog(5,JtsCode, "ReplicateVolume/NGOISReplicateVolBlock",Excep.errorMsg);
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value);


			// The document array below is sized from vDocIndex, so a count that disagrees with the
			// vector means the server reply cannot be trusted and the volume is aborted.
			if(oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				CPISGeneral.ErrorLog(5,-6002, "ReplicateVolume","Invalid Vector returned by Transaction Server");
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			// When the server sets this flag the client builds the remote block itself. Both the
			// default volume path and the block path take the replicate path returned for this
			// block.
			if(CreateVolBlock.value == 1) //client needs to create remote Volblock
			{
				JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
				oRepBlockRecInfo.m_sHomeSite	= oHomeSite.value;
				oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
				oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;

				try
				{
					CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, ReplicaSite, oRepBlockRecInfo, oRepSiteAdd.value, oRepPortId.value, oNewVolBlockId.value, Version);
				}
				catch(JPISException ISExcep)
				{
					// The log is closed before rethrowing so an aborted run does not leave the
					// file open.
					CPISGeneral.CloseReplicationLog();
					throw ISExcep;
				}
			}

			// The indexes are copied into an array once per block and read by position in the
			// document loops.
			JPDBInteger arrDocIndex[] = new JPDBInteger[vDocIndex.size()];
			vDocIndex.copyInto(arrDocIndex);

			//documents of the VolBlock are replicated one after the other
			if( ClientSite != ReplicaSite) //replica site is diff from client
			{
				//we need to connect only once
				if(k == 0)
				{
					hRemoteSMS = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS( hRemoteSMS, oRepSiteAdd.value.trim(), oRepPortId.value);
				}
				for(int i=0; i<vDocIndex.size();i++)
				{
					JPISIsIndex oIsIndex = new JPISIsIndex();
					// A fresh out-parameter is used for each document so a site name from the
					// previous document is never carried over.
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId = VolumeId;
					oIsIndex.m_nDocIndex = arrDocIndex[i].value;
					try
					{
						CPISDocumentTxn.ReplicateDocumentWithConnection(cabinetName, oIsIndex, ReplicaSite, hRemoteSMS, UserId, oSiteName, LockBy, ProcId);
						CPISGeneral.ReplicationLog("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.");
						DocumentsReplicated++;
					}
					catch(JPISException Excep)
					{
						// A failed document is only counted and logged; the loop goes on with the
						// next document. Only errors at the block level abort the whole volume.
						DocumentsFailed++;
						CPISGeneral.ReplicationLog("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+".");
						CPISGeneral.ReplicationLog(" ");
					}
				}

				if(k == (noOfBlocks.value - 1)) //now Disconnect from remote site
					CPISIOInterface.ISDisconnectFromRemoteSMS( hRemoteSMS);
			}
			else if( ClientSite == ReplicaSite)
			{
				for(int i=0; i<vDocIndex.size();i++)
				{
					JPISIsIndex oIsIndex = new JPISIsIndex();
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId = VolumeId;
					oIsIndex.m_nDocIndex = arrDocIndex[i].value;
					try
					{
						CPISDocumentTxn.ReplicateDocument(cabinetName, oIsIndex, ReplicaSite, UserId, oSiteName, LockBy, ProcId);
						CPISGeneral.ReplicationLog("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.");
						DocumentsReplicated++;
					}
					catch(JPISException Excep)
					{
						DocumentsFailed++;
						CPISGeneral.ReplicationLog("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+".");
						CPISGeneral.ReplicationLog(" ");
					}
				}
			}

			CPISGeneral.ReplicationLog("VolBlock "+VolBlockInfo.m_nId+" replication complete.");
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");

		}//for Volblocks
		
		//write information to replication log
		if(CImageServer.oClientSite.getReplicationFlag())
		{
			GregorianCalendar rightNow = new GregorianCalendar( );
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			CPISGeneral.ReplicationLog("Replication completed at "+dateString);
			CPISGeneral.ReplicationLog("Number of Documents Replicated in this Replication activity :"+DocumentsReplicated);
			CPISGeneral.ReplicationLog("Number of Documents Failed in this Replication activity :"+DocumentsFailed);
			CPISGeneral.ReplicationLog("******************************************************************************************");
			CPISGeneral.ReplicationLog("");
			CPISGeneral.ReplicationLog(""); 

			// The log is closed here only when it was opened. The earlier error paths close it
			// whatever the flag says.
			CPISGeneral.CloseReplicationLog();
		}
		

		//Finally call NGOISGetSitesForAllVolumes to get the latest sites information
		
		Vector vVolReplicas = new Vector();

		//Getting Sites for all Volumes
		
		try
		{
			//Trying to connect to the Transaction Server
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if(oSQLStat.value !=0)
			{		
				CPISGeneral.ErrorLog(2,oSQLStat.value, 
							"ReplicateVolume.NGOISGetSitesForAllVolumes",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,"ReplicateVolume.NGOISGetSitesForAllVolumes", 
					JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
		
		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			// VolumeSites is cleared before rethrowing, so callers find no site list rather than
			// the previous one.
			CImageServer.VolumeSites = null;
			throw excp;
		}
	
		return;
	}//ReplicateVolume

	//===========================================================================
	// Replicates a single volume block to the specified site.
	//===========================================================================
	public static void ReplicateVolumeBlock(String cabinetName, short VolumeId, short ReplicaSite, int VolBlockId, int UserId, JPDBInteger LockBy, JPDBShort ProcId) throws JPISException
	{
		CSMSRqstr			hRemoteSMS			=	null;	// Handle to Replicate SMS
		Vector				vSitesList			=	null;	// Vector to get Site addresses
		Vector				vDocIndex			=	new Vector();	// Gives the vector of Document indexes
		JPDBShort			CreateVolBlock		=	new JPDBShort();	// Indicates whether this VolBlock is new

		// Validate the input parameters
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}

		// VolumeId and ReplicaSite must be positive, but VolBlockId may be zero.
		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}

		if(ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}

		if(VolBlockId < 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid Volume BlockId specified");
			throw CImageServer.oExcep;
		}

		// LockBy and ProcId are output parameters that NGOISReplicateVolBlock fills, so they
		// cannot be null.
		if(LockBy == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}

		if(ProcId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateVolumeBlock", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}

		// Check if the connection to the TServer is present or not
		if(CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3, -6003, "ReplicateVolumeBlock", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		// Get the ClientSite for this session
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if(ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "ReplicateVolumeBlock", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// Validate the SMS
		if(CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;

		// Declare all the outparameters necessary for the Jts call
		// Some of these parameters are not further used
		JPDBInteger			oSQLStat			=	new JPDBInteger();		// For Storing the SQL Status 
		JPDBString			oVolumeName			=	new JPDBString();		// For storing Volume Name to be replicated
		JPDBShort			oVolBlockSize		=	new JPDBShort();		// For Storing Size for a VolBlock
		JPDBChar			oReplicateType		=	new JPDBChar();			// For Storing whether Linear or Circular
		JPDBInteger			oNewVolBlockId		=	new JPDBInteger();		// For storing New volBlock id if current one is full
		JPDBInteger			oDocsReplicated		=	new JPDBInteger();		// Specifies how many docs have been replicated	
		JPDBInteger			oNoOfDocsToReplicate=	new JPDBInteger();		// Specifies the total num of docs to be replicated
		JPDBString			oReplicatePath		=	new JPDBString();		// Gives the Volume path where this Volume block is supposed to be created
		JPDBString			oRepSiteAdd			=	new JPDBString();		// Specifies the Site Address of the Site where this block is to be replicated
		JPDBShort			oRepPortId			=	new JPDBShort();		// PortId of SiteAddress given by oRepSiteAdd
		JPDBShort			oHomeSite			=	new JPDBShort();		// Holds HomsSite of the Volume being replicated
		JPDBString			oSiteName			=	new JPDBString();		// Holds SiteName to which this document is replicated
		JPDBString			oSAddr				=	new JPDBString();		// Holds SiteAddressName, not used in this function
		JPDBInteger			oReplaceFrag		=	new JPDBInteger();		// Holds FragId to be replaced by identified block, not used here
		JPDBInteger			NoOfSitesFnd		=	new JPDBInteger();		// Holds NoOfSites found for this volume while about to replicate this block

		// Initialize the replication flag
		CImageServer.oClientSite.setReplicationFlag(false);

		// See if replication is on or off
		try
		{
			// Open the log
			String LogPath = CImageServer.RepLog;
			// An empty RepLog path turns replication logging off for this call.
			if(LogPath.length() > 0)
			{
				File repLogFile = new File(LogPath);
				CImageServer.oClientSite.setRandomAccessFile(repLogFile);
				CImageServer.oClientSite.setReplicationFlag(true);

			}
			else
			{
				CImageServer.oClientSite.setReplicationFlag(false);
			}
		}
		catch(IOException excep)
		{
			// A log that cannot be opened is not fatal. The error is recorded, logging is turned
			// off and replication goes on.
			String	jMess = excep.getMessage();
			CImageServer.oExcep = new JPISException(-6012);
			CImageServer.oRetVal = new JPISReturnValue(4, -6012, "ReplicateVolumeBlock", jMess);
			CImageServer.oClientSite.setReplicationFlag(false);
			CPISGeneral.ErrorLog(4, -6012, "ReplicateVolumeBlock", "Error: " + jMess);
		}

		vSitesList = new Vector();
		
		// Indicate the beginning of Replication process 
		if(CImageServer.oClientSite.getReplicationFlag() == true)
		{
			String RepSiteAddress = null;			// For holding the replication site address
			String HomeSiteAddress = null;			// For holding the HomeSite address
			// Check the current Site on which the VB was present
			// Get the information about all sites for this cabinet
			// Note that some of the out parameters will not be used
			try
			{
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, vSitesList);

				// See if an error occured
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolumeBlock/NGOISGetSitesList", "Error: " + oSQLStat.errorMsg);
					CPISGeneral.CloseReplicationLog();
					throw CImageServer.oExcep;
				}
				JPDBISAddress SitesInfo = null;
				// The loop is bounded by NoOfSitesFnd, not by the vector size, so the vector must
				// hold at least that many entries. If no entry matches, the address stays null and
				// the log prints "null".
				for(int count=0; count < NoOfSitesFnd.value; count++)
				{
					SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);
					if(SitesInfo.m_nId == ReplicaSite)
					{
						RepSiteAddress = new String(SitesInfo.m_strAddress);
					}
					if(SitesInfo.m_nId == oHomeSite.value)
					{
						HomeSiteAddress = new String(SitesInfo.m_strAddress);
					}
				}
			}
			catch(JtsException Excep)
			{
				int	JtsCode = Excep.getErrorCode();			
				CPISGeneral.ErrorLog(5, JtsCode, "ReplicateVolumeBlock/NGOISGetSitesList", Excep.errorMsg);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}

			// Get the current system time
			GregorianCalendar rightNow = new GregorianCalendar();
			// HH is the 24-hour field, so the "a" marker comes after a 24-hour time.
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			// Write the information
			CPISGeneral.ReplicationLog("Replication started on Cabinet: " + cabinetName + " at " + dateString + " for Volume " + VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")");
			CPISGeneral.ReplicationLog("Volume's Home Site is " + HomeSiteAddress);
			CPISGeneral.ReplicationLog(" ");
			CPISGeneral.ReplicationLog(" ");
		}

		// Create the fragment information for the VolBlock being replicated
		JPDBFragment	VolBlockInfo	=	new JPDBFragment();
		// This version string is passed only to ISCreateRemoteVolBlock when a new block is
		// created.
		String Version = "4.0";
		VolBlockInfo.m_nId = VolBlockId;

		// All the attributes of the VolBlock will be filled by the Server routine
		try
		{
			// The call fills the block details, the document index list, the remote address and
			// port, the home site, LockBy, ProcId and CreateVolBlock.
			CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName, VolumeId, VolBlockInfo.m_nId, ReplicaSite, UserId, (short)1, oVolumeName, oVolBlockSize, oReplicateType, oNewVolBlockId, oDocsReplicated, oNoOfDocsToReplicate, oReplicatePath, oRepSiteAdd, oRepPortId, oHomeSite, oSQLStat, vDocIndex, LockBy, ProcId, CreateVolBlock);

			// Check the sql status
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolumeBlock/NGOISReplicateVolBlock", oSQLStat.errorMsg);
				CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
				CPISGeneral.CloseReplicationLog();
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException Excep)
		{
			int	JtsCode = Excep.getErrorCode();			
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateVolumeBlock/NGOISReplicateVolBlock", Excep.errorMsg);
			CPISGeneral.ReplicationLog("Error in NGOISReplicateVolBlock while replicating VolBlock ID " + VolBlockInfo.m_nId);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		// Here we know that a proper Volume Block has been allocated
		CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value);
		// Verify the vector returned by the routine in Server for correct number of
		// indexes of Blobs
		if(oNoOfDocsToReplicate.value != vDocIndex.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "ReplicateVolumeBlock", "Invalid Vector returned by Transactioon Server");
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}

		
		// CreateVolBlock is set to 1 if this is new VolumeBlock.
		// So create the volume information for this volume
		if(CreateVolBlock.value == 1)
		{
			// The remote block is created under oNewVolBlockId, not the requested VolBlockId.
			// oReplicatePath is used as both the default volume path and the block path.
			JPISRecoverVolBlock	oRepBlockRecInfo = new JPISRecoverVolBlock();
			oRepBlockRecInfo.m_sHomeSite= oHomeSite.value;
			oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
			oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
			oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
			oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;

			// Now the information has been set, call the routine to create the phy
			// entry for this remote VolBlock entry
			try
			{
				CPISIOInterface.ISCreateRemoteVolBlock(VolumeId, ReplicaSite, oRepBlockRecInfo, oRepSiteAdd.value, oRepPortId.value, oNewVolBlockId.value, Version);
			}
			catch(JPISException ISExcep)
			{
				// The log is closed before rethrowing so the file is not left open on this path.
				CPISGeneral.CloseReplicationLog();
				throw ISExcep;
			}
		}

		// The vector is copied into an array for indexed access in the loops below.
		JPDBInteger[]	arrDocIndex = new JPDBInteger[vDocIndex.size()];
		vDocIndex.copyInto(arrDocIndex);

		// Go on replicating each document
		if(ClientSite != ReplicaSite)
		{
			// Get remote SMS handle
			hRemoteSMS = new CSMSRqstr();
			// The address is trimmed before connecting, and the port is used as returned.
			CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS, oRepSiteAdd.value.trim(), oRepPortId.value);
			for(int i=0; i < vDocIndex.size(); i++)
			{
				JPISIsIndex oIsIndex = new JPISIsIndex();
				oSiteName = new JPDBString();
				oIsIndex.m_sVolumeId = VolumeId;
				oIsIndex.m_nDocIndex = arrDocIndex[i].value;
				try
				{
					CPISDocumentTxn.ReplicateDocumentWithConnection(cabinetName, oIsIndex, ReplicaSite, hRemoteSMS, UserId, oSiteName, LockBy, ProcId);
				}
				catch(JPISException Excep)
				{
					CPISGeneral.ReplicationLog("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ".");
					CPISGeneral.ReplicationLog(" ");
				}
			}
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		else if(ClientSite == ReplicaSite)
		{
			for(int i=0; i < vDocIndex.size(); i++)
			{
				JPISIsIndex oIsIndex = new JPISIsIndex();
				oSiteName = new JPDBString();
				oIsIndex.m_sVolumeId = VolumeId;
				oIsIndex.m_nDocIndex = arrDocIndex[i].value;
				try
				{
					CPISDocumentTxn.ReplicateDocument(cabinetName, oIsIndex, ReplicaSite, UserId, oSiteName, LockBy, ProcId);
				}
				catch(JPISException Excep)
				{
					CPISGeneral.ReplicationLog("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ".");
					CPISGeneral.ReplicationLog(" ");
				}
			}
		}

		// Here DOCUMENTS under this VolBlock have been replicated, no more work under this VolBlock
		CPISGeneral.ReplicationLog("VolBlock " + VolBlockInfo.m_nId + " replication complete.");
		CPISGeneral.ReplicationLog(" ");
		CPISGeneral.ReplicationLog(" ");

		// See if we need to close the log file
		if(CImageServer.oClientSite.getReplicationFlag() == true)
		{
			// Get the current system time
			GregorianCalendar rightNow = new GregorianCalendar();
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			// Write the information
			CPISGeneral.ReplicationLog("Replication completed at " + dateString);
			// Close the log file
			CPISGeneral.CloseReplicationLog();
		}

		// Here we know that there is a change in the server side for all VolumeSites
		Vector vVolReplicas = new Vector();
		// The server-side site assignments changed, so the volume-to-site map is rebuilt. The
		// replication log is already closed here, so these failures only throw. An exception from
		// this point does not mean the documents were not copied.
		try
		{
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateVolumeBlock.NGOISGetSitesForAllVolumes", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch(JtsException JtsExcep)
		{
			int	JtsCode = JtsExcep.getErrorCode();			
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateVolumeBlock.NGOISGetSitesForAllVolumes", JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
		try
		{
			CPISGeneral.PrepareSitesForVolume(vVolReplicas);
		}
		catch(JPISException excp)
		{
			// The cached map is cleared when rebuilding fails, so no partly prepared map stays in
			// CImageServer.VolumeSites.
			CImageServer.VolumeSites = null;
			throw excp;
		}
		return;
	}


	

	/**
	This method is used to create a volume object on the Server.<br> The information for the volume being created is passed as parameters for the method.<br>
	<br>
	@param	JtsCon			Handle to the JtsConnection Class. If Null a new connection will be created to the server.
	@param	JtsAddress		is the String that gives the server TCP/IP address.<br>
	This parameter needs to be filled only if JtsCon is NULL.<br>
	@param	PortId			is the Port Id on the server to connect to.<br>
	This parameter needs to be filled only if JtsCon is NULL.<br>
	@param	cabinetName		Name of the Cabinet in which the volume is to be created.<br>
	@param	HomeSite		Home Site Id of the Volume on which the volume would reside.<br>
	@param	VolumeName		is the name of the volume. If null or empty, the name assigned by the server is used.<br>
	@param	VolBlockSize	is the Volume block size.
	@param	VolBlockPath	is the path of the VolumeBlock, starting with "SMS:". If null, the first SMS label of the home site is used.
	@param	RepType			specifies the replictation type of the volume ('A' or 'L').
	@param	NewVolumeId		is the output parameter for receiving the new volume's id.
	@exception JPISException if a parameter is invalid or a transaction on the Server fails.
	*/

	public static synchronized void CreateVolume_MT(JtsConnection JtsCon, String JtsAddress,
												short PortId,String cabinetName, short HomeSite,
												String VolumeName, short VolBlockSize, String VolBlockPath,
												char RepType, JPDBShort /*O*/ NewVolumeId) throws JPISException
		
	{
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr = null;
		
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			//Trim Strings
			if(VolumeName != null)
				VolumeName = VolumeName.trim();
			// Trimming runs before validation, so the length limits and the "SMS:" prefix check
			// apply to the trimmed values.
			if(VolBlockPath != null)
				VolBlockPath = VolBlockPath.trim();
			// An address is required only when no connection handle is given. It is checked even
			// in JNDI mode, where it is not used.
			if(JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = " CreateVolume_MT"+" : "+"Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
				throw new JPISException(-6001,message);
			}
			if(PortId<0 || PortId>65535){
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid PortId specified.",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid PortId : ").append(PortId).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// An empty cabinet name is not rejected here. Only null is rejected.
			if(cabinetName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid cabinet name specified.",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid cabinetName : ").append(cabinetName).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			if(HomeSite<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid HomeSite Specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid HomeSite : ").append(HomeSite).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// The name length is checked after trimming. Up to 34 characters are allowed. An empty
			// name passes and lets the server assign one.
			if(VolumeName!=null && VolumeName.length()>34)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid VolumeName Specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid VolumeName : ").append(VolumeName).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// The allowed block size is 1 to 2047.
			if(VolBlockSize<=0 || VolBlockSize>=2*1024)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid VolBlockSize : ").append(VolBlockSize).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// Only 'A' or 'L' is accepted, and the check is case-sensitive.
			if(RepType!='A' && RepType!='L')
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid ReplicateType Specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append("Invalid RepType : ").append(RepType).append("specified").toString() ;
				throw new JPISException(-6001,message);
			}
			// NewVolumeId is both written by the server and read by every later step, so it must
			// be supplied.
			if(NewVolumeId==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
				message = new StringBuilder (" CreateVolume_MT").append(" :").append("Invalid Output Parameter For NewVolumeId: ").append(NewVolumeId).append("specified").toString() ;
				throw new JPISException(-6001,message);				
			}

			//	JPIS_TRY_JT
			if(CImageServer.IsJNDI)
			{
				//JPIS_TRY_JT
				try
				{
					// In JNDI mode JtsCon, JtsAddress and PortId are ignored, and a new connection
					// is always opened from the CImageServer settings.
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// The flag is set only after a successful connect. It marks a connection this
					// method owns, so a failed connect never leads to a close call. A
					// caller-supplied JtsCon is never closed here.
					JtsCloseConFlag=true;
				}
				//CATCH_JT
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					//JPIS_CATCH_JT
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(JtsExcep.errorMsg).toString() ;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if( JtsCon==null)
				{
					//JPIS_TRY_JT
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true;
					}
					//CATCH_JT
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						//JPIS_CATCH_JT
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
						message = new StringBuilder (" CreateVolume_MT").append(" : ").append(JtsExcep.errorMsg).toString() ;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);

			}

			// Look up the address and port of the home site
			//---------------------------------------------------------------------------------
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();

			//JPIS_TRY_JT
			try
			{
				// The home site must exist in the cabinet. Its address and port are needed to
				// reach the remote SMS when no VolBlockPath was given. A nonzero oSQLStat means
				// the check failed.
				JtsIsrvr.NGOISCheckSite(cabinetName, HomeSite,oRemoteSiteAdd,oRemotePortId,oSQLStat);
				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);				
				}
			}
			//CATCH_JT
			catch(JtsException JtsExcep)
			{
				//JPIS_CATCH_JT
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append(JtsExcep.errorMsg).toString() ;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}

			if(VolBlockPath == null)
			{
				//Since VolumePath is not specified so get the first SMS Label from the
				// remote site and prefix SMS: to the first label.
				//get Labels from the remote location.
				//First Connect to the SMS on the remote site and 
				// then Fetch all Labels from that site .
				//-------------------------------------------------------------
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				try
				{
					// On a connect failure only the Server connection needs closing, since no SMS
					// connection was made.
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, oRemoteSiteAdd.value,oRemotePortId.value ,false,null);
				}
				//JPIS_CATCH_IS
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					//JPIS_THROW_IS
					throw ISExcep;
				}

				JPDBShort NoOfLabels = new JPDBShort();
				Vector SMSLabelsList = new Vector();

				try
				{
					CPISIOInterface.ISGetSMSLabels(HomeSite, oRemoteSiteAdd.value,oRemotePortId.value, NoOfLabels, SMSLabelsList);
				}
				//JPIS_CATCH_IS
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					// Both the Server connection and the SMS connection are released before the
					// label error is rethrown.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS  ,false,null );
					//JPIS_THROW_IS
					throw ISExcep;
				}

				// The SMS connection is released before the label count is checked, so the -6023
				// path below does not leave it open.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS ,false,null );

				// An empty label list is rejected here because the first element is read right
				// after.
				if(NoOfLabels.value == 0)
				{
					CPISGeneral.ErrorLog_MT(3,-6023,"CreateVolume_MT","No labels found on SMS.",false,null);
					message = " CreateVolume_MT : No labels found on SMS. ";
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6023,message);
				}
				//The first label
				SMSVolumeInfo oFirstLabel = (SMSVolumeInfo)SMSLabelsList.elementAt(0);
				// For example, a first label "L1" gives the path "SMS:L1". This derived path is
				// not checked against the 35-character limit applied to caller paths.
				VolBlockPath = new StringBuilder ("SMS:").append(oFirstLabel.label).toString();
			}
			else if (VolBlockPath.length() > 35 || VolBlockPath.length()<=4 || (VolBlockPath.substring(0,4)).equalsIgnoreCase("SMS:") == false)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Invalid VolBlockPath Specified",false,null);
				message = " CreateVolume_MT : "+"Invalid VolBlockPath Specified ";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6001,message);				
			}

			// Create Volume
			//----------------------------------------------------------------

			oSQLStat = new JPDBInteger();

			JPDBString HomeAdd = new JPDBString();
			JPDBShort HomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			
			//JPIS_TRY_JT
			try
			{
				// NewVolumeId, HomeAdd, HomePort and oSMSType are filled by this call. They are
				// passed to the storage-side creation below.
				JtsIsrvr.NGOISCreateVolume(cabinetName, HomeSite,VolumeName,VolBlockSize,VolBlockPath,RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType);
				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);				
				}
			}
			//CATCH_JT
			catch(JtsException Excep)
			{
				//JPIS_CATCH_JT
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPDBString oSiteName = new JPDBString();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oRepType = new JPDBChar();
			JPDBString oVolBlockPath  = new JPDBString();
				
			// When no name was given, the server chose one. It is read back because the block
			// record below needs the actual volume name.
			if(VolumeName==null || VolumeName.isEmpty())
			{
				//JPIS_TRY_JT(For NGOISGetVolumeAttributes)
				try
				{
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,NewVolumeId.value,oHomeSite,oSiteName,oVolumeName, oVolBlockSize,oRepType,oVolBlockPath,oSQLStat);
					if(oSQLStat.value!=0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
						message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
					//get Volume name
					VolumeName = oVolumeName.value;
				}
				//CATCH_JT
				catch(JtsException Excep)
				{
					//JPIS_CATCH_JT
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}
			}
			oBlockRecInfo.m_sHomeSite = HomeSite;
			// The default path and the block path are given the same value.
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			String Version="4.0";

			try{
				CPISIOInterface.ISCreateVolume_MT( oBlockRecInfo, NewVolumeId.value,HomeAdd.value, HomePort.value, Version,
											cabinetName,oSMSType.value,JtsIsrvr);
			}
			//JPIS_CATCH_IS
			catch(JPISException ISExcep)
			{
					// The storage-side failure is logged before the rollback. This keeps the
					// original error recorded even if the rollback also fails.
					CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"CreateVolume_MT/ISCreateVolume_MT",ISExcep.m_strMsg,false,null,ISExcep);
				
					// Roll back the volume entry created in the database
					//JPIS_TRY_JT
					try
					{
						// Rollback step. The database entry from NGOISCreateVolume is deleted when
						// the storage-side creation fails. After a successful rollback the
						// original ISExcep is rethrown, not a rollback status.
						JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName, NewVolumeId.value,oSQLStat);
						if(oSQLStat.value!=0)
						{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
							message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							throw new JPISException(oSQLStat.value,message);
						}
					}
					//CATCH_JT
					catch(JtsException Excep)
					{
						//JPIS_CATCH_JT
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
						message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode,message);
					}
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					//JPIS_THROW_IS
					throw ISExcep;
			}

			//	Finalise Volume
			//JPIS_TRY_JT(	For NGOISFinaliseVolume)
			try
			{
				// Finalising comes last, after both the database entry and the storage-side volume
				// exist. A volume that failed storage creation has already been deleted above and
				// never reaches this call.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName, NewVolumeId.value,oSQLStat);
				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false,null);
					message = new StringBuilder (" CreateVolume_MT").append(" : ").append(oSQLStat.errorMsg).toString() ;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			//CATCH_JT
			catch(JtsException Excep)
			{
				//JPIS_CATCH_JT
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
				message = new StringBuilder (" CreateVolume_MT").append(" : ").append(Excep.errorMsg).toString() ;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}
			//	JPIS_FINALLY_JT
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch(Exception e)
		{
			// This also wraps anything thrown in the try above as code -1000. The connection is
			// closed only when this method opened it.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"CreateVolume_MT/Exception",e.getMessage(),false,null,e);
			message = new StringBuilder ("CreateVolume_MT/Exception").append(" : ").append(e.getMessage()).toString() ;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"CreateVolume_MT/Error",er.getMessage(),false,null,er);
			message = new StringBuilder ("CreateVolume_MT/Error").append(" : ").append(er.getMessage()).toString() ;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	/**
	* Creates a Volume in the Indexing System, registers it with the storage side and finalises it.
	* If the storage side creation fails, the volume is deleted from the database again.
	*
	* @param JtsCon is a reference to an object of class JtsConnection which contains the 
	* database connection properties. 
	* @param JtsAddress is a string indicating the address of the image server (transaction
	* server), if the JtsCon parameter is null.
	* @param PortId is a short integer indicating the port of the image server (transaction 
	* server), if the JtsCon parameter is null.
	* @param cabinetName is a string indicating the name of the cabinet.
	* @param HomeSite is a short integer indicating the id of the home site for the volume.
	* @param VolumeName is a string which contains the name of the volume to be created (at most
	* 34 characters). If it is null or empty, the name assigned by the server is used.
	* @param VolBlockSize is a short integer indicating the size of the volume block; it must be
	* greater than 0 and less than 2048.
	* @param VolBlockPath is a string of the form "SMS:vsn_of_disk" (5 to 35 characters), or null,
	* in which case the first label of the SMS of the HomeSite is used. If no label is found,
	* the volume is not created and a JPISException is thrown.
	* @param RepType is a character ('A' or 'L') indicating the type of replication.
	* @param VolEncrFlag is a char ('Y' or 'N') indicating whether the volume is encrypted.
	* @param PasswordAlgorithm is the algorithm used to generate the encryption key ("AES" if null
	* and the volume is encrypted).
	* @param NewVolumeId is a short integer (output parameter) assigned to the newly
	* created object. 
	*
	* @exception JPISException This exception indicates there has been a failure in performing the operation.
	*/
	public synchronized static void CreateVolume_MT(JtsConnection JtsCon, String JtsAddress, 
		short PortId, String cabinetName, short  HomeSite, String VolumeName, short VolBlockSize, 
		String VolBlockPath, char RepType, char VolEncrFlag, String PasswordAlgorithm,
		JPDBShort NewVolumeId)  throws JPISException
	{
		int 		RemoteVolBlockId = 0;
		JtsImgSrvr 	JtsIsrvr         = null;
		boolean  	JtsCloseConFlag  = false;
		String		message		 	= null;		
		// The encoding is read once and used for every JtsImgSrvr this call creates.
		String ISEncoding = CImageServer.ISEncoding;
		String EncrKey = null;
		try
		{			
			// trim volume name and path
			VolumeName  = (VolumeName != null) ? VolumeName.trim() : VolumeName;
			VolBlockPath = (VolBlockPath != null) ? VolBlockPath.trim() : VolBlockPath;
			
			// sanity check for params
			if (JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message=" CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
				throw new JPISException(-6001, message);
			}
								
			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid PortId specified.",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid PortId : ").append(PortId).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid cabinet name specified.", false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid cabinetName : ").append(cabinetName).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (HomeSite <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid HomeSite Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid HomeSite : ").append(HomeSite).append("specified").toString();
				throw new JPISException(-6001, message);
			}

			if ((VolumeName != null) && (VolumeName.length() > 34))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid VolumeName Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid VolumeName : ").append(VolumeName).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (VolBlockSize <= 0 || VolBlockSize >= 2048 )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid VolBlockSize : ").append(VolBlockSize).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (RepType != 'A' && RepType != 'L')
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid ReplicateType Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid RepType : ").append(RepType).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			if (VolEncrFlag != 'Y' && VolEncrFlag != 'N')
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid EncryptionFlag Specified",false,null);
				message=new StringBuilder(" CreateVolume_MT : Invalid EncryptionFlag : ").append(VolEncrFlag).append("specified").toString();
				throw new JPISException(-6001, message);
			}
			
			// default algorithm for encrypted volumes
			if(VolEncrFlag == 'Y' && PasswordAlgorithm==null){
				// The default is applied only for encrypted volumes; otherwise the caller's value,
				// possibly null, is passed through as is.
				PasswordAlgorithm="AES";
			}
			
			if (NewVolumeId == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
				message=new StringBuilder(" CreateVolume_MT :Invalid Output Parameter For NewVolumeId: ").append(NewVolumeId).append("specified").toString();
				throw new JPISException(-6001, message);
			}

			// EJB (JNDI) calls - get jts server handle
			if (CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					// Set only when this method opened the connection itself, so every exit closes
					// that connection but never a JtsCon supplied by the caller.
					JtsCloseConFlag = true;
				}// get jts handle with error...
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", JtsExcep.errorMsg, false, null, JtsExcep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(JtsExcep.errorMsg).toString();
					throw new JPISException(JtsCode, message);
				}
			}// not JNDI... but JTS handle didn't exist
			else if (JtsCon == null)
			{
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// get jts handle with error...
					JtsIsrvr = null;
					int JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", JtsExcep.errorMsg, false, null, JtsExcep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(JtsExcep.errorMsg).toString();
					throw new JPISException(JtsCode, message);
				}          
			}			
			else
			{
				// A caller-supplied connection is only wrapped here; JtsCloseConFlag stays false,
				// so it is left open on every path.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
	 		
			// check site...
			JPDBString  oRemoteSiteAdd = new JPDBString();
			JPDBShort  oRemotePortId   = new JPDBShort();
			JPDBInteger oSQLStat 		= new JPDBInteger();
			
			try
			{								
				// Besides validating the site, this call returns the remote SMS address and port
				// that the label lookup below depends on.
				JtsIsrvr.NGOISCheckSite(cabinetName,
							HomeSite, oRemoteSiteAdd, 
							oRemotePortId, oSQLStat);

				// error checking site...
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
					message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		
					
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}
			} 
			catch (JtsException en)
			{
				int JtsCode=en.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", en.errorMsg, false, null, en);		
				message=new StringBuilder(" CreateVolume_MT : ").append(en.errorMsg).toString();
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}
								
			// get labels for SMS...
			if (VolBlockPath == null)
			{
				/**
				* Set the VolBlockPath to indicate the name of one
				* of the SMS managed disks on which this volume will
				* be mounted.
				*/
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				// connect with SMS...
				try
				{
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value,
									false, null);
				}
				catch (JPISException JExcep)
				{					
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw JExcep;
				}
							
				JPDBShort NoOfLabels  = new JPDBShort();
				Vector  SMSLabelsList = new Vector();
				try
				{
					CPISIOInterface.ISGetSMSLabels(HomeSite, oRemoteSiteAdd.value, oRemotePortId.value,
						NoOfLabels, SMSLabelsList);
				}
				catch (JPISException ISExcep)
				{
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					// The SMS connection is released on both the failure and the success path. If
					// the connect call itself fails, only the transaction server connection is
					// closed.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
					throw ISExcep;
				}					
					
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
								
				/**
				* Now we have a list of SMS Volume Info structure containing 
				* information about the Volumes and their Labels. One of these
				* can be selected as the Volume Path. Here we select the first
				* Label.
				*/
				if (NoOfLabels.value == 0)
				{
					CPISGeneral.ErrorLog_MT(3, -6023, "CreateVolume_MT", "No labels found on SMS.",false,null);
					message=" CreateVolume_MT : No labels found on SMS. ";		

					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(-6023, message);
				}// set volume path in proper format...
				else
				{
					// There are labels. Use the first one
					VolBlockPath = new StringBuilder("SMS:").append(((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label).toString();
				} 	 				
 			}// validate volume path...
			else if (VolBlockPath.length() > 35 || VolBlockPath.length() <= 4 || (!VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:")))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT", "Invalid VolBlockPath Specified",false,null);
				message=" CreateVolume_MT : Invalid VolBlockPath Specified ";		
								
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(-6001, message);
			}		
			
			// Generate an encryption key if volume is selected for encryption
			if(VolEncrFlag == 'Y'){
				// The default of 256 bits is used unless the SMS ini entry "KeySize" is non-empty.
				// A non-numeric value makes parseInt throw NumberFormatException, which ends up in
				// the generic catch below as error -1000.
				int keySize=256;
				String strKeySize=CImageServer.readIniForSMS("KeySize");
				if(!strKeySize.isEmpty()){
					keySize=Integer.parseInt(strKeySize);
				}
				// An algorithm name the JCE providers do not know makes getInstance throw
				// NoSuchAlgorithmException, which also ends up as error -1000.
				KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
				kgen.init(keySize);
				SecretKey key = kgen.generateKey();
				// EncrKey stays null for unencrypted volumes and is passed to the server in that
				// state.
				EncrKey=EncodeImage.encodeImageData(key.getEncoded()).toString();
			}
			
			// create volume and get it back with error...
			oSQLStat = new JPDBInteger();
			JPDBString HomeAdd = new JPDBString();
			JPDBShort HomePort = new JPDBShort();

			JPDBShort oSMSType = new JPDBShort();
			
			try
			{
				// This fills NewVolumeId and the outputs HomeAdd, HomePort and oSMSType. The
				// storage-side creation below needs all of them.
				JtsIsrvr.NGOISCreateVolume(cabinetName,
							 HomeSite,VolumeName,
							 VolBlockSize,VolBlockPath,
							 RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,
							 oSMSType, VolEncrFlag, PasswordAlgorithm,
							 EncrKey
						);
			
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
					message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}
			} 
			catch (JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
				message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}
		
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPDBString 	         oSiteName        = new JPDBString();
			JPDBShort 		 oHomeSite        = new JPDBShort();
			JPDBString 		 oVolumeName      = new JPDBString();
			JPDBShort 		 oVolBlockSize    = new JPDBShort();
			JPDBChar 		 oRepType         = new JPDBChar();
			JPDBString 		 oVolBlockPath     = new JPDBString();
			JPDBChar 		 oVolEncrFlag      = new JPDBChar();
			JPDBString 		 oEncrKey        = new JPDBString();
			JPDBString          oSecretWordAlgorithm        = new JPDBString();		
			
			// When the server assigned the name, it is read back because the storage-side creation
			// needs it. All the other attributes read here are discarded.
			if ((VolumeName == null) || VolumeName.isEmpty())
			{				
				// if volume name not specified by user, get it from db...
				try
				{
					JtsIsrvr.NGOISGetVolumeAttributes(
							cabinetName,
							NewVolumeId.value,
							oHomeSite,
							oSiteName,
							oVolumeName,
							oVolBlockSize,
							oRepType,
							oVolBlockPath,
							oSQLStat,oVolEncrFlag, oSecretWordAlgorithm, oEncrKey
						);

					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
						message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

						if (JtsCloseConFlag == true)					
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value, message);
					}// came thru
					else
					{
						VolumeName = oVolumeName.value;
					}
				}
				catch (JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(JtsCode, message);
				}
			}// we have the name of the volume...

			// create creation information for server...
			oBlockRecInfo.m_sHomeSite = HomeSite;
			// The default volume path and the block path are both set to the same VolBlockPath.
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;				
			String Version = "4.0";

			try
			{
				// create volume via IS interfaces...
				CPISIOInterface.ISCreateVolume_MT(
					oBlockRecInfo,
					NewVolumeId.value,
					HomeAdd.value,
					HomePort.value,
					Version,
					cabinetName,
					oSMSType.value,
					JtsIsrvr);
			}
			catch (JPISException ISExcep)
			{
				// The database entry already exists at this point, so a storage-side failure must
				// remove it before the error is passed on.
				CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "CreateVolume_MT/ISCreateVolume_MT", ISExcep.m_strMsg, false, null, ISExcep);

				// roll back the database entry of the volume
				try
				{
					// If the rollback itself fails, its error is thrown in place of the storage
					// error that was logged above.
					JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName,NewVolumeId.value, oSQLStat);
					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
						message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

						if (JtsCloseConFlag == true)					
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value, message);
					}
				}
				catch (JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
					message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				// The original storage-side error is rethrown only after the database entry has
				// been removed.
				throw ISExcep;
			}// finalize the creation...
			
			try
			{
				// Finalisation runs only after both the database and storage-side creation have
				// succeeded. A failure here does not delete the volume.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName,NewVolumeId.value, oSQLStat );

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CreateVolume_MT", oSQLStat.errorMsg, false,null);
					message=new StringBuilder(" CreateVolume_MT : ").append(oSQLStat.errorMsg).toString();		

					if (JtsCloseConFlag == true)					
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolume_MT", Excep.errorMsg, false, null, Excep);		
				message=new StringBuilder(" CreateVolume_MT : ").append(Excep.errorMsg).toString();
				if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}		

			if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

			return;
		}
		catch(Exception e)//handle all the exceptions thrown by java
		{
			// Any Java exception not converted above is reported with the fixed code -1000. Its
			// message is kept in the text.
			int JtsCode= -1000;

			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "CreateVolume_MT/Exception", e.getMessage(), false, null, e);
			message=new StringBuilder("CreateVolume_MT/Exception : ").append(e.getMessage()).toString();

			if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch(Error er)//handle all the Errors including outofmemory, VirtualMachine
		{
			// Errors such as OutOfMemoryError are also converted to a JPISException with -1000, so
			// callers need to handle only one exception type.
			int JtsCode= -1000;

			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "CreateVolume_MT/Error", er.getMessage(), false, null, er);
			message=new StringBuilder("CreateVolume_MT/Error : ").append(er.getMessage()).toString();	

			if (JtsCloseConFlag == true)					
					JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}// create volume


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
                              HomeSite,oRemoteSiteAdd,oRemotePortId,oSQLStat);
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
            CPISIOInterface.ISGetSMSLabels(HomeSite,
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
			HomeSite,VolumeName,VolBlockSize,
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
    
VolumeName=oVolumeName.value;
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

    oBlockRecInfo.m_sHomeSite    = HomeSite;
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



  /**
   * Adds ReplicaSite as a replication site for VolumeId in cabinetName, with ReplicaPath as the
   * replica location. Validation runs before any connection is made, so bad arguments never reach
   * the server.
   */
  public static void AddSiteForVolReplication_MT(JtsConnection JtsCon,
                                        String  JtsAddress,
                                        short   PortId,
                                        String  cabinetName,
                                        short   VolumeId,
                                        short   ReplicaSite,
                                        String  ReplicaPath) throws JPISException {
    JtsImgSrvr JtsIsrvr       = null;
    // True only when this method opened the connection itself. A caller-supplied JtsCon stays
    // owned by the caller and is never closed here.
    boolean JtsCloseConFlag   = false;
    String message            = null;
    // The encoding is read once, so every connection made in this call uses the same value.
    String ISEncoding         = CImageServer.ISEncoding;

    try {

      // ----------------------------------------
      // Verify input parameters
      // ----------------------------------------
      if (JtsCon == null && JtsAddress == null){
        // Either a live connection or an address is enough. The check still applies in JNDI mode,
        // although that mode uses neither.
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "AddSiteForVolReplication_MT",
                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // PortId is a short, so it can never exceed 32767 and this test only rejects negative
      // values.
      if ( PortId < 0 || PortId > 65535 ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // Only null is rejected. An empty cabinet name is sent to the server as it is.
      if ( cabinetName == null ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid cabinet name specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // VolumeId and ReplicaSite must both be in 1..32767.
      if ( VolumeId <= 0 ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid VolumeId specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid VolumeId : " + VolumeId + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      if ( ReplicaSite <= 0 ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid ReplicaSite specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid ReplicaSite : " + ReplicaSite + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // Replica path must start with "SMS:" and be 5 to 35 characters long
      if ( ReplicaPath == null || 
           ReplicaPath.length() > 35 || 
           ReplicaPath.length() <= 4 || 
           !ReplicaPath.substring(0,4).equalsIgnoreCase("SMS:") ) {
        // The length tests run before substring(0,4), so a short path is rejected without
        // substring throwing. "SMS:" alone (4 chars) fails, and "sms:X" (5 chars) passes because
        // the prefix match ignores case.
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid ReplicaPath specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid ReplicaPath : " + ReplicaPath + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }

      // ------------------------------------------------------
      // Establish connection to Image Services Transaction Server
      // ------------------------------------------------------
      if ( CImageServer.IsJNDI ) {
        // JNDI settings take precedence, so a supplied JtsCon or address is ignored while
        // CImageServer.IsJNDI is set.
        try{
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
                           CImageServer.ISProviderURL,
                           CImageServer.ISJndiContextFactory,
                           CImageServer.ISLookupBean,
                           CImageServer.ISUrlPackagePrefix,
                           CImageServer.ISPartitionName);
          JtsCloseConFlag = true;
        }
        catch ( JtsException JtsExcep ){
          // Cleared so that a half-built server object is not used after the connect fails. The
          // flag is still false, so no close is attempted.
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "AddSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "AddSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode,message);
          throw exp;
        }
      }else if(JtsCon == null) {
        // Used only when no connection was supplied. The address was checked above to be non-null
        // in this case.
        try{
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
                           JtsAddress,
                           PortId,
                           0);
          JtsCloseConFlag = true;
        }
        catch ( JtsException JtsExcep ){
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "AddSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "AddSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode,message);
          throw exp;
        }
      }else{
        // Wraps the caller's connection, and JtsCloseConFlag stays false so it is left open.
        JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
      }

      // Receives the server status. Zero means success, and any other value becomes the exception
      // code.
      JPDBInteger oSQLStat     = new JPDBInteger();

      try {
        JtsIsrvr.NGOISAddSiteForVolReplication(
                                            cabinetName,
                                            VolumeId,
                                            ReplicaSite,
                                            ReplicaPath,
                                            oSQLStat);
        if (oSQLStat.value != 0) {
          CPISGeneral.ErrorLog_MT(2,
                                  oSQLStat.value,
                                  "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication",
                                  oSQLStat.errorMsg,
                                  false,
                                  null);
          message = "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication : " + oSQLStat.errorMsg;
          // This throw skips the close at the end of the try, so the connection has to be closed
          // here first.
          if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
          }
          JPISException exp = new JPISException(oSQLStat.value,message);
          throw exp;
        }
      }
      catch ( JtsException Excep ){
        // Reached when the call itself fails rather than returning a status. The connection is
        // closed before the rethrow for the same reason as above.
        int JtsCode = Excep.getErrorCode();
        message = "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication : " + Excep.errorMsg;
        CPISGeneral.ErrorLog_MT(5,
                                JtsCode,
                                "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication",
                                message,
                                false,
                                null,Excep);
        if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
        }
        JPISException exp = new JPISException(JtsCode,message);
        throw exp;
      }

      // Normal path. Only a connection opened in this method is closed.
      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }

    }/* Generic error handling */
    catch(Exception e){
      // Any other exception is logged and surfaces with code -1000. The detail survives only in
      // the message and the logged cause.
      int JtsCode = -1000;
     CPISGeneral.ErrorLog_MT(-1000,
                                JtsCode,
                                "AddSiteForVolReplication_MT/Exception",
                                e.getMessage(),
                              false,
                              null,e);
      message = "AddSiteForVolReplication_MT/Exception : " + e.getMessage();
      if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode,message);
      throw exp;
    }
    catch(Error er){
      // Errors are also converted to JPISException, so callers see one exception type. A
      // connection this method opened is closed first when the flag is set.
      int JtsCode = -1000;
     CPISGeneral.ErrorLog_MT(-1000,
                                JtsCode,
                                "AddSiteForVolReplication_MT/Error",
                                er.getMessage(),
                              false,
                              null,er);
      message = "AddSiteForVolReplication_MT/Error : " + er.getMessage();
      if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode,message);
      throw exp;
    }
    return;
  }

  /**
   * Removes ReplicaSite from replication of VolumeId in cabinetName. It uses the same validation,
   * connection choice and close rules as AddSiteForVolReplication_MT, but takes no replica path.
   */
  public static void DeleteSiteForVolReplication_MT(JtsConnection JtsCon,
  	         String  JtsAddress,
                 short   PortId,
                 String  cabinetName,
                 short   VolumeId,
                 short   ReplicaSite) throws JPISException {
    JtsImgSrvr JtsIsrvr       = null;
    // Set only for connections opened here. A caller's JtsCon is never closed by this method.
    boolean JtsCloseConFlag   = false;
    String message            = null;
    String ISEncoding         = CImageServer.ISEncoding;

    try {

      // ----------------------------------------
      // Verify input parameters
      // ----------------------------------------
      if (JtsCon == null && JtsAddress == null) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      // PortId is a short, so this test only catches negative values.
      if (PortId < 0 || PortId > 65535) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + ": Invalid PortId : " + PortId + " specified for Transaction Server.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      // Only null is rejected. An empty name goes to the server unchanged.
      if (cabinetName == null) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid cabinet name specified.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid Cabinet Name : " + cabinetName + " specified.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      // VolumeId and ReplicaSite must be positive, in 1..32767.
      if (VolumeId <= 0) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid VolumeId specified.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid VolumeId : " + VolumeId + " specified.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      if (ReplicaSite <= 0) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid ReplicaSite specified.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid ReplicaSite : " + ReplicaSite + " specified.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }

      // ------------------------------------------------------
      // Establish connection to Image Services Transaction Server
      // ------------------------------------------------------
      if (CImageServer.IsJNDI) {
        // The JNDI configuration overrides both JtsCon and JtsAddress.
        try {
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
            CImageServer.ISProviderURL,
            CImageServer.ISJndiContextFactory,
            CImageServer.ISLookupBean,
            CImageServer.ISUrlPackagePrefix,
            CImageServer.ISPartitionName);
          JtsCloseConFlag = true;
        }
        catch (JtsException JtsExcep) {
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "DeleteSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "DeleteSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode, message);
          throw exp;
        }
      }
      else if (JtsCon == null) {
        // The address/port path is taken only when no connection was passed in.
        try {
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
            JtsAddress,
            PortId,
            0);
          JtsCloseConFlag = true;
        }
        catch (JtsException JtsExcep) {
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "DeleteSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "DeleteSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode, message);
          throw exp;
        }
      }
      else {
        // This borrows the caller's connection, which this method does not close.
        JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
      }

      JPDBInteger oSQLStat = new JPDBInteger();

      try {
        JtsIsrvr.NGOISDeleteSiteForVolReplication(
                                            cabinetName,
                                            VolumeId,
                                            ReplicaSite,
                                            oSQLStat);
        // A nonzero status is a server-side failure. Close first, because the throw bypasses the
        // close at the end.
        if (oSQLStat.value != 0) {
          CPISGeneral.ErrorLog_MT(2,
                                  oSQLStat.value,
                                  "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication",
                                  oSQLStat.errorMsg,
                                  false,
                                  null);
          message = "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication : " + oSQLStat.errorMsg;
          if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
          }
          JPISException exp = new JPISException(oSQLStat.value, message);
          throw exp;
        }
      }
      catch (JtsException Excep) {
        // The connection is closed before rethrowing, so a failed call does not leave it open.
        int JtsCode = Excep.getErrorCode();
        message = "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication : " + Excep.errorMsg;
        CPISGeneral.ErrorLog_MT(5,
                                JtsCode,
                                "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication",
                                message,
                                false,
                                null, Excep);
        if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
        }
        JPISException exp = new JPISException(JtsCode, message);
        throw exp;
      }

      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }

    } /* Generic error handling */
    catch (Exception e) {
      // Anything else is reported with code -1000 after the connection is closed when this method
      // owns it.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(-1000,
                              JtsCode,
                              "DeleteSiteForVolReplication_MT/Exception",
                              e.getMessage(),
                              false,
                              null, e);
      message = "DeleteSiteForVolReplication_MT/Exception : " + e.getMessage();
      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode, message);
      throw exp;
    }
    catch (Error er) {
      // Errors are wrapped too, so callers only ever receive JPISException from this method.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(-1000,
                              JtsCode,
                              "DeleteSiteForVolReplication_MT/Error",
                              er.getMessage(),
                              false,
                              null, er);
      message = "DeleteSiteForVolReplication_MT/Error : " + er.getMessage();
      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode, message);
      throw exp;
    }
    return;
  }

    
    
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


		/**
		 * Changes a volume's replicate type, first on the Transaction Server and then in storage
		 * IO. If the IO step fails, the server change is reverted to the previous type and the
		 * original IO exception is rethrown.
		 */
		public static void ChangeReplicateType_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, char NewReplicateType)
			throws JPISException
		{
			JtsImgSrvr JtsIsrvr=null;
			boolean JtsCloseConFlag=false;

			String message=null;
			CSMSRqstr handleToSMS=null;
			int JtsCode;
			String ISEncoding=CImageServer.ISEncoding;

			try
			{
				if(JtsCon==null && JtsAddress==null)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
					  message="ChangeReplicateType_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				}

				// A short never exceeds 32767, so in practice this rejects only negative ports.
				if(PortId<0 || PortId>65535)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid PortId specified for Transaction Server.",false,null);
					message="ChangeReplicateType_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
					throw new JPISException(-6001, message);
				}


				if(cabinetName==null)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid cabinet name specified.",false,null);
					message="ChangeReplicateType_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
					throw new JPISException(-6001, message);
				}

				if(VolumeId<=0)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid VolumeId specified.",false,null);
					message="ChangeReplicateType_MT : Invalid VolumeId : "+VolumeId+" specified.";
					throw new JPISException(-6001, message);
				}

				// Only 'A' and 'L' are accepted as replicate types.
				if(NewReplicateType !='A' && NewReplicateType!='L')
				{
					CPISGeneral.ErrorLog_MT(3,-6001,
					  "ChangeReplicateType_MT","Invalid ReplicateType specified.",false,null);
					message="ChangeReplicateType_MT : Invalid ReplicateType : "+NewReplicateType+" specified.";
					throw new JPISException(-6001, message);
				}

				// The JNDI settings in CImageServer take precedence: when IsJNDI is set, JtsCon,
				// JtsAddress and PortId are not used to connect.
				if(CImageServer.IsJNDI)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean,
															CImageServer.ISUrlPackagePrefix,
															CImageServer.ISPartitionName);
						// The flag is set only when this method opened the connection itself. A
						// connection passed in by the caller is never closed here.
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeReplicateType_MT/NGOConnectToServer",
							  JtsExcep.errorMsg,false,null,JtsExcep);
						message = "ChangeReplicateType_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					if(JtsCon==null)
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
							JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeReplicateType_MT/NGOConnectToServer",
								  	JtsExcep.errorMsg,false,null,JtsExcep);
							message = "ChangeReplicateType_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							throw new JPISException(JtsCode,message);
	
						}
					}
					else
					{
						// The caller's connection is reused, so JtsCloseConFlag stays false and
						// the caller still owns it.
						JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
					}
				}

				JPDBInteger oSQLStat = new JPDBInteger();
				JPDBShort HomeSite = new JPDBShort();
				// Receives the replicate type the volume had before the change. The rollback below
				// relies on it to restore that type.
				JPDBChar ReplicateType = new JPDBChar();
				JPDBString HomeSiteAdd = new JPDBString();
				JPDBShort HomePort = new JPDBShort();
				JPDBString CurrVolBlockPath = new JPDBString();
				JPDBInteger CurrVolBlock = new JPDBInteger();
				JPDBShort oSMSType	= new JPDBShort();

				try
				{
					// The server is updated before any IO. This call also fills in the block,
					// home-site and SMS details that the IO step needs.
					JtsIsrvr.NGOISChangeReplicateType(cabinetName,VolumeId,NewReplicateType,CurrVolBlock,CurrVolBlockPath,
													  ReplicateType, HomeSite,HomeSiteAdd,HomePort,oSQLStat,oSMSType);

					if(oSQLStat.value!=0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"ChangeReplicateType_MT/NGOISChangeReplicateType",oSQLStat.errorMsg,false,null);
						message="ChangeReplicateType_MT/NGOISChangeReplicateType: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value,message);
					}

				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					message = "ChangeReplicateType_MT/NGOISChangeReplicateType: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeReplicateType_MT/NGOISChangeReplicateType",
											message,false,null,Excep);

					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(JtsCode,message);
				}

				String Version="4.0";
				// An SMS connection to the home site is opened only when the server reports SMS
				// type 1. Otherwise handleToSMS stays null and the disconnect checks below skip
				// it.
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
					// If this IO step fails, the server already holds the new type, so the catch
					// block writes the previous type back.
					CPISIOInterface.ISChangeReplicateType_MT(VolumeId,CurrVolBlock.value,HomeSite.value,CurrVolBlockPath.value,
														  HomeSiteAdd.value,HomePort.value,NewReplicateType,handleToSMS,
														  Version,cabinetName,oSMSType.value, JtsIsrvr);
				}
				catch(JPISException ISExcep)
				{
					// IO change failed: restore the previous replicate type on the server
					try
					{
						// Passes the previous type, ReplicateType.value, to put the server back as
						// it was. A failure here is reported in place of the original IO error.
						JtsIsrvr.NGOISChangeReplicateType(cabinetName,VolumeId,ReplicateType.value,CurrVolBlock,CurrVolBlockPath,
														  ReplicateType, HomeSite,HomeSiteAdd,HomePort,oSQLStat);

						if(oSQLStat.value!=0)
						{
							CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								"ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType",oSQLStat.errorMsg,false,null);
								message="ChangeReplicateType_MT-> SQLChangeReplicateType failed after IO->Again change the VolBlockSize/NGOISChangeReplicateType: "+oSQLStat.errorMsg;

							if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();

							if(handleToSMS!=null)
								CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

							throw new JPISException(oSQLStat.value,message);
						}
					}
					catch(JtsException Excep)
					{
						JtsCode = Excep.getErrorCode();
						message = "ChangeReplicateType_MT/NGOISChangeReplicateType : "+Excep.errorMsg;
						CPISGeneral.ErrorLog_MT(5,JtsCode,
												"ChangeReplicateType_MT-> SQLChangeReplicateType status after IO->Again change the VolumeName to the old one/NGOISChangeReplicateType ",
												message,false,null,Excep);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						if(handleToSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

						throw new JPISException(JtsCode,message);
					}

						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						if(handleToSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

						// The rollback succeeded, so the caller gets the original IO failure.
						throw ISExcep;
				}

				// On success, this method's own connection is closed and any SMS session opened
				// above is disconnected.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				if(handleToSMS!=null)
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS,false,null);

			}
			catch(Exception e)
			{
				// Every Exception that leaves the try block, including the JPISExceptions thrown
				// above, reaches the caller with code -1000 and the message it carried.
				JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeReplicateType_MT/Exception", e.getMessage(),false,null,e);
				message = "ChangeReplicateType_MT/Exception : "+e.getMessage();
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			catch(Error er)
			{
				// Errors are also turned into a JPISException with code -1000, so callers see only
				// JPISException.
				JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeReplicateType_MT/Error", er.getMessage(),false,null,er);
				message = "ChangeReplicateType_MT/Error : "+er.getMessage();
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
		}


	/**
	 * Deletes every block of a volume replica at ReplicaSite. Each block is removed on the
	 * Transaction Server first and then at the remote site. Remote failures are logged and do not
	 * stop the loop.
	 */
	public static void DeleteVolumeReplica_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, short ReplicaSite )
		throws JPISException
	{
		int i=0,JtsCode;
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;

		String message=null;
		String ISEncoding=CImageServer.ISEncoding;

		try
		{
			if(JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="DeleteVolumeReplica_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if(PortId<0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid PortId specified for Transaction Server.",false,null);
				message="DeleteVolumeReplica_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}


			if(cabinetName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid cabinet name specified.",false,null);
				message="DeleteVolumeReplica_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}

			if(VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid VolumeId specified.",false,null);
				message="DeleteVolumeReplica_MT : Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001, message);
			}
			
			// Site ids must be positive.
			if(ReplicaSite<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,
				  "DeleteVolumeReplica_MT","Invalid ReplicaSite specified.",false,null);
				message="DeleteVolumeReplica_MT : Invalid ReplicaSite: "+ReplicaSite+" specified.";
				throw new JPISException(-6001, message);
			}


			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
														CImageServer.ISJndiContextFactory,
														CImageServer.ISLookupBean,
														CImageServer.ISUrlPackagePrefix,
														CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOConnectToServer",
						  JtsExcep.errorMsg,false,null,JtsExcep);
					message = "DeleteVolumeReplica_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if(JtsCon==null)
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
						JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOConnectToServer",
							  	JtsExcep.errorMsg,false,null,JtsExcep);
						message = "DeleteVolumeReplica_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);

					}
				}
				else
				{
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}
			}

			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBInteger oNoOfBlocks = new JPDBInteger();
			Vector vVolBlkList = new Vector();
			JPDBISIdPath oISIdPath = new JPDBISIdPath();
			JPDBString  oRemoteSiteAdd = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			
			try
			{
				// Fills in the block count, the remote site address and port, and one JPDBISIdPath
				// per block in vVolBlkList.
				JtsIsrvr.NGOISGetDeleteVolumeReplicaInfo(cabinetName, VolumeId, ReplicaSite,oNoOfBlocks,oRemoteSiteAdd,oPortId,oSQLStat,vVolBlkList);

				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
						"DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",oSQLStat.errorMsg,false,null);
					message="DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
										message,false,null,Excep);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// The loop below takes exactly oNoOfBlocks elements from the vector. A count that does
			// not match the vector size is rejected with -6002 before anything is deleted. With
			// zero blocks, nothing is deleted and the connection is closed normally.
			if (oNoOfBlocks.value != vVolBlkList.size())
			{
				message = "DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5,-6002,"DeleteVolumeReplica_MT/NGOISGetDeleteVolumeReplicaInfo",
									message,false,null);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6002,message);
			}



			Enumeration BlkList = vVolBlkList.elements();


			JPDBString Version = new JPDBString();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			// Version, DiskId and OldVolumeId are filled in by each NGOISDeleteVolBlock call and
			// passed to that block's remote delete.
			for(i=0;i< oNoOfBlocks.value;i++)
			{


				oISIdPath = (JPDBISIdPath) BlkList.nextElement();
				// A fresh status object for each block keeps a previous block's result from being
				// read as this one's.
				oSQLStat = new JPDBInteger();
				try
				{
					// A server-side failure stops the whole operation. Blocks deleted earlier in
					// the loop stay deleted.
					JtsIsrvr.NGOISDeleteVolBlock(cabinetName, VolumeId, ReplicaSite, oISIdPath.m_nId, Version,DiskId,OldVolumeId,oSQLStat);

					if(oSQLStat.value!=0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
							"DeleteVolumeReplica_MT/NGOISDeleteVolBlock",oSQLStat.errorMsg,false,null);
						message="DeleteVolumeReplica_MT/NGOISDeleteVolBlock: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
				}
				catch(JtsException  Excep)
				{
					JtsCode = Excep.getErrorCode();
					message = "DeleteVolumeReplica_MT/NGOISDeleteVolBlock : "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"DeleteVolumeReplica_MT/NGOISDeleteVolBlock",
											message,false,null,Excep);
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}

				// a failure on the remote site is only logged; the loop goes on with the next block
				try
				{
					// The block has already been removed on the server, so a remote failure is
					// only logged. The replica may then still hold that block's data at the remote
					// site.
					CPISIOInterface.ISDeleteRemoteVolBlock_MT(VolumeId,ReplicaSite,oRemoteSiteAdd.value,oPortId.value,oISIdPath.m_strPath,
						                                      oISIdPath.m_nId,OldVolumeId.value,DiskId.value,Version.value);
						
				}
				catch(JPISException ISExcep)
				{
					CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,
						"DeleteVolumeReplica_MT","ISDeleteRemoteVolBlock failed for VolBlockId = "+
						oISIdPath.m_nId+" "+ISExcep.m_strMsg,false,null,ISExcep);
				}

			}
			if(i!=oNoOfBlocks.value)
			{
					CPISGeneral.ErrorLog_MT(3,-6006,
											"DeleteVolumeReplica_MT","Volume Replica not deleted completely",false,null);
					message="DeleteVolumeReplica_MT: Volume Replica not deleted completely";

					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(-6006,message);
			}
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		}
		catch(Exception e)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"DeleteVolumeReplica_MT/Exception", e.getMessage(),false,null,e);
			message = "DeleteVolumeReplica_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"DeleteVolumeReplica_MT/Error", er.getMessage(),false,null,er);
			message = "DeleteVolumeReplica_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}



    /**
     * <b>DeleteVolume_MT</b> is a multithreaded static member method of
     * CPISVolumeTxn class to  delete all the media blocks(files),
     * volume blocks and the volume repective to the input VolumeId.
     * <br>If JNDI is enabled the connection is made through the JNDI
     * properties; otherwise the supplied JtsConnection is used, or a new
     * connection is opened to JtsAddress and PortId when none is supplied.
     * <br>The method throws JPISException in case of failure along with
     * error code and error message.
     *
     *
     * @param JtsCon JtsConnection is the socket handle to the database.
     * @param JtsAddress JtsAddress holds the IP Address or host name where
     * database server is running.
     * @param PortId PortId holds the Port number to which the Transaction
     * Server would listen to.
     * @param cabinetName cabinetName is the name of the cabinet that holds
     * the volume.
     * @param VolumeId VolumeId holds the VolumeId of the volume being
     * deleted.
     * @throws JPISException if input arguments are invalid or problem with
     * other resources etc.
     */
    public static void DeleteVolume_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId) throws JPISException {
        int i = 0;
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        // The encoding is read once, so every JtsImgSrvr built in this call uses the same value.
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // At least one way to reach the server must be given. The check applies even when JNDI
            // is enabled and neither value is used.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid Socket Handle or Connection parameters to connect to " +
                        "Transaction Server.", false, null);
                message = "DeleteVolume_MT : Invalid Socket Handle or Connection parameters to " +
                        "connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // PortId is a short, so it can never exceed 0xFFFF, and any value from 32768 up
            // arrives negative. In effect only 0 to 32767 pass.
            if (PortId < 0 || PortId > 0xFFFF) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "DeleteVolume_MT: Invalid PortId : " + PortId + " specified " +
                        "for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // Only null is rejected, so an empty cabinet name reaches the server.
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid cabinet name specified.", false, null);
                message = "DeleteVolume_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // Volume ids must be positive, so zero and negative values are rejected.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "DeleteVolume_MT", "Invalid VolumeId specified.", false, null);
                message = "DeleteVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            // When JNDI is enabled, the JNDI properties win even if JtsCon or JtsAddress was
            // supplied.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // The flag is set only after a connection opened here succeeds. Only such
                    // connections are closed by this method, so a caller-supplied JtsCon is never
                    // closed.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // The flag is still false at this point, so the outer handlers do not try to
                    // close a connection that never opened.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;

                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller's connection is wrapped rather than opened, so the caller keeps
                // ownership and must close it.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oSiteAdd = new JPDBString();
            JPDBShort oHomeSite = new JPDBShort();
            JPDBShort oPortId = new JPDBShort();
            JPDBInteger oNoOfBlocks = new JPDBInteger();
            JPDBISIdPath oISIdPath = new JPDBISIdPath();
            Vector vVolBlkList = new Vector();
            JPDBShort oSMSType = new JPDBShort();
            // An empty document array is passed to every block cleanup call.
            JPDBISDoc arrISDoc[] = new JPDBISDoc[0];
            try {
                // This fills the home site, site address, port, block count, block list and SMS
                // type. All of them feed the per-block cleanup below.
                JtsIsrvr.NGOISGetDeleteVolumeInfo(cabinetName, VolumeId, oHomeSite, oSiteAdd, oPortId, oNoOfBlocks, oSQLStat, vVolBlkList, oSMSType);
                // A nonzero status is a server-side failure reported without a JtsException, so it
                // is turned into a JPISException here.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", oSQLStat.errorMsg, false, null);
                    message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + oSQLStat.errorMsg;
                    // The connection is closed before throwing because the throw leaves the method
                    // without reaching the normal close.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            // The block count from the server must equal the number of entries in the block list.
            // The loop below takes exactly that many elements, so a mismatch would run past the
            // end of the list or leave blocks untouched.
            if (oNoOfBlocks.value != vVolBlkList.size()) {
                message = "DeleteVolume_MT/NGOISGetDeleteVolumeInfo: Invalid Vector returned by Transaction Server";
                CPISGeneral.ErrorLog_MT(5, -6002, "DeleteVolume_MT/NGOISGetDeleteVolumeInfo", message, false, null);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(-6002, message);
            }

            Enumeration BlkList = vVolBlkList.elements();
            JPDBString Version = new JPDBString();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            // The bound equals vVolBlkList.size(), as checked above. Zero blocks skips the loop
            // and goes straight to deleting the volume.
            for (i = 0; i < oNoOfBlocks.value; i++) {
                oISIdPath = (JPDBISIdPath) BlkList.nextElement();
                //delete the Volume Block From the Tables
                oSQLStat = new JPDBInteger();
                try {
                    // The database record of each block is removed before its files. This call
                    // also fills Version, DiskId and OldVolumeId, which the file cleanup below
                    // needs.
                    JtsIsrvr.NGOISDeleteVolBlock(cabinetName, VolumeId, oHomeSite.value, oISIdPath.m_nId, Version, DiskId, OldVolumeId, oSQLStat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISDeleteVolBlock", oSQLStat.errorMsg, false, null);
                        message = "DeleteVolume_MT/NGOISDeleteVolBlock: " + oSQLStat.errorMsg;
                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }
                        throw new JPISException(oSQLStat.value, message);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    message = "DeleteVolume_MT/NGOISDeleteVolBlock : " + Excep.errorMsg;
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISDeleteVolBlock", message, false, null, Excep);
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(JtsCode, message);
                }


                try {
                    //Now cleanup the physical files after the Volume Block is deleted from Database
                    CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, oISIdPath.m_nId, oISIdPath.m_strPath, oSiteAdd.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, arrISDoc);
                } catch (JPISException ISExcep) {
                    CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oISIdPath.m_nId + " " + ISExcep.m_strMsg, false, null, ISExcep);
                }
            }
            if (i != oNoOfBlocks.value) {
                CPISGeneral.ErrorLog_MT(3, -6005, "DeleteVolume_MT", "Volume not deleted completely", false, null);
                message = "DeleteVolume_MT: Volume not deleted completely";
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(-6006, message);
            }

            //Now delete the Volume Information from the DB
            oSQLStat = new JPDBInteger();
            try {
                // The volume row is removed only after every block has been processed, so a
                // failure partway leaves the volume record in place.
                JtsIsrvr.NGOISDeleteVolume(cabinetName, VolumeId, oSQLStat);
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteVolume_MT/NGOISDeleteVolume", oSQLStat.errorMsg, false, null);
                    message = "DeleteVolume_MT/NGOISDeleteVolume: " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "DeleteVolume_MT/NGOISDeleteVolume : " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteVolume_MT/NGOISDeleteVolume", message, false, null, Excep);
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(JtsCode, message);
            }
            // This is the normal-path close, reached only when every step above succeeded.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteVolume_MT/Exception", e.getMessage(), false, null, e);
            message = "DeleteVolume_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteVolume_MT/Error", er.getMessage(), false, null, er);
            message = "DeleteVolume_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
    }

    /**
     * <b>CreateVolBlock_MT</b> is a multithreaded static member method of
     * CPISVolumeTxn class to create a volume block for
     * the input VolumeId and SiteId.
     * <br>If JNDI is enabled the connection is made through the JNDI
     * properties; otherwise the supplied JtsConnection is used, or a new
     * connection is opened to JtsAddress and PortId when none is supplied.
     * <br>The method throws JPISException in case of failure along with
     * error code and error message.
     *
     * @param JtsAddress JtsAddress holds the IP Address or host name where
     * database server is running.
     * @param PortId PortId holds the Port number to which the Transaction
     * Server would listen to.
     * @param cabinetName cabinetName is the name of the cabinet that holds
     * the volume.
     * @param VolumeId VolumeId holds the VolumeId of the volume under which
     * new volume block would be created
     * @param SiteId SiteId holds the SiteId of the site.
     * @param JtsCon JtsConnection is the socket handle to the database.
     * @throws JPISException if input arguments are invalid or problem with
     * other resources etc.
     */
    public static void CreateVolBlock_MT(String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId, JtsConnection JtsCon) throws JPISException {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        // This receives the id of the new block from the overload below, but this method does not
        // return it to the caller.
        JPDBInteger oNewBlockId = new JPDBInteger();
        try {
            // At least one way to reach the server must be given, even though JNDI, when enabled,
            // uses neither.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid Socket Handle or Connection parameters to connect to " +
                        "Transaction Server.", false, null);
                message = "CreateVolBlock_MT : Invalid Socket Handle or Connection parameters to " +
                        "connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (PortId < 0 || PortId > 0xFFFF) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid PortId specified for Transaction Server.", false, null);
                message = "CreateVolBlock_MT: Invalid PortId : " + PortId + " specified " +
                        "for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid cabinet name specified.", false, null);
                message = "CreateVolBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid VolumeId specified.", false, null);
                message = "CreateVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            // Site ids must be positive, just like volume ids.
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolBlock_MT", "Invalid SiteId specified.", false, null);
                message = "CreateVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            // The connection is chosen the same way as in DeleteVolume_MT: JNDI first, then a new
            // socket connection when JtsCon is null, else the caller's connection.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CreateVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "CreateVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // The connection is already established, so the overload is given a null address
                // and port 0.
                CPISVolumeTxn.CreateVolBlock_MT(JtsIsrvr, null, (short) 0, cabinetName, VolumeId, SiteId, oNewBlockId);
            } catch (JPISException e) {
                // The connection is closed here only if this method opened it. The original
                // JPISException is then rethrown.
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw e;
            }
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CreateVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "CreateVolBlock_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CreateVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "CreateVolBlock_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
    }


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

		//VOLUME RELATED METHODS

		// Connects to the transaction server, creates a new volume block, then compacts every
		// block of the volume whose id is lower than the new block's id.
		public static void CompactVolume_MT(
			JtsConnection				JtsCon,
			String				JtsAddress,
			short				PortId,
			String				cabinetName,
			short				VolumeId,
			short				SiteId,

			int					UserId,	
			JPDBInteger			LockBy,
			JPDBShort			ProcId
			) throws JPISException
		{
			boolean			VolumeReplicaExists	= false;
			JtsImgSrvr		JtsIsrvr			= null;
			boolean			JtsCloseConFlag		= false;
			String			message				= null;
			String          ISEncoding          = CImageServer.ISEncoding;
			
			try
			{
				// At least one of JtsCon or JtsAddress is required. JtsAddress is used only when
				// JtsCon is null and JNDI mode is off.
				if ((JtsCon == null) && (JtsAddress == null))
				{
					message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = "CompactVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				} 
			
				if ((PortId < 0) || (PortId > 65535) )
				{
					message = "Invalid PortId specified for Transaction Server.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(": Invalid PortId : "
										).append(PortId
										).append(" specified for Transaction Server."
										).toString();
					throw new JPISException(-6001, message);
				}
			

				if (cabinetName == null) 
				{
					message = "Invalid cabinet name specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(" : Invalid Cabinet Name : "
										).append(cabinetName
										).append(" specified."
										).toString();
					throw new JPISException(-6001, message);
				}

				if (VolumeId <= 0) 
				{
					message = "Invalid VolumeId specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(" : Invalid VolumeId : "
										).append(VolumeId
										).append(" specified."
										).toString();
					throw new JPISException(-6001, message);
				}

				if (SiteId <= 0) 
				{
					message = "Invalid SiteId specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(" : Invalid SiteId : "
										).append(SiteId
										).append(" specified."
										).toString();
					throw new JPISException(-6001, message);
				}
            
				// LockBy and ProcId are output holders and are handed on to every
				// CompactVolumeBlock_MT call, so they must exist before any work starts.
				if (LockBy == null)
				{
					message = "Invalid Output Parameter For LockBy:NULL specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("Invalid Output Parameter For LockBy : "
											).append(LockBy
											).append(" specified."
											).toString();
					throw new JPISException(-6001, message);
				}
				
				if (ProcId == null)
				{
					message = "Invalid Output Parameter For ProcId:NULL specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("Invalid Output Parameter For ProcId: "
											).append(ProcId
											).append(" specified."
											).toString();
					throw new JPISException(-6001, message);
				}			
				
			    // JNDI mode takes precedence: a new connection is opened from the CImageServer
			    // settings even when JtsCon is supplied.
			    if(CImageServer.IsJNDI)
				{
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(
												CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix,
			                        		    CImageServer.ISPartitionName);
						// JtsCloseConFlag is set only when this method opened the connection
						// itself. Every exit closes the connection only in that case, so a
						// caller-supplied JtsCon stays open.
						JtsCloseConFlag = true;
					}
							      
				    catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
						message = new StringBuilder ("CompactVolume_MT/NGOConnectToServer : "
													).append(JtsExcep.errorMsg
													).toString();
			            throw new JPISException(JtsCode, message);
				    }
				}
					
				else if(JtsCon == null) //Not in JNDI mode and no socket handle given: open a new connection
				{
					try 
					{	
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}
				    catch (JtsException JtsExcep) 
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
						message = new StringBuilder ("CompactVolume_MT/NGOConnectToServer : "
													).append(JtsExcep.errorMsg
													).toString();
						throw new JPISException(JtsCode, message);
					}				
					
				}

				else
				{
					// Wraps the caller's connection. No close is owed here because JtsCloseConFlag
					// stays false.
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
				
				// Receives the id of the block created below. That id is the upper bound
				// (exclusive) for which blocks get compacted.
				JPDBInteger oNewVolBlkId = new JPDBInteger();
				try
				{
					CreateVolBlock_MT(JtsIsrvr, null, (short) 0, cabinetName, VolumeId, SiteId, oNewVolBlkId);

				}
				catch(JPISException Excep)
				{
					int JtsCode = Excep.m_nError;
					message = new StringBuilder (
									"CompactVolume_MT/CreateVolBlock_MT: "
										).append(Excep.m_strMsg
										).toString();
					CPISGeneral.ErrorLog_MT(3, JtsCode, "CompactVolume_MT/CreateVolBlock_MT", message, false, null, Excep);
	                if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
					throw Excep;
				}
				JPDBInteger oSQLStat = new JPDBInteger();
				Vector vVolBlkList = new Vector();
				JPDBInteger oNoOfBlocks = new JPDBInteger();
				// Block listing and compaction both use the caller's SiteId as the client site.
				short ClientSite = SiteId;
				try
				{
						JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId,ClientSite,oNoOfBlocks, oSQLStat,vVolBlkList);
                        // A nonzero SQL status from the listing call is turned into a
                        // JPISException carrying that status as its code.
                        if (oSQLStat.value != 0)
                        {
            					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CompactVolume_MT/NGOISGetVolBlocksList",oSQLStat.errorMsg,false,null);
                                message =  new StringBuilder (
														"CompactVolume_MT/NGOISGetVolBlocksList: "
														).append(oSQLStat.errorMsg
														).toString();
				                if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
                                throw new JPISException(oSQLStat.value, message);
                        }
				}
				catch(JtsException Excep)
				{
						int JtsCode = Excep.getErrorCode();
						message = new StringBuilder ( 
							"CompactVolume_MT/NGOISGetVolBlocksList: "
								).append(Excep.errorMsg
								).toString();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOISGetVolBlocksList", message, false, null, Excep);
						if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode, message);
				}

				// The loop below walks the list by oNoOfBlocks rather than by the vector's size. A
				// count larger than the vector would make nextElement throw, and a smaller one
				// would leave entries unchecked, so a mismatch is rejected first.
				if (oNoOfBlocks.value != vVolBlkList.size())
				{
						message = "CompactVolume_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server";
						CPISGeneral.ErrorLog_MT(5, -6002, "CompactVolume_MT/NGOISGetVolBlocksList", message, false, null);
						if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
						throw new JPISException(-6002, message);
				}
				// Counts blocks that failed with 60012, which is compared with the total block
				// count after the loop.
				int BlocksNotCompacted = 0;
				Enumeration enumBlkList = vVolBlkList.elements();
				for ( int i = 0; i < oNoOfBlocks.value; i++)
				{
					JPDBFragment fragment = (JPDBFragment) enumBlkList.nextElement();
					// Only blocks with an id lower than the new block's id are compacted, so the
					// block just created and any with a higher id are skipped. Each list entry
					// must really be a JPDBISIdPath, or the cast fails with ClassCastException.
					if( ((JPDBISIdPath)(Object)fragment).m_nId < oNewVolBlkId.value)
					{
						try
						{
							CompactVolumeBlock_MT(JtsIsrvr, null, (short) 0, cabinetName,VolumeId,((JPDBISIdPath)(Object)fragment).m_nId,ClientSite,
																		UserId,
	                                                                    LockBy, ProcId);
						}
						catch(JPISException ISExcep)
						{
							// Error 60012 only counts the block as not compacted; any other error ends the run
							if(ISExcep.m_nError == 60012)
								BlocksNotCompacted++;
							else
								throw ISExcep;
						}
					}
				}
				// A run is "already compacted" only when every listed block reported 60012. For
				// example, 3 blocks with 3 such errors gives -6008, but 3 blocks with 2 errors
				// returns normally.
				if(BlocksNotCompacted == oNoOfBlocks.value)
				{
					if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
					message = "CompactVolume_MT: Volume is already compacted";
					CPISGeneral.ErrorLog_MT(3, -6008, "CompactVolume_MT", message, false, null);
					throw new JPISException(-6008, message);
				}
				if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();

				
			}
			catch (Exception e)
			{
				// Failures not handled earlier are reported with code -1000 and the original
				// message, after closing any connection this method opened.
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolume_MT/Exception", e.getMessage(), false, null, e);
				message = new StringBuilder("CompactVolume_MT/Exception : "
										).append(e.getMessage()
										).toString();
				if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
	            throw new JPISException(JtsCode, message);
			}
			catch (Error er)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolume_MT/Error", er.getMessage(), false, null, er);
				message = new StringBuilder("CompactVolume_MT/Error : "
										).append(er.getMessage()
										).toString();
				 if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
	             throw new JPISException(JtsCode, message);
			}
			
		}
		

	/**
	 * LockBy and ProcId are output holders that must be non-null; they are passed to both the
	 * report and the compaction calls on the server.
	 */
	public static void CompactVolumeBlock_MT(JtsImgSrvr	JtsIsrvr,
											 String		JtsAddress,
											 short		PortId,
											 String		cabinetName,
											 short		VolumeId,
											 int		VolBlockId,
											 short		SiteId,
											 int		UserId,
											 JPDBInteger	LockBy,
											 JPDBShort	ProcId)
	throws JPISException
	{
		// Set only when this method opens the connection itself. A caller's connection is never
		// closed here, so every exit path checks this flag before calling NGOCloseConnection.
		boolean JtsCloseConFlag = false;	// flag for closing connection to ServerCare

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			// ***** ALLOW JtsIsrvr To be Null for Choice of JSKT or JNDI Connections		
			// ***** If Specified Value Of Connection Type as JNDI then Make JtsIsrvr to Null
			//		 and it will be assigned by NGOConnectionServer()  using JNDI.
			// ***** BUT IF NOT SPECIFIED THEN USE CONNECTION REFERENCE PASSED AS PARAMETER.
			// ****** IF No connection Reference is Specified then create a new connection using JSKT.

			// Check for valid parameters			
			if (JtsIsrvr == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid Socket Handle or Connection parameters " +
							"to connect to Transaction Server.";

				throw new JPISException(-6001, message);
			}

			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid PortId specified for Transaction Server.",
								false, null);
				message = "CompactVolumeBlock_MT: Invalid PortId : "+PortId +" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// for cabinet name
			if (cabinetName == null)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid cabinet name specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}

			if (VolumeId <= 0)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid VolumeId specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001, message);
			}
			
			if (SiteId <= 0)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid SiteId specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// Zero is accepted here, while VolumeId and SiteId must be at least 1.
			if (VolBlockId < 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid VolBlockId specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid VolBlockId : "+VolBlockId+" specified.";
				throw new JPISException(-6001, message);
			}

			
			if(LockBy == null)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid Output Parameter For LockBy:NULL specified.",
								false, null);
				message = "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
				throw new JPISException(-6001, message);
			}

			if(ProcId == null)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid Output Parameter For ProcId:NULL specified.",
								false, null);
				message = "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
				throw new JPISException(-6001, message);
			}

			// ***** ALLOW JtsIsrvr To be Null for Choice of JSKT or JNDI Connections		
			// ***** If Specified Value Of Connection Type as JNDI then Make JtsIsrvr to Null
			//		 and it will be assigned by NGOConnectionServer()  using JNDI.
			// ***** BUT IF NOT SPECIFIED THEN USE CONNECTION REFERENCE PASSED AS PARAMETER UPTO NOW.
			//	IF No connection Reference is Specifed then create a new connection using JSKT.

			if (CImageServer.IsJNDI)
			{
				// Under JNDI any connection the caller passed is replaced, and JtsAddress and
				// PortId are not used to connect.
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, 
									 CImageServer.ISJndiContextFactory,
									 CImageServer.ISLookupBean, 
									 CImageServer.ISUrlPackagePrefix,
									 CImageServer.ISPartitionName);

					JtsCloseConFlag = true ; // We Have Opened Connection and hence should Close
				}
				catch (JtsException JtsExcep)
				{
					// Pass null Server Care connection handle
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer", 
									JtsExcep.errorMsg, false, null, JtsExcep);

					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else // Optional
			{
				// A caller-supplied connection is reused as is; only a missing one is opened here,
				// over the socket with JtsAddress and PortId.
				if (JtsIsrvr == null)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

						// this flag tells that JtsIsrvr is opened/allocated
						// within this method. Hence we should deallocate
						// it ourselves. Otherwise, it should be deallocated
						// by the caller.
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep)
					{
						//Pass null Server Care connection handle
						JtsIsrvr = null;

						int JtsCode = JtsExcep.getErrorCode();
						
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer", 
										JtsExcep.errorMsg, false, null, JtsExcep);
		
						message = "CompactVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				}
			}

			// -- Fetch information of Deletion/Updation etc. From Transaction Server
			Vector		vDocList       = new Vector();
			JPDBString	oVolBlockPath  = new JPDBString();
			JPDBInteger	oTotalDocs     = new JPDBInteger();
			JPDBInteger	oSQLStat       = new JPDBInteger();
			JPDBString	oSiteAddress   = new JPDBString();
			JPDBShort	oPortId        = new JPDBShort();
			JPDBInteger oTotalDeletedDocs = new JPDBInteger();
			Vector		vDeletedDocList = new Vector();
			JPDBString	Version        = new JPDBString();
			JPDBShort	OldVolumeId    = new JPDBShort();
			JPDBShort	DiskId	       = new JPDBShort();
			JPDBShort	DocHeader      = new JPDBShort();
			JPDBShort	VolBlockHeader = new JPDBShort();
			JPDBShort	oSMSType       = new JPDBShort();

			try
			{
				// Fills the holders declared above, along with vDocList, vDeletedDocList, LockBy
				// and ProcId.
				JtsIsrvr.NGOISGetCompactionReport (cabinetName,
							VolumeId,
							SiteId,
							VolBlockId,
							UserId,
							(short) 2,
							oVolBlockPath,
							oTotalDocs,
							oSiteAddress,
							oPortId,
							Version,
							OldVolumeId,
							DiskId,
							DocHeader,
							VolBlockHeader,
							oSQLStat,
							vDocList,
							LockBy,
							ProcId,
							oSMSType,
							oTotalDeletedDocs,
							vDeletedDocList);

				// A non-zero status is a server-side failure even though no JtsException was
				// raised.
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolumeBlock_MT/NGOISGetCompactionReport", 
									oSQLStat.errorMsg, false, null);
					message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+oSQLStat.errorMsg;
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOISGetCompactionReport",message,
								    false, null, Excep);
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode,message);
			}

			// The counts must match the vectors before copyInto. A shorter array makes copyInto
			// throw, and a longer one would leave null entries. For example, oTotalDocs 5 with 4
			// elements is rejected here.
			if (oTotalDocs.value != vDocList.size())
			{	
				message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+
					  "Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5, -6002,
					 "CompactVolumeBlock_MT/NGOISGetCompactionReport",message,false, null);
		
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(-6002, message);
			}

			if (oTotalDeletedDocs.value != vDeletedDocList.size())
			{	
				message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+
					  "Invalid Vector returned by Transaction Server for deleted docs";
				CPISGeneral.ErrorLog_MT(5, -6002,
					 "CompactVolumeBlock_MT/NGOISGetCompactionReport",message,false, null);
		
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(-6002, message);
			}

			// Both arrays are sized from the server counts, which the checks above have tied to
			// the vector sizes.
			JPDBISDoc[] arrISDoc = new JPDBISDoc[oTotalDocs.value];
			vDocList.copyInto(arrISDoc);

			JPDBISDoc[] arrDeletedISDoc = new JPDBISDoc[oTotalDeletedDocs.value];
			vDeletedDocList.copyInto(arrDeletedISDoc);

			JPDBString ImgFileName = new JPDBString();
			JPDBString SMSLabel	   = new JPDBString();
			JPDBString SMSPath	   = new JPDBString();
			// Stays null unless oSMSType is 1, and is passed to ISCompactVolumeBlock_MT as null in
			// that case.
			CSMSRqstr  handleToSMS = null;

			// SMS type 1: remote SMS
			if (oSMSType.value == 1)
			{
				try
				{
					handleToSMS = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, oSiteAddress.value, 
												  oPortId.value, false, null);
				}
				catch (JPISException Excep)
				{
					int JtsCode = Excep.m_nError;

					message = "CompactVolumeBlock_MT/ISConnectToRemoteSMS_MT: "+Excep.m_strMsg;
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/ISConnectToRemoteSMS_MT",
							    		message,false, null, Excep);
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(JtsCode,message);
				}
			}

			//-----------------------------------------------------------------------------------
			// Measuring the time taken by the compaction
			long t1=0,t2=0;
			//-----------------------------------------------------------------------------------

			try
			{
				t1 = System.currentTimeMillis();
				// On success, ImgFileName, SMSLabel and SMSPath name the image file. The cleanup
				// calls below use them to delete it.
				CPISIOInterface.ISCompactVolumeBlock_MT (VolumeId, SiteId, VolBlockId,
								     oVolBlockPath.value, arrISDoc, handleToSMS, 
								     ImgFileName, SMSLabel, SMSPath,
								     DocHeader.value, VolBlockHeader.value, OldVolumeId.value,
								     DiskId.value, Version.value,
								     cabinetName,
								     oSMSType.value,
								     JtsIsrvr,
								     arrDeletedISDoc);
			}
			catch (JPISException ISExcep)
			{
				// The remote SMS session is opened only for type 1, so it is closed only for type
				// 1.
				if (oSMSType.value == 1)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}

				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw ISExcep;
			}

			//-----------------------------------------------------------------------------------
			// Measuring the time taken by the compaction
			t2 = System.currentTimeMillis();
			// Elapsed milliseconds sent to the server. For example, t1 1000 and t2 1250 give 250.
			long duration = t2- t1;
			//-----------------------------------------------------------------------------------

			oSQLStat = new JPDBInteger();

			// oSQLStat was replaced with a fresh holder just before this, so a status left by the
			// report call cannot be read here.
			try
			{
				JtsIsrvr.NGOISCompactVolumeBlock(cabinetName, VolumeId, SiteId, 
								   VolBlockId, UserId, 
								   (short) 2, oSQLStat,
								  LockBy,
								  ProcId,
								  arrDeletedISDoc, duration);

				// The block has already been rewritten at this point. A failed server update means
				// the new block ('T') must be deleted for remote SMS.
				if (oSQLStat.value != 0)
				{
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolumeBlock_MT/NGOISCompactVolumeBlock",
									oSQLStat.errorMsg, false, null);

					message = "CompactVolumeBlock_MT/NGOISCompactVolumeBlock: "+oSQLStat.errorMsg;

					// If deleting the new block fails, that error is rethrown in place of the
					// server status, after the SMS session is closed.
					if (oSMSType.value == 1)
					{
						try
						{
							// Delete the already created new BLOCK after unsuccessful completion
							CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value,
											   ImgFileName.value, 'T', handleToSMS);
						}
						catch (JPISException ISExcep)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
							throw ISExcep;
						}
					
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					}

					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				message = "CompactVolumeBlock_MT/NGOISCompactVolumeBlock : "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOISCompactVolumeBlock ",
								message, false, null, Excep);

				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				// The connection is closed before the remote cleanup. ISDeleteImgFile_MT uses only
				// handleToSMS, not JtsIsrvr.
				if (oSMSType.value == 1)
				{
					try
					{
						// Delete the already created new BLOCK after unsuccessful completion
						CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value,
										   ImgFileName.value, 'T', handleToSMS);
					}
					catch (JPISException ISExcep)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						throw ISExcep;
					}
					
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}
				
				throw new JPISException(JtsCode, message);
			}

			// Only after the server has accepted the compaction is the old block ('O') deleted.
			if (oSMSType.value == 1)
			{
				try
				{
					// Delete the already created old BLOCK after successful completion
					CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value,
									   ImgFileName.value, 'O', handleToSMS);
				}
				catch (JPISException ISExcep)
				{
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					throw ISExcep;
				}
			}

			// Close order on success is the Transaction Server connection first, then the remote
			// SMS session.
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			if (oSMSType.value == 1)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			}
	
			return;
		}
		catch(Exception e)
		{
			// Any Exception escaping the steps above becomes a JPISException with code -1000. A
			// connection this method opened is closed first.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,"CompactVolumeBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "CompactVolumeBlock_MT/Exception : "+e.getMessage();
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			// Errors are also turned into a JPISException with code -1000, so callers see only
			// JPISException.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode ,"CompactVolumeBlock_MT/Error", er.getMessage(), false, null, er);
			message = "CompactVolumeBlock_MT/Error : "+er.getMessage();
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		}

	} // end CompactVolumeBlock_MT()

    /**
     * This method is used to compact a volume block from the volume specified.
     * <p>
     * The following arguments are necessary to call this method. The user must identify the connection through
     * which he/she wants to perform this operation. Also the user must provide the Cabinet name, Volume Identifier,
     * Site Identifier, Volume Block Identifier of the volume block to be compacted. The session information of the user
     * who needs to update the database, lock-by output parameter which gives the errors which are concerned with
     * locking of the database and proc-id output parameter which returns the unique id of the process, which can be
     * later used for reference.
     * </p>
     * <p>
     * JtsAddress is the IP address of the host in which the server software for Transaction Server is running. 
     * JtsCon, is the connection reference that has to be passed through which the user is connected. 
     * PortId is the port number through which the connection to the server should be established. 
     * </p>
     * <p>
     * cabinetName is the name of the cabinet from which the user has logged on.
     * VolumeId is the unique identifier for the volume where the volume block exists which is to be compacted. 
     * VolBlockId is the volume block number which needs to be compacted. 
     * SiteId is the unique Identifier for the site in which the volume exists. 
     * UserId is the unique identifier for that session of the user. 
     * LockBy is the output parameter which gives the errors concerned with locking of the database. 
     * ProcId is the output parameter which gives the unique process id of the required operation. 
     * </p>
     * 
     * @param PortId
     *            <BR>
     *            The port number of Transaction Server
     * @param JtsAddress
     *            <BR>
     *            The address of the Transaction Server
     * @param JtsCon
     *            <BR>
     *            The JtsConnection imported from the JTS client
     * @param cabinetName
     *            <BR>
     *            The cabinetName to be accessed
     * @param VolumeId
     *            <BR>
     *            The identification of the Volume
     * @param VolBlockId
     *            <BR>
     *            The identification of the volume block
     * @param SiteId
     *            <BR>
     *            The identification of the site in which the volume exists
     * @param UserId
     *            <BR>
     *            The identification of the user
     * @param LockBy
     *            <BR>
     *            The status of the lock
     * @param ProcId
     *            <BR>
     *            The process id
     * @exception JPISException
     *                Exception that the method will throw
     */
    public static void CompactVolumeBlock_MT(short PortId, String JtsAddress, JtsConnection JtsCon,
        String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId, JPDBInteger LockBy,
        JPDBShort ProcId) throws JPISException {
        // JtsCloseConFlag becomes true only when this method opens the connection itself, so a
        // connection supplied by the caller is never closed here.
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // Either an open connection or a server address must be given; when JtsCon is
            // supplied, JtsAddress may be null.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "CompactVolumeBlock_MT : Invalid Socket Handle or "
                    + "Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // Negative port numbers are rejected; the port is checked even when an open connection
            // is passed in.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid PortId specified for Transaction Server.", false, null);
                message = "CompactVolumeBlock_MT: Invalid PortId : " + PortId
                    + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid cabinet name specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // The cabinet name is recorded before the remaining arguments are checked, so it stays
            // set even when a later check throws.
            JPISCabinetName.setCabinetName(cabinetName);
            // VolumeId and SiteId must be at least 1, while VolBlockId may be 0.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid VolumeId specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid SiteId specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (VolBlockId < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid VolBlockId specified.", false, null);
                message = "CompactVolumeBlock_MT : Invalid VolBlockId : " + VolBlockId + " specified.";
                throw new JPISException(-6001, message);
            }
            // LockBy and ProcId are output holders that the server call fills in, so they must be
            // supplied by the caller.
            if (LockBy == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid Output Parameter For LockBy:NULL specified.", false, null);
                message = "Invalid Output Parameter For LockBy : " + LockBy + " specified.";
                throw new JPISException(-6001, message);
            }
            if (ProcId == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "CompactVolumeBlock_MT",
                    "Invalid Output Parameter For ProcId:NULL specified.", false, null);
                message = "Invalid Output Parameter For ProcId: " + ProcId + " specified.";
                throw new JPISException(-6001, message);
            }
            // JNDI mode takes precedence: when it is enabled, both JtsCon and JtsAddress are
            // ignored and a new connection is opened from the CImageServer settings.
            if (CImageServer.IsJNDI) {
                try {
                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
                	JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                        CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                	JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                	// The handle is dropped on a failed connect so that no half-open server object
                	// is used later.
                	JtsIsrvr = null;
                int JtsCode = JtsExcep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer",
                    JtsExcep.errorMsg, false, null, JtsExcep);
                message = "CompactVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer",
                        JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "CompactVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
            	// Wrapping the caller's connection leaves JtsCloseConFlag false, so the caller
            	// keeps ownership of it.
            	JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            try {
                // The handle is already prepared, so the overload is given null for the address
                // and 0 for the port.
                CompactVolumeBlock_MT(JtsIsrvr, null, (short) 0, cabinetName, VolumeId, VolBlockId, SiteId, UserId, LockBy, ProcId);
            } catch (JPISException e) {
                // A connection opened here is closed before the error is passed on.
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw e;
            }
           if (JtsCloseConFlag)
        	   JtsIsrvr.NGOCloseConnection();
        } catch (Exception e) {
            // Any other failure is reported with code -1000 and the original message.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolumeBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "CompactVolumeBlock_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolumeBlock_MT/Error", er.getMessage(), false, null, er);
            message = "CompactVolumeBlock_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }
 
    /**
     * This method moves a volume block to another sub-folder.
     * <p>
     * The following arguments are necessary to call this method. The user must identify the connection
     * through which he/she wants to perform this operation. Also the user must provide the Cabinet name, Volume
     * Identifier and, Volume Block Identifier of the volume block to be moved, New Volume Sub-folder to which the
     * specified volume block needs to be moved, Site Identifier in which the volume block exists, and the user session
     * information. The LockBy output parameter returns the lock error code and Proc-id output parameter returns the
     * unique process id which can be later used for reference.
     * </p>
     * <p>
     * JtsAddress is the IP address of the host in which the server software for Transaction Server is running. 
     * JtsCon, is the connection reference that has to be passed through which the user is connected. 
     * PortId is the port number through which the connection to the server should be established. 
     * </p>
     * <p>
     * cabinetName is the name of the cabinet from which the user has logged on.
     * VolumeId is the unique identifier for the volume where the volume block exists which is to be moved. 
     * VolBlockId is the volume block number which needs to be moved. 
     * SiteId is the unique Identifier for the site in which the volume exists. 
     * UserId is the unique identifier for that session of the user. 
     * LockBy is the output parameter which gives the errors concerned with locking of the database. 
     * ProcId is the output parameter which gives the unique process id of the required operation. 
     * </p>
     * 
     * @param NewVolBlockPath
     *            is the new volume block path to which the volume block is to be moved.
     * @param PortId
     *            <BR>
     *            The port number of Transaction Server
     * @param JtsAddress
     *            <BR>
     *            The address of the Transaction Server
     * @param JtsCon
     *            <BR>
     *            The JtsConnection imported from the JTS client
     * @param cabinetName
     *            <BR>
     *            The cabinetName to be accessed
     * @param VolumeId
     *            <BR>
     *            The identification of the Volume
     * @param VolBlockId
     *            <BR>
     *            The identification of the volume block
     * @param SiteId
     *            <BR>
     *            The identification of the site in which the volume exists
     * @param UserId
     *            <BR>
     *            The identification of the user
     * @param LockBy
     *            <BR>
     *            The status of the lock
     * @param ProcId
     *            <BR>
     *            The process id
     * @exception JPISException
     *                Exception that the method will throw
     */
    public static void MoveVolBlock_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
        short VolumeId, int VolBlockId, short SiteId, String NewVolBlockPath, int UserId, JPDBInteger LockBy,
        JPDBShort ProcId) throws JPISException {
        // As in CompactVolumeBlock_MT, the connection is closed only when this method opened it.
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        try {
            // Either an open connection or a server address is required.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "MoveVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to "
                    + "Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid PortId specified for Transaction Server.", false, null);
                message = "MoveVolBlock_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid cabinet name specified.", false, null);
                message = "MoveVolBlock_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // VolumeId and SiteId must be positive, while VolBlockId only has to be non-negative.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid VolumeId specified.", false, null);
                message = "MoveVolBlock_MT : Invalid VolumeId : " + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid SiteId specified.", false, null);
                message = "MoveVolBlock_MT : Invalid SiteId : " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }
            if (VolBlockId < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid VolBlockId specified.", false, null);
                message = "MoveVolBlock_MT : Invalid VolBlockId : " + VolBlockId + " specified.";
                throw new JPISException(-6001, message);
            }
            // The new path must be 5 to 35 characters long and start with "SMS:" in any letter
            // case. For example, "SMS:" alone (4 characters) is rejected and "sms:A" is accepted.
            // The length test runs before substring, so a short string cannot make substring
            // throw.
            if (NewVolBlockPath == null || NewVolBlockPath.length() > 35 || NewVolBlockPath.length() <= 4
                || !NewVolBlockPath.substring(0, 4).equalsIgnoreCase("SMS:")) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid NewVolBlockPath specified.", false, null);
                message = "MoveVolBlock_MT : Invalid NewVolBlockPath : " + NewVolBlockPath + " specified.";
                throw new JPISException(-6001, message);
            }
            if (LockBy == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid Output Parameter For LockBy:NULL specified.", false, null);
                message = "Invalid Output Parameter For LockBy : " + LockBy + " specified.";
                throw new JPISException(-6001, message);
            }
            if (ProcId == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "MoveVolBlock_MT",
                    "Invalid Output Parameter For ProcId:NULL specified.", false, null);
                message = "Invalid Output Parameter For ProcId: " + ProcId + " specified.";
                throw new JPISException(-6001, message);
            }

            // JNDI settings take precedence over both JtsCon and JtsAddress.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
                        CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                JtsIsrvr = null;
                int JtsCode = JtsExcep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null,
                        JtsExcep);
                message = "MoveVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                throw new JPISException(JtsCode, message);
                }
            } else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null,
                            JtsExcep);
                    message = "MoveVolBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
            	// The caller's connection is wrapped but never closed here.
            	JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
            // These holders are filled by NGOISGetMoveVolBlockInfo and then describe the block's
            // current location for the copy and delete steps.
            JPDBInteger oSQLStat = new JPDBInteger();
            JPDBString oOldVolBlockPath = new JPDBString();
            JPDBString oSiteAddress = new JPDBString();
            JPDBShort oPortId = new JPDBShort();
            JPDBString Version = new JPDBString();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            Vector vDocList = new Vector();
            JPDBInteger oTotalDocs = new JPDBInteger();
            try { /* Get the required attributes for the Volume Block to be moved */
                	// This fetches the old path, the site address and port, the version, the
                	// header, the disk id, the old volume id and the list of documents in the
                	// block.
                	JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short) 3,
                    oOldVolBlockPath, oSiteAddress, oPortId, Version, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, LockBy, ProcId,
                    oTotalDocs, vDocList);
                // A non-zero SQL status means the lookup failed, and nothing has been copied at
                // that point.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo",
                        oSQLStat.errorMsg, false, null);
                    message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: " + oSQLStat.errorMsg;
                    if (JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, message);
                } else if (oTotalDocs.value != vDocList.size()) {
                    message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: Invalid Vector returned by Transaction Server";
                    CPISGeneral.ErrorLog_MT(5, -6002,
                        "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message, false, null);
                    if (JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(-6002, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message,
                    false, null, Excep);
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            // The paths are compared ignoring case. Moving onto the same path is refused with
            // -6010, because deleting the old path after the copy would then remove the only copy
            // of the files.
            if (oOldVolBlockPath.value.equalsIgnoreCase(NewVolBlockPath)) { // Same volume block path
                message = "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo: Same VolBlock path specified";
                CPISGeneral.ErrorLog_MT(5, -6010,
                    "MoveVolBlock_MT/NGOISGetMoveVolBlockInfo", message, false, null);
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw new JPISException(-6010, message);
            }
            // The array has exactly oTotalDocs entries, which the size check above guarantees
            // matches vDocList.
            JPDBISDoc arrISDoc[] = new JPDBISDoc[oTotalDocs.value];
            vDocList.copyInto(arrISDoc);
            // The steps run in this order: copy the files, then update the database, then delete
            // the old files. At each failure point, one complete copy that the database can reach
            // still exists.
            try { /*
                 * Copy the files corresponding to the documents in this volume block to the
                 * new path specified
                 */
                CPISIOInterface.ISMoveVolBlock_MT(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, 
                	NewVolBlockPath, oSiteAddress.value, oPortId.value, VolBlockHeader.value, DiskId.value, 
                	OldVolumeId.value, Version.value, arrISDoc);
            } catch (JPISException ISExcep) {
                // If the copy fails, the database still points at the old path, so only the
                // connection is closed.
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                throw ISExcep;
            }
            // The database is switched to the new path only after the copy has succeeded.
            try { /*
                 * Update the main table for all the documents in this volume block with new
                 * volume block path information
                 */
                JtsIsrvr.NGOISMoveVolumeBlock(cabinetName, VolumeId, SiteId, VolBlockId, UserId, (short) 3,
                    NewVolBlockPath, oSQLStat, LockBy, ProcId);
                // If the update failed, the database still points at the old path, so the new copy
                // is removed and the original files are kept.
                if (oSQLStat.value != 0) { // Failed to update.
                    if (JtsCloseConFlag)
                    	JtsIsrvr.NGOCloseConnection();
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "MoveVolBlock_MT/NGOISMoveVolumeBlock",
                        oSQLStat.errorMsg, false, null);
                    message = "MoveVolBlock_MT/NGOISMoveVolumeBlock: " + oSQLStat.errorMsg;
                    try { /*
                          * Delete the copy made in the new path
                          */
                        CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, SiteId, VolBlockId, NewVolBlockPath, 
                        	oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value, 
                        	cabinetName, (short) 1, JtsIsrvr, arrISDoc);
                    } catch (JPISException ISExcep) {
                        // If removing the new copy fails, that error is thrown instead of the
                        // update error.
                        throw ISExcep;
                    }
                    throw new JPISException(oSQLStat.value, message);
                } // end of if database is not amended properly
                // The original files are deleted only once the database refers to the new path. If
                // the delete fails, the block is left in both places while the database points at
                // the new one.
                try { /*
                     * Delete the files corresponding to the volume block in original path only
                     * when the database is updated successfully
                     */
                    CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, SiteId, VolBlockId, oOldVolBlockPath.value, 
                    	oSiteAddress.value, oPortId.value, OldVolumeId.value, DiskId.value, Version.value, 
                    	cabinetName, (short) 1, JtsIsrvr, arrISDoc);
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag)
                       	JtsIsrvr.NGOCloseConnection();
                    throw ISExcep;
                }
            } catch (JtsException Excep) {
                // If the update call itself throws, the database is treated as unchanged, and the
                // new copy is removed in the same way as for a non-zero status.
                int JtsCode = Excep.getErrorCode();
                message = "MoveVolBlock_MT/NGOISMoveVolumeBlock: " + Excep.errorMsg;
                CPISGeneral.ErrorLog_MT(5, JtsCode, "MoveVolBlock_MT/NGOISMoveVolumeBlock", message,
                    false, null, Excep);
                if (JtsCloseConFlag)
                	JtsIsrvr.NGOCloseConnection();
                try {
                    CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, SiteId, VolBlockId, NewVolBlockPath, oSiteAddress.value, 
                    	oPortId.value, OldVolumeId.value, DiskId.value, Version.value, cabinetName, (short) 1, 
                    	JtsIsrvr, arrISDoc);
                } catch (JPISException ISExcep) {
                    throw ISExcep;
                }
                throw new JPISException(JtsCode, message);
            } // end of catch block
            // The connection is closed on success only if this method opened it.
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
        } catch (Exception e) {
            // Any remaining failure is reported with code -1000 and the original message.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "MoveVolBlock_MT/Exception", e.getMessage(), false, null, e);
            message = "MoveVolBlock_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            // Errors are converted to JPISException with code -1000, the same as other exceptions.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "MoveVolBlock_MT/Error", er.getMessage(), false, null, er);
            message = "MoveVolBlock_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag)
            	JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }


	
	
	/**
	 * Changes the default volume path of a volume in a cabinet on the image server and
	 * creates the new volume block there; the newly allocated volume block is deleted
	 * again if its creation fails.
	 */
	public static void ChangeDefVolumePath_MT(JtsConnection JtsCon, String JtsAddress, short PortId,String cabinetName,short VolumeId,short SiteId, String NewDefVolumePath) throws JPISException
	{
		JtsImgSrvr JtsIsrvr = null;
		// The flag stays false until a connection is opened here. Because of this, the handlers
		// below skip closing when the connect attempt itself failed or when the connection was
		// borrowed.
		boolean JtsCloseConFlag = false;
		int JtsCode;
		int Error;
		String message = null;
		String ISEncoding =CImageServer.ISEncoding;
		
		try
		{
			/**
			 *  Summary : Check validity of all input parameters first.
			 */

			if(JtsCon == null && JtsAddress == null )
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "ChangeDefVolumePath_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(Error,message);
			}

			// PortId is a short, so it can never exceed 65535. In practice only negative values
			// are rejected.
			if(PortId < 0 || PortId > 65535)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid PortId specified for Transaction Server.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT: Invalid PortId : ").append(PortId).append(" specified for Transaction Server.").toString();
				throw new JPISException(Error,message);
			}

			if(cabinetName == null)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid cabinet name specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid Cabinet Name : ").append(cabinetName).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			if(VolumeId <= 0)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid VolumeId specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid VolumeId : ").append(VolumeId).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			if(SiteId <= 0)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid SiteId specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid SiteId : ").append(SiteId).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			// The path must be non-null, 5 to 35 characters long and begin with "SMS:" in any
			// case. For example, "sms:V1" passes, while "SMS:" alone (4 characters) fails. The
			// null and length tests must stay ahead of substring so that it never runs on a null
			// or too-short string.
			if(NewDefVolumePath == null || NewDefVolumePath.length() > 35 || (NewDefVolumePath.length() <= 4) || NewDefVolumePath.substring(0,4).equalsIgnoreCase("SMS:") == false)
			{
				Error = -6001;
				CPISGeneral.ErrorLog_MT(3,Error,"ChangeDefVolumePath_MT","Invalid NewVolBlockPath specified.",false,null);
				message = new StringBuilder("ChangeDefVolumePath_MT : Invalid NewVolBlockPath : ").append(NewDefVolumePath).append(" specified.").toString();
				throw new JPISException(Error,message);
			}

			/**
			 *  Summary : if JNDI connectivity is configured connect through JNDI.
			 */

			
			if(CImageServer.IsJNDI == true)
			{

				try
				{
					// connect to JNDI server using Jts JNDI interface
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
					// The flag is set only for a connection this method opened itself, and it
					// drives every NGOCloseConnection call below. A caller's JtsCon is never
					// closed here.
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// The flag is still false at this point, so the outer handlers will not try to
					// close this failed connection.
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
					message = new StringBuilder("ChangeDefVolumePath_MT/NGOConnectToServer : ").append(JtsExcep.errorMsg).toString();
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				/**
				 *  Summary : if non JNDI connectivity is to be made check
				 *		whether JTS connection given to this method or JTS address and
				 *		port number given to these method .
				 */

				if(JtsCon == null)
				{
					// no JTS connection given, so connect with the given address and port

					/**
					 *  Summary : if JtsCon is null make a JTS connection using the given
					 *		address and port and close that connection at the end of 
					 *		this method.
					 */
					try
					{
						// connect to the Transaction Server by address and port
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
						message = new StringBuilder("ChangeDefVolumePath_MT/NGOConnectToServer : ").append(JtsExcep.errorMsg).toString();
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					// reuse the given JTS connection
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			/**
			 * Summary : Now we can call the JTS CAPI.
			 */

			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBInteger oNewBlockId = new JPDBInteger();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBShort oSMSType  = new JPDBShort();

			try
			{
				// The output holders are filled by this call and are used below to build the new
				// block. A nonzero oSQLStat means the server reported a failure, even though no
				// JtsException was raised.
				JtsIsrvr.NGOISChangeDefVolumePathExt(cabinetName,VolumeId,SiteId,NewDefVolumePath,oVolumeName,oVolBlockSize,oReplicateType,oNewBlockId,
													 oSiteAddress,oPortId,oHomeSite,oSQLStat,oSMSType);

				if(oSQLStat.value != 0)
				{
					/**
					 *  Summary : this is TTS error so log it and close the JTS connection
					 *		from where it was opened and throw JPISException
					 */

					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt",oSQLStat.errorMsg,false,null);
					message = new StringBuilder("ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: ").append(oSQLStat.errorMsg).toString();
					if(JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw(new JPISException(oSQLStat.value,message));
				}
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				message = new StringBuilder("ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt: ").append(Excep.errorMsg).toString();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOISChangeDefVolumePathExt",message,false,null,Excep);

				/**
				 *  Summary : this is non-TTS error so log it and close the JTS connection
				 *		from where it was opened and throw JPISException
				 */

				if(JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				throw(new JPISException(JtsCode,message));
			}
			

			/**
			 *  Summary : so far so good now lets create the volume block at the specified NDS server path.
			 */

			JPISRecoverVolBlock oBlkRecInfo = new JPISRecoverVolBlock();
			// The new block is created at the new default path, so the default path and the block
			// path both take NewDefVolumePath. The other fields come from the server's reply.
			oBlkRecInfo.m_sHomeSite = oHomeSite.value;
			oBlkRecInfo.m_strDefVolumePath = NewDefVolumePath;
			oBlkRecInfo.m_strVolumeName = oVolumeName.value;
			oBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oBlkRecInfo.m_cReplicateType = oReplicateType.value;
			oBlkRecInfo.m_strVolBlockPath = NewDefVolumePath;

			String Version ="4.0";
			
			try
			{
				// The block id returned by the path change and the same server handle are passed
				// on, so creation and any rollback act on the same allocation.
				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId,SiteId,oBlkRecInfo,oSiteAddress.value,
														  oPortId.value,oNewBlockId.value,Version,false,
														  null,cabinetName,oSMSType.value,JtsIsrvr);
			}

			/**
			 * Summary : Volume block creation failed so deallocate newly allocated volume block.
			 */

			catch(JPISException ISExcep)
			{
				/**
				 * Summary : Call the JTS CAPI to deallocate the volumeblock.
				 */

				try
				{
					// This rolls back the block id that the path change allocated. oSQLStat is
					// reused here, so the earlier status is overwritten. If this delete fails, its
					// error is thrown instead of the creation error.
					JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,SiteId,oNewBlockId.value,oSQLStat);
					if(oSQLStat.value != 0)
					{
						/**
						 *  Summary : this is TTS error so log it and close the JTS connection
						 *		from where it was opened and throw JPISException
						 */

						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock",oSQLStat.errorMsg,false,null);
						message = new StringBuilder("ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: ").append(oSQLStat.errorMsg).toString();
						if(JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
						throw(new JPISException(oSQLStat.value,message));
					}
				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					message = new StringBuilder("ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock: ").append(Excep.errorMsg).toString();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeDefVolumePath_MT/NGOISDeleteCreatedVolBlock",message,false,null,Excep);

					/**
					 *  Summary : this is non-TTS error so log it and close the JTS connection
					 *		from where it was opened and throw JPISException
					 */

					if(JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw(new JPISException(JtsCode,message));
				}

				// re-throw volume block creation exception to caller.
				throw(ISExcep);
			}
			
			// This is the success path. Every failure path above closes its own connection before
			// throwing.
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();

		}
		catch(Exception e)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeDefVolumePath_MT/Exception",e.getMessage(),false,null,e);
			message = new StringBuilder("ChangeDefVolumePath_MT/Exception : ").append(e.getMessage()).toString();
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			throw(new JPISException(JtsCode,message));
		}
		catch(Error er)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ChangeDefVolumePath_MT/Error",er.getMessage(),false,null,er);
			message = new StringBuilder("ChangeDefVolumePath_MT/Error : ").append(er.getMessage()).toString();
			if(JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			throw(new JPISException(JtsCode,message));
        }
				
	}

/**
 * Replicates Volume to requested site. <br>
 *
 * @param JtsCon Variable of type JtsConnection containing socket connection handle.
 * @param JtsAddress String object containing Address of Transaction Server machine.
 * @param PortId Short variable containing port number of Transaction Server.
 * @param cabinetName String object containing a valid cabinet Name.
 * @param VolumeId Short object containing id of the Volume that is to be replicated.
 * @param ReplicaSite Short object containing replication site for volume.
 * @param UserId Integer variable containing LoginId of user.
 * @param LockBy Object of type JPDBInteger,it is Output parameter indicating volume
 * is replicating by some user.
 * @param ProcId Object of type JPDBShort,it is Output parameter indicating currently
 * replicating.
 * @see ISPack.ISUtil.JPISErrors
 */
public static void ReplicateVolume_MT(JtsConnection JtsCon,
                               String JtsAddress,
                               short PortId,
							   String cabinetName,
							   short   VolumeId,
							   short   ReplicaSite,
							   int   UserId,
							   JPDBInteger LockBy,
							   JPDBShort ProcId)throws JPISException
{
	// Replicates every volume block of the volume to ReplicaSite. Documents inside a block are
	// copied one by one; a failed document is logged and counted, not fatal. Any failure before
	// the document loop closes the log and any connection this method opened, then throws.
	Vector vDocIndex = new Vector();
	CSMSRqstr hRemoteSMS = null;
	CSMSRqstr hRemoteSMSSrc = null;

	Vector vVolBlocksList = null;
	Vector vSitesList = null;

	RandomAccessFile repLogFile = null;
	int DocumentsReplicated = 0;
	int DocumentsFailed = 0;
	JtsImgSrvr JtsIsrvr = null;
	// Set only when this method opened the connection itself. A connection passed in as JtsCon is
	// never closed here.
	boolean JtsCloseConFlag = false;
	// Stays false until the replication log file is open. Every log call is passed this flag
	// together with repLogFile.
	boolean RepLogFlag = false;

	String message = null;
	String ISEncoding = CImageServer.ISEncoding;

	String lHomeSiteAdd = null;
	String lHomePortId = null;

	int TotalDocumentsReplicated = 0;
	int TotalDocumentsFailed = 0;

    // When the ini gives no SMS address for a site, or the port text is not a valid short, the
    // address returned by the Transaction Server is used instead.
    boolean home_BError = false ;
    short  home_port    = 0     ;
    String tempstr_homeip   = "" ;
    String tempstr_homeport = "" ;

    boolean remote_BError = false ;
    short  remote_port    = 0     ;
    String tempstr_remoteip   = "" ;
    String tempstr_remoteport = "" ;

	try
	{
		if (((JtsCon == null) && (JtsAddress == null)) )
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			                       -6001                                               ,
								  "ReplicateVolume_MT",
								  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								  RepLogFlag,repLogFile) ;
			message = "ReplicateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);
		}

		//Transaction Server Port number should be i.e. 0-65535
		if (PortId < 0 || PortId > 65535)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT( 3,
			                        -6001 ,
									"ReplicateVolume_MT",
									"Invalid PortId specified for Transaction Server."                        ,
									RepLogFlag,repLogFile) ;
			message = "ReplicateVolume_MT: Invalid PortId : "+PortId+" specified for Transaction Server.";
			throw new JPISException(-6001,message);
		}
		if(cabinetName == null)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			                       -6001                ,
			                   	  "ReplicateVolume_MT",
								  "Invalid cabinet name specified.",
								  RepLogFlag,repLogFile) ;

			message = "ReplicateVolume_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
			throw new JPISException(-6001,message);
		}
		if (VolumeId <= 0)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			               -6001,
						   "ReplicateVolume_MT",
						   "Invalid VolumeId specified."              ,
						   RepLogFlag,repLogFile) ;

			message = "ReplicateVolume_MT : Invalid VolumeId : "+VolumeId+" specified.";
			throw new JPISException(-6001,message);
		}

		if (ReplicaSite <= 0)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			                 -6001,
							 "ReplicateVolume_MT",
							 "Invalid ReplicaSite specified.",
							 RepLogFlag,repLogFile ) ;

			message = "ReplicateVolume_MT : Invalid ReplicaSite : "+ReplicaSite+" specified.";
			throw new JPISException(-6001,message);
		}

		if(LockBy == null)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			   -6001,
			   "ReplicateVolume_MT",
			   "Invalid Output Parameter For LockBy:NULL specified.",
			   RepLogFlag,repLogFile ) ;

			message = "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
			throw new JPISException(-6001,message);
		}

		if(ProcId == null)
		{
			/* Error LOG */
			CPISGeneral.ErrorLog_MT(3,
			   -6001,
			   "ReplicateVolume_MT",
			   "Invalid Output Parameter For ProcId:NULL specified.",
			   RepLogFlag,repLogFile ) ;

			message = "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
			throw new JPISException(-6001,message);
		}

		// JNDI takes precedence. When IsJNDI is set, a JtsCon passed in is ignored and a new
		// connection is opened.
		if(CImageServer.IsJNDI)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
											CImageServer.ISJndiContextFactory,
											CImageServer.ISLookupBean,
											CImageServer.ISUrlPackagePrefix,
											CImageServer.ISPartitionName);
				JtsCloseConFlag = true;

			}
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();

				CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOConnectToServer",
								  JtsExcep.errorMsg,
								  RepLogFlag,repLogFile,JtsExcep);

				message = "ReplicateVolume_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else if(JtsCon == null)
		{
			try{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep){
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();

				CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOConnectToServer",
								  JtsExcep.errorMsg,
								  RepLogFlag,repLogFile,JtsExcep);

				message = "ReplicateVolume_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);

			}


		}else{
			// Wraps the caller's connection. JtsCloseConFlag stays false, so no path in this
			// method closes it.
			JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
		}

		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBInteger oNewVolBlockId = new JPDBInteger();
		JPDBInteger oDocsReplicated = new JPDBInteger();
		JPDBInteger oNoOfDocsToReplicate = new JPDBInteger();
		JPDBString oReplicatePath = new JPDBString();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBString oSiteName =  new JPDBString();
		JPDBString oVolBlockPath =  new JPDBString();
		JPDBInteger noOfBlocks = new JPDBInteger();
		JPDBInteger NoOfSitesFnd = new JPDBInteger();


		try{
			String LogPath = CImageServer.RepLog;
			// An empty RepLog path disables the replication log. Failing to open the file is only
			// logged, and replication goes on without a log.
			if (LogPath.length() > 0)
			{
				repLogFile = new RandomAccessFile(LogPath,"rw");
				RepLogFlag = true;
			}
		}catch(FileNotFoundException excep){
			String jMess = excep.getMessage();
			CPISGeneral.ErrorLog_MT(4,
							       -6012,
								   "ReplicateVolume_MT/Replication Log Initialization",
								   jMess,
								   RepLogFlag,repLogFile,excep);
		}catch(SecurityException excep){
			String jMess = excep.getMessage();
			CPISGeneral.ErrorLog_MT(4,
							       -6012,
								   "ReplicateVolume_MT/Replication Log Initialization",
								   jMess,
								   RepLogFlag,repLogFile,excep);
		}


		try{
			// Fills oHomeSite. The block-list call and the site lookup below both depend on it, so
			// this call must come first.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
				VolumeId,
				oHomeSite,
				oSiteName,
				oVolumeName,
				oVolBlockSize,
				oReplicateType,
				oVolBlockPath,
				oSQLStat);

			if(oSQLStat.value != 0){

				CPISGeneral.ErrorLog_MT(2,
								  oSQLStat.value,
								  "ReplicateVolume_MT/NGOISGetVolumeAttributes",
								  oSQLStat.errorMsg,
								  RepLogFlag,repLogFile) ;

				message = "ReplicateVolume_MT/NGOISGetVolumeAttributes: "+oSQLStat.errorMsg;

				// Every early failure closes the log and the owned connection before throwing. New
				// failure paths must do the same.
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(oSQLStat.value,message);
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			message = "ReplicateVolume_MT/NGOISGetVolumeAttributes: "+Excep.errorMsg;

			CPISGeneral.ErrorLog_MT(5,
							  JtsCode,
							  "ReplicateVolume_MT/NGOISGetVolumeAttributes",
							  Excep.errorMsg,
							  RepLogFlag,repLogFile,Excep);

			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode,message);

		}


		vVolBlocksList = new Vector();
		vSitesList = new Vector();

		try{
			// Fills noOfBlocks and vVolBlocksList, which drive the main loop. Zero blocks means
			// nothing is replicated and the method returns normally.
			JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName,
				VolumeId,oHomeSite.value,
				ReplicaSite,
				noOfBlocks,
				oSQLStat,
				vVolBlocksList);

			if(oSQLStat.value != 0){

				CPISGeneral.ErrorLog_MT(2,
							      oSQLStat.value,
								  "ReplicateVolume_MT/NGOISGetVolBlockListForReplication",
								  oSQLStat.errorMsg,
								  RepLogFlag,repLogFile) ;
				message = "ReplicateVolume_MT/NGOISGetVolBlockListForReplication: "+oSQLStat.errorMsg;
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(oSQLStat.value,message);
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			message = "ReplicateVolume_MT/NGOISGetVolBlockListForReplication: "+Excep.errorMsg;

            CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOISGetVolBlockListForReplication",
								  message,
								  RepLogFlag,repLogFile,Excep);
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			throw new JPISException(JtsCode,message);
        }
		String RepSiteAddress = null;
		try{
			JtsIsrvr.NGOISGetSitesList(cabinetName,NoOfSitesFnd,oSQLStat,vSitesList,1);
			if(oSQLStat.value != 0){

				CPISGeneral.ErrorLog_MT(2,
							      oSQLStat.value,
								  "ReplicateVolume_MT/NGOISGetSitesList",
								  oSQLStat.errorMsg,
								  RepLogFlag,repLogFile) ;
				message = "ReplicateVolume_MT/NGOISGetSitesList: "+oSQLStat.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException(oSQLStat.value,message);
			}
			// for storing the site address of the replicate volume.
			JPDBISAddress SitesInfo = null;
			// Walks NoOfSitesFnd.value entries, not vSitesList.size(). If no entry matches
			// ReplicaSite, RepSiteAddress stays null; it is only used in log text.
			for(int count = 0;count<NoOfSitesFnd.value;count++)
			{
				SitesInfo = (JPDBISAddress)vSitesList.elementAt(count);
				if(SitesInfo.m_nId == ReplicaSite ){
					RepSiteAddress = new String(SitesInfo.m_strAddress);
				}

				// If the home site is not in the list, lHomeSiteAdd stays null. The home SMS then
				// needs an ini address, because the fallback connect trims lHomeSiteAdd.
				if(SitesInfo.m_nId == oHomeSite.value){
					lHomeSiteAdd = SitesInfo.m_strAddress;
					lHomePortId  = SitesInfo.m_strPort;
				}
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			message = "ReplicateVolume_MT/NGOISGetSitesList: "+Excep.errorMsg;

			CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOISGetSitesList",
								  message,
								  RepLogFlag,
								  repLogFile,Excep);

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			throw new JPISException(JtsCode,message);
	   }

	   if(RepLogFlag)
	   {
			GregorianCalendar rightNow = new GregorianCalendar();
			// HH is the 24-hour clock but "a" still adds the marker, so 2 pm prints as "14:05:09
			// PM".
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.ReplicationLog_MT("******************************************************************************************",repLogFile);
			CPISGeneral.ReplicationLog_MT("Replication started on Cabinet: "+cabinetName+" at "+dateString+" for Volume "+VolumeId+" on Site "+ReplicaSite+" ("+RepSiteAddress+")",repLogFile);
			CPISGeneral.ReplicationLog_MT("Volume's Home Site is "+lHomeSiteAdd,repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
	   }

		JPDBFragment VolBlockInfo = null;
		// Passed unchanged to ISCreateRemoteVolBlock_MT.
		String Version = "4.0";
		JPDBShort CreateVolBlock = new JPDBShort();
		// replication of documents starts here

		for(int k =0; k < noOfBlocks.value;k++)
		{
			VolBlockInfo = (JPDBFragment)vVolBlocksList.elementAt(k);

			try{
				// Besides the document indexes in vDocIndex, this call refills the volume
				// attributes, the replica path, address and port, and CreateVolBlock.
				// CreateVolBlock is 1 when a new block was created for the replica site.
				JtsIsrvr.NGOISReplicateVolBlock(cabinetName,
					VolumeId,
					VolBlockInfo.m_nId,
					ReplicaSite,
					UserId,
					(short)1,
					oVolumeName,
					oVolBlockSize,
					oReplicateType,
					oNewVolBlockId,
					oDocsReplicated,
					oNoOfDocsToReplicate,
					oReplicatePath,
					oRepSiteAdd,
					oRepPortId,
					oHomeSite,
					oSQLStat,
					vDocIndex,
					LockBy,ProcId,CreateVolBlock);
				if(oSQLStat.value != 0){

					CPISGeneral.ErrorLog_MT(2,
								      oSQLStat.value,
									  "ReplicateVolume_MT/NGOISReplicateVolBlock",
									  oSQLStat.errorMsg,
									  RepLogFlag,repLogFile) ;
					message = "ReplicateVolume_MT/NGOISReplicateVolBlock: "+oSQLStat.errorMsg;
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message = "ReplicateVolume_MT/NGOISReplicateVolBlock: "+Excep.errorMsg;

				CPISGeneral.ErrorLog_MT(5,
								  JtsCode,
								  "ReplicateVolume_MT/NGOISReplicateVolBlock",
								  message,
								  RepLogFlag,repLogFile,Excep);

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

		        CPISGeneral.CloseReplicationLog_MT(repLogFile);
				throw new JPISException(JtsCode,message);

       		}

			CPISGeneral.ReplicationLog_MT("VolBlock "+VolBlockInfo.m_nId+" replication started to Label: "+oReplicatePath.value,repLogFile);
			// The reported document count must match the vector. On a mismatch, a newly created
			// block is deleted before -6002 is thrown, so no empty block is left registered.
			if(oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				message = "ReplicateVolume_MT/NGOISReplicateVolBlock: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5,
				                       -6002,
									  "ReplicateVolume_MT/NGOISReplicateVolBlock",
									  message,
									  RepLogFlag,repLogFile) ;
				if(CreateVolBlock.value == 1)
				{
					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);

						if(oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2,
												  oSQLStat.value,
												  "ReplicateVolume_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed",
												  oSQLStat.errorMsg,
												  RepLogFlag,repLogFile);

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException(-6002,
											"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :"
											+oSQLStat.errorMsg+" ["+"Invalid Vector returned by Transaction Server"+"]");
						}
					}
					catch(JtsException ISExcep)
					{
						int JtsCode = ISExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
										   JtsCode,
										  "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error",
										     ISExcep.errorMsg,
										  RepLogFlag,repLogFile,ISExcep);

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);

						throw new JPISException(-6002,
						"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" +ISExcep.errorMsg+" ["+"Invalid Vector returned by Transaction Server"+"]");
					}
				}
				CPISGeneral.CloseReplicationLog_MT(repLogFile);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6002,message);
			}

			// Read again for each block. An empty string means the ini has no entry for that site.
			tempstr_remoteip   = CImageServer. readIniForSMS ( "SMSIp" ,(int)ReplicaSite,cabinetName ) ;
			tempstr_remoteport = CImageServer. readIniForSMS ( "SMSPort" ,(int)ReplicaSite,cabinetName ) ;
			tempstr_homeip     = CImageServer. readIniForSMS ( "SMSIp" ,(int)(oHomeSite.value),cabinetName ) ;
			tempstr_homeport   = CImageServer. readIniForSMS ( "SMSPort" ,(int)(oHomeSite.value),cabinetName ) ;

			try
			{
				remote_port = Short.parseShort(tempstr_remoteport);
			}
			catch (NumberFormatException e)
			{
				remote_BError  = true ;
			}

			try
			{
				home_port = Short.parseShort(tempstr_homeport);
			}
			catch (NumberFormatException e)
			{
				home_BError  = true   ;
			}

			// Storage at the replica site is created only for a newly created block. If that
			// fails, the block record is deleted and the creation error is rethrown unchanged.
			if(CreateVolBlock.value == 1)
			{
				JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
				oRepBlockRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
				oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;
				try
				{
                    // use the SMS address from the ini when it is configured
                    if ( ( ! tempstr_remoteip.equalsIgnoreCase("") )     &&
                         ( ! tempstr_remoteport.equalsIgnoreCase("") )   &&
                         ( ! remote_BError )                           )
                    {
                        CPISGeneral.ErrorLog(6 ,
                                             0,
                                            "RegisterConnection",
                                    "Connecting to SMS using IP:"+tempstr_remoteip+
                                    ": Port :"+remote_port+":");

                        CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId, ReplicaSite,oRepBlockRecInfo,
                                                            tempstr_remoteip,remote_port,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
                    }
                    else
                    {
					    CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId, ReplicaSite,oRepBlockRecInfo,oRepSiteAdd.value,oRepPortId.value,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
					}
				}
				catch(JPISException ISExcep)
				{

					CPISGeneral.ErrorLog_MT(1,
								      ISExcep.m_nError,
									  "ReplicateVolume_MT/ISCreateRemoteVolBlock_MT",
									  ISExcep.m_strMsg,
									  RepLogFlag,repLogFile,ISExcep) ;
					CPISGeneral.ReplicationLog_MT("Error in creating Volume Block. "+ISExcep.m_strMsg,repLogFile);

					try
					{
						JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);

						if(oSQLStat.value != 0)
						{
							CPISGeneral.ErrorLog_MT(2,
												  oSQLStat.value,
												  "ReplicateVolume_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed",
												  oSQLStat.errorMsg,
												  RepLogFlag,repLogFile);

							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							// Keeps the creation error code but reports both the delete failure
							// and the original message.
							throw new JPISException(ISExcep.m_nError,
											"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :"
											+oSQLStat.errorMsg+" ["+ISExcep.m_strMsg+"]");
						}
					}
					catch(JtsException JTSExcep)
					{
						int JtsCode = JTSExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,
										   JtsCode,
										  "ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error",
										     JTSExcep.errorMsg,
										  RepLogFlag,repLogFile,JTSExcep);

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
                        CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException(ISExcep.m_nError,
						"ReplicateVolume_MT->SQLDeleteCreateVolBlock Fatal Error :" +JTSExcep.errorMsg+" ["+ISExcep.m_strMsg+"]");
					}
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw ISExcep;
				}
			}

			// Snapshot of the indexes in an array. It has the same length as vDocIndex, which
			// bounds the loop below.
			JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
			vDocIndex.copyInto(arrDocIndex);

			try
			{
				// Destination SMS at the replica site. It is opened before the home (source) SMS,
				// so a home failure must disconnect it.
				hRemoteSMS = new CSMSRqstr();

                // use the SMS address from the ini when it is configured
                if ( ( ! tempstr_remoteip.equalsIgnoreCase("") )     &&
                     ( ! tempstr_remoteport.equalsIgnoreCase("") )   &&
                     ( ! remote_BError )                           )
                {
                    CPISGeneral.ErrorLog(6 ,
                                         0,
                                        "RegisterConnection",
                                "Connecting to SMS using IP:"+tempstr_remoteip+
                                ": Port :"+remote_port+":");

                    CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS,
														   tempstr_remoteip ,
															remote_port,
															RepLogFlag,repLogFile );
                }
                else
				{
				    CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMS, oRepSiteAdd.value.trim(),
															oRepPortId.value, RepLogFlag,repLogFile );
				}
			}catch(JPISException e){
							CPISGeneral.ErrorLog_MT(1,e.m_nError,
							"ReplicateVolume_MT/ISConnectToRemoteSMS_MT",
							e.m_strMsg,
							RepLogFlag,repLogFile,e);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.ReplicationLog_MT("Error in connecting to SMS. "+e.m_strMsg,repLogFile);
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw e;
			}

            // connect to the SMS of the volume's home site
            try
			{
				// Source SMS at the volume's home site, where the documents are read from.
				hRemoteSMSSrc = new CSMSRqstr();
                if ( ( ! tempstr_homeip.equalsIgnoreCase("") )     &&
                     ( ! tempstr_homeport.equalsIgnoreCase("") )   &&
                     ( ! home_BError )                           )
                {
                    CPISGeneral.ErrorLog(6 ,
                                         0,
                                        "RegisterConnection",
                                "Connecting to SMS using IP:"+tempstr_homeip+
                                ": Port :"+home_port+":");

                    CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc,
														   tempstr_homeip  ,
															home_port  ,
															RepLogFlag,repLogFile );
                }
				else
				{
					CPISIOInterface.ISConnectToRemoteSMS_MT( hRemoteSMSSrc,
														lHomeSiteAdd.trim(),
														Short.parseShort(lHomePortId.trim())
														, RepLogFlag,repLogFile );
				}
			}catch(JPISException e){
							CPISGeneral.ErrorLog_MT(1,e.m_nError,
							"ReplicateVolume_MT/ISConnectToRemoteSMS_MT",
							e.m_strMsg,
							RepLogFlag,repLogFile,e);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.ReplicationLog_MT("Error in connecting to SMS. "+e.m_strMsg,repLogFile);
							// The destination SMS is already connected at this point, so it is
							// released before rethrowing.
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile );
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw e;
			}

			for(int i=0; i<vDocIndex.size(); i++)
			{
				JPISIsIndex oIsIndex = new JPISIsIndex();
				// A fresh output object for each document, so a previous document's site name is
				// never carried over.
				oSiteName =  new JPDBString();
				oIsIndex.m_sVolumeId = VolumeId;
				oIsIndex.m_nDocIndex = arrDocIndex[i].value;

				try{
					// Source SMS first, destination SMS second; the null/0 arguments mean these
					// open handles are used instead of new addresses.
					CPISDocumentTxn.ReplicateDocument_MT(hRemoteSMSSrc,null,(short)0,null,(short)0,
														 JtsIsrvr,hRemoteSMS,null,(short)0,cabinetName,oIsIndex,ReplicaSite,
														 UserId,RepLogFlag,repLogFile,oSiteName,LockBy,ProcId);
					CPISGeneral.ReplicationLog_MT("Document Index: "+oIsIndex.m_nDocIndex+" Replicated successfully.",repLogFile);
					DocumentsReplicated++;
				}catch(JPISException Excep){
						CPISGeneral.ErrorLog_MT(3,
											   Excep.m_nError,
											  "ReplicateVolume_MT/ReplicateDocument_MT",
											   Excep.m_strMsg,
											   RepLogFlag,repLogFile,Excep);
						DocumentsFailed++;
						CPISGeneral.ReplicationLog_MT("Error in Replicating document Index: "+oIsIndex.m_nDocIndex+". ["+Excep.m_strMsg+" ]",repLogFile);
						CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				}
			}

			// Both SMS connections are opened and closed once per block.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile );
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMSSrc,RepLogFlag,repLogFile );

			CPISGeneral.ReplicationLog_MT("VolBlock "+VolBlockInfo.m_nId+" replication complete.",repLogFile);
			CPISGeneral.ReplicationLog_MT("Number of Documents Replicated in this Volume Block :"+DocumentsReplicated,repLogFile);
			CPISGeneral.ReplicationLog_MT("Number of Documents Failed in this Volume Block :"+DocumentsFailed,repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);
			CPISGeneral.ReplicationLog_MT(" ",repLogFile);

			// Per-block counts are added to the run totals, then reset. Blocks with 3 good and 1
			// failed, then 5 good and 0 failed, give totals of 8 and 1.
			TotalDocumentsReplicated += DocumentsReplicated;
			TotalDocumentsFailed += DocumentsFailed;
			DocumentsReplicated = 0;
			DocumentsFailed = 0;
		}

		if(RepLogFlag)
		{
			GregorianCalendar rightNow = new GregorianCalendar();
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());

			CPISGeneral.ReplicationLog_MT("Replication completed at "+dateString,repLogFile);
			CPISGeneral.ReplicationLog_MT("Total Number of Documents Replicated in this Replication activity :"+TotalDocumentsReplicated,repLogFile);
			CPISGeneral.ReplicationLog_MT("Total Number of Documents Failed in this Replication activity :"+TotalDocumentsFailed,repLogFile);
			CPISGeneral.ReplicationLog_MT("******************************************************************************************",repLogFile);
			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.ReplicationLog_MT("",repLogFile);
			CPISGeneral.CloseReplicationLog_MT(repLogFile);
			// The log is closed here, so the flag is cleared to stop further writes to it.
			RepLogFlag = false;
		}
		// Any failed document makes the whole call fail with -6000, even though the other
		// documents stay replicated.
		if(TotalDocumentsFailed > 0)
		{
			throw new JPISException(-6000,"Not all Documnts Replicated. Please check Jerr.log for more details.");
		}
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		return;

	}
	catch(Exception e)
	{
	   int JtsCode = -1000;
	   // Logged without the replication log, which may already be closed.
	   CPISGeneral.ErrorLog_MT(-1000,
			                   JtsCode,
			                "ReplicateVolume_MT/Exception",
							  e.getMessage(),
							  false,null,
							  e);
		message = "ReplicateVolume_MT/Exception : " + e.getMessage();
		// JtsCloseConFlag is only true after JtsIsrvr was created, so the close cannot run on
		// null.
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}
	catch(Error er)
	{
		int JtsCode = -1000;
	   CPISGeneral.ErrorLog_MT(-1000,
			                   JtsCode,
			                "ReplicateVolume_MT/Error",
							  er.getMessage(),
							  false,null,
							  er);
		message = "ReplicateVolume_MT/Error : " + er.getMessage();
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}
}




	/**
	* Used to Replicate a Volume Block of the Volume to a replica site.
	* @param JtsCon Connection to the Transaction Server.
	* @param JtsAddress Address of the Transaction Server, used when no connection is given.
	* @param PortId Port Id.
	* @param cabinetName Name of the cabinet.
	* @param VolumeId Id of the volume which has to be replicated.
	* @param ReplicaSite Id of the site where it has to be replicated.
	* @param VolBlockId Volume Block to be replicated
	* @param UserId User performing the replication.
	* @param LockBy Output parameter for the locking user.
	* @param ProcId Output parameter for the process id.
	*/
    public static void ReplicateVolumeBlock_MT(JtsConnection JtsCon,String JtsAddress, short PortId,String cabinetName, short VolumeId, short ReplicaSite,int VolBlockId,int UserId,JPDBInteger LockBy,JPDBShort ProcId) throws JPISException
	{
			CSMSRqstr hRemoteSMS = null;
			CSMSRqstr hRemoteSMSSrc = null;
			RandomAccessFile repLogFile = null;
			Vector vSitesList = null;
			Vector vDocIndex = new Vector();
			JPDBShort CreateVolBlock = new JPDBShort();
			JtsImgSrvr JtsIsrvr = null;
			boolean JtsCloseConFlag=false;
			boolean RepLogFlag=false;
			String message = null;
			String ISEncoding = CImageServer.ISEncoding;
			String lHomeSiteAdd = null;
			String lHomePortId = null;
			int DocumentsReplicated = 0;
			int DocumentsFailed = 0;
			boolean home_BError=false;
			short home_port=0;
			String tempstr_homeip="";
			String tempstr_homeport="";
			boolean remote_BError=false;
			short remote_port=0;
      	    String tempstr_remoteip = "";
			String tempstr_remoteport = "";
			try
			{
				if((JtsCon == null) && (JtsAddress == null) )
				{
					// The replication log is not opened yet, so validation errors reach only the
					// error log.
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", RepLogFlag , repLogFile) ;
					message =  "ReplicateVolumeBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException (-6001, message );
				}
				// PortId is a short, so only negative values can fail here.
				if( PortId < 0 || PortId > 65535 )
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid PortId specified for Transaction Server.", RepLogFlag , repLogFile) ;
					message =  "ReplicateVolumeBlock_MT: Invalid PortId : " + PortId + " specified for Transaction Server." ;
					throw new  JPISException( -6001, message );
				}
					
				if(cabinetName == null)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid cabinet name specified.", RepLogFlag , repLogFile) ;					
					message =  "ReplicateVolumeBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
					throw new JPISException( -6001, message);
				}
				if( VolumeId <= 0)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid VolumeId specified.", RepLogFlag , repLogFile) ;					
					message =  "ReplicateVolumeBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
					throw new JPISException( -6001, message);
				}
				if( ReplicaSite <= 0 )
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid ReplicaSite specified.", RepLogFlag , repLogFile) ;										
					message =  "ReplicateVolumeBlock_MT : Invalid ReplicaSite : "+ReplicaSite+" specified.";
					throw new JPISException( -6001, message );
				}
			
		        if( VolBlockId < 0 )
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Volume BlockId specified.", RepLogFlag , repLogFile) ;										
					message =  "ReplicateVolumeBlock_MT : Invalid Volume BlockId : "+VolBlockId+" specified.";
					throw new JPISException( -6001, message );
				}
				if(LockBy == null)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Output Parameter For LockBy:NULL specified.", RepLogFlag , repLogFile) ;										
					message =  "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
					throw new JPISException( -6001, message );


				}
				if(ProcId == null)
				{
					CPISGeneral.ErrorLog_MT ( 3 , -6001, "ReplicateVolumeBlock_MT","Invalid Output Parameter For ProcId:NULL specified.", RepLogFlag , repLogFile) ;										
					message =  "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
					throw new JPISException( -6001, message );

				}
				// In JNDI mode JtsCon, JtsAddress and PortId are ignored; the connection always
				// comes from the configured provider settings.
				if(CImageServer.IsJNDI)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
						// JtsCloseConFlag is set only when this method opened the connection. A
						// connection supplied by the caller is wrapped but never closed here.
						JtsCloseConFlag = true;
					}
					catch( JtsException JtsExcep )
					{	
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateVolumeBlock_MT/NGOConnectToServer",JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
						//Exception thrown to the client.
						message = "ReplicateVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
						throw new JPISException( JtsCode, message );
					}
				}
				else
				{
					if(JtsCon == null)
					{
						try
						{
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
							JtsCloseConFlag = true;
						}
						catch( JtsException JtsExcep )
						{	
							JtsIsrvr = null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT( 5, JtsCode, "ReplicateVolumeBlock_MT/NGOConnectToServer",JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);
							//Exception thrown to the client.
							message = "ReplicateVolumeBlock_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
							throw new JPISException( JtsCode, message );
						}
					}
					else
						JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}
				JPDBInteger oSQLStat = new JPDBInteger();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar  oReplicateType = new JPDBChar();
				JPDBInteger oNewVolBlockId = new JPDBInteger();
				JPDBInteger oDocsReplicated = new JPDBInteger();
				JPDBInteger oNoOfDocsToReplicate = new JPDBInteger();
				JPDBString oReplicatePath = new JPDBString();
				JPDBString oRepSiteAdd = new JPDBString();
				JPDBShort oRepPortId = new JPDBShort();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oSiteName = new JPDBString();
				JPDBString oSiteUserName = new JPDBString();
				JPDBInteger oSiteUserId = new JPDBInteger();
				JPDBInteger NoOfSitesFnd = new JPDBInteger();

				// An empty RepLog path means no replication log. If opening the file fails, this
				// is logged and replication continues with RepLogFlag false.
				try
				{
					String LogPath = CImageServer.RepLog;
					if(LogPath.length() > 0)
					{
						repLogFile =   new RandomAccessFile(LogPath,"rw");
						RepLogFlag = true;
					}
				}
				catch(FileNotFoundException excep)
				{
					String jMess = excep.getMessage();
					CPISGeneral.ErrorLog_MT( 4 , -6012,"ReplicateVolumeBlock_MT/Replication Log Initialization" , jMess,RepLogFlag , repLogFile , excep);
				}
				catch(SecurityException excep)
				{
					String jMess = excep.getMessage();
					CPISGeneral.ErrorLog_MT( 4 , -6012,"ReplicateVolumeBlock_MT/Replication Log Initialization" , jMess,RepLogFlag , repLogFile , excep);
				}
				JPDBFragment VolBlockInfo = new JPDBFragment();
				// This version string is passed when the remote volume block is created.
				String Version = "4.0";
				// VolBlockInfo only carries the requested block id into the server call and the
				// log lines.
				VolBlockInfo.m_nId = VolBlockId;
				try
				{
					// Fills the volume details, the replica address and port, the home site, the
					// document index vector and LockBy/ProcId. CreateVolBlock.value == 1 means a
					// new volume block was registered for the replica, and every failure before
					// the document loop must then undo it with NGOISDeleteCreatedVolBlock.
					JtsIsrvr.NGOISReplicateVolBlock(cabinetName,VolumeId,VolBlockInfo.m_nId,ReplicaSite,UserId,(short)1,oVolumeName,oVolBlockSize,oReplicateType,oNewVolBlockId,oDocsReplicated,oNoOfDocsToReplicate,oReplicatePath,oRepSiteAdd,oRepPortId,oHomeSite,oSQLStat,vDocIndex,LockBy,ProcId,CreateVolBlock);
					if(oSQLStat.value !=0)
					{			
						// Each early exit closes a connection opened here and the replication log
						// before throwing, because no shared cleanup runs on these paths.
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
						//Exception thrown to the client.
						message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: " + oSQLStat.errorMsg;
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new JPISException( oSQLStat.value, message );	
					}
				}
				catch(JtsException Excep)
				{			
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					int JtsCode = Excep.getErrorCode();
					message = "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: " +Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock" , message, RepLogFlag , repLogFile,Excep);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( JtsCode, message );	
				}
				// The server's document count must match the vector it returned; on a mismatch the
				// newly created block is removed and -6002 is thrown.
				if(oNoOfDocsToReplicate.value != vDocIndex.size())
				{
					message="ReplicateVolumeBlock_MT/NGOISReplicateVolBlock: Invalid Vector returned by Transaction Server";
					CPISGeneral.ErrorLog_MT(5 , -6002, "ReplicateVolumeBlock_MT/NGOISReplicateVolBlock" , message, RepLogFlag , repLogFile);
					if(CreateVolBlock.value == 1)
					{
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
								message = "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat.errorMsg + " [Invalid Vector returned by Transaction Server" +"]";
					
								//Exception thrown to the client.
								if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( -6002 , message );	
							}
						}
						catch(JtsException Excep)
						{
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , Excep.errorMsg, RepLogFlag , repLogFile,Excep);
							message = "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + Excep .errorMsg + " [Invalid Vector returned by Transaction Server" + "]";
							//Exception thrown to the client.
							if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( -6002 , message );
						}
					}
					if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( -6002 , message );
				}
				
				vSitesList = new Vector();
				String RepSiteAddress = null;
				try
				{
					JtsIsrvr.NGOISGetSitesList(cabinetName,NoOfSitesFnd,oSQLStat,vSitesList,1);
					if(oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2 , oSQLStat.value,"ReplicateVolumeBlock_MT/NGOISGetSitesList" , oSQLStat.errorMsg,RepLogFlag , repLogFile);
						//Exception thrown to the client.
						message = "ReplicateVolumeBlock_MT/NGOISGetSitesList: "+ oSQLStat.errorMsg;							
						if(CreateVolBlock.value == 1)
						{
							try
							{
								// A separate status object keeps oSQLStat holding the sites-list
								// error, so the thrown code is the original failure and the delete
								// error is only added to the message.
								JPDBInteger oSQLStat1 = new JPDBInteger();
								JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat1);
								if(oSQLStat1.value != 0)
								{
									CPISGeneral.ErrorLog_MT(2 , oSQLStat1.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat1.errorMsg, RepLogFlag , repLogFile);
									
									if(JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
									CPISGeneral.CloseReplicationLog_MT(repLogFile);
									// Throws the sites-list status code, not the delete code, with
									// both messages joined as "delete error [sites-list error]".
									throw new JPISException( oSQLStat.value, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat1.errorMsg + " ["+oSQLStat.errorMsg + "]");
								
								}
							}
							catch(JtsException Excep)
							{
								int JtsCode = Excep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , Excep.errorMsg, RepLogFlag , repLogFile,Excep);
								
								//Exception thrown to the client.
								if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( oSQLStat.value, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + Excep .errorMsg + " ["+oSQLStat.value + "]");
							
							}
						}
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw new  JPISException( oSQLStat.value, message );	
					}
					JPDBISAddress SitesInfo = null;
					// Reads NoOfSitesFnd.value entries, so the vector must hold at least that
					// many. If the replica or home site is not listed, RepSiteAddress or
					// lHomeSiteAdd stays null.
					for( int i =0 ;i < NoOfSitesFnd.value ; i++)
					{
						SitesInfo = (JPDBISAddress) vSitesList.elementAt(i);
						if(SitesInfo.m_nId == ReplicaSite)
						{
							RepSiteAddress = new String(SitesInfo.m_strAddress);
						}
						if(SitesInfo.m_nId == oHomeSite.value)
						{
							lHomeSiteAdd = new String(SitesInfo.m_strAddress);
							lHomePortId = new String(SitesInfo.m_strPort);
						}
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode = Excep.getErrorCode();
					message = "ReplicateVolumeBlock_MT/NGOISGetSitesList: "+Excep.errorMsg;	
					CPISGeneral.ErrorLog_MT(5 , JtsCode,"ReplicateVolumeBlock_MT/NGOISGetSitesList" , message ,RepLogFlag , repLogFile,Excep);
					if(CreateVolBlock.value == 1)
					{
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
								message = "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat.errorMsg + " ["+Excep.errorMsg + "]";
								//Exception thrown to the client.
								if(JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( JtsCode,message);
								
							}
						}
						catch(JtsException ISExcep)
						{
							int JtsCode2 = ISExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode2, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , ISExcep.errorMsg, RepLogFlag , repLogFile,ISExcep);
							//Exception thrown to the client.
								if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( JtsCode,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + ISExcep.errorMsg+ " ["+Excep.errorMsg + "]");
						}
					}
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw new JPISException( JtsCode, message );	
				}
			
				// The start header is written only when the log file is open.
				if(RepLogFlag)
				{
					GregorianCalendar rightNow = new GregorianCalendar();
					// HH gives a 24-hour hour and "a" still appends the AM/PM marker, for example
					// "14:05:09 PM".
					SimpleDateFormat fmt = new SimpleDateFormat( "dd/MMM/yyyy HH:mm:ss a" );
					String dateString = fmt.format( rightNow.getTime() );
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT("Replication started on Cabinet: " + cabinetName + " at " + dateString +  " for Volume " + VolumeId + " on Site " + ReplicaSite + " (" + RepSiteAddress + ")",repLogFile);
					CPISGeneral.ReplicationLog_MT("Volume's Home Site is " + lHomeSiteAdd,repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT(" ",repLogFile);
					CPISGeneral.ReplicationLog_MT("VolBlock " + VolBlockInfo.m_nId + " replication started to Label: " + oReplicatePath.value,repLogFile);
					CPISGeneral.ReplicationLog_MT("No of documents to be replicated in this Volume Block: " +  oNoOfDocsToReplicate.value,repLogFile);
				}
            	// Per-site SMS addresses from the ini settings take precedence over the addresses
            	// the Transaction Server returned. A blank IP or port, or a port that
            	// Short.parseShort rejects, falls back to the server values. For example, "40000"
            	// is above 32767, so it fails to parse and sets the error flag.
            	tempstr_remoteip = CImageServer.readIniForSMS("SMSIp",ReplicaSite, cabinetName);
            	tempstr_remoteport = CImageServer.readIniForSMS("SMSPort",ReplicaSite, cabinetName);
            	tempstr_homeip = CImageServer.readIniForSMS("SMSIp",oHomeSite.value, cabinetName);
            	tempstr_homeport = CImageServer.readIniForSMS("SMSPort",oHomeSite.value, cabinetName);
            	try{remote_port =Short.parseShort(tempstr_remoteport);}
       			catch(NumberFormatException e){remote_BError = true;}
       			try{home_port =Short.parseShort(tempstr_homeport);}
       			catch(NumberFormatException e){home_BError = true;}
				// The physical volume block is created on the replica's SMS only when the server
				// created a new block record. If that fails, the record is deleted and the
				// original JPISException is rethrown unchanged.
				if(CreateVolBlock.value == 1)
				{
					JPISRecoverVolBlock oRepBlockRecInfo = new JPISRecoverVolBlock();
					oRepBlockRecInfo.m_sHomeSite= oHomeSite.value;
					oRepBlockRecInfo.m_strDefVolumePath = oReplicatePath.value;
					oRepBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oRepBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oRepBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oRepBlockRecInfo.m_strVolBlockPath = oReplicatePath.value;
					try
					{
						if(tempstr_remoteip.equalsIgnoreCase("") || tempstr_remoteport.equalsIgnoreCase("") || remote_BError)
							CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId ,ReplicaSite,oRepBlockRecInfo, oRepSiteAdd.value,oRepPortId.value,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
						else
          				{
            				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_remoteip+": Port :"+remote_port+":");					
            				CPISIOInterface.ISCreateRemoteVolBlock_MT(VolumeId ,ReplicaSite,oRepBlockRecInfo,tempstr_remoteip,remote_port,oNewVolBlockId.value,Version,RepLogFlag,repLogFile);
            			}
					}
					catch(JPISException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError,"ReplicateVolumeBlock_MT/ISCreateRemoteVolBlock_MT" , ISExcep.m_strMsg,RepLogFlag , repLogFile,ISExcep);
						CPISGeneral.ReplicationLog_MT("Error in Creating Volume Block. " + ISExcep.m_strMsg,repLogFile);
						try
						{
							JtsIsrvr.NGOISDeleteCreatedVolBlock(cabinetName,VolumeId,ReplicaSite,0,oSQLStat);
							if(oSQLStat.value != 0)
							{
								CPISGeneral.ErrorLog_MT(2 , oSQLStat.value, "ReplicateVolumeBlock_MT -> Fatal Error : SQLDeleteCreatedVolBlock failed" , oSQLStat.errorMsg, RepLogFlag , repLogFile);
								//Exception thrown to the client.
								if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								CPISGeneral.CloseReplicationLog_MT(repLogFile);
								throw new JPISException( ISExcep.m_nError , "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + oSQLStat.errorMsg + " ["+ISExcep.m_strMsg + "]");
							}
						}
						catch(JtsException Excep)
						{
							int JtsCode = Excep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5 , JtsCode, "ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error" , Excep.errorMsg, RepLogFlag , repLogFile,Excep);
							//Exception thrown to the client.
							if(JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
							CPISGeneral.CloseReplicationLog_MT(repLogFile);
							throw new JPISException( ISExcep.m_nError,"ReplicateVolumeBlock_MT->SQLDeleteCreateVolBlock Fatal Error :" + Excep .errorMsg + " ["+ISExcep.m_strMsg + "]");
							
						}
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						CPISGeneral.CloseReplicationLog_MT(repLogFile);
						throw ISExcep;
						
					}
				}
				
				// Copies the document indexes into an array; each element is expected to be a
				// JPDBInteger.
				JPDBInteger[] arrDocIndex = new JPDBInteger[vDocIndex.size()];
				vDocIndex.copyInto(arrDocIndex);

	//Connection establishing for remote SMS
				try
				{
					// Connects to the SMS of the replica site, the target of each copy.
					hRemoteSMS = new  CSMSRqstr(); 
			
				
					if(tempstr_remoteip.equalsIgnoreCase("") || tempstr_remoteport.equalsIgnoreCase("") || remote_BError)
						CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,oRepSiteAdd.value.trim(),oRepPortId.value,RepLogFlag,repLogFile);
						else
          				{
            				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_remoteip+": Port :"+remote_port+":");					
            				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,tempstr_remoteip,remote_port,RepLogFlag,repLogFile);
            			}

			
				}

				catch(JPISException e)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT(1 , e.m_nError,"ReplicateVolumeBlock_MT/ISConnectToRemoteSMS_MT" , e.m_strMsg, RepLogFlag , repLogFile,e);
					CPISGeneral.ReplicationLog_MT("Error in Connecting to SMS. " + e.m_strMsg,repLogFile);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw e;
				
				}
				// Connects to the SMS of the volume's home site, the source of each copy. If this
				// fails, the replica connection opened above is disconnected first.
				try
				{
					hRemoteSMSSrc = new  CSMSRqstr();
          	
					if(tempstr_homeip.equalsIgnoreCase("") || tempstr_homeport.equalsIgnoreCase("") || home_BError)
          				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMSSrc,lHomeSiteAdd.trim() ,Short.parseShort(lHomePortId.trim()),RepLogFlag,repLogFile);
          			else
          			{
          				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr_homeip+": Port :"+home_port+":");						  		
          				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMSSrc,tempstr_homeip,home_port,RepLogFlag,repLogFile);
          			}
          		}
				catch(JPISException e)
				{
					CPISGeneral.ErrorLog_MT(1 , e.m_nError,"ReplicateVolumeBlock_MT/ISConnectToRemoteSMS_MT" , e.m_strMsg, RepLogFlag , repLogFile,e);
					CPISGeneral.ReplicationLog_MT("Error in Connecting to SMS. " + e.m_strMsg,repLogFile);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					throw e;
				}
			
				// Iterates the whole vector, which matches oNoOfDocsToReplicate after the check
				// above.
				for(int i=0; i < vDocIndex.size();i++)
				{
				    
					JPISIsIndex oIsIndex = new JPISIsIndex();
					// A fresh output holder per document keeps one document's site name from
					// carrying over to the next.
					oSiteName = new JPDBString();
					oIsIndex.m_sVolumeId= VolumeId;
					oIsIndex.m_nDocIndex= arrDocIndex[i].value;
					try
					{
						// Both SMS handles and the server connection are reused for every
						// document, so the address and port arguments are passed as null and 0.
						CPISDocumentTxn.ReplicateDocument_MT(hRemoteSMSSrc,null,(short)0,null,(short)0,JtsIsrvr,hRemoteSMS,null,(short)0,cabinetName,oIsIndex,ReplicaSite,UserId,RepLogFlag,repLogFile,oSiteName,LockBy,ProcId);
						CPISGeneral.ReplicationLog_MT("Document Index: " + oIsIndex.m_nDocIndex + " Replicated successfully.",repLogFile);
						DocumentsReplicated++;
					}
					catch( JPISException Excep)
					{
					
						CPISGeneral.ErrorLog_MT(3 , Excep.m_nError, "ReplicateVolumeBlock_MT/ReplicateDocument_MT" , Excep.m_strMsg, RepLogFlag , repLogFile,Excep);
						DocumentsFailed++;
						CPISGeneral.ReplicationLog_MT("Error in Replicating document Index: " + oIsIndex.m_nDocIndex + ". [" +  Excep.m_strMsg + "] ",repLogFile);
						CPISGeneral.ReplicationLog_MT(" ",repLogFile);
						continue;
					}
				}

				// Both SMS links are released before the summary is written. The counts cover only
				// this volume block.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,RepLogFlag,repLogFile);
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMSSrc,RepLogFlag,repLogFile);
				CPISGeneral.ReplicationLog_MT("VolBlock " + VolBlockInfo.m_nId + " replication complete.",repLogFile);
				CPISGeneral.ReplicationLog_MT("Number of Documents Replicated in this Volume Block :" + DocumentsReplicated,repLogFile);
				CPISGeneral.ReplicationLog_MT("Number of Documents Failed in this Volume Block :" + DocumentsFailed,repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				CPISGeneral.ReplicationLog_MT(" ",repLogFile);
				if(RepLogFlag)
				{
					GregorianCalendar rightNow = new GregorianCalendar();
					SimpleDateFormat  fmt = new SimpleDateFormat( "dd/MMM/yyyy HH:mm:ss a" );
					String  dateString = fmt.format( rightNow.getTime());
					CPISGeneral.ReplicationLog_MT("Replication completed at " + dateString,repLogFile);
					CPISGeneral.CloseReplicationLog_MT(repLogFile);
					// Cleared after closing so the log is not treated as open afterwards.
					RepLogFlag = false;
				}

				if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
				
				// A failed document does not stop the loop; only after both SMS links, the
				// replication log and the server connection are closed is this -6000 raised, so
				// the documents that succeeded stay replicated.
				if(DocumentsFailed >0)
					throw new JPISException( -6000 , "Not all Documnts Replicated. Please check Jerr.log for more details.");
			}
			
			catch(Exception e)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ReplicateVolumeBlock_MT/Exception",e.getMessage(),false,null,e);
				message = "ReplicateVolumeBlock_MT/Exception : " +e.getMessage();
				if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
				//Exception thrown to the client.
				throw new JPISException(JtsCode,message);
			}
			
			catch(Error er)
			{
				int JtsCode = -1000 ;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"ReplicateVolumeBlock_MT/Error",er.getMessage(),false,null,er);
				message = "ReplicateVolumeBlock_MT/Error : "+ er.getMessage();
				if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
				//Exception thrown to the client.
				throw new JPISException(JtsCode, message);
			}
	}
}
