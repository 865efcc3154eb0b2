/*
 * Asks a GraphQL server for a file token keyed by the current year and month plus a caller-given
 * type, then posts the returned token on the EventBus as a TitleValue. The client is built once
 * per instance from a stored server setting. Each submitTrigger call sends one asynchronous query,
 * and its outcome arrives on the callback.
 */
package app.notify;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Response;

import okhttp3.OkHttpClient;

import com.apollographql.apollo.exception.ApolloException;
import com.syterex.assistantTrigger.application.AssistApplication;

import app.lookup.SettingsHelper;

import app.graphql.sastoken.GetFileSasTokenQuery;
import app.model.EventBus;
import app.model.TitleValue;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerSubmitter {

	private static final Logger LOG = LoggerFactory.getLogger(TriggerSubmitter.class);

	private ApolloClient client;

	public TriggerSubmitter() {
		super();
		// The log server's address is a setting, so that a run can point it at another host.
		client = ApolloClient.builder().serverUrl(SettingsHelper.getStringPref(AssistApplication.getInstance(),
						"setting_log_server_url", "http://earbuds-helper.example:4003/graphql"))
				.okHttpClient(new OkHttpClient.Builder().build())
				.build();
	}

	public void submitTrigger(String type) {
		// file name is built from the current year and month
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence the +1, so Calendar month 2 becomes 03 in the name.
		final String name = String.format("assistanttrigger-%02d-%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1
		);
		GetFileSasTokenQuery query = GetFileSasTokenQuery.newBuilder().setApp(name).setFilename(type).build();
		client.query(query).enqueue(new ApolloCall.Callback<GetFileSasTokenQuery.Data>() {

			@Override
			public void onFailure(ApolloException e) {
				LOG.error(e.getMessage());
			}

			@Override
			public void onResponse(Response<GetFileSasTokenQuery.Data> response) {
				// Only the first error is logged; a call that fails without a response goes to
				// onFailure instead, and nothing is posted in either case.
				if (response.hasErrors()) {
					String error = response.getErrors().get(0).getMessage();
					LOG.error(error);
				} else {
					EventBus.getInstance().post(new TitleValue(response.getData().getFileSasToken()));
				}
			}
		});
	}

}
