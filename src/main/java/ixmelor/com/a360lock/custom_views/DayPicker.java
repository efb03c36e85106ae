/*
 * Compound view holding seven toggle buttons, one per weekday from Sunday (toggle_day_0) to
 * Saturday (toggle_day_6). It converts their checked states to and from a comma-separated string
 * of three-letter day names. getMarkedDays writes that string and setMarkedDays reads it, so the
 * two round-trip, and setEnabled passes the enabled flag down to every toggle.
 */
package ixmelor.com.a360lock.custom_views;

import ixmelor.com.a360lock.R;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DayPicker extends LinearLayout {

    private LinearLayout rootView;
    private ToggleButton day0Toggle;
    private ToggleButton day1Toggle;
    private ToggleButton day2Toggle;
    private ToggleButton day3Toggle;
    private ToggleButton day4Toggle;
    private ToggleButton day5Toggle;
    private ToggleButton day6Toggle;

    public DayPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        // With attachToRoot true, inflate returns the root passed in, so rootView refers to this
        // view and the toggles below are looked up on it.
        rootView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.daypicker_layout, this, true);

        day0Toggle = findViewById(R.id.toggle_day_0);
        day1Toggle = findViewById(R.id.toggle_day_1);
        day2Toggle = findViewById(R.id.toggle_day_2);
        day3Toggle = findViewById(R.id.toggle_day_3);
        day4Toggle = findViewById(R.id.toggle_day_4);
        day5Toggle = findViewById(R.id.toggle_day_5);
        day6Toggle = findViewById(R.id.toggle_day_6);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        day0Toggle.setEnabled(enabled);
        day1Toggle.setEnabled(enabled);
        day2Toggle.setEnabled(enabled);
        day3Toggle.setEnabled(enabled);
        day4Toggle.setEnabled(enabled);
        day5Toggle.setEnabled(enabled);
        day6Toggle.setEnabled(enabled);
    }

    public String getMarkedDays() {
        List<String> markedDays = new ArrayList<>();

        if ( day0Toggle.isChecked() ) {
            markedDays.add("sun");
        }

        if ( day1Toggle.isChecked() ) {
            markedDays.add("mon");
        }

        if ( day2Toggle.isChecked() ) {
            markedDays.add("tue");
        }

        if ( day3Toggle.isChecked() ) {
            markedDays.add("wed");
        }

        if ( day4Toggle.isChecked() ) {
            markedDays.add("thu");
        }

        if ( day5Toggle.isChecked() ) {
            markedDays.add("fri");
        }

        if ( day6Toggle.isChecked() ) {
            markedDays.add("sat");
        }

        // Arrays.toString gives, for example, [sun, wed, sat]; the regex strips the brackets and
        // whitespace, leaving sun,wed,sat. Days always come out in Sunday-to-Saturday order, and
        // with nothing checked the result is the empty string.
        return Arrays.toString(markedDays.toArray()).replaceAll("\\[|\\]|\\s", "");
    }

    /**
     * Each toggle is checked when its day name appears anywhere in the string, so order,
     * separators and unknown tokens do not matter. A null argument throws NullPointerException.
     */
    public void setMarkedDays(String markedDays) {

        day0Toggle.setChecked( markedDays.contains("sun") );
        day1Toggle.setChecked( markedDays.contains("mon") );
        day2Toggle.setChecked( markedDays.contains("tue") );
        day3Toggle.setChecked( markedDays.contains("wed") );
        day4Toggle.setChecked( markedDays.contains("thu") );
        day5Toggle.setChecked( markedDays.contains("fri") );
        day6Toggle.setChecked( markedDays.contains("sat") );

    }
}
