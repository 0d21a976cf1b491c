package com.selvelor.esoftlink.android.harmony.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewHolder pattern.
 */
public abstract class HarmonyViewHolder<T> {

	private Context context;
	private View convertView;

	/**
	 * Constructor. Inflate the given layout.
	 * @param context
	 * @param root
	 * @param layout
	 */
	public HarmonyViewHolder(Context context, ViewGroup root, int layout) {
		this.context = context;
		// Passing false attaches nothing to root; root only supplies layout params, and the caller
		// adds the returned view itself.
		this.convertView = LayoutInflater.from(context).inflate(layout, root, false);
		// Tagging the view with this holder lets a recycled view give back its holder via
		// getTag().
		convertView.setTag(this);
	}

	/** Populate the data. */
	public abstract void populate(T item);

	protected Context getContext() {
		return context;
	}

	public View getView() {
		return convertView;
	}

}
