/*
 * Runs a TCP proxy whose clients send framed, encrypted requests: each handler decrypts them with
 * a session key delivered under RSA, forwards them to the host named in their Host header, and
 * encrypts the answers back to the client. main loads the settings and the RSA private key, starts
 * a thread that reloads the user list and the client configuration text every minute, then accepts
 * connections and gives each its own ConnectHandlerThread. A handler reads ProxyProtocol frames in
 * a loop. A FOR_CONF frame gets the configuration text and ends the connection; an HTTP frame is
 * answered through processRemote; any other type starts a two-way raw relay. RegisteredUsers and
 * ClientConf hold state shared by all handlers behind synchronized static methods.
 */
package lotus.alg.app.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lotus.alg.compress.Base64;
import lotus.alg.compress.Cipher;
import lotus.alg.compress.RSAUtil;
import lotus.alg.conf.PropertiesConf;
import lotus.alg.io.FileUtil;
import lotus.alg.io.StreamUtil;
import lotus.alg.log.SimpleLogger;

public class ProxyWithCypher {
	
	static class FileTypes{
		public static boolean isImage(String ct){			
			if(ct.startsWith("image")){
				return true;
			}
			return false;
		}
		
		public static boolean isMedia(String ct){
			// Returns true for audio or video prefixes, or when "flash" appears after position 0,
			// as in "application/x-shockwave-flash".
			if(!ct.startsWith("audio") && !ct.startsWith("video") && ct.indexOf("flash")<=0){
				return false;
			}			
			return true;
		}
	}
		
	
	/**
	 * Serves one client socket. The fields starting with mS describe the current upstream
	 * connection, which is kept across frames and reused when the next request names the same host
	 * and port.
	 */
	static class ConnectHandlerThread implements Runnable {				
		SimpleLogger logger = SimpleLogger.getLogger();		
		/**
		 * Milliseconds used three ways: as the upstream read timeout, as the idle limit of the raw
		 * relay, and, less one second, as the age after which an idle upstream connection is
		 * dropped instead of reused.
		 */
		static final int SOCKET_TIMEOUT = 10000 ;
		
		PrivateKey mkey;
		Socket mCSocket ;
		boolean mIsLimitMember ;
		int mThreadOfEachMember ;
		int mVersion = 0 ;
		String mUrl ;
		Socket mSSocket ;
		String mSHost ;
		int mSPort ;
		/**
		 * These filters are set from the client flag byte whenever a key frame is accepted, and
		 * processRemote checks them against each response's Content-Type and size.
		 */
		boolean mNoMedia ;
		boolean mNoBigImage ;	
		boolean mNoImage ;
		boolean mUsingAntiAD ;
		
		public ConnectHandlerThread(PrivateKey key, Socket s , boolean isLimitMember , int theadOfEachMember,int version , String url){
			mkey = key ;
			mCSocket = s ;
			mIsLimitMember = isLimitMember ;
			mThreadOfEachMember = theadOfEachMember ;
			mVersion = version ;
			mUrl = url ;
		}
		
		/**
		 * For FOR_CONF frames a mismatch only changes the first reply line to the configured url
		 * instead of "true"; for other frames it ends the connection.
		 */
		boolean checkProtocol(ProxyProtocol p){
			if(p.version!=mVersion){
				return false ;
			}
			return true ;
		}
		
		@Override
		public void run() {						
			try{																			
				// The session key and its hashes outlive a single frame, so a later frame with an
				// empty key reuses the session set up by an earlier one.
				byte[] 						realKey = null ;
				byte[]						keyhashs = null ;
				ProxyCipherOut				cipherOut = null ;
				// Starting at 0 makes the first request find the upstream stale, and closeRemote
				// on a null socket only resets the fields.
				long preRemoteActionTime = 0 ;
				// Cleared only when the raw relay goes idle, which ends the frame loop.
				boolean s = true ;
				while (s){
					ProxyProtocol p = new ProxyProtocol() ;
					if(!p.read(mCSocket.getInputStream())){
						break ;
					}
					logger.writeLine("read protocl from client.");
					
					if(p.type == EnumProtocolType.FOR_CONF){
						Cipher c = new Cipher() ;						
						// Reply lines: "true" or the url, then the client IP, then the
						// configuration text, all encoded with Cipher.codeStr and written without
						// framing.
						String conf = ClientConf.getConf(mCSocket) ;
						if(!checkProtocol(p)){							
							conf = mUrl + "\r\n" + conf ;
						}else{
							conf = "true\r\n" + conf ;
						}
						String en = c.codeStr(conf) ;
						byte[] data = en.getBytes() ;
						OutputStream out = mCSocket.getOutputStream() ;
						out.write(data);
						out.flush(); 
						break ;
					}else{		
						if(!checkProtocol(p)){
							break ;
						}
						// A new key is decoded when there is no session yet or when the frame
						// carries one.
						if(realKey==null || p.key.length>0){
							// Decrypted block layout: byte 0 holds flags, bytes 1 to 16 the user
							// id looked up in RegisteredUsers, and bytes 17 onward the session
							// key.
							byte[] tmp = RSAUtil.decode(p.key, mkey) ;						
							boolean isRegisteredUser = RegisteredUsers.isUser(tmp, 1, 16) ;
							// When membership is not limited, unregistered clients are served but
							// always lose media and large images, whatever their flags say.
							if(!mIsLimitMember || isRegisteredUser){
								// Example: a registered user's flag byte 0xC0 sets mNoMedia and
								// mNoBigImage and leaves mNoImage false.
								int clientFlag = tmp[0] & 0xff ;
								
								if(isRegisteredUser){
									mNoMedia = (clientFlag&0x80)>0 ;
									mNoBigImage = (clientFlag&0x40)>0 ;		
									mNoImage = (clientFlag&0x20)>0 ;
									mUsingAntiAD = (clientFlag&0x20)>0 ;
								}else{
									mNoBigImage = true ;
									mNoMedia = true ;
									mNoImage = (clientFlag&0x20)>0 ;
									mUsingAntiAD = (clientFlag&0x20)>0 ;
								}
								
								// A 49-byte block gives a 32-byte key.
								realKey = new byte[tmp.length - 17] ;
								System.arraycopy(tmp, 17, realKey, 0, tmp.length - 17);
								keyhashs = Cipher.hashOfCipher(realKey);
								cipherOut = new ProxyCipherOut(mCSocket.getOutputStream(),realKey,keyhashs);
								logger.writeLine("protocol info, https(" + (p.type == EnumProtocolType.HTTPS) + ")"
										+ " user("+(isRegisteredUser)+")"
										+ " media(" + !mNoMedia + ")" 
										+ " bigimage(" + !mNoBigImage + ")"							
										+ " img(" + !mNoImage + ")"
										+ " ad(" + mUsingAntiAD + ")");
							}else{
								logger.writeLine("user not exist. id=" + tmp[0]+"...");
								break ;
							}
						}
						
						
						// The decrypted body is the exact request to forward; only its headers are
						// scanned here to find the target.
						byte[] realBody = Cipher.uncipher(p.data, realKey, keyhashs, p.dataRealLen);
						int port = 0 ;
						String host = null ;
						ByteArrayInputStream r = new ByteArrayInputStream(realBody, 0, realBody.length) ;
						// Scanning stops at the first Host line or at the blank line ending the
						// headers; with neither, host stays null.
						while(true){
							String line = StreamUtil.readLine(r) ;
							if(!line.isEmpty()){
								line = line.toLowerCase().trim() ;
								if(line.startsWith("host")){
									// "host: example.com:8080" gives pos1 just after the first
									// colon and pos2 at the second, so host "example.com" and port
									// 8080; without a second colon the port stays 0.
									int pos1 = line.indexOf(':')+1 ;
									int pos2 = line.indexOf(':',pos1) ;	
									if(pos2>0){
										host = line.substring(pos1, pos2).trim() ;
										port = Integer.valueOf(line.substring(pos2+1).trim()) ;
									}else{
										host = line.substring(pos1).trim() ;
									}
									break ;				
								}
							}else{
								break ;
							}
						}					
															
						if(System.currentTimeMillis() - preRemoteActionTime > (SOCKET_TIMEOUT-1000)){
							closeRemote();
						}												
						try{												
							if(port==0){
								// Port 80 for HTTP, 443 for any other type.
								port = p.type == EnumProtocolType.HTTP?80:443 ;
							}							
							if(mSSocket==null || !mSHost.equals(host) || mSPort!=port){															
								closeRemote();
																
								mSSocket = new Socket(host, port) ;
								mSSocket.setSoTimeout(SOCKET_TIMEOUT);
								
								mSHost = host ;
								mSPort = port ;
								
								logger.writeLine("connected to " +host+":"+port);
							}else{								
								logger.writeLine("reuse remote socket.");
							}							
						}catch(Exception ex){
							// After a connect failure the end marker tells the client there is no
							// answer; if even that write fails the client is gone.
							logger.writeLine("server Exception(" + ex.getClass().getName() + ") host:" + host + " port:" + port);
							closeRemote();
							if(!cipherOut.end()){
								throw new ClientSocketException() ;
							}else{
								continue ;
							}
						}
						
						if(p.type == EnumProtocolType.HTTP){	
							int execuateTimes = 0 ;
							// a result of 1 means the server closed the connection before answering
							while(execuateTimes<2){
								// Returns 0 after a full answer, or after an upstream error that
								// was already answered with an end marker, so only 1 leads to a
								// retry.
								int result = processRemote(cipherOut , realBody) ;		
								if(result == 1){									
									closeRemote();
									// after the second try the end marker tells the client there is no answer
									if(execuateTimes == 1){
										if(!cipherOut.end()){
											throw new ClientSocketException() ;
										}
										break ;
									}
									
									// Reconnects to the same host and port, and the next pass
									// sends the same request again.
									mSSocket = new Socket(host, port) ;
									mSSocket.setSoTimeout(SOCKET_TIMEOUT);
									
									mSHost = host ;
									mSPort = port ;
									
									logger.writeLine("re connected to " +host+":"+port);
									execuateTimes++ ;
								}else{									
									break ;
								}
							}
							preRemoteActionTime = System.currentTimeMillis();
						}else{							
							// relay raw data in both directions until both sides stay silent too long
							long preNoDataTime = System.currentTimeMillis() ;
							byte[] buffer = new byte[1024];												
							InputStream clientIn = mCSocket.getInputStream() ;
							InputStream serverIn = mSSocket.getInputStream() ;
							OutputStream serverOut = mSSocket.getOutputStream() ;
							
							while(true){
								// The relay only ends after neither side sent data for
								// SOCKET_TIMEOUT; s = false then closes the whole connection.
								if(System.currentTimeMillis()-preNoDataTime>=SOCKET_TIMEOUT){
									s = false ;
									break ;
								}									
								boolean hasData = false ;
								// Client data arrives as further frames, each decrypted and
								// written upstream unchanged; available() only counts buffered
								// bytes, so both sides are polled rather than blocked on.
								while(clientIn.available()>0){
									p.read(clientIn);
									realBody = Cipher.uncipher(p.data, realKey, keyhashs, p.dataRealLen);									
									serverOut.write(realBody);
									preNoDataTime = System.currentTimeMillis() ;
									hasData = true ;
								}
								if(hasData){
									serverOut.flush();
								}
								hasData = false ;
								while(serverIn.available()>0){
									int count = serverIn.read(buffer) ;
									// Upstream bytes go out in pieces of up to 1024 bytes;
									// endWithOutEndBlock flushes without an end marker because the
									// stream stays open.
									cipherOut.write(buffer , 0 , count) ;
									preNoDataTime = System.currentTimeMillis() ;
									hasData = true ;
								}
								if(hasData){
									cipherOut.endWithOutEndBlock();
								}
								// The 100 ms pause keeps the polling loop from spinning.
								Thread.sleep(100);
							}
						}						
					}
				}							
			}catch(IOException ex){
				logger.writeLine("client(" + ex.getClass().getName() + ":" + ex.getMessage() + ") host:" + mSHost + " port:" + mSPort);
				ex.printStackTrace();
			}catch(ClientSocketException ex){
				logger.writeLine("client ClientSocketException host:" + mSHost + " port:" + mSPort);
				ex.printStackTrace();
			}catch (Exception ex) {			
				ex.printStackTrace();
			}finally{
				// Both sockets are closed however the loop ended.
				closeRemote();
				try {
					mCSocket.close();
				} catch (Exception e) {}
			}
		}
		
		
		
		/**
		 * Also clears host and port, so the next request opens a fresh connection; close errors
		 * are ignored.
		 */
		public void closeRemote() {			
			if(mSSocket!=null){
				logger.writeLine("close socket. " + mSSocket.getRemoteSocketAddress()); 
			}
			try{
				if(mSSocket!=null){
					mSSocket.close();
				}
			}catch(Exception ex){				
			}finally{
				mSSocket = null ;
				mSHost = null ;
				mSPort = 0 ;
			}
		}
		
		/**
		 * Sends req, then copies the response headers line by line, then the body, then an end
		 * marker through cipherOut. Returns 1 when upstream closes while headers are still
		 * expected, 0 otherwise, and throws ClientSocketException when writing to the client
		 * fails.
		 */
		public int processRemote(ProxyCipherOut cipherOut , byte[] req) throws ClientSocketException{
			try{
				// Only a "connection: keep-alive" header keeps the upstream socket open after the
				// response.
				boolean needCloseServer = true ;
				InputStream sin = mSSocket.getInputStream();
				OutputStream sout = mSSocket.getOutputStream() ;
				boolean isImage = false ;
				boolean isMedia = false ;
				sout.write(req);
				sout.flush();
				// Integer.MAX_VALUE means no Content-Length was seen; a body without length or
				// chunking is then read until upstream stops sending.
				int contentLen = Integer.MAX_VALUE ;
				boolean isChunked = false  ;
				while(true){
					String line = StreamUtil.readLine(sin);
					if(line == null){
						return 1 ;
					}else if(line.isEmpty()){
						// The blank line that ends the headers is forwarded before the body.
						if(!cipherOut.writeLine()){
							throw new ClientSocketException() ;											
						}
						if(mNoBigImage && isImage){
							// With a declared length the check happens before any body bytes are
							// read: Content-Length 150000 is rejected at once.
							if(contentLen>100000 && contentLen<Integer.MAX_VALUE){
								throw new Exception("image too big.") ;
							}
						}
						byte[] buffer = new byte[1024];	
						int total = 0 ;
						if(isChunked){
							// Here contentLen holds the current chunk size, so the loop ends after
							// the zero-size chunk. Each size line is forwarded, the data copied,
							// and the trailing CRLF read and replaced by a fresh blank line.
							while(contentLen>0){
								line = StreamUtil.readLine(sin);
								int semiPos = line.indexOf(';');		// chunk-extension
								if(semiPos<0){
									semiPos = line.length() ;
								}
								// "1a;ext=x" keeps "1a", which as hex is 26.
								contentLen = Integer.valueOf(line.substring(0, semiPos).trim(),16);
								// Summing declared sizes lets the big-image check fire before that
								// chunk's data is read.
								total+=contentLen ;
								if(mNoBigImage && isImage){
									if(total>100000){
										throw new Exception("image too big.") ;
									}
								}
								
								if(!cipherOut.writeLine(line)){
									throw new ClientSocketException() ;											
								}
								int needReadLen = contentLen ;
								while(needReadLen>0){
									int count = sin.read(buffer, 0, buffer.length<needReadLen?buffer.length:needReadLen);
									if(count<=0){
										needCloseServer = true ;
										break ;
									}
									needReadLen-=count ;
									if(!cipherOut.write(buffer , 0 , count)){
										throw new ClientSocketException() ;											
									}
								}											
								line = StreamUtil.readLine(sin);
								if(!cipherOut.writeLine()){
									throw new ClientSocketException() ;											
								}
							}
						}else{									
							while(contentLen>0){
								int count = sin.read(buffer, 0, buffer.length<contentLen?buffer.length:contentLen);
								if(count<=0){
									needCloseServer = true ;
									break ;
								}
								contentLen-=count ;
								total += count ;
								if(mNoBigImage && isImage){
									if(total>100000){
										throw new Exception("image too big.") ;
									}
								}
								if(!cipherOut.write(buffer , 0 , count)){
									throw new ClientSocketException() ;											
								}
							}		
						}							
						// The end marker closes the response for the client; upstream is then
						// closed unless keep-alive was announced.
						if(!cipherOut.end()){
							throw new ClientSocketException() ;
						}else{
							if(needCloseServer){
								closeRemote();
							}
							return  0;
						}							
					}else{
						String newLine = line.toLowerCase().trim() ;
						// Only the first Content-Length header counts.
						if(contentLen==Integer.MAX_VALUE && newLine.startsWith("content-length")){
							int pos = newLine.indexOf(':');
							contentLen = Integer.valueOf(newLine.substring(pos+1).trim());
						}else if(!isChunked && newLine.startsWith("transfer-encoding")){
							if(newLine.indexOf("chunked")>0){
								isChunked = true ;
							}
						}else if(needCloseServer && newLine.startsWith("connection")){
							if(newLine.indexOf("keep-alive")>=0){
								needCloseServer = false ;
							}
						}else if(newLine.startsWith("content-type")){
							int pos = newLine.indexOf(':');
							String type = newLine.substring(pos+1).trim().toLowerCase();
							isImage = FileTypes.isImage(type) ;
							isMedia = FileTypes.isMedia(type) ;	

							// Rejections throw a plain Exception, so headers already forwarded
							// stay sent and the catch below ends the response.
							if(isImage && mNoImage){
								throw new Exception("no image.") ;
							}
							if(isMedia && mNoMedia){
								throw new Exception("no media.") ;
							}
						}
						if(!cipherOut.writeLine(line)){
							throw new ClientSocketException() ;
						}									
					}
				}
			}catch(ClientSocketException cex){				
				throw cex ;
			}catch(Exception ex){				
				logger.writeLine("server(" + ex.getClass().getName() + ":" + ex.getMessage() + ") host:" + mSHost + " port:" + mSPort);
				closeRemote();
				if(cipherOut.end()){
					return 0 ;
				}else{
					throw new ClientSocketException() ;
				}
			}
		}
	}
	
	/**
	 * Signals that the client can no longer be written to; it reaches run, which closes both
	 * sockets.
	 */
	static class ClientSocketException extends Exception{}
	
	static class ClientConf{
		private static String mConf ;
		
		public static synchronized void setConf(String conf){			
			mConf = conf ;			
		}
		
		/**
		 * Prefixes the text built by the reload thread with the client's IP address.
		 */
		public static synchronized String getConf(Socket sclient){
			String ip = ((InetSocketAddress)sclient.getRemoteSocketAddress()).getAddress().getHostAddress() ;
			return ip+"\r\n"+mConf ;
		}
	}
	
	static class RegisteredUsers{
		static Set<String>	mUsers ;
		
		/**
		 * Builds a key of decimal byte values joined by '-': bytes 1, 200, 3 give "1-200-3", so
		 * user file lines must have that form. Before the first load no one is registered.
		 */
		public static synchronized boolean isUser(byte[] data , int start , int count){
			if(mUsers ==null ) return false ; 
			StringBuilder sb = new StringBuilder(1024) ;
			int end = start + count ;
			while(start<end){
				sb.append(data[start++]&0xff).append('-') ;
			}
			sb.deleteCharAt(sb.length()-1);
			return mUsers.contains(sb.toString()) ;
		}
		
		/**
		 * The set is swapped whole, so readers see either the old or the new list.
		 */
		public static void setUsers(List<String> users){
			Set<String> m = new HashSet<String>() ;
			for(String user : users){
				m.add(user) ;
			}
			setUsers(m);
		}
		
		private static synchronized void setUsers(Set<String> users){
			mUsers = users ;
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Expects the configuration file, user file, url map file and 404 file, in that order.
		if(args.length<4){
			System.out.println("usage: conf_file user_file url_map_file 404_file") ;
			return ;
		}
		PropertiesConf conf = PropertiesConf.getInstance(args[0]);
		String privateKey = conf.getProp("privatekey");
		String ip = conf.getProp("ip");
		int port = conf.getIntProp("port");
		boolean isLimitMember = conf.getProp("member").equals("true");	
		String url = conf.getProp("url") ;
		int threadOfOneMember = conf.getIntProp("thread");
		int version = conf.getIntProp("version");
		
		// The privatekey property holds a Base64 PKCS#8 RSA key, used to decrypt each client's
		// session key.
		byte[] privateKeyBytes = Base64.decode(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        PrivateKey key = keyFactory.generatePrivate(privateKeySpec);
        
        SimpleLogger.initial(null);
        final SimpleLogger logger = SimpleLogger.getLogger();
        final String userFile = args[1];
        final String urlMapFile = args[2] ;
        final String jump404File = args[3] ;
        // Reloads the three files every minute, so edits take effect without a restart.
        Thread userFileReaderThread = new Thread(new Runnable(){
			@Override
			public void run() {
				while(true){
					try {
						logger.writeLine("start read user info.");
						List<String> users = new ArrayList<String>(1024) ;
						FileUtil.LineIterator	iter = FileUtil.getLineIterator(userFile) ;
						while(iter.hasNext()){
							String line = iter.next().trim() ;
							// Lines of 16 characters or fewer are dropped; an id of 16 bytes in
							// the "1-200-3" form is at least 31 characters.
							if(line.length()>16){
								users.add(line) ;
							}
						}				
						RegisteredUsers.setUsers(users);
						logger.writeLine("end read user info.");
						
						StringBuilder sb = new StringBuilder(4096) ;
						
						logger.writeLine("start read 404 conf.");
						iter = FileUtil.getLineIterator(jump404File) ;
						// Only the first line of the 404 file is used; an empty file still yields
						// a blank line, so the url map always starts on the second line.
						if(iter.hasNext()){
							sb.append(iter.next().trim()).append("\r\n") ;
							iter.close();
						}else{
							sb.append("\r\n") ;
						}
						logger.writeLine("end read 404 conf.");
						
						logger.writeLine("start read url map.");
						iter = FileUtil.getLineIterator(urlMapFile) ;
						while(iter.hasNext()){
							String line = iter.next().trim() ;
							// Lines starting with '#' are comments and are left out of the text
							// sent to clients.
							if(line.startsWith("#")){
								continue ;
							}
							sb.append(line).append("\r\n") ;
						}
						logger.writeLine("end read url map.");
						
						ClientConf.setConf(sb.toString());
						
						Thread.sleep(60000);
					} catch (Exception ex) {						
						// a missing or unreadable file is tried again a minute later, as after a good read
						logger.writeLine("read conf files failed: " + ex);
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}
					}	
				}
			}        	
        });
        userFileReaderThread.start();
      
        ServerSocket server = new ServerSocket() ;
        server.bind(new InetSocketAddress(ip,port));        
        while(true){
        	try{
        		Socket client = server.accept() ;
        		// A client silent for 60 seconds makes the pending read fail, and no-delay sends
        		// each small encrypted frame at once.
        		client.setSoTimeout(60000);
        		client.setTcpNoDelay(true);
                logger.writeLine("accept client socket.");
        		// Each connection gets its own thread, with no cap on how many run at once.
        		ConnectHandlerThread handler = new ConnectHandlerThread(key,client,isLimitMember,threadOfOneMember,version,url);
                Thread t = new Thread(handler);
                t.start();
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
	}

}
