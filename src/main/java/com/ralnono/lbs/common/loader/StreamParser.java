package com.ralnono.lbs.common.loader;

import java.io.InputStream;

/**
 * Parses the content of a stream.
 */
public interface StreamParser {
	public boolean parse(InputStream is);
}
