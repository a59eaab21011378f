package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

// Transactional class to contain Document level API services
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode{

  /**
   * Upper bound on the number of AddDocument1_MT attempts made by AddDocument_MT.
   */
  private static  int NO_OF_RETRYS = 5;

  // ****************************************************************************************
  // This API will replicate the document of the given document index pair
  // to the given replica site
  // ****************************************************************************************
  public static void ReplicateDocument(
        String cabinetName,
        JPISIsIndex IsIndex,
        short  ReplicaSite,
        int UserId,
        JPDBString SiteName,
        JPDBInteger LockBy,
        JPDBShort ProcId
   )throws JPISException {

    // Starts at -1 and holds the volume block id of the most recent reply.
    int lVolBlockId =-1;
    
    // Input arguments are checked first, then the server connection, the client site and SMS.
    // Every failure logs its own code and throws the shared CImageServer exception.
    if (cabinetName == null) {
            CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
    }
    if (IsIndex == null) {
            CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid IsIndex specified");
            throw CImageServer.oExcep;
    }
    if (ReplicaSite <= 0) {
            CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid ReplicaSite specified");
            throw CImageServer.oExcep;
    }
    if (SiteName == null) {
            CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For SiteName:NULL specified");
            throw CImageServer.oExcep;
    }
    if (LockBy == null) {
            CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For LockBy:NULL specified");
            throw CImageServer.oExcep;
    }
    if (ProcId == null) {
            CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For ProcId:NULL specified");
            throw CImageServer.oExcep;
    }

    if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
            CPISGeneral.ErrorLog(3, -6003, "ReplicateDocument", "No connection with JTS");
            throw CImageServer.oExcep;
    }

    short ClientSite = CImageServer.oClientSite.getClientSite();

    // Zero or negative counts as no client site, matching the rule applied to ReplicaSite.
    if (ClientSite <= 0) {
            CPISGeneral.ErrorLog(3, -6013, "ReplicateDocument", "Invalid Client Site");
            throw CImageServer.oExcep;
    }

    if (!CPISGeneral.ValidateSMS())
            throw CImageServer.oExcep;

    JPDBInteger oSQLStat = new JPDBInteger();
    JPDBInteger oVolBlockId = new JPDBInteger();
    JPDBString oVolBlockPath = new JPDBString();
    JPDBInteger oDocOffset = new JPDBInteger();
    JPDBInteger oDocSize = new JPDBInteger();
    JPDBString oRepSiteAdd = new JPDBString();
    JPDBShort oRepPortId = new JPDBShort();
    JPDBString oVolumeName = new JPDBString();
    JPDBShort oVolBlockSize = new JPDBShort();
    JPDBChar oReplicateType  = new JPDBChar();
    // buffer for the document flag
    JPDBChar oDocFlag = new JPDBChar();
    JPDBString oUserIndex = new JPDBString();
    JPDBShort oHomeSite = new JPDBShort();
    JPDBShort oSMSType = new JPDBShort();
    
    JPDBString oFileExt = new JPDBString();
    JPDBString oFileType = new JPDBString();

    try {
       CImageServer.JtsIsrvr.NGOISReplicateDocument(
                cabinetName,
                IsIndex.m_sVolumeId,
                IsIndex.m_nDocIndex,
                ReplicaSite,
                (short) 1,
                UserId,
                (short) 1,
                oVolBlockId,
                oVolBlockPath,
                oDocOffset,
                oDocSize,
                // buffer for the document flag
                oDocFlag,
                oRepSiteAdd,
                oRepPortId,
                oVolumeName,
                oVolBlockSize,
                oReplicateType,
                oUserIndex,
                oHomeSite,
                oSQLStat,
                LockBy,
                ProcId,
                oSMSType,
                oFileExt,
                oFileType
        );
       
        // Status 60040 is not a failure here. It means the replica site has no volume block yet,
        // which the loop below handles by creating one and retrying.
        if ( (oSQLStat.value != 0 ) && (oSQLStat.value != 60040)){
                CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISReplicateDocument", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
        }
    } catch (JtsException Excep) {
        // Transport-level JTS errors are logged at level 5, while server status codes are logged
        // at level 2. Both surface as the same shared exception.
        int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog(5, JtsCode,
                "ReplicateDocument/NGOISReplicateDocument",Excep.errorMsg);
        throw CImageServer.oExcep;
    }

    JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
    lVolBlockId = oVolBlockId.value;
    // The same version string goes to both the volume-block creation and the document copy.
    String Version = "4.0";

    // >>>>>>>>>>>>>> Status 60040: create the volume block at the replica site and retry <<<<<<<<<<<<<<<<
    if (oSQLStat.value == 60040) {

        // Repeats for as long as the server keeps answering 60040. Each pass creates an
        // intermediate volume block at the replica site from the details returned by the previous
        // call, then asks again. The loop only ends on status 0 or a thrown exception.
        do {
                oRepBlkRecInfo.m_sHomeSite = oHomeSite.value;
                oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
                oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                oRepBlkRecInfo.m_cReplicateType =oReplicateType.value;
                oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                try {
                        CPISIOInterface oInterFace = new CPISIOInterface();
                        oInterFace.ISCreateIntermediateVolBlock1(
                                IsIndex.m_sVolumeId,
                                ReplicaSite,
                                oRepBlkRecInfo,
                                oRepSiteAdd.value,
                                oRepPortId.value,
                                oVolBlockId.value,
                                Version
                        );
                } catch (JPISException ISExcep) {
                        throw ISExcep;
                }

        // Keep the block id from the previous reply before the holder is replaced. It is the id
        // passed in as the block just created, and a fresh holder keeps this call's output apart
        // from it.
        lVolBlockId = oVolBlockId.value;
        oVolBlockId = new JPDBInteger();
        try {
            CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,
                    IsIndex.m_sVolumeId,
                    IsIndex.m_nDocIndex,
                    ReplicaSite,
                    lVolBlockId,
                    (short) 1,
                    UserId,
                    (short) 1,
                    oVolBlockId,
                    oVolBlockPath,
                    oDocOffset,
                    oDocSize,
                    // buffer for the document flag
                    oDocFlag,
                    oRepSiteAdd,
                    oRepPortId,
                    oVolumeName,
                    oVolBlockSize,
                    oReplicateType,
                    oUserIndex,
                    oSQLStat,
                    LockBy,
                    ProcId,
                    oFileExt,
                    oFileType
            );
            // Here too 60040 only sends the loop round again; any other nonzero status aborts the
            // replication.
            if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        } catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5,
                    JtsCode,
                    "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation",
                    Excep.errorMsg
            );
            throw CImageServer.oExcep;
        }
    } while (oSQLStat.value == 60040);
  }


  // >>>>>>>>>>>>>> Replication of the document itself <<<<<<<<<<

    int ReadOffset = 965 ;
    int ReadSize = oDocSize.value + ReadOffset;
    
    // The name combines cabinet, volume, document index and replica site, so replications of
    // different documents or to different sites use separate work files. Every failure path after
    // this point deletes the file, as does the normal end.
    String WorkFile = new String("C:\\WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId + "_" + IsIndex.m_nDocIndex + "_" + ReplicaSite);

    try {
        // Fetches the whole document, from offset 0 for the size the server reported, into the
        // work file before it is sent to the replica.
        GetDocPartial(
              cabinetName,
              IsIndex,
              oUserIndex.value,
              0,
              oDocSize.value,
              WorkFile,
              SiteName
        );

    } catch (JPISException ISExcep) {
        CPISGeneral.deleteFile(WorkFile);
        throw CImageServer.oExcep;
    }

       // These records describe the document (volume, index and size) for the copy step to the
       // replica site.
       JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
       oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
       oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

        JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();
        oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
        oRecoverDoc.m_nDocSize = oDocSize.value;

        try {
            CPISIOInterface.ISReplicateDoc(
                    IsIndex,
                    ReplicaSite,
                    oVolBlockId.value,
                    oVolBlockPath.value,
                    oDocOffset.value,
                    oDocSize.value,
                    oRepSiteAdd.value,
                    oRepPortId.value,
                    oRecoverDoc,
                    oDocDBData,
                    Version,
                    cabinetName
            );
        } catch (JPISException ISExcep) {
            // Delete the temporary work file
            CPISGeneral.deleteFile(WorkFile);
            // The work file is deleted before the error is rethrown, so a failed copy leaves no
            // file behind.
            throw CImageServer.oExcep;
        }

        /////////////////////////////////////////////////////////////////////////////
        // Finalise the replicated document
    try {
       CImageServer.JtsIsrvr.NGOISFinaliseDoc(
                cabinetName,
                IsIndex.m_sVolumeId,
                ReplicaSite,
                IsIndex.m_nDocIndex,
                oDocFlag.value,
                (short) 1,
                UserId,
                (short) 1,
                LockBy,
                ProcId,
        oSQLStat
        );
    
        // Unlike the earlier calls, finalising accepts only status 0. Any other value, including
        // 60040, aborts.
        if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocument/NGOISFinaliseDoc", oSQLStat.errorMsg);
                CPISGeneral.deleteFile(WorkFile);
                throw CImageServer.oExcep;
            }         
        } catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocument/NGOISFinaliseDoc", Excep.errorMsg);
            // Delete the temporary work file
            CPISGeneral.deleteFile(WorkFile);
            throw CImageServer.oExcep;
        }
        // Delete the temporary work file
        CPISGeneral.deleteFile(WorkFile);
  }

   /**
    * Adds the file as a new document through AddDocument1_MT and retries the transient errors
    * -6026 and -10156. The output is written into NewIsIndex by the inner call.
    */
   public static void AddDocument_MT(final JtsConnection JtsCon,
                                          final String JtsAddress,
                                          final short PortId,
                                          final String cabinetName,
                                                final short VolumeId,
                                                final String FileName,   //File To Add
                                                final JPDBRecoverDocData oDocDBData,
                                                final String UserIndex,
                                                final JPISIsIndex NewIsIndex
                                        ) throws JPISException {
        int count = 0;
        // Makes at most NO_OF_RETRYS attempts. With 5, the counts are 0 to 4. A retryable error at
        // count 4 fails the count < NO_OF_RETRYS - 1 test and is rethrown. So the loop exits only
        // by the break on success or by a throw, never silently.
        while (count < NO_OF_RETRYS){ 
            try{
		        AddDocument1_MT(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,FileName,oDocDBData,UserIndex,NewIsIndex);
                        break;
            }
            catch(JPISException Excep){
                /** There are two condition for to retry AddDocument1_MT
                 *  1. FailedAddDoc due to error -6026  
                 *  2. FailedAddDoc due to error -10156  
                 */
                if(Excep.m_nError == -6026 && (count < NO_OF_RETRYS - 1)) {
                    // The interval is parsed on every retry, so a non-numeric setting throws
                    // NumberFormatException out of this method. A value of 0 skips the wait. For
                    // example, "3" gives a 3000 ms sleep.
                    int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After " + sleeptime + " seconds:\r\n"+ "\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                    }
                    if(sleeptime != 0) {
                          try {
                                   Thread.sleep(sleeptime * 1000);     // Sleep interval
                          } catch (InterruptedException ex) {
                                   // An interrupted sleep is only logged, and the next attempt
                                   // still goes ahead.
                                   CImageServer.JerrLog.error("",ex);
                          }  
                    }
                }
                else if(Excep.m_nError == -10156 && (count < NO_OF_RETRYS - 1)){    
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n"+ "\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count + 1) + "</NoOfAttemptsSoFar>");
                    }
                } else {
                    CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT" ,Excep.m_strMsg, false, null, Excep);
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocument_MT = Exception in AddDocument1_MT:\r\n"+ "\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + Excep.m_nError +  "</ErrorCode>");
                    }
                    throw Excep;
                }                
                // For other exception it will come out from loop
            } 
            count ++;
       }       
   }    
    
            
}
