/*
 * Reads the system partition's build.prop into a Properties table once, when an instance is built,
 * and answers lookups from that table. Only findProperty is public; instances come from the
 * package-private constructor or the private load factory, and both throw IOException if the file
 * cannot be opened or parsed.
 */
package com.beltatra.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class BuildProp
{
	private final Properties mProperties
		= new Properties();
	
	BuildProp()
		throws IOException
	{
		// Environment.getRootDirectory is the system root, so this opens the device's build.prop;
		// the stream is closed in finally even when load throws.
		final FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
		try
		{
			mProperties.load(in);
		}
		finally
		{
			in.close();
		}
	}
	
	private boolean hasKey(final Object o)
	{
		return mProperties.containsKey(o);
	}
	
	private boolean hasValue(final Object o)
	{
		return mProperties.containsValue(o);
	}
	
	private Set<Map.Entry<Object,Object>> getEntries()
	{
		return mProperties.entrySet();
	}
	
	private String getProperty(final String s)
	{
		return mProperties.getProperty(s);
	}
	
	public final String findProperty(final String s)
	{
		// Returns null when the key is absent, the same as the one-argument getProperty.
		return mProperties.getProperty(s, null);
	}
	
	private boolean isEmpty()
	{
		return mProperties.isEmpty();
	}
	
	private Enumeration<Object> getKeys()
	{
		return mProperties.keys();
	}
	
	private Set<Object> getKeySet()
	{
		return mProperties.keySet();
	}
	
	private int getSize()
	{
		return mProperties.size();
	}
	
	private Collection<Object> getValues()
	{
		return mProperties.values();
	}
	
	private static BuildProp load()
		throws IOException
	{
		return new BuildProp();
	}
}
