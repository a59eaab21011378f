/*
 * Tests of adding documents through the image server: some calls answer -6001 outright, and bad
 * input is refused with -1000 before anything is stored. They also cover a document that overflows
 * its block, encryption of what lands on an encrypted volume, and routing through a registered
 * storage client when the storage type is above one. Each test builds its site and volume through
 * the inherited helpers and then checks what the server returns and what reached disk or memory.
 * MemoryClient keeps what it receives in one static map that the tests read back.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that adding documents rests on. */
public class AddDocumentRulesTest extends ISPackTest
{
	/**
	 * The three calls answer -6001 even though the volume exists and the file and buffer hold
	 * data, so the refusal does not depend on their arguments.
	 */
	@Test
	public void theCallsNoLongerSupportedAnswer6001() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		File file = text("abc");

		assertEquals(-6001, server.JPISAddDoc(cabinet, volume, file.getPath(), new JPDBRecoverDocData(), "user",
				new JPISIsIndex(), new JPDBInteger(), new Vector()));
		assertEquals(-6001, server.JPISAddDocFromBuffer(cabinet, volume, "abc".getBytes(), new JPDBRecoverDocData(), "user",
				new JPISIsIndex(), new JPDBInteger(), new Vector()));
		assertEquals(-6001, server.JPISAddAnnotationBuffer(cabinet, new JPISIsIndex(), "abc".getBytes()));
	}

	@Test
	public void aMissingOrEmptyFileOrBufferOrAnUnknownVolumeIsRefused() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		File empty = tmp.newFile("empty.txt");

		JPISIsIndex index = new JPISIsIndex();
		// Each refusal returns -1000: an empty path, a path to no file, a zero-length file, and a
		// volume number one past the only one created.
		assertEquals(-1000, add(volume, "", index));
		assertEquals(-1000, add(volume, new File(tmp.getRoot(), "missing.txt").getPath(), index));
		assertEquals(-1000, add(volume, empty.getPath(), index));
		assertEquals(-1000, add((short) (volume + 1), text("abc").getPath(), index));
		// The buffer entry point reports the same refusal by throwing, and an empty buffer counts
		// as missing data.
		try
		{
			CPISDocumentTxn.AddDocumentFromBuffer(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, new byte[0],
					new JPDBRecoverDocData(), "user", index);
			fail();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
		}
		// The index is still -1 after every refusal, so none of them assigned a document number.
		assertEquals(-1, index.m_nDocIndex);
	}

	@Test
	public void aDocumentOrBufferThatNoLongerFitsTheBlockGoesIntoANewBlock() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		// 700 KiB filled with i modulo 256 gives a repeating pattern, so a read from a wrong
		// offset yields different bytes; the test rests on two such documents not sharing one
		// block.
		byte[] big = new byte[700 * 1024];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		File file = tmp.newFile("big.bin");
		Files.write(file.toPath(), big);

		JPISIsIndex first = addDocument(volume, file);
		JPISIsIndex second = new JPISIsIndex();
		CPISDocumentTxn.AddDocumentFromBuffer(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, big, new JPDBRecoverDocData(), "user",
				second);

		JPDBInteger count = new JPDBInteger();
		// Two blocks after the file and the buffer show that the second went into a new block.
		assertEquals(1, server.JPISGetVolumeBlocksList(cabinet, volume, site, count, new Vector()));
		assertEquals(2, count.value);
		// Each document is read back through both the indexed call and the _MT call, overwriting
		// the same copy file, and must equal the source byte for byte.
		for (JPISIsIndex index : new JPISIsIndex[] { first, second })
		{
			File copy = new File(tmp.getRoot(), "copy" + index.m_nDocIndex);
			assertEquals(1, server.JPISGetDocInFile(cabinet, index, "user", copy.getPath(), new JPDBString()));
			assertArrayEquals(big, Files.readAllBytes(copy.toPath()));
			assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
					"user", copy.getPath(), new JPDBString()));
			assertArrayEquals(big, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void aDocumentOnAnEncryptedVolumeIsStoredEncrypted() throws Exception
	{
		short site = registerHomeSite();
		short volume = createEncryptedVolume(site);
		String plain = "A plain text that must not be found on the storage server";

		addDocument(volume, text(plain));

		// ISO-8859-1 maps each byte to one char, so string lengths and offsets equal byte counts
		// in the block file.
		String stored = new String(Files.readAllBytes(onlyFile(new File(tmp.getRoot(), "sms"))), StandardCharsets.ISO_8859_1);
		assertTrue(stored.length() >= 433 + 965 + plain.length());
		assertFalse(stored.contains(plain));

		// equal rows of the plain text must not give equal rows in the stored copy
		String row = "sixteen byte row";
		// Four identical 16-byte rows make four equal plaintext blocks.
		addDocument(volume, text(row + row + row + row));
		String encrypted = new String(Files.readAllBytes(onlyFile(new File(tmp.getRoot(), "sms"))), StandardCharsets.ISO_8859_1)
				.substring(stored.length() + 965);
		// Every adjacent pair of 16-byte windows must differ; at 0 it compares bytes 0 to 15 with
		// 16 to 31, which under CBC with chaining differ even for equal rows.
		for (int at = 0; at + 32 <= encrypted.length(); at++)
			assertNotEquals(encrypted.substring(at, at + 16), encrypted.substring(at + 16, at + 32));
	}

	@Test
	public void onAStorageTypeAboveOneTheDocumentGoesThroughTheRegisteredClient() throws Exception
	{
		JPDBShort site = new JPDBShort();
		// The site is registered with MemoryClient.TYPE, so its documents should go through that
		// client.
		CPISRegisterTxn.RegisterSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, SMS_ADDRESS, (short) 4000, "Cloud", site,
				MemoryClient.TYPE, "");
		JPDBShort volume = new JPDBShort();
		CPISVolumeTxn.CreateVolume_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site.value, "Docs", (short) 1, "SMS:VOL1\\Docs",
				'L', volume);
		String content = "kept by the cloud client";

		JPISIsIndex index = addDocument(volume.value, text(content));

		assertTrue(storedAsText(content));
		File copy = new File(tmp.getRoot(), "copy.txt");
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site.value, volume.value,
				index.m_nDocIndex, "user", copy.getPath(), new JPDBString()));
		assertEquals(content, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
		// No folder for this address and port under sms shows the local storage server got
		// nothing.
		assertFalse(new File(tmp.getRoot(), "sms/" + SMS_ADDRESS + "_4000").exists());
		JPDBString name = new JPDBString();
		CPISDocumentTxn.GetFileName_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site.value, volume.value, index.m_nDocIndex,
				"user", new JPDBString(), name, new JPDBString(), new JPDBShort());
		// The stored name reported for the document must be a key the client was given.
		assertTrue(name.value, MemoryClient.STORED.containsKey(name.value));

		JPISIsIndex buffered = new JPISIsIndex();
		CPISDocumentTxn.AddDocumentFromBuffer(null, JTS_ADDRESS, JTS_PORT, cabinet, volume.value, "a buffer".getBytes(),
				new JPDBRecoverDocData(), "user", buffered);
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site.value, volume.value,
				buffered.m_nDocIndex, "user", copy.getPath(), new JPDBString()));
		assertEquals("a buffer", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));

		// A fresh cache folder is set before fetching a page of the three-page scan; page 2 must
		// decode as an image 200 pixels wide.
		CImageServer.CacheDir = tmp.newFolder("cache");
		JPISIsIndex scan = addDocument(volume.value, tiff(3));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		assertEquals(1, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site.value, volume.value,
				scan.m_nDocIndex, "user", 2, page));
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(page.toByteArray())).getWidth());
	}

	/**
	 * Returns the _MT result code instead of throwing, so refusals can be compared directly.
	 */
	private int add(short volume, String path, JPISIsIndex index)
	{
		return server.JPISAddDocument_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, path, new JPDBRecoverDocData(), "user", index);
	}

	/** The one volume block file under the SMS folder. */
	private static Path onlyFile(File root) throws Exception
	{
		// The walk stream holds directory handles, so try-with-resources closes it.
		try (Stream<Path> files = Files.walk(root.toPath()))
		{
			// Only regular files whose path contains VOL1 count, and there must be exactly one.
			Object[] all = files.filter(Files::isRegularFile).filter(p -> p.toString().contains("VOL1")).toArray();
			assertEquals(1, all.length);
			return (Path) all[0];
		}
	}

	/**
	 * True when any stored value, read as ISO-8859-1, equals the content, meaning the client got
	 * the plain bytes.
	 */
	private static boolean storedAsText(String content)
	{
		for (byte[] bytes : MemoryClient.STORED.values())
			if (new String(bytes, StandardCharsets.ISO_8859_1).equals(content))
				return true;
		return false;
	}

	/**
	 * The caller's cloud storage client for storage type 5, registered in
	 * src/test/resources/META-INF/services/ISPack.CPISClient: it keeps what it is given in memory.
	 */
	public static class MemoryClient extends CPISClient
	{
		/**
		 * Returned by getSMSType and used when registering the site in the tests.
		 */
		static final short TYPE = 5;
		/**
		 * Static and concurrent, so every instance and test shares it; nothing here clears it, and
		 * entries from earlier tests stay.
		 */
		static final Map<String, byte[]> STORED = new ConcurrentHashMap<String, byte[]>();

		@Override
		public short getSMSType()
		{
			return TYPE;
		}

		@Override
		public void addDocument(String file, short site, byte[] header, String imageName, String headerName, String label,
				String cabinet, JtsImgSrvr server, short volume, int block, int size, int doc) throws JPISException
		{
			try
			{
				// With no file only the header is kept under its name.
				if (file != null)
					STORED.put(imageName, Files.readAllBytes(new File(file).toPath()));
				STORED.put(headerName, header);
			}
			catch (IOException e)
			{
				// A failed read surfaces as -7000 with the I/O message.
				throw new JPISException(-7000, e.getMessage());
			}
		}

		@Override
		public void addDocument(byte[] data, short site, byte[] header, String imageName, String headerName, String label,
				String cabinet, JtsImgSrvr server, short volume, int block, int size, int doc)
		{
			STORED.put(imageName, data);
			STORED.put(headerName, header);
		}

		@Override
		public void getDocument(String name, OutputStream out, short site, String label, String cabinet, JtsImgSrvr server,
				int doc, int volume, int block, int size) throws JPISException
		{
			try
			{
				// Writes the first size bytes of the stored array, so size must not exceed its
				// length.
				out.write(STORED.get(name), 0, size);
			}
			catch (IOException e)
			{
				throw new JPISException(-7000, e.getMessage());
			}
		}

		@Override
		public void getSMSLabel(short type, String label, JtsImgSrvr server, JPDBShort count, Vector labels)
		{
			// The operations the tests do not use throw UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteDocument(String a, String b, String c, short d, JtsImgSrvr server, short e, int f)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteDocumentIntern(String a, String b, String c, short d, JtsImgSrvr server, short e, int f)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteVolBlock(String a, String b, String c, short d, JtsImgSrvr server, short e, int f)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void addDocumentmetadata(String file, short type, StringBuilder label, String a, String b, JtsImgSrvr server,
				short c, int d, int e)
		{
			throw new UnsupportedOperationException();
		}
	}
}
