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

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * These static timing fields are shared by all callers, so under concurrent adds the logged
	 * durations may mix values from different calls.
	 */
	public static long 	time1,time2,time3,time4,time5,time6,endtime;
	
	/**
	 * Stores one file in a volume. It validates the input, encrypts the file when the volume
	 * requires it, registers the document, creates volume blocks as needed, writes the file
	 * through SMS, and replicates it to the volume's other sites. On success it fills in the
	 * volume id and document index of NewIsIndex.
	 */
	public static void AddDocument1_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName,
												JPDBRecoverDocData oDocDBData,	String UserIndex, JPISIsIndex NewIsIndex)
														throws JPISException {
		time1 = System.currentTimeMillis();
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>"+VolumeId+
					"</VolumeId> <FileName>"+FileName+"</FileName>");
		int 			i,vSize,lVolBlockId;
		vSize = 0;
		lVolBlockId = -1;
		Vector 			vSiteList = new Vector();
		Vector			vVolReplicas = new Vector();
		JtsImgSrvr 		JtsIsrvr = null;
		boolean 		JtsCloseConFlag = false;
		String 			message=null;
		Hashtable		VolumeSitesLocal = new Hashtable();
		String 			ISEncoding = CImageServer.ISEncoding;
		String 			SecretWordAlgorithm = null;
		String 			EncrKey = null;
		
		String 			EFileName = null;
		String			EncrServiceClass = null;
	    String 		FileExt="";
	    File 		hFile;
		try {
				// A connection or an address is required. When IsJNDI is set, neither is used to
				// connect.
				if ( (JtsCon == null) && ((JtsAddress == null) ) ) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null); 					
					message = "AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				}
				// PortId is a short, so it can never exceed 65535. In practice only negative
				// values are rejected.
				if ( (PortId < 0) || (PortId > 65535) ) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
					message = new String("AddDocument_MT : Invalid PortId : "+PortId+" specified.");
					throw new JPISException(-6001, message);
				}
				if (cabinetName == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
					message = new String("AddDocument_MT : Invalid Cabinet Name : "+cabinetName+" specified.");
					throw new JPISException(-6001, message);
				}
				// The cabinet name is set on shared static state before the remaining checks run,
				// so it changes even when a later check fails.
				JPISCabinetName.setCabinetName(cabinetName);	
				if (VolumeId <= 0) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
					message = new String("AddDocument_MT : Invalid Volume ID : "+VolumeId+" specified.");
					throw new JPISException(-6001, message);
				}
				// A null UserIndex is sent as an empty string.
				if (UserIndex == null)	{
					UserIndex = new String("");
				}
				if (FileName == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
					message = new String("AddDocument_MT : Invalid File Name : "+FileName+" specified.");
					throw new JPISException(-6001, message);
				}
				if (NewIsIndex == null) {
					CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
					message = new String("AddDocument_MT : Invalid Output Parameter For NewIsIndex : "+NewIsIndex+" specified.");
					throw new JPISException(-6001, message);
				}

				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = Before opening document file:\r\n\t<VolumeId>"+VolumeId+
					        "</VolumeId> <FileName>"+FileName+"</FileName>");
				int OrgDocSize;
				try {
						File hFile1 = new File(FileName);
						boolean fileFlag = hFile1.isFile();
						if(!fileFlag) {
							CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + FileName + " not found.", false, null);								
							message = new String("AddDocument_MT : Specified File : " + FileName + " not found.");
							throw new JPISException(-6004, message);
						}
						// The length is cast to int, so files of 2 GB or more wrap around. A
						// zero-length file is rejected with -7000.
						OrgDocSize = (int)hFile1.length();
						if (OrgDocSize == 0) {
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file."+FileName, false, null);								
							message = new String("AddDocument_MT : Unable to find the size of source file : "+FileName);
							throw new JPISException(-7000, message);
						}	
				} 
				catch (java.lang.NullPointerException Excep) {
							CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null, Excep);
							message = new String("AddDocument_MT : FileName cannot be NULL.");						
							throw new JPISException(-6001, message);
				}				
				catch (java.lang.SecurityException Excep) {
							String Message = Excep.getMessage(); 
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
							message = new String("AddDocument_MT : "+Message);						
							throw new JPISException(-7000, message);
				}
				time2 = System.currentTimeMillis();
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				// JtsCloseConFlag is true only for connections opened here. A connection supplied
				// by the caller is wrapped and never closed by this method.
				if(CImageServer.IsJNDI) {
					try {
							JtsIsrvr = new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
									CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
							JtsCloseConFlag = true;
					} catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
									"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
						message = new String("AddDocument_MT : "+JtsExcep.errorMsg);
						throw new JPISException(JtsCode, message);
					}
				} else {	
							if (JtsCon==null) {
								try {
										JtsIsrvr = new JtsImgSrvr(ISEncoding);
										JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
										JtsCloseConFlag = true;
								} catch (JtsException JtsExcep) {
									JtsIsrvr = null;
									int JtsCode = JtsExcep.getErrorCode();
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
												"</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
									CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT", JtsExcep.errorMsg, false, null, JtsExcep);
									message = new String("AddDocument_MT : "+JtsExcep.errorMsg);
									throw new JPISException(JtsCode, message);
								}
							} else
								JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				}		
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				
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
				try {
					// This returns the encryption flag, key, algorithm and service class of the
					// volume. A non-zero SQL status aborts before any file is touched.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, oHomeSite, oSiteName,
							oVolumeName, oVolBlockSize, oRepType,
							oVolBlockPath, oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass);
					if (oSQLStat.value != 0) {
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null);
						message = new String (" AddDocument_MT : "+oSQLStat.errorMsg);											
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}
					VolEncrFlag= oVolEncrFlag.value;
					EncrKey = oEncrSecret.value;
					SecretWordAlgorithm = oSecretWordAlgorithm.value;
		    		EncrServiceClass = oEncrServiceClass.value;

				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT",
							Excep.errorMsg, false, null, Excep);
					message = new String (" AddDocument_MT : "+Excep.errorMsg);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				int DocSize;
				// On encrypted volumes the stored size is the size of the encrypted copy.
				// OrgDocSize is still sent so the server also records the plain size.
				if(VolEncrFlag == 'Y') {
				    // The encrypted copy keeps the source's base name, placed in the cache
				    // directory. For example, a source path ending in "a.tif" gives
				    // CacheDir/a.tif. Two concurrent adds of files with the same base name would
				    // use the same temporary path.
				    String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator"))+1);
				    
					EFileName = CImageServer.CacheDir.getAbsolutePath()+System.getProperty("file.separator")+tmpFile;
					try{
    		    		// With no custom service class configured, the built-in EncryptDoc_MT is
    		    		// used. Otherwise the class is loaded by name and must implement
    		    		// ISEncryptionService and have a public no-argument constructor.
    		    		if(EncrServiceClass==null || "".equals(EncrServiceClass)){
    		    			CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
    		    		}
    		    		else{
    		    			try{

								Class customEncryClass = Class.forName(EncrServiceClass);
								ISEncryptionService obj =  (ISEncryptionService) customEncryClass.newInstance();
								obj.encryptDoc(FileName,EFileName,UserIndex);

							}
		    		         catch (ClassNotFoundException cnfe ){
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null, cnfe);
								message = new String("AddDocument_MT : Custom Encrypted Class not found.");
								throw new JPISException(-6001, message);
		    		         }				    	  
		    		         catch(IllegalAccessException iae){
									CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null, iae);
									message = new String("AddDocument_MT : Not able to access Custom Encryption.");
									throw new JPISException(-6001, message);
		    		         }				    	  
		    		         catch (IllegalArgumentException iaex){
									CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null, iaex);
									message = new String("AddDocument_MT : Illegal argument in custom encryption method.");
									throw new JPISException(-6001, message);
		    		         }				    	  
		    		         catch(Exception e){
								String Message = e.getMessage();
								CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null,e);
								message = new String("AddDocument_MT : "+Message);						
								throw new JPISException(-7000, message);
		    		         }				    	  
    		        }				    	  
					}
					catch (JPISException ISExcep) {
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw ISExcep;
					}
					
					try {
						hFile = new File(EFileName);
						boolean fileFlag = hFile.isFile();
						if(!fileFlag) {
							CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified Encrypted file " + EFileName + " not found.", false, null);								
							message = new String("AddDocument_MT : Specified Encrypted File : " + EFileName + " not found.");
							throw new JPISException(-6004, message);
						}
						
						DocSize = (int)hFile.length();
						if (DocSize == 0) {
							CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." +
							        EFileName, false, null);								
							message = new String("AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName);
							throw new JPISException(-7000, message);
						}	
					} 
					catch (java.lang.NullPointerException Excep) {
								CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Encrypted FileName cannot be NULL.", false, null, Excep);
								message = new String("AddDocument_MT : Encrypted FileName cannot be NULL.");						
								throw new JPISException(-6001, message);
					}				
					catch (java.lang.SecurityException Excep) {
								String Message = Excep.getMessage(); 
								CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null, Excep);
								message = new String("AddDocument_MT : "+Message);						
								throw new JPISException(-7000, message);
					}										
				} else {
					DocSize = OrgDocSize;
				}
				
				JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
				JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
				// These output holders are recreated so that no values left from the volume
				// attribute query carry into the add call.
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
			    
				time3 = System.currentTimeMillis();
			    // The extension is the text after the last dot in the whole path, trimmed. For
			    // example, "scan.TIF " gives "TIF". With no dot it stays "". A dot in a directory
			    // name with none in the file name yields a fragment of the path.
			    int fileExtPos = FileName.lastIndexOf((String)".");
                          if(fileExtPos  > -1)
			    {
				FileExt = FileName.substring(fileExtPos + 1).trim();
			    }
				try	{
					
					JtsIsrvr.NGOISAddDocument(cabinetName, VolumeId,
							DocSize, UserIndex,
							oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName,
							oVolBlockSize, oReplicateType, oHomeSite,
							oHomeAdd, oHomePort, oSQLStat,oSMSType,OrgDocSize,VolEncrFlag,FileExt,oFileType);
					// Any status other than 0 or 60040 closes the connection and fails with that
					// status as the error code.
					if (oSQLStat.value != 0 && oSQLStat.value != 60040)	{
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+
									oSQLStat.value+"</SQLStat>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocument", oSQLStat.errorMsg, false, null);
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						message = new String ("AddDocument_MT/NGOISAddDocument : "+oSQLStat.errorMsg);											
						throw new JPISException(oSQLStat.value, message);
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+
								oSQLStat.value+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocument", Excep.errorMsg, false, null, Excep);
					message = new String ("AddDocument_MT/NGOISAddDocument : "+Excep.errorMsg);
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				time4 = System.currentTimeMillis();
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <DocOffset>"+oDocOffset.value
							+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
				// When no new block is needed, this is the block the document is written into.
				lVolBlockId = oVolBlockId.value;
        String Version = "4.0";
				// Status 60040 from NGOISAddDocument is not a failure here. It leads into this
				// loop, which creates an intermediate volume block and then asks again through
				// NGOISAddDocWithVolBlockCreation. The loop repeats for as long as that call also
				// returns 60040.
				if (oSQLStat.value == 60040)	{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
					do {
							oBlockRecInfo.m_sHomeSite = oHomeSite.value;
							oBlockRecInfo.m_strDefVolumePath = oVolBlockPath.value;
							oBlockRecInfo.m_strVolumeName = oVolumeName.value;
							oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;
							oBlockRecInfo.m_cReplicateType = oReplicateType.value;
							oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value;
							boolean BError = false;
							short port=0;
							String tempstr1 ="";
							String tempstr2= "";
							try {
									tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
							        tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
									try{
										port = Short.parseShort(tempstr2);
							    	}catch(NumberFormatException ne){
										BError=true;
							    	}
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+
												"</VolumeId> <FileName>"+FileName+"</FileName>");
									// use the SMS address configured in the ini file when it is complete
									if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
											CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
										CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,tempstr1,port,oVolBlockId.value,Version);
									}else{
										CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,oHomeAdd.value,oHomePort.value,oVolBlockId.value,Version,cabinetName,oSMSType.value,JtsIsrvr);
									}
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+
											"</VolumeId> <FileName>"+FileName+"</FileName> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
							} catch (JPISException IsExcep) {
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"+VolumeId+
												"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+IsExcep.m_nError +"</ErrorCode>");
								
								if (JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								// a conflict reported by SMS type 3 is tolerated
								if(oSMSType.value != 3 || !IsExcep.m_strMsg.contains("Conflict"))
									throw IsExcep;
							}
							// lVolBlockId keeps the block just created so that
							// NGOISAddDocWithVolBlockCreation can reference it. oVolBlockId is
							// replaced with a fresh holder so the next output is not mixed with
							// the earlier value.
							lVolBlockId = oVolBlockId.value;
							oVolBlockId = new JPDBInteger();
							
							try	{
								JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId, DocSize, UserIndex,
										lVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset,
										oVolumeName, oVolBlockSize, oReplicateType,
										oHomeSite, oHomeAdd, oHomePort, oSQLStat,OrgDocSize,VolEncrFlag,FileExt,oFileType); 
								if (oSQLStat.value != 0 && oSQLStat.value != 60040)	{
									CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oSQLStat.errorMsg, false, null);
									if(CImageServer.DebugLog.isDebugEnabled())
										CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <SQLStat>"+
												oSQLStat.value+"</SQLStat>");
									if (JtsCloseConFlag)
										JtsIsrvr.NGOCloseConnection();
									message = new String ("AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+oSQLStat.errorMsg);											
									throw new JPISException(oSQLStat.value, message);
								}	
							} catch (JtsException Excep) {
								int JtsCode = Excep.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", Excep.errorMsg, false, null, Excep);
								if(CImageServer.DebugLog.isDebugEnabled())
									CImageServer.DebugLog.debug("AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+
											JtsCode+"</JtsCode>");
								// When the add-with-creation call throws, the volume block created
								// in this pass is deleted before the error is rethrown. A failure
								// of that delete is only logged, so the original JTS error is the
								// one the caller sees.
								try {
									if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
											CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
											CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,tempstr1,port,(short)-1,(short)-1,Version);
									}else{
										 CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,Version);
									}
								}catch (JPISException IsExcep) {
									CPISGeneral.ErrorLog_MT(1, IsExcep.m_nError, "AddDocument_MT/DeleteVolume_MT", new String ("ISDeleteVolBlock failed for VolBlockId = "+oVolBlockId.value+" "+IsExcep.m_strMsg) , false, null, IsExcep);
								}
								message = new String ("AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+Excep.errorMsg);
								if (JtsCloseConFlag)
									JtsIsrvr.NGOCloseConnection();
								throw new JPISException(JtsCode, message);
							}
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
										"</FileName>");
					} while (oSQLStat.value == 60040);
				}
				// The document index used here comes from the final successful add call.
				oDocRecInfo.m_nDocIndex = oDocIndex.value;
				oDocRecInfo.m_nDocSize = DocSize;	

				try {				
					
						boolean BError = false;
						short port=0;
						String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
						String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						try{
							port = Short.parseShort(tempstr2);
				    	}catch(NumberFormatException ne){
							BError=true;
				    	}
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+
									"</VolumeId> <FileName>"+FileName+"</FileName>");
						time5 = System.currentTimeMillis();
						// Encrypted volumes store the encrypted temporary copy (EFileName). Others
						// store the caller's file. Both branches choose the SMS address by the
						// same ini rule as in volume block creation.
						if(VolEncrFlag == 'Y'){
						  if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
							 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,tempstr1,port,Version);
					       	}else{
					       	 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value);
					    	}
						}else{
					      if(!( tempstr1.equalsIgnoreCase(""))&&  !(tempstr2.equalsIgnoreCase("")) && !(BError)){
								CPISGeneral.ErrorLog(6, 0, "RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+ port +":");  
							 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,tempstr1,port,Version);
					       	}else{
					       	 CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value);
					       	}
						}
					time6 = System.currentTimeMillis();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				} catch (JPISException IsExcep) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/JPISException", oSQLStat.errorMsg, false, null, IsExcep);
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+
								IsExcep.m_nError +"</ErrorCode>");
					// The file copy to storage failed after the database row was created, so the
					// row is removed to keep the database and storage in step. Delete errors are
					// logged but do not replace the original exception.
					try	{
						JtsIsrvr.NGOISDeleteDoc(cabinetName, VolumeId, oDocIndex.value,
								oSQLStat);
						if (oSQLStat.value != 0) {
							CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISDeleteDoc", oSQLStat.errorMsg, false, null);
						}
					} catch (JtsException Excep) {
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISDeleteDoc", Excep.errorMsg, false, null, Excep);
					}

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw IsExcep;
				}
				NewIsIndex.m_sVolumeId = VolumeId;
				NewIsIndex.m_nDocIndex = oDocIndex.value;
				// Replication type 'L' ends here without the site lookup and replication threads.
				if(oReplicateType.value == 'L') {
					endtime = System.currentTimeMillis();
					if(CImageServer.ISPACKTIMELOG) {
						String TimeMessage = "Time taken by file: " + FileName + " in AddDocument_MT"+"\t\t"+
							(time2-time1)+"\t"+(time3-time2)+"\t"+
							(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+
							(endtime - time6)+"\t"+"Total Time : "+(endtime-time1);
						CPISGeneral.ErrorLog_MT(0, 0, "AddDocument_MT", TimeMessage, false, null);
					}
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>"+VolumeId+
							"</VolumeId> <DocIndex>"+oDocIndex.value+"</DocIndex> <FileName>"+FileName+"</FileName>");

					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					return;
				}
				try {
					JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas, oSQLStat);
					if (oSQLStat.value != 0) {
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+
									oSQLStat.value +"</ErrorCode>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oSQLStat.errorMsg, false, null);
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
					}
				} catch (JtsException Excep) {
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <JtsCode>"+
								JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", Excep.errorMsg, false, null, Excep);
					message = new String ("AddDocument_MT/NGOISGetSitesForAllVolumes : "+Excep.errorMsg);											
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"+VolumeId+
							"</VolumeId> <FileName>"+FileName+"</FileName>");
				CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
				vSiteList = (Vector)VolumeSitesLocal.get(new Short(VolumeId));
				// A volume with no replica sites returns after the local add with no error.
				if ( (vSiteList == null) || ((vSize=vSiteList.size()) == 0) ) {
					if (JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					return;
				}

				JPDBISSite[]	oSiteList = new JPDBISSite[vSize];
				if	(vSiteList != null)	{
					
					vSize		= vSiteList.size();
					
					oSiteList	=	new JPDBISSite[vSize];
					vSiteList.copyInto(oSiteList);
				}
					JPISDocRepStat oRepStatList[] = new JPISDocRepStat[vSize];
					 for (i=0;i<vSize;i++) {
							oRepStatList[i]       = new JPISDocRepStat();
							oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
							oRepStatList[i].m_bDocStatus = false;
						}
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
					// The object built here is not kept. Only its constructor's effects matter
					// before the per-site threads are started.
					new CPISReplication(
					       JtsIsrvr, cabinetName, VolumeId, oDocIndex.value, DocSize, oHomeSite.value, UserIndex, oDocRecInfo, oDocDBData,FileName,null,1);
			
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
						JPISBoolean Error1 = new JPISBoolean(false);
						// One replication thread is started per site. All threads share Error1, so
						// a failure at any site fails the whole call.
						for (i=0;i<vSize;i++)
						{
							CPISReplication	replication = new CPISReplication(
									JtsIsrvr, oRepStatList[i].m_sSiteId, oSiteList[i].m_strPath, oSiteList[i].m_nPortId,
									Error1);
									replication.start();
						}
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
				JPISException excp;
				// wait until all replication threads have finished
				while(true)
				{
					// This polls once a second until the shared replicationGroup has no active
					// threads. Because the group is static, threads from other concurrent adds
					// also keep this loop waiting.
					if ( CPISReplication.replicationGroup.activeCount() == 0 )	{
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						// The document has already been stored locally and is not removed when
						// replication to a site fails. Only -6025 is reported.
						if(Error1.getValue() == true) {
							excp = new JPISException(-6025, "Error in document addition");
							if(CImageServer.DebugLog.isDebugEnabled())
								CImageServer.DebugLog.debug("AddDocument_MT =Error in document addition:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName> <Error>"+
										Error1.getValue()+"</Error>");
							CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
							if (JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
							throw excp;
						}
						if (JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						if(CImageServer.DebugLog.isDebugEnabled())
							CImageServer.DebugLog.debug("AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+"</FileName>");
						return;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {CImageServer.JerrLog.error("", e);}
				}	
		} catch(Exception e){				
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Exception", e.getMessage(), false, null, e);
				message = new String ("AddDocument_MT/Exception : "+e.getMessage());
				if (JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
		} catch(Error er){
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocument_MT/Error", er.getMessage(), false, null, er);
			message = new String ("AddDocument_MT/Error : "+er.getMessage());
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
    }
    finally {
			// The encrypted temporary copy is removed on every exit, whether the method succeeds
			// or fails. The caller's original file is never deleted here.
			if (EFileName != null){
				hFile = new File(EFileName);
				if(hFile.exists())
				    hFile.delete();
			}
	}
}

	private static int NO_OF_RETRYS=5;
	/**
	 * Retries only when the failure carries error code -10156. Any other JPISException is logged
	 * and rethrown at once. With NO_OF_RETRYS at 5 there are at most five attempts: counts 0 to 3
	 * retry, and a failure at count 4 is rethrown.
	 */
	public static void AddDocument_MT(String ISProviderURL, String ISJndiContextFactory,
			String ISLookupBean, String cabinetName, short VolumeId, String FileName,
			JPDBRecoverDocData oDocDBData, String UserIndex, JPISIsIndex NewIsIndex) throws JPISException{
		int count=0;
		while(count< NO_OF_RETRYS){
			try {
				AddDocument1_MT(ISProviderURL, ISJndiContextFactory, ISLookupBean, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex);
				break;
			} catch (JPISException Excep){
				// The count check lets the last attempt fall through to the log-and-throw path, so
				// the caller still gets the -10156 error once the retries are used up.
				if((Excep.m_nError==-10156)&&count<NO_OF_RETRYS-1){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <FileName>"+FileName+
								"</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
					count++;
					continue;
				}
				CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocument_MT", Excep.m_strMsg, false, null,Excep);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>"+VolumeId+
							"</VolumeId> <FileName>"+FileName+"</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
				throw( Excep);
			}
		}
	}
}
