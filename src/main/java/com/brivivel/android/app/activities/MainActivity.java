/*
 * Main screen that hides the studio tool container and, unless mIsEvent is set, exits only on a
 * second exit request made within two seconds of the first.
 */
package com.brivivel.android.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.brivivel.android.app.R;

public class MainActivity extends BaseMainActivity {

    private boolean mCanExit = false;
    private Toast mExitToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.studio_tool_container).setVisibility(View.GONE);
    }

    @Override
    protected boolean canExit() {
        if (mCanExit || mIsEvent) {
            if(mExitToast != null) {
                mExitToast.cancel();
            }

            return true;
        }

        // The first request sets the flag and shows the toast, and the delayed reset clears it
        // after 2000 ms. A second request at 1.5 s exits, but one at 2.5 s shows the toast again.
        mCanExit = true;
        if (mExitToast == null) {
            mExitToast = Toast.makeText(this, "Press again to exit", Toast.LENGTH_LONG);
        }
        mExitToast.show();

        new Handler().postDelayed(() -> mCanExit = false, 2000);

        return false;
    }
}
