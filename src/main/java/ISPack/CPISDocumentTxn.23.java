package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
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
import java.util.Vector;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{

	public static long time2;
	
	private static int NO_OF_RETRYS = 5;
	
/**
 * Uploads one stored document to S3 through AddDocumentToS31_MT, retrying only on error -10156.
 * Any other JPISException is logged and rethrown straight away. With NO_OF_RETRYS at 5, there are
 * at most five attempts.
 */
public static void AddDocumentToS3_MT(String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, String SessionID, short siteid, int docIndex, String Password, JPISIsIndex NewIsIndex )throws JPISException 
	{
		String srvrType ="";
		int count = 0;
		// count goes from 0 to 4. Error -10156 bumps the count and loops again while count is
		// below 4, so the fifth failure falls through to the log and rethrow.
		while(count<NO_OF_RETRYS)
		{
			try
		    {
			JtsConnection JtsCon = null;
			JPDBRecoverDocData oDocDBData =null;
			// Each attempt passes a null connection and null recovery data. The callee therefore
			// opens, and later closes, its own Transaction Server connection every try.
			AddDocumentToS31_MT(JtsCon, JtsAddress,PortId,cabinetName,  VolumeId,FileName, oDocDBData,SessionID,srvrType,siteid, docIndex, Password, NewIsIndex);
			}
			catch(JPISException Excep)
			{
				// Error -10156 is retried until the last attempt
				if(Excep.m_nError == -10156 && count < NO_OF_RETRYS -1)
				{
					if( CImageServer.DebugLog.isDebugEnabled( ) )
					       CImageServer.DebugLog.debug("AddDocumentToS3_MT = Error -10156 in AddDocumentToS3_MT retrying...:" +
				                              "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
				                              " <FileName>" + FileName + "</FileName>" +	" <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
					count++;
					continue;
				}
				CPISGeneral.ErrorLog_MT(3,Excep.m_nError, "AddDocumentToS3_MT", Excep.m_strMsg, false, null, Excep);
				if( CImageServer.DebugLog.isDebugEnabled( ) )
					CImageServer.DebugLog.debug("AddDocumentToS3_MT = Exception in AddDocumentToS3_MT:" +
				                              "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>" + 
				                              " <FileName>" + FileName + "</FileName>" + " <ErrorCode>" + Excep.m_nError  + "</ErrorCode>");
				throw Excep;
			}
			// Reached only when the call returned without throwing. Without this break the upload
			// would be repeated until the counter ran out.
			break;
		}
	}
	
/**
 * Reads the location of document docIndex on VolumeId from the Transaction Server, then hands the
 * local file FileName to CPISIOInterface.ISAdddocS3File_MT. On success it fills NewIsIndex, which
 * is an output parameter. Every failure surfaces as a JPISException.
 */
public static void AddDocumentToS31_MT(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData, String SessionID, String srvrType, short siteid, int docIndex, String Password, JPISIsIndex NewIsIndex )throws JPISException 
	{
	    if( CImageServer.DebugLog.isDebugEnabled( ) )
	           CImageServer.DebugLog.debug("AddDocumentToS3_MT = After entering AddDocumentToS3_MT:" +
                                          "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                                          " <FileName>" + FileName + "</FileName>" );            
		int	vSize = 0; 
		int     lVolBlockId = -1;
		JPDBString	oFileType=null;
		JPDBShort oSMSType = null;
		Vector  lvActiveRefNoDoList = new Vector();
		Vector  lvOldRefNoList = new Vector();
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		String ISEncoding = CImageServer.ISEncoding;
		String PasswordAlgorithm = null;
		String EncrKey = null;
		String EFileName=null;
		String EncrServiceClass = null;
		String FileExt="";


		// Any Exception or Error escaping this block is caught below and rethrown as a
		// JPISException with code -1000.
		try
	    {
			// Validate input parameters
			if(JtsCon == null && JtsAddress==null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null );
				message = "AddDocumentToS3_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException( -6001, message );

			}
			// PortId is a short and cannot exceed 32767, so in practice only negative values are
			// rejected here.
			if(  PortId < 0 || PortId >65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid PortId specified.", false, null );
				message = "AddDocumentToS3_MT : Invalid PortId : " + PortId + " specified.";
				throw new JPISException( -6001, message );

			}
			if( ( cabinetName == null) )
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid cabinet name specified.", false, null );
				message = "AddDocumentToS3_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
				throw new JPISException( -6001, message );

			}
			// The cabinet name is stored through a static setter before any server call. This
			// makes it visible beyond this call.
			JPISCabinetName.setCabinetName(cabinetName);

		   if ( VolumeId <= 0 )
			{
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid VolumeId specified.", false, null );
                message = "AddDocumentToS3_MT : Invalid Volume ID : " + VolumeId + " specified.";
                throw new JPISException( -6001, message );
	        }
		   if ( SessionID ==null)
		   {
				// A null session is sent to the server as an empty string rather than rejected.
				SessionID = new String("");
		   }
		   if ( FileName == null )
	            {
	                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid Filename specified.", false, null );
	                message = "AddDocumentToS3_MT : Invalid File Name : " + FileName + " specified.";
	                throw new JPISException( -6001, message );

	            }
		  if ( NewIsIndex ==null )
	           {
	               CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null );
	               message = "AddDocumentToS3_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
	               throw new JPISException( -6001, message );

	           }
	        if( CImageServer.DebugLog.isDebugEnabled( ) )
	          CImageServer.DebugLog.debug("AddDocumentToS3_MT = Before opening document file:" +
                "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
               " <FileName>" + FileName + "</FileName>"  );


		  int OrgDocSize;
		  File hFile;
		  try
		  {
			hFile=new File(FileName);
			boolean fileFlag=hFile.isFile();
			if(fileFlag==false)
			{
				CPISGeneral.ErrorLog_MT(4, -6004, "AddDocumentToS3_MT", "Specified file " + FileName + " not found.", false, null );
				message = "AddDocumentToS3_MT : Specified File : " + FileName + " not found.";
				throw new JPISException( -6004, message );

			 }
			// The length is cast to int, so only sizes up to Integer.MAX_VALUE are represented
			// faithfully. The same value is passed to the upload and returned as m_nDocSize.
			OrgDocSize = (int)hFile.length();
			// An empty file is rejected with -7000, as is a size that does not survive the int
			// cast as nonzero.
			if(OrgDocSize ==0)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentToS3_MT", "Unable to find the size of source file." + FileName, false, null );
                message = "AddDocumentToS3_MT : Unable to find the size of source file : " + FileName;
                throw new JPISException( -7000, message );
			}

		  }
		  catch(NullPointerException Excep)
		  {
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentToS3_MT", "FileName cannot be NULL.", false, null, Excep );
			message = "AddDocumentToS3_MT : FileName cannot be NULL.";
			throw new JPISException( -6001, message );
		   }

		  catch(SecurityException Excep)
		  {
			  String Message = Excep.getMessage( );
			  CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentToS3_MT", Message, false, null, Excep );
			  message = "AddDocumentToS3_MT : " + Message;
			  throw new JPISException( -7000, message );
		   }

		// time2 is static and shared by every caller. Concurrent uploads overwrite each other's
		// timestamp.
		time2 = System.currentTimeMillis();

		if( CImageServer.DebugLog.isDebugEnabled( ) )
		  CImageServer.DebugLog.debug("AddDocumentToS3_MT = Before connecting JTS:" +
                "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
               " <FileName>" + FileName + "</FileName>" );
		// The JNDI setting takes precedence, so a connection passed in JtsCon is ignored when
		// IsJNDI is set.
		if(CImageServer.IsJNDI)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
				// JtsCloseConFlag is set only when this method opened the connection itself. A
				// connection supplied by the caller is never closed here.
				JtsCloseConFlag=true;
			}
			catch (JtsException JtsExcep)
			{
				// The field is cleared so that nothing below uses a half-opened server object. The
				// flag is still false, so no close is attempted.
				JtsIsrvr = null;
				int JtsCode=JtsExcep.getErrorCode();
				if( CImageServer.DebugLog.isDebugEnabled( ) )
			          CImageServer.DebugLog.debug("AddDocumentToS3_MT = JTS Connection(IsJNDI) failed:" +
			        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
			       " <FileName>" + FileName + "</FileName>" + " <JtsCode>" + JtsCode  + "</JtsCode>");
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", JtsExcep.errorMsg, false, null, JtsExcep );
				message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
				throw new JPISException( JtsCode, message );

			}

		}
		else if(JtsCon==null)
	    {
            try
            {
        	    JtsIsrvr = new JtsImgSrvr(ISEncoding);
        	    JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
    	        JtsCloseConFlag=true;
            } 
            catch (JtsException JtsExcep)
            {	
        		JtsIsrvr = null;
        		int JtsCode=JtsExcep.getErrorCode();
				if( CImageServer.DebugLog.isDebugEnabled( ) )
			          CImageServer.DebugLog.debug("AddDocumentToS3_MT = JTS Connection failed:" +
			        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
			       " <FileName>" + FileName + "</FileName>" + " <JtsCode>" + JtsCode  + "</JtsCode>");
        		CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", JtsExcep.errorMsg, false, null, JtsExcep );
        		message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
        		throw new JPISException( JtsCode, message );

            }
	    } 
		else
		{
			// This wraps the caller's connection without taking ownership of it; JtsCloseConFlag
			// stays false.
			JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
		}
		if( CImageServer.DebugLog.isDebugEnabled( ) )
			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After connecting JTS and before varibale :" +
                    "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                   " <FileName>" + FileName + "</FileName>" );

		// These holders are output parameters filled in by the server calls. Many of them are only
		// created so the call signatures can be satisfied.
		JPDBShort  oSMSVolId= new JPDBShort( );
		JPDBString oVolBlockName = new JPDBString();
		JPDBShort  oVolBlockId  = new JPDBShort();
		JPDBString oVolBlockPath     =  new JPDBString();
		JPDBInteger oSQLStat= new JPDBInteger();
		JPDBString oSiteName= new JPDBString();
		JPDBChar oScanStatus= new JPDBChar();
		JPDBChar oCompStatus      = new JPDBChar();
		JPDBString oISDefractTime = new JPDBString();
		JPDBString oAvgScanSize   = new JPDBString();
		JPDBString oIndex         = new JPDBString();
		JPDBString oneDocumentPerPNFileFlag= new JPDBString();
		JPDBString  oFilesToHold  = new JPDBString();
		JPDBShort  oGronTime      = new JPDBShort();
		JPDBString  oLngDocSearchLmt= new JPDBString();
		JPDBShort  oLngMaxDocCrossVolume= new JPDBShort();
		JPDBChar   oAllowZeroMinFreeVolSize= new JPDBChar();
		JPDBString oArchiveEntireSite = new JPDBString();
		JPDBChar   oRefCatDocumentFlag = new JPDBChar();
		JPDBString oStorageAgeInd= new JPDBString();
		JPDBString oMaxVolDocs= new JPDBString();
		JPISIsIndex IsIndex = new JPISIsIndex();
		JPDBShort           OldVolumeId = new JPDBShort();
		JPDBChar  oIsEncrypt = new JPDBChar();
		JPDBInteger oActualDocSize= new JPDBInteger();
		JPDBString  oFileExt = new JPDBString();
		JPDBString  Version = new JPDBString();
		JPDBShort DocHeader= new JPDBShort();
		JPDBShort VolBlockHeader= new JPDBShort();
		JPDBShort DiskId= new JPDBShort();
		JPDBShort         oRemoteSiteId = new JPDBShort();
		JPDBShort         oRemotePortId = new JPDBShort();
		JPDBString         oRemoteSiteAdd= new JPDBString();
		JPDBInteger       oDocOnRemoteSite = new JPDBInteger();
		JPDBInteger         oVolBlockId1= new JPDBInteger();
		JPDBInteger         oDocOffset  = new JPDBInteger();
	    JPDBInteger         oDocSize = new JPDBInteger();
	    oSMSType = new JPDBShort();
		oFileType =	new JPDBString();
		JPDBString Status = new JPDBString();
		JPDBString         newfilename= new JPDBString();
		
		
		// IsIndex is the input descriptor handed to the upload. NewIsIndex is filled separately
		// once the upload returns.
		IsIndex.m_sVolumeId     = VolumeId;
		IsIndex.m_nDocIndex = docIndex;
		if( CImageServer.DebugLog.isDebugEnabled( ) )
			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After connecting JTS and before NGOValidateUserForSession call:" +
                    "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                   " <FileName>" + FileName + "</FileName>" );
       try
	   {
           JtsIsrvr.NGOValidateUserForSession(cabinetName, SessionID, Password,oSQLStat,Status);
           if( CImageServer.DebugLog.isDebugEnabled( ) )
  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After connecting JTS and after NGOValidateUserForSession call:" +
                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                       " <FileName>" + FileName + "</FileName>" );
           // A nonzero SQL status means the session, cabinet or password was rejected. That status
           // code becomes the JPISException code.
           if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocumentToS3_MT", oSQLStat.errorMsg, false, null );
				message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
				throw new JPISException( oSQLStat.value, message );
			}


        } 
		catch(JtsException Excep )
		{
        	int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", Excep.errorMsg, false, null, Excep );
				message = " AddDocumentToS3_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
				throw new JPISException( JtsCode, message );
			
		}
		 try
		 {
		
		       // This fetches the storage location of the existing document: volume block, path,
		       // offset, size, header sizes, remote site details and file type. The upload reads
		       // from that location.
		       JtsIsrvr.NGOISGetDocument(cabinetName,  VolumeId, siteid, docIndex, SessionID,
					oDocOnRemoteSite, oVolBlockId1, 
							oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId,
							oRemoteSiteAdd,oRemotePortId,Version,DocHeader,VolBlockHeader,
							DiskId,OldVolumeId,oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt,
							oFileType);
		       if( CImageServer.DebugLog.isDebugEnabled( ) )
		  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After NGOISGetDocument call:" +
		                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
		                       " <FileName>" + FileName + "</FileName>" );
			
			// Here too, a nonzero status aborts before anything is uploaded.
			if ( oSQLStat.value != 0 )
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "AddDocument_MT", oSQLStat.errorMsg, false, null );
				message = " AddDocument_MT : " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
				throw new JPISException( oSQLStat.value, message );
			}		
	            // The stored offset points at the document header, so the header length is added
	            // to reach the data. For example, an offset of 1000 with a 64-byte header gives
	            // 1064.
	            oDocOffset.value = oDocOffset.value+DocHeader.value;
		 	    int nSize = oDocSize.value;
		 	   // The number of bytes read is the size stored on the server (oDocSize), not the
		 	   // local file length OrgDocSize. Both values are passed on.
		 	   int ReadSize = nSize;
		 	   if( CImageServer.DebugLog.isDebugEnabled( ) )
  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After NGOISGetDocument and before ISAdddocS3File_MT call:" +
                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
                       " <FileName>" + FileName + "</FileName>" );
			// newfilename is filled by this call. oneDocumentPerPNFileFlag is passed in as an
			// empty holder.
			CPISIOInterface.ISAdddocS3File_MT(IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value,
					oVolBlockId1.value,oVolBlockPath.value, 
						ReadSize, oDocOffset.value,FileName,OldVolumeId.value,DiskId.value, 
						Version.value, cabinetName,oSMSType.value,JtsIsrvr, docIndex,  oFileExt.value,
						oFileType.value, oneDocumentPerPNFileFlag,newfilename,OrgDocSize);
			 	    
			 	    if( CImageServer.DebugLog.isDebugEnabled( ) )
		  			  CImageServer.DebugLog.debug("AddDocumentToS3_MT = After ISAdddocS3File_MT call:" +
		                        "\r\n\t" + "<VolumeId>" + VolumeId + "</VolumeId>"  + 
		                       " <FileName>" + FileName + "</FileName>" );
			 	    
			 	    // NewIsIndex is written only after the upload call returned without an
			 	    // exception. On any failure the caller's object keeps its earlier contents.
			 	    NewIsIndex.m_sVolumeId = VolumeId;
			 	    NewIsIndex.m_nDocIndex = docIndex;
			 	    NewIsIndex.m_nDocSize = OrgDocSize;
			 	    NewIsIndex.m_nFileNAme = newfilename.value;
	      }

		catch(JtsException Excep1 )
		 {
	        int JtsCode=Excep1.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, JtsCode, "AddDocumentToS3_MT", Excep1.errorMsg, false, null, Excep1 );
			message = " AddDocumentToS3_MT : " + Excep1.errorMsg;
			if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
			throw new JPISException( JtsCode, message );
		 }
	

      
	} 
	catch (Exception e)
    {
		// Every exception type lands here with the fixed code -1000, whatever the original error
		// code was.
		int JtsCode=-1000;
       	CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocumentToS3_MT/Exception", e.getMessage(), false, null, e );
        message = "AddDocumentToS3_MT/Exception : " + e.getMessage();
       	if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
    } 
	catch (Error er)
    {
		int  JtsCode=-1000;
       	CPISGeneral.ErrorLog_MT(JtsCode, JtsCode, "AddDocumentToS3_MT/Error", er.getMessage(), false, null, er );
        message = "AddDocumentToS3_MT/Error : " + er.getMessage();
       	if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
        throw new JPISException( JtsCode, message );
    } 
	finally
	{
	  // This runs on every exit path but only closes connections this method opened, as tracked by
	  // JtsCloseConFlag.
	  if(JtsCloseConFlag)JtsIsrvr.NGOCloseConnection();
		File hFile = null;
	}

   }
    
}
