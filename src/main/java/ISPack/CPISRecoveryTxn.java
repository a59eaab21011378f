package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.util.Vector;

/**
 * Recovery of a site and of a volume block from the recovery information their SMS keeps: the
 * site record (Site&lt;id&gt;.Reg) and the header of the block file. The Jts server is pointed at where
 * the site or the block now is.
 */
public class CPISRecoveryTxn implements JPISErrors,JPISConstants
{
	/**
	 * Recovers a site whose SMS now answers at RecoverySiteAddress:RecoverySitePort. The site's
	 * record is read from that SMS, the Jts server is given the new address and port under the
	 * recorded site name, and the record on the SMS is written again with them. oStatus tells what
	 * was recovered.
	 */
	protected static void RecoverSite(String cabinetName,short SiteToBeRecovered,
			String RecoverySiteAddress,short RecoverySitePort,
			JPDBString oStatus) throws JPISException
	{
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// The cabinet name is set before the other arguments are checked.
		JPISCabinetName.setCabinetName(cabinetName);

		// Site ids start at 1, so 0 and negative values are rejected.
		if (SiteToBeRecovered <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		// Same limits as RegisterSite: (49+1[TERMINATOR]) bytes for the address.
		if (RecoverySiteAddress == null || RecoverySiteAddress.length() > 49)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid SiteAddress specified");
			throw CImageServer.oExcep;
		}
		// Port 0 passes this check. Being a short, the port cannot exceed 32767.
		if (RecoverySitePort < 0)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid PortId specified");
			throw CImageServer.oExcep;
		}
		if (oStatus == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid Output Parameter For Status:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"RecoverSite","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		// Read the site record from the SMS at the recovery address
		JPISRecoverSite oSiteInfo = new JPISRecoverSite();
		// The site name used for the Jts server below comes from this record, not from the caller.
		CPISIOInterface.ISRecoverSite(SiteToBeRecovered,RecoverySiteAddress,RecoverySitePort,oSiteInfo);

		// Point the Jts server at the recovery address
		JPDBInteger oSQLStat = new JPDBInteger();
		try
		{
			// The Jts server is updated before the record is rewritten. If this step fails, the
			// record on the SMS is left as it was.
			CImageServer.JtsIsrvr.NGOISChangeSiteProperty(cabinetName,RecoverySiteAddress,
				RecoverySitePort,oSiteInfo.m_strSiteName,SiteToBeRecovered,oSQLStat,new Vector());
			if (oSQLStat.value != 0)
			{
				// A nonzero SQL status is logged at level 2 with the server's code. A JtsException
				// is logged at level 5.
				CPISGeneral.ErrorLog(2,oSQLStat.value,"RecoverSite/NGOISChangeSiteProperty",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			CPISGeneral.ErrorLog(5,JtsExcep.getErrorCode(),"RecoverSite/NGOISChangeSiteProperty",JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}

		// Write the site record again with the address and port the site has now
		oSiteInfo.m_strSiteAddress = RecoverySiteAddress;
		oSiteInfo.m_sPortId = RecoverySitePort;
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		CPISIOInterface.ISConnectToRemoteSMS(hRemoteSMS,RecoverySiteAddress,RecoverySitePort);
		// The connection is closed even when the rewrite throws. If ISConnectToRemoteSMS itself
		// throws, there is nothing to close.
		try
		{
			CPISIOInterface.ISRegisterSite(oSiteInfo,hRemoteSMS);
		}
		finally
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS(hRemoteSMS);
		}

		// oStatus is set only when every step has succeeded.
		oStatus.value = "Site " + oSiteInfo.m_strSiteName + " (" + SiteToBeRecovered + ") recovered at "
			+ RecoverySiteAddress + ":" + RecoverySitePort;
	}

	/**
	 * Recovers a volume block whose file is now at blockPath ("SMS:&lt;LABEL&gt;\...\PN00V0VB.SSS").
	 * The file is read on the SMS of the site named by its last three characters; its header
	 * gives the volume, block and site, and the Jts server is told that the block is now in the
	 * folder of blockPath, the way MoveVolBlock records a move.
	 */
	protected static void RecoverVolBlock(String cabinetName,String blockPath) throws JPISException
	{
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverVolBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		JPISCabinetName.setCabinetName(cabinetName);

		// The file name [PN][VVV][BBB][.][SSS] is the last 12 characters of the path.
		if (blockPath == null || blockPath.length() <= 12)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverVolBlock","Invalid Volume Block File Path specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false)
		{
			CPISGeneral.ErrorLog(3,-6003,"RecoverVolBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		JPDBShort oSiteId = new JPDBShort();
		try
		{
			// For example, "...PN001001.001" gives site 1. A suffix such as "ZZZ" (46655) is above
			// the short range and fails here.
			CPISGeneral.ConvertTo10(blockPath.substring(blockPath.length() - 3),oSiteId);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverVolBlock/ConvertTo10","Conversion failed while getting Site from Image File");
			throw CImageServer.oExcep;
		}

		// Address of the site's SMS; IS.ini may give another one for the site
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAddress = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		try
		{
			CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName,oSiteId.value,oSiteAddress,oPortId,oSQLStat);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"RecoverVolBlock/NGOISCheckSite",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			CPISGeneral.ErrorLog(5,JtsExcep.getErrorCode(),"RecoverVolBlock/NGOISCheckSite",JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
		String SMSAddress = oSiteAddress.value;
		short SMSPort = oPortId.value;
		// The IS.ini entries replace the registered address only when both are present and the
		// port parses. A single entry is ignored.
		String tempstr1 = CImageServer.readIniForSMS("SMSIp",oSiteId.value,cabinetName);
		String tempstr2 = CImageServer.readIniForSMS("SMSPort",oSiteId.value,cabinetName);
		try
		{
			if (!tempstr1.equals("") && !tempstr2.equals(""))
			{
				// The port is parsed before the address is assigned. A port that is not a number
				// therefore leaves both the address and the port as registered.
				SMSPort = Short.parseShort(tempstr2);
				SMSAddress = tempstr1;
			}
		}
		catch (NumberFormatException e)
		{
			// a port that is not a number leaves the registered address
		}

		// Read the block's recovery header
		JPISRecoverVolBlock oVolBlkInfo = new JPISRecoverVolBlock();
		JPISFileParams oParam = new JPISFileParams();
		JPDBString oLabel = new JPDBString();
		JPDBString oPath = new JPDBString();
		try
		{
			// The volume, site and block ids used below come from the block's header, through
			// oParam, not from the file name.
			CPISIOInterface.ISRecoverVolBlock_MT(blockPath,SMSAddress,SMSPort,oVolBlkInfo,oParam,oLabel,oPath);
		}
		catch (JPISException ISExcep)
		{
			CPISGeneral.ErrorLog(1,ISExcep.m_nError,"RecoverVolBlock/ISRecoverVolBlock_MT",ISExcep.m_strMsg);
			throw CImageServer.oExcep;
		}

		// The block's folder: the path without the file name and the separator before it, as
		// volume block paths are written ("SMS:VOL1\Docs")
		String NewVolBlockPath = blockPath.substring(0,blockPath.length() - 12);
		if (NewVolBlockPath.endsWith("\\") || NewVolBlockPath.endsWith("/"))
			NewVolBlockPath = NewVolBlockPath.substring(0,NewVolBlockPath.length() - 1);
		JPDBInteger LockBy = new JPDBInteger();
		JPDBShort ProcId = new JPDBShort();
		JPDBString oOldVolBlockPath = new JPDBString();
		try
		{
			// LockBy and ProcId filled here are passed on to NGOISMoveVolumeBlock. This call must
			// therefore come first.
			CImageServer.JtsIsrvr.NGOISGetMoveVolBlockInfo(cabinetName,oParam.m_sVolumeId,oParam.m_sSiteId,
				oParam.m_sVolBlockId,0,(short) 3,oOldVolBlockPath,new JPDBString(),new JPDBShort(),
				new JPDBString(),new JPDBShort(),new JPDBShort(),new JPDBShort(),oSQLStat,LockBy,ProcId,
				new JPDBInteger(),new Vector());
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"RecoverVolBlock/NGOISGetMoveVolBlockInfo",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
			// Paths are compared regardless of case. A block already recorded at this folder fails
			// with -6010 before any move is made.
			if (NewVolBlockPath.equalsIgnoreCase(oOldVolBlockPath.value))
			{
				CPISGeneral.ErrorLog(3,-6010,"RecoverVolBlock","Same VolBlock path specified");
				throw CImageServer.oExcep;
			}
			CImageServer.JtsIsrvr.NGOISMoveVolumeBlock(cabinetName,oParam.m_sVolumeId,oParam.m_sSiteId,
				oParam.m_sVolBlockId,0,(short) 3,NewVolBlockPath,oSQLStat,LockBy,ProcId);
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"RecoverVolBlock/NGOISMoveVolumeBlock",oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException JtsExcep)
		{
			CPISGeneral.ErrorLog(5,JtsExcep.getErrorCode(),"RecoverVolBlock",JtsExcep.errorMsg);
			throw CImageServer.oExcep;
		}
	}
}
