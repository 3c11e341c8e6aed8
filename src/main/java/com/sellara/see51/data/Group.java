/*
 * Holds one group's data: an ID fixed at construction, plus a name, user name, version, parent ID
 * and device count that callers set later.
 */
package com.sellara.see51.data;

import java.io.Serializable;

public class Group implements Serializable
{
	private String parentId;
	private String groupName;
	private String userName;
	private String version;
	private String groupID;
	/**
	 * Starts at 0, and DeviceTree raises it by one each time a device or subgroup is added under
	 * this group.
	 */
	private int devCount;
	public Group(String groupID)
	{
		this.groupID = groupID;
		this.groupName = null;
		this.userName = null;
		this.version = null;
	}
	/**
	 * Stores the parent group's ID; the parameter name reuses groupID but leaves this group's own
	 * ID unchanged.
	 */
	public void SetParentId(String groupID)
	{
		this.parentId = groupID;
	}
	public String GetParentId()
	{
		return this.parentId;
	}
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public String getUsername()
	{
		return userName;
	}
	
	public void setUsername(String userName)
	{
		this.userName = userName;
	}
	
	public String getGroupID()
	{
		return groupID;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public int getDevCount()
	{
		return this.devCount;
	}
	
	public void setDevCount(int devCount)
	{
		this.devCount = devCount;
	}

}
