package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

import org.apache.commons.io.FileUtils;

/**
 * Stores one document on a storage server: the document bytes plus a fixed 965-byte recovery
 * header. It either writes through a remote SMS connection or hands off to a CPISClient, depending
 * on SMSType.
 */
public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{
    
	 /**
	  * Number of WriteFile attempts per chunk. Every failed attempt except the last drops the
	  * connection and opens a new one before trying again.
	  */
	 private static int NO_OF_RETRYS = 5 ; 
	/*
	'* Function:		ISAddDoc_MT
	'* Output:       	
	'* Return Value: 	None
	'* Parameters:	
	'***************************************************************************
	'* Description: 	Requests to Add a document to the Remote SMS
	'***************************************************************************
	*/
	
	    public static void ISAddDoc_MT(short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,
		    JPISRecoverDoc DocInfo,JPDBRecoverDocData DocDBInfo,String FileName,int DocOffset,String HomeAdd,
		    short HomePort, String Version,String cabinetName,short SMSType,JtsImgSrvr JtsIsrvr ,int DocIndex,String FileExt,String FileType )throws JPISException
		{
		    // Timestamps taken between the stages. They are only reported when
		    // CImageServer.ISPACKTIMELOG is set.
		    long time1 = 0;
            long time2 = 0;
            long time3 = 0;
            long time4 = 0;
            long time5 = 0;
            long time6 = 0;
            long time7 = 0;
            long time8 = 0;
            long endtime=0;            
            
            time1 = System.currentTimeMillis();
            if(CImageServer.DebugLog.isDebugEnabled())
            {
                CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After entering ISAddDoc_MT:\r\n\t<VolumeId>")
                    .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                    .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                    .append(FileName).append("</FileName>").toString());               

            }
            // Buffer for one full chunk. It is reused for every full chunk and replaced by a
            // smaller array only for the final partial chunk.
            byte[]inData =new byte[634880]; 
			// Stays null until a connection is made. The outer catch blocks use this to decide
			// whether a disconnect is needed.
			CSMSRqstr hRemoteSMS = null;
			String message =null;
            JPDBString ImgFileName = new JPDBString();
		    try {
			    
			    // The image file name is built from volume, block, site and version. It is
			    // appended to the SMS directory path below.
			    if (!CPISGeneral.BuildImageFileName(VolumeId,
			            		        VolBlockId,
			            		        HomeSite,
			            		        (short)0,
			            		        (short)0,
			            				Version,
			            		        ImgFileName))
			    {
			        CPISGeneral.ErrorLog_MT(3, 
			        			-6001,
			        			"ISAddDoc_MT/BuildImageFileName",
			        			"Conversion failed while building Image File Name",
			        			false,
			        			null);
					message = "ISAddDoc_MT/BuildImageFileName"+ " : Conversion failed while building Image File Name ";       			
			        throw new JPISException (-6001, message);
			    }

			    JPDBString SMSLabel = new JPDBString();
			    JPDBString SMSFilePath = new JPDBString(); 
			    // Splits VolBlockPath into an SMS label and a directory path. Any non-zero status
			    // is reported as an invalid label length.
			    int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,
			    				SMSLabel,
			    				SMSFilePath);
			    				time2 = System.currentTimeMillis();				
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ProcessSMSPath:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }
			    if ( Stat != 0 )
			    {
			        CPISGeneral.ErrorLog_MT(3, 
			        			-6001,
			        			"ISAddDoc_MT/ProcessSMSPath",
			        			"Invalid SMS label length",
			        			false,
			        			null);				        			
					message = "ISAddDoc_MT/ProcessSMSPath"+ " : Invalid SMS label length";
			        throw new JPISException (-6001, message);
			    }

			    // Full target path is the directory from ProcessSMSPath followed by the image file
			    // name.
			    SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			    int lWriteOffset = DocOffset ;
			    // Expected document length, taken from the recovery info and not from the file. It
			    // is checked against the real file length before writing.
			    int lDocSize = DocInfo.m_nDocSize ;
			    // Fixed length of the recovery header. The byte array built from DocInfo and
			    // DocDBInfo must be exactly this long, and both layouts below reserve this many
			    // bytes for it.
			    int lRecoverSize = 965;
	            int lReadSize = lDocSize + lRecoverSize;
	            int lExpandSize = lWriteOffset + lDocSize + lRecoverSize;
	
			    // Create the byte array from the recovery data 
	            byte[] recData = null;
			    try{
			        
			        recData = CPISGeneral. ConvertRecoveryInfoToByteArray(
                						 				DocInfo,
                						 				DocDBInfo);
            						 				
                    // A header of any other length would overlap or leave a gap next to the
                    // document data. The add is refused instead.
                    if (Array.getLength(recData) != lRecoverSize)
                    {
                        CPISGeneral.ErrorLog_MT(3, 
                		        		-6001 ,
                		        		"ISAddDoc_MT/ConvertRecoveryInfoToByteArray",
                		        		"Recovery info data not build properly",
                		        		false,
                		        		null);                        
                        message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray"+ " : Recovery info data not build properly";
                		throw new JPISException (-6001, message);
                    }
                }catch(IOException ISExcep){
                    CPISGeneral.ErrorLog_MT(3,
                    		-6012,
            		        "ISAddDoc_MT/ConvertRecoveryInfoToByteArray",		
            		        new StringBuilder().append("Exception occured while building recovery info ").append(ISExcep.getMessage()).toString(),
            		       false,
            		        null,
            		       ISExcep);    
                    message = new StringBuilder().append("ISAddDoc_MT/ConvertRecoveryInfoToByteArray").append(" : Exception occured while building recovery info ")
					                    .append(ISExcep.getMessage()).toString();
                     throw new JPISException (-6012, message);               
            		        
            	}
			    catch(NullPointerException e){
                    CPISGeneral.ErrorLog_MT(3,
                            		-6020,
                    		        "ISAddDoc_MT/ConvertRecoveryInfoToByteArray",		
                    		        "Null values while parsing recovery info",
                    		       false,
                    		        null,
                    		       e);              
                    message = new StringBuilder().append("ISAddDoc_MT/ConvertRecoveryInfoToByteArray").append(" : Null values while parsing recovery info")
                    .toString();
                    throw new JPISException (-6020, message);             
                   			    }
		           
		             time3 = System.currentTimeMillis();
                     if(CImageServer.DebugLog.isDebugEnabled())
                     {
                         CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:\r\n\t<VolumeId>")
                             .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                             .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                             .append(FileName).append("</FileName>").toString());
                     }
                      // SMS types 0 and 1 are written directly over a remote SMS connection. Every
                      // other type goes through CPISClient in the else branch.
                      if(SMSType<=1)
                      {            
			    
			    // Get a handle to the remote SMS
			    hRemoteSMS = new CSMSRqstr();
			    // The connection is opened before the source file. Every failure path from here on
			    // must disconnect.
			    ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort,false,null);

			    time4 = System.currentTimeMillis();			    
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ISConnectToRemoteSMS_MT:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }
		
			    File hFile = new File(FileName);
			    FileInputStream freadStream;
			    int SMSStat;
		
		
                try{
	            		freadStream=new FileInputStream(hFile) ;
	        	}
	        	catch (FileNotFoundException ISExcep){
	        	    // The connection is already open, so it is closed before reporting the missing
	        	    // file.
	        	    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	                CPISGeneral.ErrorLog_MT(4,
				        		-7000,
				        		"ISAddDoc_MT",
				        		new StringBuilder().append("File not found").append(FileName).append(" ")
			                                    .append(ISExcep.getMessage()).toString(),
				        		false,
				        		null,
				        		ISExcep);
				                         message = new StringBuilder().append("ISAddDoc_MT").append(" : File ")
                    				    .append(FileName).append(" not found").toString();
                  throw new JPISException (-7000, message); 
	        	} 
			    
	        	
	        	// The file on disk must still match the size recorded in the recovery info.
	        	// Otherwise the chunk counts below would not match what was reserved for the
	        	// document.
	        	if(lDocSize != hFile.length()){
		            CPISGeneral.ErrorLog_MT(4,
					        		-7000,
					        		"ISAddDoc_MT",
					        		new StringBuilder().append("Size of File to be added has been changed during operation")
				                                .append(FileName).toString(),
					        	false,
					        	null);
				       								        		
				   if (freadStream != null){
				            try{      freadStream.close();
				                   }
				            catch(IOException e)
				            { CImageServer.JerrLog.debug("", e);}
				    }        	
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                    message = new StringBuilder().append("ISAddDoc_MT").append(" : Size of File to be added has been changed during operation ")
                    .append(FileName).toString();
				    throw new JPISException (-7000, message);	
	        	}
	        	
	        	CSMSFileStruct SMSFile; //any object of CSMSFileStruct can be used for all WriteFile call in this function

			            // Set the file Header  to have document copied in one Head File 
                    if(!("V".equals(FileType)||"U".equals(FileType)))
                    {
			                SMSFile = new CSMSFileStruct();
	    		            SMSFile.SetFileAttributes(SMSFilePath.value,
	    		            		            SMSLabel.value,
	    		            		            196610);
	    		            // Leaves room for the recovery header, which is written last at
	    		            // DocOffset.
	    		            lWriteOffset += lRecoverSize;
			    }	
        				else {
                            // Types V and U get a file of their own per document, named
                            // path_DocIndex.ext. The data then starts at offset 0 and the header
                            // goes to a separate file written later.
                            String strFileName = new StringBuilder().append(SMSFilePath.value).append("_")
                            .append(DocIndex).append(".").append(FileExt).toString();
            			            
            			     SMSFile = new CSMSFileStruct();
                            SMSFile.SetFileAttributes(strFileName, 
                            		            SMSLabel.value, 
                            		            65536);
                            lWriteOffset = 0;	        		            
	        		}
			    time5 = System.currentTimeMillis();
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After setting SMSFileAttributes:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }            

			    // Write the file in full-buffer chunks
			    while (lDocSize >= 634880)
			    {
			        // Read data into the buffer
			        try
			        {
			            int lStat = readDataFromFile(freadStream,
			                    		        inData);
			        		        		        
	                    // A short read means the file changed or ended early. Writing a partly
	                    // filled buffer would store stale bytes, so the add stops.
	                    if (lStat != 634880)
	                    {
	                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	                        CPISGeneral.ErrorLog_MT(4,
		                    					-7000,
		                    					"ISAddDoc_MT",
		                    					new StringBuilder().append("Unable to read data from the File").append(FileName).toString(),
		                						false,
		                						null);	                                            
		                    freadStream.close();
		                    message = new StringBuilder().append("ISAddDoc_MT").append(" : Unable to read data from the File")
                            .append(FileName).toString();
		                    throw new JPISException (-7000, message);
	                    }     
	                    
	                    // The same CSMSFileStruct is reused for every chunk. Only the offset and
	                    // size change between writes.
	                    SMSFile.m_nOffset = lWriteOffset;
	                    SMSFile.m_nSize = 634880;                
	                    
                        if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Before WriteFile:\r\n\t<VolumeId>")
                                .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                .append(FileName).append("</FileName>").toString());
                        }			            
	                    int count = 0 ;
	                    // A failed write is retried on a fresh connection. The same chunk is
	                    // resent to the same offset, so a retry does not shift the later data.
	                    while(count < NO_OF_RETRYS)
	                    {
            				SMSStat = hRemoteSMS.WriteFile(SMSFile, 
	        						            inData);        									
			        	if (SMSStat != 0 ){
			        	    

			        	    // Only the last allowed attempt falls through to the error branch.
			        	    // Earlier attempts reconnect and loop.
			        	    if( count < (NO_OF_RETRYS-1))
                            {			        	    
        			        	    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        			        	    // A new requester object is created on each reconnect. The
        			        	    // handle used after the loop is always the latest one.
        			        	    hRemoteSMS = new CSMSRqstr();
        			        	    ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort,false,null);
        			        	    if(CImageServer.DebugLog.isDebugEnabled())
        			        	    {
        			        	        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile failed, re-trying:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString()
                                            );
            			            }
        			        	    count++;	            		
        			        	 }
        			        	else
        			        	{
        			        	    if(CImageServer.DebugLog.isDebugEnabled())
        			        	    {
        			        	        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile failed:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString()
                                            );
            			            }                   
            			        
        			        	    // The server's error text is read before the disconnect below,
        			        	    // while the handle still holds it.
        			        	    String mess = new String(hRemoteSMS.m_errStr);
        			        	    mess = mess + " " +  SMSFile.m_sFileName;
		                    
                                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
            		                CPISGeneral.ErrorLog_MT(1,
		                                			SMSStat,
		                                			"ISAddDoc_MT/WriteFile",
 						                			mess,
						                			false,
						                			null);	    		                			                    
                                    freadStream.close();
                                    message = new StringBuilder().append("ISAddDoc_MT/WriteFile").append(" : ")
                    						.append(mess).toString();
	                                throw new JPISException (SMSStat, message);
        			        	}
        			        }
        			        else
        			        {
        			            if(CImageServer.DebugLog.isDebugEnabled())
                                {
                                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After WriteFile:\r\n\t<VolumeId>")
                                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                        .append(FileName).append("</FileName>").toString());
                                }
					            break;
        			        }
		
	                    }
                        // The offset advances only after a successful write. A failure on the
                        // final attempt throws before reaching here.
                        lWriteOffset += 634880;
		
			            // After the loop this holds only the leftover length, which is below one
			            // chunk and may be zero.
			            lDocSize = lDocSize - 634880;
			        }catch(IOException ISExcep){
			            if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Exception in WriteFile:\r\n\t<VolumeId>")
                                .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                .append(FileName).append("</FileName>").toString());
                        }
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				        CPISGeneral.ErrorLog_MT(4,
					        		-6012,
					        		"ISAddDoc_MT",
					        		new StringBuilder().append("Exception occured while reading from the file")
				                                        .append(FileName).append(" ").append(ISExcep.getMessage()).toString(),
					        		false,
					        		null,
					        		ISExcep);
					 if (freadStream != null)
					 {
                            try{     freadStream.close(); }
                            catch(IOException e)
                            { CImageServer.JerrLog.debug("", e);}
				 }
                        message = new StringBuilder().append("ISAddDoc_MT").append(" : Exception occured while reading from the file")
                    .append(FileName).append(" ").append(ISExcep.getMessage()).toString();
				        throw new JPISException (-6012, message);
			        }
			    }
			   		    
		
			    time6 = System.currentTimeMillis();
			    // The tail is written only when something is left. A document that is an exact
			    // multiple of the chunk size skips this block.
			    if ((lDocSize > 0)&&(lDocSize<634880))
			    {
			        // The buffer is sized exactly to the tail, so the array length matches
			        // m_nSize.
			        inData =new byte[lDocSize]; 
			        try
			        {
			            int lStat = readDataFromFile(freadStream,
			                    		        inData);
			        		        		        
	                    if (lStat != lDocSize)
	                    {		            
	                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
	                        CPISGeneral.ErrorLog_MT(4,
		                    					-7000,
		                    					"ISAddDoc_MT",
		                    					new StringBuilder().append("Unable to read data from the File").append(FileName).toString(),
		                    					false,
		                    					null);
	                        freadStream.close();
				            message = new StringBuilder().append("ISAddDoc_MT").append(" : Unable to read data from the File ")
			                .append(FileName).toString();                    			                    
				            throw new JPISException (-7000, message);
	                    }     
	                    
	                    // Continues right after the last full chunk.
	                    SMSFile.m_nOffset = lWriteOffset;
	                    SMSFile.m_nSize = lDocSize;                
	                    
                        if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Before WriteFile last chunck:\r\n\t<VolumeId>")
			                		.append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
			                		.append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
			                		.append(FileName).append("</FileName>").toString());
                        }			            
	                    int count = 0 ;
	                    // Same retry rule as for full chunks: reconnect and resend the tail to the
	                    // same offset.
	                    while(count < NO_OF_RETRYS)
	                    {        									
        	                SMSStat = hRemoteSMS.WriteFile(SMSFile, 
						            inData);
        				    if (SMSStat != 0 ){
        				        if( count < (NO_OF_RETRYS-1))
        				        {
        				            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        	                        hRemoteSMS = new CSMSRqstr();
        	                        ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort,false,null);
        	                        if(CImageServer.DebugLog.isDebugEnabled())
        		                    {
        		                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile last chunck failed, re-trying:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString());
                                    }
                                    count++;	
                                } 
        				        else
        				        {
        				            if(CImageServer.DebugLog.isDebugEnabled())
        				            {
        				                CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile last chunck failed:\r\n\t<VolumeId>")
                                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                                            .toString());
                                    }	 
        				        
           						    String mess = new String(hRemoteSMS.m_errStr);
        				            mess = mess + " " +  SMSFile.m_sFileName;        				            
				                    
                                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
        				            CPISGeneral.ErrorLog_MT(1,
                                        		SMSStat,
                                        		"ISAddDoc_MT/WriteFile",
 				                        		mess,
						                	false,
						                	null);	    		                			                    
                                    freadStream.close();
                                    message = new StringBuilder().append("ISAddDoc_MT/WriteFile").append(" : ")
                            .append(mess).toString();
                                    throw new JPISException (SMSStat, message);
        				        }
                            }
                            else
                            { 
                                if(CImageServer.DebugLog.isDebugEnabled())
                                {
                                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After WriteFile last chunck:\r\n\t<VolumeId>")
                                    		.append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                                    		.append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                                    		.append(FileName).append("</FileName>").toString());
                                }
					            break;
                            }   
	                    }
                    }catch(IOException ISExcep){
                        if(CImageServer.DebugLog.isDebugEnabled())
                        {
                            CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = Exception in WriteFile last chunck:\r\n\t<VolumeId>")
                            		.append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            		.append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            		.append(FileName).append("</FileName>").toString());
                        }
                        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
				        CPISGeneral.ErrorLog_MT(4,
					        		-6012,
					        		"ISAddDoc_MT",
					        		new StringBuilder().append("Exception occured while reading from the file")
				                                .append(FileName).append(" ").append(ISExcep.getMessage()).toString(),
					        		false,
					        		null,
					        		ISExcep);
						
					    if (freadStream != null)
					    {
                            try{     freadStream.close(); }
                            catch(IOException e)
                            { CImageServer.JerrLog.debug("", e);}
    					}
                        message = new StringBuilder().append("ISAddDoc_MT").append(" : Exception occured while reading from the file ")
                    .append(FileName).append(" ").append(ISExcep.getMessage()).toString();
                        throw new JPISException (-6012, message);
                    }
			    }
		
			    time7 = System.currentTimeMillis();			    		    

			    // The header is written after all document data. For V and U it goes to
			    // path_DocIndex, without the extension, at offset 0.
			    if ("V".equals(FileType)||"U".equals(FileType))
			    {
				    String strFileName = new StringBuilder().append(SMSFilePath.value).append("_").append(DocIndex).toString();

				    SMSFile.m_nOffset = 0;
				    SMSFile.m_nSize = lRecoverSize;
				    SMSFile.m_sFileName = strFileName;
			    }
			    else
			    {
				    // For the shared block file the header fills the 965 bytes reserved at
				    // DocOffset, just before the data.
				    SMSFile.m_nOffset = DocOffset;
				    SMSFile.m_nSize = lRecoverSize; 
			    }

			    // The header write has no retry loop. One failure ends the add after the data has
			    // already been written.
			    SMSStat = hRemoteSMS.WriteFile(SMSFile, 
					    	        recData);			

			    // Save the required info and then disconnect
			    time8 = System.currentTimeMillis();
			    if (SMSStat != 0 )
			    {
				    //Save SMS specific error info
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = WriteFile header failed:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName> <SMSStat>").append(SMSStat).append("</SMSStat>")
                            .toString());
                        }
        			// The server error text and target name are captured before the handle is
        			// disconnected.
        			String mess = new String(hRemoteSMS.m_errStr);
        				        mess = mess + " " +  SMSFile.m_sFileName;
                               
				        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
			            CPISGeneral.ErrorLog_MT(1,
                                			SMSStat,
                                			"ISAddDoc_MT/WriteFile",
				                			mess,
						                false,
						                null);	    		                			                    
					
				        if (freadStream != null)
				        {
                            try{     freadStream.close(); }
                            catch(IOException e)
                            { CImageServer.JerrLog.debug("", e);}
					    }
                        message = new StringBuilder().append("ISAddDoc_MT/WriteFile").append(" : ")
                            .append(mess).toString();
		                throw new JPISException (SMSStat, message);
			    }
			    else
			    {
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After WriteFile header:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName>").toString());
                        }
			    }
		
			    // Normal completion: disconnect first, then close the source file.
			    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                if(CImageServer.DebugLog.isDebugEnabled())
                {
                    CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:\r\n\t<VolumeId>")
                        .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                        .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                        .append(FileName).append("</FileName>").toString());
                }
			    // A failure to close the source file is still reported as a failed add, even
			    // though every write succeeded.
			    try        {freadStream.close();}
			    catch(IOException ISExcep){
                        CPISGeneral.ErrorLog_MT(4,
 				        		-6012,
				        		"ISAddDoc_MT",
				        		new StringBuilder().append("Exception while closing the file ")
			                            .append(FileName).append(" ").append(ISExcep.getMessage()).toString(),
                        		false,
				        		null,
                           		ISExcep);
				                            
				                            message = new StringBuilder()
			                            .append("ISAddDoc_MT").append(" : Exception while closing the file ")
			                            .append(FileName).append(" ").append(ISExcep.getMessage()).toString();                                
			        throw new JPISException (-6012, message);
			    }
			    endtime = System.currentTimeMillis();
			    // Logs the eight stage durations, tab separated, followed by the total, for this
			    // file.
			    if(CImageServer.ISPACKTIMELOG)
				{
				String TimeMessage = new StringBuilder().append("Time taken by file: ").append(FileName).append(" in ISAddDoc_MT").append("\t\t")
            						         .append(time2-time1).append("\t")
            						         .append(time3-time2).append("\t")
            						         .append(time4-time3).append("\t")
            						         .append(time5-time4).append("\t")
            						         .append(time6-time5).append("\t")
            						         .append(time7-time6).append("\t")
            						         .append(time8-time7).append("\t")
            						         .append(endtime-time8).append("\tTotal Time :: ")
            						         .append(endtime-time1).toString();            						        
                CPISGeneral.ErrorLog_MT(0, 
            			0, 
            			"AddDocument_MT", 
            			TimeMessage,
            			false,
            			null);
			    }
	                if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT =Before returning from ISAddDoc_MT:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName>").toString());
                    }
					     
		    }
		    else // Other SMS types are handled through a CPISClient
		    {
		    
                // Destination names are cabinet_path_offset. The header name uses DocOffset and
                // the image name uses DocOffset+965, matching the shared-file layout. lWriteOffset
                // has not been changed on this branch.
                String strDestDocHeaderFileName = new StringBuilder().append(cabinetName).append("_")
                		.append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
        		            		        
                String strDestDocImageFileName = new StringBuilder().append(cabinetName).append("_")
				        .append(SMSFilePath.value).append("_").append(lWriteOffset+lRecoverSize).toString();

				
                // The client is chosen by SMSType. The full document size is passed, since the
                // chunk loop never ran on this branch.
                CPISClient client = CPISClient.get(SMSType);
                client.addDocument(FileName, HomeSite, recData, strDestDocImageFileName, strDestDocHeaderFileName
                		,SMSLabel.value, cabinetName,JtsIsrvr,VolumeId, VolBlockId, lDocSize, DocIndex);

                // Copy the imported files to the cache directory
                if(CImageServer.cacheAddDocs) {
                    // The cache copy uses the same name as the image stored by the client.
                    File destFile = new File(CImageServer.CacheDir,strDestDocImageFileName);
                    FileUtils.copyFile(new File(FileName),destFile);
                    if(CImageServer.DebugLog.isDebugEnabled())
                    {
                        CImageServer.DebugLog.debug(new StringBuilder().append("ISAddDoc_MT = After copying to cache dir:\r\n\t<VolumeId>")
                            .append(VolumeId).append("</VolumeId> <VolBlockId>").append(VolBlockId)
                            .append("</VolBlockId> <HomeSite>").append(HomeSite).append("</HomeSite> <FileName>")
                            .append(FileName).append("</FileName>").toString());
                    }                    
                }
				// This branch never opens the remote connection or the file stream, so it returns
				// without any disconnect.
				return;

		
		    }		    
		    
		}// End of try
		
            catch(Exception e)
            {
                int JtsCode = -1000 ;
                CPISGeneral.ErrorLog_MT(-1000,
                		JtsCode,
                		"ISAddDoc_MT/Exception",
                		e.getMessage(),
                		false,
                		null,
                		e);   
			    message = new StringBuilder().append("ISAddDoc_MT/Exception").append(" : ")
			    .append(e.getMessage()).toString();                                
                // The handle is still null if the failure came before connecting or on the
                // CPISClient branch.
                if(hRemoteSMS != null)
                {
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                }                  
                throw new JPISException(JtsCode,message);
            }
            catch(Error er)
            {
    		    int JtsCode = -1000 ;
                CPISGeneral.ErrorLog_MT(-1000,
                		JtsCode,
                		"ISAddDoc_MT/Error",
                		er.getMessage(),
                		false,
                		null,
                		er);   
			    message = new StringBuilder().append("ISAddDoc_MT/Error").append(" : ")
			    .append(er.getMessage()).toString();                                   			    
                if(hRemoteSMS != null)
                {
                    ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);
                }                  
                throw new JPISException(JtsCode,message);
    		    
            }          
    	
		}// End of ISAddDoc_MT

}
