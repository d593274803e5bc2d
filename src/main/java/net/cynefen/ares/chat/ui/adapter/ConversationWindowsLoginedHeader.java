/*
 * A header item for HeaderFooterAdapter. onCreateView inflates the header layout without attaching
 * it to the parent. onBindView writes the tip text given at construction and makes the whole
 * header open WindowsLoginedStateActivity. The header holds no Context and takes one from the
 * views it gets.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.ui.activity.WindowsLoginedStateActivity;
import net.cynefen.ares.framework.view.recycleview.HeaderFooterAdapter;

/**
 * The conversation list's header while the account is signed in on the desktop client; a tap
 * opens the desktop client's screen.
 */
public class ConversationWindowsLoginedHeader implements HeaderFooterAdapter.ItemView {

    /**
     * Fixed for the header's lifetime; a different text needs a new header object.
     */
    private final String mTips;

    public ConversationWindowsLoginedHeader(String tips) {
        mTips = tips;
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.header_conversation_windows_logined, parent, false);
    }

    @Override
    public void onBindView(final View view) {
        ((TextView) view.findViewById(R.id.tv_windows_logined)).setText(mTips);
        // Set again on every bind; it starts the activity with the clicked view's context.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowsLoginedStateActivity.actionIntent(v.getContext());
            }
        });
    }
}
