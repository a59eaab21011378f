package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Low-level file operations for image volume blocks, done through the local SMS handle or a remote
 * SMS connection. Every failure is logged with ErrorLog and then reported by throwing the shared
 * CImageServer.oExcep.
 */
public class CPISIOInterface implements  JPISErrors,JPISConstants,SMSfOpenMode
{
      /********************************************************************
      *    This method replicates a work file with the connection SMS
      *********************************************************************/
      protected static void ISReplicateDocWithConnection(JPISIsIndex IsIndex,short ReplicaSite,
        int VolBlockId, String VolBlkPath, int DocOffset, int DocSize,
        CSMSRqstr hRemoteSMS,JPISRecoverDoc oRecoverDoc,JPDBRecoverDocData oDocDBData
        ,String Version,String cabinetName)
        throws JPISException 
      {
        byte [] recData=null;
        int SMSStat;
   
        short ClientSite = CImageServer.oClientSite.getClientSite();
        // A site of zero or less means this client has no SMS connection.
        if(ClientSite <= 0)
        {
          CPISGeneral.ErrorLog(3, -6013, "ISReplicateDocWithConnection", "Client not connected to SMS");
          throw CImageServer.oExcep;
        }
        JPDBString ImgFileName = new JPDBString();
        if(!CPISGeneral.BuildImageFileName(IsIndex.m_sVolumeId,VolBlockId,ReplicaSite,(short)0,(short)0,Version,ImgFileName))
        {
          CPISGeneral.ErrorLog(3,-6001,"ISReplicateDocWithConnection","Conversion failed while building Image File name");
          throw CImageServer.oExcep;
        }
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath= new JPDBString();
        int Stat=CPISGeneral.ProcessSMSPath(VolBlkPath, SMSLabel,SMSFilePath);
        if(Stat != 0)
        {
          CPISGeneral.ErrorLog(3,-6001,"ISReplicateDocWithConnection","Invalid SMS label length");
          throw CImageServer.oExcep;
        }
        // The target path is the directory part from VolBlkPath followed by the image file name
        // built for ReplicaSite.
        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
//read the data from the workfile and write it into diskfile
    File hf =new File("C:\\WorkFile_" + cabinetName + "_"+ IsIndex.m_sVolumeId + "_"+ IsIndex.m_nDocIndex + "_"+ ReplicaSite);
    FileInputStream freadStream;
     	int lReadSize,lRecoverSize;
    try{

          freadStream= new FileInputStream(hf);
    }catch( FileNotFoundException ISExcep){
         CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Work File not found "+ ISExcep.getMessage());
         throw CImageServer.oExcep;
     }
      lReadSize = DocSize;
      lRecoverSize = 965;

        // The work file must still hold exactly DocSize bytes. If it does not, the offsets planned
        // by the caller would no longer line up.
        if(lReadSize != hf.length() )
        {
     CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Size of Work File to be added has been changed during operation");
     throw CImageServer.oExcep;
        }
        CSMSFileStruct SMSFile =new CSMSFileStruct();
        SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);
        if(ClientSite != ReplicaSite)
        {
          try 
          {
            recData = CPISGeneral.ConvertRecoveryInfoToByteArray( oRecoverDoc,oDocDBData);
            // The recovery record has a fixed length. Any other length would overlap the document
            // data that starts 965 bytes after DocOffset.
            if(Array.getLength(recData) != lRecoverSize)
            {
              CPISGeneral.ErrorLog(3,-6001,
                "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray","Recovery info data not build properly");
              try{
                freadStream.close();
              }catch(IOException ISExcep){
                CImageServer.JerrLog.debug("",ISExcep);
              }
              throw CImageServer.oExcep;
            }
          } catch(IOException ISExcep) 
          {
             CPISGeneral.ErrorLog(3, -6012,
                 "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray",
                 "Exception occured while building recovery info " + ISExcep.getMessage()) ;
             try{
                     freadStream.close();
             }catch(IOException IOExcep){
                     CImageServer.JerrLog.debug("",IOExcep);
             }
             throw CImageServer.oExcep;
          } 
          catch(NullPointerException ISExcep)
          {
            CPISGeneral.ErrorLog(3,-6020,
              "ISReplicateDocWithConnection/ConvertRecoveryInfoToByteArray","Null values while parsing recovery info");
           try{
              freadStream.close();
            }catch(IOException ISExcep1){
              CImageServer.JerrLog.debug("",ISExcep1);
            }
            throw CImageServer.oExcep;
          } 
//Write the recovery info into diskfile.
          SMSFile.m_nOffset=DocOffset;
          SMSFile.m_nSize=lRecoverSize ;
          // The recovery record goes first, at DocOffset itself.
          SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
          if(SMSStat != 0)
          {
            String mess=new String(hRemoteSMS.m_errStr);
            mess = mess + " " + SMSFile.m_sFileName;
            CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile",mess);
            try{
                    freadStream.close();
            }catch(IOException ISExcep){
                    CImageServer.JerrLog.debug("",ISExcep);
            }
            throw CImageServer.oExcep;
          }
          // From here on, DocOffset points at where the document bytes begin.
          DocOffset += lRecoverSize ;
//Write the data into diskfile in chunks of 620K.
          while(lReadSize >= 634880) {
           try{
               recData = new byte[634880];
          SMSStat = readDataFromFile(freadStream,recData);
          // A short read means the work file ended earlier than its reported length, so the copy
          // stops rather than sending a partly filled buffer.
          if(SMSStat!=634880){
                      CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Unable to read data from the File");
                      freadStream.close();
                      throw CImageServer.oExcep;
                     }
                SMSFile.m_nOffset=DocOffset;
                SMSFile.m_nSize=634880 ;
                SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
                if(SMSStat != 0)
                {
                  String mess=new String(hRemoteSMS.m_errStr);
                  mess = mess + " " + SMSFile.m_sFileName;
                  CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile",mess);
                  freadStream.close();
                  throw CImageServer.oExcep;
                }
                          DocOffset += 634880;
                lReadSize-=634880;
                          }catch( IOException ISExcep) {
                CPISGeneral.ErrorLog(4,-6012,"ISReplicateDocWithConnection","Exception while reading from the file " + ISExcep.getMessage());
                throw CImageServer.oExcep;
            }//End of catch()

          }
//Write the remaining data into diskfile.
          if(lReadSize>0 && lReadSize<634880) {
         recData = new byte[lReadSize];
            try {
              SMSStat = readDataFromFile(freadStream,recData);
          if(SMSStat!=lReadSize){
                          CPISGeneral.ErrorLog(4,-7000,"ISReplicateDocWithConnection","Unable to read data from the File");
                          freadStream.close();
                          throw CImageServer.oExcep;
              }
              // SetAllAttributes resets the name, label, mode, offset and size together, so the
              // offset and length here match the tail buffer.
              SMSFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610,DocOffset,lReadSize);
        
               SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
               if(SMSStat != 0)
               {
                  String mess=new String(hRemoteSMS.m_errStr);
                  mess = mess + " " + SMSFile.m_sFileName;
                  CPISGeneral.ErrorLog( 1, SMSStat, "ISReplicateDocWithConnection/WriteFile",mess);
              freadStream.close();
              throw CImageServer.oExcep;
               }
           }catch( IOException ISExcep) {
                    CPISGeneral.ErrorLog(4,-6012,"ISReplicateDocWithConnection","Exception while reading from the file " + ISExcep.getMessage());
                    throw CImageServer.oExcep;
            }//End of catch()
          }
    }

    // Reached on both paths, so the work file stream is closed whether or not anything was
    // replicated.
    try{
      freadStream.close();
    }catch( IOException ISExcep) {
      CPISGeneral.ErrorLog(4,-6012,"ISReplicateDoc","Exception while closing the file " + ISExcep.getMessage());
      throw CImageServer.oExcep;
    }

  }

  /**
   * Writes a document held in memory into the volume block file of HomeSite. The layout matches
   * replication: a 965-byte recovery record at DocOffset, then DocInfo.m_nDocSize bytes of data.
   * Uses the local SMS when this client is the home site, and otherwise opens a temporary
   * connection to HomeAdd:HomePort.
   */
  protected static void ISAddDocFromBuffer(short VolumeId, short HomeSite, int VolBlockId,
    String VolBlockPath, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo,
    byte []Buf,int DocOffset, String HomeAdd, short HomePort, String Version)
    throws JPISException 
  {
    int SMSStat,Stat;
    CSMSRqstr hRemoteSMS=null;
    JPDBString ImgFileName=new JPDBString();
    if(!CPISGeneral.BuildImageFileName(VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName))
    {
        CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer",
          "Conversion failed while building Image File name");
        throw CImageServer.oExcep;
    }
    JPDBString SMSLabel=new JPDBString();
    JPDBString SMSFilePath= new JPDBString();
    Stat=CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,SMSFilePath);
    if(Stat != 0)
    {
      CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer","Invalid SMS label length");
      throw CImageServer.oExcep;
    }
    SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
    short ClientSite = CImageServer.oClientSite.getClientSite();
    if(ClientSite <= 0)
    {
      CPISGeneral.ErrorLog(3, -6013,"ISAddDocFromBuffer", "Client not connected to SMS");
      throw CImageServer.oExcep;
    }
    int lWriteOffset,lDocSize,lRecoverSize,lReadSize,lExpandSize;
    
    lWriteOffset = DocOffset;
    lDocSize = DocInfo.m_nDocSize;
    lRecoverSize = 965;
    lReadSize = lDocSize + lRecoverSize ;
    lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
    byte [] recData;
    try {
      recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
      // The recovery record must be exactly 965 bytes for the data offset to be right.
      if(Array.getLength(recData) != lRecoverSize)
      {
        CPISGeneral.ErrorLog(3,-6001,"ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray",
          "Recovery info data not build properly");
        throw CImageServer.oExcep;
      }
    }catch(IOException ISExcep) {
      CPISGeneral.ErrorLog(3,-6012,"ISAddDocFromBuffer/ConvertRecoveryInfoToByteArray"
        ,"Exception while building recovery info data " + ISExcep.getMessage());
      throw CImageServer.oExcep;
    }catch(NullPointerException ISExcep){
      CPISGeneral.ErrorLog(3,-6020,"ISAddDocFromBuffer",
        "Null values while parsing recovery info");
      throw CImageServer.oExcep;
    }
   
    // Buf must hold exactly the size recorded in DocInfo, because that size also fixes where later
    // records in the block begin.
    if(lDocSize != Array.getLength(Buf))
    {
      CPISGeneral.ErrorLog(4,-7000,"ISAddDocFromBuffer",
      "Size of Buffer to be added has been changed during operation");
      throw CImageServer.oExcep;
    }
    CSMSFileStruct SMSFile =new CSMSFileStruct();
    SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

    // The document bytes are written before the recovery record. For example, DocOffset 1000 and
    // size 5000 put the data at 1965..6964 and the record at 1000..1964.
    if(ClientSite == HomeSite) {
      lWriteOffset += lRecoverSize;
			SMSFile.m_nOffset=lWriteOffset;
			SMSFile.m_nSize=lDocSize ;
 
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile,Buf);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset=DocOffset;
			SMSFile.m_nSize=lRecoverSize ;
			SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
		} else {
			// The connection opened here belongs to this method and is closed on every exit from
			// this branch, including each failure.
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
			lWriteOffset += lRecoverSize;
			SMSFile.m_nOffset=lWriteOffset;
			SMSFile.m_nSize=lDocSize;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,Buf);
			if(SMSStat != 0) {
				String mess=new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS) ;
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile", mess);
				throw CImageServer.oExcep;
			}
			SMSFile.m_nOffset=DocOffset;
			SMSFile.m_nSize=lRecoverSize ;
			SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if(SMSStat != 0) {
				String mess=new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS) ;
				CPISGeneral.ErrorLog(1, SMSStat, "ISAddDocFromBuffer/WriteFile",mess);
				throw CImageServer.oExcep;
			}
			ISDisconnectFromRemoteSMS(hRemoteSMS) ;
		}
	}
	/**
	 * Moves a volume block file from DefVolumePath to NewDefVolumePath on SiteId, keeping the same
	 * image file name. For versions other than "2.0", it then rewrites the header at offset 0 so
	 * that the stored paths point at the new location. Uses the local SMS when this client is
	 * SiteId, and otherwise a temporary remote connection.
	 */
	protected static void ISChangeDefVolumePath(short VolumeId, short SiteId,
		int VolBlockId, String DefVolumePath,String NewDefVolumePath,
		String SiteAddress, short PortId,String Version) 
    throws JPISException
	{
		int Stat,SMSStat;
		CSMSRqstr hRemoteSMS=null;
    JPDBString ImgFileName = new JPDBString();
	if(!CPISGeneral.BuildImageFileName( VolumeId,VolBlockId,SiteId, (short)0, (short)0,Version,ImgFileName))
	{
    	CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath","Conversion failed while building Image File name");
    	throw CImageServer.oExcep;
	}
    JPDBString SMSLabel = new JPDBString();
    JPDBString SMSFilePath= new JPDBString();
    Stat=CPISGeneral.ProcessSMSPath(DefVolumePath, SMSLabel,SMSFilePath);
    if(Stat != 0)
    {
		CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath","Invalid SMS label length");
		throw CImageServer.oExcep;
    }
    SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
    CSMSFileStruct SrcFile=new CSMSFileStruct();
    SrcFile.m_sFileName=new String(SMSFilePath.value);
    SrcFile.m_sVolName=new String(SMSLabel.value);
    SrcFile.m_nOpenMode=8;
    // New holder objects are created so that parsing the destination path cannot leave values from
    // the source path behind.
    SMSLabel = new JPDBString();
    SMSFilePath= new JPDBString();
	
    Stat=CPISGeneral.ProcessSMSPath(NewDefVolumePath, SMSLabel,SMSFilePath);
    if(Stat != 0)
    {
		CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath","Invalid SMS label length");
		throw CImageServer.oExcep;
    }
	// Size of the volume block header depends on the version
	short VolBlockHeader;
	// Versions other than "3.0" and "3.5" give a header length of 0, so the header read and write
	// below handle no bytes.
	if(Version.trim().equals("3.0"))
	  VolBlockHeader=112;
	else if(Version.trim().equals("3.5"))
	  VolBlockHeader=433;
	else
	  VolBlockHeader=0;
    // The destination uses the same image file name as the source, so only the label and directory
    // change.
    SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);
    CSMSFileStruct DestFile=new CSMSFileStruct();
    DestFile.m_sFileName=new String(SMSFilePath.value);
    DestFile.m_sVolName=new String(SMSLabel.value);
    short ClientSite = CImageServer.oClientSite.getClientSite();
    
	if(ClientSite == SiteId)
	{
    	SMSStat=CImageServer.hSMS.MoveFile(SrcFile,DestFile);
		if(SMSStat != 0)
		{
			CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/MoveFile",CImageServer.hSMS.m_errStr); 
			throw CImageServer.oExcep;
		}
	  	// Version "2.0" blocks get no header rewrite; the move alone is the whole change.
	  	if(!Version.trim().equals("2.0"))
	  	{
		  	// The header is read from the new location, since the file has already been moved.
		  	byte [] outData = new byte[VolBlockHeader]; 
			DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
			SMSStat = CImageServer.hSMS.ReadFile(DestFile,outData);
			if(SMSStat != 0)
			{
				CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/ReadFile",CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;
			}
			JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
	       	try 
			{
		    	CPISGeneral.ConvertByteArrayToVolBlockInfo( outData,VolBlkInfo,Version);
			} 
			catch(IOException oDBExcep)
			{
		    	CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info " + oDBExcep.getMessage()) ;
		    	throw CImageServer.oExcep;
			}
	    	// Both the default volume path and the block path are set to the new path.
	    	VolBlkInfo.m_strDefVolumePath=NewDefVolumePath;
	    	VolBlkInfo.m_strVolBlockPath=NewDefVolumePath;
		//Write the recoveryData to VolBlock
	    	DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
			try{
				byte [] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo,Version);
	  			// The rebuilt header must be exactly the length that was read, so the write at
	  			// offset 0 never spills into the records that follow.
	  			if(Array.getLength(inData) != VolBlockHeader)
	  			{
	    			CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray","Recovery info data not build properly");
	    			throw CImageServer.oExcep;
	  			}
				SMSStat = CImageServer.hSMS.WriteFile(DestFile,inData);
				if(SMSStat != 0)
				{
		  			CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/WriteFile",CImageServer.hSMS.m_errStr);
		  			throw CImageServer.oExcep;
				}
			}catch(IOException ISExcep){
		    	CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray",
			   		"Exception occured while building recover info data " + ISExcep.getMessage());
		    	throw CImageServer.oExcep;
			}
		}//End of !Version.trim().equals("2.0")
    }
	else 
	{
      	hRemoteSMS=new CSMSRqstr();
      	ISConnectToRemoteSMS(hRemoteSMS, SiteAddress, PortId);
      	SMSStat=hRemoteSMS.MoveFile(SrcFile,DestFile);
      	if(SMSStat != 0)
      	{
      		CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/MoveFile",hRemoteSMS.m_errStr); 
			ISDisconnectFromRemoteSMS(hRemoteSMS);
			throw CImageServer.oExcep; 
      	}
	  	if(!Version.trim().equals("2.0"))
	  	{
		  	// Same header rewrite as the local branch, done through the remote connection. That
		  	// connection is closed before each throw.
		  	byte [] outData = new byte[VolBlockHeader]; 
	    	DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196609, 0, VolBlockHeader);
	  		SMSStat = hRemoteSMS.ReadFile(DestFile,outData);
		    if(SMSStat != 0)
      		{
		    	CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/ReadFile",hRemoteSMS.m_errStr);
		    	ISDisconnectFromRemoteSMS(hRemoteSMS);
				throw CImageServer.oExcep;
      		}
	    	JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
		    try 
			{
		    	CPISGeneral.ConvertByteArrayToVolBlockInfo( outData,VolBlkInfo,Version);
			} 
			catch(IOException oDBExcep)
			{
	       		CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info " + oDBExcep.getMessage()) ;
	      		ISDisconnectFromRemoteSMS(hRemoteSMS);
	      		throw CImageServer.oExcep; 
			}
	    	VolBlkInfo.m_strDefVolumePath=NewDefVolumePath;
	    	VolBlkInfo.m_strVolBlockPath=NewDefVolumePath;
		    //Write the recoveryData to VolBlock
	    	DestFile.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 196610, 0, VolBlockHeader);
	    	try
	    	{
		  		byte [] inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo,Version);
	  			if(Array.getLength(inData) != VolBlockHeader)
	    		{
	    			CPISGeneral.ErrorLog(3,-6001,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray","Recovery info data not build properly");
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					throw CImageServer.oExcep;
	    		}
		   		SMSStat = hRemoteSMS.WriteFile(DestFile,inData);
		   		if(SMSStat != 0)
		   	 	{
		  			CPISGeneral.ErrorLog(1, SMSStat, "ISChangeDefVolumePath/WriteFile",hRemoteSMS.m_errStr); 
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					throw CImageServer.oExcep;
		    	}
		    }catch(IOException ISExcep){
		    	CPISGeneral.ErrorLog(3, -6012,"ISChangeDefVolumePath/ConvertVolBlockInfoToByteArray",
		      		"Exception occured while preparing recovery info data " + ISExcep.getMessage());
		     	ISDisconnectFromRemoteSMS(hRemoteSMS);
		     	throw CImageServer.oExcep;
		    }
	   		}
	   	}//End else 
	}//End ISChangeDefVolumePath()
}//CPISIOInterface
