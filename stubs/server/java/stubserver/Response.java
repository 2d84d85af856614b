/*
 * Part of the local stand-in for the SDK's servers (stubs/server): an answer (status, type, body) and the
 * error answers shared by every route.
 */
package stubserver;

import com.google.protobuf.MessageLite;
import com.ralnono.lbs.proto.dispatch.msg.ErrorProtos;

/** An answer. Success is 200 (never 204); an empty body goes out as Content-Length: 0. */
public final class Response {

	/** Error code: the {@code APIKey} header is missing or is not the site's key (401). */
	public static final String ERR_API_KEY = "INVALIDAPIKEY";
	/** Error code: no site of that id (404). */
	public static final String ERR_UNKNOWN_SITE = "UNKNOWNSITE";
	/** Error code: no such resource (package, tile, path) (404). */
	public static final String ERR_NOT_FOUND = "NOTFOUND";
	/** Error code: the request cannot be read (400). */
	public static final String ERR_BAD_REQUEST = "BADREQUEST";
	/** Error code: neither GET nor POST (405). */
	public static final String ERR_METHOD = "METHODNOTALLOWED";

	static final String OCTET_STREAM = "application/octet-stream";

	private final int status;
	private final String contentType;
	private final byte[] body;

	private Response(int aStatus, String aContentType, byte[] aBody) {
		status = aStatus;
		contentType = aContentType;
		body = aBody != null ? aBody : new byte[0];
	}

	/** 200 with the given bytes. */
	static Response ok(String aContentType, byte[] aBody) {
		return new Response(200, aContentType, aBody);
	}

	/** 200 with a serialized protobuf message. */
	static Response ok(MessageLite aMessage) {
		return new Response(200, OCTET_STREAM, aMessage.toByteArray());
	}

	/** 200 with no body (Content-Length: 0), which the SDK parses as a default message. */
	static Response empty() {
		return new Response(200, OCTET_STREAM, null);
	}

	/** A failure: aStatus with an {@code ErrorProtos.ErrorMessage{code, title}} body. */
	static Response error(int aStatus, String aCode, String aTitle) {
		ErrorProtos.ErrorMessage message = ErrorProtos.ErrorMessage.newBuilder()
				.setCode(aCode)
				.setTitle(aTitle)
				.build();
		return new Response(aStatus, OCTET_STREAM, message.toByteArray());
	}

	int getStatus() {
		return status;
	}

	String getContentType() {
		return contentType;
	}

	byte[] getBody() {
		return body;
	}
}
