/*
 * Parses an INI text into a Config, then starts a ConnectorManager on a free loopback port whose
 * callback puts the configured greeting in front of each request body. A SingleClientConnector
 * framed with the same header sends two names in turn and prints each reply body. Frames carry the
 * header, then four bytes, then the body, so both the server and the client skip header.length + 4
 * bytes to reach the body. The client is closed before the server.
 */
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.connector.ConnectorManager;
import org.seltanex.connector.SingleClientConnector;

/**
 * サンプル: INIを読み込み、サーバーを起動して2回送受信.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// INIテキストを読み込み.
		Config config = new Config();
		ReadIni.analisys(config, new BufferedReader(new StringReader(
			"[server]\nheader=SLX1 ; ヘッダ\ngreeting=\"hello, \"\n")));
		// get returns the values in the order they were stored, so get(0) is the first value for
		// the key. The quotes around the value keep its trailing space.
		final String greeting = config.get("server", "greeting").get(0);
		System.out.println("greeting: " + greeting);

		final byte[] header = config.get("server", "header").get(0).getBytes("UTF-8");
		InetAddress addr = InetAddress.getByName("127.0.0.1");
		int port;
		// Binds to port 0 so the operating system picks a free port, reads that port number, then
		// releases the socket so the server can bind it.
		try(ServerSocket free = new ServerSocket(0, 0, addr)) {
			port = free.getLocalPort();
		}
		// 受信した電文の本体に挨拶を付けて返すサーバー.
		ConnectorManager server = new ConnectorManager(header, addr, port,
			(session, frame) -> session.send((greeting + new String(frame,
				header.length + 4, frame.length - header.length - 4, "UTF-8")).getBytes("UTF-8")), 2);
		SingleClientConnector client = new SingleClientConnector(header, addr, port, 0);
		try {
			for(String name : new String[] {"alice", "bob"}) {
				byte[] reply = client.sendReceive(name.getBytes("UTF-8"));
				// The body starts after the header and the four-byte field, for example at offset
				// 8 for the four-byte header.
				byte[] body = Arrays.copyOfRange(reply, header.length + 4, reply.length);
				System.out.println("reply: " + new String(body, "UTF-8"));
			}
		} finally {
			client.close();
			server.close();
		}
	}
}
