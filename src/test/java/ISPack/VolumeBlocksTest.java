/*
 * Tests volume blocks, the files such as PN001000.001 that a volume keeps in its folder on the
 * home SMS. The tests create blocks, change the block size recorded in their headers, move a
 * block, recover a block from wherever its file turns up, and lock and unlock blocks. The helpers
 * list a volume's blocks and parse a block file's header through CPISGeneral. Other tests pin down
 * the codes for bad arguments, unknown volumes or blocks, and a block held under another user's
 * lock. They also show that a block that cannot be written is not kept.
 */
package ISPack;

import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Volume blocks. */
public class VolumeBlocksTest extends ISPackTest
{
	/**
	 * Resolves a path under the home site's SMS folder, localhost_4000.
	 */
	private File home(String path)
	{
		return new File(System.getProperty("ISPack.sms.root"), "localhost_4000/" + path);
	}

	/**
	 * Returns the volume's block rows and fails the test unless the list call answers 1.
	 */
	private Vector blocks(short volume, short site)
	{
		Vector blocks = new Vector();
		assertEquals(1, server.JPISGetVolumeBlocksList(cabinet, volume, site, new JPDBInteger(), blocks));
		return blocks;
	}

	/**
	 * Parses a block file's bytes into its header fields.
	 */
	private JPISRecoverVolBlock header(File block) throws Exception
	{
		JPISRecoverVolBlock header = new JPISRecoverVolBlock();
		CPISGeneral.ConvertByteArrayToVolBlockInfo(Files.readAllBytes(block.toPath()), header, "4.0");
		return header;
	}

	@Test
	public void aBlockIsCreatedResizedMovedRecoveredAndLocked() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		File tiff = tiff(1);
		JPISIsIndex doc = addDocument(volume, tiff);

		// The volume's first block, PN001000.001, exists from creation; this adds PN001001.001,
		// making two blocks.
		assertEquals(1, server.JPISCreateVolBlock(cabinet, volume, site));
		// The new size is written into the block file headers, as the read of PN001001.001 shows.
		assertEquals(1, server.JPISChangeVolBlockSize(cabinet, volume, (short) 2));
		assertEquals(2, header(home("VOL1/Docs/PN001001.001")).m_sVolBlockSize);
		assertEquals(2, blocks(volume, site).size());

		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort process = new JPDBShort();
		// User 5 moves block 0 to SMS:VOL2\Moved: its file leaves VOL1/Docs and its header records
		// the new path.
		assertEquals(1, server.JPISMoveVolBlock(cabinet, volume, 0, site, "SMS:VOL2\\Moved", 5, lockBy, process));
		assertFalse(home("VOL1/Docs/PN001000.001").exists());
		assertEquals("SMS:VOL2\\Moved", header(home("VOL2/Moved/PN001000.001")).m_strVolBlockPath);

		// The block's file is carried off to another folder: recovery finds it there
		File found = home("VOL3/Found/PN001000.001");
		found.getParentFile().mkdirs();
		assertTrue(home("VOL2/Moved/PN001000.001").renameTo(found));
		// Recovery takes the block file's full SMS path, and the block list then shows only the
		// folder part, SMS:VOL3\Found.
		assertEquals(1, server.JPISRecoverVolBlock(cabinet, "SMS:VOL3\\Found\\PN001000.001"));
		assertEquals("SMS:VOL3\\Found", ((JPDBISIdPath) blocks(volume, site).get(0)).m_strPath);
		File copy = new File(tmp.getRoot(), "copy");
		// The document added earlier still reads back byte for byte from the recovered block.
		assertEquals(1, server.JPISGetDocInFile(cabinet, doc, "user", copy.getPath(), new JPDBString()));
		assertArrayEquals(Files.readAllBytes(tiff.toPath()), Files.readAllBytes(copy.toPath()));

		JPDBInteger status = new JPDBInteger();
		// User 5 locks block 1 with the short argument 2 and then unlocks it.
		assertEquals(1, server.JPISLockObject(cabinet, volume, 1, site, 5, (short) 2, lockBy, process, status));
		assertEquals(1, server.JPISUNLockObject(cabinet, volume, 1, site, 5, status));
	}

	@Test
	public void aLockHeldByAnotherUserRefuses() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort process = new JPDBShort();
		JPDBInteger status = new JPDBInteger();
		// User 5 now holds block 0's lock.
		assertEquals(1, server.JPISLockObject(cabinet, volume, 0, site, 5, (short) 2, lockBy, process, status));

		// Another user is refused with -5006, and the holders report the lock owner: user 5 with
		// 2.
		assertEquals(-5006, server.JPISLockObject(cabinet, volume, 0, site, 6, (short) 2, lockBy, process, status));
		assertEquals(5, lockBy.value);
		assertEquals(2, process.value);
		// Moving and recovering the locked block are refused with the same -5006.
		assertEquals(-5006, server.JPISMoveVolBlock(cabinet, volume, 0, site, "SMS:VOL2\\Docs", 6, lockBy, process));
		assertEquals(-5006, server.JPISRecoverVolBlock(cabinet, "SMS:VOL1\\Docs\\PN001000.001"));
		assertEquals(1, server.JPISUNLockObject(cabinet, volume, 0, site, 5, status));
		// Once user 5 unlocks, user 6 can take the lock.
		assertEquals(1, server.JPISLockObject(cabinet, volume, 0, site, 6, (short) 2, lockBy, process, status));
	}

	@Test
	public void badBlockArgumentsAndUnknownBlocksAreRefused() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPDBInteger lockBy = new JPDBInteger();
		JPDBShort process = new JPDBShort();
		JPDBInteger status = new JPDBInteger();
		// -6001 comes back for the short argument 4 where 2 is accepted, a path without the SMS:
		// prefix, and a block size of 2048.
		assertEquals(-6001, server.JPISLockObject(cabinet, volume, 0, site, 5, (short) 4, lockBy, process, status));
		assertEquals(-6001, server.JPISMoveVolBlock(cabinet, volume, 0, site, "VOL2\\Docs", 5, lockBy, process));
		assertEquals(-6001, server.JPISChangeVolBlockSize(cabinet, volume, (short) 2048));

		// Volume 9 does not exist, so each call on it gives -5002, while block 7 of a real volume
		// gives -5003.
		assertEquals(-5002, server.JPISCreateVolBlock(cabinet, (short) 9, site));
		assertEquals(-5002, server.JPISChangeVolBlockSize(cabinet, (short) 9, (short) 2));
		assertEquals(-5002, server.JPISGetVolumeBlocksList(cabinet, (short) 9, site, new JPDBInteger(), new Vector()));
		assertEquals(-5003, server.JPISLockObject(cabinet, volume, 7, site, 5, (short) 2, lockBy, process, status));
		// Recovering the block at its current file, or moving it to the folder it is already in,
		// gives -6010.
		assertEquals(-6010, server.JPISRecoverVolBlock(cabinet, "SMS:VOL1\\Docs\\PN001000.001"));
		assertEquals(-6010, server.JPISMoveVolBlock(cabinet, volume, 0, site, "SMS:VOL1\\Docs", 5, lockBy, process));
		// No block file there
		assertEquals(-1000, server.JPISRecoverVolBlock(cabinet, "SMS:VOL1\\Docs\\PN001007.001"));
	}

	@Test
	public void aBlockThatCannotBeWrittenIsNotKept() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		// Replaces the volume's folder with a plain file of the same name, so no new block file
		// can be written there.
		File folder = home("VOL1/Docs");
		for (File file : folder.listFiles())
			file.delete();
		assertTrue(folder.delete() && folder.createNewFile());

		// Creation answers 1117, and the list still holds only the volume's first block.
		assertEquals(1117, server.JPISCreateVolBlock(cabinet, volume, site));

		assertEquals(1, blocks(volume, site).size());
	}
}
