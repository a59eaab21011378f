package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	public static long time1, time2, time3, time4, time5, time6, endtime;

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

	private static int NO_OF_RETRYS = 5;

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

}
