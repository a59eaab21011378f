package ISPack;
import ISPack.ISUtil.JPISCabinetName;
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
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Static helpers that fetch a document's bytes through the Transaction Server and the SMS,
 * decrypting encrypted documents, and report failures as JPISException.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode
{

	/**
	 * These timestamps are static and shared by every call. Each call overwrites them, and the
	 * timing log reads them back.
	 */
	public static long	time1,time2,time3,time4,time5,time6,endtime;

	/**
	 * GetDocInFile_MT - Gets the contents of DocIndex,SiteId and Volume Id in Buffer specified  by Parameter Buf 
	 * Flow of function is as follows :
	 * 1.  Checks the Parameters passed for valid values.
	 * 2.  Gets the document information by Connecting to Transaction Server
	 * 3.  Calls CPISIOInterface.ISGetRemoteDocInFile_MT for getting the contents from the local/Remote SMS.
	 * 4.  If Doc is Encrypt , then GET Encrypt Key,Encrypt Type using VolumeId.
	 * 5.  Decrypt the Doc with the Key In  Step 4.
	 * 6.  Write the Decrypt Doc in Buf.
	   @param JtsCon - JtsConnection Object through which Connection has been already made.
	   @param JtsAddress - Address of Transaction Server to which Connection has to be made.
	   @param PortId     - Port Number on which Transaction Server is listening
	   @param cabinetName - Cabinet on Which document has been added.
	   @param SiteId      - site Id
	   @param VolumeId    - Volume ID
	   @param DocIndex    - DocIndex on which Document has been Added.
	   @param UserIndex   - User Index which is requesting the Document
	   @param Buf         - Buffer, in which contents are returned.
	   @param oSiteName   - SiteName Where Document Located.
	  */	
	public static void GetDocInFile_MT(JtsConnection JtsCon , String JtsAddress, short PortId,String cabinetName,short SiteId , short VolumeId , int DocIndex , String UserIndex ,OutputStream Buf,JPDBString oSiteName) throws JPISException
	{ 
		time1=System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After entering GetDocInFile_MT:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");
			
		JtsImgSrvr JtsIsrvr=null;
		JPISIsIndex IsIndex = new JPISIsIndex();
		boolean JtsCloseConFlag=false;
		
		String message              = null;
		String ISEncoding				=	CImageServer.ISEncoding;
		String SecretWordAlgorithm  = null;
		String EncrKey              = null;
		String EFileName = null;
		String DFileName = null; 
		String EncrServiceClass = null;
		FileInputStream fin = null;
		
		//SQL Output Parameters
		JPDBInteger oDocOnRemoteSite	= 	null;
		JPDBInteger oVolBlockId			= 	null;
		JPDBString	oVolBlockPath		=	null;
		JPDBInteger	oDocOffset			=	null;
		JPDBInteger	oDocSize			=	null;
		JPDBInteger	oSQLStat			=	null;
		JPDBShort	oSMSType			=	null;
		JPDBShort	oRemoteSiteId		=   null;
		JPDBString	oRemoteSiteAdd		=   null;
		JPDBShort	oRemotePortId		=   null;
		JPDBString Version 			= null;
		JPDBShort DocHeader 			= null;
		JPDBShort VolBlockHeader 		= null;
		JPDBShort DiskId 				= null;
		JPDBShort OldVolumeId 		= null; 
	
		try
		{

			// At least one of an open connection or a server address is required. A JtsAddress
			// with a null JtsCon is used for a direct connection further down.
			if(JtsCon == null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}
			if(PortId <0 || PortId>65535)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid PortId specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid PortId : "+PortId+" specified.";
				throw new JPISException(-6001,message);
			}		
			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid cabinet name specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid cabinetName : "+cabinetName+" specified.";
				throw new JPISException(-6001,message);
			}
			// The cabinet name is stored before the remaining checks, so it is set even when a
			// later parameter check throws.
			JPISCabinetName.setCabinetName(cabinetName);
			// VolumeId and SiteId must be strictly positive, while DocIndex below may be 0.
			if(VolumeId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid VolumeId specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001,message);
			}
			if(SiteId<=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid SiteId specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001,message);
			}
			if(UserIndex==null)
			{
				// A null user index is passed on as an empty string to NGOISGetDocument and to a
				// custom decryptor.
				UserIndex = new String("");
			}
			if(DocIndex<0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid DocIndex specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid DocIndex : "+DocIndex+" specified.";
				throw new JPISException(-6001,message);
			}
		   	if(oSiteName==null)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"GetDocInFile_MT","Invalid Output Parameter For SiteName:NULL specified.",false, null);
				message = 	"GetDocInFile_MT : "
						+	"Invalid Output Parameter For SiteName: "+oSiteName+"specified .";
				throw new JPISException(-6001,message);
			}
			time2=System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = Before making JTSConnection:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			//This is for RegisterServer code.
			if(CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName)!=null){
				try{
					Properties env = new Properties();
					env = (Properties)CImageServer.CabAppServer.get(cabinetName);
					
					String pURL = encodeForLDAP(env.getProperty("PROVIDER_URL"));
					String inContext = encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String lookupBean = encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String urlPackage = encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String partition = encodeForLDAP(env.getProperty("PARTITION_NAME"));
					
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("GetDocInFile_MT = Registered JTS Conection :\r\n\t"
						+"<PROVIDER_URL>"+pURL+"</PROVIDER_URL>"
						+" <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY>"
						+" <LOOKUP_BEAN>"+lookupBean+"</LOOKUP_BEAN> ");
					}
					JtsIsrvr 	= new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(pURL, inContext, lookupBean, urlPackage, partition);
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = JTSConnection failed:\r\n\t"
					+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <JtsCode>"+JtsCode+"</JtsCode>");
		
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message =	"GetDocInFile_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(CImageServer.IsJNDI)
			{
				// JNDI connection
				try
				{
					JtsIsrvr 	= 	new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);			
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = JTSConnection failed:\r\n\t"
	    			+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <JtsCode>"+JtsCode+"</JtsCode>");
		
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message =	"GetDocInFile_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				} // catch ends
			}//IsJndi Ends
			else if(JtsCon == null)
			{
				try
				{
					JtsIsrvr 	= 	new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);	
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = JTSConnection failed:\r\n\t"
					+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <JtsCode>"+JtsCode+"</JtsCode>");
		
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message =	"GetDocInFile_MT : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} // else if ends
			else
			{
				// Wraps the caller's existing connection. JtsCloseConFlag stays false, so none of
				// the close calls below apply to it.
				JtsIsrvr 	= 	new JtsImgSrvr(JtsCon,ISEncoding);
			} //else ends
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After JTSConnection and before NGOISGetDocument:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			oDocOnRemoteSite	= 	new JPDBInteger();
			oVolBlockId			= 	new JPDBInteger();
			oVolBlockPath		=	new JPDBString();
			oDocOffset			=	new JPDBInteger();
			oDocSize			=	new JPDBInteger();
			oSQLStat			=	new JPDBInteger();
			oRemoteSiteId		=   new JPDBShort(); 
			oRemotePortId		=   new JPDBShort(); 
			oRemoteSiteAdd		=   new JPDBString(); 
			
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;
			Version 			= new JPDBString();
			DocHeader 			= new JPDBShort();
			VolBlockHeader 		= new JPDBShort();
			DiskId 				= new JPDBShort();
			OldVolumeId 		= new JPDBShort(); 
			oSMSType = 	new JPDBShort();
			
			JPDBChar oIsEncrypt 	= 	new JPDBChar();
			JPDBInteger oActualDocSize = new JPDBInteger();
			JPDBString oFileType = new JPDBString();
			JPDBString oFileExt = new JPDBString();
			time3=System.currentTimeMillis();
			try{
				JtsIsrvr.NGOISGetDocument(	cabinetName,VolumeId, SiteId, DocIndex,UserIndex,
                    						oDocOnRemoteSite, oVolBlockId, oVolBlockPath,
                    						oDocOffset, oDocSize, oSiteName,oRemoteSiteId,oRemoteSiteAdd,oRemotePortId,
											Version,DocHeader,VolBlockHeader,DiskId,OldVolumeId,oSQLStat,oSMSType,
											oIsEncrypt,oActualDocSize,oFileExt,oFileType);		
				// A non-zero SQL status means the lookup failed, and its value becomes the
				// exception's error code.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetDocInFile_MT",oSQLStat.errorMsg,false, null);

					if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("GetDocInFile_MT = NGOISGetDocument failed:\r\n\t"
		    		+"<VolumeId>"+VolumeId+"</VolumeId>"
					+" <SiteId>"+SiteId+"</SiteId>"
					+" <DocIndex>"+DocIndex+"</DocIndex>"
					+" <SQLStat>"+oSQLStat.value+"</SQLStat>");

					message = 	"GetDocInFile_MT : "+oSQLStat.errorMsg;
					// The connection is closed only when this method opened it (JtsCloseConFlag).
					// A JtsConnection passed in by the caller is never closed here.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",Excep.errorMsg,false,null,Excep);

				if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = NGOISGetDocument failed:\r\n\t"
    			+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>"
				+" <JtsCode>"+JtsCode+"</JtsCode>");

				message = 	"GetDocInFile_MT : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);		
			}
			time4=System.currentTimeMillis();
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = After NGOISGetDocument:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			// Skip the document header unless the SMS type is 1 with a "V" or "U" file type
			if((oSMSType.value !=1) || (!"V".equals(oFileType.value)  && !"U".equals(oFileType.value) ))
			{
				// The header is skipped only when the SMS type is not 1, or the file type is
				// neither "V" nor "U". For example, offset 1000 with a 64 header gives a read from
				// 1064; SMS type 1 with file type "V" reads from 1000.
				oDocOffset.value += DocHeader.value;  
			}

			// The read length is the stored size (oDocSize), not oActualDocSize.
			int ReadSize = oDocSize.value;

    		char IsEncrypt = oIsEncrypt.value;
    		try
    		{
	    		boolean BError = false;
    			short port = 0;
    			String tempstr1 = "";
    			String tempstr2 = "";
    			tempstr1 = CImageServer.readIniForSMS("SMSIp",oRemoteSiteId.value,cabinetName);
    			tempstr2 = CImageServer.readIniForSMS("SMSPort",oRemoteSiteId.value,cabinetName);
    		
				try
    			{
    				// Short.parseShort accepts only -32768..32767, so a port such as 40000 in the
    				// ini sets BError and selects the fallback path.
    				port = Short.parseShort(tempstr2);
    			}
    			catch(NumberFormatException e)
    			{
    				BError = true;
    			}  			
   			
    			time5=System.currentTimeMillis();
    			if(CImageServer.DebugLog.isDebugEnabled())
    			CImageServer.DebugLog.debug("GetDocInFile_MT = Before ISGetRemoteDocInFile_MT:\r\n\t"
				+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>");

				// Only 'Y' or 'y' marks an encrypted document. Any other value streams the content
				// straight into Buf.
				if(IsEncrypt != 'Y' && IsEncrypt != 'y'){
					
					// Falls back to the site address and port returned by NGOISGetDocument when
					// the ini entry for the remote site gives no IP, no port, or a port that
					// failed to parse. Otherwise the ini IP and port win, through the shorter
					// overload.
					if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||	BError)
					CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value,oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,Buf,OldVolumeId.value,DiskId.value,Version.value,cabinetName,oSMSType.value,JtsIsrvr,DocIndex,oFileExt.value,oFileType.value);
    				else
    				{
				
    					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value, tempstr1,port,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,Buf,OldVolumeId.value,DiskId.value,Version.value);
    			
					}
				}else{
					// Encrypted content goes to a cache file named per DocIndex ("Etemp_" and
					// "Dtemp_" plus the index). Two concurrent requests for the same DocIndex
					// share these names. The finally block deletes both files on every exit path.
					EFileName = CImageServer.CacheDir.getAbsolutePath() +System.getProperty("file.separator")+"Etemp_"+DocIndex;
    				DFileName = CImageServer.CacheDir.getAbsolutePath() +System.getProperty("file.separator")+"Dtemp_"+DocIndex;
					
					if(tempstr1.equalsIgnoreCase("")||tempstr2.equalsIgnoreCase("")||	BError)
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value,oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,EFileName,OldVolumeId.value,DiskId.value,Version.value,cabinetName,oSMSType.value,JtsIsrvr,DocIndex,oFileExt.value,oFileType.value);
    				else
    				{
							
						CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							
						CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex,oRemoteSiteId.value, tempstr1,port,oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value,EFileName,OldVolumeId.value,DiskId.value,Version.value);
   					}
				}	
    			time6=System.currentTimeMillis();
    			if(CImageServer.DebugLog.isDebugEnabled())
    			CImageServer.DebugLog.debug("GetDocInFile_MT = After ISGetRemoteDocInFile_MT:\r\n\t"
				+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>");
    		}
    		catch(JPISException ISExcep)
    		{
				if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = ISGetRemoteDocInFile_MT failed:\r\n\t"
    			+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>"
				+" <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");

				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
    		}
    	
    		/*Decrypt the document if the Encrypt flag is set*/
    	
    		if(IsEncrypt == 'Y' || IsEncrypt == 'y')
    		{
    			// Reassigning the parameter only rebinds the local name. The caller's oSiteName
    			// keeps the site name filled by NGOISGetDocument, and the volume-attribute site
    			// name stays local.
    			oSiteName	= 	new JPDBString();
	    		JPDBShort oHomeSite = new JPDBShort();
    			JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				oVolBlockPath		=	new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrSecret = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();
				JPDBString oEncrServiceClass = new JPDBString();

				try
				{
    				// The volume attributes supply the secret, the algorithm and an optional
    				// custom service class used for decryption.
    				JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass);				
					if(oSQLStat.value != 0)
					{
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetDocInFile_MT",oSQLStat.errorMsg,false, null);
						message = " GetDocInFile_MT : "+oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}		
					EncrKey=oEncrSecret.value;
					SecretWordAlgorithm  = oSecretWordAlgorithm.value;
					EncrServiceClass = oEncrServiceClass.value;
				}
				catch(JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"GetDocInFile_MT",Excep.errorMsg,false,null,Excep);
					message = " GetDocInFile_MT : "+Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);		
				}
				if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("GetDocInFile_MT = Before DecryptDoc_MT:\r\n\t"
	    		+"<VolumeId>"+VolumeId+"</VolumeId>"
				+" <SiteId>"+SiteId+"</SiteId>"
				+" <DocIndex>"+DocIndex+"</DocIndex>");
			
				try
				{
					// With no service class, the built-in decryption runs. Otherwise the named
					// class is loaded by name and must implement ISEncryptionService with a public
					// no-argument constructor. It decrypts EFileName into DFileName for UserIndex.
					if(EncrServiceClass==null || "".equals(EncrServiceClass))
						CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm,EncrKey,DFileName);
					else
					{
						try
						{
							Class customEncryClass  = Class.forName(EncrServiceClass);
							ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance();
							obj.decryptDoc(EFileName,DFileName,UserIndex);
						}
						catch(ClassNotFoundException cnfe)
						{
							// Failures from the custom decryptor are reported under the
							// AddDocument_MT name with code -6001, or -7000 for any other
							// exception.
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.",false, null, cnfe);
							message =	"AddDocument_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,message);
						}
						catch(IllegalAccessException iae)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.",false, null, iae);
							message =	"AddDocument_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,message);
						}
						catch(IllegalArgumentException iaex)
						{
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.",false, null, iaex);
							message =	"AddDocument_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,message);
						}
						catch(Exception e)
						{
							String Message = e.getMessage();
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message,false, null, e);
							message =	"AddDocument_MT : "+Message;
							throw new JPISException(-7000,message);
						}
					}

				}
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}
				// The decrypted file is copied into Buf one byte at a time. Buf is written to but
				// neither flushed nor closed here; that is left to the caller.
				fin =  new FileInputStream(DFileName);
    			int ch;
	            while((ch=fin.read())!=-1){
	                Buf.write(ch);
				}
				fin.close();
				fin = null;
			}
			endtime=System.currentTimeMillis();
			if(CImageServer.ISPACKTIMELOG)
			{
				// Tab-separated durations in ms: parameter checks, connecting, document lookup,
				// ini reads, SMS fetch, decryption and copy, then the total. For example, time1=0,
				// time2=5, time3=40, time4=90, time5=92, time6=300 and endtime=310 log 5, 35, 50,
				// 2, 208, 10 and a total of 310.
				String TimeMessage=
					"Time taken by DocIndex: "+DocIndex+
					" in GetDocInFile_MT"+
					"\t\t"+
					(time2-time1)+"\t"+
					(time3-time2)+"\t"+
					(time4-time3)+"\t"+
					(time5-time4)+"\t"+
					(time6-time5)+"\t"+
					(endtime-time6)+
					"\tTotal Time : "+
					(endtime-time1);

				CPISGeneral.ErrorLog_MT(0,0,"GetDocInFile_MT",TimeMessage,false, null);

			}
			if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("GetDocInFile_MT = Before returning from GetDocInFile_MT:\r\n\t"
    		+"<VolumeId>"+VolumeId+"</VolumeId>"
			+" <SiteId>"+SiteId+"</SiteId>"
			+" <DocIndex>"+DocIndex+"</DocIndex>");

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch(Exception e)
		{
			int JtsCode	= -1000;	

			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocInFile_MT/Exception",e.getMessage(),false,null,e);

			message = "GetDocInFile_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

		catch(Error er)
		{
			// Errors are also converted into JPISException with code -1000 after the connection is
			// closed.
			int JtsCode	= -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocInFile_MT/Error",er.getMessage(),false,null,er);
			message = "GetDocInFile_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}

		finally{
			// Removing the temporary files runs even after a failure, so a partial encrypted or
			// decrypted copy is not left in the cache directory.
			if(EFileName != null){
				File hFile = new File(EFileName);
				if(hFile.exists())
					hFile.delete();
			}
			if(DFileName != null){
				File hFile = new File(DFileName);
				if(hFile.exists())
					hFile.delete();
			}
		}
	}

}
