package app.notify;

import api.ApiCall;
import api.ApiClient;

import apimodel.ApiResponse;

import http.HttpClient;

import com.apollographql.apollo.exception.ApolloException;
import com.syterex.assistantTrigger.activity.MainActivity;

import app.graphql.sastoken.GetFileSasTokenQuery;
import app.model.EventBus;
import app.model.TitleValue;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerSubmitter {

	private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

	private ApiClient client;

	public TriggerSubmitter() {
		super();
		client = ApiClient.builder().serverUrl("http://earbuds-helper.example:4003/graphql")
				.httpClient(new HttpClient.Builder().build())
				.build();
	}

	public void submitTrigger(String type) {
		// file name is built from the current year and month
		Calendar calendar = Calendar.getInstance();
		final String name = String.format("assistanttrigger-%02d-%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1
		);
		GetFileSasTokenQuery query = GetFileSasTokenQuery.builder().name(name).title(type).build();
		client.query(query).enqueue(new ApiCall.Callback<GetFileSasTokenQuery.Data>() {

			@Override
			public void onFailure(ApolloException e) {
				LOG.error(e.getMessage());
			}

			@Override
			public void onResponse(ApiResponse<GetFileSasTokenQuery.Data> response) {
				if (response.hasErrors()) {
					String error = response.errors().get(0).message();
					LOG.error(error);
				} else {
					EventBus.getInstance().post(new TitleValue(response.data().getFileSasToken2()));
				}
			}
		});
	}

}
