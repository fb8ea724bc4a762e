/*
 * Looks up the layout im_conversation_list and its list view conversation_list by name. onCreate
 * builds the adapter and the tap handler once. onResume reloads the conversations each time the
 * screen returns, so unread counts update after coming back from a chat. The tap handler reads the
 * conversations field, so a tapped position maps to the list as onResume last loaded it.
 */
package com.zalrevio.imlib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.zalrevio.core.utils.ResFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The logged-in user's conversations, each with its last message and unread count; a tap opens
 * the chat.
 */
public class ConversationListActivity extends Activity {

    private ArrayAdapter<String> adapter;
    /**
     * Replaced on every onResume; adapter row positions index into it.
     */
    private List<TIMConversation> conversations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResFinder.layoutId(this, "im_conversation_list"));
        ListView list = findViewById(ResFinder.viewId(this, "conversation_list"));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(ChatActivity.intent(this, conversations.get(position).getPeer())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        conversations = TIMManager.getInstance().getConversationList();
        adapter.clear();
        for (TIMConversation conversation : conversations) {
            TIMMessage last = conversation.getLastMsg();
            // Row format is "peer: last text (unread)", for example "u42: hi (3)". A conversation
            // with no last message or a null text gives "u42:  (0)".
            adapter.add(conversation.getPeer() + ": " + (last == null ? "" : Objects.toString(last.getText(), ""))
                    + " (" + conversation.getUnreadMessageNum() + ")");
        }
    }
}
