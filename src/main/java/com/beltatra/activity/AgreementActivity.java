/*
 * Shows an agreement screen with accept and decline buttons. Accepting records the agreement
 * through AgreementHelper, then starts login or opens MainActivity depending on whether the bound
 * core service reports online. Declining clears the ActivityStack and finishes.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.helper.AgreementHelper;
import com.beltatra.utils.ActivityStack;

public class AgreementActivity extends BaseFragmentActivity implements View.OnClickListener{

    private Button buttonOk;
    private Button buttonCancel;

    @Override
    protected void setupIntentFilter(IntentFilter i) {

    }

    @Override
    protected void handleBroadcast(Intent i) {

    }

    @Override
    protected void onDelayExpired() {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting this before the base lifecycle reaches onStart makes it skip building a filter
        // and registering a receiver, so the empty broadcast hooks above are never invoked.
        receiverEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        buttonOk = (Button) findViewById(R.id.button_ok);
        buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonOk) {
            AgreementHelper.setAgreed(getApplicationContext());
            // The base class fills coreService only after the core service connects, so a missing
            // binder is handled like being offline and leads to login instead of MainActivity.
            if (coreService == null || !coreService.isOnline()) {
                ((IMClientApplication)getApplication()).startLogin();
            } else {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
            overridePendingTransition(R.anim.fade, R.anim.hold);
            finish();
        } else if (v == buttonCancel) {
            getApplication();
            // Declining clears ActivityStack before this screen finishes.
            ActivityStack.getInstance(getApplicationContext()).clear();
            finish();
        }
    }
}
