/*
 * Wraps the view holding the capture screen's debug buttons and shows or hides it; hiding uses
 * GONE, so the container then takes no layout space.
 */
package com.evtelix.mobile.stream.ui;

import android.view.View;

/**
 * The capture screen's container of debug buttons.
 */
public class DebugUi {

    private final View mButtonsContainer;

    public DebugUi(View buttonsContainer) {
        mButtonsContainer = buttonsContainer;
    }

    public void showButtonsContainer(boolean show) {
        mButtonsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
