/*
 * Sends each list of metrics to a heartbeat endpoint as a URL-encoded form POST, addressed by the
 * usageMonitor.url dynamic property. Every call builds a fresh form: a fixed mac field, then the
 * cluster id from ServerInfo as uuid, then one field per metric. The form is executed on the
 * single HTTP client built in the constructor. A non-200 reply and any exception thrown while
 * building or sending the request are only logged, so they do not leave report.
 */
package com.ixsadex.apollojj.usage.reporter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.usage.ServerInfo;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LucidMetricsReporter implements MetricsReporter {
	private final static Logger LOG = LoggerFactory.getLogger(LucidMetricsReporter.class);
	private final static String URI = "https://heartbeat.vendor.example/heartbeat.rb";
	// Where the reports go; read on every report. Runs and tests point it at a listener on this machine.
	private final DynamicStringProperty uri = DynamicPropertyFactory.getInstance().getStringProperty("usageMonitor.url", URI);
	private static final String MAC = "HEARTBEAT_MAC_PLACEHOLDER";

	private final ServerInfo serverInfo;
	private final HttpClient httpClient;

	@Inject
	public LucidMetricsReporter(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		// useSystemProperties makes the builder honour the JVM's standard networking system
		// properties, such as proxy settings. The client is built once and reused for every
		// report.
		this.httpClient = HttpClientBuilder.create().useSystemProperties().build();
	}

	@Override
	public void report(List<MetricValue> metrics) {
		HttpPost post = new HttpPost(uri.get());

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// The identifying fields go first, ahead of the metric fields. A metric whose name matches
		// another field is sent as a repeated key; it does not replace that field.
		data.add(new BasicNameValuePair("mac", MAC));
		data.add(new BasicNameValuePair("uuid", serverInfo.getClusterId()));
		for (MetricValue metric : metrics) {
			// A null value (e.g. git_sha when unset) is sent as "null" rather than escaping report()
			// and ending the monitor's schedule.
			data.add(new BasicNameValuePair(metric.getName(), String.valueOf(metric.getValue())));
		}

		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			// Building the entity sits inside the try, so an encoding failure is logged like a
			// send failure instead of escaping to the caller.
			post.setEntity(new UrlEncodedFormEntity(data, Charset.forName("UTF-8")));
			response = httpClient.execute(post);
			entity = response.getEntity();
			// Only an exact 200 counts as success; any other status, including another 2xx, logs
			// the status line.
			if (response.getStatusLine().getStatusCode() != 200) {
				LOG.warn("Could not send usage statistics to heartbeat server: {}", response.getStatusLine());
			}
		} catch (Exception e) {
			LOG.warn("Could not send usage statistics to heartbeat server:", e);
		}
		finally {
			try {
				// Draining the response body releases the connection so the shared client can use
				// it again on the next report.
				EntityUtils.consume(entity);
			} catch (IOException e) {

			}
		}

	}
}
