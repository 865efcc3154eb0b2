/*
 * Launches a caller-supplied intent unchanged and returns the raw result code and data as a
 * LaunchResult, with no synchronous shortcut.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import result.LaunchResult;

import runtime.ConstructorMarker;
import runtime.NullChecks;

public final class StartActivityForResult extends ActivityResultContract {
	public static final Companion Companion = new Companion(null);

	@Override
	public Intent createIntent(Context context, Object input) {
		return createIntent(context, (Intent) input);
	}

	public Intent createIntent(Context context, Intent input) {
		NullChecks.checkParameter(context, "context");
		NullChecks.checkParameter(input, "input");
		// The same intent object is returned, so later changes the caller makes to it also change
		// what gets launched.
		return input;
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
