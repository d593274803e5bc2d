/*
 * Shows the main layout and, on first creation, places a ContactsFragment into its framlayout
 * container, so the contacts screen fills the activity.
 */
package com.net.eyou.contactdata;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.net.eyou.contactdata.ui.fragment.ContactsFragment;

public class MainActivity extends AppCompatActivity {
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        // A new fragment is added only on first creation; after recreation the saved state
        // already restores one.
        if (savedInstanceState != null) return;
        ContactsFragment cf = new ContactsFragment();
        FragmentTransaction fragmentTransaction=this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.framlayout,cf);
        // Commits without throwing if the activity's state has already been saved; in that case
        // the added fragment may not be restored later.
        fragmentTransaction.commitAllowingStateLoss();
    }

}
