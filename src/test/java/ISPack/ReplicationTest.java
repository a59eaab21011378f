/*
 * Checks how volumes and their documents are copied from a home site to a replica site.
 * registerSites and sitesAndVolume set the shared fields home, replica and volume, which readBack,
 * blocksToReplicate and the status helpers read, so each test sets them first. Copies are made on
 * demand through JPISReplicateVolume or JPISReplicateVolumeBlock, or on each add when the volume's
 * replicate type is 'A'. readBack fetches a document as a caller at a given site would, compares
 * its bytes, and returns the name of the serving site, which shows whether the replica held a
 * copy. Block files under the SMS root confirm where data was written.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReplicaSiteList;

import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Replication of volumes and documents to a second site. */
public class ReplicationTest extends ISPackTest
{
	/**
	 * The SMS label and path under which replica copies go; without the SMS: prefix the same path
	 * is refused.
	 */
	private static final String REPLICA_PATH = "SMS:VOL2\\Rep";

	/**
	 * home, replica and volume are filled by the helpers or by a test itself, and stay zero until
	 * then.
	 */
	private short home;
	private short replica;
	private short volume;

	@Test
	public void aReplicatedVolumeReadsBackFromTheReplicaSite() throws Exception
	{
		File tiff = tiff(2);
		JPISIsIndex doc = addDocument(sitesAndVolume(), tiff);
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		// Adding the replica leaves one block waiting, and blocksToReplicate checks that it is
		// block 0.
		assertEquals(1, blocksToReplicate());

		assertEquals(1, server.JPISReplicateVolume(cabinet, volume, replica, 3, new JPDBInteger(), new JPDBShort()));

		// After replication the replica serves the read, nothing is left waiting, and the status
		// counts one document whose summed size equals the file length.
		assertEquals("Replica", readBack(tiff, replica, doc));
		assertEquals(0, blocksToReplicate());
		JPDBISReplicateDoc status = replicaStatus();
		assertEquals(replica, status.m_nSiteId);
		assertEquals(1, status.m_nDocsReplicated);
		assertEquals(tiff.length(), status.m_nSumDocSize);
	}

	@Test
	public void aDocumentAddedToAReplicatedVolumeIsCopiedToTheReplica() throws Exception
	{
		registerSites();
		JPISReplicaSiteList site = new JPISReplicaSiteList();
		site.m_sReplicaSite = replica;
		site.m_strReplicaPath = REPLICA_PATH;
		Vector sites = new Vector();
		sites.add(site);
		JPDBShort volumeId = new JPDBShort();
		// Type 'A' together with the replica in the site list makes each later add copy to the
		// replica as well.
		assertEquals(1, server.JPISCreateVolume(cabinet, home, "Docs", (short) 1, "SMS:VOL1\\Docs", 'A', (short) 1, sites,
				volumeId));
		volume = volumeId.value;
		// Two documents of 600 KB do not share a 1 MB block, so the second opens block 1 on the replica
		File first = bytes(600000, 1), second = bytes(600000, 2);

		JPISIsIndex firstDoc = addDocument(volume, first);
		JPISIsIndex secondDoc = addDocument(volume, second);

		assertEquals("Replica", readBack(first, replica, firstDoc));
		assertEquals("Replica", readBack(second, replica, secondDoc));
		// The replica holds a separate file for the second block under its VOL2/Rep folder.
		assertTrue(new File(smsRoot(), "localhost_4001/VOL2/Rep/PN001001.002").isFile());
	}

	@Test
	public void aDocumentOnAnEncryptedReplicatedVolumeReadsBackPlainFromTheReplica() throws Exception
	{
		registerSites();
		// The cache folder is set before the encrypted volume is created, as createEncryptedVolume
		// does.
		CImageServer.CacheDir = tmp.newFolder("cache");
		JPDBShort volumeId = new JPDBShort();
		CPISVolumeTxn.CreateVolume_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, home, "Secret", (short) 1, "SMS:VOL1\\Secret",
				'A', 'Y', "AES", volumeId);
		volume = volumeId.value;
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		File tiff = tiff(1);

		JPISIsIndex doc = addDocument(volume, tiff);

		// The replica's copy reads back as the plain TIFF.
		assertEquals("Replica", readBack(tiff, replica, doc));
	}

	@Test
	public void aReplicaThatCannotBeWrittenFailsTheAddButTheDocumentStaysAtHome() throws Exception
	{
		addDocument(sitesAndVolume(), tiff(1));
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		// Switching to 'A' makes the next add try to write to the replica.
		assertEquals(1, server.JPISChangeReplicateType(cabinet, volume, 'A'));
		// A plain file where the replica's label folder should be
		File label = new File(smsRoot(), "localhost_4001/VOL2");
		label.getParentFile().mkdirs();
		Files.write(label.toPath(), new byte[1]);
		File tiff = tiff(2);

		JPISIsIndex doc = new JPISIsIndex();
		// The add answers -1000 because the replica could not be written, yet doc is filled in and
		// the document reads from home, while the replica status counts nothing.
		assertEquals(-1000, server.JPISAddDocument_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, tiff.getPath(),
				new JPDBRecoverDocData(), "user", doc));

		assertEquals("Home", readBack(tiff, home, doc));
		assertEquals(0, replicaStatus().m_nDocsReplicated);
	}

	@Test
	public void replicatingABlockCopiesOnlyTheDocumentsTheReplicaLacks() throws Exception
	{
		// The client's own site is the replica, so the documents go through the local path
		home = registerSite("Home", (short) 4000);
		replica = registerSite("Replica", (short) 4001);
		// Registering the connection at the replica makes the replica the preferred site.
		assertEquals(1, server.JPISRegisterConnection(cabinet, replica));
		volume = createVolume(home, "Docs");
		File first = tiff(1), second = tiff(2);
		JPISIsIndex firstDoc = addDocument(volume, first);
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		// Replicates block 0 while it holds only the first document; the second is added
		// afterwards.
		assertEquals(1, server.JPISReplicateVolumeBlock(cabinet, volume, replica, 0, 3, new JPDBInteger(), new JPDBShort()));
		JPISIsIndex secondDoc = addDocument(volume, second);

		JPDBInteger replicated = new JPDBInteger(), toReplicate = new JPDBInteger();
		Vector docs = new Vector();
		// The listing for block 0 counts one document already replicated and one to copy, and
		// names the second document as the one to copy.
		CPISReportTxn.GetDocListForRepForVolumeBlock_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, replica, 0, 3,
				new JPDBShort(), new JPDBString(), new JPDBChar(), new JPDBInteger(), replicated, toReplicate,
				new JPDBString(), new JPDBString(), new JPDBShort(), new JPDBShort(), new JPDBInteger(), docs, new JPDBShort());
		assertEquals(1, replicated.value);
		assertEquals(1, toReplicate.value);
		assertEquals(secondDoc.m_nDocIndex, ((JPDBInteger) docs.get(0)).value);

		// Running the block replication again copies the missing document, which brings the count
		// to 2.
		assertEquals(1, server.JPISReplicateVolumeBlock(cabinet, volume, replica, 0, 3, new JPDBInteger(), new JPDBShort()));
		assertEquals(2, replicaStatus().m_nDocsReplicated);
		assertEquals("Replica", readBack(first, replica, firstDoc));
		assertEquals("Replica", readBack(second, replica, secondDoc));
	}

	@Test
	public void theReplicationLogCountsTheCopiedDocuments() throws Exception
	{
		JPISIsIndex doc = addDocument(sitesAndVolume(), tiff(1));
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		File log = new File(tmp.getRoot(), "replication.log");
		// RepLog belongs to the whole JVM, and ISPackTest.disconnect clears it after each test.
		CImageServer.RepLog = log.getPath();

		assertEquals(1, server.JPISReplicateVolume(cabinet, volume, replica, 3, new JPDBInteger(), new JPDBShort()));

		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The log names each copied document and ends the run with counts of 1 copied and 0
		// failed.
		assertTrue(text, text.contains("Document Index: " + doc.m_nDocIndex + " Replicated successfully."));
		assertTrue(text, text.contains("Number of Documents Replicated in this Replication activity :1"));
		assertTrue(text, text.contains("Number of Documents Failed in this Replication activity :0"));
	}

	@Test
	public void changingTheReplicateTypeToAutomaticCopiesLaterDocuments() throws Exception
	{
		addDocument(sitesAndVolume(), tiff(1));
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));

		assertEquals(1, server.JPISChangeReplicateType(cabinet, volume, 'A'));
		// The type is also kept in the volume block header, at byte 4
		assertEquals('A', Files.readAllBytes(new File(smsRoot(), "localhost_4000/VOL1/Docs/PN001000.001").toPath())[4]);
		File tiff = tiff(2);
		// Added after the type change, this document is copied without an explicit replicate call.
		JPISIsIndex doc = addDocument(volume, tiff);

		assertEquals("Replica", readBack(tiff, replica, doc));
		assertEquals(1, replicaStatus().m_nDocsReplicated);
		// 'X' is not an accepted type and answers -6001.
		assertEquals(-6001, server.JPISChangeReplicateType(cabinet, volume, 'X'));
	}

	@Test
	public void aRemovedReplicaIsNoLongerReadOrReported() throws Exception
	{
		File tiff = tiff(1);
		JPISIsIndex doc = addDocument(sitesAndVolume(), tiff);
		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		assertEquals(1, server.JPISReplicateVolume(cabinet, volume, replica, 3, new JPDBInteger(), new JPDBShort()));
		File replicaBlock = new File(smsRoot(), "localhost_4001/VOL2/Rep/PN001000.002");
		assertTrue(replicaBlock.isFile());

		// Deleting the replica removes its block file, after which reads at the replica are served
		// by Home and the status lists no replica sites.
		assertEquals(1, server.JPISDeleteVolumeReplica(cabinet, volume, replica));
		assertFalse(replicaBlock.exists());
		assertEquals("Home", readBack(tiff, replica, doc));
		assertEquals(0, replicaSites());

		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		assertEquals(1, replicaSites());
		// After the site is added back, DeleteSiteForVolReplication_MT takes it off the volume
		// again even though nothing was copied to it.
		CPISVolumeTxn.DeleteSiteForVolReplication_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, replica);
		assertEquals(0, replicaSites());
	}

	@Test
	public void unknownSitesAndLockedBlocksAnswerTheirCodes() throws Exception
	{
		JPISIsIndex doc = addDocument(sitesAndVolume(), tiff(1));

		// Site 9 was never registered (-5001), home cannot replicate its own volume (-5005), and a
		// path without the SMS: prefix is refused (-6001).
		assertEquals(-5001, server.JPISAddSiteForVolReplication(cabinet, volume, (short) 9, REPLICA_PATH));
		assertEquals(-5005, server.JPISAddSiteForVolReplication(cabinet, volume, home, REPLICA_PATH));
		assertEquals(-6001, server.JPISAddSiteForVolReplication(cabinet, volume, replica, "VOL2\\Rep"));
		// Before the replica is added, deleting or replicating to it answers -5008, and the _MT
		// removal throws with a "holds no replica" message.
		assertEquals(-5008, server.JPISDeleteVolumeReplica(cabinet, volume, replica));
		assertEquals(-5008, server.JPISReplicateVolume(cabinet, volume, replica, 3, new JPDBInteger(), new JPDBShort()));
		try
		{
			CPISVolumeTxn.DeleteSiteForVolReplication_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, replica);
			fail();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
			assertTrue(e.m_strMsg, e.m_strMsg.contains("holds no replica"));
		}

		assertEquals(1, server.JPISAddSiteForVolReplication(cabinet, volume, replica, REPLICA_PATH));
		// Locks block 0 of the volume at home for the holder 5; replicating that block is then
		// refused with -5006 and reports 5 in lockBy.
		assertEquals(1, server.JPISLockObject(cabinet, volume, 0, home, 5, (short) 2, new JPDBInteger(), new JPDBShort(),
				new JPDBInteger()));
		JPDBInteger lockBy = new JPDBInteger();
		assertEquals(-5006, server.JPISReplicateVolumeBlock(cabinet, volume, replica, 0, 3, lockBy, new JPDBShort()));
		assertEquals(5, lockBy.value);
		// The forms without lock information and the single-document call are no longer supported
		assertEquals(-6001, server.JPISReplicateVolume(cabinet, volume, replica));
		assertEquals(-6001, server.JPISReplicateVolumeBlock(cabinet, volume, replica, 0));
		assertEquals(-6001, server.JPISReplicateDoc(cabinet, doc, replica, new JPDBString()));
	}

	/** Registers the home site (SMS port 4000, the connection's site) and a replica site (port 4001). */
	private void registerSites()
	{
		home = registerHomeSite();
		replica = registerSite("Replica", (short) 4001);
	}

	/** Both sites and a volume on the home site that copies nothing by itself (type 'L'). */
	private short sitesAndVolume()
	{
		registerSites();
		volume = createVolume(home, "Docs");
		return volume;
	}

	private File smsRoot()
	{
		// The folder that ISPackTest.connect stored in the system property, holding one host_port
		// folder for each SMS.
		return new File(System.getProperty("ISPack.sms.root"));
	}

	private File bytes(int size, long seed) throws Exception
	{
		byte[] data = new byte[size];
		// The fixed seed makes the content repeatable from one run to the next.
		new Random(seed).nextBytes(data);
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	/** Reads the document as a caller at the site does, checks its bytes and gives the serving site's name. */
	private String readBack(File file, short site, JPISIsIndex doc) throws Exception
	{
		// The name carries the document number and the site, so reading several documents or sites
		// does not overwrite earlier copies.
		File copy = new File(tmp.getRoot(), "copy" + doc.m_nDocIndex + "_" + site);
		JPDBString siteName = new JPDBString();
		// The user index is empty because the document number alone identifies the document.
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, doc.m_nDocIndex, "",
				copy.getPath(), siteName));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
		return siteName.value;
	}

	private int blocksToReplicate()
	{
		JPDBInteger count = new JPDBInteger();
		Vector blocks = new Vector();
		assertEquals(1, server.JPISGetVolumeBlocksListForReplication(cabinet, volume, replica, count, blocks));
		for (Object block : blocks)
			assertEquals(0, ((JPDBISIdPath) block).m_nId);
		return count.value;
	}

	/** The status of the volume's only replica site. */
	private JPDBISReplicateDoc replicaStatus()
	{
		Vector replicas = new Vector();
		// Asserts that the volume has exactly one replica site before taking its status.
		assertEquals(1, replicaSites(replicas));
		return (JPDBISReplicateDoc) replicas.get(0);
	}

	private int replicaSites()
	{
		return replicaSites(new Vector());
	}

	private int replicaSites(Vector replicas)
	{
		JPDBShort homeSite = new JPDBShort();
		JPDBInteger homeDocs = new JPDBInteger(), sites = new JPDBInteger();
		assertEquals(1, server.JPISGetVolumeReplicationStatus(cabinet, volume, homeSite, homeDocs, sites, replicas));
		// Also checks that the status names home as the volume's home site.
		assertEquals(home, homeSite.value);
		return sites.value;
	}
}
