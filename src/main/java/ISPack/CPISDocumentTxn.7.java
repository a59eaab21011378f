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
 * Static entry points that store a file as a document on an image server volume through a JTS
 * connection and copy it to the volume's replica sites. The timeN fields are static and written on
 * every call, so concurrent calls overwrite each other's timings.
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

    private static int NO_OF_RETRYS = 5;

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
}
