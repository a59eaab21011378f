/*
 * Checks compaction of block 0 of a volume on a new home site: the pre-compaction report of space
 * to free, whole-volume and single-block compaction, the 60012 answer when nothing was deleted,
 * refusal while another user holds the block's lock, and the codes for unknown blocks, volumes and
 * bad arguments. Sizes are measured on the block file on the home site's SMS using fixed header
 * sizes, and each kept document must read back byte for byte. volumeWith sets the site and volume
 * fields that block, blocksToCompact and the compaction calls use, so each test calls it first.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Compaction of volume blocks. */
public class CompactionTest extends ISPackTest
{
	// Sizes the Jts stand-in gives a volume block header and a document header
	private static final int BLOCK_HEADER = 433;
	/**
	 * A block file is one block header plus, for each kept document, a document header and the
	 * document's bytes; every length check below relies on this layout.
	 */
	private static final int DOC_HEADER = 965;

	private short site;
	private short volume;

	@Test
	public void compactingAVolumeDropsTheDeletedDocumentAndKeepsTheOthers() throws Exception
	{
		File first = tiff(1), second = tiff(2), third = tiff(3);
		JPISIsIndex[] docs = volumeWith(first, second, third);
		assertEquals(1, server.JPISDeleteDoc(cabinet, docs[1]));
		// Taken after the delete, so compaction must shrink the file by exactly the deleted
		// document and its header, showing that deletion alone leaves the file's length unchanged.
		long before = block().length();

		Vector total = new Vector(), free = new Vector();
		CPISReportTxn.GetPreCompactionInfo_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, total, free, new JPDBInteger(),
				new JPDBInteger());
		// Only the deleted second document is free: one document, worth its header plus its
		// length.
		JPDBISReplicateDoc toFree = (JPDBISReplicateDoc) free.get(0);
		assertEquals(1, toFree.m_nDocsReplicated);
		assertEquals(DOC_HEADER + second.length(), toFree.m_nSumDocSize);
		assertEquals(1, blocksToCompact().size());

		assertEquals(1, server.JPISCompactVolume(cabinet, volume, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(before - DOC_HEADER - second.length(), block().length());
		assertReadsBack(first, docs[0]);
		assertReadsBack(third, docs[2]);
		assertEquals(0, blocksToCompact().size());
	}

	@Test
	public void aRunOfDocumentsAfterADeletedOneMovesToTheBlockHeader() throws Exception
	{
		File first = tiff(1), second = tiff(2), third = tiff(3), fourth = tiff(1);
		JPISIsIndex[] docs = volumeWith(first, second, third, fourth);
		// Deleting the first and last leaves the second and third; they move up to just after the
		// block header and the tail is cut, so the file becomes 433 + 2 × 965 plus their two
		// lengths.
		assertEquals(1, server.JPISDeleteDoc(cabinet, docs[0]));
		assertEquals(1, server.JPISDeleteDoc(cabinet, docs[3]));

		assertEquals(1, server.JPISCompactVolumeBlock(cabinet, volume, 0, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(BLOCK_HEADER + 2 * DOC_HEADER + second.length() + third.length(), block().length());
		// The compacted copy took the block file's place; no temporary file is left
		assertArrayEquals(new String[] { block().getName() }, block().getParentFile().list());
		assertReadsBack(second, docs[1]);
		assertReadsBack(third, docs[2]);
	}

	@Test
	public void aBlockWithNothingDeletedIsAlreadyCompacted() throws Exception
	{
		volumeWith(tiff(1));
		long before = block().length();

		// A block with no deleted document answers 60012 and keeps its length.
		assertEquals(60012, server.JPISCompactVolumeBlock(cabinet, volume, 0, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(before, block().length());
		// The forms without lock information are documented as no longer supported
		assertEquals(-6001, server.JPISCompactVolumeBlock(cabinet, volume, 0, site));
		assertEquals(-6001, server.JPISCompactVolume(cabinet, volume, site));
	}

	@Test
	public void aBlockLockedByAnotherUserRefusesCompaction() throws Exception
	{
		JPISIsIndex[] docs = volumeWith(tiff(1), tiff(2));
		assertEquals(1, server.JPISDeleteDoc(cabinet, docs[0]));
		// User 5 with process 3 locks block 0; the refused compaction reports those two back
		// through lockBy and procId, and the whole-volume form is refused with -5006 too.
		assertEquals(1, server.JPISLockObject(cabinet, volume, 0, site, 5, (short) 3, new JPDBInteger(), new JPDBShort(),
				new JPDBInteger()));
		long before = block().length();

		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort procId = new JPDBShort();
		assertEquals(-5006, server.JPISCompactVolumeBlock(cabinet, volume, 0, site, 7, lockBy, procId));
		assertEquals(5, lockBy.value);
		assertEquals(3, procId.value);
		assertEquals(-5006, server.JPISCompactVolume(cabinet, volume, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(before, block().length());

		// Once that user unlocks, the same compaction succeeds, so the refusal came only from the
		// lock.
		assertEquals(1, server.JPISUNLockObject(cabinet, volume, 0, site, 5, new JPDBInteger()));
		assertEquals(1, server.JPISCompactVolumeBlock(cabinet, volume, 0, site, 7, new JPDBInteger(), new JPDBShort()));
	}

	@Test
	public void unknownBlocksAndVolumesAnswerTheirCodes() throws Exception
	{
		volumeWith(tiff(1));

		// Block 9 answers -5003 and volume 9 answers -5002 in both forms; volume 0 and a null
		// lockBy holder are both rejected as -6001.
		assertEquals(-5003, server.JPISCompactVolumeBlock(cabinet, volume, 9, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(-5002, server.JPISCompactVolumeBlock(cabinet, (short) 9, 0, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(-5002, server.JPISCompactVolume(cabinet, (short) 9, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(-6001, server.JPISCompactVolume(cabinet, (short) 0, site, 7, new JPDBInteger(), new JPDBShort()));
		assertEquals(-6001, server.JPISCompactVolumeBlock(cabinet, volume, 0, site, 7, null, new JPDBShort()));
		// The _MT report calls answer every failure as -1000 with the cause in the message
		try
		{
			CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, (short) 9, site, "", "",
					0, 0, new JPDBInteger(), new JPDBInteger(), new JPDBInteger(), new Vector());
			fail();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
			assertTrue(e.m_strMsg, e.m_strMsg.contains("Volume 9 does not exist"));
		}
		try
		{
			// A null Jts address fails the connection, reported as -1000 with the socket error in
			// the message.
			CPISReportTxn.GetPreCompactionInfo_MT(null, null, JTS_PORT, cabinet, new Vector(), new Vector(),
					new JPDBInteger(), new JPDBInteger());
			fail();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
			assertTrue(e.m_strMsg, e.m_strMsg.contains("Invalid Socket Handle"));
		}
	}

	/** A volume on a new home site holding the files, added in order into its block 0. */
	private JPISIsIndex[] volumeWith(File... files)
	{
		// Each call registers a new home site, so the fields always name the latest site and
		// volume.
		site = registerHomeSite();
		volume = createVolume(site, "Docs");
		JPISIsIndex[] docs = new JPISIsIndex[files.length];
		for (int i = 0; i < files.length; i++)
			docs[i] = addDocument(volume, files[i]);
		return docs;
	}

	/** The file of block 0 of the volume on the home site's SMS. */
	private File block()
	{
		// A fixed path under the SMS root folder, so it fits only the volume named Docs that
		// volumeWith creates.
		return new File(System.getProperty("ISPack.sms.root"), "localhost_4000/VOL1/Docs/PN001000.001");
	}

	private Vector blocksToCompact() throws Exception
	{
		Vector blocks = new Vector();
		CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, site, "", "", 0, 0,
				new JPDBInteger(), new JPDBInteger(), new JPDBInteger(), blocks);
		// Every block reported must be block 0, the only block these tests fill.
		for (Object block : blocks)
			assertEquals(0, ((JPDBISIdPath) block).m_nId);
		return blocks;
	}

	private void assertReadsBack(File file, JPISIsIndex index) throws Exception
	{
		// Named by document index so that several read-backs in one test do not overwrite each
		// other's copy.
		File copy = new File(tmp.getRoot(), "copy" + index.m_nDocIndex);
		assertEquals(1, server.JPISGetDocInFile(cabinet, index, "user", copy.getPath(), new JPDBString()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
	}
}
