package com.selvelor.esoftlink.android.data.worker.eligibility;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.selvelor.esoftlink.android.data.EligibilityResultWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.worker.EslWorker;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;

/**
 * Changement de statut Eligibilité
 * @see EligibilityResultWebServiceClientAdapter
 * @see EslWorker
 * @see EligibilityWorkerFactory
 */
public class EligibilityPhaseWorker extends EslWorker {

    private static final String TAG = "EligibilityPhaseWorker";
    private final EligibilityResultWebServiceClientAdapter eligibilityResultWebServiceClientAdapter;
    /**
     * The factory writes the phase here as the name of an ELIGIBILITY_PHASE constant.
     */
    static final String INPUT_DATA_PHASE = "input_data_phase";

    public EligibilityPhaseWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        eligibilityResultWebServiceClientAdapter = new EligibilityResultWebServiceClientAdapter(appContext);
    }

    @NonNull
    @Override
    protected ELS_WORKER_STATUS performWork() {
        // This is null if the key was not set. It is passed on unchecked to the adapter.
        final String inputData = getInputData().getString(INPUT_DATA_PHASE);
        final String subId = PreferencesUtils.getInstance().getSubscriptionId(getApplicationContext());
        final int userId = PreferencesUtils.getInstance().getUserId(getApplicationContext());
        // Without a stored user id (-1) or subscription id, no request is sent. LOGOUT is used
        // instead, which ends the work permanently.
        final EligibilityResultWebServiceClientAdapter.ELIGIBILITY_PHASE_STATUS phaseStatus = (userId != -1 && subId != null) ? eligibilityResultWebServiceClientAdapter.sendEligibilityPhase(userId, subId, inputData) : EligibilityResultWebServiceClientAdapter.ELIGIBILITY_PHASE_STATUS.LOGOUT;

        // A network-level FAILED is retried. LOGOUT cannot succeed on a retry, so it maps to final
        // FAILED. Every other adapter status counts as success.
        switch (phaseStatus) {
            case FAILED:
                return ELS_WORKER_STATUS.CAN_RETRY;

            case LOGOUT:
                return ELS_WORKER_STATUS.FAILED;

            default:
                return ELS_WORKER_STATUS.SUCCEEDED;
        }
    }

    /**
     * The constant names are sent as the phase value, so renaming a constant changes what the
     * server receives.
     */
    public enum ELIGIBILITY_PHASE {
        EL_STEP00, // Contact en cours
        EL_STEP01, // Démarche enregistrée chez le client
        EL_STEP02_1, // Démarche bloquée -- Défaut d'accès
        EL_STEP02_2, // Démarche bloquée -- Défaut d'accès
        EL_STEP03, // En cours d’instruction par le distributeur
        EL_STEP04, // Accord envoyé au client
        EL_STEP05, // Accord accusé de réception par le client
        EL_STEP06, // Rdv à refaire
        EL_STEP07, // Accord en cours pour Linky
        EL_STEP08, // Accord Linky avec nouvelle échéance
        EL_STEP08_1, // Compteur auto-relevé activé
        EL_STEP09_1, // Refus du distributeur
        EL_STEP09_3, // Refus du distrib (adresse non desservie)
        EL_STEP10, // Installation compteur en cours
        EL_STEP11_1, // AMC périmé
        EL_STEP11_2, // Refus Client avant pose
        EL_STEP12_1, // Pose compteur mécanique
        EL_STEP12_2, // Linky posé
        EL_STEP13 // Pose réalisée en compteur mécanique
    }
}
