package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSFileInfo;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Static helpers that resolve a site's address and port through the Transaction Server and then
 * pass the request to the I/O layer. Each method opens its own server connection unless the caller
 * supplies one, and closes only a connection it opened itself.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{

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
	
}
