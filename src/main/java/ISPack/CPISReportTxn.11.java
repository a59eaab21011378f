package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBLong;
import Jdts.excp.JtsException;
import java.util.Vector;

public class CPISReportTxn implements JPISErrors, JPISConstants {

    /**
     * Builds a replication report for one cabinet from the data returned by
     * NGOISReplicationReport. Every output parameter must be non-null. The four Vectors are
     * appended to and never cleared, so a caller that reuses them gets old rows mixed with new
     * ones. The four scalar outputs are set only after every volume has been processed, so on any
     * failure they keep their previous values.
     */
    static public void GetReplicationReport_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, String StartDate, String EndDate, JPDBInteger DocsForRep, Vector DocsForRepPerVol, Vector DocsForRepPerVolPerSite, JPDBLong DocsForRepSize, JPDBInteger DocsRepBwDat, Vector DocsRepPerVolBwDat, Vector DocsRepPerVolPerSiteBwDat, JPDBLong DocsRepBwDatSize) throws JPISException {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null, ISEncoding = CImageServer.ISEncoding;
        try {
            // A connection can come from an existing JtsCon or from JtsAddress and PortId. Both
            // are rejected only when neither is present. In JNDI mode neither one is used for
            // connecting, but this check still applies.
            if ((JtsCon == null) && (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT ", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }//end if
            if ((PortId < 0) || (PortId > 65535)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT ", "Invalid PortId specified for Transaction Server.", false, null);
                message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }//end if
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT ", "Invalid cabinet Name specified", false, null);
                message = "Invalid cabinet Name (null) specified.";
                throw new JPISException(-6001, message);
            }
            // The cabinet name is recorded through JPISCabinetName before any output checks run,
            // so it is set even when a later validation fails.
            JPISCabinetName.setCabinetName(cabinetName);
            if (DocsForRep == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsForRep:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsForRep : " + DocsForRep + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsForRepPerVol == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsForRepPerVol:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsForRepPerVol : " + DocsForRepPerVol + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsForRepPerVolPerSite == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsForRepPerVolPerSite:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsForRepPerVolPerSite : " + DocsForRepPerVolPerSite + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsForRepSize == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsForRepSize:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsForRepSize : " + DocsForRepSize + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsRepBwDat == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsRepBwDat:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsRepBwDat : " + DocsRepBwDat + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsRepPerVolBwDat == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsRepPerVolBwDat:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsRepPerVolBwDat : " + DocsRepPerVolBwDat + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsRepPerVolPerSiteBwDat == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsRepPerVolPerSiteBwDat:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsRepPerVolPerSiteBwDat : " + DocsRepPerVolPerSiteBwDat + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            if (DocsRepBwDatSize == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetReplicationReport_MT", "Invalid Output Parameter For DocsRepBwDatSize:NULL specified.", false, null);
                message = "GetReplicationReport_MT : Invalid DocsRepBwDatSize : " + DocsRepBwDatSize + " specified.";
                throw new JPISException(-6001, message);
            }//end if
            // The connection source is chosen in priority order: JNDI settings from CImageServer
            // first, then a new socket to JtsAddress and PortId, and JtsCon last. JtsCloseConFlag
            // is set only when this method opened the connection itself, so a caller-supplied
            // JtsCon is never closed here.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }//end try
                catch (JtsException JtsExcep) {
                    // JtsIsrvr is cleared and JtsCloseConFlag is still false, so the outer catch
                    // does not try to close a connection that failed to open.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetReplicationReport_MT /NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end catch		
            }//endif
            else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                }//end try
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetReplicationReport_MT /NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end catch
            }//end if
            //connect with JTS server using an already existing valid socket handle	
            else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }//end else

            new JPDBInteger();
            Vector VolidHomesite = new Vector(), VolRepSite = new Vector(), DocPerVolSite = new Vector(), DocsPerVolBtwDates = new Vector();
            try {
                JtsIsrvr.NGOISReplicationReport(cabinetName, StartDate, EndDate, VolidHomesite, VolRepSite, DocPerVolSite, DocsPerVolBtwDates);
                int TotalDocs = 0, j = 0, TotalDocsRep = 0;
                long TotalDocsSize = 0, TotalDocsRepSize = 0;
                JPDBISVolume TmpJpdbSrDoc = new JPDBISVolume();
                for (int i = 0; i < VolidHomesite.size(); i++) {

                    short volid = 0, homesite = 0;
                    TmpJpdbSrDoc = (JPDBISVolume) VolidHomesite.elementAt(i);
                    volid = TmpJpdbSrDoc.m_nVolumeId;
                    homesite = TmpJpdbSrDoc.m_nHomeSite;
                    int insertflag = 0;
                    JPDBISReplicateDoc TmpJpdbSrDocRepPerSite = new JPDBISReplicateDoc();
                    int docsonhomesite = 0, docstoreplicate = 0, docstoreplicateforvol = 0, docsreplicated = 0,
                            docsreplicatedforvol = 0;
                    long docssizetoreplicate = 0, docssizetoreplicateforvol = 0, DocsSizeOnHomeSite = 0,
                            docssizereplicated = 0, docssizereplicatedforvol = 0;

                    //To find out total number of documents present in a given volume
                    for (j = 0; j < DocPerVolSite.size(); j++) {
                        TmpJpdbSrDocRepPerSite = (JPDBISReplicateDoc) DocPerVolSite.elementAt(j);
                        // Only the first row matching this volume and its home site is used. If
                        // there is no such row, both home-site figures stay 0.
                        if ((TmpJpdbSrDocRepPerSite.m_nVolumeId == volid) && (TmpJpdbSrDocRepPerSite.m_nSiteId == homesite)) {
                            docsonhomesite = TmpJpdbSrDocRepPerSite.m_nDocsReplicated;
                            DocsSizeOnHomeSite = TmpJpdbSrDocRepPerSite.m_nSumDocSize;
                            break;
                        }//end if
                    }//end for

                    //Bench Mark is Home Site
                    for (j = 0; j < DocPerVolSite.size(); j++) {
                        TmpJpdbSrDocRepPerSite = (JPDBISReplicateDoc) DocPerVolSite.elementAt(j);
                        JPDBISReplicateDoc ObjReportPerVolPerSite = new JPDBISReplicateDoc();
                        //If volume is copied to different Sites (not Home Site)
                        if ((TmpJpdbSrDocRepPerSite.m_nVolumeId == volid) && (TmpJpdbSrDocRepPerSite.m_nSiteId != homesite)) {
                            insertflag = 1;
                            // The home site is the benchmark. A site's backlog is the home site's
                            // count minus that site's count. For example, if the home site holds
                            // 100 docs totalling 5000 and a replica site holds 60 docs totalling
                            // 3000, that site needs 40 docs totalling 2000. If no home-site row
                            // was found, docsonhomesite stays 0 and the result is negative.
                            docstoreplicate = docsonhomesite - TmpJpdbSrDocRepPerSite.m_nDocsReplicated;
                            docssizetoreplicate = DocsSizeOnHomeSite - TmpJpdbSrDocRepPerSite.m_nSumDocSize;
                            ObjReportPerVolPerSite.m_nVolumeId = volid;
                            ObjReportPerVolPerSite.m_nSiteId = TmpJpdbSrDocRepPerSite.m_nSiteId;
                            ObjReportPerVolPerSite.m_nDocsReplicated = docstoreplicate;
                            ObjReportPerVolPerSite.m_nSumDocSize = docssizetoreplicate;
                            DocsForRepPerVolPerSite.addElement(ObjReportPerVolPerSite);
                            docstoreplicateforvol = docstoreplicateforvol + docstoreplicate;
                            docssizetoreplicateforvol = docssizetoreplicateforvol + docssizetoreplicate;
                        }//end if	
                    }//end for

                    //SiteIds are fetched site wise for a particular volume ids
                    JPDBISVolReplica TmpDbVolRep = new JPDBISVolReplica();
                    int flag = 0;
                    // This covers sites listed for the volume in VolRepSite that have no row at
                    // all in DocPerVolSite. Such a site holds nothing yet, so the whole home-site
                    // count and size, 100 and 5000 in the example above, is owed to it. A site
                    // that does have a row was already counted in the loop above, so the flag
                    // check keeps it from being counted twice.
                    for (j = 0; j < VolRepSite.size(); j++) {
                        TmpDbVolRep = (JPDBISVolReplica) VolRepSite.elementAt(j);
                        if (TmpDbVolRep.m_nVolumeId == volid) {
                            flag = 0;
                            for (int k = 0; k < DocPerVolSite.size(); k++) {
                                TmpJpdbSrDocRepPerSite = (JPDBISReplicateDoc) DocPerVolSite.elementAt(k);
                                // The volume-id test on TmpDbVolRep repeats the check of the
                                // enclosing if. A match needs both the site id and the volume id
                                // of the DocPerVolSite row.
                                if (TmpDbVolRep.m_nVolumeId == volid && TmpDbVolRep.m_nId == TmpJpdbSrDocRepPerSite.m_nSiteId && TmpJpdbSrDocRepPerSite.m_nVolumeId == volid) {
                                    flag = 1;
                                    break;
                                }//end if		
                            }//end for
                            JPDBISReplicateDoc ObjReportPerVolPerSite1 = new JPDBISReplicateDoc();
                            if (flag == 0) {
                                if (TmpDbVolRep.m_nVolumeId == volid) {
                                    insertflag = 1;
                                    docstoreplicate = docsonhomesite;
                                    docssizetoreplicate = DocsSizeOnHomeSite;
                                    ObjReportPerVolPerSite1.m_nVolumeId = volid;
                                    ObjReportPerVolPerSite1.m_nSiteId = TmpDbVolRep.m_nId;
                                    ObjReportPerVolPerSite1.m_nDocsReplicated = docstoreplicate;
                                    ObjReportPerVolPerSite1.m_nSumDocSize = docssizetoreplicate;
                                    DocsForRepPerVolPerSite.addElement(ObjReportPerVolPerSite1);
                                    docstoreplicateforvol = docstoreplicateforvol + docstoreplicate;
                                    docssizetoreplicateforvol = docssizetoreplicateforvol + docssizetoreplicate;
                                }//end if	
                            }//end if
                        }//end if	
                    }//end for

                    // A per-volume row is added only when at least one non-home site was found for
                    // this volume. A volume that exists only on its home site produces no
                    // per-volume row but still adds 0 to the totals.
                    if (insertflag == 1) {
                        JPDBISReplicate ObjReportPerVol = new JPDBISReplicate();
                        ObjReportPerVol.m_nSiteId = volid;
                        ObjReportPerVol.m_nDocsReplicated = docstoreplicateforvol;
                        ObjReportPerVol.m_nSumDocSize = docssizetoreplicateforvol;
                        DocsForRepPerVol.addElement(ObjReportPerVol);

                    }//end if

                    //Calculate Total Documents for Replication for Given cabinet		
                    TotalDocs = TotalDocs + docstoreplicateforvol;
                    TotalDocsSize = TotalDocsSize + docssizetoreplicateforvol;

                    //To find out total number of documents replicated among given volumes for given cabinets In Given Time Frame
                    for (j = 0; j < DocsPerVolBtwDates.size(); j++) {
                        TmpJpdbSrDocRepPerSite = (JPDBISReplicateDoc) DocsPerVolBtwDates.elementAt(j);
                        JPDBISReplicateDoc ObjReportPerVolPerSiteBwDat = new JPDBISReplicateDoc();
                        //If volume is copied to different Sites (not Home Site)
                        if ((TmpJpdbSrDocRepPerSite.m_nVolumeId == volid) && (TmpJpdbSrDocRepPerSite.m_nSiteId != homesite)) {
                            // insertflag is not reset between the two halves. If the
                            // for-replication half set it, the between-dates per-volume row below
                            // is added even when no between-dates rows matched.
                            insertflag = 1;
                            docsreplicated = TmpJpdbSrDocRepPerSite.m_nDocsReplicated;
                            docssizereplicated = TmpJpdbSrDocRepPerSite.m_nSumDocSize;
                            ObjReportPerVolPerSiteBwDat.m_nVolumeId = volid;
                            ObjReportPerVolPerSiteBwDat.m_nSiteId = TmpJpdbSrDocRepPerSite.m_nSiteId;
                            ObjReportPerVolPerSiteBwDat.m_nDocsReplicated = docsreplicated;
                            ObjReportPerVolPerSiteBwDat.m_nSumDocSize = docssizereplicated;
                            DocsRepPerVolPerSiteBwDat.addElement(ObjReportPerVolPerSiteBwDat);
                            docsreplicatedforvol = docsreplicatedforvol + docsreplicated;
                            docssizereplicatedforvol = docssizereplicatedforvol + docssizereplicated;
                        }//end if	
                    }//end for

                    //When No Docs Fount then fill the with all zeroes only include volid
                    flag = 0;
                    // Every listed replica site of this volume with no between-dates row gets an
                    // explicit zero row. That way the per-site output covers every replica site,
                    // not just the active ones. The zeros leave the per-volume sums unchanged.
                    for (j = 0; j < VolRepSite.size(); j++) {
                        TmpDbVolRep = (JPDBISVolReplica) VolRepSite.elementAt(j);
                        flag = 0;
                        for (int k = 0; k < DocsPerVolBtwDates.size(); k++) {
                            TmpJpdbSrDocRepPerSite = (JPDBISReplicateDoc) DocsPerVolBtwDates.elementAt(k);
                            if (TmpDbVolRep.m_nVolumeId == volid && TmpDbVolRep.m_nId == TmpJpdbSrDocRepPerSite.m_nSiteId && TmpJpdbSrDocRepPerSite.m_nVolumeId == volid) {
                                flag = 1;
                                break;
                            }//end if		
                        }//end for

                        JPDBISReplicateDoc ObjReportPerVolPerSiteBwDat1 = new JPDBISReplicateDoc();
                        if (flag == 0) {
                            if (TmpDbVolRep.m_nVolumeId == volid) {
                                insertflag = 1;
                                docsreplicated = 0;
                                docssizereplicated = 0;
                                ObjReportPerVolPerSiteBwDat1.m_nVolumeId = volid;
                                ObjReportPerVolPerSiteBwDat1.m_nSiteId = TmpDbVolRep.m_nId;
                                ObjReportPerVolPerSiteBwDat1.m_nDocsReplicated = docsreplicated;
                                ObjReportPerVolPerSiteBwDat1.m_nSumDocSize = docssizereplicated;
                                DocsRepPerVolPerSiteBwDat.addElement(ObjReportPerVolPerSiteBwDat1);
                                docsreplicatedforvol = docsreplicatedforvol + docsreplicated;
                                docssizereplicatedforvol = docssizereplicatedforvol + docssizereplicated;
                            }//endif
                        }//end if
                    }//end for

                    if (insertflag == 1) {
                        JPDBISReplicate ObjReportPerVolBwDat = new JPDBISReplicate();
                        ObjReportPerVolBwDat.m_nSiteId = volid;
                        ObjReportPerVolBwDat.m_nDocsReplicated = docsreplicatedforvol;
                        ObjReportPerVolBwDat.m_nSumDocSize = docssizereplicatedforvol;
                        DocsRepPerVolBwDat.addElement(ObjReportPerVolBwDat);
                    }

                    //Calculate Total Documents replicated for Given cabinet		
                    TotalDocsRep = TotalDocsRep + docsreplicatedforvol;
                    TotalDocsRepSize = TotalDocsRepSize + docssizereplicatedforvol;


                }//end for
                DocsForRep.value = TotalDocs;
                DocsRepBwDat.value = TotalDocsRep;
                DocsForRepSize.value = TotalDocsSize;
                DocsRepBwDatSize.value = TotalDocsRepSize;
            }//end try
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetReplicationReport_MT ", Excep.errorMsg, false, null, Excep);
                message = Excep.errorMsg;
                // The connection is closed before the error is rethrown, but only if this method
                // opened it. The outer catch then sees the rethrown JPISException and closes again
                // while the flag is still true.
                if (JtsCloseConFlag == true) {
                    JtsIsrvr.NGOCloseConnection();
                }//end if
                throw new JPISException(JtsCode, message);
            }//end catch
            // On the success path, only a connection opened by this method is closed. A borrowed
            // JtsCon stays open for the caller.
            if (JtsCloseConFlag == true) {
                JtsIsrvr.NGOCloseConnection();
            }//end if
        } catch (Exception e) {
            // Any exception reaching this point, including the JPISExceptions thrown above, is
            // rethrown with code -1000 and a message prefixed with the method name.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetReplicationReport_MT/Exception", e.getMessage(), false, null, e);
            message = "GetReplicationReport_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag == true) {
                JtsIsrvr.NGOCloseConnection();
            }//end if
            throw new JPISException(JtsCode, message);
        }//end catch
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetReplicationReport_MT/Error", er.getMessage(), false, null, er);
            message = "GetReplicationReport_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag == true) {
                JtsIsrvr.NGOCloseConnection();
            }//end if
            throw new JPISException(JtsCode, message);
        }//end catch
        return;
    }//end GetReplicationReport_MT ()

    /**
     * Fills NoOfVolBlks and Result with the locked volume block list of the cabinet, using the
     * server call NGOISGetLockedVolBlockList. Validation, connection choice and closing follow the
     * same rules as GetReplicationReport_MT. Both outputs are passed straight to the server call,
     * so their contents depend on that call.
     */
    static public void GetLockedVolBlockList_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, JPDBInteger NoOfVolBlks, Vector Result) throws JPISException {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;
        String message = null, ISEncoding = CImageServer.ISEncoding;
        try {
            if ((JtsCon == null) && (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetLockedVolBlockList_MT ", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }//end if
            if ((PortId < 0) || (PortId > 65535)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetLockedVolBlockList_MT ", "Invalid PortId specified for Transaction Server.", false, null);
                message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
                throw new JPISException(-6001, message);
            }//end if
            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetLockedVolBlockList_MT ", "Invalid cabinet Name specified", false, null);
                message = "Invalid cabinet Name (null) specified.";
                throw new JPISException(-6001, message);
            }
            JPISCabinetName.setCabinetName(cabinetName);

            if (NoOfVolBlks == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetLockedVolBlockList_MT", "Invalid Output Parameter For NoOfVolBlks:NULL specified.", false, null);
                message = "GetLockedVolBlockList_MT : Invalid NoOfVolBlks : " + NoOfVolBlks + " specified.";
                throw new JPISException(-6001, message);
            }//end if
            if (Result == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetLockedVolBlockList_MT", "Invalid Output Parameter For Result:NULL specified.", false, null);
                message = "GetLockedVolBlockList_MT : Invalid Result : " + Result + " specified.";
                throw new JPISException(-6001, message);
            }//end if

            // Same priority order as above: JNDI first, then a new socket, then the caller's
            // JtsCon. Only the first two set JtsCloseConFlag.
            if (CImageServer.IsJNDI == true) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                }//end try
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetLockedVolBlockList_MT /NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end catch		
            }//endif
            else if (JtsCon == null) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                    JtsCloseConFlag = true;
                }//end try
                catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetLockedVolBlockList_MT /NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }//end catch
            }//end if
            //connect with JTS server using an already existing valid socket handle	
            else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }//end else
            try {
                JtsIsrvr.NGOISGetLockedVolBlockList(cabinetName, NoOfVolBlks, Result);
            }//end try
            catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetLockedVolBlockList_MT ", Excep.errorMsg, false, null, Excep);
                message = Excep.errorMsg;
                // The connection is closed only when this method opened it. A caller-supplied
                // JtsCon is left open.
                if (JtsCloseConFlag == true) {
                    JtsIsrvr.NGOCloseConnection();
                }//end if
                throw new JPISException(JtsCode, message);
            }//end catch
            if (JtsCloseConFlag == true) {
                JtsIsrvr.NGOCloseConnection();
            }//end if
        }//end try
        catch (Exception e) {
            // Every exception, including the validation JPISExceptions above, leaves this method
            // with code -1000.
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetLockedVolBlockList_MT/Exception", e.getMessage(), false, null, e);
            message = "GetLockedVolBlockList_MT/Exception : " + e.getMessage();
            if (JtsCloseConFlag == true) {
                JtsIsrvr.NGOCloseConnection();
            }//end if
            throw new JPISException(JtsCode, message);
        }//end catch
        catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetLockedVolBlockList_MT/Error", er.getMessage(), false, null, er);
            message = "GetLockedVolBlockList_MT/Error : " + er.getMessage();
            if (JtsCloseConFlag == true) {
                JtsIsrvr.NGOCloseConnection();
            }//end if
            throw new JPISException(JtsCode, message);
        }//end catch
        return;
    }//end GetLockedVolBlockList_MT ()

}//end class
