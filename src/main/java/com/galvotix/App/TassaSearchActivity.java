/*
 * Shows a search field with the keyboard open, laid over the launching widget when the launcher
 * passes that widget's bounds. Submitting the search opens App with the typed text in the URI
 * fragment. Pressing back from the field, or touching the background, closes the activity.
 */
package com.galvotix.App;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TassaSearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("DroidGap", "STARTING TASSA SEARCH ACTIVITY");
        Log.d("DroidGap", "SOURCE BOUNDS "+(getIntent().getSourceBounds()!=null?getIntent().getSourceBounds().flattenToString():"null"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tassasearchactivity);
        final EditTextWithBackButton search=findViewById(R.id.text_search);
        // Source bounds are the on-screen rectangle of the view that launched this activity; when
        // they are absent, the layout's own position is kept.
        Rect rect=getIntent().getSourceBounds();
        if (rect!=null) {
            FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) search.getLayoutParams();
            int statusBarHeight = 0;
            // getIdentifier returns 0 when the system dimension is not found, which leaves
            // statusBarHeight at 0.
            int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
            }
            Log.d("DroidGap", "STATUS BAR HEIGHT: " + statusBarHeight);
            // Example: bounds with top 300 and height 100 and a 60-pixel status bar give a top
            // margin of 300 - 66 = 234 and a height of 120.
            params.setMargins(rect.left, (int) (rect.top-statusBarHeight*1.1), 0, 0);
            params.height=(int) (rect.height()*1.2);
            params.width=rect.width();
            search.setLayoutParams(params);
        }
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled=false;
                // Other editor actions return false, so the field's default handling still runs.
                if (actionId== EditorInfo.IME_ACTION_SEARCH) {
                    Intent launch = new Intent(getApplicationContext(), App.class);
                    // The typed text is appended unencoded after #swo=, so typing bread ends the
                    // URI in ?wdg=1#swo=bread.
                    launch.setData(Uri.parse("http://m.app.example/?wdg=1" + "#swo=" + textView.getText()));
                    startActivity(launch);
                    handled = true;
                }
                return handled;
            }
        });
        search.setOnBackButtonListener(new EditTextWithBackButton.IOnBackButtonListener() {
            @Override
            public boolean OnEditTextBackButton() {
                finish();
                return true;
            }
        });
        if (search.requestFocus()) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch before the field's own handling, so taps
                // neither move the cursor nor change the selection.
                return true;
            }
        });
        FrameLayout fl=findViewById(R.id.text_search_bg);
        fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                return true;
            }
        });
    }
}
