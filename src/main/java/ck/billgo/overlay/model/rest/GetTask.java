/*
 * Runs one HTTP GET on a caller-supplied executor and passes the whole body as text to a callback.
 * Each exec builds a new client with TIMEOUT for connect and read, requests gzip and unwraps it
 * when the reply says so, then reads the body line by line; the callback runs on the executor's
 * thread.
 */
package ck.billgo.overlay.model.rest;

import android.content.Context;

import ck.billgo.overlay.log.OLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetTask {
	private HttpGet httpGet;
	/**
	 * Milliseconds, used for both the connection timeout and the socket read timeout.
	 */
	protected static final int TIMEOUT = 30000;

	public GetTask(Context context, HttpGet httpGet) {
		this.httpGet = httpGet;
	}

	public void exec(ExecutorService exService, final PostCallback callback) {
		exService.execute(new Runnable() {
			@Override
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				try {
					httpGet.setHeader("Accept-Encoding", "gzip");
					HttpResponse resp = httpClient.execute(httpGet);
					InputStream inputStream = resp.getEntity().getContent();
					
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					// The body is decompressed only when the server actually reports gzip;
					// equalsIgnoreCase also accepts GZIP.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(inputStream);
					}
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							inputStream));
					StringBuilder total = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Every line, including the last, gets a newline, so a non-empty body
						// always ends with one and CR LF endings become LF.
						total.append(line + "\n");
					}
					inputStream.close();
					String response = total.toString();
					// An exception thrown from onSuccess is caught by the handlers below, so
					// onFailure would also be called.
					callback.onSuccess(response);
				} catch (SocketTimeoutException e) {
					OLog.e("GetTask", "SocketTimeoutException", e);
					callback.onFailure(e);
				} catch (SocketException e) {
					OLog.e("GetTask", "SocketException", e);
					callback.onFailure(e);
				} catch (NullPointerException e) {
					OLog.e("GetTask", "NullPointerException", e);
					callback.onFailure(e);
				} catch (Exception e) {
					OLog.e("GetTask", "Exception", e);
					callback.onFailure(e);
				} finally {
					// Shutting down the connection manager releases this client's connections on
					// every path, since each run creates its own client.
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}

	public interface PostCallback {
		public void onSuccess(String response);

		public void onFailure(Exception e);
	}

}
