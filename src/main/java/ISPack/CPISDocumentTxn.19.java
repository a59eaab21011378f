package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.RandomAccessFile;

/**
 * Entry points for document transactions against the transaction server and the source and
 * destination SMS. Every failure reaches the caller as a JPISException.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode {

	// Validates the connection and cabinet arguments for replicating a document, opens the
	// transaction server connection when no handle is given, and hands the work to the
	// overload that takes the image server object.
	public static void ReplicateDocument_MT ( JtsConnection JtsCon,
				String TxnAddress,
				short PortId,
				CSMSRqstr hRemoteSMSSrc,
				String SMSAddressSrc,
				short SMSPortIdSrc,
				CSMSRqstr hRemoteSMSDest,
				String SMSAddressDest,
				short SMSPortIdDest,				
				String cabinetName,
				JPISIsIndex IsIndex,
				short ReplicaSite,
				int UserId,
				boolean RepLogFlag,
				RandomAccessFile repLogFile,
				JPDBString SiteName,
				JPDBInteger LockBy,
				JPDBShort ProcId
		  )throws JPISException
	{	
		JtsImgSrvr JtsIsrvr 			= null;
		CSMSRqstr lhRemoteSMSSrc 		= null;
		CSMSRqstr lhRemoteSMSDest 		= null;

		// Set only when this method opens the transaction server connection itself, so that a
		// connection handed in by the caller is never closed here.
		boolean JtsCloseConFlag 		= false;
		boolean SMSCloseConFlagSrc 		= false;
		boolean SMSCloseConFlagDest 	= false;
		
		String ISEncoding				= CImageServer.ISEncoding;
		String message 					= null;
		int lVolBlockId 				= -1;

		try {
			
			// A connection can come from an existing handle or from an address. Failing only when
			// both are absent lets either one be enough.
			if(  (JtsCon == null) && (TxnAddress == null) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",RepLogFlag,repLogFile );
				
				message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
				

			}
			if(  ( PortId < 0 ) || ( PortId > 65535) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid PortId specified for Transaction Server.",RepLogFlag,repLogFile );
				
				message = "Invalid PortId : "+PortId + " specified for Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(  (hRemoteSMSSrc == null) && (SMSAddressSrc == null) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Socket Handle or Connection parameters to connect to Source SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
				throw new JPISException(-6001,message);
				

			}
			if(  ( SMSPortIdSrc < 0 ) || ( SMSPortIdSrc > 65535) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid PortId specified for Source SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid PortId : "+SMSPortIdSrc + " specified for Source SMS.";
				throw new JPISException(-6001,message);
			}
			
			if(  (hRemoteSMSDest == null) && (SMSAddressDest == null) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Socket Handle or Connection parameters to connect to Destination SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
				throw new JPISException(-6001,message);
				

			}
			if(  ( SMSPortIdDest < 0 ) || ( SMSPortIdDest > 65535) ) {

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid PortId specified for Destination SMS.",RepLogFlag,repLogFile );
				
				message = "Invalid PortId : "+SMSPortIdDest + " specified for Destination SMS.";
				throw new JPISException(-6001,message);
			}
			
			if( cabinetName == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid cabinet name specified.",RepLogFlag,repLogFile );

				message = "Invalid Cabinet Name : "+cabinetName + " specified.";
				throw new JPISException(-6001,message);
			}
			// The cabinet name is recorded before the remaining arguments are checked, so it is
			// set even when a later check throws.
			JPISCabinetName.setCabinetName(cabinetName);

			if( IsIndex == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid IsIndex specified.",RepLogFlag,repLogFile );

				message = "Invalid IsIndex : "+"NULL" + "  specified.";
				throw new JPISException(-6001,message);
			}
			// Zero and negative site numbers are rejected, so a valid replica site starts at 1.
			if( ReplicaSite <= 0 ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid ReplicaSite specified.",RepLogFlag,repLogFile );

				message = "Invalid ReplicaSite : "+ReplicaSite + " specified.";
				throw new JPISException(-6001,message);
			}
			if( SiteName == null ) {
				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Output Parameter For SiteName:NULL specified.",RepLogFlag,repLogFile );

				message = "Invalid Output Parameter For SiteName:NULL specified.";
				throw new JPISException(-6001,message);
			}

			if( LockBy == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Output Parameter For LockBy:NULL specified.",RepLogFlag,repLogFile );

				message = "Invalid Output Parameter For LockBy: "+LockBy + " specified.";
				throw new JPISException(-6001,message);
			}

			if( ProcId == null ){

				CPISGeneral.ErrorLog_MT (3,-6001, "ReplicateDocument_MT",
						"Invalid Output Parameter For ProcId:NULL specified.",RepLogFlag,repLogFile );
				message = "Invalid Output Parameter For ProcId : "+ProcId + " specified.";
				throw new JPISException(-6001,message);
			}

			// The JNDI setting takes precedence: a fresh connection is opened through the provider
			// URL even when a JtsCon handle was supplied.
			if( CImageServer.IsJNDI ) {

				try{
					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
							CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					JtsCloseConFlag = true;
				}catch(JtsException JtsExcep) {
					
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5,JtsCode, "ReplicateDocument_MT",
							JtsExcep.errorMsg,false,null,JtsExcep);

					// The JNDI failure is logged without the replication log file, while the
					// socket failure below is written to it.
					message = "ReplicateDocument_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else if(JtsCon == null) {					

				try{
					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer (TxnAddress, PortId,0);
					JtsCloseConFlag = true;
				}catch(JtsException JtsExcep) {
					
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT( 5,JtsCode, "ReplicateDocument_MT",
							JtsExcep.errorMsg,RepLogFlag,repLogFile,JtsExcep);

					message = JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else  {

				// This wraps the caller's connection without opening a new one, so JtsCloseConFlag
				// stays false and the connection is left open for the caller.
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding);
			}
			try {


				// Null and 0 are passed for the overload's parameters after the source SMS port.
				// The image server object built above carries the transaction server connection.
				CPISDocumentTxn.ReplicateDocument_MT (hRemoteSMSSrc,SMSAddressSrc,SMSPortIdSrc,null,(short)0,JtsIsrvr,
						hRemoteSMSDest, SMSAddressDest, SMSPortIdDest,cabinetName,IsIndex,ReplicaSite,UserId,RepLogFlag,repLogFile,
						SiteName,LockBy,ProcId  );

			} catch(JPISException e) {

				// The connection this method opened is closed before the error is passed on, so a
				// failed replication does not leave it open.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();

				throw e;

			}	
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		}
		catch (Exception e) {

			// Any Exception reaching this point is logged and rethrown under code -1000 with its
			// message prefixed. Only the message survives, not the original exception type.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(  -1000,JtsCode,
					"ReplicateDocument_MT/Exception", e.getMessage(),false,null,e);

			message = "ReplicateDocument_MT/Exception : " + e.getMessage();

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch (Error er) {

			// Errors are also turned into a JPISException with code -1000, so callers only ever
			// need to handle JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(  -1000,JtsCode,
					"ReplicateDocument_MT/Error", er.getMessage(),false,null,er);

			message = "ReplicateDocument_MT/Error : " + er.getMessage();

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}

	}	
}
