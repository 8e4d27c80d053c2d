package cn.velravia.app.util;

import cn.velravia.app.inc.CDInc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

// Robolectric, like the app's other tests, so EOChildMV is loaded by one class loader only.
@RunWith(RobolectricTestRunner.class)
public class JNICMD5Test
{
	/** A known digest, then updates from offsets across several blocks against the JDK's MD5. */
	@Test
	public void digestMatchesMd5() throws Exception
	{
		JNICMD5 md5 = new JNICMD5();
		md5.Update("xabcx".getBytes(StandardCharsets.US_ASCII), 1, 3);
		assertEquals("900150983CD24FB0D6963F7D28E17F72", md5.GetMD5String());

		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 31 + i / 7);
		md5 = new JNICMD5();
		md5.Update(data, 5, 1019);
		md5.Update(data, 1024, 1000);
		MessageDigest ref = MessageDigest.getInstance("MD5");
		ref.update(data, 5, 1019);
		ref.update(data, 1024, 1000);
		byte[] want = ref.digest();
		assertEquals(CDInc.Hex2String(want, 0, want.length), md5.GetMD5String());
	}
}
