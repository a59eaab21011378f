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

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

	/**
	 * These are static fields shared by all threads and all calls. Concurrent calls overwrite each
	 * other, so the timing log is only indicative under load.
	 */
	public static long time1 = 0;
	public static long time2 = 0;
	public static long time3 = 0;
	public static long time4 = 0;
	public static long time5 = 0;
	public static long time6 = 0;
	public static long endtime = 0;

	/**
	 * This copies one document from the storage site into DocFileName. It validates the arguments,
	 * connects to the transaction server, looks up the document's location, fetches the bytes, and
	 * decrypts them if the document is flagged as encrypted. oSiteName is an output holder and
	 * must not be null.
	 */
	public static void GetDocInFile_MT( JtsConnection JtsCon, String  JtsAddress, short PortId, String cabinetName, short SiteId, short VolumeId, int DocIndex, String UserIndex, String DocFileName, JPDBString oSiteName) throws JPISException {


        time1 = System.currentTimeMillis();

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After entering GetDocInFile_MT:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");  
		}
        JtsImgSrvr JtsIsrvr = null;
        JPISIsIndex IsIndex = new JPISIsIndex();

		boolean JtsCloseConFlag = false;
		String message = null;
        String ISEncoding = CImageServer.ISEncoding;


		String SecretWordAlgorithm = null;
		String EncrKey = null; //Encryption/Decryption Key
        String EFileName = null; //Encrypted File name
        String EncrServiceClass = null;



       try {
        // At least one way to reach the transaction server is required: either an open JtsCon or a
        // JtsAddress to connect to.
        if ( ( JtsCon == null ) && ( JtsAddress == null ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",  false, null);
			message = "GetDocInFile_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException( -6001,
									 message);
    	}

        // PortId is a short, so values above 32767 cannot be passed in. In practice only negative
        // ports are rejected here.
        if ( ( PortId < 0 ) || ( PortId > 65535 )   ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid PortId specified.",  false, null);
			message = "GetDocInFile_MT : Invalid PortId  : "+PortId +"specified .";
			throw new JPISException( -6001, message);
    	}

        if ( ( cabinetName == null )) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid cabinet name specified.",  false, null);
			message = "GetDocInFile_MT : Invalid cabinet name  : "+cabinetName +"specified .";
			throw new JPISException( -6001, message);
    	}
		// The cabinet name is recorded before the remaining checks, so it is set even when a later
		// argument is rejected.
		JPISCabinetName.setCabinetName(cabinetName);
        // VolumeId and SiteId must be strictly positive, while DocIndex below may be 0.
        if ( ( VolumeId <= 0 ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid VolumeId specified.",  false, null);
			message = "GetDocInFile_MT : Invalid VolumeId  : "+VolumeId +"specified .";
			throw new JPISException( -6001, message);
    	}


        if ( ( SiteId <= 0 ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid SiteId specified.",  false, null);
			message = "GetDocInFile_MT : Invalid SiteId  : "+SiteId +"specified .";
			throw new JPISException( -6001, message);
    	}



         // A null user index is sent to the server as an empty string.
         if ( UserIndex == null  ) {
             UserIndex = new String( "" ) ;
         }



        if ( ( DocIndex < 0 ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid DocIndex specified.",  false, null);
			message = "GetDocInFile_MT : Invalid DocIndex  : "+DocIndex +"specified .";
			throw new JPISException( -6001, message);
    	}



        if ( ( oSiteName == null ) ) {
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT",  "Invalid Output Parameter For SiteName:NULL specified.",  false, null);
			message = "GetDocInFile_MT : Invalid Output Parameter For SiteName: "+oSiteName +"specified .";
			throw new JPISException( -6001, message);
    	}

		// Triger the Transaction.
        time2 = System.currentTimeMillis();

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before making JTSConnection:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");  
		}



        // Connection source, in order of precedence: per-cabinet JNDI settings read from the ini,
        // then the global JNDI settings, then a direct socket to JtsAddress:PortId, and finally
        // the caller's JtsCon.
        if( ( CImageServer.ISReadIni == true ) && (CImageServer.CabAppServer.get(cabinetName) != null) ) {
			try {

				 Properties env = new Properties();
				 env =(Properties) CImageServer.CabAppServer.get(cabinetName);
				 String pURL =  encodeForLDAP ( env.getProperty("PROVIDER_URL") );
				 String iNITIALCONTEXTFACTORY = encodeForLDAP ( env.getProperty("INITIAL_CONTEXT_FACTORY") );
				 String lOOKUPBEAN = encodeForLDAP ( env.getProperty("LOOKUP_BEAN") );
				 String uRLPACKAGEPREFIX = encodeForLDAP ( env.getProperty("URLPACKAGE_PREFIX") );
				 String pARTITIONNAME = encodeForLDAP ( env.getProperty("PARTITION_NAME") );


			 	 if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					 CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Registered JTS Conection :"+"\r\n" +"\t" +
										 "<PROVIDER_URL>"+pURL+"</PROVIDER_URL>"+" <INITIAL_CONTEXT_FACTORY>"+iNITIALCONTEXTFACTORY+"</INITIAL_CONTEXT_FACTORY>"+" <LOOKUP_BEAN>"+lOOKUPBEAN+"</LOOKUP_BEAN>"+" "+"");
				 } 

				 JtsIsrvr = new JtsImgSrvr( ISEncoding );
				 JtsIsrvr.NGOConnectToServer(  pURL, iNITIALCONTEXTFACTORY, lOOKUPBEAN, uRLPACKAGEPREFIX, pARTITIONNAME );


				 // JtsCloseConFlag marks a connection this method opened itself. Every exit path
				 // closes the connection only when this flag is set, so a JtsCon passed in by the
				 // caller stays open.
				 JtsCloseConFlag = true;

			} // try connect
			catch (JtsException JtsExcep ) {

				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
						CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"JTSConnection failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
				}
				CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
				message = "GetDocInFile_MT : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}

        }


        else if ((CImageServer.IsJNDI)){
			try {

				 JtsIsrvr = new JtsImgSrvr( ISEncoding );
				 JtsIsrvr.NGOConnectToServer(  CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName );

				 JtsCloseConFlag = true;

			} // try connect
			catch (JtsException JtsExcep ) {

				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
						CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"JTSConnection failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
				}
				CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
				message = "GetDocInFile_MT : "+JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}

        }

		else {
			if ( JtsCon == null ) {
                try {
						JtsIsrvr = new JtsImgSrvr(  ISEncoding );
						JtsIsrvr.NGOConnectToServer( JtsAddress, PortId, 0 );
						JtsCloseConFlag = true;
				} // try connect
					catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
							CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"JTSConnection failed:"+"\r\n" +"\t" +
											"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
						}
						CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", JtsExcep.errorMsg, false, null, JtsExcep);
						message = "GetDocInFile_MT : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
			} // if	JtsCon == null
			else {
				// The caller's connection is wrapped here, not opened, so JtsCloseConFlag stays
				// false and the caller keeps ownership of it.
				JtsIsrvr = new JtsImgSrvr(  JtsCon, ISEncoding );
			}
		}	// else

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After JTSConnection and before NGOISGetDocument:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
		} 



		JPDBInteger oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBShort oRemoteSiteId = new JPDBShort();
        JPDBShort oRemotePortId = new JPDBShort();
		JPDBString oRemoteSiteAdd = new JPDBString();


        // IsIndex carries the volume and document identity to the remote fetch.
        IsIndex.m_sVolumeId = VolumeId; 
		IsIndex.m_nDocIndex = DocIndex; 
		
		JPDBString Version = new JPDBString();
        JPDBShort DocHeader = new JPDBShort();
        JPDBShort VolBlockHeader = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort OldVolumeId = new JPDBShort();
        JPDBShort oSMSType = new JPDBShort();
        JPDBChar oIsEncrypt = new JPDBChar();
        JPDBInteger oActualDocSize = new JPDBInteger();
        JPDBString oFileExt = new JPDBString();
        JPDBString oFileType = new JPDBString();

        time3=System.currentTimeMillis();
        try {
            JtsIsrvr.NGOISGetDocument( cabinetName, 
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
									  oFileType);

			// A non-zero SQL status is a server-side failure even though no exception was thrown.
			// The connection is closed before the error is raised.
			if ( oSQLStat.value != 0 ) {
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",  oSQLStat.errorMsg,  false, null);
	
				if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"NGOISGetDocument failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <SQLStat>"+oSQLStat.value+"</SQLStat>"+"");
				}
				if ( JtsCloseConFlag == true ) {
					JtsIsrvr.NGOCloseConnection();
				}
				message = "GetDocInFile_MT : "+oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value, message);
	
	 		}
		} catch (JtsException Excep) {
		
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);

			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"NGOISGetDocument failed:"+"\r\n" +"\t" +
										"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <JtsCode>"+JtsCode+"</JtsCode>"+"");
			}
			if ( JtsCloseConFlag == true ) {
				JtsIsrvr.NGOCloseConnection();
			}
			message = "GetDocInFile_MT : "+Excep.errorMsg;
			throw new JPISException(JtsCode, message);
		}  // catch



        time4=System.currentTimeMillis();

		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After NGOISGetDocument:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
		}


		// Skip the document header, except for "V" and "U" file types on SMS type 1
		if(oSMSType.value != 1 || (!"V".equals(oFileType.value)&&! "U".equals(oFileType.value)))
			oDocOffset.value += DocHeader.value;

		
        // The read length is the stored size from the server, which for encrypted documents may
        // differ from oActualDocSize.
        int ReadSize = oDocSize.value;

		char IsEncrypt = oIsEncrypt.value;


        try {

        	// retreive document on local disk from remote SMS
			boolean BError = false;
			short port = 0;
			// A per-site SMS address in the ini overrides the remote address and port returned by
			// NGOISGetDocument. If either ini value is empty or the port does not parse, the
			// server-reported values are used instead.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);
			try {
				// Short.parseShort accepts only -32768..32767, so a configured port above 32767
				// sets BError and falls back to the server-reported address.
				port = Short.parseShort(tempstr2);
			    } catch (NumberFormatException e) {
				     BError = true;
			    }
			
	        time5 = System.currentTimeMillis();
	
	
			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
				CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before ISGetRemoteDocInFile_MT:"+"\r\n" +"\t" +
											"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
			}
			
	
			// Encrypted documents are fetched into the cache area first
			if(IsEncrypt == 'Y' || IsEncrypt == 'y'){

				String tmpFile = DocFileName.substring(DocFileName.lastIndexOf(System.getProperty("file.separator"))+1);
				EFileName = CImageServer.CacheDir.getAbsolutePath() + System.getProperty("file.separator") + tmpFile ; //Encrypted file resides in cache area

                				
                // This fallback call passes the cabinet, SMS type, connection and file metadata,
                // while the ini-address call below passes only the location fields.
                if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || (BError == true)) {
                        CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                          oRemoteSiteId.value, 
						                                          oRemoteSiteAdd.value, 
						                                          oRemotePortId.value, 
						                                          oVolBlockId.value, 
						                                          oVolBlockPath.value, 
						                                          ReadSize, 
						                                          oDocOffset.value, 
						                                          EFileName, 
						                                          OldVolumeId.value, 
						                                          DiskId.value, 
						                                          Version.value,
                                                                  cabinetName,
                                                                  oSMSType.value,
                                                                  JtsIsrvr,
																  DocIndex,
																  oFileExt.value,
																  oFileType.value);

                }

				else {

				// Which SMS endpoint was chosen is logged at level 6 so the override can be
				// traced.
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                  oRemoteSiteId.value, 
						                                  tempstr1, 
						                                  port, 
						                                  oVolBlockId.value, 
						                                  oVolBlockPath.value, 
						                                  ReadSize, 
						                                  oDocOffset.value, 
						                                  EFileName, 
						                                  OldVolumeId.value, 
						                                  DiskId.value, 
						                                  Version.value
                        );

               }
			} //encryption check
			else {
                // Unencrypted documents are written straight to DocFileName using the same address
                // selection as the encrypted branch.
                if(tempstr1.equalsIgnoreCase("") || tempstr2.equalsIgnoreCase("") || (BError == true)) {
                        CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                          oRemoteSiteId.value, 
						                                          oRemoteSiteAdd.value, 
						                                          oRemotePortId.value, 
						                                          oVolBlockId.value, 
						                                          oVolBlockPath.value, 
						                                          ReadSize, 
						                                          oDocOffset.value, 
						                                          DocFileName, 
						                                          OldVolumeId.value, 
						                                          DiskId.value, 
						                                          Version.value,
                                                                  cabinetName,
                                                                  oSMSType.value,
                                                                  JtsIsrvr,
																  DocIndex,
																  oFileExt.value,
																  oFileType.value);

                }

                else {
                    CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
                    CPISIOInterface.ISGetRemoteDocInFile_MT(  IsIndex,
						                                      oRemoteSiteId.value, 
						                                      tempstr1, 
						                                      port, 
						                                      oVolBlockId.value, 
						                                      oVolBlockPath.value, 
						                                      ReadSize, 
						                                      oDocOffset.value, 
						                                      DocFileName, 
						                                      OldVolumeId.value, 
						                                      DiskId.value, 
						                                      Version.value
                            );

                }
			}//else encryption
	
	
	        time6 = System.currentTimeMillis();
	
	
			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
				CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"After ISGetRemoteDocInFile_MT:"+"\r\n" +"\t" +
											"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
			}


		} catch(JPISException ISExcep) {

			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"ISGetRemoteDocInFile_MT failed:"+"\r\n" +"\t" +
								"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+" <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>"+"");                        
			}

			// A failed remote fetch is rethrown unchanged after closing an owned connection, which
			// preserves the original error code.
			if ( JtsCloseConFlag == true ) {
				JtsIsrvr.NGOCloseConnection();			
			}

			throw ISExcep;          
		}

		// Decrypt the cached encrypted document into the target file
		if(IsEncrypt == 'Y' || IsEncrypt == 'y'){

			// Fresh holders are used for the volume query. The caller's oSiteName object keeps the
			// site name set by NGOISGetDocument, because only the local reference is replaced.
			oSiteName = new JPDBString() ;
			JPDBShort oHomeSite = new JPDBShort() ;
			JPDBString oVolumeName = new JPDBString() ;
			JPDBShort oVolBlockSize = new JPDBShort() ;
			JPDBChar oRepType = new JPDBChar() ;
			oVolBlockPath = new JPDBString() ;
			JPDBChar oVolEncrFlag = new JPDBChar() ;
			JPDBString oEncrSecret = new JPDBString() ; //Encryption/Decryption key
			JPDBString oSecretWordAlgorithm = new  JPDBString();
			JPDBString oEncrServiceClass = new JPDBString() ;


			try {
				// The key, algorithm and service class are per volume, so they are fetched only
				// for encrypted documents, after the encrypted bytes are already in the cache.
				JtsIsrvr.NGOISGetVolumeAttributes( cabinetName, VolumeId, oHomeSite, 
												   oSiteName, oVolumeName, 
												   oVolBlockSize, oRepType, oVolBlockPath,
												   oSQLStat,
												   oVolEncrFlag, oSecretWordAlgorithm, oEncrSecret, oEncrServiceClass );
	
				// Without volume attributes the cached file cannot be decrypted, so a non-zero
				// status aborts the call here.
				if ( oSQLStat.value != 0 ) {
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT",  oSQLStat.errorMsg,  false, null);
					message = " GetDocInFile_MT : "+oSQLStat.errorMsg;
					if ( JtsCloseConFlag == true ) {
						JtsIsrvr.NGOCloseConnection();			
					}
					throw new JPISException(oSQLStat.value, message);		
				}						
				EncrKey = oEncrSecret.value;
				SecretWordAlgorithm = oSecretWordAlgorithm.value;
				EncrServiceClass = oEncrServiceClass.value;
			} catch(JtsException Excep) {
				int  JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5 , JtsCode, "GetDocInFile_MT", Excep.errorMsg, false, null, Excep);
				message = " GetDocInFile_MT : "+Excep.errorMsg;
				if ( JtsCloseConFlag == true ) {
					JtsIsrvr.NGOCloseConnection();			
				}
				throw new JPISException(JtsCode, message);		
			}

			if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
					CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before DecryptDoc_MT:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");                        
			}                               
		
			try {

				// Decrypt Encrypted File Here
				if ( EncrServiceClass != null && !"".equals(EncrServiceClass) ) {
					try {
						Class customEncryClass = Class.forName(EncrServiceClass);
						ISEncryptionService obj = (ISEncryptionService) customEncryClass.newInstance();
						obj.decryptDoc(EFileName, DocFileName, UserIndex);
					} catch (ClassNotFoundException cnfe) {
						CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Custom Encrypted Class not found.", false, null, cnfe);
						message = "GetDocInFile_MT : Custom Encrypted Class not found.";
						throw new JPISException( -6001, message);	
					} catch (IllegalAccessException iae) {
						CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Not able to access Custom Encryption.", false, null, iae);
						message = "GetDocInFile_MT : Not able to access Custom Encryption.";
						throw new JPISException( -6001, message);	
					} catch (IllegalArgumentException iaex) {
						CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Illegal argument in custom encryption method.", false, null, iaex);
						message = "GetDocInFile_MT : Illegal argument in custom encryption method.";
						throw new JPISException( -6001, message);	
					} catch (Exception e) {
						String Message = e.getMessage();
						CPISGeneral.ErrorLog_MT(4, -7000, "GetDocInFile_MT", Message, false, null, e);
						message = "GetDocInFile_MT : " + Message;
						throw new JPISException(-7000, message);							
					}
				} else {
					CPISSecureTxn.DecryptDoc_MT(EFileName, SecretWordAlgorithm, EncrKey, DocFileName);
				}
			} catch(JPISException ISExcep ) { 
				if ( JtsCloseConFlag == true ) {
					JtsIsrvr.NGOCloseConnection();	
				}
				throw ISExcep;
			}
		}

        endtime = System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG==true){
        	// The tab-separated columns are: validation, connection, NGOISGetDocument, SMS config
        	// lookup, remote fetch, and decrypt plus cleanup. For example, times
        	// 0,5,20,90,95,400,410 log 5 15 70 5 305 10 and a total of 410.
        	String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocInFile_MT" + "\t\t" + (time2 - time1) + "\t" + (time3 - time2) + "\t" + (time4 - time3) + "\t" + (time5 - time4) + "\t" + (time6 - time5) + "\t" + (endtime - time6) + "\tTotal Time : " + (endtime - time1);
        			
            CPISGeneral.ErrorLog_MT(0, 0, "GetDocInFile_MT",  TimeMessage ,  false, null);
        }


		if ( CImageServer.DebugLog.isDebugEnabled() == true ) {
			CImageServer.DebugLog.debug( "GetDocInFile_MT = "+"Before returning from GetDocInFile_MT:"+"\r\n" +"\t" +
									"<VolumeId>"+VolumeId+"</VolumeId>"+" <SiteId>"+SiteId+"</SiteId>"+" <DocIndex>"+DocIndex+"</DocIndex>"+"");
		}

		// This is the normal-path close. It runs only after the fetch and any decryption have
		// completed.
		if ( JtsCloseConFlag == true ) {
			JtsIsrvr.NGOCloseConnection();			
		}
    
    } catch (Exception e) {
	    int JtsCode = -1000 ;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode, "GetDocInFile_MT/Exception", e.getMessage(), false, null, e);

		message = "GetDocInFile_MT/Exception : "+e.getMessage() ;

		if ( JtsCloseConFlag == true ) {
			JtsIsrvr.NGOCloseConnection();			
		}

		throw new JPISException(JtsCode, message);
    } catch (Error er) {
	    int JtsCode = -1000 ;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode, "GetDocInFile_MT/Error", er.getMessage(), false, null, er);

		message = "GetDocInFile_MT/Error : "+er.getMessage() ;

		if ( JtsCloseConFlag == true ) {
			JtsIsrvr.NGOCloseConnection();			
		}

		throw new JPISException(JtsCode, message);
    } finally {	// delete temp file for encryption
		if(EFileName != null) {
		    File hFile = new File(EFileName);
		    if ( hFile.exists() ) {
			    hFile.delete();
		    }
		}
    }

	} // close GetDocInFile

}
