/*
 * Decodes a protobuf InitResponse and keeps the site description it carries, along with its
 * downloadable packages. Until parse returns true, the string getters and getPackages return null.
 * Each package entry whose type string maps to a known EPackageType becomes a Package pushed onto
 * a stack.
 */
package com.ralnono.lbs.common.loader;

import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.Package;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.proto.dispatch.msg.init.InitProtos.InitResponse;
import com.ralnono.lbs.proto.dispatch.msg.init.PackageProtos.PackageInfo;
import com.ralnono.lbs.proto.dispatch.msg.init.SiteProtos.SiteInfo;

import java.io.InputStream;
import java.util.Stack;

/**
 * Parses the protobuf description of the available packages.
 */
public class PackageInfoParser implements StreamParser {
	private String code;
	private String name;
	private String title;
	private String url;
	private String checksum;
	private String description;
	private String directory;
	private String region;
	private String extension;
	private float scale;
	private Stack<Package> packages;
	
	public PackageInfoParser() {}
	
	@Override
	public boolean parse(InputStream is) {
		// Any decoding exception is logged and gives false, and the fields from an earlier parse
		// are left untouched.
		boolean result = false;
		try {
			InitResponse input = InitResponse.parseFrom(is);
			SiteInfo siteInfo = input.getSiteInfo();
			readProto(siteInfo);
			result = true;
		} catch (Exception e) {
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", e);
		}
		return result;
	}
	
	private void readProto(SiteInfo proto) {
		// A new stack is created on each call, so packages never carry over between parses.
		this.packages = new Stack<Package>();
		
		// code is read unconditionally, but the optional fields below are only overwritten when
		// present, so a reused parser can mix values from two responses.
		this.code = proto.getCode();
		if (proto.hasName()) {
			this.name = proto.getName();
		}
		if (proto.hasTitle()) {
			this.title = proto.getTitle();
		}		
		if (proto.hasDescription()) {
			this.description = proto.getDescription();
		}
		
		if (proto.hasUrl()) {
			this.url = proto.getUrl();
		}
		if (proto.hasChecksum()) {
			this.checksum = proto.getChecksum();
		}
		if (proto.hasDirectory()) {
			this.directory = proto.getDirectory();
		}
		if (proto.hasRegion()) {
			this.region = proto.getRegion();
		}
		if (proto.hasExtension()) {
			this.extension = proto.getExtension();
		}
		if(proto.hasScale()) {
			this.scale = proto.getScale();
		}
		
		// only packages of a known type are kept
		for (PackageInfo pkgInfo : proto.getPackagesList()) {
			// Matching is case-insensitive. A type of "loc" keeps the entry as LOCATION, while
			// "Foo" maps to UNKNOWN and is dropped.
			EPackageType type = EPackageType.getFromValue(pkgInfo.getType());
			if (EPackageType.UNKNOWN != type) {
				// The Package gets the raw type string, not the enum. Push order leaves the last
				// listed package on top of the stack.
				Package pkg = new Package(pkgInfo.getType(), pkgInfo.getUrl(), pkgInfo.getVersion(), pkgInfo.getChecksum(), pkgInfo.getCompressedSize());
				this.packages.push(pkg);
			}
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public Stack<Package> getPackages() {
		return this.packages;
	}
}
