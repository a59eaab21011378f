package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.util.Vector;

/**
 * Compacts one volume block: fetches a compaction report from the Transaction Server, rewrites the
 * block, then reports the result back to the server.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants 
{
	/**
	 * LockBy and ProcId are output holders that must be non-null; they are passed to both the
	 * report and the compaction calls on the server.
	 */
	public static void CompactVolumeBlock_MT(JtsImgSrvr	JtsIsrvr,
											 String		JtsAddress,
											 short		PortId,
											 String		cabinetName,
											 short		VolumeId,
											 int		VolBlockId,
											 short		SiteId,
											 int		UserId,
											 JPDBInteger	LockBy,
											 JPDBShort	ProcId)
	throws JPISException
	{
		// Set only when this method opens the connection itself. A caller's connection is never
		// closed here, so every exit path checks this flag before calling NGOCloseConnection.
		boolean JtsCloseConFlag = false;	// flag for closing connection to ServerCare

		String message = null;
		String ISEncoding = CImageServer.ISEncoding;

		try
		{
			// ***** ALLOW JtsIsrvr To be Null for Choice of JSKT or JNDI Connections		
			// ***** If Specified Value Of Connection Type as JNDI then Make JtsIsrvr to Null
			//		 and it will be assigned by NGOConnectionServer()  using JNDI.
			// ***** BUT IF NOT SPECIFIED THEN USE CONNECTION REFERENCE PASSED AS PARAMETER.
			// ****** IF No connection Reference is Specified then create a new connection using JSKT.

			// Check for valid parameters			
			if (JtsIsrvr == null && JtsAddress == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid Socket Handle or Connection parameters " +
							"to connect to Transaction Server.";

				throw new JPISException(-6001, message);
			}

			if (PortId < 0 || PortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid PortId specified for Transaction Server.",
								false, null);
				message = "CompactVolumeBlock_MT: Invalid PortId : "+PortId +" specified for Transaction Server.";
				throw new JPISException(-6001, message);
			}

			// for cabinet name
			if (cabinetName == null)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid cabinet name specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
				throw new JPISException(-6001, message);
			}

			if (VolumeId <= 0)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid VolumeId specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid VolumeId : "+VolumeId+" specified.";
				throw new JPISException(-6001, message);
			}
			
			if (SiteId <= 0)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid SiteId specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid SiteId : "+SiteId+" specified.";
				throw new JPISException(-6001, message);
			}

			// Zero is accepted here, while VolumeId and SiteId must be at least 1.
			if (VolBlockId < 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid VolBlockId specified.",
								false, null);
				message = "CompactVolumeBlock_MT : Invalid VolBlockId : "+VolBlockId+" specified.";
				throw new JPISException(-6001, message);
			}

			
			if(LockBy == null)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid Output Parameter For LockBy:NULL specified.",
								false, null);
				message = "Invalid Output Parameter For LockBy : "+LockBy+" specified.";
				throw new JPISException(-6001, message);
			}

			if(ProcId == null)
			{
				
				CPISGeneral.ErrorLog_MT(3, -6001, 
								"CompactVolumeBlock_MT",
								"Invalid Output Parameter For ProcId:NULL specified.",
								false, null);
				message = "Invalid Output Parameter For ProcId: "+ProcId+" specified.";
				throw new JPISException(-6001, message);
			}

			// ***** ALLOW JtsIsrvr To be Null for Choice of JSKT or JNDI Connections		
			// ***** If Specified Value Of Connection Type as JNDI then Make JtsIsrvr to Null
			//		 and it will be assigned by NGOConnectionServer()  using JNDI.
			// ***** BUT IF NOT SPECIFIED THEN USE CONNECTION REFERENCE PASSED AS PARAMETER UPTO NOW.
			//	IF No connection Reference is Specifed then create a new connection using JSKT.

			if (CImageServer.IsJNDI)
			{
				// Under JNDI any connection the caller passed is replaced, and JtsAddress and
				// PortId are not used to connect.
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, 
									 CImageServer.ISJndiContextFactory,
									 CImageServer.ISLookupBean, 
									 CImageServer.ISUrlPackagePrefix,
									 CImageServer.ISPartitionName);

					JtsCloseConFlag = true ; // We Have Opened Connection and hence should Close
				}
				catch (JtsException JtsExcep)
				{
					// Pass null Server Care connection handle
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();
					
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer", 
									JtsExcep.errorMsg, false, null, JtsExcep);

					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else // Optional
			{
				// A caller-supplied connection is reused as is; only a missing one is opened here,
				// over the socket with JtsAddress and PortId.
				if (JtsIsrvr == null)
				{
					try
					{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);

						// this flag tells that JtsIsrvr is opened/allocated
						// within this method. Hence we should deallocate
						// it ourselves. Otherwise, it should be deallocated
						// by the caller.
						JtsCloseConFlag = true;
					}
					catch (JtsException JtsExcep)
					{
						//Pass null Server Care connection handle
						JtsIsrvr = null;

						int JtsCode = JtsExcep.getErrorCode();
						
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOConnectToServer", 
										JtsExcep.errorMsg, false, null, JtsExcep);
		
						message = "CompactVolumeBlock_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw new JPISException(JtsCode, message);
					}
				}
			}

			// -- Fetch information of Deletion/Updation etc. From Transaction Server
			Vector		vDocList       = new Vector();
			JPDBString	oVolBlockPath  = new JPDBString();
			JPDBInteger	oTotalDocs     = new JPDBInteger();
			JPDBInteger	oSQLStat       = new JPDBInteger();
			JPDBString	oSiteAddress   = new JPDBString();
			JPDBShort	oPortId        = new JPDBShort();
			JPDBInteger oTotalDeletedDocs = new JPDBInteger();
			Vector		vDeletedDocList = new Vector();
			JPDBString	Version        = new JPDBString();
			JPDBShort	OldVolumeId    = new JPDBShort();
			JPDBShort	DiskId	       = new JPDBShort();
			JPDBShort	DocHeader      = new JPDBShort();
			JPDBShort	VolBlockHeader = new JPDBShort();
			JPDBShort	oSMSType       = new JPDBShort();

			try
			{
				// Fills the holders declared above, along with vDocList, vDeletedDocList, LockBy
				// and ProcId.
				JtsIsrvr.NGOISGetCompactionReport (cabinetName,
							VolumeId,
							SiteId,
							VolBlockId,
							UserId,
							(short) 2,
							oVolBlockPath,
							oTotalDocs,
							oSiteAddress,
							oPortId,
							Version,
							OldVolumeId,
							DiskId,
							DocHeader,
							VolBlockHeader,
							oSQLStat,
							vDocList,
							LockBy,
							ProcId,
							oSMSType,
							oTotalDeletedDocs,
							vDeletedDocList);

				// A non-zero status is a server-side failure even though no JtsException was
				// raised.
				if (oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolumeBlock_MT/NGOISGetCompactionReport", 
									oSQLStat.errorMsg, false, null);
					message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+oSQLStat.errorMsg;
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOISGetCompactionReport",message,
								    false, null, Excep);
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(JtsCode,message);
			}

			// The counts must match the vectors before copyInto. A shorter array makes copyInto
			// throw, and a longer one would leave null entries. For example, oTotalDocs 5 with 4
			// elements is rejected here.
			if (oTotalDocs.value != vDocList.size())
			{	
				message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+
					  "Invalid Vector returned by Transaction Server";
				CPISGeneral.ErrorLog_MT(5, -6002,
					 "CompactVolumeBlock_MT/NGOISGetCompactionReport",message,false, null);
		
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(-6002, message);
			}

			if (oTotalDeletedDocs.value != vDeletedDocList.size())
			{	
				message = "CompactVolumeBlock_MT/NGOISGetCompactionReport: "+
					  "Invalid Vector returned by Transaction Server for deleted docs";
				CPISGeneral.ErrorLog_MT(5, -6002,
					 "CompactVolumeBlock_MT/NGOISGetCompactionReport",message,false, null);
		
				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(-6002, message);
			}

			// Both arrays are sized from the server counts, which the checks above have tied to
			// the vector sizes.
			JPDBISDoc[] arrISDoc = new JPDBISDoc[oTotalDocs.value];
			vDocList.copyInto(arrISDoc);

			JPDBISDoc[] arrDeletedISDoc = new JPDBISDoc[oTotalDeletedDocs.value];
			vDeletedDocList.copyInto(arrDeletedISDoc);

			JPDBString ImgFileName = new JPDBString();
			JPDBString SMSLabel	   = new JPDBString();
			JPDBString SMSPath	   = new JPDBString();
			// Stays null unless oSMSType is 1, and is passed to ISCompactVolumeBlock_MT as null in
			// that case.
			CSMSRqstr  handleToSMS = null;

			// SMS type 1: remote SMS
			if (oSMSType.value == 1)
			{
				try
				{
					handleToSMS = new CSMSRqstr();
					CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, oSiteAddress.value, 
												  oPortId.value, false, null);
				}
				catch (JPISException Excep)
				{
					int JtsCode = Excep.m_nError;

					message = "CompactVolumeBlock_MT/ISConnectToRemoteSMS_MT: "+Excep.m_strMsg;
					CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/ISConnectToRemoteSMS_MT",
							    		message,false, null, Excep);
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					throw new JPISException(JtsCode,message);
				}
			}

			//-----------------------------------------------------------------------------------
			// Measuring the time taken by the compaction
			long t1=0,t2=0;
			//-----------------------------------------------------------------------------------

			try
			{
				t1 = System.currentTimeMillis();
				// On success, ImgFileName, SMSLabel and SMSPath name the image file. The cleanup
				// calls below use them to delete it.
				CPISIOInterface.ISCompactVolumeBlock_MT ((short)VolumeId, (short)SiteId, VolBlockId,
								     oVolBlockPath.value, arrISDoc, handleToSMS, 
								     ImgFileName, SMSLabel, SMSPath,
								     DocHeader.value, VolBlockHeader.value, OldVolumeId.value,
								     DiskId.value, Version.value,
								     cabinetName,
								     oSMSType.value,
								     JtsIsrvr,
								     arrDeletedISDoc);
			}
			catch (JPISException ISExcep)
			{
				// The remote SMS session is opened only for type 1, so it is closed only for type
				// 1.
				if (oSMSType.value == 1)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}

				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw ISExcep;
			}

			//-----------------------------------------------------------------------------------
			// Measuring the time taken by the compaction
			t2 = System.currentTimeMillis();
			// Elapsed milliseconds sent to the server. For example, t1 1000 and t2 1250 give 250.
			long duration = t2- t1;
			//-----------------------------------------------------------------------------------

			oSQLStat = new JPDBInteger();

			// oSQLStat was replaced with a fresh holder just before this, so a status left by the
			// report call cannot be read here.
			try
			{
				JtsIsrvr.NGOISCompactVolumeBlock(cabinetName, VolumeId, SiteId, 
								   VolBlockId, UserId, 
								   (short) 2, oSQLStat,
								  LockBy,
								  ProcId,
								  arrDeletedISDoc, duration);

				// The block has already been rewritten at this point. A failed server update means
				// the new block ('T') must be deleted for remote SMS.
				if (oSQLStat.value != 0)
				{
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "CompactVolumeBlock_MT/NGOISCompactVolumeBlock",
									oSQLStat.errorMsg, false, null);

					message = "CompactVolumeBlock_MT/NGOISCompactVolumeBlock: "+oSQLStat.errorMsg;

					// If deleting the new block fails, that error is rethrown in place of the
					// server status, after the SMS session is closed.
					if (oSMSType.value == 1)
					{
						try
						{
							// Delete the already created new BLOCK after unsuccessful completion
							CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value,
											   ImgFileName.value, 'T', handleToSMS);
						}
						catch (JPISException ISExcep)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
							throw ISExcep;
						}
					
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					}

					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();

				message = "CompactVolumeBlock_MT/NGOISCompactVolumeBlock : "+Excep.errorMsg;
				CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolumeBlock_MT/NGOISCompactVolumeBlock ",
								message, false, null, Excep);

				if (JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				// The connection is closed before the remote cleanup. ISDeleteImgFile_MT uses only
				// handleToSMS, not JtsIsrvr.
				if (oSMSType.value == 1)
				{
					try
					{
						// Delete the already created new BLOCK after unsuccessful completion
						CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value,
										   ImgFileName.value, 'T', handleToSMS);
					}
					catch (JPISException ISExcep)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						throw ISExcep;
					}
					
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
				}
				
				throw new JPISException(JtsCode, message);
			}

			// Only after the server has accepted the compaction is the old block ('O') deleted.
			if (oSMSType.value == 1)
			{
				try
				{
					// Delete the already created old BLOCK after successful completion
					CPISIOInterface.ISDeleteImgFile_MT(SMSLabel.value, SMSPath.value,
									   ImgFileName.value, 'O', handleToSMS);
				}
				catch (JPISException ISExcep)
				{
					if (JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					throw ISExcep;
				}
			}

			// Close order on success is the Transaction Server connection first, then the remote
			// SMS session.
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			if (oSMSType.value == 1)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
			}
	
			return;
		}
		catch(Exception e)
		{
			// Any Exception escaping the steps above becomes a JPISException with code -1000. A
			// connection this method opened is closed first.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode,"CompactVolumeBlock_MT/Exception", e.getMessage(), false, null, e);
			message = "CompactVolumeBlock_MT/Exception : "+e.getMessage();
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			// Errors are also turned into a JPISException with code -1000, so callers see only
			// JPISException.
			int JtsCode = -1000;

			CPISGeneral.ErrorLog_MT(-1000, JtsCode ,"CompactVolumeBlock_MT/Error", er.getMessage(), false, null, er);
			message = "CompactVolumeBlock_MT/Error : "+er.getMessage();
			if (JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode,message);
		}

	} // end CompactVolumeBlock_MT()
}
