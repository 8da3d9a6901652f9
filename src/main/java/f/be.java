/*
 * Builds a response whose exists flag is true only for an existing regular file. Its status code
 * stays 0.
 */
package f;

import com.bmob.BTPFileResponse;

import java.io.File;

public class be {
	public static BTPFileResponse z(String path) {
		BTPFileResponse response = new BTPFileResponse();
		response.setExists(path != null && new File(path).isFile());
		return response;
	}
}
