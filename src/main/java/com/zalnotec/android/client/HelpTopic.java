/*
 * Turns an underscore-separated topic id into a title by trimming each part and capitalizing its
 * first letter, so "getting_started" becomes "Getting Started".
 */
package com.zalnotec.android.client;

public class HelpTopic {
	
	public String Id;
	public String Title;
	
	public HelpTopic(String id) {
		this.Id = id;
		
		String[] idSplit = id.split("_");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < idSplit.length; i++) {
			if (i > 0) { sb.append(" "); }
			
			char[] stringArray = idSplit[i].trim().toCharArray();
			stringArray[0] = Character.toUpperCase(stringArray[0]);
			String uppercasedString = new String(stringArray);
			sb.append(uppercasedString);
		}
		this.Title = sb.toString();
	}
}
