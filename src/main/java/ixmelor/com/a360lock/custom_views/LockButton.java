/*
 * Compound button built from the lock_button layout: a text label plus an enabled sub-layout and a
 * disabled sub-layout, and setEnabled shows exactly one of the two. The label starts as the
 * required title attribute, and setActivated later replaces it with the lock or unlock string.
 * Click and touch listeners are held in fields instead of being registered with the platform, and
 * dispatchTouchEvent calls them itself.
 */
package ixmelor.com.a360lock.custom_views;

import ixmelor.com.a360lock.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LockButton extends LinearLayout {

    private LinearLayout rootView;
    private LinearLayout lockButtonRoowView;
    private LinearLayout enabledLayout;
    private LinearLayout disabledLayout;
    private TextView stateTextView;

    private String title;

    private View.OnTouchListener onTouchListener;
    private View.OnClickListener onClickListener;

    public LockButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        // With attachToRoot true, inflate returns this view, so rootView is the LockButton itself.
        rootView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.lock_button, this, true);

        stateTextView = findViewById(R.id.lockActionTextView);
        lockButtonRoowView = findViewById(R.id.lockButtonRoowView);
        enabledLayout = findViewById(R.id.lockButtonEnabled);
        disabledLayout = findViewById(R.id.lockButtonDisabled);

        // The title is read from the LockButton styleable. Recycling sits in finally so the
        // TypedArray is returned even if reading throws.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LockButton,
                0,
                0);

        try {
            title = styledAttributes.getString(R.styleable.LockButton_title);
        } finally {
            styledAttributes.recycle();
        }

        // A missing title attribute makes construction fail with a RuntimeException instead of
        // leaving the label empty.
        if ( null == title ) {
            throw new RuntimeException("No title provided");
        }

        init( title );
    }

    private void init(String title) {
       stateTextView.setText(title);
    }

    /**
     * Overwrites whatever title was shown: true shows the lock string and false shows the unlock
     * string.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        if ( activated) {
            stateTextView.setText(R.string.lock);
        }
        else {
            stateTextView.setText(R.string.unlock);
        }
    }

    /**
     * Besides setting the view's own flag, this switches the clickability of the inner
     * lockButtonRoowView and swaps the two sub-layouts. The hidden one is set to GONE, so it takes
     * no space.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if ( enabled ) {

            lockButtonRoowView.setClickable(true);

            disabledLayout.setVisibility(GONE);
            enabledLayout.setVisibility(VISIBLE);
        }
        else {

            lockButtonRoowView.setClickable(false);

            enabledLayout.setVisibility(GONE);
            disabledLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the given text at once; a later setActivated call replaces it.
     */
    public void setTitle(String title) {
        this.title = title;
        stateTextView.setText(title);
    }

    /**
     * While the button is enabled, the stored click listener fires on every ACTION_UP dispatched
     * here, wherever the finger lifted, and the touch listener receives rootView, which is this
     * view; its return value is ignored. The event then always continues to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            if (onClickListener != null)
                onClickListener.onClick(this);
        }

        if (onTouchListener != null && isEnabled()) {
            onTouchListener.onTouch(rootView, event);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Stores the listener without calling super, so View's own click handling never receives it;
     * dispatchTouchEvent calls it on ACTION_UP while the button is enabled.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

    /**
     * Kept the same way, so the platform's touch-listener slot is never set, and the listener's
     * return value cannot stop the event.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.onTouchListener = l;
    }
}
