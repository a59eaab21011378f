package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

// Static helpers that query volume, site, replication and document-size data through the
// transaction server, validating inputs and logging failures along the way.
public class CPISReportTxn extends Object implements JPISErrors, JPISConstants
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CPISReportTxn() {}

    //Volume Functions
    protected static void GetVolumesList(String cabinetName, JPDBInteger oNoOfVolumes,Vector vVolumeList)
        throws JPISException
    {
        int                JtsCode;
        JPDBInteger        oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumesList", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }

        // Set only after the null check, so a rejected name never reaches JPISCabinetName. It
        // stays set even when a later check in this method throws.
        JPISCabinetName.setCabinetName(cabinetName);

        if (vVolumeList==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumesList", "Invalid Output Parameter For Volume List:NULL specified");
            throw CImageServer.oExcep;
        }
        // The connection is checked after the arguments, so bad arguments are reported with -6001
        // even when the server is unreachable.
        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetVolumesList", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetVolumesList(cabinetName, oNoOfVolumes, oSQLStat,vVolumeList);

            // A nonzero SQL status is a server-side failure and is logged with level 2 and the
            // server's own message. Transport failures below are logged with level 5.
            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumesList", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetVolumesList", Excep.errorMsg);
            throw CImageServer.oExcep;
        }

        // The count and the Vector come back separately and must agree. Unlike the site lookups,
        // this count gets no -1 preset, so it is checked with whatever value the caller passed in.
        if (oNoOfVolumes.value!=(vVolumeList.size()))
        {
            CPISGeneral.ErrorLog(5, -6002, "GetVolumesList", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
    }

    /**
     * Lists the sites that hold a volume. VolumeId must be at least 1, because it is a short and 0
     * and negatives are rejected, which leaves 1 to 32767.
     */
    protected static void GetSitesForVolume(String cabinetName, short VolumeId, JPDBInteger oNoOfSitesFnd,Vector vSiteInfoList)
        throws JPISException
    {
        int             JtsCode;
        JPDBInteger     oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesForVolume", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        JPISCabinetName.setCabinetName(cabinetName);

        if (VolumeId<=0)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesForVolume", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if (oNoOfSitesFnd==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesForVolume", "Invalid Output Parameter for No Of Sites:NULL specified");
            throw CImageServer.oExcep;
        }
        if (vSiteInfoList==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesForVolume", "Invalid Output Parameter For Site Info List:NULL specified");
            throw CImageServer.oExcep;
        }

        // Preset to -1 before the call so that a count the server never fills in stays out of
        // range and fails the size check below.
        oNoOfSitesFnd.value= -1;

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetSitesForVolume", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetSitesForVolume(cabinetName, VolumeId, oNoOfSitesFnd, oSQLStat,
                    vSiteInfoList);

            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetSitesForVolume", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetSitesForVolume", Excep.errorMsg);
            throw CImageServer.oExcep;
        }

        // The server reports a count separately from the list, so a count that does not equal the
        // number of entries is treated as a malformed reply. A count still at -1 never matches,
        // because a Vector size is never negative, even for an empty list.
        if (oNoOfSitesFnd.value!=(vSiteInfoList.size()))
        {
            CPISGeneral.ErrorLog(5, -6002, "GetSitesForVolume", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
    }

    /**
     * Lists every site of the cabinet into vSiteList and sets the count in oNoOfSitesFnd.
     */
    protected static void GetSitesList(String cabinetName, JPDBInteger oNoOfSitesFnd, Vector vSiteList)
        throws JPISException
    {
        int             JtsCode;
        JPDBInteger     oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesList", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }

        JPISCabinetName.setCabinetName(cabinetName);

        if (oNoOfSitesFnd==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesList", "Invalid Output Parameter for No of Sites :NULL specified");
            throw CImageServer.oExcep;
        }
        if (vSiteList==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesList", "Invalid Output Parameter for Site List :NULL specified");
            throw CImageServer.oExcep;
        }

        // Preset to -1 so that a count the server leaves untouched cannot match the list size,
        // which is always 0 or more.
        oNoOfSitesFnd.value= -1;

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetSitesList", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, oNoOfSitesFnd, oSQLStat, vSiteList);
            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetSitesList", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetSitesList", Excep.errorMsg);
            throw CImageServer.oExcep;
        }

        if (oNoOfSitesFnd.value!=vSiteList.size())
        {
            CPISGeneral.ErrorLog(5, -6002, "GetSitesList", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
    }


    /**
     * Same as the three-argument GetSitesList, except that error is forwarded unchanged to the
     * server call.
     */
    protected static void GetSitesList(String cabinetName, JPDBInteger oNoOfSitesFnd, Vector vSiteList, int error)
        throws JPISException
    {
        int             JtsCode;
        JPDBInteger     oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesList", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }

        JPISCabinetName.setCabinetName(cabinetName);

        if (oNoOfSitesFnd==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesList", "Invalid Output Parameter for No of Sites :NULL specified");
            throw CImageServer.oExcep;
        }
        if (vSiteList==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetSitesList", "Invalid Output Parameter for Site List :NULL specified");
            throw CImageServer.oExcep;
        }

        // Same -1 preset as the three-argument overload, checked against the list size after the
        // call.
        oNoOfSitesFnd.value= -1;

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetSitesList", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, oNoOfSitesFnd, oSQLStat, vSiteList,error);
            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetSitesList", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetSitesList", Excep.errorMsg);
            throw CImageServer.oExcep;
        }

        if (oNoOfSitesFnd.value!=vSiteList.size())
        {
            CPISGeneral.ErrorLog(5, -6002, "GetSitesList", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
    }

    /**
     * Fills the seven output holders with a volume's attributes. Every holder must be non-null,
     * because the server writes into them rather than returning new objects.
     */
    protected static void GetVolumeAttributes(String cabinetName, short VolumeId, JPDBShort HomeSite, JPDBString SiteName,
            JPDBString VolumeName, JPDBShort VolBlockSize, JPDBChar RepType, JPDBString DefVolumePath)
        throws JPISException
    {
        int             JtsCode;
        JPDBInteger     SQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        JPISCabinetName.setCabinetName(cabinetName);

        if (VolumeId<=0)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if (HomeSite==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid Output Parameter for Home Site:NULL specified");
            throw CImageServer.oExcep;
        }
        if (SiteName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid Output Parameter for Site Name :NULL specified");
            throw CImageServer.oExcep;
        }
        if (VolumeName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid Output Parameter for Volume Name:NULL specified");
            throw CImageServer.oExcep;
        }
        if (VolBlockSize==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid Output Parameter for Volume Block Size :NULL specified");
            throw CImageServer.oExcep;
        }
        if (RepType==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid Output Parameter for Volume Replicate Type:NULL specified");
            throw CImageServer.oExcep;
        }
        if (DefVolumePath==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeAttributes", "Invalid Output Parameter for Default Volume Path :NULL specified");
            throw CImageServer.oExcep;
        }

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetVolumeAttributes", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            // No count and list pair is returned here, so success rests on the SQL status alone.
            CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId, HomeSite,SiteName,VolumeName,VolBlockSize,
                    RepType, DefVolumePath,SQLStat);

            if (SQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, SQLStat.value, "GetVolumeAttributes", SQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeAttributes", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
    }

    /**
     * Reports the home site, the home-site document count and one status entry per replica site
     * for a volume.
     */
    protected static void GetVolumeReplicationStatus(String cabinetName, short VolumeId, JPDBShort VolHomeSite,
            JPDBInteger NoOfDocsOnHomeSite, JPDBInteger NoOfRepSites, Vector vReplicaStatList)
        throws JPISException
    {
        int JtsCode;
        JPDBInteger SQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeReplicationStatus", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }

        JPISCabinetName.setCabinetName(cabinetName);

        if (VolumeId<=0)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeReplicationStatus", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if (VolHomeSite==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeReplicationStatus", "Invalid Output Parameter for Volume Home Site:NULL specified");
            throw CImageServer.oExcep;
        }
        if (NoOfDocsOnHomeSite==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeReplicationStatus",
                    "Invalid Output Parameter for No of Documents on Home Site :NULL specified");
            throw CImageServer.oExcep;
        }
        if (NoOfRepSites==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeReplicationStatus", "Invalid Output Parameter for No of Replica Sites :NULL specified");
            throw CImageServer.oExcep;
        }
        if (vReplicaStatList==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeReplicationStatus", "Invalid Output Parameter for Replica Info List:NULL specified");
            throw CImageServer.oExcep;
        }

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetVolumeReplicationStatus", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetVolumeReplicationStatus(cabinetName, VolumeId, VolHomeSite,
                    NoOfDocsOnHomeSite, NoOfRepSites, SQLStat,vReplicaStatList);
            if (SQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, SQLStat.value, "GetVolumeReplicationStatus", SQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeReplicationStatus", Excep.errorMsg);
            throw CImageServer.oExcep;
        }

        // The replica count must match the number of replica status entries returned. The
        // home-site document count has no counterpart in the list and is not cross-checked.
        if (NoOfRepSites.value!=vReplicaStatList.size())
        {
            CPISGeneral.ErrorLog(5, -6002, "GetVolumeReplicationStatus", "Invalid Vector returned by Transaction Server");
            throw CImageServer.oExcep;
        }
    }

    /**
     * Resolves a volume name to its id and writes the id into VolumeId.
     */
    protected static void GetVolumeIdFromName(String cabinetName, String VolumeName, JPDBShort VolumeId)
        throws JPISException
    {
        int JtsCode;
        JPDBInteger oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeIdFromName", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        JPISCabinetName.setCabinetName(cabinetName);

        // Names of up to 35 characters are accepted, so a 36-character name is rejected before any
        // server call.
        if (VolumeName==null || VolumeName.length()>35)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeIdFromName", "Invalid VolumeName specified");
            throw CImageServer.oExcep;
        }

        if (VolumeId==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetVolumeIdFromName", "Invalid Output Parameter for Volume Id:NULL specified");
            throw CImageServer.oExcep;
        }

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetVolumeIdFromName", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetVolumeId(cabinetName, VolumeName, VolumeId, oSQLStat);
            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeIdFromName", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeIdFromName", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
    }


    //Report-Related Methods

    protected static void GetDataReport(String cabinetName, short VolumeId, short SiteId, JPDBInteger DocSum)
        throws JPISException
    {
        int JtsCode;
        JPDBInteger     oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetDataReport", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }
        JPISCabinetName.setCabinetName(cabinetName);
        if (DocSum==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetDataReport", "Invalid Output Parameter for Doc Sum:NULL specified");
            throw CImageServer.oExcep;
        }
        if (VolumeId<=0)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetDataReport", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetDataReport", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetDataReport(cabinetName, VolumeId, SiteId, DocSum, oSQLStat);
            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetDataReport", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetDataReport", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
    }


    /**
     * Same as GetDataReport, but limited to the period from StartDate to EndDate. The date strings
     * are passed through as given, so their format is whatever the server accepts.
     */
    protected static void GetPeriodicDataReport(String cabinetName, short VolumeId, short SiteId,String StartDate,
            String EndDate, JPDBInteger DocSum)
        throws JPISException
    {
        int JtsCode;
        JPDBInteger oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetPeriodicDataReport", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }

        JPISCabinetName.setCabinetName(cabinetName);

        if (VolumeId<=0)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetPeriodicDataReport", "Invalid VolumeId specified");
            throw CImageServer.oExcep;
        }
        if (DocSum==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetPeriodicDataReport", "Invalid Output Parameter for Doc Sum:NULL specified");
            throw CImageServer.oExcep;
        }


        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetPeriodicDataReport", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            CImageServer.JtsIsrvr.NGOISGetPeriodicDataReport(cabinetName, VolumeId, SiteId, StartDate, EndDate, DocSum, oSQLStat);
            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetPeriodicDataReport", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetPeriodicDataReport", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
    }

    //Doc_size Function
    protected static void GetDocSize(String cabinetName, JPISIsIndex IsIndex, JPDBInteger DocSize)
        throws JPISException
    {
        int JtsCode;
        JPDBInteger oSQLStat=new JPDBInteger();

        if (cabinetName==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetDocSize", "Invalid cabinetName specified");
            throw CImageServer.oExcep;
        }

        JPISCabinetName.setCabinetName(cabinetName);

        if (IsIndex==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetDocSize", "Invalid IsIndex specified");
            throw CImageServer.oExcep;
        }
        if (DocSize==null)
        {
            CPISGeneral.ErrorLog(3, -6001, "GetDocSize", "Invalid Output Parameter for Doc Size:NULL specified");
            throw CImageServer.oExcep;
        }

        if (!CImageServer.JtsIsrvr.getConnectionStatus())
        {
            CPISGeneral.ErrorLog(3, -6003, "GetDocSize", "No connection with Transaction Server");
            throw CImageServer.oExcep;
        }

        try
        {
            // Only the volume id and document index of IsIndex are sent; no other field of it is
            // used here.
            CImageServer.JtsIsrvr.NGOISGetDocSize(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex,DocSize, oSQLStat);

            if (oSQLStat.value!=0)
            {
                CPISGeneral.ErrorLog(2, oSQLStat.value, "GetDocSize", oSQLStat.errorMsg);
                throw CImageServer.oExcep;
            }
        }
        catch(JtsException Excep)
        {
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog(5, JtsCode, "GetDocSize", Excep.errorMsg);
            throw CImageServer.oExcep;
        }
    }
}
