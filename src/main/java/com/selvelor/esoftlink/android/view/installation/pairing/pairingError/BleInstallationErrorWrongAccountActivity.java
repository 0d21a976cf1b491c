/*
 * Wrong-account error screen. It loads the subscriptions through ContractsViewModel and shows the
 * one whose reference matches the intent extra, or the stored subscription id when the extra is
 * empty. The observer fills in the reference, user email, address, PRM and matricule, then enables
 * the change-account button and hides the spinner. An empty result shows an error whose action
 * reloads. A reload runs on every onResume, the first one included.
 */
package com.selvelor.esoftlink.android.view.installation.pairing.pairingError;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.Subscription;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.contracts.ContractsActivity;
import com.selvelor.esoftlink.android.view.contracts.ContractsViewModel;
import com.selvelor.esoftlink.android.view.setting.SettingsFaqActivity;
import com.github.ybq.android.spinkit.style.Circle;

import java.util.List;

public class BleInstallationErrorWrongAccountActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Intent extra key whose value is the subscription reference to display.
     */
    public static final String EXTRA_SUBSCRIPTION = "EXTRA_SUBSCRIPTION";
    private static final String TAG = BleInstallationErrorWrongAccountActivity.class.getSimpleName();
    private String referenceToUse = null;
    private TextView tvDetails;
    private Button btnNext;

    private ProgressBar progressBar;
    private ContractsViewModel contractsViewModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_ble_error_wrong_account);
        referenceToUse = getIntent().getStringExtra(EXTRA_SUBSCRIPTION);
        initFields();


            // The observer is registered in onCreate, before onResume starts the first load, so
            // that load's result reaches displayAccountDetails.
            contractsViewModel = new ViewModelProvider(this).get(ContractsViewModel.class.getName(), ContractsViewModel.class);
            contractsViewModel.observeSubscriptions().observe(this, this::displayAccountDetails);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.help).setEnabled(true);
        // Reloads on every resume, so the details are fetched again after returning from another
        // screen.
        reloadSubscriptions();
    }

    protected void initFields() {
        findViewById(R.id.help).setOnClickListener(this);
        tvDetails = findViewById(R.id.details);
        findViewById(R.id.back).setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.change_account_button);
        btnNext.setOnClickListener(this);
        btnNext.setEnabled(false);
        // Without multiple subscriptions the change-account button is hidden. It stays disabled as
        // well until details load.
        if (! PreferencesUtils.getInstance().getHasMultiSubscription(getApplicationContext())){
            btnNext.setVisibility(View.INVISIBLE);
        }
        tvDetails.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.endless_spinner);
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        progressBar.setVisibility(View.VISIBLE);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.change_account_button:
                Intent intent = new Intent(this, ContractsActivity.class);
                // If a ContractsActivity is already in the task, the activities above it are
                // cleared and that instance receives the intent instead of a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.help:
                v.setEnabled(false);
                Intent intentHelp = new Intent(this, SettingsFaqActivity.class);
                intentHelp.putExtra("EXPANDED_CATEGORY_IDS", new int[]{5});  // id  of category
                startActivity(intentHelp);
                break;

        }

    }



    /**
     * When nothing matches, or the match has no probe, the spinner keeps turning and the details
     * stay hidden.
     */
    public void displayAccountDetails(List<Subscription> subscriptions){
        if (subscriptions == null || subscriptions.isEmpty()) {
            // The error's action calls reloadSubscriptions, which shows the spinner and loads
            // again.
            contractsViewModel.showErrorLoadingContractsWithAction(this, this::reloadSubscriptions);
            return;
        }
        Subscription sub = null;
        String ref = (!TextUtils.isEmpty(referenceToUse))?referenceToUse:PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext());
        for (Subscription subScr : subscriptions) {
            // There is no break, so if several subscriptions share the reference the last one
            // wins. An entry with a null reference is skipped.
            if (subScr.getReference() != null && subScr.getReference().equals(ref)) sub = subScr;
        }


        if (sub != null && sub.getProbe()!= null ){
            // For example, matricule "12" has two characters and gets the pro format for type PRO
            // or this format otherwise. "123456" is shown as it is. A null matricule becomes the
            // four-character "null" here, so the else branch assigns null.
            String matricule = String.format(getString(R.string.meter_verification_matricule_par), sub.getMatricule());
            // A matricule of at most three characters uses the PRO format for PRO subscriptions
            // and the formatted string otherwise. Longer ones are shown as they are.
            if (String.valueOf(sub.getMatricule()).length() <=3){
                matricule = (sub.getType() != null && sub.getType().equals("PRO"))?String.format(getString(R.string.meter_verification_matricule_pro), sub.getMatricule()):matricule;
            }else{
                matricule = sub.getMatricule();
            }

            // The format takes five arguments in order: reference, user email, probe address, PRM
            // and matricule.
            tvDetails.setText( String.format( getString(R.string.installation_error_wrong_pdl_message2), sub.getReference(), PreferencesUtils.getInstance().getUserEmail(getApplicationContext()), sub.getProbe().getAddress(), sub.getProbe().getPrm(), matricule));
            btnNext.setEnabled(true);
            tvDetails.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    }



    /**
     * The spinner is shown before loading, and displayAccountDetails hides it only once a matching
     * subscription with a probe arrives.
     */
    private void reloadSubscriptions() {
        progressBar.setVisibility(View.VISIBLE);
        contractsViewModel.loadSubscriptions(this);
    }

}
