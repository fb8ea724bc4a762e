/*
 * Builds the screen from layout and view ids looked up by name (im_chat, with messages, input and
 * send), so those resources must exist in the app. onCreate resolves the conversation from the
 * peer extra, wires the send button and fills the list. show then rebuilds the whole list from the
 * conversation's messages after each successful send, and marks them read.
 */
package com.zalrevio.imlib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.zalrevio.core.utils.ResFinder;

import java.util.Objects;

/**
 * A conversation's messages, an input and a send button; what it shows counts as read.
 */
public class ChatActivity extends Activity {

    /**
     * Intent extra key shared by intent and onCreate.
     */
    private static final String PEER = "peer";

    private TIMConversation conversation;
    private ArrayAdapter<String> adapter;

    public static Intent intent(Context context, String peer) {
        return new Intent(context, ChatActivity.class).putExtra(PEER, peer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResFinder.layoutId(this, "im_chat"));
        // The peer normally comes from intent; starting this screen without that extra passes null
        // to getConversation.
        conversation = TIMManager.getInstance().getConversation(getIntent().getStringExtra(PEER));
        setTitle(conversation.getPeer());
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(ResFinder.viewId(this, "messages"))).setAdapter(adapter);
        EditText input = findViewById(ResFinder.viewId(this, "input"));
        // Sends the input text as it is, empty or not. The input is cleared only on success, so
        // the text of a failed send stays for a retry.
        findViewById(ResFinder.viewId(this, "send")).setOnClickListener(v ->
                conversation.sendMessage(input.getText().toString(), new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        Toast.makeText(ChatActivity.this, desc, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        input.setText("");
                        show();
                    }
                }));
        show();
    }

    private void show() {
        // Clearing first keeps messages from appearing twice after a send triggers another
        // refresh.
        adapter.clear();
        for (TIMMessage message : conversation.getMessages()) {
            // Each row reads sender: text, and a null text shows as empty, for example "u42: ".
            adapter.add(message.getSender() + ": " + Objects.toString(message.getText(), ""));
        }
        // Runs on every refresh, so opening the chat or sending a message clears its unread count.
        conversation.setReadMessage();
    }
}
