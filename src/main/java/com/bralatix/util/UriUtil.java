/*
 * Splits a URI query value into parts and copies all query parameters into a map, returning null
 * or an empty map when the URI cannot supply them.
 */
package com.bralatix.util;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UriUtil {
	
	/**
	 * URIのクエリパラメータをパースとして配列に詰め直す<br>
	 * http://google.com/index.php?params=a_b_c_d<br>
	 * という クエリ文字列 ["a_b_c_d"]で渡された場合、<br>
	 * getQueryParams(uri, "params", "_")とすると、配列 ["a", "b", "c", "d"]に格納される。<br>
	 * delimeterの指定に使う、区切り文字はUri.decodeされた状態で渡して欲しい。
	 * 
	 * @return 配列を返す。
	 */
    public static String[] getQueryParams(Uri uri, String key, String delimeter) {
    	String[] vals = null;
		try {
		    // split treats delimeter as a regular expression, so characters such as "." or "|"
		    // need escaping; a missing key makes getQueryParameter return null, the call throws,
		    // and the catch returns null.
		    String[] temp = uri.getQueryParameter(key).split(delimeter);
		    if (temp!=null) {
		        ArrayList<String> arrTemp = new ArrayList<String>();
		        // Empty or whitespace-only parts are dropped and the rest are kept untrimmed: "a__
		        // b" split on "_" gives ["a", " b"].
		        for (String val : temp) {
		            if (val.trim().length()>0) {
		            	arrTemp.add(val);
		            }  
		        }
		        vals = arrTemp.toArray(new String[arrTemp.size()]);
		    }
		} catch (Exception ex) {
			vals = null;
		}
		return vals;
    }
    
    @SuppressLint("NewApi")
	public static Map<String, String> patchQueryParams(Uri uri) {
    	Map<String, String> params = new HashMap<String, String>();
    	
    	try {
	    	// For a repeated key, getQueryParameter returns the first value; a non-hierarchical
	    	// URI throws here, and the empty map is returned.
	    	for (String key : uri.getQueryParameterNames()) {
	    		String val = uri.getQueryParameter(key);
	    		params.put(key, val);
	    	}
	    } catch (Exception ex) {
	    }
	    return params;
    }
}
