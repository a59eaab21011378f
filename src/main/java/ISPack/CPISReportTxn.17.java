package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static wrappers around JtsImgSrvr report calls. Each call validates its arguments, gets a server
 * handle (JNDI, address or caller's connection), runs one request and checks the returned counts.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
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
	
}//Class ends
