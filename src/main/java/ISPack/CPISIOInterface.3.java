package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode  
{

    /**
     * Copies a document file into a volume block at DocOffset, with its recovery record in front
     * of it. The method is synchronized on the class, so only one add runs at a time. Any failure
     * is logged and then CImageServer.oExcep is thrown.
     */
    protected static synchronized void ISAddDoc(
            short VolumeId,
            short HomeSite,
            int VolBlockId,
            String VolBlockPath,
            JPISRecoverDoc DocInfo,
            JPDBRecoverDocData DocDBInfo,
            String FileName,
            int DocOffset,
            String HomeAdd,
            short HomePort,
        	String Version
    ) throws JPISException 
    {
        boolean bFlag=false; // boolean flag here
        int Stat;            // Return state flag here
        CSMSRqstr hRemoteSMS=null;
        
        JPDBString ImgFileName= new JPDBString();
    	// The image file name is built from the volume, block, site and version, with both extra
    	// fields set to 0.
    	bFlag=CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,(short)0,(short)0,Version,ImgFileName);
    	if(!bFlag)
        {
        	CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/BuildImageFileName","Conversion failed while building Image File Name");
        	throw CImageServer.oExcep;
      	}
        
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        
        Stat=CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
        if(Stat!=0)
        {
        	CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ProcessSMSPath","Invalid SMS label length");
        	throw CImageServer.oExcep;
        }
        
        // The image file name is appended to the directory part of VolBlockPath to give the full
        // SMS path.
        SMSFilePath.value=SMSFilePath.value.concat(ImgFileName.value);

        short ClientSite=CImageServer.oClientSite.getClientSite();
        
        // A negative client site means there is no SMS connection, so nothing is written.
        if(ClientSite<0) 
        {
        	CPISGeneral.ErrorLog(3,-6013,"ISAddDoc","Client not connected to SMS");
        	throw CImageServer.oExcep;
        }
        
        int lWriteOffset=DocOffset; 
        		    // Start with offset of document
        int lDocSize=DocInfo.m_nDocSize;
        // Every document is stored behind a fixed 965-byte recovery block; the array from
        // ConvertRecoveryInfoToByteArray must be exactly this long.
        int lRecoverSize=965;
        int lReadSize=lDocSize + lRecoverSize;
        // Expected end of the document in the volume block: DocOffset 1000 with a 5000-byte file
        // gives 1000 + 5000 + 965 = 6965.
        int lExpandSize=lWriteOffset+lDocSize+lRecoverSize;
        byte [ ] recData;
        try 
        {
		    recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo, DocDBInfo);
		    if( Array.getLength(recData) != lRecoverSize )
		    {
		        CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ConvertRecoveryInfoToByteArray","Recovery info data not build properly");
		    	throw CImageServer.oExcep;
		    }
	    } 
        catch (IOException ISExcep)
        {
	    	CPISGeneral.ErrorLog(3,-6012,"ISAddDoc/ConvertRecoveryInfoToByteArray","Exception occured while building recovery info " + ISExcep.getMessage());
	    	throw CImageServer.oExcep;			
	    }
	    catch(NullPointerException e)
	    {
	    	CPISGeneral.ErrorLog(3,-6020, "ISAddDoc/ConvertRecoveryInfoToByteArray","Null values while parsing recovery info");
	    	throw CImageServer.oExcep;			
        }
        // Create an I/P Stream

        File hFile = new File(FileName);
        FileInputStream freadStream;
        try {
        	freadStream = new FileInputStream(hFile);
        	
        }
        catch( FileNotFoundException ISExcep)
        {
        	CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","File not found " + ISExcep.getMessage());
        	throw CImageServer.oExcep;
        }
        // The length stored in DocInfo must match the file on disk, so every byte copied is
        // counted against m_nDocSize.
        if( lDocSize != hFile.length())
        {
        	CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Size of File to be added has been changed during operation");
        	throw CImageServer.oExcep;
        }
        // Build File and Set its Attributes
        CSMSFileStruct SMSFile=new CSMSFileStruct();
        // Path and label must be set before any WriteFile; each write changes only m_nOffset and
        // m_nSize.
        SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
        
        // A document whose home site is this client is written through the shared
        // CImageServer.hSMS; any other site gets its own connection to HomeAdd:HomePort.
        if( ClientSite==HomeSite )
        {
        	// Document data goes after the recovery info block
        	lWriteOffset += lRecoverSize;
        	// Whole blocks of 634880 bytes are copied in turn; a 1,500,000-byte document gives two
        	// full blocks and a 230,240-byte tail.
        	while(lDocSize >=634880)
            {
	            try 
	            {
	    			byte[] inData = new byte[634880];
	    			int lStat = readDataFromFile(freadStream,inData);
	    			// A short read fails the whole add at once, so no partial block ever reaches
	    			// the volume.
	    			if(lStat!=634880)
	    			{
	    				CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
	    				freadStream.close();
	    				throw CImageServer.oExcep;
	    			}
	    			SMSFile.m_nOffset=lWriteOffset;
					SMSFile.m_nSize=634880;
					int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if(SMSStat!=0)
					{
						CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr); 
						freadStream.close();
						throw CImageServer.oExcep;
					}
					lWriteOffset = lWriteOffset+634880;
					lDocSize=lDocSize-634880;
	    		}
	    		catch(IOException ISExcep)
	    		{
	    			CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
	    			throw CImageServer.oExcep;
	    		}	
	    	}
                    
			// Only the remainder after the full blocks is copied here; a size that is an exact
			// multiple of 634880 leaves zero and skips this step.
			if(lDocSize > 0 && lDocSize < 634880 )
			{
            	byte[] inData = new byte[lDocSize];
            	try 
	            {
            		int lStat = readDataFromFile(freadStream,inData);
            		if(lStat!=lDocSize)
            		{
            			CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
            			freadStream.close();
            			throw CImageServer.oExcep;
            		}
            		SMSFile.m_nOffset=lWriteOffset;
            		SMSFile.m_nSize=lDocSize;
            		int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
					if(SMSStat!=0)
					{
						CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr); 
						freadStream.close();
						throw CImageServer.oExcep;
					}
	            }
	            catch(IOException ISExcep)
	    		{
	    			CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
	            	throw CImageServer.oExcep;
		    	}	
			}
			
            // The recovery block is written last, at DocOffset itself, ahead of the document data
            // that now sits at DocOffset + 965.
            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
			if(SMSStat!=0)
			{
				CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr); 
				throw CImageServer.oExcep;
			}
        }
        else 
        {	    	
        	hRemoteSMS = new CSMSRqstr();
        	ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
            // The remote path uses the same layout as the local one, with data starting 965 bytes
            // past DocOffset.
            lWriteOffset += lRecoverSize;
 		    while(lDocSize >=634880)
		    {
	    		try 
	    		{
	    			byte[] inData = new byte[634880];
	    			int lStat = readDataFromFile(freadStream,inData);
	    			if(lStat!=634880)
	    			{
	    				// The remote connection is closed before each error is thrown, so none is
	    				// left open after a failure.
	    				ISDisconnectFromRemoteSMS(hRemoteSMS);
	    				CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
	    				freadStream.close();
	    				throw CImageServer.oExcep;
	    			}
	    			SMSFile.m_nOffset=lWriteOffset;
					SMSFile.m_nSize=634880;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if(SMSStat!=0)
					{
						// Remote write errors add the target file name to the SMS error text.
						String mess = new String(hRemoteSMS.m_errStr);
						mess += " " + SMSFile.m_sFileName; 
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",mess); 
						freadStream.close();
						throw CImageServer.oExcep;
					}
					lWriteOffset = lWriteOffset+634880;
					lDocSize=lDocSize-634880;
	    		}
	    		catch(IOException ISExcep)
	    		{
	    			ISDisconnectFromRemoteSMS(hRemoteSMS);
	    			CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
	    			throw CImageServer.oExcep;
	    		}	
	    	}
                    
			if(lDocSize > 0 && lDocSize < 634880 )
			{
            	byte[] inData = new byte[lDocSize];
            	try 
            	{
            		int lStat = readDataFromFile(freadStream,inData);
            		if(lStat!=lDocSize)
            		{
            			ISDisconnectFromRemoteSMS(hRemoteSMS);
            			CPISGeneral.ErrorLog(4,-7000, "ISAddDoc","Unable to read data from the File");
            			freadStream.close();
            			throw CImageServer.oExcep;
            		}
            		SMSFile.m_nOffset=lWriteOffset;
            		SMSFile.m_nSize=lDocSize;
            		int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
            		if(SMSStat!=0)
            		{
            			String mess = new String(hRemoteSMS.m_errStr);
            			mess += " " + SMSFile.m_sFileName; 
            			ISDisconnectFromRemoteSMS(hRemoteSMS);
            			CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",mess); 
            			freadStream.close();
            			throw CImageServer.oExcep;
            		}
	            }
            	catch(IOException ISExcep)
            	{
            		ISDisconnectFromRemoteSMS(hRemoteSMS);
              		CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception occured while reading from the file " + ISExcep.getMessage());
              		throw CImageServer.oExcep;
            	}	
			}
			
            SMSFile.m_nOffset=DocOffset;
            SMSFile.m_nSize=lRecoverSize;
			int SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
			if(SMSStat!=0)
			{
				String mess = new String(hRemoteSMS.m_errStr);
				mess += " " + SMSFile.m_sFileName; 
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat, "ISAddDoc/WriteFile",mess); 
				throw CImageServer.oExcep;
			}
			// The remote connection is closed only once the data and the recovery block have both
			// been written.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
        }
		try
		{
		    // Closing the input file is the last step on both paths; an error here still fails the
		    // add even though the writes are done.
		    freadStream.close();
		}
		catch(IOException ISExcep)
		{
	    	CPISGeneral.ErrorLog(4,-6012, "ISAddDoc","Exception while closing the file " + ISExcep.getMessage());
	    	throw CImageServer.oExcep;
	    }												
	    return;
	}
   
}
