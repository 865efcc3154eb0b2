/*
 * Client for the Google Play services API registered under the name ClientTelemetry.API. The
 * static block creates its client key and TelemetryClientBuilder once, and every instance binds to
 * that Api with default settings. b wraps the given client in a ClientCallback inside a
 * TaskApiCall and passes the built call to d, returning its result.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;

import d2.r_2;
import d2.t_2;
import d2.u_2;

import u2.h_2;

public final class TelemetryClient extends GoogleApi implements t_2 {

    private static final Api.ClientKey clientKey;
    private static final Api.AbstractClientBuilder clientBuilder;
    private static final Api api;
    public static final int apiVersion;

    static {
        // Fixed at 0; ClientCallback reads this value.
        apiVersion = 0;

        clientKey = new Api.ClientKey();
        clientBuilder = new TelemetryClientBuilder();
        api = new Api("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, u_2 ctx) {
        super(context, api, ctx, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final h_2 b(r_2 client) {
        TaskApiCall.Builder builder;
        builder = TaskApiCall.builder();
        builder.d(n2.d_2.a);
        // The call does not resolve missing features automatically.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new ClientCallback(client));
        return d(builder.build());
    }
}
