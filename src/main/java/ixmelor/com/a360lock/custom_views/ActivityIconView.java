/*
 * Image view that exposes one custom drawable state per Action value, so that a state-list
 * drawable can pick an icon for the current action. The action field starts as UNLOCK and is read
 * by onCreateDrawableState, which appends the matching single attribute to the platform's state
 * array.
 */
package ixmelor.com.a360lock.custom_views;

import ixmelor.com.a360lock.R;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ActivityIconView extends AppCompatImageView {


    /**
     * Each constant maps to exactly one of the STATE_ arrays below through the switch in
     * onCreateDrawableState.
     */
    public enum Action {
        UNLOCK, LOCK, QUERY_STATE, BIND_TAG, READ_BOUND_TAG, CLEAR_ALL_TAGS
    }

    private static final int[] STATE_UNLOCK = {
            R.attr.state_unlock
    };

    private static final int[] STATE_LOCK = {
            R.attr.state_lock
    };

    private static final int[] STATE_QUERY_STATE = {
            R.attr.state_queryState
    };

    private static final int[] STATE_BIND_TAG = {
            R.attr.state_bindTag
    };

    private static final int[] STATE_READ_BOUND_TAG = {
            R.attr.state_readBoundTag
    };

    private static final int[] STATE_CLEAR_ALL_TAGS = {
            R.attr.state_clearAllTags
    };

    private Action action = Action.UNLOCK;

    public ActivityIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Action getAction() {
        return action;
    }

    /**
     * Only stores the value; the icon changes when the drawable state is next rebuilt, for example
     * after refreshDrawableState().
     */
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one custom state is merged; a null action
        // merges nothing and leaves that slot unused.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (null != action) {

            switch ( action ) {
                case UNLOCK:
                    mergeDrawableStates(drawableState, STATE_UNLOCK);
                    break;
                case LOCK:
                    mergeDrawableStates(drawableState, STATE_LOCK);
                    break;
                case QUERY_STATE:
                    mergeDrawableStates(drawableState, STATE_QUERY_STATE);
                    break;
                case BIND_TAG:
                    mergeDrawableStates(drawableState, STATE_BIND_TAG);
                    break;
                case READ_BOUND_TAG:
                    mergeDrawableStates(drawableState, STATE_READ_BOUND_TAG);
                    break;
                case CLEAR_ALL_TAGS:
                    mergeDrawableStates(drawableState, STATE_CLEAR_ALL_TAGS);
                    break;
            }
        }
        return drawableState;
    }
}
