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
     *            Whole record text to match, case and all
     */
    public FavoriteFilter(String p) {
	pattern = p;
    }

    /**
     * Apply filter
     * 
     * @param candidate
     *            Element from database
     */
    public boolean matches(byte[] candidate) {
	// True only when the record text equals the pattern exactly; a null pattern matches no record.
	boolean match = false;
	String s = new String(candidate);
	if (pattern != null && s.equals(pattern)) {
	    match = true;
	} else {
	    match = false;
	}
	return match;
    }

}
