/*
 * Starts a ConnectorManager before each test on a free loopback port with four pool threads, and
 * closes it afterwards. Its callback counts its calls and replies "re:" plus the request body.
 * Each test drives the manager, or a fake peer, through SingleClientConnector or
 * PoolingClientConnector and checks replies, failures and the callback count.
 */
package org.seltanex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seltanex.util.ConvertParam;

public class ConnectorTest {

	private static final byte[] HEADER = "TEST".getBytes();

	private final AtomicInteger calls = new AtomicInteger();

	private InetAddress addr;

	private int port;

	private ConnectorManager manager;

	@Before
	public void start() throws Exception {
		addr = InetAddress.getByName("127.0.0.1");
		try(ServerSocket free = new ServerSocket(0, 0, addr)) {
			port = free.getLocalPort();
		}
		manager = new ConnectorManager(HEADER, addr, port, (session, frame) -> {
			calls.incrementAndGet();
			session.send(("re:" + payload(frame)).getBytes());
		}, 4);
	}

	@After
	public void stop() {
		manager.close();
	}

	/**
	 * Drops the header and the four-byte field that precede the body in every frame.
	 */
	private static String payload(byte[] frame) {
		return new String(Arrays.copyOfRange(frame, HEADER.length + 4, frame.length));
	}

	@Test
	public void singleClientGetsEachReply() throws Exception {
		SingleClientConnector client = new SingleClientConnector(HEADER, addr, port, 0);
		assertEquals("re:a", payload(client.sendReceive("a".getBytes())));
		assertEquals("re:bcd", payload(client.sendReceive("bcd".getBytes())));
		client.close();
		// Once the client is closed, a further request must fail with IOException.
		try {
			client.sendReceive("a".getBytes());
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void echoIsAnsweredWithoutCallback() throws Exception {
		SingleClientConnector client = new SingleClientConnector(HEADER, addr, port, 0);
		// A request whose body is this exact four-byte value comes back with the same value at the
		// body offset, and the callback count stays 0.
		byte[] reply = client.sendReceive(ConvertParam.convertInt(-334495745));
		assertEquals(-334495745, ConvertParam.convertInt(HEADER.length + 4, reply));
		assertEquals(0, calls.get());
		client.close();
	}

	@Test
	public void wrongHeaderIsDroppedAndOthersAreServed() throws Exception {
		// A client framed with a different four-byte header gets ExpireConnectException, and a
		// correct client served right after shows that the manager keeps working.
		SingleClientConnector bad = new SingleClientConnector("BAD!".getBytes(), addr, port, 0);
		try {
			bad.sendReceive("a".getBytes());
			fail();
		} catch(ExpireConnectException e) {
		}
		SingleClientConnector client = new SingleClientConnector(HEADER, addr, port, 0);
		assertEquals("re:ok", payload(client.sendReceive("ok".getBytes())));
		client.close();
	}

	@Test
	public void replyCutAfterItsLengthIsAnError() throws Exception {
		// The fake peer reads exactly one request (header, four bytes and "a") and writes a length
		// larger than what follows. It sends one byte and closes the socket, so the client must
		// fail rather than return a short frame.
		try(ServerSocket peer = new ServerSocket(0, 0, addr)) {
			new Thread(() -> {
				try(Socket s = peer.accept()) {
					new DataInputStream(s.getInputStream()).readFully(new byte[HEADER.length + 5]);
					s.getOutputStream().write(HEADER);
					s.getOutputStream().write(ConvertParam.convertInt(HEADER.length + 10));
					s.getOutputStream().write('x');
				} catch(IOException e) {
				}
			}).start();
			SingleClientConnector client = new SingleClientConnector(HEADER, addr, peer.getLocalPort(), 0);
			try {
				client.sendReceive("a".getBytes());
				fail();
			} catch(IOException e) {
			}
			client.close();
		}
	}

	@Test
	public void poolServesSeveralThreads() throws Exception {
		// Eight threads share five pooled connections, and each checks that it gets its own reply;
		// 8 threads × 5 requests gives the 40 expected.
		final PoolingClientConnector pool = new PoolingClientConnector(HEADER, addr, port, 0, 5);
		final AtomicInteger right = new AtomicInteger();
		Thread[] threads = new Thread[8];
		for(int t = 0; t < threads.length; t++) {
			final String name = "t" + t + "-";
			threads[t] = new Thread(() -> {
				try {
					for(int i = 0; i < 5; i++) {
						if(("re:" + name + i).equals(payload(pool.sendReceive((name + i).getBytes())))) {
							right.incrementAndGet();
						}
					}
				} catch(Exception e) {
				}
			});
			threads[t].start();
		}
		for(Thread t : threads) {
			t.join();
		}
		assertEquals(40, right.get());
		pool.close();
		try {
			pool.sendReceive("a".getBytes());
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void closedManagerServesNoMore() throws Exception {
		SingleClientConnector client = new SingleClientConnector(HEADER, addr, port, 0);
		assertEquals("re:a", payload(client.sendReceive("a".getBytes())));
		// Closing the manager drops the session, so the next request on the open client fails; the
		// close in @After then returns at once.
		manager.close();
		try {
			client.sendReceive("b".getBytes());
			fail();
		} catch(IOException e) {
		}
		client.close();
	}
}
