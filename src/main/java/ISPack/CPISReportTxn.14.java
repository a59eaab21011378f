package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static wrappers around JtsImgSrvr report calls. Each method either reuses a caller connection or
 * opens one of its own, and only closes the one it opened.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
  /**
   * Fills the output holders with the address, port and SMS type of SiteId in cabinetName. A
   * nonzero SQL status from the server is raised as a JPISException that carries that status code.
   */
  public static void GetSiteAttributes_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short SiteId,
                                           JPDBString oSiteAddress, JPDBShort oPortId, JPDBShort oSMSType, JPDBString oSMSTypeXML )
                                           throws JPISException
  {
    JPDBInteger SQLStat = new JPDBInteger();
    JtsImgSrvr   JtsIsrvr=null;
    // Set true only after this method has opened its own connection. Every close below checks it,
    // so a JtsCon passed in by the caller is never closed here.
    boolean JtsCloseConFlag=false;
    String message=null;
    String ISEncoding = CImageServer.ISEncoding;
    int JtsCode;

    try
    {
      // At least one of JtsCon and JtsAddress must be given. In JNDI mode both are ignored later,
      // yet this check still applies.
      if( JtsCon == null && JtsAddress == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      }
      // PortId is a short, so it can never exceed 32767 and only negative values are rejected
      // here.
      if( PortId < 0 || PortId > 65535 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid PortId specified for Transaction Server.", false, null );
        message="Invalid PortId : " + PortId + " specified for Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid cabinet name specified.", false, null );
        message="Invalid Cabinet Name : " + cabinetName + " specified." ;
        throw new JPISException( -6001, message );
      }
      // Site ids start at 1, so zero and negatives are refused before any connection is made.
      if( SiteId <= 0 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetSiteAttributes_MT", "Invalid SiteId specified :" + SiteId, false, null );
        message="Invalid SiteId : " + SiteId + " specified." ;
        throw new JPISException( -6001, message );
      }

      // In JNDI mode a fresh connection is always opened from the CImageServer settings, even when
      // JtsCon is given.
      if (CImageServer.IsJNDI==true)
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
          JtsCloseConFlag=true;
        }
        catch( JtsException JtsExcep )
        {
          // The flag is still false at this point, so no later close is attempted on a connection
          // that never opened.
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
          message = JtsExcep.errorMsg;
          throw new JPISException( JtsCode, message );
        }
      }
      else
      {
        // Without a caller connection, this opens a direct socket connection to JtsAddress:PortId
        // and takes ownership of it.
        if( JtsCon == null )
        {
          try
          {
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
            JtsCloseConFlag=true;
          }
          catch( JtsException JtsExcep )
          {
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetSiteAttributes_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
            message = JtsExcep.errorMsg;
            throw new JPISException( JtsCode, message );
          }
        }
        else
        {
          // Wraps the caller's connection, which stays open after this method returns.
          JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
        }
      }
      try
      {
    	  JtsIsrvr.NGOISCheckSite( cabinetName, SiteId, 'Y', oSiteAddress, oPortId, SQLStat, oSMSType, oSMSTypeXML);
        // A zero status means success. Any other value is the server's error code and is passed on
        // to the caller.
        if( SQLStat.value != 0 )
        {
          // The connection is closed before the throw because the code after this block is skipped
          // on error.
          if( JtsCloseConFlag == true )
          {
            JtsIsrvr.NGOCloseConnection();  // close the connection...
          }
          CPISGeneral.ErrorLog_MT( 2, SQLStat.value, "GetSiteAttributes_MT/NGOISCheckSite", SQLStat.errorMsg, false, null );
          message = SQLStat.errorMsg;
          throw new JPISException( SQLStat.value, message );
        }
      }
      catch( JtsException Excep )
      {
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();
        }
        JtsCode = Excep.getErrorCode();
        message = Excep.errorMsg;
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetSiteAttributes_MT/NGOISCheckSite", message, false, null, Excep );
        throw new JPISException( JtsCode, message );
      }
      // This is the normal exit path, where the method releases a connection it opened itself.
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();  // close the connection...
      }
    }
    catch( Exception e )
    {
      // Any other failure is reported to the caller with the fixed code -1000, and the message is
      // prefixed with the method name.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetSiteAttributes_MT/Exception", e.getMessage(), false, null, e );
      message = "GetSiteAttributes_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetSiteAttributes_MT/Error", er.getMessage(), false, null, er );
      message = "GetSiteAttributes_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
  }

  /* Version */
  public static void GetImageServerVersion_MT( JtsConnection  JtsCon, String JtsAddress, short PortId, String cabinetName, JPDBInteger buildversion )
                                                                       throws JPISException
  {
    JPDBInteger SQLStat = new JPDBInteger();
    JtsImgSrvr   JtsIsrvr=null;
    boolean JtsCloseConFlag=false;
    int JtsCode;
    String message=null;
    String ISEncoding = CImageServer.ISEncoding;
    try
    {
      if( JtsCon == null && JtsAddress == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetImageServerVersion_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( PortId < 0 || PortId > 65535 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetImageServerVersion_MT", "Invalid PortId specified for Transaction Server.", false, null );
        message="Invalid PortId : " + PortId + " specified for Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetImageServerVersion_MT", "Invalid cabinet name specified.", false, null );
        message="Invalid Cabinet Name : " + cabinetName + " specified." ;
        throw new JPISException( -6001, message );
      }
      // The cabinet name is recorded before connecting, once it is known to be non-null.
      JPISCabinetName.setCabinetName(cabinetName);

      // JNDI mode always opens its own connection, so any JtsCon passed in is not used.
      if (CImageServer.IsJNDI==true)
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
          JtsCloseConFlag=true;
        }
        catch( JtsException JtsExcep )
        {
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetImageServerVersion_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
          message = JtsExcep.errorMsg;
          throw new JPISException( JtsCode, message );
        }
      }
      else
      {
        if( JtsCon == null )
        {
          try
          {
            // Owns this connection, so every exit path below must close it.
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
            JtsCloseConFlag=true;
          }
          catch( JtsException JtsExcep )
          {
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetImageServerVersion_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
            message = JtsExcep.errorMsg;
            throw new JPISException( JtsCode, message );
          }
        }
        else
        {
          // The caller keeps ownership of JtsCon, so the flag stays false.
          JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
        }
      }
      try
      {
        JtsIsrvr.NGOISGetVersion(cabinetName, buildversion , SQLStat );
        // A nonzero status is the server's error code. buildversion is left as the server set it.
        if( SQLStat.value != 0 )
        {
          if( JtsCloseConFlag == true )
          {
            JtsIsrvr.NGOCloseConnection();  // close the connection...
          }
          CPISGeneral.ErrorLog_MT( 2, SQLStat.value, "GetImageServerVersion_MT/NGOISGetVersion", SQLStat.errorMsg, false, null );
          message = SQLStat.errorMsg;
          throw new JPISException( SQLStat.value, message );
        }
      }
      catch( JtsException Excep )
      {
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();
        }
        JtsCode = Excep.getErrorCode();
        message = Excep.errorMsg;
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetImageServerVersion_MT/NGOISGetVersion", message, false, null, Excep );
        throw new JPISException( JtsCode, message );
      }
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();  // close the connection...
      }
    }
    catch( Exception e )
    {
      // Failures that reach this point are reported with the fixed code -1000.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetImageServerVersion_MT/Exception", e.getMessage(), false, null, e );
      message = "GetImageServerVersion_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetImageServerVersion_MT/Error", er.getMessage(), false, null, er );
      message = "GetImageServerVersion_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
  }

  //Fills vVolBlocksList with the blocks of the given volume that are listed for compaction
  public static void GetVolumeBlocksListForCompaction_MT( JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, short SiteId,
                                                String StartDate, String EndDate, int StartIndex, int NoOfRecordsToFetch, JPDBInteger NoOfBlocks,
                                                JPDBInteger NoOfRecordsFetched, JPDBInteger TotalNoOfRecords, Vector vVolBlocksList )
                                                throws JPISException
  {
    JPDBInteger oSQLStat = new JPDBInteger();
    JtsImgSrvr   JtsIsrvr=null;
    boolean JtsCloseConFlag=false;
    String message=null;
    String ISEncoding = CImageServer.ISEncoding;
    int JtsCode;

    try
    {
      if( JtsCon == null && JtsAddress == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( PortId < 0 || PortId > 65535 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid PortId specified for Transaction Server.", false, null );
        message = "GetVolumeBlocksListForCompaction_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
        throw new JPISException( -6001, message );
      }
      if( cabinetName == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid cabinetName specified", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.";
        throw new JPISException( -6001, message );
      }
      // The cabinet name is recorded only after the null check. The other checks below may still
      // reject the call afterwards.
      JPISCabinetName.setCabinetName(cabinetName);
      // Volume ids start at 1. SiteId, the dates and the paging values are passed on without
      // checks here.
      if( VolumeId <= 0 )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid VolumeId specified", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :" + VolumeId + " specified." ;
        throw new JPISException( -6001, message );
      }
      // The output holders are checked up front because the server call writes into them, and
      // vVolBlocksList.size() is read after the call.
      if( NoOfBlocks == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : " +  NoOfBlocks  + " specified." ;
        throw new JPISException( -6001, message );
      }
      if( NoOfRecordsFetched == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : " +  NoOfRecordsFetched  + " specified." ;
        throw new JPISException( -6001, message );
      }
      if( TotalNoOfRecords == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For TotalNoOfRecords:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : " +  TotalNoOfRecords  + " specified." ;
        throw new JPISException( -6001, message );
      }
      if( vVolBlocksList == null )
      {
        CPISGeneral.ErrorLog_MT( 3, -6001, "GetVolumeBlocksListForCompaction_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : " +  vVolBlocksList  + " specified." ;
        throw new JPISException( -6001, message );
      }

      // This is the same test as IsJNDI == true: JNDI mode opens its own connection.
      if (CImageServer.IsJNDI != false)
      {
        try
        {
          JtsIsrvr = new JtsImgSrvr( ISEncoding );
          JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );
          JtsCloseConFlag=true;
        }
        catch( JtsException JtsExcep )
        {
          JtsIsrvr = null;
          JtsCode = JtsExcep.getErrorCode();
          CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
          message = "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : " + JtsExcep.errorMsg ;
          throw new JPISException( JtsCode, message );
        }
      }
      else
      {
        if( JtsCon == null )
        {
          try
          {
            JtsIsrvr = new JtsImgSrvr( ISEncoding );
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
            JtsCloseConFlag=true;
          }
          catch( JtsException JtsExcep )
          {
            JtsIsrvr = null;
            JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep );
            message = "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : " + JtsExcep.errorMsg ;
            throw new JPISException( JtsCode, message );
          }
        }
        else
        {
          // This reads the same encoding as ISEncoding above. The caller's connection is reused
          // and not closed.
          String encoding = CImageServer.ISEncoding;
          JtsIsrvr = new JtsImgSrvr( JtsCon, encoding  );
        }
      }
      try
      {
        JtsIsrvr.NGOISGetVolBlockListForCompaction( cabinetName, VolumeId, SiteId, StartDate, EndDate ,StartIndex, NoOfRecordsToFetch,
                                          NoOfBlocks, oSQLStat, NoOfRecordsFetched, TotalNoOfRecords, vVolBlocksList );
        // The close happens inside this branch because the throw skips the size check and the
        // normal close below.
        if( oSQLStat.value != 0 )
        {
          CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "GetVolumeBlocksListForCompaction_MT", oSQLStat.errorMsg, false, null );
          message = "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg ;
          if( JtsCloseConFlag == true )
          {
            JtsIsrvr.NGOCloseConnection();  // close the connection...
          }
          throw new JPISException( oSQLStat.value, message );
        }
      }
      catch( JtsException Excep )
      {
        JtsCode = Excep.getErrorCode();
        CPISGeneral.ErrorLog_MT( 5, JtsCode, "GetVolumeBlocksListForCompaction_MT", Excep.errorMsg, false, null, Excep );
        message = "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + Excep.errorMsg ;
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();  // close the connection...
        }
        throw new JPISException( JtsCode, message );
      }

      // The block count the server reports must match the number of entries it put into the
      // vector. For example, NoOfBlocks 12 with 11 entries is rejected with -6002. Entries already
      // added stay in vVolBlocksList.
      if( NoOfBlocks.value != vVolBlocksList.size() )
      {
        CPISGeneral.ErrorLog_MT( 5, -6002, "GetVolumeBlocksListForCompaction_MT", "Invalid Vector returned by Transaction Server", false, null );
        message="GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
        if( JtsCloseConFlag == true )
        {
          JtsIsrvr.NGOCloseConnection();  // close the connection...
        }
        throw new JPISException( -6002, message );
      }
      // This is reached only after a zero status and a matching count.
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();  // close the connection...
      }
    }
    catch( Exception e )
    {
      // Any failure that reaches this point is reported with the fixed code -1000.
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetVolumeBlocksListForCompaction_MT/Exception", e.getMessage(), false, null, e );
      message = "GetVolumeBlocksListForCompaction_MT/Exception : " + e.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
    catch( Error er )
    {
      JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000, JtsCode, "GetVolumeBlocksListForCompaction_MT/Error", er.getMessage(), false, null, er );
      message = "GetVolumeBlocksListForCompaction_MT/Error : " + er.getMessage();
      if( JtsCloseConFlag == true )
      {
        JtsIsrvr.NGOCloseConnection();
      }
      throw new JPISException( JtsCode, message );
    }
  }  
}
