/*
 * Sends one HTTP request and turns its outcome into an error code and message. The static helpers
 * build a fresh loader for each call, post, then wrap errorCode and errorMessage in a
 * RalnonoError. The ResponseReader callbacks overwrite those fields: read hands a body to the
 * supplied StreamParser, and readWithStatus decodes a server error or maps the HTTP status.
 */
package com.ralnono.lbs.common.loader;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.net.HttpRequest;
import com.ralnono.lbs.common.net.ResponseReader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Posts a request and parses the binary response, keeping the resulting error code and message.
 */
public class NetworkLoader implements ResponseReader {
	protected StreamParser parser = null;
	/**
	 * Stays the result when no callback runs to replace it.
	 */
	protected String errorCode = "XMLLCOMM";
	protected String errorMessage = "";
	public NetworkLoader(StreamParser parser) {
		this.parser = parser;
	}
	public static RalnonoError fetchError(String url, StreamParser parser) {
		return NetworkLoader.postError(url, null, parser);
	}
	public static RalnonoError postError(String url, ByteDataSource data, StreamParser parser) {
		NetworkLoader loader = new NetworkLoader(parser);
		loader.post(url, data);
		return new RalnonoError(loader.errorCode, loader.errorMessage);
	}
	
	protected void post(String url, ByteDataSource data) {
		HttpRequest connector = null;
		// A null source sends no body. A source whose getBytes returns null sends nothing and
		// yields POSTEMPTYERR.
		if (data == null) {
			connector = new HttpRequest(url, "application/octet-stream");
		} else {
			byte[] rawData = data.getBytes();
			if (rawData != null) {
				connector = new HttpRequest(url, rawData, "application/octet-stream");
			}
		}
		if (connector != null) {
			connector.execute(this);
		} else {
			errorCode = "POSTEMPTYERR";
			errorMessage = "";
		}
	}
	
	@Override
	public boolean read(InputStream is) {
		boolean result = false;
		BufferedInputStream buf = new BufferedInputStream(is, 8000);
		// A successful parse sets XMLLNO and a failed one XMLLPARS; errorMessage is left as it
		// was.
		if (this.parser.parse(buf)) {
			errorCode = "XMLLNO";
			result = true;
		} else {
			errorCode = "XMLLPARS";			
		}
		return result;
	}
	
	@Override
	public boolean readWithStatus(InputStream is, int httpStatus) {
		NetStreamParser streamParser = new NetStreamParser();
		// A decodable server error takes precedence over the status. For example, a 404 with an
		// unreadable body gives HTTPERR404, and errorMessage stays as it was, which is empty on a
		// fresh loader.
		if (is != null && streamParser.parse(is)) {
			errorCode = streamParser.getCode();
			errorMessage = streamParser.getTitle();
		} else {
			switch (httpStatus) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					errorCode = "HTTPERR401";
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					errorCode = "HTTPERR403";
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					errorCode = "HTTPERR404";
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					errorCode = "DispatchBadClientData";
					break;
				default:
					errorCode = "ProtoURLErrorCode";
					break;
			}
		}
		// Always false, whichever branch set the error.
		return false;
	}
}
