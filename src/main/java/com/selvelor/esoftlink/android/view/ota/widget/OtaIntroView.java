/*
 * Shows the first screen of the update flow: an image, a message and a button inflated from a
 * layout. The button starts disabled and only becomes clickable once apply hands it a callback,
 * which also hides the views linked to this one and makes this view visible.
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

public class OtaIntroView extends OtaView {
    private ImageView introImageView;
    private TextView introMessageTv;
    private Button introButton;

    public OtaIntroView(Context context) {
        super(context);
    }

    public OtaIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtaIntroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_ota_intro, this);
        introImageView = view.findViewById(R.id.ota_intro_image);
        introMessageTv = view.findViewById(R.id.ota_intro_message);
        introButton = view.findViewById(R.id.ota_intro_button);
        // Kept disabled until apply supplies an action, so a tap before then does nothing.
        introButton.setEnabled(false);
    }

    public void apply(Runnable onClick) {
        introButton.setOnClickListener(view -> onClick.run());
        introButton.setEnabled(true);
        hideLinkedViews();
        setVisibility(View.VISIBLE);
    }
}
