/*
 * Stand-in for the support library's ContextCompat, which no registry here serves: only the
 * member that the app calls, handing on to the framework's own permission check.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// Unlike the library, this uses a framework method missing below Android 6.0.
		return context.checkSelfPermission(permission);
	}
}
