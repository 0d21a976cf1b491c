package com.selvelor.esoftlink.android.entity.base;

public enum Code {
	/** Valeurs standard **/
	SUCCESS(200),
	CREATED(201),
	ACCEPTED(202),
	SUCCESS_NO_BODY(204),

	BAD_REQUEST(400),
	UNAUTHORIZED(401),
	FORBIDDEN(403),
	CONFLICT(409),

	/**
	 * Forcé à -1 car le code ne fait partie des valeurs connues
	 **/
	UNKNOWN(-1);

	/** Code vers le serveur **/
	public int statusCode;

	Code(int statusCode) {
		this.statusCode = statusCode;
	}

	/** Récupère une instance à partir d'un code **/
	public static Code fromStatusCode(int statusCode) {
		for (Code code : Code.values()) {
			if (code.statusCode == statusCode) {
				return code;
			}
		}
		return UNKNOWN;
	}

	/** Retourne si un code est un code de succès **/
	public static boolean isSuccess(Code code) {
		return code != null && code.statusCode >= 200 && code.statusCode < 300;
	}
}
