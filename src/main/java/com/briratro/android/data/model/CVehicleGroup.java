package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class CVehicleGroup implements Serializable {
	/**
	 * Model for a vehicle group
	 */
	private static final long serialVersionUID = 8017007221778637288L;

	public int GroupID;
	public String GroupName;
	public String GroupColour;
	// Holds list of vehicle IDs belonging to this group
	public List<Integer> VehicleIDs;

	/**
	 * Static and shared by every group, filled once by the static block below. Keys are lower-case
	 * and case-sensitive, and "not chosen" maps to NOT_CHOSEN (-1).
	 */
	private static TreeMap<String, Integer> ColorMap = new TreeMap<String, Integer>();

	public static final int NOT_CHOSEN = -1;
	public static final int BLACK= 1;
	public static final int BLUE  = 2;
	public static final int BROWN  = 3;
	public static final int GREEN = 4;
	public static final int GREY  = 5;
	public static final int NAVY  = 6;
	public static final int ORANGE = 7;
	public static final int RED  = 8;
	public static final int WHITE  = 9;
	public static final int WINE  = 10;
	public static final int YELLOW  = 11;
	
	static {
		// TreeMap has to be initialized only once
		ColorMap.put("black", BLACK);
		ColorMap.put("blue", BLUE);
		ColorMap.put("brown", BROWN);
		ColorMap.put("green", GREEN);
		ColorMap.put("grey", GREY);
		ColorMap.put("navy", NAVY);
		ColorMap.put("orange", ORANGE);
		ColorMap.put("red", RED);
		ColorMap.put("white", WHITE);
		ColorMap.put("wine", WINE);
		ColorMap.put("yellow", YELLOW);
		ColorMap.put("not chosen", NOT_CHOSEN);
	}

	// This routine returns the color ID for the group's colour name
	public int GetColorID() {
		// GroupColour is matched against the map keys ignoring case. An unknown name such as
		// "purple", or a null GroupColour, gives NOT_CHOSEN.
		if (this.GroupColour == null) {
			return NOT_CHOSEN;
		}
		Integer id = ColorMap.get(this.GroupColour.toLowerCase(Locale.ROOT));
		return (id != null) ? id.intValue() : NOT_CHOSEN;
	}

}
