/*
 * Keeps a tree of devices (DevIpc) and groups keyed by ID, where the root map and each group's own
 * map can hold both kinds of node. AddGroup and AddDev put a node under the root when the parent
 * ID is "" or "0", and otherwise under the group found by a depth-first search. UpdateDevInfo
 * pushes a status and URL to a device wherever it sits in the tree, and GetDeviceList copies one
 * level of the tree into a DeviceList. A group must be added before the devices and subgroups that
 * name it as their parent.
 */
package com.sellara.see51.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DeviceTree implements Serializable {

	private List<DevGroup>m_UnParentGroup = new ArrayList<DevGroup>();
	/**
	 * Top-level nodes; each DevGroup holds its own map of the same shape, so lookups recurse
	 * through them.
	 */
	private Map<String,IDevice>m_DeviceMaps = Collections.synchronizedMap(new HashMap<String,IDevice>());
	
	enum EDeviceType {
		EDT_IPC,
		EDT_Group
	}
	
	interface IDevice extends Serializable {
		public EDeviceType GetDevType();
		public void UpdateDevInfo(String Id,String Status,String Url);
	}

	
	class DevIpc implements IDevice
	{
		private Device m_dev;

		public EDeviceType GetDevType()
		{
			return EDeviceType.EDT_IPC;
		}
		public DevIpc(Device dev)
		{
			m_dev = dev;
		}
		public void UpdateDevInfo(String Id,String Status,String Url)
		{
			// Status must be a decimal integer string, otherwise Integer.parseInt throws
			// NumberFormatException.
			m_dev.setDevStatus(Integer.parseInt(Status),Url);
		}
	}
	
	class DevGroup implements IDevice
	{
		private Group m_Group;
		/**
		 * Children of this group, keyed by device ID or group ID.
		 */
		private Map<String,IDevice>m_DeviceMaps = Collections.synchronizedMap(new HashMap<String,IDevice>());

		public EDeviceType GetDevType()
		{
			return EDeviceType.EDT_Group;
		}
		public DevGroup(Group group)
		{
			m_Group = group;
		}
		/**
		 * AddDev and AddGroup call this for each add placed in this group, even when the ID is
		 * already present and nothing new is stored.
		 */
		public void addDevCount()
		{
			int cc = m_Group.getDevCount();
			m_Group.setDevCount(cc+1);
		}
		public void UpdateDevInfo(String Id,String Status,String Url)
		{
			// When the ID is not a direct child, every subgroup is searched, and the loop does not
			// stop once a match has been updated.
			IDevice ipc = m_DeviceMaps.get(Id);
			if(ipc == null)
			{
				// not a direct child: search the sub-groups
				for(Entry<String,IDevice> entry : m_DeviceMaps.entrySet())
				{
					IDevice dev = entry.getValue();
					if(dev.GetDevType()==EDeviceType.EDT_Group)
					{
						DevGroup devgr = (DevGroup)dev;
						devgr.UpdateDevInfo(Id,Status,Url);
					}
				}
			}
			else
			{
				ipc.UpdateDevInfo(Id,Status,Url);
			}
		}
		public String GetId()
		{
			return m_Group.getGroupID();
		}
	}
	
	public void ClearData()
	{
		m_DeviceMaps.clear();
	}
	
	public void CopyData(DeviceTree DevTree)
	{
		// Only the top-level map is refilled, and the entries put here are the same node objects
		// as in DevTree, so both trees share their groups and devices.
		ClearData();
		for(Entry<String,IDevice> entry : DevTree.m_DeviceMaps.entrySet())
		{
			m_DeviceMaps.put(entry.getKey(),entry.getValue());
		}
	}
	
	public int AddDev(String grouId,Device dev)
	{
		Map<String,IDevice>DeviceMaps = null;
		// grouId must not be null here, and "" and "0" both mean the root; for example,
		// AddDev("7", d) with no group 7 returns 0 and stores nothing.
		if(grouId.equals("")||grouId.equals("0"))
		{
			DeviceMaps = m_DeviceMaps;
		}
		else
		{
			DevGroup gr = GetDevGroup(grouId);
			if(gr != null)
			{
				DeviceMaps = gr.m_DeviceMaps;
				gr.addDevCount();
			}
		}
		if(DeviceMaps == null)
			return 0;
		IDevice ipc = DeviceMaps.get(dev.getID());
		// An existing entry with the same ID is kept, and the call still returns 1.
		if(ipc == null)
		{
			DevIpc dipc = new DevIpc(dev);
			DeviceMaps.put(dev.getID(),dipc);
		}
		return 1;
	}
	public void UpdateDevInfo(String Id,String Status,String Url)
	{
		IDevice ipc = m_DeviceMaps.get(Id);
		if(ipc == null)
		{
			for(Entry<String,IDevice> entry : m_DeviceMaps.entrySet())
			{
				IDevice dev = entry.getValue();
				if(dev.GetDevType()==EDeviceType.EDT_Group)
				{
					DevGroup devgr = (DevGroup)dev;
					devgr.UpdateDevInfo(Id,Status,Url);
				}
			}
		}
		else
		{
			ipc.UpdateDevInfo(Id,Status,Url);
		}
	}
	
	public int AddGroup(String grouId,Group group)
	{
		Map<String,IDevice>DeviceMaps;
		if(grouId.equals("")||grouId.equals("0"))
		{
			DeviceMaps = m_DeviceMaps;
		}
		else
		{
			DevGroup gr = GetDevGroup(grouId);
			if(gr != null)
			{
				DeviceMaps = gr.m_DeviceMaps;
				gr.addDevCount();
			}
			else
			{
				// unknown parent: place the group at the top level
				DeviceMaps = m_DeviceMaps;
			}
		}
		// DeviceMaps is always set above, so this check never returns 0.
		if(DeviceMaps == null)
			return 0;
		IDevice ipc = DeviceMaps.get(group.getGroupID());
		if(ipc == null)
		{
			
			DevGroup dipc = new DevGroup(group);
			DeviceMaps.put(group.getGroupID(),dipc);
		}
		return 1;
	}
	
	/**
	 * Depth-first: each group's ID is checked before its subtree, and the first match in map
	 * iteration order is returned; null when there is none.
	 */
	public DevGroup GetDevGroup(String grouId)
	{
		for(Entry<String,IDevice> entry : m_DeviceMaps.entrySet())
		{
			IDevice dev = entry.getValue();
			if(dev.GetDevType()==EDeviceType.EDT_Group)
			{
				DevGroup devgr = (DevGroup)dev;
				String id = devgr.GetId();
				if(id.equals(grouId))
					return devgr;
				DevGroup group = GetDevGroup(grouId,devgr);
				if(group!=null)
					return group;
			}
		}
		return null;
	}
	
	private DevGroup GetDevGroup(String grouId,DevGroup CurGroup)
	{
		for(Entry<String,IDevice> entry : CurGroup.m_DeviceMaps.entrySet())
		{
			IDevice dev = entry.getValue();
			if(dev.GetDevType()==EDeviceType.EDT_Group)
			{
				DevGroup devgr = (DevGroup)dev;
				String id = devgr.GetId();
				if(id.equals(grouId))
					return devgr;
				DevGroup group = GetDevGroup(grouId,devgr);
				if(group!=null)
					return group;
			}
		}
		return null;
	}
	
	public String GetParentId(String grouId)
	{
		 DevGroup gr = GetDevGroup(grouId);
		 if(gr != null)
		 {
			 return gr.m_Group.GetParentId();
		 }
		 // Returns an empty string when the group is unknown, while a found group whose parent was
		 // never set yields null.
		 return "";
	}
	
	public void	GetDeviceList(String grouId, DeviceList list)
	{
		Map<String,IDevice> DeviceMaps = null;
		// Unlike AddDev, null here also means the root.
		if(grouId == null || grouId.equals("") || grouId.equals("0"))
		{
			DeviceMaps = m_DeviceMaps;
		}
		else
		{
			DevGroup gr = GetDevGroup(grouId);
			
			if(gr != null)
			{
				DeviceMaps = gr.m_DeviceMaps;
			}
		}
		// An unknown group leaves the list untouched, because Cleardata is only reached after this
		// check.
		if(DeviceMaps == null)
			return ;
		
		list.Cleardata();
		// Only direct children are listed; subgroups appear as Group entries and are not expanded.
		for(Entry<String,IDevice> entry : DeviceMaps.entrySet())
		{
			IDevice dev = entry.getValue();
			if(dev.GetDevType()==EDeviceType.EDT_Group)
			{
				DevGroup group = (DevGroup)dev;
				list.addGroup(group.m_Group);
			}
			else
			{
				DevIpc dipc = (DevIpc)dev;
				list.add(dipc.m_dev.getID(),dipc.m_dev);
			}
		}
	}

}
