package com.evtelix.mobile.stream.ui;

import android.view.View;

/**
 * A button of the capture screen: a toggled state (shown as selected) and an enabled state that
 * dims it when off.
 */
public class ScreenButtonWrapper {

    private static final float DISABLED_ALPHA = 0.4f;

    private final View mView;

    public ScreenButtonWrapper(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setToggle(boolean toggled) {
        mView.setSelected(toggled);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
    }

    public void setEnabledWithAlpha(boolean enabled) {
        mView.setEnabled(enabled);
        mView.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }
}
