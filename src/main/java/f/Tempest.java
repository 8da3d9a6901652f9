/*
 * Computes a raw HMAC-SHA1 digest, with both key and message encoded as UTF-8.
 */
package f;

import com.bmob.utils.thing;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tempest {
	/** HMAC-SHA1 of data under secret. */
	public static byte[] B(String data, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(thing.lb), "HmacSHA1"));
		return mac.doFinal(data.getBytes(thing.lb));
	}
}
