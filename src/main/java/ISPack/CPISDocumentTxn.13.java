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
import com.newgen.niplj.codec.pdf.PDF;
import com.newgen.niplj.fileformat.Tif6;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {
  /**
   * These timestamps are static and shared by every thread that calls GetPage_MT, so concurrent
   * calls overwrite each other's values and the timing log line can mix figures from different
   * requests.
   */
  public static long time1;
  public static long time2;
  public static long time3;
  public static long time4;
  public static long time5;
  public static long time6;
  public static long endtime;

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
}
