/*
 * Activity that hosts a WeexFragment, registers itself with WeexNavigatorModule, returns JSON data
 * as its result when closed, and in full-screen mode shrinks its content above the keyboard.
 * Keyboard heights come from a KeyboardPopup shown after the root view is posted to; the activity
 * listens only between onResume and onPause, and the popup is dismissed in onDestroy. Key presses
 * and memory trims go to the fragment first.
 */
package com.dalvinor.jinweexlib.container.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.container.WeexContainer;
import com.dalvinor.jinweexlib.ui.keyboard.KeyboardListener;
import com.dalvinor.jinweexlib.ui.keyboard.KeyboardPopup;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

public class WeexActivity extends AppCompatActivity implements WeexContainer, KeyboardListener {

    private WeexFragment weexFragment;

    private KeyboardPopup statusPopup;

    private ViewGroup rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jin_activity_weex);
        statusPopup = new KeyboardPopup(this);
        rootView = (ViewGroup) findViewById(R.id.activity_weex);
        // The check is posted so it runs after the root view has had a chance to attach.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                KeyboardPopup popup = WeexActivity.this.statusPopup;
                // show the popup only once its parent view is attached to a window
                if (!popup.isShowing() && popup.anchorView.getWindowToken() != null) {
                    // A zero colour makes the popup fully transparent.
                    popup.setBackgroundDrawable(new ColorDrawable(0));
                    popup.showAtLocation(popup.anchorView, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
        // After recreation the fragment manager restores the fragment, so it is reused instead of
        // adding a second copy.
        if (savedInstanceState != null) {
            weexFragment = (WeexFragment) getSupportFragmentManager().findFragmentById(R.id.activity_weex);
        }
        if (weexFragment == null) {
            weexFragment = new WeexFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.activity_weex, weexFragment).commit();
        }
        // Without a parentInstance extra the activity is passed to addContainer with an empty
        // string and null; with one, setContainer gets that id.
        if(!getIntent().hasExtra("parentInstance")) {
            WeexNavigatorModule.addContainer(this, "", null);
        }else{
            WeexNavigatorModule.setContainer(this, getIntent().getStringExtra("parentInstance"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keyboard changes are ignored while paused, so a background activity is not resized.
        statusPopup.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        statusPopup.listener = this;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The listener is cleared before dismissing so no height change arrives during teardown.
        statusPopup.listener = null;
        statusPopup.dismiss();
    }

    @Override
    public void close(JSONObject data) {
        Intent intent = new Intent();
        // data must not be null; it is sent as a string under the DATA extra with RESULT_OK.
        intent.putExtra("DATA", data.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-back animation plays only when a modal extra exists and is false; a missing
        // extra or modal true keeps the default transition.
        if(getIntent().hasExtra("modal") && !getIntent().getBooleanExtra("modal", false)) {
            overridePendingTransition(R.anim.jin_weex_slide_in_left, R.anim.jin_weex_slide_out_right);
        }
    }

    public void finish(int enterAnim, int exitAnim) {
        // Calls the base finish directly, so the modal check above is skipped and only the given
        // animations apply.
        super.finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public String getInstanceId() {
        // Relies on weexFragment having been set in onCreate.
        return weexFragment.getInstanceId();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first; the activity's default runs only when there is no
        // fragment or it declines.
        return (weexFragment != null && weexFragment.onKeyDown(keyCode, event)) ||
                super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation){
        // Outside full-screen mode keyboard heights change nothing.
        if(JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            if (height > 0) {
                // In full-screen mode the content is shrunk to end above the keyboard: root 1920,
                // keyboard 800 gives 1120.
                rootView.getChildAt(0).getLayoutParams().height = rootView.getHeight() - height;
            } else {
                // keyboard probably just became hidden
                rootView.getChildAt(0).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // The changed height parameter takes effect only on the next layout pass.
            rootView.requestLayout();
        }
    }

    @Override
    public void onTrimMemory(int level){
        // The fragment is told before the activity's own handling runs.
        if(weexFragment != null){
            weexFragment.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }
}
