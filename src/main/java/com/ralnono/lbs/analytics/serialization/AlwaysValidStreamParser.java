package com.ralnono.lbs.analytics.serialization;

import com.ralnono.lbs.common.loader.StreamParser;

import java.io.InputStream;

/**
 * A stream parser that accepts any stream: it always returns true
 *
 */
public class AlwaysValidStreamParser implements StreamParser
{
	@Override
	public boolean parse(InputStream data)
	{
		return true;
	}

}
