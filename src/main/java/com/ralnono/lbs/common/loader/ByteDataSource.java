package com.ralnono.lbs.common.loader;

/**
 * Provides the body of a request to post.
 */
public interface ByteDataSource {
	public byte[] getBytes();
}
