/*
 * Edit text that clears its own focus when the back key is released. onKeyPreIme sees the key
 * before the input method does, and after clearing focus it still hands the event to super, so
 * normal back handling continues.
 */
package ixmelor.com.a360lock.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextV2 extends AppCompatEditText {

    public EditTextV2(Context context) {
        super(context);
    }

    public EditTextV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
