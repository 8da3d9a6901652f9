/*
 * Wraps one private SharedPreferences file holding string and long values. Each read returns the
 * given default when the key is absent.
 */
package e;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's settings and records, in SharedPreferences. */
public class this_ {
	private final SharedPreferences sp;

	public this_(Context context) {
		sp = context.getSharedPreferences("bmob_pro", Context.MODE_PRIVATE);
	}

	public String getValue(String key, String value) {
		return sp.getString(key, value);
	}

	public long Code(String key, long value) {
		return sp.getLong(key, value);
	}

	public void setValue(String key, String value) {
		// apply() updates memory at once and writes to disk in the background, so a read straight
		// after sees the new value.
		sp.edit().putString(key, value).apply();
	}

	public void setValue(String key, long value) {
		sp.edit().putLong(key, value).apply();
	}
}
