package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;

/**
 * Page-retrieval entry points of CPISDocumentTxn. Each builds the request for
 * document pages, reads them either through the SMS endpoint configured for the
 * site or through the site's own address, logs timing information, and
 * translates failures into JPISException.
 */
public class  CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{

public static long time1,endtime;

private static String encodeForLDAP(String param)
{
        String encodedParam = "";
        if(param == null)
                return null;
        encodedParam = param.replaceAll("'","'");
        return encodedParam;
}

/**
 * Returns null for null input; otherwise the result of the single-quote replacement.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,int PageNumber,String cabinetName, ByteArrayOutputStream Buf,
		         JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		         JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
 		         JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort DiskId,JPDBShort OldVolumeId
                         ) throws JPISException
{
	// Shared static start time; the log message below reports the difference from endtime.
	time1 = System.currentTimeMillis();
	JPISIsIndex IsIndex = new JPISIsIndex();
	String message = null;

	// Only the volume and document identify the index here; the rest of the location travels in
	// the separate arguments.
	IsIndex.m_sVolumeId= VolumeId;
	IsIndex.m_nDocIndex = DocIndex;

	// Skip the document header to get the absolute offset
	oDocOffset.value += DocHeader.value;

	// The size is taken after the offset shift and is not reduced by the header length.
	int ReadSize = oDocSize.value;
    try
    {
        boolean BError = false;
        short smsport = 0;
        // SMS settings are looked up per remote site and cabinet, so the same site can route
        // differently per cabinet.
        String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
        String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

        try
        {
            // The port must fit a signed short. "8080" parses, but "70000" or a non-numeric value
            // sets BError, and the site's own address and port are used instead.
            smsport = Short.parseShort(tempstr2);
        }
        catch(NumberFormatException ae)
        {
            BError = true;
        }
        // Use the configured SMS endpoint when both IP and a valid port are set
        if((!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("")) && !BError)
        {
             CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+smsport+":");
              CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, tempstr1, smsport, oVolBlockId.value,oVolBlockPath.value,
                                               ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        } else {
	         // Fallback path: reads through the remote site address and port held in the caller's
	         // holders.
	         CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value,oVolBlockPath.value,
                                               ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        	}
        endtime = System.currentTimeMillis();

        if (CImageServer.ISPACKTIMELOG) {
            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t"
                                 + (endtime- time1)+"\tTotal Time : " + (endtime- time1);
			CPISGeneral.ErrorLog_MT (0, 0, "GetPage_MT",TimeMessage, false, null);
        }
      }
      catch (Exception e)
      {
        int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
		message = "GetPage_MT/Exception : "+e.getMessage();
        throw new JPISException (JtsCode, message);
      }
      catch (Error er)
      {
        int JtsCode = -1000;
         CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
      }

}


/**
 * Range variant of the single-page read. It uses the same routing and offset handling, but passes
 * StartPageNumber and EndPageNumber through.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,int StartPageNumber, int EndPageNumber,String cabinetName, ByteArrayOutputStream Buf,
		         JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		         JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
 		         JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader, JPDBShort DiskId,JPDBShort OldVolumeId
                         ) throws JPISException
{
	time1 = System.currentTimeMillis();
	JPISIsIndex IsIndex = new JPISIsIndex();
	String message = null;

	IsIndex.m_sVolumeId= VolumeId;
	IsIndex.m_nDocIndex = DocIndex;

	// Skip the document header to get the absolute offset
	oDocOffset.value += DocHeader.value;

	int ReadSize = oDocSize.value;
    try
    {
        boolean BError = false;
        short smsport = 0;
        String tempstr1 = CImageServer.readIniForSMS("SMSIp", oRemoteSiteId.value, cabinetName);
        String tempstr2 = CImageServer.readIniForSMS("SMSPort", oRemoteSiteId.value, cabinetName);

        try
        {
            smsport = Short.parseShort(tempstr2);
        }
        catch(NumberFormatException ae)
        {
            BError = true;
        }
        // Use the configured SMS endpoint when both IP and a valid port are set
        if((!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("")) && !BError)
        {
             CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+tempstr1+": Port :"+smsport+":");

	         CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, tempstr1, smsport, oVolBlockId.value,oVolBlockPath.value,ReadSize, oDocOffset.value, StartPageNumber, EndPageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        } else {
	         CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value,oVolBlockPath.value,ReadSize, oDocOffset.value, StartPageNumber, EndPageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        	}
        endtime = System.currentTimeMillis();

        if (CImageServer.ISPACKTIMELOG) {
            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t"
                                 + (endtime- time1)+"\tTotal Time : " + (endtime- time1);
			CPISGeneral.ErrorLog_MT (0, 0, "GetPage_MT",TimeMessage, false, null);
        }
      }
      catch (Exception e)
      {
        int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
		message = "GetPage_MT/Exception : "+e.getMessage();
        throw new JPISException (JtsCode, message);
      }
      catch (Error er)
      {
        int JtsCode = -1000;
         CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
      }

}


/**
 * Variant without a cabinet name. It never consults the SMS settings and always reads through the
 * site address and port from the holders.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,
                        int PageNumber, ByteArrayOutputStream Buf,
		        JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		        JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
                        JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader,
                        JPDBShort DiskId,
                        JPDBShort OldVolumeId
                        )
throws JPISException

{
	time1 = System.currentTimeMillis();
    String message = null;
    try
    {
        JPISIsIndex IsIndex = new JPISIsIndex();
        IsIndex.m_sVolumeId= VolumeId;
        IsIndex.m_nDocIndex = DocIndex;

        // Skip the document header to get the absolute offset
        oDocOffset.value += DocHeader.value;

		int ReadSize = oDocSize.value;
        CPISIOInterface.ISGetPage_MT (IsIndex, oRemoteSiteId.value, oRemoteSiteAdd.value, oRemotePortId.value, oVolBlockId.value,oVolBlockPath.value,
                                     ReadSize, oDocOffset.value, PageNumber, Buf, OldVolumeId.value, DiskId.value, Version.value);
        endtime = System.currentTimeMillis();

        if (CImageServer.ISPACKTIMELOG) {
            String TimeMessage = "Time taken by DocIndex: " + DocIndex + " in GetPage_MT" + "\t\t"
                                 + (endtime- time1)+"\tTotal Time : " + (endtime- time1);
            CPISGeneral.ErrorLog_MT (0, 0, "GetPage_MT",TimeMessage, false, null);
        }
     }
    catch (Exception e)
    {
        int JtsCode = -1000;
	CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
	message = "GetPage_MT/Exception : "+e.getMessage();
        throw new JPISException (JtsCode, message);
    }
    catch (Error er)
    {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
    }

}




/**
 * Cabinet-aware wrapper. It records the cabinet name and then delegates to the variant without a
 * cabinet name, so no SMS lookup happens on this path.
 */
public static void GetPage_MT (short VolumeId, int DocIndex,
                        int PageNumber, ByteArrayOutputStream Buf,
		        JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset,
		        JPDBInteger oDocSize, JPDBShort oRemoteSiteId, JPDBString oRemoteSiteAdd,
                        JPDBShort oRemotePortId, JPDBString Version, JPDBShort DocHeader,
                        JPDBShort DiskId,
                        JPDBShort OldVolumeId,String cabinetName
                        )
throws JPISException
{
	time1 = System.currentTimeMillis();
    String message = null;
	try
 	{
	  		// A null cabinet name is rejected before anything else is changed, which leaves the
	  		// offset holder untouched.
	  		if( cabinetName == null )
		    {
    	  		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT", "Invalid cabinetName specified", false, null);
				message = "DeleteDoc_MT : Invalid cabinetName  : " + cabinetName + " specified.";
    		    // This exception is caught by the handler below and rethrown with code -1000, so
    		    // callers receive -1000 rather than -6001.
    		    throw new JPISException( -6001, message );
      		}
      		else
      		{
      			// The name must be set before delegating, because the delegated read takes no
      			// cabinet argument.
      			JPISCabinetName.setCabinetName (cabinetName);
                GetPage_MT(VolumeId, DocIndex, PageNumber, Buf, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize,
                        oRemoteSiteId, oRemoteSiteAdd, oRemotePortId,
                        Version, DocHeader, DiskId, OldVolumeId);
      		}

    }
    catch (Exception e)
    {
        int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT (-1000, JtsCode, "GetPage_MT/Exception",e.getMessage(), false, null, e);
		message = "GetPage_MT/Exception : "+e.getMessage();
	throw new JPISException (JtsCode, message);
    }
    catch (Error er)
    {
        int JtsCode = -1000;
       CPISGeneral.ErrorLog_MT (-1000, JtsCode,"GetPage_MT/Error",er.getMessage(), false, null, er);
        message = "GetPage_MT/Error : "+er.getMessage();
        throw new JPISException (JtsCode, message);
    }
}

}
