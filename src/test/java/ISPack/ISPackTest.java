package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBShort;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * What the tests share: each test has its own cabinet on the Jts stand-in, its own SMS root, and a
 * CImageServer connected to the Jts stand-in the way a caller connects.
 */
public abstract class ISPackTest
{
	protected static final String JTS_ADDRESS = "localhost";
	protected static final short JTS_PORT = 3333;
	protected static final String SMS_ADDRESS = "localhost";

	/**
	 * Static, so every test in the JVM gets a fresh number; the class name prefix gives, for
	 * example, DeleteTest3.
	 */
	private static int nextCabinet = 0;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected String cabinet;
	protected CImageServer server;

	@Before
	public void connect() throws Exception
	{
		// Each test's SMS files land in its own temporary folder, which JUnit removes afterwards.
		System.setProperty("ISPack.sms.root", tmp.newFolder("sms").getPath());
		cabinet = getClass().getSimpleName() + (++nextCabinet);
		server = new CImageServer(null, JTS_ADDRESS, JTS_PORT);
	}

	/** The SMS connection of the preferred site, the replication log and the cache folder are the whole JVM's. */
	@After
	public void disconnect()
	{
		// RepLog and CacheDir are static. Without this reset, the next test would inherit an
		// encrypted volume's cache folder.
		server.JPISUnRegisterConnection();
		CImageServer.RepLog = "";
		CImageServer.CacheDir = null;
	}

	/** Registers a site whose SMS listens on this machine at the given port. */
	protected short registerSite(String name, short smsPort)
	{
		JPDBShort siteId = new JPDBShort();
		// Every site's SMS is on localhost; the port tells them apart: 4000 for home, 4001 for the
		// others.
		assertEquals(1, server.JPISRegisterSite(cabinet, SMS_ADDRESS, smsPort, name, siteId));
		return siteId.value;
	}

	/** Registers a site and makes it the preferred site of this connection. */
	protected short registerHomeSite()
	{
		short site = registerSite("Home", (short) 4000);
		assertEquals(1, server.JPISRegisterConnection(cabinet, site));
		return site;
	}

	/** Creates a volume of 1 MB blocks on the site, kept under the SMS label VOL1. */
	protected short createVolume(short site, String name)
	{
		JPDBShort volumeId = new JPDBShort();
		// The "SMS:VOL1\\" + name location puts the blocks under label VOL1 in a folder named
		// after the volume. CompactionTest.block() relies on this.
		assertEquals(1, server.JPISCreateVolume(cabinet, site, name, (short) 1, "SMS:VOL1\\" + name, 'L',
				(short) 0, new Vector(), volumeId));
		return volumeId.value;
	}

	/** Creates an AES-encrypted volume on the site; its documents pass through the cache folder. */
	protected short createEncryptedVolume(short site) throws Exception
	{
		// Set before the volume exists, so its documents have a folder to go through. disconnect()
		// clears it again.
		CImageServer.CacheDir = tmp.newFolder("cache");
		JPDBShort volumeId = new JPDBShort();
		CPISVolumeTxn.CreateVolume_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, "Secret", (short) 1, "SMS:VOL1\\Secret",
				'L', 'Y', "AES", volumeId);
		return volumeId.value;
	}

	/** Adds the file to the volume through the multi-thread call, as a caller does. */
	protected JPISIsIndex addDocument(short volume, File file)
	{
		JPISIsIndex index = new JPISIsIndex();
		// "user" is the user index stored with the document. Lookups by user index depend on it.
		assertEquals(1, server.JPISAddDocument_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, file.getPath(),
				new JPDBRecoverDocData(), "user", index));
		return index;
	}

	/** Writes a text file. */
	protected File text(String content) throws Exception
	{
		File file = File.createTempFile("doc", ".txt", tmp.getRoot());
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/** Writes a TIFF whose page n is 100*n pixels wide, named *.tif as the page calls need. */
	protected File tiff(int pages) throws Exception
	{
		File file = File.createTempFile("doc", ".tif", tmp.getRoot());
		file.delete();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			// Page n is 100 × n pixels wide, so tiff(3) gives 100, 200 and 300. The page tests
			// identify pages by their widths.
			for (int page = 1; page <= pages; page++)
				writer.writeToSequence(new IIOImage(new BufferedImage(100 * page, 50, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			writer.endWriteSequence();
		}
		// Disposed after the stream is closed by the try block.
		writer.dispose();
		return file;
	}
}
