// Stand-in for the image library's PDF helper that the callers fall back on when a PDF's JBIG2
// images defeat the plain reader: one page of a PDF kept in a file, as a PDF of its own. PDFBox
// reads either kind, so the work goes on to the PDF stand-in.
package com.newgen.niplj.codec.jbig2;

import com.newgen.niplj.codec.pdf.PDF;
import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PdfUtils
{
	// Writes page nPage (from 1) of the PDF that takes nLength bytes from nOffset of strFile to
	// Out. nFlag is 1 at every call and changes nothing here.
	public static void RetrieveISPagePDF(String strFile, int nOffset, int nLength, int nPage, ByteArrayOutputStream Out, int nFlag) throws NGIMException
	{
		byte[] arrData = new byte[nLength];
		try (RandomAccessFile In = new RandomAccessFile(strFile, "r"))
		{
			In.seek(nOffset);
			In.readFully(arrData);
		}
		catch (IOException e)
		{
			throw new NGIMException(-7000, "Unable to read PDF " + strFile + " : " + e.getMessage());
		}
		PDF.getPDFInReadMode(arrData, null).extractPage(nPage, Out);
	}
}
