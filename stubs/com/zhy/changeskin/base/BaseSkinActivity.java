/*
 * Stand-in for the changeskin library's base activity (not served): an AppCompatActivity that makes
 * the SkinManager ready before subclasses use it.
 */
package com.zhy.changeskin.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zhy.changeskin.SkinManager;

public class BaseSkinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only init happens here; the library's base activity also registers itself with
        // SkinManager for skin changes.
        SkinManager.getInstance().init(this);
    }
}
