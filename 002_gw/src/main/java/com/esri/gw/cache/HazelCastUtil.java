package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HazelCastUtil {

	private HazelcastInstance instance = null;

	private static class Holder {
		private static final HazelCastUtil INSTANCE = new HazelCastUtil();
	}

	private HazelCastUtil() {

	}

	public static HazelCastUtil getInstance() {
		return Holder.INSTANCE;
	}

	public HazelcastInstance getHazelcastInstance(Config configuration) {
		if (instance == null) {
			instance = Hazelcast.newHazelcastInstance(configuration);
		}
		return instance;
	}
	
	public void shutdownHazelcastInstance() {
		if (instance != null) {
			instance.shutdown();
		}
	}
	public static boolean loopFlag = false;
}
