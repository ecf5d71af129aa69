/*
 * Wraps a Hazelcast map behind the Map interface. The Hazelcast config is built from a map name, a
 * list of TCP member hosts and properties that carry the group credentials. The constructor runs
 * init, which asks the shared HazelCastUtil singleton for the node and then fetches the named map
 * from it. If any input is missing, no map is obtained, and every method then answers with null,
 * false, zero, true for isEmpty, or an empty collection.
 */
package com.esri.gw.cache;

import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DistributedMap <K,V> implements Map<K,V> {

	/**
	 * Stays null when init rejects its input, and each Map method checks it before delegating.
	 */
	private Map<K, V> map = null;
	private HazelcastInstance hazelcastInstance = null;
	
	// Property names for the group name and group password
	private final static String[] keys = { decode("p4F\026]Y'D\006"), decode("p4F\026]G'Z\020Zx4M") };

	public DistributedMap(String mapName, ArrayList<String> tcpMembers, Properties hazelcastProp) {
		boolean loopFlag = HazelCastUtil.loopFlag;
		init(mapName,tcpMembers,hazelcastProp);
		if (loopFlag) {
			GWIdentityStoreProviderImpl.E = !GWIdentityStoreProviderImpl.E;
		}
	}
	
	/**
	 * Returns early, leaving map null, if the name is empty or if either the properties or the
	 * member list is null or empty.
	 */
	private void init(String mapName, ArrayList<String> tcpMembers, Properties hazelcastProp) {
		boolean loopFlag = HazelCastUtil.loopFlag;
		
		// Validate input params
		if ( mapName == null || mapName.isEmpty() ||
				hazelcastProp == null || hazelcastProp.isEmpty() || 
				tcpMembers == null || tcpMembers.size() == 0) {
			return;
		}
		
		final String groupName = hazelcastProp.getProperty(keys[0]);
		final String groupPassword = hazelcastProp.getProperty(keys[1]);
		
		Config config = new Config();
		config.getGroupConfig().setName(groupName);
		config.getGroupConfig().setPassword(groupPassword);
		JoinConfig join = config.getNetworkConfig().getJoin();
		// Multicast discovery is turned off, so cluster members are found only through the TCP
		// list below.
		join.getMulticastConfig().setEnabled(false);
		TcpIpConfig tcpIpConfig = join.getTcpIpConfig();
		for(String machine:tcpMembers) {
			tcpIpConfig.addMember(machine);
			if (loopFlag) {
				break;
			}
			}
		tcpIpConfig.setEnabled(true);
		// 30*60 gives an 1800-second, or 30-minute, connection timeout.
		tcpIpConfig.setConnectionTimeoutSeconds(30*60);
		
		Map<String, MapConfig> mapConfigurations = config.getMapConfigs();
		MapConfig mapConfig = new MapConfig();
		mapConfig.setName(mapName);
		// Entries in this named map expire 600 seconds, or 10 minutes, after they are written.
		mapConfig.setTimeToLiveSeconds(600); //Expiry in seconds! 
		mapConfigurations.put(mapName, mapConfig);
		
		// The singleton builds a node only on its first call. A later DistributedMap therefore
		// gets the running node, and its own config, with its members, credentials and TTL, is not
		// applied.
		hazelcastInstance = HazelCastUtil.getInstance().getHazelcastInstance(config);
		map = hazelcastInstance.getMap(mapName);
	}
		
	public void clear() {
		if ( map == null ) {
			return;
		}
		map.clear();
	}

	public boolean containsKey(Object key) {
		// An empty map returns false without calling containsKey on the Hazelcast map.
		if ( key == null || map == null || map.isEmpty()) {
			return false;
		}
		return (map.containsKey(key));
	}

	public boolean containsValue(Object value) {
		if ( value == null || map == null || map.isEmpty()) {
			return false;
		}
		return (map.containsValue(value));
	}

	public Set<java.util.Map.Entry<K, V>> entrySet() {
		if ( map == null) {
			return Collections.emptySet();
		}
		return map.entrySet();
	}

	public V get(Object key) {
		if ( key == null || map == null ) {
			return null;
		}
		return map.get(key);
	}

	public boolean isEmpty() {
		if ( map == null) {
			return true;
		}
		return map.isEmpty();
	}

	public Set<K> keySet() {
		if ( map == null) {
			return Collections.emptySet();
		}
		return map.keySet();
	}

	public V put(K key, V value) {
		// Null keys or values are dropped and null is returned. A null result can mean either that
		// there was no earlier value or that the put was skipped.
		if ( key == null || value == null || map == null) {
			return null;
		}
		return map.put(key,value);
	}

	public void putAll(Map<? extends K, ? extends V> entries) {
		if ( map == null) {
			return;
		}
		map.putAll(entries);
		
	}

	public V remove(Object key) {
		if ( map == null) {
			return null;
		}
		return map.remove(key);
	}

	public int size() {
		if ( map == null) {
			return 0;
		}
		return map.size();
	}

	public Collection<V> values() {
		if ( map == null) {
			return Collections.emptyList();
		}
		return map.values();
	}
	
	// Decodes a stored string by XOR-ing each char with a rotating key
	private static String decode(String encoded) {
		// Each char is XOR-ed with the mask chosen by its index mod 5; for example, index 7 gives
		// 7 % 5 = 2 and so mask 41. Running the same pass again restores the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 23;
				break;
			case 1:
				mask = 70;
				break;
			case 2:
				mask = 41;
				break;
			case 3:
				mask = 99;
				break;
			default:
				mask = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal results share one String object.
		return new String(chars).intern();
	}

}
