/*
 * Hosts the onboarding flow. On a fresh start it adds FirstScreenFragment to fragment_container2,
 * and the splash listener callback onAnimationIsAboutToFinish also adds it after 200 ms.
 * openFragment drops the transaction once the activity is stopped, finishing or destroyed. onStart
 * and onStop keep mIsStopped in step and also lock and unlock the screen orientation.
 */
package com.evtelix.mobile.stream.pro.ui;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evtelix.mobile.stream.pro.R;
import com.evtelix.mobile.stream.ui.UiUtils;

import ferrarini.animatedbg.SplashFragment;

public class OnBoardingActivity extends FragmentActivity implements SplashFragment.SplashFragmentListener {
    private boolean mIsStopped;
    private FragmentManager fragmentManager;

    private FirstScreenFragment firstSetupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        fragmentManager = getSupportFragmentManager();
        firstSetupFragment = new FirstScreenFragment();

        new SplashFragment();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            openFragment(firstSetupFragment, R.id.fragment_container2, true);
        }

    }

    private void openFragment(Fragment fragment, int container, boolean addToBackStack) {
        // A commit after onStop would follow onSaveInstanceState and throw IllegalStateException,
        // so the add is dropped instead.
        if (mIsStopped || isDestroyed() || isFinishing()) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (addToBackStack) {
            // The flag only chooses the enter and exit animations; ft.addToBackStack is never
            // called.
            ft.setCustomAnimations(R.anim.bottom_up_fragment, android.R.anim.fade_out);
        }
        ft.add(container, fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity outright instead of popping fragments.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStopped = true;
        UiUtils.unlockOrientation(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on start so openFragment works again after the activity returns to the
        // foreground.
        mIsStopped = false;
        UiUtils.lockOrientation(this);
    }

    @Override
    public void onAnimationIsAboutToFinish() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                openFragment(firstSetupFragment, R.id.fragment_container2, true);
            }
        };
        // A new Handler here binds to the calling thread's looper, so the delayed add runs on the
        // thread that delivered the callback.
        new Handler().postDelayed(runnable, 200);
    }

    @Override
    public void onAnimationFinish() {

    }
}
