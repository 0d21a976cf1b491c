/*
 * Shows the progress of an update: a spinning circle with a message for the waiting steps, and a
 * progress bar with a chunk count while firmware is being sent. Callers move it between steps with
 * applyState, and during upload feed it OtaProgress values through updateProgress, which fills the
 * bar and text and then re-applies the upload step. Each applyState call hides the linked views
 * and makes this view visible, and init starts it hidden.
 */
package com.selvelor.esoftlink.android.view.ota.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.OtaApiStatus;
import com.selvelor.esoftlink.android.view.ota.data.OtaProgress;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;

public class OtaProgressView extends OtaView {
    private TextView loadingMessage;
    private LinearLayout loadingBarLayout;
    private LinearLayout uploadingMessageLayout;
    private TextView uploadingMessage;
    private TextView uploadingPercent;
    private ProgressBar loadingBar;
    private SpinKitView loadingCircle;

    public OtaProgressView(Context context) {
        super(context);
    }

    public OtaProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtaProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_ota_progress, this);
        loadingMessage = view.findViewById(R.id.ota_progress_message);
        uploadingMessageLayout = view.findViewById(R.id.ota_uploading_message_layout);
        uploadingMessage = view.findViewById(R.id.ota_uploading_message);
        uploadingPercent = view.findViewById(R.id.ota_progress_text);
        loadingCircle = view.findViewById(R.id.ota_progress_circle);
        loadingCircle.setIndeterminateDrawable(new Circle());
        loadingBar = view.findViewById(R.id.ota_progress_bar);
        loadingBarLayout = view.findViewById(R.id.ota_progress_bar_layout);

        // Starts hidden; the first applyState call makes it visible.
        setVisibility(View.GONE);
    }

    /**
     * Shortcut for steps that need no part name; only VERIFYING_MD5 reads the part.
     */
    public void applyState(State state) {
        applyState(state, null);
    }

    /**
     * Each waiting step shows the spinner and hides both the bar and the upload text; NONE matches
     * no case, so it only hides the linked views and shows this view with whatever was set before.
     */
    public void applyState(State state, OtaApiStatus.OtaPart part) {
        switch (state) {
            case INITIALISATION:
                loadingMessage.setText(R.string.ota_init_message);
                loadingCircle.setVisibility(View.VISIBLE);
                loadingBarLayout.setVisibility(View.GONE);
                uploadingMessageLayout.setVisibility(View.GONE);
                break;
            case FETCHING_VERSIONS:
                loadingMessage.setText(R.string.ota_fetching_version_message);
                loadingCircle.setVisibility(View.VISIBLE);
                loadingBarLayout.setVisibility(View.GONE);
                uploadingMessageLayout.setVisibility(View.GONE);
                break;
            case DOWNLOADING_PARTS:
                loadingMessage.setText(R.string.ota_downloading_parts_message);
                loadingCircle.setVisibility(View.VISIBLE);
                loadingBarLayout.setVisibility(View.GONE);
                uploadingMessageLayout.setVisibility(View.GONE);
                break;
            case UPLOADING_PARTS:
                loadingMessage.setText(R.string.ota_uploading_parts_message);
                loadingCircle.setVisibility(View.GONE);
                loadingBarLayout.setVisibility(View.VISIBLE);
                // Unlike the other steps, the upload text is left as it is here, because
                // updateProgress makes it visible just before calling this.
                break;
            case VERIFYING_MD5:
                // With no part given, the message is formatted with an empty name.
                String partName = part == null ? "" : part.name();
                loadingMessage.setText(getResources().getString(R.string.ota_verifying_md5_message, partName));
                loadingCircle.setVisibility(View.VISIBLE);
                loadingBarLayout.setVisibility(View.GONE);
                uploadingMessageLayout.setVisibility(View.GONE);
                break;
            case ATOME_RECONNECTION:
                loadingMessage.setText(getResources().getString(R.string.ota_atome_reconnection_message));
                loadingCircle.setVisibility(View.VISIBLE);
                loadingBarLayout.setVisibility(View.GONE);
                uploadingMessageLayout.setVisibility(View.GONE);
                break;
        }

        hideLinkedViews();
        setVisibility(View.VISIBLE);
    }

    /**
     * Expects getBinaryTotalChunk and getMax to be non-zero, since both are divisors. Percentages
     * use integer division and truncate: with 3 of 8 chunks sent for binary 2 of 5, the text gets
     * 2/5 and 37% - (3/8), since 300/8 is 37.
     */
    public void updateProgress(OtaProgress otaProgress) {
        int chunkProgress = (otaProgress.getBinarySentChunk() * 100) / otaProgress.getBinaryTotalChunk();
        String totalIndex = otaProgress.getBinaryIndex() + "/" + otaProgress.getTotalNumberOfBinary();
        String chunkSent = chunkProgress + "% - (" + otaProgress.getBinarySentChunk() +"/" + otaProgress.getBinaryTotalChunk() +") ";
        // The formatted string is parsed as HTML, so the resource text can carry markup.
        uploadingMessage.setText(Html.fromHtml(getResources().getString(R.string.ota_uploading_firmware_message, totalIndex, chunkSent)));
        uploadingMessageLayout.setVisibility(View.VISIBLE);

        loadingBar.setMax(otaProgress.getMax());
        loadingBar.setProgress(otaProgress.getProgress());

        // Overall percent of the bar; for example progress 450 with max 1000 gives 45.
        int percent = (otaProgress.getProgress() * 100) / otaProgress.getMax();
        uploadingPercent.setText(getResources().getString(R.string.percent_value, String.valueOf(percent)));
        // Switches to the upload layout after the values are set, hiding the spinner and showing
        // the bar.
        applyState(State.UPLOADING_PARTS);
    }

    public enum State {
        INITIALISATION,
        FETCHING_VERSIONS,
        DOWNLOADING_PARTS,
        UPLOADING_PARTS,
        VERIFYING_MD5,
        ATOME_RECONNECTION,
        NONE,
    }
}
