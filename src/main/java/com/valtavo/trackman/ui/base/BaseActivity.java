/*
 * Inflates the layout a subclass names in setLayoutId, then binds its ButterKnife views, which
 * exist only after that inflation.
 */
package com.valtavo.trackman.ui.base;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setLayoutId());
        ButterKnife.bind(this);
    }

    protected abstract int setLayoutId();
}
