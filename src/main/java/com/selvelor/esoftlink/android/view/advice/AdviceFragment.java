package com.selvelor.esoftlink.android.view.advice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.selvelor.esoftlink.android.R;

public class AdviceFragment extends Fragment {

    public static final String EXTRA_TITLE_RES_ID = "advice_title_res_id";
    public static final String EXTRA_IMG_RES_ID = "advice_img_res_id";
    public static final String EXTRA_DESC_RES_ID = "advice_desc_res_id";

    public static AdviceFragment newInstance(final int titleResId, final int imgResId, final int descResId) {
        AdviceFragment fragment = new AdviceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE_RES_ID, titleResId);
        bundle.putInt(EXTRA_IMG_RES_ID, imgResId);
        bundle.putInt(EXTRA_DESC_RES_ID, descResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_advice, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatImageView imgView = view.findViewById(R.id.advice_img);
        final TextView title = view.findViewById(R.id.advice_title);
        final TextView text = view.findViewById(R.id.advice_text);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            imgView.setImageResource(bundle.getInt(EXTRA_IMG_RES_ID));
            title.setText(bundle.getInt(EXTRA_TITLE_RES_ID));
            text.setText(bundle.getInt(EXTRA_DESC_RES_ID));
        }
    }
}
