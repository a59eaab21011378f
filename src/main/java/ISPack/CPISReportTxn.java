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
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBLong;
import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import NSMS.SMSFileInfo;
import java.util.Enumeration;
import java.util.HashMap;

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


	/**
	 * Fetches the block list of one volume at one site into the caller's NoOfBlocks and
	 * vVolBlocksList. Every failure is logged and then CImageServer.oExcep is thrown, so callers
	 * get no partial success. SiteId is passed on unchecked, while VolumeId must be positive.
	 */
	protected static void
	GetVolumeBlocksList(String cabinetName,
						 short VolumeId,
						 short SiteId,
						 JPDBInteger NoOfBlocks,
						 Vector vVolBlocksList)
													throws JPISException
	{

		// Status slot filled by the transaction server; any non-zero value is treated as a
		// failure.
		JPDBInteger oSQLStat	= new JPDBInteger();

		// The cabinet name is checked first and recorded through JPISCabinetName before any other
		// check, so a later failure still leaves it set.
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (NoOfBlocks == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for No of Blocks:NULL specified");
			throw CImageServer.oExcep;
		}
		if (vVolBlocksList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for Volume Block List:NULL specified");
			throw CImageServer.oExcep;
		}
		// The connection is tested only after the arguments pass, so argument errors are reported
		// as -6001 even when the server is down.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, oSQLStat, vVolBlocksList);
			if (oSQLStat.value != 0)
			{
				// Severity 2 with the server's own status code marks a failure reported by the
				// server, apart from severity 5 for an exception during the call.
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksList", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeBlocksList", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// The count and the vector are both filled by the server, and a mismatch means an
		// inconsistent reply. With NoOfBlocks 12 and 11 entries in the vector, the call fails with
		// -6002 even though the server reported success.
		if (NoOfBlocks.value != vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "GetVolumeBlocksList", "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;    
		}
  
	}

	/**
	 * Same checks and flow as the overload above, but sortOrder is passed to the server to order
	 * the returned blocks. Keep the two overloads in step when changing either one.
	 */
	protected static void
	GetVolumeBlocksList(String cabinetName,
						 short VolumeId,
						 short SiteId,
						 JPDBInteger NoOfBlocks,
						 Vector vVolBlocksList, int sortOrder)
										throws JPISException
		{

		JPDBInteger oSQLStat	= new JPDBInteger();

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (NoOfBlocks == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for No of Blocks:NULL specified");
			throw CImageServer.oExcep;
		}
		if (vVolBlocksList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksList", "Invalid Output Parameter for Volume Block List:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, oSQLStat, vVolBlocksList, sortOrder);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksList", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeBlocksList", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// The same count against size consistency check applies to the sorted list.
		if (NoOfBlocks.value != vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "GetVolumeBlocksList", "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;    
		}
  
	}

	/**
	 * Gets the SMS labels of a site in two steps. The site's address and port are read from the
	 * transaction server first, then the site is queried directly through CPISIOInterface. Unlike
	 * the block list calls, SiteId here must be positive.
	 */
	protected static void
	GetSMSLabels(String cabinetName,
						short SiteId,
						JPDBShort NoOfVol,
						Vector VolList)		
								throws JPISException
	{

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (SiteId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		if (NoOfVol == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid Output Parameter for No of Volumes:NULL specified");
			throw CImageServer.oExcep;
		}
		if (VolList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetSMSLabels", "Invalid Output Parameter for SMS Label List:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSMSLabels","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		// The SMS validation runs only after the connection check. It logs nothing here and just
		// throws the shared exception.
		if(!CPISGeneral.ValidateSMS())
		{	throw CImageServer.oExcep;
		}
		// Look up the site's address and port before asking it for its labels
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		JPDBInteger oSQLStat = new JPDBInteger();
		try 
		{
			CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetSMSLabels", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetSMSLabels", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		try
		{
			// The address and port come from the NGOISCheckSite call above, so this step must stay
			// after it. NoOfVol and VolList are filled by CPISIOInterface and are not
			// cross-checked here.
			CPISIOInterface.ISGetSMSLabels(SiteId, oSiteAddress.value, oPortId.value, NoOfVol, VolList);
		}
		catch (JPISException ISExcep)
		{
			// The I/O layer's exception is rethrown as it is, keeping its own error details
			// instead of the shared oExcep.
			throw ISExcep;
		}

	}

	/**
	 * Deletes the documents listed in IsIndexList. cabinetName is neither null-checked nor
	 * recorded through JPISCabinetName here. NoOfDocs must equal the list size, so a count of 0
	 * with an empty list is accepted and passed on.
	 */
	protected static void
	DeleteDocumentList(String cabinetName,
							int NoOfDocs,
							Vector IsIndexList)
											throws JPISException
	{
		if (IsIndexList == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteDocumentList", "Invalid list specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"DeleteDocumentList","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		// The size check runs after the connection check, so on a lost connection a count mismatch
		// is not the error reported.
		if (NoOfDocs != IsIndexList.size())
		{
			CPISGeneral.ErrorLog(3, -6001, "DeleteDocumentList", "NoOfDocuments and list size do not match");
			throw CImageServer.oExcep;
		}
		try
		{
			// No status slot is passed to this call. Only a thrown JtsException is treated as a
			// failure here.
			CImageServer.JtsIsrvr.NGOISDeleteDocumentList(cabinetName, IsIndexList);
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "DeleteDocumentList", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
	}		

  /**
   * Public entry used by replication. It first reads the volume's attributes to learn its home
   * site, then lists the blocks to replicate from that home site to ReplicaSiteId.
   */
  public static void
  GetVolumeBlocksListForReplication(String cabinetName,
                                                        short VolumeId,
                                                        short ReplicaSiteId,
                                                        JPDBInteger NoOfBlocks,
                                                        Vector vVolBlocksList)
                                                                                                        throws JPISException
  {

          JPDBInteger oSQLStat    = new JPDBInteger();

          if (cabinetName == null)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid cabinetName specified");
                  throw CImageServer.oExcep;
          }else
                  JPISCabinetName.setCabinetName(cabinetName);

          if (VolumeId <= 0)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid VolumeId specified");
                  throw CImageServer.oExcep;
          }
          if (NoOfBlocks == null)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid Output Parameter for No of Blocks:NULL specified");
                  throw CImageServer.oExcep;
          }
          if (vVolBlocksList == null)
          {
                  CPISGeneral.ErrorLog(3, -6001, "GetVolumeBlocksListForReplication", "Invalid Output Parameter for Volume Block List:NULL specified");
                  throw CImageServer.oExcep;
          }
          if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
          {
                  CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksListForReplication","No connection with Transaction Server");        
                  throw CImageServer.oExcep;
          }
          JPDBString      oSiteName = new JPDBString();

          JPDBString oVolBlockPath = new JPDBString();

          // This replaces the status object created at the start, so the status read below always
          // comes from the server calls that follow.
          oSQLStat          = new JPDBInteger();

          JPDBString oVolumeName    = new JPDBString();

          JPDBShort oVolBlockSize   = new JPDBShort();

          JPDBChar oReplicateType   = new JPDBChar();

          JPDBShort oHomeSite       = new JPDBShort();

          try
          {

                  // Only oHomeSite is used afterwards. The other attributes are fetched because
                  // the call fills them all.
                  CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,
                                                          oSiteName,oVolumeName,oVolBlockSize,
                                                          oReplicateType,oVolBlockPath,oSQLStat );
                  if(oSQLStat.value != 0)
                  {
                          CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes", oSQLStat.errorMsg);
                          // Failures during the server calls close the replication log before
                          // throwing.
                          CPISGeneral.CloseReplicationLog();
                          throw CImageServer.oExcep;

                  }
          }catch(JtsException Excep)
          {
                  int JtsCode = Excep.getErrorCode();
                  CPISGeneral.ErrorLog(5,JtsCode,"GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes",Excep.errorMsg);
                  CPISGeneral.CloseReplicationLog();
                  throw CImageServer.oExcep;
          }
          try
          {
                  // The home site passed here is the one just read from the volume attributes, not
                  // a value given by the caller.
                  CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSiteId, NoOfBlocks, oSQLStat, vVolBlocksList);
                  if (oSQLStat.value != 0)
                  {
                          CPISGeneral.ErrorLog(2, oSQLStat.value, "GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication", oSQLStat.errorMsg);
                          CPISGeneral.CloseReplicationLog();
                          throw CImageServer.oExcep;

                  }
          }
          catch (JtsException Excep)
          {
                  int JtsCode = Excep.getErrorCode();
                  CPISGeneral.ErrorLog(5, JtsCode, "GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication", Excep.errorMsg);
                  CPISGeneral.CloseReplicationLog();
                  throw CImageServer.oExcep;
          }
          // Unlike the failures above, this mismatch throws without closing the replication log.
          if (NoOfBlocks.value != vVolBlocksList.size())
          {
                  CPISGeneral.ErrorLog(5, -6002, "GetVolumeBlocksListForReplication", "Invalid Vector returned by Transaction Server");
                  throw CImageServer.oExcep;
          }

  }


	/****************************************************************************
	Method Name :     GetDocListForRepForVolumeBlock()
	Input:            Cabinet name, Volume Id, Replicate Site Id, Volume Block Id, user id
	Output:						Volume Block Size,Vol Name,Volume Replicate Type,
										New Volume Block Id, No of documents replicated, No of documents to 
										replicate, Replicate Path for the Volume Block,
										Replicate Site Address and port id, Home Site, Status,
										Document List, Create Volume Block flag.
	Functionality:    Generates Replication list
	Return Type:			None
	****************************************************************************/
	public static void
	GetDocListForRepForVolumeBlock(String cabinetName,
																				short VolumeId,
																				short ReplicaSite,
																				int VolBlockId,
																				int pnUserId,
																				JPDBShort oVolBlockSize,
																				JPDBString oVolumeName,
																				JPDBChar oReplicateType,
																				JPDBInteger oNewVolBlockId,
																				JPDBInteger oDocsReplicated,
																				JPDBInteger oNoOfDocsToReplicate,
																				JPDBString oReplicatePath,
																				JPDBString oRepSiteAdd,
																				JPDBShort oRepPortId,
																				JPDBShort oHomeSite,
																				JPDBInteger oSQLStat,
																				Vector vDocIndex,
																				JPDBShort CreateVolBlock)
																																throws JPISException
	{

		// Version is assigned but not read in the rest of this method.
		String Version = "4.0";

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}else
				JPISCabinetName.setCabinetName(cabinetName);

		if (VolumeId <= 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if (ReplicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		// Block id 0 is accepted here, while VolumeId and ReplicaSite must be at least 1.
		if (VolBlockId < 0)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Volume BlockId specified");
			throw CImageServer.oExcep;
		}
		if (oVolBlockSize == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Block Size:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oVolumeName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Name:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oReplicateType == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Replicate Type:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oNewVolBlockId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for New Volume Block Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oDocsReplicated == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for No of Documents Replicated:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oNoOfDocsToReplicate == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for No of Documents to Replicate:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oReplicatePath == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Block Replicate Path:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oRepSiteAdd == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Replica Site Address:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oRepPortId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Replica Site Port Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oHomeSite == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Volume Home Site Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if (oSQLStat == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Status:NULL specified");
			throw CImageServer.oExcep;
		}
		if (vDocIndex == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Document List:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CreateVolBlock == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock", "Invalid Output Parameter for Create Volume Block Flag:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"GetDocListForRepForVolumeBlock","No connection with Transaction Server");	
			throw CImageServer.oExcep;
		}
		// The client site is read from CImageServer.oClientSite. A value of zero or less is logged
		// with its own code, -6013, rather than as an argument error.
		short ClientSite = CImageServer.oClientSite.getClientSite(); 
		if (ClientSite <= 0)
		{
			CPISGeneral.ErrorLog(3, -6013, "GetDocListForRepForVolumeBlock", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if(!CPISGeneral.ValidateSMS())
		{
			throw CImageServer.oExcep;
		}

		// LockBy and ProcId are output slots the server call requires. This method does not read
		// them afterwards or return them to the caller.
		JPDBInteger LockBy = new JPDBInteger();
		JPDBShort ProcId = new JPDBShort();

		try
		{
			// The (short) 1 argument is passed as a fixed value. The server fills every output
			// parameter, including CreateVolBlock, and vDocIndex receives the documents still to
			// replicate.
			CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName, VolumeId, VolBlockId, ReplicaSite,pnUserId,
																																				(short) 1, oVolumeName,
																																				oVolBlockSize,  oReplicateType,
																																				oNewVolBlockId,oDocsReplicated,
																																				oNoOfDocsToReplicate, oReplicatePath,
																																				oRepSiteAdd, oRepPortId, oHomeSite,
																																				oSQLStat, vDocIndex,LockBy,ProcId,CreateVolBlock);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// The list must hold exactly oNoOfDocsToReplicate entries. A block with nothing left to
		// replicate passes with 0 and an empty vector.
		if (oNoOfDocsToReplicate.value != vDocIndex.size())
		{
			CPISGeneral.ErrorLog(5, -6002, "GetDocListForRepForVolumeBlock", "Invalid Vector returned by Transactioon Server");
			throw CImageServer.oExcep;    
		}
	
	}



	
	/**
	 * Fills NoOfBlocks, oVolBlockId and oCurrVolBlockId for the given volume and replica site.
	 * Each validation failure is logged and thrown with code -6001, and the first failing check
	 * decides the message.
	 */
	public static void GetVolumeBlocksListForReplication_MT(JtsConnection JtsCon,
													 String JtsAddress,
													 short PortId,
													 String cabinetName,
													 short VolumeId,
													 short ReplicaSiteId,
													 int UserId,
													 short ProcId,
													 JPDBInteger NoOfBlocks,
													 JPDBInteger oVolBlockId,
													 JPDBInteger oCurrVolBlockId) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String ISEncoding = CImageServer.ISEncoding;
		int JtsCode;
		String message = null;
		try {
			// Either an open connection or a server address is required. The address is only used
			// when JNDI is off and no connection is given.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									 false, null );
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid PortId specified for Transaction Server.",
									 false, null );
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid cabinet name specified.",
									 false, null );
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid VolumeId specified.",
									 false, null );
				message = "Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			if(ReplicaSiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid ReplicaSite specified.",
									 false, null );
				message = "Invalid ReplicaSite : " + ReplicaSiteId + " specified.";
				throw new JPISException(-6001, message);
			}
			if(NoOfBlocks == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for No of Volume Blocks:NULL specified",
									 false, null );
				message = "Invalid Output Parameter for No of Volume Blocks:NULL specified";
				throw new JPISException(-6001, message);
			}
			if(oVolBlockId == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for Volume Block : NULL specified",
									 false, null );
				message = "Invalid Output Parameter for Volume Block : NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oCurrVolBlockId == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for Current Volume Block : NULL specified",
									 false, null );
				message = "Invalid Output Parameter for Current Volume Block : NULL specified.";
				throw new JPISException(-6001, message);
			}
			// Only process ids 1, 2 and 3 are accepted.
			if(ProcId < 1 || ProcId > 3) {
				CPISGeneral.ErrorLog_MT(3,-6001,
									 "GetVolumeBlocksListForReplication_MT", "Invalid Process Id specified.",
									 false, null );
				message = "Invalid Process Id : " + ProcId + " specified.";
				throw new JPISException(-6001, message);
			}
			// JNDI settings take precedence: when IsJNDI is set, a new connection is opened from
			// the CImageServer settings even if JtsCon or JtsAddress was supplied.
			if(CImageServer.IsJNDI) {
				// Connection created with Server.
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName );
					// The flag records that this method opened the connection and so must close it
					// on every exit path.
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep) {
					// The connection is dropped on failure, so no later close is attempted on it.
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
										 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
										 false, null, JtsExcep );
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			
			// These holders only receive volume attributes. Only oHomeSite is used afterwards.
			JPDBString oSiteName = new JPDBString();
			JPDBString oVolBlockPath = new JPDBString();
			oSQLStat = new JPDBInteger();
			JPDBString oVolumeName =  new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBShort oHomeSite = new JPDBShort();

			try {
				// Volume attributes must be read first, because the block list request needs the
				// volume's home site.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
												  oHomeSite, oSiteName, oVolumeName,
												  oVolBlockSize,oReplicateType,
												  oVolBlockPath,oSQLStat);
				// A nonzero status from the server is a failure even when no JtsException is
				// raised.
				if(oSQLStat.value != 0) {
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								 "GetVolumeBlocksListForReplication_MT /NGOISGetVolumeAttributes", oSQLStat.errorMsg,
								 false, null );
					message = oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep) {
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
									 "GetVolumeBlocksListForReplication_MT/NGOISGetVolumeAttributes", Excep.errorMsg,
									 false, null, Excep );
				message = Excep.errorMsg;
				throw new JPISException(JtsCode, message);
			}

			/* Get Volume and related Volume block details from Transaction Server */
			try {
				// The server writes the block count and the two block ids directly into the
				// caller's holders. On failure they may already be partly set.
				JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSiteId, UserId, ProcId, NoOfBlocks, oSQLStat, oVolBlockId, oCurrVolBlockId);
				if(oSQLStat.value != 0) {
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								 "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication", oSQLStat.errorMsg,
								 false, null );
					message = "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep) {
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
									 "GetVolumeBlocksListForReplication_MT/NGOISGetVolBlockListForReplication", Excep.errorMsg,
									 false, null, Excep );
				message = Excep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
			// Normal exit: close only a connection this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}
		catch(Exception e) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
								 "GetVolumeBlocksListForReplication_MT/Exception", e.getMessage(),
								 false, null, e );
			message = "GetVolumeBlocksListForReplication_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		catch(Error er) {
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
								 "GetVolumeBlocksListForReplication_MT/Error", er.getMessage(),
								 false, null, er );
			message = "GetVolumeBlocksListForReplication_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
	
	/**
	 * Variant that returns the blocks as a Vector instead of ids. It takes no user or process id,
	 * and it checks the returned count against the list length.
	 */
	public static void GetVolumeBlocksListForReplication_MT(JtsConnection JtsCon,
			 String JtsAddress,
			 short PortId,
			 String cabinetName,
			 short VolumeId,
			 short ReplicaSiteId,
			 JPDBInteger NoOfBlocks,
			 Vector vVolBlocksList ) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String ISEncoding = CImageServer.ISEncoding;
		int JtsCode;
		String message = null;
		try {
			// Either an open connection or a server address is required. The address is only used
			// when JNDI is off and no connection is given.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						 "GetVolumeBlocksListForReplication_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						 false, null );
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3,-6001,
					 "GetVolumeBlocksListForReplication_MT", "Invalid PortId specified for Transaction Server.",
					 false, null );
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}
			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
						 "GetVolumeBlocksListForReplication_MT", "Invalid cabinet name specified.",
						 false, null );
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3,-6001,
					 "GetVolumeBlocksListForReplication_MT", "Invalid VolumeId specified.",
					 false, null );
				message = "Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			if(ReplicaSiteId <= 0) {
			    CPISGeneral.ErrorLog_MT(3,-6001,
		 "GetVolumeBlocksListForReplication_MT", "Invalid ReplicaSite specified.",
		 false, null );
			    message = "Invalid ReplicaSite : " + ReplicaSiteId + " specified.";
			    throw new JPISException(-6001, message);
			}
			if(NoOfBlocks == null) {
			    CPISGeneral.ErrorLog_MT(3,-6001,
		 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for No of Volume Blocks:NULL specified",
		 false, null );
			    message = "Invalid Output Parameter for No of Volume Blocks:NULL specified";
			    throw new JPISException(-6001, message);
			}
			// The caller owns the Vector. The server call appends to it, and the size check below
			// compares against its final size.
			if(vVolBlocksList == null) {
			    CPISGeneral.ErrorLog_MT(3,-6001,
		 "GetVolumeBlocksListForReplication_MT", "Invalid Output Parameter for Volume Block List:NULL specified",
		 false, null );
			    message = "Invalid Output Parameter for Volume Block List:NULL specified.";
			    throw new JPISException(-6001, message);
			}
			// JNDI settings take precedence over both JtsCon and JtsAddress.
			if(CImageServer.IsJNDI) {
			    // Connection created with Server.
			    try {
			        JtsIsrvr = new JtsImgSrvr(ISEncoding);
			        JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
		                CImageServer.ISJndiContextFactory,
		                CImageServer.ISLookupBean,
		                CImageServer.ISUrlPackagePrefix,
		                CImageServer.ISPartitionName );
			        // Set only for a connection opened here, so every exit path closes it.
			        JtsCloseConFlag = true;
			    }
			    catch(JtsException JtsExcep) {
			        // The connection is dropped on failure, so no later close is attempted on it.
			        JtsIsrvr = null;
			        JtsCode = JtsExcep.getErrorCode();
			        CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
		 false, null, JtsExcep );
			        message = JtsExcep.errorMsg;
			        throw new JPISException(JtsCode, message);
			    }
			}
			else if(JtsCon == null) {
			    try {
			        JtsIsrvr = new JtsImgSrvr(ISEncoding);
			        JtsIsrvr.NGOConnectToServer(JtsAddress,PortId, 0);
			        JtsCloseConFlag = true;
			    }
			    catch (JtsException JtsExcep) {
			        JtsIsrvr = null;
			        JtsCode = JtsExcep.getErrorCode();
			        CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT", JtsExcep.errorMsg,
		 false, null, JtsExcep );
			        message = JtsExcep.errorMsg;
			        throw new JPISException(JtsCode, message);
			    }
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			
			JPDBString oSiteName = new JPDBString();
			JPDBString oVolBlockPath = new JPDBString();
			oSQLStat = new JPDBInteger();
			JPDBString oVolumeName =  new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			JPDBShort oHomeSite = new JPDBShort();

			try {
			    // The home site from this call is required by the block list request below.
			    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
			            oHomeSite, oSiteName, oVolumeName,
			            oVolBlockSize,oReplicateType,
			            oVolBlockPath,oSQLStat);
			    // A nonzero status from the server is a failure even when no JtsException is
			    // raised.
			    if(oSQLStat.value != 0) {
			        if(JtsCloseConFlag)
			            JtsIsrvr.NGOCloseConnection();
			        CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
		 "GetVolumeBlocksListForReplication_MT /NGOISGetVolumeAttributes", oSQLStat.errorMsg,
		 false, null );
			        message = oSQLStat.errorMsg;
			        throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
			    }
			}
			catch(JtsException Excep) {
			    if(JtsCloseConFlag)
			        JtsIsrvr.NGOCloseConnection();
			    JtsCode = Excep.getErrorCode();
			    CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT/NGOISGetVolumeAttributes", Excep.errorMsg,
		 false, null, Excep );
			    message = Excep.errorMsg;
			    throw new JPISException(JtsCode, message);
			}

			/* Get Volume and related Volume block details from Transaction Server */
			try {
			    // Blocks are added to vVolBlocksList. If the Vector already held elements, the
			    // count check below fails.
			    JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, ReplicaSiteId, NoOfBlocks, oSQLStat, vVolBlocksList);
			    if(oSQLStat.value != 0) {
			        if(JtsCloseConFlag)
			            JtsIsrvr.NGOCloseConnection();
			        CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
		 "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication", oSQLStat.errorMsg,
		 false, null );
			        message = "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication : " + oSQLStat.errorMsg;
			        throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
			    }
			}
			catch(JtsException Excep) {
			    if(JtsCloseConFlag)
			        JtsIsrvr.NGOCloseConnection();
			    JtsCode = Excep.getErrorCode();
			    CPISGeneral.ErrorLog_MT(5,JtsCode,
		 "GetVolumeBlocksListForReplication_MT/NGOISGetVolBlockListForReplication", Excep.errorMsg,
		 false, null, Excep );
			    message = Excep.errorMsg;
			    throw new JPISException(JtsCode, message);
			}
			// The reported count must match the Vector length exactly. For example, NoOfBlocks 5
			// with 4 elements fails with -6002.
			if(NoOfBlocks.value != vVolBlocksList.size()) {
				if(JtsCloseConFlag)
			            JtsIsrvr.NGOCloseConnection();
				CPISGeneral.ErrorLog_MT(2,-6002,
						 "GetVolumeBlocksListForReplication_MT", "Invalid Vector returned by Transaction Server",
						 false, null );
				message = "Invalid Vector returned by Transaction Server";
				throw new JPISException(-6002, message);
			}
			// Normal exit: close only a connection this method opened.
			if(JtsCloseConFlag)
			    JtsIsrvr.NGOCloseConnection();
			return;
			}
			catch(Exception e) {
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					  "GetVolumeBlocksListForReplication_MT/Exception", e.getMessage(),
					  false, null, e );
			  message = "GetVolumeBlocksListForReplication_MT/Exception : " + e.getMessage();
			  if(JtsCloseConFlag)
			      JtsIsrvr.NGOCloseConnection();
			  throw new JPISException(JtsCode, message);
			}
			catch(Error er) {
			  JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					  "GetVolumeBlocksListForReplication_MT/Error", er.getMessage(),
					  false, null, er );
			  message = "GetVolumeBlocksListForReplication_MT/Error : " + er.getMessage();
			  if(JtsCloseConFlag)
			      JtsIsrvr.NGOCloseConnection();
			  throw new JPISException(JtsCode, message);
			}
		}


	/**
	 * Asks the Transaction Server for the documents of one volume block that are to be replicated
	 * to ReplicaSite. Results come back through the o* holders, vDocIndex and CreateVolBlock.
	 * Every failure is logged through CPISGeneral.ErrorLog_MT and raised as JPISException: -6001
	 * for bad arguments, -6002 for an inconsistent reply, the server's code for server errors, and
	 * -1000 from the catch-all handlers.
	 */
	public static void GetDocListForRepForVolumeBlock_MT(JtsConnection JtsCon,	String JtsAddress,
							     short PortId, 				// Port Identifier
							     String cabinetName, 			// Cabinetname
							     short VolumeId,  			// ID of the Volume to be replicated
							     short ReplicaSite, 			// ID of the Replica Site
							     int VolBlockId,
							     int pnUserId,
							     JPDBShort oVolBlockSize,
							     JPDBString oVolumeName,
							     JPDBChar oReplicateType,	
							     JPDBInteger oNewVolBlockId,
							     JPDBInteger oDocsReplicated,
							     JPDBInteger oNoOfDocsToReplicate,
							     JPDBString oReplicatePath,
							     JPDBString oRepSiteAdd,
							     JPDBShort oRepPortId, 		// Port Identifier
							     JPDBShort oHomeSite, 		// ID of the Home Site
							     JPDBInteger oSQLStat,
							     Vector vDocIndex,
							     JPDBShort CreateVolBlock) throws JPISException
	{
		JtsImgSrvr JtsIsrvr 	 			= null;
		String Version						= null;
		boolean JtsCloseConFlag 			= false;
		String ISEncoding          			= CImageServer.ISEncoding;
		String message 						= null;
		
		try
		{
			// At least one way to reach the Transaction Server is required: an open connection or
			// an address. When JNDI is enabled, neither is used for connecting, but the check
			// still applies.
			if(JtsCon		== null &&
			   JtsAddress	== null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
										false,
										null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);	
			}
			if(PortId 	< 0 ||
			   PortId  > 65535)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid PortId specified for Transaction Server.",
										false,null);
				message = "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);	
			}
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid cabinet name specified.",
										false, null);
				message = "Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			// The cabinet name is recorded globally before the remaining checks, so it is set even
			// when a later validation fails.
			JPISCabinetName.setCabinetName(cabinetName);
			if(VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid VolumeId specified.",
										false, null);
				message = "Invalid VolumeId : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}
			if(ReplicaSite <= 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid ReplicaSite specified.",
										false, null);
				message = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
				throw new JPISException(-6001, message);
			}
			// Zero is an accepted block id; only negative values are rejected.
			if(VolBlockId < 0)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,	
										"GetDocListForRepForVolumeBlock_MT",	
										"Invalid Volume BlockId specified.",
										false, null);
				message = "Invalid Volume BlockId : " + VolBlockId + " specified.";
				throw new JPISException(-6001, message);
			}
			// Every output holder must be supplied up front, because the server call writes into
			// each one and the method reads oSQLStat and oNoOfDocsToReplicate afterwards.
			if(oVolBlockSize == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Block Size:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Block Size:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oVolumeName == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Name:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Name:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oReplicateType == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Replicate Type:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Replicate Type:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oNewVolBlockId == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for New Volume Block Id:NULL specified",
										false, null);
				message = "Invalid Output Parameter for New Volume Block Id:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oDocsReplicated == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for No of Documents Replicated:NULL specified",
										false, null);
				message = "Invalid Output Parameter for No of Documents Replicated:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oNoOfDocsToReplicate == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for No of Documents to Replicate:NULL specified",
										false, null);
				message = "Invalid Output Parameter for No of Documents to Replicate:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oReplicatePath == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Block Replicate Path:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Block Replicate Path:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oRepSiteAdd == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Replica Site Address:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Replica Site Address:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oRepPortId == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Replica Site Port Id:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Replica Site Port Id:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(oHomeSite == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Volume Home Site Id:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Volume Home Site Id:NULL specified.";
				throw new JPISException(-6001, message);
			}
			if(oSQLStat == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Status:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Status:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(vDocIndex == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Document List:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Document List:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			if(CreateVolBlock == null)
			{
				CPISGeneral.ErrorLog_MT(3,
										-6001,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Output Parameter for Create Volume Block Flag:NULL specified",
										false, null);
				message = "Invalid Output Parameter for Create Volume Block Flag:NULL specified.";					
				throw new JPISException(-6001, message);
			}
			// Connection choice: JNDI settings in CImageServer take precedence over both JtsCon
			// and JtsAddress; otherwise a fresh socket is opened to JtsAddress only when no JtsCon
			// is supplied. JtsCloseConFlag is set only for connections opened here, so a caller's
			// JtsCon is never closed by this method.
			if(CImageServer.IsJNDI == true)
			{
				try
				{
					JtsIsrvr 	 = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							   CImageServer.ISJndiContextFactory,
							   CImageServer.ISLookupBean,
							   CImageServer.ISUrlPackagePrefix,
							   CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// Cleared so that no close is attempted on a connection that never opened;
					// JtsCloseConFlag is still false at this point.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
											JtsCode, 
											"GetDocListForRepForVolumeBlock_MT",
											JtsExcep.errorMsg,
											false, null,JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr 	 = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,
											JtsCode, 
											"GetDocListForRepForVolumeBlock_MT",
											JtsExcep.errorMsg,
											false, null,JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			
			// LockBy and ProcId are filled by the server but are not returned to the caller.
			JPDBInteger LockBy=new JPDBInteger();
			JPDBShort ProcId=new JPDBShort();
			Version = "4.0";
			try
			{
				// The (short)1 argument is passed unchanged on every call. CreateVolBlock is
				// handed to the server together with the other holders.
				JtsIsrvr.NGOISReplicateVolBlock(cabinetName,
								VolumeId,
								VolBlockId,
								ReplicaSite,
								pnUserId,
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
								LockBy,
								ProcId,
								CreateVolBlock);
				// A non-zero status in oSQLStat means the server call failed without throwing, so
				// it is turned into a JPISException that carries the server's own code and
				// message.
				if(oSQLStat.value != 0)
				{
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					CPISGeneral.ErrorLog_MT(2,
											oSQLStat.value,
											"GetDocListForRepForVolumeBlock_MT/NGOISReplicateVolBlock",
											oSQLStat.errorMsg,
											false,null);
					message = oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep)
			{
				// A connection opened here is closed before the server exception is rethrown with
				// its own error code.
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				int 	JtsCode		= Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode, 
										"GetDocListForRepForVolumeBlock_MT/NGOISReplicateVolBlock",
										Excep.errorMsg,
										false, null,
										Excep);
				message = Excep.errorMsg;
				throw new JPISException(JtsCode ,message);
			}
			// The server reports a document count separately from the list it fills, so a mismatch
			// between that count and the vector size is treated as a bad reply and raised as
			// -6002, after closing any connection this method opened.
			if(oNoOfDocsToReplicate.value != vDocIndex.size())
			{
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				CPISGeneral.ErrorLog_MT(2,
										-6002,
										"GetDocListForRepForVolumeBlock_MT",
										"Invalid Vector returned by Transaction Server",
										false,null);
				message = "Invalid Vector returned by Transaction Server";
				throw new JPISException(-6002,message);
			}		
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
	}
	catch(Exception e)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, 
								"GetDocListForRepForVolumeBlock_MT/Exception",
								e.getMessage(),
								false, null, e);
		message = "GetDocListForRepForVolumeBlock_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
	catch(Error er)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode, 
								"GetDocListForRepForVolumeBlock_MT/Error",
								er.getMessage(),
								false, null, er);
		message = "GetDocListForRepForVolumeBlock_MT/Error : " + er.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
}

/**
 * Lists the replica sites of a volume into vSiteInfoList, with their count in oNoOfSitesFnd. It
 * uses the same connection rules and error codes as GetDocListForRepForVolumeBlock_MT.
 */
public static void GetSitesForVolume_MT(JtsConnection JtsCon,
							String JtsAddress, 
							short PortId, 
							String cabinetName, 
							short VolumeId, 
							JPDBInteger oNoOfSitesFnd, 
							Vector vSiteInfoList) throws JPISException
{
	JPDBInteger oSQLStat 	= new JPDBInteger();
	JtsImgSrvr  JtsIsrvr  	= null;
	boolean JtsCloseConFlag = false;
	String message 			= null;
	String ISEncoding       = CImageServer.ISEncoding;
	try
	{
		if(JtsCon		== null &&
		   JtsAddress	== null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",									false,null);				
			message = "GetSitesForVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);	
		}
		if(PortId 	< 0 ||
		   PortId  > 65535)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid PortId specified for Transaction Server.",									
									false,null);
			message = "GetSitesForVolume_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
			throw new JPISException(-6001,message);	
		}
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",	
									"Invalid cabinet name specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid Cabinet Name : " + cabinetName	+ " specified.";
			throw new JPISException(-6001,message);
		}
		// The cabinet name is stored before the VolumeId and output checks run.
		JPISCabinetName.setCabinetName(cabinetName);
		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",		
									"Invalid VolumeId specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
			throw new JPISException(-6001,message);
		}
		if(oNoOfSitesFnd == null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid Output Parameter For NoOfSitesFnd:NULL specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid NoOfSitesFnd : " + oNoOfSitesFnd + " specified.";
			throw new JPISException(-6001,message);
		}
		if(vSiteInfoList == null)
		{
			CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetSitesForVolume_MT",
									"Invalid Output Parameter For vSiteInfoList:NULL specified.",
									false, null);
			message = "GetSitesForVolume_MT : Invalid vSiteInfoList : " + vSiteInfoList + " specified.";
			throw new JPISException(-6001,message);
		}
		// Set before connecting, so a caller sees -1 rather than a stale count if the call fails
		// before the server fills it in.
		oNoOfSitesFnd.value = -1;
		// Same connection precedence as the replication call: JNDI first, then a new socket to
		// JtsAddress when JtsCon is null, else the caller's connection. Only connections opened
		// here are closed.
		if(CImageServer.IsJNDI == true)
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
				// Connection failure: nothing was opened, so there is nothing to close before
				// rethrowing with the server's code.
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode,
										"GetSitesForVolume_MT/NGOConnectToServer",
										JtsExcep.errorMsg, 
										false, null,JtsExcep);
				message = "GetSitesForVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else if(JtsCon == null)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,
										JtsCode,
										"GetSitesForVolume_MT/NGOConnectToServer",
										JtsExcep.errorMsg,
										false, null, JtsExcep);
				message = "GetSitesForVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else
			JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
		try
		{
        	 JtsIsrvr.NGOISGetSitesForVolume(cabinetName,
											VolumeId,
											oNoOfSitesFnd,
											oSQLStat,
											vSiteInfoList);
			// A non-zero oSQLStat is the server's failure code; it becomes the code of the raised
			// exception.
			if(oSQLStat.value != 0)
			{
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				CPISGeneral.ErrorLog_MT(2,
										oSQLStat.value,
										"GetSitesForVolume_MT/NGOISGetSitesForVolume",
										oSQLStat.errorMsg, 
										false, null);
				message = "GetSitesForVolume_MT/NGOISGetSitesForVolume: " + oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value, message);
			}
		}
		catch(JtsException Excep)
		{
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			int JtsCode = Excep.getErrorCode();
			message = "GetSitesForVolume_MT/NGOISGetSitesForVolume: " + Excep.errorMsg;
			CPISGeneral.ErrorLog_MT(5,
									JtsCode,
									"GetSitesForVolume_MT/NGOISGetSitesForVolume",
									message,
									false, null, Excep);
			throw new JPISException(JtsCode,message);
		}
		// The site count must match the number of entries placed in vSiteInfoList; otherwise the
		// reply is rejected with -6002, after closing any connection this method opened.
		if(oNoOfSitesFnd.value != vSiteInfoList.size())
		{
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			message = "GetSitesForVolume_MT/NGOISGetSitesForVolume: Invalid Vector returned by Transaction Server";
			CPISGeneral.ErrorLog_MT(5,
									-6002,
									"GetSitesForVolume_MT/NGOISGetSitesForVolume",
									message,
									false,null);
			throw new JPISException(-6002,message);
		}		
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
	}
	catch(Exception e)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode,
								"GetSitesForVolume_MT/Exception",
								e.getMessage(),
								false, null, e);
		message = "GetSitesForVolume_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
	catch(Error er)
	{
		int JtsCode	= -1000;
		CPISGeneral.ErrorLog_MT(-1000,
								JtsCode,
								"GetSitesForVolume_MT/Error",
								er.getMessage(),
								false, null, er);
		message = "GetSitesForVolume_MT/Error : " + er.getMessage();
		if(JtsCloseConFlag)				
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
}



	// Fetches the list of sites of a cabinet from the transaction server
	static public void GetSitesList_MT(JtsConnection JtsCon,
			String JtsAddress, short PortId, String cabinetName,
			JPDBInteger oNoOfSitesFnd, Vector vSiteList, int error)
			throws JPISException {
		// Status filled in by the server call. Any nonzero value is turned into a JPISException
		// that carries this code and its message.
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		// True only when this method opened the connection itself. Every exit path checks it so
		// that a caller's JtsCon is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;

		// To connect to the JtsConnServer using the Encoding specified by the
		// user
		String ISEncoding = CImageServer.ISEncoding;
		// Each validation failure is logged with code -6001 before it is thrown, so the log and
		// the exception carry the same code.
		try {
			// Check for InputParameters validity
			// Check if JtsCon and JtsAddress are NULL then throw Exception
			if (JtsCon == null && JtsAddress == null) {
				// Only one of JtsCon and JtsAddress is needed. JtsAddress is used only when JtsCon
				// is null and JNDI is off.
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if PortId is valid
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message = "Invalid PortId : " + PortId
						+ " specified for Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if cabinetName is valid
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT", "Invalid cabinet name specified.",
						false, null);
				message = "Invalid Cabinet Name : " + cabinetName
						+ " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Store Cabinet Name
			JPISCabinetName.setCabinetName(cabinetName);

			// Check if oNoOfSitesFnd is valid
			if (oNoOfSitesFnd == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid Output Parameter For NoOfSitesFnd:NULL specified.",
						false, null);
				message = "GetSitesList_MT : Invalid NoOfSitesFnd : "
						+ oNoOfSitesFnd + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if vSiteList is valid
			if (vSiteList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetSitesList_MT",
						"Invalid Output Parameter For vSiteList:NULL specified.",
						false, null);
				message = "GetSitesList_MT : Invalid vSiteList : " + vSiteList
						+ " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Set No of Sites to -1 by default
			oNoOfSitesFnd.value = -1;

			// In JNDI mode the provider settings of CImageServer are always used, so JtsCon,
			// JtsAddress and PortId are ignored apart from the checks above.
			if (CImageServer.IsJNDI == true) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// Always create a seperate Connection to Server
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// Set only after the connect succeeds. A failed connect leaves it false, so
					// the catch blocks below never try to close it.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// Reset so that a half-built server object is not used after a failed connect.
					JtsIsrvr = null; // connection failed
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetSitesList_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(JtsCode, message);
				}
			} else {
				// Check if JtsConnHandle is NULL then create new Connection.
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						// Always create a seperate Connection to Server
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,
								0);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null; // connection failed
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
								"GetSitesList_MT/NGOConnectToServer",
								JtsExcep.errorMsg, false, null, JtsExcep);
						message = JtsExcep.errorMsg;

						// Throw Exception with stack info
						throw new JPISException(JtsCode, message);
					}
				} else {
					// else use JtsConHandle
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			// The server fills vSiteList and sets oNoOfSitesFnd. oNoOfSitesFnd was preset to -1,
			// so it stays -1 if the call fails before setting it.
			try {
				JtsIsrvr.NGOISGetSitesList(cabinetName, oNoOfSitesFnd,
						oSQLStat, vSiteList, error);

				// A nonzero status means the query failed even though no JtsException was raised.
				if (oSQLStat.value != 0) {
					// The connection is closed before throwing, because the throw leaves this
					// method.
					if (JtsCloseConFlag) {
						// Close Connection as another Connection was created
						JtsIsrvr.NGOCloseConnection();
					}

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"GetSitesList_MT/NGOISGetSitesList",
							oSQLStat.errorMsg, false, null);
					message = oSQLStat.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				// A JtsException from the query has its server error code kept in the
				// JPISException, rather than being mapped to -6001 or -1000.
				if (JtsCloseConFlag) {
					// Close Connection as another Connection was created
					JtsIsrvr.NGOCloseConnection();
				}

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"GetSitesList_MT/NGOISGetSitesList", message, false,
						null, Excep);

				// Throw Exception with stack info
				throw new JPISException(JtsCode, message);
			}

			// Check if vSiteList size is equal to NoOfSitesFnd else throw
			// exception
			if (oNoOfSitesFnd.value != vSiteList.size()) {
				// Count and list must agree. For example, a reported count of 3 with a Vector of 2
				// entries is rejected with -6002, and vSiteList still holds the partial entries.
				if (JtsCloseConFlag) {
					// Close Connection as another Connection was created
					JtsIsrvr.NGOCloseConnection();
				}

				// else throw error
				message = "Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5, -6002,
						"GetSitesList_MT/NGOISGetSitesList", message, false,
						null);

				// Throw Exception with stack info
				throw new JPISException(-6002, message);
			}

			// Normal exit. A connection opened here is closed, and a caller's JtsCon is left open.
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}
		}// End Try
		catch (Exception e) {
			// Any other Exception that reaches here is reported as -1000, with the original
			// message after a method prefix.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSitesList_MT/Exception",
					e.getMessage(), false, null, e);
			message = "GetSitesList_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
		catch (Error er) {
			// Errors are caught as well, so the caller receives a JPISException with code -1000
			// instead of an Error.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSitesList_MT/Error",
					er.getMessage(), false, null, er);
			message = "GetSitesList_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
	}// End of GetSitesList_MT Function

	// Fetches the attributes of a volume from the transaction server
	static public void GetVolumeAttributes_MT(JtsConnection JtsCon,
			String JtsAddress, short PortId, String cabinetName,
			short VolumeId, JPDBShort HomeSite, JPDBString SiteName,
			JPDBString VolumeName, JPDBShort VolBlockSize, JPDBChar RepType,
			JPDBString DefVolumePath) throws JPISException {
		// Status filled in by NGOISGetVolumeAttributes. A nonzero value becomes the code of the
		// thrown JPISException.
		JPDBInteger SQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		// True only when this method opened the connection, so only that connection is ever closed
		// here.
		boolean JtsCloseConFlag = false;
		String message = null;

		// To connect to the JtsConnServer using the Encoding specified by the
		// user
		String ISEncoding = CImageServer.ISEncoding;

		// The validation order decides which -6001 message is reported when several arguments are
		// bad at once.
		try {
			// Check for InputParameters validity
			// Check if JtsCon and JtsAddress are NULL then throw Exception
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if PortId is valid
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid PortId specified for Transaction Server.",
						false, null);
				message = "Invalid PortId : " + PortId
						+ " specified for Transaction Server.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if cabinetName is valid
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : " + cabinetName
						+ " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Store Cabinet Name
			JPISCabinetName.setCabinetName(cabinetName);

			// Check if VolumeId is valid
			if (VolumeId <= 0) {
				// Volume ids must be positive, so zero and negative values are rejected before any
				// connection is made.
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid VolumeId specified.", false, null);
				message = "Invalid VolumeId : " + VolumeId + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if HomeSite is valid
			if (HomeSite == null) {
				// All six output holders must be non-null, because the server writes the volume
				// attributes into them.
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For HomeSite:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid HomeSite : "
						+ HomeSite + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if SiteName is Valid
			if (SiteName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For SiteName:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid SiteName : "
						+ SiteName + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if VolumeName is Valid
			if (VolumeName == null) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For VolumeName:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid VolumeName : "
						+ VolumeName + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if VolBlockSize is Valid
			if (VolBlockSize == null) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For VolBlockSizee:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid VolBlockSize : "
						+ VolBlockSize + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if RepType is Valid
			if (RepType == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For RepType:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid RepType : "
						+ RepType + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// Check if DefVolumePath is Valid
			if (DefVolumePath == null) {
				CPISGeneral.ErrorLog_MT(
						3,
						-6001,
						"GetVolumeAttributes_MT",
						"Invalid Output Parameter For DefVolumePath:NULL specified.",
						false, null);
				message = "GetVolumeAttributes_MT : Invalid DefVolumePath : "
						+ DefVolumePath + " specified.";

				// Throw Exception with stack info
				throw new JPISException(-6001, message);
			}

			// JNDI mode always opens a fresh connection from the CImageServer settings and ignores
			// JtsCon.
			if (CImageServer.IsJNDI == true) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// Always create a seperate Connection to Server
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// Set only after the connect succeeds. A failed connect leaves it false, so no
					// close is attempted.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null; // connection failed
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"GetVolumeAttributes_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(JtsCode, message);
				}
			} else {
				// Check if JtsConHandle is NULL then create new Connection.
				if (JtsCon == null) {
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);

						// Always create a seperate Connection to Server
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,
								0);
						JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null; // connection failed
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
								"GetVolumeAttributes_MT/NGOConnectToServer",
								JtsExcep.errorMsg, false, null, JtsExcep);
						message = JtsExcep.errorMsg;

						// Throw Exception with stack info
						throw new JPISException(JtsCode, message);
					}
				} else {
					// else use JtsConHandle
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
			}

			try {
				// The attributes are written into HomeSite, SiteName, VolumeName, VolBlockSize,
				// RepType and DefVolumePath. Their contents are defined only when SQLStat is 0.
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
						HomeSite, SiteName, VolumeName, VolBlockSize, RepType,
						DefVolumePath, SQLStat);

				// A nonzero SQLStat is a server-side failure that raises no JtsException.
				if (SQLStat.value != 0) {
					if (JtsCloseConFlag) {
						// Close Connection as another Connection was created
						JtsIsrvr.NGOCloseConnection();
					}

					CPISGeneral.ErrorLog_MT(2, SQLStat.value,
							"GetVolumeAttributes_MT"
									+ "/NGOISGetVolumeAttributes",
							SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;

					// Throw Exception with stack info
					throw new JPISException(SQLStat.value, message);
				}
			} catch (JtsException Excep) {
				// The server error code from the JtsException is kept in the thrown JPISException.
				if (JtsCloseConFlag) {
					// Close Connection as another Connection was created
					JtsIsrvr.NGOCloseConnection();
				}

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"GetVolumeAttributes_MT"
								+ "/NGOISGetVolumeAttributes", message, false,
						null, Excep);

				// Throw Exception with stack info
				throw new JPISException(JtsCode, message);
			}

			// Normal exit. Only a connection opened by this method is closed.
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}
		}// End Try
		catch (Exception e) {
			// Exceptions not handled above are reported as -1000, with the method name as a prefix
			// on the message.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"GetVolumeAttributes_MT/Exception", e.getMessage(), false,
					null, e);
			message = "GetVolumeAttributes_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
		catch (Error er) {
			// Errors are also converted, so callers only ever see JPISException from this method.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
					"GetVolumeAttributes_MT/Error", er.getMessage(), false,
					null, er);
			message = "GetVolumeAttributes_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag) {
				// Close Connection as another Connection was created
				JtsIsrvr.NGOCloseConnection();
			}

			// Throw Exception with stack info
			throw new JPISException(JtsCode, message);
		}// End Catch
	}// End of GetVolumeAttributes_MT Function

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

    /**
     * Fills oNoOfVolumes and vVolumeList for cabinetName. Throws -6001 for bad arguments, the
     * server status code for a non-zero SQL status, and -6002 if the count and the vector size
     * disagree.
     */
    public static void  
GetVolumesList_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, 
		   JPDBInteger  oNoOfVolumes, Vector vVolumeList) throws JPISException
    {
	JtsImgSrvr	JtsIsrvr		= null;
	boolean	        JtsCloseConFlag		= false;
	String message 		= null;
	String ISEncoding 	= CImageServer.ISEncoding;
	try
	{
			// Check for Invalid Socket & PortId parameter
		if( JtsCon == null && JtsAddress == null )
		{	
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );

			message ="GetVolumesList_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
	
			throw new JPISException(-6001,message);	
		}
	  
		// PortId is a short, so it can never exceed 65535. In practice this rejects only negative
		// ports.
		if( (PortId < 0) || (PortId > 65535) )	
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumesList_MT","Invalid PortId specified for Transaction Server.", false, null  );

			message ="GetVolumesList_MT : " + 
					"Invalid PortId : " + PortId + " specified for Transaction Server."; 

			throw new JPISException(-6001,message);
		}	

		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid cabinetName specified", false, null  );

			message ="GetVolumesList_MT : " + "Invalid cabinetName (null) specified.";

			throw new JPISException(-6001,message);
		}

		// The output holders must be supplied by the caller, because the server call writes its
		// results into them.
		if( oNoOfVolumes == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid Output Parameter For oNoOfVolumes:NULL specified.", false, null  );

			message ="GetVolumesList_MT : " + "Invalid oNoOfVolumes : " + 
						 oNoOfVolumes + " specified.";
			throw new JPISException(-6001,message);		
		}

		if( vVolumeList == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumesList_MT","Invalid Output Parameter For vVolumeList:NULL specified.", false, null  );

			message ="GetVolumesList_MT : " + "Invalid vVolumeList : " + 
						 vVolumeList + " specified.";
			throw new JPISException(-6001,message);		
		}

		// JNDI mode takes every connection setting from CImageServer and ignores JtsCon,
		// JtsAddress and PortId.
		if(CImageServer.IsJNDI)
		{
			//connect to the transaction server
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
			
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
											CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
											CImageServer.ISPartitionName);
				// The flag is set only after the connect succeeds, so a failed connect never
				// triggers a close on a handle that was never opened.
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				// The handle is cleared before rethrowing. The flag is still false here, so the
				// outer handlers will not try to close it.
				JtsIsrvr = null;

				int JtsCode = JtsExcep.getErrorCode();

				CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesList_MT/NGOConnectToServer",
									JtsExcep.errorMsg,false,null,JtsExcep);

				message = "GetVolumesList_MT/NGOConnectToServer : "+JtsExcep.errorMsg;

				throw new JPISException(JtsCode,message);
			}
		}
		else
		{
			// A caller-supplied connection is wrapped and reused. In that case the flag stays
			// false, so this method never closes a connection it does not own.
			if(JtsCon==null)	
			{	
				//connect to the transaction server
				try
				{
					JtsIsrvr= new JtsImgSrvr(ISEncoding);
					// The final argument 0 is passed as given. Its meaning is defined by
					// JtsImgSrvr.
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();

					CPISGeneral.ErrorLog_MT(5,JtsCode,
						"GetVolumesList_MT/NGOConnectToServer",
					JtsExcep.errorMsg,false,null,JtsExcep);

					message = "GetVolumesList_MT/NGOConnectToServer"+" : "+JtsExcep.errorMsg;
				
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);	
			}
		}

		JPDBInteger  oSQLStat  = new JPDBInteger();
	
		try
		{
			JtsIsrvr.NGOISGetVolumesList(cabinetName,oNoOfVolumes,oSQLStat,vVolumeList);

			// A non-zero SQL status becomes the exception code, so callers see the server's own
			// error value.
			if( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
						   "GetVolumesList_MT",oSQLStat.errorMsg,false,null);

				message = "GetVolumesList_MT/NGOISGetVolumesList : "+oSQLStat.errorMsg;
	
		        if (JtsCloseConFlag)	
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(oSQLStat.value,message);
			}

		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
	
			CPISGeneral.ErrorLog_MT(5,JtsCode,
									"GetVolumesList_MT",Excep.errorMsg,false,null,Excep);

			message = "GetVolumesList_MT/NGOISGetVolumesList"+" : "+Excep.errorMsg;

			if (JtsCloseConFlag)	
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode,message);
		}

		// The server-reported count must match the number of vector entries. A mismatch is treated
		// as a malformed reply and reported as -6002.
		if(oNoOfVolumes.value != vVolumeList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002,
				"GetVolumesList_MT","Invalid Vector returned by Transaction Server",false,null);
	
			message = "GetVolumesList_MT"+" : "+"Invalid Vector returned by Transaction Server";

			if (JtsCloseConFlag)	
			JtsIsrvr.NGOCloseConnection();

			throw new JPISException(-6002,message);
		}
        
		// This is the success path. An owned connection is closed here, and a caller's connection
		// is left open.
		if (JtsCloseConFlag)	
		JtsIsrvr.NGOCloseConnection();

	}// Try ends
	catch(Exception e)
	{
		// Any other exception or Error is collapsed to code -1000. The original message is kept in
		// the text.
		int JtsCode = -1000;

		CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetVolumesList_MT/Exception",e.getMessage(),false,null,e);			
	
		message = "GetVolumesList_MT/Exception : "+e.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}

	catch(Error er)
	{
		int JtsCode = -1000;

		CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetVolumesList_MT/Error",er.getMessage(),false,null,er);			
	
		message = "GetVolumesList_MT/Error : "+er.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}
    }
	
	
    /*-------------------------------------------------------------------------------------------------

			GetVolumeReplicationStatus_MT
			---------------------------------------------------------------------------------------------------*/
	
	public static void  
	   GetVolumeReplicationStatus_MT(  JtsConnection JtsCon, String JtsAddress, short PortId,
					   String cabinetName, short VolumeId, JPDBShort VolHomeSite, 
					   JPDBInteger NoOfDocsOnHomeSite, JPDBInteger NoOfRepSites,
					   Vector vReplicaStatList)throws JPISException
	{
		// The status holder is created up front so the server call can report its SQL result into
		// it.
		JPDBInteger SQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message 		    = null;
		String ISEncoding 	    = CImageServer.ISEncoding;

		try
		{
			// Check for Invalid Socket & PortId parameter
			if( JtsCon == null && JtsAddress == null )
			{   
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeReplicationStatus_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
			
				message ="GetVolumeReplicationStatus_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		
				throw new JPISException(-6001,message);	
			}
	  
		if( (PortId < 0) || (PortId > 65535) )	
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
									"GetVolumeReplicationStatus_MT",
									 "Invalid PortId specified for Transaction Server.", false, null  );
			message ="GetVolumeReplicationStatus_MT : " + 
					 "Invalid PortId : " + PortId + " specified for Transaction Server."; 
			throw new JPISException(-6001,message);
		}	
	
		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeReplicationStatus_MT",
					"Invalid cabinetName specified", false, null  );
	
			message ="GetVolumeReplicationStatus_MT : " + 
					"Invalid Cabinet Name (null) specified.";

			throw new JPISException(-6001,message);
		}

		// Volume ids must be positive; zero and negative values are rejected before any connection
		// is made.
		if( VolumeId <= 0 )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
							"GetVolumeReplicationStatus_MT","Invalid VolumeId specified", false, null  );

			message ="GetVolumeReplicationStatus_MT : " + "Invalid VolumeId : " + 
					 VolumeId + " specified."; 

			throw new JPISException(-6001,message);
		}

		if( VolHomeSite == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeReplicationStatus_MT","Invalid Output Parameter For VolHomeSite:NULL specified.", false, null  );
		
			message ="GetVolumeReplicationStatus_MT : " + "Invalid VolHomeSite : " + 
				 VolHomeSite + " specified.";
			throw new JPISException(-6001,message);	
		}

		if( NoOfDocsOnHomeSite == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
			"GetVolumeReplicationStatus_MT","Invalid Output Parameter For NoOfDocsOnHomeSite:NULL specified.", false, null  );
		
			message ="GetVolumeReplicationStatus_MT : " + "Invalid NoOfDocsOnHomeSite : " + 
				NoOfDocsOnHomeSite + " specified.";
	
			throw new JPISException(-6001,message);
	
		}


		if( NoOfRepSites == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
				"GetVolumeReplicationStatus_MT","Invalid Output Parameter For NoOfRepSites:NULL specified.", false, null  );
	
			message ="GetVolumeReplicationStatus_MT : " + "Invalid NoOfRepSites : " + 
					 NoOfRepSites+" specified.";

			throw new JPISException(-6001,message);
		}


		if( vReplicaStatList == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumeReplicationStatus_MT","Invalid Output Parameter For vReplicaStatList:NULL specified.", false, null  );
			message ="GetVolumeReplicationStatus_MT : " + "Invalid vReplicaStatList : " + 
						 vReplicaStatList + " specified.";
			throw new JPISException(-6001,message);
		}

		// JNDI mode uses the CImageServer settings and ignores the connection arguments.
		if(CImageServer.IsJNDI)
		{
			//connect to the transaction server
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
			    int JtsCode = JtsExcep.getErrorCode();
				
	            CPISGeneral.ErrorLog_MT(5,JtsCode,
				"GetVolumeReplicationStatus_MT/NGOConnectToServer",
				JtsExcep.errorMsg,false,null,JtsExcep);

				message = "GetVolumeReplicationStatus_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
		}
		else
		{
			if( JtsCon == null )	
			{	
				//connect to the transaction server
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding); 
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					CPISGeneral.ErrorLog_MT(5,JtsCode,
					"GetVolumeReplicationStatus_MT/NGOConnectToServer",JtsExcep.errorMsg,
					false,null,JtsExcep);

					message = "GetVolumeReplicationStatus_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				// The caller owns this connection, so JtsCloseConFlag stays false and it is never
				// closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			} 	  
		}

		try
		{
			JtsIsrvr.NGOISGetVolumeReplicationStatus(cabinetName,VolumeId,VolHomeSite,
									     NoOfDocsOnHomeSite,NoOfRepSites,
									     SQLStat,vReplicaStatList); 
	 
			// A non-zero status is logged and rethrown with the server's code. An owned connection
			// is closed first.
			if( SQLStat.value != 0 )
			{

				CPISGeneral.ErrorLog_MT(2,SQLStat.value,"GetVolumeReplicationStatus_MT",
					SQLStat.errorMsg,false,null);
			
				message = "GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+SQLStat.errorMsg;

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(SQLStat.value,message);
			}			

		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();

		    CPISGeneral.ErrorLog_MT(5,JtsCode,
						"GetVolumeReplicationStatus_MT",Excep.errorMsg,false,null,Excep);

			message = "GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+Excep.errorMsg;

		 	if (JtsCloseConFlag)
	            JtsIsrvr.NGOCloseConnection();

		   	throw new JPISException(JtsCode,message);
		}

		// The number of replica sites must equal the number of status entries returned. Otherwise
		// the reply is rejected with -6002.
		if( NoOfRepSites.value != vReplicaStatList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002,
					"GetVolumeReplicationStatus","Invalid Vector returned by Transaction Server",false,null);
		
           	message = "GetVolumeReplicationStatus_MT : "+"Invalid Vector returned by Transaction Server";
		
		 	if (JtsCloseConFlag)
		    	JtsIsrvr.NGOCloseConnection();

            throw new JPISException(-6002,message);
		}
		// An owned connection is closed on success, and a shared one is left open.
		if (JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();

	} // Try ends
	catch(Exception e)
	{
		// Unexpected exceptions and Errors are both reported as -1000.
		int JtsCode = -1000;

		CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumeReplicationStatus/Exception",
		e.getMessage(),false,null,e);			
	
		message = "GetVolumeReplicationStatus/Exception : "+e.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}

    catch(Error er)
	{
		int JtsCode = -1000;
	
		CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetVolumeReplicationStatus/Error",er.getMessage(),false,null,er);			
	
		message = "GetVolumeReplicationStatus/Error : "+er.getMessage();

		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
	
		throw new JPISException(JtsCode,message);
	}
    }
	
    /*---------------------------------------------------------------------------------------------------
			
			GetVolumeIdFromName_MT
			--------------------------------------------------------------------------------------------------*/
	    
     public static void GetVolumeIdFromName_MT(  JtsConnection JtsCon, String JtsAddress, 
						 short PortId,String cabinetName, 
						 String VolumeName, JPDBShort VolumeId)throws JPISException
    {
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr	JtsIsrvr = null;
		boolean	JtsCloseConFlag = false;
		String message 		= null;
		String ISEncoding 	= CImageServer.ISEncoding;

		
		try
		{
			// Check for Invalid Socket & PortId parameter
			if( JtsCon == null && JtsAddress == null )
			{	
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeIdFromName_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );

				message ="GetVolumeIdFromName_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		
				throw new JPISException(-6001,message);	
			}
	  
			if( (PortId < 0) || (PortId > 65535) )	
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeIdFromName_MT","Invalid PortId specified for Transaction Server.", false, null  );

				message ="GetVolumeIdFromName_MT : " + 
						 "Invalid PortId : " + PortId + " specified for Transaction Server."; 

				throw new JPISException(-6001,message);
			}	
			
			// check for cabinetName parameter
		
			if( cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
					"GetVolumeIdFromName_MT","Invalid cabinetName specified", false, null  );
	
				message ="GetVolumeIdFromName_MT : " + 
					"Invalid cabinetName (null) specified.";

				throw new JPISException(-6001,message);
			}
		
			// The cabinet name is recorded globally as soon as it is non-null. This happens even
			// if the volume name or output checks below then fail.
			JPISCabinetName.setCabinetName(cabinetName);
			// check for VolumeName parameter
			if( VolumeName == null || VolumeName.length() > 35 )
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumeIdFromName_MT","Invalid VolumeName specified", false, null );


				message ="GetVolumeIdFromName_MT : " + "Invalid VolumeName :" +
						 VolumeName + " specified."; 
		
				throw new JPISException(-6001,message);
			}

			// VolumeId is the output holder for the lookup result, so it cannot be null.
			if( VolumeId == null )
			{
				CPISGeneral.ErrorLog_MT(3,-6001, 
						"GetVolumeIdFromName_MT","Invalid Output Parameter For VolumeId:NULL specified.", false, null  );

				message ="GetVolumeIdFromName_MT: " + "Invalid VolumeId : "+
						 VolumeId+" specified.";

				throw new JPISException(-6001,message);		
			}
	
			// JNDI mode ignores JtsCon, JtsAddress and PortId and connects with the CImageServer
			// settings.
			if(CImageServer.IsJNDI)
			{
				//connect to the transaction server
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					CPISGeneral.ErrorLog_MT(5,JtsCode,
						"GetVolumeIdFromName_MT/NGOConnectToServer",			
						JtsExcep.errorMsg,false,null,JtsExcep);

					message = "GetVolumeIdFromName_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if(JtsCon==null)	
				{	
					// connect to the transaction server
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						// The flag is set only after a successful connect, so cleanup never
						// touches a handle that failed to open.
						JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
	
						CPISGeneral.ErrorLog_MT(5,JtsCode,
							"GetVolumeIdFromName_MT/NGOConnectToServer",
							JtsExcep.errorMsg,false,null,JtsExcep);

						message = "GetVolumeIdFromName_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
				{
					// A wrapped caller connection is not closed by this method.
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				} 	  
			}
			try
			{
				JtsIsrvr.NGOISGetVolumeId(cabinetName,VolumeName,VolumeId,oSQLStat);
	    
				// A non-zero SQL status is raised with the server's own code after an owned
				// connection is closed.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
											"GetVolumeIdFromName_MT",oSQLStat.errorMsg,false,null);

					message = "GetVolumeIdFromName_MT/NGOISGetVolumeId : "+oSQLStat.errorMsg;

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
 
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
		
				CPISGeneral.ErrorLog_MT(5,JtsCode,
					"GetVolumeIdFromName_MT",Excep.errorMsg,false,null,Excep);

				message = "GetVolumeIdFromName_MT/NGOISGetVolumeId : "+Excep.errorMsg;
	
				if ( JtsCloseConFlag )
			        JtsIsrvr.NGOCloseConnection();

	   			throw new JPISException(JtsCode,message);
			}
		      	
			// An owned connection is closed on success, and a caller-supplied one stays open.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}// Try Ends       	
		catch(Exception e)
		{
			// Anything else thrown is reported as -1000, with the original message kept.
			int JtsCode = -1000;
	
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
									"GetVolumeIdFromName_MT/Exception",e.getMessage(),false,null,e);			
		
			message = "GetVolumeIdFromName_MT/Exception : "+e.getMessage();

			if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		
			throw new JPISException(JtsCode,message);
		}
	
	   catch(Error er)
	   {
			int JtsCode = -1000;
	
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
									"GetVolumeIdFromName_MT/Error",er.getMessage(),false,null,er);			
		
			message = "GetVolumeIdFromName_MT/Error : "+er.getMessage();

			if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection();
		
			throw new JPISException(JtsCode,message);
	   }

    }



	/**
	 * Puts the data report for one volume and site of a cabinet into DocSum. A JtsCon supplied by
	 * the caller is used as-is and never closed here.
	 */
	static public void GetDataReport_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
								String cabinetName, short VolumeId, short SiteId, JPDBInteger DocSum)
								throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();

		JtsImgSrvr JtsIsrvr = null;
		// Set to true only after this method has opened its own connection. Every close below is
		// guarded by this flag, so a connection the caller owns stays open.
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
	   
		try {
			// The request is rejected only when both JtsCon and JtsAddress are null. Either one
			// alone is enough, and in JNDI mode neither is used.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
								   "GetDataReport_MT", 
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									   false, null);
				message = "GetDataReport_MT : Invalid Socket Handle or "+
							"Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// PortId is a short, so it can never exceed 65535. In practice this check rejects only
			// negative ports.
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
								"GetDataReport_MT", 
								"Invalid PortId specified for Transaction Server.", 
									  false, null);
				message = "GetDataReport_MT : Invalid PortId : "+
									PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDataReport_MT", "Invalid cabinetName specified", 
															  false, null);
				message = "GetDataReport_MT : Invalid Cabinet Name (null) Specified.";  
				throw new JPISException(-6001,message);
			}

			// A VolumeId of zero or less is rejected. SiteId is passed through without any check.
			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDataReport_MT", "Invalid VolumeId specified", 
												 false, null);
				message = "GetDataReport_MT : Invalid VolumeId :"+ VolumeId +
														"specified Specified.";
				throw new JPISException(-6001,message);
			}

			if(DocSum == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
							"GetDataReport_MT", "Invalid Output Parameter For DocSum:NULL specified.", 
																 false, null);
				// DocSum is null here, so the message reads "null".
				message = "GetDataReport_MT: Invalid DocSum : "+DocSum+" specified.";
				throw new JPISException(-6001,message);
			}

            //get the connection
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
                            CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // The flag is still false at this point, so the outer catch never tries to
                    // close this null server object.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,
                            "GetDataReport_MT/NGOConnectToServer",
                             JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "GetDataReport_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            } else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// The flag is set only after the connect call returns. A failed connect
					// therefore leaves nothing to close.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch(JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										"GetDataReport_MT/NGOConnectToServer",
										JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetDataReport_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else {
				// This wraps the caller's connection. JtsCloseConFlag stays false, so the
				// connection is left open for the caller.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				JtsIsrvr.NGOISGetDataReport(cabinetName, VolumeId, SiteId, DocSum, oSQLStat);

				// A nonzero oSQLStat means the server reported a failure even though no
				// JtsException was thrown. Its value becomes the exception code.
				if(oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								"GetDataReport_MT/NGOISGetDataReport", 
								oSQLStat.errorMsg,false,null);
					message = "GetDataReport_MT/NGOISGetDataReport : "+oSQLStat.errorMsg;
 					
					// The connection is closed before the throw, because the throw skips the
					// normal close further down.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			} catch(JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
							"GetDataReport_MT",
							Excep.errorMsg,false,null,Excep);
				message = "GetDataReport_MT/NGOISGetDataReport : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}

			// Normal path: close only the connection this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			return;
		
		}catch(Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDataReport_MT/Exception",
								 e.getMessage(),false,null,e);
			message = "GetDataReport_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDataReport_MT/Error",
								er.getMessage(),false,null,er);
			message = "GetDataReport_MT/Error : "+er.getMessage(); 
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	/**
	 * Same flow as GetDataReport_MT, but limited to the StartDate/EndDate range. The dates go to
	 * the server unchecked, and null is allowed.
	 */
	static public void GetPeriodicDataReport_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
						String cabinetName, short VolumeId, short SiteId, String StartDate,
						String EndDate, JPDBInteger DocSum) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try {
			// Both connection inputs must not be null at the same time. In JNDI mode neither is
			// used.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									   "GetPeriodicDataReport_MT", 
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									   false, null);
				message = "GetPeriodicDataReport_MT : Invalid Socket Handle or "+
							"Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// A short cannot be above 65535, so only negative ports fail this test.
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
								"GetPeriodicDataReport_MT", 
								"Invalid PortId specified for Transaction Server.", 
									  false, null);
				message = "GetPeriodicDataReport_MT : Invalid PortId : "+
									PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPeriodicDataReport_MT", "Invalid cabinetName specified", 
														 false, null);
				message = "GetPeriodicDataReport_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001,message);
			}

			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPeriodicDataReport_MT", "Invalid VolumeId specified", 
													 false, null);
				message = "GetPeriodicDataReport_MT : Invalid VolumeId :"+VolumeId +" specified.";
				throw new JPISException(-6001,message);
			}

			if(DocSum == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
							"GetPeriodicDataReport_MT", 
					"Invalid Output Parameter For DocSum:NULL specified.", 
																 false, null);
				// DocSum is null here, so the message shows "null".
				message = "GetPeriodicDataReport_MT: Invalid DocSum : "+DocSum+" specified.";
				throw new JPISException(-6001,message);
			}

            //get the connection
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
                            CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // Marks that this method owns the connection and must close it on every exit.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // Connect failed: the flag is still false, so no close will be tried on this
                    // null server object.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,
                            "GetPeriodicDataReport_MT/NGOConnectToServer",
                                JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "GetPeriodicDataReport_MT/NGOConnectToServer : "+
									JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            } else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch(JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										"GetPeriodicDataReport_MT/NGOConnectToServer",
										JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetPeriodicDataReport_MT/NGOConnectToServer : "+
																	JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else {
				// This uses the caller's connection, which is not closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				JtsIsrvr.NGOISGetPeriodicDataReport(cabinetName, VolumeId, SiteId, 
													StartDate, EndDate, DocSum, oSQLStat);

				// The server signals failure through oSQLStat rather than by throwing. Close
				// first, then throw with that code.
				if(oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								"GetPeriodicDataReport_MT", 
								oSQLStat.errorMsg,false,null);
					message = "GetPeriodicDataReport_MT/NGOISGetPeriodicDataReport : "+
																	oSQLStat.errorMsg;
 					
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			} catch(JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
							"GetPeriodicDataReport_MT",
							Excep.errorMsg,false,null,Excep);
				message = "GetPeriodicDataReport_MT/NGOISGetPeriodicDataReport : "+
																		Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			
			// Close only a connection that was opened in this method.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			return;

		}catch(Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetPeriodicDataReport_MT/Exception",
								 e.getMessage(),false,null,e);
			message = "GetPeriodicDataReport_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetPeriodicDataReport_MT/Error",
									er.getMessage(),false,null,er);
			message = "GetPeriodicDataReport_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		} 
	}

	/**
	 * Puts into DocSize the size of the document identified by IsIndex (volume and document index)
	 * in cabinetName. A caller-supplied JtsCon is never closed here.
	 */
	static public void GetDocSize_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
										String cabinetName, JPISIsIndex IsIndex, JPDBInteger DocSize) 
																throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try {
			// Rejected only when both connection inputs are null. The JNDI path ignores both.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									   "GetDocSize_MT", 
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									   false, null);
				message = "GetDocSize_MT : Invalid Socket Handle or "+
									"Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// PortId is a short, so only negative values fail this test.
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDocSize_MT", 
									"Invalid PortId specified for Transaction Server.", 
										  false, null);
				message = "GetDocSize_MT : Invalid PortId : "+
						PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDocSize_MT", "Invalid cabinetName specified", 
																	false, null);
				message = "GetDocSize_MT : Invalid Cabinet Name (null) Specified.";  
				throw new JPISException(-6001,message);
			}

			// The cabinet name is recorded right after its null check, so it is set even if the
			// IsIndex or DocSize check below then fails.
			JPISCabinetName.setCabinetName(cabinetName);

			if(IsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDocSize_MT", "Invalid IsIndex specified", 
														false, null);
				message = "GetDocSize_MT : Invalid IsIndex (null) Specified.";  
				throw new JPISException(-6001,message);
			}

			if(DocSize == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
					"GetDocSize_MT", "Invalid Output Parameter For DocSize:NULL specified.", 
																		false, null);
				// DocSize is null here, so the message shows "null".
				message = "GetDocSize_MT: Invalid DocSize : "+DocSize+" specified.";
				throw new JPISException(-6001,message);
			}

            //get the connection
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
                            CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // The flag marks that this method opened the connection and owns its close.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // Connect failed: the flag is still false, so no close is tried on this null
                    // server object.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,
                            "GetDocSize_MT/NGOConnectToServer",
                            JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "GetDocSize_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            } else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch(JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										"GetDocSize_MT/NGOConnectToServer",
										JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetDocSize_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else {
				// The caller's connection is wrapped and left open on return.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				// Both the volume and the document are taken from IsIndex. Neither field is
				// range-checked here.
				JtsIsrvr.NGOISGetDocSize(cabinetName, IsIndex.m_sVolumeId, 
					IsIndex.m_nDocIndex, DocSize, oSQLStat);

				// A nonzero oSQLStat reports a server-side failure. The connection is closed
				// before the throw skips the normal close.
				if(oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										"GetDocSize_MT", 
										oSQLStat.errorMsg,false,null);
					message = "GetDocSize_MT/NGOISGetDocSize : "+oSQLStat.errorMsg;
 					
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			} catch(JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
								"GetDocSize_MT",
								Excep.errorMsg,false, null,Excep);
				message = "GetDocSize_MT/NGOISGetDocSize : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}

			// Close only the connection opened by this method.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			return;
		
		}catch(Exception e) {
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocSize_MT/Exception",
								 e.getMessage(),false,null,e);
			message = "GetDocSize_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocSize_MT/Error",
								er.getMessage(),false,null,er);
			message = "GetDocSize_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	} 


  // Validates the arguments, connects to the transaction server when no connection is given,
  // fetches the block list of the volume and closes its own connection again on every exit path.
  public static void GetVolumeBlocksList_MT(JtsConnection JtsCon,
                                                                  String JtsAddress, short PortId,
                                                                  String cabinetName, short VolumeId,
                                                                  short SiteId,
                                                                  JPDBInteger NoOfBlocks,
                                                                  Vector vVolBlocksList
                                                               )
   throws JPISException
   {

   // This holder receives the server's status code. A value of 0 means success.
   JPDBInteger oSQLStat = new JPDBInteger();

   JtsImgSrvr JtsIsrvr = null;

   boolean JtsCloseConFlag = false;

   String message = null;

   String ISEncoding = CImageServer.ISEncoding;

   try
   {

      // The call needs either an existing connection or an address to connect to. In JNDI mode the
      // address is not used, but one of the two must still be non-null.
      if (JtsCon == null && JtsAddress == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
         throw new JPISException(-6001,message);
      }

      // Values outside the 0..65535 port range are rejected before any connection attempt is made.
      if (PortId < 0 || PortId > 65535)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid PortId specified for Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
         throw new JPISException(-6001,message);
      }

      if (cabinetName == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid cabinetName specified",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.";
         throw new JPISException(-6001,message);
      }

      // The cabinet name is recorded as soon as it is non-null. This happens before VolumeId and
      // the output holders are checked, so it stays set even when a later check rejects the call.
      JPISCabinetName.setCabinetName(cabinetName);

      // Volume ids must be positive, so 0 and negative values are rejected.
      if (VolumeId <= 0)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid VolumeId specified",false,null);
         message = "GetVolumeBlocksList_MT : Invalid VolumeId :" + VolumeId + " specified.";
         throw new JPISException(-6001,message);
      }

      // NoOfBlocks and vVolBlocksList are output holders filled by the server call. Both must be
      // supplied because they are compared after the call.
      if ( NoOfBlocks == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
         // This path is reached only when the holder is null, so the message always reads "null".
         message =  "GetVolumeBlocksList_MT : Invalid NoOfBlocks : " + NoOfBlocks + " specified.";
         throw new JPISException(-6001,message);
      }

      if ( vVolBlocksList == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
         message = "GetVolumeBlocksList_MT : Invalid vVolBlocksList : " + vVolBlocksList + " specified.";
         throw new JPISException(-6001,message);
      }

      // JNDI mode takes precedence over everything else. When IsJNDI is set, a new connection is
      // opened from the CImageServer settings even if the caller passed JtsCon or JtsAddress.
      if ( CImageServer.IsJNDI )
      {
         try
         {
            // The encoding comes from the shared CImageServer setting and is read once at the
            // start of the call.
            JtsIsrvr= new JtsImgSrvr(ISEncoding);

            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean,
                                                CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);

            // The flag is set only after the connect call returns. From here on, every exit path
            // must close this connection, and nothing opened elsewhere is ever closed here.
            JtsCloseConFlag = true;

         }
         catch(JtsException JtsExcep)
         {
            // The connect failed, so there is nothing to close. The JPISException thrown below
            // goes straight through the rethrow at the bottom without any close attempt.
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode, message);
         }
      }
      else if ( JtsCon == null)
      {
         try
         {
            JtsIsrvr= new JtsImgSrvr(ISEncoding);
            // Connects by address and port when no connection is given and JNDI is off.
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0);
            JtsCloseConFlag = true;
         }
         catch( JtsException JtsExcep)
         {
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode,message);
         }
      }
      else
      {

         // This wraps the caller's connection. JtsCloseConFlag stays false, so the caller keeps
         // ownership and this method never closes it.
         JtsIsrvr= new JtsImgSrvr(JtsCon, ISEncoding);

      }

      try
      {

         JtsIsrvr.NGOISGetVolBlocksList( cabinetName,
                                              VolumeId,
                                              SiteId,
                                              NoOfBlocks,
                                              oSQLStat,
                                              vVolBlocksList );


         // A nonzero status reports a server-side failure even though no exception was thrown. The
         // connection is closed here because the JPISException passes through the outer handler,
         // which only rethrows it.
         if (oSQLStat.value != 0)
         {
            CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,
                                 "GetVolumeBlocksList_MT",
                                 oSQLStat.errorMsg,false,null);
            message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg;

            if (JtsCloseConFlag == true)
               JtsIsrvr.NGOCloseConnection();

            throw new JPISException(oSQLStat.value,message);
         }
      }
      catch(JtsException Excep)
      {
         int JtsCode = Excep.getErrorCode();
         CPISGeneral.ErrorLog_MT( 5,JtsCode,
                               "GetVolumeBlocksList_MT",
                               Excep.errorMsg,false,null,Excep);

         message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + Excep.errorMsg;

         // The close comes before the throw, so a connection opened here is not left open after a
         // transport failure.
         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(JtsCode, message);
      }

      // The reported count must match the number of elements in the vector, otherwise the call
      // fails with -6002. size() counts the whole vector, so any elements the caller's vector
      // already held also count against NoOfBlocks.
      if (NoOfBlocks.value != vVolBlocksList.size())
      {
         CPISGeneral.ErrorLog_MT(5, -6002,
                               "GetVolumeBlocksList_MT",
                               "Invalid Vector returned by Transaction Server",false,null);
         message = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";

         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(-6002,message);
      }

      // This is the success path. A connection opened by this method is closed before returning,
      // and the results stay in NoOfBlocks and vVolBlocksList.
      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();
   }
   catch (JPISException PISEx)
   {
      // Errors already built above are rethrown unchanged. This keeps their codes from being
      // rewrapped as -1000 by the generic handlers below.
      throw PISEx;
   }
   catch(Exception e)
   {
      // Any other exception, such as a runtime failure, is mapped to code -1000. It is also logged
      // with -1000 as its level.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Exception",e.getMessage(),
                            false,null,e);

      message = "GetVolumeBlocksList_MT/Exception : " + e.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
   catch(Error er)
   {
      // Errors are also converted to a JPISException with code -1000, so callers see only one
      // exception type. The connection opened here is closed first.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Error",er.getMessage(),
                            false,null,er);

      message = "GetVolumeBlocksList_MT/Error : " + er.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
}

  // Paged variant: fetches the blocks of the volume within a date range, starting at StartIndex.
  public static void GetVolumeBlocksList_MT(JtsConnection JtsCon,
                                                                  String JtsAddress, short PortId, String cabinetName, short VolumeId,
                                                                  short SiteId,
                                                                  String StartDate,
                                                                  String EndDate,
                                                                  int StartIndex,
                                                                  int NoOfRecordsToFetch,
                                                                  JPDBInteger NoOfBlocks,
                                                                  JPDBInteger NoOfRecordsFetched,
                                                                  JPDBInteger TotalNoOfRecords,
                                                                  Vector vVolBlocksList,
                                                                  int sortOrder
                                                               )
   throws JPISException
   {

   // This holder receives the server's status code. A value of 0 means success.
   JPDBInteger oSQLStat = new JPDBInteger();

   JtsImgSrvr JtsIsrvr = null;

   boolean JtsCloseConFlag = false;

   String message = null;

   String ISEncoding = CImageServer.ISEncoding;

   try
   {

      // The call needs either an existing connection or an address to connect to.
      if (JtsCon == null && JtsAddress == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
         throw new JPISException(-6001,message);
      }

      if (PortId < 0 || PortId > 65535)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid PortId specified for Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
         throw new JPISException(-6001,message);
      }

      if (cabinetName == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid cabinetName specified",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.";
         throw new JPISException(-6001,message);
      }

      // The cabinet name is recorded before the remaining arguments are validated.
      JPISCabinetName.setCabinetName(cabinetName);

      if (VolumeId <= 0)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid VolumeId specified",false,null);
         message = "GetVolumeBlocksList_MT : Invalid VolumeId :" + VolumeId + " specified.";
         throw new JPISException(-6001,message);
      }


      if ( NoOfBlocks == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid NoOfBlocks : " + NoOfBlocks + " specified.";
         throw new JPISException(-6001,message);
      }

      // NoOfRecordsFetched and TotalNoOfRecords are paging outputs. They must be non-null holders
      // for the server to fill.
      if ( NoOfRecordsFetched == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid NoOfRecordsFetched : " + NoOfRecordsFetched + " specified.";
         throw new JPISException(-6001,message);
      }

      if ( TotalNoOfRecords == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid TotalNoOfRecords : " + TotalNoOfRecords + " specified.";
         throw new JPISException(-6001,message);
      }

      if ( vVolBlocksList == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
         message = "GetVolumeBlocksList_MT : Invalid vVolBlocksList : " + vVolBlocksList + " specified.";
         throw new JPISException(-6001,message);
      }

      // JNDI mode overrides a supplied connection or address in this variant too.
      if ( CImageServer.IsJNDI )
      {
         try
         {
            JtsIsrvr= new JtsImgSrvr(ISEncoding);

            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean,
                                                CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);

            // Only a connection opened here is closed by this method.
            JtsCloseConFlag = true;

         }
         catch(JtsException JtsExcep)
         {
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode, message);
         }
      }
      else if ( JtsCon == null)
      {
         try
         {
            JtsIsrvr= new JtsImgSrvr(ISEncoding);
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0);
            JtsCloseConFlag = true;
         }
         catch( JtsException JtsExcep)
         {
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode,message);
         }
      }
      else
      {

         // The caller's connection is reused and left open for the caller.
         JtsIsrvr= new JtsImgSrvr(JtsCon, ISEncoding);

      }

      try
      {

         // StartDate, EndDate, StartIndex, NoOfRecordsToFetch and sortOrder are passed to the
         // server as given, with no checks here.
         JtsIsrvr.NGOISGetVolBlocksList( cabinetName,
                                              VolumeId,
                                              SiteId,
                                              StartDate,
                                              EndDate,
                                              StartIndex,
                                              NoOfRecordsToFetch,
                                              NoOfBlocks,
                                              oSQLStat,
                                              NoOfRecordsFetched,
                                              TotalNoOfRecords,
                                              vVolBlocksList,
                                              sortOrder );


         // A nonzero status means failure. The connection is closed before throwing because the
         // outer handler only rethrows.
         if (oSQLStat.value != 0)
         {
            CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,
                                 "GetVolumeBlocksList_MT",
                                 oSQLStat.errorMsg,false,null);
            message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg;

            if (JtsCloseConFlag == true)
               JtsIsrvr.NGOCloseConnection();

            throw new JPISException(oSQLStat.value,message);
         }
      }
      catch(JtsException Excep)
      {
         int JtsCode = Excep.getErrorCode();
         CPISGeneral.ErrorLog_MT( 5,JtsCode,
                               "GetVolumeBlocksList_MT",
                               Excep.errorMsg,false,null,Excep);

         message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + Excep.errorMsg;

         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(JtsCode, message);
      }

      // The check compares the vector with NoOfBlocks, not with NoOfRecordsFetched. A mismatch
      // fails with -6002.
      if (NoOfBlocks.value != vVolBlocksList.size())
      {
         CPISGeneral.ErrorLog_MT(5, -6002,
                               "GetVolumeBlocksList_MT",
                               "Invalid Vector returned by Transaction Server",false,null);
         message = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";

         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(-6002,message);
      }

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();
   }
   catch (JPISException PISEx)
   {
      // Codes produced above are kept and not replaced with -1000.
      throw PISEx;
   }
   catch(Exception e)
   {
      // Unexpected exceptions become code -1000 after any connection opened here is closed.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Exception",e.getMessage(),
                            false,null,e);

      message = "GetVolumeBlocksList_MT/Exception : " + e.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
   catch(Error er)
   {
      // Errors are converted in the same way, to code -1000.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Error",er.getMessage(),
                            false,null,er);

      message = "GetVolumeBlocksList_MT/Error : " + er.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
}




	/*****************************************************************************/
	/*	GetVolumeBlocksList_MT													 */
	/*****************************************************************************/

	/*
		Function: GetVolumeBlocksList_MT

		Fetches the volume block list from Transaction Server

		Input Parameters:
		1.	JtsCon (JtsConnection) :	Socket Handle for a connection to Transaction Server
		2.	JtsAddress (String) : 		Address of Transaction Server
		3.	PortId (short) :			Port Id of Transaction Server
		4.	cabinetName (String) :		Cabinet Name
		5.	VolumeId (short) : 			Volume Id
		6.	SiteId (short) :			Site Id of Volume
		7.	StartDate (String) :		Start date of Volume Block
		8.	EndDate (String) :			End date of Volume Block
		9.	StartIndex (int)	:		Starting index for fetching data
		10.	NoOfRecordsToFetch (int)	:		Number of records to fetch
		11.	NoOfBlocks (JPDBInteger)	:		Number of blocks filled by Transaction Server
		12.	NoOfRecordsFetched (JPDBInteger)	:	Number of records fetched
		13.	TotalNoOfRecords (JPDBInteger)	:	Total number of records for the query
		14.	vVolBlocksList (Vector)	:		Vector filled by Transaction Server for the specified volume block
		15.	sortOrder (int)	:		Sort order
		16.	SourceLabel(String)	:		Source Label

		Output:
		1. NoOfBlocks, NoOfRecordsFetched, TotalNoOfRecords and vVolBlocksList

		Return value of function:
		Success : No exception thrown
		Failure : JPISException :
					Errorcode : Errors returned by Transaction Server or Image Server
					Error Message : Corresponding error message
	*/

	public static void GetVolumeBlocksList_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId, String StartDate, String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger NoOfBlocks, JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlocksList, int sortOrder, String SourceLabel) throws JPISException {
		/* Output variables */
		JPDBInteger oSQLStat = new JPDBInteger();
		/* Supporting variables */
		JtsImgSrvr JtsIsrvr = null;
		// Set only after this method opens its own connection, so that a caller-supplied JtsCon is
		// never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {

			//	Checking preconditions
			//	====================	

			//	Preconditions for JtsCon and Socket Handler and the Server connection properties
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Precondition for PortId
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//  Precondition for cabinetName
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid cabinetName specified", false, null);
				message = "GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001, message);
			}
			// Recorded before the remaining checks, so a later precondition failure still leaves
			// this cabinet name set.
			JPISCabinetName.setCabinetName(cabinetName);

			//	Precondition for VolumeId
			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid VolumeId specified", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid VolumeId :" + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter NoOfBlocks
			if (NoOfBlocks == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid NoOfBlocks : " + NoOfBlocks + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for NoOfRecordsFetched
			if (NoOfRecordsFetched == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid NoOfRecordsFetched : " + NoOfRecordsFetched + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for TotalNoOfRecords
			if (TotalNoOfRecords == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid TotalNoOfRecords : " + TotalNoOfRecords + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter vVolBlocksList
			if (vVolBlocksList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid vVolBlocksList : " + vVolBlocksList + " specified.";
				throw new JPISException(-6001, message);
			}

			/* Connecting to Server */
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					// Cleared so that no half-built connection object is left in use; the close
					// flag is still false at this point.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetVolumeBlocksList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetVolumeBlocksList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// The caller owns this connection, so JtsCloseConFlag stays false and it is left
				// open on every path.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			//	Calling the volume block list function on JTS
			try {
				// StartIndex and NoOfRecordsToFetch page the result; TotalNoOfRecords reports the
				// full count, so the caller can request the next page from StartIndex plus
				// NoOfRecordsFetched.
				JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, StartDate, EndDate, StartIndex, NoOfRecordsToFetch, NoOfBlocks, oSQLStat, NoOfRecordsFetched, TotalNoOfRecords, vVolBlocksList, sortOrder, SourceLabel);
				// A non-zero oSQLStat is a server-side failure reported without a JtsException, so
				// it is logged and thrown with the server's own code.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetVolumeBlocksList_MT", oSQLStat.errorMsg, false, null);
					message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg;

					//	Closing connection from Server
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					//	Throwing the error returned from server
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetVolumeBlocksList_MT", Excep.errorMsg, false, null, Excep);
				message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + Excep.errorMsg;
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				//	Throwing Jts server error
				throw new JPISException(JtsCode, message);
			}

			//	Comparing size of output Vector and value returned by Transaction Server
			if (NoOfBlocks.value != vVolBlocksList.size()) {
				CPISGeneral.ErrorLog_MT(5, -6002, "GetVolumeBlocksList_MT", "Invalid Vector returned by Transaction Server", false, null);
				message = "GetVolumeBlocksList_MT : " + "Invalid Vector returned by Transaction Server";
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(-6002, message);
			}

			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Return without any error
			return;

		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetVolumeBlocksList_MT/Exception", e.getMessage(), false, null, e);
			message = "GetVolumeBlocksList_MT/Exception : " + e.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Exception
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetVolumeBlocksList_MT/Error", er.getMessage(), false, null, er);
			message = "GetVolumeBlocksList_MT/Error : " + er.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Error
			throw new JPISException(JtsCode, message);
		}
	}

	/*****************************************************************************/
	/*	GetSMSLabels_MT															 */
	/*****************************************************************************/

	/*
		Function: GetSMSLabels_MT

		Checks the site on Transaction Server and fetches the SMS labels of its volumes

		Input Parameters:
		1.	JtsCon (JtsConnection) :	Socket Handle for a connection to Transaction Server
		2.	JtsAddress (String) : 		Address of Transaction Server
		3.	PortId (short) :			Port Id of Transaction Server
		4.	cabinetName (String) :		Cabinet Name
		5.	SiteId (short) :			Site Id, must be greater than 0
		6.	NoOfVol (JPDBShort) :		Number of volumes
		7.	VolList (Vector)	:		Volume list

		Output:
		1. NoOfVol and VolList

		Return value of function:
		Success : No exception thrown
		Failure : JPISException :
					Errorcode : Errors returned by Transaction Server or Image Server
					Error Message : Corresponding error message
	*/

	public static void GetSMSLabels_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, JPDBShort NoOfVol, Vector VolList) throws JPISException {
		/* Supporting variables */
		JtsImgSrvr JtsIsrvr = null;
		// Becomes true only after this method opens its own connection; a caller-supplied JtsCon
		// is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {

			//	Checking preconditions
			//	====================	

			//	Preconditions for JtsCon and Socket Handler and the Server connection properties
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Precondition for PortId
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for CabinetName
			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid cabinet Name specified", false, null);
				message = "GetSMSLabels_MT : Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001, message);
			}
			// Recorded before the SiteId and output checks, so a later failure still leaves this
			// cabinet name set.
			JPISCabinetName.setCabinetName(cabinetName);

			//	Precondition for SiteId
			if (SiteId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid SiteId specified", false, null);
				message = "GetSMSLabels_MT : " + "Invalid SiteId :" + SiteId + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter NoOfVol
			if (NoOfVol == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid Output Parameter For NoOfVol:NULL specified.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid NoOfVol : " + NoOfVol + " specified.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for output parameter VolList
			if (VolList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSMSLabels_MT", "Invalid Output Parameter For VolList:NULL specified.", false, null);
				message = "GetSMSLabels_MT : " + "Invalid VolList : " + VolList + " specified.";
				throw new JPISException(-6001, message);
			}

			/* Connecting to Server */
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSMSLabels_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetSMSLabels_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSMSLabels_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetSMSLabels_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// The caller owns this connection and it stays open on every path.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			//	Checking the site to get its address, port and SMS type
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oSMSTypeXML = new JPDBString();

			try {
				// The site lookup must succeed first, because its address, port and SMS type are
				// the inputs to the label fetch.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, 'N', oSiteAddress, oPortId, oSQLStat, oSMSType, oSMSTypeXML);

				// A non-zero oSQLStat means the site check failed on the server, and the label
				// fetch is not attempted.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetSMSLabels_MT", oSQLStat.errorMsg, false, null);
					message = "GetSMSLabels_MT/NGOISCheckSite : " + oSQLStat.errorMsg;

					//	Closing connection from Server
					if (JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSMSLabels_MT", Excep.errorMsg, false, null, Excep);
				message = "GetSMSLabels_MT/NGOISCheckSite : " + Excep.errorMsg;
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				//	Throwing Jts server error
				throw new JPISException(JtsCode, message);
			}

			//	Fetching the SMS labels from the site
			try {
				// The same JtsIsrvr is passed on, so the connection must remain open until this
				// call returns.
				CPISIOInterface.ISGetSMSLabels_MT(SiteId, oSiteAddress.value, oPortId.value, NoOfVol, VolList, cabinetName, oSMSType.value, JtsIsrvr);
			} catch (JPISException ISExcep) {
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				throw ISExcep;
			}

			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Return without any error
			return;

		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSMSLabels_MT/Exception", e.getMessage(), false, null, e);
			message = "GetSMSLabels_MT/Exception : " + e.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Exception
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSMSLabels_MT/Error", er.getMessage(), false, null, er);
			message = "GetSMSLabels_MT/Error : " + er.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Error
			throw new JPISException(JtsCode, message);
		}
	}

	/*****************************************************************************/
	/*	  DeleteDocumentList_MT													 */
	/*****************************************************************************/

	/*
		Function: DeleteDocumentList_MT

		Deletes multiple documents in one call to Transaction Server

		Input Parameters:
		1. JtsCon (JtsConnection):	Transaction Server Connection handle
		2. JtsAddress (String):		Address of Transaction Server
		3. PortId (short):			Port for Transaction Server
		4. cabinetName (String):	Cabinet Name
		5. NoOfDocs (int):			No of documents for deletion, must match the list size
		6. IsIndexList (Vector):	ImageServer Index of Documents to be deleted

		Return value of function:
		Success : No exception thrown
		Failure : JPISException :
					Errorcode : Errors returned by Transaction Server or Image Server
					Error Message : Corresponding error message
	*/

	public static void DeleteDocumentList_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, int NoOfDocs, Vector IsIndexList) throws JPISException {
		// The cabinet name is passed straight to the server; unlike the other methods, it is
		// neither null-checked nor recorded through JPISCabinetName here.
		JtsImgSrvr JtsIsrvr = null;
		// Becomes true only after this method opens its own connection.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try {

			//	Checking preconditions
			//	====================	

			//  Preconditions for JtsCon and Socket Handler and the Server connection properties
			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "DeleteDocumentList_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//  Precondition for PortId
			if (PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "DeleteDocumentList_MT : " + "Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			//	Preconditions for input param for IsIndexList
			if (IsIndexList == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "Invalid list specified", false, null);
				message = "DeleteDocumentList_MT : Invalid list (null) specified.";
				throw new JPISException(-6001, message);
			}

			// NoOfDocs serves only as a consistency check against the list; the server call
			// receives the list alone. An empty list with NoOfDocs 0 passes this check.
			if (NoOfDocs != IsIndexList.size()) {
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocumentList_MT", "NoOfDocuments and list size do not match", false, null);
				message = "DeleteDocumentList_MT : NoOfDocuments and list size do not match.";
				throw new JPISException(-6001, message);
			}

			// Connecting to Server
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocumentList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "DeleteDocumentList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocumentList_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "DeleteDocumentList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// A caller-supplied connection is used as it is and left open.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			// Calling NGOISDeleteDocumentList function on server
			try {
				// No status holder is returned by this call, so only a JtsException signals
				// failure.
				JtsIsrvr.NGOISDeleteDocumentList(cabinetName, IsIndexList);
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocumentList_MT", Excep.errorMsg, false, null, Excep);
				message = "DeleteDocumentList_MT/NGOISDeleteDocumentList : " + Excep.errorMsg;
				//	Closing connection from Server
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}

				//	Throwing Jts server error
				throw new JPISException(JtsCode, message);
			}

			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Return without any error
			return;
		} catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocumentList_MT/Exception", e.getMessage(), false, null, e);
			message = "DeleteDocumentList_MT/Exception : " + e.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Exception
			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocumentList_MT/Error", er.getMessage(), false, null, er);
			message = "DeleteDocumentList_MT/Error : " + er.getMessage();
			//	Closing connection from Server
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}

			//	Throwing Error
			throw new JPISException(JtsCode, message);
		}
	}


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


		
	/**
	 * Method to Get document for Remote Access. This method accepts following
	 * parameters and returns image file name, offset and length of the
	 * document.
	 * 
	 * @param JtsCon
	 *            JTS Connection Pointer.
	 * @param JtsAddress
	 *            JTS server address.
	 * @param PortId
	 *            JTS port
	 * @param cabinetName
	 *            Cabinet name
	 * @param IsIndex
	 *            document index.
	 * @param VolBlockPath
	 *            Volume block path. (return parameter).
	 * @param ImgFilename
	 *            Image file name. (return parameter).
	 * @param DocSize
	 *            Document size.(return parameter)
	 * @param DocOffset
	 *            Document offset.(return parameter)
	 * @throws JPISException
	 */
	public static void GetDocForRemoteAccess_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			JPISIsIndex IsIndex, JPDBString VolBlockPath, JPDBString ImgFilename, JPDBInteger DocSize,
			JPDBInteger DocOffset) throws JPISException {

		// The first overload returns only the volume block path, image file name, size and offset.
		// The overload with DiskVolBlockPath also asks the remote storage manager for the disk
		// path.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding;

		ISEncoding = CImageServer.ISEncoding;

		try {

			// The caller must supply an open connection or a server address. With both null there
			// is nothing to connect through, unless JNDI is configured.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = new String(
						"GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid PortId specified for Transaction Server.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid PortId : " + PortId
						+ " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid cabinet Name specified", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001, message);
			}

			// The cabinet name is stored before the remaining parameters are checked, so it stays
			// set even when a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if (IsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Parameter For IsIndex:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid IsIndex : " + IsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			if (VolBlockPath == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For VolBlockPath:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + VolBlockPath + " specified.";
				throw new JPISException(-6001, message);

			}

			if (ImgFilename == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For ImgFilename:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid ImgFilename : " + ImgFilename + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocSize == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocSize:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocSize : " + DocSize + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocOffset == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocOffset:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocOffset : " + DocOffset + " specified.";
				throw new JPISException(-6001, message);
			}

			// JNDI takes precedence: when it is enabled a new connection is opened even if the
			// caller passed JtsCon. A caller-supplied connection is used only when JNDI is off.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// The flag is set only after the connect succeeds. From here on it marks a
					// connection owned by this method, which must be closed on every exit. A
					// failed connect is never closed.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetDocForRemoteAccess_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					throw new JPISException(JtsCode, message);
				}
			} else {
				// A caller-supplied connection is wrapped, not opened, so the flag stays false and
				// the connection is left open for the caller.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBShort oRemoteSiteId = new JPDBShort();
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();

			JPDBShort DiskId = new JPDBShort();

			JPDBShort OldVolumeId = new JPDBShort();

			JPDBInteger oSQLStat = new JPDBInteger();

			try {

				// VolBlockPath, DocOffset and DocSize are filled directly by this call. The other
				// holders are local and only feed the file name build below.
				JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, (short) 1, IsIndex.m_nDocIndex, "",
						oDocOnRemoteSite, oVolBlockId, VolBlockPath, DocOffset, DocSize, oSiteName, oRemoteSiteId,
						oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId,
						oSQLStat);

				// A nonzero status is a server-side failure even though no exception was raised.
				// The owned connection is closed before throwing.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocForRemoteAccess_MT", oSQLStat.errorMsg,
							false, null);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message = "GetDocForRemoteAccess_MT: " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}

			} catch (JtsException Excep) {

				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT", Excep.errorMsg, false, null,
						Excep);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				message = "GetDocForRemoteAccess_MT : " + Excep.errorMsg;
				throw new JPISException(JtsCode, message);

			}

			// Generate Image name from the information obtained from the
			// server.
			boolean BoolStatus = false;

			// The file name combines the volume id from the index with the block id, remote site
			// id, old volume id, disk id and version returned by the server. ImgFilename receives
			// the result. A false return means the build failed.
			BoolStatus = CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, oVolBlockId.value, oRemoteSiteId.value,
					OldVolumeId.value, DiskId.value, Version.value, ImgFilename);

			if (!BoolStatus) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Conversion failed while building Image File name", false, null);
				message = "GetDocForRemoteAccess_MT: Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			// Normal exit closes only a connection this method opened.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		} catch (Exception e) {
			// Every exception raised in the try block arrives here, including the JPISExceptions
			// thrown above. It leaves with code -1000, and the earlier code is kept only in the
			// log entry.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Exception", e.getMessage(), false,
					null, e);
			message = "GetDocForRemoteAccess_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Errors are converted the same way, so callers see only JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Error", er.getMessage(), false,
					null, er);
			message = "GetDocForRemoteAccess_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}

	/**
	 * Method to get document for Remote access.
	 * 
	 * @param JtsCon
	 *            JTS Connection Pointer
	 * @param JtsAddress
	 *            JTS Internet address
	 * @param PortId
	 *            JTS port
	 * @param cabinetName
	 *            Cabinet name
	 * @param IsIndex
	 *            Document Index
	 * @param VolBlockPath
	 *            Volume block path.(Parameter is used to return)
	 * @param DiskVolBlockPath
	 *            Mount/storage path of VolBlockPath.(Parameter is used to
	 *            return)
	 * @param ImgFilename
	 *            Image file name.(Parameter is used to return)
	 * @param DocSize
	 *            Document Size.(Parameter is used to return)
	 * @param DocOffset
	 *            Document offset.(Parameter is used to return)
	 * @throws JPISException
	 */
	public static void GetDocForRemoteAccess_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName,
			JPISIsIndex IsIndex, JPDBString VolBlockPath, JPDBString DiskVolBlockPath, JPDBString ImgFilename,
			JPDBInteger DocSize, JPDBInteger DocOffset) throws JPISException {

		// Same lookup as the overload above, plus one more step. The remote storage manager at the
		// site address and port reported by the server is asked for the mount path of the volume
		// block, which is returned in DiskVolBlockPath.
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding;

		ISEncoding = CImageServer.ISEncoding;

		try {

			// The caller must supply an open connection or a server address. With both null there
			// is nothing to connect through, unless JNDI is configured.
			if ((JtsCon == null) && (JtsAddress == null)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false,
						null);

				message = new String(
						"GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
				throw new JPISException(-6001, message);
			}

			if ((PortId < 0) || (PortId > 65535)) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid PortId specified for Transaction Server.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid PortId : " + PortId
						+ " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid cabinet Name specified", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001, message);
			}

			// The cabinet name is stored before the remaining parameters are checked, so it stays
			// set even when a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if (IsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Parameter For IsIndex:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid IsIndex : " + IsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			// DiskVolBlockPath is not checked here. It is first used by GetCompleteVolumeInfo.
			if (VolBlockPath == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For VolBlockPath:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + VolBlockPath + " specified.";
				throw new JPISException(-6001, message);

			}

			if (ImgFilename == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For ImgFilename:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid ImgFilename : " + ImgFilename + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocSize == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocSize:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocSize : " + DocSize + " specified.";
				throw new JPISException(-6001, message);
			}

			if (DocOffset == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Invalid Output Parameter For DocOffset:NULL specified.", false, null);
				message = "GetDocForRemoteAccess_MT : Invalid DocOffset : " + DocOffset + " specified.";
				throw new JPISException(-6001, message);
			}
			// JNDI takes precedence over a caller-supplied connection, as in the first overload.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					// Set only after a successful connect. It marks a connection owned by this
					// method.
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetDocForRemoteAccess_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT/NGOConnectToServer",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;

					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBShort oRemoteSiteId = new JPDBShort();
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();

			JPDBShort DiskId = new JPDBShort();

			JPDBShort OldVolumeId = new JPDBShort();

			JPDBInteger oSQLStat = new JPDBInteger();

			try {

				// VolBlockPath, DocOffset and DocSize are filled here. oRemoteSiteAdd and
				// oRemotePortId are also kept, for the storage manager step below.
				JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, (short) 1, IsIndex.m_nDocIndex, "",
						oDocOnRemoteSite, oVolBlockId, VolBlockPath, DocOffset, DocSize, oSiteName, oRemoteSiteId,
						oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId,
						oSQLStat);

				// A nonzero status is a server-side failure. The owned connection is closed before
				// throwing.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocForRemoteAccess_MT", oSQLStat.errorMsg,
							false, null);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message = "GetDocForRemoteAccess_MT: " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}

			} catch (JtsException Excep) {

				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocForRemoteAccess_MT", Excep.errorMsg, false, null,
						Excep);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				message = "GetDocForRemoteAccess_MT : " + Excep.errorMsg;
				throw new JPISException(JtsCode, message);

			}
			/* Generate Image name from the information obtained from the server. */
			boolean BoolStatus = false;

			// ImgFilename is built from the index volume id and the values returned by the server.
			BoolStatus = CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId, oVolBlockId.value, oRemoteSiteId.value,
					OldVolumeId.value, DiskId.value, Version.value, ImgFilename);

			if (!BoolStatus) {
				CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT",
						"Conversion failed while building Image File name", false, null);
				message = "GetDocForRemoteAccess_MT: Conversion failed while building Image File name";
				throw new JPISException(-6001, message);
			}

			// The transaction server connection is closed before the storage manager is contacted.
			// Any later failure must therefore only release the storage manager link.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			SMSVolumeInfo volInfo = new SMSVolumeInfo();
			CSMSRqstr hRemoteSMS = new CSMSRqstr();
			// The volume block path returned by the server is the label that identifies the volume
			// to the storage manager.
			volInfo.label = VolBlockPath.value;
			try {
				// The site address and port come from the server's reply, not from the caller.
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value, false,
						null);
			} catch (JPISException ISExcep) {
				throw ISExcep;
			}

			// A zero return means success and DiskVolBlockPath has been filled.
			int SMSStat = hRemoteSMS.GetCompleteVolumeInfo(volInfo, DiskVolBlockPath);
			if (SMSStat != 0) {
				// The error text is copied before disconnecting, so it is read while the requester
				// still holds it.
				String mess = new String(hRemoteSMS.m_errStr);
				// Disconnect before throwing, so a failed lookup does not leave the storage
				// manager link open.
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				CPISGeneral.ErrorLog_MT(1, SMSStat, "GetDocForRemoteAccess_MT/GetCompleteVolumeInfo", mess,
						false, null);
				message = "Error in GetDocForRemoteAccess_MT/GetCompleteVolumeInfo.";
				throw new JPISException(SMSStat, message);

			}

			// Normal exit releases the storage manager link. The transaction server connection was
			// already closed above.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

		} catch (Exception e) {
			// Every exception raised in the try block arrives here, including the JPISExceptions
			// thrown above. It leaves with code -1000, and the earlier code is kept only in the
			// log entry.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Exception", e.getMessage(), false,
					null, e);
			message = "GetDocForRemoteAccess_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		} catch (Error er) {
			// Errors are converted the same way, so callers see only JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocForRemoteAccess_MT/Error", er.getMessage(), false,
					null, er);
			message = "GetDocForRemoteAccess_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}

	


	
	/******************************************************************************************
	* Function Name : GetSiteAttributes_MT									  					  *
	* Description	: Fetches site address and port number of specified site.                 *
	* Input Parameters : JtsCon, JtsAddress, PortId, cabinetName, SiteId						  *
	* OutPut Parameters: oSiteAddress, oPortId                                                 *
	* Return Value	: VOID	                                                                  *
	*******************************************************************************************/

	public static void GetSiteAttributes_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
											String cabinetName, short SiteId, JPDBString oSiteAddress,
											JPDBShort oPortId) throws JPISException
	{
		// Receives the status from NGOISCheckSite. Zero means success; any other value is rethrown
		// as the error code, along with its errorMsg.
		JPDBInteger	 	SQLStat = new JPDBInteger();
		JtsImgSrvr 		JtsIsrvr = null;
		// Set to true only when this method opened the connection itself. A connection passed in
		// by the caller as JtsCon is never closed here, so its owner must close it.
		boolean 		JtsCloseConFlag = false;
		String			message = null;
		
		// Copied once so that every JtsImgSrvr built below uses the same encoding.
		String ISEncoding = CImageServer.ISEncoding;

		try
		{	
			//Input parameter validation
			if(JtsCon == null && JtsAddress == null)
			{
				// One of the two is required even when IsJNDI is set, although the JNDI path uses
				// neither of them to connect.
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			
			// Port Id validation
			if((PortId < 0) || (PortId > 65535))
			{
				// PortId is a short, so it can never exceed 32767. In practice only negative
				// values are rejected here. The port is used only when connecting through
				// JtsAddress.
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid PortId specified for Transaction Server.",false,null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// cabinet name parameter validation
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}
			else
			{
				// The cabinet name is recorded before SiteId is checked, so it stays set even if
				// the call then fails on SiteId.
				JPISCabinetName.setCabinetName( cabinetName);
			}

			// Site Id validation
			if( SiteId <= 0) 
			{
				// Zero and negative site ids are rejected before any connection is made, so no
				// cleanup is needed on this path.
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
							"Invalid SiteId specified :"+SiteId,false,null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// connect to mt-server
			if(CImageServer.IsJNDI)
			{
				// In JNDI mode a new connection is always opened from the CImageServer settings,
				// and any JtsCon the caller passed is ignored.
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,  CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// Cleared so that no half-initialised server object is used after a failed
					// connect. JtsCloseConFlag is still false, so no close is attempted.
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// This path opens a direct socket connection from JtsAddress and PortId, and
					// is used only when no JtsCon was given.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}					
			}
			else
			{
				// Wraps the caller's connection. JtsCloseConFlag stays false, so the caller keeps
				// ownership.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);					
			}

			try
			{
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, SQLStat);
				if ( SQLStat.value != 0 )
				{
					// The connection is closed before the error is logged and rethrown, so a
					// failed lookup does not leave a connection this method opened still open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT(2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;
					throw new JPISException(SQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				// A transport-level failure during the lookup gets the same cleanup as a nonzero
				// status.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite",
										message, false, null, Excep);
				throw new JPISException(JtsCode, message);
			}
			
			// Normal path. The results are already in oSiteAddress and oPortId, so only a
			// connection this method opened is released.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Failures that reach this handler are reported with the fixed code -1000, and the
			// original message is kept as text.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Exception", 
									e.getMessage(), false, null, e);
			message = "GetSiteAttributes_MT/Exception : "+e.getMessage();
			// The flag is true only after a connect succeeded, so JtsIsrvr is non-null whenever
			// close is called here.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			// Errors are caught as well, so callers see a JPISException with code -1000 rather
			// than a raw Error.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er);
			message = "GetSiteAttributes_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}	

	/**************************************************************************************
	* Function Name : GetSiteAttributes_MT
	* Description	: Fetches site address, port number, SMS type, user name and name space
	*					of specified site.
	* Input Parameters : JtsCon, JtsAddress, PortId, cabinetName, SiteId
	* OutPut Parameters: oSiteAddress, oPortId, oSMSType, oUserName, oNameSpace
	* Return Value	: VOID	
	***************************************************************************************/			

	public static void GetSiteAttributes_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
											String cabinetName, short SiteId, JPDBString oSiteAddress,
											JPDBShort oPortId, JPDBShort oSMSType, JPDBString oUserName,
											JPDBString oNameSpace) throws JPISException
	{
		// Same flow as the two-output overload, but the lookup also fills oSMSType, oUserName and
		// oNameSpace.
		JPDBInteger	 	SQLStat = new JPDBInteger();
		JtsImgSrvr 		JtsIsrvr = null;
		// True only for connections opened here. A caller-supplied JtsCon is never closed by this
		// method.
		boolean 		JtsCloseConFlag = false;
		String			message = null;
		
		String ISEncoding = CImageServer.ISEncoding;

		try
		{	
			//Input parameter validation
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			
			// Port Id validation
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid PortId specified for Transaction Server.",false,null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// cabinet name parameter validation
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}
			else
			{
				// Recorded before SiteId is validated.
				JPISCabinetName.setCabinetName( cabinetName);
			}

			// Site Id validation
			if( SiteId <= 0) 
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
							"Invalid SiteId specified :"+SiteId,false,null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// connect to mt-server
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,  CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}					
			}
			else
			{
				// Wraps the caller's connection without taking ownership of it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);					
			}

			try
			{
				// All output holders are filled by this one call. Their contents should be trusted
				// only when SQLStat.value is 0.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, SQLStat, oSMSType,
										oUserName, oNameSpace);
				
				if ( SQLStat.value != 0 )
				{
					// Closed before rethrowing, so no connection opened here is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT(2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;
					throw new JPISException(SQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite",
										message, false, null, Excep);
				throw new JPISException(JtsCode, message);
			}
			
			// Normal completion releases only a connection that this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Failures that reach this handler are reported under the fixed code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Exception", 
									e.getMessage(), false, null, e);
			message = "GetSiteAttributes_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er);
			message = "GetSiteAttributes_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}
	
	/**************************************************************************************
	* Function Name : GetSiteAttributes_MT
	* Description	: Fetches site address, port number, SMS type, user name, name space
	*					and protocol of specified site.
	* Input Parameters : JtsCon, JtsAddress, PortId, cabinetName, SiteId
	* OutPut Parameters: oSiteAddress, oPortId, oSMSType, oUserName, oNameSpace, oProtocol
	* Return Value	: VOID	
	***************************************************************************************/			

	public static void GetSiteAttributes_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
											String cabinetName, short SiteId, JPDBString oSiteAddress,
											JPDBShort oPortId, JPDBShort oSMSType, JPDBString oUserName,
											JPDBString oNameSpace, JPDBString oProtocol) throws JPISException
	{
		// Same flow as the other overloads, and the lookup also returns oProtocol.
		JPDBInteger	 	SQLStat = new JPDBInteger();
		JtsImgSrvr 		JtsIsrvr = null;
		// True only for connections opened here. A caller-supplied JtsCon stays open.
		boolean 		JtsCloseConFlag = false;
		String			message = null;
		
		String ISEncoding = CImageServer.ISEncoding;

		try
		{	
			//Input parameter validation
			if(JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			
			// Port Id validation
			if((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
						"Invalid PortId specified for Transaction Server.",false,null);
				message = "Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// cabinet name parameter validation
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT",
						"Invalid cabinet name specified.", false, null);
				message = "Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}

			// Site Id validation
			if( SiteId <= 0) 
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetSiteAttributes_MT",
							"Invalid SiteId specified :"+SiteId,false,null);
				message = "Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// connect to mt-server
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,  CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer",
											JtsExcep.errorMsg, false, null, JtsExcep);
					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}					
			}
			else
			{
				// Wraps the caller's connection without taking ownership of it.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);					
			}

			
			try
			{				
				// All six output holders are filled here. They are meaningful only when
				// SQLStat.value is 0.
				JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAddress, oPortId, SQLStat, oSMSType,
											oUserName, oNameSpace, oProtocol);
				if ( SQLStat.value != 0 )
				{
					// Closed before rethrowing, so no connection opened here is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					CPISGeneral.ErrorLog_MT(2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null);
					message = SQLStat.errorMsg;
					throw new JPISException(SQLStat.value, message);
				}						
			}
			catch (JtsException Excep)
			{
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				int JtsCode = Excep.getErrorCode();
				message = Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite",
										message, false, null, Excep);
				throw new JPISException(JtsCode, message);
			}
			
			// Normal completion releases only a connection that this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			
		}
		catch (Exception e)
		{
			// Failures that reach this handler are reported under the fixed code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Exception", 
									e.getMessage(), false, null, e);
			message = "GetSiteAttributes_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er);
			message = "GetSiteAttributes_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);
		}
	}	

  /**
   * Fills the output holders with the address, port and SMS type of SiteId in cabinetName. A
   * nonzero SQL status from the server is raised as a JPISException that carries that status code.
   */
  public static void GetSiteAttributes_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId,
                                           JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oSMSType, JPDBString oSMSTypeXML )
                                           throws JPISException
  {
    JPDBInteger SQLStat = new JPDBInteger();
    JtsImgSrvr   JtsIsrvr=null;
    // Set true only after this method has opened its own connection. Every close below checks it,
    // so a JtsCon passed in by the caller is never closed here.
    boolean JtsCloseConFlag=false;
    String message=null;
    String ISEncoding = CImageServer.ISEncoding;
    int JtsCode;

    try
    {
      // At least one of JtsCon and JtsAddress must be given. In JNDI mode both are ignored later,
      // yet this check still applies.
      if( JtsCon == null && JtsAddress == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      }
      // PortId is a short, so it can never exceed 32767 and only negative values are rejected
      // here.
      if( PortId < 0 || PortId > 65535 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid PortId specified for Transaction Server.", false, null );
        message="Invalid PortId : " + PortId + " specified for Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid cabinet name specified.", false, null );
        message="Invalid Cabinet Name : " + cabinetName + " specified." ;
        throw new JPISException( -6001, message );
      }
      // Site ids start at 1, so zero and negatives are refused before any connection is made.
      if( SiteId <= 0 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid SiteId specified :" + SiteId, false, null );
        message="Invalid SiteId : " + SiteId + " specified." ;
        throw new JPISException( -6001, message );
      }

      // In JNDI mode a fresh connection is always opened from the CImageServer settings, even when
      // JtsCon is given.
      if (CImageServer.IsJNDI==true)
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
          JtsCloseConFlag=true;
        }
        catch( JtsException JtsExcep )
        {
          // The flag is still false at this point, so no later close is attempted on a connection
          // that never opened.
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
          message = JtsExcep.errorMsg;
          throw new JPISException( JtsCode, message );
        }
      }
      else
      {
        // Without a caller connection, this opens a direct socket connection to JtsAddress:PortId
        // and takes ownership of it.
        if( JtsCon == null )
        {
          try
          {
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
            JtsCloseConFlag=true;
          }
          catch( JtsException JtsExcep )
          {
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
            message = JtsExcep.errorMsg;
            throw new JPISException( JtsCode, message );
          }
        }
        else
        {
          // Wraps the caller's connection, which stays open after this method returns.
          JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
        }
      }
      try
      {
    	  JtsIsrvr.NGOISCheckSite( cabinetName, SiteId, 'Y', oSiteAddress, oPortId, SQLStat, oSMSType, oSMSTypeXML);
        // A zero status means success. Any other value is the server's error code and is passed on
        // to the caller.
        if( SQLStat.value != 0 )
        {
          // The connection is closed before the throw because the code after this block is skipped
          // on error.
          if( JtsCloseConFlag == true )
          {
            JtsIsrvr.NGOCloseConnection();  // close the connection...
          }
          CPISGeneral.ErrorLog_MT( 2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null );
          message = SQLStat.errorMsg;
          throw new JPISException( SQLStat.value, message );
        }
      }
      catch( JtsException Excep )
      {
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();
        }
        JtsCode = Excep.getErrorCode();
        message = Excep.errorMsg;
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite", message, false, null, Excep );
        throw new JPISException( JtsCode, message );
      }
      // This is the normal exit path, where the method releases a connection it opened itself.
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();  // close the connection...
      }
    }
    catch( Exception e )
    {
      // Any other failure is reported to the caller with the fixed code -1000, and the message is
      // prefixed with the method name.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetSiteAttributes_MT/Exception", e.getMessage(), false, null, e );
      message = "GetSiteAttributes_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er );
      message = "GetSiteAttributes_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
  }

  /* Version */
  public static void GetImageServerVersion_MT( JtsConnection  JtsCon, String JtsAddress, short PortId, String cabinetName, JPDBInteger buildversion )
                                                                       throws JPISException
  {
    JPDBInteger SQLStat = new JPDBInteger();
    JtsImgSrvr   JtsIsrvr=null;
    boolean JtsCloseConFlag=false;
    int JtsCode;
    String message=null;
    String ISEncoding = CImageServer.ISEncoding;
    try
    {
      if( JtsCon == null && JtsAddress == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetImageServerVersion_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( PortId < 0 || PortId > 65535 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetImageServerVersion_MT", "Invalid PortId specified for Transaction Server.", false, null );
        message="Invalid PortId : " + PortId + " specified for Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetImageServerVersion_MT", "Invalid cabinet name specified.", false, null );
        message="Invalid Cabinet Name : " + cabinetName + " specified." ;
        throw new JPISException( -6001, message );
      }
      // The cabinet name is recorded before connecting, once it is known to be non-null.
      JPISCabinetName.setCabinetName(cabinetName);

      // JNDI mode always opens its own connection, so any JtsCon passed in is not used.
      if (CImageServer.IsJNDI==true)
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
          JtsCloseConFlag=true;
        }
        catch( JtsException JtsExcep )
        {
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetImageServerVersion_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
          message = JtsExcep.errorMsg;
          throw new JPISException( JtsCode, message );
        }
      }
      else
      {
        if( JtsCon == null )
        {
          try
          {
            // Owns this connection, so every exit path below must close it.
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
            JtsCloseConFlag=true;
          }
          catch( JtsException JtsExcep )
          {
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetImageServerVersion_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
            message = JtsExcep.errorMsg;
            throw new JPISException( JtsCode, message );
          }
        }
        else
        {
          // The caller keeps ownership of JtsCon, so the flag stays false.
          JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
        }
      }
      try
      {
        JtsIsrvr.NGOISGetVersion(cabinetName, buildversion , SQLStat );
        // A nonzero status is the server's error code. buildversion is left as the server set it.
        if( SQLStat.value != 0 )
        {
          if( JtsCloseConFlag == true )
          {
            JtsIsrvr.NGOCloseConnection();  // close the connection...
          }
          CPISGeneral.ErrorLog_MT( 2, SQLStat.value, "GetImageServerVersion_MT/NGOISGetVersion", SQLStat.errorMsg, false, null );
          message = SQLStat.errorMsg;
          throw new JPISException( SQLStat.value, message );
        }
      }
      catch( JtsException Excep )
      {
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();
        }
        JtsCode = Excep.getErrorCode();
        message = Excep.errorMsg;
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetImageServerVersion_MT/NGOISGetVersion", message, false, null, Excep );
        throw new JPISException( JtsCode, message );
      }
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();  // close the connection...
      }
    }
    catch( Exception e )
    {
      // Failures that reach this point are reported with the fixed code -1000.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetImageServerVersion_MT/Exception", e.getMessage(), false, null, e );
      message = "GetImageServerVersion_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetImageServerVersion_MT/Error", er.getMessage(), false, null, er );
      message = "GetImageServerVersion_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
  }

  //Fills vVolBlocksList with the blocks of the given volume that are listed for compaction
  public static void GetVolumeBlocksListForCompaction_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId,
                                                String StartDate, String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger NoOfBlocks,
                                                JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlocksList )
                                                throws JPISException
  {
    JPDBInteger oSQLStat = new JPDBInteger();
    JtsImgSrvr   JtsIsrvr=null;
    boolean JtsCloseConFlag=false;
    String message=null;
    String ISEncoding = CImageServer.ISEncoding;
    int JtsCode;

    try
    {
      if( JtsCon == null && JtsAddress == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( PortId < 0 || PortId > 65535 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid PortId specified for Transaction Server.", false, null );
        message = "GetVolumeBlocksListForCompaction_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid cabinetName specified", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.";
        throw new JPISException( -6001, message );
      }
      // The cabinet name is recorded only after the null check. The other checks below may still
      // reject the call afterwards.
      JPISCabinetName.setCabinetName(cabinetName);
      // Volume ids start at 1. SiteId, the dates and the paging values are passed on without
      // checks here.
      if( VolumeId <= 0 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid VolumeId specified", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :" + VolumeId + " specified." ;
        throw new JPISException( -6001, message );
      }
      // The output holders are checked up front because the server call writes into them, and
      // vVolBlocksList.size() is read after the call.
      if( NoOfBlocks == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : " +  NoOfBlocks  + " specified." ;
        throw new JPISException( -6001, message );
      }
      if( NoOfRecordsFetched == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : " +  NoOfRecordsFetched  + " specified." ;
        throw new JPISException( -6001, message );
      }
      if( TotalNoOfRecords == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : " +  TotalNoOfRecords  + " specified." ;
        throw new JPISException( -6001, message );
      }
      if( vVolBlocksList == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : " +  vVolBlocksList  + " specified." ;
        throw new JPISException( -6001, message );
      }

      // This is the same test as IsJNDI == true: JNDI mode opens its own connection.
      if (CImageServer.IsJNDI != false)
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
          JtsCloseConFlag=true;
        }
        catch( JtsException JtsExcep )
        {
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
          message = "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : " + JtsExcep.errorMsg ;
          throw new JPISException( JtsCode, message );
        }
      }
      else
      {
        if( JtsCon == null )
        {
          try
          {
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
            JtsCloseConFlag=true;
          }
          catch( JtsException JtsExcep )
          {
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
            message = "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : " + JtsExcep.errorMsg ;
            throw new JPISException( JtsCode, message );
          }
        }
        else
        {
          // This reads the same encoding as ISEncoding above. The caller's connection is reused
          // and not closed.
          String encoding = CImageServer.ISEncoding;
          JtsIsrvr = new JtsImgSrvr( JtsCon, encoding  );
        }
      }
      try
      {
        JtsIsrvr.NGOISGetVolBlockListForCompaction( cabinetName, VolumeId, SiteId, StartDate, EndDate ,StartIndex, NoOfRecordsToFetch,
                                          NoOfBlocks, oSQLStat, NoOfRecordsFetched, TotalNoOfRecords, vVolBlocksList );
        // The close happens inside this branch because the throw skips the size check and the
        // normal close below.
        if( oSQLStat.value != 0 )
        {
          CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "GetVolumeBlocksListForCompaction_MT", oSQLStat.errorMsg, false, null );
          message = "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg ;
          if( JtsCloseConFlag == true )
          {
            JtsIsrvr.NGOCloseConnection();  // close the connection...
          }
          throw new JPISException( oSQLStat.value, message );
        }
      }
      catch( JtsException Excep )
      {
        JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetVolumeBlocksListForCompaction_MT", Excep.errorMsg, false, null, Excep );
        message = "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + Excep.errorMsg ;
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();  // close the connection...
        }
        throw new JPISException( JtsCode, message );
      }

      // The block count the server reports must match the number of entries it put into the
      // vector. For example, NoOfBlocks 12 with 11 entries is rejected with -6002. Entries already
      // added stay in vVolBlocksList.
      if( NoOfBlocks.value != vVolBlocksList.size() )
      {
        CPISGeneral.ErrorLog_MT( 5, -6002, "GetVolumeBlocksListForCompaction_MT", "Invalid Vector returned by Transaction Server", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();  // close the connection...
        }
        throw new JPISException( -6002, message );
      }
      // This is reached only after a zero status and a matching count.
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();  // close the connection...
      }
    }
    catch( Exception e )
    {
      // Any failure that reaches this point is reported with the fixed code -1000.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetVolumeBlocksListForCompaction_MT/Exception", e.getMessage(), false, null, e );
      message = "GetVolumeBlocksListForCompaction_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetVolumeBlocksListForCompaction_MT/Error", er.getMessage(), false, null, er );
      message = "GetVolumeBlocksListForCompaction_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
  }  

		
	// Connects to the transaction server when needed and fetches the volume blocks of the
	// specified volume that are candidates for compaction.
	public static void GetVolumeBlocksListForCompaction_MT(JtsConnection JtsCon, /* Connection handle to communicate with ImageServer. Can be null.*/
														String JtsAddress, /* Address of transaction server to connect. Used
																	if JtsCon is null.*/
														short PortId, /* Port Id of transaction server, used if JtsCon is
																	null. */
														String cabinetName, /* Name of the cabinet */
														short VolumeId, /* Volume Id */
														short SiteId, /* Site of the volume */
														String StartDate, /* Start date of the range of dates.*/
														String EndDate, /* End date of the range of dates.*/
														int StartIndex, /* Start Index */
														int NoOfRecordsToFetch, /*No of records to fetch*/
														int SortOrder,	/*Sort order*/
														char OrderType, /*Order type*/
														JPDBInteger NoOfBlocks, /* On return this will contain length of vVolBlocksList */
														JPDBInteger NoOfRecordsFetched, /*No of records fetched*/
														JPDBInteger TotalNoOfRecords,	/*Total no of records*/
														Vector vVolBlocksList /* Holds the information of the volume blocks fetched.*/
			                                            )
		throws JPISException 
	{
		// The server reports its status in oSQLStat rather than by throwing. A non-zero value is
		// treated as failure.
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr	JtsIsrvr = null;	
		// This flag decides whether each exit path closes the connection. It must be set only
		// after a connect succeeds, so a connection the caller owns is never closed here.
		boolean JtsCloseConFlag=false;	/* Set to true when this method opened the connection itself.*/	
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		
		// Every failure inside this block is reported to the caller as a JPISException, after it
		// has been logged through ErrorLog_MT.
		try
		{
			// Check the input parameters.
			if(JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
	
			// PortId is a short, so values above 32767 cannot be passed in. Only the negative
			// check can actually reject a value.
			if(PortId<0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid PortId specified for Transaction Server.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}
	
			if(cabinetName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid cabinetName specified", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001,message);
			}
			else
				JPISCabinetName.setCabinetName(cabinetName);
	
			// Zero and negative volume ids are rejected before any connection is made.
			if(VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid VolumeId specified", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :"+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			
			// Validate the output parameters.
			if(NoOfBlocks==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For NoOfBlocks:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+NoOfBlocks+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(NoOfRecordsFetched==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For NoOfRecordsFetched:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+NoOfRecordsFetched+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(TotalNoOfRecords==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : "+TotalNoOfRecords+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(vVolBlocksList==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForCompaction_MT","Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : "+vVolBlocksList+" specified.";
				throw new JPISException(-6001,message);
			}
                        
			// Connect to Transaction Server.
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					// The connect failed, so there is nothing to close. The flag is still false at
					// this point, so the outer handlers do not try to close a connection.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if(JtsCon==null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,0);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			try
			{
                // StartIndex, NoOfRecordsToFetch, SortOrder and OrderType are passed to the server
                // unchecked. NoOfBlocks, NoOfRecordsFetched, TotalNoOfRecords and vVolBlocksList
                // are filled in by this call.
                JtsIsrvr.NGOISGetVolBlockListForCompaction(cabinetName, VolumeId, SiteId, StartDate, EndDate, 
						StartIndex, NoOfRecordsToFetch, SortOrder, OrderType, NoOfBlocks, oSQLStat, NoOfRecordsFetched,
                        TotalNoOfRecords, vVolBlocksList);

				if(oSQLStat.value!=0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetVolumeBlocksListForCompaction_MT",oSQLStat.errorMsg, false, null);
					message="GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+oSQLStat.errorMsg;
					// The connection is closed before the throw, because the exception leaves this
					// block.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				 int JtsCode = Excep.getErrorCode();
				 CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumeBlocksListForCompaction_MT",Excep.errorMsg, false, null, Excep);
				 message="GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+Excep.errorMsg ;
				 if(JtsCloseConFlag)
					 JtsIsrvr.NGOCloseConnection();
				 throw new JPISException(JtsCode,message);
			}

			// The reported block count must match the number of entries returned.
			if(NoOfBlocks.value!=vVolBlocksList.size())
			{
				CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumeBlocksListForCompaction_MT","Invalid Vector returned by Transaction Server", false, null);
				message="GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6002,message);
			}
			 
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumeBlocksListForCompaction_MT/Exception",e.getMessage(), false, null, e);
			message="GetVolumeBlocksListForCompaction_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumeBlocksListForCompaction_MT/Error",er.getMessage(), false, null, er);
			message="GetVolumeBlocksListForCompaction_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}


    // This function will connect to the transaction server and will get the list of volumes of the 
    // specified cabinet and site.
	
	public static void GetVolumesInfoForSite_MT(JtsConnection JtsCon, /* Connection handle to communicate with ImageServer. Can be null.*/
									 String JtsAddress, /* Address of transaction server to connect. Used
															if JtsCon is null.*/
									 short PortId, /* Port Id of transaction server, used if JtsCon is
														null. */
									 String cabinetName, /* Name of the cabinet */
                                     short SiteId,		/* Site Id */
									 JPDBInteger TotalNoOfRecords, /*No of records fetched*/
                                     Vector vVolumeList    /*list of Volume*/
									 )
	throws JPISException 

	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr	JtsIsrvr = null;
		// This flag is set to true only when this method opens the connection itself. A JtsCon
		// passed in by the caller is never closed here.
		boolean JtsCloseConFlag=false;	/* Set to true when this method opened the connection itself.*/
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			// Check the input parameters.
			if (JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumesInfoForSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "GetVolumesInfoForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumesInfoForSite_MT", "Invalid PortId specified for Transaction Server.", false, null);
				message = "GetVolumesInfoForSite_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumesInfoForSite_MT", "Invalid cabinetName specified", false, null);
				message = "GetVolumesInfoForSite_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001, message);
			}
			else
				JPISCabinetName.setCabinetName(cabinetName);

		
			// Validate the output parameters.
			
			if(TotalNoOfRecords==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesInfoForSite_MT","Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null);
				message="GetVolumesInfoForSite_MT : Invalid TotalNoOfRecords : "+TotalNoOfRecords+" specified.";
				throw new JPISException(-6001,message);
			}
                        
                        if(vVolumeList==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesInfoForSite_MT","Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null);
				message="GetVolumesInfoForSite_MT : Invalid vVolBlocksList : "+vVolumeList+" specified.";
				throw new JPISException(-6001,message);
			}
                        
			// Connect to Transaction Server.
			if (CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesInfoForSite_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumesInfoForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if (JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// The third argument is passed as 0, just as in the compaction query.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,0);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesInfoForSite_MT/NGOConnectToServer",JtsExcep.errorMsg, false, null, JtsExcep);
					message="GetVolumesInfoForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

			try
			{
                // The server fills TotalNoOfRecords and vVolumeList in place. Failure is signalled
                // through oSQLStat or through a JtsException.
                JtsIsrvr.NGOISGetVolumesInfoForSite(cabinetName, SiteId, oSQLStat, TotalNoOfRecords, vVolumeList);
        
				
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetVolumesInfoForSite_MT",oSQLStat.errorMsg, false, null);
					message="GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				 int JtsCode = Excep.getErrorCode();
				 CPISGeneral.ErrorLog_MT(5,JtsCode,"GetVolumesInfoForSite_MT",Excep.errorMsg, false, null, Excep);
				 message="GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : "+Excep.errorMsg;
				 if(JtsCloseConFlag)
					 JtsIsrvr.NGOCloseConnection();
				 throw new JPISException(JtsCode,message);
			}

			// The reported record count must match the number of entries returned.
			if(TotalNoOfRecords.value!=vVolumeList.size())
			{
				CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumesInfoForSite_MT","Invalid Vector returned by Transaction Server", false, null);
				message="GetVolumesInfoForSite_MT : Invalid Vector returned by Transaction Server";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(-6002,message);
			}

			// This is the only close on the success path. A connection supplied by the caller
			// stays open for the caller to reuse.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		}
		catch(Exception e)
		{
			// Any Exception reaching this handler is rethrown with code -1000, and the message is
			// prefixed with the method name.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumesInfoForSite_MT/Exception",e.getMessage(), false, null, e);
			message="GetVolumesInfoForSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetVolumesInfoForSite_MT/Error",er.getMessage(), false, null, er);
			message="GetVolumesInfoForSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}



	/**
	 * This method is basically called to traverse through a specific Site in a particular cabinet.
	 * Thread safe method inturn will call the I/O layer functions.
	 * This function will initiate the ISGetMissingFiles method.
	 * This method is called once it gets a Site ID and it gets all the details about all the images which are used by the blocks in the volume.
	 * Thread safe method which handles instantiation of the JtsImgSrvr class object internally based on the configuration (OBJECT BASED or JNDI)
	 * Before it returns to the caller, it closes the JtsImgSrvr boject if it created one internally.
	 *
	 * @param	JtsCon            : <BR>	  		Connection to the Transaction Server <BR><BR>
	 * @param	JtsAddress 		  : <BR>IP Address for SOCKET connection to Transaction Server. Not necessary in JNDI connection<BR><BR>
	 * @param	PortId			  : <BR> Port Id for SOCKET connection.  Not necessary in JNDI connection <BR><BR>
	 * @param	cabinetName		  : <BR> Cabinet Name. <BR><BR>
	 * @param	VolumeId		  :	<BR> Cabient Volume Id. <BR><BR>
	 * @param	SiteId			  :	<BR> Site Id to be traversed. <BR><BR>
	 * @param	TotalNoOfRecords  :	<BR> Return object for the total number of records.<BR><BR>
	 * @param	vFileList		  :	 Map filled with the missing images in the particular site. <BR>
	 *								 Return object. <BR><BR>
	 */
	public static void GetMissFileList_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName
					, short VolumeId, short SiteId, JPDBShort TotalNoOfRecords, HashMap vFileList) throws JPISException
	{
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			// At least one way to reach the server is required: either an existing connection or
			// an address for a socket connection. In JNDI mode both are ignored once this check
			// passes.
			if (JtsCon==null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"GetMissFileList_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message = "GetMissFileList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
			if (PortId<0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,"GetMissFileList_MT","Invalid PortId specified for Transaction Server.",false,null);
				message= "GetMissFileList_MT : Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetMissFileList_MT","Invalid cabinetName specified",false,null);
				message= "GetMissFileList_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001,message);
			}

			// The cabinet name is recorded through a static setter before the remaining parameters
			// are checked, so it is set even when a later check rejects the call.
			JPISCabinetName.setCabinetName(cabinetName);

			if (VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetMissFileList_MT","Invalid VolumeId specified",false,null);
				message= "GetMissFileList_MT : Invalid VolumeId :"+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			if (TotalNoOfRecords==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetMissFileList_MT","Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
				message= "GetMissFileList_MT : Invalid TotalNoOfRecords : "+TotalNoOfRecords+" specified.";
				throw new JPISException(-6001,message);
			}
			if (vFileList==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetMissFileList_MT","Invalid Output Parameter For vFileList:NULL specified.",false,null);
				message= "GetMissFileList_MT : Invalid vFileList : "+vFileList+" specified.";
				throw new JPISException(-6001,message);
			}

			/*--Create the connection object which is used for all the internal op. form this fun
			 * i) If its OBJECT CONNECTION then create a new Connection object
			 * ii) If its JNDI then also create a connection object for the static methods.
			 */
			if (CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory
							, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					// Clearing the reference leaves JtsCloseConFlag false, so the error handlers
					// do not try to close a connection that never opened.
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetMissFileList_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetMissFileList_MT/NGOConnectToServer : "+JtsExcep.errorMsg ;
					throw new JPISException(JtsCode,message);
				}
			}
			else if (JtsCon==null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetMissFileList_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetMissFileList_MT/NGOConnectToServer : "+JtsExcep.errorMsg ;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				// The caller's connection is only wrapped here. JtsCloseConFlag stays false, so it
				// is never closed by this method.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}

			// Get the list of Specified VolumeID Blocks, information about the blocks(ID, Image (block),Locations in other site's..)
			// WHenever the below code throws a exception in the catch will close the connection created here if the connection is
			// created internally.
			JPDBInteger oSQLStat = new JPDBInteger();
			Vector vVolBlkList = new Vector();
			JPDBInteger oNoOfBlocks = new JPDBInteger();
			try
			{
				JtsIsrvr.NGOISGetVolBlocksList(cabinetName,VolumeId, SiteId, oNoOfBlocks, oSQLStat, vVolBlkList, 1);
				// Server-side failures are reported through oSQLStat instead of an exception. Any
				// nonzero value is an error, and its code is carried into the JPISException.
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetMissFileList_MT/NGOISGetVolBlocksList",oSQLStat.errorMsg,false,null);
					message= "GetMissFileList_MT/NGOISGetVolBlocksList: "+oSQLStat.errorMsg;

					// Each early exit closes an internally opened connection before throwing, so
					// no path leaves it open.
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetMissFileList_MT",Excep.errorMsg,false,null,Excep);
				message = "GetMissFileList_MT/NGOISGetVolBlocksList : "+Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}

			// The loop below calls nextElement exactly oNoOfBlocks times. A count that disagrees
			// with the vector size would end in NoSuchElementException or skipped blocks, so the
			// mismatch is rejected first.
			if(oNoOfBlocks.value != vVolBlkList.size())
			{
				message = "GetMissFileList_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5, -6002, "GetMissFileList_MT/NGOISGetVolBlocksList", message,false,null);
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(-6002, message);
			}

			Enumeration enumBlkList = vVolBlkList.elements();
			Vector pnList = new Vector();

			// Output holders for the block details used to build the image file name

			JPDBString Version = new JPDBString();
			// These holders are created once and overwritten by each NGOISGetVolBlockInfo call, so
			// they only describe the current block.
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();

			// This holder is reused across blocks. Its value string is copied into pnName on each
			// pass before the next block overwrites it.
			JPDBString ImgFileName = new JPDBString();
			// Get meaningful Block info From Volume Blocks List.

			for(int i = 0;i < oNoOfBlocks.value; i++)
			{
				// A new SMSFileInfo is created on every pass because pnList keeps a reference to
				// each one. Reusing a single instance would leave every entry holding the last
				// block.
				SMSFileInfo isPnPath = new SMSFileInfo();
				// Block ID and path
				JPDBFragment fragment = (JPDBFragment) enumBlkList.nextElement();

				try
				{
					// The fragment is read as a JPDBISIdPath for its id and path. An element of
					// any other type fails the cast, and the outer catch turns that into code
					// -1000.
					JtsIsrvr.NGOISGetVolBlockInfo(cabinetName,VolumeId, SiteId, ((JPDBISIdPath) (Object) fragment).m_nId, Version, VolBlockHeader, OldVolumeId, DiskId, oSQLStat);

					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetMissFileList_MT/NGOISGetVolBlockInfo",oSQLStat.errorMsg,false,null);
						message= "GetMissFileList_MT/NGOISGetVolBlockInfo: "+oSQLStat.errorMsg;

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(oSQLStat.value,message);
					}

				}
				catch(JtsException ISExcep)
				{
					int JtsCode=ISExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetMissFileList_MT",ISExcep.errorMsg,false,null,ISExcep);
					message = "GetMissFileList_MT/NGOISGetVolBlockInfo : "+ISExcep.errorMsg;

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(JtsCode,message);
				}

				//Build FileName
				if(!ISPack.CPISGeneral.BuildImageFileName(VolumeId,((JPDBISIdPath) (Object) fragment).m_nId,SiteId,OldVolumeId.value,DiskId.value,Version.value,ImgFileName))
				{
					CPISGeneral.ErrorLog(3, -6001, "GetMissFileList_MT/BuildImageFileName","Conversion failed while building Image File Name");
					throw new JPISException(-6001,"Conversion failed while building Image File name");
				}

				// Stored this String along with the Path to a vector.
				isPnPath.pnName = ImgFileName.value;
				isPnPath.pnPath =((JPDBISIdPath) (Object) fragment).m_strPath;
				pnList.addElement(isPnPath);

			}
			// Look up the address and port of the site
			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			// A fresh status holder is used so a value left over from the block loop cannot be
			// mistaken for the result of NGOISCheckSite.
			oSQLStat = new JPDBInteger();

			try
			{
				// The site lookup runs after every block has been processed, so a site failure
				// discards the whole list that was built.
				JtsIsrvr.NGOISCheckSite(cabinetName,SiteId, oSiteAddress, oPortId, oSQLStat);

				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetMissFileList_MT",oSQLStat.errorMsg,false,null);
					message= "GetMissFileList_MT/NGOISCheckSite : "+oSQLStat.errorMsg;

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetMissFileList_MT",Excep.errorMsg,false,null,Excep);
				message = "GetMissFileList_MT/NGOISCheckSite : "+Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}

			try
			{
				// The I/O layer contacts the site at the address and port returned by the lookup,
				// not at the Transaction Server address passed in. It fills TotalNoOfRecords and
				// vFileList.
				CPISIOInterface.ISGetMissingFiles_MT(SiteId,oSiteAddress.value,oPortId.value,pnList,TotalNoOfRecords,vFileList);
			}
			catch(JPISException ISExcep)
			{
				// The I/O error is rethrown after closing the connection. The outer catch then
				// replaces its code with -1000.
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw ISExcep;
			}
			// This is the success path. The connection is closed only when it was opened above.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e) {
			// Every Exception lands here, including a JPISException thrown above with a specific
			// code, so callers always receive code -1000 with the original message appended.
			int JtsCode = -1000;
			ISPack.CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetMissFileList_MT/Exception"
											,e.getMessage(),false,null,e);
			message = "GetMissFileList_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);

		}
		catch (Error er) {
			// Errors are converted as well, so a caller only ever sees a JPISException leave this
			// method.
			int JtsCode = -1000;
			ISPack.CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetMissFileList_MT/Error"
											,er.getMessage(),false,null,er);
			message = "GetMissFileList_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
      }

	}

	/**
	 * This function would get the INI details from a particular site.
	 * Thread safe method which handles instantiation of the JtsImgSrvr class object internally based on the configuration (OBJECT BASED or JNDI)
	 * Before it returns to the caller, it closes the JtsImgSrvr boject if it created one internally.
	 * This function will initiate the ISGetIniDetails method.
	 *
	 * @param	JtsCon			  : <BR>	  		Connection to the Transaction Server <BR><BR>
	 * @param	JtsAddress 		  : <BR>IP Address for SOCKET connection to Transaction Server. Not necessary in JNDI connection<BR><BR>
	 * @param	PortId			  : <BR> Port Id for SOCKET connection.  Not necessary in JNDI connection <BR><BR>
	 * @param	cabinetName		  : <BR> Cabinet Name. <BR><BR>
	 * @param	SiteId			  :	<BR> Site Id to be traversed. <BR><BR>
	 * @param	IniDetails		  :	 Return object for the INI details of the particular site. <BR>
	 *								 <BR><BR>
	 */
	public static void GetIniDetails_MT(JtsConnection JtsCon, String JtsAddress, short PortId,String cabinetName, short SiteId,JPDBString IniDetails) throws JPISException
	{
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			if (JtsCon==null && JtsAddress==null) {
				ISPack.CPISGeneral.ErrorLog_MT(3,-6001,"GetIniDetails_MT",
												"Invalid Socket Handle or Connection parameters to connect to Transaction Server."
												,false,null);
				message = "GetIniDetails_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
			if (PortId<0 || PortId>65535) {
				ISPack.CPISGeneral.ErrorLog_MT(3,-6001,"GetIniDetails_MT"
												,"Invalid PortId specified for Transaction Server.",false,null);
				message= "GetIniDetails_MT : Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if (cabinetName == null)
			{
				ISPack.CPISGeneral.ErrorLog_MT(3,-6001,"GetIniDetails_MT"
												,"Invalid cabinet Name specified",false,null);
				message= "GetIniDetails_MT : Invalid cabinet Name (null) specified.";
				throw new JPISException(-6001,message);
			}

			JPISCabinetName.setCabinetName(cabinetName);

			// Unlike GetMissFileList_MT, this method rejects a zero or negative SiteId before
			// connecting.
			if (SiteId<=0) {
				ISPack.CPISGeneral.ErrorLog_MT(3,-6001,"GetIniDetails_MT"
												,"Invalid SiteId specified",false,null);
				message= "GetIniDetails_MT : Invalid SiteId :"+SiteId+" specified.";
				throw new JPISException(-6001,message);
			}

			if (IniDetails==null) {
				ISPack.CPISGeneral.ErrorLog_MT(3
										,-6001
										,"GetIniDetails_MT","Invalid Output Parameter For IniDetails:NULL specified."
										,false,null);
				message= "GetIniDetails_MT : Invalid IniDetails : "+IniDetails+" specified.";
				throw new JPISException(-6001,message);
			}

			/*--Create the connection object which is used for all the internal op. form this fun
			 * i) If its OBJECT CONNECTION then create a new Connection object
			 * ii) If its JNDI then also create a connection object for the static methods.
			 */
			if (CImageServer.IsJNDI) {
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory
												, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
					// A connection opened here is owned by this method and is closed on every exit
					// path.
					JtsCloseConFlag = true;	// This flag closes the connection before it returns.
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					ISPack.CPISGeneral.ErrorLog_MT(5
							,JtsCode
							,"GetIniDetails_MT/NGOConnectToServer"
							,JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetIniDetails_MT/NGOConnectToServer : "+JtsExcep.errorMsg ;
					throw new JPISException(JtsCode,message);
				}
			}
			else if (JtsCon==null){

				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;		// This flag closes the connection before it returns.
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					ISPack.CPISGeneral.ErrorLog_MT(5,JtsCode,"GetIniDetails_MT/NGOConnectToServer"
													,JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetIniDetails_MT/NGOConnectToServer : "+JtsExcep.errorMsg ;
					throw new JPISException(JtsCode,message);
				}
			}
			else {

				// The caller keeps ownership of JtsCon. This method does not close it.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}

			JPDBString oSiteAddress = new JPDBString();
			JPDBShort oPortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			// WHenever the below code throws a exception in the catch will close the connection created here if the connection is
			// created internally.
			try
			{
				// The site's address and port must be known before the I/O layer can ask that site
				// for its INI details.
				JtsIsrvr.NGOISCheckSite(cabinetName,SiteId, oSiteAddress, oPortId, oSQLStat);

				if (oSQLStat.value != 0) {
					ISPack.CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetIniDetails_MT"
												   ,oSQLStat.errorMsg,false,null);
					message= "GetIniDetails_MT/NGOISCheckSite : "+oSQLStat.errorMsg;

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				ISPack.CPISGeneral.ErrorLog_MT(5,JtsCode,"GetIniDetails_MT",Excep.errorMsg,false,null,Excep);
				message = "GetIniDetails_MT/NGOISCheckSite : "+Excep.errorMsg;

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode,message);
			}

			try 
			{
				// IniDetails is filled in by the I/O layer. When an exception is thrown, its
				// contents are left to that layer.
				CPISIOInterface.ISGetIniDetails_MT(SiteId, oSiteAddress.value, oPortId.value, IniDetails);
			}
			catch(JPISException ISExcep)
			{
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw ISExcep;
			}

			// This is the normal exit, and it closes only a connection that this method opened.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e) {
			int JtsCode = -1000;
			ISPack.CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetIniDetails_MT/Exception"
											,e.getMessage(),false,null,e);
			message = "GetIniDetails_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);

		}
		catch (Error er) {
			int JtsCode = -1000;
			ISPack.CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetIniDetails_MT/Error"
											,er.getMessage(),false,null,er);
			message = "GetIniDetails_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
      }
	}
	

	/*Function to get precompaction information about volume size & freesize*/
	public static void GetPreCompactionInfo_MT(JtsConnection JtsCon,String JtsAddress, short PortId, String cabinetName,Vector SitVolTotalSize,Vector SitVolFreeSize,JPDBInteger oRecforTotalsize,JPDBInteger oRecforFreesize)throws JPISException
	{
		JPDBInteger oSQLStat=new JPDBInteger();
		JtsImgSrvr JtsIsrvr=null;
		// True only when this method opened the connection itself. A caller-supplied JtsCon is
		// wrapped but never closed here, so the caller keeps ownership of it.
		boolean JtsCloseConFlag=false;
		String ISEncoding=CImageServer.ISEncoding;

		String message=null;
	try
	{
		// Either an open connection or an address is enough. The check still runs in JNDI mode,
		// even though JNDI uses neither value.
		if (JtsCon == null && JtsAddress == null)
		 {	 // check whether either a connection handle or a JTS address is specified
			
			 CPISGeneral.ErrorLog_MT(3,-6001,"GetPreCompactionInfo_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
			 message="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			 throw(new JPISException(-6001,message));
		}
		else 
		if (PortId < 0 || PortId > 65535)
		{ // check whether PortId is correctly specified
			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPreCompactionInfo_MT","Invalid PortId specified for Transaction Server.",false, null);
			message="Invalid PortId : "+PortId+" specified for Transaction Server.";
			throw(new JPISException(-6001,message));
		}
		
		if (cabinetName == null)
		{	// check whether Valid CabinetName is specified
			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPreCompactionInfo_MT","Invalid cabinet name specified.",false, null);
			message="Invalid Cabinet Name : "+cabinetName+" specified.";
			throw(new JPISException(-6001,message));
		}
		// The cabinet name is recorded before the output vectors are checked, so it stays set even
		// when a later check fails.
		JPISCabinetName.setCabinetName(cabinetName);
		if (SitVolTotalSize == null)
		{	// check whether SitVolTotalSize is passed with a valid instance
			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPreCompactionInfo_MT","Invalid Output Parameter For SitVolTotalSize:NULL specified.",false, null);
			message="GetPreCompactionInfo_MT : Invalid SitVolTotalSize : "+SitVolTotalSize+" specified.";
			throw(new JPISException(-6001,message));
		}
		if (SitVolFreeSize == null)
		{	// check whether SitVolFreeSize is passed with a valid instance
			
			CPISGeneral.ErrorLog_MT(3,-6001,"GetPreCompactionInfo_MT","Invalid Output Parameter For SitVolFreeSize:NULL specified.",false, null);
			message="GetPreCompactionInfo_MT : Invalid SitVolFreeSize : "+SitVolFreeSize+" specified.";
			throw(new JPISException(-6001,message));
		}
		
		// Precedence: JNDI settings win over both arguments. Otherwise JtsAddress is used only
		// when JtsCon is null. When both are given, JtsCon is used and JtsAddress is ignored.
		if (CImageServer.IsJNDI)
		 {	 // Connect to Transaction Server through JNDI
			 try
			 {
				 JtsIsrvr=new JtsImgSrvr(ISEncoding);
				 JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				 JtsCloseConFlag=true;
			 } 
			 catch (JtsException JtsExcep)
			 {	 // if Error,log Critical Error
				 // JtsCloseConFlag is still false here, so the outer handlers do not try to close
				 // a connection that was never opened.
				 JtsIsrvr=null;
				 int JtsCode=JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"GetPreCompactionInfo_MT/NGOConnectToServer",JtsExcep.errorMsg,false, null, JtsExcep);
				message=JtsExcep.errorMsg;
				throw(new JPISException(JtsCode,message));
			 }
		 }
		 else if (JtsCon == null)// Connect to Transaction Server With Passed JTS Address
		{
			try
			{
				JtsIsrvr=new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
				JtsCloseConFlag=true;
			} 
			catch (JtsException JtsExcep)
			{	// if Error,log Critical Error
				JtsIsrvr=null;
				int JtsCode=JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"GetPreCompactionInfo_MT/NGOConnectToServer",JtsExcep.errorMsg,false, null, JtsExcep);
				message=JtsExcep.errorMsg;
				throw(new JPISException(JtsCode,message));
				}
		}
		else
		{
			JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
		}
		// Call NGOISGetPreCompactionInfo of Java Transaction Server
		try
		{
			JtsIsrvr.NGOISGetPreCompactionInfo(cabinetName,oSQLStat,SitVolTotalSize,SitVolFreeSize,oRecforTotalsize,oRecforFreesize);
			// Any non-zero status counts as failure. The connection this method opened is closed
			// before the status is raised as the exception code.
			if (oSQLStat.value!=0)
			{
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				// Error status returned by NGOISGetPreCompactionInfo
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetPreCompactionInfo_MT/NGOISPreCompactionInfo",oSQLStat.errorMsg,false, null);
				message=oSQLStat.errorMsg;
				throw(new JPISException(oSQLStat.value,message));
			}
		}
		catch (JtsException Excep)
		{
			// Exception Thrown by NGOISGetPreCompactionInfo of JtsImgSrvr
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			int JtsCode=Excep.getErrorCode();
			message=Excep.errorMsg;
			CPISGeneral.ErrorLog_MT(5,JtsCode,"GetPreCompactionInfo_MT/NGOISPreCompactionInfo",message,false, null, Excep);
			throw(new JPISException(JtsCode,message));
		}

		// The count reported by the server must equal the number of entries it put in the vector.
		// For example, oRecforTotalsize.value 3 with only 2 entries in SitVolTotalSize fails with
		// -6002. Whatever the server already added to the vectors stays in them.
		if (oRecforTotalsize.value!=SitVolTotalSize.size())
		{   // Invalid Vector returned by Transaction Server
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			message="Invalid Vector returned by Transaction Server";
			CPISGeneral.ErrorLog_MT(5,-6002,"GetPreCompactionInfo_MT/NGOISGetPreCompactionInfo",message,false, null);
			throw(new JPISException(-6002,message));
		}//End of if (oRecforTotalsize.value!=SitVolTotalSize.size())

		if (oRecforFreesize.value!=SitVolFreeSize.size())
		{   // Invalid Vector returned by Transaction Server
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			message="Invalid Vector returned by Transaction Server";
			CPISGeneral.ErrorLog_MT(5,-6002,"GetPreCompactionInfo_MT/NGOISGetPreCompactionInfo",message,false, null);
			throw(new JPISException(-6002,message));
		}//End of if (oRecforFreesize.value!=SitVolFreeSize.size())

		
		// Success path: the connection is closed only if it was opened here. The filled vectors
		// and counts are the result.
		if(JtsCloseConFlag)
			JtsIsrvr.NGOCloseConnection(); // Close Connection to JTS
		return;
		} // End Of Try Block
		catch (Exception e)
		{
				// Any other Exception surfaces to the caller as code -1000, with the original
				// message appended.
				int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetPreCompactionInfo_MT/Exception",e.getMessage(),false, null, e);	
				message="GetPreCompactionInfo_MT/Exception : "+e.getMessage();
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection(); 
				throw(new JPISException(JtsCode,message));
				}
				catch (Error er)
				{
					 // Errors are converted as well, so the caller only ever sees a JPISException
					 // from this method.
					 int JtsCode=-1000;
				CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetPreCompactionInfo_MT/Error",er.getMessage(),false, null, er);
					 message="GetPreCompactionInfo_MT/Error : "+er.getMessage();
					 if(JtsCloseConFlag)
						 JtsIsrvr.NGOCloseConnection(); 
				throw(new JPISException(JtsCode,message));
		}
	}// End Of GetPreCompactionInfo_MT function

	/**
	 * Fetches audit data based on cabinetname, volumeid, siteid and date range
	 * @param JtsCon a valid JtsConnection object
	 * @param JtsAddress JTS server address
	 * @param PortId JTS server port No.
	 * @param cabinetName Cabinet name
	 * @param VolumeId For identifying the volume to be queried
	 * @param SiteId For identfying the site to be queried
	 * @param StartDate Start Date
	 * @param EndDate End Date
	 * @param NoOfRecords Integer parameter for filling the number of records retrieved
	 * @param vReport passed parameter which is filled with the report
	 */
	public static void FetchAuditReport_MT(JtsConnection JtsCon,String JtsAddress, short PortId,
			String cabinetName, short VolumeId, short SiteId, String StartDate,String EndDate,
			JPDBInteger NoOfRecords, Vector vReport) throws JPISException	{
		// Same connection rules as GetPreCompactionInfo_MT: only a connection opened here is
		// closed here.
		JPDBInteger oSQLStat=new JPDBInteger();
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String ISEncoding=CImageServer.ISEncoding;
		String message=null;
		try {
			if (JtsCon == null && JtsAddress == null) {
				// Error Case
				CPISGeneral.ErrorLog_MT(3,-6001,"FetchAuditReport_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
				message="FetchAuditReport_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw(new JPISException(-6001,message));
			} else if (PortId < 0 || PortId > 65535) {
				// Error Case
				CPISGeneral.ErrorLog_MT(3,-6001,"FetchAuditReport_MT","Invalid PortId specified for Transaction Server.",false, null);
				message="FetchAuditReport_MT : Invalid PortId : "+PortId+" specified for Transaction Server.";
				throw(new JPISException(-6001,message));
			}
			
			if (cabinetName == null)
			{	// Error Case
				CPISGeneral.ErrorLog_MT(3,-6001,"FetchAuditReport_MT","Invalid cabinetName specified",false, null);
				message="FetchAuditReport_MT : Invalid cabinetName (null) specified.";
				throw(new JPISException(-6001,message));
			}
			// As in GetPreCompactionInfo_MT, the cabinet name is recorded before NoOfRecords and
			// vReport are checked.
			JPISCabinetName.setCabinetName(cabinetName);
			if (NoOfRecords == null)
			{	// Error Case
				CPISGeneral.ErrorLog_MT(3,-6001,"FetchAuditReport_MT","Invalid Output Parameter For NoOfRecords:NULL specified.",false, null);
				message="FetchAuditReport_MT : Invalid NoOfRecords : "+NoOfRecords+" specified.";
				throw(new JPISException(-6001,message));
			}
			if (vReport == null) {
				// Error Case
				CPISGeneral.ErrorLog_MT(3,-6001,"FetchAuditReport_MT","Invalid Output Parameter For vReport:NULL specified.",false, null);
				message="FetchAuditReport_MT : Invalid vReport : "+vReport+" specified.";
				throw(new JPISException(-6001,message));
			}
			//Check whether to use JNDI or direct connection
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr=null;
					int JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"FetchAuditReport_MT/NGOConnectToServer",JtsExcep.errorMsg,false, null, JtsExcep);
					message="FetchAuditReport_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw(new JPISException(JtsCode,message));
				}
			} else if (JtsCon == null) {
				try {
					JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag=true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr=null;
					int JtsCode=JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"FetchAuditReport_MT/NGOConnectToServer",JtsExcep.errorMsg,false, null, JtsExcep);
					message="FetchAuditReport_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw(new JPISException(JtsCode,message));
				}
			} else {
				JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
			}
			// Call NGOISFetchAuditReport of Java Transaction Server
			try {
				// VolumeId, SiteId and the date strings are passed through to the server without
				// being checked here. NoOfRecords and vReport are filled by the call.
				JtsIsrvr.NGOISFetchAuditReport(cabinetName,VolumeId,SiteId,StartDate,EndDate,oSQLStat,NoOfRecords,vReport);
				// A non-zero status is a failure even when no JtsException was thrown.
				if (oSQLStat.value!=0) {
					// Error Case
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"FetchAuditReport_MT",oSQLStat.errorMsg,false, null);
					message="FetchAuditReport_MT/NGOISFetchAuditReport : "+oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw(new JPISException(oSQLStat.value,message));
				}
			} catch (JtsException Excep) {
				// Error Case
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"FetchAuditReport_MT",Excep.errorMsg,false, null, Excep);
				message="FetchAuditReport_MT/NGOISFetchAuditReport : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
					throw(new JPISException(JtsCode,message));
			}
			// NoOfRecords must match the number of rows in vReport. For example, 5 reported with 4
			// rows fails with -6002, and the rows already added remain in vReport.
			if (NoOfRecords.value!=vReport.size()) {   // Invalid Vector returned by Transaction Server
				CPISGeneral.ErrorLog_MT(5,-6002,"FetchAuditReport_MT","Invalid Vector returned by Transaction Server",false, null);
				message="FetchAuditReport_MT : Invalid Vector returned by Transaction Server";
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw(new JPISException(-6002,message));
			}
			if(JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection(); // Close Connection to JTS
			}
			return;
		} catch (Exception e) {
			// Other exceptions are reported as -1000 after the owned connection is closed.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"FetchAuditReport_MT/Exception",e.getMessage(),false, null, e);
			message="FetchAuditReport_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
				throw(new JPISException(JtsCode,message));
		} catch (Error er) {
			 int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"FetchAuditReport_MT/Error",er.getMessage(),false, null, er);
			 message="FetchAuditReport_MT/Error : "+er.getMessage();
			 if(JtsCloseConFlag)
				 JtsIsrvr.NGOCloseConnection(); 
			 	throw(new JPISException(JtsCode,message));
		}
	}//FetchAuditReport_MT() ends
	
}
