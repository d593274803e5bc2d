/*
 * actionStart puts the account email in the intent. initData then sets a fixed toolbar title and
 * shows that email as the subtitle. The activity has no other logic, and its body comes entirely
 * from the layout.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.framework.base.BaseActivity;

/**
 * The page of the account's flyby conversation row; the row itself holds no messages, so the
 * page shows the account it is for.
 */
public class FlybyActivity extends BaseActivity {

    /**
     * Key shared by actionStart (writer) and initData (reader).
     */
    private static final String EXTRA_EMAIL = "email";

    public static void actionStart(Context context, String email) {
        Intent intent = new Intent(context, FlybyActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_flyby;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.chat_flyby));
        // If the extra is missing, getStringExtra yields null, and that is passed as is to
        // setSubTitle.
        setSubTitle(getIntent().getStringExtra(EXTRA_EMAIL));
    }

    @Override
    public void setListener() {
    }
}
