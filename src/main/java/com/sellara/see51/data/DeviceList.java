/*
 * Holds one group's devices and sub-groups. add, getDevice, addGroup and Cleardata synchronize on
 * this object, but the two iterators do not. Callers that iterate need to hold this object's lock
 * so that writers don't change the collections underneath them.
 */
package com.sellara.see51.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices (keyed by id, in the order added) and sub-groups of one group; also used as a lock
 * by its readers.
 */
public class DeviceList implements Iterable<Device>, Serializable {

	/**
	 * A second add with the same id replaces the device but keeps its first position in the order.
	 */
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final List<Group> groups = new ArrayList<Group>();
	private Group parent_group;
	private String grandParent_group;

	public synchronized void add(String id, Device dev) {
		devices.put(id, dev);
	}

	public synchronized Device getDevice(String id) {
		return devices.get(id);
	}

	public synchronized void addGroup(Group group) {
		groups.add(group);
	}

	/**
	 * Empties devices and groups only; parent_group and grandParent_group keep their values.
	 */
	public synchronized void Cleardata() {
		devices.clear();
		groups.clear();
	}

	/**
	 * A live view over the map's values. An add or Cleardata during iteration makes it throw
	 * ConcurrentModificationException unless the caller holds this object's lock.
	 */
	@Override
	public Iterator<Device> iterator() {
		return devices.values().iterator();
	}

	public Iterator<Group> getIteratorGroup() {
		return groups.iterator();
	}

	public Group getParent_group() {
		return parent_group;
	}

	public void setParent_group(Group parent_group) {
		this.parent_group = parent_group;
	}

	public String getGrandParent_group() {
		return grandParent_group;
	}

	public void setGrandParent_group(String grandParent_group) {
		this.grandParent_group = grandParent_group;
	}
}
