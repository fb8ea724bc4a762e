/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. The conversation's messages: a plain list of the conversation that setUri names.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ConversationFragment extends Fragment {

    private Uri uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(inflater.getContext());
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
