/*
 * Lets a screen catch the back key while the soft keyboard is up. onKeyPreIme sees keys before the
 * input method does, so the listener set through setOnBackButtonListener gets the back key's
 * release. Its return value decides whether the key counts as handled.
 */
package com.galvotix.App;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that hands the back key pressed while its keyboard is up to a listener.
 */
public class EditTextWithBackButton extends EditText {

    public interface IOnBackButtonListener {
        boolean OnEditTextBackButton();
    }

    private IOnBackButtonListener mOnBackButtonListener;

    public EditTextWithBackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackButtonListener(IOnBackButtonListener listener) {
        mOnBackButtonListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is passed on, so one press calls the listener once. Other keys, the
        // press itself, or no listener at all fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnBackButtonListener != null) {
            return mOnBackButtonListener.OnEditTextBackButton();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
