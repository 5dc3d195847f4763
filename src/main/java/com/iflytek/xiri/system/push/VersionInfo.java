/*
 * Holds the result of an update check: whether a new version exists, plus the package URL, hash,
 * size, version name and prompt text. It is filled either from explicit values or by parsing a
 * JSON string, and the getters only read the fields back.
 */
package com.iflytek.xiri.system.push;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
	
	//是否有新版本
	private boolean status;

	//升级文件地址
	private String url;
	
	//升级文件hash
	private String hash;
	
	//升级包大小
	private int size;
	
	//升级版本名称
	private String vername;
	
	//升级提示语
	private String tip;

	public VersionInfo(boolean status, String url, String hash, int size,
			String vername, String tip) {
		super();
		this.status = status;
		this.url = url;
		this.hash = hash;
		this.size = size;
		this.vername = vername;
		this.tip = tip;
	}
	
	public VersionInfo(String jsonstring) throws JSONException {
		super();
		parsejson(jsonstring);
	}
	
	private void parsejson(String jsonstring) throws JSONException {

		// Every key is required: a missing key or a wrong type throws JSONException out of the
		// constructor. The version name is read from key "ver".
		JSONObject jsonobj = new JSONObject(jsonstring);
		status = jsonobj.getBoolean("status");
		url = jsonobj.getString("url");
		hash = jsonobj.getString("hash");
		size = jsonobj.getInt("size");
		vername = jsonobj.getString("ver");
		tip = jsonobj.getString("tip");
	}

	public boolean getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public String getHash() {
		return hash;
	}

	public int getSize() {
		return size;
	}

	public String getVername() {
		return vername;
	}

	public String getTip() {
		return tip;
	}
	
	
}
