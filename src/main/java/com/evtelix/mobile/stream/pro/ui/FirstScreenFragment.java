/*
 * Runs a first-launch audio/video profile probe on a preview surface, then walks the user through
 * a two-page flipper before opening ProActivity. When the surface is created, surfaceCreated posts
 * a delayed start. runFirstTimeSetup then builds a test encode session and asks it for profiles,
 * using mSurfaceView. Both result callbacks post their UI work back through a view. Success
 * reveals Skip and an animated Next button, and failure shows the error text. mDidRunFirstTime
 * stops a recreated surface from starting the probe twice in one fragment instance.
 */
package com.evtelix.mobile.stream.pro.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.pro.R;
import com.evtelix.mobile.stream.settings.ProfileBuffer;

public class FirstScreenFragment extends Fragment implements SurfaceHolder.Callback{
    /**
     * Looked up by reflection in startActivity(String), so it must match the fully qualified name
     * of the target activity; a rename is not caught at compile time.
     */
    private final String ACTIVITY_CLASS_NAME = "com.evtelix.mobile.stream.pro.ui.ProActivity";
    private final int doneTextId = R.string.firstSetupActivity_xml_label_done;
    private final int doneSubTextId = R.string.firstSetupActivity_label_configuration_complete;
    /**
     * Set as soon as the probe starts, so a later surfaceCreated (for example after the surface is
     * rebuilt) does not schedule it again.
     */
    private boolean mDidRunFirstTime;
    private SurfaceView mSurfaceView;
    private TextView mOnboarding1TitleText;
    private TextView mOnboarding1SubTitleText;
    private Button mSkipButton;
    /**
     * Bound to the looper of the constructing thread; OnBoardingActivity creates this fragment in
     * onCreate, on the main thread, so the delayed start runs there.
     */
    private Handler mViewHandler = new Handler();
    private Button mNextButton;
    private View nextButtonContainer;
    private ViewFlipper mFlipperView;
    private ProgressBar mProgress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_first_setup,null);
        mSurfaceView = v.findViewById(R.id.surface_view);
        mFlipperView = v.findViewById(R.id.flipperView);
        // Pages slide in from the left and out to the right when the Next button calls showNext.
        mFlipperView.setInAnimation(getContext(),android.R.anim.slide_in_left);
        mFlipperView.setOutAnimation(getContext(),android.R.anim.slide_out_right);
        // Surface creation is what schedules the probe; the callback is removed again in onStop.
        mSurfaceView.getHolder().addCallback(this);
        mNextButton = v.findViewById(R.id.next_button);
        nextButtonContainer = v.findViewById(R.id.next_button_container);
        mProgress = v.findViewById(R.id.progress_bar);

        mOnboarding1TitleText = v.findViewById(R.id.onboarding1TitleText);
        mOnboarding1SubTitleText = v.findViewById(R.id.onboarding1SubTitleText);
        mSkipButton = v.findViewById(R.id.skip_button);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ACTIVITY_CLASS_NAME);
            }
        });

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // After removal, a surface created when the user returns no longer reaches surfaceCreated
        // here, unless onCreateView registers the callback again.
        mSurfaceView.getHolder().removeCallback(this);
    }

    private void runFirstTimeSetup() {
        mDidRunFirstTime = true;
        // The screen is kept on during the probe.
        mNextButton.setKeepScreenOn(true);
        // The session exists only for this probe. Both listener callbacks post through
        // mOnboarding1SubTitleText, so the views are touched on the UI thread whichever thread
        // delivers the result.
        final EncodeSession encodeSession = Bootstrap.buildTestEncodeSession(getActivity()).getEncodeSession();
        encodeSession.requestAudioVideoProfiles(mSurfaceView, new EncodeSession.ProfileAudioVideoListener() {
            @Override
            public void onDone(ProfileBuffer profileBuffer) {
                mOnboarding1SubTitleText.post(new Runnable() {
                    // Per-result state: the first Next tap flips to the second page and relabels
                    // the button, and the second tap opens the target activity.
                    boolean flipped;
                    @Override
                    public void run() {
                        mSkipButton.setVisibility(View.VISIBLE);
                        mOnboarding1TitleText.setText(doneTextId);
                        mOnboarding1SubTitleText.setText(doneSubTextId);
                        mNextButton.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                        // Starting at scale 0 lets the ObjectAnimator below grow the container
                        // horizontally to full size.
                        nextButtonContainer.setScaleX(0);
                        nextButtonContainer.setVisibility(View.VISIBLE);

                        ObjectAnimator.ofFloat(nextButtonContainer, "scaleX", 1).start();

                        mNextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!flipped) {
                                    flipped = true;
                                    mFlipperView.showNext();
                                    mSkipButton.setVisibility(View.INVISIBLE);
                                    mNextButton.setText(R.string.firstSetupActivity_xml_label_done);
                                } else {
                                    startActivity(ACTIVITY_CLASS_NAME);
                                }
                            }
                        });
                        // Keep-screen-on is released on both outcomes, undoing the setting made at
                        // the start of runFirstTimeSetup.
                        mNextButton.setKeepScreenOn(false);
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                mOnboarding1SubTitleText.post(new Runnable() {
                    @Override
                    public void run() {
                        // On error the message shows, and Next stays hidden.
                        mOnboarding1SubTitleText.setText(getString(R.string.firstSetupActivity_xml_label_error_configuring) +"\n"+ e.getMessage());
                        // Next stays hidden on failure, so from here the only way forward is the
                        // Skip button.
                        mNextButton.setVisibility(View.GONE);
                        mProgress.setVisibility(View.GONE);
                        mNextButton.setKeepScreenOn(false);
                    }
                });

            }
        });

    }

    /**
     * Resolves the activity by name and starts it with an explicit Intent from the hosting
     * activity.
     */
    private void startActivity(String className) {
        Class actClass = null;
        if (className != null) {
            try {
                actClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        Intent act = new Intent(getActivity(), actClass);
        startActivity(act);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        // The probe is scheduled 500 ms after the surface appears, and only while no run has
        // begun.
        if (!mDidRunFirstTime) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The fragment may have left its activity in the meantime.
                    if (isAdded()) {
                        runFirstTimeSetup();
                    }
                }
            };

            mViewHandler.postDelayed(runnable, 500);
        }
    }

    /**
     * Size and format changes need no action; only creation matters here.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }
}
