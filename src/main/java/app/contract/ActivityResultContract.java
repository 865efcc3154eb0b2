/*
 * Defines the contract a caller uses to start an activity for a result. createIntent builds what
 * to launch from an untyped input, getSynchronousResult may skip the launch entirely, and
 * parseResult maps the returned code and data to an output. Subclasses cast the Object input to
 * their own type.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import runtime.NullChecks;

/**
 * Describes how to build the intent that starts an activity and how to turn
 * the activity's result into an output value.
 */
public abstract class ActivityResultContract  {

	/**
	 * Holds an output that is already known, so that a null value can be told apart from having no
	 * result at all, which is signalled by returning null instead of a wrapper.
	 */
	public static final class SynchronousResult<T> {
		private final T value;

		public SynchronousResult(T value) {
			this.value = value;
		}

		public final T getValue() {
			return value;
		}
	}

	/**
	 * Create the intent that starts the activity for the given input.
	 *
	 * @param context context used to build the intent.
	 * @param input   input required to execute the contract.
	 * @return intent to start.
	 */
	public abstract Intent createIntent(Context context, Object input);

	/**
	 * Return a result that is available without launching anything,
	 * <code>null</code> otherwise.
	 *
	 * @param context context used to check the input.
	 * @param input   input required to execute the contract.
	 * @return a synchronous result wrapper or <code>null</code>.
	 */
	public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
		NullChecks.checkParameter(context, "context");
		return null;
	}

	/**
	 * Convert the raw activity result to the output type.
	 *
	 * @param resultCode result code returned by the activity.
	 * @param intent     data returned by the activity.
	 * @return converted output type.
	 */
	public abstract Object parseResult(int resultCode, Intent intent);

}
