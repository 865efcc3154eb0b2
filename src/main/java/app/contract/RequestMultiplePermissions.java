/*
 * Requests a set of runtime permissions. createIntent packs the permission names into a request
 * intent, getSynchronousResult skips the launch when every permission is already held, and
 * parseResult pairs each returned name with whether it was granted. Results are maps from
 * permission name to Boolean, and cancelled or incomplete results yield an empty map.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import collections.ArrayUtils;
import collections.IterableUtils;
import collections.MapUtils;

import ranges.RangeUtils;

import runtime.ConstructorMarker;
import runtime.NullChecks;

import tuples.TupleUtils;
import tuples.ValuePair;

public final class RequestMultiplePermissions extends ActivityResultContract {
	public static final Companion Companion = new Companion(null);

	@Override
	public Intent createIntent(Context context, Object input) {
		// Bridges the untyped base method, so an input that is not a String[] throws
		// ClassCastException here.
		return createIntent(context, (String[]) input);
	}

	@Override
	public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
		return getSynchronousResult(context, (String[]) input);
	}

	public Intent createIntent(Context context, String[] input) {
		NullChecks.checkParameter(context, "context");
		NullChecks.checkParameter(input, "input");
		return Companion.createIntent(input);
	}

	public SynchronousResult getSynchronousResult(Context context, String[] input) {
		NullChecks.checkParameter(context, "context");
		NullChecks.checkParameter(input, "input");
		// When no permissions are asked for, there is nothing to launch, so an empty map is
		// returned at once rather than null.
		if (input.length == 0) {
			return new SynchronousResult(MapUtils.emptyMap());
		} else {
			SynchronousResult result;
			for (String permission : input) {
				// Any permission not granted (anything other than 0, the granted value) means the
				// activity is needed, so null is returned before any map is built.
				if (ContextCompat.checkSelfPermission(context, permission) != 0) {
					result = null;
					return result;
				}
			}

			// Capacity is never below 16, so two permissions still get 16 slots. LinkedHashMap
			// keeps the input order, and a duplicate name ends up as a single entry.
			int capacity = RangeUtils.atLeast(MapUtils.capacityFor(input.length), 16);
			Map destination = (Map) (new LinkedHashMap(capacity));

			for (String permission : input) {
				ValuePair pair = TupleUtils.pairOf(permission, true);
				destination.put(pair.first(), pair.second());
			}

			result = new SynchronousResult(destination);
			return result;
		}
	}

	@Override
	public Map parseResult(int resultCode, Intent intent) {
		// -1 is the framework's RESULT_OK; any other code, such as a cancel, gives an empty map.
		if (resultCode != -1) {
			return MapUtils.emptyMap();
		} else if (intent == null) {
			return MapUtils.emptyMap();
		} else {
			String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
			int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
			if (grantResults != null &&
					permissions != null) {

				Collection grantStates = new ArrayList(grantResults.length);
				int[] grantsArray = grantResults;

				for (int grantResult : grantsArray) {
					boolean granted = grantResult == 0;
					grantStates.add(granted);
				}
				// Null names are dropped before names are paired with grant states by position.
				return MapUtils.toMap(IterableUtils.zip(ArrayUtils.filterNotNull(permissions), grantStates));
			} else {
				return MapUtils.emptyMap();
			}
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public final Intent createIntent(String[] input) {
			NullChecks.checkParameter(input, "input");
			Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", (String[]) input);
			NullChecks.checkExpression(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
			return intent;
		}

		public Companion(ConstructorMarker defaultConstructorMarker) {
			this();
		}
	}
}
