/*
 * Screen for writing a new moment, optionally from a shared link. start puts linkTitle, linkImage
 * and linkLink into the intent; when BaseActivity reaches createPresenter, those extras move into
 * the fragment's arguments and a MomentAddPresenter is bound to the fragment. Back presses close
 * an open faceFragment first and ask for confirmation before discarding content.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

/**
 * 添加新Moment Activity类
 */
public class MomentAddActivity extends BaseActivity {
    private MomentAddPresenter presenter2;
    private MomentAddFragment fragment2;

    /**
     * The caller gets a result for requestCode; all three keys are written even when their values
     * are null, so hasExtra("linkLink") is true for any launch through this method.
     */
    public static void start(Activity activity, String linkTitle, String linkImage, String linkLink, int requestCode) {
        Intent intent = new Intent(activity, MomentAddActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("linkTitle", linkTitle);
        bundle.putString("linkImage", linkImage);
        bundle.putString("linkLink", linkLink);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public final void initLayout() {
        setContentView(R.layout.activity_moment_add);
    }

    @Override
    public final Fragment createFragment() {
        // Create the fragment
        if (fragment2 == null) {
            // Cached so repeated calls return the same instance; BaseActivity calls this only when
            // no fragment was restored.
            fragment2 = new MomentAddFragment();
        }
        return fragment2;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final Presenter createPresenter(Fragment fragment) {
        // The three extras are copied together into the fragment's arguments, where the fragment
        // can read them.
        if (getIntent().hasExtra("linkLink")) {
            Bundle bundle = new Bundle();
            bundle.putString("linkTitle", getIntent().getStringExtra("linkTitle"));
            bundle.putString("linkImage", getIntent().getStringExtra("linkImage"));
            bundle.putString("linkLink", getIntent().getStringExtra("linkLink"));
            fragment.setArguments(bundle);
        }
        // Keeps the fragment actually in contentFrame, restored or new, for the back-key handling;
        // it must be a MomentAddFragment or the cast throws ClassCastException.
        fragment2 = (MomentAddFragment) fragment;

        if (presenter2 == null) {
            // The fragment serves as the presenter's ViewConsumer, and the presenter's constructor
            // hands itself to it through accept.
            presenter2 = new MomentAddPresenter(MomentsManager.getInstance(), (MomentAddFragment) fragment);
        }
        return presenter2;
    }

    @Override
    public final String getToolbarTitle() {
        return "";
    }

    @Override
    public final boolean showHomeAsUp() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.fragment2 != null) {
            final MomentAddFragment fragment = this.fragment2;
            boolean intercepted = false;
            // Only the back key is handled; other keys, and back with nothing to intercept, reach
            // the default handling below.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (fragment.faceFragment == null) {
                    // With no open faceFragment and no content, back falls through to the default
                    // handling.
                    if (fragment.hasContent()) {
                        // ask before discarding the moment being written
                        AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).create();
                        dialog.setTitle(null);
                        dialog.setMessage(fragment.getString(R.string.string_confirm_cancel_add_moment));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Goes through BaseActivity.finish, so the theme's close animation
                                // is applied.
                                fragment.getActivity().finish();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.setIcon(android.R.drawable.ic_dialog_info);
                        dialog.show();
                        intercepted = true;
                    }
                } else {
                    // close the open child fragment instead of leaving
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    transaction.remove(fragment.faceFragment);
                    transaction.commit();
                    // Cleared right away so the next back press takes the content check instead of
                    // removing again.
                    fragment.faceFragment = null;
                    fragment.hideKeyboard();
                    fragment.setFaceMode(false);
                    intercepted = true;
                }
            }
            if (intercepted) {
                // Returning true consumes the event, so this press does not finish the activity.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
