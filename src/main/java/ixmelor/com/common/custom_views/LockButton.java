package ixmelor.com.common.custom_views;

import ixmelor.com.common.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical container that inflates lock_button and handles its own click and touch listeners. The
 * XML must supply a title attribute.
 */
public class LockButton extends LinearLayout {

    private LinearLayout rootView;
    private TextView stateTextView;
    private LinearLayout enabledLayout;
    private LinearLayout disabledLayout;
    private LinearLayout lockButtonRoowView;
    private View.OnClickListener onClickListener;
    private String title;
    private OnTouchListener onTouchListener;

    public LockButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Sets orientation of LockButton to VERTICAL (predefined inside the Android SDK)
        this.setOrientation(VERTICAL);

        // Inflates the associated XML layout into a View
        // Sets rootView to be the inflated view
        // Attaches the inflated View as a child of this container (`this`)
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.lock_button, this, true);
        stateTextView = findViewById(R.id.lockActionTextView);
        lockButtonRoowView = findViewById(R.id.lockButtonRoowView);
        enabledLayout = findViewById(R.id.lockButtonEnabled);
        disabledLayout = findViewById(R.id.lockButtonDisabled);

        // Reads the attributes set in the XML layout
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LockButton,
                0, 0
        );

        try{
            // The title given in the XML layout
            title = a.getString(R.styleable.LockButton_title);

        } finally{
            // The TypedArray is always recycled, whether or not an exception occurred
            a.recycle();
        }

        // A LockButton declared in XML without a title fails here at inflation time.
        if (title == null){
            throw new RuntimeException("No title provided");
        } else {
            init(title);
        }
    }

    private void init(String title){

        stateTextView.setText(title);

    }

    /**
     * Activating replaces whatever title is shown with the lock or unlock string. A later setTitle
     * overwrites it again.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        if (activated) {
            stateTextView.setText(R.string.lock);
        } else {
            stateTextView.setText(R.string.unlock);
        }
    }

    /**
     * Exactly one of the enabled and disabled layouts is visible after this call.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            lockButtonRoowView.setClickable(true);
            disabledLayout.setVisibility(GONE);
            enabledLayout.setVisibility(VISIBLE);
        } else {
            lockButtonRoowView.setClickable(false);
            enabledLayout.setVisibility(GONE);
            disabledLayout.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        stateTextView.setText(title);
    }

    /**
     * While the button is enabled, the click listener is called from dispatch on ACTION_UP, before
     * the event reaches the children, and the touch listener then gets rootView; its return value
     * is ignored. The event is always passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onClickListener != null && isEnabled()) {
            onClickListener.onClick(this);
        }

        if (onTouchListener != null && isEnabled()) {
            onTouchListener.onTouch(rootView, event);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * The listener is kept here and not handed to super, so only dispatchTouchEvent calls it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.onTouchListener = l;
    }
}
