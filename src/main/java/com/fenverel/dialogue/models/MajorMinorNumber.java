package com.fenverel.dialogue.models;

public class MajorMinorNumber {
	
	/**
	 * -1 marks a missing part; Issue.getIssueNumberString relies on a minor number of -1.
	 */
	public int majorNumber = -1;
	public int minorNumber = -1;
	
	public MajorMinorNumber() {
		super();
	}
	
	public MajorMinorNumber(int newMajorNumber, int newMinorNumber) {
		majorNumber = newMajorNumber;
		minorNumber = newMinorNumber;
	}
	
	/**
	 * "3-2" gives 3 and 2, and "3" gives major 3 with minor -1. An Integer sets only the major
	 * number, and other types leave both at -1. A non-numeric part, or an empty string, throws
	 * NumberFormatException.
	 */
	public static MajorMinorNumber createFromObject(Object object) {
		MajorMinorNumber toret = new MajorMinorNumber();
		
		if (object instanceof String) {
			String[] numStrings = ((String)object).split("-");
			
			// more than 0 means that there is at least a major number
			if (numStrings.length > 0) {
				toret.majorNumber = Integer.parseInt(numStrings[0]);
			}
			
			// 2 means that there is both a major and a minor number
			if (numStrings.length >= 2) {
				toret.minorNumber = Integer.parseInt(numStrings[1]);
			}
		}
		else if (object instanceof Integer) {
			toret.majorNumber = (Integer) object;
		}
		
		return toret;
	}

}
