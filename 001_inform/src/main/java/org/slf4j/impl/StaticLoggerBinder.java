package org.slf4j.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The slf4j 1.7 binding: LoggerFactory finds this class and takes its factory, so every
 * LoggerFactory.getLogger returns an AsmoLogger (one instance per name).
 */
public class StaticLoggerBinder implements LoggerFactoryBinder
{
	/**
	 * The slf4j API version this binding is written for; LoggerFactory compares it with its own.
	 * Not final, so the compiler does not fold it into callers.
	 */
	public static String REQUESTED_API_VERSION = "1.6.99";

	/**
	 * Built when the class loads; getSingleton always returns this one instance.
	 */
	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	private static class Factory implements ILoggerFactory
	{
		private final ConcurrentMap<String, AsmoLogger> loggers = new ConcurrentHashMap<String, AsmoLogger>();

		public Logger getLogger(String name)
		{
			// Looking up first avoids building a logger on every call.
			AsmoLogger logger = loggers.get(name);
			if(logger == null)
			{
				AsmoLogger created = new AsmoLogger(name);
				// Two threads may create a logger for the same name at once; putIfAbsent keeps the
				// first, and both return that one.
				logger = loggers.putIfAbsent(name, created);
				if(logger == null)
					logger = created;
			}
			return logger;
		}
	}

	private final ILoggerFactory loggerFactory = new Factory();

	public static final StaticLoggerBinder getSingleton()
	{
		return SINGLETON;
	}

	private StaticLoggerBinder()
	{}

	public ILoggerFactory getLoggerFactory()
	{
		return loggerFactory;
	}

	public String getLoggerFactoryClassStr()
	{
		return Factory.class.getName();
	}
}
