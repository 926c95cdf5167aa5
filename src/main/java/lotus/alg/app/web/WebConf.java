/*
 * Reads server settings from an XML file once, in the constructor, and then exposes them through
 * getters. Listen gives the address and port. Each Host element maps a req host name to a site
 * root, with req "*" setting the fallback root. Cache and Compress give cache lifetime, cache size
 * and compression settings. Units are converted at load time.
 */
package lotus.alg.app.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.alg.conf.XmlConfNode;

public class WebConf {

	String mIp;
	int mPort;
	Map<String,String> mHostPath;
	String mDefaultPath;
	int mCacheTime;
	long mCacheLen;
	String mCompressType;
	int mCompressLevel;
	
	public String getIp(){
		return mIp;
	}
	
	public int getPort(){
		return mPort;
	}
	
	/**
	 * Exact-match lookup: an unknown host, including null, gets the root set by req "*".
	 */
	public String getPath(String host){
		String ret = mHostPath.get(host);
		if(ret == null) return mDefaultPath;
		return ret;
	}
	
	public int getCacheTime(){
		return mCacheTime;
	}
	
	public long getCacheLen(){
		return mCacheLen;
	}
	
	public String getCompressType(){
		return mCompressType;
	}
	
	public int getCompressLevel(){
		return mCompressLevel;
	}
	
	public WebConf(String webxmlFile) throws Exception{
		
		XmlConfNode root = XmlConfNode.getInstance(webxmlFile);
		XmlConfNode listenNode = root.getChild("Listen");
		mIp = listenNode.getProp("ip");
		mPort = listenNode.getIntProp("port");
		
		List<XmlConfNode> cs = root.getChildren("Host");
		if(cs != null){
			mHostPath = new HashMap<String, String>();
			for(XmlConfNode node : cs){
				String host = node.getProp("req");
				String path = node.getProp("path");
				if(host.equals("*")) mDefaultPath = path;
				else mHostPath.put(host, path);
			}
		}
		
		XmlConfNode cacheNode = root.getChild("Cache");
		// The configured timeout is in minutes, e.g. 10 becomes 600 seconds.
		mCacheTime = cacheNode.getIntProp("timeout") * 60;
		// The configured size is in megabytes, e.g. 64 becomes 67108864 bytes.
		mCacheLen = cacheNode.getLongProp("size") * 1024 * 1024;
		
		XmlConfNode compressNode = root.getChild("Compress");
		mCompressType = compressNode.getProp("type");
		mCompressLevel = compressNode.getIntProp("level");
	}
	
}
