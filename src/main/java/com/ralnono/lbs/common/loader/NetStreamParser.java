/*
 * Decodes a protobuf ErrorMessage from a response stream and keeps its code and title, which the
 * getters return after parse succeeds.
 */
package com.ralnono.lbs.common.loader;

import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.proto.dispatch.msg.ErrorProtos.ErrorMessage;

import java.io.InputStream;

/**
 * Parses an error code and title returned by the server.
 */
class NetStreamParser implements StreamParser {
	private String code;
	private String title;
	public NetStreamParser() {}
	
	@Override
	public boolean parse(InputStream is) {
		// Stays false when decoding throws; the exception is logged, and code and title keep their
		// earlier values, which are null on a fresh parser.
		boolean result = false;
		try {
			ErrorMessage input = ErrorMessage.parseFrom(is);
			code = input.getCode();
			title = input.getTitle();
			result = true;
		} catch (Exception e) {    		
			Log.d("NetLoader", "Exception while parsing protobuf data ", e);
    	}
		return result;
	}
	public String getCode() {
		return code;
	}
	public String getTitle() {
		return title;
	}
}
