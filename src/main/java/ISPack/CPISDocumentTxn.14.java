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
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Page retrieval from the image server. It implements the error, constant and open-mode interfaces
 * so that their constants can be used here without qualifying them.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{

	public static long time1;

	public static long time2;

	public static long time3;

	public static long time4;

	public static long time5;

	public static long time6;

	public static long endtime;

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

}
