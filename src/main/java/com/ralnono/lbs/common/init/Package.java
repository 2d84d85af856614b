/*
 * Describes one downloadable data package by type, URL, version, expected MD5 and byte size, and
 * derives its file name from the URL. A static check tells whether a given version of a package
 * type is already on disk.
 */
package com.ralnono.lbs.common.init;

import com.ralnono.lbs.common.utils.FileUtils;

import java.io.File;

/**
 * Holds information about a package
 */
public class Package
{
	private EPackageType type;
	private String url;

	private int version;

	private String md5;
	private long size;

	private String fileName;

	public Package()
	{
		super();
		this.type = EPackageType.UNKNOWN;
		this.url = "";

		this.version = -1;

		this.md5 = "";
		this.size = 0;

		this.fileName = null;
	}

	public Package(String aType, String aUrl, int aVersion, String aMD5, long aSize)
	{
		this(EPackageType.getFromValue(aType), aUrl, aVersion, aMD5, aSize);
	}

	public Package(EPackageType aType, String aUrl, int aVersion, String aMD5, long aSize)
	{
		super();
		this.type = aType;
		this.url = aUrl;

		this.version = aVersion;

		this.md5 = aMD5;
		this.size = aSize;

		int lastSlash = url == null ? -1 : url.lastIndexOf("/");
		if (lastSlash != -1 && lastSlash < (url.length() - 1))
		{
			fileName = url.substring(lastSlash + 1);
		}
		else
		{
			fileName = url;
		}
	}

	public EPackageType getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public int getVersion()
	{
		return version;
	}

	public String getMD5()
	{
		return md5;
	}

	public long getSize()
	{
		return size;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Reads the text of <data dir>/<type dir>/version and returns true only if it parses as an int
	 * equal to aVersion. Null text or text that does not parse gives false.
	 */
	public static boolean isDeployed(String aDataDirPath, EPackageType aType, int aVersion)
	{
		boolean result = false;
		String versionPath = aDataDirPath + "/" + aType.getDirName() + "/" + "version";
		String versionString = FileUtils.readFileToString(new File(versionPath));
		try
		{
			if (versionString != null && Integer.parseInt(versionString) == aVersion)
			{
				result = true;
			}
		}
		catch (NumberFormatException e)
		{
		}
		return result;
	}
}
