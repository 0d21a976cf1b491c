/*
 * Shows the end of an update, success or failure, as an image, a message, a main button and an
 * optional second button. The shorter apply overloads fill in default texts and funnel into the
 * six-argument apply, which writes the content and then locks it, so later results are ignored
 * until unLock is called. applyOtaError maps an update status to a message and shows a failure
 * with leave and retry buttons, the retry unlocking the view first.
 */
package com.selvelor.esoftlink.android.view.ota.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.utils.TextUtils;
import com.selvelor.esoftlink.android.view.ota.OtaViewModel;

import java.util.concurrent.atomic.AtomicBoolean;

public class OtaResultView extends OtaView {
    private ImageView resultImageView;
    private TextView resultMessageTv;
    private Button resultButton;
    /**
     * Set after a result is written; while true, apply keeps the current content.
     */
    private AtomicBoolean lock;
    private Button resultSecondButton;

    public OtaResultView(Context context) {
        super(context);
    }

    public OtaResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtaResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_ota_result, this);
        resultImageView = view.findViewById(R.id.ota_result_image);
        resultMessageTv = view.findViewById(R.id.ota_result_message);
        resultButton = view.findViewById(R.id.ota_result_button);
        resultSecondButton = view.findViewById(R.id.ota_result_second_action);
        // Starts unlocked so the first result can be written.
        lock = new AtomicBoolean(false);
    }

    /**
     * Uses the default success or fail message; both states get the same leave button text and no
     * second button.
     */
    public void apply(State state, Runnable onClick) {
        switch (state) {
            case SUCCESS:
                apply(State.SUCCESS, getResources().getString(R.string.ota_result_success_message), onClick);
                break;
            case FAIL:
                apply(State.FAIL, getResources().getString(R.string.ota_result_fail_message), onClick);
                break;
        }
    }

    /**
     * Passes null for the second action, so the second button stays hidden.
     */
    public void apply(State state, String customMessage, Runnable onClick) {
        switch (state) {
            case SUCCESS:
                apply(State.SUCCESS, customMessage, getResources().getString(R.string.ota_result_leave_button), onClick, null, null);
                break;
            case FAIL:
                apply(State.FAIL, customMessage, getResources().getString(R.string.ota_result_leave_button), onClick, null, null);
                break;
        }
    }

    public void applyOtaError(OtaViewModel.OtaStatus otaError, Runnable onOtaRetry, Runnable onDiscard) {
        // Stays null for any status the switch does not list, and then nothing is shown at all.
        String errorMessage = null;

        switch (otaError) {
            case MD5_ERROR:
                errorMessage = getResources().getString(R.string.ota_error_fetching_md5);
                break;
            case FETCHING_VERSION_ERROR:
                errorMessage = getResources().getString(R.string.ota_error_fetching_versions);
                break;
            case DOWNLOADING_PARTS_ERROR:
                errorMessage = getResources().getString(R.string.ota_error_downloading_parts);
                break;
            case UPLOADING_PARTS_ERROR:
                errorMessage = getResources().getString(R.string.ota_error_uploading_parts);
                break;
            case FLASH_OR_BAD_VERSION_ERROR:
                errorMessage = getResources().getString(R.string.ota_error_flash_bad_version);
                break;
            case ABORT_FAILED:
                // Reuses the generic failure message for a failed abort.
                errorMessage = getResources().getString(R.string.ota_result_fail_message);
                break;
        }

        if (!TextUtils.isNullOrEmpty(errorMessage)) {
            // Leave is the main button and runs onDiscard; the second button shows the retry text,
            // unlocks this view for the retry's own result and runs onOtaRetry.
            apply(State.FAIL, errorMessage, getResources().getString(R.string.ota_result_leave_button), onDiscard,
                    getResources().getString(R.string.ota_result_fail_button), () -> {
                        unLock();
                        onOtaRetry.run();
                    });
        }
    }

    public void apply(State state, String customMessage, String mainAction, Runnable mainOnClick, String subAction, Runnable subOnClick) {
        // Once a result is shown, it is kept until unLock() is called
        if (!lock.get()) {
            resultMessageTv.setText(customMessage);
            resultButton.setText(mainAction);
            // Reset on each write so a second button from an earlier result does not linger.
            resultSecondButton.setVisibility(View.GONE);
            switch (state) {
                case SUCCESS:
                    resultImageView.setImageResource(R.drawable.ic_ota_success);
                    break;
                case FAIL:
                    resultImageView.setImageResource(R.drawable.ic_ota_fail);
                    break;
            }

            // Replaces any earlier listener, so only the latest main callback runs.
            resultButton.setOnClickListener(view -> mainOnClick.run());

            // The second button is shown only when both its text and its callback are given;
            // otherwise it stays hidden from the reset above.
            if (subOnClick != null && !TextUtils.isNullOrEmpty(subAction)) {
                resultSecondButton.setVisibility(View.VISIBLE);
                resultSecondButton.setText(subAction);
                resultSecondButton.setOnClickListener(view -> subOnClick.run());
            }

            lock();
        }

        // Runs even when locked, so a caller can bring the view back with its earlier result still
        // in place.
        hideLinkedViews();
        setVisibility(View.VISIBLE);
    }

    public void lock() {
        lock.set(true);
    }

    public void unLock() {
        lock.set(false);
    }

    public enum State {
        SUCCESS,
        FAIL
    }
}
