/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. The IM kit's context: who is asked for permissions.
 */
package io.rong.imkit;

public class RongContext {

    private static final RongContext INSTANCE = new RongContext();

    private RongIM.RequestPermissionsListener requestPermissionsListener;

    public static RongContext getInstance() {
        return INSTANCE;
    }

    public void setRequestPermissionListener(RongIM.RequestPermissionsListener listener) {
        requestPermissionsListener = listener;
    }
}
