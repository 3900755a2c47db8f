package com.lanrodex.ngtstory;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

public class BaseActivity extends FragmentActivity {

    /**
     * A tap on the layout hides the status and navigation bars again after the system showed them.
     */
    public void setSystemUiVisibilityLayout(RelativeLayout layout) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSystemUiVisibility replaces the whole flag set, so all three flags go in
                // together on every tap.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
    }
}
