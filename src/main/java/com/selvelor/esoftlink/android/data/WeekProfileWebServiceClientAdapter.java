/*
 * Supplies the constructors for the week-profile adapter; each passes its arguments unchanged to
 * WeekProfileWebServiceClientAdapterBase, and this class adds no behaviour of its own.
 */
package com.selvelor.esoftlink.android.data;

import android.content.Context;

import com.selvelor.esoftlink.android.data.base.WeekProfileWebServiceClientAdapterBase;

/**
 * Sousprogramme de communication avec un webservice REST pour les profils hebdomadaires.
 */
public class WeekProfileWebServiceClientAdapter extends WeekProfileWebServiceClientAdapterBase {
	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 */
	public WeekProfileWebServiceClientAdapter(Context context) {
		// Context only: every other setting is left to the base class.
		super(context);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param readTimeout : the read timeout in milliseconds.
	 */
	public WeekProfileWebServiceClientAdapter(Context context, Integer readTimeout) {
		super(context, readTimeout);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service URI.
	 * @param readTimeout : the read timeout in milliseconds.
	 */
	public WeekProfileWebServiceClientAdapter(Context context, String url, Integer readTimeout) {
		super(context, url, readTimeout);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service URI.
	 * @param readTimeout : the read timeout in milliseconds.
	 * @param authToken : authentication token.
	 */
	public WeekProfileWebServiceClientAdapter(Context context, String url, Integer readTimeout, String authToken) {
		super(context, url, readTimeout, authToken);
	}


	/**
	 * Constructeur.
	 * 
	 * @param context : application context.
	 * @param url : web service URI.
	 * @param readTimeout : the read timeout in milliseconds.
	 * @param authToken : authentication token.
	 * @param apiKey : the api key.
	 */
	public WeekProfileWebServiceClientAdapter(Context context, String url, Integer readTimeout, String authToken, String apiKey) {
		// Fullest form; any argument may be passed through as null, since nothing here checks it.
		super(context, url, readTimeout, authToken, apiKey);
	}
}
