/*
 * Checks that a document added from a file, on a new volume of a freshly registered home site,
 * reports the file's length as its size and reads back into another file byte for byte.
 */
package ISPack;

import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Adding documents. */
public class AddDocumentTest extends ISPackTest
{
	@Test
	public void aDocumentAddedFromAFileReadsBackTheSame() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		File tiff = tiff(2);

		JPISIsIndex index = addDocument(volume, tiff);

		JPDBInteger size = new JPDBInteger();
		// A result of 1 is the success answer of these server calls; the size itself comes back
		// through the JPDBInteger holder.
		assertEquals(1, server.JPISGetDocSize(cabinet, index, size));
		assertEquals(tiff.length(), size.value);
		File copy = new File(tmp.getRoot(), "copy");
		assertEquals(1, server.JPISGetDocInFile(cabinet, index, "user", copy.getPath(), new JPDBString()));
		assertArrayEquals(Files.readAllBytes(tiff.toPath()), Files.readAllBytes(copy.toPath()));
	}
}
