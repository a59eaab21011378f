package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;

/**
 * Static helpers that each validate their arguments, get an Image Services transaction server
 * connection, run one volume replication call and close any connection they opened. Every failure
 * is logged and rethrown as JPISException.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants {

  /**
   * Adds ReplicaSite as a replication site for VolumeId in cabinetName, with ReplicaPath as the
   * replica location. Validation runs before any connection is made, so bad arguments never reach
   * the server.
   */
  public static void AddSiteForVolReplication_MT(JtsConnection JtsCon,
                                        String  JtsAddress,
                                        short   PortId,
                                        String  cabinetName,
                                        short   VolumeId,
                                        short   ReplicaSite,
                                        String  ReplicaPath) throws JPISException {
    JtsImgSrvr JtsIsrvr       = null;
    // True only when this method opened the connection itself. A caller-supplied JtsCon stays
    // owned by the caller and is never closed here.
    boolean JtsCloseConFlag   = false;
    String message            = null;
    // The encoding is read once, so every connection made in this call uses the same value.
    String ISEncoding         = CImageServer.ISEncoding;

    try {

      // ----------------------------------------
      // Verify input parameters
      // ----------------------------------------
      if (JtsCon == null && JtsAddress == null){
        // Either a live connection or an address is enough. The check still applies in JNDI mode,
        // although that mode uses neither.
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "AddSiteForVolReplication_MT",
                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // PortId is a short, so it can never exceed 32767 and this test only rejects negative
      // values.
      if ( PortId < 0 || PortId > 65535 ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // Only null is rejected. An empty cabinet name is sent to the server as it is.
      if ( cabinetName == null ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid cabinet name specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // VolumeId and ReplicaSite must both be in 1..32767.
      if ( VolumeId <= 0 ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid VolumeId specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid VolumeId : " + VolumeId + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      if ( ReplicaSite <= 0 ) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid ReplicaSite specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid ReplicaSite : " + ReplicaSite + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }
      // Replica path must start with "SMS:" and be 5 to 35 characters long
      if ( ReplicaPath == null || 
           ReplicaPath.length() > 35 || 
           ReplicaPath.length() <= 4 || 
           !ReplicaPath.substring(0,4).equalsIgnoreCase("SMS:") ) {
        // The length tests run before substring(0,4), so a short path is rejected without
        // substring throwing. "SMS:" alone (4 chars) fails, and "sms:X" (5 chars) passes because
        // the prefix match ignores case.
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code, 
                                "AddSiteForVolReplication_MT",
                                "Invalid ReplicaPath specified.",
                                false,
                                null);
        message = "AddSiteForVolReplication_MT : Invalid ReplicaPath : " + ReplicaPath + " specified.";
        JPISException exp = new JPISException(code,message);
        throw exp;
      }

      // ------------------------------------------------------
      // Establish connection to Image Services Transaction Server
      // ------------------------------------------------------
      if ( CImageServer.IsJNDI ) {
        // JNDI settings take precedence, so a supplied JtsCon or address is ignored while
        // CImageServer.IsJNDI is set.
        try{
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
                           CImageServer.ISProviderURL,
                           CImageServer.ISJndiContextFactory,
                           CImageServer.ISLookupBean,
                           CImageServer.ISUrlPackagePrefix,
                           CImageServer.ISPartitionName);
          JtsCloseConFlag = true;
        }
        catch ( JtsException JtsExcep ){
          // Cleared so that a half-built server object is not used after the connect fails. The
          // flag is still false, so no close is attempted.
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "AddSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "AddSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode,message);
          throw exp;
        }
      }else if(JtsCon == null) {
        // Used only when no connection was supplied. The address was checked above to be non-null
        // in this case.
        try{
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
                           JtsAddress,
                           PortId,
                           0);
          JtsCloseConFlag = true;
        }
        catch ( JtsException JtsExcep ){
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "AddSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "AddSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode,message);
          throw exp;
        }
      }else{
        // Wraps the caller's connection, and JtsCloseConFlag stays false so it is left open.
        JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
      }

      // Receives the server status. Zero means success, and any other value becomes the exception
      // code.
      JPDBInteger oSQLStat     = new JPDBInteger();

      try {
        JtsIsrvr.NGOISAddSiteForVolReplication(
                                            cabinetName,
                                            VolumeId,
                                            ReplicaSite,
                                            ReplicaPath,
                                            oSQLStat);
        if (oSQLStat.value != 0) {
          CPISGeneral.ErrorLog_MT(2,
                                  oSQLStat.value,
                                  "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication",
                                  oSQLStat.errorMsg,
                                  false,
                                  null);
          message = "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication : " + oSQLStat.errorMsg;
          // This throw skips the close at the end of the try, so the connection has to be closed
          // here first.
          if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
          }
          JPISException exp = new JPISException(oSQLStat.value,message);
          throw exp;
        }
      }
      catch ( JtsException Excep ){
        // Reached when the call itself fails rather than returning a status. The connection is
        // closed before the rethrow for the same reason as above.
        int JtsCode = Excep.getErrorCode();
        message = "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication : " + Excep.errorMsg;
        CPISGeneral.ErrorLog_MT(5,
                                JtsCode,
                                "AddSiteForVolReplication_MT/NGOISAddSiteForVolReplication",
                                message,
                                false,
                                null,Excep);
        if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
        }
        JPISException exp = new JPISException(JtsCode,message);
        throw exp;
      }

      // Normal path. Only a connection opened in this method is closed.
      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }

    }/* Generic error handling */
    catch(Exception e){
      // Any other exception is logged and surfaces with code -1000. The detail survives only in
      // the message and the logged cause.
      int JtsCode = -1000;
     CPISGeneral.ErrorLog_MT(-1000,
                                JtsCode,
                                "AddSiteForVolReplication_MT/Exception",
                                e.getMessage(),
                              false,
                              null,e);
      message = "AddSiteForVolReplication_MT/Exception : " + e.getMessage();
      if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode,message);
      throw exp;
    }
    catch(Error er){
      // Errors are also converted to JPISException, so callers see one exception type. A
      // connection this method opened is closed first when the flag is set.
      int JtsCode = -1000;
     CPISGeneral.ErrorLog_MT(-1000,
                                JtsCode,
                                "AddSiteForVolReplication_MT/Error",
                                er.getMessage(),
                              false,
                              null,er);
      message = "AddSiteForVolReplication_MT/Error : " + er.getMessage();
      if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode,message);
      throw exp;
    }
    return;
  }

  /**
   * Removes ReplicaSite from replication of VolumeId in cabinetName. It uses the same validation,
   * connection choice and close rules as AddSiteForVolReplication_MT, but takes no replica path.
   */
  public static void DeleteSiteForVolReplication_MT(JtsConnection JtsCon,
  	         String  JtsAddress,
                 short   PortId,
                 String  cabinetName,
                 short   VolumeId,
                 short   ReplicaSite) throws JPISException {
    JtsImgSrvr JtsIsrvr       = null;
    // Set only for connections opened here. A caller's JtsCon is never closed by this method.
    boolean JtsCloseConFlag   = false;
    String message            = null;
    String ISEncoding         = CImageServer.ISEncoding;

    try {

      // ----------------------------------------
      // Verify input parameters
      // ----------------------------------------
      if (JtsCon == null && JtsAddress == null) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      // PortId is a short, so this test only catches negative values.
      if (PortId < 0 || PortId > 65535) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid PortId specified for Transaction Server.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + ": Invalid PortId : " + PortId + " specified for Transaction Server.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      // Only null is rejected. An empty name goes to the server unchanged.
      if (cabinetName == null) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid cabinet name specified.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid Cabinet Name : " + cabinetName + " specified.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      // VolumeId and ReplicaSite must be positive, in 1..32767.
      if (VolumeId <= 0) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid VolumeId specified.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid VolumeId : " + VolumeId + " specified.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }
      if (ReplicaSite <= 0) {
        int code = -6001;
        CPISGeneral.ErrorLog_MT(3,
                                code,
                                "DeleteSiteForVolReplication_MT",
                                "Invalid ReplicaSite specified.",
                                false,
                                null);
        message = "DeleteSiteForVolReplication_MT" + " : Invalid ReplicaSite : " + ReplicaSite + " specified.";
        JPISException exp = new JPISException(code, message);
        throw exp;
      }

      // ------------------------------------------------------
      // Establish connection to Image Services Transaction Server
      // ------------------------------------------------------
      if (CImageServer.IsJNDI) {
        // The JNDI configuration overrides both JtsCon and JtsAddress.
        try {
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
            CImageServer.ISProviderURL,
            CImageServer.ISJndiContextFactory,
            CImageServer.ISLookupBean,
            CImageServer.ISUrlPackagePrefix,
            CImageServer.ISPartitionName);
          JtsCloseConFlag = true;
        }
        catch (JtsException JtsExcep) {
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "DeleteSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "DeleteSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode, message);
          throw exp;
        }
      }
      else if (JtsCon == null) {
        // The address/port path is taken only when no connection was passed in.
        try {
          JtsIsrvr = new JtsImgSrvr(ISEncoding);
          JtsIsrvr.NGOConnectToServer(
            JtsAddress,
            PortId,
            0);
          JtsCloseConFlag = true;
        }
        catch (JtsException JtsExcep) {
          JtsIsrvr = null;
          int JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                                  JtsCode,
                                  "DeleteSiteForVolReplication_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,
                                  false,
                                  null, JtsExcep);
          message = "DeleteSiteForVolReplication_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
          JPISException exp = new JPISException(JtsCode, message);
          throw exp;
        }
      }
      else {
        // This borrows the caller's connection, which this method does not close.
        JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
      }

      JPDBInteger oSQLStat = new JPDBInteger();

      try {
        JtsIsrvr.NGOISDeleteSiteForVolReplication(
                                            cabinetName,
                                            VolumeId,
                                            ReplicaSite,
                                            oSQLStat);
        // A nonzero status is a server-side failure. Close first, because the throw bypasses the
        // close at the end.
        if (oSQLStat.value != 0) {
          CPISGeneral.ErrorLog_MT(2,
                                  oSQLStat.value,
                                  "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication",
                                  oSQLStat.errorMsg,
                                  false,
                                  null);
          message = "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication : " + oSQLStat.errorMsg;
          if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
          }
          JPISException exp = new JPISException(oSQLStat.value, message);
          throw exp;
        }
      }
      catch (JtsException Excep) {
        // The connection is closed before rethrowing, so a failed call does not leave it open.
        int JtsCode = Excep.getErrorCode();
        message = "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication : " + Excep.errorMsg;
        CPISGeneral.ErrorLog_MT(5,
                                JtsCode,
                                "DeleteSiteForVolReplication_MT/NGOISDeleteSiteForVolReplication",
                                message,
                                false,
                                null, Excep);
        if (JtsCloseConFlag) {
          JtsIsrvr.NGOCloseConnection();
        }
        JPISException exp = new JPISException(JtsCode, message);
        throw exp;
      }

      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }

    } /* Generic error handling */
    catch (Exception e) {
      // Anything else is reported with code -1000 after the connection is closed when this method
      // owns it.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(-1000,
                              JtsCode,
                              "DeleteSiteForVolReplication_MT/Exception",
                              e.getMessage(),
                              false,
                              null, e);
      message = "DeleteSiteForVolReplication_MT/Exception : " + e.getMessage();
      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode, message);
      throw exp;
    }
    catch (Error er) {
      // Errors are wrapped too, so callers only ever receive JPISException from this method.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT(-1000,
                              JtsCode,
                              "DeleteSiteForVolReplication_MT/Error",
                              er.getMessage(),
                              false,
                              null, er);
      message = "DeleteSiteForVolReplication_MT/Error : " + er.getMessage();
      if (JtsCloseConFlag) {
        JtsIsrvr.NGOCloseConnection();
      }
      JPISException exp = new JPISException(JtsCode, message);
      throw exp;
    }
    return;
  }
}
