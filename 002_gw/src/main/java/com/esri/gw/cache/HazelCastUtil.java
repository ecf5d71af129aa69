/*
 * Holds one lazily created Hazelcast node for the process, built from the first Config passed in.
 * Later calls return that node and ignore their argument until shutdownHazelcastInstance clears
 * it.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HazelCastUtil {

	private HazelcastInstance instance = null;

	/**
	 * Initialized the first time getInstance touches it, and the JVM's class-initialization rules
	 * run that once.
	 */
	private static class Holder {
		private static final HazelCastUtil INSTANCE = new HazelCastUtil();
	}

	private HazelCastUtil() {

	}

	public static HazelCastUtil getInstance() {
		return Holder.INSTANCE;
	}

	public synchronized HazelcastInstance getHazelcastInstance(Config configuration) {
		if (instance == null) {
			instance = Hazelcast.newHazelcastInstance(configuration);
		}
		return instance;
	}
	
	public synchronized void shutdownHazelcastInstance() {
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}
	public static boolean loopFlag = false;
}
