package app.reader.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

/**
 * Applies a rotation-based effect to the animation that transitions between screens.
 */
@TargetApi(21)
public class RotateVisibility extends Visibility
{
    /**
     * Creates an animator for the view leaving the scene: a rotation that
     * stays at zero degrees.
     *
     * @param sceneRoot The root view of the scene in which the animation will occur.
     * @param view The view that is being removed from the scene.
     * @param startValues Captured start values of this view.
     * @param endValues Values of the view at the end of the animation.
     * @return The object to apply to the view to animate its removal.
     */
    @Override
    public Animator onDisappear(ViewGroup sceneRoot,
                                View view,
                                TransitionValues startValues,
                                TransitionValues endValues)
    {
        // View.ROTATION's a FloatProperty provided from the View class.
        return ObjectAnimator.ofFloat(view, View.ROTATION, 0, 0);
    }
}
