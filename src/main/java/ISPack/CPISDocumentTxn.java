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

}	//CPISDocumentTxn
