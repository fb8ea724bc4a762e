/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. An extension of the chat's input bar.
 */
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class InputProvider {

    public abstract static class ExtendProvider {
        protected final RongContext context;

        public ExtendProvider(RongContext context) {
            this.context = context;
        }
    }
}
