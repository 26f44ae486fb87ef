/*
 * Stand-in for the outside library ferrarini.animatedbg, which no package registry serves here:
 * only what OnBoardingActivity uses of its SplashFragment. It plays no animation.
 */
package ferrarini.animatedbg;

import androidx.fragment.app.Fragment;

public class SplashFragment extends Fragment {

    public interface SplashFragmentListener {
        void onAnimationIsAboutToFinish();

        void onAnimationFinish();
    }
}
