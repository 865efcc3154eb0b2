/*
 * Performs one telemetry call. accept casts its first argument to TelemetryService and its second
 * to u2.i_2. It passes the stored client to logTelemetry on the result of D(), cast to
 * TelemetryServiceClient, and then calls c(null) on the second argument.
 */
package app.telemetry;

import c2.i_2;

import d2.r_2;

public final class ClientCallback implements i_2 {

    public final r_2 client;

    public ClientCallback(r_2 client) {
        this.client = client;
    }

    @Override
    public final void accept(Object serviceClient, Object completion) {
        d2.c_2 service = (TelemetryService) serviceClient;
        u2.i_2 result = (u2.i_2) completion;
        int version = TelemetryClient.apiVersion;
        ((TelemetryServiceClient) service.D()).logTelemetry(client);
        result.c(null);
    }
}
