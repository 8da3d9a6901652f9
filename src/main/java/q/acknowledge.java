/*
 * Classifies a file name by the text after its last dot, comparing case-insensitively against six
 * image suffixes. j() accepts only the resulting codes 1 to 6.
 */
package q;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** File types by the name's suffix. */
public class acknowledge {
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

	public static class This {
		public final int gm;

		This(int gm) {
			this.gm = gm;
		}
	}

	public static This R(String filename) {
		// The 1-based position in IMAGES. For example, "a.JPG" gives 1 and "a.txt" gives -1 + 1 =
		// 0, so null. A name without a dot is compared as a whole.
		int type = IMAGES.indexOf(filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.US)) + 1;
		return type == 0 ? null : new This(type);
	}

	public static boolean j(int type) {
		return type > 0 && type <= IMAGES.size();
	}
}
