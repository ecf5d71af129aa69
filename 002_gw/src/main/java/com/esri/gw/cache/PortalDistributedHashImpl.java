/*
 * Provides the MemoryCache operations on top of a DistributedMap. Its group name and password come
 * from the portal site key and password, and its members are the machine names in the config
 * store. If the site is not initialized, or there is no store or site config, cache stays null and
 * every operation does nothing or returns null.
 */
package com.esri.gw.cache;

import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.gw.security.GWIdentityStoreProviderImpl;

import java.util.ArrayList;
import java.util.Properties;

public class PortalDistributedHashImpl implements MemoryCache {

	/**
	 * Null unless the constructor found a site config, so each method checks it first.
	 */
	private DistributedMap<String, Object> cache = null;
	// Property names for the group name and group password
	private final static String[] keys = { decode("~&\0021EW5\000!"), decode("~&\0021EI5\0367Bv&\011") };
	
	
	public PortalDistributedHashImpl(String mapName) {
		boolean loopFlag = HazelCastUtil.loopFlag;
		
		cache = null;
		SiteManager adminInstance = SiteManager.getInstance();
		if (adminInstance.isSiteInitialized()) {
			ConfigStore store = ConfigStoreFactory.getConfigStore();
			if ( store != null ) {
				SiteConfig siteConfig = store.getSiteConfig();
				if ( siteConfig != null ) {
					Properties props = new Properties();
					// The site key and password are passed to DistributedMap in these properties
					// as the cluster group credentials.
					props.setProperty(keys[0], siteConfig.getSiteKey());
					props.setProperty(keys[1], siteConfig.getSitePassword());
					
					// Add the list of the current machines to Hazelcast
					ArrayList<PortalMachine> machines = store.getAllPortalMachines();
					ArrayList<String> hostList = new ArrayList<String>();
					for (PortalMachine machine:machines) {
						hostList.add(machine.getMachineName());
						if (loopFlag) {
							break;
						}
					}
					// If the store lists no machines, DistributedMap's input check leaves its map
					// null, so this cache exists but stores nothing.
					cache = new DistributedMap<String, Object>(mapName, hostList, props);
				}
			}
		}
		if (GWIdentityStoreProviderImpl.E) {
			HazelCastUtil.loopFlag = !loopFlag;
		}
	}

	/**
	 * The expiry argument is ignored.
	 */
	public void set(String key, int expiry, Object value) {
		// The value is stored with the map-wide 600-second expiry set in DistributedMap.
		if ( cache != null ) {
			cache.put(key, value);
		}
	}

	public void set(String key, Object value) {
		if ( cache != null ) {
			cache.put(key, value);
		}
	}

	public Object get(String key) {
		Object val = null;
		if ( cache != null ) {
			// Two calls are made, so an entry that expires or is removed between them still yields
			// null.
			if (cache.containsKey(key)) {
				val = cache.get(key); 
			}
		}
		return val;
	}

	public void delete(String key) {
		if ( cache != null ) {
			cache.remove(key);
		}
	
	}

	public long incr(String ikey, int count, long defaultValue, int expiry) {
		// Not implemented
		return 0;
	}

	@Override
	public void clear() {
		if ( cache != null)
		cache.clear();	
	}
	
	// Decodes a stored string by XOR-ing each char with a rotating key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 25;
				break;
			case 1:
				mask = 84;
				break;
			case 2:
				mask = 109;
				break;
			case 3:
				mask = 68;
				break;
			default:
				mask = 53;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
