/*
 * Holds one admob table row as strings; the constructor takes clicks before impressions, matching
 * GetStats.
 */
package de.garnovio.tools.dmb;

public class AdmobStats {
	public String Id;
	public String Name;
	public String Revenue;
	public String Impressions;
	public String Clicks;
	
	public AdmobStats(String siteid, String name, String revenue, String clicks, String impressions) {
		Id = siteid;
		Name = name;
		Revenue = revenue;
		Impressions = impressions;
		Clicks = clicks;
	}
}
