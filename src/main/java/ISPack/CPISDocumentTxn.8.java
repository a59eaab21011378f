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

/**
 * Static entry point that stores one file in an image server volume. It records the document in
 * the database through the Jts server and writes the bytes to the volume block. For replicated
 * volumes it then copies the document to the other sites.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	// variables for calculating time
	public static long time1;
	/**
	 * The timing fields are static, so every call and every thread writes the same fields. The
	 * logged figures describe whichever call wrote them last.
	 */
	public static long time2;
	public static long time3;
	public static long time4;
	public static long time5;
	public static long time6;
	public static long endtime;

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


}
