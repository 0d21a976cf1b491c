/*
 * Shows one of four images for a download step: a green check for success, an animated timelapse
 * for waiting, a red cross for failure, and a transparent image otherwise. Each setter makes its
 * own flag the only true one and then schedules an image update, while the getters simply report
 * the flags.
 */
package com.selvelor.esoftlink.android.harmony.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.selvelor.esoftlink.android.R;

public class DataDownloadStepStateImageView extends AppCompatImageView {

	private static final int[] STATE_SUCCESS = {R.attr.state_success};
	private static final int[] STATE_WAITING = {R.attr.state_waiting};
	private static final int[] STATE_FAILED = {R.attr.state_failed};
	private static final int[] STATE_NONE = {R.attr.state_none};

	/**
	 * All flags start false, so a new view shows the transparent image until a setter runs.
	 */
	private boolean mIsSuccess = false;

	private boolean mIsWaiting = false;
	private boolean mIsFailed = false;

	public DataDownloadStepStateImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.updateImageBackground();
	}

	public void setStateSuccess() {
		this.mIsSuccess = true;
		this.mIsWaiting = false;
		this.mIsFailed = false;
		this.updateImageBackground();
	}

	public void setStateWaiting() {
		this.mIsSuccess = false;
		this.mIsWaiting = true;
		this.mIsFailed = false;
		this.updateImageBackground();
	}

	public void setStateFailed() {
		this.mIsSuccess = false;
		this.mIsWaiting = false;
		this.mIsFailed = true;
		this.updateImageBackground();
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public boolean isWaiting() {
		return mIsWaiting;
	}

	public boolean isFailed() {
		return mIsFailed;
	}

	/**
	 * The image change is posted to the view's message queue instead of being applied at once; the
	 * runnable reads the flags only when it runs, so several quick setter calls all end up showing
	 * the last state set.
	 */
	private void updateImageBackground() {
		this.post(() -> {
			if (mIsSuccess) {
				final Drawable checkGreen = AppCompatResources.getDrawable(this.getContext(), R.drawable.check_green);
				this.setImageDrawable(checkGreen);
			} else if (mIsWaiting) {
				final Drawable timelapseAnimated = AppCompatResources.getDrawable(this.getContext(), R.drawable.timelapse_animated);
				this.setImageDrawable(timelapseAnimated);
				// Only a drawable that implements Animatable is started; any other drawable is
				// shown without animation.
				if (timelapseAnimated instanceof Animatable) {
					((Animatable) timelapseAnimated).start();
				}
			} else if (mIsFailed) {
				final Drawable crossRed = AppCompatResources.getDrawable(this.getContext(), R.drawable.cross_red);
				this.setImageDrawable(crossRed);
			} else {
				final Drawable animatedColor = AppCompatResources.getDrawable(this.getContext(), android.R.color.transparent);
				this.setImageDrawable(animatedColor);
			}
		});
	}
}
