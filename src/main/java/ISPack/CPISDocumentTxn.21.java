package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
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
import java.io.File;
import java.util.Properties;

/**
 * @clsCPISDocumentTxn.java
 * @brief
 *      This module implements the functions to insert, delete and update
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
	// Timing markers
	public static long time1;
	public static long time2;
	public static long time3;
	public static long time4;

	// Constant values
	private static int  NO_OF_RETRYS = 5;

	/**
	 * Purpose: This function obtains a file name given the location information
	 * and the user name for ACLs.
	 *                     
	 * @param JtsCon The JTS connection object
	 * @param JtsAddress
	 * @param PortId
	 * @param cabinetName
	 * @param SiteId
	 * @param VolumeId
	 * @param DocIndex
	 * @param UserIndex The user name that is to be validated against the ACL list on that system
	 * @param oSiteName
	 * @param FileName
	 * @param Label
	 * @throws JPISException if any error occurs in processing
	 */
	public static void GetFileName_MT(JtsConnection JtsCon, String JtsAddress, short PortId,         	
		String cabinetName, short SiteId,
		short VolumeId,  int DocIndex,
		String UserIndex,
		JPDBString oSiteName,
		JPDBString FileName, JPDBString Label) throws JPISException
	{
		// The static timing markers are shared by all callers and overwritten on every call. Under
		// concurrent calls they hold a mix of values from different requests.
		CPISDocumentTxn.time1 =  System.currentTimeMillis();
		if (CImageServer.DebugLog.isDebugEnabled())
        CImageServer.DebugLog.debug("GetFileName_MT = After entering GetFileName_MT:\r\n" +
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
    	                SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");

        JtsImgSrvr      JtsIsrvr=null;
		JPISIsIndex     IsIndex         = new JPISIsIndex();
		boolean         JtsCloseConFlag = false;
		String message = null;
		String ISEncoding= CImageServer.ISEncoding;

        String          SecretWordAlgorithm = null;
        String          EncrKey = null;
		String  EFileName = null;
        try
        {
             // Validate the input parameters
             if (JtsCon==null && JtsAddress==null)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
                 message="GetFileName_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                 throw new JPISException(-6001, message);
             } 

             // PortId is a short, so the upper test can never be true. In practice only negative
             // ports are rejected here.
             if(PortId<0 || PortId>65535)
             {
               	 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid PortId specified.",false, null);
					message = "GetFileName_MT : Invalid PortId  : "+PortId+"specified .";
					throw new JPISException(-6001, message);
             }

             if (cabinetName==null)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid cabinet name specified.",false, null);
					message = "GetFileName_MT : Invalid cabinet name  : "+cabinetName+"specified .";
					throw new JPISException(-6001, message);
             }

             if (VolumeId<=0)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid VolumeId specified.",false, null);
					message = "GetFileName_MT : Invalid VolumeId  : "+VolumeId+"specified .";
					throw new JPISException(-6001, message);
             }

             if (SiteId<=0)
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid SiteId specified.",false, null);
					message = "GetFileName_MT : Invalid SiteId  : "+SiteId+"specified .";
					throw new JPISException(-6001, message);
             } 

             // A null user is sent to the server as an empty string rather than rejected.
             if (UserIndex==null)
             {
                 UserIndex = new String("");
             }
          
             // DocIndex 0 is accepted, whereas VolumeId and SiteId must be strictly positive.
             if (DocIndex<0) 
             {
                 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT", "Invalid DocIndex specified.",false, null);
					message = "GetFileName_MT : Invalid DocIndex  : "+DocIndex+"specified .";
					throw new JPISException(-6001, message);
             }

 			CPISDocumentTxn.time2 = System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
             	CImageServer.DebugLog.debug("GetFileName_MT = Before making JTSConnection:\r\n"+
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
				    		SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");
             // The connection source is chosen in a fixed order. Per-cabinet properties are used
             // first when ISReadIni is set and the cabinet has an entry. The global JNDI settings
             // come next, and a direct address and port last. A cabinet entry therefore overrides
             // IsJNDI.
             if(CImageServer.ISReadIni&&(CImageServer.CabAppServer.get(cabinetName)!= null ) ) 
             {
				try
				{                        
					   Properties env = new Properties();	
					   env = (Properties)CImageServer.CabAppServer.get(cabinetName);
					   String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL") );
					   String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY") );
					   String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN") );
					   String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX") );
					   String partition = encodeForLDAP(env.getProperty("PARTITION_NAME") );
					   if(CImageServer.DebugLog.isDebugEnabled())
							   CImageServer.DebugLog.debug("GetFileName_MT = Registered JTS Conection :\r\n"+
													"\t<PROVIDER_URL>" + pURL + "</PROVIDER_URL> <INITIAL_CONTEXT_FACTORY>" +
													inContext + "</INITIAL_CONTEXT_FACTORY> <LOOKUP_BEAN>" +
													lookupBean+"</LOOKUP_BEAN> ");
					    JtsIsrvr  = new JtsImgSrvr(ISEncoding); 
					    JtsIsrvr.NGOConnectToServer(pURL,inContext,lookupBean,urlPackage,partition); 
					    // The flag is set only after the connect call returns, so a failed connect
					    // never triggers a close on a half-built server object.
					    JtsCloseConFlag = true;   
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("GetFileName_MT = JTSConnection failed:\r\n"+
				                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							            SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
        					            JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",JtsExcep.errorMsg,false, null,JtsExcep);
					message = "GetFileName_MT : "+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
            }
            else if ( CImageServer.IsJNDI )
            {
				try
				{                        
					   JtsIsrvr  = new JtsImgSrvr(ISEncoding); 
					   JtsIsrvr.NGOConnectToServer  ( CImageServer.ISProviderURL
														, CImageServer.ISJndiContextFactory
														, CImageServer.ISLookupBean
														,  CImageServer.ISUrlPackagePrefix
														,  CImageServer.ISPartitionName );
					   JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("GetFileName_MT = JTSConnection failed:\r\n"+
				                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							            SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
        					            JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",JtsExcep.errorMsg,false, null,JtsExcep);
					message = "GetFileName_MT : "+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				} 
            }                                                                                                               
			else
			{
				if(JtsCon==null)
				{
					try
					{                        
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}
                	catch(JtsException JtsExcep)
					{
					    JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.DebugLog.isDebugEnabled())
						    CImageServer.DebugLog.debug("GetFileName_MT = JTSConnection failed:\r\n"+
				                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							            SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
        					            JtsCode+"</JtsCode>");
						CPISGeneral.ErrorLog_MT(5,JtsCode,"GetFileName_MT",JtsExcep.errorMsg,false, null,JtsExcep);
						message = "GetFileName_MT : "+ JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr	=   new JtsImgSrvr(JtsCon, ISEncoding );
            }
			if(CImageServer.DebugLog.isDebugEnabled())
             	CImageServer.DebugLog.debug("GetFileName_MT = After JTSConnection and before NGOISGetDocument:\r\n"+
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
				    		SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");

			JPDBInteger     oDocOnRemoteSite = new JPDBInteger();
			JPDBInteger     oVolBlockId      = new JPDBInteger();
			JPDBString      oVolBlockPath    = new JPDBString();
			JPDBInteger     oDocOffset       = new JPDBInteger();
			JPDBInteger     oDocSize         = new JPDBInteger();
			JPDBInteger		oSQLStat		 = new JPDBInteger();
			JPDBShort  		oRemoteSiteId 	 = new JPDBShort();
			JPDBShort  	 	oRemotePortId 	 = new JPDBShort();
			JPDBString 	 	oRemoteSiteAdd 	 = new JPDBString();
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			
			JPDBString   	Version 		= new JPDBString();
			JPDBShort       DocHeader       = new JPDBShort();
			JPDBShort     	VolBlockHeader 	= new JPDBShort();
			JPDBShort	    DiskId 			= new JPDBShort();
			JPDBShort		OldVolumeId		= new JPDBShort();
			JPDBShort 		oSMSType 		= new JPDBShort(); 
			JPDBChar		oIsEncrypt		= new JPDBChar();
			JPDBInteger     oActualDocSize  = new JPDBInteger();
			JPDBString		oFileExt		= new JPDBString();
			JPDBString		oFileType		= new JPDBString();

			// time3 and time4 bracket only the NGOISGetDocument call, so their difference is the
			// server round trip.
			CPISDocumentTxn.time3 =  System.currentTimeMillis();
			try
			{
             JtsIsrvr.NGOISGetDocument(cabinetName,VolumeId,SiteId, DocIndex, UserIndex, 
						     			oDocOnRemoteSite, 
						     			oVolBlockId, oVolBlockPath, 
						     			oDocOffset, oDocSize, 
						     			oSiteName,oRemoteSiteId,oRemoteSiteAdd,oRemotePortId,Version,DocHeader,VolBlockHeader,DiskId, OldVolumeId,oSQLStat,
										   oSMSType, oIsEncrypt,oActualDocSize, oFileExt, oFileType);
    
            	// A nonzero SQL status from the server counts as failure even though no exception
            	// was raised. The status value becomes the error code of the thrown exception.
            	if (oSQLStat.value !=0)
             	{
		             CPISGeneral.ErrorLog_MT(2,oSQLStat.value, "GetFileName_MT",oSQLStat.errorMsg,false, null);
					if(CImageServer.DebugLog.isDebugEnabled())
		                CImageServer.DebugLog.debug("GetFileName_MT = NGOISGetDocument failed:\r\n"+
			                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
        	                        SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <SQLStat>" +
            	                    oSQLStat.value+"</SQLStat>");
    	                 
					// Only a connection opened by this method is closed before throwing. A
					// connection supplied by the caller is left open.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message ="GetFileName_MT : "+  oSQLStat.errorMsg;	
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
					int JtsCode = Excep.getErrorCode();
		            CPISGeneral.ErrorLog_MT(5, JtsCode,"GetFileName_MT", Excep.errorMsg,false, null,Excep);
		            if(CImageServer.DebugLog.isDebugEnabled())
		                CImageServer.DebugLog.debug("GetFileName_MT = NGOISGetDocument failed:\r\n"+
							"\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
							SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex> <JtsCode>" +
							JtsCode + "</JtsCode>");
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					message ="GetFileName_MT : " +Excep.errorMsg;	
					throw new JPISException(JtsCode, message);
			}

			CPISDocumentTxn.time4 =  System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
             	CImageServer.DebugLog.debug("GetFileName_MT = After NGOISGetDocument:\r\n"+
	                        "\t<VolumeId>" + VolumeId + "</VolumeId> <SiteId>" +
				    		SiteId + "</SiteId> <DocIndex>" + DocIndex + "</DocIndex>");
            char IsEncrypt= oIsEncrypt.value;
			// Get the target file name that the image gets stored as
			long			time1=0;
			long			time2=0;
			long			time3=0;
				 time1 = System.currentTimeMillis();
			// The image file name is derived from the volume, block, remote site and version
			// returned by the server.
			JPDBString 	ImgFileName = new JPDBString();
			// FileName and Label are filled only when the SMS type is 1. For any other type the
			// method returns without error and leaves both outputs as the caller supplied them.
			if(oSMSType.value == 1)
			{
			 // Identify the Name of the image file and the path needed to get the file
			 if (CPISGeneral.BuildImageFileName(VolumeId, oVolBlockId.value, oRemoteSiteId.value, (short) 0, (short)0,Version.value, ImgFileName)==false)
			 {
		         CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT/BuildImageFileName", "Conversion failed while building Image File Name",false, null);
				 message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
				 throw new JPISException(-6001, message);
			 }
			 
			 //
			 // Pass the oVolBlockPath and get the label and Actual FilePath
			 //   
			JPDBString SMSLabel 	= new JPDBString();
			JPDBString SMSFilePath	= new JPDBString(); 
			// A nonzero Stat means the block path could not be split into a label and a file path.
			// It is reported as an invalid label length.
			int Stat = CPISGeneral.ProcessSMSPath(oVolBlockPath.value,SMSLabel,SMSFilePath);
			// returned Label
			Label.value = SMSLabel.value;
				time2 = System.currentTimeMillis(); 
			 if(CImageServer.DebugLog.isDebugEnabled())
                CImageServer.DebugLog.debug("GetFileName_MT = After ProcessSMSPath:\r\n"+
                     "\t<VolumeId>" + VolumeId + "</VolumeId> <VolBlockId>" +
                     oVolBlockId.value + "</VolBlockId> <HomeSite>" + SiteId + "</HomeSite>");


			 if(Stat !=0)
			 {
				 CPISGeneral.ErrorLog_MT(3,-6001, "GetFileName_MT/ProcessSMSPath", "Invalid SMS label length",false, null);
				 message = "GetFileName_MT/ProcessSMSPath : Invalid SMS label length";
				 throw new JPISException(-6001, message);
			 } 
			// Finally, Concatenate the FileName
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);


			// File types "V" and "U" carry the document index and extension in the name
			if("V".equals(oFileType.value)||("U".equals(oFileType.value)))
			{
				// For example, if the path is "P" and the image name is "N", DocIndex 42 and
				// extension "pdf" give "PN_42.pdf". Other file types get "PN" only.
				String strFileName=(new StringBuilder(SMSFilePath.value)
											  .append("_")
											  .append(DocIndex)
											  .append(".")
											  .append(oFileExt.value)).toString();
				FileName.value = strFileName;
			}
			else
				FileName.value = SMSFilePath.value;

			}
		
        }
		catch(Exception e)
		{
             // Any other exception or error, including one from the file name steps, is reported
             // with the fixed code -1000. The original message is kept in the text.
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode,"GetFileName_MT/Exception", e.getMessage(), false, null,e);
             message = "GetFileName_MT/Exception : " + e.getMessage();
             if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
             throw new JPISException(JtsCode, message);
		}
        catch(Error er)
		{
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode,"GetFileName_MT/Error", er.getMessage(), false, null,er);
             message = "GetFileName_MT/Error : " + er.getMessage();
             if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
             throw new JPISException(JtsCode, message);
		}
		finally
		{
			// The temporary file is removed whether the method succeeds or throws.
			if(EFileName!=null)
			{				
				File hFile = new File(EFileName);
				// Remove the temporary file if it is present
				if (hFile.exists())
					hFile.delete();
			}
		}
	}
/**
 * Purpose: This function adds a document to an IS, retrying while the
 * transaction server reports error -10156.
 *
 * @param JtsCon The JTS connection object.
 *                     
 * @param JtsAddress
 * @param PortId
 * @param cabinetName
 * @param VolumeId
 * @param buffer The buffer that has to be added to the system
 * @param oDocDBData
 * @param UserIndex the user name to be validated in the ACL list
 * @param NewIsIndex an object whose members shall be set to the index to IS where the document was successfully added
 * @throws JPISException if any error occurs in processing
 */
	public static void  AddDocumentFromBuffer(
		JtsConnection JtsCon,
		String JtsAddress, short PortId, String  cabinetName,			// Destination Volume
        short VolumeId,
		byte[]   buffer,
		JPDBRecoverDocData oDocDBData,
		String UserIndex,                             
		JPISIsIndex	NewIsIndex
		) 	throws JPISException				// New index
	{
		int count = 0;    
		// The same buffer, oDocDBData and NewIsIndex are passed on every attempt, so a retried
		// call sees whatever the failed attempt left in them.
		while ( count < NO_OF_RETRYS )
		{   
			try
			{
                AddDocumentFromBuffer1
				(
    				JtsCon, JtsAddress,
					PortId,cabinetName,
    				VolumeId, 
					buffer,  
                	oDocDBData, 
					UserIndex,
					NewIsIndex
				);
			}
            catch(JPISException Excep)
            {
				// Only error -10156 is retried, and only while another attempt remains. With
				// NO_OF_RETRYS at 5 there are at most five calls, with no wait between them. The
				// fifth failure, or any other error code, is logged and rethrown unchanged.
				if (  Excep.m_nError == -10156 &&
                      count < NO_OF_RETRYS - 1       
                   )
				{
					if(CImageServer.DebugLog.isDebugEnabled())
			        	CImageServer.DebugLog.debug("AddDocumentFromBuffer = Error -10156 in AddDocument1_MT retrying...:\r\n"+
			                "\t<VolumeId>" + VolumeId + "</VolumeId> <NoOfAttemptsSoFar>" +
			                (count+1) + "</NoOfAttemptsSoFar>");
                    count++;                    						                            
                    continue;
                }
                else
                {
			        CPISGeneral.ErrorLog_MT(3,Excep.m_nError, "AddDocument_MT",Excep.m_strMsg,false, null,Excep);
					if(CImageServer.DebugLog.isDebugEnabled())
			              CImageServer.DebugLog.debug("AddDocumentFromBuffer = Exception in AddDocument1_MT:\r\n"+
			                             "\t<VolumeId>" + VolumeId + "</VolumeId> <ErrorCode>" +
			                              Excep.m_nError+"</ErrorCode>");

 					throw Excep;
				}                
            }               
            // A call that returns normally ends the loop. Every failure either continues the loop
            // or rethrows, so this break is the only normal exit.
            break;
	 	}
    }
} // class CPISDocumentTxn
