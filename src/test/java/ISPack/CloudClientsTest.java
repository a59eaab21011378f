/*
 * Checks the clients that CImageServer builds for registered S3, Azure and HCP sites, and the
 * error codes it answers for an unknown site or a closed Jts connection. Each site is registered
 * with its credentials through RegisterSite_MT, then looked up with a connection from jts().
 * assertCode turns a call into an expected JPISException code, failing when the call returns
 * normally.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.hcp.HCPClient;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBShort;

import com.amazonaws.services.s3.AmazonS3;
import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.blob.CloudBlobClient;

import java.io.File;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The cloud clients of sites whose storage type is above 1. */
public class CloudClientsTest extends ISPackTest
{
	/**
	 * A new connection on each call, so the assertSame below shows that the S3 client is reused
	 * across different connections rather than rebuilt.
	 */
	private JtsImgSrvr jts() throws Exception
	{
		JtsImgSrvr jts = new JtsImgSrvr(CImageServer.ISEncoding);
		jts.NGOConnectToServer(JTS_ADDRESS, JTS_PORT, 0);
		return jts;
	}

	@Test
	public void eachCloudSiteGetsAClientWithItsCredentials() throws Exception
	{
		JPDBShort s3 = new JPDBShort();
		CPISRegisterTxn.RegisterSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, "s3.example", (short) 0, "S3", s3,
				(short) 2, "AKID", "s3secret");
		JPDBShort azure = new JPDBShort();
		CPISRegisterTxn.RegisterSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, "azure.example", (short) 0, "Azure", azure,
				(short) 3, "account", "a2V5", "", "https");
		JPDBShort hcp = new JPDBShort();
		CPISRegisterTxn.RegisterSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, "hcp.example", (short) 0, "HCP", hcp,
				(short) 4, "hcpuser", "hcpsecret", "ns1");

		AmazonS3 s3Client = CImageServer.JPISGetAS3Object(cabinet, s3.value, jts());
		// A presigned URL carries the access key id, so finding AKID in it shows that the
		// registered key reached the client.
		assertTrue(s3Client.generatePresignedUrl("bucket", "key", new Date(System.currentTimeMillis() + 60000)).toString()
				.contains("AKID"));
		assertSame(s3Client, CImageServer.JPISGetAS3Object(cabinet, s3.value, jts()));
		CloudBlobClient azureClient = CImageServer.JPISGetAzureServiceClient(cabinet, azure.value, jts());
		assertEquals("account", ((StorageCredentialsAccountAndKey) azureClient.getCredentials()).getAccountName());
		// The endpoint is built from the account name and the https protocol given at
		// registration.
		assertEquals("https://account.blob.core.windows.net", azureClient.getEndpoint().toString());
		HCPClient hcpClient = CImageServer.JPISGetHCPClient(cabinet, hcp.value, jts());
		assertEquals("ns1", hcpClient.m_strNamespace);
		assertEquals("hcpuser", hcpClient.m_oCredentials.m_strUser);
		assertEquals("hcpsecret", hcpClient.m_oCredentials.m_strSecret);
		// No SMS was asked to keep a cloud site's record
		assertFalse(new File(System.getProperty("ISPack.sms.root")).exists()
				&& new File(System.getProperty("ISPack.sms.root")).list().length > 0);
	}

	@Test
	public void anUnknownSiteOrALostConnectionAnswersItsCode() throws Exception
	{
		// Closed before use, so calls through it fail on the connection itself.
		JtsImgSrvr closed = jts();
		closed.NGOCloseConnection();

		// Site 9 was never registered: on an open connection S3 answers -6026 and HCP -6027, while
		// the closed connection answers -1002 for both even though the site is unknown.
		assertCode(-6026, () -> CImageServer.JPISGetAS3Object(cabinet, 9, jts()));
		assertCode(-6027, () -> CImageServer.JPISGetHCPClient(cabinet, 9, jts()));
		assertCode(-1002, () -> CImageServer.JPISGetAS3Object(cabinet, 9, closed));
		assertCode(-1002, () -> CImageServer.JPISGetHCPClient(cabinet, 9, closed));
	}

	private interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Any exception other than JPISException propagates and fails the test as well; the
	 * exception's message is shown when the code differs.
	 */
	private static void assertCode(int code, Call call) throws Exception
	{
		try
		{
			call.run();
			fail("no JPISException");
		}
		catch (JPISException e)
		{
			assertEquals(e.m_strMsg, code, e.m_nError);
		}
	}
}
