package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.OutputStream;

/**
 * Static helpers that read a document's attributes from the Transaction Server and then stream its
 * data into an OutputStream.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants,SMSfOpenMode{
	public static long time1 ;
	public static long endtime ;
	/**
	 * Validates the inputs, gets a server handle, fills the output holders from NGOISGetDocument
	 * and closes only a connection it opened itself. A connection passed in as JtsCon is never
	 * closed here.
	 */
	public static void GetDocattrib_MT( JtsConnection JtsCon, String JtsAddress,short PortId,String cabinetName,
	        short SiteId,short VolumeId, int DocIndex,String UserIndex,
	        JPDBString		oSiteName, JPDBInteger		oVolBlockId, JPDBShort          oRemotePortId,JPDBShort 		oRemoteSiteId,
	        JPDBShort		DocHeader, JPDBShort		VolBlockHeader, JPDBString		oVolBlockPath,
	        JPDBString		oRemoteSiteAdd,
	        JPDBString 		Version, JPDBShort          DiskId,JPDBInteger       	    oDocOnRemoteSite,
	        JPDBInteger	    oDocOffset,JPDBInteger 		oSQLStat,JPDBInteger 		oDocSize,JPDBShort OldVolumeId) throws JPISException
	{
	
		JtsImgSrvr      JtsIsrvr            = null;
		// This is set only when this method opens the connection. Every exit path checks it, so a
		// caller-owned connection stays open.
		boolean         JtsCloseConFlag     = false;
		String          message             = null;
		String          ISEncoding          = CImageServer.ISEncoding;
		int             JtsCode             = 0;
		
		try
		{
			// Either an open connection or an address is required. Only the case where both are
			// null is rejected here.
			if ( JtsCon == null && JtsAddress == null)
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message = "GetDocattrib_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException( -6001,  message);
	        }
			if ( PortId < 0 || PortId > 65535)
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid PortId specified.", false, null);
				message = "GetDocattrib_MT : Invalid PortId  : "+PortId+"specified .";
				throw new JPISException( -6001,  message);
	        }
			if(cabinetName == null)
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid cabinet name specified.", false, null);
				message = "GetDocattrib_MT : Invalid cabinet name  : "+cabinetName+"specified .";
				throw new JPISException( -6001,  message);
	        }

			// The cabinet name is set before the remaining checks run. A later validation failure
			// leaves it set.
			JPISCabinetName.setCabinetName(cabinetName);

			// Zero and negative volume ids are rejected. DocIndex further down accepts 0.
			if ( VolumeId <= 0 )
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid VolumeId specified.", false, null);
				message = "GetDocattrib_MT : Invalid VolumeId  : "+VolumeId+"specified .";
				throw new JPISException( -6001,  message);
	        }
			if ( SiteId <= 0 )
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid SiteId specified.", false, null);
				message = "GetDocattrib_MT : Invalid SiteId  : "+SiteId+"specified .";
				throw new JPISException( -6001,  message);
	        }
			if ( UserIndex == null )
	        {
				// A null user index is sent to the server as an empty string.
				UserIndex = new String("");
	        }
			if ( DocIndex < 0 )
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid DocIndex specified.", false, null);
				message = "GetDocattrib_MT : Invalid DocIndex  : "+DocIndex+"specified .";
				throw new JPISException( -6001,  message);
	        }
			if ( oSiteName == null )
	        {
				CPISGeneral.ErrorLog_MT( 3, -6001,      "GetDocattrib_MT"  /*function name*/,
						"Invalid Output Parameter For SiteName:NULL specified.", false, null);
				message = "GetDocattrib_MT : Invalid Output Parameter For SiteName: "+oSiteName+"specified .";                         
				throw new JPISException( -6001,  message);
	        }
			// 1. Connect to Img Server
			if ( CImageServer.IsJNDI )
	        {
				try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, JtsCode,      "GetDocattrib_MT"  /*function name*/,
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetDocattrib_MT : " +  JtsExcep.errorMsg ;
					throw new JPISException( JtsCode,  message);
				}
	        }
			else if ( JtsCon == null )
	        {
				try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(  JtsAddress, PortId, 0 );
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5, JtsCode,      "GetDocattrib_MT"  /*function name*/,
							JtsExcep.errorMsg, false, null, JtsExcep);

					message = "GetDocattrib_MT : " +  JtsExcep.errorMsg ;
					throw new JPISException( JtsCode,  message);
				}
	        }
			else
	        {
				// This wraps the caller's connection. JtsCloseConFlag stays false, so it is never
				// closed here.
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
	        }
			// 2. Get the document attributes from the Transaction Server
			try
			{
				// The results come back through the holder objects passed in. Callers read them
				// after return and pass them on to GetDocInFile_MT.
				JtsIsrvr.NGOISGetDocument( cabinetName, VolumeId, SiteId, DocIndex, UserIndex,
						oDocOnRemoteSite,  oVolBlockId,  oVolBlockPath, oDocOffset,  oDocSize, oSiteName,
						oRemoteSiteId,  oRemoteSiteAdd,  oRemotePortId,  Version, DocHeader, VolBlockHeader,
						DiskId,OldVolumeId,oSQLStat );
				// A nonzero oSQLStat means the server reported a failure even though no exception
				// was thrown. The connection is closed before the throw.
				if ( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value,   "GetDocattrib_MT"  /*function name*/,
							oSQLStat.errorMsg, false, null );

					if ( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					message = "GetDocattrib_MT : " +   oSQLStat.errorMsg ;
					throw new JPISException( oSQLStat.value,  message);
				}
			}
			catch (JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, JtsCode,      "GetDocattrib_MT"  /*function name*/,
						Excep.errorMsg, false, null, Excep);

				if ( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				message = "GetDocattrib_MT : " +  Excep.errorMsg ;
				throw new JPISException( JtsCode,  message);
			}
	        // 3. Close Connection
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		}
		catch( Exception e )
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocattrib_MT/Exception" ,
					e.getMessage(), false, null, e);
			message = "GetDocattrib_MT/Exception : " +  e.getMessage() ;
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode,  message);

		}
		catch( Error er )
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocattrib_MT/Error"  /*function name*/,
					er.getMessage(), false, null, er);
			message = "GetDocattrib_MT/Error : " +  er.getMessage() ;
			if ( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode,  message);

		}

	}

	/**
	 * Streams the document data described by the attributes from GetDocattrib_MT into Buf.
	 */
	public static void GetDocInFile_MT( short		VolumeId, OutputStream	Buf,JPDBInteger 	oVolBlockId,
	        JPDBShort 		oRemotePortId,JPDBShort 		oRemoteSiteId,
	        JPDBString 		oVolBlockPath,
	        JPDBString 		oRemoteSiteAdd, JPDBString 		Version,JPDBShort 		DiskId,
	        JPDBInteger 	oDocOffset,JPDBShort 		DocHeader,JPDBInteger 	oDocSize,JPDBShort 		OldVolumeId,
	        int DocIndex) throws JPISException
	{
		// These are static fields shared by all calls. The logged duration is measured from them.
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After entering GetDocInFile_MT:"  +
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+DocIndex+ "</DocIndex>");
		String		message			= null;
		try
		{

			JPISIsIndex IsIndex			= new JPISIsIndex();

			IsIndex.m_sVolumeId			= VolumeId;
			IsIndex.m_nDocIndex			= DocIndex;                                          

			// The document data starts after its header
			oDocOffset.value += DocHeader.value;
			// The size is used as is. Only the starting offset is shifted past the header.
			int	ReadSize		= oDocSize.value ;

			CPISIOInterface.ISGetRemoteDocInFile_MT(	IsIndex,
					oRemoteSiteId.value,
					oRemoteSiteAdd.value,
					oRemotePortId.value,
					oVolBlockId.value,
					oVolBlockPath.value,
					ReadSize,
					oDocOffset.value,
					Buf,
					OldVolumeId.value,
					DiskId.value,
					Version.value
			);


			endtime = System.currentTimeMillis();
			if (CImageServer.ISPACKTIMELOG){
				String message1 = "Time taken by DocIndex: " + DocIndex + " in GetDocInFile_MT"+ "\t\t"+ (endtime - time1) +"\tTotal Time : " + (endtime - time1);
				CPISGeneral.ErrorLog_MT( 0, 0,      "GetDocInFile_MT"/*function name*/,
					message1, false, null);

			}
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = Before returning from GetDocInFile_MT:"  +
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+DocIndex+ "</DocIndex>");
		}
		catch( Exception e )
		{
			int JtsCode = -1000;
	         CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocInFile_MT/Exception" ,
	                         e.getMessage(), false, null, e);
			message = "GetDocInFile_MT/Exception : " +  e.getMessage() ;
			throw new JPISException( JtsCode,  message);

		}
		catch( Error er )
		{
			int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocInFile_MT/Error"  /*function name*/,
	        		er.getMessage(), false, null, er);
	        message = "GetDocInFile_MT/Error : " +  er.getMessage() ;
	        throw new JPISException( JtsCode,  message);

		}

	}
	/**
	 * Sets the cabinet name for the following read, then delegates to the overload without a
	 * cabinet name. A null name is rejected before anything is read.
	 */
	public static void GetDocInFile_MT( short		VolumeId, OutputStream	Buf,JPDBInteger 	oVolBlockId,
			JPDBShort 		oRemotePortId,JPDBShort 		oRemoteSiteId,
			JPDBString 		oVolBlockPath,
			JPDBString 		oRemoteSiteAdd, JPDBString 		Version,JPDBShort 		DiskId,
			JPDBInteger 	oDocOffset,JPDBShort 		DocHeader,JPDBInteger 	oDocSize,JPDBShort 		OldVolumeId,
			int DocIndex,String cabinetName) throws JPISException
			{
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After entering GetDocInFile_MT:"  +
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+DocIndex+ "</DocIndex>");

		String		message			= null;
		try
		{
			if(cabinetName == null)
            {
                CPISGeneral.ErrorLog_MT( 3, -6001,"DeleteDoc_MT","Invalid cabinetName specified", false, null);
                message = "DeleteDoc_MT : Invalid cabinetName  : "+ cabinetName +" specified.";
                throw new JPISException( -6001,  message);
            }

            JPISCabinetName.setCabinetName(cabinetName);

			// Failures from the delegate are caught again below and rethrown with code -1000.
			GetDocInFile_MT( VolumeId, Buf,oVolBlockId,oRemotePortId,oRemoteSiteId,oVolBlockPath,
					oRemoteSiteAdd, Version,DiskId,oDocOffset,DocHeader,oDocSize,OldVolumeId,DocIndex);

		}
		catch( Exception e )
		{
			int JtsCode = -1000;
	         CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocInFile_MT/Exception" ,
	                         e.getMessage(), false, null, e);
			message = "GetDocInFile_MT/Exception : " +  e.getMessage() ;
			throw new JPISException( JtsCode,  message);

		}
		catch( Error er )
		{
			int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocInFile_MT/Error"  /*function name*/,
	        		er.getMessage(), false, null, er);
	        message = "GetDocInFile_MT/Error : " +  er.getMessage() ;
	        throw new JPISException( JtsCode,  message);

		}

			}
	/**
	 * Like the other overloads, but it prefers the SMS address and port configured for the remote
	 * site and cabinet. It falls back to oRemoteSiteAdd and oRemotePortId otherwise.
	 */
	public static void GetDocInFile_MT( short		VolumeId,String cabinetName, OutputStream	Buf,JPDBInteger 	oVolBlockId,
	        JPDBShort 		oRemotePortId,JPDBShort 		oRemoteSiteId,
	        JPDBString 		oVolBlockPath,
	        JPDBString 		oRemoteSiteAdd, JPDBString 		Version,JPDBShort 		DiskId,
	        JPDBInteger 	oDocOffset,JPDBShort 		DocHeader,JPDBInteger 	oDocSize,JPDBShort 		OldVolumeId,
	        int DocIndex) throws JPISException
	{
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After entering GetDocInFile_MT:"  +
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+DocIndex+ "</DocIndex>");                  
		// This setup runs outside the try. A null holder here fails with a NullPointerException
		// rather than a JPISException.
		JPISIsIndex IsIndex			= new JPISIsIndex();
		String		message			= null;
		IsIndex.m_sVolumeId			= VolumeId;
		IsIndex.m_nDocIndex			= DocIndex;                       

		// The document data starts after its header
		oDocOffset.value += DocHeader.value;
		int	ReadSize		= oDocSize.value ;
		try
		{
			boolean BError=false;
			short port=0;
			// Both settings are looked up per remote site and cabinet.
			String tempstr1=CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value,cabinetName);
			String tempstr2=CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value,cabinetName);
			try{
				// The port must fit in a short. "8080" parses, but "40000" or an empty string sets
				// BError, and the fallback is used.
				port=Short.parseShort(tempstr2);
			}
			catch(NumberFormatException e){
				BError=true;
			}
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:"  +
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+DocIndex+ "</DocIndex>");
			// The configured IP and port are used only when both strings are non-empty and the
			// port parsed. Otherwise the values from GetDocattrib_MT are used.
			if( !tempstr1.equalsIgnoreCase("") &&  !tempstr2.equalsIgnoreCase("") &&  !BError){
				CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				CPISIOInterface.ISGetRemoteDocInFile_MT(	IsIndex, oRemoteSiteId.value,
						tempstr1,port, //IP and port from the SMS settings of the site.
						oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,
						Buf,OldVolumeId.value,DiskId.value,Version.value);
			}else{
				CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value,
						oRemoteSiteAdd.value, oRemotePortId.value,
						oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,
						Buf,OldVolumeId.value,DiskId.value,Version.value
				);

			}
			// The elapsed time covers the settings lookup as well as the read.
			endtime = System.currentTimeMillis();
			if (CImageServer.ISPACKTIMELOG){
				String message1 = "Time taken by DocIndex: " + DocIndex + " in GetDocInFile_MT"+ "\t\t"+ (endtime - time1) +"\tTotal Time : " + (endtime - time1);
				CPISGeneral.ErrorLog_MT( 0, 0,      "GetDocInFile_MT"/*function name*/,
					message1, false, null);

			}
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = Before returning from GetDocInFile_MT:"  +
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+DocIndex+ "</DocIndex>");

		}
		catch( Exception e )
		{
			int JtsCode = -1000;
	         CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocInFile_MT/Exception" ,
	                         e.getMessage(), false, null, e);
			message = "GetDocInFile_MT/Exception : " +  e.getMessage() ;
			throw new JPISException( JtsCode,  message);

		}
		catch( Error er )
		{
			int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, JtsCode,      "GetDocInFile_MT/Error"  /*function name*/,
	        		er.getMessage(), false, null, er);
	        message = "GetDocInFile_MT/Error : " +  er.getMessage() ;
	        throw new JPISException( JtsCode,  message);

		}


	}


}
