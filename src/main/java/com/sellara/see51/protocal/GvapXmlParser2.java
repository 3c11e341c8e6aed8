/*
 * Parses device and group listings, given as XML or as JSON, into a DeviceTree, and parses XML
 * status updates for devices already in it. parseDevInfo clears the tree and collects all groups
 * and devices into local lists first. Only then does it add them: root groups, then the other
 * groups, then devices under their group ids. parseDevUpdateInfo instead updates the tree entry by
 * entry and records each updated id. Every method catches all exceptions itself, so bad input ends
 * the parse quietly and keeps whatever was already written.
 */
package com.sellara.see51.protocal;

import android.util.Log;
import android.util.Xml;

import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceSee51Info;
import com.sellara.see51.data.DeviceTree;
import com.sellara.see51.data.Group;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GvapXmlParser2 {
	public static String TAG = "GvapXmlParser2";
	public static boolean gpsSucc = false;

	/**
	 * Each dev start tag, wherever it sits, makes one UpdateDevInfo call with its id, status and
	 * url attributes, which are null when absent. It also appends the id to devlist, so devlist
	 * holds the updated ids in document order, duplicates included.
	 */
	public static void parseDevUpdateInfo(String xmlString, DeviceTree devTree, ArrayList<String> devlist) {
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			InputStream source = new ByteArrayInputStream(xmlString.getBytes());
			xmlPullParser.setInput(source, "utf-8");
			int eventType = xmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_DOCUMENT: {

					break;
				}

				case XmlPullParser.START_TAG: {
					if (xmlPullParser.getName().equals("dev-status")) {

					} else if (xmlPullParser.getName().equals("dev")) {
						String devId = xmlPullParser.getAttributeValue(null, "id");
						String devStatus = xmlPullParser.getAttributeValue(null, "status");
						String devUrl = xmlPullParser.getAttributeValue(null, "url");
						devTree.UpdateDevInfo(devId, devStatus, devUrl);
						devlist.add(devId);
						Log.e("XmlPullParser", "status:" + devStatus);
					}
					break;
				}

				case XmlPullParser.END_TAG: {
					if (xmlPullParser.getName().equals("dev-info")) {

					} else if (xmlPullParser.getName().equals("dev")) {

					}
					break;
				}
				}

				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			// Entries handled before the failure stay applied to devTree and devlist.
			e.printStackTrace();
		}
	}

	/**
	 * devTree is cleared first and filled only after the whole document has been read. So a
	 * failure while reading leaves the tree empty, while one during the adding loops leaves it
	 * partly filled.
	 */
	public static void parseDevInfo(String xmlString, DeviceTree devTree) {
		try {
			devTree.ClearData();
			XmlPullParser xmlPullParser = Xml.newPullParser();
			InputStream source = new ByteArrayInputStream(xmlString.getBytes());
			xmlPullParser.setInput(source, "utf-8");
			int eventType = xmlPullParser.getEventType();

			List<Group> m_AllGroups = new ArrayList<Group>();
			List<Device> m_AllDevs = new ArrayList<Device>();
			Group devGroup = null;
			DeviceSee51Info devInfo = null;
			String devId;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.START_TAG: {
					if (xmlPullParser.getName().equals("dev-info")) {

					} else if (xmlPullParser.getName().equals("group")) {
						String grouId = xmlPullParser.getAttributeValue(null, "id");
						String devGroupName = xmlPullParser.getAttributeValue(null, "name");
						String devGroupUserName = xmlPullParser.getAttributeValue(null, "username");
						String parId = xmlPullParser.getAttributeValue(null, "parent");
						Log.d("group", grouId + ";" + devGroupName + ";" + parId);
						// The group is only built here and enters m_AllGroups at its end tag, so a
						// group element that never closes is not kept.
						devGroup = new Group(grouId);
						devGroup.setGroupName(devGroupName);
						devGroup.setUsername(devGroupUserName);
						devGroup.SetParentId(parId);

					} else if (xmlPullParser.getName().equals("dev")) {
						// The inner loop reads the device's child elements one event at a time
						// until the current name is dev again, normally its end tag.
						devId = xmlPullParser.getAttributeValue(null, "id");
						devInfo = new DeviceSee51Info(devId);
						eventType = xmlPullParser.next();
						String devName;
						while (true) {
							if ("dev".equals(xmlPullParser.getName()))
								break;
							switch (eventType) {
							case XmlPullParser.START_TAG: {
								if (xmlPullParser.getName().equals("name")) {
									devName = xmlPullParser.nextText();
									devInfo.setDeviceName(devName);
								} else if (xmlPullParser.getName().equals(
										"hversion")) {
									String devHversion = xmlPullParser
											.nextText();
									devInfo.setHwVersion(devHversion);
								} else if (xmlPullParser.getName().equals(
										"sversion")) {
									String devSversion = xmlPullParser
											.nextText();
									devInfo.setSwVersion(devSversion);
								} else if (xmlPullParser.getName()
										.equals("type")) {
									String devType = xmlPullParser.nextText();
									// A non-numeric type throws NumberFormatException, which ends
									// the whole parse.
									devInfo.setType(Integer.parseInt(devType));
								} else if (xmlPullParser.getName().equals(
										"tips")) {
									// tips, gps, remark and ver are read with nextText so their
									// text is consumed, but nothing is stored.
									xmlPullParser.nextText();
								} else if (xmlPullParser.getName().equals(
										"group")) {
									String devGroupid = xmlPullParser
											.nextText();
									devInfo.setGroupid(devGroupid);

								} else if (xmlPullParser.getName().equals("gps")) {
									xmlPullParser.nextText();
								} else if (xmlPullParser.getName().equals(
										"remark")) {
									xmlPullParser.nextText();

								} else if (xmlPullParser.getName().equals(
										"remark2")) {
									String remark2 = xmlPullParser.nextText();
									// remark2 is kept only when it is longer than five characters
									// and splitting on commas gives at least two parts. So
									// 12.3,45.6 is stored, but 1,2 and 123456 are not.
									if (remark2 != null && remark2.length() > 5) {
										String[] array = remark2.split(",");
										if (array != null && array.length > 1) {
											devInfo.setRemark2(remark2);
										}
									}
								} else if (xmlPullParser.getName()
										.equals("ver")) {
									xmlPullParser.nextText();

								} else if (xmlPullParser.getName()
										.equals("url")) {
									String devUrl = xmlPullParser.nextText();
									devInfo.setDataURL(devUrl);

								} else if (xmlPullParser.getName().equals(
										"simid")) {
									String Simid = xmlPullParser.nextText();
									devInfo.setSimid(Simid);
								}

							}
								// Unrecognised child tags reach here and are skipped.
								break;
							case XmlPullParser.END_TAG:
								break;
							}

							eventType = xmlPullParser.next();

						}
						// the closing dev tag is handled by the outer loop without advancing
						continue;
					}
					break;
				}

				case XmlPullParser.END_TAG: {
					if (xmlPullParser.getName().equals("dev-info")) {

					} else if (xmlPullParser.getName().equals("dev")) {
						// The device id needs at least two characters, otherwise substring throws
						// and the parse ends.
						String ty = devInfo.getDiviceID();
						String type = ty.substring(0, 2);
						if (type.equals("d8"))
							;
						// devInfo is the object built at the most recent dev start tag; this end
						// tag wraps it in a Device.
						Device dev = new Device();
						dev.setSee51Info(devInfo);
						Log.e("setSee51Info", "devInfo:" + devInfo);
						m_AllDevs.add(dev);
					} else if (xmlPullParser.getName().equals("group")) {
						m_AllGroups.add(devGroup);
					}
					break;
				}
				}

				eventType = xmlPullParser.next();
			}
			// Groups whose parent id is empty or 0 go to AddGroup before any group that names
			// another parent. Every group needs a parent attribute, because a null parent id
			// throws at equals.
			for (int i = 0; i < m_AllGroups.size(); i++) {
				Group group = m_AllGroups.get(i);
				String grouId = group.GetParentId();
				if (grouId.equals("") || grouId.equals("0")) {
					devTree.AddGroup(grouId, group);
				}
			}
			for (int i = 0; i < m_AllGroups.size(); i++) {
				Group group = m_AllGroups.get(i);
				String grouId = group.GetParentId();
				if (grouId.equals("") || grouId.equals("0"))
					continue;
				devTree.AddGroup(grouId, group);
			}

			// Devices are added last, each under the id read from its group child element.
			for (int i = 0; i < m_AllDevs.size(); i++) {
				Device dev = m_AllDevs.get(i);
				devTree.AddDev(dev.getSee51Info().getGroupid(), dev);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same result as the XML version from the groupinfo and device_info arrays. An
	 * absent key makes get throw, which the catch below handles; a key that is present but not an
	 * array is skipped.
	 */
	public static void parseDevInfo(JSONObject JsonData, DeviceTree devTree) {
		try {
			devTree.ClearData();

			JSONArray arrayInfo;
			List<Group> AllGroups = new ArrayList<>();
			Log.d("http", "groupinfo");
			if (JsonData.get("groupinfo") instanceof JSONArray) {
				arrayInfo = JsonData.getJSONArray("groupinfo");
				for (int i = 0; i < arrayInfo.length(); i++) {
					JSONObject jsonItem = arrayInfo.getJSONObject(i);
					// Every field read here must be present, because getString throws on a missing
					// key and ends the whole import.
					Group devGroup = new Group(jsonItem.getString("id"));
					devGroup.setGroupName(jsonItem.getString("name"));
					devGroup.setUsername(jsonItem.getString("username"));
					devGroup.SetParentId(jsonItem.getString("parent"));
					AllGroups.add(devGroup);
				}

			}
			// This pass adds the root groups and removes them from the list. The second pass then
			// adds everything left and leaves AllGroups empty.
			Iterator<Group> iter = AllGroups.iterator();
			while (iter.hasNext()) {
				Group group = iter.next();
				if (group != null) {
					String grouId = group.GetParentId();
					if (grouId.equals("") || grouId.equals("0")) {
						devTree.AddGroup(grouId, group);
						iter.remove();
					}
				}
			}
			iter = AllGroups.iterator();
			while (iter.hasNext()) {
				Group group = iter.next();
				if (group != null) {
					String grouId = group.GetParentId();
					devTree.AddGroup(grouId, group);
					iter.remove();
				}
			}
			List<Device> AllDevs = new ArrayList<>();
			// The groups are already in the tree at this point, so a failure in device_info leaves
			// groups with no devices.
			if (JsonData.get("device_info") instanceof JSONArray) {
				arrayInfo = JsonData.getJSONArray("device_info");
				for (int i = 0; i < arrayInfo.length(); i++) {
					JSONObject jsonItem = arrayInfo.getJSONObject(i);
					String devId = jsonItem.getString("id");
					DeviceSee51Info devInfo = new DeviceSee51Info(devId);
					devInfo.setDeviceName(jsonItem.getString("name"));
					devInfo.setHwVersion(jsonItem.getString("hversion"));
					devInfo.setSwVersion(jsonItem.getString("sversion"));
					// Unlike the XML form, status is also read here, and both type and status must
					// be numeric strings.
					devInfo.setType(Integer.parseInt(jsonItem.getString("type")));
					devInfo.setGroupid(jsonItem.getString("group"));
					devInfo.setStatus(Integer.parseInt(jsonItem.getString("status")));
					String remark2 = jsonItem.getString("remark2");
					if (remark2 != null && remark2.length() > 5) {
						String[] array = remark2.split(",");
						if (array != null && array.length > 1) {
							devInfo.setRemark2(remark2);
						}
					}
					devInfo.setDataURL(jsonItem.getString("url"));
					devInfo.setSimid(jsonItem.getString("simid"));
					Device dev = new Device();
					dev.setSee51Info(devInfo);
					AllDevs.add(dev);
				}
			}
			for (int i = 0; i < AllDevs.size(); i++) {
				Device dev = AllDevs.get(i);
				devTree.AddDev(dev.getSee51Info().getGroupid(), dev);
			}
			Log.d("http", "dev size:" + AllDevs.size());

		} catch (Exception e) {
			Log.d("http", "json " + e.toString());
		}
	}

}
