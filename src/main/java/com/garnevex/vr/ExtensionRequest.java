/*
 * Gson maps the request fields by name: id is echoed in the response, action selects one of the
 * constants below, and param carries the package name or asset path that action needs.
 */
package com.garnevex.vr;

public class ExtensionRequest {
	/**
	 * Value used to identify the request
	 */
	public String id;
	public String action;
	public String param;
	
	public static final String ACTION_LIST_APPS = "listApps";
	public static final String ACTION_GET_RESOURCE = "getResource";
	public static final String ACTION_CACHE_RESOURCE_DIR = "cacheResourceDir";
	public static final String ACTION_LAUNCH_APP= "launchApp";
	public static final String ACTION_DOWNLOAD_APP= "downloadApp";
	public static final String ACTION_LAUNCH_OR_DOWNLOAD_APP = "launchOrDownloadApp";
}
