package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode
{

	/**
	 * This is the number of write attempts per chunk, the first try included.
	 */
	private static int NO_OF_RETRYS=5;

	/**
	 * Adds the document stored in the given file to the image block of its home site.
	 * <OL>
	 *		<LI>Builds the image file name and the SMS label and path of the block
	 *		<LI>Converts the Document's recovery info into a byte array
	 *		<LI>Connects to the remote SMS of the home site
	 *		<LI>Writes the document data in chunks of 620 KB after the recovery info area,
	 *			re-connecting and re-trying a failed write up to NO_OF_RETRYS times
	 *		<LI>Writes the recovery info at the document offset
	 *		<LI>Disconnects from SMS and closes the file
	 * 	</OL>
	 * Any failure is logged and thrown as a JPISException.
	 */
	public static void ISAddDoc_MT(short VolumeId,short HomeSite,int VolBlockId,String VolBlockPath,
							JPISRecoverDoc DocInfo,
							JPDBRecoverDocData DocDBInfo,
							String FileName,
							int DocOffset,
							String HomeAdd,
							short HomePort,
							String Version) throws JPISException
	{
		long time1 = 0, time2 = 0,  time3 = 0, time4 = 0,
		     time5 = 0, time6 = 0,  time7 = 0, time8 = 0, endtime = 0;

		time1 = System.currentTimeMillis();

		if (CImageServer.DebugLog.isDebugEnabled())
		{
			CImageServer.DebugLog.debug ("ISAddDoc_MT = After entering ISAddDoc_MT:"+
			    "\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
			    " <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 	   			" <FileName>" + FileName + "</FileName>");
		}

		// 634880 bytes is 620 * 1024. The same literal is used for the loop bound, the expected
		// read length and the write size, so all four must change together.
		byte inData[] = new byte[634880]; //chunk size of 620 KB
		int result;
		String message = null;
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();
		try
		{

			// The copy and segment arguments are passed as 0 when the image file name is built.
			if(!(CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,
										HomeSite,(short)0,(short)0,Version,ImgFileName)))
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISAddDoc_MT/BuildImageFileName", "Conversion failed while building Image File Name", false, null);

				message = "ISAddDoc_MT/BuildImageFileName : Conversion failed while building Image File Name ";
				throw new JPISException(-6001,message);

			}

 			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString ();

			//process the smspath.
			int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);

			time2 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ProcessSMSPath:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			// Any non-zero status from ProcessSMSPath is reported as a bad SMS label length.
			if (Stat !=0)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"ISAddDoc_MT/ProcessSMSPath", "Invalid SMS label length", false, null);

				message = "ISAddDoc_MT/ProcessSMSPath : Invalid SMS label length";
				throw new JPISException(-6001,message);
			}


			//added image file name before passing
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			int lWriteOffset = DocOffset;
			int lDocSize = DocInfo.m_nDocSize;
			int lRecoverSize = 965;
			int lReadSize = lDocSize + lRecoverSize;
			int lExpandSize = lWriteOffset+lDocSize+lRecoverSize;

			//convert recoveryinfo into byte array
			byte[] recData;

			//build recovery info data as per the existing interface
			try
			{
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
			  	// The recovery info must be exactly 965 bytes, the gap reserved in front of the
			  	// document data. Any other length is rejected before connecting to SMS.
			  	if(Array.getLength(recData)!= lRecoverSize)
				{
					CPISGeneral.ErrorLog_MT(3, -6001, "ISAddDoc_MT/ConvertRecoveryInfoToByteArray", "Recovery info data not build properly", false, null);
					message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Recovery info data not build properly";
					throw new JPISException(-6001,message);
				}
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(3, -6012, "ISAddDoc_MT/ConvertRecoveryInfoToByteArray", "Exception occured while building recovery info "+ ISExcep.getMessage(), false, null,ISExcep);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Exception occured while building recovery info " +
							ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}
			catch(NullPointerException e)
			{
				CPISGeneral.ErrorLog_MT(3, -6020, "ISAddDoc_MT/ConvertRecoveryInfoToByteArray", "Null values while parsing recovery info", false, null,e);
				message = "ISAddDoc_MT/ConvertRecoveryInfoToByteArray : Null values while parsing recovery info";
				throw new JPISException(-6020,message);
			}

			time3 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ConvertRecoveryInfoToByteArray:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			hRemoteSMS = new CSMSRqstr();

			//connect to remote host
			ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);

			time4 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ISConnectToRemoteSMS_MT:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			//open the file
			File hFile = new File(FileName);
			FileInputStream freadStream;

			try
			{
				freadStream = new FileInputStream (hFile);
			}
			catch ( FileNotFoundException ISExcep)
			{
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","File not found"+ FileName +" "+ISExcep.getMessage(),false,null,ISExcep);

				message = "ISAddDoc_MT : File " +FileName + " not found";
				throw new JPISException(-7000,message);
			}

			// The document size from DocInfo drives the chunk arithmetic. If the file on disk
			// differs from it, the reads would not line up, so the add is refused before anything
			// is written.
			if (lDocSize != hFile.length())
			{
				CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","Size of File to be added has been changed during operation"+ FileName ,false,null);
				try
				{
	        		if(freadStream != null)
	        		    freadStream.close();
	    	    }
    		    catch (IOException e)
    		    {
    		    	CImageServer.JerrLog.debug("",e);
    		    }

				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
				message = "ISAddDoc_MT : Size of File to be added has been changed during operation " +FileName;
				throw new JPISException(-7000,message);
			}

			CSMSFileStruct SMSFile = new CSMSFileStruct();

			//set write mode and create
			SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,
									196610);

			//the document data follows the recovery info
			lWriteOffset += lRecoverSize;

			time5 = System.currentTimeMillis();
			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After setting SMSFileAttributes:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}


			// Loop thru and write out to subfile
			while (lDocSize >= 634880)
			{

				try
				{
					int lStat = readDataFromFile(freadStream,inData);
					// A short read means the file ended before lDocSize bytes were read. The
					// connection is dropped and the stream closed before throwing, because this
					// throw is not inside an inner catch that cleans up.
					if (lStat != 634880)
					{
						ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","Unable to read data from the File"+ FileName ,false,null);
						freadStream.close();
						message = "ISAddDoc_MT : Unable to read data from the File" + FileName;
						throw new JPISException(-7000,message);
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize   = 634880;

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Before WriteFile:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}

					// On failure the connection is re-established and the write re-tried
					for (int count=0;count < NO_OF_RETRYS;count++)
					{
						// A failed write is re-tried up to NO_OF_RETRYS times. Each retry after
						// the first drops the connection and opens a fresh CSMSRqstr. The last
						// failure throws instead of reconnecting, so the loop never falls through
						// with an unwritten chunk.
						result = hRemoteSMS.WriteFile(SMSFile,inData);
						if (result == 0)
							break;
						else
						{
							if (count < (NO_OF_RETRYS-1))
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								// hRemoteSMS is replaced here, so every later write, including the
								// recovery info write, uses the newest connection. The catch
								// blocks at the end also disconnect whichever connection is
								// current.
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile failed, re-trying:"+
										"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		  								" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		   								" <HomeSite>" + HomeSite + "</HomeSite>"+
		   								" <FileName>" + FileName + "</FileName>"+
		   								" <SMSStat>" + result + "</SMSStat>");
							  	}
							}
							else
							{

								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile failed:"+
								    	"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		    							" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
			    						" <HomeSite>" + HomeSite + "</HomeSite>"+
		    							" <FileName>" + FileName + "</FileName>"+
			    						" <SMSStat>" + result + "</SMSStat>");
								}
								// The SMS error text is read before the disconnect, while the
								// requester that failed is still in hand.
								String mess = new String(hRemoteSMS.m_errStr);
								mess += " " + SMSFile.m_sFileName;

								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

								CPISGeneral.ErrorLog_MT(1,result,"ISAddDoc_MT/WriteFile", mess,false,null);
								freadStream.close();

								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(result,message);
							}
						}
					}//for
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = After WriteFile:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}

					// The offset and the remaining size move together, so lWriteOffset is always
					// the data start plus the bytes written so far.
					lWriteOffset += 634880;
					lDocSize     -= 634880;
				}
				catch (IOException ISExcep)
				{
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Exception in WriteFile:"+
	   						"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	   						" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    					" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}

					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISAddDoc_MT","Exception occured while reading from the file"+ FileName + " " + ISExcep.getMessage(),false,null,ISExcep);
			   		try
					{
						if(freadStream !=null)
							freadStream.close();
					}
					catch (IOException e)
					{
			    	    CImageServer.JerrLog.debug("",e);
					}

					message = "ISAddDoc_MT : Exception occured while reading from the file" + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}

			} // while (lDocSize >= 634880)

			time6 = System.currentTimeMillis();

			//write the last chunck
			if ((lDocSize > 0) && (lDocSize < 634880))
			{
				// The buffer is resized to exactly the remainder because readDataFromFile's count
				// is compared with lDocSize, and the whole buffer is handed to WriteFile.
				inData = new byte[lDocSize];
				try
				{

					int lStat = readDataFromFile(freadStream,inData);
					if (lStat != lDocSize)
				    {
				    	ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					    CPISGeneral.ErrorLog_MT(4,-7000,"ISAddDoc_MT","Unable to read data from the File"+ FileName ,false,null);
					    freadStream.close();
					    message = "ISAddDoc_MT : Unable to read data from the File "+ FileName;
					    throw new JPISException(-7000,message);
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize   = lDocSize;

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Before WriteFile last chunck:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}
					// On failure the connection is re-established and the write re-tried
					for (int count=0;count < NO_OF_RETRYS;count++)
					{
						result = hRemoteSMS.WriteFile(SMSFile,inData);
						if (result == 0)
							break;
						else
						{
							if (count < (NO_OF_RETRYS-1))
							{
								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
								hRemoteSMS = new CSMSRqstr();
								ISConnectToRemoteSMS_MT(hRemoteSMS,HomeAdd,HomePort,false,null);
								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile last chunck failed, re-trying:"+
										"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		 								" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		  								" <HomeSite>" + HomeSite + "</HomeSite>"+
		   								" <FileName>" + FileName + "</FileName>"+
		  								" <SMSStat>" + result + "</SMSStat>");
							  	}
							}
							else
							{

								if (CImageServer.DebugLog.isDebugEnabled())
								{
									CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile last chunck failed:"+
			    						"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
			    						" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
			    						" <HomeSite>" + HomeSite + "</HomeSite>"+
			    						" <FileName>" + FileName + "</FileName>"+
			    						" <SMSStat>" + result + "</SMSStat>");
								}

								String mess = new String(hRemoteSMS.m_errStr);
								mess += " " + SMSFile.m_sFileName;

								ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

								CPISGeneral.ErrorLog_MT(1,result,"ISAddDoc_MT/WriteFile", mess,false,null);
								freadStream.close();

								message = "ISAddDoc_MT/WriteFile : " + mess;
								throw new JPISException(result,message);
							}
						}
					} // for loop

					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = After WriteFile last chunck:"+
			    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		  					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
	    					" <FileName>" + FileName + "</FileName>");
					}
				}
				catch (IOException ISExcep)
				{
					if (CImageServer.DebugLog.isDebugEnabled())
					{
						CImageServer.DebugLog.debug ("ISAddDoc_MT = Exception in WriteFile last chunck:"+
		    				"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
		    				" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    				" <HomeSite>" + HomeSite + "</HomeSite>"+
		    				" <FileName>" + FileName + "</FileName>");
					}

					ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
					CPISGeneral.ErrorLog_MT(4,-6012,"ISAddDoc_MT","Exception occured while reading from the file"+ FileName + " " + ISExcep.getMessage(),false,null,ISExcep);
					try
					{
						if(freadStream!=null)
							freadStream.close();
					}
					catch (IOException e)
					{
						   CImageServer.JerrLog.debug("",e);
					}
					message = "ISAddDoc_MT : Exception occured while reading from the file " + FileName + " " + ISExcep.getMessage();
					throw new JPISException(-6012,message);
				}
			} //if ((lDocSize > 0) && (lDocSize < 634880))


			time7 = System.currentTimeMillis();

			//***************************write header************************
			//write recovery info
			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize   = lRecoverSize;

			result = hRemoteSMS.WriteFile(SMSFile,recData);

			time8 = System.currentTimeMillis();

			if (result != 0)
			{
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog.debug ("ISAddDoc_MT = WriteFile header failed:"+
		    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    				" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    			" <HomeSite>" + HomeSite + "</HomeSite>"+
    					" <FileName>" + FileName + "</FileName>"+
	    				" <SMSStat>" + result + "</SMSStat>");
				}

				String mess = new String(hRemoteSMS.m_errStr);
				mess += " " + SMSFile.m_sFileName;

				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

				CPISGeneral.ErrorLog_MT(1,result,"ISAddDoc_MT/WriteFile", mess,false,null);
				try
				{
					if(freadStream!=null)
						freadStream.close();
				}
				catch (IOException e)
				{
					   CImageServer.JerrLog.debug("",e);
				}
				message = "ISAddDoc_MT/WriteFile : " + mess;
				throw new JPISException(result,message);
			}
			else
			{
				if (CImageServer.DebugLog.isDebugEnabled())
				{
					CImageServer.DebugLog.debug ("ISAddDoc_MT = After WriteFile header:"+
		    			"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	   					" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    				" <HomeSite>" + HomeSite + "</HomeSite>"+
    					" <FileName>" + FileName + "</FileName>");
				}
			}


			// The connection is closed before the local file. A failure while closing the file is
			// still reported as -6012, even though the data and the recovery info have already
			// been written.
			ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);

			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT = After ISDisconnectFromRemoteSMS_MT:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	   				" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
	    			" <HomeSite>" + HomeSite + "</HomeSite>"+
    				" <FileName>" + FileName + "</FileName>");
			}


			//close the file
			try
			{
				freadStream.close();
			}
			catch (IOException ISExcep)
			{
				CPISGeneral.ErrorLog_MT(4,-6012,"ISAddDoc_MT","Exception while closing the file "+ FileName + " " + ISExcep.getMessage(),false,null,ISExcep);
				message = "ISAddDoc_MT : Exception while closing the file "+ FileName + " " + ISExcep.getMessage();
				throw new JPISException(-6012,message);
			}

			endtime = System.currentTimeMillis();
			// The timing line lists, in order: path processing, recovery info build, connect, file
			// open and attribute set, full chunks, last chunk, recovery info write, then
			// disconnect and close.
			if (CImageServer.ISPACKTIMELOG)
			{
				String TimeMessage = "Time taken by file: " + FileName + " in ISAddDoc_MT" +
									 "\t\t" + (time2 - time1) +
									 "\t" + (time3 - time2) +
									 "\t" + (time4 - time3) +
									 "\t" + (time5 - time4) +
									 "\t" + (time6 - time5) +
									 "\t" + (time7 - time6) +
									 "\t" + (time8 - time7) +
									 "\t" + (endtime - time8) +
									 "\t" + "Total Time :: " + (endtime - time1);

				CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
			}

			if (CImageServer.DebugLog.isDebugEnabled())
			{
				CImageServer.DebugLog.debug ("ISAddDoc_MT =Before returning from ISAddDoc_MT:"+
		    		"\r\n\t<VolumeId>" + VolumeId + "</VolumeId>"+
	    			" <VolBlockId>" + VolBlockId + "</VolBlockId>"+
		    		" <HomeSite>" + HomeSite + "</HomeSite>"+
 		   			" <FileName>" + FileName + "</FileName>");
			}

			return;

		} //try
		catch (Exception e)
		{
			result = -1000;
			CPISGeneral.ErrorLog_MT(-1000,result,"ISAddDoc_MT/Exception",e.getMessage(),false,null,e);
			message = "ISAddDoc_MT/Exception : " + e.getMessage();
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			//Throw the runtime exception to the application level
			throw new JPISException(result,message);
		}
		catch (Error er)
		{
			result = -1000;
			CPISGeneral.ErrorLog_MT(-1000,result,"ISAddDoc_MT/Error",er.getMessage(),false,null,er);
			message = "ISAddDoc_MT/Error : " + er.getMessage();
			if (hRemoteSMS != null)
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
			//Throw the runtime exception to the application level
			throw new JPISException(result,message);
		}
	}

}
