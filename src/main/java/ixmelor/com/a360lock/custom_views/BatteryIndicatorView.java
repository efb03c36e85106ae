/*
 * Image view that shows a battery level through eleven custom drawable states, one for each 10
 * percent step from 0 to 100. Each setBatteryN setter writes its own flag and clears the other
 * ten, so at most one flag is true at a time. onCreateDrawableState then reads the flags and
 * appends the state of whichever one is set, which lets a state-list drawable choose the matching
 * icon. All flags start false, so until a setter is called with true no battery state is added.
 */
package ixmelor.com.a360lock.custom_views;

import ixmelor.com.a360lock.R;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class BatteryIndicatorView extends AppCompatImageView {

    /**
     * Single-attribute arrays passed to mergeDrawableStates; each one pairs with the mBattery flag
     * of the same number.
     */
    private static final int[] STATE_BATTERY_0 = {
            R.attr.state_battery_0
    };
    private static final int[] STATE_BATTERY_10 = {
            R.attr.state_battery_10
    };
    private static final int[] STATE_BATTERY_20 = {
            R.attr.state_battery_20
    };
    private static final int[] STATE_BATTERY_30 = {
            R.attr.state_battery_30
    };
    private static final int[] STATE_BATTERY_40 = {
            R.attr.state_battery_40
    };
    private static final int[] STATE_BATTERY_50 = {
            R.attr.state_battery_50
    };
    private static final int[] STATE_BATTERY_60 = {
            R.attr.state_battery_60
    };
    private static final int[] STATE_BATTERY_70 = {
            R.attr.state_battery_70
    };
    private static final int[] STATE_BATTERY_80 = {
            R.attr.state_battery_80
    };
    private static final int[] STATE_BATTERY_90 = {
            R.attr.state_battery_90
    };
    private static final int[] STATE_BATTERY_100 = {
            R.attr.state_battery_100
    };

    /**
     * Mutually exclusive level flags, kept that way by the setters below. All start false, so a
     * new view carries no level state.
     */
    private boolean mBattery0 = false;
    private boolean mBattery10 = false;
    private boolean mBattery20= false;
    private boolean mBattery30= false;
    private boolean mBattery40= false;
    private boolean mBattery50= false;
    private boolean mBattery60= false;
    private boolean mBattery70= false;
    private boolean mBattery80= false;
    private boolean mBattery90= false;
    private boolean mBattery100= false;

    /**
     * The single constructor takes an AttributeSet, so the view is built through layout inflation.
     */
    public BatteryIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the 0 flag and clears the rest. Passing false leaves all eleven flags false, so no
     * level state is shown; the same holds for every setter below.
     */
    public void setBattery0(boolean mBattery) {
        this.mBattery0 = mBattery;

        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    /**
     * Example: after setBattery30(true), calling setBattery10(true) clears mBattery30 and leaves
     * only mBattery10 set.
     */
    public void setBattery10(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = mBattery;

        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery20(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;

        this.mBattery20 = mBattery;

        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery30(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;

        this.mBattery30 = mBattery;

        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery40(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;

        this.mBattery40 = mBattery;

        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery50(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;

        this.mBattery50 = mBattery;

        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery60(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;

        this.mBattery60 = mBattery;

        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery70(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;

        this.mBattery70 = mBattery;

        this.mBattery80 = false;
        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery80(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;

        this.mBattery80 = mBattery;

        this.mBattery90 = false;
        this.mBattery100 = false;
    }

    public void setBattery90(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;

        this.mBattery90 = mBattery;

        this.mBattery100 = false;
    }

    /**
     * Like the other setters, this only changes fields; the drawable shows the new level once the
     * drawable state is rebuilt, for example after refreshDrawableState().
     */
    public void setBattery100(boolean mBattery) {
        this.mBattery0 = false;
        this.mBattery10 = false;
        this.mBattery20 = false;
        this.mBattery30 = false;
        this.mBattery40 = false;
        this.mBattery50 = false;
        this.mBattery60 = false;
        this.mBattery70 = false;
        this.mBattery80 = false;
        this.mBattery90 = false;

        this.mBattery100 = mBattery;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Eleven extra slots are reserved, one per level state, so mergeDrawableStates has room
        // for every flag. Because the setters keep at most one flag true, at most one slot is
        // filled and the rest stay zero.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 11);

        // The checks run in ascending order, but the order has no effect here because no two flags
        // can be true together.
        if ( mBattery0 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_0);
        }

        if ( mBattery10 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_10);
        }

        if ( mBattery20 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_20);
        }

        if ( mBattery30 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_30);
        }

        if ( mBattery40 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_40);
        }

        if ( mBattery50 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_50);
        }

        if ( mBattery60 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_60);
        }

        if ( mBattery70 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_70);
        }

        if ( mBattery80 ) {
            mergeDrawableStates(drawableState, STATE_BATTERY_80);
        }

        if ( mBattery90) {
            mergeDrawableStates(drawableState, STATE_BATTERY_90);
        }

        if ( mBattery100) {
            mergeDrawableStates(drawableState, STATE_BATTERY_100);
        }
        
        // The array holds the inherited states followed by at most one level attribute, for
        // example state_battery_50 after setBattery50(true).
        return drawableState;
    }
}
