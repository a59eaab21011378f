package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Volume administration calls. Each changing call validates its input, updates the volume record
 * through the Transaction Server, and then applies the same change on the volume's home site
 * through the IO layer. If that IO step fails, the record is set back to the value the first call
 * returned.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants {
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
      int JtsCode = (int)(Excep.getErrorCode());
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
        int JtsCode = (int)(Excep.getErrorCode());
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
      int JtsCode = (int)(Excep.getErrorCode());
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
        int JtsCode = (int)(Excep.getErrorCode());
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
      int JtsCode = (int)(Excep.getErrorCode());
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
        int JtsCode = (int)(Excep.getErrorCode());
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
      int JtsCode = (int)(Excep.getErrorCode());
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
        int JtsCode = (int)(Excep.getErrorCode());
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
      int JtsCode = (int)(JtsExcep.getErrorCode());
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

}
