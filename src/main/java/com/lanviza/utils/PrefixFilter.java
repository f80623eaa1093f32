/*
 * Accepts directory entries whose names start with a fixed prefix, for use with File.listFiles; an
 * empty prefix accepts every name.
 */
package com.lanviza.utils;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilter implements FilenameFilter {

	private String prefix;

	public PrefixFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith(prefix);
	}
}
