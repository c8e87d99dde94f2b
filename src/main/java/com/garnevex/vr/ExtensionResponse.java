package com.garnevex.vr;

import java.util.List;

/**
 * Serialized by Gson as the reply, with id copied from the request.
 */
public class ExtensionResponse {
	/**
	 * True for success, false for errors.
	 */
	public boolean okay;
	/**
	 * Value used to identify the request
	 */
	public String id;
	/**
	 * Optional - Error message or other additional information
	 */
	public String info;
	
	/**
	 * for getResource() and cacheResourceDir()
	 */
	public String data;
	
	/**
	 * for listApps()
	 */
	public List<String> packages;
}
