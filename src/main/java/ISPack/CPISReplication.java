package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import java.io.File;

/**
 * Copies a document just added to a replicated volume to one replica site. The 12-argument
 * constructor records the document for the calling thread. Each 5-argument one, built afterwards
 * on that thread, takes the record; started, it runs in replicationGroup, copies the document to
 * its site's SMS, records the copy on the Jts server and sets the shared error flag on failure.
 */
public class CPISReplication extends Thread
{
	/**
	 * Every replica thread, whichever add started it, is created in this one group and named
	 * ISReplication-<site>.
	 */
	public static final ThreadGroup replicationGroup = new ThreadGroup("ISReplication");

	// The last document recorded by each thread, so concurrent adds keep their documents apart.
	private static final ThreadLocal<CPISReplication> m_oRecordedDoc = new ThreadLocal<CPISReplication>();

	// The document (12-argument constructor)
	private String m_strCabinetName;
	private short m_sVolumeId;
	private int m_nDocIndex;
	private short m_sHomeSite;
	private JPISRecoverDoc m_oDocRecInfo;
	private JPDBRecoverDocData m_oDocDBData;
	private String m_strFileName;
	private byte[] m_bBuffer;
	private int m_nMode;					//1: copy m_strFileName (or its encrypted copy), 2: copy m_bBuffer

	// The replica site (5-argument constructor)
	private CPISReplication m_oDoc;
	private JtsImgSrvr m_oJtsIsrvr;
	private short m_sSiteId;
	private String m_strSiteAddress;
	private short m_sPortId;
	private JPISBoolean m_oError;

	/**
	 * Records the document being added for the replica threads that this thread builds next.
	 */
	public CPISReplication(JtsImgSrvr JtsIsrvr, String CabinetName, short VolumeId, int DocIndex,
			int DocSize, short HomeSite, String UserIndex, JPISRecoverDoc DocRecInfo,
			JPDBRecoverDocData DocDBData, String FileName, byte[] Buffer, int Mode)
	{
		m_strCabinetName = CabinetName;
		m_sVolumeId = VolumeId;
		m_nDocIndex = DocIndex;
		m_sHomeSite = HomeSite;
		m_oDocRecInfo = DocRecInfo;
		m_oDocDBData = DocDBData;
		m_strFileName = FileName;
		m_bBuffer = Buffer;
		m_nMode = Mode;
		// The 5-argument constructors read this on the same thread. A later 12-argument one
		// replaces it, but threads already built keep the document they took.
		m_oRecordedDoc.set(this);
	}

	/**
	 * A thread that copies the document last recorded on this thread to the SMS of SiteId.
	 */
	public CPISReplication(JtsImgSrvr JtsIsrvr, short SiteId, String SiteAddress, short PortId,
			JPISBoolean Error)
	{
		// Site 3 gives the thread name "ISReplication-3".
		super(replicationGroup, "ISReplication-" + SiteId);
		// Read here, on the building thread, because run executes on the new thread, whose
		// ThreadLocal is empty. With nothing recorded this is null, and run then fails and sets
		// the error flag.
		m_oDoc = m_oRecordedDoc.get();
		m_oJtsIsrvr = JtsIsrvr;
		m_sSiteId = SiteId;
		m_strSiteAddress = SiteAddress;
		m_sPortId = PortId;
		m_oError = Error;
	}

	/**
	 * Does what CPISDocumentTxn.ReplicateDocument does for one site, with the document taken from
	 * the caller's file or buffer: ask the Jts server where the copy goes (creating the block on
	 * the replica while it answers 60040), write it there, and finalise it. The Jts connection is
	 * shared by the threads, so each call on it is made under its lock.
	 */
	public void run()
	{
		String Version = "4.0";
		String Where = "CPISReplication";
		CPISReplication Doc = m_oDoc;
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oVolBlockId = new JPDBInteger();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oDocOffset = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		JPDBChar oDocFlag = new JPDBChar();
		JPDBString oRepSiteAdd = new JPDBString();
		JPDBShort oRepPortId = new JPDBShort();
		JPDBString oVolumeName = new JPDBString();
		JPDBShort oVolBlockSize = new JPDBShort();
		JPDBChar oReplicateType = new JPDBChar();
		JPDBString oUserIndex = new JPDBString();
		JPDBShort oHomeSite = new JPDBShort();
		JPDBShort oSMSType = new JPDBShort();
		JPDBString oFileExt = new JPDBString();
		JPDBString oFileType = new JPDBString();
		JPDBInteger LockBy = new JPDBInteger();
		JPDBShort ProcId = new JPDBShort();
		// The add is the library's own, so no user id goes with the replication.
		int UserId = 0;

		try
		{
			// The cabinet name is kept per thread, so the name the adding thread set is not seen
			// here.
			JPISCabinetName.setCabinetName(Doc.m_strCabinetName);

			Where = "CPISReplication/NGOISReplicateDocument";
			synchronized (m_oJtsIsrvr)
			{
				m_oJtsIsrvr.NGOISReplicateDocument(Doc.m_strCabinetName, Doc.m_sVolumeId, Doc.m_nDocIndex,
					m_sSiteId, (short) 1, UserId, (short) 1, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize,
					oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName, oVolBlockSize, oReplicateType, oUserIndex,
					oHomeSite, oSQLStat, LockBy, ProcId, oSMSType, oFileExt, oFileType);
			}
			// 60040 passes on to the loop below; any other non-zero status ends the run.
			CheckStatus(oSQLStat, Where, true);

			// 60040: the replica has no block for the document yet; create it and ask again
			while (oSQLStat.value == 60040)
			{
				JPISRecoverVolBlock oRepBlkRecInfo = new JPISRecoverVolBlock();
				oRepBlkRecInfo.m_sHomeSite = Doc.m_sHomeSite;
				oRepBlkRecInfo.m_strDefVolumePath = oVolBlockPath.value;
				oRepBlkRecInfo.m_strVolumeName = oVolumeName.value;
				oRepBlkRecInfo.m_sVolBlockSize = oVolBlockSize.value;
				oRepBlkRecInfo.m_cReplicateType = oReplicateType.value;
				oRepBlkRecInfo.m_strVolBlockPath = oVolBlockPath.value;
				// The block is created on the replica's SMS with the block id the last answer
				// gave.
				CPISIOInterface.ISCreateIntermediateVolBlock1_MT(Doc.m_sVolumeId, m_sSiteId, oRepBlkRecInfo,
					null, m_strSiteAddress, m_sPortId, oVolBlockId.value, Version, false, null);

				// The request names the block just created; the block id of the answer arrives in
				// a new holder.
				int lVolBlockId = oVolBlockId.value;
				oVolBlockId = new JPDBInteger();
				Where = "CPISReplication/NGOISReplicateDocWithVolBlockCreation";
				synchronized (m_oJtsIsrvr)
				{
					m_oJtsIsrvr.NGOISReplicateDocWithVolBlockCreation(Doc.m_strCabinetName, Doc.m_sVolumeId,
						Doc.m_nDocIndex, m_sSiteId, lVolBlockId, (short) 1, UserId, (short) 1, oVolBlockId,
						oVolBlockPath, oDocOffset, oDocSize, oDocFlag, oRepSiteAdd, oRepPortId, oVolumeName,
						oVolBlockSize, oReplicateType, oUserIndex, oSQLStat, LockBy, ProcId, oFileExt, oFileType);
				}
				// Another 60040 goes round again with the block that answer names.
				CheckStatus(oSQLStat, Where, true);
			}

			// On an encrypted volume the home block holds the encrypted copy that AddDocument_MT made
			// in the cache folder under the file's name; the replica gets that copy too
			String FileName = Doc.m_strFileName;
			// Only a document given as a file is checked for encryption; a buffer is written as
			// given.
			if (Doc.m_nMode != 2)
			{
				JPDBChar oVolEncrFlag = new JPDBChar();
				Where = "CPISReplication/NGOISGetVolumeAttributes";
				synchronized (m_oJtsIsrvr)
				{
					m_oJtsIsrvr.NGOISGetVolumeAttributes(Doc.m_strCabinetName, Doc.m_sVolumeId, new JPDBShort(),
						new JPDBString(), new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString(), oSQLStat,
						oVolEncrFlag, new JPDBString(), new JPDBString());
				}
				// Here 60040 is an error like any other non-zero status.
				CheckStatus(oSQLStat, Where, false);
				// Only the base name is kept, so "/in/a.tif" becomes CacheDir + "/a.tif". A name
				// with no separator is kept whole, since lastIndexOf gives -1.
				if (oVolEncrFlag.value == 'Y')
					FileName = CImageServer.CacheDir.getAbsolutePath() + File.separator
						+ FileName.substring(FileName.lastIndexOf(File.separator) + 1);
			}

			// Write the document, with its recovery record in front, into the replica's block
			if (Doc.m_nMode == 2)
				CPISIOInterface.ISAddDocFromBuffer1_MT(Doc.m_sVolumeId, m_sSiteId, oVolBlockId.value,
					oVolBlockPath.value, Doc.m_oDocRecInfo, Doc.m_oDocDBData, Doc.m_bBuffer, oDocOffset.value,
					m_strSiteAddress, m_sPortId, Version);
			else
				new CPISIOInterface().ISAddDoc1_MT(Doc.m_sVolumeId, m_sSiteId, oVolBlockId.value,
					oVolBlockPath.value, Doc.m_oDocRecInfo, Doc.m_oDocDBData, FileName,
					oDocOffset.value, m_strSiteAddress, m_sPortId, Version);

			// oDocFlag is the flag the server gave with the block, passed back unchanged.
			Where = "CPISReplication/NGOISFinaliseDoc";
			synchronized (m_oJtsIsrvr)
			{
				m_oJtsIsrvr.NGOISFinaliseDoc(Doc.m_strCabinetName, Doc.m_sVolumeId, m_sSiteId, Doc.m_nDocIndex,
					oDocFlag.value, (short) 1, UserId, (short) 1, LockBy, ProcId, oSQLStat);
			}
			CheckStatus(oSQLStat, Where, false);
		}
		catch (JtsException Excep)
		{
			// A Jts failure is logged here with its own code before the flag is set.
			CPISGeneral.ErrorLog_MT(5, Excep.getErrorCode(), Where, Excep.errorMsg, false, null, Excep);
			m_oError.setValue(true);
		}
		catch (JPISException ISExcep)
		{
			// already logged where it was raised
			m_oError.setValue(true);
		}
		catch (Exception e)
		{
			CPISGeneral.ErrorLog_MT(-1000, -1000, Where + "/Exception", e.getMessage(), false, null, e);
			m_oError.setValue(true);
		}
		catch (Error er)
		{
			// Even an Error sets the flag, so a thread that dies still reports its site as failed.
			CPISGeneral.ErrorLog_MT(-1000, -1000, Where + "/Error", er.getMessage(), false, null, er);
			m_oError.setValue(true);
		}
	}

	/**
	 * Throws, after logging it, a non-zero status of the Jts server; 60040 passes when Allow60040.
	 */
	private void CheckStatus(JPDBInteger oSQLStat, String Where, boolean Allow60040) throws JPISException
	{
		// Status 0 passes, and 60040 passes only with Allow60040. Any other value is logged with
		// the site id and thrown with the server's code and message.
		if (oSQLStat.value != 0 && !(Allow60040 && oSQLStat.value == 60040))
		{
			CPISGeneral.ErrorLog_MT(2, oSQLStat.value, Where, "Site " + m_sSiteId + ": " + oSQLStat.errorMsg, false, null);
			throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
		}
	}
}
