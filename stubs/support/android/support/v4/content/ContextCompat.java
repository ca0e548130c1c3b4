/*
 * Stand-in for the support library's ContextCompat (com.android.support:support-compat), which no
 * registry here serves. It holds the one member the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /**
     * Asks the context whether this process holds the permission: PERMISSION_GRANTED or
     * PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
