package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

public class CPISDocumentTxn implements JPISErrors, JPISConstants,SMSfOpenMode

{


	/**
	 * These timestamps are static and shared by all calls, so concurrent calls can overwrite each
	 * other's values. They feed only the timing log written when ISPACKTIMELOG is set.
	 */
	public static long time1;
	public static long time2;
	public static long time3;
	public static long time4;
	public static long time5;
	public static long time6;
	public static long endtime;


	/**
	 * Looks up where a document is stored through the transaction server, then fetches one PDF
	 * page into Buf. A connection is taken in this order of preference: JNDI when configured, then
	 * a new one to JtsAddress and PortId when JtsCon is null, otherwise JtsCon itself. Failures
	 * are logged and rethrown as JPISException.
	 */
	public static void GetPdfPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId,
		String cabinetName, short SiteId, short VolumeId, int DocIndex, String UserIndex, int PageNumber, ByteArrayOutputStream Buf)
		throws JPISException

	{

		time1 = System.currentTimeMillis();
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{

			// Input parameters validation
			if( (JtsCon == null) && (JtsAddress == null) )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
				"Invalid Socket Handle or Connection parameters to " +
				"connect to Transaction Server.",false,null);
				message = "GetPdfPage_MT : Invalid Socket Handle or Connection "
				+ "parameters to connect to Transaction Server."; 
				throw new JPISException(-6001, message);

			} // Socket handle checked

			if ((PortId < 0) || (PortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Invalid PortId specified.", false, null);
				message = "GetPdfPage_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001,message);

			} // Port Id checked

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Invalid cabinet name specified.",false,null);

				message = "GetPdfPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
				throw new JPISException(-6001, message);
			}
			// Records the cabinet name before any server call is made, so the later steps run
			// against this cabinet.
			JPISCabinetName.setCabinetName(cabinetName);

			if(VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Invalid VolumeId specified.",false,null);
				message = "GetPdfPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
				throw new JPISException(-6001, message);
			}

			if(SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Invalid SiteId specified.",false,null);
				message = "GetPdfPage_MT : Invalid SiteId : " + SiteId + " specified ";
				throw new JPISException(-6001, message);

			}

			// A null user index is sent to the server as an empty string rather than being
			// rejected.
			if( UserIndex == null)
			{
				UserIndex = new String("");
			}

			// DocIndex 0 is accepted; only negative values are rejected. VolumeId and SiteId must
			// be strictly positive.
			if(DocIndex < 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Invalid DocIndex specified.",false,null);
				message = "GetPdfPage_MT : Invalid DocIndex : " +  DocIndex + " specified ";
				throw new JPISException(-6001, message);
			}

			// Pages are numbered from 1.
			if (PageNumber <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Page number requested is not valid. It should be greater than 0", false, null);
				message = "GetPdfPage_MT : Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001,message);
			}
			if(Buf == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetPdfPage_MT",
					"Invalid Output Parameter For Buf:NULL specified.",false,null);
				message = "GetPdfPage_MT : Invalid Output Parameter For Buf: " +  Buf + " specified ";
				throw new JPISException(-6001, message);
			}

			time2 = System.currentTimeMillis();

			// Connect through JNDI when configured, otherwise by address and port
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
					CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
					CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// The flag is set only when this method opened the connection itself. A
					// caller-supplied JtsCon is wrapped without connecting, and every close below
					// is guarded by this flag so the caller's connection stays open.
					JtsCloseConFlag = true;

				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT",
						JtsExcep.errorMsg, false, null, JtsExcep);

					message = "GetPdfPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);

				} // Catch block

			}
			else if(JtsCon == null)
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
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPdfPage_MT",
						JtsExcep.errorMsg, false, null, JtsExcep);

					message = "GetPdfPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);

				} // Catch block

			}
			else
			{
				// Reuses the caller's connection. No connect call is made and the flag stays
				// false.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}


			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId		= new JPDBInteger();
			JPDBString oVolBlockPath	= new JPDBString();
			JPDBInteger oDocOffset		= new JPDBInteger();
			JPDBInteger oDocSize		= new JPDBInteger();
			JPDBInteger oSQLStat		= new JPDBInteger();
			JPDBShort oRemoteSiteId		= new JPDBShort();
			JPDBShort oRemotePortId		= new JPDBShort();
			JPDBString oRemoteSiteAdd	= new JPDBString();
			JPDBString oSiteName	= new JPDBString();
			// IsIndex carries the volume and document pair into the page-fetch call.
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

			JPDBString Version 		= new JPDBString();
			JPDBShort DocHeader 	= new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort DiskId 		= new JPDBShort();
			JPDBShort OldVolumeId 	= new JPDBShort();
			JPDBShort oSMSType		= new JPDBShort();
                        JPDBChar oIsEncrypt           = new JPDBChar();
			JPDBInteger oActualDocSize= new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
                        JPDBString oFileType = new JPDBString();


			time3 =  System.currentTimeMillis();
			try
			{
				JtsIsrvr.NGOISGetDocument( cabinetName,VolumeId,SiteId,
						DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId,
						oVolBlockPath, oDocOffset,
						oDocSize, oSiteName , oRemoteSiteId, oRemoteSiteAdd,
						oRemotePortId, Version,DocHeader,VolBlockHeader,DiskId,
						OldVolumeId,oSQLStat,oSMSType,oIsEncrypt,oActualDocSize, oFileExt,oFileType );


				// A nonzero status from the lookup means it failed. The connection this method
				// opened is closed before the status is thrown as the error code.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"GetPdfPage_MT",
						oSQLStat.errorMsg,false, null);
					message = "GetPdfPage_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}


					throw new JPISException(oSQLStat.value, message);
				}

			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,"GetPdfPage_MT",
					Excep.errorMsg,false, null, Excep);
				message = "GetPdfPage_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(JtsCode, message);
			}

			time4 = System.currentTimeMillis();

			// Moves the read offset past the document header so the page fetch starts at the
			// stored content rather than at the header. For example, an offset of 1000 with a
			// header of 64 reads from 1064.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			try
			{
				boolean BError = false;
				short port = 0;
				// The ini entries for the remote site can redirect the page fetch to a fixed SMS
				// address. If either entry is blank, or the port does not parse as a short, the
				// address and port reported by the server are used instead.
				String tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);

				// A port outside the short range or with non-numeric text sets BError rather than
				// failing the call, so the fallback branch is taken.
				try {
					port = Short.parseShort(tempstr2);
				}
				catch(NumberFormatException e) {
					BError = true;
				}
				time5 = System.currentTimeMillis(); 
				// Use the SMS address from the ini settings when a valid one is configured
				if((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("")) && (!BError)) {
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
           			 	CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value,
							tempstr1,port,oVolBlockId.value,
							oVolBlockPath.value,  ReadSize, oDocOffset.value, PageNumber,Buf,
							OldVolumeId.value,
							DiskId.value,Version.value);
				} else {
					// The fallback path also passes the cabinet, the SMS type and the open server
					// object, which the ini-address path does not receive.
					CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value,
							oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value,
							oVolBlockPath.value, ReadSize, oDocOffset.value,
							PageNumber,Buf, OldVolumeId.value,
							DiskId.value,Version.value,cabinetName,oSMSType.value,JtsIsrvr);
				}
                	time6 = System.currentTimeMillis();
			}
			catch(JPISException ISExcep)
			{

				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}


				throw ISExcep;
			}
			endtime = System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG != false)
			{
				// The columns are, in order: validation, connecting, document lookup, ini lookup,
				// page fetch, the time after the fetch, and then the total.
				String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPdfPage_MT" + "\t\t"
					+ (time2-time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5-time4)
					+"\t"+(time6-time5)+"\t"+(endtime - time6) + "\t" + "Total Time : " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0, 0, "GetPdfPage_MT", TimeMessage, false, null);
			}

			// Closes the connection only on success here. The error paths close it in their own
			// handlers.
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
		}
		catch(Exception e)
		{
			// Failures that are neither server nor status errors are reported with code -1000, and
			// the original message is kept.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "GetPdfPage_MT/Exception",e.getMessage(), false, null, e);
			message = "GetPdfPage_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}


			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "GetPdfPage_MT/Error",er.getMessage(), false, null, er);
			message = "GetPdfPage_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}

	} // GetPdfPage_MT


	/**
	 * Deletes the document identified by the volume and document index in IsIndex. The connection
	 * is chosen in the same order as for the page fetch, and only a connection opened here is
	 * closed.
	 */
	public static void DeleteDoc_MT(JtsConnection JtsCon, String JtsAddress,
		short JtsPortId, String cabinetName, JPISIsIndex IsIndex)
		throws JPISException

	{

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{

			// Validation of input parameters
			if( (JtsCon == null) && (JtsAddress == null) )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
					"Invalid Socket Handle or Connection parameters to " +
					"connect to Transaction Server.",false,null);
				message = "DeleteDoc_MT : Invalid Socket Handle or Connection " +
				"parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			if ((JtsPortId < 0) || (JtsPortId > 65535))
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
					"Invalid PortId specified.", false, null);
				message = "DeleteDoc_MT : Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
					"Invalid cabinetName specified",false,null);
				message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001,message);
			}
			JPISCabinetName.setCabinetName(cabinetName);

			// IsIndex is checked before connecting so that an invalid request never opens a server
			// connection.
			if(IsIndex == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT",
					"Invalid IsIndex specified",false,null);
				message = "DeleteDoc_MT : Invalid IsIndex  : " + IsIndex + " specified.";
				throw new JPISException(-6001,message);
			}


			// Connect through JNDI when configured, otherwise by address and port
			if(CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
					CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
					CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;

				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT",
						JtsExcep.errorMsg, false, null, JtsExcep);

					message = "DeleteDoc_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);

				} // Catch block

			}
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;

				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT",
						JtsExcep.errorMsg, false, null, JtsExcep);

					message = "DeleteDoc_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);

				} // Catch block

			}
			else
			{
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}


			JPDBInteger oSQLStat = new JPDBInteger();

			try
			{
				JtsIsrvr.NGOISDeleteDoc(cabinetName, IsIndex.m_sVolumeId,
					IsIndex.m_nDocIndex, oSQLStat);

				// A nonzero status means the delete failed. The connection opened here is closed
				// before the status is thrown as the error code.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"DeleteDoc_MT", oSQLStat.errorMsg, false, null);
					message = "DeleteDoc_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}

			}
			catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDoc_MT",
						Excep.errorMsg,false, null, Excep);
				message = "DeleteDoc_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
				{

					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(JtsCode, message);
			}

			// If flag True close connection ; or Client supplied connection
			// Should not be closed
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}


		}
		catch(Exception e)
		{
			// Unexpected failures are reported with code -1000, and the original message is kept.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "DeleteDoc_MT/Exception",
				e.getMessage(), false, null, e);
			message = "DeleteDoc_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
			{
				// If flag True close connection ; or Client supplied connection
				//	Should not be closed
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "DeleteDoc_MT/Error",
				er.getMessage(), false, null, er);
			message = "DeleteDoc_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
			{
				// If flag True close connection ; or Client supplied connection
				//	Should not be closed
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}


	} // DeleteDoc_MT


}
