/*
 * Shows a battery level as drawable state. Each of eleven levels, from 0 to 100 in steps of ten,
 * has a boolean flag and a one-element array holding a custom state attribute. A setter stores its
 * flag, clears the other ten and calls refreshDrawableState. That call makes the framework run
 * onCreateDrawableState, which adds the attribute of each set flag to the view's drawable state. A
 * state-list drawable on the view can then choose the image for that level.
 */
package ixmelor.com.common.custom_views;

import ixmelor.com.common.R;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class BatteryIndicatorView extends AppCompatImageView {

    /**
     * Level flags read by onCreateDrawableState. All start false, so a new view carries no battery
     * state until a setter runs, and the setters keep at most one of them true.
     */
    private boolean mBattery0   = false;
    private boolean mBattery10  = false;
    private boolean mBattery20  = false;
    private boolean mBattery30  = false;
    private boolean mBattery40  = false;
    private boolean mBattery50  = false;
    private boolean mBattery60  = false;
    private boolean mBattery70  = false;
    private boolean mBattery80  = false;
    private boolean mBattery90  = false;
    private boolean mBattery100 = false;


    /**
     * Each array holds a single attribute so it can be passed straight to mergeDrawableStates; the
     * attributes come from the module's resources.
     */
    private static final int[] STATE_BATTERY_0   = { R.attr.state_battery_0 };
    private static final int[] STATE_BATTERY_10  = { R.attr.state_battery_10 };
    private static final int[] STATE_BATTERY_20  = { R.attr.state_battery_20 };
    private static final int[] STATE_BATTERY_30  = { R.attr.state_battery_30 };
    private static final int[] STATE_BATTERY_40  = { R.attr.state_battery_40 };
    private static final int[] STATE_BATTERY_50  = { R.attr.state_battery_50 };
    private static final int[] STATE_BATTERY_60  = { R.attr.state_battery_60 };
    private static final int[] STATE_BATTERY_70  = { R.attr.state_battery_70 };
    private static final int[] STATE_BATTERY_80  = { R.attr.state_battery_80 };
    private static final int[] STATE_BATTERY_90  = { R.attr.state_battery_90 };
    private static final int[] STATE_BATTERY_100 = { R.attr.state_battery_100 };

    /**
     * Only the XML-inflation constructor exists, so the view has to be built from a layout or with
     * an explicit AttributeSet.
     */
    public BatteryIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every setter clears the other ten flags, so at most one level is ever active. Passing false
     * clears all eleven, which leaves no battery state set. The image is updated at once.
     */
    public void setBattery0(boolean batt) {
        mBattery0 = batt;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        // Must come after the flag writes, because it rebuilds the drawable state through
        // onCreateDrawableState, which reads the flags just stored.
        refreshDrawableState();
    }

    public void setBattery10(boolean batt) {
        mBattery0 = false;
        mBattery10 = batt;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery20(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = batt;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery30(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = batt;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery40(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = batt;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery50(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = batt;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery60(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = batt;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery70(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = batt;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery80(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = batt;
        mBattery90 = false;
        mBattery100 = false;
        refreshDrawableState();
    }

    public void setBattery90(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = batt;
        mBattery100 = false;
        refreshDrawableState();
    }

    /**
     * For example, setBattery100(true) after setBattery30(true) drops mBattery30 and sets
     * mBattery100, so the next drawable state holds only state_battery_100.
     */
    public void setBattery100(boolean batt) {
        mBattery0 = false;
        mBattery10 = false;
        mBattery20 = false;
        mBattery30 = false;
        mBattery40 = false;
        mBattery50 = false;
        mBattery60 = false;
        mBattery70 = false;
        mBattery80 = false;
        mBattery90 = false;
        mBattery100 = batt;
        refreshDrawableState();
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for eleven extra free slots, one per level. mergeDrawableStates writes
        // into the first unused slots of the array and needs room for each attribute it merges.
        // Eleven would cover even every flag being set, though the setters allow at most one.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 11);
        // Each set flag appends its attribute. After setBattery30(true), only the check on
        // mBattery30 passes and state_battery_30 is merged. After setBattery30(false), none pass
        // and the array keeps only the inherited states.
        if (mBattery0) {
            mergeDrawableStates(drawableState, STATE_BATTERY_0);
        }
        if (mBattery10) {
            mergeDrawableStates(drawableState, STATE_BATTERY_10);
        }
        if (mBattery20) {
            mergeDrawableStates(drawableState, STATE_BATTERY_20);
        }
        if (mBattery30) {
            mergeDrawableStates(drawableState, STATE_BATTERY_30);
        }
        if (mBattery40) {
            mergeDrawableStates(drawableState, STATE_BATTERY_40);
        }
        if (mBattery50) {
            mergeDrawableStates(drawableState, STATE_BATTERY_50);
        }
        if (mBattery60) {
            mergeDrawableStates(drawableState, STATE_BATTERY_60);
        }
        if (mBattery70) {
            mergeDrawableStates(drawableState, STATE_BATTERY_70);
        }
        if (mBattery80) {
            mergeDrawableStates(drawableState, STATE_BATTERY_80);
        }
        if (mBattery90) {
            mergeDrawableStates(drawableState, STATE_BATTERY_90);
        }
        if (mBattery100) {
            mergeDrawableStates(drawableState, STATE_BATTERY_100);
        }

        return drawableState;
    }
}
