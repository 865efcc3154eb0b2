/*
 * Immutable outcome of a certificate check, either success or a failure carrying a message and an
 * optional cause. Instances come only from the static factories, and logResult writes failures to
 * the debug log.
 */
package app.parcel.models;

import android.util.Log;

class CertificateCheckResult {
	/**
	 * Shared success instance with code 3, returned by success() so no object is created per call.
	 */
	private static final CertificateCheckResult SUCCESS = new CertificateCheckResult(true, 3, 1, null, null);
	final boolean success;
	final int errorCode;
	final String errorMessage;
	final Throwable cause;

	private CertificateCheckResult(boolean success, int errorCode, int errorKind, String errorMessage, Throwable cause) {
		this.success = success;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.cause = cause;
	}

	static CertificateCheckResult success() {
		return SUCCESS;
	}

	static CertificateCheckResult failure(String errorMessage) {
		// Both failure factories use code 1; they differ only in whether a cause is kept.
		return new CertificateCheckResult(false, 1, 5, errorMessage, null);
	}

	static CertificateCheckResult failureWithCause(String errorMessage, Throwable cause) {
		return new CertificateCheckResult(false, 1, 5, errorMessage, cause);
	}

	static CertificateCheckResult successWithCode(int code) {
		return new CertificateCheckResult(true, code, 1, null, null);
	}


	static CertificateCheckResult create(int code, int errorKind, String errorMessage, Throwable cause) {
		return new CertificateCheckResult(false, code, errorKind, errorMessage, cause);
	}

	String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Logs the message of a failed result at debug level.
	 */
	final void logResult() {
		// Successful results are never logged, and failures only when debug logging is enabled for
		// this tag; the cause is attached when present so its stack trace appears.
		if (!success) {
			if (Log.isLoggable("GoogleCertificatesRslt", Log.DEBUG)) {
				if (cause != null) {
					Log.d("GoogleCertificatesRslt", getErrorMessage(), cause);
				} else {
					Log.d("GoogleCertificatesRslt", getErrorMessage());
				}
			}
		}
	}
}
