package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants,
		SMSfOpenMode {

	/*
	 * Returns the SMS handle to the site whose id is passed. If the given site
	 * is the same as the host, then the connection is already established.
	 * Otherwise WAN connection is established and the handle is returned
	 */
	protected CSMSRqstr GetSMSHandle(short SiteId, String SiteAddress,
			short PortId) throws JPISException {
		// The local site reuses the shared handle. Any other site gets a new WAN connection, and
		// the caller must release it through FreeSMSHandle.
		if (CImageServer.oClientSite.getClientSite() == SiteId)
			return CImageServer.hSMS;
		else {
			CSMSRqstr handleToSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(handleToSMS, SiteAddress, PortId);
			return handleToSMS;
		}
	}

	/*
	 * Frees the SMS handle passed. Disconnects the WAN connection unless it is
	 * the local SMS handle
	 */
	protected void FreeSMSHandle(CSMSRqstr handleToSMS) throws JPISException {
		// The shared local handle stays connected. Only handles made by GetSMSHandle for other
		// sites are disconnected.
		if (!handleToSMS.equals(CImageServer.hSMS)) {
			ISDisconnectFromRemoteSMS(handleToSMS);
		}
	}

	/**
	 * Creates the intermediate volume block file in the SMS.
	 * 
	 * @param VolumeId
	 * @param RepSite
	 * @param RemoteVolBlockInfo
	 * @param RemoteSiteAdd
	 * @param PortId
	 * @param VolBlockId
	 * @param Version
	 * @throws JPISException
	 */
	protected static void ISCreateIntermediateVolBlock(short VolumeId,
			short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo,
			String RemoteSiteAdd, short PortId, int VolBlockId, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();

		// Build the image file name
		if (false == CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
				RepSite, (short) 0, (short) 0, Version, ImgFileName)) {
			CPISGeneral
					.ErrorLog(
							3,
							-6001,
							"ISCreateIntermediateVolBlock",
							"Conversion failed while building Image File name");
			// Every failure here is logged first and then reported by throwing the shared
			// exception object, CImageServer.oExcep.
			throw CImageServer.oExcep;
		}
		// Process the SMS path to get the SMS label and file path
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(
				RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
		// Return the status of this processing of the SMS path
		if (Stat != 0) {
			CPISGeneral
					.ErrorLog(3,
							-6001,
							"ISCreateIntermediateVolBlock",
							"Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Append the image file name to this path
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// convert this volume block info to byte array
		byte inData[];
		try {
			inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
					RemoteVolBlockInfo, Version);

			// This method supports only a 433-byte header. Use ISCreateIntermediateVolBlock1 for
			// versions whose header has a different size.
			if (Array.getLength(inData) != 433)
			{
				CPISGeneral
						.ErrorLog(
								3,
								-6001,
								"ISCreateIntermediateVolBlock"
										+ "/ConvertVolBlockInfoToByteArray",
								"Recovery info data not build properly");
				throw CImageServer.oExcep;
			}
		} catch (IOException ISExcep) {
			CPISGeneral
					.ErrorLog(
							3,
							-6012,
							"ISCreateIntermediateVolBlock"
									+ "/ConvertVolBlockInfoToByteArray",
							"Exception occured while building recovery info data "
									+ ISExcep.getMessage());
			throw CImageServer.oExcep;
		}

		CSMSFileStruct SMSImgFile = new CSMSFileStruct();
		// fill in the attributes of the file structure

		int imgFileDefSize = 433;

		SMSImgFile
				.SetAllAttributes(SMSFilePath.value, SMSLabel.value, 65536, 0,
						imgFileDefSize);

		short ClientSite = CImageServer.oClientSite.getClientSite();
		// A client site of zero or less means no SMS connection has been made, so neither the
		// local nor the remote write can proceed.
		if (ClientSite <= 0) {
			CPISGeneral
					.ErrorLog(
							3,
							-6013,
							"ISCreateIntermediateVolBlock",
							"Client not connected to SMS");
			throw CImageServer.oExcep;
		}
		// Check the replication site
		if (ClientSite != RepSite) {
			// Create a WAN connection
			// An exception is thrown if unable to connect
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);
			// Write the volume block header to the remote SMS
			int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) {
				switch (SMSStat) {
				// On status 80 retry the write with a different open mode
				case 80:
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
					if (SMSStat != 0) {
						String mess = new String(hRemoteSMS.m_errStr);
						// The error text is copied before disconnecting, so the message can still
						// be logged after the handle is released.
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral
								.ErrorLog(1, SMSStat,
										"ISCreateIntermediateVolBlock"
												+ "/WriteFile", mess);
						throw CImageServer.oExcep;
					}
					break;

				default:
					String mess = new String(hRemoteSMS.m_errStr);
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral
							.ErrorLog(1, SMSStat,
									"ISCreateIntermediateVolBlock"
											+ "/WriteFile", mess);
					throw CImageServer.oExcep;
				}
			}
			// Disconnect the remote WAN connection
			ISDisconnectFromRemoteSMS(hRemoteSMS);
		}
		// Local station is the replication site
		else {
			// At the replication site, create the file here only
			int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
			if (SMSStat != 0) {
				switch (SMSStat) {
				// On status 80 retry the write with a different open mode
				case 80:
					SMSImgFile.m_nOpenMode = 196609;
					SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1, SMSStat,
								"ISCreateIntermediateVolBlock" + "/WriteFile",
								CImageServer.hSMS.m_errStr);
						throw CImageServer.oExcep;
					}
					break;

				default:
					CPISGeneral
							.ErrorLog(1, SMSStat,
									"ISCreateIntermediateVolBlock",
									CImageServer.hSMS.m_errStr);
					throw CImageServer.oExcep;
				}

			}
		}
	}

	/**
	 * Writes the document data and its recovery information into the image
	 * file of the volume block, on the local SMS or on the home site's SMS.
	 */
	protected void ISAddDoc1(short VolumeId, short HomeSite, int VolBlockId,
			String VolBlockPath, JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo, String FileName, int DocOffset,
			String HomeAdd, short HomePort, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();

		// Build the image file name
		if (false == CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
				HomeSite, (short) 0, (short) 0, Version, ImgFileName)) {
			CPISGeneral
					.ErrorLog(
							3,
							-6001,
							"ISAddDoc1",
							"Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		// Process the SMS path to get the SMS label and file path
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath, SMSLabel,
				SMSFilePath);
		// Return the status of this processing of the SMS path
		if (Stat != 0) {
			CPISGeneral
					.ErrorLog(3,
							-6001,
							"ISAddDoc1",
							"Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Append the image file name to this path
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// The connection is checked before any file is opened, so a client that is not connected
		// fails without reading the document.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral
					.ErrorLog(
							3,
							-6013,
							"ISAddDoc1",
							"Client not connected to SMS");
			throw CImageServer.oExcep;
		}

		byte recData[];
		int lRecoverSize = 965;
		int lWriteOffset = DocOffset;
		int lDocSize = DocInfo.m_nDocSize;

		// convert doc info to byte array
		try {
			recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,
					DocDBInfo);
			// The converted recovery info must be exactly 965 bytes, because the data offset and
			// the size of the last write both rely on it.
			if (Array.getLength(recData) != lRecoverSize) {
				CPISGeneral
						.ErrorLog(
								3,
								-6001,
								"ISAddDoc1",
								"Recovery info data not build properly");
				throw CImageServer.oExcep;
			}
		} catch (IOException ISExcep) {
			CPISGeneral
					.ErrorLog(
							3,
							-6012,
							"ISAddDoc1",
							"Exception occured while building recovery info data "
									+ ISExcep.getMessage());
			throw CImageServer.oExcep;
		} catch (NullPointerException e) {
			CPISGeneral
					.ErrorLog(
							3,
							-6020,
							"ISAddDoc1",
							"Null values while parsing recovery info");
			throw CImageServer.oExcep;
		}
		// Open the file and read the data
		File hFile = new File(FileName);
		FileInputStream freadStream;
		try {
			freadStream = new FileInputStream(hFile);
		} catch (FileNotFoundException ISExcep) {
			CPISGeneral.ErrorLog(4, -7000,
					"ISAddDoc1",
					"File not found " + ISExcep.getMessage());
			throw CImageServer.oExcep;
		}
		
		// The length of the file on disk must still equal the size recorded in DocInfo. Otherwise
		// the chunk loop below would copy the wrong number of bytes.
		if (lDocSize != hFile.length()) {
			CPISGeneral
					.ErrorLog(
							4,
							-7000,
							"ISAddDoc1",
							"Size of File to be added has been changed during operation");
			throw CImageServer.oExcep;

		}
		// Set up the target SMS file

		CSMSFileStruct SMSFile = new CSMSFileStruct();
		// One file struct is reused for every write. Offset and size are set before each WriteFile
		// call.
		SMSFile.SetFileAttributes(SMSFilePath.value, SMSLabel.value, 196610);

		// Check home site
		if (ClientSite == HomeSite) {

			// The document data starts right after the 965-byte recovery block at DocOffset. With
			// DocOffset 0, data is written from offset 965.
			lWriteOffset = lWriteOffset + lRecoverSize;
			// Data is copied in full chunks of 634880 bytes, then one shorter tail. For a
			// 1,300,000-byte document that is two chunks at offsets +965 and +635845, then a
			// 30,240-byte tail at +1270725.
			while (lDocSize >= 634880) {
				// allocate memory and read the next chunk from the file
				try {
					byte inData[] = new byte[634880];
					// The read must fill the whole buffer. A short read counts as a failure, not
					// as the end of the document.
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != 634880) {
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;

					int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile",
								CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// increment the offset and alter the doc size
					lWriteOffset = lWriteOffset
							+ 634880;
					lDocSize = lDocSize - 634880;
				} catch (IOException ISExcep) {
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}
			// The tail is written only if bytes remain. A zero-size document or an exact multiple
			// of 634880 skips this step and writes only the recovery info.
			if ((lDocSize > 0) && (lDocSize < 634880)) {
				byte inData[] = new byte[lDocSize];
				try {
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != lDocSize) {
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile",
								CImageServer.hSMS.m_errStr);
						freadStream.close();
						throw CImageServer.oExcep;

					}
				} catch (IOException ISExcep) {
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}

			// Write the document recovery information

			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			int SMSStat = CImageServer.hSMS.WriteFile(SMSFile, recData);
			if (SMSStat != 0) {
				CPISGeneral.ErrorLog(1, SMSStat,
						"ISAddDoc1" + "/WriteFile",
						CImageServer.hSMS.m_errStr);
				throw CImageServer.oExcep;

			}

		}
		// Local station is not the home site
		else {
			// Create a WAN connection
			// An exception is thrown if unable to connect
			hRemoteSMS = new CSMSRqstr();
			ISConnectToRemoteSMS(hRemoteSMS, HomeAdd, HomePort);
			// The remote branch follows the same offset layout as the home-site branch: the
			// recovery block at DocOffset and the data from DocOffset+965.
			lWriteOffset = lWriteOffset + lRecoverSize;
			// Every failure inside this loop disconnects the WAN handle before throwing, so no
			// remote connection is left open.
			while (lDocSize >= 634880) {
				// allocate memory and read the next chunk from the file
				try {
					byte inData[] = new byte[634880];
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != 634880) {
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;

					int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile", mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// increment the offset and alter the doc size
					lWriteOffset = lWriteOffset
							+ 634880;
					lDocSize = lDocSize - 634880;
				} catch (IOException ISExcep) {
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}
			if ((lDocSize > 0) && (lDocSize < 634880)) {
				byte inData[] = new byte[lDocSize];
				try {
					int lStat = readDataFromFile(freadStream, inData);
					if (lStat != lDocSize) {
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral
								.ErrorLog(
										4,
										-7000,
										"ISAddDoc1",
										"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}

					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile, inData);
					if (SMSStat != 0) {
						String mess = new String(hRemoteSMS.m_errStr);
						mess = mess + " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISAddDoc1" + "/WriteFile", mess);
						freadStream.close();
						throw CImageServer.oExcep;
					}
				} catch (IOException ISExcep) {
					ISDisconnectFromRemoteSMS(hRemoteSMS);
					CPISGeneral
							.ErrorLog(
									4,
									-6012,
									"ISAddDoc1",
									"Exception occured while reading from the file "
											+ ISExcep.getMessage());
					throw CImageServer.oExcep;

				}
			}

			// Write the document recovery information

			SMSFile.m_nOffset = DocOffset;
			SMSFile.m_nSize = lRecoverSize;
			int SMSStat = hRemoteSMS.WriteFile(SMSFile, recData);
			if (SMSStat != 0) {
				String mess = new String(hRemoteSMS.m_errStr);
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1, SMSStat,
						"ISAddDoc1" + "/WriteFile", mess);
				throw CImageServer.oExcep;
			}

			// Disconnect the remote WAN connection
			ISDisconnectFromRemoteSMS(hRemoteSMS);

		}
		// The input stream is closed only after all writes, including the recovery block, have
		// succeeded.
		try {
			freadStream.close();
		} catch (IOException ISExcep) {
			CPISGeneral
					.ErrorLog(
							4,
							-6012,
							"ISAddDoc1",
							"Exception occured while closing the file "
									+ ISExcep.getMessage());
			throw CImageServer.oExcep;

		}

	}

	/**
	 * Creates the intermediate volume block file for the given release
	 * version. Nothing is written for version 2.0.
	 * 
	 * @param VolumeId
	 * @param RepSite
	 * @param RemoteVolBlockInfo
	 * @param RemoteSiteAdd
	 * @param PortId
	 * @param VolBlockId
	 * @param Version
	 * @throws JPISException
	 */
	protected void ISCreateIntermediateVolBlock1(short VolumeId,
			short RepSite, JPISRecoverVolBlock RemoteVolBlockInfo,
			String RemoteSiteAdd, short PortId, int VolBlockId, String Version)
			throws JPISException {
		CSMSRqstr hRemoteSMS = null;

		JPDBString ImgFileName = new JPDBString();

		// Build the image file name
		if (false == CPISGeneral.BuildImageFileName(VolumeId, VolBlockId,
				RepSite, (short) 0, (short) 0, Version, ImgFileName)) {
			CPISGeneral
					.ErrorLog(
							3,
							-6001,
							"ISCreateIntermediateVolBlock1",
							"Conversion failed while building Image File name");
			throw CImageServer.oExcep;
		}
		// Process the SMS path to get the SMS label and file path
		JPDBString SMSLabel = new JPDBString();
		JPDBString SMSFilePath = new JPDBString();
		int Stat = CPISGeneral.ProcessSMSPath(
				RemoteVolBlockInfo.m_strDefVolumePath, SMSLabel, SMSFilePath);
		// Return the status of this processing of the SMS path
		if (Stat != 0) {
			CPISGeneral
					.ErrorLog(3,
							-6001,
							"ISCreateIntermediateVolBlock1",
							"Invalid SMS label length");
			throw CImageServer.oExcep;
		}
		// Append the image file name to this path
		SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

		// Header size depends on the release version
		short VolBlockHeader;
		if (Version.trim().equals("3.0")) {
			VolBlockHeader = 112;
		} else if (Version.trim().equals("3.5")) {
			VolBlockHeader = 433;
		} else {
			VolBlockHeader = 0;
		}

		// For "2.0" no header file is created and the method returns without touching the SMS.
		if (!Version.trim().equals("2.0")) {

			// convert this volume block info to byte array
			byte inData[];
			try {
				inData = CPISGeneral.ConvertVolBlockInfoToByteArray(
						RemoteVolBlockInfo, Version);

				// The converted header must match the length expected for this version. The same
				// value is then used as the file size in SetAllAttributes.
				if (Array.getLength(inData) != VolBlockHeader)
				{
					CPISGeneral
							.ErrorLog(
									3,
									-6001,
									"ISCreateIntermediateVolBlock1",
									"Recovery info data not build properly");
					throw CImageServer.oExcep;
				}
			} catch (IOException ISExcep) {
				CPISGeneral
						.ErrorLog(
								3,
								-6012,
								"ISCreateIntermediateVolBlock1",
								"Exception occured while building recovery info data "
										+ ISExcep.getMessage());
				throw CImageServer.oExcep;
			}

			CSMSFileStruct SMSImgFile = new CSMSFileStruct();
			// fill in the attributes of the file structure

			SMSImgFile
					.SetAllAttributes(SMSFilePath.value, SMSLabel.value,
							65536, 0, VolBlockHeader);

			short ClientSite = CImageServer.oClientSite.getClientSite();
			if (ClientSite <= 0) {
				CPISGeneral
						.ErrorLog(
								3,
								-6013,
								"ISCreateIntermediateVolBlock1",
								"Client not connected to SMS");
				throw CImageServer.oExcep;
			}
			// Check the replication site
			if (ClientSite != RepSite) {
				// Create a WAN connection
				// An exception is thrown if unable to connect
				hRemoteSMS = new CSMSRqstr();
				ISConnectToRemoteSMS(hRemoteSMS, RemoteSiteAdd, PortId);
				// Write the volume block header to the remote SMS
				int SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
				if (SMSStat != 0) {
					switch (SMSStat) {
					// On status 80 retry the write with a different open mode
					case 80:
						SMSImgFile.m_nOpenMode = 196609;
						SMSStat = hRemoteSMS.WriteFile(SMSImgFile, inData);
						if (SMSStat != 0) {
							String mess = new String(hRemoteSMS.m_errStr);
							CPISGeneral
									.ErrorLog(
											1,
											SMSStat,
											"ISCreateIntermediateVolBlock1"
													+ "/WriteFile", mess);
							ISDisconnectFromRemoteSMS(hRemoteSMS);
							throw CImageServer.oExcep;
						}
						break;

					default:
						String mess = new String(hRemoteSMS.m_errStr);
						CPISGeneral
								.ErrorLog(
										1,
										SMSStat,
										"ISCreateIntermediateVolBlock1"
												+ "/WriteFile", mess);
						ISDisconnectFromRemoteSMS(hRemoteSMS);
						throw CImageServer.oExcep;
					}
				}
				// Disconnect the remote WAN connection
				ISDisconnectFromRemoteSMS(hRemoteSMS);
			}
			// Local station is the replication site
			else {
				// At the replication site, create the file here only
				int SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile, inData);
				// The local branch uses the same single retry on status 80 as the remote branch,
				// but keeps the shared handle open.
				if (SMSStat != 0) {
					switch (SMSStat) {
					// On status 80 retry the write with a different open mode
					case 80:
						SMSImgFile.m_nOpenMode = 196609;
						SMSStat = CImageServer.hSMS.WriteFile(SMSImgFile,
								inData);
						if (SMSStat != 0) {
							CPISGeneral.ErrorLog(1,
									SMSStat,
									"ISCreateIntermediateVolBlock1"
											+ "/WriteFile",
									CImageServer.hSMS.m_errStr);
							throw CImageServer.oExcep;
						}
						break;

					default:
						CPISGeneral.ErrorLog(1,
								SMSStat,
								"ISCreateIntermediateVolBlock",
								CImageServer.hSMS.m_errStr);
						throw CImageServer.oExcep;
					}

				}
			}
		}
	}

}// end class
