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
import java.util.Properties;

/**
 * Transaction-server helpers for document storage. Errors are logged through
 * CPISGeneral.ErrorLog_MT and then raised as JPISException.
 */
public class CPISDocumentTxn implements
		JPISErrors, JPISConstants, SMSfOpenMode {
  /**
   * Static timing marks, overwritten by every call from any thread. They hold only the most recent
   * call's timestamps.
   */
  public static long time1=0, time2=0, time3=0, time4=0;

/********************************************************************************/
/* void GetFileName_MT( JtsConnection JtsCon,						    		*/
/*						String JtsAddress,								    */
/*						short PortId,										    */
/*						String cabinetName,								    */
/*						short SiteId,										    */
/*						short VolumeId,										    */
/*						int DocIndex,									    */
/*						String UserIndex,								    */
/*						JPDBString oSiteName,									*/
/*						JPDBString FileName,								    */
/*						JPDBString Label,									    */
/*						JPDBShort SmsType)									    */
/*      																        */
/*	Description : Fetches the document details from the Transaction Server	*/
/*			      and builds the file name under which it is stored		*/
/********************************************************************************/

	public static void GetFileName_MT(	JtsConnection JtsCon,
	  							 		String JtsAddress,
	  							 		short  PortId,
	  							 		String cabinetName,
	  							 		short SiteId,
	  							 		short VolumeId,
	  							 		int DocIndex,
	  							 		String   UserIndex,
	  							 		JPDBString oSiteName,
		  							 	JPDBString FileName,
	  							 		JPDBString Label,
	  							 		JPDBShort SmsType)
		  							 		throws JPISException {
		time1 = System.currentTimeMillis();
	    if (CImageServer.DebugLog.isDebugEnabled() )
			CImageServer.DebugLog.debug(
			"GetFileName_MT = After entering GetFileName_MT:"+
			"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
			" <SiteId>"+SiteId+"</SiteId>"+
			" <DocIndex>"+DocIndex+"</DocIndex>"

			);

	    JtsImgSrvr JtsIsrvr=null;
	   	JPISIsIndex 	IsIndex  = new JPISIsIndex();
	   	boolean JtsCloseConFlag = false;
	    String message=null;
	    String ISEncoding = CImageServer.ISEncoding;
	    String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;

	    try {

			// At least one way to reach the server is required: either an open connection or an
			// address.
			if (JtsCon == null && JtsAddress == null) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,-6001,
				"GetFileName_MT",
				"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				false, null);
				message = 
				"GetFileName_MT"+ " : Invalid Socket Handle or Connection parameters to connect to Transaction Server."; 
				throw new JPISException(-6001,message);
			}
			// PortId is a short, so it can never exceed 65535. In practice this check only rejects
			// negative values.
			if (PortId < 0 || PortId > 65535) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,-6001,
				"GetFileName_MT", "Invalid PortId specified.", false, null);
			message = "GetFileName_MT"+ " : Invalid PortId  : "+PortId+"specified ."; 
				throw new JPISException(-6001,message);
			}
			
			if (cabinetName == null) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,-6001,
				"GetFileName_MT", "Invalid cabinet name specified.", false, null);
			message = "GetFileName_MT"+ " : Invalid cabinet name  : "+cabinetName+"specified ."; 
				throw new JPISException(-6001,message);
			}

			// The cabinet name is recorded before the remaining arguments are validated, so it
			// stays set even if a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);
			
			// VolumeId and SiteId must be positive. DocIndex, checked below, may be zero.
			if (VolumeId <= 0 ) {
			    // Return Error
		        CPISGeneral.ErrorLog_MT(3,
		        -6001, "GetFileName_MT",
		         "Invalid VolumeId specified.",
		         false, null);
				message = 
				"GetFileName_MT"+ " : Invalid VolumeId  : "+VolumeId+ "specified ."; 
				throw new JPISException(-6001,message);
			}

			if (SiteId <= 0 ) {
				// Return Error
				CPISGeneral.ErrorLog_MT(3,
				-6001, "GetFileName_MT",
				 "Invalid SiteId specified.",
				 false, null);
				message = 
				"GetFileName_MT"+ " : Invalid SiteId  : "+SiteId+ "specified ."; 
				throw new JPISException(-6001,message);
			}

			// A null user index is sent to the server as an empty string.
			if (UserIndex == null)
				UserIndex = new String("");
				
			if (DocIndex < 0)	{
		        CPISGeneral.ErrorLog_MT(3,
		        -6001, "GetFileName_MT",
		         "Invalid DocIndex specified.",
		         false, null);
				 message = 
				"GetFileName_MT"+ " : Invalid DocIndex  : "+DocIndex+ "specified ."; 
				throw new JPISException(-6001,message);
			}

			time2 = System.currentTimeMillis();
		    if (CImageServer.DebugLog.isDebugEnabled() )
				CImageServer.DebugLog.debug(
				"GetFileName_MT = Before making JTSConnection:"+
				"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
				" <SiteId>"+SiteId+"</SiteId>"+
				" <DocIndex>"+DocIndex+"</DocIndex>"
				);
		    
		    // A per-cabinet property set, read from the ini, wins over the global JNDI settings
		    // and over JtsAddress/PortId. The connection opened here is owned by this method.
		    if (CImageServer.ISReadIni && CImageServer.CabAppServer.get(cabinetName) != null) {
				try {
					Properties env	= new Properties();
					env	= (Properties)CImageServer.CabAppServer.get(cabinetName);
					String	pURL	=	encodeForLDAP(env.getProperty("PROVIDER_URL"));
					String	inContext	=	encodeForLDAP(env.getProperty("INITIAL_CONTEXT_FACTORY"));
					String	lookupBean	=	encodeForLDAP(env.getProperty("LOOKUP_BEAN"));
					String	urlPackage	=	encodeForLDAP(env.getProperty("URLPACKAGE_PREFIX"));
					String	partition	=	encodeForLDAP(env.getProperty("PARTITION_NAME"));
					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = Registered JTS Conection :"+
						"\r\n\t<PROVIDER_URL>"+pURL+"</PROVIDER_URL>"+ 						
						" <INITIAL_CONTEXT_FACTORY>"+inContext+"</INITIAL_CONTEXT_FACTORY>"+
						" <LOOKUP_BEAN>"+lookupBean+"</LOOKUP_BEAN> "
						);

					JtsIsrvr	= new JtsImgSrvr(ISEncoding);
		            JtsIsrvr.NGOConnectToServer(
						pURL,
						inContext,
						lookupBean,
						urlPackage,
						partition
		            );
					// The flag is set only after the connect succeeds, so the error paths below
					// close only connections opened by this method.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = JTSConnection failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

					CPISGeneral.ErrorLog_MT( 5, JtsCode,
					 "GetFileName_MT",JtsExcep.errorMsg,false,null, JtsExcep);
					message = "GetFileName_MT"+" : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
				
		    } 
		    else if (CImageServer.IsJNDI) {
				try {
					JtsIsrvr	= new JtsImgSrvr (ISEncoding);
		            JtsIsrvr.NGOConnectToServer(
							CImageServer.ISProviderURL,
							CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,
							CImageServer.ISUrlPackagePrefix,
							CImageServer.ISPartitionName
		            );
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = JTSConnection failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

					CPISGeneral.ErrorLog_MT( 5, JtsCode,
					 "GetFileName_MT",JtsExcep.errorMsg,false,null, JtsExcep);
					message = "GetFileName_MT"+" : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
				
		    } 
		    else if (JtsCon == null){
				try {
					JtsIsrvr	= new JtsImgSrvr (ISEncoding);
		            JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
		        }
				catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();

					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = JTSConnection failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

					CPISGeneral.ErrorLog_MT( 5, JtsCode,
					 "GetFileName_MT",JtsExcep.errorMsg,false,null, JtsExcep);
					message = "GetFileName_MT"+" : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
		    } 
		    else {
			   // A caller-supplied connection is only wrapped. JtsCloseConFlag stays false, so
			   // this method never closes a connection it did not open.
			   JtsIsrvr	= new JtsImgSrvr (JtsCon,ISEncoding);
			}
		    if (CImageServer.DebugLog.isDebugEnabled() )
				CImageServer.DebugLog.debug(
				"GetFileName_MT = After JTSConnection and before NGOISGetDocument:"+
				"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
				" <SiteId>"+SiteId+"</SiteId>"+
				" <DocIndex>"+DocIndex+"</DocIndex>"
				);
		    JPDBInteger oDocOnRemoteSite 	= new JPDBInteger();
		    JPDBInteger oVolBlockId		= new JPDBInteger();
		    JPDBString  oVolBlockPath 	= new JPDBString ();
		    JPDBInteger oDocOffset		= new JPDBInteger ();
		    JPDBInteger oDocSize	= new JPDBInteger ();
		    JPDBInteger oSQLStat		= new JPDBInteger();
		    JPDBShort 	oRemoteSiteId		= new JPDBShort();
		    JPDBShort	oRemotePortId		= new JPDBShort();
	    	JPDBString	oRemoteSiteAdd	 	= new JPDBString();
			IsIndex.m_sVolumeId 		= VolumeId;
			IsIndex.m_nDocIndex 		= DocIndex;

			JPDBString Version 			= new JPDBString();
			JPDBShort DocHeader			= new JPDBShort();
			JPDBShort VolBlockHeader	= new JPDBShort();
			JPDBShort DiskId			= new JPDBShort();
			JPDBShort OldVolumeId		= new JPDBShort();
			JPDBShort oSMSType			= new JPDBShort();
			JPDBChar  oIsEncrypt		= new JPDBChar();  
			JPDBInteger oActualDocSize  = new JPDBInteger();
			JPDBString oFileExt			= new JPDBString();
			JPDBString oFileType		= new JPDBString();
			
			time3 = System.currentTimeMillis();

	        try {
				// Everything except the identifying arguments is an output holder filled by the
				// server. oSiteName is passed through from the caller.
				JtsIsrvr.NGOISGetDocument(
				   cabinetName,
				   VolumeId,
		           SiteId,
					DocIndex,
				   UserIndex,
				   oDocOnRemoteSite,
				   oVolBlockId,
				   oVolBlockPath,
				   oDocOffset,
				   oDocSize,
				   oSiteName,
				   oRemoteSiteId,
			       oRemoteSiteAdd,
			       oRemotePortId,
				   Version,
				   DocHeader,
				   VolBlockHeader,
				   DiskId,
				   OldVolumeId,
				   oSQLStat,
				   oSMSType,
				   oIsEncrypt,
				   oActualDocSize,
				   oFileExt,
				   oFileType
				);
		        // A non-zero oSQLStat is a failure reported by the server without a JtsException.
		        // It is rethrown with that status as the error code.
		        if (oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,
					oSQLStat.value,"GetFileName_MT",oSQLStat.errorMsg,false,null);
					if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = NGOISGetDocument failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<SQLStat>"+oSQLStat.value+"</SQLStat>"
						);

		            // The connection is closed before throwing, because the caller never receives
		            // JtsIsrvr.
		            if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		            message = "GetFileName_MT"+" : "+oSQLStat.errorMsg;
			 		throw new JPISException(oSQLStat.value,message);
		        }
	        }
	        catch (JtsException Excep) {
		        int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, JtsCode,
				 "GetFileName_MT",Excep.errorMsg,false,null,Excep);
		        
				if (CImageServer.DebugLog.isDebugEnabled() )
						CImageServer.DebugLog.debug(
						"GetFileName_MT = NGOISGetDocument failed:"+
						"\r\n\t<VolumeId>"+VolumeId+"</VolumeId> "+
						"<SiteId>"+SiteId+"</SiteId> "+
						"<DocIndex>"+DocIndex+"</DocIndex> "+
						"<JtsCode>"+JtsCode+"</JtsCode>"
						);

				if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
				message = "GetFileName_MT"+" : "+Excep.errorMsg;
		 		throw new JPISException(JtsCode,message);
	        }

			time4 = System.currentTimeMillis();
		    if (CImageServer.DebugLog.isDebugEnabled() )
				CImageServer.DebugLog.debug(
				"GetFileName_MT = After NGOISGetDocument:"+
				"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
				" <SiteId>"+SiteId+"</SiteId>"+
				" <DocIndex>"+DocIndex+"</DocIndex>"
				);
				
				char IsEncrypt = oIsEncrypt.value;
				// local timers; the static ones keep the values taken above
				long time1=0, time2=0, time3=0;
			    time1 = System.currentTimeMillis();
				JPDBString ImgFileName = new JPDBString();

			// With SMS type 1 the result is a file path. Any other type yields a name built from
			// the cabinet, path and offset instead.
			if (oSMSType.value == 1) {	
				if(!CPISGeneral.BuildImageFileName(
					VolumeId,
					oVolBlockId.value,
					oRemoteSiteId.value,
					(short)0,
					(short)0,
					Version.value,
					ImgFileName)) {
				
					CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/BuildImageFileName",
			   		"Conversion failed while building Image File Name",false,null);
					message = "ISAddDoc_MT/BuildImageFileName : "+
					"Conversion failed while building Image File Name "; 
					throw new JPISException(-6001, message);
				}
				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				
				int Stat = CPISGeneral.ProcessSMSPath(
					oVolBlockPath.value,
					SMSLabel,
					SMSFilePath);
					// Label is assigned before Stat is checked, so the caller's Label may already
					// be overwritten when the length error is thrown.
					Label.value = SMSLabel.value;
				time2 = System.currentTimeMillis();
			    if (CImageServer.DebugLog.isDebugEnabled() )
					CImageServer.DebugLog.debug(
					"GetFileName_MT = After ProcessSMSPath:"+
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
					" <VolBlockId>"+oVolBlockId.value+"</VolBlockId>"+
					" <HomeSite>"+SiteId+"</HomeSite>"
					);

				if(Stat != 0) {
			    	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/ProcessSMSPath",
			   		"Invalid SMS label length",false,null);
					message = "GetFileName_MT/ProcessSMSPath"+" : Invalid SMS label length"; 
					throw new JPISException(-6001, message);
				}
				// The image file name is appended directly to the path returned by ProcessSMSPath,
				// with no separator added here.
				SMSFilePath.value = SMSFilePath.value.concat( ImgFileName.value);
				
				// File types "V" and "U" get the document index and extension appended to the
				// path. For example, path "/vol/blk/" plus image name "IMG" with DocIndex 42 and
				// extension "pdf" gives "/vol/blk/IMG_42.pdf".
				if (("V".equals(oFileType.value)) || ("U".equals(oFileType.value))){
					String strFileName = new StringBuilder(SMSFilePath.value).append("_").
					append(DocIndex).append(".").append(oFileExt.value).toString();
					FileName.value = strFileName;
				} else 
					FileName.value = SMSFilePath.value;

			} else {
				if(!CPISGeneral.BuildImageFileName(
					VolumeId,
					oVolBlockId.value,
					oRemoteSiteId.value,
					(short)0,
					(short)0,
					Version.value,
					ImgFileName)) {
					CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/BuildImageFileName",
			   		"Conversion failed while building Image File Name",false,null);
					message = "ISAddDoc_MT/BuildImageFileName : "+
					"Conversion failed while building Image File Name "; 
					throw new JPISException(-6001, message);
				}

				JPDBString SMSLabel = new JPDBString();
				JPDBString SMSFilePath = new JPDBString();
				int Stat = CPISGeneral.ProcessSMSPath(
					oVolBlockPath.value,
					SMSLabel,
					SMSFilePath);
					Label.value = SMSLabel.value; 
					SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

				time2 = System.currentTimeMillis();
			    if (CImageServer.DebugLog.isDebugEnabled() )
					CImageServer.DebugLog.debug(
					"GetFileName_MT = After ProcessSMSPath:"+
					"\r\n\t<VolumeId>"+VolumeId+"</VolumeId>"+
					" <VolBlockId>"+oVolBlockId.value+"</VolBlockId>"+
					" <HomeSite>"+SiteId+"</HomeSite>"
					);

				if(Stat != 0) {
			    	CPISGeneral.ErrorLog_MT(3,-6001,"GetFileName_MT/ProcessSMSPath",
			   		"Invalid SMS label length",false,null);
					message = "GetFileName_MT/ProcessSMSPath"+" : Invalid SMS label length";
					throw new JPISException(-6001, message);
				}
	
				String smsName = null;
				String folderName = null;
				// The label is split at the first colon only. For example, "S1:F1:x" gives smsName
				// "S1" and folderName "F1:x". With no colon the whole label is smsName and the
				// folder is empty.
				int  pos = SMSLabel.value.indexOf(":",0);
				if(pos == -1) {
					smsName = SMSLabel.value;
					folderName = "";
				}
				else{
					smsName = SMSLabel.value.substring(0,pos);
					folderName = SMSLabel.value.substring(pos+1);
				}

			    if (CImageServer.DebugLog.isDebugEnabled() )
					CImageServer.DebugLog.debug(
					"ISAdddocS3File_MT = Creation of PN file name call:"+
					"\r\n\t<VolumeId>"+IsIndex.m_sVolumeId+"</VolumeId>"+ 
					" <FileName>"+FileName+"</FileName>"
					);
					// Result form: cabinet name, "_", SMS file path plus image name, "_", then
					// oDocOffset.
					String strFileName = new StringBuilder(cabinetName).append("_").
					append(SMSFilePath.value).append("_").append(oDocOffset).toString();
					FileName.value = strFileName;

			}

		}//	 end of try 
		catch (Exception e ) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
		   -1000,
		   JtsCode,
		  "GetFileName_MT/Exception",
		   e.getMessage(),
		   false,
		   null,
		   e);
			message = "GetFileName_MT/Exception : "+e.getMessage();
		if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
		}
		catch (Error er ) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
		   -1000,
		   JtsCode,
		  "GetFileName_MT/Error",
		   er.getMessage(),
		   false,
		   null,
		   er);
			message = "GetFileName_MT/Error : "+er.getMessage();
		if(JtsCloseConFlag) JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
		}
		finally {
			
			// If EFileName has been set, the file it names is deleted on every exit path, success
			// or error.
			if (EFileName != null)	{
				File hFile = new File(EFileName);
				if (hFile.exists())
					hFile.delete();
			}
		}
	} // END of GetFileName_MT
	

  }
