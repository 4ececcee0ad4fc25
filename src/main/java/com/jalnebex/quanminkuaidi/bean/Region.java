/*
 * Looks up regions in a bundled JSON resource by plain string search instead of parsing the whole
 * document. The text is read once through getRegionJson and kept in sRegionJson. Each lookup finds
 * one object between its opening brace and the next closing brace and parses only that slice. This
 * works only if each object starts with a quoted region_id, keeps parent_id as a quoted string and
 * has no nested braces.
 */
package com.jalnebex.quanminkuaidi.bean;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Region {
	public static final String REGION_ID_KEY = "region_id";
	public static final String PARENT_ID_KEY = "parent_id";
	public static final String REGION_NAME_KEY = "region_name";
	public static final String REGION_TYPE_KEY = "region_type";
	public static final String AGENCY_ID_KEY = "agency_id";
	
	public int mId;
	public int mParentId;
	public int mType;
	public int mAgencyId;
	public String mName;
	
	public Region(int id, int pid, int type, int aid, String name) {
		this.mId = id;
		this.mParentId = pid;
		this.mType = type;
		this.mAgencyId = aid;
		this.mName = name;
	}
	
	static String sRegionJson = null;
	
	public static Region getRegionById(int id) {
		String regionJson = getRegionJson();
		// Matches only an object whose first key is region_id with a quoted value, e.g. id 12
		// searches for {"region_id":"12". A miss yields a placeholder Region with all ids 0, while
		// a slice that fails to parse yields null.
		int index1 = regionJson.indexOf("{\"" + REGION_ID_KEY + "\":\"" + id + "\"");
		int index2 = regionJson.indexOf("}", index1);
		Region region = null;
		if (index1 >= 0 && index2 >= 0) {
			String regionStr = regionJson.substring(index1, index2 + 1);
			try {
				JSONObject regionObj = new JSONObject(regionStr);
				int regionId = regionObj.getInt(REGION_ID_KEY);
				int parentId = regionObj.getInt(PARENT_ID_KEY);
				String regionName = regionObj.getString(REGION_NAME_KEY);
				int regionType = regionObj.getInt(REGION_TYPE_KEY);
				int agencyId = regionObj.getInt(AGENCY_ID_KEY);
				region = new Region(regionId, parentId, regionType, agencyId, regionName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			region = new Region(0, 0, 0, 0, "未命中");
		}
		return region;
	}
	
	public static ArrayList<Region> getRegionByParentId(int id) {
		String regionJson = getRegionJson();
		ArrayList<Region> regionList = new ArrayList<Region>();
		int index1 = 0;
		int index2 = 0;
		index1 = regionJson.indexOf("\"parent_id\":\"" + id + "\"", index2);
		
		while (index1 > 0) {
			// step back to the opening brace of the object that holds the match
			String s = regionJson.substring(index2, index1);
			int index3 = s.lastIndexOf("{");
			// The slice runs from the end of the previous object up to the match. E.g. if index2
			// is 100 and the last brace in the slice is at offset 25, the object starts at 125.
			index1 = index2 + index3;
			index2 = regionJson.indexOf("}", index1);
			String regionStr = regionJson.substring(index1, index2 + 1);
			try {
				JSONObject regionObj = new JSONObject(regionStr);
				int regionId = regionObj.getInt(REGION_ID_KEY);
				int parentId = regionObj.getInt(PARENT_ID_KEY);
				String regionName = regionObj.getString(REGION_NAME_KEY);
				int regionType = regionObj.getInt(REGION_TYPE_KEY);
				int agencyId = regionObj.getInt(AGENCY_ID_KEY);
				Region region = new Region(regionId, parentId, regionType, agencyId, regionName);
				regionList.add(region);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			index1 = regionJson.indexOf("\"parent_id\":\"" + id + "\"", index2);
		}
		
		// With no children found, the list holds the region with this id itself, or the
		// placeholder for an unknown id.
		if (regionList.size() == 0) {
			Region region = getRegionById(id);
			if (region != null) {
				regionList.add(region);
			}
		}
		return regionList;
	}
	
	public static String getRegionJson() {
		if (sRegionJson == null) {
			sRegionJson = Utils.getRawString(KuaiDiApp.getInstance().getApplicationContext(), R.raw.hl_region);
		}
		
		return sRegionJson;
	}
}
