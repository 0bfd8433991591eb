// Small working replacement for FlexibleAdapter 5 (eu.davidea; the served 5.1.0 is Java 21 and lacks this class): only the members this app calls.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.List;

public class AnimatorHelper {
    /** Adds a fade-in of the view from alphaFrom to fully opaque. */
    public static void alphaAnimator(List<Animator> animators, View view, float alphaFrom) {
        view.setAlpha(0);
        animators.add(ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f));
    }
}
