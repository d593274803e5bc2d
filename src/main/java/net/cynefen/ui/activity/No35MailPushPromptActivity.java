/*
 * Shows a one-screen notice made of two string resources and closes when the confirm button is
 * pressed. The static action method starts it from any Context. Views are looked up in initView
 * before initData and setListener use them.
 */
package net.cynefen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.cynefen.R;
import net.cynefen.ares.framework.base.BaseActivity;

/**
 * 非35邮箱推送提示
 */
public class No35MailPushPromptActivity extends BaseActivity {

    private Button mSureBt;
    private TextView mPromptTv;

    public static void action(Context cx) {
        Intent intent = new Intent(cx, No35MailPushPromptActivity.class);
        cx.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_no_35mail_push_prompt;
    }

    @Override
    public void initView() {
        mSureBt = findViewById(R.id.bt_sure);
        mPromptTv = findViewById(R.id.tv_prompt);
    }

    @Override
    public void initData() {
        // Html.fromHtml turns the joined markup into styled text, so the first string stays plain
        // and the second is wrapped in bold and font tags.
        mPromptTv.setText(Html.fromHtml(getString(R.string.no_35mail_push_prompt_2) + "<b><font size='32'>" + getString(R.string.no_35mail_push_prompt_3) + "</font></b>"));
    }

    @Override
    public void setListener() {
        mSureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
