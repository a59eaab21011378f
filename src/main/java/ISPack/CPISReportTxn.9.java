package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static entry points that fetch the block list of an image server volume. Every failure is logged
 * through CPISGeneral.ErrorLog_MT and then raised as a JPISException carrying a numeric code.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{

  // Validates the arguments, connects to the transaction server when no connection is given,
  // fetches the block list of the volume and closes its own connection again on every exit path.
  public static void GetVolumeBlocksList_MT(JtsConnection JtsCon,
                                                                  String JtsAddress, short PortId,
                                                                  String cabinetName, short VolumeId,
                                                                  short SiteId,
                                                                  JPDBInteger NoOfBlocks,
                                                                  Vector vVolBlocksList
                                                               )
   throws JPISException
   {

   // This holder receives the server's status code. A value of 0 means success.
   JPDBInteger oSQLStat = new JPDBInteger();

   JtsImgSrvr JtsIsrvr = null;

   boolean JtsCloseConFlag = false;

   String message = null;

   String ISEncoding = CImageServer.ISEncoding;

   try
   {

      // The call needs either an existing connection or an address to connect to. In JNDI mode the
      // address is not used, but one of the two must still be non-null.
      if (JtsCon == null && JtsAddress == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
         throw new JPISException(-6001,message);
      }

      // Values outside the 0..65535 port range are rejected before any connection attempt is made.
      if (PortId < 0 || PortId > 65535)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid PortId specified for Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
         throw new JPISException(-6001,message);
      }

      if (cabinetName == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid cabinetName specified",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.";
         throw new JPISException(-6001,message);
      }

      // The cabinet name is recorded as soon as it is non-null. This happens before VolumeId and
      // the output holders are checked, so it stays set even when a later check rejects the call.
      JPISCabinetName.setCabinetName(cabinetName);

      // Volume ids must be positive, so 0 and negative values are rejected.
      if (VolumeId <= 0)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid VolumeId specified",false,null);
         message = "GetVolumeBlocksList_MT : Invalid VolumeId :" + VolumeId + " specified.";
         throw new JPISException(-6001,message);
      }

      // NoOfBlocks and vVolBlocksList are output holders filled by the server call. Both must be
      // supplied because they are compared after the call.
      if ( NoOfBlocks == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
         // This path is reached only when the holder is null, so the message always reads "null".
         message =  "GetVolumeBlocksList_MT : Invalid NoOfBlocks : " + NoOfBlocks + " specified.";
         throw new JPISException(-6001,message);
      }

      if ( vVolBlocksList == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
         message = "GetVolumeBlocksList_MT : Invalid vVolBlocksList : " + vVolBlocksList + " specified.";
         throw new JPISException(-6001,message);
      }

      // JNDI mode takes precedence over everything else. When IsJNDI is set, a new connection is
      // opened from the CImageServer settings even if the caller passed JtsCon or JtsAddress.
      if ( CImageServer.IsJNDI )
      {
         try
         {
            // The encoding comes from the shared CImageServer setting and is read once at the
            // start of the call.
            JtsIsrvr= new JtsImgSrvr(ISEncoding);

            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean,
                                                CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);

            // The flag is set only after the connect call returns. From here on, every exit path
            // must close this connection, and nothing opened elsewhere is ever closed here.
            JtsCloseConFlag = true;

         }
         catch(JtsException JtsExcep)
         {
            // The connect failed, so there is nothing to close. The JPISException thrown below
            // goes straight through the rethrow at the bottom without any close attempt.
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode, message);
         }
      }
      else if ( JtsCon == null)
      {
         try
         {
            JtsIsrvr= new JtsImgSrvr(ISEncoding);
            // Connects by address and port when no connection is given and JNDI is off.
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0);
            JtsCloseConFlag = true;
         }
         catch( JtsException JtsExcep)
         {
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode,message);
         }
      }
      else
      {

         // This wraps the caller's connection. JtsCloseConFlag stays false, so the caller keeps
         // ownership and this method never closes it.
         JtsIsrvr= new JtsImgSrvr(JtsCon, ISEncoding);

      }

      try
      {

         JtsIsrvr.NGOISGetVolBlocksList( cabinetName,
                                              VolumeId,
                                              SiteId,
                                              NoOfBlocks,
                                              oSQLStat,
                                              vVolBlocksList );


         // A nonzero status reports a server-side failure even though no exception was thrown. The
         // connection is closed here because the JPISException passes through the outer handler,
         // which only rethrows it.
         if (oSQLStat.value != 0)
         {
            CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,
                                 "GetVolumeBlocksList_MT",
                                 oSQLStat.errorMsg,false,null);
            message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg;

            if (JtsCloseConFlag == true)
               JtsIsrvr.NGOCloseConnection();

            throw new JPISException(oSQLStat.value,message);
         }
      }
      catch(JtsException Excep)
      {
         int JtsCode = Excep.getErrorCode();
         CPISGeneral.ErrorLog_MT( 5,JtsCode,
                               "GetVolumeBlocksList_MT",
                               Excep.errorMsg,false,null,Excep);

         message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + Excep.errorMsg;

         // The close comes before the throw, so a connection opened here is not left open after a
         // transport failure.
         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(JtsCode, message);
      }

      // The reported count must match the number of elements in the vector, otherwise the call
      // fails with -6002. size() counts the whole vector, so any elements the caller's vector
      // already held also count against NoOfBlocks.
      if (NoOfBlocks.value != vVolBlocksList.size())
      {
         CPISGeneral.ErrorLog_MT(5, -6002,
                               "GetVolumeBlocksList_MT",
                               "Invalid Vector returned by Transaction Server",false,null);
         message = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";

         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(-6002,message);
      }

      // This is the success path. A connection opened by this method is closed before returning,
      // and the results stay in NoOfBlocks and vVolBlocksList.
      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();
   }
   catch (JPISException PISEx)
   {
      // Errors already built above are rethrown unchanged. This keeps their codes from being
      // rewrapped as -1000 by the generic handlers below.
      throw PISEx;
   }
   catch(Exception e)
   {
      // Any other exception, such as a runtime failure, is mapped to code -1000. It is also logged
      // with -1000 as its level.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Exception",e.getMessage(),
                            false,null,e);

      message = "GetVolumeBlocksList_MT/Exception : " + e.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
   catch(Error er)
   {
      // Errors are also converted to a JPISException with code -1000, so callers see only one
      // exception type. The connection opened here is closed first.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Error",er.getMessage(),
                            false,null,er);

      message = "GetVolumeBlocksList_MT/Error : " + er.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
}

  // Paged variant: fetches the blocks of the volume within a date range, starting at StartIndex.
  public static void GetVolumeBlocksList_MT(JtsConnection JtsCon,
                                                                  String JtsAddress, short PortId, String cabinetName, short VolumeId,
                                                                  short SiteId,
                                                                  String StartDate,
                                                                  String EndDate,
                                                                  int StartIndex,
                                                                  int NoOfRecordsToFetch,
                                                                  JPDBInteger NoOfBlocks,
                                                                  JPDBInteger NoOfRecordsFetched,
                                                                  JPDBInteger TotalNoOfRecords,
                                                                  Vector vVolBlocksList,
                                                                  int sortOrder
                                                               )
   throws JPISException
   {

   // This holder receives the server's status code. A value of 0 means success.
   JPDBInteger oSQLStat = new JPDBInteger();

   JtsImgSrvr JtsIsrvr = null;

   boolean JtsCloseConFlag = false;

   String message = null;

   String ISEncoding = CImageServer.ISEncoding;

   try
   {

      // The call needs either an existing connection or an address to connect to.
      if (JtsCon == null && JtsAddress == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
         throw new JPISException(-6001,message);
      }

      if (PortId < 0 || PortId > 65535)
      {
         CPISGeneral.ErrorLog_MT(3, -6001,
                               "GetVolumeBlocksList_MT",
                               "Invalid PortId specified for Transaction Server.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid PortId : " + PortId + " specified for Transaction Server.";
         throw new JPISException(-6001,message);
      }

      if (cabinetName == null)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid cabinetName specified",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.";
         throw new JPISException(-6001,message);
      }

      // The cabinet name is recorded before the remaining arguments are validated.
      JPISCabinetName.setCabinetName(cabinetName);

      if (VolumeId <= 0)
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid VolumeId specified",false,null);
         message = "GetVolumeBlocksList_MT : Invalid VolumeId :" + VolumeId + " specified.";
         throw new JPISException(-6001,message);
      }


      if ( NoOfBlocks == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid NoOfBlocks : " + NoOfBlocks + " specified.";
         throw new JPISException(-6001,message);
      }

      // NoOfRecordsFetched and TotalNoOfRecords are paging outputs. They must be non-null holders
      // for the server to fill.
      if ( NoOfRecordsFetched == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid NoOfRecordsFetched : " + NoOfRecordsFetched + " specified.";
         throw new JPISException(-6001,message);
      }

      if ( TotalNoOfRecords == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
         message =  "GetVolumeBlocksList_MT : Invalid TotalNoOfRecords : " + TotalNoOfRecords + " specified.";
         throw new JPISException(-6001,message);
      }

      if ( vVolBlocksList == null )
      {
         CPISGeneral.ErrorLog_MT(3, -6001, "GetVolumeBlocksList_MT",
                               "Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
         message = "GetVolumeBlocksList_MT : Invalid vVolBlocksList : " + vVolBlocksList + " specified.";
         throw new JPISException(-6001,message);
      }

      // JNDI mode overrides a supplied connection or address in this variant too.
      if ( CImageServer.IsJNDI )
      {
         try
         {
            JtsIsrvr= new JtsImgSrvr(ISEncoding);

            JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                                CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean,
                                                CImageServer.ISUrlPackagePrefix,
                                                CImageServer.ISPartitionName);

            // Only a connection opened here is closed by this method.
            JtsCloseConFlag = true;

         }
         catch(JtsException JtsExcep)
         {
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode, message);
         }
      }
      else if ( JtsCon == null)
      {
         try
         {
            JtsIsrvr= new JtsImgSrvr(ISEncoding);
            JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0);
            JtsCloseConFlag = true;
         }
         catch( JtsException JtsExcep)
         {
            JtsIsrvr = null;

            int JtsCode = JtsExcep.getErrorCode();
            CPISGeneral.ErrorLog_MT( 5,JtsCode,
                                  "GetVolumeBlocksList_MT/NGOConnectToServer",
                                  JtsExcep.errorMsg,false,null,JtsExcep);

            message = "GetVolumeBlocksList_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
            throw new JPISException(JtsCode,message);
         }
      }
      else
      {

         // The caller's connection is reused and left open for the caller.
         JtsIsrvr= new JtsImgSrvr(JtsCon, ISEncoding);

      }

      try
      {

         // StartDate, EndDate, StartIndex, NoOfRecordsToFetch and sortOrder are passed to the
         // server as given, with no checks here.
         JtsIsrvr.NGOISGetVolBlocksList( cabinetName,
                                              VolumeId,
                                              SiteId,
                                              StartDate,
                                              EndDate,
                                              StartIndex,
                                              NoOfRecordsToFetch,
                                              NoOfBlocks,
                                              oSQLStat,
                                              NoOfRecordsFetched,
                                              TotalNoOfRecords,
                                              vVolBlocksList,
                                              sortOrder );


         // A nonzero status means failure. The connection is closed before throwing because the
         // outer handler only rethrows.
         if (oSQLStat.value != 0)
         {
            CPISGeneral.ErrorLog_MT( 2,oSQLStat.value,
                                 "GetVolumeBlocksList_MT",
                                 oSQLStat.errorMsg,false,null);
            message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + oSQLStat.errorMsg;

            if (JtsCloseConFlag == true)
               JtsIsrvr.NGOCloseConnection();

            throw new JPISException(oSQLStat.value,message);
         }
      }
      catch(JtsException Excep)
      {
         int JtsCode = Excep.getErrorCode();
         CPISGeneral.ErrorLog_MT( 5,JtsCode,
                               "GetVolumeBlocksList_MT",
                               Excep.errorMsg,false,null,Excep);

         message = "GetVolumeBlocksList_MT/NGOISGetVolBlocksList : " + Excep.errorMsg;

         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(JtsCode, message);
      }

      // The check compares the vector with NoOfBlocks, not with NoOfRecordsFetched. A mismatch
      // fails with -6002.
      if (NoOfBlocks.value != vVolBlocksList.size())
      {
         CPISGeneral.ErrorLog_MT(5, -6002,
                               "GetVolumeBlocksList_MT",
                               "Invalid Vector returned by Transaction Server",false,null);
         message = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";

         if (JtsCloseConFlag == true)
            JtsIsrvr.NGOCloseConnection();

         throw new JPISException(-6002,message);
      }

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();
   }
   catch (JPISException PISEx)
   {
      // Codes produced above are kept and not replaced with -1000.
      throw PISEx;
   }
   catch(Exception e)
   {
      // Unexpected exceptions become code -1000 after any connection opened here is closed.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Exception",e.getMessage(),
                            false,null,e);

      message = "GetVolumeBlocksList_MT/Exception : " + e.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
   catch(Error er)
   {
      // Errors are converted in the same way, to code -1000.
      int JtsCode = -1000;
      CPISGeneral.ErrorLog_MT( -1000,JtsCode,
                            "GetVolumeBlocksList_MT/Error",er.getMessage(),
                            false,null,er);

      message = "GetVolumeBlocksList_MT/Error : " + er.getMessage();

      if (JtsCloseConFlag == true)
         JtsIsrvr.NGOCloseConnection();

      throw new JPISException(JtsCode,message);
   }
}


}
