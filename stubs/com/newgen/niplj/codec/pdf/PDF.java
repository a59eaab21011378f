// Stand-in for the image library's PDF reader: a PDF held in memory, from which one page is taken
// as a PDF of its own through Apache PDFBox. Pages are numbered from 1, as the callers number them.
package com.newgen.niplj.codec.pdf;

import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PDF
{
	private byte[] m_arrData;
	private String m_strPassword;

	private PDF(byte[] arrData, String strPassword)
	{
		m_arrData = arrData;
		m_strPassword = strPassword;
	}

	// Opens the PDF arrData for reading; strPassword is its password, null when it has none
	public static PDF getPDFInReadMode(byte[] arrData, String strPassword)
	{
		return new PDF(arrData, strPassword);
	}

	// Writes page nPage as a one-page PDF to Out
	public void extractPage(int nPage, ByteArrayOutputStream Out) throws NGIMException
	{
		try (PDDocument Src = PDDocument.load(m_arrData, m_strPassword == null ? "" : m_strPassword))
		{
			if (nPage < 1 || nPage > Src.getNumberOfPages())
				throw new NGIMException(-6009, "Page " + nPage + " not found in PDF of " + Src.getNumberOfPages() + " pages");
			try (PDDocument Dest = new PDDocument())
			{
				Dest.importPage(Src.getPage(nPage - 1));
				Dest.save(Out);
			}
		}
		catch (IOException e)
		{
			throw new NGIMException(-7000, "Unable to read PDF : " + e.getMessage());
		}
	}
}
