package net.cynefen.ares.mail.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.ui.fragment.RefreshableFragment;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.MailActionCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.ui.adapter.ContactMailAdapter;
import net.cynefen.ares.mail.ui.bean.MailListItem;
import net.cynefen.ares.mail.util.MailHelper;

import org.apache.commons.lang3.StringUtils;

public class ContactMailsFragment extends RefreshableFragment implements MailActionCallback<List<Mail>> {
    public static final String CONTACT_EMAIL = "contact_email";

    private View mContentView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ContactMailAdapter mContactMailAdapter;

    private MailManager mMailManager;
    private String mContactEmail;
    private MailAccount mMailAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mContactEmail = args.getString(CONTACT_EMAIL);
        mMailManager = MailManager.getInstance(MailChatApplication.getInstance());
        mMailAccount = mMailManager.getCurrentAccount();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!StringUtils.isEmpty(mContactEmail) && mMailAccount != null) {
            mContentView = inflater.inflate(R.layout.fragment_contact_mail, container, false);

            mRecyclerView = (RecyclerView) mContentView.findViewById(R.id.contact_mail_rv);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mContactMailAdapter = new ContactMailAdapter(getActivity());
            mRecyclerView.setAdapter(mContactMailAdapter);
            mMailManager.searchMails(mMailAccount, mContactEmail, this);

            return mContentView;
        }

        return null;
    }

    @Override
    public void onSuccess(final List<Mail> data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                List<MailListItem> listItems = MailHelper.mailsToListItems(data);
                mContactMailAdapter.setData(listItems);
                mContactMailAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFailure(String errorCode, String errorDesc) {

    }

    private void runOnUIThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void refresh() {
        mMailManager.searchMails(mMailAccount, mContactEmail, this);
    }
}
