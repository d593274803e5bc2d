/*
 * Hosts a SearchConversationFragment for searching chat history. Each change to the search field's
 * text is passed to the fragment as a query, and the latest text is kept for getKeyword.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.ui.fragment.SearchConversationFragment;
import net.cynefen.ares.framework.base.BaseActivity;

/**
 * 搜索聊天记录
 */
public class SearchConversationActivity extends BaseActivity {

    private SearchConversationFragment mSearchConversationFragment;

    /**
     * Updated on every text change, and null until the user first types.
     */
    private CharSequence mKeyword;

    public static void actionSearchConversatonActivity(Context context) {
        Intent intent = new Intent(context, SearchConversationActivity.class);
        context.startActivity(intent);
    }

    protected int getActionBarCustomView() {
        return R.layout.includ_search_title_bar;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_search;
    }

    @Override
    public void initView() {
        // The up arrow is hidden here, and the screen is closed through cancel_tv instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void initData() {
        // Adding the fragment here gives setListener a non-null fragment, which it needs before it
        // attaches the text watcher.
        mSearchConversationFragment = new SearchConversationFragment();
        getSupportFragmentManager().beginTransaction().
                add(R.id.container, mSearchConversationFragment).commit();
    }

    @Override
    public void setListener() {
        // Each listener is attached only if its view exists in the current layout.
        if (null != mImgEdittextClean) {
            mImgEdittextClean.setOnClickListener(this);
        }
        if (null != mSearchEditText && null != mSearchConversationFragment) {
            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (null != mSearchConversationFragment) {
                        mKeyword = s;
                        // A search runs on every keystroke, including when the field is cleared to
                        // an empty string.
                        mSearchConversationFragment.doSearchConversation(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // Every click routed here, including mImgEdittextClean's, is ignored unless the view's id
        // is cancel_tv.
        if (view.getId() == R.id.cancel_tv) {
            finish();
        }
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    public CharSequence getKeyword() {
        return mKeyword;
    }

}
