/*
 * Shows a static information page. initView fills one link label and five description labels with
 * HTML-formatted string resources, and tapping the link opens a fixed address in the app's web
 * view.
 */
package net.cynefen.ares.chat.ui.fragment;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.framework.base.BaseFragment;

public class WindowsClientCommingFragment extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_windows_client_comming;
    }

    @Override
    public void initView(View viewRoot) {
        TextView tvUrl = viewRoot.findViewById(R.id.tv_mailchat_url);
        TextView tvDes0 = viewRoot.findViewById(R.id.tips_windows_client_comming_des0);
        TextView tvDes1 = viewRoot.findViewById(R.id.tips_windows_client_comming_des1);
        TextView tvDes2 = viewRoot.findViewById(R.id.tips_windows_client_comming_des2);
        TextView tvDes3 = viewRoot.findViewById(R.id.tips_windows_client_comming_des3);
        TextView tvDes4 = viewRoot.findViewById(R.id.tips_windows_client_comming_des4);

        // Html.fromHtml turns markup in each string resource into styled text before it is set on
        // the label.
        tvUrl.setText(Html.fromHtml(getString(R.string.mailchat_url)));
        tvDes0.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des0)));
        tvDes1.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des1)));
        tvDes2.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des2)));
        tvDes3.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des3)));
        tvDes4.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des4)));
        tvUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address opened is fixed in code and is not read from the mailchat_url string
                // shown in the label.
                ChatManager.getInstance().showWebViewActivity("www.client-download.example");
            }
        });
    }

    /**
     * These hooks have nothing to do, because all setup happens in initView.
     */
    @Override
    public void decodeArguments() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {

    }
}
