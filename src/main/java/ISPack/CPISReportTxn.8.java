package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;

/**
 * Static helpers that ask the image server for data reports and document sizes. Each call
 * validates its inputs, opens or reuses a connection, makes one server call, and turns every
 * failure into a JPISException.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants {

	/**
	 * Puts the data report for one volume and site of a cabinet into DocSum. A JtsCon supplied by
	 * the caller is used as-is and never closed here.
	 */
	static public void GetDataReport_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
								String cabinetName, short VolumeId, short SiteId, JPDBInteger DocSum)
								throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();

		JtsImgSrvr JtsIsrvr = null;
		// Set to true only after this method has opened its own connection. Every close below is
		// guarded by this flag, so a connection the caller owns stays open.
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
	   
		try {
			// The request is rejected only when both JtsCon and JtsAddress are null. Either one
			// alone is enough, and in JNDI mode neither is used.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
								   "GetDataReport_MT", 
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									   false, null);
				message = "GetDataReport_MT : Invalid Socket Handle or "+
							"Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// PortId is a short, so it can never exceed 65535. In practice this check rejects only
			// negative ports.
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
								"GetDataReport_MT", 
								"Invalid PortId specified for Transaction Server.", 
									  false, null);
				message = "GetDataReport_MT : Invalid PortId : "+
									PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDataReport_MT", "Invalid cabinetName specified", 
															  false, null);
				message = "GetDataReport_MT : Invalid Cabinet Name (null) Specified.";  
				throw new JPISException(-6001,message);
			}

			// A VolumeId of zero or less is rejected. SiteId is passed through without any check.
			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDataReport_MT", "Invalid VolumeId specified", 
												 false, null);
				message = "GetDataReport_MT : Invalid VolumeId :"+ VolumeId +
														"specified Specified.";
				throw new JPISException(-6001,message);
			}

			if(DocSum == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
							"GetDataReport_MT", "Invalid Output Parameter For DocSum:NULL specified.", 
																 false, null);
				// DocSum is null here, so the message reads "null".
				message = "GetDataReport_MT: Invalid DocSum : "+DocSum+" specified.";
				throw new JPISException(-6001,message);
			}

            //get the connection
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
                            CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // The flag is still false at this point, so the outer catch never tries to
                    // close this null server object.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,
                            "GetDataReport_MT/NGOConnectToServer",
                             JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "GetDataReport_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            } else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// The flag is set only after the connect call returns. A failed connect
					// therefore leaves nothing to close.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch(JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										"GetDataReport_MT/NGOConnectToServer",
										JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetDataReport_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else {
				// This wraps the caller's connection. JtsCloseConFlag stays false, so the
				// connection is left open for the caller.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				JtsIsrvr.NGOISGetDataReport(cabinetName, VolumeId, SiteId, DocSum, oSQLStat);

				// A nonzero oSQLStat means the server reported a failure even though no
				// JtsException was thrown. Its value becomes the exception code.
				if(oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								"GetDataReport_MT/NGOISGetDataReport", 
								oSQLStat.errorMsg,false,null);
					message = "GetDataReport_MT/NGOISGetDataReport : "+oSQLStat.errorMsg;
 					
					// The connection is closed before the throw, because the throw skips the
					// normal close further down.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			} catch(JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
							"GetDataReport_MT",
							Excep.errorMsg,false,null,Excep);
				message = "GetDataReport_MT/NGOISGetDataReport : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}

			// Normal path: close only the connection this method opened.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			return;
		
		}catch(Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDataReport_MT/Exception",
								 e.getMessage(),false,null,e);
			message = "GetDataReport_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDataReport_MT/Error",
								er.getMessage(),false,null,er);
			message = "GetDataReport_MT/Error : "+er.getMessage(); 
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}

	/**
	 * Same flow as GetDataReport_MT, but limited to the StartDate/EndDate range. The dates go to
	 * the server unchecked, and null is allowed.
	 */
	static public void GetPeriodicDataReport_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
						String cabinetName, short VolumeId, short SiteId, String StartDate,
						String EndDate, JPDBInteger DocSum) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();

		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try {
			// Both connection inputs must not be null at the same time. In JNDI mode neither is
			// used.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									   "GetPeriodicDataReport_MT", 
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									   false, null);
				message = "GetPeriodicDataReport_MT : Invalid Socket Handle or "+
							"Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// A short cannot be above 65535, so only negative ports fail this test.
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
								"GetPeriodicDataReport_MT", 
								"Invalid PortId specified for Transaction Server.", 
									  false, null);
				message = "GetPeriodicDataReport_MT : Invalid PortId : "+
									PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPeriodicDataReport_MT", "Invalid cabinetName specified", 
														 false, null);
				message = "GetPeriodicDataReport_MT : Invalid cabinetName (null) specified.";
				throw new JPISException(-6001,message);
			}

			if(VolumeId <= 0) {
				CPISGeneral.ErrorLog_MT(3, -6001,
						"GetPeriodicDataReport_MT", "Invalid VolumeId specified", 
													 false, null);
				message = "GetPeriodicDataReport_MT : Invalid VolumeId :"+VolumeId +" specified.";
				throw new JPISException(-6001,message);
			}

			if(DocSum == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
							"GetPeriodicDataReport_MT", 
					"Invalid Output Parameter For DocSum:NULL specified.", 
																 false, null);
				// DocSum is null here, so the message shows "null".
				message = "GetPeriodicDataReport_MT: Invalid DocSum : "+DocSum+" specified.";
				throw new JPISException(-6001,message);
			}

            //get the connection
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
                            CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // Marks that this method owns the connection and must close it on every exit.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // Connect failed: the flag is still false, so no close will be tried on this
                    // null server object.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,
                            "GetPeriodicDataReport_MT/NGOConnectToServer",
                                JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "GetPeriodicDataReport_MT/NGOConnectToServer : "+
									JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            } else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch(JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										"GetPeriodicDataReport_MT/NGOConnectToServer",
										JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetPeriodicDataReport_MT/NGOConnectToServer : "+
																	JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else {
				// This uses the caller's connection, which is not closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				JtsIsrvr.NGOISGetPeriodicDataReport(cabinetName, VolumeId, SiteId, 
													StartDate, EndDate, DocSum, oSQLStat);

				// The server signals failure through oSQLStat rather than by throwing. Close
				// first, then throw with that code.
				if(oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
								"GetPeriodicDataReport_MT", 
								oSQLStat.errorMsg,false,null);
					message = "GetPeriodicDataReport_MT/NGOISGetPeriodicDataReport : "+
																	oSQLStat.errorMsg;
 					
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			} catch(JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
							"GetPeriodicDataReport_MT",
							Excep.errorMsg,false,null,Excep);
				message = "GetPeriodicDataReport_MT/NGOISGetPeriodicDataReport : "+
																		Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			
			// Close only a connection that was opened in this method.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			return;

		}catch(Exception e) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetPeriodicDataReport_MT/Exception",
								 e.getMessage(),false,null,e);
			message = "GetPeriodicDataReport_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,
								"GetPeriodicDataReport_MT/Error",
									er.getMessage(),false,null,er);
			message = "GetPeriodicDataReport_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		} 
	}

	/**
	 * Puts into DocSize the size of the document identified by IsIndex (volume and document index)
	 * in cabinetName. A caller-supplied JtsCon is never closed here.
	 */
	static public void GetDocSize_MT(JtsConnection JtsCon, String JtsAddress, short PortId, 
										String cabinetName, JPISIsIndex IsIndex, JPDBInteger DocSize) 
																throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;
		
		try {
			// Rejected only when both connection inputs are null. The JNDI path ignores both.
			if(JtsCon == null && JtsAddress == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									   "GetDocSize_MT", 
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
									   false, null);
				message = "GetDocSize_MT : Invalid Socket Handle or "+
									"Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// PortId is a short, so only negative values fail this test.
			if(PortId < 0 || PortId > 65535) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDocSize_MT", 
									"Invalid PortId specified for Transaction Server.", 
										  false, null);
				message = "GetDocSize_MT : Invalid PortId : "+
						PortId+" specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDocSize_MT", "Invalid cabinetName specified", 
																	false, null);
				message = "GetDocSize_MT : Invalid Cabinet Name (null) Specified.";  
				throw new JPISException(-6001,message);
			}

			// The cabinet name is recorded right after its null check, so it is set even if the
			// IsIndex or DocSize check below then fails.
			JPISCabinetName.setCabinetName(cabinetName);

			if(IsIndex == null) {
				CPISGeneral.ErrorLog_MT(3, -6001,
									"GetDocSize_MT", "Invalid IsIndex specified", 
														false, null);
				message = "GetDocSize_MT : Invalid IsIndex (null) Specified.";  
				throw new JPISException(-6001,message);
			}

			if(DocSize == null) {
				CPISGeneral.ErrorLog_MT(3,-6001,
					"GetDocSize_MT", "Invalid Output Parameter For DocSize:NULL specified.", 
																		false, null);
				// DocSize is null here, so the message shows "null".
				message = "GetDocSize_MT: Invalid DocSize : "+DocSize+" specified.";
				throw new JPISException(-6001,message);
			}

            //get the connection
            if (CImageServer.IsJNDI) {
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, 
                            CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                    // The flag marks that this method opened the connection and owns its close.
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    // Connect failed: the flag is still false, so no close is tried on this null
                    // server object.
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,
                            "GetDocSize_MT/NGOConnectToServer",
                            JtsExcep.errorMsg,false,null,JtsExcep);
                    message = "GetDocSize_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                }
            } else if(JtsCon == null) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				} catch(JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,
										"GetDocSize_MT/NGOConnectToServer",
										JtsExcep.errorMsg,false,null,JtsExcep);
					message = "GetDocSize_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else {
				// The caller's connection is wrapped and left open on return.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}

			try {
				// Both the volume and the document are taken from IsIndex. Neither field is
				// range-checked here.
				JtsIsrvr.NGOISGetDocSize(cabinetName, IsIndex.m_sVolumeId, 
					IsIndex.m_nDocIndex, DocSize, oSQLStat);

				// A nonzero oSQLStat reports a server-side failure. The connection is closed
				// before the throw skips the normal close.
				if(oSQLStat.value != 0) {
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,
										"GetDocSize_MT", 
										oSQLStat.errorMsg,false,null);
					message = "GetDocSize_MT/NGOISGetDocSize : "+oSQLStat.errorMsg;
 					
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();

					throw new JPISException(oSQLStat.value,message);
				}
			} catch(JtsException Excep) {
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,
								"GetDocSize_MT",
								Excep.errorMsg,false, null,Excep);
				message = "GetDocSize_MT/NGOISGetDocSize : "+Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}

			// Close only the connection opened by this method.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

			return;
		
		}catch(Exception e) {
			int JtsCode = -1000; 
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocSize_MT/Exception",
								 e.getMessage(),false,null,e);
			message = "GetDocSize_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}catch(Error er) {
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"GetDocSize_MT/Error",
								er.getMessage(),false,null,er);
			message = "GetDocSize_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	} 
}
