/*
 * Holds one user's account state: credentials, login and guest flags, the user's own device list,
 * a current list, per-group device lists keyed by group ID, two device trees and an alarm list.
 * Both constructors derive the guest flag from the username, start logged out, create an empty
 * own-device list and make it the current list. addList creates a group's list once, and
 * getDevList(String) later looks it up by the same group ID. Alarms are kept newest first.
 */
package com.sellara.see51.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AccountInfo implements Serializable {

	private String nickname;
	private String username; // user name
	private String password;
	private String email;
	private boolean logined;
	private boolean guest;
	private DeviceList currentList;
	private DeviceList myDevList;
    private Map<String, DeviceList> groMap;
	
	private DeviceTree m_DeviceTree;// device tree
	private DeviceTree m_DeviceTreeBackup;

    private ArrayList<AlarmInfo> alarmList;

	public DeviceTree GetDeviceTreeBackup() {
		return m_DeviceTreeBackup;
	}

	public DeviceTree GetDeviceTree() {
		return m_DeviceTree;
	}


	public AccountInfo(String username, String password, String email) {
		super();
		this.username = username;
		this.password = password;
		this.email = email;
		// equals is case-sensitive, so only the exact username "guest" marks a guest; a null
		// username throws NullPointerException here.
		if(username.equals("guest"))
			guest=true;
		else
			guest=false;
		logined = false;
		setDevList(new DeviceList());
		// The current list starts as the same object as the own-device list, so changes made
		// through either reference are seen by both until setCurrentList replaces it.
		setCurrentList(myDevList);
        // Wrapped so that single get and put calls from different threads do not corrupt the map.
        groMap = Collections.synchronizedMap(new HashMap<String, DeviceList>());
		m_DeviceTree = new DeviceTree();
		m_DeviceTreeBackup = new DeviceTree();

	}

	/**
	 * The email is left null by this constructor.
	 */
	public AccountInfo(String username, String password) {

		this.username = username;
		this.password = password;
		if(username.equals("guest"))
			guest=true;
		else
			guest=false;
		nickname = null;
		logined = false;
		setDevList(new DeviceList());
		setCurrentList(myDevList);
        groMap = Collections.synchronizedMap(new HashMap<String, DeviceList>());
        m_DeviceTree = new DeviceTree();
		m_DeviceTreeBackup = new DeviceTree();

	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isLogined() {
		return logined;
	}

	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	public boolean isGuest() {
		return guest;
	}

	public DeviceList getDevList() {
		return myDevList;
	}

	public void setDevList(DeviceList myDevList) {
		this.myDevList = myDevList;
	}

	public DeviceList getCurrentList() {
		return currentList;
	}

	public void setCurrentList(DeviceList currentList) {
		this.currentList = currentList;
	}

    /**
     * Does nothing if a list already exists for the group ID, so a later call with a different
     * grandparent keeps the first list. The method is synchronized on this, so the check and the
     * put happen as one step for callers of addList.
     */
    public synchronized void addList(Group parent_group, String grandParent_group) {

        if (!groMap.containsKey(parent_group.getGroupID())) {
            DeviceList devList = new DeviceList();
            devList.setParent_group(parent_group);
            String groupId = parent_group.getGroupID();
            if (grandParent_group != null) {
                devList.setGrandParent_group(grandParent_group);
            }
            synchronized (this) {
                groMap.put(groupId, devList);
            }
        }

    }

    public DeviceList getDevList(String parent_group) {

        // Returns null for any group ID that was never added through addList.
        return groMap.get(parent_group);
    }

    public void addAlarmInfo(AlarmInfo alarmInfo){
        // The list is created on first use, so getAlarmList returns null until an alarm has been
        // added.
        if(alarmList == null) {
            alarmList = new ArrayList<AlarmInfo>();
        }
        // Inserting at index 0 keeps the newest alarm first: adding A then B gives [B, A].
        alarmList.add(0,alarmInfo);
    }

    public ArrayList<AlarmInfo> getAlarmList(){
        return alarmList;
    }


}
