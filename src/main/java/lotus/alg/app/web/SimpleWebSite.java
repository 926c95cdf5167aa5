/*
 * Serves static files over HTTP, one request per connection. main binds a server socket to the
 * address in WebConf and hands each accepted socket to a new thread running ReqProcessor.
 * ReqProcessor reads the request line and headers, checks the path, and picks a site root from the
 * Host header. It then looks up a complete response (headers plus body) in the LruCache that every
 * thread shares, keyed by file path. On a miss it builds the response from the file, compressing
 * text types, and caches it before writing it and closing the socket.
 */
package lotus.alg.app.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import lotus.alg.collection.LruCache;
import lotus.alg.io.StreamUtil;
import lotus.alg.log.SimpleLogger;

public class SimpleWebSite {

	static class ReqProcessor implements Runnable{
		WebConf mConf;
		LruCache<String, byte[]> mCache;
		Socket mClient;
		SimpleLogger mLog = SimpleLogger.getLogger();
		
		public ReqProcessor(WebConf conf,LruCache<String, byte[]> cache,Socket client){
			mClient = client;
			mCache = cache;
			mConf = conf;
		}

		/**
		 * Takes the text between the first and last spaces of the request line, e.g. "GET /a.css
		 * HTTP/1.1" gives "/a.css".
		 */
		private String getPath(String headLine){
			int start = headLine.indexOf(' ');
			int end = headLine.lastIndexOf(' ');
			return headLine.substring(start+1, end);
		}
		/**
		 * Reads the whole file into an array sized from its length, 1024 bytes at a time. Any
		 * exception, including a read that returns no bytes before the array is full, yields null,
		 * which run answers with a 404.
		 */
		private byte[] readFile(String filename){
			FileInputStream fin = null;
			try{
				File f = new File(filename);
				byte[] ret = new byte[(int) f.length()];
				fin = new FileInputStream(f);
				int c,dataCount = 0,need = ret.length;
				byte[] buffer = new byte[1024];
				while(need > 0){
					// Each read asks for at most what is still missing, so the copy never runs
					// past the end of ret.
					c = fin.read(buffer,0,need>buffer.length?buffer.length:need);
					if(c <= 0) throw new Exception("file read error.");
					System.arraycopy(buffer, 0, ret, dataCount, c);
					dataCount += c;
					need -= c;
				}
				return ret;
			}catch(Exception e){
			}finally{
				try{
					if(fin != null)fin.close();
				}catch(Exception e){}
			}
			return null;
		}
		
		/**
		 * Is reached only when the type is gzip or deflate, so exactly one branch writes into the
		 * buffer before it is returned. The level is used only by the deflate branch.
		 */
		private byte[] compress(byte[] data) throws Exception{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length/2);
			if(mConf.getCompressType().equals("gzip")){
				GZIPOutputStream out = new GZIPOutputStream(buffer);
				out.write(data);
				out.close();
			}
			else if(mConf.getCompressType().equals("deflate")){
				// The false argument keeps the zlib header and checksum around the deflate data.
				DeflaterOutputStream out = new DeflaterOutputStream(buffer, new Deflater(mConf.getCompressLevel(),false));
				out.write(data);
				out.close();
			}
			return buffer.toByteArray();
		}
		
		/**
		 * Builds the full response bytes (status line, headers, blank line, body) so a cached
		 * value can be written to the socket in one call. It returns null when the file cannot be
		 * read.
		 */
		private byte[] getDataAndTransToHttpReturn(String filename) throws Exception{
			String contentType = null;
			if(filename.endsWith(".htm") || filename.endsWith(".html"))
				contentType = "text/html";
			else if(filename.endsWith(".js")) contentType = "text/javascript";
			else if(filename.endsWith(".css")) contentType = "text/css";
			else if(filename.endsWith(".gif")) contentType = "image/gif";
			else if(filename.endsWith(".png")) contentType = "image/png";
			else if(filename.endsWith(".jpg") || filename.endsWith(".jpeg")) contentType = "image/jpeg";
			else contentType = "application/octet-stream";
			
			// The first-letter test is true only for the text/... types chosen above, so images
			// and octet-stream are sent as they are.
			boolean needCompress = false;
			// only the two encodings that compress writes; any other type serves text as it is
			if(contentType.charAt(0) == 't' && ("gzip".equals(mConf.getCompressType()) || "deflate".equals(mConf.getCompressType()))) needCompress = true;
			byte[] data = readFile(filename);
			if(data == null) return null;
			if(needCompress) data = compress(data);
			StringBuilder respHead = new StringBuilder(1024);
			respHead.append("HTTP/1.1 200 OK\r\n");
			respHead.append("Cache-Control").append(": ").append("max-age=").append(3600).append("\r\n");
			respHead.append("Connection").append(": ").append("close").append("\r\n");
			// data was replaced by its compressed form above, so the length is the number of bytes
			// actually sent.
			respHead.append("Content-Length").append(": ").append(data.length).append("\r\n");
			respHead.append("Content-Type").append(": ").append(contentType).append("\r\n");
			respHead.append("Server").append(": ").append("sws/1.1").append("\r\n");
			if(needCompress) respHead.append("Content-Encoding").append(": ").append(mConf.getCompressType()).append("\r\n");
			respHead.append("\r\n");
			byte[] headData = respHead.toString().getBytes();
			
			// Header and body are joined into one array, which becomes the cache value.
			byte[] ret = new byte[headData.length+data.length];
			System.arraycopy(headData, 0, ret, 0, headData.length);
			System.arraycopy(data, 0, ret, headData.length, data.length);
			return ret;
		}
		
		/**
		 * Allows only letters, digits, '.', '/' and '_', so spaces, '%' and '\' are rejected
		 * outright, and only a path that starts with '/'.
		 */
		private boolean isValidPath(String path){
			// parent directory references would escape the site root
			if(path.contains("..")) return false;
			// without the leading '/' the path would extend the root's own name, e.g. "site" + "_x"
			if(!path.startsWith("/")) return false;
			for(int idx=0;idx<path.length();idx++){
				char c = path.charAt(idx);
				if(c >= '0' && c <= '9') continue;
				if(c >= 'a' && c <= 'z') continue;
				if(c >= 'A' && c <= 'Z') continue;
				if(c == '.' || c == '/' || c == '_') continue;
				return false;
			}
			return true;
		}
		public void run() {
			byte[] data;
			InputStream cin = null;
			OutputStream cout = null;
			try {
				long startTime = System.currentTimeMillis();
				cin = mClient.getInputStream();
				// The first line is the request line, and the path is checked before any header is
				// read.
				String path = getPath(StreamUtil.readLine(cin));
				if(!isValidPath(path)){
					mLog.writeLine("[ERROR] path not valid: " + path);
					return;
				}
				String host = null;
				String line;
				// The root maps to index.htm only after validation.
				if(path.equals("/")) path = "/index.htm";
				// Headers are read up to the blank line and only Host is kept, taking all text
				// after the first colon. So "Host: a.com:8080" gives "a.com:8080", which must
				// match a configured name exactly or the default root is used.
				while(true){
					line = StreamUtil.readLine(cin);
					if (line.isEmpty()) break;
					if(line.startsWith("Host")){
						int sep = line.indexOf(':');
						host = line.substring(sep+1).trim();
					}
				}
				
				// The cache key includes the root, so the same path under two hosts is cached
				// twice.
				String dataPath = mConf.getPath(host);
				String fileName = dataPath + path;
				data = mCache.get(fileName);
				if(data == null){
					data = getDataAndTransToHttpReturn(fileName);
					// The response length is given as the entry's memory, so the cache limit
					// counts header and body. A missing file is not cached and is read again on
					// each request.
					if(data!=null)mCache.add(fileName, data, data.length);
				}
				mLog.writeLine("finished, timeused:" + (System.currentTimeMillis()-startTime)+"ms, url:" + host + path + ", status:" + ((data==null)?404:200));
				
				cout = mClient.getOutputStream();
				// The 404 reply has headers only and no body.
				if(data != null) cout.write(data);
				else cout.write("HTTP/1.1 404 NOT FOUND\r\n\r\n".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The socket is closed in every case, including the early return for a bad path.
				try{
					if(cin != null) cin.close();
					if(cout != null) cout.close();
					mClient.close();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Takes the config file as the only argument. The cache holds at most 4096 responses, and its
	 * timeout goes from seconds to milliseconds, e.g. 600 gives 600000.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length < 1){
			System.out.println("usage: webXmlFile ");
			return;
		}
		WebConf conf = new WebConf(args[0]);
		LruCache<String, byte[]> cache = new LruCache<String, byte[]>(4096,conf.getCacheTime()*1000,conf.getCacheLen());
		
		SimpleLogger.initial(null);
		
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(conf.getIp(),conf.getPort()));

		while(true){
			try{
				Socket client = server.accept();
				// Reads on this socket fail after 8 seconds, so a silent client does not hold its
				// thread forever.
				client.setSoTimeout(8000);
				client.setTcpNoDelay(true);
				ReqProcessor p = new ReqProcessor(conf,cache,client);
				// Each connection gets its own new thread, and the loop goes straight back to
				// accept.
				Thread t = new Thread(p);
				t.start();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
