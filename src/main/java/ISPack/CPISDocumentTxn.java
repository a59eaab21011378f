package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import java.io.ByteArrayOutputStream;
import Jdts.Client.JtsConnection;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISDocRepStat;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISSite;
import java.util.Hashtable;
import java.util.Properties;
import java.io.OutputStream;
import java.io.FileInputStream;
import com.newgen.niplj.codec.jbig2.PdfUtils;
import com.newgen.niplj.codec.pdf.PDF;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/**
 * Document transactions of the Image Server: deleting, salvaging and
 * fetching documents, with their argument checks and error logging.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode
{
	/**
	 * These timing fields are public and static and are not written by any method in this class.
	 */
	public static long time1;
	public static long time2;
	public static long time3;
	public static long time4;
	public static long time5;
	public static long time6;
	public static long endtime;
	/**
	 * The retry count is not read by any method in this class.
	 */
	private static int NO_OF_RETRYS = 5;

	/**
	 * The constructor is private because all operations are static, so no instances are ever
	 * needed.
	 */
	private CPISDocumentTxn()
	{
	}

	/**
	 *  Adding a document from a file is no longer supported. This method
	 *  logs the error and throws.
	 *
	 *  @param cabinetName This specifies the name for the cabinet
	 *  @param VolumeId This flag indicate the VolumeId
	 *  @param FileName This flag indicate the Filename for the DataObject String filename.
	 *  @param oDocDBData This flag indicate the Document ReplicaInfoData
	 *  @param UserIndex This flag indicate the UserIndex
	 *  @param IsIndex This specifies abstraction for the index data for this Document
	 *  @param NoOfSites This flag indicate the no of sites
	 *  @param vRepStatList This flag indicate the ReplicaStatus Vector list
	 *  @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static void AddDoc(String cabinetName,short VolumeId, String FileName,
		JPDBRecoverDocData oDocDBData, String UserIndex,JPISIsIndex IsIndex,
		JPDBInteger NoOfSites, Vector vRepStatList) throws  JPISException
	{
		// The log entry is written before the exception is thrown, so each rejected call leaves a
		// trace with code -6001.
		CPISGeneral.ErrorLog(3,-6001, "AddDoc","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );
	}	//AddDoc


	/**
	 *  Adding a document from a byte buffer is no longer supported. This
	 *  method logs the error and throws.
	 * @param cabinetName This specifies the name for the cabinet
	 * @param VolumeId This flag indicate the Volume Id for the specified Document
	 * @param Buf This flag indicate the Buffer for the DataObject for the Document
	 * @param oDocDBData This flag indicate the ReplicaInfoData for the Document
	 * @param UserIndex This flag indicate the Optional UserIndex
	 * @param IsIndex This specifies abstraction for the index data for this Document
	 * @param NoOfSites This flag indicate the no of sites
	 * @param vRepStatList This flag indicate the ReplicaStatus Vector of ISInfo
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static void AddDocFromBuffer(String cabinetName,short VolumeId, byte[] Buf,
		JPDBRecoverDocData oDocDBData, String UserIndex,JPISIsIndex IsIndex,
		JPDBInteger NoOfSites, Vector vRepStatList) throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "AddDocFromBuffer","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );
	}	//AddDocFromBuffer


	/**
	 * This method deletes document from the PY_IS tables and the Volume.It
	 * communicates with the Transaction Server to delete the index from the
	 * database.
	 * @param cabinetName This specifies the name for the cabinet
	 * @param IsIndex This flag indicate the Index structure Abstraction to the Data
	 * @exception JPISException throw self exception as a JPISException
	 *  <DL>
	 *  <DT><b> Exceptions:</b>
	 *  <DD> JPEDBError specifies the error sent during database operations.
	 *  <DD> JPSMError specifies the error sent during communication with SMS.
	 *  <DD> JPJTSError specifies the error sent during communication with Transaction server.
	 *  <DD> JPIOError specifies the error sent during File I/O related operations.
	 *  </DL>
	 *
	 */
	protected static void DeleteDoc(String cabinetName,JPISIsIndex IsIndex) throws JPISException
	{
		JPDBInteger  oSQLStat = new JPDBInteger();

		//Cabinet Name Validation
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001,"DeleteDoc","Invalid cabinetName specified");
			// Every validation failure throws the shared CImageServer.oExcep instance rather than
			// a new exception. The distinguishing code goes only to the log, so callers must read
			// the log to tell the causes apart.
			throw CImageServer.oExcep;
		}
		else
		{
			// The cabinet name is recorded globally before the remaining checks run, so it stays
			// set even when a later check fails.
			JPISCabinetName.setCabinetName(cabinetName);
		}

		//Index Object Validation
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"DeleteDoc","Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		//Connection Validation
		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"DeleteDoc", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		//Client Site Validation
		short ClientSite=CImageServer.oClientSite.getClientSite();
		// Zero and negative client site ids are rejected, so only a positive site can delete.
		if(ClientSite<=0)
		{
			CPISGeneral.ErrorLog(3,-6013,"DeleteDoc", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		try
		{
			//Transacting for delete doc
			CImageServer.JtsIsrvr.NGOISDeleteDoc(cabinetName,
				IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, oSQLStat);
			// The delete is complete only when the server reports status 0.
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"DeleteDoc",
					oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,"DeleteDoc", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
	}	//DeleteDoc


	/**
	 * This method Salvages  document from the PY_IS tables and the Volume.It
	 * communicates with the Transaction Server to Salvages  the index from the
	 * database,which was previously being deleted by DeleteDoc method.
	 * @param cabinetName This specifies the name for the cabinet
	 * @param IsIndex This flag indicate the Index structure Abstraction to the Data
	 * @exception JPISException throw self exception as a JPISException
	 *  <DL>
	 *  <DT><b> Exceptions:</b>
	 *  <DD> JPEDBError specifies the error sent during database operations.
	 *  <DD> JPSMError specifies the error sent during communication with SMS.
	 *  <DD> JPJTSError specifies the error sent during communication with Transaction server.
	 *  <DD> JPIOError specifies the error sent during File I/O related operations.
	 *  </DL>
	 *
	 */
	protected static void SalvageDoc(String cabinetName, JPISIsIndex IsIndex)  throws JPISException
	{
		JPDBInteger  oSQLStat = new JPDBInteger();

		//cabinet Name Validation
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001,"SalvageDoc","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		else
		{
			JPISCabinetName.setCabinetName(cabinetName);
		}

		//Index Object Validation
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"SalvageDoc","Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}

		//Connection Validation
		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"SalvageDoc", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		//Client Site Validation
		short ClientSite=CImageServer.oClientSite.getClientSite();
		// Zero and negative client site ids are rejected, as in DeleteDoc.
		if(ClientSite<=0)
		{
			CPISGeneral.ErrorLog(3,-6013,"SalvageDoc", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		try
		{
			//Transacting for salvage doc
			CImageServer.JtsIsrvr.NGOISSalvageDoc(cabinetName,IsIndex.m_sVolumeId,
				IsIndex.m_nDocIndex,oSQLStat);
			// The salvage succeeded only when the server reports status 0.
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"SalvageDoc",
					oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,"SalvageDoc", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
	}	//SalvageDoc


	/**
	 * Replicating a document to a remote site is no longer supported. This
	 * method logs the error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param ReplicaSite This flag indicate the ReplicaSite to be used for this Document
	 * @param SiteName This specifies the abstraction for the SiteName to be used at the ReplicaSite information for the SiteName
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static void ReplicateDoc(String cabinetName,JPISIsIndex IsIndex,
			short ReplicaSite, JPDBString SiteName) throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "ReplicateDoc","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );

	}	//ReplicateDoc


	/**
	 * This method retrieves partial document and stores
	 * it in the file specified.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param UserIndex This flag indicate the Optional UserIndex
	 * @param ReadOffset This flag indicate the ReadOffset for the Partial Doc
	 * @param ReadSize This flag indicate the ReadSize for the Partial Doc
	 * @param DocFileName This flag indicate the Document FileName to be retrieved
	 * @param oSiteName This flag indicate the SiteName e.g local Site or Remote Site
	 * @exception JPISException throw self exception as a JPISException
	 *  <DL>
	 *  <DT><b> Exceptions:</b>
	 *  <DD> JPEDBError specifies the error sent during database operations.
	 *  <DD> JPSMError specifies the error sent during communication with SMS.
	 *  <DD> JPJTSError specifies the error sent during communication with Transaction server.
	 *  <DD> JPIOError specifies the error sent during File I/O related operations.
	 *  </DL>
	 *
	 */
	protected static void GetDocPartial(String cabinetName,
	JPISIsIndex IsIndex,String UserIndex, int ReadOffset,
	int ReadSize,String DocFileName,JPDBString oSiteName)
				throws JPISException
	{
		//Cabinet Name Validation
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001,"GetDocPartial","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		else
		{
			JPISCabinetName.setCabinetName(cabinetName);
		}


		//Index Object Validation
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}

		if (UserIndex == null)
		{
			// A null UserIndex is turned into an empty string so the server call always receives a
			// non-null value.
			UserIndex = new String("");
		}

		// A document is looked up either by its numeric index or by UserIndex. A negative index is
		// accepted only when a non-empty UserIndex is given.
		if (IsIndex.m_nDocIndex < 0 && UserIndex.equals(""))
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","No valid index passed");
			throw CImageServer.oExcep;
		}

		// oSiteName is an output parameter filled by NGOISGetDocument, so it must be supplied
		// non-null.
		if(oSiteName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocPartial",
			"Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}

		//Validating File Name
		RandomAccessFile WFile;
		// Opening the target file in "rw" mode creates it if absent and proves it is writable
		// before any server round trip. The handle is closed at once and the file is left on disk
		// even if a later step fails.
		try
		{
			File hFile = new File(DocFileName);
			WFile = new RandomAccessFile(hFile,"rw");
			WFile.close();
		}
		catch (NullPointerException Excep)
		{
			CPISGeneral.ErrorLog(3, -6001,"GetDocPartial","FileName cannot be NULL");
			throw CImageServer.oExcep;
		}
		catch (IOException Excep)
		{
			Excep.getMessage();
			CPISGeneral.ErrorLog(4, -7000,"GetDocPartial","Exception while creating the file");
			throw CImageServer.oExcep;
		}

		//Connection Validation
		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"GetDocPartial", "No connection with Transaction server");
			throw CImageServer.oExcep;
		}

		//Client Site Validation
		short ClientSite=CImageServer.oClientSite.getClientSite();
		// The client site is passed to NGOISGetDocument and to the local read, so it must be
		// positive.
		if(ClientSite<=0)
		{
			CPISGeneral.ErrorLog(3,-6013,"GetDocPartial", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// These holders are out parameters that NGOISGetDocument fills. Only the ones used below
		// affect the read; VolBlockHeader is filled but not read.
		JPDBInteger  oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger();

		JPDBShort oRemoteSiteId = new JPDBShort();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBString Version = new JPDBString();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		try
		{
			//Transacting for Document Details
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId,
			ClientSite,	IsIndex.m_nDocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId,
			oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId,oRemoteSiteAdd,
			oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId,oSQLStat);
			// A non-zero SQL status is a server-side failure even though no exception was raised,
			// so it is logged at level 2 and turned into the shared exception.
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"GetDocPartial",
				oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode, "GetDocPartial",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		// A value of zero from the server means the document lives in a volume block at this site.
		// Any other value routes the read through the remote site.
		if(oDocOnRemoteSite.value == 0)  //local site
		{
			// The bounds check runs only for a local document; the remote branch passes ReadOffset
			// and ReadSize on unchecked. Neither value is tested for being negative. Example:
			// DocSize 1000, ReadOffset 900, ReadSize 200 gives 1100, which is rejected with -6011.
			if(ReadOffset + ReadSize > oDocSize.value)
			{
				CPISGeneral.ErrorLog(3,-6011,"GetDocPartial",
				"Size to be read exceeds the DocSize");
				throw CImageServer.oExcep;
			}

			// The volume block position is the stored document offset plus the document header
			// plus the caller's offset. Example: stored offset 4096, header 64, ReadOffset 100
			// gives 4260 as the first byte read.
			oDocOffset.value = oDocOffset.value +DocHeader.value+ReadOffset;
			try
			{
				CPISIOInterface.ISGetDocInFile(IsIndex, ClientSite,oVolBlockId.value,
				oVolBlockPath.value, ReadSize,oDocOffset.value, DocFileName,
				OldVolumeId.value,DiskId.value,Version.value);
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
		else
		{
			// The remote read uses the same offset arithmetic as the local read, so both sites
			// must lay out the header the same way.
			oDocOffset.value = oDocOffset.value + DocHeader.value + ReadOffset;
			try
			{
				CPISIOInterface.ISGetRemoteDocInFile(IsIndex,oRemoteSiteId.value,
				oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value,
				oVolBlockPath.value, ReadSize,	oDocOffset.value, DocFileName,
				OldVolumeId.value,DiskId.value,Version.value);
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
	}	//GetDocPartial


	/**
	 * This method retrieves document and stores
	 * it in the file specified. It initially communicates
	 * with the Transaction Server  for the document details.
	 *  After getting the details, depending on whether the
	 *  document is at the local site or at the remote site
	 *  it reads the document locally or through the SMS
	 *  of the remote site.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param UserIndex This flag indicate the Optional UserIndex
	 * @param DocFileName This flag indicate the Document FileName to be retrieved
	 * @param oSiteName This flag indicate the SiteName e.g local Site or Remote Site
	 * @exception JPISException throw self exception as a JPISException
	 *  <DL>
	 *  <DT><b> Exceptions:</b>
	 *  <DD> JPEDBError specifies the error sent during database operations.
	 *  <DD> JPSMError specifies the error sent during communication with SMS.
	 *  <DD> JPJTSError specifies the error sent during communication with Transaction server.
	 *  <DD> JPIOError specifies the error sent during File I/O related operations.
	 *  </DL>
	 *
	 */
	protected static void GetDocInFile(String cabinetName,
	JPISIsIndex IsIndex,String UserIndex,String DocFileName,JPDBString oSiteName)
				throws JPISException
	{
		//cabinet Name Validation
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001,"GetDocInFile","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		else
		{
			JPISCabinetName.setCabinetName(cabinetName);
		}

		// Index Object Validation
		if (IsIndex == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if(UserIndex == null)
		{
			UserIndex = new String("");
		}
		// The same lookup rule as GetDocPartial applies: a negative document index needs a
		// non-empty UserIndex.
		if (IsIndex.m_nDocIndex < 0 && UserIndex.equals(""))
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","No valid index passed");
			throw CImageServer.oExcep;
		}

		if(oSiteName == null)
		{
			CPISGeneral.ErrorLog(3,-6001,"GetDocInFile",
			"Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}

		//Connection Validation
		if(!(CImageServer.JtsIsrvr.getConnectionStatus()))
		{
			CPISGeneral.ErrorLog(3,-6003,"GetDocInFile", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		//Client Site Validation
		short ClientSite=CImageServer.oClientSite.getClientSite();
		if(ClientSite<=0)
		{
			CPISGeneral.ErrorLog(3,-6013,"GetDocInFile", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		//SMS Validation
		if(!CPISGeneral.ValidateSMS())
		{
			throw CImageServer.oExcep;
		}

		JPDBInteger  oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger();

		JPDBShort oRemoteSiteId = new JPDBShort();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBString Version = new JPDBString();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		try
		{
			//Transacting for Document Details
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,IsIndex.m_sVolumeId,
			ClientSite,	IsIndex.m_nDocIndex, UserIndex, oDocOnRemoteSite,oVolBlockId,
			oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd,
			oRemotePortId,Version,DocHeader,VolBlockHeader,DiskId,OldVolumeId,oSQLStat);
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog(2,oSQLStat.value,"GetDocInFile",
				oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5,JtsCode,"GetDocInFile",Excep.errorMsg);
			throw CImageServer.oExcep;
		}

		if(oDocOnRemoteSite.value == 0)  //local site
		{
			//Only the document header is skipped
			oDocOffset.value = oDocOffset.value + DocHeader.value;
			// The whole document is read, so the read size is the full size reported by the server
			// and no range check is needed.
			int ReadSize = oDocSize.value ;
			try
			{
				CPISIOInterface.ISGetDocInFile(IsIndex, ClientSite,
				oVolBlockId.value, oVolBlockPath.value, ReadSize,
				oDocOffset.value, DocFileName,
				OldVolumeId.value,DiskId.value,Version.value);
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
		else
		{
			//Only the document header is skipped
			oDocOffset.value = oDocOffset.value + DocHeader.value;
			int ReadSize = oDocSize.value;
			try
			{
				boolean BError = false;
				short port = 0;
				// Configured SMS settings for the remote site override the address and port
				// returned by NGOISGetDocument when both are present and the port is numeric.
				String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
				try
				{
					port = Short.parseShort(tempstr2);
				}
				catch(NumberFormatException e)
				{
					BError = true;
				}
				// A missing IP, a missing port or a port that does not parse as a short all fall
				// back to the address and port returned by the Transaction Server. A port above
				// 32767 fails Short.parseShort and so also takes this fallback.
				if((tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("")) || BError)		//No usable SMS address configured
				{
					CPISIOInterface.ISGetRemoteDocInFile(IsIndex,oRemoteSiteId.value, oRemoteSiteAdd.value,oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, DocFileName, OldVolumeId.value,DiskId.value,Version.value);
				}
				else			//Configured SMS address is used
				{
					// The log tag names RegisterConnection rather than GetDocInFile, so searches
					// of the log for this method will not find this line.
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISGetRemoteDocInFile(IsIndex,oRemoteSiteId.value,tempstr1,port,oVolBlockId.value,oVolBlockPath.value, ReadSize,oDocOffset.value, DocFileName, OldVolumeId.value,DiskId.value,Version.value);
				}
			}
			catch (JPISException ISExcep)
			{
				throw ISExcep;
			}
		}
	}	//GetDocInFile


	/**
	 * Replicating a document over a given SMS connection is no longer
	 * supported. This method logs the error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex  This flag indicate the Index Structure for the index data for this Document
	 * @param ReplicaSite This flag indicate the ReplicaSite to be used for this Document
	 * @param hRemoteSMS  This flag indicate the Remote SMS Connection handle
	 * @param SiteName SiteName of the replica site
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static void ReplicateDocWithConnection(String cabinetName,JPISIsIndex IsIndex,
		short ReplicaSite,CSMSRqstr hRemoteSMS, JPDBString SiteName) throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "ReplicateDocWithConnection","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );

	}	//ReplicateDocWithConnection


	/**
	 * Adding a document is no longer supported. This method logs the
	 * error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param VolumeId This flag indicate the VolumeId
	 * @param FileName This flag indicate the Filename for the DataObject
	 * @param oDocDBData This flag indicate the Document ReplicaInfoData
	 * @param UserIndex This flag indicate the Optional UserIndex
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param NoOfSites This specifies the No of Sites
	 * @param vRepStatList This flag indicate the ReplicaStatus list for replications
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static synchronized void AddDocument(String cabinetName,short VolumeId, String FileName,
		JPDBRecoverDocData oDocDBData, String UserIndex,JPISIsIndex IsIndex,
		JPDBInteger NoOfSites, Vector vRepStatList) throws JPISException
	{
		// This method is synchronized even though it only throws, so concurrent callers are
		// serialised on the class for this call.
		CPISGeneral.ErrorLog(3,-6001, "AddDocument","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );

	}	//AddDocument


	/**
	 * Replicating a document is no longer supported. This method logs the
	 * error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex  This flag indicate the Index Structure for the index data for this Document
	 * @param ReplicaSite  This flag indicate the ReplicaSite to be used for this Document
	 * @param SiteName This flag indicate the SiteName e.g local Site or Remote Site
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	public static void ReplicateDocument(String cabinetName,JPISIsIndex IsIndex,
		short ReplicaSite, JPDBString SiteName) throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "ReplicateDocument","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );

	}	//ReplicateDocument


	/**
	 * Replicating a document over a given SMS connection is no longer
	 * supported. This method logs the error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param ReplicaSite This flag indicate the ReplicaSite to be used for this Document
	 * @param hRemoteSMS  This flag indicate the Remote SMS Connection handle
	 * @param SiteName SiteName of the replica site
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	public static void ReplicateDocumentWithConnection(String cabinetName,JPISIsIndex IsIndex,
		short ReplicaSite,CSMSRqstr hRemoteSMS, JPDBString SiteName) throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "ReplicateDocumentWithConnection","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );

	}	//ReplicateDocumentWithConnection


	/**
	 * Adding an annotation buffer is no longer supported. This method logs
	 * the error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param buf This flag indicate the Buffer
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static void AddAnnotationBuffer(String cabinetName,JPISIsIndex IsIndex,byte [] buf) throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "AddAnnotationBuffer","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );
	}	//AddAnnotationBuffer


	/**
	 * Adding a document from a byte buffer is no longer supported. This
	 * method logs the error and throws.
	 * @param cabinetName This specifies the name for cabinet
	 * @param VolumeId This flag indicate the Volume Id for the specified Document
	 * @param Buf This flag indicate the Buffer for the DataObject for the Document
	 * @param oDocDBData This flag indicate the ReplicaInfoData for the Document
	 * @param UserIndex This flag indicate the Optional UserIndex
	 * @param IsIndex This flag indicate the Index Structure for the index data for this Document
	 * @param NoOfSites This flag indicate the no of sites
	 * @param vRepStatList This flag indicate the ReplicaStatus list
	 * @exception JPISException always thrown, as the call is no longer supported
	 */
	protected static void AddDocumentFromBuffer(String cabinetName,short VolumeId, byte[] Buf,
		JPDBRecoverDocData oDocDBData, String UserIndex,JPISIsIndex IsIndex,
		JPDBInteger NoOfSites, Vector vRepStatList)  throws JPISException
	{
		CPISGeneral.ErrorLog(3,-6001, "AddDocumentFromBuffer","This call is no longer Supported." );
		throw new JPISException(-6001, "This call is no longer Supported." );

	}	//AddDocumentFromBuffer



	/**
	 * The method retrieves a page from the IS and stores it in the buffer supplied by the client application.
	 * 
	 * @param cabinetName
	 *            identifies the cabinet in which the document resides.
	 * @param IsIndex
	 *            identifies the index (<code>JPISIsIndex</code>) of the document whose page is to be retrieved.
	 * @param UserIndex
	 *            identifies the external application's index of the document whose page is to be retrieved.
	 * @param PageNo
	 *            identifies the page number to be retrieved.
	 * @param Buf
	 *            is the buffer for storing the retrieved image page.
	 * @exception JPISException
	 *                thrown if there are any errors while performing the operation
	 */
	protected static void GetPage(String cabinetName, JPISIsIndex IsIndex, String UserIndex, int PageNo, ByteArrayOutputStream Buf) throws JPISException {

		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// The cabinet name is set globally before the other arguments are checked, so it stays set
		// even when a later check throws.
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		if (UserIndex == null) {
			// A null user index is treated as an empty one, so the check below can call equals
			// without a null test.
			UserIndex = new String("");
		}
		// At least one way of locating the document is required: a non-negative document index or
		// a non-empty user index.
		if (IsIndex.m_nDocIndex < 0 && UserIndex.equals("")) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "No valid index passed");
			throw CImageServer.oExcep;
		}
		if (PageNo <= 0) // Page number cannot be less than 1
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Page number requested is not valid. It should be greater than " + "0");
			throw CImageServer.oExcep;
		}
		if (Buf == null) {
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid Output Parameter For Buf:NULL specified");
			throw CImageServer.oExcep;
		}
		// All argument checks come before the server and SMS checks, so bad input is reported as
		// -6001 even when there is no connection.
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
			CPISGeneral.ErrorLog(3, -6003, "GetPage", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "GetPage", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if (CPISGeneral.ValidateSMS() == false) {
			throw CImageServer.oExcep;
		}
		JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBShort oRemoteSiteId = new JPDBShort();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBString oSiteName = new JPDBString();
		JPDBString Version = new JPDBString();
		JPDBShort DocHeader = new JPDBShort();
		JPDBShort VolBlockHeader = new JPDBShort();
		JPDBShort DiskId = new JPDBShort();
		JPDBShort OldVolumeId = new JPDBShort();

		try {
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
					VolBlockHeader, DiskId, OldVolumeId, oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, oSQLStat.value, "GetPage", oSQLStat.errorMsg);
				throw CImageServer.oExcep; // GETDOCUMENT Failed
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "GetPage", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		// 0: the document is not on a remote site
		if (oDocOnRemoteSite.value == 0) {
			// The stored offset points at the document header, so the header length is added to
			// reach the page data. For example, an offset of 1000 with a 64-byte header reads from
			// 1064.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;
			try {
				String tempstr1;
				String tempstr2;
				short port = 0;
				boolean BError;
				BError = false;
				// An SMS address and port configured for this client site and cabinet override the
				// address returned by the server. They are used only when both strings are
				// non-empty and the port parses as a short.
				tempstr1 = CImageServer.readIniForSMS("SMSIp", ClientSite, cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort", ClientSite, cabinetName);
				try {
					// Short.parseShort accepts only -32768..32767. A value such as "70000" or a
					// non-number sets BError, and the server-supplied address is used instead.
					port = Short.parseShort(tempstr2);

				}
				catch (NumberFormatException NPE) {
					BError = true;
				}
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && BError == false) {
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					// A local document is fetched through the client site id, paired with
					// whichever address was chosen above.
					CPISIOInterface.ISGetPage(IsIndex, ClientSite, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);

				}
				else
					CPISIOInterface.ISGetPage(IsIndex, ClientSite, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);
			}
			catch (JPISException ISExcep) {
				// The IO layer's own exception is passed through unchanged. Other failures in this
				// method throw the shared CImageServer.oExcep after logging.
				throw ISExcep;
			}
		}
		else {

			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;

			try {

				String tempstr1;
				String tempstr2;
				short port = 0;
				boolean BError;
				BError = false;
				// For a remote document, the override is looked up under the remote site id rather
				// than the client site. That id is also what ISGetPage receives in this branch.
				tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
				tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

				try {
					port = Short.parseShort(tempstr2);

				}
				catch (NumberFormatException NPE) {
					BError = true;
				}
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && BError == false) {
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISGetPage(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);

				}
				else
					CPISIOInterface.ISGetPage(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNo, Buf, OldVolumeId.value, DiskId.value,Version.value);

			}
			catch (JPISException ISExcep) {
				throw ISExcep;
			}
		}
	}
	/**
	 * Replicates a Document using information that is available from NGOISReplicateDocument. It does not create a new connection with the remote site, instead it uses the connection which is already established.
	 * 
	 * @param cabinetName
	 *            is the name of the cabinet in which the document is present.
	 * @param IsIndex
	 *            identifies the Image Store index for the document being replicated.
	 * @param ReplicaSite
	 *            identifies the replica Site to which the document is to be replicated.
	 * @param hRemoteSMS
	 *            is the existing connection with the replica site SMS.
	 * @param UserId
	 *            is an integer identifying the user who is performing the transaction.
	 * @param SiteName
	 *            receives the site name returned while reading the document.
	 * @param LockBy
	 *            is an integer identifying the user who is being given lock.
	 * @param ProcId
	 *            is an integer identifying the operation on the document.
	 * @exception JPISException
	 *                thrown if there are any errors while performing the operation
	 */
	public static void ReplicateDocumentWithConnection(String cabinetName, JPISIsIndex IsIndex, short ReplicaSite, CSMSRqstr hRemoteSMS, int UserId, JPDBString SiteName, JPDBInteger LockBy, JPDBShort ProcId) throws JPISException {
		// Holds -1 until the server returns a volume block id.
		int lVolBlockId = -1;

		if (cabinetName == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if (IsIndex == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		// Replica site ids must be positive, as client site ids must be.
		if (ReplicaSite <= 0) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
		if (SiteName == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		if (LockBy == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For LockBy:NULL specified");
			throw CImageServer.oExcep;
		}
		if (ProcId == null) {
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For ProcId:NULL specified");
			throw CImageServer.oExcep;
		}
		if (CImageServer.JtsIsrvr.getConnectionStatus() == false) {
			CPISGeneral.ErrorLog(3, -6003, "ReplicateDocumentWithConnection", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, "ReplicateDocumentWithConnection", "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		if (CPISGeneral.ValidateSMS() == false) {
			throw CImageServer.oExcep;
		}
		// A missing replica connection is checked after the server and SMS checks and is logged as
		// -6017.
		if(hRemoteSMS == null)
		{
			CPISGeneral.ErrorLog(1, -6017, "ReplicateDocumentWithConnection", "No connection with ReplicaSite SMS");
			throw CImageServer.oExcep;
		}

		
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBChar oDocFlag = new JPDBChar();
		JPDBString oUserIndex = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		
		JPDBString oFileExt=new JPDBString();		
		JPDBString oFileType=new JPDBString();		
		JPDBShort oSMSType=new JPDBShort();

		try {
			CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, (short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oHomeSite, oSQLStat, LockBy,
					ProcId,oSMSType,oFileExt,oFileType);
			
			// 60040: a new volume block has to be created on the replica site
			if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", oSQLStat.errorMsg);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocument", Excep.errorMsg);
			throw CImageServer.oExcep;
		}
		JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
		lVolBlockId = oVolBlockId.value;
		
		String Version = "4.0";

		// Each pass creates the requested volume block on the replica site, then asks the server
		// again using that block. The loop repeats for as long as the server keeps answering
		// 60040.
		if (oSQLStat.value == 60040) {
			do {
				// fill a JPISRecoverVolBlock structure to pass as input parameter for ISCreateIntermediateVolBlock1
				oRepBlkRecInfo.m_sHomeSite = oHomeSite.value;
				oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
				oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;
				try {
						new CPISIOInterface().ISCreateIntermediateVolBlock1(IsIndex.m_sVolumeId, ReplicaSite, oRepBlkRecInfo, oRepSiteAdd.value, oRepPortId.value, oVolBlockId.value,Version);
				}
				catch (JPISException ISExcep) {
					throw ISExcep;
				}
				// The id of the block just created is kept before the holder is replaced. It is
				// the block passed to NGOISReplicateDocWithVolBlockCreation.
				lVolBlockId = oVolBlockId.value;
				// A fresh holder ensures that oVolBlockId after the call holds only what this call
				// returned.
				oVolBlockId = new JPDBInteger();
				try {
					CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, ReplicaSite, lVolBlockId, (short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd,
							oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId,oFileExt,oFileType);
					// The same statuses are accepted here, so the loop can request another volume
					// block.
					if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
						CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg);
						throw CImageServer.oExcep;
					}
				}
				catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg);
					throw CImageServer.oExcep;
				}
			} while (oSQLStat.value == 60040);
		}
		// Read the document from local site
		int ReadOffset = 965;
		// The read size adds a fixed 965 to the document size. For example, a 5000-byte document
		// gives 5965.
		int ReadSize = oDocSize.value + ReadOffset;
		// Prepare the workfile
		String WorkFile = new String("C:\\WorkFile_" + cabinetName + "_" + IsIndex.m_sVolumeId + "_" + IsIndex.m_nDocIndex + "_" + ReplicaSite);
		try {
			// The whole document, from offset 0 for oDocSize bytes, is read from the local site
			// into the work file. SiteName receives the site name as an output.
			GetDocPartial(cabinetName, IsIndex, oUserIndex.value, 0, oDocSize.value, WorkFile, SiteName);
		}
		catch (JPISException ISExcep) {
			// Every exit path, whether failure or success, deletes the work file.
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
		oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
		oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;
		JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();
		oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex;
		oRecoverDoc.m_nDocSize = oDocSize.value;
		try {
			// Used for replication over existing connection
			CPISIOInterface.ISReplicateDocWithConnection(IsIndex, ReplicaSite, oVolBlockId.value, oVolBlockPath.value, oDocOffset.value, oDocSize.value, hRemoteSMS, oRecoverDoc, oDocDBData,Version,cabinetName);
		}
		catch (JPISException ISExcep) {
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		try {
			// The document is finalised on the server only after its data has been copied to the
			// replica site. A failed copy never reaches this call.
			CImageServer.JtsIsrvr.NGOISFinaliseDoc(cabinetName, IsIndex.m_sVolumeId, ReplicaSite, IsIndex.m_nDocIndex, oDocFlag.value, (short) 1, UserId, (short) 1, LockBy, ProcId, oSQLStat);
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog(2, oSQLStat.value, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", oSQLStat.errorMsg);
				CPISGeneral.deleteFile(WorkFile);
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog(5, JtsCode, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", Excep.errorMsg);
			CPISGeneral.deleteFile(WorkFile);
			throw CImageServer.oExcep;
		}
		CPISGeneral.deleteFile(WorkFile);
	}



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
    
            


	
	/**
	 * Stores one file in a volume. It validates the input, encrypts the file when the volume
	 * requires it, registers the document, creates volume blocks as needed, writes the file
	 * through SMS, and replicates it to the volume's other sites. On success it fills in the
	 * volume id and document index of NewIsIndex.
	 */
	public static void AddDocument1_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName,
												JPDBRecoverDocData oDocDBData,	String UserIndex, JPISIsIndex NewIsIndex)
														throws JPISException {
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"+VolumeId+
					"</VolumeId> <FileName>"+FileName+"</FileName>");
		int 			i,vSize,lVolBlockId;
		vSize = 0;
		lVolBlockId = -1;
		Vector 			vSiteList = new Vector();
		Vector			vVolReplicas = new Vector();
		JtsImgSrvr 		JtsIsrvr = null;
		boolean 		JtsCloseConFlag = false;
		String 			message=null;
		Hashtable		VolumeSitesLocal = new Hashtable();
		String 			ISEncoding = CImageServer.ISEncoding;
		String 			SecretWordAlgorithm = null;
		String 			EncrKey = null;
		
		String 			EFileName = null;
		String			EncrServiceClass = null;
	    String 		FileExt="";
	    File 		hFile;
		try {
				// A connection or an address is required. When IsJNDI is set, neither is used to
				// connect.
				if ( (JtsCon == null) && ((JtsAddress == null) ) ) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null); 					
					message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				}
				// PortId is a short, so it can never exceed 65535. In practice only negative
				// values are rejected.
				if ( (PortId < 0) || (PortId > 65535) ) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
					message = new String("AddDocument_MT : Invalid PortId : "+PortId+" specified.");
					throw new JPISException(-6001, message);
				}
				if (cabinetName == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
					message = new String("AddDocument_MT : Invalid Cabinet Name : "+cabinetName+" specified.");
					throw new JPISException(-6001, message);
				}
				// The cabinet name is set on shared static state before the remaining checks run,
				// so it changes even when a later check fails.
				JPISCabinetName.setCabinetName(cabinetName);	
				if (VolumeId <= 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
					message = new String("AddDocument_MT : Invalid Volume ID : "+VolumeId+" specified.");
					throw new JPISException(-6001, message);
				}
				// A null UserIndex is sent as an empty string.
				if (UserIndex == null)	{
					UserIndex = new String("");
				}
				if (FileName == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
					message = new String("AddDocument_MT : Invalid File Name : "+FileName+" specified.");
					throw new JPISException(-6001, message);
				}
				if (NewIsIndex == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
					message = new String("AddDocument_MT : Invalid Output Parameter For NewIsIndex : "+NewIsIndex+" specified.");
					throw new JPISException(-6001, message);
				}

				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"+VolumeId+
					        "</VolumeId> <FileName>"+FileName+"</FileName>");
				int OrgDocSize;
				try {
						File hFile1 = new File(FileName);
						boolean fileFlag = hFile1.isFile();
						if(!fileFlag) {
							CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);								
							message = new String("AddDocument_MT : Specified File : " + FileName + " not found.");
							throw new JPISException(-6004, message);
						}
						// The length is cast to int, so files of 2 GB or more wrap around. A
						// zero-length file is rejected with -7000.
						OrgDocSize = (int)hFile1.length();
						if (OrgDocSize == 0) {
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file."+FileName, false, null);								
							message = new String("AddDocument_MT : Unable to find the size of source file : "+FileName);
							throw new JPISException(-7000, message);
						}	
				} 
				catch (java.lang.NullPointerException Excep) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
							message = new String("AddDocument_MT : FileName cannot be NULL.");						
							throw new JPISException(-6001, message);
				}				
				catch (java.lang.SecurityException Excep) {
							String Message = Excep.getMessage(); 
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
							message = new String("AddDocument_MT : "+Message);						
							throw new JPISException(-7000, message);
				}
				time2 = System.currentTimeMillis();
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				// JtsCloseConFlag is true only for connections opened here. A connection supplied
				// by the caller is wrapped and never closed by this method.
				if(CImageServer.IsJNDI) {
					try {
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
									CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
							JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
									"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
						message = new String("AddDocument_MT : "+JtsExcep.errorMsg);
						throw new JPISException(JtsCode, message);
					}
				} else {	
							if (JtsCon==null) {
								try {
										JtsIsrvr = new JtsImgSrvr(ISEncoding);
										JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
										JtsCloseConFlag = true;
								} catch (JtsException JtsExcep) {
									JtsIsrvr = null;
									int JtsCode = JtsExcep.getErrorCode();
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
												"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
									CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
									message = new String("AddDocument_MT : "+JtsExcep.errorMsg);
									throw new JPISException(JtsCode, message);
								}
							} else
								JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}		
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				
				JPDBShort oHomeSite = new JPDBShort();			
				JPDBString oVolumeName = new JPDBString();		
				JPDBShort oVolBlockSize = new JPDBShort();		
				JPDBString oVolBlockPath = new JPDBString();	
				JPDBInteger oSQLStat = new JPDBInteger();
				JPDBString oSiteName = new JPDBString();
				JPDBChar oRepType = new JPDBChar();				
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
 				JPDBString oSecretWordAlgorithm = new JPDBString();
	    		JPDBString oEncrServiceClass = new JPDBString();
  			
				char VolEncrFlag;
				try {
					// This returns the encryption flag, key, algorithm and service class of the
					// volume. A non-zero SQL status aborts before any file is touched.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName,
							oVolumeName, oVolBlockSize, oRepType,
							oVolBlockPath, oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
						message = new String (" AddDocument_MT : "+oSQLStat.errorMsg);											
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}
					VolEncrFlag= oVolEncrFlag.value;
					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;
		    		EncrServiceClass = oEncrServiceClass.value;

				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
							Excep.errorMsg, false, null, Excep);
					message = new String (" AddDocument_MT : "+Excep.errorMsg);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				int DocSize;
				// On encrypted volumes the stored size is the size of the encrypted copy.
				// OrgDocSize is still sent so the server also records the plain size.
				if(VolEncrFlag == 'Y') {
				    // The encrypted copy keeps the source's base name, placed in the cache
				    // directory. For example, a source path ending in "a.tif" gives
				    // CacheDir/a.tif. Two concurrent adds of files with the same base name would
				    // use the same temporary path.
				    String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator"))+1);
				    
					EFileName = CImageServer.CacheDir.getAbsolutePath()+System.getProperty("file.separator")+tmpFile;
					try{
    		    		// With no custom service class configured, the built-in EncryptDoc_MT is
    		    		// used. Otherwise the class is loaded by name and must implement
    		    		// ISEncryptionService and have a public no-argument constructor.
    		    		if(EncrServiceClass==null || "".equals(EncrServiceClass)){
    		    			CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
    		    		}
    		    		else{
    		    			try{

								Class customEncryClass = Class.forName(EncrServiceClass);
								ISEncryptionService obj =  (ISEncryptionService) customEncryClass.newInstance();
								obj.encryptDoc(FileName,EFileName,UserIndex);

							}
		    		         catch (ClassNotFoundException cnfe ){
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe);
								message = new String("AddDocument_MT : Custom Encrypted Class not found.");
								throw new JPISException(-6001, message);
		    		         }				    	  
		    		         catch(IllegalAccessException iae){
									CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae);
									message = new String("AddDocument_MT : Not able to access Custom Encryption.");
									throw new JPISException(-6001, message);
		    		         }				    	  
		    		         catch (IllegalArgumentException iaex){
									CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex);
									message = new String("AddDocument_MT : Illegal argument in custom encryption method.");
									throw new JPISException(-6001, message);
		    		         }				    	  
		    		         catch(Exception e){
								String Message = e.getMessage();
								CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null,e);
								message = new String("AddDocument_MT : "+Message);						
								throw new JPISException(-7000, message);
		    		         }				    	  
    		        }				    	  
					}
					catch (JPISException ISExcep) {
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}
					
					try {
						hFile = new File(EFileName);
						boolean fileFlag = hFile.isFile();
						if(!fileFlag) {
							CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);								
							message = new String("AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.");
							throw new JPISException(-6004, message);
						}
						
						DocSize = (int)hFile.length();
						if (DocSize == 0) {
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." +
							        EFileName, false, null);								
							message = new String("AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName);
							throw new JPISException(-7000, message);
						}	
					} 
					catch (java.lang.NullPointerException Excep) {
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
								message = new String("AddDocument_MT : Encrypted FileName cannot be NULL.");						
								throw new JPISException(-6001, message);
					}				
					catch (java.lang.SecurityException Excep) {
								String Message = Excep.getMessage(); 
								CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
								message = new String("AddDocument_MT : "+Message);						
								throw new JPISException(-7000, message);
					}										
				} else {
					DocSize = OrgDocSize;
				}
				
				JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
				JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
				// These output holders are recreated so that no values left from the volume
				// attribute query carry into the add call.
				oSQLStat = new JPDBInteger();
				JPDBInteger oDocIndex = new JPDBInteger();
				JPDBInteger oVolBlockId = new JPDBInteger();
				oVolBlockPath = new JPDBString();
				JPDBInteger oDocOffset = new JPDBInteger();
				oVolumeName = new JPDBString();
				oVolBlockSize = new JPDBShort();
				JPDBChar oReplicateType = new JPDBChar();
				oHomeSite = new JPDBShort();
				JPDBString oHomeAdd = new JPDBString();
				JPDBShort oHomePort = new JPDBShort();
				JPDBShort oSMSType = new JPDBShort();
			    JPDBString oFileType = new JPDBString();
			    
				time3 = System.currentTimeMillis();
			    // The extension is the text after the last dot in the whole path, trimmed. For
			    // example, "scan.TIF " gives "TIF". With no dot it stays "". A dot in a directory
			    // name with none in the file name yields a fragment of the path.
			    int fileExtPos = FileName.lastIndexOf(".");
                          if(fileExtPos  > -1)
			    {
				FileExt = FileName.substring(fileExtPos + 1).trim();
			    }
				try	{
					
					JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId,
							DocSize, UserIndex,
							oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName,
							oVolBlockSize, oReplicateType, oHomeSite,
							oHomeAdd, oHomePort, oSQLStat,oSMSType,OrgDocSize,VolEncrFlag,FileExt,oFileType);
					// Any status other than 0 or 60040 closes the connection and fails with that
					// status as the error code.
					if (oSQLStat.value != 0 && oSQLStat.value != 60040)	{
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+
									oSQLStat.value+"</SQLStat>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						message = new String ("AddDocument_MT/NGOISAddDocument : "+oSQLStat.errorMsg);											
						throw new JPISException(oSQLStat.value, message);
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+
								oSQLStat.value+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
					message = new String ("AddDocument_MT/NGOISAddDocument : "+Excep.errorMsg);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				time4 = System.currentTimeMillis();
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <DocOffset>"+oDocOffset.value
							+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
				// When no new block is needed, this is the block the document is written into.
				lVolBlockId = oVolBlockId.value;
        String Version = "4.0";
				// Status 60040 from NGOISAddDocument is not a failure here. It leads into this
				// loop, which creates an intermediate volume block and then asks again through
				// NGOISAddDocWithVolBlockCreation. The loop repeats for as long as that call also
				// returns 60040.
				if (oSQLStat.value == 60040)	{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
					do {
							oBlockRecInfo.m_sHomeSite = oHomeSite.value;
							oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
							oBlockRecInfo.m_strVolumeName = oVolumeName.value;
							oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
							oBlockRecInfo.m_cReplicateType = oReplicateType.value;
							oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
							boolean BError = false;
							short port=0;
							String tempstr1 ="";
							String tempstr2= "";
							try {
									tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
							        tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
									try{
										port = Short.parseShort(tempstr2);
							    	}catch(NumberFormatException ne){
										BError=true;
							    	}
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+
												"</VolumeId> <FileName>"+FileName+"</FileName>");
									// use the SMS address configured in the ini file when it is complete
									if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
											CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
										CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,tempstr1,port,oVolBlockId.value,Version);
									}else{
										CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,oHomeAdd.value,oHomePort.value,oVolBlockId.value,Version,cabinetName,oSMSType.value,JtsIsrvr);
									}
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+
											"</VolumeId> <FileName>"+FileName+"</FileName> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
							} catch (JPISException IsExcep) {
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"+VolumeId+
												"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+IsExcep.m_nError +"</ErrorCode>");
								
								if (JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								// a conflict reported by SMS type 3 is tolerated
								if(oSMSType.value != 3 || !IsExcep.m_strMsg.contains("Conflict"))
									throw IsExcep;
							}
							// lVolBlockId keeps the block just created so that
							// NGOISAddDocWithVolBlockCreation can reference it. oVolBlockId is
							// replaced with a fresh holder so the next output is not mixed with
							// the earlier value.
							lVolBlockId = oVolBlockId.value;
							oVolBlockId = new JPDBInteger();
							
							try	{
								JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId, DocSize, UserIndex,
										lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset,
										oVolumeName, oVolBlockSize, oReplicateType,
										oHomeSite, oHomeAdd, oHomePort, oSQLStat,OrgDocSize,VolEncrFlag,FileExt,oFileType); 
								if (oSQLStat.value != 0 && oSQLStat.value != 60040)	{
									CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+
												oSQLStat.value+"</SQLStat>");
									if (JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
									message = new String ("AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+oSQLStat.errorMsg);											
									throw new JPISException(oSQLStat.value, message);
								}	
							} catch (JtsException Excep) {
								int JtsCode = Excep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+
											JtsCode+"</JtsCode>");
								// When the add-with-creation call throws, the volume block created
								// in this pass is deleted before the error is rethrown. A failure
								// of that delete is only logged, so the original JTS error is the
								// one the caller sees.
								try {
									if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
											CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
											CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,tempstr1,port,(short)-1,(short)-1,Version);
									}else{
										 CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,Version);
									}
								}catch (JPISException IsExcep) {
									CPISGeneral.ErrorLog_MT(1, IsExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", new String ("ISDeleteVolBlock failed for VolBlockId = "+oVolBlockId.value+" "+IsExcep.m_strMsg) , false, null, IsExcep);
								}
								message = new String ("AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+Excep.errorMsg);
								if (JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								throw new JPISException(JtsCode, message);
							}
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
										"</FileName>");
					} while (oSQLStat.value == 60040);
				}
				// The document index used here comes from the final successful add call.
				oDocRecInfo.m_nDocIndex = oDocIndex.value;
				oDocRecInfo.m_nDocSize = DocSize;	

				try {				
					
						boolean BError = false;
						short port=0;
						String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
						String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						try{
							port = Short.parseShort(tempstr2);
				    	}catch(NumberFormatException ne){
							BError=true;
				    	}
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+
									"</VolumeId> <FileName>"+FileName+"</FileName>");
						time5 = System.currentTimeMillis();
						// Encrypted volumes store the encrypted temporary copy (EFileName). Others
						// store the caller's file. Both branches choose the SMS address by the
						// same ini rule as in volume block creation.
						if(VolEncrFlag == 'Y'){
						  if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
							 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,tempstr1,port,Version);
					       	}else{
					       	 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value);
					    	}
						}else{
					      if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
							 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,tempstr1,port,Version);
					       	}else{
					       	 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value);
					       	}
						}
					time6 = System.currentTimeMillis();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				} catch (JPISException IsExcep) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/JPISException", oSQLStat.errorMsg, false, null, IsExcep);
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+
								IsExcep.m_nError +"</ErrorCode>");
					// The file copy to storage failed after the database row was created, so the
					// row is removed to keep the database and storage in step. Delete errors are
					// logged but do not replace the original exception.
					try	{
						JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value,
								oSQLStat);
						if (oSQLStat.value != 0) {
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
						}
					} catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
					}

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw IsExcep;
				}
				NewIsIndex.m_sVolumeId = VolumeId;
				NewIsIndex.m_nDocIndex = oDocIndex.value;
				// Replication type 'L' ends here without the site lookup and replication threads.
				if(oReplicateType.value == 'L') {
					endtime = System.currentTimeMillis();
					if(CImageServer.ISPACKTIMELOG) {
						String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT"+"\t\t"+
							(time2-time1)+"\t"+(time3-time2)+"\t"+
							(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+
							(endtime - time6)+"\t"+"Total Time : "+(endtime-time1);
						CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
					}
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>"+VolumeId+
							"</VolumeId> <DocIndex>"+oDocIndex.value+"</DocIndex> <FileName>"+FileName+"</FileName>");

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					return;
				}
				try {
					JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas, oSQLStat);
					if (oSQLStat.value != 0) {
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+
									oSQLStat.value +"</ErrorCode>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+
								JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
					message = new String ("AddDocument_MT/NGOISGetSitesForAllVolumes : "+Excep.errorMsg);											
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"+VolumeId+
							"</VolumeId> <FileName>"+FileName+"</FileName>");
				CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
				vSiteList = (Vector)VolumeSitesLocal.get(new Short(VolumeId));
				// A volume with no replica sites returns after the local add with no error.
				if ( (vSiteList == null) || ((vSize=vSiteList.size()) == 0) ) {
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					return;
				}

				JPDBISSite[]	oSiteList = new JPDBISSite[vSize];
				if	(vSiteList != null)	{
					
					vSize		= vSiteList.size();
					
					oSiteList	=	new JPDBISSite[vSize];
					vSiteList.copyInto(oSiteList);
				}
					JPISDocRepStat oRepStatList[] = new JPISDocRepStat[vSize];
					 for (i=0;i<vSize;i++) {
							oRepStatList[i]       = new JPISDocRepStat();
							oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
							oRepStatList[i].m_bDocStatus = false;
						}
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
					// The object built here is not kept. Only its constructor's effects matter
					// before the per-site threads are started.
					new CPISReplication(
					       JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData,FileName,null,1);
			
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
						JPISBoolean Error1 = new JPISBoolean(false);
						// One replication thread is started per site. All threads share Error1, so
						// a failure at any site fails the whole call.
						for (i=0;i<vSize;i++)
						{
							CPISReplication	replication = new CPISReplication(
									JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId,
									Error1);
									replication.start();
						}
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				JPISException excp;
				// wait until all replication threads have finished
				while(true)
				{
					// This polls once a second until the shared replicationGroup has no active
					// threads. Because the group is static, threads from other concurrent adds
					// also keep this loop waiting.
					if ( CPISReplication.replicationGroup.activeCount() == 0 )	{
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						// The document has already been stored locally and is not removed when
						// replication to a site fails. Only -6025 is reported.
						if(Error1.getValue() == true) {
							excp = new JPISException(-6025, "Error in document addition");
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <Error>"+
										Error1.getValue()+"</Error>");
							CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							throw excp;
						}
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
						return;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {CImageServer.JerrLog.error("", e);}
				}	
		} catch(Exception e){				
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e);
				message = new String ("AddDocument_MT/Exception : "+e.getMessage());
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
		} catch(Error er){
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er);
			message = new String ("AddDocument_MT/Error : "+er.getMessage());
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
    }
    finally {
			// The encrypted temporary copy is removed on every exit, whether the method succeeds
			// or fails. The caller's original file is never deleted here.
			if (EFileName != null){
				hFile = new File(EFileName);
				if(hFile.exists())
				    hFile.delete();
			}
	}
}

	/**
	 * Retries only when the failure carries error code -10156. Any other JPISException is logged
	 * and rethrown at once. With NO_OF_RETRYS at 5 there are at most five attempts: counts 0 to 3
	 * retry, and a failure at count 4 is rethrown.
	 */
	public static void AddDocument_MT(String ISProviderURL, String ISJndiContextFactory,
			String ISLookupBean, String cabinetName, short VolumeId, String FileName,
			JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex) throws JPISException{
		int count=0;
		while(count< NO_OF_RETRYS){
			try {
				AddDocument1_MT(ISProviderURL, ISJndiContextFactory, ISLookupBean, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex);
				break;
			} catch (JPISException Excep){
				// The count check lets the last attempt fall through to the log-and-throw path, so
				// the caller still gets the -10156 error once the retries are used up.
				if((Excep.m_nError==-10156)&&count<NO_OF_RETRYS-1){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
								"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					count++;
					continue;
				}
				CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null,Excep);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"+VolumeId+
							"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
				throw( Excep);
			}
		}
	}



	/*
	 * This method is used to add the document. This method does following tasks:
	 * Validates all the parameters, checks the document file and gets its size,
	 * connects to JTS, inserts the Doc entry into DB, calls ISAddDoc_MT and
	 * replicates to other sites, waiting for the replication threads to finish.
	 */
	public static void AddDocument1_MT(String ISProviderURL, String ISJndiContextFactory, String ISLookupBean,
			String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String UserIndex,
			JPISIsIndex NewIsIndex) throws JPISException
	{

		// These timestamps are static fields shared by all callers. When adds run concurrently,
		// the timing line logged for one add can mix values from another.
		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled()) {
			CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = After entering AddDocument_MT:\r\n\t")
					.append("<VolumeId>").append(VolumeId)
					.append("</VolumeId> ").append("<FileName>").append(FileName)
					.append("</FileName>").toString());
		}

		int vSize = 0;
		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;

		
		// Set only after a connection has been made. Each error path checks it before closing, so
		// a failed connect never triggers a close on a null server object.
		boolean JtsCloseConFlag = false;
		String message = null;

		Hashtable VolumeSitesLocal = new Hashtable();
		int lVolBlockId = -1, DocSize, OrgDocSize;
		String ISEncoding = CImageServer.ISEncoding;

		/* These are used for Encryption */
		JPDBString oSecretWordAlgorithm = null, oEncrSecret = null;
		JPDBString oEncrServiceClass = null;
		String SecretWordAlgorithm = null, EncrKey = null;
		String EFileName = null, tmpFile, EncrServiceClass = null;
		char VolEncrFlag;
                // Extension of the document file
                String FileExt = "";
                int fileExtPos = -1;
		File hFile;
		
		try {

			if (cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
				message = new StringBuilder("AddDocument_MT : Invalid Cabinet Name : ").append(cabinetName).append(" specified.").toString();
				throw new JPISException(-6001, message);
			}
			else {
				// The cabinet name is stored in JPISCabinetName before any other step, so it is
				// set even if a later check fails.
				JPISCabinetName.setCabinetName(cabinetName);
			}

			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
				message = new StringBuilder("AddDocument_MT : Invalid Volume ID : ").append(VolumeId).append(" specified.").toString();
				throw new JPISException(-6001, message);
			}

			// A null user index is treated as an empty string, so the later calls always receive a
			// non-null value.
			if (UserIndex == null) {
				UserIndex = new String("");
			}

			if (FileName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
				message = new StringBuilder("AddDocument_MT : Invalid File Name : ").append(FileName).append(" specified.").toString();
				throw new JPISException(-6001, message);

			}

			// NewIsIndex is the output holder. It must be supplied by the caller because this
			// method only fills its fields.
			if (NewIsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = new StringBuilder("AddDocument_MT : Invalid Output Parameter For NewIsIndex : ").append(NewIsIndex).append(" specified.").toString();
				throw new JPISException(-6001, message);

			}
		

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Before opening document file:\r\n\t")
						.append("<VolumeId>").append(VolumeId)
						.append("</VolumeId> ").append("<FileName>").append(FileName)
						.append("</FileName>").toString());
			}

			/**
			 * [ Retrieve the document length. ]
			 */
			try
			{
				File hFile1 = new File(FileName);
				boolean fileFlag = hFile1.isFile();
				if (fileFlag == false) {
					CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", new StringBuilder().append("Specified file ").append(FileName).append(" not found.").toString(), false, null);
					message = new StringBuilder("AddDocument_MT : Specified File : ").append(FileName).append(" not found.").toString();
					throw new JPISException(-6004, message);
				}
				
				// The long file length is cast to int. A file larger than Integer.MAX_VALUE bytes
				// does not keep its true size here. A zero length is rejected, because an empty
				// document cannot be stored.
				OrgDocSize = (int) hFile1.length(); // OrgDocSize is the size of the original, unencrypted document
				if (OrgDocSize == 0)
				{
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", new StringBuilder().append("Unable to find the size of source file.").append(FileName).toString(), false, null);
					message = new StringBuilder("AddDocument_MT : Unable to find the size of source file : ").append(FileName).toString();
					throw new JPISException(-7000, message);
				}
			}

			catch (NullPointerException Excep)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
				message = new StringBuilder("AddDocument_MT : FileName cannot be NULL.").toString();
				throw new JPISException(-6001, message);
			}
			catch (SecurityException Excep)
			{
				String Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
				message = new StringBuilder("AddDocument_MT : ").append(Message).toString();
				throw new JPISException(-7000, message);
			}

			time2 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Before connecting JTS:\r\n\t")
						.append("<VolumeId>").append(VolumeId)
						.append("</VolumeId> ").append("<FileName>").append(FileName)
						.append("</FileName>").toString());
			}
			// The cached client service home is cleared before connecting, so the connection below
			// looks it up again.
			JtsConnection.clientServiceHandlerHome = null;

			/**
			 * [ JTS connection ]
			 */
			try {
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(ISProviderURL, ISJndiContextFactory, ISLookupBean, "", "");
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = JTS Connection failed:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName> ").append("<JtsCode>").append(JtsCode)
							.append("</JtsCode>").toString());
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
				message = new StringBuilder("AddDocument_MT : ").append(JtsExcep.errorMsg).toString();
				throw new JPISException(JtsCode, message);
			}

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug(new StringBuilder()
						.append("AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t")
						.append("<VolumeId>").append(VolumeId)
						.append("</VolumeId> ").append("<FileName>").append(FileName)
						.append("</FileName>").toString());
			}

			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
			JPDBChar oVolEncrFlag = new JPDBChar();
			/**
			 * [ Get the volume attributes. ]
			 */
			try {
				oSecretWordAlgorithm = new JPDBString();
				oEncrSecret = new JPDBString();
				oEncrServiceClass = new JPDBString();
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName,
						oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat,
						oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass);
				// A nonzero status means the volume could not be read. The connection is closed
				// before raising, because nothing has been written yet.
				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
					message = new StringBuilder(" AddDocument_MT : ").append(oSQLStat.errorMsg).toString();
					if (JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
				// These encryption settings are read from the volume attributes. They are used
				// only when the volume flag is 'Y'.
				VolEncrFlag = oVolEncrFlag.value;
				EncrKey = oEncrSecret.value;
				SecretWordAlgorithm = oSecretWordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", Excep.errorMsg, false, null, Excep);
				message = new StringBuilder(" AddDocument_MT : ").append(Excep.errorMsg).toString();
				if (JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
			if (VolEncrFlag == 'Y') {
				/** This document needs to be encrypted */
				tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
				EFileName = new StringBuilder().append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(tmpFile).toString();
				try {
					boolean customEnabled = true;

					// A null or empty service class name selects the built-in encryption with the
					// volume's algorithm and key. Any other name is loaded by reflection and must
					// implement ISEncryptionService.
					if ((EncrServiceClass == null) || ("".equals(EncrServiceClass)))
						customEnabled = false;

					/**
					 * This document is being encrypted using custom encryption option
					 * available through specified class
					 */
					if (customEnabled) {
						try {
							Class customEncryClass = Class.forName(EncrServiceClass);
							ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();

							obj.encryptDoc(FileName, EFileName, UserIndex);
						} catch (ClassNotFoundException cnfe) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe);
							message = "AddDocument_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001, message);
						} catch (java.lang.IllegalAccessException iae) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae);
							message = "AddDocument_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001, message);
						} catch (java.lang.IllegalArgumentException iaex) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex);
							message = "AddDocument_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001, message);
						} catch (Exception e) {
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
							message = new StringBuilder("AddDocument_MT : ").append(Message).toString();
							throw new JPISException(-7000, message);
						}
					}
					/**
					 * This document is being simply encrypted using default encryption
					 * options
					 */
					else {
						CPISSecureTxn.EncryptDoc_MT(FileName, SecretWordAlgorithm, EncrKey, EFileName);
					}
				} catch (JPISException ISExcep) {
					if (JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw (ISExcep);
				}

				/**
				 * [ Retrieve the encrypted document length. ]
				 */
				try {
					hFile = new File(EFileName);
					boolean fileFlag = hFile.isFile();
					if (fileFlag == false) {
						CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", new StringBuilder().append("Specified Encrypted file ").append(EFileName).append(" not found.").toString(), false, null);
						message = new StringBuilder("AddDocument_MT : Specified Encrypted File : ").append(EFileName).append(" not found.").toString();
						throw new JPISException(-6004, message);
					}
					// The stored size is the size of the encrypted file, which can differ from
					// OrgDocSize. Both sizes are passed to the server.
					DocSize = (int) hFile.length();
					if (DocSize == 0) {
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", new StringBuilder().append("Unable to find the size of Encrypted file.").append(EFileName).toString(), false, null);
						message = new StringBuilder("AddDocument_MT : Unable to find the size of Encrypted file : ").append(EFileName).toString();
						throw new JPISException(-7000, message);
					}
				} catch (NullPointerException Excep) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
					message = new StringBuilder("AddDocument_MT : Encrypted FileName cannot be NULL.").toString();
					throw new JPISException(-6001, message);
				} catch (SecurityException Excep) {
					String Message = Excep.getMessage();
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
					message = new StringBuilder("AddDocument_MT : ").append(Message).toString();
					throw new JPISException(-7000, message);
				}
			} else {
				// For a volume that is not encrypted, the stored size and the original size are
				// the same.
				DocSize = OrgDocSize;
			}

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
                        JPDBString oFileType = new JPDBString();

                        // Extension of the document file
                        fileExtPos = FileName.lastIndexOf("."); 
                        // The extension is everything after the last dot of the full path,
                        // trimmed. For example, "scan.v2.pdf" gives "pdf". A name with no dot
                        // gives an empty extension. A dot in a folder name with no dot in the file
                        // name also yields text after that folder's dot.
                        if(fileExtPos > -1)
                        {
			  FileExt = FileName.substring(fileExtPos + 1).trim();
			}
			time3 = System.currentTimeMillis();

			/**
			 * [ Add the document entry. ]
			 */
			try {
				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize, UserIndex,
						oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName,
						oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort,
						oSQLStat, oSMSType, OrgDocSize, VolEncrFlag, FileExt, oFileType);

				// Status 60040 is let through on purpose, because the block-creation loop further
				// down handles it. Any other nonzero status closes the connection and is raised
				// with the server's own code.
				if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = NGOISAddDocument failed:\r\n\t")
								.append("<VolumeId>").append(VolumeId)
								.append("</VolumeId> ").append("<FileName>").append(FileName)
								.append("</FileName> ").append("<SQLStat>").append(oSQLStat.value)
								.append("</SQLStat>").toString());
					}
					if (JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					message = new StringBuilder("AddDocument_MT/NGOISAddDocument : ").append(oSQLStat.errorMsg).toString();
					throw new JPISException(oSQLStat.value, message);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = NGOISAddDocument failed:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName> ").append("<JtsCode>").append(oSQLStat.value)
							.append("</JtsCode>").toString());
				}
				message = new StringBuilder("AddDocument_MT/NGOISAddDocument : ").append(Excep.errorMsg).toString();
				if (JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}

			time4 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog.debug(new StringBuilder()
						.append("AddDocument_MT = After NGOISAddDocument:\r\n\t")
						.append("<VolumeId>").append(VolumeId)
						.append("</VolumeId> ").append("<FileName>").append(FileName)
						.append("</FileName> ").append("<DocOffset>").append(oDocOffset.value)
						.append("</DocOffset> ").append("<DocIndex>").append(oDocIndex.value)
						.append("</DocIndex> ").append("<VolBlockId>").append(oVolBlockId.value)
						.append("</VolBlockId>").toString());
			}

			lVolBlockId = oVolBlockId.value;
			// This version string is passed unchanged to every volume block and document I/O call
			// in this method.
			String Version = "4.0";
			// A status of 60040 from the add call is not treated as an error. The loop below
			// prepares an intermediate volume block and asks the server again, repeating for as
			// long as the reply is still 60040. Any other nonzero status leaves the loop by
			// exception.
			if (oSQLStat.value == 60040) {
				// In case of volume block full we call this code until we get
				// VolBlockId for our purpose
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = In CreateVolBlock:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}
				do {
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;

					boolean BError = false;
					short port = 0;
					String tempstr1 = "";
					String tempstr2 = "";

					try {
						tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

						try {

							// A port value that is not a valid short sets BError. This turns on
							// the fallback path instead of failing the add.
							port = Short.parseShort(tempstr2);
						} catch (NumberFormatException e) {
							BError = true;
						}
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t")
									.append("<VolumeId>").append(VolumeId)
									.append("</VolumeId> ").append("<FileName>").append(FileName)
									.append("</FileName>").toString());
						}
						// If the per-site SMS address or port is missing, or the port cannot be
						// parsed as a short, the home address and port reported by the server are
						// used instead. Only a complete and valid setting overrides them.
						if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,
									oHomeSite.value, oBlockRecInfo, oHomeAdd.value,
									oHomePort.value, oVolBlockId.value, Version,
									cabinetName, oSMSType.value, JtsIsrvr);
						} else {
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", new StringBuilder().append("Connecting to SMS using IP:").append(tempstr1).append(": Port :").append(port).append(":").toString());
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,
									oHomeSite.value, oBlockRecInfo, tempstr1, port,
									oVolBlockId.value, Version);
						}
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug(new StringBuilder()
									.append("AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t")
									.append("<VolumeId>").append(VolumeId)
									.append("</VolumeId> ").append("<FileName>").append(FileName)
									.append("</FileName> ").append("<VolBlockId>").append(oVolBlockId.value)
									.append("</VolBlockId>").toString());
						}
					}

					catch (JPISException ISExcep) {
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t")
									.append("<VolumeId>").append(VolumeId)
									.append("</VolumeId> ").append("<FileName>").append(FileName)
									.append("</FileName> ").append("<ErrorCode>").append(ISExcep.m_nError)
									.append("</ErrorCode>").toString());
						}
						if (JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
						throw (ISExcep);
					}
					// Keep the block id from this pass before replacing the output holder. The
					// next server call receives it as the block to fill, and the delete path below
					// uses it if that call fails.
					lVolBlockId = oVolBlockId.value;
					// A fresh holder is used so that the id returned by the next call is not
					// confused with the one just passed in.
					oVolBlockId = new JPDBInteger();
					try {
						JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName, VolumeId,
								DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId,
								oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize,
								oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat,
								OrgDocSize, VolEncrFlag, FileExt, oFileType);

						// The same rule applies inside the loop. A nonzero status other than 60040
						// ends the whole add. A status of 60040 sends the loop round again with
						// the block id just returned.
						if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t")
										.append("<VolumeId>").append(VolumeId)
										.append("</VolumeId> ").append("<FileName>").append(FileName)
										.append("</FileName> ").append("<SQLStat>").append(oSQLStat.value)
										.append("</SQLStat>").toString());
							}
							if (JtsCloseConFlag == true)
								JtsIsrvr.NGOCloseConnection();
							message = new StringBuilder("AddDocument_MT/NGOISAddDocWithVolBlockCreation : ").append(oSQLStat.errorMsg).toString();
							throw new JPISException(oSQLStat.value, message);
						}
					} catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();

						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t")
									.append("<VolumeId>").append(VolumeId)
									.append("</VolumeId> ").append("<FileName>").append(FileName)
									.append("</FileName> ").append("<JtsCode>").append(JtsCode)
									.append("</JtsCode>").toString());
						}
						// When creating the document entry fails after a block was prepared, the
						// prepared block is deleted again. A failure of that delete is only
						// logged, so the caller still sees the original JTS error code.
						try {
							if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value,
										lVolBlockId, oVolBlockPath.value, oHomeAdd.value,
										oHomePort.value, (short) -1, (short) -1, Version);
							} else {
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection", new StringBuilder().append("Connecting to SMS using IP:").append(tempstr1).append(": Port :").append(port).append(":").toString());
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value,
										lVolBlockId, oVolBlockPath.value, tempstr1, port,
										(short) -1, (short) -1, Version);
							}
						}

						catch (JPISException ISExcep) {
							CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", new StringBuilder().append("ISDeleteVolBlock failed for VolBlockId = ").append(oVolBlockId.value).append(" ").append(ISExcep.m_strMsg).toString(), false, null, ISExcep);
						}

						message = new StringBuilder("AddDocument_MT/NGOISAddDocWithVolBlockCreation : ").append(Excep.errorMsg).toString();
						if (JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode, message);
					}

					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t")
								.append("<VolumeId>").append(VolumeId)
								.append("</VolumeId> ").append("<FileName>").append(FileName)
								.append("</FileName>").toString());
					}
				}

				while (oSQLStat.value == 60040);
			}
			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;
			try {
				boolean BError = false;
				short port = 0;
				String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

				// The same SMS override rule applies here as in the block loop. An empty address,
				// an empty port or a port that cannot be parsed selects the server-reported home
				// address and port.
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {
					BError = true;
				}
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Before ISAddDoc_MT:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}
				time5 = System.currentTimeMillis();

				/** Encrypted volume */
				if (VolEncrFlag == 'Y') {
					if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError)
					 {
						/**
						 * Document is passed in encrypted form
						 */
						CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
								lVolBlockId, oVolBlockPath.value, oDocRecInfo,
								oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value,
								oHomePort.value, Version, cabinetName, oSMSType.value,
								JtsIsrvr, oDocIndex.value, FileExt, oFileType.value);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", new StringBuilder().append("Connecting to SMS using IP:").append(tempstr1).append(": Port :").append(port).append(":").toString());
						/**
						 * Document is passed in encrypted form
						 */
						CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
								lVolBlockId, oVolBlockPath.value, oDocRecInfo,
								oDocDBData, EFileName, oDocOffset.value, tempstr1,
								port, Version);
					}

				} else {

					if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
						CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
								lVolBlockId, oVolBlockPath.value, oDocRecInfo,
								oDocDBData, FileName, oDocOffset.value, oHomeAdd.value,
								oHomePort.value, Version, cabinetName, oSMSType.value,
								JtsIsrvr, oDocIndex.value, FileExt, oFileType.value);
					} else {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", new StringBuilder().append("Connecting to SMS using IP:").append(tempstr1).append(": Port :").append(port).append(":").toString());
						CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
								lVolBlockId, oVolBlockPath.value, oDocRecInfo,
								oDocDBData, FileName, oDocOffset.value, tempstr1,
								port, Version);
					}

				}

				time6 = System.currentTimeMillis();

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = After ISAddDoc_MT:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}
			}

			catch (JPISException ISExcep) {
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName> ").append("<ErrorCode>").append(ISExcep.m_nError)
							.append("</ErrorCode>").toString());
				}
				// Once the database entry exists, a failure to write the document data removes
				// that entry again. This keeps an index from pointing to a document that is not
				// there. Errors from this removal are only logged, and the original exception is
				// rethrown.
				try {
					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
						
					}
				}

				catch (JtsException Excep) {

					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);

				}
				if (JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				throw (ISExcep);

			}

			// The output index is filled only after the data has been written. Replication is
			// started after this point, so a replication error is raised even though the index has
			// already been set.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;

			// Replicate type 'L' needs no copies, so the method returns here. Every other type
			// goes on to copy the document to the volume's other sites.
			if (oReplicateType.value == 'L') {
				endtime = System.currentTimeMillis();

				if (CImageServer.ISPACKTIMELOG) {
					// The logged columns are, in order: validation and size check, connect and
					// volume lookup, database add, block handling, data write, and the time to
					// return. For example, stamps at 0, 5, 20, 50, 50, 80 and an end at 90 give 5,
					// 15, 30, 0, 30, 10 and a total of 90.
					String TimeMessage = new StringBuilder().append("Time taken by file: ").append(FileName).append(" in AddDocument_MT").append("\t\t").append(time2 - time1).append("\t").append(time3 - time2).append("\t").append(time4 - time3).append("\t").append(time5 - time4).append("\t").append(time6 - time5).append("\t").append(endtime - time6).append("\tTotal Time : ").append(endtime - time1).toString();
					CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder()
							.append("AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<DocIndex>").append(oDocIndex.value)
							.append("</DocIndex> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}
				if (JtsCloseConFlag == true)
					JtsIsrvr.NGOCloseConnection();
				return;
			} else {
				/**
				 * [ Get a vector of Volume Details. ]
				 */

				try {
					JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
					if (oSQLStat.value != 0) {
						if (CImageServer.DebugLog.isDebugEnabled()) {
							CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t")
									.append("<VolumeId>").append(VolumeId)
									.append("</VolumeId> ").append("<FileName>").append(FileName)
									.append("</FileName> ").append("<ErrorCode>").append(oSQLStat.value)
									.append("</ErrorCode>").toString());
						}
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
						if (JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
					}
				}

				catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t")
								.append("<VolumeId>").append(VolumeId)
								.append("</VolumeId> ").append("<FileName>").append(FileName)
								.append("</FileName> ").append("<JtsCode>").append(JtsCode)
								.append("</JtsCode>").toString());
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
					message = new StringBuilder("AddDocument_MT/NGOISGetSitesForAllVolumes : ").append(Excep.errorMsg).toString();
					if (JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder()
							.append("AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}

				CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
				vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));

				// A volume with no entry in the site table, or with an empty site list, counts as
				// fully added, and no replication threads are started.
				if (vSiteList == null || ((vSize = vSiteList.size()) == 0)) {
					if (JtsCloseConFlag == true)
						JtsIsrvr.NGOCloseConnection();
					return;
				}

				// The array is created again below from the same vector. Its length always equals
				// vSize, so both loops below index it within range.
				JPDBISSite oSiteList[] = new JPDBISSite[vSize];

				if (vSiteList != null) {

					vSize = vSiteList.size();
					oSiteList = new JPDBISSite[vSize];
					vSiteList.copyInto(oSiteList);
				}

				JPISDocRepStat oRepStatList[] = new JPISDocRepStat[vSize];
				int i;

				for (i = 0; i < vSize; ++i) {
					oRepStatList[i] = new JPISDocRepStat();
					oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
					oRepStatList[i].m_bDocStatus = false;

				}

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Before CPISReplication:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}
				// This object is built with the document details before the per-site threads are
				// created. The per-site constructor does not take these details.
				CPISReplication replicator = new CPISReplication(JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1);

				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = After CPISReplication:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}

				JPISBoolean Error = new JPISBoolean(false);

				CPISReplication replicas[] = new CPISReplication[vSize];
				for (i = 0; i < vSize; ++i) {
					// One thread is started per site. All of them share the Error flag, which any
					// failing thread can set.
					replicas[i] = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId, Error);
					replicas[i].start();
				}
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog.debug(new StringBuilder()
							.append("AddDocument_MT = After CPISReplication loop:\r\n\t")
							.append("<VolumeId>").append(VolumeId)
							.append("</VolumeId> ").append("<FileName>").append(FileName)
							.append("</FileName>").toString());
				}

				/* Wait until all replication threads have finished */
				while (true) {

					// The method polls once a second until the shared replication thread group has
					// no live threads. The count covers every thread in that group, including
					// threads started by other concurrent adds. This call can therefore wait for
					// replications that are not its own.
					if (CPISReplication.replicationGroup.activeCount() == 0)
					{
						if (JtsCloseConFlag == true)
							JtsIsrvr.NGOCloseConnection();
						// If any replica thread reported a failure, the whole add fails with
						// -6025, even though the document already exists at its home site.
						if (Error.getValue() == true) {
							JPISException excp = new JPISException(-6025, "Error in document addition");
							CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT =Error in document addition:\r\n\t")
										.append("<VolumeId>").append(VolumeId)
										.append("</VolumeId> ").append("<FileName>").append(FileName)
										.append("</FileName> ").append("<Error>").append(Error.getValue())
										.append("</Error>").toString());
							}
							if (JtsCloseConFlag == true)
								JtsIsrvr.NGOCloseConnection();
							throw (excp);

						} else {

							if (JtsCloseConFlag == true)
								JtsIsrvr.NGOCloseConnection();
							if (CImageServer.DebugLog.isDebugEnabled()) {
								CImageServer.DebugLog.debug(new StringBuilder()
										.append("AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t")
										.append("<VolumeId>").append(VolumeId)
										.append("</VolumeId> ").append("<FileName>").append(FileName)
										.append("</FileName>").toString());
							}
							return;
						}
					}
					try {
						// An interrupted sleep is only logged, and polling goes on.
						Thread.sleep(1000);
					} catch (Exception e) {
						CImageServer.JerrLog.error("", e);
					}
				}
			}
		}

		catch (java.lang.Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Exception",
					e.getMessage(), false, null, e);
			message = "AddDocument_MT/Exception : " + e.getMessage();

			if (JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		} catch (java.lang.Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Error",
					er.getMessage(), false, null, er);
			message = "AddDocument_MT/Error : " + er.getMessage();

			if (JtsCloseConFlag == true)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}

		finally {
			// We have created this file only for encryption, and our task is
			// over. So delete this in finally block
			if (EFileName != null) {
				hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}
	}

	// This routine calls AddDocument1_MT. If the call has failed with the
	// error -10156, it is called again, up to NO_OF_RETRYS attempts in total.


	/**
	 * Retries only on error -10156, up to NO_OF_RETRYS attempts in total. With 5, the call runs at
	 * most five times. A -10156 on the fifth attempt is logged and rethrown like any other error.
	 */
	public static void AddDocument_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName,JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex, String tranFlag) throws JPISException {
		JPISException Excep;
		int count = 0;

		while (count < NO_OF_RETRYS) {
			try {
				AddDocument1_MT(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex, tranFlag);
				// A successful attempt ends the loop at once.
				break;
			} catch (JPISException JPExcep) {
				Excep = JPExcep;
				// The count check makes the last attempt fall through to the rethrow branch,
				// instead of ending the loop silently with no exception.
				if (Excep.m_nError == -10156 && count < NO_OF_RETRYS - 1) {
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t")
								.append("<VolumeId>").append(VolumeId)
								.append("</VolumeId> ").append("<FileName>").append(FileName)
								.append("</FileName> ").append("<NoOfAttemptsSoFar>").append(count + 1)
								.append("</NoOfAttemptsSoFar>").toString());
					}
					count++;
				} else {
					// Non-retryable errors are logged once more here and passed on unchanged to
					// the caller.
					CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null, Excep);
					if (CImageServer.DebugLog.isDebugEnabled()) {
						CImageServer.DebugLog.debug(new StringBuilder().append("AddDocument_MT = Exception in AddDocument1_MT:\r\n\t")
								.append("<VolumeId>").append(VolumeId)
								.append("</VolumeId> ").append("<FileName>").append(FileName)
								.append("</FileName> ").append("<ErrorCode>").append(Excep.m_nError)
								.append("</ErrorCode>").toString());
					}
					throw (Excep);
				}
			}
		}

	}




	/**
	 * This method adds the file FileName to the volume VolumeId. It reserves the document in the
	 * database, creates volume blocks when needed, uploads the file, and then replicates it to the
	 * volume's sites. On success it fills NewIsIndex. Timing goes into static fields, so
	 * concurrent calls overwrite each other's times.
	 */
	public static void AddDocument1_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName, short VolumeId, String FileName,
			JPDBRecoverDocData oDocDBData, String UserIndex,
			JPISIsIndex NewIsIndex, String tranFlag) throws JPISException {

		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog
					.debug("AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"
							+ VolumeId
							+ "</VolumeId> <FileName>"
							+ FileName + "</FileName>");

		int vSize = 0;
		int lVolBlockId = -1;

		Vector vSiteList = new Vector();
		Vector vVolReplicas = new Vector();

		JtsImgSrvr JtsIsrvr = null;

		JPDBString oFileType = null;

		boolean JtsCloseConFlag = false;
		String message = null;

		Hashtable VolumeSitesLocal = new Hashtable();

		String ISEncoding = CImageServer.ISEncoding;

		String Version = "4.0";

		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null; // Encrypted file.
		String EncrServiceClass = null;
		String FileExt = "";

		try {

			if (JtsCon == null && JtsAddress == null) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"AddDocument_MT",
								"Invalid Socket Handle or "
										+ "Connection parameters to connect to Transaction Server.",
								false, null);
				message = "AddDocument_MT : Invalid Socket Handle or "
						+ "Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// PortId is a short, so values above 65535 cannot occur. In effect only negative
			// values are rejected.
			if (PortId < 0 || PortId > 65535) {

				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument_MT", "Invalid PortId specified.", false,
						null);
				message = "AddDocument_MT : Invalid PortId : " + PortId
						+ " specified.";

				throw new JPISException(-6001, message);
			}

			if (cabinetName == null) {

				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument_MT", "Invalid cabinet name specified.",
						false, null);
				message = "AddDocument_MT : Invalid Cabinet Name : "
						+ cabinetName + " specified.";

				throw new JPISException(-6001, message);
			}

			// The cabinet name is set before the other arguments are checked, so it stays set even
			// if a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if (VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument_MT", "Invalid VolumeId specified.", false,
						null);
				message = "AddDocument_MT : Invalid Volume ID : " + VolumeId
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			// A null UserIndex is treated as an empty string. It is passed on to the server calls
			// and to custom encryption.
			if (UserIndex == null) {
				UserIndex = new String("");
			}

			if (FileName == null) {

				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument_MT", "Invalid Filename specified.", false,
						null);
				message = "AddDocument_MT : Invalid File Name : " + FileName
						+ " specified.";
				throw new JPISException(-6001, message);
			}

			if (NewIsIndex == null) {
				CPISGeneral
						.ErrorLog_MT(
								3,
								-6001,
								"AddDocument_MT",
								"Invalid Output Parameter For NewIsIndex:NULL specified.",
								false, null);
				message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "
						+ NewIsIndex + " specified.";

				throw new JPISException(-6001, message);
			}

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName
								+ "</FileName>");

			int OrgDocSize; // Size of the original (unencrypted) document
			try {
				// Get file length, make sure it exists

				File hFile = new File(FileName);
				boolean fileFlag = hFile.isFile();
				if (!fileFlag) {
					CPISGeneral.ErrorLog_MT(4, -6004,
							"AddDocument_MT", "Specified file " + FileName
									+ " not found.", false, null);
					message = "AddDocument_MT : Specified File : " + FileName
							+ " not found.";
					throw new JPISException(-6004, message);
				}

				// Files of 2 GiB or more overflow the int cast and may become negative or zero. A
				// negative size gets past the zero check.
				OrgDocSize = (int) hFile.length();

				// A zero-length file is rejected. An empty document cannot be added.
				if (OrgDocSize == 0) {
					CPISGeneral.ErrorLog_MT(4, -7000,
							"AddDocument_MT",
							"Unable to find the size of source file."
									+ FileName, false, null);
					message = "AddDocument_MT : Unable to find the size of source file : "
							+ FileName;
					throw new JPISException(-7000, message);
				}
			} catch (NullPointerException Excep) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"AddDocument_MT", "FileName cannot be NULL.", false,
						null, Excep);
				message = "AddDocument_MT : FileName cannot be NULL.";
				throw new JPISException(-6001, message);
			} catch (SecurityException Excep) {
				String Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT",
						Message, false, null, Excep);
				message = "AddDocument_MT : " + Message;
				throw new JPISException(-7000, message);
			}

			time2 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName
								+ "</FileName>");

			// Only connections opened here set JtsCloseConFlag. A caller-supplied JtsCon is
			// wrapped but never closed by this method.
			if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName);
					JtsCloseConFlag = true; // Means this transaction socket
					// should be closed.
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName
										+ "</FileName> <JtsCode>"
										+ JtsCode + "</JtsCode>");

					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"AddDocument_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "AddDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			} else if (JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true; // Means this transaction socket
					// should be closed.
				} catch (JtsException JtsExcep) {

					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName
										+ "</FileName> <JtsCode>" + JtsCode
										+ "</JtsCode>");

					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"AddDocument_MT", JtsExcep.errorMsg, false, null,
							JtsExcep);
					message = "AddDocument_MT : " + JtsExcep.errorMsg;

					throw new JPISException(JtsCode, message);
				}
			} else {
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName
								+ "</FileName>");

			int DocSize;
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oVolumeName = new JPDBString();
			JPDBShort oVolBlockSize = new JPDBShort();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBString oSiteName = new JPDBString();
			JPDBChar oRepType = new JPDBChar();
			// Variables Requires for getting the Volume Attribute
			JPDBChar oVolEncrFlag = new JPDBChar();

			int fileExtPos = 0;

			// Encryption attributes of the volume
			JPDBString oEncrSecret = new JPDBString();
			JPDBString oSecretWordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			char VolEncrFlag;

			try {
				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
						oHomeSite, oSiteName, oVolumeName, oVolBlockSize,
						oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag,
						oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass);
				if (oSQLStat.value != 0) {
					CPISGeneral
							.ErrorLog_MT(2, oSQLStat.value,
									"AddDocument_MT", oSQLStat.errorMsg, false,
									null);
					message = " AddDocument_MT : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, message);
				}

				VolEncrFlag = oVolEncrFlag.value;
				EncrKey = oEncrSecret.value;
				SecretWordAlgorithm = oSecretWordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;

			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
						Excep.errorMsg, false, null, Excep);
				message = " AddDocument_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}

			// If the volume is Encrypted then the following code will execute.
			if (VolEncrFlag == 'Y') {

				// The encrypted copy goes into the cache directory under the source file's base
				// name. Two concurrent adds of files with the same base name would use the same
				// temporary path.
				String tmpFile = FileName.substring(FileName
						.lastIndexOf(System.getProperty("file.separator")) + 1);
				EFileName = CImageServer.CacheDir.getAbsolutePath()
						+ System.getProperty("file.separator") + tmpFile;

				try {
					// If service Class is not null then this block will execute
					if (EncrServiceClass != null
							&& !"".equals(EncrServiceClass)) {
						try {
							Class customEncryClass = Class
									.forName(EncrServiceClass);

							ISEncryptionService obj = (ISEncryptionService) customEncryClass
									.newInstance();

							obj.encryptDoc(FileName, EFileName, UserIndex);

						} catch (ClassNotFoundException cnfe) {

							CPISGeneral.ErrorLog_MT(3,
									-6001, "AddDocument_MT",
									"Custom Encrypted Class not found.", false,
									null, cnfe);
							message = "AddDocument_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,
									message);

						} catch (IllegalAccessException iae) {

							CPISGeneral
									.ErrorLog_MT(
											3,
											-6001,
											"AddDocument_MT",
											"Not able to access Custom Encryption.",
											false, null, iae);
							message = "AddDocument_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,
									message);

						} catch (IllegalArgumentException iaex) {

							CPISGeneral
									.ErrorLog_MT(
											3,
											-6001,
											"AddDocument_MT",
											"Illegal argument in custom encryption method.",
											false, null, iaex);
							message = "AddDocument_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,
									message);

						} catch (Exception e) {

							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000,
									"AddDocument_MT", Message, false, null, e);
							message = "AddDocument_MT : " + Message;
							throw new JPISException(-7000, message);
						}

					}// if closed
					else { // This block executes when servise class is not
							// specified or specified but blank.
						CPISSecureTxn.EncryptDoc_MT(FileName,
								SecretWordAlgorithm, EncrKey, EFileName);
					}
				} catch (JPISException ISExcep) {
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}

				// Size of Encrypted document to be added
				try {
					// Get file length, make sure it exists
					File hFile = new File(EFileName);
					boolean fileFlag = hFile.isFile();
					if (!fileFlag) {
						CPISGeneral
								.ErrorLog_MT(4, -6004,
										"AddDocument_MT",
										"Specified Encrypted file " + EFileName
												+ " not found.", false, null);
						message = "AddDocument_MT : Specified Encrypted File : "
								+ EFileName + " not found.";
						throw new JPISException(-6004, message);
					}

					DocSize = (int) hFile.length();

					if (DocSize == 0) {
						CPISGeneral.ErrorLog_MT(4, -7000,
								"AddDocument_MT",
								"Unable to find the size of Encrypted file."
										+ EFileName, false, null);
						message = "AddDocument_MT : Unable to find the size of Encrypted file : "
								+ EFileName;
						throw new JPISException(-7000, message);
					}
				} catch (NullPointerException Excep) {
					CPISGeneral.ErrorLog_MT(3, -6001,
							"AddDocument_MT", "Encrypted FileName cannot be NULL.",
							false, null, Excep);
					message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
					throw new JPISException(-6001, message);
				} catch (SecurityException Excep) {
					String Message = Excep.getMessage();
					CPISGeneral.ErrorLog_MT(4, -7000,
							"AddDocument_MT", Message, false, null, Excep);
					message = "AddDocument_MT : " + Message;
					throw new JPISException(-7000, message);
				}
			} else
				// Size of document to be added
				DocSize = OrgDocSize;

			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			JPDBChar oReplicateType = new JPDBChar();
			oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			oFileType = new JPDBString(); // File type returned by the server

			time3 = System.currentTimeMillis();

			// The extension is whatever follows the last dot in the full path, trimmed. For
			// example, "/a.b/doc.pdf" gives "pdf". A path with no dot gives an empty extension,
			// and a dot only in a directory name gives that directory's text instead.
			fileExtPos = FileName.lastIndexOf(".");
			if (fileExtPos > -1) {
				FileExt = FileName.substring(fileExtPos + 1).trim();
			}

			try {

				JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize,
						UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset,
						oVolumeName, oVolBlockSize, oReplicateType, oHomeSite,
						oHomeAdd, oHomePort, oSQLStat, tranFlag, oSMSType,
						OrgDocSize, VolEncrFlag, FileExt, oFileType);

				// 60040 is not a failure here; it is passed through so that the volume block
				// creation loop below can handle it. Any other nonzero status ends the add.
				if ((oSQLStat.value != 0) && (oSQLStat.value != 60040)) {
					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName
										+ "</FileName> <SQLStat>"
										+ oSQLStat.value + "</SQLStat>");

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"AddDocument_MT/NGOISAddDocument",
							oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message = "AddDocument_MT/NGOISAddDocument : "
							+ oSQLStat.errorMsg;

					throw new JPISException(oSQLStat.value, message);
				}

			} catch (JtsException Excep) {

				int JtsCode = Excep.getErrorCode();

				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName
									+ "</FileName> <JtsCode>"
									+ oSQLStat.value + "</JtsCode>");

				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"AddDocument_MT/NGOISAddDocument", Excep.errorMsg,
						false, null, Excep);
				message = "AddDocument_MT/NGOISAddDocument : "
						+ Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}

			time4 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = After NGOISAddDocument:"
								+ "\r\n\t<VolumeId>" + VolumeId
								+ "</VolumeId> <FileName>" + FileName
								+ "</FileName> <DocOffset>" + oDocOffset.value
								+ "</DocOffset> <DocIndex>"
								+ oDocIndex.value + "</DocIndex> <VolBlockId>"
								+ oVolBlockId.value + "</VolBlockId>");

			lVolBlockId = oVolBlockId.value;

			/*******************************************************************
			 * Call CreateVolBlock if need be
			 ******************************************************************/

			if (oSQLStat.value == 60040) {
				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName + "</FileName>");
				do {
					oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName = oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
					boolean BError = false;

					short port = 0;
					String tempstr1 = "";
					String tempstr2 = "";

					try {

						tempstr1 = CImageServer.readIniForSMS("SMSIp",
								oHomeSite.value, cabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort",
								oHomeSite.value, cabinetName);
						try {
							// A port that is not a number, or is above 32767, makes BError true,
							// and the ini address is then ignored.
							port = Short.parseShort(tempstr2);
						} catch (NumberFormatException e) {

							BError = true;
						}

						if (CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog
									.debug("AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"
											+ VolumeId
											+ "</VolumeId> <FileName>"
											+ FileName + "</FileName>");

						// Use the SMS address from the ini file when one is configured
						if (!tempstr1.equalsIgnoreCase("")
								&& !tempstr2.equalsIgnoreCase("")
								&& !BError) {

							CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
									"Connecting to SMS using IP:" + tempstr1
											+ ": Port :" + port + ":");
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(
									VolumeId, oHomeSite.value, oBlockRecInfo,
									tempstr1, port, oVolBlockId.value, Version);
						} else {
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(
									VolumeId, oHomeSite.value, oBlockRecInfo,
									oHomeAdd.value, oHomePort.value,
									oVolBlockId.value, Version, cabinetName,
									oSMSType.value, JtsIsrvr);
						}

						if (CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog
									.debug("AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"
											+ VolumeId
											+ "</VolumeId> <FileName>"
											+ FileName
											+ "</FileName> <VolBlockId>"
											+ oVolBlockId.value + "</VolBlockId>");
					} catch (JPISException ISExcep) {
						if (CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog
									.debug("AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"
											+ VolumeId
											+ "</VolumeId> <FileName>"
											+ FileName
											+ "</FileName> <ErrorCode>"
											+ ISExcep.m_nError
											+ "</ErrorCode>");

						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}

					lVolBlockId = oVolBlockId.value;

					// Created already, so reuse the older value
					oVolBlockId = new JPDBInteger();

					try {
						JtsIsrvr.NGOISAddDocWithVolBlockCreation(
								cabinetName, VolumeId, DocSize, UserIndex,
								lVolBlockId, oDocIndex, oVolBlockId,
								oVolBlockPath, oDocOffset, oVolumeName,
								oVolBlockSize, oReplicateType, oHomeSite,
								oHomeAdd, oHomePort, oSQLStat, tranFlag,
								OrgDocSize, VolEncrFlag);
						if ((oSQLStat.value != 0)
								&& (oSQLStat.value != 60040)) {
							if (CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog
										.debug("AddDocument_MT = NGOISAddDocWithVolBlockCreation "
												+ "failed:\r\n\t<VolumeId>"
												+ VolumeId
												+ "</VolumeId> <FileName>"
												+ FileName
												+ "</FileName> <SQLStat>"
												+ oSQLStat.value
												+ "</SQLStat>");

							CPISGeneral
									.ErrorLog_MT(
											2,
											oSQLStat.value,
											"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
											oSQLStat.errorMsg, false, null);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
									+ oSQLStat.errorMsg;
							throw new JPISException(oSQLStat.value, message);
						}
					} catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
								"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
								Excep.errorMsg, false, null, Excep);

						if (CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog
									.debug("AddDocument_MT = NGOISAddDocWithVolBlockCreation "
											+ "failed Deleting VolBlock:\r\n\t<VolumeId>"
											+ VolumeId
											+ "</VolumeId> <FileName>"
											+ FileName
											+ "</FileName> <JtsCode>"
											+ JtsCode + "</JtsCode>");

						// If adding the document with the new block fails, the block just created
						// is removed so it is not left orphaned. A failure of that delete is only
						// logged, and the original error is still thrown.
						try {
							if (!tempstr1.equalsIgnoreCase("")
									&& !tempstr2.equalsIgnoreCase("")
									&& !BError) {

								CPISGeneral.ErrorLog(6, 0,
										"RegisterConnection",
										"Connecting to SMS using IP:"
												+ tempstr1 + ": Port :" + port
												+ ":");
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,
										oHomeSite.value, lVolBlockId,
										oVolBlockPath.value, tempstr1, port,
										(short) (-1), (short) (-1), Version);
							} else {

								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,
										oHomeSite.value, lVolBlockId,
										oVolBlockPath.value, oHomeAdd.value,
										oHomePort.value, (short) (-1),
										(short) (-1), Version);
							}
						} catch (JPISException ISExcep) {
							CPISGeneral.ErrorLog_MT(
									1,
									ISExcep.m_nError,
									"AddDocument_MT/DeleteVolume_MT",
									"ISDeleteVolBlock failed for VolBlockId = "
											+ oVolBlockId.value + " "
											+ ISExcep.m_strMsg, false, null,
									ISExcep);
						}
						message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
								+ Excep.errorMsg;
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();

						throw new JPISException(JtsCode, message);
					}
					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName + "</FileName>");
				} while (oSQLStat.value == 60040);
			}

			oDocRecInfo.m_nDocIndex = oDocIndex.value;
			oDocRecInfo.m_nDocSize = DocSize;

			/*******************************************************************
			 * Call ADDDOCUMENT
			 ******************************************************************/

			try {
				boolean BError = false;
				short port = 0;
				String tempstr1 = CImageServer.readIniForSMS("SMSIp",
						oHomeSite.value, cabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort",
						oHomeSite.value, cabinetName);
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {

					BError = true;
				}

				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName + "</FileName>");
				time5 = System.currentTimeMillis();

				// Encrypted volumes upload the temporary encrypted copy EFileName; all other
				// volumes upload FileName as it is.
				if (VolEncrFlag == 'Y')

					if (!tempstr1.equalsIgnoreCase("")
							&& !tempstr2.equalsIgnoreCase("")
							&& !BError) {

						CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
								lVolBlockId, oVolBlockPath.value, oDocRecInfo,
								oDocDBData, EFileName, oDocOffset.value,
								tempstr1, port, Version);
					} else {
						CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
								lVolBlockId, oVolBlockPath.value, oDocRecInfo,
								oDocDBData, EFileName, oDocOffset.value,
								oHomeAdd.value, oHomePort.value, Version,
								cabinetName, oSMSType.value, JtsIsrvr,
								oDocIndex.value, FileExt, oFileType.value);
					}

				else

				if (!tempstr1.equalsIgnoreCase("")
						&& !tempstr2.equalsIgnoreCase("")
						&& !BError) {

					CPISGeneral.ErrorLog(6, 0, "RegisterConnection",
							"Connecting to SMS using IP:" + tempstr1
									+ ": Port :" + port + ":");
					CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
							lVolBlockId, oVolBlockPath.value, oDocRecInfo,
							oDocDBData, FileName, oDocOffset.value, tempstr1,
							port, Version);
				} else {
					CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,
							lVolBlockId, oVolBlockPath.value, oDocRecInfo,
							oDocDBData, FileName, oDocOffset.value,
							oHomeAdd.value, oHomePort.value, Version,
							cabinetName, oSMSType.value, JtsIsrvr,
							oDocIndex.value, FileExt, oFileType.value);
				}
				time6 = System.currentTimeMillis();

				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName + "</FileName>");
			} catch (JPISException ISExcep) {

				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName
									+ "</FileName> <ErrorCode>"
									+ ISExcep.m_nError + "</ErrorCode>");
				// ISAddDoc_MT failed after the database entry was made, so the document row is
				// deleted to roll back. Delete failures are only logged, and the original
				// ISAddDoc_MT exception is the one rethrown.
				try {
					JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,
							oDocIndex.value, oSQLStat);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
								"AddDocument_MT/NGOISDeleteDoc",
								oSQLStat.errorMsg, false, null);

					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg,
							false, null, Excep);
				}

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw ISExcep;
			}

			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;

			/**
			 * Replication type 'L': no replicas are written.
			 */
			if (oReplicateType.value == 'L') {
				endtime = System.currentTimeMillis();
				if (CImageServer.ISPACKTIMELOG) {
					// The columns are the durations of these stages, in order: file checks,
					// connect and encryption, server add, volume block creation, upload, and the
					// rest.
					String TimeMessage = "Time taken by file: "
							+ FileName
							+ " in AddDocument_MT"
							+ "\t\t"
							+ (time2 - time1)
							+ "\t"
							+ (time3 - time2)
							+ "\t"
							+ (time4 - time3)
							+ "\t"
							+ (time5 - time4)
							+ "\t"
							+ (time6 - time5)
							+ "\t"
							+ (endtime - time6)
							+ "\tTotal Time : "
							+ (endtime - time1);
					CPISGeneral.ErrorLog_MT(0, 0,
							"AddDocument_MT", TimeMessage, false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = Before returning from AddDocument_MT for "
									+ "replication type 'L':\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <DocIndex>"
									+ oDocIndex.value
									+ "</DocIndex> <FileName>"
									+ FileName
									+ "</FileName>");

				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				return;
			}

			/*******************************************************************
			 * Get the replica sites of the volumes
			 ******************************************************************/

			try {
				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,
						vVolReplicas, oSQLStat);
				if (oSQLStat.value != 0) {
					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = NGOISGetSitesForAllVolumes failed:"
										+ "\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName
										+ "</FileName> <ErrorCode>"
										+ oSQLStat.value + "</ErrorCode>");

					CPISGeneral
							.ErrorLog_MT(
									2,
									oSQLStat.value,
									"AddDocument_MT/NGOISGetSitesForAllVolumes",
									oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
				}
			} catch (JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				if (CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog
							.debug("AddDocument_MT = NGOISGetSitesForAllVolumes failed:"
									+ "\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName
									+ "</FileName> <JtsCode>"
									+ JtsCode + "</JtsCode>");

				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"AddDocument_MT/NGOISGetSitesForAllVolumes",
						Excep.errorMsg, false, null, Excep);

				message = "AddDocument_MT/NGOISGetSitesForAllVolumes : "
						+ Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw new JPISException(JtsCode, message);
			}

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName
								+ "</FileName>");

			CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);

			// The lookup key is a Short, matching how PrepareSitesForVolume keys VolumeSitesLocal.
			// If the volume has no replica sites, the method returns without replicating.
			vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));

			if (vSiteList != null) {

				vSize = vSiteList.size();
			}

			if ((vSiteList == null) || (vSize == 0)) {
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				return;
			}

			/*******************************************************************
			 * PROCESS TO PERFORM REPLICATION
			 ******************************************************************/

			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			int i;

			for (i = 0; i < vSize; i++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName + "</FileName>");

			// The object built here is never kept or started. Any effect it has must come from its
			// constructor, and it runs before the per-site threads are created.
			new CPISReplication(JtsIsrvr, cabinetName, VolumeId,
					oDocIndex.value, DocSize, oHomeSite.value, UserIndex,
					oDocRecInfo, oDocDBData, FileName, null, 1);

			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName + "</FileName>");

			JPISBoolean Error = new JPISBoolean(false);

			// One replication thread per site
			for (i = 0; i < vSize; i++) {
				CPISReplication replicas = new CPISReplication(JtsIsrvr,
						oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,
						oSiteList[i].m_nPortId, Error);
				replicas.start();
			}

			if (CImageServer.DebugLog.isDebugEnabled()) {
				CImageServer.DebugLog
						.debug("AddDocument_MT = After CPISReplication loop:"
								+ "\r\n\t<VolumeId>" + VolumeId + ""
								+ "</VolumeId> <FileName>" + FileName
								+ "</FileName>");
			}

			// Wait for all replication threads to finish
			while (CPISReplication.replicationGroup.activeCount() != 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					CImageServer.JerrLog.error("", e);
				}
			}
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			boolean currval = Error.getValue();
			if (currval) {
				JPISException excp = new JPISException(-6025,
						"Error in document addition");
				CPISGeneral.ErrorLog_MT(3, -6025,
						"AddDocument_MT", "Error in document addition", false,
						null);
				if (CImageServer.DebugLog.isDebugEnabled()) {
					CImageServer.DebugLog
							.debug("AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"
									+ VolumeId
									+ "</VolumeId> <FileName>"
									+ FileName
									+ "</FileName> <Error>"
									+ Error.getValue() + "</Error>");
				}
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw excp;
			}

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			if (CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog
						.debug("AddDocument_MT = Before returning from AddDocument_MT for "
								+ "replication type 'A':\r\n\t<VolumeId>"
								+ VolumeId
								+ "</VolumeId> <FileName>"
								+ FileName + "</FileName>");

			return;

		} catch (Exception e) {

			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e);

			message = "AddDocument_MT/Exception : " + e.getMessage();

			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);

		} catch (Error er) {

			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er);

			message = "AddDocument_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			throw new JPISException(JtsCode, message);

		}

		finally {

			// Remove the temporary encrypted copy
			if (EFileName != null) {

				File hFile1 = new File(EFileName);

				if (hFile1.exists()) {

					hFile1.delete();

				}
			}
		}

	}

	/**
	 * This method runs AddDocument1_MT up to NO_OF_RETRYS times. srvrType is passed on as
	 * AddDocument1_MT's tranFlag.
	 */
	public static void AddDocument_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName, short VolumeId, String FileName,
			JPDBRecoverDocData oDocDBData, String UserIndex, String srvrType,
			JPISIsIndex NewIsIndex) throws JPISException {
		int count = 0;

		while (count < NO_OF_RETRYS) {
			try {
				// method to add the document by taking a file name
				AddDocument1_MT(JtsCon, JtsAddress, PortId, cabinetName,
						VolumeId, FileName, oDocDBData, UserIndex, srvrType,
						NewIsIndex);
				break;
			} catch (JPISException Excep) {

				// Only error -10156 is retried, and only while attempts remain; with NO_OF_RETRYS
				// at 5, attempts one to four retry on -10156 and the fifth rethrows it. Any other
				// error is logged and rethrown at once without retrying.
				if (Excep.m_nError == -10156	&& count < NO_OF_RETRYS - 1) {
					// Error -10156: retry the addition

					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName
										+ "</FileName> <NoOfAttemptsSoFar>"
										+ (count + 1)
										+ "</NoOfAttemptsSoFar>");
					count++;
					continue;
				} else {
					CPISGeneral.ErrorLog_MT(3, Excep.m_nError,
							"AddDocument_MT", Excep.m_strMsg, false, null,
							Excep);
					if (CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog
								.debug("AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"
										+ VolumeId
										+ "</VolumeId> <FileName>"
										+ FileName
										+ "</FileName> <ErrorCode>"
										+ Excep.m_nError + "</ErrorCode>");

					throw Excep;
				}
			}
		}
	}// End AddDocument_MT()



  /**
   * Adds one file as a document. It validates the arguments, connects or reuses JtsCon, reads the
   * volume attributes, and encrypts the file into the cache directory if the volume requires it.
   * It then registers the document (creating volume blocks while the server asks for one), writes
   * the bytes through the storage service, and replicates to the volume's other sites unless the
   * replicate type is 'L'. On success NewIsIndex holds the volume id and the new document index.
   */
  public static void AddDocument1_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId,
                                      String FileName, JPDBRecoverDocData oDocDBData,String UserIndex, String srvrType, JPISIsIndex NewIsIndex )
                               throws JPISException
  {
    time1 = System.currentTimeMillis();
    if( CImageServer.DebugLog.isDebugEnabled() )
    {
      CImageServer.DebugLog.debug( "AddDocument_MT = After entering AddDocument_MT:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );
    } 
    int vSize = 0;
    int lVolBlockId = -1;
    Vector vSiteList = new Vector();
    Vector vVolReplicas = new Vector();
    JtsImgSrvr JtsIsrvr = null;
    // True only when this method opened the connection itself. A caller-supplied JtsCon is never
    // closed here; every exit path checks this flag first.
    boolean JtsCloseConFlag = false;
    int JtsCode;
    String message = null;
    Hashtable VolumeSitesLocal = new Hashtable();
    String ISEncoding = CImageServer.ISEncoding;
    String SecretWordAlgorithm = null;
    String EncrKey = null;
    String EFileName = null;
    String EncrServiceClass = null;
    String FileExt="";
    File hFile;
    

    try
    {
      // At least one way to reach the Transaction Server is needed: an open connection or an
      // address to connect to.
      if( (JtsCon == null) && (JtsAddress == null) )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      } 

      // Check Parameter
      // Check PortId
      if( (PortId < 0) || (PortId > 65535) )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null );
        message = "AddDocument_MT : Invalid PortId : " + PortId + " specified.";
        throw new JPISException( -6001, message );
      } // end if

      // Check Parameter
      // Check CabinetName
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null );
        message = "AddDocument_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
        throw new JPISException( -6001, message );
      } // end if
      // The cabinet name is set before the remaining checks, so it stays set even when a later
      // check fails.
      JPISCabinetName.setCabinetName( cabinetName );

      // Check Parameter
      // Check VolumeId
      if( VolumeId <= 0 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null );
        message = "AddDocument_MT : Invalid Volume ID : " + VolumeId + " specified.";
        throw new JPISException( -6001, message );
      } // end if

      // Check Parameter
      // Check UserIndex
      if( UserIndex == null )
        UserIndex = new String( "" );

      // Check Parameter
      // Check Filename
      if( FileName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null );
        message = "AddDocument_MT : Invalid File Name : " + FileName + " specified.";
        throw new JPISException( -6001, message );
      } //end if


      // Check Parameter
      // Check NewIsIndex
      if( NewIsIndex == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null );
        message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
        throw new JPISException( -6001, message );
      } // end if

      int OrgDocSize;
      if( CImageServer.DebugLog.isDebugEnabled() )
        CImageServer.DebugLog.debug( "AddDocument_MT = Before opening document file:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );

      // Check the File Size
      try
      {
        File hFile1 = new File( FileName );
        boolean fileFlag = hFile1.isFile();
        if( fileFlag == false )
        {
          CPISGeneral.ErrorLog_MT( 4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null );
          message = "AddDocument_MT : Specified File : " + FileName + " not found.";
          throw new JPISException( -6004, message );
        }

        // The original length is reported to the server separately from DocSize, which may be the
        // encrypted length. Empty files are rejected.
        OrgDocSize = (int)hFile1.length();
        if( OrgDocSize== 0 )
        {
          CPISGeneral.ErrorLog_MT( 4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null );
          message = "AddDocument_MT : Unable to find the size of source file : " + FileName ; 
          throw new JPISException( -7000, message );
        }
      }
      catch( NullPointerException Excep )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep );
        message = "AddDocument_MT : FileName cannot be NULL.";
        throw new JPISException( -6001, message );
      }
      catch( SecurityException Excep )
      {
        String Message = Excep.getMessage();
        CPISGeneral.ErrorLog_MT( 4, -7000, "AddDocument_MT",  Message, false, null, Excep );
        message = "AddDocument_MT : " + Message;
        throw new JPISException( -7000, message );
      }
      time2 = System.currentTimeMillis();
      if( CImageServer.DebugLog.isDebugEnabled() )
        CImageServer.DebugLog.debug( "AddDocument_MT = Before connecting JTS:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );

      // A non-empty server type other than "JTS" selects the application-server path. With no
      // AppServers configured, the connection is made through JNDI only when IsJNDI is set.
      // Otherwise the connection uses JtsAddress alone. A null, empty or "JTS" type uses JtsCon if
      // given, or else JtsAddress and PortId.
      if( srvrType != null && !(srvrType.equalsIgnoreCase("JTS")) && !(srvrType.equalsIgnoreCase("")) )
      {
        if((CImageServer.AppServers).isEmpty())  
        {
           if( CImageServer.IsJNDI )
        {
          try
          {
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName) ;
            JtsCloseConFlag = true;
          } // end try
          catch( JtsException JtsExcep )
          {
            //Handling for JtsException
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            if( CImageServer.DebugLog.isDebugEnabled() )
              CImageServer.DebugLog.debug( "AddDocument_MT = JTS Connection(IsJNDI) failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>" );
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep );
            message = "AddDocument_MT : " + JtsExcep.errorMsg;
            throw new JPISException( JtsCode, message );
          } //end catch
        } // end if
        } else
        {
           try
          {
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress );
            JtsCloseConFlag = true;
          } // end try
          catch( JtsException JtsExcep )
          {
            //Handling for JtsException
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            if( CImageServer.DebugLog.isDebugEnabled() )
              CImageServer.DebugLog.debug( "AddDocument_MT = JTS Connection failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>" );
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep );
            message = "AddDocument_MT : " + JtsExcep.errorMsg;
            throw new JPISException( JtsCode, message );
          }  
            
        
        }
       
      } // end if
      else if( JtsCon == null )
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
          JtsCloseConFlag = true;
        } // end try
        catch( JtsException JtsExcep )
        {
          //Handling for JtsException
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          if( CImageServer.DebugLog.isDebugEnabled() )
            CImageServer.DebugLog.debug( "AddDocument_MT = JTS Connection(JTS) failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>" );
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep );
          message = "AddDocument_MT : " + JtsExcep.errorMsg;
          throw new JPISException( JtsCode, message );
        }  
      } //end Else if
        
      else
        JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
      if( CImageServer.DebugLog.isDebugEnabled() )
        CImageServer.DebugLog.debug( "AddDocument_MT = After connecting JTS and before NGOISAddDocument call:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );
      JPDBShort oHomeSite = new JPDBShort();
      JPDBString oVolumeName = new JPDBString();
      JPDBShort oVolBlockSize = new JPDBShort();
      JPDBString oVolBlockPath = new JPDBString();
      JPDBInteger oSQLStat = new JPDBInteger();
      JPDBString oSiteName = new JPDBString();
      JPDBChar oRepType = new JPDBChar();
      JPDBChar oVolEncrFlag = new JPDBChar();
      JPDBString oEncrSecret = new JPDBString();
      JPDBString oSecretWordAlgorithm = new JPDBString();
      JPDBString oEncrServiceClass = new JPDBString();
      char VolEncrFlag;


      // Begin Getting Volume Attribute
      try
      {
		  JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize,oRepType, oVolBlockPath, oSQLStat,
                      oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret,oEncrServiceClass);

        // A non-zero status from the attribute lookup aborts before any file is encrypted or
        // registered.
        if( oSQLStat.value != 0 )  
        {
          CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null );
          message = " AddDocument_MT : " + oSQLStat.errorMsg;
          if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
          throw new JPISException( oSQLStat.value, message );
        } // end if
        VolEncrFlag = oVolEncrFlag.value;
        EncrKey = oEncrSecret.value;
        SecretWordAlgorithm = oSecretWordAlgorithm.value;
        EncrServiceClass = oEncrServiceClass.value;
      } // end try
      // Handling for JtsException
      catch( JtsException Excep )
      {
        JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT", Excep.errorMsg, false, null, Excep );
        message = " AddDocument_MT : " + Excep.errorMsg;
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
      } // end catch
      // End Getting Volume Attribute

      //Do encryption
      int DocSize;
      // Only 'Y' turns on encryption; any other flag value stores the file unchanged.
      if( VolEncrFlag == 'Y' )
      {
        // The encrypted copy keeps the source file's base name but goes in the cache directory.
        // For example, /in/a.tif becomes <cache>/a.tif. Two concurrent adds of files with the same
        // base name write the same path.
        String tmpFile  =   FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator"))+1);
        EFileName       =   CImageServer.CacheDir.getAbsolutePath()+System.getProperty("file.separator")+tmpFile;
        try
        {
          // A non-empty service class name overrides the built-in encryption. The class must
          // implement ISEncryptionService and have a public no-argument constructor. It receives
          // the source file, the target path and UserIndex.
          if(EncrServiceClass!=null & (!"".equals(EncrServiceClass)) )
          {
            try
            {  
               Class customEncryClass         =   Class.forName(EncrServiceClass);
               ISEncryptionService obj        =   (ISEncryptionService)customEncryClass.newInstance();
               obj.encryptDoc(FileName, EFileName, UserIndex);
            }
            catch( ClassNotFoundException cnfe )
            {
              CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe );
              message = "AddDocument_MT : Custom Encrypted Class not found.";
              throw new JPISException( -6001, message );
            }
            catch( IllegalAccessException iae )
            {
              CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae );
              message = "AddDocument_MT : Not able to access Custom Encryption.";
              throw new JPISException( -6001, message );
            }
            catch( IllegalArgumentException iaex )
            {
              CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex );
              message = "AddDocument_MT : Illegal argument in custom encryption method.";
              throw new JPISException( -6001, message );
            }
            catch( Exception e )
            {
              String Message = e.getMessage();
              CPISGeneral.ErrorLog_MT( 4, -7000, "AddDocument_MT",  Message, false, null, e );
              message = "AddDocument_MT : " + Message;
              throw new JPISException( -7000, message );
            }
          }
          else
            CPISSecureTxn.EncryptDoc_MT( FileName, SecretWordAlgorithm, EncrKey, EFileName );

        }
        catch( JPISException ISExcep )
        {
          if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
          throw ISExcep;
        }  

        //Begin Getting encrypted file size
        try
        {
          hFile = new File( EFileName );
          boolean fileFlag = hFile.isFile();
          if( fileFlag == false )
          {
            CPISGeneral.ErrorLog_MT( 4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null );
            message = "AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.";
            throw new JPISException( -6004, message );
          }
          // DocSize comes from the encrypted file, because that is what gets stored. The file must
          // exist and be non-empty after encryption.
          DocSize = (int)hFile.length();
          if( DocSize == 0 )
          {
            CPISGeneral.ErrorLog_MT( 4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." + EFileName, false, null );
            message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName ; 
            throw new JPISException( -7000, message );
          }
        }
        catch( NullPointerException Excep )
        {
          CPISGeneral.ErrorLog_MT( 3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep );
          message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
          throw new JPISException( -6001, message );
        }
        catch( SecurityException Excep )
        {
          String Message = Excep.getMessage();
          CPISGeneral.ErrorLog_MT( 4, -7000, "AddDocument_MT",  Message, false, null, Excep );
          message = "AddDocument_MT : " + Message;
          throw new JPISException( -7000, message );
        }
        //End Getting encrypted file size
      }
      else
        DocSize = OrgDocSize;

      JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
      JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
      // Fresh holders are created so that values left by the attribute lookup cannot be mistaken
      // for output of the add call.
      oSQLStat = new JPDBInteger();
      JPDBInteger oDocIndex = new JPDBInteger();
      JPDBInteger oVolBlockId = new JPDBInteger();
      oVolBlockPath = new JPDBString();
      JPDBInteger oDocOffset = new JPDBInteger();
      oVolumeName = new JPDBString();
      oVolBlockSize = new JPDBShort();
      JPDBChar oReplicateType = new JPDBChar();
      oHomeSite = new JPDBShort();
      JPDBString oHomeAdd = new JPDBString();
      JPDBShort oHomePort = new JPDBShort();
      JPDBShort oSMSType = new JPDBShort();
      JPDBString oFileType = new JPDBString();
      
      // The extension is taken after the last dot anywhere in the path, not just in the file name.
      // "c:\x.d\file" yields "d\file", and a name with no dot yields "".
      int fileExtPos  =  FileName.lastIndexOf("."); 
      if(fileExtPos>-1)  
        FileExt       =  FileName.substring(fileExtPos+1).trim();
        

      time3 = System.currentTimeMillis();
      try
      {
        JtsIsrvr.NGOISAddDocument( cabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, oSMSType, OrgDocSize, VolEncrFlag, FileExt, oFileType);

        // Status 60040 is not treated as a failure here; it sends the add into the block-creation
        // loop below.
        if( (oSQLStat.value != 0) && (oSQLStat.value != 60040) ) 
        {
          CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null );
          if( CImageServer.DebugLog.isDebugEnabled() )
            CImageServer.DebugLog.debug( "AddDocument_MT = NGOISAddDocument failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+oSQLStat.value+"</SQLStat>" );
          if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
          message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
          throw new JPISException( oSQLStat.value, message );
        } // end if
      } // end try
      // Handling for JtsException
      catch( JtsException Excep )
      {
        JtsCode = Excep.getErrorCode();
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = NGOISAddDocument failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+oSQLStat.value+"</JtsCode>" );
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep );
        message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
      } // end catch
      time4 = System.currentTimeMillis();
      if( CImageServer.DebugLog.isDebugEnabled() )
        CImageServer.DebugLog.debug( "AddDocument_MT = After NGOISAddDocument:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <DocOffset>"+oDocOffset.value+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>" );

      // Without block creation, the document goes into the block the server returned.
      lVolBlockId = oVolBlockId.value;
      String Version  =  "4.0";

      // The volume has no free block yet: create one and retry the addition until it succeeds
      if( oSQLStat.value == 60040 )
      {
        if(CImageServer.DebugLog.isDebugEnabled())
         CImageServer.DebugLog.debug("AddDocument_MT = In CreateVolBlock:"+"\r\n\t<VolumeId>" + VolumeId + 
         "</VolumeId> <FileName>" + FileName + "</FileName>");
        // Each pass creates the intermediate block that the previous call named in oVolBlockId,
        // then retries the add against it. The loop ends when the add returns 0. Any other status
        // or a JtsException leaves the method.
        do
        {        
          oBlockRecInfo.m_sHomeSite = oHomeSite.value;
          oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
          oBlockRecInfo.m_strVolumeName = oVolumeName.value;
          oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
          oBlockRecInfo.m_cReplicateType = oReplicateType.value;
          oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;


          boolean BError = false;
          short port = 0;
          String tempstr1="";
          String tempstr2="";
          try
          {
              // An SMS address and port configured for the home site and cabinet take precedence
              // over the home address and port returned by the server.
              tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
              tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);

              try
              {
                port=Short.parseShort(tempstr2);
              }
              catch ( NumberFormatException e)
              {
                BError = true;
              }

                             
              if(CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
              // The configured endpoint is used only when both values are non-empty and the port
              // parses as a short. For example, "70000" fails parsing and falls back to the
              // server-supplied address.
              if( !(tempstr1.equalsIgnoreCase("")) && !(tempstr2.equalsIgnoreCase("")) && (BError !=true))
              {
                CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port + ":");
                CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, tempstr1 , port, oVolBlockId.value, Version);
              }
              else
              {
              // The fallback form also passes the cabinet, SMS type and connection, so the call
              // can work out the endpoint from the server.
              CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version,cabinetName,oSMSType.value,JtsIsrvr);
              }
              if( CImageServer.DebugLog.isDebugEnabled() )
                  CImageServer.DebugLog.debug( "AddDocument_MT = After ISCreateIntermediateVolBlock_MT:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>" );

          } // end try
          catch( JPISException ISExcep )
          {
            if( CImageServer.DebugLog.isDebugEnabled() )
                  CImageServer.DebugLog.debug( "AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>" );
              if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
              throw ISExcep;
            }// end catch

          // The id of the block just created is saved before its holder is replaced. The next call
          // passes that block in and receives a possibly different one back in the new holder.
          lVolBlockId = oVolBlockId.value;
          oVolBlockId = new JPDBInteger();

          try
          {
           JtsIsrvr.NGOISAddDocWithVolBlockCreation( cabinetName, VolumeId, DocSize, UserIndex, lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oSQLStat, OrgDocSize, VolEncrFlag, FileExt, oFileType  );

            if( (oSQLStat.value != 0) && (oSQLStat.value != 60040) )
            {
              CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null );
              if( CImageServer.DebugLog.isDebugEnabled() )
                CImageServer.DebugLog.debug( "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+oSQLStat.value+"</SQLStat>" );
              if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
              message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oSQLStat.errorMsg;
              throw new JPISException( oSQLStat.value, message );
            }
            
          }
          catch( JtsException Excep )
          {
                 
            JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep );
            if( CImageServer.DebugLog.isDebugEnabled() )
              CImageServer.DebugLog.debug( "AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>" );

            // If registration against the new block throws, that block is deleted before the error
            // is rethrown, so it is not left behind. The (short)-1 arguments are passed as given.
            try
            {
                 
              if( !(tempstr1.equalsIgnoreCase("")) && !(tempstr2.equalsIgnoreCase("")) && (BError !=true))
              {
                CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port + ":");
                CPISIOInterface.ISDeleteVolBlock_MT( VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1 , port, (short)-1, (short)-1,Version );
              }
              else
              {
              CPISIOInterface.ISDeleteVolBlock_MT( VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, (short)-1, (short)-1,Version );
              }
            }
            catch( JPISException ISExcep )
            {
              // A failed cleanup delete is only logged; the caller still gets the registration
              // error.
              CPISGeneral.ErrorLog_MT( 1, ISExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + ISExcep.m_strMsg, false, null, ISExcep );
            }
            message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + Excep.errorMsg;
            if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
            throw new JPISException( JtsCode, message );
          }//end catch
          if(CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug("AddDocument_MT = After NGOISAddDocWithVolBlockCreation :"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");          

        }
        while(oSQLStat.value == 60040);

      }//End if
      // The document is already registered at this point. Any failure in writing its bytes below
      // must undo that registration.
      oDocRecInfo.m_nDocIndex = oDocIndex.value;
      oDocRecInfo.m_nDocSize = DocSize;

      try
      {
        boolean BError = false;
        short  port = 0;

        String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
        String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);

              try{
               port=Short.parseShort(tempstr2);
              }
              catch ( NumberFormatException e)
              {
                BError = true;
              }

        if(CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug("AddDocument_MT = Before ISAddDoc_MT:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
        time5 = System.currentTimeMillis();
        // Encrypted volumes store the cache copy EFileName; other volumes store the original file.
        if (VolEncrFlag == 'Y')
        {
          if( !(tempstr1.equalsIgnoreCase("")) && !(tempstr2.equalsIgnoreCase("")) && (BError !=true))
          {
            CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port + ":");
            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,lVolBlockId,oVolBlockPath.value, oDocRecInfo, oDocDBData, EFileName, oDocOffset.value, tempstr1 , port, Version);
          }
          else
          {
          CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,lVolBlockId,oVolBlockPath.value, oDocRecInfo, oDocDBData, EFileName, oDocOffset.value, oHomeAdd.value,oHomePort.value, Version,cabinetName,oSMSType.value,JtsIsrvr, oDocIndex.value, FileExt, oFileType.value);
          }
        }
        else
        {
          if( !(tempstr1.equalsIgnoreCase("")) && !(tempstr2.equalsIgnoreCase("")) && (BError !=true))
          {
            CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port + ":");
            CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,lVolBlockId,oVolBlockPath.value, oDocRecInfo, oDocDBData, FileName, oDocOffset.value, tempstr1 , port, Version);

          }
          else
          {
          CPISIOInterface.ISAddDoc_MT(VolumeId, oHomeSite.value,lVolBlockId,oVolBlockPath.value, oDocRecInfo, oDocDBData,FileName, oDocOffset.value, oHomeAdd.value,oHomePort.value, Version,cabinetName,oSMSType.value,JtsIsrvr, oDocIndex.value, FileExt, oFileType.value);
          }
        }

        time6 = System.currentTimeMillis();
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = After ISAddDoc_MT:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );

      } // end try
      catch( JPISException ISExcep )
      {
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>" );
        //Error Occurred - Delete the Document from Database
        try
        {
          // The database entry made by the add call is removed so that no index points at a
          // document with no bytes. A failed delete is only logged, and the write error is what
          // propagates.
          JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value, oSQLStat);
          if( oSQLStat.value != 0 )
            CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null );
        } // end try
        catch( JtsException Excep )
        {
          JtsCode = Excep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep );
        } // end catch
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();

        throw ISExcep;
      }// end catch
      NewIsIndex.m_sVolumeId = VolumeId;
      NewIsIndex.m_nDocIndex = oDocIndex.value;

      // Replicate type 'L' ends here with no replica sites contacted.
      if( oReplicateType.value == 'L' )
      {
        endtime = System.currentTimeMillis();
        if(CImageServer.ISPACKTIMELOG)
        {
          // Tab-separated columns in milliseconds: checks, connect and attributes (including
          // encryption), add call, block creation, byte write, and the remainder, followed by the
          // total.
          String TimeMessage= "Time taken by file: "+FileName+" in AddDocument_MT"+"\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+(endtime-time6)+"\tTotal Time : "+(endtime-time1);
          CPISGeneral.ErrorLog_MT( 0, 0, "AddDocument_MT", TimeMessage, false, null );
        }
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':" + "\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value+"</DocIndex> <FileName>"+FileName+"</FileName>" );
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
        return;
      } // end if

      try
      {
        JtsIsrvr.NGOISGetSitesForAllVolumes( cabinetName, vVolReplicas, oSQLStat );
        if( oSQLStat.value != 0 )
        {
          if( CImageServer.DebugLog.isDebugEnabled() ) 
            CImageServer.DebugLog.debug( "AddDocument_MT = NGOISGetSitesForAllVolumes failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+oSQLStat.value+"</ErrorCode>" );
          CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null );
          if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
          throw new JPISException( oSQLStat.value, oSQLStat.errorMsg );
        }
      } // end try
      // Error Handling for JtsException
      catch( JtsException Excep )
      {
        JtsCode = Excep.getErrorCode();
        if( CImageServer.DebugLog.isDebugEnabled() ) 
          CImageServer.DebugLog.debug( "AddDocument_MT = NGOISGetSitesForAllVolumes failed:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+JtsCode+"</JtsCode>" );
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep );
        message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
      } // end catch       

      if( CImageServer.DebugLog.isDebugEnabled() )
        CImageServer.DebugLog.debug( "AddDocument_MT = After NGOISGetSitesForAllVolumes:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );

      // Builds a map from volume id to its site list. It is keyed by Short, so the lookup must box
      // VolumeId the same way.
      CPISGeneral.PrepareSitesForVolume( vVolReplicas, VolumeSitesLocal );
      vSiteList = (Vector)VolumeSitesLocal.get( new Short( VolumeId ) );
      // Replication runs only when the volume has at least one site. Otherwise control falls
      // through to close the connection and return normally.
      if( (vSiteList != null) && ((vSize = vSiteList.size()) != 0) )
      {
        JPDBISSite[] oSiteList = new JPDBISSite[vSize];
        if( vSiteList != null )
        {
          vSize = vSiteList.size();
          oSiteList = new JPDBISSite[vSize];
          vSiteList.copyInto( oSiteList );
        } // end if
        // Every site starts with a false document status.
        JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
        for( int i = 0;i < vSize;i++ )
        {
          oRepStatList[i] = new JPISDocRepStat();
          oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
          oRepStatList[i].m_bDocStatus = false;
        } // end for
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = Before CPISReplication:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );
        // Constructed once with the document details before the per-site threads start. The object
        // itself is not kept here.
        new CPISReplication( JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1 );
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = After CPISReplication:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );

        // One flag is shared by all site threads, so a failure at any site marks the whole
        // addition as failed.
        JPISBoolean Error1 = new JPISBoolean( false );
        for( int i1 = 0; i1 < vSize; i1++ )
        {
          CPISReplication replicas = new CPISReplication( JtsIsrvr, oRepStatList[i1].m_sSiteId, oSiteList[i1].m_strPath, oSiteList[i1].m_nPortId, Error1 );
          replicas.start(); 
        }//end for
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = After CPISReplication loop:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );

        // Wait until all replication threads have finished
        while( true )
        {
          // Polls once a second until no thread in the shared static replicationGroup is active.
          // Threads started by other concurrent adds are counted too, so this can wait for them as
          // well.
          if( CPISReplication.replicationGroup.activeCount() == 0 )
            break;
          try
          {
            Thread.sleep( 1000 );
          } // end try
          // Error Handling for Exception class.
          catch( Exception e )
          {
            CImageServer.JerrLog.error( "",e );
          } // end catch
        } // end while
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
        // The replication outcome is checked only after all threads have finished and the
        // connection is closed.
        if( Error1.getValue() )
        {
          JPISException excp = new JPISException(-6025, "Error in document addition");
          CPISGeneral.ErrorLog_MT(3,-6025, "AddDocument_MT", "Error in document addition", false, null );
          if( CImageServer.DebugLog.isDebugEnabled() )
            CImageServer.DebugLog.debug( "AddDocument_MT =Error in document addition:" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <Error>"+Error1.getValue()+"</Error>" );
          if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
          throw excp;
        } // end if
        if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
        if( CImageServer.DebugLog.isDebugEnabled() )
          CImageServer.DebugLog.debug( "AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':" + "\r\n\t<VolumeId>" + VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>" );
        return;
      } // end if
      if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
    } // end try
    // Error handling for Exception class.
    catch( Exception e )
    {
      // Any other exception or Error is reported as code -1000, with the original message
      // appended.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( JtsCode, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e );
      message = "AddDocument_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
      throw new JPISException( JtsCode, message );
    } // end catch
    // Error handling for Error class.
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( JtsCode, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er );
      message = "AddDocument_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag ) JtsIsrvr.NGOCloseConnection();
      throw new JPISException( JtsCode, message );
    } // end catch
    finally
    {
      // Remove the temporary encrypted copy
      if( EFileName != null ) 
      {
        hFile = new File( EFileName );
        if( hFile.exists() )
          hFile.delete();
      }
    }
  }

  /**
   * Retry wrapper for the document add. Only error -10156 is retried, for up to NO_OF_RETRYS
   * attempts in all. With 5 attempts, failures on attempts 1 to 4 retry and a fifth failure is
   * thrown. Any other error is logged and thrown at once.
   */
  public static void AddDocument_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId,
                                      String FileName, JPDBRecoverDocData oDocDBData, String UserIndex,            
                                      JPISIsIndex NewIsIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath,
                                      JPDBInteger oDocOffset, JPDBString oVolumeName, JPDBShort oVolBlockSize,
                                      JPDBChar oReplicateType, JPDBShort oHomeSite, JPDBString oHomeAdd,
                                      JPDBShort oHomePort) throws JPISException
  {
        int count=0;  
        while(count < NO_OF_RETRYS)
        {
            try
            {  
                AddDocument1_MT(JtsCon, JtsAddress ,PortId ,cabinetName, VolumeId ,FileName, oDocDBData, UserIndex, 
                                NewIsIndex, oVolBlockId, oVolBlockPath , oDocOffset, oVolumeName, oVolBlockSize,
                                oReplicateType, oHomeSite, oHomeAdd, oHomePort) ;


                break;
            }
            catch(JPISException Excep)
            {
                // Error -10156 is retried until the last attempt
                if(Excep.m_nError == -10156 && count < (NO_OF_RETRYS -1) )
                {
                    if(CImageServer.DebugLog.isDebugEnabled())
                        CImageServer.DebugLog.debug("AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");

                    count++;     
                    continue;
                }
                else
                {
                	CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocument_MT",Excep.m_strMsg,false,null,Excep);
                    if(CImageServer.DebugLog.isDebugEnabled())
                        CImageServer.DebugLog.debug("AddDocument_MT = Exception in AddDocument1_MT:"+"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
                    // The exception is rethrown unchanged, so the caller sees the original code
                    // and message.
                    throw Excep;
                }
            }//end catch
        }//while
        return;
  }



	/**
	 * Adds a document to a volume. Uses the given Jts Server connection, or opens
	 * its own one when no connection is passed.
	 */
	public static void AddDocument1_MT(JtsConnection JtsCon, String JtsAddress, short PortId,String CabinetName, short VolumeId, String FileName, JPDBRecoverDocData  oDocDBData, String UserIndex, JPISIsIndex NewIsIndex, JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBString oVolumeName, JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite, JPDBString oHomeAdd,JPDBShort oHomePort) throws JPISException
	{
		// The caller passes output holders. NewIsIndex gets the new volume id and document index.
		// oVolBlockId, oDocOffset, oReplicateType, oHomeAdd and oHomePort are filled by the server
		// calls below.
		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled()) {
			StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After entering AddDocument_MT:\r\n");
			strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
			CImageServer.DebugLog.debug(strtDbgTmp);
		}

		int 		vSize 			= 0;
		int 		lVolBlockId 	= -1;
		boolean 	fileFlag 		= false;
		Vector 		vSiteList 		= new Vector();
		Vector 		vVolReplicas	= new Vector();
		JtsImgSrvr 	JtsIsrvr 		= null;
		// This is true only when the connection was opened here. Every exit path closes the
		// connection only when it is set, so a connection passed in by the caller stays open for
		// the caller to close.
		boolean		JtsCloseConFlag = false;
		JPDBInteger	oSQLStat	 	= null;
		JPDBString	oSiteName	 	= null;
		JPDBChar	oRepType	 	= null;
		String 	 message			= null;
		String	Message = null;
		Hashtable VolumeSitesLocal = new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		File hFile = null;
		String tmpFile = null;
		String EncrServiceClass = null;

		String FileExt = "";

		try {

			// Validate the parameters passed
			// 1. If the connection handle passed is NULL then connection is not present 
			if (JtsCon == null && JtsAddress == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
			}
			// 2. Validate the PortId
			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
				message = "AddDocument_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException(-6001, message);
			}
			// 3. Validate the cabinet name
			if (CabinetName == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
				message = "AddDocument_MT : Invalid Cabinet Name : "+ CabinetName + " specified.";
				throw new JPISException(-6001, message);
			}
			else {
				// The cabinet name is stored through a static setter before the remaining checks
				// run. A call that fails later still leaves this name set.
				JPISCabinetName.setCabinetName(CabinetName);
			}

			// 4. Validate the Volume Id
			if (VolumeId <= 0){

				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
				message = "AddDocument_MT : Invalid Volume ID : " + VolumeId + " specified.";
				throw new JPISException(-6001, message);
			}
			// 5. Validate User Index
			if (UserIndex == null){
				// A null user index becomes the empty string, so the server calls and the custom
				// encryptor never receive null.
				UserIndex = new String("");
			}
			// 6. Validate File Name
			if (FileName == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
				message = "AddDocument_MT : Invalid File Name : " + FileName + " specified.";
				throw new JPISException(-6001, message);
			}
			// 7. Validate New IS Index Output Parameter
			if (NewIsIndex == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
				throw new JPISException(-6001, message);
			}

			// 8. Validate Vol Block Id Output Parameter
			if (oVolBlockId == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockId:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oVolBlockId : " + oVolBlockId + " specified.";
				throw new JPISException(-6001, message);
			}
			// 9. Validate Vol Block Path Output Parameter
			if (oVolBlockPath == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockPath:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oVolBlockPath : " + oVolBlockPath + " specified.";
				throw new JPISException(-6001, message);
			}
			// 10. Validate Document Offset Output Parameter
			if (oDocOffset == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oDocOffset:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oDocOffset : " + oDocOffset + " specified.";
				throw new JPISException(-6001, message);
			}
			// 11. Validate Volume Name Output Parameter
			if (oVolumeName == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolumeName:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oVolumeName : " + oVolumeName + " specified.";
				throw new JPISException(-6001, message);
			}
			// 12. Validate Volume Block Size Output Parameter
			if (oVolBlockSize == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockSize:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oVolBlockSize : " + oVolBlockSize + " specified.";
				throw new JPISException(-6001, message);
			}
			// 13. Validate ReplicateType Output Parameter
			if (oReplicateType == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oReplicateType:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oReplicateType : " + oReplicateType + " specified.";
				throw new JPISException(-6001, message);
			}
			// 14. Validate HomeSite Id Output Parameter
			if (oHomeSite == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomeSite:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oHomeSite : " + oHomeSite + " specified.";
				throw new JPISException(-6001, message);
			}
			// 15. Validate HomeSite Address Output Parameter
			if (oHomeAdd == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomeAdd:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oHomeAdd : " + oHomeAdd + " specified.";
				throw new JPISException(-6001, message);
			}
			// 16. Validate HomeSite Port Id Output Parameter
			if (oHomePort == null){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomePort:NULL specified.", false, null);
				message = "AddDocument_MT : Invalid Output Parameter For oHomePort : " + oHomePort + " specified.";
				throw new JPISException(-6001, message);
			}

			////////////////////////////////////////////////////////////////////////////////////////
			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer beforeDbgTmp = new StringBuffer("AddDocument_MT = Before opening document file:\r\n");
				beforeDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(beforeDbgTmp);
			}
			int OrgDocSize = 0;
			int DocSize = 0;
			try
			{
				// Open the specified file
				File hFile1 = new File(FileName);
				// Get the Length of the specified file to be added

				fileFlag = hFile1.isFile();
				// Directories and missing paths are both rejected with -6004 before any server
				// work is done.
				if(!fileFlag) {
					CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);
					message = "AddDocument_MT : Specified File : " + FileName + " not found.";
					throw new JPISException(-6004, message);
				}

				// This is the plain size of the source file. It is sent to the server as the
				// original size even when an encrypted copy is what gets stored.
				OrgDocSize = (int) hFile1.length();
				// Empty files are refused with -7000, so every stored document has at least one
				// byte.
				if(OrgDocSize == 0) {
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
					message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
					throw new JPISException(-7000, message);
				}
			}
			catch (NullPointerException Excep)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
				message = "AddDocument_MT : FileName cannot be NULL.";
				throw new JPISException(-6001, message);
			}
			catch (SecurityException Excep)
			{
				Message = Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
				message = "AddDocument_MT : " + Message;
				throw new JPISException(-7000, message);
			}


			/////////////////
			time2 = System.currentTimeMillis();	

			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer beforeDbgTmp = new StringBuffer("AddDocument_MT = Before connecting JTS:\r\n");
				beforeDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(beforeDbgTmp);
			}

			// JNDI settings take precedence. When they are on, a new connection is opened here
			// even if the caller passed JtsCon.
			if (CImageServer.IsJNDI) {				
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					int JtsCode = 0;
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.DebugLog.isDebugEnabled()) {
						StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n");
						strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
						strtDbgTmp.append("<JtsCode>").append(JtsCode).append("</JtsCode>");
						CImageServer.DebugLog.debug(strtDbgTmp);
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}
			}

			else if (JtsCon == null) {

				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					int JtsCode = 0;
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if (CImageServer.DebugLog.isDebugEnabled()) {
						StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = JTS Connection failed:\r\n");
						strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
						strtDbgTmp.append("<JtsCode>").append(JtsCode).append("</JtsCode>");
						CImageServer.DebugLog.debug(strtDbgTmp);
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,	"AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
					message = "AddDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);				
				}
			}
			else {
				// The caller's connection is wrapped, not opened, so JtsCloseConFlag stays false
				// and it is never closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			/////////////////
			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer beforeDbgTmp = new StringBuffer("AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n");
				beforeDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(beforeDbgTmp);
			}

			//	DB Call to get the volume block parameters 

			oHomeSite = new JPDBShort();
			oVolumeName = new JPDBString();
			oVolBlockSize = new JPDBShort();
			oVolBlockPath = new JPDBString();

			oSQLStat = new JPDBInteger();
			oSiteName = new JPDBString();
			oRepType = new JPDBChar();
			JPDBChar oVolEncrFlag = new JPDBChar();
			JPDBString oEncrSecret = new JPDBString();
			JPDBString oSecretWordAlgorithm = new JPDBString();
			JPDBString oEncrServiceClass = new JPDBString();
			// This is assigned only inside the try below. Every catch path throws, so it is always
			// set when used afterwards.
			char VolEncrFlag;


			try {

				// One call returns the volume's home site, block size, block path and encryption
				// settings. The encryption flag decides which file is measured and written.
				JtsIsrvr.NGOISGetVolumeAttributes(CabinetName, VolumeId,oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType,	oVolBlockPath, oSQLStat, oVolEncrFlag,
						oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass);	

				if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
					message = " AddDocument_MT : " + oSQLStat.errorMsg;
					// Each failure path closes a connection opened here before throwing, so no
					// connection opened by this method is left open.
					if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
					throw new JPISException (oSQLStat.value, message);
				}
				VolEncrFlag 			= oVolEncrFlag.value;
				EncrKey					= oEncrSecret.value;
				SecretWordAlgorithm 	= oSecretWordAlgorithm.value;
				EncrServiceClass		= oEncrServiceClass.value;

			}
			catch(JtsException Excep) {
				int JtsCode = 0;
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", Excep.errorMsg, false, null, Excep);
				message = " AddDocument_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				throw new JPISException (JtsCode, message);
			}

			/** Check whether the volume is encrypted **/
			if(VolEncrFlag == 'Y') {
				EncrDocument:
				{
					// This keeps only the part after the last separator. For "/data/in/a.tif" it
					// gives "a.tif", and the copy goes to CacheDir/a.tif. With no separator,
					// lastIndexOf returns -1 and the whole name is kept. Two calls with the same
					// base name therefore use the same cache path.
					tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator"))+1);
					EFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + tmpFile;
					try{
						// A non-empty service class name selects a custom encryptor, loaded by
						// reflection and given the user index. Otherwise the built-in routine uses
						// the volume's algorithm and key.
						if(EncrServiceClass != null && !("".equals(EncrServiceClass))) {
							try {
								Class customEncryClass = Class.forName(EncrServiceClass);
								// The class must have a public no-argument constructor and
								// implement ISEncryptionService. Otherwise the generic handler
								// below reports -7000.
								ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance();
								obj.encryptDoc(FileName, EFileName, UserIndex);
							} catch (ClassNotFoundException cnfe) {
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe);
								message = "AddDocument_MT : Custom Encrypted Class not found.";
								throw new JPISException(-6001, message);
							} catch (IllegalAccessException iae) {
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae);
								message = "AddDocument_MT : Not able to access Custom Encryption.";
								throw new JPISException(-6001, message);
							} catch(IllegalArgumentException iaex) {
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex);
								message = "AddDocument_MT : Illegal argument in custom encryption method.";
								throw new JPISException(-6001, message);
							} catch (Exception e) {
								Message = e.getMessage();
								CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, e);
								message = "AddDocument_MT : " + Message;
								throw new JPISException(-7000, message);
							}
						} else {
							CPISSecureTxn.EncryptDoc_MT(FileName, SecretWordAlgorithm, EncrKey, EFileName);
						}
					} catch (JPISException ISExcep){
						if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}

					try {
						hFile = new File(EFileName);
						fileFlag = hFile.isFile();
						if(!fileFlag) {
							CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);
							message = "AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.";
							throw new JPISException(-6004, message);
						}

						// DocSize is the stored size and can differ from OrgDocSize. Both are sent
						// to the server.
						DocSize = (int) hFile.length();
						if(DocSize == 0) {
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
							message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
							throw new JPISException(-7000, message);
						}
					}
					catch (NullPointerException Excep)
					{
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
						message = "AddDocument_MT : Encrypted FileName cannot be NULL.";
						throw new JPISException(-6001, message);
					}
					catch (SecurityException Excep)
					{
						Message = Excep.getMessage();
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
						message = "AddDocument_MT : " + Message;
						throw new JPISException(-7000, message);
					}
				}//:EncrDocument

			} else {
				// For an unencrypted volume the stored size equals the source size.
				DocSize = OrgDocSize;
			}
			////////////////////////////////////////////////////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////////////////////////
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();

			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();


			oSQLStat = new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBShort oSMSType = new JPDBShort();
			JPDBString oFileType = new JPDBString();
			/** Getting the file extension */
			int fileExtPos = FileName.lastIndexOf(".");
			if (fileExtPos > -1) {
				FileExt = FileName.substring(fileExtPos+1).trim();
			}

			time3 = System.currentTimeMillis();
			try
			{
				// The server reserves space and returns the block id, path and offset where the
				// bytes must be written. It also returns the home site address used for the write.
				JtsIsrvr.NGOISAddDocument(CabinetName, VolumeId, DocSize, UserIndex, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd,oHomePort, oSQLStat, oSMSType, OrgDocSize, VolEncrFlag, FileExt, oFileType);
				// 60040: the current volume block is full and a new one has to be created
				if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
					if (CImageServer.DebugLog.isDebugEnabled()) {
						StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = NGOISAddDocument failed:\r\n");
						strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
						strtDbgTmp.append("<SQLStat>").append(oSQLStat.value).append("</SQLStat>");
						CImageServer.DebugLog.debug(strtDbgTmp);
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
					if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
					message = "AddDocument_MT/NGOISAddDocument : " + oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException Excep) {
				int JtsCode = 0;
				JtsCode = Excep.getErrorCode();

				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = NGOISAddDocument failed:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
					strtDbgTmp.append("<JtsCode>").append(JtsCode).append("</JtsCode>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
				message = "AddDocument_MT/NGOISAddDocument : " + Excep.errorMsg;
				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				throw new JPISException (JtsCode, message);
			}
			/////// returned from NGOISAddDocument

			time4 = System.currentTimeMillis();	

			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After NGOISAddDocument:\r\n");
				strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
				strtDbgTmp.append("<DocOffset>").append(oDocOffset.value).append("</DocOffset> ");
				strtDbgTmp.append("<DocIndex>").append(oDocIndex.value).append("</DocIndex> ");
				strtDbgTmp.append("<VolBlockId>").append(oVolBlockId.value).append("</VolBlockId>");
				CImageServer.DebugLog.debug(strtDbgTmp);
			}

			// lVolBlockId always holds the block the document is finally written to. The block
			// creation loop below updates it.
			lVolBlockId = oVolBlockId.value;
			String Version="4.0";

			if (oSQLStat.value == 60040) {
				/* Capture oblockrecinfo information to create vol block */

				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = In CreateVolBlock:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}

				// The block is created on storage first and the server is then asked to place the
				// document in it. If the server again reports a full block, the loop creates
				// another one.
				do {
					// The default volume path and the block path both take the value last returned
					// by the server.
					oBlockRecInfo.m_sHomeSite		= oHomeSite.value;
					oBlockRecInfo.m_strDefVolumePath	= oVolBlockPath.value;
					oBlockRecInfo.m_strVolumeName		= oVolumeName.value;
					oBlockRecInfo.m_sVolBlockSize		= oVolBlockSize.value;
					oBlockRecInfo.m_cReplicateType		= oReplicateType.value;
					oBlockRecInfo.m_strVolBlockPath		= oVolBlockPath.value;

					boolean BError = false;
					short port = 0;
					String tempstr1 = "";
					String tempstr2 = "";

					try {

						// An SMS address and port read from the ini file for the home site
						// override the home address and port from the server. Both strings must be
						// non-empty and the port must parse.
						tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, CabinetName);
						tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, CabinetName);
						try {
							// Short.parseShort accepts only up to 32767. A larger or non-numeric
							// port sets BError and falls back to the server's address.
							port = Short.parseShort(tempstr2);
						} catch (NumberFormatException e) {
							BError = true;
						}

						if (CImageServer.DebugLog.isDebugEnabled()) {
							StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n");
							strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
							CImageServer.DebugLog.debug(strtDbgTmp);
						}
						if ((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("") ) && !BError) {
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, tempstr1, port, oVolBlockId.value, Version);
						} else {
							// The fallback form also passes the cabinet, the SMS type and the
							// connection so the server address can be used.
							CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId, oHomeSite.value, oBlockRecInfo, oHomeAdd.value, oHomePort.value, oVolBlockId.value, Version, CabinetName, oSMSType.value, JtsIsrvr);
						}

						if (CImageServer.DebugLog.isDebugEnabled()) {
							StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n");
							strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
							strtDbgTmp.append("<VolBlockId>").append(oVolBlockId.value).append("</VolBlockId>");
							CImageServer.DebugLog.debug(strtDbgTmp);
						}
					}
					catch (JPISException ISExcep) {

						if (CImageServer.DebugLog.isDebugEnabled()) {
							StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n");
							strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
							strtDbgTmp.append("<ErrorCode>").append(ISExcep.m_nError).append("</ErrorCode>");
							CImageServer.DebugLog.debug(strtDbgTmp);
						}
						if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}

					// The id of the block just created is kept before a fresh holder is used. The
					// next server call takes the old id as input and reports the new one
					// separately.
					lVolBlockId = oVolBlockId.value;
					oVolBlockId = new JPDBInteger();

					try {

						JtsIsrvr.NGOISAddDocWithVolBlockCreation(CabinetName, VolumeId , DocSize, UserIndex, lVolBlockId,
								oDocIndex,oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName, oVolBlockSize,
								oReplicateType, oHomeSite, oHomeAdd,oHomePort, oSQLStat, OrgDocSize, VolEncrFlag, FileExt, oFileType);

						if (oSQLStat.value != 0 && oSQLStat.value != 60040) {
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg,false, null);
							if (CImageServer.DebugLog.isDebugEnabled()) {
								StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n");
								strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
								strtDbgTmp.append("<SQLStat>").append(oSQLStat.value).append("</SQLStat>");
								CImageServer.DebugLog.debug(strtDbgTmp);
							}
							if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
							message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+ oSQLStat.errorMsg;
							throw new JPISException (oSQLStat.value, message);
						}
					}
					catch(JtsException Excep) {
						int JtsCode = 0;
						JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode,
								"AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
						if (CImageServer.DebugLog.isDebugEnabled()) {
							StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n");
							strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
							strtDbgTmp.append("<JtsCode>").append(JtsCode).append("</JtsCode>");
							CImageServer.DebugLog.debug(strtDbgTmp);
						}


						// If the server call fails, the block just created is removed using the
						// same address choice as its creation. A failed removal is only logged,
						// and the original server error is still thrown.
						try {

							if ((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("") ) && !BError) {
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
								// -1 is passed for both timeout arguments of the delete.
								short TimeOutPeriod = -1;
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, tempstr1, port,TimeOutPeriod,TimeOutPeriod,Version);
							} else {
								short TimeOutPeriod = -1;
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId, oHomeSite.value, lVolBlockId, oVolBlockPath.value, oHomeAdd.value, oHomePort.value, TimeOutPeriod,TimeOutPeriod,Version);
							}
						}
						catch (JPISException ISExcep) {
							CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError,
									"AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for " +
									"VolBlockId = " + lVolBlockId + " " + ISExcep.m_strMsg, false, null, ISExcep);
						}

						message = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+ Excep.errorMsg;
						if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
						throw new JPISException (JtsCode, message);
					}

					if (CImageServer.DebugLog.isDebugEnabled()) {
						StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n");
						strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
						CImageServer.DebugLog.debug(strtDbgTmp);
					}
				} while(oSQLStat.value == 60040);
			}


			// This record describes the document for the volume write: its index and the size
			// actually stored.
			oDocRecInfo.m_nDocIndex	 = oDocIndex.value;
			oDocRecInfo.m_nDocSize	 = DocSize;


			// Write the document into the volume block

			try {

				/* Capture additional params for rawiris */
				boolean BError = false;
				short port = 0;
				// The ini lookup is repeated here because the home site may have changed during
				// block creation.
				String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, CabinetName);
				String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, CabinetName);
				try {
					port = Short.parseShort(tempstr2);
				} catch (NumberFormatException e) {
					BError = true;
				}


				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = Before ISAddDoc_MT:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}
				time5 = System.currentTimeMillis();	

				/* If Volume is encrypted better call rawiris add with encrypted doc */
				if(VolEncrFlag=='Y'){
					if ((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("") ) && !BError) {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
						CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,tempstr1, port,Version);
					} else {

						CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value, oHomeAdd.value,oHomePort.value,Version,CabinetName,oSMSType.value, JtsIsrvr,oDocIndex.value,FileExt,oFileType.value);
					}
				}
				else {
					if ((!tempstr1.equalsIgnoreCase("")) && (!tempstr2.equalsIgnoreCase("") ) && !BError) {
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
						CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,tempstr1, port,Version);
					} else {

						CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value, oHomeAdd.value,oHomePort.value,Version,CabinetName,oSMSType.value, JtsIsrvr,oDocIndex.value,FileExt,oFileType.value);
					}
				}

				time6 = System.currentTimeMillis();	
				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After ISAddDoc_MT:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}
			}
			catch (JPISException ISExcep)
			{
				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
					strtDbgTmp.append("<ErrorCode>").append(ISExcep.m_nError).append("</ErrorCode>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}

				// The database entry made above is removed when the bytes could not be written. A
				// failed removal is only logged, and the write error is what the caller gets.
				try {
					JtsIsrvr.NGOISDeleteDoc(CabinetName,VolumeId,oDocIndex.value,oSQLStat);
					if(oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT (2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc",oSQLStat.errorMsg, false, null);

					}
				}
				catch(JtsException Excep) {
					int JtsCode = 0;
					JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode,
							"AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
				}

				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}


			// The new index is set only after the bytes are written.
			NewIsIndex.m_sVolumeId  = VolumeId;
			NewIsIndex.m_nDocIndex	= oDocIndex.value;// hold new isindex 

			// Replication type 'L' ends here with no replication. The time log is written only on
			// this path.
			if (oReplicateType.value == 'L') {
				endtime = System.currentTimeMillis();

				if (CImageServer.ISPACKTIMELOG) {
					// The tab-separated columns are validation, connecting and reading attributes,
					// adding to the database, block creation, the volume write, and the remaining
					// time. The total follows.
					String TimeMessage = new String("Time taken by file: " + FileName + " in AddDocument_MT" + "\t\t" + (time2-time1) + "\t" + (time3-time2) + "\t" + (time4-time3) + "\t" + (time5-time4) + "\t" + (time6-time5) + "\t" + (endtime-time6) + "\tTotal Time : " + (endtime-time1));	
					CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
				}

				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<DocIndex>").append(oDocIndex.value).append("</DocIndex> ");
					strtDbgTmp.append("<FileName>").append(FileName).append("</FileName>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}
				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				return;
			}
			// Retrieve the sites for all the volumes in the cabinet,
			// they might be needed for replication

			try {
				// The sites for every volume of the cabinet are read, then reduced to the sites of
				// this volume.
				JtsIsrvr.NGOISGetSitesForAllVolumes(CabinetName, vVolReplicas, oSQLStat);
				if (oSQLStat.value != 0)
				{
					if (CImageServer.DebugLog.isDebugEnabled()) {
						StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n");
						strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
						strtDbgTmp.append("<ErrorCode>").append(oSQLStat.value).append("</ErrorCode>");
						CImageServer.DebugLog.debug(strtDbgTmp);
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg,false, null);
					if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
				}
			}
			catch(JtsException Excep) {
				int JtsCode = 0;
				JtsCode = Excep.getErrorCode();

				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
					strtDbgTmp.append("<JtsCode>").append(JtsCode).append("</JtsCode>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
				message = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + Excep.errorMsg;
				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				throw new JPISException (JtsCode, message);
			}
			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n");
				strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(strtDbgTmp);
			}
			// Prepare Sites for all the volumes in the cabinet
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);

			// The map is keyed by Short, so the volume id must be boxed as Short for the lookup to
			// match.
			vSiteList = (Vector)VolumeSitesLocal.get(new Short(VolumeId));

			// A volume with no replica sites returns success without starting any replication.
			if(vSiteList == null || (vSize = vSiteList.size()) == 0) {
				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				return;
			}

			// construct the arrays oSiteList and oRepStatList
			JPDBISSite oSiteList[] = new JPDBISSite[vSize];

			// vSiteList is never null at this point, so the array is rebuilt from the same list
			// with the same size.
			if (vSiteList != null) {
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}

			// Each site starts with a false status. Entries line up index by index with oSiteList.
			JPISDocRepStat oRepStatList[] = new JPISDocRepStat[vSize];
			for (int i=0; i < vSize; i++) {
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}


			// Replicate the doc into intermediate file for all the sites on which the volume
			// associated with the document exists at any time it can fail in between but we
			// don't care

			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = Before CPISReplication:\r\n");
				strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(strtDbgTmp);
			}

			// This is constructed with mode 1 and the document details but never started. Only the
			// per-site objects below are started.
			new CPISReplication(JtsIsrvr, CabinetName,VolumeId,oDocIndex.value,DocSize,oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData, FileName, null, 1 );
			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After CPISReplication:\r\n");
				strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(strtDbgTmp);
			}


			JPISBoolean Error1  = new JPISBoolean(false);

			// One thread is started per site. All of them share Error1, so a failure at any site
			// sets it.
			for (int i=0; i < vSize; i++) {
				CPISReplication replicas = new CPISReplication(JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,oSiteList[i].m_nPortId, Error1);
				replicas.start();
			}

			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = After CPISReplication loop:\r\n");
				strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(strtDbgTmp);
			}


			// This polls once a second until the shared replication thread group is empty. That
			// group is static, so threads started by other concurrent calls also keep this loop
			// waiting.
			while(true)
			{

				if (CPISReplication.replicationGroup.activeCount() == 0)
					break;

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					CImageServer.JerrLog.error("",e);
				}
			}// while


			/* Out of the while loop indicates all replications got over, let's get all updates and
			 * check out successful replications to get errors
			 */


			if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
			// Any failed site ends in -6025 after all threads finish. The document is already
			// stored on the home site and is not removed.
			if (Error1.getValue() == true)
			{
				// Atleast one AddDocDB is Failed, so we need to log the error
				JPISException excp = new JPISException(-6025, "Error in document addition");

				if (CImageServer.DebugLog.isDebugEnabled()) {
					StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT =Error in document addition:\r\n");
					strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName> ");
					strtDbgTmp.append("<Error>").append(Error1.getValue()).append("</Error>");
					CImageServer.DebugLog.debug(strtDbgTmp);
				}

				CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);

				if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				throw excp;
			}

			if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();

			if (CImageServer.DebugLog.isDebugEnabled()) {
				StringBuffer strtDbgTmp = new StringBuffer("AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n");
				strtDbgTmp.append("\t<VolumeId>").append(VolumeId).append("</VolumeId> ").append("<FileName>").append(FileName).append("</FileName>");
				CImageServer.DebugLog.debug(strtDbgTmp);
			}
			return;
		}

		catch (Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT (-1000, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e);
			message = "AddDocument_MT/Exception : " +  e.getMessage();
			if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
			throw new JPISException (JtsCode, message);
		}

		catch (Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT (-1000, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er);
			message = "AddDocument_MT/Error : " +  er.getMessage();
			if (JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
			throw new JPISException (JtsCode, message);
		} finally{
			// EFileName is set only for encrypted volumes, so only the cache copy is deleted and
			// never the source file. This runs on success and on every failure.
			if(EFileName != null){
				hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}

	}





	/**
	 * This copies one document from the storage site into DocFileName. It validates the arguments,
	 * connects to the transaction server, looks up the document's location, fetches the bytes, and
	 * decrypts them if the document is flagged as encrypted. oSiteName is an output holder and
	 * must not be null.
	 */
	public static void GetDocInFile_MT( JtsConnection JtsCon, String  JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex, String UserIndex, String DocFileName, JPDBString oSiteName) throws JPISException {


        time1 = System.currentTimeMillis();

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After entering GetDocInFile_MT:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");  
		}
        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();

		boolean JtsCloseConFlag = false;
		String message = null;
        String ISEncoding = CImageServer.ISEncoding;


		String SecretWordAlgorithm = null;
		String EncrKey = null; //Encryption/Decryption Key
        String EFileName = null; //Encrypted File name
        String EncrServiceClass = null;



       try {
        // At least one way to reach the transaction server is required: either an open JtsCon or a
        // JtsAddress to connect to.
        if ( ( JtsCon == null ) && ( JtsAddress == null ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",  false, null);
			message = "GetDocInFile_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException( -6001,
									 message);
    	}

        // PortId is a short, so values above 32767 cannot be passed in. In practice only negative
        // ports are rejected here.
        if ( ( PortId < 0 ) || ( PortId > 65535 )   ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid PortId specified.",  false, null);
			message = "GetDocInFile_MT : Invalid PortId  : "+PortId +"specified .";
			throw new JPISException( -6001, message);
    	}

        if ( ( cabinetName == null )) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid cabinet name specified.",  false, null);
			message = "GetDocInFile_MT : Invalid cabinet name  : "+cabinetName +"specified .";
			throw new JPISException( -6001, message);
    	}
		// The cabinet name is recorded before the remaining checks, so it is set even when a later
		// argument is rejected.
		JPISCabinetName.setCabinetName(cabinetName);
        // VolumeId and SiteId must be strictly positive, while DocIndex below may be 0.
        if ( ( VolumeId <= 0 ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid VolumeId specified.",  false, null);
			message = "GetDocInFile_MT : Invalid VolumeId  : "+VolumeId +"specified .";
			throw new JPISException( -6001, message);
    	}


        if ( ( SiteId <= 0 ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid SiteId specified.",  false, null);
			message = "GetDocInFile_MT : Invalid SiteId  : "+SiteId +"specified .";
			throw new JPISException( -6001, message);
    	}



         // A null user index is sent to the server as an empty string.
         if ( UserIndex == null  ) {
             UserIndex = new String( "" ) ;
         }



        if ( ( DocIndex < 0 ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid DocIndex specified.",  false, null);
			message = "GetDocInFile_MT : Invalid DocIndex  : "+DocIndex +"specified .";
			throw new JPISException( -6001, message);
    	}



        if ( ( oSiteName == null ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid Output Parameter For SiteName:NULL specified.",  false, null);
			message = "GetDocInFile_MT : Invalid Output Parameter For SiteName: "+oSiteName +"specified .";
			throw new JPISException( -6001, message);
    	}

		// Triger the Transaction.
        time2 = System.currentTimeMillis();

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before making JTSConnection:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");  
		}



        // Connection source, in order of precedence: per-cabinet JNDI settings read from the ini,
        // then the global JNDI settings, then a direct socket to JtsAddress:PortId, and finally
        // the caller's JtsCon.
        if( ( CImageServer.ISReadIni == true ) && (CImageServer.CabAppServer.get(cabinetName) != null) ) {
			try {

				 Properties env = new Properties();
				 env =(Properties) CImageServer.CabAppServer.get(cabinetName);
				 String pURL =  encodeForLDAP ( env.getProperty("PROVIDER_URL") );
				 String iNITIALCONTEXTFACTORY = encodeForLDAP ( env.getProperty("INITIAL_CONTEXT_FACTORY") );
				 String lOOKUPBEAN = encodeForLDAP ( env.getProperty("LOOKUP_BEAN") );
				 String uRLPACKAGEPREFIX = encodeForLDAP ( env.getProperty("URLPACKAGE_PREFIX") );
				 String pARTITIONNAME = encodeForLDAP ( env.getProperty("PARTITION_NAME") );


			 	 if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					 CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Registered JTS Conection :"+"\r\n" +"\t" +
										 "<PROVIDER_URL>"+pURL+"</PROVIDER_URL>"+" <INITIAL_CONTEXT_FACTORY>"+iNITIALCONTEXTFACTORY+"</INITIAL_CONTEXT_FACTORY>"+" <LOOKUP_BEAN>"+lOOKUPBEAN+"</LOOKUP_BEAN>"+" "+"");
				 } 

				 JtsIsrvr = new JtsImgSrvr( ISEncoding );
				 JtsIsrvr.NGOConnectToServer(  pURL, iNITIALCONTEXTFACTORY, lOOKUPBEAN, uRLPACKAGEPREFIX, pARTITIONNAME );


				 // JtsCloseConFlag marks a connection this method opened itself. Every exit path
				 // closes the connection only when this flag is set, so a JtsCon passed in by the
				 // caller stays open.
				 JtsCloseConFlag = true;

			} // try connect
			catch (JtsException JtsExcep ) {

				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
						CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"JTSConnection failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
				}
				CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
				message = "GetDocInFile_MT : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}

        }


        else if ((CImageServer.IsJNDI)){
			try {

				 JtsIsrvr = new JtsImgSrvr( ISEncoding );
				 JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );

				 JtsCloseConFlag = true;

			} // try connect
			catch (JtsException JtsExcep ) {

				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
						CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"JTSConnection failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
				}
				CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
				message = "GetDocInFile_MT : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}

        }

		else {
			if ( JtsCon == null ) {
                try {
						JtsIsrvr = new JtsImgSrvr(  ISEncoding );
						JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
						JtsCloseConFlag = true;
				} // try connect
					catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
							CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"JTSConnection failed:"+"\r\n" +"\t" +
											"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
						}
						CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
						message = "GetDocInFile_MT : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
			} // if	JtsCon == null
			else {
				// The caller's connection is wrapped here, not opened, so JtsCloseConFlag stays
				// false and the caller keeps ownership of it.
				JtsIsrvr = new JtsImgSrvr(  JtsCon, ISEncoding );
			}
		}	// else

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After JTSConnection and before NGOISGetDocument:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
		} 



		JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBShort oRemoteSiteId = new JPDBShort();
        JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();


        // IsIndex carries the volume and document identity to the remote fetch.
        IsIndex.m_sVolumeId = VolumeId; 
		IsIndex.m_nDocIndex = DocIndex; 
		
		JPDBString Version = new JPDBString();
        JPDBShort DocHeader = new JPDBShort();
        JPDBShort VolBlockHeader = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort OldVolumeId = new JPDBShort();
        JPDBShort oSMSType = new JPDBShort();
        JPDBChar oIsEncrypt = new JPDBChar();
        JPDBInteger oActualDocSize = new JPDBInteger();
        JPDBString oFileExt = new JPDBString();
        JPDBString oFileType = new JPDBString();

        time3=System.currentTimeMillis();
        try {
            JtsIsrvr.NGOISGetDocument( cabinetName, 
                                      VolumeId, 
                                      SiteId, 
                                      DocIndex, 
                                      UserIndex, 
                                      oDocOnRemoteSite, 
                                      oVolBlockId, 
                                      oVolBlockPath, 
                                      oDocOffset, 
                                      oDocSize, 
                                      oSiteName, 
                                      oRemoteSiteId, 
                                      oRemoteSiteAdd, 
                                      oRemotePortId,
									  Version,
									  DocHeader,
									  VolBlockHeader,
									  DiskId,
									  OldVolumeId,
									  oSQLStat,
									  oSMSType,
									  oIsEncrypt,
									  oActualDocSize,
									  oFileExt,
									  oFileType);

			// A non-zero SQL status is a server-side failure even though no exception was thrown.
			// The connection is closed before the error is raised.
			if ( oSQLStat.value != 0 ) {
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",  oSQLStat.errorMsg,  false, null);
	
				if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"NGOISGetDocument failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <SQLStat>"+oSQLStat.value+"</SQLStat>"+"");
				}
				if ( JtsCloseConFlag == true ) {
					JtsIsrvr.NGOCloseConnection();
				}
				message = "GetDocInFile_MT : "+oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value, message);
	
	 		}
		} catch (JtsException Excep) {
		
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);

			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"NGOISGetDocument failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
			}
			if ( JtsCloseConFlag == true ) {
				JtsIsrvr.NGOCloseConnection();
			}
			message = "GetDocInFile_MT : "+Excep.errorMsg;
			throw new JPISException(JtsCode, message);
		}  // catch



        time4=System.currentTimeMillis();

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After NGOISGetDocument:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
		}


		// Skip the document header, except for "V" and "U" file types on SMS type 1
		if(oSMSType.value != 1 || (!"V".equals(oFileType.value)&&! "U".equals(oFileType.value)))
			oDocOffset.value += DocHeader.value;

		
        // The read length is the stored size from the server, which for encrypted documents may
        // differ from oActualDocSize.
        int ReadSize = oDocSize.value;

		char IsEncrypt = oIsEncrypt.value;


        try {

        	// retreive document on local disk from remote SMS
			boolean BError = false;
			short port = 0;
			// A per-site SMS address in the ini overrides the remote address and port returned by
			// NGOISGetDocument. If either ini value is empty or the port does not parse, the
			// server-reported values are used instead.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
			try {
				// Short.parseShort accepts only -32768..32767, so a configured port above 32767
				// sets BError and falls back to the server-reported address.
				port = Short.parseShort(tempstr2);
			    } catch (NumberFormatException e) {
				     BError = true;
			    }
			
	        time5 = System.currentTimeMillis();
	
	
			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
				CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before ISGetRemoteDocInFile_MT:"+"\r\n" +"\t" +
											"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
			}
			
	
			// Encrypted documents are fetched into the cache area first
			if(IsEncrypt == 'Y' || IsEncrypt == 'y'){

				String tmpFile = DocFileName.substring(DocFileName.lastIndexOf(System.getProperty("file.separator"))+1);
				EFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + tmpFile ; //Encrypted file resides in cache area

                				
                // This fallback call passes the cabinet, SMS type, connection and file metadata,
                // while the ini-address call below passes only the location fields.
                if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || (BError == true)) {
                        CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                          oRemoteSiteId.value, 
						                                          oRemoteSiteAdd.value, 
						                                          oRemotePortId.value, 
						                                          oVolBlockId.value, 
						                                          oVolBlockPath.value, 
						                                          ReadSize, 
						                                          oDocOffset.value, 
						                                          EFileName, 
						                                          OldVolumeId.value, 
						                                          DiskId.value, 
						                                          Version.value,
                                                                  cabinetName,
                                                                  oSMSType.value,
                                                                  JtsIsrvr,
																  DocIndex,
																  oFileExt.value,
																  oFileType.value);

                }

				else {

				// Which SMS endpoint was chosen is logged at level 6 so the override can be
				// traced.
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                  oRemoteSiteId.value, 
						                                  tempstr1, 
						                                  port, 
						                                  oVolBlockId.value, 
						                                  oVolBlockPath.value, 
						                                  ReadSize, 
						                                  oDocOffset.value, 
						                                  EFileName, 
						                                  OldVolumeId.value, 
						                                  DiskId.value, 
						                                  Version.value
                        );

               }
			} //encryption check
			else {
                // Unencrypted documents are written straight to DocFileName using the same address
                // selection as the encrypted branch.
                if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || (BError == true)) {
                        CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                          oRemoteSiteId.value, 
						                                          oRemoteSiteAdd.value, 
						                                          oRemotePortId.value, 
						                                          oVolBlockId.value, 
						                                          oVolBlockPath.value, 
						                                          ReadSize, 
						                                          oDocOffset.value, 
						                                          DocFileName, 
						                                          OldVolumeId.value, 
						                                          DiskId.value, 
						                                          Version.value,
                                                                  cabinetName,
                                                                  oSMSType.value,
                                                                  JtsIsrvr,
																  DocIndex,
																  oFileExt.value,
																  oFileType.value);

                }

                else {
                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                    CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                      oRemoteSiteId.value, 
						                                      tempstr1, 
						                                      port, 
						                                      oVolBlockId.value, 
						                                      oVolBlockPath.value, 
						                                      ReadSize, 
						                                      oDocOffset.value, 
						                                      DocFileName, 
						                                      OldVolumeId.value, 
						                                      DiskId.value, 
						                                      Version.value
                            );

                }
			}//else encryption
	
	
	        time6 = System.currentTimeMillis();
	
	
			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
				CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After ISGetRemoteDocInFile_MT:"+"\r\n" +"\t" +
											"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
			}


		} catch(JPISException ISExcep) {

			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"ISGetRemoteDocInFile_MT failed:"+"\r\n" +"\t" +
								"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>"+"");                        
			}

			// A failed remote fetch is rethrown unchanged after closing an owned connection, which
			// preserves the original error code.
			if ( JtsCloseConFlag == true ) {
				JtsIsrvr.NGOCloseConnection();			
			}

			throw ISExcep;          
		}

		// Decrypt the cached encrypted document into the target file
		if(IsEncrypt == 'Y' || IsEncrypt == 'y'){

			// Fresh holders are used for the volume query. The caller's oSiteName object keeps the
			// site name set by NGOISGetDocument, because only the local reference is replaced.
			oSiteName = new JPDBString() ;
			JPDBShort oHomeSite = new JPDBShort() ;
			JPDBString oVolumeName = new JPDBString() ;
			JPDBShort oVolBlockSize = new JPDBShort() ;
			JPDBChar oRepType = new JPDBChar() ;
			oVolBlockPath = new JPDBString() ;
			JPDBChar oVolEncrFlag = new JPDBChar() ;
			JPDBString oEncrSecret = new JPDBString() ; //Encryption/Decryption key
			JPDBString oSecretWordAlgorithm = new  JPDBString();
			JPDBString oEncrServiceClass = new JPDBString() ;


			try {
				// The key, algorithm and service class are per volume, so they are fetched only
				// for encrypted documents, after the encrypted bytes are already in the cache.
				JtsIsrvr.NGOISGetVolumeAttributes( cabinetName, VolumeId, oHomeSite, 
												   oSiteName, oVolumeName, 
												   oVolBlockSize, oRepType, oVolBlockPath,
												   oSQLStat,
												   oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass );
	
				// Without volume attributes the cached file cannot be decrypted, so a non-zero
				// status aborts the call here.
				if ( oSQLStat.value != 0 ) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",  oSQLStat.errorMsg,  false, null);
					message = " GetDocInFile_MT : "+oSQLStat.errorMsg;
					if ( JtsCloseConFlag == true ) {
						JtsIsrvr.NGOCloseConnection();			
					}
					throw new JPISException(oSQLStat.value, message);		
				}						
				EncrKey = oEncrSecret.value;
				SecretWordAlgorithm = oSecretWordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;
			} catch(JtsException Excep) {
				int  JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);
				message = " GetDocInFile_MT : "+Excep.errorMsg;
				if ( JtsCloseConFlag == true ) {
					JtsIsrvr.NGOCloseConnection();			
				}
				throw new JPISException(JtsCode, message);		
			}

			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before DecryptDoc_MT:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");                        
			}                               
		
			try {

				// Decrypt Encrypted File Here
				if ( EncrServiceClass != null && !"".equals(EncrServiceClass) ) {
					try {
						Class customEncryClass = Class.forName(EncrServiceClass);
						ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
						obj.decryptDoc(EFileName, DocFileName, UserIndex);
					} catch (ClassNotFoundException cnfe) {
						CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Custom Encrypted Class not found.", false, null, cnfe);
						message = "GetDocInFile_MT : Custom Encrypted Class not found.";
						throw new JPISException( -6001, message);	
					} catch (IllegalAccessException iae) {
						CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Not able to access Custom Encryption.", false, null, iae);
						message = "GetDocInFile_MT : Not able to access Custom Encryption.";
						throw new JPISException( -6001, message);	
					} catch (IllegalArgumentException iaex) {
						CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Illegal argument in custom encryption method.", false, null, iaex);
						message = "GetDocInFile_MT : Illegal argument in custom encryption method.";
						throw new JPISException( -6001, message);	
					} catch (Exception e) {
						String Message = e.getMessage();
						CPISGeneral.ErrorLog_MT(4, -7000, "GetDocInFile_MT", Message, false, null, e);
						message = "GetDocInFile_MT : " + Message;
						throw new JPISException(-7000, message);							
					}
				} else {
					CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DocFileName);
				}
			} catch(JPISException ISExcep ) { 
				if ( JtsCloseConFlag == true ) {
					JtsIsrvr.NGOCloseConnection();	
				}
				throw ISExcep;
			}
		}

        endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG==true){
        	// The tab-separated columns are: validation, connection, NGOISGetDocument, SMS config
        	// lookup, remote fetch, and decrypt plus cleanup. For example, times
        	// 0,5,20,90,95,400,410 log 5 15 70 5 305 10 and a total of 410.
        	String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocInFile_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6) + "\tTotal Time : " + (endtime - time1);
        			
            CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT",  TimeMessage ,  false, null);
        }


		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before returning from GetDocInFile_MT:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
		}

		// This is the normal-path close. It runs only after the fetch and any decryption have
		// completed.
		if ( JtsCloseConFlag == true ) {
			JtsIsrvr.NGOCloseConnection();			
		}
    
    } catch (Exception e) {
	    int JtsCode = -1000 ;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode, "GetDocInFile_MT/Exception", e.getMessage(), false, null, e);

		message = "GetDocInFile_MT/Exception : "+e.getMessage() ;

		if ( JtsCloseConFlag == true ) {
			JtsIsrvr.NGOCloseConnection();			
		}

		throw new JPISException(JtsCode, message);
    } catch (Error er) {
	    int JtsCode = -1000 ;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode, "GetDocInFile_MT/Error", er.getMessage(), false, null, er);

		message = "GetDocInFile_MT/Error : "+er.getMessage() ;

		if ( JtsCloseConFlag == true ) {
			JtsIsrvr.NGOCloseConnection();			
		}

		throw new JPISException(JtsCode, message);
    } finally {	// delete temp file for encryption
		if(EFileName != null) {
		    File hFile = new File(EFileName);
		    if ( hFile.exists() ) {
			    hFile.delete();
		    }
		}
    }

	} // close GetDocInFile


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





	/**
	 * GetDocInFile_MT - Gets the contents of DocIndex,SiteId and Volume Id in Buffer specified  by Parameter Buf 
	 * Flow of function is as follows :
	 * 1.  Checks the Parameters passed for valid values.
	 * 2.  Gets the document information by Connecting to Transaction Server
	 * 3.  Calls CPISIOInterface.ISGetRemoteDocInFile_MT for getting the contents from the local/Remote SMS.
	 * 4.  If Doc is Encrypt , then GET Encrypt Key,Encrypt Type using VolumeId.
	 * 5.  Decrypt the Doc with the Key In  Step 4.
	 * 6.  Write the Decrypt Doc in Buf.
	   @param JtsCon - JtsConnection Object through which Connection has been already made.
	   @param JtsAddress - Address of Transaction Server to which Connection has to be made.
	   @param PortId     - Port Number on which Transaction Server is listening
	   @param cabinetName - Cabinet on Which document has been added.
	   @param SiteId      - site Id
	   @param VolumeId    - Volume ID
	   @param DocIndex    - DocIndex on which Document has been Added.
	   @param UserIndex   - User Index which is requesting the Document
	   @param Buf         - Buffer, in which contents are returned.
	   @param oSiteName   - SiteName Where Document Located.
	  */	
	public static void GetDocInFile_MT(JtsConnection JtsCon , String JtsAddress, short PortId,String cabinetName,short SiteId , short VolumeId , int DocIndex , String UserIndex ,OutputStream Buf,JPDBString oSiteName) throws JPISException
	{ 
		time1=System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After entering GetDocInFile_MT:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");
			
		JtsImgSrvr JtsIsrvr=null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		boolean JtsCloseConFlag=false;
		
		String message              = null;
		String ISEncoding				=	CImageServer.ISEncoding;
		String SecretWordAlgorithm  = null;
		String EncrKey              = null;
		String EFileName = null;
		String DFileName = null; 
		String EncrServiceClass = null;
		FileInputStream fin = null;
		
		//SQL Output Parameters
		JPDBInteger oDocOnRemoteSite	= 	null;
		JPDBInteger oVolBlockId			= 	null;
		JPDBString	oVolBlockPath		=	null;
		JPDBInteger	oDocOffset			=	null;
		JPDBInteger	oDocSize			=	null;
		JPDBInteger	oSQLStat			=	null;
		JPDBShort	oSMSType			=	null;
		JPDBShort	oRemoteSiteId		=   null;
		JPDBString	oRemoteSiteAdd		=   null;
		JPDBShort	oRemotePortId		=   null;
		JPDBString Version 			= null;
		JPDBShort DocHeader 			= null;
		JPDBShort VolBlockHeader 		= null;
		JPDBShort DiskId 				= null;
		JPDBShort OldVolumeId 		= null; 
	
		try
		{

			// At least one of an open connection or a server address is required. A JtsAddress
			// with a null JtsCon is used for a direct connection further down.
			if(JtsCon == null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
			if(PortId <0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid PortId specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid PortId : "+PortId+" specified.";
				throw new JPISException(-6001,message);
			}		
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid cabinet name specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid cabinetName : "+cabinetName+" specified.";
				throw new JPISException(-6001,message);
			}
			// The cabinet name is stored before the remaining checks, so it is set even when a
			// later parameter check throws.
			JPISCabinetName.setCabinetName(cabinetName);
			// VolumeId and SiteId must be strictly positive, while DocIndex below may be 0.
			if(VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid VolumeId specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			if(SiteId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid SiteId specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001,message);
			}
			if(UserIndex==null)
			{
				// A null user index is passed on as an empty string to NGOISGetDocument and to a
				// custom decryptor.
				UserIndex = new String("");
			}
			if(DocIndex<0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid DocIndex specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid DocIndex : "+DocIndex+" specified.";
				throw new JPISException(-6001,message);
			}
		   	if(oSiteName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid Output Parameter For SiteName:NULL specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid Output Parameter For SiteName: "+oSiteName+"specified .";
				throw new JPISException(-6001,message);
			}
			time2=System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = Before making JTSConnection:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			//This is for RegisterServer code.
			if(CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName)!=null){
				try{
					Properties env = new Properties();
					env = (Properties)CImageServer.CabAppServer.get(cabinetName);
					
					String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
					String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
					
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("GetDocInFile_MT = Registered JTS Conection :\r\n\t"
						+"<PROVIDER_URL>"+pURL+"</PROVIDER_URL>"
						+" <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY>"
						+" <LOOKUP_BEAN>"+lookupBean+"</LOOKUP_BEAN> ");
					}
					JtsIsrvr 	= new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage, partition);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = JTSConnection failed:\r\n\t"
					+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <JtsCode>"+JtsCode+"</JtsCode>");
		
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message =	"GetDocInFile_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(CImageServer.IsJNDI)
			{
				// JNDI connection
				try
				{
					JtsIsrvr 	= 	new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);			
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = JTSConnection failed:\r\n\t"
	    			+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <JtsCode>"+JtsCode+"</JtsCode>");
		
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message =	"GetDocInFile_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				} // catch ends
			}//IsJndi Ends
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr 	= 	new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);	
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = JTSConnection failed:\r\n\t"
					+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <JtsCode>"+JtsCode+"</JtsCode>");
		
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message =	"GetDocInFile_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} // else if ends
			else
			{
				// Wraps the caller's existing connection. JtsCloseConFlag stays false, so none of
				// the close calls below apply to it.
				JtsIsrvr 	= 	new JtsImgSrvr(JtsCon,ISEncoding);
			} //else ends
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			oDocOnRemoteSite	= 	new JPDBInteger();
			oVolBlockId			= 	new JPDBInteger();
			oVolBlockPath		=	new JPDBString();
			oDocOffset			=	new JPDBInteger();
			oDocSize			=	new JPDBInteger();
			oSQLStat			=	new JPDBInteger();
			oRemoteSiteId		=   new JPDBShort(); 
			oRemotePortId		=   new JPDBShort(); 
			oRemoteSiteAdd		=   new JPDBString(); 
			
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			Version 			= new JPDBString();
			DocHeader 			= new JPDBShort();
			VolBlockHeader 		= new JPDBShort();
			DiskId 				= new JPDBShort();
			OldVolumeId 		= new JPDBShort(); 
			oSMSType = 	new JPDBShort();
			
			JPDBChar oIsEncrypt 	= 	new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileType = new JPDBString();
			JPDBString oFileExt = new JPDBString();
			time3=System.currentTimeMillis();
			try{
				JtsIsrvr.NGOISGetDocument(	cabinetName,VolumeId, SiteId, DocIndex,UserIndex,
                    						oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
                    						oDocOffset, oDocSize, oSiteName,oRemoteSiteId,oRemoteSiteAdd,oRemotePortId,
											Version,DocHeader,VolBlockHeader,DiskId,OldVolumeId,oSQLStat,oSMSType,
											oIsEncrypt,oActualDocSize,oFileExt,oFileType);		
				// A non-zero SQL status means the lookup failed, and its value becomes the
				// exception's error code.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetDocInFile_MT",oSQLStat.errorMsg,false, null);

					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = NGOISGetDocument failed:\r\n\t"
		    		+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <SQLStat>"+oSQLStat.value+"</SQLStat>");

					message = 	"GetDocInFile_MT : "+oSQLStat.errorMsg;
					// The connection is closed only when this method opened it (JtsCloseConFlag).
					// A JtsConnection passed in by the caller is never closed here.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",Excep.errorMsg,false,null,Excep);

				if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = NGOISGetDocument failed:\r\n\t"
    			+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>"
				+" <JtsCode>"+JtsCode+"</JtsCode>");

				message = 	"GetDocInFile_MT : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);		
			}
			time4=System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After NGOISGetDocument:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			// Skip the document header unless the SMS type is 1 with a "V" or "U" file type
			if((oSMSType.value !=1) || (!"V".equals(oFileType.value)  && !"U".equals(oFileType.value) ))
			{
				// The header is skipped only when the SMS type is not 1, or the file type is
				// neither "V" nor "U". For example, offset 1000 with a 64 header gives a read from
				// 1064; SMS type 1 with file type "V" reads from 1000.
				oDocOffset.value += DocHeader.value;  
			}

			// The read length is the stored size (oDocSize), not oActualDocSize.
			int ReadSize = oDocSize.value;

    		char IsEncrypt = oIsEncrypt.value;
    		try
    		{
	    		boolean BError = false;
    			short port = 0;
    			String tempstr1 = "";
    			String tempstr2 = "";
    			tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
    			tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
    		
				try
    			{
    				// Short.parseShort accepts only -32768..32767, so a port such as 40000 in the
    				// ini sets BError and selects the fallback path.
    				port = Short.parseShort(tempstr2);
    			}
    			catch(NumberFormatException e)
    			{
    				BError = true;
    			}  			
   			
    			time5=System.currentTimeMillis();
    			if(CImageServer.DebugLog.isDebugEnabled())
    			CImageServer.DebugLog.debug("GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n\t"
				+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>");

				// Only 'Y' or 'y' marks an encrypted document. Any other value streams the content
				// straight into Buf.
				if(IsEncrypt != 'Y' && IsEncrypt != 'y'){
					
					// Falls back to the site address and port returned by NGOISGetDocument when
					// the ini entry for the remote site gives no IP, no port, or a port that
					// failed to parse. Otherwise the ini IP and port win, through the shorter
					// overload.
					if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||	BError)
					CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value,oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,Buf,OldVolumeId.value,DiskId.value,Version.value,cabinetName,oSMSType.value,JtsIsrvr,DocIndex,oFileExt.value,oFileType.value);
    				else
    				{
				
    					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value, tempstr1,port,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,Buf,OldVolumeId.value,DiskId.value,Version.value);
    			
					}
				}else{
					// Encrypted content goes to a cache file named per DocIndex ("Etemp_" and
					// "Dtemp_" plus the index). Two concurrent requests for the same DocIndex
					// share these names. The finally block deletes both files on every exit path.
					EFileName = CImageServer.CacheDir.getAbsolutePath() +System.getProperty("file.separator")+"Etemp_"+DocIndex;
    				DFileName = CImageServer.CacheDir.getAbsolutePath() +System.getProperty("file.separator")+"Dtemp_"+DocIndex;
					
					if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||	BError)
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value,oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,EFileName,OldVolumeId.value,DiskId.value,Version.value,cabinetName,oSMSType.value,JtsIsrvr,DocIndex,oFileExt.value,oFileType.value);
    				else
    				{
							
						CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value, tempstr1,port,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,EFileName,OldVolumeId.value,DiskId.value,Version.value);
   					}
				}	
    			time6=System.currentTimeMillis();
    			if(CImageServer.DebugLog.isDebugEnabled())
    			CImageServer.DebugLog.debug("GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n\t"
				+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>");
    		}
    		catch(JPISException ISExcep)
    		{
				if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n\t"
    			+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>"
				+" <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");

				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
    		}
    	
    		/*Decrypt the document if the Encrypt flag is set*/
    	
    		if(IsEncrypt == 'Y' || IsEncrypt == 'y')
    		{
    			// Reassigning the parameter only rebinds the local name. The caller's oSiteName
    			// keeps the site name filled by NGOISGetDocument, and the volume-attribute site
    			// name stays local.
    			oSiteName	= 	new JPDBString();
	    		JPDBShort oHomeSite = new JPDBShort();
    			JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath		=	new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();
				JPDBString oEncrServiceClass = new JPDBString();

				try
				{
    				// The volume attributes supply the secret, the algorithm and an optional
    				// custom service class used for decryption.
    				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass);				
					if(oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetDocInFile_MT",oSQLStat.errorMsg,false, null);
						message = " GetDocInFile_MT : "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}		
					EncrKey=oEncrSecret.value;
					SecretWordAlgorithm  = oSecretWordAlgorithm.value;
					EncrServiceClass = oEncrServiceClass.value;
				}
				catch(JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",Excep.errorMsg,false,null,Excep);
					message = " GetDocInFile_MT : "+Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);		
				}
				if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = Before DecryptDoc_MT:\r\n\t"
	    		+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>");
			
				try
				{
					// With no service class, the built-in decryption runs. Otherwise the named
					// class is loaded by name and must implement ISEncryptionService with a public
					// no-argument constructor. It decrypts EFileName into DFileName for UserIndex.
					if(EncrServiceClass==null || "".equals(EncrServiceClass))
						CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm,EncrKey,DFileName);
					else
					{
						try
						{
							Class customEncryClass  = Class.forName(EncrServiceClass);
							ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance();
							obj.decryptDoc(EFileName,DFileName,UserIndex);
						}
						catch(ClassNotFoundException cnfe)
						{
							// Failures from the custom decryptor are reported under the
							// AddDocument_MT name with code -6001, or -7000 for any other
							// exception.
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.",false, null, cnfe);
							message =	"AddDocument_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,message);
						}
						catch(IllegalAccessException iae)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.",false, null, iae);
							message =	"AddDocument_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,message);
						}
						catch(IllegalArgumentException iaex)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.",false, null, iaex);
							message =	"AddDocument_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,message);
						}
						catch(Exception e)
						{
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message,false, null, e);
							message =	"AddDocument_MT : "+Message;
							throw new JPISException(-7000,message);
						}
					}

				}
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
				// The decrypted file is copied into Buf one byte at a time. Buf is written to but
				// neither flushed nor closed here; that is left to the caller.
				fin =  new FileInputStream(DFileName);
    			int ch;
	            while((ch=fin.read())!=-1){
	                Buf.write(ch);
				}
				fin.close();
				fin = null;
			}
			endtime=System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// Tab-separated durations in ms: parameter checks, connecting, document lookup,
				// ini reads, SMS fetch, decryption and copy, then the total. For example, time1=0,
				// time2=5, time3=40, time4=90, time5=92, time6=300 and endtime=310 log 5, 35, 50,
				// 2, 208, 10 and a total of 310.
				String TimeMessage=
					"Time taken by DocIndex: "+DocIndex+
					" in GetDocInFile_MT"+
					"\t\t"+
					(time2-time1)+"\t"+
					(time3-time2)+"\t"+
					(time4-time3)+"\t"+
					(time5-time4)+"\t"+
					(time6-time5)+"\t"+
					(endtime-time6)+
					"\tTotal Time : "+
					(endtime-time1);

				CPISGeneral.ErrorLog_MT(0,0,"GetDocInFile_MT",TimeMessage,false, null);

			}
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e)
		{
			int JtsCode	= -1000;	

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocInFile_MT/Exception",e.getMessage(),false,null,e);

			message = "GetDocInFile_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

		catch(Error er)
		{
			// Errors are also converted into JPISException with code -1000 after the connection is
			// closed.
			int JtsCode	= -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocInFile_MT/Error",er.getMessage(),false,null,er);
			message = "GetDocInFile_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}

		finally{
			// Removing the temporary files runs even after a failure, so a partial encrypted or
			// decrypted copy is not left in the cache directory.
			if(EFileName != null){
				File hFile = new File(EFileName);
				if(hFile.exists())
					hFile.delete();
			}
			if(DFileName != null){
				File hFile = new File(DFileName);
				if(hFile.exists())
					hFile.delete();
			}
		}
	}




    /**
     * This method will get the image page for the specified document
     * (multithreaded)
     *
     * @param JtsCon A JtsConnection Object
     * @param VolumeId The identifier of the volume
     * @param SiteId The site where the volume resides
     * @param DocIndex The item index of the document
     * @param UserIndex An optional security key
     * @param PageNumber The requested page number
     * @param Buf The Buffer in which image is stored
     *
     * @exception JPISException If an error occurs while fetching the page
     */
    public static void
            GetPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex,
                    String UserIndex, int PageNumber,
                    ByteArrayOutputStream Buf) throws JPISException {

        time1 = System.currentTimeMillis();

        if (CImageServer.DebugLog.isDebugEnabled()) {
            CImageServer.DebugLog.debug("GetPage_MT = After entering GetPage_MT:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId>" + " <SiteId>" + SiteId
                    + "</SiteId>" + " <DocIndex>" + DocIndex + "</DocIndex>"
                    + " <PageNumber>" + PageNumber + "</PageNumber>");
        }

        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();
        boolean JtsCloseConFlag = false;

        String message = null;

        String ISEncoding = CImageServer.ISEncoding;

        String SecretWordAlgorithm = null;
        String EncrKey = null;
        String EFileName = null;
        String DFileName = null;
        String EncrServiceClass = null;

        try {
            // Either an open connection or an address is required; a null JtsAddress with a
            // non-null JtsCon is allowed because the socket path is then never taken.
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // PortId is a short, so values above 65535 cannot occur. In practice this rejects only
            // negative ports.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid PortId specified.", false, null);
                message = "GetPage_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid cabinet name specified.", false, null);
                message = "GetPage_MT : Invalid cabinetName : " + cabinetName + " specified ";
                throw new JPISException(-6001, message);
            }

            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid VolumeId specified.", false, null);
                message = "GetPage_MT : Invalid VolumeId : " + VolumeId + " specified ";
                throw new JPISException(-6001, message);
            }

            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid SiteId specified.", false, null);
                message = "GetPage_MT : Invalid SiteId : " + SiteId + " specified ";
                throw new JPISException(-6001, message);
            }

            // An absent security key is sent to the server, and to a custom decryptor, as an empty
            // string instead of null.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            // DocIndex 0 is accepted, unlike VolumeId and SiteId, which must be positive.
            if (DocIndex < 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid DocIndex specified.", false, null);
                message = "GetPage_MT : Invalid DocIndex : " + DocIndex + " specified ";
                throw new JPISException(-6001, message);
            }

            // Pages are numbered from 1.
            if (PageNumber <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Page number requested is not valid. It should be greater than 0", false, null);
                message = "GetPage_MT : Page number requested is not valid. It should be greater than 0";
                throw new JPISException(-6001, message);
            }

            if (Buf == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                        "Invalid Output Parameter For Buf:NULL specified.", false, null);
                message = "GetPage_MT : Invalid Output Parameter For Buf: " + Buf
                        + " specified ";
                throw new JPISException(-6001, message);
            }

            time2 = System.currentTimeMillis();

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = Before making JTS Conection:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            // Choice of connection follows a fixed precedence: per-cabinet app-server properties
            // when ini reading is enabled, then the global JNDI settings, then a direct socket to
            // JtsAddress:PortId, and only last the caller's JtsCon. A supplied JtsCon is therefore
            // ignored whenever either JNDI path is configured.
            if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
                try {
                    Properties env = new Properties();
                    env = (Properties) CImageServer.CabAppServer.get(cabinetName);

                    String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
                    String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
                    String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
                    String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
                    String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = Registered JTS Conection :\r\n"
                                + "\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL>"
                                + " <INITIAL_CONTEXT_FACTORY>" + inContext + "</INITIAL_CONTEXT_FACTORY>"
                                + " <LOOKUP_BEAN>" + lookupBean + "</LOOKUP_BEAN> ");
                    }

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage, partition);
                    // JtsCloseConFlag marks a connection opened here. Every exit closes it only
                    // when set, so a caller's JtsCon is never closed by this method.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = JTS Conection (IsJNDI) failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "GetPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = JTS Conection (IsJNDI) failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "GetPage_MT : " + JtsExcep.errorMsg;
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

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = JTS Conection failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "GetPage_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                //JtsCon passed in the call
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            time3 = System.currentTimeMillis();

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = After making JTS Conection and before NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            JPDBInteger oDocOnRemoteSite = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            JPDBString oVolBlockPath = new JPDBString();
            JPDBInteger oDocOffset = new JPDBInteger();
            JPDBInteger oDocSize = new JPDBInteger();

            JPDBInteger oSQLStat = new JPDBInteger();

            JPDBShort oRemoteSiteId = new JPDBShort();
            JPDBShort oRemotePortId = new JPDBShort();
            JPDBString oRemoteSiteAdd = new JPDBString();
            JPDBString oSiteName = new JPDBString();

            IsIndex.m_sVolumeId = VolumeId;
            IsIndex.m_nDocIndex = DocIndex;

            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();

            JPDBString oAppName = new JPDBString();

            JPDBShort oSMSType = new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString oFileType = new JPDBString();

            try {
                JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex,
                        oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
                        oDocOffset, oDocSize, oSiteName, oRemoteSiteId,
                        oRemoteSiteAdd, oRemotePortId, Version, DocHeader,
                        VolBlockHeader, DiskId, OldVolumeId, oAppName, oSQLStat, oSMSType,
                        oIsEncrypt, oActualDocSize, oFileExt, oFileType);

                // A non-zero SQL status is a server-side failure reported without an exception. It
                // is logged and turned into a JPISException carrying that status as its code.
                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT",
                            oSQLStat.errorMsg, false, null);

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = NGOISGetDocument failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }

                    message = "GetPage_MT : " + oSQLStat.errorMsg;

                    // The connection is closed here before throwing. The outer catch (Exception)
                    // then catches this JPISException, closes again, and rethrows it with code
                    // -1000, so callers see -1000 for every failure inside the try.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                        Excep.errorMsg, false, null, Excep);

                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("GetPage_MT = NGOISGetDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                            + " <SiteId>" + SiteId + "</SiteId>"
                            + " <DocIndex>" + DocIndex + "</DocIndex>"
                            + " <PageNumber>" + PageNumber + "</PageNumber>"
                            + " <JtsCode>" + JtsCode + "</JtsCode>");
                }

                message = "GetPage_MT : " + Excep.errorMsg;

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                throw new JPISException(JtsCode, message);
            }

            // For SMS type 1 with file type "V" or "U" the stored offset is used as returned.
            // Every other document has DocHeader bytes added so the read starts after the header;
            // for example offset 4096 with a 64-byte header reads from 4160.
            if (oSMSType.value == 1 && ("V".equals(oFileType.value) || "U".equals(oFileType.value))) {
            } else {
                oDocOffset.value += DocHeader.value;
            }

            //both normal and encrypted documents
            int ReadSize = oDocSize.value;
            char IsEncrypt = oIsEncrypt.value;
            int ActualDocSize = oActualDocSize.value;

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = After NGOISGetDocument:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            if (IsEncrypt != 'Y' && IsEncrypt != 'y') {
                try {
                    boolean BError = false;
                    String tempstr1;
                    String tempstr2;
                    short port = 0;

                    tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
                    tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

                    try {
                        // Short.parseShort fails above 32767, so a configured port in 32768..65535
                        // takes the fallback path rather than the SMS address.
                        port = Short.parseShort(tempstr2);
                    } catch (NumberFormatException e) {
                        BError = true;
                    }

                    time4 = System.currentTimeMillis();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = Before ISGetPage_MT:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>");
                    }

                    // A blank SMSIp or SMSPort, or a port that does not fit a short, makes the
                    // fetch use the remote site address and port returned by NGOISGetDocument.
                    // Otherwise the SMS address from the ini settings is used, and the cabinet,
                    // SMS type and connection are not passed.
                    if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                        // Only "tif"/"tiff" and "pdf" application names are fetched. For any other
                        // name nothing is written to Buf and the call still returns normally.
                        if (oAppName.value.equalsIgnoreCase("tif") || oAppName.value.equalsIgnoreCase("tiff")) {
                            CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId.value,
                                    oRemoteSiteAdd.value, oRemotePortId.value,
                                    oVolBlockId.value, oVolBlockPath.value,
                                    ReadSize, oDocOffset.value,
                                    PageNumber, Buf,
                                    OldVolumeId.value, DiskId.value,
                                    Version.value, cabinetName, oSMSType.value, JtsIsrvr);
                        } else if (oAppName.value.equalsIgnoreCase("pdf")) {
                            CPISIOInterface.ISGetPdfPage_MT(IsIndex,
                                    oRemoteSiteId.value,
                                    oRemoteSiteAdd.value,
                                    oRemotePortId.value, oVolBlockId.value,
                                    oVolBlockPath.value, ReadSize,
                                    oDocOffset.value, PageNumber, Buf,
                                    OldVolumeId.value, DiskId.value,
                                    Version.value, cabinetName, oSMSType.value, JtsIsrvr);
                        }
                    } else {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        if (oAppName.value.equalsIgnoreCase("tif") || oAppName.value.equalsIgnoreCase("tiff")) {
                            CPISIOInterface.ISGetPage_MT(IsIndex,
                                    oRemoteSiteId.value, tempstr1,
                                    port, oVolBlockId.value,
                                    oVolBlockPath.value, ReadSize,
                                    oDocOffset.value, PageNumber,
                                    Buf, OldVolumeId.value,
                                    DiskId.value, Version.value);
                        } else if (oAppName.value.equalsIgnoreCase("pdf")) {
                            CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value,
                                    tempstr1, port,
                                    oVolBlockId.value, oVolBlockPath.value,
                                    ReadSize, oDocOffset.value,
                                    PageNumber, Buf,
                                    OldVolumeId.value, DiskId.value,
                                    Version.value);
                        }
                    }
                    time5 = System.currentTimeMillis();

                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = After ISGetPage_MT:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <AppName>" + oAppName.value + "</AppName>");
                    }

                } catch (JPISException ISExcep) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = ISGetPage_MT failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                    }

                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw ISExcep;
                }
            } else {
                //if it is a encrypted document
                EFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + "Etemp_" + DocIndex;
                DFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + "Dtemp_" + DocIndex;
                //get the encrypted doc

                try {
                    boolean BError = false;
                    String tempstr1, tempstr2;
                    short port = 0;
                    tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
                    tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

                    try {
                        port = Short.parseShort(tempstr2);
                    } catch (NumberFormatException e) {
                        BError = true;
                    }

                    if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
                                oRemoteSiteId.value, oRemoteSiteAdd.value,
                                oRemotePortId.value, oVolBlockId.value,
                                oVolBlockPath.value, ReadSize,
                                oDocOffset.value, EFileName,
                                OldVolumeId.value, DiskId.value,
                                Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value);
                    } else {
                        CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                        CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
                                oRemoteSiteId.value, tempstr1,
                                port, oVolBlockId.value,
                                oVolBlockPath.value, ReadSize,
                                oDocOffset.value, EFileName,
                                OldVolumeId.value, DiskId.value,
                                Version.value);
                    }
                } catch (JPISException ISExcep) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("GetPage_MT = ISGetPage_MT failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SiteId>" + SiteId + "</SiteId>"
                                + " <DocIndex>" + DocIndex + "</DocIndex>"
                                + " <PageNumber>" + PageNumber + "</PageNumber>"
                                + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                    }

                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw ISExcep;
                }
                //get the EKey and VolEncrFlag
                oSiteName = new JPDBString();
                JPDBShort oHomeSite = new JPDBShort();
                JPDBString oVolumeName = new JPDBString();
                JPDBShort oVolBlockSize = new JPDBShort();
                JPDBChar oRepType = new JPDBChar();
                oVolBlockPath = new JPDBString();
                JPDBChar oVolEncrFlag = new JPDBChar();
                JPDBString oEncrSecret = new JPDBString();
                JPDBString oSecretWordAlgorithm = new JPDBString();
                JPDBString oEncrServiceClass = new JPDBString();

                // Volume attributes supply the secret, algorithm and optional custom service class
                // used to decrypt the copy fetched above, so this lookup must come after the fetch
                // and before decryption.
                try {
                    JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName,
                            oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass);

                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT",
                                oSQLStat.errorMsg, false, null);
                        message = " GetPage_MT : " + oSQLStat.errorMsg;

                        if (JtsCloseConFlag) {
                            JtsIsrvr.NGOCloseConnection();
                        }

                        throw new JPISException(oSQLStat.value, message);
                    }
                    EncrKey = oEncrSecret.value;
                    SecretWordAlgorithm = oSecretWordAlgorithm.value;
                    EncrServiceClass = oEncrServiceClass.value;

                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
                            Excep.errorMsg, false, null, Excep);
                    message = " GetPage_MT : " + Excep.errorMsg;

                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(JtsCode, message);
                }

                //decrypt the doc
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("GetPage_MT = Before DecryptDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                            + " <SiteId>" + SiteId + "</SiteId>"
                            + " <DocIndex>" + DocIndex + "</DocIndex>"
                            + " <PageNumber>" + PageNumber + "</PageNumber>");
                }

                try {
                    //custom encryption service configured for the volume
                    if (EncrServiceClass != null && !"".equals(EncrServiceClass)) {
                        try {
                            Class customEncryClass = Class.forName(EncrServiceClass);
                            ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();

                            obj.decryptDoc(EFileName, DFileName, UserIndex);
                        } catch (ClassNotFoundException cnfe) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                                    "Custom Encrypted Class not found.", false, null, cnfe);
                            message = "GetPage_MT : Custom Encrypted Class not found.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalAccessException iae) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                                    "Not able to access Custom Encryption.", false, null, iae);
                            message = "GetPage_MT : Not able to access Custom Encryption.";
                            throw new JPISException(-6001, message);
                        } catch (IllegalArgumentException iaex) {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
                                    "Illegal argument in custom encryption method.", false, null, iaex);
                            message = "GetPage_MT : Illegal argument in custom encryption method.";
                            throw new JPISException(-6001, message);
                        } catch (Exception e) {
                            String Message = e.getMessage();
                            CPISGeneral.ErrorLog_MT(4, -7000, "GetPage_MT",
                                    Message, false, null, e);
                            message = "GetPage_MT : " + Message;
                            throw new JPISException(-7000, message);
                        }
                    } else {
                        // The built-in path decrypts EFileName into DFileName using the volume's
                        // algorithm and secret.
                        CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
                    }
                } catch (JPISException ISExcep) {
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }
                    throw ISExcep;
                }

                try {
                    if (oAppName.value.equalsIgnoreCase("tif") || oAppName.value.equalsIgnoreCase("tiff")) {
                        Tif6.retrieveTif6Page(DFileName, PageNumber, Buf);
                    } else if (oAppName.value.equalsIgnoreCase("pdf")) {
                        // The buffer holds exactly ActualDocSize bytes. readFully throws if the
                        // decrypted file is shorter, and any extra bytes in the file are ignored.
                        byte[] data = new byte[ActualDocSize];
                        DataInputStream inputStream = new DataInputStream(new FileInputStream(DFileName));
                        inputStream.skipBytes(0);
                        inputStream.readFully(data);
                        inputStream.close();
                        PDF pdfReader = PDF.getPDFInReadMode(data, null);
                        pdfReader.extractPage(PageNumber, Buf);
                    }
                } catch (NGIMException e) {
                    // Error code -7372 is not reported. It falls through to the PdfUtils retrieval
                    // of the page from the decrypted file; every other NGIM error code becomes
                    // -6012.
                    if (e.getErrorCode() != -7372) {
                        //	Error is not JBIG2 encoding/decoding error.
                        //	Hence return this NGIM exception.
                        CPISGeneral.ErrorLog_MT(-6012,
                                -6012, "GetPage_MT",
                                " NGIMException occurred while fetching page : " + e.getMessage(),
                                false, null, e);
                        message = "GetPage_MT : NGIMException occurred while fetching page : " + e.getMessage();
                        throw new JPISException(-6012, message);
                    }

                    //here start processing if doc is JBIG2 encoded
                    PdfUtils.RetrieveISPagePDF(DFileName, 0, ActualDocSize, PageNumber, Buf, 1);
                }
            }

            endtime = System.currentTimeMillis();

            // The timings are static fields shared by all threads, so concurrent calls can mix
            // each other's values. time6 is never set in this method, and time4/time5 are set only
            // on the unencrypted path, so the last columns are only meaningful for that path.
            if (CImageServer.ISPACKTIMELOG) {
                String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT"
                        + "\t\t" + (time2 - time1)
                        + "\t" + (time3 - time2)
                        + "\t" + (time4 - time3)
                        + "\t" + (time5 - time4)
                        + "\t" + (time6 - time5)
                        + "\t" + (endtime - time6)
                        + "\t" + "Total Time : " + (endtime - time1);
                CPISGeneral.ErrorLog_MT(0, 0, "GetPage_MT", TimeMessage, false, null);
            }

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("GetPage_MT = Before returning from GetPage_MT:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <SiteId>" + SiteId + "</SiteId>"
                        + " <DocIndex>" + DocIndex + "</DocIndex>"
                        + " <PageNumber>" + PageNumber + "</PageNumber>");
            }

            // Closed only on success here; every failure path closes in its own handler before
            // rethrowing.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

        } catch (Exception e) {
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Exception",
                    e.getMessage(), false, null, e);

            message = "GetPage_MT/Exception : " + e.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Error",
                    er.getMessage(), false, null, er);

            message = "GetPage_MT/Error : " + er.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode, message);
        } finally {
            // Runs on success and on every failure, so the per-document temp files never outlive
            // the call. Both names are null unless the encrypted branch was entered.
            if (EFileName != null) {
                File hFile = new File(EFileName);

                if (hFile.exists()) {
                    hFile.delete();
                }
            }

            if (DFileName != null) {
                File hFile = new File(DFileName);

                if (hFile.exists()) {
                    hFile.delete();
                }
            }
        }
    }



  /**
   * Fetches one page of a stored document into Buf. It validates the arguments, opens or reuses a
   * connection to the transaction server, looks up where the document lives, and then either reads
   * the page straight from storage or, for an encrypted document, copies the whole document to a
   * temp file, decrypts it and extracts the page from the decrypted copy. Every failure surfaces
   * as a JPISException.
   */
  public static void GetPage_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex, String UserIndex, int PageNumber, String AppName, ByteArrayOutputStream Buf) throws JPISException {
    time1 = System.currentTimeMillis();
    if (CImageServer.DebugLog.isDebugEnabled())
      CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = After entering GetPage_MT:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
    JtsImgSrvr JtsIsrvr = null;
    JPISIsIndex IsIndex = new JPISIsIndex();
    boolean JtsCloseConFlag = false;
    String message = null;
    String ISEncoding = CImageServer.ISEncoding;
    String SecretWordAlgorithm = null;
    String EncrKey = null;
    String EFileName = null;
    String DFileName = null;
    String EncrServiceClass = null;
    try {
      // The call only fails when both connection sources are missing. A null JtsAddress is still
      // accepted when JtsCon is given or when JNDI or per-cabinet settings are used.
      if (JtsCon == null && JtsAddress == null) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
        message = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException(-6001, message);
      }
      // PortId is a short, so it can never exceed 65535. In practice this check only rejects
      // negative values.
      if (PortId < 0 || PortId > 65535) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid PortId specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid PortId : ").append(PortId).append(" specified.").toString();
        throw new JPISException(-6001, message);
      }
      if (cabinetName == null) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid cabinet name specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid cabinetName : ").append(cabinetName).append(" specified ").toString();
        throw new JPISException(-6001, message);
      }
      // The cabinet name is recorded before the remaining checks run, so it is set even when a
      // later validation throws.
      JPISCabinetName.setCabinetName(cabinetName);
      if (VolumeId <= 0) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid VolumeId specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid VolumeId : ").append(VolumeId).append(" specified ").toString();
        throw new JPISException(-6001, message);
      }
      if (SiteId <= 0) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid SiteId specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid SiteId : ").append(SiteId).append(" specified ").toString();
        throw new JPISException(-6001, message);
      }
      // A missing UserIndex is sent on as an empty string rather than rejected.
      if (UserIndex == null)
        UserIndex = new String("");
      // A DocIndex of 0 is accepted. Only negative values are rejected, whereas VolumeId, SiteId
      // and PageNumber must all be greater than 0.
      if (DocIndex < 0) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid DocIndex specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid DocIndex : ").append(DocIndex).append(" specified ").toString();
        throw new JPISException(-6001, message);
      }
      if (PageNumber <= 0) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Page number requested is not valid. It should be greater than 0", false, null);
        message = "GetPage_MT : Page number requested is not valid. It should be greater than 0";
        throw new JPISException(-6001, message);
      }
      if (Buf == null) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid Output Parameter For Buf:NULL specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid Output Parameter For Buf: ").append(Buf).append(" specified ").toString();
        throw new JPISException(-6001, message);
      }
      if (AppName == null) {
        CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid App name specified.", false, null);
        message = new StringBuilder("GetPage_MT : Invalid AppName : ").append(AppName).append(" specified ").toString();
        throw new JPISException(-6001, message);
      }
      time2 = System.currentTimeMillis();
      if (CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = Before making JTS Conection:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
      // The connection source is chosen in a fixed order: first a per-cabinet property set when
      // ISReadIni is on and the cabinet has an entry, then the global JNDI settings, then a direct
      // socket to JtsAddress and PortId, and only last the caller's JtsCon. JtsCloseConFlag is set
      // only when this method opened the connection itself, so a connection passed in by the
      // caller is never closed here.
      if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
        try {
          Properties env = new Properties();
          env = (Properties) CImageServer.CabAppServer.get(cabinetName);
          String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
          String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
          String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
          String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
          String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = Registered JTS Conection :\r\n\t<PROVIDER_URL>").append(pURL).append("</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>").append(inContext).append("</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>").append(lookupBean).append("</LOOKUP_BEAN> ").toString());
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage, partition);
          JtsCloseConFlag = true;
        } catch (JtsException JtsExcep) {
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = JTS Conection (IsJNDI) failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <JtsCode>").append(JtsCode).append("</JtsCode>").toString());
          CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
          message = new StringBuilder("GetPage_MT : ").append(JtsExcep.errorMsg).toString();
          throw new JPISException(JtsCode, message);
        } 
      } else if (CImageServer.IsJNDI) {
        try {
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
          JtsCloseConFlag = true;
        } catch (JtsException JtsExcep) {
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = JTS Conection (IsJNDI) failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <JtsCode>").append(JtsCode).append("</JtsCode>").toString());
          CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
          message = new StringBuilder("GetPage_MT : ").append(JtsExcep.errorMsg).toString();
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
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = JTS Conection failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <JtsCode>").append(JtsCode).append("</JtsCode>").toString());
          CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", JtsExcep.errorMsg, false, null, JtsExcep);
          message = new StringBuilder("GetPage_MT : ").append(JtsExcep.errorMsg).toString();
          throw new JPISException(JtsCode, message);
        } 
      } else {
        // This reuses the caller's connection without setting JtsCloseConFlag, so it stays open
        // after the method returns.
        JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
      } 
      time3 = System.currentTimeMillis();
      if (CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = After making JTS Conection and before NGOISGetDocument:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
      JPDBInteger oDocOnRemoteSite = new JPDBInteger();
      JPDBInteger oVolBlockId = new JPDBInteger();
      JPDBString oVolBlockPath = new JPDBString();
      JPDBInteger oDocOffset = new JPDBInteger();
      JPDBInteger oDocSize = new JPDBInteger();
      JPDBInteger oSQLStat = new JPDBInteger();
      JPDBShort oRemoteSiteId = new JPDBShort();
      JPDBShort oRemotePortId = new JPDBShort();
      JPDBString oRemoteSiteAdd = new JPDBString();
      JPDBString oSiteName = new JPDBString();
      IsIndex.m_sVolumeId = VolumeId;
      IsIndex.m_nDocIndex = DocIndex;
      JPDBString Version = new JPDBString();
      JPDBShort DocHeader = new JPDBShort();
      JPDBShort VolBlockHeader = new JPDBShort();
      JPDBShort DiskId = new JPDBShort();
      JPDBShort OldVolumeId = new JPDBShort();
      JPDBShort oSMSType = new JPDBShort();
      JPDBChar oIsEncrypt = new JPDBChar();
      JPDBInteger oActualDocSize = new JPDBInteger();
      JPDBString oFileExt = new JPDBString();
      JPDBString oFileType = new JPDBString();
      try {
        JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId, DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType);
        if (oSQLStat.value != 0) {
          CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT", oSQLStat.errorMsg, false, null);
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = NGOISGetDocument failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <SQLStat>").append(oSQLStat.value).append("</SQLStat>").toString());
          message = new StringBuilder("GetPage_MT : ").append(oSQLStat.errorMsg).toString();
          // The connection is closed before throwing, and the outer Exception handler closes it
          // again when it catches this exception. Because JPISException is caught there, every
          // error detected inside the try is finally reported as -1000, with its message wrapped.
          if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
          throw new JPISException(oSQLStat.value, message);
        } 
      } catch (JtsException Excep) {
        int JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", Excep.errorMsg, false, null, Excep);
        if (CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = NGOISGetDocument failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <JtsCode>").append(JtsCode).append("</JtsCode>").toString());
        message = new StringBuilder("GetPage_MT : ").append(Excep.errorMsg).toString();
        if (JtsCloseConFlag)
          JtsIsrvr.NGOCloseConnection();
        throw new JPISException(JtsCode, message);
      } 
      // The document header is skipped by moving the read offset past it, except when oSMSType is
      // 1 and the file type is "V" or "U". For example, an offset of 4096 with a header of 64
      // becomes 4160, and the read then starts just past the header.
      if (oSMSType.value != 1 || (!"V".equals(oFileType.value) && !"U".equals(oFileType.value)))
        oDocOffset.value += DocHeader.value; 
      int ReadSize = oDocSize.value;
      char IsEncrypt = oIsEncrypt.value;
      int ActualDocSize = oActualDocSize.value;
      if (CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = After NGOISGetDocument:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
      if (IsEncrypt == 'Y' || IsEncrypt == 'y') {
        // The temp file names depend only on DocIndex. Two concurrent requests for the same
        // document therefore share both files, and whichever call finishes first deletes them in
        // the finally block.
        EFileName = (new StringBuilder(String.valueOf(CImageServer.CacheDir.getAbsolutePath()))).append(System.getProperty("file.separator")).append("Etemp_").append(DocIndex).toString();
        DFileName = (new StringBuilder(String.valueOf(CImageServer.CacheDir.getAbsolutePath()))).append(System.getProperty("file.separator")).append("Dtemp_").append(DocIndex).toString();
        try {
          boolean BError = false;
          short port = 0;
          // An SMS address configured for the remote site takes precedence over the address
          // returned by NGOISGetDocument. The returned address is used only when the IP or port
          // setting is empty or the port does not parse as a short, for example "70000" or "abc".
          String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
          String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
          try {
            port = Short.parseShort(tempstr2);
          } catch (NumberFormatException e) {
            BError = true;
          } 
          // When the configured SMS address is used, the overload is called without the cabinet,
          // SMS type, connection, file extension and file type arguments.
          if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, EFileName, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr, DocIndex, oFileExt.value, oFileType.value);
          } else {
            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", (new StringBuilder("Connecting to SMS using IP:")).append(tempstr1).append(": Port :").append(port).append(":").toString());
            CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, EFileName, OldVolumeId.value, DiskId.value, Version.value);
          } 
        } catch (JPISException ISExcep) {
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <ErrorCode>").append(ISExcep.m_nError).append("</ErrorCode>").toString());
          if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
          throw ISExcep;
        } 
        // A second lookup, NGOISGetVolumeAttributes, supplies the key, algorithm and optional
        // service class used to decrypt. The remote-site values from the first lookup are no
        // longer needed by this point.
        oSiteName = new JPDBString();
        JPDBShort oHomeSite = new JPDBShort();
        JPDBString oVolumeName = new JPDBString();
        JPDBShort oVolBlockSize = new JPDBShort();
        JPDBChar oRepType = new JPDBChar();
        oVolBlockPath = new JPDBString();
        JPDBChar oVolEncrFlag = new JPDBChar();
        JPDBString oEncrSecret = new JPDBString();
        JPDBString oSecretWordAlgorithm = new JPDBString();
        JPDBString oEncrServiceClass = new JPDBString();
        try {
          JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass);
          if (oSQLStat.value != 0) {
            CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT", oSQLStat.errorMsg, false, null);
            message = (new StringBuilder(" GetPage_MT : ")).append(oSQLStat.errorMsg).toString();
            if (JtsCloseConFlag)
              JtsIsrvr.NGOCloseConnection();
            throw new JPISException(oSQLStat.value, message);
          } 
          EncrKey = oEncrSecret.value;
          SecretWordAlgorithm = oSecretWordAlgorithm.value;
          EncrServiceClass = oEncrServiceClass.value;
        } catch (JtsException Excep) {
          int JtsCode = Excep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT", Excep.errorMsg, false, null, Excep);
          message = (new StringBuilder(" GetPage_MT : ")).append(Excep.errorMsg).toString();
          if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
          throw new JPISException(JtsCode, message);
        } 
        if (CImageServer.DebugLog.isDebugEnabled())
          CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = Before DecryptDoc_MT:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
        try {
          // A non-empty EncrServiceClass selects a pluggable decryptor loaded by name. The class
          // must implement ISEncryptionService and have a public no-argument constructor. Without
          // a service class, the built-in DecryptDoc_MT is used with the volume's algorithm and
          // key.
          if (EncrServiceClass != null && !"".equals(EncrServiceClass)) {
            try {
              Class customEncryClass = Class.forName(EncrServiceClass);
              ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
              obj.decryptDoc(EFileName, DFileName, UserIndex);
            } catch (ClassNotFoundException cnfe) {
              CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Custom Encrypted Class not found.", false, null, cnfe);
              message = "GetPage_MT : Custom Encrypted Class not found.";
              throw new JPISException(-6001, message);
            } catch (IllegalAccessException iae) {
              CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Not able to access Custom Encryption.", false, null, iae);
              message = "GetPage_MT : Not able to access Custom Encryption.";
              throw new JPISException(-6001, message);
            } catch (IllegalArgumentException iaex) {
              CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Illegal argument in custom encryption method.", false, null, iaex);
              message = "GetPage_MT : Illegal argument in custom encryption method.";
              throw new JPISException(-6001, message);
            } catch (Exception e) {
              String Message = e.getMessage();
              CPISGeneral.ErrorLog_MT(4, -7000, "GetPage_MT", Message, false, null, e);
              message = (new StringBuilder("GetPage_MT : ")).append(Message).toString();
              throw new JPISException(-7000, message);
            }  
          } else {
            CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DFileName);
          } 
        } catch (JPISException ISExcep) {
          if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
          throw ISExcep;
        } 
        try {
          // On the encrypted path only "tif", "tiff" and "pdf" produce output. Any other AppName
          // returns normally with Buf left untouched, and the same happens on the unencrypted
          // path.
          if (!AppName.equalsIgnoreCase("tif") && !AppName.equalsIgnoreCase("tiff")) {
            if (AppName.equalsIgnoreCase("pdf")) {
              // The buffer is sized from oActualDocSize, not oDocSize. readFully throws an
              // EOFException if the decrypted file is shorter than this, and that exception is
              // caught by the outer Exception handler and reported as -1000.
              byte[] data = new byte[ActualDocSize];
              DataInputStream inputStream = new DataInputStream(new FileInputStream(DFileName));
              inputStream.skipBytes(0);
              inputStream.readFully(data);
              inputStream.close();
              PDF pdfReader = PDF.getPDFInReadMode(data, null);
              pdfReader.extractPage(PageNumber, Buf);
            } 
          } else {
            Tif6.retrieveTif6Page(DFileName, PageNumber, Buf);
          } 
        } catch (NGIMException e) {
          // NGIMException from either image library is reported as -6012. Unlike the other
          // handlers, this one does not close the connection itself; the outer Exception handler
          // closes it when it catches the rethrown exception.
          CPISGeneral.ErrorLog_MT(-6012, -6012, "GetPage_MT", (new StringBuilder(" NGIMException occurred while fetching page : ")).append(e.getMessage()).toString(), false, null, e);
          message = (new StringBuilder("GetPage_MT : NGIMException occurred while fetching page : ")).append(e.getMessage()).toString();
          throw new JPISException(-6012, message);
        } 
      } else {
        try {
          boolean BError = false;
          short port = 0;
          String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
          String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
          try {
            port = Short.parseShort(tempstr2);
          } catch (NumberFormatException e) {
            BError = true;
          } 
          time4 = System.currentTimeMillis();
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = Before ISGetPage_MT:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
          if (tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
            if (AppName.equalsIgnoreCase("tif") || AppName.equalsIgnoreCase("tiff")) {
              CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr);
            } else if (AppName.equalsIgnoreCase("pdf")) {
              CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value, cabinetName, oSMSType.value, JtsIsrvr);
            } 
          } else {
            CPISGeneral.ErrorLog(6, 0, "RegisterConnection", (new StringBuilder("Connecting to SMS using IP:")).append(tempstr1).append(": Port :").append(port).append(":").toString());
            if (AppName.equalsIgnoreCase("tif") || AppName.equalsIgnoreCase("tiff")) {
              CPISIOInterface.ISGetPage_MT(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
            } else if (AppName.equalsIgnoreCase("pdf")) {
              CPISIOInterface.ISGetPdfPage_MT(IsIndex, oRemoteSiteId.value, tempstr1, port, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
            } 
          } 
          time5 = System.currentTimeMillis();
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = After ISGetPage_MT:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <AppName>").append(AppName).append("</AppName>").toString());
        } catch (JPISException ISExcep) {
          if (CImageServer.DebugLog.isDebugEnabled())
            CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = ISGetPage_MT failed:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber> <ErrorCode>").append(ISExcep.m_nError).append("</ErrorCode>").toString());
          if (JtsCloseConFlag)
            JtsIsrvr.NGOCloseConnection();
          throw ISExcep;
        } 
      } 
      endtime = System.currentTimeMillis();
      if (CImageServer.ISPACKTIMELOG) {
        // time6 is never set in this method, so the last two columns are computed against whatever
        // value time6 last held, or 0. On the encrypted path time4 and time5 are not set either,
        // so those columns also carry values from earlier calls.
        String TimeMessage = (new StringBuilder("Time taken by DocIndex: ")).append(DocIndex).append(" in GetPage_MT").append("\t\t").append(time2 - time1).append("\t").append(time3 - time2).append("\t").append(time4 - time3).append("\t").append(time5 - time4).append("\t").append(time6 - time5).append("\t").append(endtime - time6).append("\tTotal Time : ").append(endtime - time1).toString();
        CPISGeneral.ErrorLog_MT(0, 0, "GetPage_MT", TimeMessage, false, null);
      } 
      if (CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug(new StringBuilder("GetPage_MT = Before returning from GetPage_MT:\r\n\t<VolumeId>").append(VolumeId).append("</VolumeId> <SiteId>").append(SiteId).append("</SiteId> <DocIndex>").append(DocIndex).append("</DocIndex> <PageNumber>").append(PageNumber).append("</PageNumber>").toString());
      // This is the only close on the success path. It runs only when this method opened the
      // connection.
      if (JtsCloseConFlag)
        JtsIsrvr.NGOCloseConnection();
    } catch (Exception e) {
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Exception", e.getMessage(), false, null, e);
      message = (new StringBuilder("GetPage_MT/Exception : ")).append(e.getMessage()).toString();
      if (JtsCloseConFlag)
        JtsIsrvr.NGOCloseConnection();
      throw new JPISException(JtsCode, message);
    } catch (Error er) {
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Error", er.getMessage(), false, null, er);
      message = (new StringBuilder("GetPage_MT/Error : ")).append(er.getMessage()).toString();
      if (JtsCloseConFlag)
        JtsIsrvr.NGOCloseConnection();
      throw new JPISException(JtsCode, message);
    } finally {
      if (EFileName != null) {
        File hFile = new File(EFileName);
        if (hFile.exists())
          hFile.delete(); 
      } 
      if (DFileName != null) {
        File hFile = new File(DFileName);
        if (hFile.exists())
          hFile.delete(); 
      } 
    } 
  }









	/**
	 * Writes pages StartPageNumber..EndPageNumber (inclusive, 1-based) of one stored document into
	 * Buf. An encrypted document is fetched whole, decrypted into the cache directory, and its
	 * pages are cut out locally. Any other document has its page range fetched straight into Buf.
	 * The transaction-server connection is closed here only if this method opened it.
	 */
	public static void GetPage_MT(JtsConnection JtsCon, String JtsAddress,
			short PortId, String cabinetName, short SiteId, short VolumeId,
			int DocIndex, String UserIndex, int StartPageNumber,
			int EndPageNumber, ByteArrayOutputStream Buf) throws JPISException
	{
		time1 = System.currentTimeMillis();
		if (CImageServer.DebugLog.isDebugEnabled())
		{
			CImageServer.DebugLog
					.debug("GetPage_MT = After entering GetPage_MT:\r\n\t"
							+ "<VolumeId>" + VolumeId + "</VolumeId> "
							+ "<SiteId>" + SiteId + "</SiteId>" + " <DocIndex>"
							+ DocIndex + "</DocIndex>" + " <StartPageNumber>"
							+ StartPageNumber + "</StartPageNumber>"
							+ " <EndPageNumber>" + EndPageNumber
							+ "</EndPageNumber>");
		}
		JtsImgSrvr JtsIsrvr = null;
		JPISIsIndex IsIndex = new JPISIsIndex();

		// Set to true only when this method opens its own connection. A connection passed in as
		// JtsCon is wrapped and used but never closed here, so the caller keeps owning it.
		boolean JtsCloseConFlag = false;
		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		String DFileName = null;
		String EncrServiceClass = null;
		int JtsCode = 0;
		FileOutputStream fout = null;
		FileInputStream fin = null;
		try
		{
			// Rejected only when both are missing. A null JtsCon with an address present means a
			// new socket connection is opened further down.
			if (JtsCon == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPage_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false, null);
				message = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,
						message);
			}

			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001, "GetPage_MT",
						"Invalid PortId specified.", false, null);
				message = "GetPage_MT : " + "Invalid PortId : " + PortId
						+ " specified.";
				throw new JPISException(-6001,
						message);
			}
			// The cabinet name is registered before the remaining arguments are checked. It
			// therefore stays set even if a later check throws.
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPage_MT", "Invalid cabinet name specified.",
						false, null);
				message = "GetPage_MT : " + "Invalid cabinetName : "
						+ cabinetName + " specified ";
				throw new JPISException(-6001,
						message);
			}
			else
				JPISCabinetName.setCabinetName(cabinetName);

			if (VolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPage_MT", "Invalid VolumeId specified.", false,
						null);
				message = "GetPage_MT : " + "Invalid VolumeId : " + VolumeId
						+ " specified ";
				throw new JPISException(-6001,
						message);
			}

			if (SiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPage_MT", "Invalid SiteId specified.", false, null);
				message = "GetPage_MT : " + "Invalid SiteId : " + SiteId
						+ " specified ";
				throw new JPISException(-6001,
						message);
			}

			// A missing user index is sent as an empty string, so the document request never gets
			// a null.
			if (UserIndex == null)
			{
				UserIndex = new String("");
			}

			// Zero is accepted here, while VolumeId and SiteId must be at least 1.
			if (DocIndex < 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPage_MT", "Invalid DocIndex specified.", false,
						null);
				message = "GetPage_MT : " + "Invalid DocIndex : " + DocIndex
						+ " specified ";
				throw new JPISException(-6001,
						message);
			}

			// Pages are numbered from 1. For example, 3..5 asks for three pages, and 4..4 asks for
			// one.
			if (StartPageNumber <= 0)
			{
				CPISGeneral
						.ErrorLog_MT(3, -6001,
								"GetPage_MT",
								"Start Page number requested is not valid. It should be greater than 0",
								false, null);
				message = "GetPage_MT : Start Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001,
						message);
			}
			if (EndPageNumber <= 0)
			{
				CPISGeneral
						.ErrorLog_MT(3, -6001,
								"GetPage_MT",
								"End Page number requested is not valid. It should be greater than 0",
								false, null);
				message = "GetPage_MT : End Page number requested is not valid. It should be greater than 0";
				throw new JPISException(-6001,
						message);
			}
			if (StartPageNumber > EndPageNumber)
			{
				CPISGeneral.ErrorLog_MT(3,
						-6001, "GetPage_MT",
						"Start Page can not greater than End Page", false,
						null);
				message = "GetPage_MT : Start Page can not greater than End Page";
				throw new JPISException(-6001,
						message);
			}

			// Buf is only appended to and never reset, so anything the caller already wrote into
			// it stays in front of the pages.
			if (Buf == null)
			{
				CPISGeneral
						.ErrorLog_MT(3, -6001,
								"GetPage_MT",
								"Invalid Output Parameter For Buf:NULL specified.",
								false, null);
				message = "GetPage_MT : " + "Invalid Output Parameter For Buf: "
						+ Buf + " specified ";
				throw new JPISException(-6001,
						message);
			}

			time2 = System.currentTimeMillis();

			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog
						.debug("GetPage_MT = Before making JTS Conection:\r\n\t"
								+ "<VolumeId>"
								+ VolumeId
								+ "</VolumeId> "
								+ "<SiteId>"
								+ SiteId
								+ "</SiteId>"
								+ " <DocIndex>"
								+ DocIndex
								+ "</DocIndex>"
								+ " <StartPageNumber>"
								+ StartPageNumber
								+ "</StartPageNumber>"
								+ " <EndPageNumber>"
								+ EndPageNumber
								+ "</EndPageNumber>");
			}

			// Connection precedence is a per-cabinet properties entry first, then the global JNDI
			// settings, and then the passed-in connection or JtsAddress/PortId. Only the first
			// rule that matches is tried, with no fallback to the next one on failure.
			if (CImageServer.ISReadIni
					&& (CImageServer.CabAppServer.get(cabinetName)) != null)
			{
				try
				{
					Properties env = new Properties();
					env = (Properties) CImageServer.CabAppServer
							.get(cabinetName);
					// Every lookup property goes through encodeForLDAP before it is logged or used
					// to connect.
					String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
					String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT = Registered JTS Conection :\r\n\t"
										+ "<PROVIDER_URL>"
										+ pURL
										+ "</PROVIDER_URL>"
										+ " <INITIAL_CONTEXT_FACTORY>"
										+ inContext
										+ "</INITIAL_CONTEXT_FACTORY>"
										+ " <LOOKUP_BEAN>"
										+ lookupBean
										+ "</LOOKUP_BEAN> ");
					}
					// Failing to connect leaves JtsIsrvr null and JtsCloseConFlag false, so none
					// of the later close calls touches it.
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean,
							urlPackage, partition);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT =JTS Conection(IsJNDI) failed:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber
										+ "</EndPageNumber>"
										+ " <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}

			}
			else if (CImageServer.IsJNDI)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr
							.NGOConnectToServer(CImageServer.ISProviderURL,
									CImageServer.ISJndiContextFactory,
									CImageServer.ISLookupBean,
									CImageServer.ISUrlPackagePrefix,
									CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT =JTS Conection(IsJNDI) failed:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber
										+ "</EndPageNumber>"
										+ " <JtsCode>" + JtsCode + "</JtsCode>");
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
							JtsExcep.errorMsg, false, null, JtsExcep);
					message = "GetPage_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else
			{
				if (JtsCon == null)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId,
								0);
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();

						if (CImageServer.DebugLog.isDebugEnabled())
						{
							CImageServer.DebugLog
									.debug("GetPage_MT =JTS Conection failed:\r\n\t"
											+ "<VolumeId>"
											+ VolumeId
											+ "</VolumeId> "
											+ "<SiteId>"
											+ SiteId
											+ "</SiteId>"
											+ " <DocIndex>"
											+ DocIndex
											+ "</DocIndex>"
											+ " <StartPageNumber>"
											+ StartPageNumber
											+ "</StartPageNumber>"
											+ " <EndPageNumber>"
											+ EndPageNumber
											+ "</EndPageNumber>"
											+ " <JtsCode>"
											+ JtsCode
											+ "</JtsCode>");
						}
						CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
								JtsExcep.errorMsg, false, null, JtsExcep);
						message = "GetPage_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog
						.debug("GetPage_MT =After JTS Conection and before NGOISGetDocument:\r\n\t"
								+ "<VolumeId>"
								+ VolumeId
								+ "</VolumeId> "
								+ "<SiteId>"
								+ SiteId
								+ "</SiteId>"
								+ " <DocIndex>"
								+ DocIndex
								+ "</DocIndex>"
								+ " <StartPageNumber>"
								+ StartPageNumber
								+ "</StartPageNumber>"
								+ " <EndPageNumber>"
								+ EndPageNumber + "</EndPageNumber>");
			}

			// These holders are output parameters that NGOISGetDocument fills in. They give the
			// storage location, the size, the remote-site addressing and the encryption flag of
			// the document.
			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString oVolBlockPath = new JPDBString();
			JPDBInteger oDocOffset = new JPDBInteger();
			JPDBInteger oDocSize = new JPDBInteger();
			JPDBInteger oSQLStat = new JPDBInteger();
			JPDBShort oRemoteSiteId = new JPDBShort();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBString oSiteName = new JPDBString();

			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			JPDBString Version = new JPDBString();
			JPDBShort DocHeader = new JPDBShort();
			JPDBShort VolBlockHeader = new JPDBShort();
			JPDBShort DiskId = new JPDBShort();
			JPDBShort OldVolumeId = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			JPDBChar oIsEncrypt = new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileExt = new JPDBString();
			JPDBString oFileType = new JPDBString();
			int ReadSize;
			time3 = System.currentTimeMillis();
			try
			{
				JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, SiteId,
						DocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId,
						oVolBlockPath, oDocOffset, oDocSize, oSiteName,
						oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,
						DocHeader, VolBlockHeader, DiskId, OldVolumeId,
						oSQLStat, oSMSType, oIsEncrypt, oActualDocSize,
						oFileExt, oFileType);
				// A call can return without an exception and still report failure through a
				// nonzero SQL status. That status becomes the error code of the thrown exception.
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetPage_MT",
							oSQLStat.errorMsg, false, null);
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT =NGOISGetDocument failed:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber
										+ "</EndPageNumber>"
										+ " <SQLStat>"
										+ oSQLStat.value
										+ "</SQLStat>");
					}
					message = "GetPage_MT : " + oSQLStat.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}

			}
			catch (JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
						Excep.errorMsg, false, null, Excep);
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog
							.debug("GetPage_MT =NGOISGetDocument failed:\r\n\t"
									+ "<VolumeId>"
									+ VolumeId
									+ "</VolumeId> "
									+ "<SiteId>"
									+ SiteId
									+ "</SiteId>"
									+ " <DocIndex>"
									+ DocIndex
									+ "</DocIndex>"
									+ " <StartPageNumber>"
									+ StartPageNumber
									+ "</StartPageNumber>"
									+ " <EndPageNumber>"
									+ EndPageNumber
									+ "</EndPageNumber>"
									+ " <JtsCode>"
									+ JtsCode
									+ "</JtsCode>");
				}
				message = "GetPage_MT : " + Excep.errorMsg;
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
			time4 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog
						.debug("GetPage_MT =After NGOISGetDocument:\r\n\t"
								+ "<VolumeId>"
								+ VolumeId
								+ "</VolumeId> "
								+ "<SiteId>"
								+ SiteId
								+ "</SiteId>"
								+ " <DocIndex>"
								+ DocIndex
								+ "</DocIndex>"
								+ " <StartPageNumber>"
								+ StartPageNumber
								+ "</StartPageNumber>"
								+ " <EndPageNumber>"
								+ EndPageNumber + "</EndPageNumber>");
			}

			// The document header length is skipped unless the SMS type is 1 and the file type is
			// "V" or "U". For example, an offset of 1000 with a header of 64 is read from 1064,
			// while a type-1 "V" document is read from 1000.
			if (oSMSType.value != 1
					|| (!("V".equals(oFileType.value)) && (!("U"
							.equals(oFileType.value)))))
				oDocOffset.value += DocHeader.value;

			int ActualDocSize = 0;
			char IsEncrypt = oIsEncrypt.value;
			ActualDocSize = oActualDocSize.value;
			int ReadSize1 = oDocSize.value;
			ReadSize = ReadSize1;
			// Both 'y' and 'Y' select the decrypt path. Any other flag value is treated as plain
			// data whose pages are taken remotely.
			if (IsEncrypt == 'y' || IsEncrypt == 'Y')
			{
				// The encrypted copy and the decrypted copy are named from DocIndex in the cache
				// directory. The finally block at the end deletes both of them on every exit.
				EFileName = CImageServer.CacheDir.getAbsolutePath()
						+ System.getProperty("file.separator") + "Etemp_"
						+ DocIndex;
				DFileName = CImageServer.CacheDir.getAbsolutePath()
						+ System.getProperty("file.separator") + "Dtemp_"
						+ DocIndex;
				try
				{
					boolean BError = false;
					short port = 0;
					// An SMS address and port from the ini override the site registered for the
					// document. They are used only when both are non-empty and the port parses as
					// a short. Otherwise, for example with an empty value, "abc" or 40000, the
					// registered remote site address and port are used.
					String tempstr1 = CImageServer.readIniForSMS("SMSIp",
							oRemoteSiteId.value, cabinetName);
					String tempstr2 = CImageServer.readIniForSMS("SMSPort",
							oRemoteSiteId.value, cabinetName);

					try
					{
						port = Short.parseShort(tempstr2);
					}
					catch (NumberFormatException e)
					{
						BError = true;
					}
					if ((!(tempstr1.equalsIgnoreCase("")))
							&& (!(tempstr2.equalsIgnoreCase("")) && (!BError)))
					{
						CPISGeneral.ErrorLog(
								6,
								0,
								"RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						// The whole stored document (ReadSize bytes from the adjusted offset) is
						// written to EFileName, with no page selection yet.
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
								oRemoteSiteId.value, tempstr1, port,
								oVolBlockId.value, oVolBlockPath.value,
								ReadSize, oDocOffset.value, EFileName,
								OldVolumeId.value, DiskId.value, Version.value);

					}
					else
					{
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,
								oRemoteSiteId.value, oRemoteSiteAdd.value,
								oRemotePortId.value, oVolBlockId.value,
								oVolBlockPath.value, ReadSize, oDocOffset.value,
								EFileName, OldVolumeId.value, DiskId.value,
								Version.value, cabinetName, oSMSType.value,
								JtsIsrvr, DocIndex, oFileExt.value,
								oFileType.value);
					}
				}
				catch (JPISException ISExcep)
				{
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT = ISGetPage_MT failed:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber
										+ "</EndPageNumber>"
										+ " <ErrorCode>"
										+ ISExcep.m_nError
										+ "</ErrorCode>");
					}
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
				// New holders are created so that volume attributes are not mixed with values left
				// over from the document lookup. oVolBlockPath is replaced as well, but the
				// document was already read with the earlier path.
				oSiteName = new JPDBString();
				JPDBShort oHomeSite = new JPDBShort();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();
				JPDBString oEncrServiceClass = new JPDBString();

				try
				{
					// The key, the algorithm and the optional custom decryption class come from
					// the volume, not from the document.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId,
							oHomeSite, oSiteName, oVolumeName, oVolBlockSize,
							oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag,
							oSecretWordAlgorithm, oEncrSecret,
							oEncrServiceClass);
					if (oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
								"GetPage_MT", oSQLStat.errorMsg, false, null);
						message = " GetPage_MT : " + oSQLStat.errorMsg;
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}
					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;
					EncrServiceClass = oEncrServiceClass.value;

				}
				catch (JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetPage_MT",
							Excep.errorMsg, false, null, Excep);
					message = " GetPage_MT : " + Excep.errorMsg;
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog
							.debug("GetPage_MT = Before DecryptDoc_MT:\r\n\t"
									+ "<VolumeId>"
									+ VolumeId
									+ "</VolumeId> "
									+ "<SiteId>"
									+ SiteId
									+ "</SiteId>"
									+ " <DocIndex>"
									+ DocIndex
									+ "</DocIndex>"
									+ " <StartPageNumber>"
									+ StartPageNumber
									+ "</StartPageNumber>"
									+ " <EndPageNumber>"
									+ EndPageNumber
									+ "</EndPageNumber>");
				}
				try
				{
					// If the volume names a service class, that class is loaded by name. It must
					// have a no-argument constructor and implement ISEncryptionService. With no
					// class name, the built-in decryption using the volume's algorithm and key is
					// used.
					if (EncrServiceClass != null
							&& (!"".equals(EncrServiceClass)))
					{
						try
						{
							Class customEncryClass = Class
									.forName(EncrServiceClass);
							ISEncryptionService obj = (ISEncryptionService) customEncryClass
									.newInstance();
							obj.decryptDoc(EFileName, DFileName, UserIndex);
						}
						catch (ClassNotFoundException cnfe)
						{
							CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetPage_MT",
									"Custom Encrypted Class not found.", false,
									null, cnfe);
							message = "GetPage_MT : "
									+ "Custom Encrypted Class not found.";
							throw new JPISException(
									-6001, message);

						}
						catch (IllegalAccessException iae)
						{
							CPISGeneral.ErrorLog_MT(3,
									-6001,
									"GetPage_MT",
									"Not able to access Custom Encryption.", false,
									null, iae);
							message = "GetPage_MT : "
									+ "Not able to access Custom Encryption.";
							throw new JPISException(
									-6001, message);
						}
						catch (IllegalArgumentException iaex)
						{
							CPISGeneral
									.ErrorLog_MT(3,
											-6001,
											"GetPage_MT",
											"Illegal argument in custom encryption method.",
											false, null, iaex);
							message = "GetPage_MT : "
									+ "Illegal argument in custom encryption method.";
							throw new JPISException(
									-6001, message);
						}
						catch (Exception e)
						{
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, "GetPage_MT",
									Message, false, null, e);
							message = "GetPage_MT : " + Message;
							throw new JPISException(-7000, message);
						}
					}
					else
						CPISSecureTxn.DecryptDoc_MT(EFileName,
								SecretWordAlgorithm, EncrKey, DFileName);

				}
				catch (JPISException ISExcep)
				{
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog
							.debug("GetPage_MT = After DecryptDoc_MT:\r\n\t"
									+ "<VolumeId>"
									+ VolumeId
									+ "</VolumeId> "
									+ "<SiteId>"
									+ SiteId
									+ "</SiteId>"
									+ " <DocIndex>"
									+ DocIndex
									+ "</DocIndex>"
									+ " <StartPageNumber>"
									+ StartPageNumber
									+ "</StartPageNumber>"
									+ " <EndPageNumber>"
									+ EndPageNumber
									+ "</EndPageNumber>");
				}
				int PageIndex = 0;
				try
				{
					long lPageId = System.currentTimeMillis();
					// Random suffixes keep the temporary page files of separate calls for the same
					// document from sharing names.
					File SrcFile = new File(DFileName + "_retrieveSrcPage"
							+ "tif" + (new SecureRandom()).nextInt());
					File DestFile = new File(DFileName + "_retrieveDestPage"
							+ "tif" + (new SecureRandom()).nextInt());
					ByteArrayOutputStream outData = new ByteArrayOutputStream();
					// Extract each requested page from the decrypted file and append it to one TIFF
					for (PageIndex = StartPageNumber; PageIndex <= EndPageNumber; PageIndex++)
					{
						Tif6.retrieveTif6Page(DFileName, PageIndex, outData);
						// The first requested page becomes the destination TIFF, and every later
						// page is written to SrcFile and appended to it. For example, 2..4 writes
						// page 2 to DestFile and then appends pages 3 and 4 in order.
						if (PageIndex == StartPageNumber)
						{
							fout = new FileOutputStream(DestFile);
							byte[] abyte0 = outData.toByteArray();
							fout.write(abyte0);
							// The buffer is cleared after each page, so the next retrieval writes
							// only its own page's bytes.
							outData.reset();
							fout.close();
							fout = null;
						}
						else
						{
							fout = new FileOutputStream(SrcFile);
							byte[] abyte0 = outData.toByteArray();
							fout.write(abyte0);
							outData.reset();
							fout.close();
							fout = null;
							Tif6.appendTif6IntoTif6(SrcFile.getAbsolutePath(),
									DestFile.getAbsolutePath());
						}
					}
					// The assembled multi-page TIFF is copied into the caller's Buf, after which
					// both temporary page files are removed.
					fin = new FileInputStream(DestFile);
					int ch;
					while ((ch = fin.read()) != -1)
					{
						Buf.write(ch);
					}

					fin.close();
					fin = null;

					if (SrcFile.exists())
						SrcFile.delete();

					if (DestFile.exists())
						DestFile.delete();
				}
				catch (NGIMException e)
				{
					CPISGeneral
							.ErrorLog_MT(
									-6012,
									-6012,
									"GetPage_MT",
									" NGIMException occurred while fetching page : "
											+ e.getMessage(), false, null, e);
					message = "GetPage_MT : "
							+ "NGIMException occurred while fetching page : "
							+ e.getMessage();
					throw new JPISException(
							-6012, message);
				}
				finally
				{
					if (fin != null)
						fin.close();
					if (fout != null)
						fout.close();
				}
			}
			else
			{
				try
				{
					boolean BError = false;
					short port = 0;
					String tempstr1 = CImageServer.readIniForSMS("SMSIp",
							oRemoteSiteId.value, cabinetName);
					String tempstr2 = CImageServer.readIniForSMS("SMSPort",
							oRemoteSiteId.value, cabinetName);

					try
					{
						port = Short.parseShort(tempstr2);
					}
					catch (NumberFormatException e)
					{
						BError = true;
					}
					time5 = System.currentTimeMillis();
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT =Before ISGetPage_MT:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber + "</EndPageNumber>");
					}
					if ((!(tempstr1.equalsIgnoreCase("")))
							&& (!(tempstr2.equalsIgnoreCase("")) && (!BError)))
					{
						CPISGeneral.ErrorLog(
								6,
								0,
								"RegisterConnection",
								"Connecting to SMS using IP:" + tempstr1
										+ ": Port :" + port + ":");
						// In the non-encrypted path the page range is selected remotely and
						// written straight into Buf, with no local temporary files.
						CPISIOInterface.ISGetPage_MT(IsIndex,
								oRemoteSiteId.value, tempstr1, port,
								oVolBlockId.value, oVolBlockPath.value,
								ReadSize, oDocOffset.value, StartPageNumber,
								EndPageNumber, Buf, OldVolumeId.value,
								DiskId.value, Version.value);
					}
					else
					{
						CPISIOInterface.ISGetPage_MT(IsIndex,
								oRemoteSiteId.value, oRemoteSiteAdd.value,
								oRemotePortId.value, oVolBlockId.value,
								oVolBlockPath.value, ReadSize, oDocOffset.value,
								StartPageNumber, EndPageNumber, Buf,
								OldVolumeId.value, DiskId.value, Version.value,
								cabinetName, oSMSType.value, JtsIsrvr);
					}
					time6 = System.currentTimeMillis();
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT =After ISGetPage_MT:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber + "</EndPageNumber>");
					}
				}
				catch (JPISException ISExcep)
				{
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog
								.debug("GetPage_MT =ISGetPage_MT failed:\r\n\t"
										+ "<VolumeId>"
										+ VolumeId
										+ "</VolumeId> "
										+ "<SiteId>"
										+ SiteId
										+ "</SiteId>"
										+ " <DocIndex>"
										+ DocIndex
										+ "</DocIndex>"
										+ " <StartPageNumber>"
										+ StartPageNumber
										+ "</StartPageNumber>"
										+ " <EndPageNumber>"
										+ EndPageNumber
										+ "</EndPageNumber>"
										+ " <ErrorCode>"
										+ ISExcep.m_nError
										+ "</ErrorCode>");
					}
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
			}

			endtime = System.currentTimeMillis();
			// The timing line gives, in order, the validation time, the connect time, the document
			// lookup, the setup before page retrieval, the page retrieval and the tail, followed
			// by the total. The timestamps are static fields shared by every caller of this class.
			if(CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken by DocIndex: "+ DocIndex +" in GetPage_MT" + "\t\t"
						+ (time2 - time1) + "\t" + (time3 - time2) + "\t"
						+ (time4 - time3) + "\t" + (time5 - time4) + "\t"
						+ (time6 - time5) + "\t" + (endtime - time6)
						+ "\tTotal Time : " + (endtime - time1);
				CPISGeneral.ErrorLog_MT(0, 0, "GetPage_MT", TimeMessage, false,
						null);
			}
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog
						.debug("GetPage_MT =Before returning from GetPage_MT:\r\n\t"
								+ "<VolumeId>"
								+ VolumeId
								+ "</VolumeId> "
								+ "<SiteId>"
								+ SiteId
								+ "</SiteId>"
								+ " <DocIndex>"
								+ DocIndex
								+ "</DocIndex>"
								+ " <StartPageNumber>"
								+ StartPageNumber
								+ "</StartPageNumber>"
								+ " <EndPageNumber>"
								+ EndPageNumber + "</EndPageNumber>");
			}
			// The connection is closed only on success here, and only if this method opened it.
			// Error paths make the same check before they throw.
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch (Exception e)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Exception",
					e.getMessage(), false, null, e);
			message = "GetPage_MT/Exception : " + e.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		catch (Error er)
		{
			JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetPage_MT/Error", er
					.getMessage(), false, null, er);
			message = "GetPage_MT/Error : " + er.getMessage();
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		finally
		{

			// The encrypted and decrypted copies are removed on success and on failure alike, so
			// that plain document data does not stay in the cache directory.
			if (EFileName != null)
			{
				File hFile = new File(EFileName);
				if (hFile.exists())
				{
					hFile.delete();
				}
			}

			if (DFileName != null)
			{
				File hFile = new File(DFileName);
				if (hFile.exists())
				{
					hFile.delete();
				}
			}
		}
	}




private static String encodeForLDAP(String param)
{
        String encodedParam = "";
        if(param == null)
                return null;
        encodedParam = param.replaceAll("'","'");
        return encodedParam;
}

/**
 * Returns null for null input; otherwise the result of the single-quote replacement.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,int PageNumber,String cabinetName, ByteArrayOutputStream Buf,
		         JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		         JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
 		         JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort DiskId,JPDBShort OldVolumeId
                         ) throws JPISException
{
	// Shared static start time; the log message below reports the difference from endtime.
	time1 = System.currentTimeMillis();
	JPISIsIndex IsIndex = new JPISIsIndex();
	String message = null;

	// Only the volume and document identify the index here; the rest of the location travels in
	// the separate arguments.
	IsIndex.m_sVolumeId= VolumeId;
	IsIndex.m_nDocIndex = DocIndex;

	// Skip the document header to get the absolute offset
	oDocOffset.value += DocHeader.value;

	// The size is taken after the offset shift and is not reduced by the header length.
	int ReadSize = oDocSize.value;
    try
    {
        boolean BError = false;
        short smsport = 0;
        // SMS settings are looked up per remote site and cabinet, so the same site can route
        // differently per cabinet.
        String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
        String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

        try
        {
            // The port must fit a signed short. "8080" parses, but "70000" or a non-numeric value
            // sets BError, and the site's own address and port are used instead.
            smsport = Short.parseShort(tempstr2);
        }
        catch(NumberFormatException ae)
        {
            BError = true;
        }
        // Use the configured SMS endpoint when both IP and a valid port are set
        if((!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("")) && !BError)
        {
             CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+smsport+":");
              CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, tempstr1, smsport, oVolBlockId.value,oVolBlockPath.value,
                                               ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        } else {
	         // Fallback path: reads through the remote site address and port held in the caller's
	         // holders.
	         CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value,oVolBlockPath.value,
                                               ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        	}
        endtime = System.currentTimeMillis();

        if (CImageServer.ISPACKTIMELOG) {
            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t"
                                 + (endtime- time1)+"\tTotal Time : " + (endtime- time1);
			CPISGeneral.ErrorLog_MT (0, 0, "GetPage_MT",TimeMessage, false, null);
        }
      }
      catch (Exception e)
      {
        int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
		message = "GetPage_MT/Exception : "+e.getMessage();
        throw new JPISException (JtsCode, message);
      }
      catch (Error er)
      {
        int JtsCode = -1000;
         CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
      }

}


/**
 * Range variant of the single-page read. It uses the same routing and offset handling, but passes
 * StartPageNumber and EndPageNumber through.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,int StartPageNumber, int EndPageNumber,String cabinetName, ByteArrayOutputStream Buf,
		         JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		         JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
 		         JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort DiskId,JPDBShort OldVolumeId
                         ) throws JPISException
{
	time1 = System.currentTimeMillis();
	JPISIsIndex IsIndex = new JPISIsIndex();
	String message = null;

	IsIndex.m_sVolumeId= VolumeId;
	IsIndex.m_nDocIndex = DocIndex;

	// Skip the document header to get the absolute offset
	oDocOffset.value += DocHeader.value;

	int ReadSize = oDocSize.value;
    try
    {
        boolean BError = false;
        short smsport = 0;
        String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
        String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

        try
        {
            smsport = Short.parseShort(tempstr2);
        }
        catch(NumberFormatException ae)
        {
            BError = true;
        }
        // Use the configured SMS endpoint when both IP and a valid port are set
        if((!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("")) && !BError)
        {
             CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+smsport+":");

	         CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, tempstr1, smsport, oVolBlockId.value,oVolBlockPath.value,ReadSize, oDocOffset.value, StartPageNumber, EndPageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        } else {
	         CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value,oVolBlockPath.value,ReadSize, oDocOffset.value, StartPageNumber, EndPageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        	}
        endtime = System.currentTimeMillis();

        if (CImageServer.ISPACKTIMELOG) {
            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t"
                                 + (endtime- time1)+"\tTotal Time : " + (endtime- time1);
			CPISGeneral.ErrorLog_MT (0, 0, "GetPage_MT",TimeMessage, false, null);
        }
      }
      catch (Exception e)
      {
        int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
		message = "GetPage_MT/Exception : "+e.getMessage();
        throw new JPISException (JtsCode, message);
      }
      catch (Error er)
      {
        int JtsCode = -1000;
         CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
      }

}


/**
 * Variant without a cabinet name. It never consults the SMS settings and always reads through the
 * site address and port from the holders.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,
                        int PageNumber, ByteArrayOutputStream Buf,
		        JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		        JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
                        JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader,
                        JPDBShort DiskId,
                        JPDBShort OldVolumeId
                        )
throws JPISException

{
	time1 = System.currentTimeMillis();
    String message = null;
    try
    {
        JPISIsIndex IsIndex = new JPISIsIndex();
        IsIndex.m_sVolumeId= VolumeId;
        IsIndex.m_nDocIndex = DocIndex;

        // Skip the document header to get the absolute offset
        oDocOffset.value += DocHeader.value;

		int ReadSize = oDocSize.value;
        CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value,oVolBlockPath.value,
                                     ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        endtime = System.currentTimeMillis();

        if (CImageServer.ISPACKTIMELOG) {
            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t"
                                 + (endtime- time1)+"\tTotal Time : " + (endtime- time1);
            CPISGeneral.ErrorLog_MT (0, 0, "GetPage_MT",TimeMessage, false, null);
        }
     }
    catch (Exception e)
    {
        int JtsCode = -1000;
	CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
	message = "GetPage_MT/Exception : "+e.getMessage();
        throw new JPISException (JtsCode, message);
    }
    catch (Error er)
    {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
    }

}




/**
 * Cabinet-aware wrapper. It records the cabinet name and then delegates to the variant without a
 * cabinet name, so no SMS lookup happens on this path.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,
                        int PageNumber, ByteArrayOutputStream Buf,
		        JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		        JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
                        JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader,
                        JPDBShort DiskId,
                        JPDBShort OldVolumeId,String cabinetName
                        )
throws JPISException
{
	time1 = System.currentTimeMillis();
    String message = null;
	try
 	{
	  		// A null cabinet name is rejected before anything else is changed, which leaves the
	  		// offset holder untouched.
	  		if( cabinetName == null )
		    {
    	  		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT", "Invalid cabinetName specified", false, null);
				message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";
    		    // This exception is caught by the handler below and rethrown with code -1000, so
    		    // callers receive -1000 rather than -6001.
    		    throw new JPISException( -6001, message );
      		}
      		else
      		{
      			// The name must be set before delegating, because the delegated read takes no
      			// cabinet argument.
      			JPISCabinetName.setCabinetName (cabinetName);
                GetPage_MT(VolumeId, DocIndex, PageNumber, Buf, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize,
                        oRemoteSiteId, oRemoteSiteAdd, oRemotePortId,
                        Version, DocHeader, DiskId, OldVolumeId);
      		}

    }
    catch (Exception e)
    {
        int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
		message = "GetPage_MT/Exception : "+e.getMessage();
	throw new JPISException (JtsCode, message);
    }
    catch (Error er)
    {
        int JtsCode = -1000;
       CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
    }
}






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



    public static void DeleteDocFromRemoteSite_MT(JtsConnection JtsCon,
            String JtsAddress,
            short JtsPortId, String cabinetName, JPISIsIndex IsIndex,
            short SiteId) throws JPISException {

        JtsImgSrvr JtsIsrvr = null;

        boolean JtsCloseConFlag = false;

        String message = null;

        String ISEncoding = CImageServer.ISEncoding;

        try {

            if ((JtsCon == null) && (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.", false, null);
                message =
                        "DeleteDocFromRemoteSite_MT : Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // A short can never exceed 65535, so in practice only negative port ids are rejected.
            if (JtsPortId < 0 || JtsPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid PortId specified.", false, null);
                message
                        = "DeleteDocFromRemoteSite_MT : Invalid PortId "
                        + " : " + JtsPortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid cabinetName specified", false, null);
                message = "DeleteDocFromRemoteSite_MT : Invalid cabinetName "
                        + " : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            // The cabinet name is recorded globally before the remaining checks, so it stays set
            // even when a later validation fails.
            JPISCabinetName.setCabinetName(cabinetName);


            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT",
                        "Invalid IsIndex specified", false, null);
                message = "DeleteDocFromRemoteSite_MT : Invalid IsIndex "
                        + " : " + IsIndex + " specified.";
                throw new JPISException(-6001, message);
            }

            // Site ids must be strictly positive; zero is rejected.
            if (SiteId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.",
                        false, null);
                message
                        = "DeleteDocFromRemoteSite_MT : Invalid SiteId "
                        + ": " + SiteId + " specified.";
                throw new JPISException(-6001, message);
            }


            // Connection choice follows a fixed priority: the JNDI lookup wins over both JtsCon
            // and JtsAddress, then a new socket connection when JtsCon is null, and finally the
            // caller's existing connection.
            if (CImageServer.IsJNDI) {

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(
                            CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);

                    // Set only after a successful connect, so the cleanup paths never try to close
                    // a connection that failed to open.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    // Reset so no half-built server object is used; the flag is still false, so no
                    // cleanup closes it.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "DeleteDocFromRemoteSite_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "DeleteDocFromRemoteSite_MT : "+ JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else if (JtsCon == null) {
                // If JtsCon is NULL, connection is made to the JTS. This should be
                // closed before returning Success or Failure.

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    // The JtsAddress null check above ensures an address is present when this
                    // branch is reached without JNDI.
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "DeleteDocFromRemoteSite_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "DeleteDocFromRemoteSite_MT : "+ JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else {
                // Wraps the caller's connection; JtsCloseConFlag stays false so this method never
                // closes it.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();

            try {

                JtsIsrvr.NGOISDeleteDocFromRemoteSite(cabinetName,
                        IsIndex.m_sVolumeId,
                        IsIndex.m_nDocIndex,
                        SiteId,
                        oSQLStat);

                // A non-zero status reported by the server is treated as failure even though no
                // exception was thrown.
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "DeleteDocFromRemoteSite_MT",
                            oSQLStat.errorMsg, false, null);

                    message="DeleteDocFromRemoteSite_MT : "+oSQLStat.errorMsg;
                    // Close only a connection this method opened; a caller-supplied JtsCon stays
                    // open and remains owned by the caller.
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(oSQLStat.value, message);
                }

            } /*End of try*/ catch (JtsException Excep) {

                int JtsCode = Excep.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, JtsCode,
                        "DeleteDocFromRemoteSite_MT", Excep.errorMsg, false,
                        null, Excep);

                message="DeleteDocFromRemoteSite_MT : "+ Excep.errorMsg;

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                throw new JPISException(JtsCode, message);

            }

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            return;

        } /*End of try*/ catch (Exception e) {

            // This handler also receives the JPISExceptions thrown above, so the codes -6001, the
            // JTS code or oSQLStat.value are all replaced by -1000 here.
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "DeleteDocFromRemoteSite_MT/Exception", e.getMessage(), false,
                    null, e);

            message="DeleteDocFromRemoteSite_MT/Exception : "+ e.getMessage();
            // The connection may already have been closed on the non-zero-status or JtsException
            // path before reaching here, so NGOCloseConnection can be called a second time for the
            // same connection.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        } /*End of catch(Exception)*/ catch (Error er) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "DeleteDocFromRemoteSite_MT/Error", er.getMessage(), false,
                    null, er);
            message = "DeleteDocFromRemoteSite_MT/Error : "+ er.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        }   /*End of catch(Error)*/
    }
        
        
     /**
      * Salvages the document identified by cabinet, volume id and doc index. Connection handling
      * and error mapping match DeleteDocFromRemoteSite_MT, except that no site id is required.
      */
     public static void SalvageDoc_MT(JtsConnection JtsCon,
            String JtsAddress,
            short JtsPortId, String cabinetName, JPISIsIndex IsIndex)
            throws JPISException {

        JtsImgSrvr JtsIsrvr = null;

        boolean JtsCloseConFlag = false;

        String message = null;

        String ISEncoding = CImageServer.ISEncoding;

        try {

            if ((JtsCon == null) && (JtsAddress == null)) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.", false, null);

                message =
                        "SalvageDoc_MT : Invalid Socket Handle or Connection parameters to connect to "
                        + "Transaction Server.";
                throw new JPISException(-6001, message);
            }

            // Only negative values can fail here, because a short is never above 65535.
            if (JtsPortId < 0 || JtsPortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid PortId specified.", false, null);
                message
                        = "SalvageDoc_MT : Invalid JtsPortId "
                        + " : " + JtsPortId + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid cabinetName specified", false, null);
                message = "SalvageDoc_MT : Invalid cabinetName "
                        + " : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            JPISCabinetName.setCabinetName(cabinetName);


            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT",
                        "Invalid IsIndex specified", false, null);
                message = "SalvageDoc_MT : Invalid IsIndex "
                        + " : " + IsIndex + " specified.";
                throw new JPISException(-6001, message);
            }

            // JNDI settings take priority over both JtsCon and JtsAddress.
            if (CImageServer.IsJNDI) {

                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(
                            CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "SalvageDoc_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "SalvageDoc_MT : "+ JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else if (JtsCon == null) {
                // If JtsCon is NULL, connection is made to the JTS. This should be
                // closed before returning Success or Failure.

                try {

                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);

                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {

                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode, "SalvageDoc_MT",
                            JtsExcep.errorMsg, false, null, JtsExcep);

                    message = "SalvageDoc_MT : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);

                }
            } else {
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }

            JPDBInteger oSQLStat = new JPDBInteger();

            try {

                JtsIsrvr.NGOISSalvageDoc(cabinetName,
                        IsIndex.m_sVolumeId,
                        IsIndex.m_nDocIndex,
                        oSQLStat);

                // A non-zero status is a failure even without an exception; it is later remapped
                // to -1000 by the outer catch.
                if (oSQLStat.value != 0) {

                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "SalvageDoc_MT",
                            oSQLStat.errorMsg, false, null);

                    message="SalvageDoc_MT : "+ oSQLStat.errorMsg;
                    if (JtsCloseConFlag) {
                        JtsIsrvr.NGOCloseConnection();
                    }

                    throw new JPISException(oSQLStat.value, message);
                }

            } /*End of try*/
            catch (JtsException Excep) {

                int JtsCode = Excep.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, JtsCode, "SalvageDoc_MT",
                        Excep.errorMsg, false, null, Excep);

                message="SalvageDoc_MT : "+Excep.errorMsg; 

                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }

                throw new JPISException(JtsCode, message);

            }

            // Success path: release the connection only when this method opened it.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            return;

        } /*End of try*/
        catch (Exception e) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "SalvageDoc_MT/Exception", e.getMessage(), false, null, e);

            message = "SalvageDoc_MT/Exception : "+e.getMessage();

            // The connection may already have been closed on a failure path before this catch
            // runs.
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        } /*End of catch(Exception)*/
        catch (Error er) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "SalvageDoc_MT/Error",
                    er.getMessage(), false, null, er);

            message = "SalvageDoc_MT/Error : "+er.getMessage();

            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }

            throw new JPISException(JtsCode,message);

        } /*End of catch(Error)*/

    }

    /**
     * Reads ReadSize bytes starting at ReadOffset within the document body into DocFileName. The
     * caller supplies an open JtsIsrvr and keeps ownership of it, so this method never closes it.
     * oSiteName is filled by NGOISGetDocument.
     */
    public static void GetDocPartial_MT(String cabinetName,
            JPISIsIndex IsIndex, String UserIndex,
            int ReadOffset, int ReadSize, String DocFileName,
            JtsImgSrvr JtsIsrvr,  CSMSRqstr hRemoteSMSSrc,
            short ClientSite, boolean RepLogFlag,
            RandomAccessFile repLogFile,JPDBString oSiteName)
    throws JPISException {

        String message = null;

        try {

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocPartial_MT", "Invalid cabinet name specified.",
                        RepLogFlag, repLogFile);

                message = "Invalid Cabinet Name"+" : " + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }

            JPISCabinetName.setCabinetName(cabinetName);


            if (IsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "Invalid IsIndex specified.", RepLogFlag, repLogFile);

                message = "Invalid IsIndex : NULL  specified.";
                throw new JPISException(-6001, message);
            }

            if (UserIndex == null) {
                // Treat a missing user index as empty so the index check below can call equals
                // without a null test.
                UserIndex = new String("");
            }

            // At least one locator is required: a non-negative doc index or a non-empty user
            // index.
            if((IsIndex.m_nDocIndex < 0) && (UserIndex.equals(""))) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial",
                        "No valid index passed", RepLogFlag, repLogFile);

                throw new JPISException(-6001,"No valid index passed");
            }

            if (oSiteName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "GetDocPartial_MT",
                        "Invalid Output Parameter For SiteName:NULL specified.",
                        RepLogFlag, repLogFile);

                message = "Invalid Output Parameter For SiteName"+": " + oSiteName + " specified.";
                throw new JPISException(-6001, message);
            }

            // Create the target file up front so that an invalid path fails early
            try {

                // A null DocFileName makes the File constructor throw NullPointerException, which
                // is reported below as a missing file name. Opening the file in "rw" mode creates
                // it when absent, but existing contents are not truncated.
                File hFile = new File(DocFileName);
                RandomAccessFile WFile = new RandomAccessFile(hFile, "rw");
                WFile.close();
            } catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "FileName cannot be NULL.", RepLogFlag, repLogFile,
                        Excep);

                message = "FileName cannot be NULL.";
                throw new JPISException(-6001,message);
            } catch (IOException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "Exception while creating the file."
                        + Excep.getMessage(), RepLogFlag, repLogFile,
                        Excep);

                message = "Exception while creating the file."+Excep.getMessage();
                throw new JPISException(-6001,message);
            }

            JPDBInteger oDocOnRemoteSite = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            JPDBString oVolBlockPath = new JPDBString();
            JPDBInteger oDocOffset = new JPDBInteger();
            JPDBInteger oDocSize = new JPDBInteger();
            JPDBInteger oSQLStat = new JPDBInteger();

            JPDBShort oRemoteSiteId = new JPDBShort();
            JPDBShort oRemotePortId = new JPDBShort();
            JPDBString oRemoteSiteAdd = new JPDBString();
            JPDBString Version = new JPDBString();
            JPDBShort DocHeader = new JPDBShort();
            JPDBShort VolBlockHeader = new JPDBShort();
            JPDBShort DiskId = new JPDBShort();
            JPDBShort OldVolumeId = new JPDBShort();
            JPDBShort oSMSType=new JPDBShort();
            JPDBChar oIsEncrypt = new JPDBChar();
            JPDBInteger oActualDocSize= new JPDBInteger();
            JPDBString oFileExt= new JPDBString();
            JPDBString oFileType= new JPDBString();

            try {
                JtsIsrvr.NGOISGetDocument(cabinetName,
                        IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex,
                        UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
                        oDocOffset, oDocSize, oSiteName,
                        oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,
                        DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat,
                        oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType);

                if (oSQLStat.value != 0) {
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "GetDocPartial_MT/NGOISGetDocument",
                            oSQLStat.errorMsg,
                            RepLogFlag, repLogFile);

                    message = oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value,message);
                }

            } /*End of try*/ catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                message = Excep.errorMsg;

                CPISGeneral.ErrorLog_MT(5, JtsCode, "GetDocPartial_MT",
                        message, RepLogFlag, repLogFile, Excep);

                throw new JPISException(JtsCode, message);
            }

            if (oDocOnRemoteSite.value == 1) {
                // When the document lives on another site, the read targets that site's id instead
                // of the caller's ClientSite.
                ClientSite = oRemoteSiteId.value;
            }

            // The requested range must end within the document, so ReadOffset plus ReadSize may
            // equal oDocSize but not exceed it. The int sum can overflow for very large values and
            // wrap to a negative number, which would pass this check.
            if((ReadOffset+ReadSize) <= oDocSize.value) {

                // SMS type 1 with file type "V" or "U" is read without skipping the document header
                if(oSMSType.value == 1 &&
                ("V".equals(oFileType.value) || "U".equals(oFileType.value))){
                     oDocOffset.value += ReadOffset;
                }
                else {
                // In all other cases the offset skips the document header. For example, DocHeader
                // 64, ReadOffset 100 and a stored offset of 4096 give a read position of 4260.
                oDocOffset.value += (DocHeader.value + ReadOffset);
                }
                try {
                    
                    CPISIOInterface.ISGetDocInFile_MT(IsIndex,ClientSite,oVolBlockId.value,
                            oVolBlockPath.value,ReadSize, oDocOffset.value,
                            DocFileName, OldVolumeId.value, DiskId.value, Version.value,
                            hRemoteSMSSrc, RepLogFlag,
                             repLogFile, cabinetName, oSMSType.value, JtsIsrvr, oFileExt.value,oFileType.value);

                } catch (JPISException ISExcep) {
                    // Rethrown unchanged, but the outer catch(Exception) still replaces its code
                    // with -1000.
                    throw ISExcep;
                }

            } else {
                CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT",
                        "Size to be read exceeds the DocSize.", RepLogFlag,
                        repLogFile);

                message="Size to be read exceeds the DocSize.";

                throw new JPISException(-6001,message);
            }
        } /*End of try*/ catch (Exception e) {

            // This handler also catches the validation and server JPISExceptions above and
            // rewrites their codes to -1000. Logging here ignores RepLogFlag and repLogFile.
            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "GetDocPartial_MT/Exception", e.getMessage(), false, null, e);

            message="GetDocPartial_MT/Exception"+" : "+e.getMessage();
            throw new JPISException(JtsCode,message);

        } /*End of catch(Exception)*/ catch (Error er) {

            int JtsCode = -1000;

            CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetDocPartial_MT/Error",
                    er.getMessage(), false, null, er);
            message="GetDocPartial_MT/Error"+" : "+er.getMessage();
            throw new JPISException(JtsCode,message);

        } /*End of catch(Error)*/
    }


 /********************************************************************************
  *  ReplicateDocument	    - Replicate one document from <SrcSMS , DestSMS > */

public static void ReplicateDocument_MT(	CSMSRqstr hRemoteSMSSrc,
											String   SMSAddressSrc,
											short    SMSPortIdSrc,
                                            String   JtsAddress,
                                            short    PortId,
                                            JtsImgSrvr JtsIsrvr,
							    			CSMSRqstr hRemoteSMSDest,
											String   SMSAddressDest,
											short    SMSPortIdDest,
											String   cabinetName,
											JPISIsIndex IsIndex,
											short    ReplicaSite,  	 
                                            int      UserId,	
                                            boolean RepLogFlag,
                                            RandomAccessFile repLogFile,
											JPDBString SiteName,
                                            JPDBInteger LockBy, 
											JPDBShort ProcId
									   )
				 throws JPISException
{

// ReplicateDocument_MT copies one document from the source SMS to the destination SMS for
// ReplicaSite. The steps are: validate the arguments, open any connections that were not supplied,
// register the replication with the Transaction Server, create volume blocks if the server asks
// for them, read the document into a work file, send it to the destination, and finalise it. Each
// connection flag records whether this method opened that connection and therefore must close it.
// The work file is deleted on every path after the read step.
CSMSRqstr    lhRemoteSMSSrc  = null;
CSMSRqstr    lhRemoteSMSDest  = null;
boolean     JtsCloseConFlag 		= false;
boolean     SMSCloseConFlagSrc 	= false;
boolean     SMSCloseConFlagDest 	= false;
String      ISEncoding = CImageServer.ISEncoding;
String      message = null;
int			lVolBlockId = -1;
try{
  // A live handle or an address must be given for each server. A handle takes precedence, and an
  // address is used only when the handle is null.
  if( JtsIsrvr == null && JtsAddress == null)
  {
	CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid Socket Handle or Connection parameters to connect to Transaction Server." , RepLogFlag, repLogFile);
   	message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
	throw new JPISException(-6001, message);
  }

  // Ports are rejected when negative.
  if ( ( PortId < 0 ) || ( PortId > 65535 ) )
  {
	CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
		"Invalid PortId specified for Transaction Server." , RepLogFlag, repLogFile);
    message = "Invalid PortId : "+ PortId + " specified for Transaction Server.";
	throw new  JPISException( -6001, message );
  }

  //CSMS Connection//
  if( hRemoteSMSSrc == null && SMSAddressSrc == null)
  {
		CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
			"Invalid Socket Handle or Connection parameters to connect to Source SMS." , RepLogFlag, repLogFile);
   		message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
		throw new JPISException(-6001, message);
  }
  if ( ( SMSPortIdSrc < 0 ) || ( SMSPortIdSrc > 65535 ) )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid PortId specified for Source SMS." , RepLogFlag, repLogFile);
    	message = "Invalid PortId : "+ SMSPortIdSrc + " specified for Source SMS.";
		throw new  JPISException( -6001, message );
  }

  if( hRemoteSMSDest == null && SMSAddressDest == null)
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid Socket Handle or Connection parameters to connect to Destination SMS." , RepLogFlag, repLogFile);
   		message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
		throw new JPISException(-6001, message);
  }
  if ( ( SMSPortIdDest < 0 ) || ( SMSPortIdDest > 65535 ) )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid PortId specified for Destination SMS." , RepLogFlag, repLogFile);
    	message = "Invalid PortId : "+ SMSPortIdDest + " specified for Destination SMS.";
		throw new  JPISException( -6001, message );
  }
 
  if ( cabinetName == null  )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid cabinet name specified." , RepLogFlag, repLogFile);
		message = "Invalid Cabinet Name : " + cabinetName + " specified.";
		throw new  JPISException( -6001, message );
  }
  else
  {
	  // The cabinet name is stored globally through JPISCabinetName before any server work starts.
	  JPISCabinetName.setCabinetName(cabinetName);
  }
	
  if (  IsIndex == null )
  {
	  CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		"Invalid IsIndex specified." , RepLogFlag, repLogFile);
		message = "Invalid IsIndex : NULL  specified.";
		throw new  JPISException( -6001, message );
  }
    
  if (  ReplicaSite <= 0)
  {
	CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		"Invalid ReplicaSite specified." , RepLogFlag, repLogFile);
		message = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
		throw new  JPISException( -6001, message );
  }

  // SiteName, LockBy and ProcId are output holders filled by the calls below, so they must be
  // non-null.
  if( SiteName == null )
  {
		CPISGeneral.ErrorLog_MT(3, -6001 , "ReplicateDocument_MT",
			"Invalid Output Parameter For SiteName:NULL specified." , RepLogFlag, repLogFile);
		message = "Invalid Output Parameter For SiteName:NULL specified.";
		throw new  JPISException(-6001 , message );
  }

   if(LockBy == null)
   {
	CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		                        "Invalid Output Parameter For LockBy:NULL specified." , RepLogFlag, repLogFile);

		message = "Invalid Output Parameter For LockBy: " + LockBy + " specified.";
		throw new  JPISException(-6001, message);
   }

   if(ProcId == null)
   {
	CPISGeneral.ErrorLog_MT(3,-6001 , "ReplicateDocument_MT",
		                        "Invalid Output Parameter For ProcId:NULL specified." , RepLogFlag, repLogFile);

		message = "Invalid Output Parameter For ProcId : " + ProcId + " specified.";
		throw new  JPISException(-6001, message);
   }

   // In JNDI mode a new Transaction Server connection is always opened from CImageServer settings,
   // even when JtsIsrvr was supplied. JtsCloseConFlag is then set so that this connection is
   // closed here.
   if (CImageServer.IsJNDI)
   {
	/*JTS Connection */
		try{

			JtsIsrvr = new JtsImgSrvr( ISEncoding );
			JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
										CImageServer.ISJndiContextFactory,
											CImageServer.ISLookupBean,
											CImageServer.ISUrlPackagePrefix,
											CImageServer.ISPartitionName);
			JtsCloseConFlag = true;						
		}
		catch(JtsException JtsExcep)
		{
			JtsIsrvr = null;
			int JtsCode = JtsExcep.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT", JtsExcep.errorMsg , false, null, JtsExcep);
			message = "ReplicateDocument_MT : " + JtsExcep.errorMsg;
			throw new JPISException( JtsCode, message );
		}
   }
   else
   {
		// Outside JNDI mode a supplied JtsIsrvr is reused as is and never closed by this method.
		if ( JtsIsrvr == null )
		{
			try{
				JtsIsrvr = new JtsImgSrvr( ISEncoding );
				JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				CImageServer.JerrLog.error("", JtsExcep);
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT", JtsExcep.errorMsg, RepLogFlag, repLogFile, JtsExcep);
				message = JtsExcep.errorMsg;
				throw new JPISException( JtsCode, message );
			}
		}
	}
  
	if ( hRemoteSMSSrc == null)
	{
		try
		{
   			lhRemoteSMSSrc = new  CSMSRqstr();
			CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSSrc, SMSAddressSrc, SMSPortIdSrc, RepLogFlag, repLogFile);
			SMSCloseConFlagSrc = true;				 
		}
		catch(JPISException SMSExcep)
		{
			CImageServer.JerrLog.error("", SMSExcep);

			lhRemoteSMSSrc = null; 
			int SMSCode = SMSExcep.m_nError;
			CPISGeneral.ErrorLog_MT(1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
			message = SMSExcep.m_strMsg;
			// The source SMS connection failed, so only the Transaction Server connection opened
			// here needs closing.
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException( SMSCode, message );
		}
	}
	else
	{
		lhRemoteSMSSrc = hRemoteSMSSrc;   
	}

	if( hRemoteSMSDest == null )
	{
		try
		{
   			lhRemoteSMSDest = new  CSMSRqstr();
			CPISIOInterface.ISConnectToRemoteSMS_MT(lhRemoteSMSDest, SMSAddressDest, SMSPortIdDest, RepLogFlag, repLogFile);
			SMSCloseConFlagDest = true;
		}
		catch(JPISException SMSExcep)
		{
			CImageServer.JerrLog.error("", SMSExcep);

			lhRemoteSMSDest = null;
			int SMSCode = SMSExcep.m_nError;
			CPISGeneral.ErrorLog_MT(1, SMSCode, "ReplicateDocument_MT", SMSExcep.m_strMsg, RepLogFlag, repLogFile, SMSExcep);
			message = SMSExcep.m_strMsg;
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			// The destination connection failed, so the Transaction Server and source connections
			// opened here are closed before rethrowing.
			if(SMSCloseConFlagSrc)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}

			throw new JPISException( SMSCode, message );
		}
	}
	else
	{
		lhRemoteSMSDest = hRemoteSMSDest;   
	}
	/* Send a request through JTS */

	JPDBInteger oSQLStat = new JPDBInteger();
	JPDBInteger oVolBlockId = new JPDBInteger();
	JPDBString oVolBlockPath = new JPDBString();
	JPDBInteger oDocOffset = new JPDBInteger();
	JPDBInteger oDocSize = new JPDBInteger();
	JPDBString oRepSiteAdd = new JPDBString();
	JPDBShort oRepPortId = new JPDBShort();
	JPDBString oVolumeName = new JPDBString();
	JPDBShort oVolBlockSize = new JPDBShort();
	JPDBChar oReplicateType = new JPDBChar();
	JPDBChar oDocFlag = new JPDBChar();
	JPDBString oUserIndex = new JPDBString();
	JPDBShort oHomeSite = new JPDBShort();
	JPDBShort oSMSType = new JPDBShort();
	JPDBString oFileExt = new JPDBString();
	JPDBString oFileType = new JPDBString();

	try{
	
		// The first call reports where the document lives and how to place it at the replica site.
		// Its results are written into the output holders below and into LockBy and ProcId.
		JtsIsrvr.NGOISReplicateDocument(cabinetName, IsIndex.m_sVolumeId, 
										IsIndex.m_nDocIndex, ReplicaSite, 
										(short)1, UserId, 
										(short)1, oVolBlockId, 
										oVolBlockPath, oDocOffset, 
										oDocSize, oDocFlag,
										oRepSiteAdd, oRepPortId,
										oVolumeName, oVolBlockSize,
										oReplicateType, oUserIndex, 
										oHomeSite, oSQLStat, 
										LockBy, ProcId, oSMSType, oFileExt, oFileType);
		
		// Any status other than 0 or 60040 aborts replication. Every connection this method opened
		// is closed before the throw; handles supplied by the caller stay open.
		if ((oSQLStat.value != 0) && (oSQLStat.value != 60040) )
		{
			CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocument", oSQLStat.errorMsg, RepLogFlag, repLogFile);	
			message = oSQLStat.errorMsg;
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if (SMSCloseConFlagSrc)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}
			if (SMSCloseConFlagDest)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
			}
			throw new JPISException( oSQLStat.value, message );
        }
	}
	catch( JtsException Excep )
	{
		int JtsCode = Excep.getErrorCode();
		message = Excep.errorMsg;
		CPISGeneral.ErrorLog_MT(5, JtsCode,"ReplicateDocument_MT/NGOISReplicateDocument", message,  RepLogFlag, repLogFile, Excep);

		if (JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		if(SMSCloseConFlagSrc)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if(SMSCloseConFlagDest)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw new JPISException( JtsCode, message );
	}
	
	/* Check if a replication block has to be created */
	JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
	lVolBlockId = oVolBlockId.value;
	String Version = "4.0";
	// Status 60040 from the first replicate call is not an error. It means a volume block has to
	// be created at the replica site before the document can be placed. The loop below runs until
	// a call returns something other than 60040.
	if ( oSQLStat.value == 60040 )
	{
		// Each pass creates an intermediate volume block on the destination SMS. It then asks the
		// Transaction Server to replicate again against that block. A status of 0 ends the loop,
		// 60040 repeats it, and anything else throws.
		do{

			oRepBlkRecInfo.m_sHomeSite =  oHomeSite.value;
			oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
			oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
			oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
			oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
			oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;

			try{

				CPISIOInterface oIOInterface = new CPISIOInterface();
				// The home site, volume name, block size, replicate type and paths reported by the
				// Transaction Server describe the block to create on the destination SMS.
				oIOInterface.ISCreateIntermediateVolBlock1_MT( IsIndex.m_sVolumeId, ReplicaSite, 
												oRepBlkRecInfo, lhRemoteSMSDest,
												null, (short)0, oVolBlockId.value, Version,
												RepLogFlag, repLogFile );
			
			}
			catch( JPISException ISExcep )
			{
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if(SMSCloseConFlagSrc)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if(SMSCloseConFlagDest)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}
				throw ISExcep;
			}

			// The block id returned by the previous call is kept in lVolBlockId and passed in as
			// the block being created. oVolBlockId is then replaced so the next call fills a fresh
			// output holder.
			lVolBlockId = oVolBlockId.value;
			/* Reset VolBlock id after creation */
			oVolBlockId = new JPDBInteger( );

			/* Replicate the doc creating the volume block */
			try
			{
				JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(	cabinetName, IsIndex.m_sVolumeId, 
																IsIndex.m_nDocIndex, ReplicaSite, 
																lVolBlockId, (short)1, 
																UserId, (short)1,
																oVolBlockId, oVolBlockPath, 
																oDocOffset, oDocSize,
																oDocFlag, oRepSiteAdd, 
																oRepPortId, oVolumeName, 
																oVolBlockSize, oReplicateType, 
																oUserIndex, oSQLStat, LockBy, ProcId, oFileExt, oFileType);

				if( ( oSQLStat.value != 0 ) && (oSQLStat.value != 60040 ) )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", oSQLStat.errorMsg, RepLogFlag, repLogFile);	
					message = oSQLStat.errorMsg;
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					if( SMSCloseConFlagSrc )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
					}
					if( SMSCloseConFlagDest )
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
					}
					throw new JPISException( oSQLStat.value, message );
				}          
			}
			catch( JtsException Excep )
			{
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", Excep.errorMsg,  RepLogFlag, repLogFile, Excep);
				message = Excep.errorMsg;
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if( SMSCloseConFlagSrc )
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
				}
				if( SMSCloseConFlagDest )
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
				}
				throw new JPISException(JtsCode, message);
			}
		}while ( oSQLStat.value == 60040 );              
	}

	/* Retrieve the document */
	int ReadOffset = 965;
	int ReadSize = oDocSize.value+ReadOffset;

	// The work file name is built from the cabinet, volume id, document index and replica site, so
	// concurrent replications of different documents or sites do not share a file.
	String WorkFile = new String("WorkFile_"+
					cabinetName+"_"+IsIndex.m_sVolumeId+
				    "_"+IsIndex.m_nDocIndex+"_"+ReplicaSite); 

	try {
		// The whole document is read, from offset 0 for oDocSize bytes, from the source SMS named
		// by oHomeSite into the work file.
		GetDocPartial_MT(	cabinetName, IsIndex, oUserIndex.value, 
							0, oDocSize.value, WorkFile, 
							JtsIsrvr, lhRemoteSMSSrc,
							oHomeSite.value, RepLogFlag, repLogFile, SiteName );
	}
	catch( JPISException ISExcep )
	{
		// A failed read may leave a partial work file, so the file is deleted before the
		// connections are closed.
		CPISGeneral.deleteFile(WorkFile);

		if ( JtsCloseConFlag )
		{
			JtsIsrvr.NGOCloseConnection();
		}

		if( SMSCloseConFlagSrc )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if( SMSCloseConFlagDest )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw ISExcep;
	}

	/*Send  the document */
	JPDBRecoverDocData oDocDBData = new JPDBRecoverDocData();
	oDocDBData.m_sVolumeId = IsIndex.m_sVolumeId;
	oDocDBData.m_nDocIndex = IsIndex.m_nDocIndex;

	JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();
	oRecoverDoc.m_nDocIndex = IsIndex.m_nDocIndex; 
	oRecoverDoc.m_nDocSize = oDocSize.value; 

	try {
	   // The document is written into the block and at the offset the Transaction Server returned,
	   // using the last oVolBlockId filled by a replicate call.
	   CPISIOInterface.ISReplicateDoc_MT( IsIndex, ReplicaSite, oVolBlockId.value,
										  oVolBlockPath.value, oDocOffset.value,
										  oDocSize.value, lhRemoteSMSDest, 
										                oRecoverDoc, oDocDBData, Version, cabinetName, RepLogFlag,
										                repLogFile, cabinetName, oSMSType.value, JtsIsrvr, IsIndex.m_nDocIndex, oFileExt.value, oFileType.value);
	}
	catch( JPISException ISExcep )
	{
		CPISGeneral.deleteFile(WorkFile);

		if ( JtsCloseConFlag )
		{
			JtsIsrvr.NGOCloseConnection();
		}

		if( SMSCloseConFlagSrc )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if( SMSCloseConFlagDest )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw ISExcep;
	}

	/* Finalise the replication */
	try{
                                                        
       // Finalising uses the oDocFlag returned by the replicate calls. Here only status 0 counts
       // as success, and 60040 is not accepted.
       JtsIsrvr.NGOISFinaliseDoc( cabinetName, IsIndex.m_sVolumeId, ReplicaSite,
									IsIndex.m_nDocIndex, oDocFlag.value,
									(short)1, UserId, (short)1, LockBy, ProcId, oSQLStat);
	
       if( oSQLStat.value != 0 )
       {
			CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "ReplicateDocument_MT/NGOISFinaliseDoc", oSQLStat.errorMsg, RepLogFlag, repLogFile);	
			CPISGeneral.deleteFile(WorkFile);

			if ( JtsCloseConFlag )
			{
				JtsIsrvr.NGOCloseConnection();
			}

			if( SMSCloseConFlagSrc )
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
			}
			if( SMSCloseConFlagDest)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
			}
			throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
		}
   }
   catch( JtsException Excep )
   {
		int JtsCode = Excep.getErrorCode();
		CPISGeneral.ErrorLog_MT(5, JtsCode, "ReplicateDocument_MT/NGOISFinaliseDoc", Excep.errorMsg, RepLogFlag, repLogFile, Excep);
		CPISGeneral.deleteFile(WorkFile);

		if ( JtsCloseConFlag )
        {
			JtsIsrvr.NGOCloseConnection();
		}

		if( SMSCloseConFlagSrc )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
		}
		if( SMSCloseConFlagDest )
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
		}
		throw new JPISException(JtsCode, Excep.errorMsg);
	}

	// The success path performs the same cleanup as the error paths: the work file first, then the
	// Transaction Server, source and destination connections.
	CPISGeneral.deleteFile(WorkFile);

	if ( JtsCloseConFlag )
	{
		JtsIsrvr.NGOCloseConnection();
	}

	if( SMSCloseConFlagSrc )
	{
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSSrc, RepLogFlag, repLogFile);
	}
	if( SMSCloseConFlagDest )
	{
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(lhRemoteSMSDest, RepLogFlag, repLogFile);
	}

	return;

}catch( Exception e )
 {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ReplicateDocument_MT/Exception", e.getMessage(), false, null, e);
		message = "ReplicateDocument_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();	
		}
		throw new JPISException(JtsCode, message);
 }
 catch( Error er )
 {
	int JtsCode = -1000;
	CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ReplicateDocument_MT/Error", er.getMessage(),  false, null, er);
	message = "ReplicateDocument_MT/Error : " + er.getMessage();
	if(JtsCloseConFlag)
	{
		JtsIsrvr.NGOCloseConnection();
	}
	throw new JPISException(JtsCode, message);
 }
}


	// Validates the connection and cabinet arguments for replicating a document, opens the
	// transaction server connection when no handle is given, and hands the work to the
	// overload that takes the image server object.
	public static void ReplicateDocument_MT ( JtsConnection JtsCon,
				String TxnAddress,
				short PortId,
				CSMSRqstr hRemoteSMSSrc,
				String SMSAddressSrc,
				short SMSPortIdSrc,
				CSMSRqstr hRemoteSMSDest,
				String SMSAddressDest,
				short SMSPortIdDest,				
				String cabinetName,
				JPISIsIndex IsIndex,
				short ReplicaSite,
				int UserId,
				boolean RepLogFlag,
				RandomAccessFile repLogFile,
				JPDBString SiteName,
				JPDBInteger LockBy,
				JPDBShort ProcId
		  )throws JPISException
	{	
		JtsImgSrvr JtsIsrvr 			= null;
		CSMSRqstr lhRemoteSMSSrc 		= null;
		CSMSRqstr lhRemoteSMSDest 		= null;

		// Set only when this method opens the transaction server connection itself, so that a
		// connection handed in by the caller is never closed here.
		boolean JtsCloseConFlag 		= false;
		boolean SMSCloseConFlagSrc 		= false;
		boolean SMSCloseConFlagDest 	= false;
		
		String ISEncoding				= CImageServer.ISEncoding;
		String message 					= null;
		int lVolBlockId 				= -1;

		try {
			
			// A connection can come from an existing handle or from an address. Failing only when
			// both are absent lets either one be enough.
			if(  (JtsCon == null) && (TxnAddress == null) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",RepLogFlag,repLogFile );
				
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
				

			}
			if(  ( PortId < 0 ) || ( PortId > 65535) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid PortId specified for Transaction Server.",RepLogFlag,repLogFile );
				
				message = "Invalid PortId : "+PortId + " specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(  (hRemoteSMSSrc == null) && (SMSAddressSrc == null) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Socket Handle or Connection parameters to connect to Source SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
				throw new JPISException(-6001,message);
				

			}
			if(  ( SMSPortIdSrc < 0 ) || ( SMSPortIdSrc > 65535) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid PortId specified for Source SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid PortId : "+SMSPortIdSrc + " specified for Source SMS.";
				throw new JPISException(-6001,message);
			}
			
			if(  (hRemoteSMSDest == null) && (SMSAddressDest == null) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Socket Handle or Connection parameters to connect to Destination SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
				throw new JPISException(-6001,message);
				

			}
			if(  ( SMSPortIdDest < 0 ) || ( SMSPortIdDest > 65535) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid PortId specified for Destination SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid PortId : "+SMSPortIdDest + " specified for Destination SMS.";
				throw new JPISException(-6001,message);
			}
			
			if( cabinetName == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid cabinet name specified.",RepLogFlag,repLogFile );

				message = "Invalid Cabinet Name : "+cabinetName + " specified.";
				throw new JPISException(-6001,message);
			}
			// The cabinet name is recorded before the remaining arguments are checked, so it is
			// set even when a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if( IsIndex == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid IsIndex specified.",RepLogFlag,repLogFile );

				message = "Invalid IsIndex : "+"NULL" + "  specified.";
				throw new JPISException(-6001,message);
			}
			// Zero and negative site numbers are rejected, so a valid replica site starts at 1.
			if( ReplicaSite <= 0 ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid ReplicaSite specified.",RepLogFlag,repLogFile );

				message = "Invalid ReplicaSite : "+ReplicaSite + " specified.";
				throw new JPISException(-6001,message);
			}
			if( SiteName == null ) {
				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Output Parameter For SiteName:NULL specified.",RepLogFlag,repLogFile );

				message = "Invalid Output Parameter For SiteName:NULL specified.";
				throw new JPISException(-6001,message);
			}

			if( LockBy == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Output Parameter For LockBy:NULL specified.",RepLogFlag,repLogFile );

				message = "Invalid Output Parameter For LockBy: "+LockBy + " specified.";
				throw new JPISException(-6001,message);
			}

			if( ProcId == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Output Parameter For ProcId:NULL specified.",RepLogFlag,repLogFile );
				message = "Invalid Output Parameter For ProcId : "+ProcId + " specified.";
				throw new JPISException(-6001,message);
			}

			// The JNDI setting takes precedence: a fresh connection is opened through the provider
			// URL even when a JtsCon handle was supplied.
			if( CImageServer.IsJNDI ) {

				try{
					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}catch(JtsException JtsExcep) {
					
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5,JtsCode, "ReplicateDocument_MT",
							JtsExcep.errorMsg,false,null,JtsExcep);

					// The JNDI failure is logged without the replication log file, while the
					// socket failure below is written to it.
					message = "ReplicateDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if(JtsCon == null) {					

				try{
					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer (TxnAddress, PortId,0);
					JtsCloseConFlag = true;
				}catch(JtsException JtsExcep) {
					
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5,JtsCode, "ReplicateDocument_MT",
							JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);

					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else  {

				// This wraps the caller's connection without opening a new one, so JtsCloseConFlag
				// stays false and the connection is left open for the caller.
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding);
			}
			try {


				// Null and 0 are passed for the overload's parameters after the source SMS port.
				// The image server object built above carries the transaction server connection.
				CPISDocumentTxn.ReplicateDocument_MT (hRemoteSMSSrc,SMSAddressSrc,SMSPortIdSrc,null,(short)0,JtsIsrvr,
						hRemoteSMSDest, SMSAddressDest, SMSPortIdDest,cabinetName,IsIndex,ReplicaSite,UserId,RepLogFlag,repLogFile,
						SiteName,LockBy,ProcId  );

			} catch(JPISException e) {

				// The connection this method opened is closed before the error is passed on, so a
				// failed replication does not leave it open.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw e;

			}	
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch (Exception e) {

			// Any Exception reaching this point is logged and rethrown under code -1000 with its
			// message prefixed. Only the message survives, not the original exception type.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(  -1000,JtsCode,
					"ReplicateDocument_MT/Exception", e.getMessage(),false,null,e);

			message = "ReplicateDocument_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch (Error er) {

			// Errors are also turned into a JPISException with code -1000, so callers only ever
			// need to handle JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(  -1000,JtsCode,
					"ReplicateDocument_MT/Error", er.getMessage(),false,null,er);

			message = "ReplicateDocument_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

	}	


/********************************************************************************/
/* void GetFileName_MT( JtsConnection JtsCon,						    		*/
/*						String JtsAddress,								    */
/*						short PortId,										    */
/*						String cabinetName,								    */
/*						short SiteId,										    */
/*						short VolumeId,										    */
/*						int DocIndex,									    */
/*						String UserIndex,								    */
/*						JPDBString oSiteName,									*/
/*						JPDBString FileName,								    */
/*						JPDBString Label,									    */
/*						JPDBShort SmsType)									    */
/*      																        */
/*	Description : Fetches the document details from the Transaction Server	*/
/*			      and builds the file name under which it is stored		*/
/********************************************************************************/

	public static void GetFileName_MT(	JtsConnection JtsCon,
	  							 		String JtsAddress,
	  							 		short  PortId,
	  							 		String cabinetName,
	  							 		short SiteId,
	  							 		short VolumeId,
	  							 		int DocIndex,
	  							 		String   UserIndex,
	  							 		JPDBString oSiteName,
		  							 	JPDBString FileName,
	  							 		JPDBString Label,
	  							 		JPDBShort SmsType)
		  							 		throws JPISException {
		time1 = System.currentTimeMillis();
	    if (CImageServer.DebugLog.isDebugEnabled() )
			CImageServer.DebugLog.debug(
			"GetFileName_MT = After entering GetFileName_MT:"+
			"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
			" <SiteId>"+SiteId+"</SiteId>"+
			" <DocIndex>"+DocIndex+"</DocIndex>"

			);

	    JtsImgSrvr JtsIsrvr=null;
	   	JPISIsIndex 	IsIndex  = new JPISIsIndex();
	   	boolean JtsCloseConFlag = false;
	    String message=null;
	    String ISEncoding = CImageServer.ISEncoding;
	    String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;

	    try {

			// At least one way to reach the server is required: either an open connection or an
			// address.
			if (JtsCon == null && JtsAddress == null) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,-6001,
				"GetFileName_MT",
				"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				false, null);
				message = 
				"GetFileName_MT"+ " : Invalid Socket Handle or Connection parameters to connect to Transaction Server."; 
				throw new JPISException(-6001,message);
			}
			// PortId is a short, so it can never exceed 65535. In practice this check only rejects
			// negative values.
			if (PortId < 0 || PortId > 65535) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,-6001,
				"GetFileName_MT", "Invalid PortId specified.", false, null);
			message = "GetFileName_MT"+ " : Invalid PortId  : "+PortId+"specified ."; 
				throw new JPISException(-6001,message);
			}
			
			if (cabinetName == null) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,-6001,
				"GetFileName_MT", "Invalid cabinet name specified.", false, null);
			message = "GetFileName_MT"+ " : Invalid cabinet name  : "+cabinetName+"specified ."; 
				throw new JPISException(-6001,message);
			}

			// The cabinet name is recorded before the remaining arguments are validated, so it
			// stays set even if a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);
			
			// VolumeId and SiteId must be positive. DocIndex, checked below, may be zero.
			if (VolumeId <= 0 ) {
			    // Return Error
		        CPISGeneral.ErrorLog_MT(3,
		        -6001, "GetFileName_MT",
		         "Invalid VolumeId specified.",
		         false, null);
				message = 
				"GetFileName_MT"+ " : Invalid VolumeId  : "+VolumeId+ "specified ."; 
				throw new JPISException(-6001,message);
			}

			if (SiteId <= 0 ) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,
				-6001, "GetFileName_MT",
				 "Invalid SiteId specified.",
				 false, null);
				message = 
				"GetFileName_MT"+ " : Invalid SiteId  : "+SiteId+ "specified ."; 
				throw new JPISException(-6001,message);
			}

			// A null user index is sent to the server as an empty string.
			if (UserIndex == null)
				UserIndex = new String("");
				
			if (DocIndex < 0)	{
		        CPISGeneral.ErrorLog_MT(3,
		        -6001, "GetFileName_MT",
		         "Invalid DocIndex specified.",
		         false, null);
				 message = 
				"GetFileName_MT"+ " : Invalid DocIndex  : "+DocIndex+ "specified ."; 
				throw new JPISException(-6001,message);
			}

			time2 = System.currentTimeMillis();
		    if (CImageServer.DebugLog.isDebugEnabled() )
				CImageServer.DebugLog.debug(
				"GetFileName_MT = Before making JTSConnection:"+
				"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
				" <SiteId>"+SiteId+"</SiteId>"+
				" <DocIndex>"+DocIndex+"</DocIndex>"
				);
		    
		    // A per-cabinet property set, read from the ini, wins over the global JNDI settings
		    // and over JtsAddress/PortId. The connection opened here is owned by this method.
		    if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
				try {
					Properties env	= new Properties();
					env	= (Properties)CImageServer.CabAppServer.get(cabinetName);
					String	pURL	=	encodeForLDAP(env.getProperty("PROVIDER_URL"));
					String	inContext	=	encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String	lookupBean	=	encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String	urlPackage	=	encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String	partition	=	encodeForLDAP(env.getProperty("PARTITION_NAME"));
					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = Registered JTS Conection :"+
						"\r\n\t<PROVIDER_URL>"+pURL+"</PROVIDER_URL>"+ 						
						" <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY>"+
						" <LOOKUP_BEAN>"+lookupBean+"</LOOKUP_BEAN> "
						);

					JtsIsrvr	= new JtsImgSrvr(ISEncoding);
		            JtsIsrvr.NGOConnectToServer(
						pURL,
						inContext,
						lookupBean,
						urlPackage,
						partition
		            );
					// The flag is set only after the connect succeeds, so the error paths below
					// close only connections opened by this method.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = JTSConnection failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

					CPISGeneral.ErrorLog_MT( 5, JtsCode,
					 "GetFileName_MT",JtsExcep.errorMsg,false,null, JtsExcep);
					message = "GetFileName_MT"+" : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
				
		    } 
		    else if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr	= new JtsImgSrvr (ISEncoding);
		            JtsIsrvr.NGOConnectToServer(
							CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName
		            );
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = JTSConnection failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

					CPISGeneral.ErrorLog_MT( 5, JtsCode,
					 "GetFileName_MT",JtsExcep.errorMsg,false,null, JtsExcep);
					message = "GetFileName_MT"+" : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
				
		    } 
		    else if (JtsCon == null){
				try {
					JtsIsrvr	= new JtsImgSrvr (ISEncoding);
		            JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
		        }
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = JTSConnection failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

					CPISGeneral.ErrorLog_MT( 5, JtsCode,
					 "GetFileName_MT",JtsExcep.errorMsg,false,null, JtsExcep);
					message = "GetFileName_MT"+" : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
		    } 
		    else {
			   // A caller-supplied connection is only wrapped. JtsCloseConFlag stays false, so
			   // this method never closes a connection it did not open.
			   JtsIsrvr	= new JtsImgSrvr (JtsCon,ISEncoding);
			}
		    if (CImageServer.DebugLog.isDebugEnabled() )
				CImageServer.DebugLog.debug(
				"GetFileName_MT = After JTSConnection and before NGOISGetDocument:"+
				"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
				" <SiteId>"+SiteId+"</SiteId>"+
				" <DocIndex>"+DocIndex+"</DocIndex>"
				);
		    JPDBInteger oDocOnRemoteSite 	= new JPDBInteger();
		    JPDBInteger oVolBlockId		= new JPDBInteger();
		    JPDBString  oVolBlockPath 	= new JPDBString ();
		    JPDBInteger oDocOffset		= new JPDBInteger ();
		    JPDBInteger oDocSize	= new JPDBInteger ();
		    JPDBInteger oSQLStat		= new JPDBInteger();
		    JPDBShort 	oRemoteSiteId		= new JPDBShort();
		    JPDBShort	oRemotePortId		= new JPDBShort();
	    	JPDBString	oRemoteSiteAdd	 	= new JPDBString();
			IsIndex.m_sVolumeId 		= VolumeId;
			IsIndex.m_nDocIndex 		= DocIndex;

			JPDBString Version 			= new JPDBString();
			JPDBShort DocHeader			= new JPDBShort();
			JPDBShort VolBlockHeader	= new JPDBShort();
			JPDBShort DiskId			= new JPDBShort();
			JPDBShort OldVolumeId		= new JPDBShort();
			JPDBShort oSMSType			= new JPDBShort();
			JPDBChar  oIsEncrypt		= new JPDBChar();  
			JPDBInteger oActualDocSize  = new JPDBInteger();
			JPDBString oFileExt			= new JPDBString();
			JPDBString oFileType		= new JPDBString();
			
			time3 = System.currentTimeMillis();

	        try {
				// Everything except the identifying arguments is an output holder filled by the
				// server. oSiteName is passed through from the caller.
				JtsIsrvr.NGOISGetDocument(
				   cabinetName,
				   VolumeId,
		           SiteId,
					DocIndex,
				   UserIndex,
				   oDocOnRemoteSite,
				   oVolBlockId,
				   oVolBlockPath,
				   oDocOffset,
				   oDocSize,
				   oSiteName,
				   oRemoteSiteId,
			       oRemoteSiteAdd,
			       oRemotePortId,
				   Version,
				   DocHeader,
				   VolBlockHeader,
				   DiskId,
				   OldVolumeId,
				   oSQLStat,
				   oSMSType,
				   oIsEncrypt,
				   oActualDocSize,
				   oFileExt,
				   oFileType
				);
		        // A non-zero oSQLStat is a failure reported by the server without a JtsException.
		        // It is rethrown with that status as the error code.
		        if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,
					oSQLStat.value,"GetFileName_MT",oSQLStat.errorMsg,false,null);
					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = NGOISGetDocument failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<SQLStat>"+oSQLStat.value+"</SQLStat>"
						);

		            // The connection is closed before throwing, because the caller never receives
		            // JtsIsrvr.
		            if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		            message = "GetFileName_MT"+" : "+oSQLStat.errorMsg;
			 		throw new JPISException(oSQLStat.value,message);
		        }
	        }
	        catch (JtsException Excep) {
		        int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, JtsCode,
				 "GetFileName_MT",Excep.errorMsg,false,null,Excep);
		        
				if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = NGOISGetDocument failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

				if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				message = "GetFileName_MT"+" : "+Excep.errorMsg;
		 		throw new JPISException(JtsCode,message);
	        }

			time4 = System.currentTimeMillis();
		    if (CImageServer.DebugLog.isDebugEnabled() )
				CImageServer.DebugLog.debug(
				"GetFileName_MT = After NGOISGetDocument:"+
				"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
				" <SiteId>"+SiteId+"</SiteId>"+
				" <DocIndex>"+DocIndex+"</DocIndex>"
				);
				
				char IsEncrypt = oIsEncrypt.value;
				// local timers; the static ones keep the values taken above
				long time1=0, time2=0, time3=0;
			    time1 = System.currentTimeMillis();
				JPDBString ImgFileName = new JPDBString();

			// With SMS type 1 the result is a file path. Any other type yields a name built from
			// the cabinet, path and offset instead.
			if (oSMSType.value == 1) {	
				if(!CPISGeneral.BuildImageFileName(
					VolumeId,
					oVolBlockId.value,
					oRemoteSiteId.value,
					(short)0,
					(short)0,
					Version.value,
					ImgFileName)) {
				
					CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/BuildImageFileName",
			   		"Conversion failed while building Image File Name",false,null);
					message = "ISAddDoc_MT/BuildImageFileName : "+
					"Conversion failed while building Image File Name "; 
					throw new JPISException(-6001, message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				
				int Stat = CPISGeneral.ProcessSMSPath(
					oVolBlockPath.value,
					SMSLabel,
					SMSFilePath);
					// Label is assigned before Stat is checked, so the caller's Label may already
					// be overwritten when the length error is thrown.
					Label.value = SMSLabel.value;
				time2 = System.currentTimeMillis();
			    if (CImageServer.DebugLog.isDebugEnabled() )
					CImageServer.DebugLog.debug(
					"GetFileName_MT = After ProcessSMSPath:"+
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
					" <VolBlockId>"+oVolBlockId.value+"</VolBlockId>"+
					" <HomeSite>"+SiteId+"</HomeSite>"
					);

				if(Stat != 0) {
			    	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/ProcessSMSPath",
			   		"Invalid SMS label length",false,null);
					message = "GetFileName_MT/ProcessSMSPath"+" : Invalid SMS label length"; 
					throw new JPISException(-6001, message);
				}
				// The image file name is appended directly to the path returned by ProcessSMSPath,
				// with no separator added here.
				SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value);
				
				// File types "V" and "U" get the document index and extension appended to the
				// path. For example, path "/vol/blk/" plus image name "IMG" with DocIndex 42 and
				// extension "pdf" gives "/vol/blk/IMG_42.pdf".
				if (("V".equals(oFileType.value)) || ("U".equals(oFileType.value))){
					String strFileName = new StringBuilder(SMSFilePath.value).append("_").
					append(DocIndex).append(".").append(oFileExt.value).toString();
					FileName.value = strFileName;
				} else 
					FileName.value = SMSFilePath.value;

			} else {
				if(!CPISGeneral.BuildImageFileName(
					VolumeId,
					oVolBlockId.value,
					oRemoteSiteId.value,
					(short)0,
					(short)0,
					Version.value,
					ImgFileName)) {
					CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/BuildImageFileName",
			   		"Conversion failed while building Image File Name",false,null);
					message = "ISAddDoc_MT/BuildImageFileName : "+
					"Conversion failed while building Image File Name "; 
					throw new JPISException(-6001, message);
				}

				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				int Stat = CPISGeneral.ProcessSMSPath(
					oVolBlockPath.value,
					SMSLabel,
					SMSFilePath);
					Label.value = SMSLabel.value; 
					SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

				time2 = System.currentTimeMillis();
			    if (CImageServer.DebugLog.isDebugEnabled() )
					CImageServer.DebugLog.debug(
					"GetFileName_MT = After ProcessSMSPath:"+
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
					" <VolBlockId>"+oVolBlockId.value+"</VolBlockId>"+
					" <HomeSite>"+SiteId+"</HomeSite>"
					);

				if(Stat != 0) {
			    	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/ProcessSMSPath",
			   		"Invalid SMS label length",false,null);
					message = "GetFileName_MT/ProcessSMSPath"+" : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
	
				String smsName = null;
				String folderName = null;
				// The label is split at the first colon only. For example, "S1:F1:x" gives smsName
				// "S1" and folderName "F1:x". With no colon the whole label is smsName and the
				// folder is empty.
				int  pos = SMSLabel.value.indexOf(":",0);
				if(pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				}
				else{
					smsName = SMSLabel.value.substring(0,pos);
					folderName = SMSLabel.value.substring(pos+1);
				}

			    if (CImageServer.DebugLog.isDebugEnabled() )
					CImageServer.DebugLog.debug(
					"ISAdddocS3File_MT = Creation of PN file name call:"+
					"\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+ 
					" <FileName>"+FileName+"</FileName>"
					);
					// Result form: cabinet name, "_", SMS file path plus image name, "_", then
					// oDocOffset.
					String strFileName = new StringBuilder(cabinetName).append("_").
					append(SMSFilePath.value).append("_").append(oDocOffset.value).toString();
					FileName.value = strFileName;

			}

		}//	 end of try 
		catch (Exception e ) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
		   -1000,
		   JtsCode,
		  "GetFileName_MT/Exception",
		   e.getMessage(),
		   false,
		   null,
		   e);
			message = "GetFileName_MT/Exception : "+e.getMessage();
		if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
		}
		catch (Error er ) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
		   -1000,
		   JtsCode,
		  "GetFileName_MT/Error",
		   er.getMessage(),
		   false,
		   null,
		   er);
			message = "GetFileName_MT/Error : "+er.getMessage();
		if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
		}
		finally {
			
			// If EFileName has been set, the file it names is deleted on every exit path, success
			// or error.
			if (EFileName != null)	{
				File hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}
	} // END of GetFileName_MT
	




	/**
	 * Purpose: This function obtains a file name given the location information
	 * and the user name for ACLs.
	 *                     
	 * @param JtsCon The JTS connection object
	 * @param JtsAddress
	 * @param PortId
	 * @param cabinetName
	 * @param SiteId
	 * @param VolumeId
	 * @param DocIndex
	 * @param UserIndex The user name that is to be validated against the ACL list on that system
	 * @param oSiteName
	 * @param FileName
	 * @param Label
	 * @throws JPISException if any error occurs in processing
	 */
	public static void GetFileName_MT(JtsConnection JtsCon, String JtsAddress, short PortId,         	
		String cabinetName, short SiteId,
		short VolumeId,  int DocIndex,
		String UserIndex,
		JPDBString oSiteName,
		JPDBString FileName, JPDBString Label) throws JPISException
	{
		// The static timing markers are shared by all callers and overwritten on every call. Under
		// concurrent calls they hold a mix of values from different requests.
		CPISDocumentTxn.time1 =  System.currentTimeMillis();
		if (CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug("GetFileName_MT = After entering GetFileName_MT:\r\n" +
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
    	                SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");

        JtsImgSrvr      JtsIsrvr=null;
		JPISIsIndex     IsIndex         = new JPISIsIndex();
		boolean         JtsCloseConFlag = false;
		String message = null;
		String ISEncoding= CImageServer.ISEncoding;

        String          SecretWordAlgorithm = null;
        String          EncrKey = null;
		String  EFileName = null;
        try
        {
             // Validate the input parameters
             if (JtsCon==null && JtsAddress==null)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
                 message="GetFileName_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                 throw new JPISException(-6001, message);
             } 

             // PortId is a short, so the upper test can never be true. In practice only negative
             // ports are rejected here.
             if(PortId<0 || PortId>65535)
             {
               	 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid PortId specified.",false, null);
					message = "GetFileName_MT : Invalid PortId  : "+PortId+"specified .";
					throw new JPISException(-6001, message);
             }

             if (cabinetName==null)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid cabinet name specified.",false, null);
					message = "GetFileName_MT : Invalid cabinet name  : "+cabinetName+"specified .";
					throw new JPISException(-6001, message);
             }

             if (VolumeId<=0)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid VolumeId specified.",false, null);
					message = "GetFileName_MT : Invalid VolumeId  : "+VolumeId+"specified .";
					throw new JPISException(-6001, message);
             }

             if (SiteId<=0)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid SiteId specified.",false, null);
					message = "GetFileName_MT : Invalid SiteId  : "+SiteId+"specified .";
					throw new JPISException(-6001, message);
             } 

             // A null user is sent to the server as an empty string rather than rejected.
             if (UserIndex==null)
             {
                 UserIndex = new String("");
             }
          
             // DocIndex 0 is accepted, whereas VolumeId and SiteId must be strictly positive.
             if (DocIndex<0) 
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid DocIndex specified.",false, null);
					message = "GetFileName_MT : Invalid DocIndex  : "+DocIndex+"specified .";
					throw new JPISException(-6001, message);
             }

 			CPISDocumentTxn.time2 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
             	CImageServer.DebugLog.debug("GetFileName_MT = Before making JTSConnection:\r\n"+
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
				    		SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");
             // The connection source is chosen in a fixed order. Per-cabinet properties are used
             // first when ISReadIni is set and the cabinet has an entry. The global JNDI settings
             // come next, and a direct address and port last. A cabinet entry therefore overrides
             // IsJNDI.
             if(CImageServer.ISReadIni&&(CImageServer.CabAppServer.get(cabinetName)!= null ) ) 
             {
				try
				{                        
					   Properties env = new Properties();	
					   env = (Properties)CImageServer.CabAppServer.get(cabinetName);
					   String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL") );
					   String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY") );
					   String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN") );
					   String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX") );
					   String partition = encodeForLDAP(env.getProperty("PARTITION_NAME") );
					   if(CImageServer.DebugLog.isDebugEnabled())
							   CImageServer.DebugLog.debug("GetFileName_MT = Registered JTS Conection :\r\n"+
													"\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>" +
													inContext + "</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>" +
													lookupBean+"</LOOKUP_BEAN> ");
					    JtsIsrvr  = new JtsImgSrvr(ISEncoding); 
					    JtsIsrvr.NGOConnectToServer(pURL,inContext,lookupBean,urlPackage,partition); 
					    // The flag is set only after the connect call returns, so a failed connect
					    // never triggers a close on a half-built server object.
					    JtsCloseConFlag = true;   
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("GetFileName_MT = JTSConnection failed:\r\n"+
				                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							            SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
        					            JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",JtsExcep.errorMsg,false, null,JtsExcep);
					message = "GetFileName_MT : "+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
            }
            else if ( CImageServer.IsJNDI )
            {
				try
				{                        
					   JtsIsrvr  = new JtsImgSrvr(ISEncoding); 
					   JtsIsrvr.NGOConnectToServer  ( CImageServer.ISProviderURL
														, CImageServer.ISJndiContextFactory
														, CImageServer.ISLookupBean
														,  CImageServer.ISUrlPackagePrefix
														,  CImageServer.ISPartitionName );
					   JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("GetFileName_MT = JTSConnection failed:\r\n"+
				                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							            SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
        					            JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",JtsExcep.errorMsg,false, null,JtsExcep);
					message = "GetFileName_MT : "+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				} 
            }                                                                                                               
			else
			{
				if(JtsCon==null)
				{
					try
					{                        
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}
                	catch(JtsException JtsExcep)
					{
					    JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("GetFileName_MT = JTSConnection failed:\r\n"+
				                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							            SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
        					            JtsCode+"</JtsCode>");
						CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",JtsExcep.errorMsg,false, null,JtsExcep);
						message = "GetFileName_MT : "+ JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr	=   new JtsImgSrvr(JtsCon, ISEncoding );
            }
			if(CImageServer.DebugLog.isDebugEnabled())
             	CImageServer.DebugLog.debug("GetFileName_MT = After JTSConnection and before NGOISGetDocument:\r\n"+
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
				    		SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");

			JPDBInteger     oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger     oVolBlockId      = new JPDBInteger();
			JPDBString      oVolBlockPath    = new JPDBString();
			JPDBInteger     oDocOffset       = new JPDBInteger();
			JPDBInteger     oDocSize         = new JPDBInteger();
			JPDBInteger		oSQLStat		 = new JPDBInteger();
			JPDBShort  		oRemoteSiteId 	 = new JPDBShort();
			JPDBShort  	 	oRemotePortId 	 = new JPDBShort();
			JPDBString 	 	oRemoteSiteAdd 	 = new JPDBString();
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			
			JPDBString   	Version 		= new JPDBString();
			JPDBShort       DocHeader       = new JPDBShort();
			JPDBShort     	VolBlockHeader 	= new JPDBShort();
			JPDBShort	    DiskId 			= new JPDBShort();
			JPDBShort		OldVolumeId		= new JPDBShort();
			JPDBShort 		oSMSType 		= new JPDBShort(); 
			JPDBChar		oIsEncrypt		= new JPDBChar();
			JPDBInteger     oActualDocSize  = new JPDBInteger();
			JPDBString		oFileExt		= new JPDBString();
			JPDBString		oFileType		= new JPDBString();

			// time3 and time4 bracket only the NGOISGetDocument call, so their difference is the
			// server round trip.
			CPISDocumentTxn.time3 =  System.currentTimeMillis();
			try
			{
             JtsIsrvr.NGOISGetDocument(cabinetName,VolumeId,SiteId, DocIndex, UserIndex, 
						     			oDocOnRemoteSite, 
						     			oVolBlockId, oVolBlockPath, 
						     			oDocOffset, oDocSize, 
						     			oSiteName,oRemoteSiteId,oRemoteSiteAdd,oRemotePortId,Version,DocHeader,VolBlockHeader,DiskId, OldVolumeId,oSQLStat,
										   oSMSType, oIsEncrypt,oActualDocSize, oFileExt, oFileType);
    
            	// A nonzero SQL status from the server counts as failure even though no exception
            	// was raised. The status value becomes the error code of the thrown exception.
            	if (oSQLStat.value !=0)
             	{
		             CPISGeneral.ErrorLog_MT(2,oSQLStat.value, "GetFileName_MT",oSQLStat.errorMsg,false, null);
					if(CImageServer.DebugLog.isDebugEnabled())
		                CImageServer.DebugLog.debug("GetFileName_MT = NGOISGetDocument failed:\r\n"+
			                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
        	                        SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <SQLStat>" +
            	                    oSQLStat.value+"</SQLStat>");
    	                 
					// Only a connection opened by this method is closed before throwing. A
					// connection supplied by the caller is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message ="GetFileName_MT : "+  oSQLStat.errorMsg;	
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
					int JtsCode = Excep.getErrorCode();
		            CPISGeneral.ErrorLog_MT(5, JtsCode,"GetFileName_MT", Excep.errorMsg,false, null,Excep);
		            if(CImageServer.DebugLog.isDebugEnabled())
		                CImageServer.DebugLog.debug("GetFileName_MT = NGOISGetDocument failed:\r\n"+
							"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
							JtsCode + "</JtsCode>");
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message ="GetFileName_MT : " +Excep.errorMsg;	
					throw new JPISException(JtsCode, message);
			}

			CPISDocumentTxn.time4 =  System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
             	CImageServer.DebugLog.debug("GetFileName_MT = After NGOISGetDocument:\r\n"+
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
				    		SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");
            char IsEncrypt= oIsEncrypt.value;
			// Get the target file name that the image gets stored as
			long			time1=0;
			long			time2=0;
			long			time3=0;
				 time1 = System.currentTimeMillis();
			// The image file name is derived from the volume, block, remote site and version
			// returned by the server.
			JPDBString 	ImgFileName = new JPDBString();
			// FileName and Label are filled only when the SMS type is 1. For any other type the
			// method returns without error and leaves both outputs as the caller supplied them.
			if(oSMSType.value == 1)
			{
			 // Identify the Name of the image file and the path needed to get the file
			 if (CPISGeneral.BuildImageFileName(VolumeId, oVolBlockId.value, oRemoteSiteId.value, (short) 0, (short)0,Version.value, ImgFileName)==false)
			 {
		         CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT/BuildImageFileName", "Conversion failed while building Image File Name",false, null);
				 message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
				 throw new JPISException(-6001, message);
			 }
			 
			 //
			 // Pass the oVolBlockPath and get the label and Actual FilePath
			 //   
			JPDBString SMSLabel 	= new JPDBString();
			JPDBString SMSFilePath	= new JPDBString(); 
			// A nonzero Stat means the block path could not be split into a label and a file path.
			// It is reported as an invalid label length.
			int Stat = CPISGeneral.ProcessSMSPath(oVolBlockPath.value,SMSLabel,SMSFilePath);
			// returned Label
			Label.value = SMSLabel.value;
				time2 = System.currentTimeMillis(); 
			 if(CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("GetFileName_MT = After ProcessSMSPath:\r\n"+
                     "\t<VolumeId>" + VolumeId + "</VolumeId> <VolBlockId>" +
                     oVolBlockId.value + "</VolBlockId> <HomeSite>" + SiteId + "</HomeSite>");


			 if(Stat !=0)
			 {
				 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT/ProcessSMSPath", "Invalid SMS label length",false, null);
				 message = "GetFileName_MT/ProcessSMSPath : Invalid SMS label length";
				 throw new JPISException(-6001, message);
			 } 
			// Finally, Concatenate the FileName
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);


			// File types "V" and "U" carry the document index and extension in the name
			if("V".equals(oFileType.value)||("U".equals(oFileType.value)))
			{
				// For example, if the path is "P" and the image name is "N", DocIndex 42 and
				// extension "pdf" give "PN_42.pdf". Other file types get "PN" only.
				String strFileName=(new StringBuilder(SMSFilePath.value)
											  .append("_")
											  .append(DocIndex)
											  .append(".")
											  .append(oFileExt.value)).toString();
				FileName.value = strFileName;
			}
			else
				FileName.value = SMSFilePath.value;

			}
		
        }
		catch(Exception e)
		{
             // Any other exception or error, including one from the file name steps, is reported
             // with the fixed code -1000. The original message is kept in the text.
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode,"GetFileName_MT/Exception", e.getMessage(), false, null,e);
             message = "GetFileName_MT/Exception : " + e.getMessage();
             if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
             throw new JPISException(JtsCode, message);
		}
        catch(Error er)
		{
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode,"GetFileName_MT/Error", er.getMessage(), false, null,er);
             message = "GetFileName_MT/Error : " + er.getMessage();
             if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
             throw new JPISException(JtsCode, message);
		}
		finally
		{
			// The temporary file is removed whether the method succeeds or throws.
			if(EFileName!=null)
			{				
				File hFile = new File(EFileName);
				// Remove the temporary file if it is present
				if (hFile.exists())
					hFile.delete();
			}
		}
	}
/**
 * Purpose: This function adds a document to an IS, retrying while the
 * transaction server reports error -10156.
 *
 * @param JtsCon The JTS connection object.
 *                     
 * @param JtsAddress
 * @param PortId
 * @param cabinetName
 * @param VolumeId
 * @param buffer The buffer that has to be added to the system
 * @param oDocDBData
 * @param UserIndex the user name to be validated in the ACL list
 * @param NewIsIndex an object whose members shall be set to the index to IS where the document was successfully added
 * @throws JPISException if any error occurs in processing
 */
	public static void  AddDocumentFromBuffer(
		JtsConnection JtsCon,
		String JtsAddress, short PortId, String  cabinetName,			// Destination Volume
        short VolumeId,
		byte[]   buffer,
		JPDBRecoverDocData oDocDBData,
		String UserIndex,                             
		JPISIsIndex	NewIsIndex
		) 	throws JPISException				// New index
	{
		int count = 0;    
		// The same buffer, oDocDBData and NewIsIndex are passed on every attempt, so a retried
		// call sees whatever the failed attempt left in them.
		while ( count < NO_OF_RETRYS )
		{   
			try
			{
                AddDocumentFromBuffer1
				(
    				JtsCon, JtsAddress,
					PortId,cabinetName,
    				VolumeId, 
					buffer,  
                	oDocDBData, 
					UserIndex,
					NewIsIndex
				);
			}
            catch(JPISException Excep)
            {
				// Only error -10156 is retried, and only while another attempt remains. With
				// NO_OF_RETRYS at 5 there are at most five calls, with no wait between them. The
				// fifth failure, or any other error code, is logged and rethrown unchanged.
				if (  Excep.m_nError == -10156 &&
                      count < NO_OF_RETRYS - 1       
                   )
				{
					if(CImageServer.DebugLog.isDebugEnabled())
			        	CImageServer.DebugLog.debug("AddDocumentFromBuffer = Error -10156 in AddDocument1_MT retrying...:\r\n"+
			                "\t<VolumeId>" + VolumeId + "</VolumeId> <NoOfAttemptsSoFar>" +
			                (count+1) + "</NoOfAttemptsSoFar>");
                    count++;                    						                            
                    continue;
                }
                else
                {
			        CPISGeneral.ErrorLog_MT(3,Excep.m_nError, "AddDocument_MT",Excep.m_strMsg,false, null,Excep);
					if(CImageServer.DebugLog.isDebugEnabled())
			              CImageServer.DebugLog.debug("AddDocumentFromBuffer = Exception in AddDocument1_MT:\r\n"+
			                             "\t<VolumeId>" + VolumeId + "</VolumeId> <ErrorCode>" +
			                              Excep.m_nError+"</ErrorCode>");

 					throw Excep;
				}                
            }               
            // A call that returns normally ends the loop. Every failure either continues the loop
            // or rethrows, so this break is the only normal exit.
            break;
	 	}
    }



    /**
     * Adds buffer as a new document in VolumeId of cabinetName and writes the resulting volume id
     * and document index into NewIsIndex. Uses JtsCon when given, otherwise opens a connection
     * from JtsAddress/PortId, or through JNDI when CImageServer.IsJNDI is set. Any failure is
     * reported as a JPISException.
     */
    public static void AddDocumentFromBuffer1(JtsConnection JtsCon,
            String JtsAddress, short PortId, String cabinetName, short VolumeId,
            byte[] buffer, JPDBRecoverDocData oDocDBData, String UserIndex,
            JPISIsIndex NewIsIndex) throws JPISException {
        time1 = System.currentTimeMillis();
        if (CImageServer.DebugLog.isDebugEnabled()) {
            CImageServer.DebugLog.debug("AddDocumentFromBuffer = After entering AddDocumentFromBuffer:\r\n"
                    + "\t<VolumeId>" + VolumeId + "</VolumeId> buffer length: "
                    + (buffer == null ? 0 : buffer.length));
        }
        int DocSize = 0;
        int vSize = 0;
        int lVolBlockId = -1;
        Vector vSiteList = new Vector();
        Vector vVolReplicas = new Vector();
        // if this connection is opened here, then, it should be closed before
        // we exit from this function.
        JtsImgSrvr JtsIsrvr = null;
        // True only when this method opened the connection itself. Every exit path checks it so a
        // caller-supplied JtsCon is never closed here.
        boolean JtsCloseConFlag = false;
        String message = null;
        // Volume id to site list map, filled by PrepareSitesForVolume from the replica list. It is
        // local to this call, so it never holds another call's entries.
        Hashtable VolumeSitesLocal = new Hashtable();

        String ISEncoding = CImageServer.ISEncoding;

        try {

            // Check if input parameters are valid
            if (JtsCon == null && JtsAddress == null) {
                CPISGeneral.ErrorLog_MT(
                        3,
                        -6001,
                        "AddDocumentFromBuffer",
                        "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                        false, null);

                message = "AddDocumentFromBuffer : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001, message);
            }
            // PortId is a short, so it can never exceed 65535 and only the negative test can fail.
            if (PortId < 0 || PortId > 65535) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer", "Invalid PortId specified.",
                        false, null);

                message = "AddDocumentFromBuffer : Invalid PortId : " + PortId
                        + " specified.";
                throw new JPISException(-6001, message);
            }

            if (cabinetName == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer",
                        "Invalid cabinet name specified.", false, null);
                message = "AddDocumentFromBuffer : Invalid Cabinet Name : "
                        + cabinetName + " specified.";
                throw new JPISException(-6001, message);
            }
            // Volume ids are expected to be positive. Zero and negative ids are rejected before
            // any server call.
            if (VolumeId <= 0) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer", "Invalid VolumeId specified.",
                        false, null);
                message = "AddDocumentFromBuffer : Invalid Volume ID : "
                        + VolumeId + " specified.";
                throw new JPISException(-6001, message);
            }
            // A missing user index is sent to the server as an empty string instead of null.
            if (UserIndex == null) {
                UserIndex = new String("");
            }

            if (buffer == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer", "Buffer Empty.", false, null);
                message = "AddDocumentFromBuffer : Buffer Empty.";
                throw new JPISException(-6001, message);
            }

            if (NewIsIndex == null) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer",
                        "Invalid Output Parameter For NewIsIndex:NULL specified.",
                        false, null);
                message = "AddDocumentFromBuffer : Invalid Output Parameter For NewIsIndex : "
                        + NewIsIndex + " specified.";
                throw new JPISException(-6001, message);
            }
            try {

                // An empty buffer is refused with -7000, not -6001, because it is a data error
                // rather than a bad argument. A null buffer has already been rejected above.
                if (buffer == null || buffer.length <= 0) {
                    CPISGeneral.ErrorLog_MT(4,
                            -7000, "AddDocumentFromBuffer",
                            "Data not found.", false, null);
                    message = "AddDocumentFromBuffer : Data not found";
                    throw new JPISException(-7000, message);
                }

                // DocSize is sent to NGOISAddDocument and to the volume-block calls, so it must
                // equal the exact number of bytes written from buffer.
                DocSize = buffer.length;
            } catch (NullPointerException Excep) {
                CPISGeneral.ErrorLog_MT(3, -6001,
                        "AddDocumentFromBuffer",
                        "FileName cannot be NULL.", false, null, Excep);
                message = "AddDocumentFromBuffer : FileName cannot be NULL.";
                throw new JPISException(-6001, message);
            } catch (SecurityException Excep) {
                String Message = Excep.getMessage();
                CPISGeneral.ErrorLog_MT(4,
                        -7000, "AddDocumentFromBuffer",
                        Message, false, null, Excep);
                message = "AddDocumentFromBuffer : " + Message;
                throw new JPISException(-7000, message);
            }
            // Step 2: Connect to Jts Server
            time2 = System.currentTimeMillis();
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before connecting JTS:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            // With JNDI the address and PortId arguments are ignored, and a new connection is
            // always opened, even when JtsCon was supplied.
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                            CImageServer.ISJndiContextFactory,
                            CImageServer.ISLookupBean,
                            CImageServer.ISUrlPackagePrefix,
                            CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = JTS Connection(IsJNDI) failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <JtsCode>" + JtsCode + "</JtsCode>");
                    }
                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "AddDocumentFromBuffer", JtsExcep.errorMsg, false,
                            null, JtsExcep);

                    message = "AddDocumentFromBuffer : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                if (JtsCon == null) {
                    try {
                        JtsIsrvr = new JtsImgSrvr(ISEncoding);
                        JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                        JtsCloseConFlag = true;
                    } catch (JtsException JtsExcep) {
                        JtsIsrvr = null;
                        int JtsCode = JtsExcep.getErrorCode();
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = JTS Connection failed:\r\n"
                                    + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                    + " <JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "AddDocumentFromBuffer", JtsExcep.errorMsg,
                                false, null, JtsExcep);
                        message = "AddDocumentFromBuffer : "
                                + JtsExcep.errorMsg;
                        throw new JPISException(JtsCode, message);
                    }
                } else { // JtsCon != NULL

                    // Wraps the caller's connection. JtsCloseConFlag stays false, so this method
                    // never closes it.
                    JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
                }
            }
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After connecting JTS and before NGOISAddDocument call:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }

            // Step 3: Register the document through NGOISAddDocument
            JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
            JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();

            JPDBInteger oSQLStat, oDocIndex, oVolBlockId, oDocOffset;
            JPDBString oVolBlockPath, oVolumeName, oHomeAdd;
            JPDBChar oReplicateType;
            JPDBShort oVolBlockSize, oHomeSite, oHomePort,oSMSType;
            oSQLStat = new JPDBInteger();
            oDocIndex = new JPDBInteger();
            oVolBlockId = new JPDBInteger();
            oVolBlockPath = new JPDBString();
            oDocOffset = new JPDBInteger();
            oVolumeName = new JPDBString();
            oVolBlockSize = new JPDBShort();
            oReplicateType = new JPDBChar();
            oHomeSite = new JPDBShort();
            oHomeAdd = new JPDBString();
            oHomePort = new JPDBShort();
            oSMSType = new JPDBShort();

            time3 = System.currentTimeMillis();
            try {
                // Reserves a document index and a location (block id, path, offset) on the volume.
                // All o* holders are output parameters filled in by the server.
                JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId, DocSize,
                        UserIndex, oDocIndex, oVolBlockId, oVolBlockPath,
                        oDocOffset, oVolumeName, oVolBlockSize, oReplicateType,
                        oHomeSite, oHomeAdd, oHomePort, oSQLStat,oSMSType);

                // 60040 is not treated as a failure. It means no current block has room and a new
                // volume block must be created first (handled below).
                if (oSQLStat.value != 0
                        && oSQLStat.value != 60040) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocument failed:\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                                + " <SQLStat>" + oSQLStat.value + "</SQLStat>");
                    }
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocumentFromBuffer/NGOISAddDocument",
                            oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    message = "AddDocumentFromBuffer/NGOISAddDocument : "
                            + oSQLStat.errorMsg;
                    throw new JPISException(oSQLStat.value, message);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocument failed:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                            + " <JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode,
                        "AddDocumentFromBuffer/NGOISAddDocument",
                        Excep.errorMsg, false, null, Excep);
                message = "AddDocumentFromBuffer/NGOISAddDocument : "
                        + Excep.errorMsg;
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            time4 = System.currentTimeMillis();
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After NGOISAddDocument:\r\n"
                        + "\t<VolumeId>"
                        + VolumeId
                        + "</VolumeId>"
                        + " <DocOffset>"
                        + oDocOffset.value
                        + "</DocOffset>"
                        + " <DocIndex>"
                        + oDocIndex.value
                        + "</DocIndex>"
                        + " <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
            }
            // Block id that the later write and replication use. It is replaced by each block
            // created in the loop below.
            lVolBlockId = oVolBlockId.value;
            // Version tag passed to every volume-block I/O call in this method.
            String Version = "4.0";
            // Step 5: Check if a new volume block has to be created
            if (oSQLStat.value == 60040) {
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = In CreateVolBlock:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                }
                do {
                    // Step 6: Create Volume Block
                    oBlockRecInfo.m_sHomeSite = oHomeSite.value;
                    oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
                    oBlockRecInfo.m_strVolumeName = oVolumeName.value;
                    oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
                    oBlockRecInfo.m_cReplicateType = oReplicateType.value;
                    oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
                    
                    // SMS address override read from configuration for the home site. If either
                    // value is empty or the port is not a number, the address and port reported by
                    // the server are used instead.
                    String tempstr1="";
                    String tempstr2="";             
                    boolean BError=false;
                    short port=0;
                    
                    try {
                        tempstr1= CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                        tempstr2= CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                        
                        try {
                          // Short.parseShort rejects anything above 32767, so a larger configured
                          // port sets BError and falls back to the server-supplied address.
                          port = Short.parseShort(tempstr2);
                        }catch(NumberFormatException e) {
                            BError=true;
                        }

                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before ISCreateIntermediateVolBlock_MT:\r\n"
                                   + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                        }
                        
                        if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(
                                VolumeId,
                                oHomeSite.value,
                                oBlockRecInfo,
                                oHomeAdd.value,
                                oHomePort.value, oVolBlockId.value, Version, cabinetName,oSMSType.value,JtsIsrvr);    
                        }else {
                            CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                            CPISIOInterface.ISCreateIntermediateVolBlock_MT(
                            VolumeId,
                            oHomeSite.value,
                            oBlockRecInfo,
                            tempstr1,
                            port, oVolBlockId.value, Version);                        
                        }
                        
        
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = After ISCreateIntermediateVolBlock_MT:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <VolBlockId>"
                                    + oVolBlockId.value
                                    + "</VolBlockId>");
                        }
                    } catch (JPISException ISExcep) {
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = ISCreateIntermediateVolBlock_MT failed:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <ErrorCode>"
                                    + ISExcep.m_nError
                                    + "</ErrorCode>");
                        }

                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        throw ISExcep;
                    }
                    // Keep the id of the block just created. A fresh holder receives the id that
                    // the next server call returns, so the two do not overwrite each other.
                    lVolBlockId = oVolBlockId.value;
                    oVolBlockId = new JPDBInteger();
                    try {
                        // Retries placement in the block that was just created. The block id is
                        // passed in so the server registers that block.
                        JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,
                                VolumeId, DocSize, UserIndex, lVolBlockId,
                                oDocIndex, oVolBlockId, oVolBlockPath,
                                oDocOffset, oVolumeName, oVolBlockSize,
                                oReplicateType, oHomeSite, oHomeAdd, oHomePort,
                                oSQLStat);

                        if (oSQLStat.value != 0
                                && oSQLStat.value != 60040) {
                            CPISGeneral.ErrorLog_MT(
                                    2,
                                    oSQLStat.value,
                                    "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",
                                    oSQLStat.errorMsg, false, null);
                            if (CImageServer.DebugLog.isDebugEnabled()) {
                                CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed:\r\n"
                                        + "\t<VolumeId>"
                                        + VolumeId
                                        + "</VolumeId>"
                                        + " <SQLStat>"
                                        + oSQLStat.value
                                        + "</SQLStat>");
                            }
                            if (JtsCloseConFlag)
                                JtsIsrvr.NGOCloseConnection();
                            message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation : "
                                    + oSQLStat.errorMsg;
                            throw new JPISException(oSQLStat.value, message);
                        }
                    } catch (JtsException Excep) {
                        int JtsCode = Excep.getErrorCode();
                        CPISGeneral.ErrorLog_MT(5, JtsCode,
                                "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",
                                Excep.errorMsg, false, null, Excep);
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <JtsCode>" + JtsCode + "</JtsCode>");
                        }
                        try 
                        {
                            if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) 
                            {
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,
                                        oHomeSite.value, lVolBlockId,
                                        oVolBlockPath.value, oHomeAdd.value,
                                        oHomePort.value, (short)-1, (short)-1,Version);
                            } else {
                                CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                                CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,
                                    oHomeSite.value,
                                    lVolBlockId,
                                    oVolBlockPath.value,
                                    tempstr1,
                                    port, (short)-1, (short)-1,Version);
                            }
                        } catch (JPISException ISExcep1) {
                            CPISGeneral.ErrorLog_MT(
                                    1,
                                    ISExcep1.m_nError,
                                    "AddDocumentFromBuffer/DeleteVolume_MT",
                                    "ISDeleteVolBlock failed for VolBlockId = "
                                            + oVolBlockId.value + " "
                                            + ISExcep1.m_strMsg, false, null,
                                    ISExcep1);
                        }
                        message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation : "
                                + Excep.errorMsg;
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        throw new JPISException(JtsCode, message);
                    }
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = After NGOISAddDocWithVolBlockCreation :\r\n"
                                + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                    }
                } while (oSQLStat.value == 60040);
            }
            // Step 7: Add Document to Volume Block
            oDocRecInfo.m_nDocIndex = oDocIndex.value;
            oDocRecInfo.m_nDocSize = DocSize;
            
            // The SMS override is read again here because it is keyed by oHomeSite, and the
            // block-creation loop may have changed that value.
            try {
                String tempstr1="";
                String tempstr2="";
                boolean BError  = false;
                short port=0;                
                tempstr1= CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
                tempstr2= CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
                    
                try {
                    port = Short.parseShort(tempstr2);
                }catch(NumberFormatException e) {
                    BError=true;
                }
 
            
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before ISAddDoc_MT:\r\n"
                            + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                }
                 time5 = System.currentTimeMillis();
                 if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || BError) {
                     CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP: "+oHomeAdd.value+": Port: "+oHomePort.value);
                     // Writes buffer at oDocOffset inside block lVolBlockId on the home site.
                     CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,
                             oHomeSite.value, lVolBlockId, oVolBlockPath.value,
                             oDocRecInfo, oDocDBData, buffer, oDocOffset.value,
                             oHomeAdd.value, oHomePort.value, Version, cabinetName,oSMSType.value,JtsIsrvr);
                
                 } else {
                     CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
                     CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,
                 		oHomeSite.value,
                 		lVolBlockId,
                 		oVolBlockPath.value,
                 		oDocRecInfo, 
                 		oDocDBData, 
                 		buffer, oDocOffset.value,
                 		tempstr1,
                 		port,
                             Version, cabinetName,oSMSType.value,JtsIsrvr);
                 }
                 
                 time6 = System.currentTimeMillis();
                 
                 if (CImageServer.DebugLog.isDebugEnabled()) {
                     CImageServer.DebugLog.debug("AddDocumentFromBuffer = After ISAddDoc_MT:\r\n"
                           + "\t<VolumeId>" + VolumeId + "</VolumeId>");
                 }
            } catch (JPISException ISExcep) {
                // The status logged here is left over from the last server call, not from the
                // failed write. The write's own code is in ISExcep.
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                        "AddDocumentFromBuffer/JPISException",
                        oSQLStat.errorMsg, false, null, ISExcep);

                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = ISAddDoc_MT failed Deleting Doc from DB:\r\n"
                            + "\t<VolumeId>"
                            + VolumeId
                            + "</VolumeId>"
                            + " <ErrorCode>" + ISExcep.m_nError + "</ErrorCode>");
                }
                try {
                    JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId,
                            oDocIndex.value, oSQLStat);
                    if (oSQLStat.value != 0) {
                        CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                                "AddDocumentFromBuffer/NGOISDeleteDoc",
                                oSQLStat.errorMsg, false, null);
                    }
                } catch (JtsException Excep) {
                    int JtsCode = Excep.getErrorCode();

                    CPISGeneral.ErrorLog_MT(5, JtsCode,
                            "AddDocumentFromBuffer/NGOISDeleteDoc",
                            Excep.errorMsg, false, null, Excep);
                }
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw ISExcep;
            }
            // The output is filled only after the write succeeds. Replication errors later can
            // still throw after NewIsIndex has been set.
            NewIsIndex.m_sVolumeId = VolumeId;
            NewIsIndex.m_nDocIndex = oDocIndex.value;

            // Step 8: If ReplicateType = 'L', close connection else perform
            // replication
            if (oReplicateType.value == 'L') {
                endtime = System.currentTimeMillis();
                if (CImageServer.ISPACKTIMELOG) {
                    // Tab-separated durations: argument checks, connect, registration, block
                    // creation, write, and remainder, followed by the total, all in milliseconds.
                    String TimeMessage = "Time taken by file in AddDocumentFromBuffer\t\t"
                            + (time2 - time1)
                            + "\t"
                            + (time3 - time2)
                            + "\t"
                            + (time4 - time3)
                            + "\t"
                            + (time5 - time4)
                            + "\t"
                            + (time6 - time5)
                            + "\t"
                            + (endtime - time6)
                            + "\tTotal Time : "
                            + (endtime - time1);
                    CPISGeneral.ErrorLog_MT(0, 0,
                            "AddDocumentFromBuffer", TimeMessage, false, null);
                }
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'L':\r\n"
                            + "\t<VolumeId>"
                            + VolumeId
                            + "</VolumeId>"
                            + " <DocIndex>" + oDocIndex.value + "</DocIndex>");
                }
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                return;
            }

            // Step 8: Get Volume Replicas Info
            try {
                // Fetches the replica sites for every volume in the cabinet. The list is narrowed
                // to VolumeId below.
                JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas,
                        oSQLStat);

                if (oSQLStat.value != 0) {
                    if (CImageServer.DebugLog.isDebugEnabled()) {
                        CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n"
                                + "\t<VolumeId>"
                                + VolumeId
                                + "</VolumeId>"
                                + " <ErrorCode>"
                                + oSQLStat.value
                                + "</ErrorCode>");
                    }
                    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
                            "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",
                            oSQLStat.errorMsg, false, null);
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
                }
            } catch (JtsException Excep) {
                int JtsCode = Excep.getErrorCode();
                if (CImageServer.DebugLog.isDebugEnabled()) {
                    CImageServer.DebugLog.debug("AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n"
                            + "\t<VolumeId>"
                            + VolumeId
                            + "</VolumeId>"
                            + " <JtsCode>" + JtsCode + "</JtsCode>");
                }
                CPISGeneral.ErrorLog_MT(5, JtsCode,
                        "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",
                        Excep.errorMsg, false, null, Excep);
                message = "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes : "
                        + Excep.errorMsg;
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode, message);
            }
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After NGOISGetSitesForAllVolumes:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolumeSitesLocal);
            // The map is keyed by Short, so the short VolumeId has to be boxed to find a match.
            vSiteList = (Vector) VolumeSitesLocal.get(new Short(VolumeId));
            // No replica sites for this volume means nothing to replicate, so this is treated as
            // success.
            if (vSiteList == null || (vSize = vSiteList.size()) == 0) {
                if (JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                return;
            }
            JPDBISSite oSiteList[] = new JPDBISSite[vSize];
            if (vSiteList != null) {
                vSize = vSiteList.size();
                oSiteList = new JPDBISSite[vSize];
                vSiteList.copyInto(oSiteList);
            }
            // Step 9: Prepare replication type information
            JPISDocRepStat oRepStatList[] = new JPISDocRepStat[vSize];

            int i;
            for (i = 0; i < vSize; i++) {
                oRepStatList[i] = new JPISDocRepStat();
                oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
                oRepStatList[i].m_bDocStatus = false;
            }
            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            // Step 10.1: Replicate a source doc with Active mode
            new CPISReplication(JtsIsrvr, cabinetName,
                    VolumeId, oDocIndex.value, DocSize, oHomeSite.value,
                    UserIndex, oDocRecInfo, oDocDBData, null, buffer,
                    2);

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After CPISReplication:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }
            // Shared flag that every replication thread can set. It is checked only after all
            // threads have finished.
            JPISBoolean Error1 = new JPISBoolean(false);
            for (i = 0; i < vSize; i++) {

                // Prepare replication object
                CPISReplication replicas = new CPISReplication(JtsIsrvr,
                        oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath,
                        oSiteList[i].m_nPortId, Error1);

                // Step 11: Replicate documents
                replicas.start();
            }

            if (CImageServer.DebugLog.isDebugEnabled()) {
                CImageServer.DebugLog.debug("AddDocumentFromBuffer = After CPISReplication loop:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>");
            }

            // Wait until all replication threads have finished
            do {
                // Polls once a second until replicationGroup has no active threads. This group is
                // static, so threads started by other concurrent calls also keep this call
                // waiting.
                if (CPISReplication.replicationGroup.activeCount() != 0) {
                    try {
                        Thread.sleep(1000);

                    } catch (Exception ex) {
                        CImageServer.JerrLog.error("", ex);
                    }
                } else {
                    if (JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    // Any failed site turns the whole add into -6025, even though the document is
                    // already stored on the home site and NewIsIndex is already set.
                    if (Error1.getValue()) {
                        // throw Exception
                        JPISException excp = new JPISException(
                                -6025,
                                "Error in document addition");
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer =Error in document addition:\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>"
                                    + " <Error>"
                                    + Error1.getValue()
                                    + "</Error>");
                        }
                        CPISGeneral.ErrorLog_MT(3,
                                -6025,
                                "AddDocumentFromBuffer",
                                "Error in document addition", false, null);
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        throw excp;

                    } else {
                        if (JtsCloseConFlag)
                            JtsIsrvr.NGOCloseConnection();
                        if (CImageServer.DebugLog.isDebugEnabled()) {
                            CImageServer.DebugLog.debug("AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'A':\r\n"
                                    + "\t<VolumeId>"
                                    + VolumeId
                                    + "</VolumeId>");
                        }
                        return;
                    }
                }
            } while (true);

        } catch (Exception e) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "AddDocumentFromBuffer/Exception", e.getMessage(), false,
                    null, e);
            message = "AddDocumentFromBuffer/Exception : " + e.getMessage();
            // Connection-closing paths inside the try may already have closed it, so this can be a
            // second close of the same connection.
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        } catch (Error er) {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000, JtsCode,
                    "AddDocumentFromBuffer/Error", er.getMessage(), false,
                    null, er);
            message = "AddDocumentFromBuffer/Error : " + er.getMessage();
            if (JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode, message);
        }
    }


	
	
/**
 * Uploads one stored document to S3 through AddDocumentToS31_MT, retrying only on error -10156.
 * Any other JPISException is logged and rethrown straight away. With NO_OF_RETRYS at 5, there are
 * at most five attempts.
 */
public static void AddDocumentToS3_MT(String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, String SessionID, short siteid, int docIndex, String Password, JPISIsIndex NewIsIndex )throws JPISException 
	{
		String srvrType ="";
		int count = 0;
		// count goes from 0 to 4. Error -10156 bumps the count and loops again while count is
		// below 4, so the fifth failure falls through to the log and rethrow.
		while(count<NO_OF_RETRYS)
		{
			try
		    {
			JtsConnection JtsCon = null;
			JPDBRecoverDocData oDocDBData =null;
			// Each attempt passes a null connection and null recovery data. The callee therefore
			// opens, and later closes, its own Transaction Server connection every try.
			AddDocumentToS31_MT(JtsCon, JtsAddress,PortId,cabinetName,  VolumeId,FileName, oDocDBData,SessionID,srvrType,siteid, docIndex, Password, NewIsIndex);
			}
			catch(JPISException Excep)
			{
				// Error -10156 is retried until the last attempt
				if(Excep.m_nError == -10156 && count < NO_OF_RETRYS -1)
				{
					if( CImageServer.DebugLog.isDebugEnabled( ) )
					       CImageServer.DebugLog.debug("AddDocumentToS3_MT = Error -10156 in AddDocumentToS3_MT retrying...:" +
				                              "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
				                              " <FileName>" + FileName + "</FileName>" +	" <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
					count++;
					continue;
				}
				CPISGeneral.ErrorLog_MT(3,Excep.m_nError, "AddDocumentToS3_MT", Excep.m_strMsg, false, null, Excep);
				if( CImageServer.DebugLog.isDebugEnabled( ) )
					CImageServer.DebugLog.debug("AddDocumentToS3_MT = Exception in AddDocumentToS3_MT:" +
				                              "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>" + 
				                              " <FileName>" + FileName + "</FileName>" + " <ErrorCode>" + Excep.m_nError  + "</ErrorCode>");
				throw Excep;
			}
			// Reached only when the call returned without throwing. Without this break the upload
			// would be repeated until the counter ran out.
			break;
		}
	}
	
/**
 * Reads the location of document docIndex on VolumeId from the Transaction Server, then hands the
 * local file FileName to CPISIOInterface.ISAdddocS3File_MT. On success it fills NewIsIndex, which
 * is an output parameter. Every failure surfaces as a JPISException.
 */
public static void AddDocumentToS31_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String SessionID, String srvrType, short siteid, int docIndex, String Password, JPISIsIndex NewIsIndex )throws JPISException 
	{
	    if( CImageServer.DebugLog.isDebugEnabled( ) )
	           CImageServer.DebugLog.debug("AddDocumentToS3_MT = After entering AddDocumentToS3_MT:" +
                                          "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                                          " <FileName>" + FileName + "</FileName>" );            
		int	vSize = 0; 
		int     lVolBlockId = -1;
		JPDBString	oFileType=null;
		JPDBShort oSMSType = null;
		Vector  lvActiveRefNoDoList = new Vector();
		Vector  lvOldRefNoList = new Vector();
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding = CImageServer.ISEncoding;
		String PasswordAlgorithm = null;
		String EncrKey = null;
		String EFileName=null;
		String EncrServiceClass = null;
		String FileExt="";


		// Any Exception or Error escaping this block is caught below and rethrown as a
		// JPISException with code -1000.
		try
	    {
			// Validate input parameters
			if(JtsCon == null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
				message = "AddDocumentToS3_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException( -6001, message );

			}
			// PortId is a short and cannot exceed 32767, so in practice only negative values are
			// rejected here.
			if(  PortId < 0 || PortId >65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid PortId specified.", false, null );
				message = "AddDocumentToS3_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException( -6001, message );

			}
			if( ( cabinetName == null) )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid cabinet name specified.", false, null );
				message = "AddDocumentToS3_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message );

			}
			// The cabinet name is stored through a static setter before any server call. This
			// makes it visible beyond this call.
			JPISCabinetName.setCabinetName(cabinetName);

		   if ( VolumeId <= 0 )
			{
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid VolumeId specified.", false, null );
                message = "AddDocumentToS3_MT : Invalid Volume ID : " + VolumeId + " specified.";
                throw new JPISException( -6001, message );
	        }
		   if ( SessionID ==null)
		   {
				// A null session is sent to the server as an empty string rather than rejected.
				SessionID = new String("");
		   }
		   if ( FileName == null )
	            {
	                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid Filename specified.", false, null );
	                message = "AddDocumentToS3_MT : Invalid File Name : " + FileName + " specified.";
	                throw new JPISException( -6001, message );

	            }
		  if ( NewIsIndex ==null )
	           {
	               CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null );
	               message = "AddDocumentToS3_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
	               throw new JPISException( -6001, message );

	           }
	        if( CImageServer.DebugLog.isDebugEnabled( ) )
	          CImageServer.DebugLog.debug("AddDocumentToS3_MT = Before opening document file:" +
                "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
               " <FileName>" + FileName + "</FileName>"  );


		  int OrgDocSize;
		  File hFile;
		  try
		  {
			hFile=new File(FileName);
			boolean fileFlag=hFile.isFile();
			if(fileFlag==false)
			{
				CPISGeneral.ErrorLog_MT(4, -6004, "AddDocumentToS3_MT", "Specified file " + FileName + " not found.", false, null );
				message = "AddDocumentToS3_MT : Specified File : " + FileName + " not found.";
				throw new JPISException( -6004, message );

			 }
			// The length is cast to int, so only sizes up to Integer.MAX_VALUE are represented
			// faithfully. The same value is passed to the upload and returned as m_nDocSize.
			OrgDocSize = (int)hFile.length();
			// An empty file is rejected with -7000, as is a size that does not survive the int
			// cast as nonzero.
			if(OrgDocSize ==0)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentToS3_MT", "Unable to find the size of source file." + FileName, false, null );
                message = "AddDocumentToS3_MT : Unable to find the size of source file : " + FileName;
                throw new JPISException( -7000, message );
			}

		  }
		  catch(NullPointerException Excep)
		  {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "FileName cannot be NULL.", false, null, Excep );
			message = "AddDocumentToS3_MT : FileName cannot be NULL.";
			throw new JPISException( -6001, message );
		   }

		  catch(SecurityException Excep)
		  {
			  String Message = Excep.getMessage( );
			  CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentToS3_MT", Message, false, null, Excep );
			  message = "AddDocumentToS3_MT : " + Message;
			  throw new JPISException( -7000, message );
		   }

		// time2 is static and shared by every caller. Concurrent uploads overwrite each other's
		// timestamp.
		time2 = System.currentTimeMillis();

		if( CImageServer.DebugLog.isDebugEnabled( ) )
		  CImageServer.DebugLog.debug("AddDocumentToS3_MT = Before connecting JTS:" +
                "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
               " <FileName>" + FileName + "</FileName>" );
		// The JNDI setting takes precedence, so a connection passed in JtsCon is ignored when
		// IsJNDI is set.
		if(CImageServer.IsJNDI)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
				// JtsCloseConFlag is set only when this method opened the connection itself. A
				// connection supplied by the caller is never closed here.
				JtsCloseConFlag=true;
			}
			catch (JtsException JtsExcep)
			{
				// The field is cleared so that nothing below uses a half-opened server object. The
				// flag is still false, so no close is attempted.
				JtsIsrvr = null;
				int JtsCode=JtsExcep.getErrorCode();
				if( CImageServer.DebugLog.isDebugEnabled( ) )
			          CImageServer.DebugLog.debug("AddDocumentToS3_MT = JTS Connection(IsJNDI) failed:" +
			        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
			       " <FileName>" + FileName + "</FileName>" + " <JtsCode>" + JtsCode  + "</JtsCode>");
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", JtsExcep.errorMsg, false, null, JtsExcep );
				message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
				throw new JPISException( JtsCode, message );

			}

		}
		else if(JtsCon==null)
	    {
            try
            {
        	    JtsIsrvr = new JtsImgSrvr(ISEncoding);
        	    JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
    	        JtsCloseConFlag=true;
            } 
            catch (JtsException JtsExcep)
            {	
        		JtsIsrvr = null;
        		int JtsCode=JtsExcep.getErrorCode();
				if( CImageServer.DebugLog.isDebugEnabled( ) )
			          CImageServer.DebugLog.debug("AddDocumentToS3_MT = JTS Connection failed:" +
			        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
			       " <FileName>" + FileName + "</FileName>" + " <JtsCode>" + JtsCode  + "</JtsCode>");
        		CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", JtsExcep.errorMsg, false, null, JtsExcep );
        		message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
        		throw new JPISException( JtsCode, message );

            }
	    } 
		else
		{
			// This wraps the caller's connection without taking ownership of it; JtsCloseConFlag
			// stays false.
			JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
		}
		if( CImageServer.DebugLog.isDebugEnabled( ) )
			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After connecting JTS and before varibale :" +
                    "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                   " <FileName>" + FileName + "</FileName>" );

		// These holders are output parameters filled in by the server calls. Many of them are only
		// created so the call signatures can be satisfied.
		JPDBShort  oSMSVolId= new JPDBShort( );
		JPDBString oVolBlockName = new JPDBString();
		JPDBShort  oVolBlockId  = new JPDBShort();
		JPDBString oVolBlockPath     =  new JPDBString();
		JPDBInteger oSQLStat= new JPDBInteger();
		JPDBString oSiteName= new JPDBString();
		JPDBChar oScanStatus= new JPDBChar();
		JPDBChar oCompStatus      = new JPDBChar();
		JPDBString oISDefractTime = new JPDBString();
		JPDBString oAvgScanSize   = new JPDBString();
		JPDBString oIndex         = new JPDBString();
		JPDBString oneDocumentPerPNFileFlag= new JPDBString();
		JPDBString  oFilesToHold  = new JPDBString();
		JPDBShort  oGronTime      = new JPDBShort();
		JPDBString  oLngDocSearchLmt= new JPDBString();
		JPDBShort  oLngMaxDocCrossVolume= new JPDBShort();
		JPDBChar   oAllowZeroMinFreeVolSize= new JPDBChar();
		JPDBString oArchiveEntireSite = new JPDBString();
		JPDBChar   oRefCatDocumentFlag = new JPDBChar();
		JPDBString oStorageAgeInd= new JPDBString();
		JPDBString oMaxVolDocs= new JPDBString();
		JPISIsIndex IsIndex = new JPISIsIndex();
		JPDBShort           OldVolumeId = new JPDBShort();
		JPDBChar  oIsEncrypt = new JPDBChar();
		JPDBInteger oActualDocSize= new JPDBInteger();
		JPDBString  oFileExt = new JPDBString();
		JPDBString  Version = new JPDBString();
		JPDBShort DocHeader= new JPDBShort();
		JPDBShort VolBlockHeader= new JPDBShort();
		JPDBShort DiskId= new JPDBShort();
		JPDBShort         oRemoteSiteId = new JPDBShort();
		JPDBShort         oRemotePortId = new JPDBShort();
		JPDBString         oRemoteSiteAdd= new JPDBString();
		JPDBInteger       oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger         oVolBlockId1= new JPDBInteger();
		JPDBInteger         oDocOffset  = new JPDBInteger();
	    JPDBInteger         oDocSize = new JPDBInteger();
	    oSMSType = new JPDBShort();
		oFileType =	new JPDBString();
		JPDBString Status = new JPDBString();
		JPDBString         newfilename= new JPDBString();
		
		
		// IsIndex is the input descriptor handed to the upload. NewIsIndex is filled separately
		// once the upload returns.
		IsIndex.m_sVolumeId     = VolumeId;
		IsIndex.m_nDocIndex = docIndex;
		if( CImageServer.DebugLog.isDebugEnabled( ) )
			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After connecting JTS and before NGOValidateUserForSession call:" +
                    "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                   " <FileName>" + FileName + "</FileName>" );
       try
	   {
           JtsIsrvr.NGOValidateUserForSession(cabinetName, SessionID, Password,oSQLStat,Status);
           if( CImageServer.DebugLog.isDebugEnabled( ) )
  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:" +
                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                       " <FileName>" + FileName + "</FileName>" );
           // A nonzero SQL status means the session, cabinet or password was rejected. That status
           // code becomes the JPISException code.
           if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null );
				message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
				throw new JPISException( oSQLStat.value, message );
			}


        } 
		catch(JtsException Excep )
		{
        	int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", Excep.errorMsg, false, null, Excep );
				message = " AddDocumentToS3_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
				throw new JPISException( JtsCode, message );
			
		}
		 try
		 {
		
		       // This fetches the storage location of the existing document: volume block, path,
		       // offset, size, header sizes, remote site details and file type. The upload reads
		       // from that location.
		       JtsIsrvr.NGOISGetDocument(cabinetName,  VolumeId, siteid, docIndex, SessionID,
					oDocOnRemoteSite, oVolBlockId1, 
							oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId,
							oRemoteSiteAdd,oRemotePortId,Version,DocHeader,VolBlockHeader,
							DiskId,OldVolumeId,oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt,
							oFileType);
		       if( CImageServer.DebugLog.isDebugEnabled( ) )
		  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After NGOISGetDocument call:" +
		                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
		                       " <FileName>" + FileName + "</FileName>" );
			
			// Here too, a nonzero status aborts before anything is uploaded.
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null );
				message = " AddDocument_MT : " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
				throw new JPISException( oSQLStat.value, message );
			}		
	            // The stored offset points at the document header, so the header length is added
	            // to reach the data. For example, an offset of 1000 with a 64-byte header gives
	            // 1064.
	            oDocOffset.value = oDocOffset.value+DocHeader.value;
		 	    int nSize = oDocSize.value;
		 	   // The number of bytes read is the size stored on the server (oDocSize), not the
		 	   // local file length OrgDocSize. Both values are passed on.
		 	   int ReadSize = nSize;
		 	   if( CImageServer.DebugLog.isDebugEnabled( ) )
  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After NGOISGetDocument and before ISAdddocS3File_MT call:" +
                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                       " <FileName>" + FileName + "</FileName>" );
			// newfilename is filled by this call. oneDocumentPerPNFileFlag is passed in as an
			// empty holder.
			CPISIOInterface.ISAdddocS3File_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value,
					oVolBlockId1.value,oVolBlockPath.value, 
						ReadSize, oDocOffset.value,FileName,OldVolumeId.value,DiskId.value, 
						Version.value, cabinetName,oSMSType.value,JtsIsrvr, docIndex,  oFileExt.value,
						oFileType.value, oneDocumentPerPNFileFlag,newfilename,OrgDocSize);
			 	    
			 	    if( CImageServer.DebugLog.isDebugEnabled( ) )
		  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After ISAdddocS3File_MT call:" +
		                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
		                       " <FileName>" + FileName + "</FileName>" );
			 	    
			 	    // NewIsIndex is written only after the upload call returned without an
			 	    // exception. On any failure the caller's object keeps its earlier contents.
			 	    NewIsIndex.m_sVolumeId = VolumeId;
			 	    NewIsIndex.m_nDocIndex = docIndex;
			 	    NewIsIndex.m_nDocSize = OrgDocSize;
			 	    NewIsIndex.m_nFileNAme = newfilename.value;
	      }

		catch(JtsException Excep1 )
		 {
	        int JtsCode=Excep1.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", Excep1.errorMsg, false, null, Excep1 );
			message = " AddDocumentToS3_MT : " + Excep1.errorMsg;
			if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, message );
		 }
	

      
	} 
	catch (Exception e)
    {
		// Every exception type lands here with the fixed code -1000, whatever the original error
		// code was.
		int JtsCode=-1000;
       	CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocumentToS3_MT/Exception", e.getMessage(), false, null, e );
        message = "AddDocumentToS3_MT/Exception : " + e.getMessage();
       	if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
    } 
	catch (Error er)
    {
		int  JtsCode=-1000;
       	CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocumentToS3_MT/Error", er.getMessage(), false, null, er );
        message = "AddDocumentToS3_MT/Error : " + er.getMessage();
       	if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
    } 
	finally
	{
	  // This runs on every exit path but only closes connections this method opened, as tracked by
	  // JtsCloseConFlag.
	  if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
		File hFile = null;
	}

   }
    
}	//CPISDocumentTxn
