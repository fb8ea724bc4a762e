/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. An input-bar extension.
 */
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {

    public CameraInputProvider(RongContext context) {
        super(context);
    }
}
