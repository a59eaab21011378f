package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;

/**
 * <p>Title: CPISIOInterface</p>
 * <p>Description: Class for providing network interface for primitives/methods receiving documents/pages from various Sites</p>
 */

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{

    /*
     * Adds a document or resource to the SMS Server.
     * The document is transmitted directly as a byte array, preceded on the volume block by its
     * recovery information.
     *
     * @param VolumeId Volume to which the document is to be added
     * @param VolBlockPath Path of the Volume block to which the document is to be added
     * @param VolBlockId Volume block to which the document is to be added
     * @param DocInfo  Recovery Information of document
     * @param DocDBInfo DataBase Information of the document
     * @param Buf Contents of the document
     * @param DocOffset Offset at which the document is to be added
     * @param HomeSite Home Site of the Volume
     * @param HomeAdd Home Site address
     * @param HomePort Home Site port
     * @param Version Version of the Image File to be used
     * @exception JPISException If any exception arises, it is encapsulated in an instance
     *      of JPISException and thrown
     */
    
    protected void ISAddDocFromBuffer1(short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,JPISRecoverDoc DocInfo,
        JPDBRecoverDocData DocDBInfo,byte Buf[],int DocOffset,String HomeAdd,short HomePort,String Version) throws JPISException
    {
        CSMSRqstr hRemoteSMS=null;
        JPDBString ImgFileName = new JPDBString();

        if(!CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,(short)0,(short)0,Version,ImgFileName))
        {
            CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer1",
                "Conversion failed while building Image File name");
            throw CImageServer.oExcep;
        }
        JPDBString SMSLabel=new JPDBString();
        JPDBString SMSFilePath=new JPDBString();
        int Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
        {
            CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer1",
                "Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

        short ClientSite=CImageServer.oClientSite.getClientSite();
        if(ClientSite<=0)
        {
            CPISGeneral.ErrorLog(3,-6013,"ISAddDocFromBuffer1",
                "Client not connected to SMS");
             throw CImageServer.oExcep;
        }
        int lWriteOffset=DocOffset;
        int lDocSize=DocInfo.m_nDocSize;
        // Each stored document is preceded on the volume block by a fixed 965-byte recovery
        // header, so a document at DocOffset 1000 has its data written from offset 1965.
        int lRecoverSize=965;
        int SMSStat;
        byte recData[];
        try
        {
            recData=CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
            // The header length must match lRecoverSize exactly, because the data offset is
            // computed from this constant; a shorter or longer header would overlap the data or
            // leave a gap.
            if(Array.getLength(recData)!=lRecoverSize)
            {
                CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer1",
                    "Recovery info data not build properly");
                throw CImageServer.oExcep;
            }
        }
        catch(IOException ISExcep)
        {
            CPISGeneral.ErrorLog(3,-6012,"ISAddDocFromBuffer1",
                "Exception occured while building recovery info data "+ISExcep.getMessage());
            throw CImageServer.oExcep;
        }
        catch(NullPointerException e)
        {
           CPISGeneral.ErrorLog(3,-6020,"ISAddDocFromBuffer1","Null values while parsing recovery info");
           throw CImageServer.oExcep;
        }
        // Check for size of array to be added
        if(lDocSize!=Array.getLength(Buf))
        {
            CPISGeneral.ErrorLog(4,-7000,"ISAddDocFromBuffer","Size of Buffer to be added has been changed during operation");
            throw CImageServer.oExcep;
        }
        
        // The same file structure is reused for both writes below; only the offset and size change
        // between them.
        CSMSFileStruct SMSFile=new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
        // When this client is the volume's home site, the writes go through the shared local SMS
        // handle. Otherwise a separate connection is opened to the home site and closed again
        // before returning.
        if(ClientSite==HomeSite)
        {
            // The document data is written first, after the header area, and the header is written
            // second at DocOffset. If the data write fails, no header is written for it.
            lWriteOffset+=lRecoverSize;
            SMSFile.m_nOffset=lWriteOffset;
            SMSFile.m_nSize=lDocSize;
            SMSStat=CImageServer.hSMS.WriteFile(SMSFile,Buf);
            if(SMSStat!=0)
            {
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer/WriteFile",CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
            // Only after the data has been written does the header go to the original DocOffset,
            // covering the lRecoverSize bytes that were skipped.
            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
            SMSStat=CImageServer.hSMS.WriteFile(SMSFile,recData);
            if(SMSStat!=0)
            {
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer1/WriteFile",CImageServer.hSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
        else
        {
            // A fresh handle is used per call, so a remote add never shares its connection with
            // another operation.
            hRemoteSMS=new CSMSRqstr();
            ISConnectToRemoteSMS(hRemoteSMS,HomeAdd,HomePort);

            lWriteOffset+=lRecoverSize;
            SMSFile.m_nOffset=lWriteOffset;
            SMSFile.m_nSize=lDocSize;
            SMSStat=hRemoteSMS.WriteFile(SMSFile,Buf);

            if(SMSStat!=0)
            {
                // The error text is copied before disconnecting, and the file name is appended so
                // the log identifies which image file failed.
                String mess=new String(hRemoteSMS.m_errStr);
                mess=mess+" "+SMSFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer1/WriteFile",mess);
                throw CImageServer.oExcep;
            }

            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
            SMSStat=hRemoteSMS.WriteFile(SMSFile,recData);
            if(SMSStat!=0)
            {
                String mess=new String(hRemoteSMS.m_errStr);
                mess=mess+" "+SMSFile.m_sFileName;
                ISDisconnectFromRemoteSMS(hRemoteSMS);
                CPISGeneral.ErrorLog(1,SMSStat,"ISAddDocFromBuffer1/WriteFile",mess);
                throw CImageServer.oExcep;
            }
            // The remote connection is closed on success as well as on each failure path above, so
            // no handle stays open after this method returns normally.
            ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
    }

   /**
    * Registers specified Site Info with the Home Site of a Volume. The specified SMS handle is used for the operation
    *
    * @param SiteInfo Information about the site being registered
    * @param HandleToSMS Handle for SMS on HomeSite of the volume
    * @exception JPISException If any exception arises, it is encapsulated in an instance
    *      of JPISException and thrown
    */

    protected static void ISRegisterSite(JPISRecoverSite SiteInfo,CSMSRqstr HandleToSMS) throws JPISException
    {
        byte inData[]=null;
        try
        {
           // The site information is serialised in the "4.0" layout regardless of the caller.
           inData=CPISGeneral.ConvertSiteInfoToByteArray(SiteInfo,"4.0");
           int inDataLen=Array.getLength(inData);
           inDataLen=Array.getLength(inData);
        }
        catch(IOException ISExcep)
        {
            CPISGeneral.ErrorLog(3,-6012,"ISRegisterSite/ConvertSiteInfoToByteArray",
                "Exception occured while building recovery info "+ISExcep.getMessage());
            throw CImageServer.oExcep;
        }
        JPDBString SiteString = new JPDBString();

        try
        {
            // The site id is converted to base-36 text to build the registration file name.
            // Conversion overflow shows up as ArrayIndexOutOfBoundsException and is reported as a
            // parameter conversion error.
            CPISGeneral.ConvertTo36(SiteInfo.m_sSiteId,SiteString);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            CPISGeneral.ErrorLog(3,-6001,"ISRegisterSite/ConvertTo36",
                "Index out of range during parameter conversion for Image File");
            throw CImageServer.oExcep;
        }

          // The registration file is named "Site" plus the base-36 id plus ".Reg", so each site
          // has exactly one such file on the home site.
          String RecFileName = new String("Site"+SiteString.value+".Reg");

        // The caller owns HandleToSMS; this method neither connects nor disconnects it.
        int SMSStat=HandleToSMS.SetSiterecoveryInfo(RecFileName,inData);
        if(SMSStat!=0)
        {
           String mess=new String(HandleToSMS.m_errStr);
           CPISGeneral.ErrorLog(1,SMSStat,"ISRegisterSite/SetSiterecoveryInfo",mess);
           throw CImageServer.oExcep;
        }
     }

    /* Retrieves a page from the SMS Server.
     *
     * @param IsIndex Volume which has a document having a page which is to be fetched
     * @param SiteId Id of site on which the document is to be found
     * @param SiteAddress Address of Site on which the document is to be found
     * @param PortId Port of Site on which the document is to be found
     * @param VolBlockId Volume block on which the document is to be found
     * @param VolBlockPath Path of the Volume block on which the document is to be found
     * @param DocSize Size of the document which has the page
     * @param DocOffset Address on the volume block at which the document is to be found
     * @param PageNo Number of the page to be fetched
     * @param Buf output buffer for storing page data
     * @param OldVolumeId Id of Volume from which document is migrated
     * @param DiskId Disk Id in case of streaming, on which the document is present
     * @param Version Version of the Image File to be used
     * @exception JPISException If any exception arises, it is encapsulated in an instance
     *      of JPISException and thrown
     */

    protected static void ISGetPage(JPISIsIndex IsIndex,short SiteId,String SiteAddress,short PortId ,int VolBlockId,
            String VolBlockPath,int DocSize,int DocOffset,int PageNo,ByteArrayOutputStream Buf,short OldVolumeId,
            short DiskId,String Version) throws JPISException
    {
        JPDBString ImgFileName = new JPDBString();

        // Unlike the add path, a page read passes OldVolumeId and DiskId, so a document migrated
        // from another volume or stored on a streaming disk resolves to its own image file name.
        if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,SiteId,OldVolumeId,DiskId,Version,ImgFileName))
        {
            CPISGeneral.ErrorLog(3,-6001,"ISGetPage/BuildImageFileName",
                "Conversion failed while building Image File Name");
            throw CImageServer.oExcep;
        }

        JPDBString SMSLabel=new JPDBString();
        JPDBString SMSFilePath=new JPDBString();

        int Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
        {
            CPISGeneral.ErrorLog(3,-6001,"ISGetPage/ProcessSMSPath","Invalid SMS label length");
            throw CImageServer.oExcep;
        }

        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

        CSMSFileStruct SMSFile=new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
        // The offset and size describe the whole document; FetchPage picks out the page within
        // that range.
        SMSFile.m_nOffset=DocOffset;
        SMSFile.m_nSize=DocSize;
        // A throwaway instance is created only to call the instance method GetSMSHandle from this
        // static context.
        CSMSRqstr handleToSMS=new CPISIOInterface().GetSMSHandle(SiteId, SiteAddress, PortId);

        try
        {
            // PageNo is narrowed to short, so page numbers above 32767 wrap around and would
            // request a different page.
            int SMSStat=handleToSMS.FetchPage(SMSFile,(short)PageNo,(short)0,Buf);
            if(SMSStat!=0)
            {
                CPISGeneral.ErrorLog(1,SMSStat,"ISGetPage/FetchPage",handleToSMS.m_errStr);
                throw CImageServer.oExcep;
            }
        }
        catch(OutOfMemoryError ISExcep)
        {
            CPISGeneral.ErrorLog(3,-6018,"ISGetPage",
                "Not enough memory available while fetching page from SMS");
            throw CImageServer.oExcep;
        }
    }

    /**************
      Multi Threading Implementation
    ***************/

    /**
     * Connects to the specified SMS Server, or to the configured cluster SMS servers when clustering is enabled.
     *
     *@param  hRemote          SMS Handle for connecting
     *@param  SiteAddress      Address of the SMS Server.
     *@param  PortId           Port which is to be used for connecting.
     *@param  RepLogFlag       Flag passed on to the error log.
     *@param  repLogFile       Reference to the RandomAccessFile.
     *@exception  JPISException  If any exception arises, it is encapsulated
     *      in an instance of JPISException and thrown.
     */
    public static void ISConnectToRemoteSMS_MT(CSMSRqstr hRemote,String SiteAddress,short PortId,boolean RepLogFlag,RandomAccessFile repLogFile) throws JPISException
    {
        // This summary of the caller's address is used only in the non-cluster branch and in the
        // final failure message. In cluster mode the configured addresses replace SiteAddress and
        // PortId entirely.
        String tempStr = "SMSAddress "+SiteAddress.trim()+" Port  "+PortId;
        String message = null;
        String CabinetName = JPISCabinetName.getCabinetName();
        if(CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug("ISPack/CPISIOInterface(FileName)"+" = after calling JPISCabinetName.getCabinetName() is CabinetName :"+CabinetName);
        // The connection target is chosen in order: the global cluster flag, then a per-cabinet
        // ISCLUSTER setting, then the address and port passed in.
        if(CImageServer.ISCLUSTER)
        {
             boolean BError=false;
             short port=0;

             String tempstr1=CImageServer.readIniForSMS("ClusterSMSIp1");
             CImageServer.DebugLog.debug("ISPack/CPISIOInterface(IP)"+" = after default single parameter readIniForSMS given isCluster is true "+tempstr1);
             String tempstr2=CImageServer.readIniForSMS("ClusterSMSPort1");
             CImageServer.DebugLog.debug("ISPack/CPISIOInterface(Port)"+" = after default single parameter readIniForSMS given isCluster is true "+tempstr2);
             try
             {
                 // If the configured port is not a number, port keeps its previous value (0 on the
                 // first try) and the connect attempt still goes ahead. BError is set but never
                 // read.
                 port = Short.parseShort(tempstr2);
             }
             catch (NumberFormatException e)
             {
                 BError=true;
             }
    
             if(CImageServer.DebugLog.isDebugEnabled())
             {
                CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: "+tempstr1+" Port: "+port);
             }
    
             // The first cluster server is tried first. Its failure is only logged, and control
             // falls through to the second server.
             int SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
             if(SMSStat != 0)
             {
                 CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
    
                 if(CImageServer.DebugLog.isDebugEnabled())
                 {
                     CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: "+tempstr1+" Port: "+port + " Failed");
                 }
    
                 // This is the failover to the second configured cluster server. Only when it also
                 // fails is an exception thrown, and the message names the caller's original
                 // address rather than the cluster one.
                 tempstr1=CImageServer.readIniForSMS("ClusterSMSIp2");
                 tempstr2=CImageServer.readIniForSMS("ClusterSMSPort2");
    
                 try
                 {
                     port  = Short.parseShort(tempstr2);
                 }
                 catch (NumberFormatException e)
                 {
                     BError=true;
                 }
    
                 if(CImageServer.DebugLog.isDebugEnabled())
                 {
                     CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: "+tempstr1+" Port: "+port);
                 }
    
                 SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                 if(SMSStat != 0)
                 {
                     CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
                     message = hRemote.m_errStr+tempStr;
    
                     if(CImageServer.DebugLog.isDebugEnabled())
                     {
                        CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: "+tempstr1+" Port: "+port + " Failed");
                     }
                     throw new JPISException(SMSStat,message);
                 }
                }
            }
            else
            if("true".equalsIgnoreCase(CImageServer.readIniForSMS("ISCLUSTER",CabinetName)))
            {
                boolean BError=false;
                 short port=0;
    
                 String tempstr1=CImageServer.readIniForSMS("ClusterSMSIp1",CabinetName);
                 CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSIp1)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr1);
                 String tempstr2=CImageServer.readIniForSMS("ClusterSMSPort1",CabinetName);
                 CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSPort1)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr2);
                 try
                 {
                     port = Short.parseShort(tempstr2);
                 }
                 catch (NumberFormatException e)
                 {
                     BError=true;
                 }
    
                 if(CImageServer.DebugLog.isDebugEnabled())
                 {
                    CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS1: "+tempstr1+" Port: "+port);
                 }
    
                 int SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                 if(SMSStat != 0)
                 {
                    CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
    
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                         CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS1: "+tempstr1+" Port: "+port + " Failed");
                    }
    
                    tempstr1=CImageServer.readIniForSMS("ClusterSMSIp2",CabinetName);
                    CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSIp2)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr1);
                    tempstr2=CImageServer.readIniForSMS("ClusterSMSPort2",CabinetName);
                    CImageServer.DebugLog.debug("ISPack/CPISIOInterface(ClusterSMSPort2)"+" = after default double parameter with CabinetName from readIniForSMS given isCluster is true "+tempstr2);
                    try
                    {
                         port = Short.parseShort(tempstr2);
                    }
                    catch (NumberFormatException e)
                    {
                         BError=true;
                    }
    
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Before Connecting to CluseterSMS2: "+tempstr1+" Port: "+port);
                    }
    
                    SMSStat=hRemote.Connect(tempstr1,port,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                    if(SMSStat != 0)
                    {
                         CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect","SMSAddress "+tempstr1+" Port  "+port+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
                         message = hRemote.m_errStr+tempStr;
    
                         if(CImageServer.DebugLog.isDebugEnabled())
                         {
                              CImageServer.DebugLog.debug("ISConnectToRemoteSMS_MT = Connecting to CluseterSMS2: "+tempstr1+" Port: "+port + " Failed");
                         }
                         throw new JPISException(SMSStat,message);
                    }
               }
           }
           else
           {
                // In the non-cluster case a single connect attempt is made. Any retries come only
                // from the SMS_NO_OF_RETRYS setting inside Connect.
                int SMSStat=hRemote.Connect(SiteAddress,PortId,CImageServer.ISEncoding,CImageServer.SMSTimeOut,CImageServer.SMS_READ_SLEEP_TIME,CImageServer.SMS_NO_OF_RETRYS,CImageServer.SMS_GENERATE_LOG);
                if(SMSStat !=0)
                {
                     CPISGeneral.ErrorLog_MT(1,SMSStat,"ISConnectToRemoteSMS_MT/Connect",tempStr+" "+hRemote.m_errStr,RepLogFlag,repLogFile);
                     message = hRemote.m_errStr+tempStr;
                     throw new JPISException(SMSStat,message);
                }   
            } 
      }

    /**
     * Disconnects the given handle from its SMS Server.
     *
     *@param  hRemote           Handle to be used for disconnecting
     *@param  RepLogFlag        Flag passed on to the error log.
     *@param  repLogFile        Reference to the RandomAccessFile.
     *@exception  JPISException If any exception arises, it is encapsulated
     *      in an instance of JPISException and thrown.
     */
    public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr hRemote,boolean RepLogFlag,RandomAccessFile repLogFile) throws JPISException
    {
        String message = null;
        // A null handle is treated as already disconnected and raised as error -6017, so callers
        // must not disconnect the same handle twice after nulling it.
        if(hRemote==null)
        {
            CPISGeneral.ErrorLog_MT(3,-6017,"ISDisconnectFromRemoteSMS_MT","Already disconnected from Remote SMS",RepLogFlag,repLogFile);
            message = "Already disconnected from Remote SMS ";
            throw new JPISException(-6017,message);
        }
        int SMSStat=hRemote.Disconnect();

        if(SMSStat !=0)
        {
            CPISGeneral.ErrorLog_MT(1,SMSStat,"ISDisconnectFromRemoteSMS_MT/Disconnect",hRemote.m_errStr,RepLogFlag,repLogFile);
            message = hRemote.m_errStr;
            throw new JPISException(SMSStat,message);
        }
        // This clears only the local parameter; the caller's reference to the handle is unchanged.
        hRemote=null;

    }	
}
