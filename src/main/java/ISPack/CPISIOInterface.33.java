package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements SMSfOpenMode, JPISErrors, JPISConstants
{

// Function to change volume block size
protected static void ISChangeVolBlockSize_MT(   short                  VolumeId
                                                ,int                    VolBlockId
                                                ,short                  SiteId
                                                ,String                 VolBlockPath
                                                ,String                 SiteAddress
                                                ,short                  PortId
                                                ,short                  NewVolBlockSize
                                                ,CSMSRqstr              handleToSMS
                                                ,String                 Version
                                                ,String                 CabinetName
                                                ,short                  SMSType
                                                ,JtsImgSrvr             JtsIsrvr
) throws JPISException
{
    JPDBString                  ImgFileName = new JPDBString();
    JPDBString                  strMsg      = new JPDBString();
    String 				        sErrFn      = "ISChangeVolBlockSize_MT";
    String                      strCommon   = null;

   try {
           // Build the Volume block image file name
    if (!CPISGeneral.BuildImageFileName(VolumeId
                                           ,VolBlockId
                                           ,SiteId
                                           ,(short) 0
                                           ,(short) 0
                                           ,Version
                                           ,ImgFileName

      )) {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Conversion failed while building Image File name"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Conversion failed while building Image File name";
                throw new JPISException(-6001, strMsg.value);
            }

            /*Get SMS Label and FilePath*/
            JPDBString SMSLabel    = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            // ProcessSMSPath splits VolBlockPath into an SMS label and a file path. A nonzero
            // status is reported as an invalid label length, -6001.
            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Invalid SMS label length"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Invalid SMS label length";
                throw new JPISException(-6001, strMsg.value);
            }

            // Only versions "3.0" (112 bytes), "3.5" and "4.0" (433 bytes) set a header size. Any
            // other version, "2.0" included, leaves it at 0. The read buffer is then empty and the
            // length checks compare against 0.
            short   VolBlockHeader  = 0;
            // Get the size of the Volume Block Header

            if(Version.trim().equals("3.0"))
              VolBlockHeader = 112;
            else

            if(Version.trim().equals("3.5") || Version.trim().equals("4.0")) {
               VolBlockHeader  =  433;
            }


            // The image file name is appended directly to the path returned by ProcessSMSPath,
            // with no separator added here. Any separator has to be part of that path already.
            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            // Client based storage: fetch, update and store the header through CPISClient
            if(SMSType > 1) {
              // The document key is CabinetName, the SMS file path and a trailing 0, joined by
              // underscores. For example, cabinet "C1" with path "P/F" gives "C1_P/F_0". The same
              // key is passed again as the header file name to addDocument, so both calls refer to
              // one document.
              strCommon = new StringBuilder(CabinetName).append("_").append(SMSFilePath.value).append("_").append(0).
                         toString();
              ByteArrayOutputStream       fwriteStream  = new ByteArrayOutputStream();

              CPISClient client = CPISClient.get(SMSType);

              // The fetch is limited to VolBlockHeader bytes for this volume and block, so the
              // stream holds only the header and not the image data.
              client.getDocument( strCommon
                                       ,fwriteStream
                                       ,SiteId
                                       ,SMSLabel.value
                                       ,CabinetName
                                       ,JtsIsrvr
                                       ,-1
                                       ,VolumeId
                                       ,VolBlockId
                                       ,VolBlockHeader
              );

              // This object is filled from the fetched bytes, so every header field other than the
              // block size keeps its stored value when the header is written back.
              JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

              try { // Convert Byte Array to VolBlockInfo
                   // If the fetched stream is shorter or shaped differently than the layout for
                   // this Version expects, the converter throws an IOException. That is reported
                   // as -6012.
                   CPISGeneral.ConvertByteArrayToVolBlockInfo(                fwriteStream.toByteArray()
                                                                             , VolBlkInfo
                                                                             , Version
                                                             );
              } catch (IOException e) {
                 		        CPISGeneral.ErrorLog_MT(         3
                                                        ,-6012
                                                        ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                        ,new StringBuilder(
          								                    "Exception occured while preparing VolBlock info ")
                                                                .append(e.getMessage()).toString()
                                                        ,false
                                                        ,null
                                                        ,e
                                               );
                 strMsg.value = new StringBuilder(sErrFn)
                                    .append("/ConvertByteArrayToVolBlockInfo : ")
                                    .append("Exception occured while preparing VolBlock info ")
                                    .append(e.getMessage()).toString();
                 throw new JPISException(        -6012
                                                ,strMsg.value);
              }

              // Now set the new Volume Block Size

              VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;
              // This stays null until the conversion succeeds, and a failed conversion always
              // throws, so addDocument never receives null here.
              byte[]  inData = null;

              try // Convert VolBlockInfo to Byte Array
              {
                inData = CPISGeneral.ConvertVolBlockInfoToByteArray(VolBlkInfo, Version);

                // The serialized header has to be exactly VolBlockHeader bytes, because that byte
                // count is what goes back to the store; a different length is rejected with -6001
                // before anything is written.
                if (Array.getLength(inData)!= VolBlockHeader)
                {
                    CPISGeneral.ErrorLog_MT(     3
                                                ,-6001
                                                ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                ,"Recovery info data not build properly"
                                                ,false
                                                ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                   .append("/ConvertVolBlockInfoToByteArray : ")
                                   .append("Recovery info data not build properly")
                                   .toString();
                    throw new JPISException(-6001, strMsg.value);
                }
              }
              catch (IOException ISExcep)
              {
                CPISGeneral.ErrorLog_MT(     3
                                            ,-6012
                                            ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                            ,new StringBuilder(
                                             "Exception occured while preparing Recovery info data ")
                                             .append(ISExcep.getMessage()).toString()
                                            ,false
                                            ,null
                                            ,ISExcep
                                       );
                strMsg.value = new StringBuilder(sErrFn)
                                   .append("/ConvertVolBlockInfoToByteArray : ")
                                   .append("Exception occured while preparing Recovery info data ")
                                   .append(ISExcep.getMessage()).toString();
                throw new JPISException(-6012, strMsg.value);
              }



    // The updated header is stored under the key it was fetched with, and no separate image file
    // name is given.
    String   strDestDocHeaderFileName =  strCommon;
    String   strDestDocImageFileName  =  null;

       client.addDocument(  (String)null
                               ,SiteId
                               ,inData
                               ,strDestDocImageFileName
                               ,strDestDocHeaderFileName
                               ,SMSLabel.value
                               ,CabinetName
                               ,JtsIsrvr
                               ,VolumeId
                               ,0
                               ,0
                               ,-1
    );



            } else {


            // The read attributes cover bytes 0 to VolBlockHeader of the file, so only the header
            // region is read, and later written, and never the block contents.
            CSMSFileStruct SMSFile = new CSMSFileStruct();
            /*File attributes for reading the header*/
            SMSFile.SetAllAttributes(   SMSFilePath.value
                                    ,SMSLabel.value
                                    ,196609
                                    ,0
                                    ,VolBlockHeader
                            );

            /*Version 2.0 volume blocks are left unchanged*/
            if (!Version.trim().equals("2.0"))
            {
                // The buffer size matches the length given to SetAllAttributes, so ReadFile fills
                // exactly one header.
                byte  outData[] = new byte[VolBlockHeader];

                /*Read the data of the file*/
                int SMSStat = handleToSMS.ReadFile(SMSFile,outData);
                // Any nonzero SMS status stops the call before parsing, and that status is passed
                // on as the exception code with the SMS error text.
                if (SMSStat != 0)
                {
                  CPISGeneral.ErrorLog_MT(         1
                                                ,SMSStat
                                                ,sErrFn + "/ReadFile"
                                                ,handleToSMS.m_errStr
                                                ,false
                                                ,null
                                         );
                  strMsg.value = new StringBuilder(    sErrFn)
                                 .append(": ").append(handleToSMS.m_errStr)
                                 .toString();
                  throw new JPISException(SMSStat, strMsg.value);
                }

                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                try /*Convert Byte Array to VolBlockInfo*/
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(  outData
                                                               ,VolBlkInfo
                                                               ,Version
                                                              );
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(     3
                                                ,-6012
                                                ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                ,new StringBuilder(
                                                 "Exception occured while preparing VolBlock info ")
                                                 .append(e.getMessage()).toString()
                                                ,false
                                                ,null
                                                ,e
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                     .append("/ConvertByteArrayToVolBlockInfo: ")
                                     .append("Exception occured while preparing VolBlock info ")
                                     .append(e.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                /* Now set the new Volume Block Size */
                VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;

                /*File attributes for writing the header back*/
                SMSFile.SetAllAttributes(    SMSFilePath.value
                                            ,SMSLabel.value
                                            ,196610
                                            ,0
                                            ,VolBlockHeader
                                        );

                byte[]  inData = null;

                try /* Convert VolBlockInfo to Byte Array*/
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(   VolBlkInfo
                                                                          ,Version
                                                                       );

                    // The length is checked before WriteFile so that a wrongly sized buffer never
                    // reaches the file.
                    if (Array.getLength(inData)!= VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(     3
                                                    ,-6001
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,"Recovery info data not build properly"
                                                    ,false
                                                    ,null
                                               );
                        strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray :")
                                           .append("Recovery info data not build properly")
                                           .toString();
                        throw new JPISException(-6001, strMsg.value);
                    }
                }
                catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(     3
                                                ,-6012
                                                ,sErrFn
                                                ,"Exception occured while preparing Recovery info data"
                                                ,false
                                                ,null
                                                ,ISExcep
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                       .append(" :Exception occured while preparing Recovery info data")
                                       .toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                // This write is the only step that changes storage. Every earlier failure leaves
                // the file as it was.
                SMSStat = handleToSMS.WriteFile(SMSFile,inData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(     1
                                                ,SMSStat
                                                ,sErrFn + "/WriteFile"
                                                ,handleToSMS.m_errStr
                                                ,false
                                                ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                       .append("/WriteFile ")
                                       .append(handleToSMS.m_errStr).toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }


            }

          }


      }
      catch (Exception e)
      {
         int JtsCode = -1000;
         CPISGeneral.ErrorLog_MT(    -1000
                                    ,JtsCode
                                    ,"ISChangeVolBlockSize_MT/Exception"
                                    ,e.getMessage()
                                    ,false
                                    ,null
                                    ,e
                                );
         strMsg.value = new StringBuilder("ISChangeVolBlockSize_MT/Exception : ")
                                .append(e.getMessage()).toString();
         throw new JPISException(JtsCode, strMsg.value);
       }
       catch (Error er)
      {
          int JtsCode = -1000;
          CPISGeneral.ErrorLog_MT(     -1000
                                      ,JtsCode
                                      ,"ISChangeVolBlockSize_MT/Error"
                                      ,er.getMessage()
                                      ,false
                                      ,null
                                      ,er
                                 );
          strMsg.value = new StringBuilder("ISChangeVolBlockSize_MT/Error : ")
                                   .append(er.getMessage()).toString();
          throw new JPISException(JtsCode, strMsg.value);
       }
}


// Function to change replicate type
protected static void ISChangeReplicateType_MT(   short                 VolumeId
                                                 ,int                   VolBlockId
                                                 ,short                 SiteId
                                                 ,String                VolBlockPath
                                                 ,String                SiteAddress
                                                 ,short                 PortId
                                                 ,char                  NewReplicateType
                                                 ,CSMSRqstr             handleToSMS
                                                 ,String                Version
) throws JPISException
{
    JPDBString                  ImgFileName = new JPDBString();
    JPDBString                  strMsg      = new JPDBString();
    String 				        sErrFn      = "ISChangeReplicateType_MT";

    try
    {
            /*Build the Volume block image file name*/
            if (!CPISGeneral.BuildImageFileName( VolumeId
                                                ,VolBlockId
                                                ,SiteId
                                                ,(short) 0
                                                ,(short) 0
                                                ,Version
                                                ,ImgFileName
                                       ))
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Conversion failed while building Image File name"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Conversion failed while building Image File name";
                throw new JPISException(-6001, strMsg.value);
            }


            /*Get SMS Label and FilePath*/
            JPDBString SMSLabel    = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Invalid SMS label length"
                                                ,false
                                                ,null
                                        );
                strMsg.value = sErrFn + ": Invalid SMS label length";
                throw new JPISException(-6001, strMsg.value);
            }

            short   VolBlockHeader  = 0;
            /*Get the size of the Volume Block Header*/

            if(Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else
            if ( Version.trim().equals("3.5") || Version.trim().equals("4.0") )
            {
               VolBlockHeader  =  433;
            }



            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

            CSMSFileStruct SMSFile = new CSMSFileStruct();

            /*File attributes for reading the header*/
            SMSFile.SetAllAttributes(   SMSFilePath.value
                                        ,SMSLabel.value
                                        ,196609
                                        ,0
                                        ,VolBlockHeader
                                    );

            /*Version 2.0 volume blocks are left unchanged*/
            if (!Version.trim().equals("2.0"))
            {
                byte  outData[] = new byte[VolBlockHeader];

                /*Read the data of the file*/
                int SMSStat = handleToSMS.ReadFile(SMSFile,outData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/ReadFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(    sErrFn)
                                     .append("/ReadFile: ")
                                     .append(handleToSMS.m_errStr)
                                     .toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                try /*Convert Byte Array to VolBlockInfo*/
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(                outData
                                                                                ,VolBlkInfo
                                                                                ,Version
                                                              );
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing VolBlock info ")
                                                    .append(e.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,e
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertByteArrayToVolBlockInfo: ")
                                           .append("Exception occured while preparing VolBlock info ")
                                           .append(e.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                /*Now set the new Replicate Type*/
                VolBlkInfo.m_cReplicateType = NewReplicateType;

                /*File attributes for writing the header back*/
                SMSFile.SetAllAttributes(   SMSFilePath.value
                                            ,SMSLabel.value
                                            ,196610
                                            ,0
                                            ,VolBlockHeader
                                        );


                byte[]  inData = null;

                try /*Convert VolBlockInfo to Byte Array*/
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(   VolBlkInfo
                                                                          ,Version
                                                                       );
                    // A serialized header whose size differs from VolBlockHeader is never written;
                    // the method fails with -6001.
                    if (Array.getLength(inData)!= VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(     3
                                                    ,-6001
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,"Recovery info data not build properly"
                                                    ,false
                                                    ,null
                                               );
                        strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Recovery info data not build properly")
                                           .toString();
                        throw new JPISException(-6001, strMsg.value);
                    }
                }
                catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing recovery info data ")
                                                     .append(ISExcep.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,ISExcep
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Exception occured while preparing recovery info data ")
                                           .append(ISExcep.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                // The write-back uses the same path, label, offset and length as the read, so it
                // overwrites just the header bytes.
                SMSStat = handleToSMS.WriteFile(SMSFile,inData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/WriteFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                   .append("/WriteFile : ")
                                   .append(handleToSMS.m_errStr).toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

            }

        }
        catch (Exception e)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Exception"
                                            ,e.getMessage()
                                            ,false
                                            ,null
                                            ,e
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Exception : ")
                                  .append(e.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
        catch (Error er)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Error"
                                            ,er.getMessage()
                                            ,false
                                            ,null
                                            ,er
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Error : ")
                                  .append(er.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
}


// Function to change replicate type
protected static void ISChangeReplicateType_MT(   short                  VolumeId
                                                 ,int                    VolBlockId
                                                 ,short                  SiteId
                                                 ,String                 VolBlockPath
                                                 ,String                 SiteAddress
                                                 ,short                  PortId
                                                 ,char                   NewReplicateType
                                                 ,CSMSRqstr              handleToSMS
                                                 ,String                 Version
                                                 ,String                 CabinetName
                                                 ,short                  SMSType
                                                 ,JtsImgSrvr             JtsIsrvr
) throws JPISException
{
    JPDBString                  ImgFileName = new JPDBString();
    JPDBString                  strMsg      = new JPDBString();
    String 				        sErrFn      = "ISChangeReplicateType_MT";

    try
    {
            /*Build the Volume block image file name*/
            if (!CPISGeneral.BuildImageFileName( VolumeId
                                                ,VolBlockId
                                                ,SiteId
                                                ,(short) 0
                                                ,(short) 0
                                                ,Version
                                                ,ImgFileName
                                       ))
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Conversion failed while building Image File name"
                                                ,false
                                                ,null
                                       );
                strMsg.value = sErrFn + ": Conversion failed while building Image File name";
                throw new JPISException(-6001, strMsg.value);
            }


            /*Get SMS Label and FilePath*/
            JPDBString SMSLabel    = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();

            int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
            if (Stat != 0)
            {
                CPISGeneral.ErrorLog_MT(         3
                                                ,-6001
                                                ,sErrFn
                                                ,"Invalid SMS label length"
                                                ,false
                                                ,null
                                        );
                strMsg.value = sErrFn + ": Invalid SMS label length";
                throw new JPISException(-6001, strMsg.value);
            }

            short   VolBlockHeader  = 0;
            /*Get the size of the Volume Block Header*/

            if(Version.trim().equals("3.0"))
                VolBlockHeader = 112;
            else
            if ( Version.trim().equals("3.5") || Version.trim().equals("4.0") )
            {
               VolBlockHeader  =  433;
            }



            SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

  // Storage types 2 and 3 are not updated here
  if( !(SMSType == 2 || SMSType == 3 ) ) {

            CSMSFileStruct SMSFile = new CSMSFileStruct();

            /*File attributes for reading the header*/
            SMSFile.SetAllAttributes(   SMSFilePath.value
                                        ,SMSLabel.value
                                        ,196609
                                        ,0
                                        ,VolBlockHeader
                                    );

            /*Version 2.0 volume blocks are left unchanged*/
            if (!Version.trim().equals("2.0"))
            {
                byte  outData[] = new byte[VolBlockHeader];

                /*Read the data of the file*/
                int SMSStat = handleToSMS.ReadFile(SMSFile,outData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/ReadFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(    sErrFn)
                                     .append("/ReadFile: ")
                                     .append(handleToSMS.m_errStr)
                                     .toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                try /*Convert Byte Array to VolBlockInfo*/
                {
                    CPISGeneral.ConvertByteArrayToVolBlockInfo(                outData
                                                                                ,VolBlkInfo
                                                                                ,Version
                                                              );
                }
                catch (IOException e)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertByteArrayToVolBlockInfo"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing VolBlock info ")
                                                    .append(e.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,e
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertByteArrayToVolBlockInfo: ")
                                           .append("Exception occured while preparing VolBlock info ")
                                           .append(e.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                /*Now set the new Replicate Type*/
                VolBlkInfo.m_cReplicateType = NewReplicateType;

                /*File attributes for writing the header back*/
                SMSFile.SetAllAttributes(   SMSFilePath.value
                                            ,SMSLabel.value
                                            ,196610
                                            ,0
                                            ,VolBlockHeader
                                        );


                byte[]  inData = null;

                try /*Convert VolBlockInfo to Byte Array*/
                {
                    inData = CPISGeneral.ConvertVolBlockInfoToByteArray(   VolBlkInfo
                                                                          ,Version
                                                                       );
                    // The length check keeps a header whose size does not match the layout for
                    // this Version from being written.
                    if (Array.getLength(inData)!= VolBlockHeader)
                    {
                        CPISGeneral.ErrorLog_MT(     3
                                                    ,-6001
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,"Recovery info data not build properly"
                                                    ,false
                                                    ,null
                                               );
                        strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Recovery info data not build properly")
                                           .toString();
                        throw new JPISException(-6001, strMsg.value);
                    }
                }
                catch (IOException ISExcep)
                {
                    CPISGeneral.ErrorLog_MT(         3
                                                    ,-6012
                                                    ,sErrFn + "/ConvertVolBlockInfoToByteArray"
                                                    ,new StringBuilder(
                                                    "Exception occured while preparing recovery info data ")
                                                     .append(ISExcep.getMessage()).toString()
                                                    ,false
                                                    ,null
                                                    ,ISExcep
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                           .append("/ConvertVolBlockInfoToByteArray : ")
                                           .append("Exception occured while preparing recovery info data ")
                                           .append(ISExcep.getMessage()).toString();
                    throw new JPISException(-6012, strMsg.value);
                }

                // No file content is modified before this point, so a failure in any earlier step
                // leaves the stored header unchanged.
                SMSStat = handleToSMS.WriteFile(SMSFile,inData);
                if ( SMSStat != 0)
                {
                    CPISGeneral.ErrorLog_MT(         1
                                                    ,SMSStat
                                                    ,sErrFn + "/WriteFile"
                                                    ,handleToSMS.m_errStr
                                                    ,false
                                                    ,null
                                           );
                    strMsg.value = new StringBuilder(sErrFn)
                                   .append("/WriteFile : ")
                                   .append(handleToSMS.m_errStr).toString();
                    throw new JPISException(SMSStat, strMsg.value);
                }

            }
  }
        }
        catch (Exception e)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Exception"
                                            ,e.getMessage()
                                            ,false
                                            ,null
                                            ,e
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Exception : ")
                                  .append(e.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
        catch (Error er)
        {
              int JtsCode = -1000;
              CPISGeneral.ErrorLog_MT(       -1000
                                            ,JtsCode
                                            ,"ISChangeReplicateType_MT/Error"
                                            ,er.getMessage()
                                            ,false
                                            ,null
                                            ,er
                                      );
              strMsg.value = new StringBuilder("ISChangeReplicateType_MT/Error : ")
                                  .append(er.getMessage()).toString();
              throw new JPISException(JtsCode, strMsg.value);
        }
}

}
