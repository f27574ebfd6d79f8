package com.obdavia;

import javax.microedition.rms.RecordFilter;

/**
 * Comparison function for getting favorite subset
 * 
 */
class FavoriteFilter implements RecordFilter {

    private String pattern = null;

    /**
     * Constructor
     * 
     * @param p
     *            Text to look for, compared case-insensitively
     */
    public FavoriteFilter(String p) {
	pattern = p.toLowerCase();
    }

    /**
     * Apply filter
     * 
     * @param candidate
     *            Element from database
     */
    public boolean matches(byte[] candidate) {
	boolean match = false;
	String s = new String(candidate).toLowerCase();
	if (pattern != null && s.indexOf(pattern) != -1) {
	    match = true;
	} else {
	    match = false;
	}
	return match;
    }

}
