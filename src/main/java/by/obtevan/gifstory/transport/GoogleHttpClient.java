/*
 * Builds GET and form-encoded POST requests on an OkHttp-backed transport with a timeout
 * initializer. invoke then runs them and parses the body into a given class. Success codes and the
 * listed error codes have their body parsed. Any other status discards the body and raises
 * TransportException carrying the status code. I/O and parse failures release the response and
 * raise TransportException wrapping the cause. Callers build a request with a factory method, then
 * pass it to invoke with a parser such as JACKSON_PARSER.
 */
package by.obtevan.gifstory.transport;

import android.util.Log;

import by.obtevan.gifstory.transport.okhttp.OkHttpTransport;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ObjectParser;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

class GoogleHttpClient {
    
    private static final String LOG_TAG = GoogleHttpClient.class.getName();

    /**
     * Shared Jackson-based JSON parser, wrapped in SafeParserWrapper, for passing to invoke.
     */
    public final static ObjectParser JACKSON_PARSER = new SafeParserWrapper(new JsonObjectParser(new JacksonFactory()));
    
    // Error codes whose response body is still parsed instead of failing the request
    private static final Set ALLOWED_HTTP_CODES = Sets.newHashSet(400, 401, 404, 500);
    
    private HttpTransport httpTransport;
    private HttpRequestFactory requestFactory;
    
	public GoogleHttpClient() {
	    super();
	    // Every request from this client goes through this one transport and its factory.
	    this.httpTransport = new OkHttpTransport();
        // The factory applies this initializer to each request it builds.
        HttpRequestInitializer timeoutRequestInitializer =
                						new TimeoutHttpRequestInitializer();
		requestFactory = httpTransport.createRequestFactory(
                										timeoutRequestInitializer);
	}

	public HttpRequest newGetRequest(final String url)
												throws TransportException {
        Preconditions.checkNotNull(url, "Url must be not null!");
        try {
            GenericUrl genericUrl =	new GenericUrl(url);
            return requestFactory.buildGetRequest(genericUrl);
        } catch(IOException e) {
        	// Reports the failure with the URL in the message.
        	throw new TransportException("Error building request with url " + url);
		}
	}

	public HttpRequest newPostRequest(String url, Map<String, ?> params)
												throws TransportException {
		Preconditions.checkNotNull(url, "Url must be not null!");
		Preconditions.checkNotNull(params, "Parameters must be not null!");

		try {
			GenericUrl genericUrl =	new GenericUrl(url);
			// The map entries become a URL-encoded form body.
			HttpContent content = new UrlEncodedContent(params);
			HttpRequest request =
			requestFactory.buildPostRequest(genericUrl, content);
			return request;
		} catch(IOException e) {
			String errorText =
				String.format("Error building POST request with " +
									"url '%s' and params '%s'", url, params);
			throw new TransportException(errorText);
		}
	}

	public <T> T invoke(HttpRequest request, ObjectParser parser,
			 							Class<T> responseClass)
												throws TransportException {
		Preconditions.checkNotNull(request, "Request must be not null!");
		Preconditions.checkNotNull(parser, "Parser must be not null!");
		Preconditions.checkNotNull(responseClass, "Response class must be not null!");

		// Turned off so that an error status returns a response instead of throwing, which leaves
		// isWrongResponse to decide which codes to accept.
		request.setThrowExceptionOnExecuteError(false);

		HttpResponse response = null;
		try {
			// The parser must be set on the request for parseAs to use it.
			request.setParser(parser);
			response = request.execute();
			if(isWrongResponse(response)) {
				// Discards the body before the error is thrown.
				response.ignore();
				throwTransportError(request, response);
			}
			return response.parseAs(responseClass);
		} catch(IOException e) {
			// The response is null if execute itself failed. releaseResponse handles that case and
			// only logs a failed release, so the original error is the one reported.
			releaseResponse(response);
			String requestDescr =
				String.format("Error invoking request with url '%s'",
													request.getUrl());
			throw new TransportException(requestDescr, e);
		}
	}

	private boolean isWrongResponse(HttpResponse httpResponse) {
		// Example: 200 is a success. 404 is not a success but is listed, so it is not wrong and
		// its body is parsed. 503 is neither, so it is wrong.
		return !httpResponse.isSuccessStatusCode() &&
				!ALLOWED_HTTP_CODES.contains(httpResponse.getStatusCode());
	}

	private void throwTransportError(HttpRequest request,
			HttpResponse response) throws TransportException {
		String textPattern = "Error invoking request with url '%s': %s %s";
		String transportErrorMessage = String.format(textPattern, request.getUrl(),
											response.getStatusCode(),
											response.getStatusMessage());
		// The status code is kept on the exception for callers to inspect.
		TransportException transportException =
								new TransportException(transportErrorMessage,
											response.getStatusCode());
		throw transportException;
	}

	private void releaseResponse(HttpResponse response) {
		try {
			if(response != null) {
				response.ignore();
			}
		} catch(IOException e) {
			Log.e(LOG_TAG, "Error releasing response", e);
		}
	}

}
