package com.garmetro.minangfranfauzan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel that fades out and then hides itself. The fade length is read from layout XML, and
 * visibility is carried across state saves by SavedState.
 */
public class SlidingPanel extends LinearLayout {

    // Content transition duration in ms
    private int duration = 300;


    // Constructor

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Get any attribute values set in layout XML
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.SlidingPanel,
                0, 0
        );

        // The finally block recycles the TypedArray even if reading the value throws.
        try {
            // 300 ms applies when the attribute is absent.
            duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        } finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }

        // Load the fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context, com.garmetro.minangfranfauzan.R.anim.fade);
    }


    // Is the board in the middle of an animation?
    private boolean animating = false;

    /**
     * Field initializers run right after super() and before the constructor body, so this null
     * never overwrites the animation loaded there.
     */
    private Animation fadeAnimation = null;

    /**
     * Hides the panel after fading out.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        // GONE, unlike INVISIBLE, also frees the panel's layout space once the fade ends.
        public final void onAnimationEnd(Animation animation) {
        	// Hide after animating
        	setVisibility(View.GONE);
        	animating = false;
        }

        public final void onAnimationRepeat(Animation animation)
        {}

        public final void onAnimationStart(Animation animation)
        {}
    };

    /**
     * Fades the panel out over the duration, then hides it. Does nothing while a fade runs or
     * once the panel is hidden.
     */
    public void fadeOut() {
        if (animating || getVisibility() != View.VISIBLE) {
            return;
        }
        animating = true;
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    // Custom State saving logic

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setVisibility(ss.visibility);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the order of writeToParcel: parent state first, then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs a static field named exactly CREATOR to rebuild instances.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
