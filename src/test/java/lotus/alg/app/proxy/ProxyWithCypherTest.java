package lotus.alg.app.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lotus.alg.compress.Cipher;
import lotus.alg.compress.RSAUtil;
import lotus.alg.io.FileUtil;
import lotus.alg.io.StreamUtil;

/**
 * Starts ProxyWithCypher.main with member=true and acts as its client through ProxyProtocol,
 * Cipher and RSAUtil; a ServerSocket on 127.0.0.1 stands for the remote server.
 */
public class ProxyWithCypherTest {
	/**
	 * One folder for the whole class, holding the files that startProxyAndServer writes and the
	 * extra settings file of the missing-files test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The id that users.txt registers, written there as its 16 values joined by '-'.
	 */
	static final byte[] USER = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	/**
	 * 6 + 300 * 13 + 7 = 3913 chars; the HTTP test expects the proxied answer to arrive in more
	 * than one packet.
	 */
	static final String BODY = "<html>" + "proxied body ".repeat(300) + "</html>";
	/**
	 * The body is ASCII, so BODY.length() is also its byte count and a valid Content-Length.
	 */
	static final String RESPONSE = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + BODY.length()
			+ "\r\nConnection: close\r\n\r\n" + BODY;

	static String publicKey;
	static int proxyPort;
	static int serverPort;
	/**
	 * Volatile because a server thread writes it and the test thread reads it.
	 */
	static volatile String requestSeen;

	/**
	 * Binds port 0 so the system picks a port that is free at this moment, then releases it for
	 * the proxy to bind.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Daemon threads let the endless accept loop and the proxy's main end with the JVM instead of
	 * holding it open.
	 */
	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@BeforeClass
	public static void startProxyAndServer() throws Exception {
		String[] keys = RSAUtil.generateKeysRSA(1024).split("\r\n");
		publicKey = keys[4];
		proxyPort = freePort();
		File conf = tmp.newFile("proxy.properties");
		// The proxy gets the private key to read client keys; the url shows up in the
		// configuration answer for version 2.
		Files.write(conf.toPath(), ("privatekey=" + keys[1] + "\nip=127.0.0.1\nport=" + proxyPort
				+ "\nmember=true\nurl=http://update.test/\nthread=4\nversion=1\n").getBytes());
		File users = tmp.newFile("users.txt");
		Files.write(users.toPath(), "1-2-3-4-5-6-7-8-9-10-11-12-13-14-15-16\n".getBytes());
		File urlMap = tmp.newFile("urlmap.txt");
		// Only the map line, not the comment line, is expected in the configuration answer.
		Files.write(urlMap.toPath(), "# not sent\nmap.test=127.0.0.1:80\n".getBytes());
		File page404 = tmp.newFile("404.txt");
		// Only the first line of this file is expected in the configuration answer.
		Files.write(page404.toPath(), "http://127.0.0.1/404.htm\nnot sent\n".getBytes());

		// Each accepted socket is answered on its own daemon thread, so the 13-second slow answer
		// never blocks other connections.
		ServerSocket server = new ServerSocket(0);
		serverPort = server.getLocalPort();
		daemon(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					daemon(() -> answer(s));
				} catch (Exception e) {
				}
			}
		});
		daemon(() -> {
			try {
				// Argument order: settings, users, url map, then 404 file.
				ProxyWithCypher.main(new String[] { conf.getPath(), users.getPath(), urlMap.getPath(), page404.getPath() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * answers a GET with RESPONSE, "slow" with a tick a second for 13 seconds, any other line with
	 * "pong:" and that line
	 */
	static void answer(Socket socket) {
		// Closing the socket after answering ends the stream, which the Connection: close response
		// and the echo loop both rely on.
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String line = StreamUtil.readLine(in);
			if (line.startsWith("GET")) {
				StringBuilder req = new StringBuilder(line).append("\r\n");
				while (!(line = StreamUtil.readLine(in)).isEmpty()) req.append(line).append("\r\n");
				// The request is rebuilt line by line with CRLF and a final blank line, so the
				// HTTP test can compare it with the exact text the client sent.
				requestSeen = req.append("\r\n").toString();
				out.write(RESPONSE.getBytes());
			} else if (line.equals("slow")) {
				// i runs 0 to 12: 13 ticks a second apart, so the server keeps sending for over 12
				// seconds after the request.
				for (int i = 0; i <= 12; i++) {
					out.write(("tick" + i + "\n").getBytes());
					out.flush();
					Thread.sleep(1000);
				}
			} else {
				// Echoes each line until readLine returns null at end of stream.
				for (; line != null; line = StreamUtil.readLine(in)) {
					out.write(("pong:" + line + "\n").getBytes());
					out.flush();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Retries until the proxy thread has bound its port: it throws on the attempt where i is 101,
	 * after about 100 pauses of 50 ms, so about 5 seconds.
	 */
	static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket("127.0.0.1", proxyPort);
				// A read waits at most 15 s, which is more than the 1 s gap between ticks, so a
				// stuck proxy fails the test instead of hanging it.
				s.setSoTimeout(15000);
				return s;
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	static void send(Socket s, int version, int type, byte[] key, byte[] session, String text) throws Exception {
		ProxyProtocol p = new ProxyProtocol();
		p.version = version;
		p.type = type;
		p.key = key;
		byte[] data = text.getBytes();
		// With no session key the text goes unciphered, as the configuration request does;
		// dataRealLen keeps the plain length because ciphered data is padded, for example 87 bytes
		// to 128 with a 64-byte key in CompressTest.
		p.data = session == null ? data : Cipher.cipher(data, 0, data.length, session);
		p.dataRealLen = data.length;
		p.write(s.getOutputStream());
	}

	/** flag byte, 16 bytes of user id, then the session key, encrypted with the public key */
	static byte[] rsaKey(byte[] user, byte[] session) throws Exception {
		// Byte 0 is the flag and stays 0 because new arrays are zeroed; bytes 1 to 16 take the
		// user id and the session key follows from 17.
		byte[] plain = new byte[17 + session.length];
		System.arraycopy(user, 0, plain, 1, 16);
		System.arraycopy(session, 0, plain, 17, session.length);
		return RSAUtil.encode(plain, publicKey);
	}

	static String askConf(int version) throws Exception {
		Socket s = connect();
		// A configuration request has an empty key and plain data; the reply is read whole and
		// decoded with decodeStr.
		send(s, version, EnumProtocolType.FOR_CONF, new byte[0], null, "");
		String answer = new Cipher().decodeStr(new String(FileUtil.readBinary(s.getInputStream())));
		s.close();
		return answer;
	}

	@Test
	public void configurationAnswerDependsOnVersion() throws Exception {
		// While any file is still unread the answer contains "null", so the request is repeated up
		// to 100 times, 50 ms apart.
		String answer = askConf(1);
		// the user, 404 and url map files are read by a thread that main starts
		for (int i = 0; i < 100 && answer.contains("null"); i++) {
			Thread.sleep(50);
			answer = askConf(1);
		}
		// Version 1: member flag, listen ip, first line of the 404 file, then the url map lines
		// without comments, each ended by CRLF.
		assertEquals("true\r\n127.0.0.1\r\nhttp://127.0.0.1/404.htm\r\nmap.test=127.0.0.1:80\r\n", answer);
		assertTrue(askConf(2).startsWith("http://update.test/\r\n127.0.0.1\r\n"));
	}

	@Test
	public void httpRequestOfRegisteredUserIsProxiedAndCiphered() throws Exception {
		// A 64-byte session key, the length the ciphered packets are padded to.
		byte[] session = new Cipher().generateUnequal(64);
		String request = "GET /page.htm HTTP/1.1\r\nHost: 127.0.0.1:" + serverPort + "\r\nAccept: */*\r\n\r\n";
		Socket s = connect();
		send(s, 1, EnumProtocolType.HTTP, rsaKey(USER, session), session, request);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		int packets = 0;
		while (true) {
			ProxyProtocol p = new ProxyProtocol();
			assertTrue(p.read(s.getInputStream()));
			// No packet may show the body in plain text, proving the answer is ciphered on the way
			// back.
			assertFalse(new String(p.data, "ISO-8859-1").contains("proxied"));
			answer.write(Cipher.uncipher(p.data, session, p.dataRealLen));
			packets++;
			// A packet whose real length is a nonzero multiple of the 64-byte key counts as full,
			// so more may follow; a shorter or empty one ends the answer.
			if (p.dataRealLen % session.length != 0 || p.dataRealLen == 0) break;
		}
		s.close();
		assertEquals(request, requestSeen);
		assertEquals(RESPONSE, answer.toString());
		// More than one packet shows the 3913-byte body was split.
		assertTrue(packets > 1);
	}

	/** opens an HTTPS tunnel to the server, sends line and reads the answers until one ends with last */
	static String relay(String line, String last) throws Exception {
		// A 32-byte key this time, so the tunnel is shown to work with another key length.
		byte[] session = new Cipher().generateUnequal(32);
		Socket s = connect();
		send(s, 1, EnumProtocolType.HTTPS, rsaKey(USER, session), session,
				"CONNECT 127.0.0.1:" + serverPort + " HTTP/1.1\r\nHost: 127.0.0.1:" + serverPort + "\r\n\r\n");
		// Later packets of the tunnel carry an empty key and reuse the session key that the first
		// packet sent.
		send(s, 1, EnumProtocolType.HTTPS, new byte[0], session, line);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Packets are gathered until the deciphered text ends with last; a failed read reports the
		// text received so far.
		while (!answer.toString().endsWith(last)) {
			ProxyProtocol p = new ProxyProtocol();
			assertTrue(answer.toString(), p.read(s.getInputStream()));
			answer.write(Cipher.uncipher(p.data, session, p.dataRealLen));
		}
		s.close();
		return answer.toString();
	}

	@Test
	public void httpsPacketsAreRelayedBothWays() throws Exception {
		assertEquals("pong:ping\n", relay("ping\n", "pong:ping\n"));
	}

	@Test
	public void httpsDownloadOutlastsTheIdleTimeout() throws Exception {
		StringBuilder ticks = new StringBuilder();
		// The same 13 lines that answer writes for "slow".
		for (int i = 0; i <= 12; i++) ticks.append("tick" + i + "\n");
		// only the server sends after the request, for longer than the proxy's 10 s idle timeout
		assertEquals(ticks.toString(), relay("slow\n", "tick12\n"));
	}

	@Test
	public void missingFilesAreReadAgainOnlyAfterAPause() throws Exception {
		// A copy of the main settings with only the port changed, so this second proxy does not
		// collide with the first.
		File conf = tmp.newFile("missing.properties");
		Files.write(conf.toPath(), new String(Files.readAllBytes(new File(tmp.getRoot(), "proxy.properties").toPath()))
				.replace("port=" + proxyPort, "port=" + freePort()).getBytes());
		String missing = new File(tmp.getRoot(), "no-such-file").getPath();
		// Threads alive before the start are left out, so only the CPU time of the new proxy's
		// threads is summed.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		daemon(() -> {
			try {
				ProxyWithCypher.main(new String[] { conf.getPath(), missing, missing, missing });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// One second of wall time for the new threads to run before their CPU time is read.
		Thread.sleep(1000);
		// the thread that reads the files must wait between tries, not spin
		long cpu = 0;
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) cpu += mx.getThreadCpuTime(t.getId());
		}
		// Under half a second of CPU in that second of wall time.
		assertTrue("cpu ns: " + cpu, cpu < 500_000_000L);
	}

	@Test
	public void unregisteredUserIsRefused() throws Exception {
		byte[] session = new Cipher().generateUnequal(64);
		Socket s = connect();
		// An all-zero id that users.txt does not list.
		send(s, 1, EnumProtocolType.HTTP, rsaKey(new byte[16], session), session,
				"GET / HTTP/1.1\r\nHost: 127.0.0.1:" + serverPort + "\r\n\r\n");
		// The proxy closes the connection without sending any byte, so the first read returns -1.
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}
}
