/*
 * Launches from a SenderRequest by wrapping it as an extra in an intent with a fixed action. The
 * raw result code and data come back as a LaunchResult, with no synchronous shortcut.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import result.LaunchResult;
import result.SenderRequest;

import runtime.ConstructorMarker;
import runtime.NullChecks;

public final class StartIntentSenderForResult extends ActivityResultContract {
	public static final Companion Companion = new Companion(null);

	@Override
	public Intent createIntent(Context context, Object input) {
		return createIntent(context, (SenderRequest) input);
	}

	public Intent createIntent(Context context, SenderRequest input) {
		NullChecks.checkParameter(context, "context");
		NullChecks.checkParameter(input, "input");
		// The request travels whole as one extra, so whatever handles this action must read it
		// back under this same key.
		Intent intent = (new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")).putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
		NullChecks.checkExpression(intent, "Intent(ACTION_INTENT_SEN\u2026NT_SENDER_REQUEST, input)");
		return intent;
	}

	@Override
	public LaunchResult parseResult(int resultCode, Intent intent) {
		return new LaunchResult(resultCode, intent);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(ConstructorMarker defaultConstructorMarker) {
			this();
		}
	}
}
